/*
 * A small stand-in written for this app for the outside library tree-view-list-android
 * (pl.polidea.treeview): only what the app calls.
 */
package pl.polidea.treeview;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the tree: each node's parent, children and expanded state. Serializable so a fragment can
 * keep it in its saved state.
 */
public interface TreeStateManager<T> extends Serializable {

	/* adds id as the last child of parent; a null parent adds a top-level node */
	void addNode(T parent, T id);

	/* null for a top-level node */
	T getParent(T id);

	List<T> getChildren(T id);

	TreeNodeInfo<T> getNodeInfo(T id);

	void setExpanded(T id, boolean expanded);

	/* the nodes shown: every top-level node and the children of expanded nodes, in tree order */
	List<T> getVisibleList();
}
