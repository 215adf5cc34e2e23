/*
 * A small stand-in written for this app for the outside library tree-view-list-android
 * (pl.polidea.treeview): only what the app calls.
 */
package pl.polidea.treeview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the tree in maps. New nodes start expanded, so the whole tree shows until a node is
 * collapsed.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

	private static final long serialVersionUID = 1L;

	private static class Node<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		T parent;
		int level;
		boolean expanded = true;
		final List<T> children = new ArrayList<T>();
	}

	private final HashMap<T, Node<T>> mNodes = new HashMap<T, Node<T>>();
	private final List<T> mTopNodes = new ArrayList<T>();

	@Override
	public void addNode(T parent, T id) {
		Node<T> node = new Node<T>();
		node.parent = parent;
		if (parent == null) {
			mTopNodes.add(id);
		} else {
			Node<T> parentNode = mNodes.get(parent);
			node.level = parentNode.level + 1;
			parentNode.children.add(id);
		}
		mNodes.put(id, node);
	}

	@Override
	public T getParent(T id) {
		return mNodes.get(id).parent;
	}

	@Override
	public List<T> getChildren(T id) {
		return new ArrayList<T>(mNodes.get(id).children);
	}

	@Override
	public TreeNodeInfo<T> getNodeInfo(T id) {
		Node<T> node = mNodes.get(id);
		return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), node.expanded);
	}

	@Override
	public void setExpanded(T id, boolean expanded) {
		mNodes.get(id).expanded = expanded;
	}

	@Override
	public List<T> getVisibleList() {
		List<T> result = new ArrayList<T>();
		addVisible(mTopNodes, result);
		return result;
	}

	private void addVisible(List<T> ids, List<T> result) {
		for (T id : ids) {
			result.add(id);
			Node<T> node = mNodes.get(id);
			if (node.expanded)
				addVisible(node.children, result);
		}
	}
}
