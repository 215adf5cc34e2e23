/*
 * A small stand-in written for this app for the outside library tree-view-list-android
 * (pl.polidea.treeview): only what the app calls.
 */
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a tree from nodes given in tree order with their levels: a node's parent is the last
 * node added one level up.
 */
public class TreeBuilder<T> {

	private final TreeStateManager<T> mManager;
	// mLastAtLevel.get(k) is the last node added at level k
	private final List<T> mLastAtLevel = new ArrayList<T>();

	public TreeBuilder(TreeStateManager<T> manager) {
		mManager = manager;
	}

	public void sequentiallyAddNextNode(T id, int level) {
		T parent = level == 0 ? null : mLastAtLevel.get(level - 1);
		mManager.addNode(parent, id);
		while (mLastAtLevel.size() > level)
			mLastAtLevel.remove(mLastAtLevel.size() - 1);
		mLastAtLevel.add(id);
	}
}
