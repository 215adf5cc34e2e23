/*
 * A small stand-in written for this app for the outside library tree-view-list-android
 * (pl.polidea.treeview): only what the app calls.
 */
package pl.polidea.treeview;

/**
 * What the adapter needs to know about one node when it draws it.
 */
public class TreeNodeInfo<T> {

	private final T mId;
	private final int mLevel;
	private final boolean mWithChildren;
	private final boolean mExpanded;

	public TreeNodeInfo(T id, int level, boolean withChildren, boolean expanded) {
		mId = id;
		mLevel = level;
		mWithChildren = withChildren;
		mExpanded = expanded;
	}

	public T getId() {
		return mId;
	}

	public int getLevel() {
		return mLevel;
	}

	public boolean isWithChildren() {
		return mWithChildren;
	}

	public boolean isExpanded() {
		return mExpanded;
	}
}
