/*
 * A small stand-in written for this app for the outside library tree-view-list-android
 * (pl.polidea.treeview): only what the app calls.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView for an AbstractTreeViewAdapter, inflated from a layout. A row click goes to the
 * adapter's handleItemClick with the row's node id.
 */
public class TreeViewList extends ListView {

	private AbstractTreeViewAdapter<?> mTreeAdapter;
	private boolean mCollapsible = true;
	private int mIndicatorGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

	/**
	 * Only the superclass reads attrs here; the library's TreeViewList also takes its tree
	 * settings, such as collapsible and indicator gravity, from the layout attributes.
	 */
	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mTreeAdapter.handleItemClick(view, mTreeAdapter.getTreeId(position));
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mTreeAdapter = (AbstractTreeViewAdapter<?>) adapter;
		mTreeAdapter.setCollapsible(mCollapsible);
		mTreeAdapter.setIndicatorGravity(mIndicatorGravity);
		super.setAdapter(adapter);
	}

	public void setIndicatorGravity(int indicatorGravity) {
		mIndicatorGravity = indicatorGravity;
		if (mTreeAdapter != null)
			mTreeAdapter.setIndicatorGravity(indicatorGravity);
	}

	public void setCollapsible(boolean collapsible) {
		mCollapsible = collapsible;
		if (mTreeAdapter != null)
			mTreeAdapter.setCollapsible(collapsible);
	}
}
