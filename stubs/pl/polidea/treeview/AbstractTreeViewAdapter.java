/*
 * A small stand-in written for this app for the outside library tree-view-list-android
 * (pl.polidea.treeview): only what the app calls.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Shows the visible nodes of a TreeStateManager, each indented by its level, with an expand or
 * collapse indicator on nodes that have children. Subclasses make and fill the node views and give
 * the item ids.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

	private final Activity mActivity;
	private final TreeStateManager<T> mManager;
	private final int mIndentWidth;
	private List<T> mVisibleList;
	private boolean mCollapsible = true;
	private int mIndicatorGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

	/* The indent comes from each node's own level, so numberOfLevels is not needed. */
	public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager,
			int numberOfLevels) {
		mActivity = activity;
		mManager = treeStateManager;
		mIndentWidth = (int) (20 * activity.getResources().getDisplayMetrics().density);
		mVisibleList = treeStateManager.getVisibleList();
	}

	public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

	public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

	public TreeStateManager<T> getManager() {
		return mManager;
	}

	public T getTreeId(int position) {
		return mVisibleList.get(position);
	}

	@Override
	public int getCount() {
		return mVisibleList.size();
	}

	@Override
	public Object getItem(int position) {
		return getTreeId(position);
	}

	/* re-reads the visible nodes and redraws */
	public void refresh() {
		mVisibleList = mManager.getVisibleList();
		notifyDataSetChanged();
	}

	void setCollapsible(boolean collapsible) {
		mCollapsible = collapsible;
	}

	void setIndicatorGravity(int gravity) {
		mIndicatorGravity = gravity;
	}

	/* A node with children expands, or collapses when the tree is collapsible. */
	public void handleItemClick(View view, Object id) {
		@SuppressWarnings("unchecked")
		T treeId = (T) id;
		TreeNodeInfo<T> info = mManager.getNodeInfo(treeId);
		if (info.isWithChildren()) {
			if (!info.isExpanded())
				mManager.setExpanded(treeId, true);
			else if (mCollapsible)
				mManager.setExpanded(treeId, false);
			refresh();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<T> info = mManager.getNodeInfo(getTreeId(position));
		LinearLayout row = (LinearLayout) convertView;
		ImageView indicator;
		if (row == null) {
			row = new LinearLayout(mActivity);
			// a check box in the node view must not keep the row from taking item clicks
			row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			row.addView(getNewChildView(info), new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			indicator = new ImageView(mActivity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = mIndicatorGravity;
			boolean right = (mIndicatorGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
			row.addView(indicator, right ? 1 : 0, lp);
			row.setTag(indicator);
		} else {
			indicator = (ImageView) row.getTag();
			updateView(row.getChildAt(row.getChildAt(0) == indicator ? 1 : 0), info);
		}
		row.setPadding(mIndentWidth * info.getLevel(), 0, 0, 0);
		indicator.setImageResource(info.isExpanded() ? android.R.drawable.arrow_up_float
				: android.R.drawable.arrow_down_float);
		indicator.setVisibility(info.isWithChildren() ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
