/*
 * Shows a torrent's files as a checkable folder tree and reports which files are chosen.
 * onCreateView reads names and sizes from LibTorrent and sorts them as FileListItem objects. It
 * then splits each path on "/" into directory and file nodes, held in parallel lists indexed by
 * node id, and feeds those nodes to the tree library's state manager. Each node's check state
 * lives in treeFileChecked and each file's in torrentFileListChecked, linked by
 * fileListToTreeListMap; a checkbox, a row click or the All/None menu items update both, refresh
 * the totals and call the listeners with the choices in the torrent's original order. The state
 * manager and node states are kept across recreation through the saved-instance Bundle.
 */
package com.valvivan.bittorrent;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvivan.bittorrent.libtorrent.LibTorrent;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class TreeFileListFragment extends Fragment implements AddTorrentMenuChange {

    private static final String TAG = "TreeFileListFragment";

    private static final String PATH_ARG_KEY = "path";

    private static final String KEY_MANAGER = "manager";

    private static final String KEY_CHECKED_ARRAY = "checked array";

    private static final int ITEM_SELECT_ALL = 0;

    private static final int ITEM_SELECT_NONE = 1;

    public static final String FRAGMENT_TAG = "TreeFileListFragment";

    SimpleStandardAdapter simpleAdapter;

    /**
     * Static, so the typeface picked by the most recent onCreateView is shared by every instance
     * and read by every row in updateView.
     */
    private static Typeface mTypefaceC;

    /**
     * Node names, one per tree node. A node's position here is its id in the tree state manager,
     * and treeFileLevel and treeFileChecked use the same positions.
     */
    ArrayList<String> treeFileList = new ArrayList<String>();

    /**
     * Path prefixes already turned into nodes, such as "a" and "a/b", so a directory shared by
     * several files gets a single node.
     */
    Set<String> treeFileListFullPath = new HashSet<String>();

    /**
     * Depth of each node, 0 for the top level; it drives sequentiallyAddNextNode and the adapter's
     * number of levels.
     */
    ArrayList<Integer> treeFileLevel = new ArrayList<Integer>();

    /**
     * Check state per tree node, directories included; this list, not the per-file one, is what
     * onSaveInstanceState stores.
     */
    ArrayList<Boolean> treeFileChecked = new ArrayList<Boolean>();

    /**
     * Check state per file in sorted order, indexed like mFullFileList; counts, sizes and listener
     * reports all read from it. Every file starts checked.
     */
    ArrayList<Boolean> torrentFileListChecked = new ArrayList<Boolean>();

    /**
     * Maps a sorted file index to its tree node id. Lookups from node to file use indexOf, so a
     * node id not present here (result -1) belongs to a directory.
     */
    ArrayList<Integer> fileListToTreeListMap = new ArrayList<Integer>();

    private final Set<Long> selected = new HashSet<Long>();

    /**
     * Files as FileListItem, sorted in onCreateView; getIndex gives a file's position in the
     * torrent's own list, which getTorrentFileListCheckedFromSorted uses to undo the sort.
     */
    ArrayList<FileListItem> mFullFileList = new ArrayList<FileListItem>();

    TreeStateManager<Long> manager;

    TextView tvSelectedFiles, tvSelectedSize;

    TreeViewList treeView;

    /**
     * Overwritten with names in sorted order, so it matches mFullFileList index for index.
     */
    String[] mFileList;

    long[] mSizeList;

    String mPath;

    final LibTorrent mLibTorrent = new LibTorrent();

    /**
     * Found by tag "AddTorrentFragment" in this fragment's manager and may be null, so each call
     * is guarded.
     */
    OnFileSelectedListener mListener;

    /**
     * Found by tag "AddTorrentPager" in the activity's support fragment manager; may also be null.
     */
    OnFileSelectedListener mPagerFragmentListener;

    Menu mMenu;

    MenuItem itemAll;

    MenuItem itemNone;

    /**
     * Receives the number of checked files, their total size and one flag per file in the
     * torrent's original order.
     */
    public interface OnFileSelectedListener {
        public void onFileSelected(int count, long size, ArrayList<Boolean> checked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_file_tree, container, false);

        treeView = (TreeViewList) v.findViewById(R.id.tree_file_list);

        Configuration config = getResources().getConfiguration();
        // Screens at least 600dp wide in their smallest dimension get Roboto Light; smaller ones
        // get Roboto Condensed.
        if (config.smallestScreenWidthDp >= 600) {
            mTypefaceC = Util.getTypefaceRobotoLight(getActivity());
        } else {
            mTypefaceC = Util.getTypefaceRobotoCondensedRegular(getActivity());
        }
        TextView tvTotalFiles = (TextView) v.findViewById(R.id.tree_total_files_value);

        TextView tvTotalSize = (TextView) v.findViewById(R.id.tree_total_size_value);

        tvSelectedFiles = (TextView) v.findViewById(R.id.tree_selected_files_value);

        tvSelectedSize = (TextView) v.findViewById(R.id.tree_selected_size_value);

        // A restored manager already holds every node and its expand state, which is why nodes are
        // added further down only on a fresh start.
        if (savedInstanceState == null) {
            manager = new InMemoryTreeStateManager<Long>();
        } else {
            manager = (TreeStateManager<Long>) savedInstanceState.getSerializable(KEY_MANAGER);
        }

        final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);

        // The torrent path comes from the fragment arguments when present, otherwise from the
        // hosting activity's intent.
        if (getArguments() != null) {
            mPath = this.getArguments().getString(PATH_ARG_KEY);
        } else {
            mPath = this.getActivity().getIntent().getStringExtra(PATH_ARG_KEY);
        }
        mFileList = mLibTorrent.GetTorrentFileList(mPath);
        mSizeList = mLibTorrent.GetTorrentFileSizes(mPath);

        // A view made again on this same fragment (e.g. back from the back stack) starts the lists
        // afresh, as they are filled below.
        mFullFileList.clear();
        treeFileList.clear();
        treeFileListFullPath.clear();
        treeFileLevel.clear();
        treeFileChecked.clear();
        torrentFileListChecked.clear();
        fileListToTreeListMap.clear();

        // Names and sizes share an index; each item keeps its original index i so choices can be
        // mapped back after sorting.
        for (int i = 0; i < Array.getLength(mFileList); i++) {
            FileListItem item = new FileListItem(mFileList[i], mSizeList[i], i, 0L);
            mFullFileList.add(item);
        }

        // After sorting by FileListItem's own ordering, names and sizes are copied back so
        // mFileList, mSizeList and mFullFileList share one sorted index.
        Collections.sort(mFullFileList);
        
        for (int i = 0; i < mFullFileList.size(); i++) {
            mFileList[i] = mFullFileList.get(i).getName();
            mSizeList[i] = mFullFileList.get(i).getSize();
        }
        Util.debug(TAG, "mSizeList" + mSizeList);
        Util.debug(TAG, "mSizeList_size" + Array.getLength(mSizeList));

        Util.debug(TAG, "treeFileList");
        // Fills the node lists and the file-to-node map from the sorted paths; the restore step
        // below needs the map, so it must run first.
        transformFileListArray(mFileList, treeFileList, treeFileListFullPath, treeFileLevel, treeFileChecked,
                torrentFileListChecked, fileListToTreeListMap);

        setHasOptionsMenu(true);
// On restore, the saved node states replace the all-true ones, and each file node's state is
// copied to its file entry; directory nodes give -1 from indexOf and are skipped.
if (savedInstanceState != null) {
            treeFileChecked = new ArrayList<Boolean>(Arrays.asList(toObjectArray(savedInstanceState
                    .getBooleanArray(KEY_CHECKED_ARRAY))));
            for (int i = 0; i < treeFileChecked.size(); i++) {
                int mTorrentPositionId = fileListToTreeListMap.indexOf(i);
                if (mTorrentPositionId > -1) {
                    torrentFileListChecked.set(mTorrentPositionId, treeFileChecked.get(i));
                }
            }
        }
        tvTotalSize.setText(Util.getSizeString(mLibTorrent.GetTorrentSize(mPath)));
        tvTotalFiles.setText(Integer.toString(Array.getLength(mFileList)));
        tvSelectedFiles.setText(Integer.toString(getSelectedCount()));
        tvSelectedSize.setText(Util.getSizeString(getSelectedSize()));

        for (int i = 0; i < fileListToTreeListMap.size(); i++) {
            Util.debug(TAG, i + ": " + String.valueOf(fileListToTreeListMap.get(i)) + ":" + mFileList[i]);
        }

        // The deepest level plus one, e.g. levels 0 to 2 give 3. Collections.max throws on an
        // empty list, so at least one node is needed here.
        final int numberOfLevels = Collections.max(treeFileLevel) + 1;

        if (savedInstanceState == null) {
            // Node ids are the treeFileList positions, added in list order with their levels; the
            // builder places each node from its level relative to the nodes added before it.
            for (int i = 0; i < treeFileLevel.size(); i++) {
                treeBuilder.sequentiallyAddNextNode((long) i, treeFileLevel.get(i));
            }
        }

        simpleAdapter = new SimpleStandardAdapter(getActivity(), selected, manager, numberOfLevels);

        treeView.setAdapter(simpleAdapter);

        treeView.setIndicatorGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        treeView.setCollapsible(true);

        // The listeners are told the starting selection right away, before any user change, so
        // they begin with every file's state.
        FragmentManager mFragmentManager = getFragmentManager();
        mListener = (OnFileSelectedListener) mFragmentManager.findFragmentByTag("AddTorrentFragment");
                
        FragmentManager activityFragmentManager = getActivity().getSupportFragmentManager();
        mPagerFragmentListener = (OnFileSelectedListener) activityFragmentManager.findFragmentByTag("AddTorrentPager");

        if (mListener!=null) mListener.onFileSelected(getSelectedCount(), getSelectedSize(),
                getTorrentFileListCheckedFromSorted(torrentFileListChecked));
        
        if (mPagerFragmentListener!=null) mPagerFragmentListener.onFileSelected(getSelectedCount(), getSelectedSize(),
                getTorrentFileListCheckedFromSorted(torrentFileListChecked));
        Util.debug(TAG,"return");
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole manager is stored; only node states are saved beside it, and the per-file
        // states are rebuilt from them in onCreateView.
        outState.putSerializable(KEY_MANAGER, manager);

        boolean[] checkedArray = toPrimitiveArray(treeFileChecked);

        outState.putBooleanArray(KEY_CHECKED_ARRAY, checkedArray);
    }

    /**
     * Unboxes in order; the list only ever receives true or false, so no null reaches the
     * unboxing.
     */
    private boolean[] toPrimitiveArray(final List<Boolean> booleanList) {
        final boolean[] primitives = new boolean[booleanList.size()];
        int index = 0;
        for (Boolean object : booleanList) {
            primitives[index++] = object;
        }
        return primitives;
    }

    private Boolean[] toObjectArray(final boolean[] bArray) {
        final Boolean[] objects = new Boolean[Array.getLength(bArray)];
        int index = 0;
        for (boolean prim : bArray) {
            objects[index++] = prim;
        }
        return objects;
    }

    /**
     * For each path, addNodeToArrayList appends any new directory nodes and then the file node.
     * Each file is marked checked, and its node id (the last node appended) is recorded. The level
     * starts at 0 for every path.
     */
    private void transformFileListArray(String[] inputList, ArrayList<String> fileArrayList,
            Set<String> seenFullPaths, ArrayList<Integer> levelList, ArrayList<Boolean> checkList,
            ArrayList<Boolean> torrentFileListChecked, ArrayList<Integer> fileListToTreeListMap) {

        String fileName;
        int level = 0;

        for (int i = 0; i < inputList.length; i++) {
            fileName = inputList[i];
            addNodeToArrayList(fileArrayList, seenFullPaths, fileName, fileName, level, levelList, checkList);
            torrentFileListChecked.add(true);
            // the file's own node is the last one added to the tree lists
            fileListToTreeListMap.add(checkList.size() - 1);
        }
    }

    /**
     * Recursively peels the first part off internalPath while fullFilePath stays whole, raising
     * level once per directory. For "a/b/c.txt": "a" goes in at level 0 under prefix "a", then "b"
     * at level 1 under "a/b", then "c.txt" at level 2. A later "a/d.txt" adds only "d.txt" at
     * level 1, since "a" is already in seenFullPaths.
     */
    private void addNodeToArrayList(ArrayList<String> fileArrayList, Set<String> seenFullPaths, String internalPath,
            String fullFilePath, int level, ArrayList<Integer> levelList, ArrayList<Boolean> checkList) {

        if (internalPath.indexOf("/") > -1) {
            String nodeName = internalPath.substring(0, internalPath.indexOf("/"));

            level = level + 1;

            // level now counts the slashes consumed so far, so this directory's prefix ends at the
            // level-th slash of the full path.
            String fullNodeName = fullFilePath.substring(0, nthIndexOf(fullFilePath, "/", level));

            // add each directory node only once
            if (seenFullPaths.add(fullNodeName)) {
                fileArrayList.add(nodeName);
                // A directory's depth is one less than the number of slashes up to and including
                // it.
                levelList.add(level - 1);
                checkList.add(true);
            }
            addNodeToArrayList(fileArrayList, seenFullPaths, internalPath.substring(internalPath.indexOf("/") + 1),
                    fullFilePath, level, levelList, checkList);
        } else {
            seenFullPaths.add(fullFilePath);
            fileArrayList.add(internalPath);
            levelList.add(level);
            checkList.add(true);
        }
    }

    // index of the n-th occurrence of w in s
    private int nthIndexOf(String s, String w, int n) {
        // Skips n-1 matches, then finds the n-th. For nthIndexOf("a/b/c.txt", "/", 2), the first
        // pass sets start to 2 and the second returns 3, giving the prefix "a/b".
        int index = -1;
        int start = 0;
        for (int i = 1; i <= n; i++) {
            if (i < n) {
                start = s.indexOf(w, start) + 1;
            } else {
                index = s.indexOf(w, start);
            }
        }
        return index;
    }

    /**
     * Sets every node and, through the reverse lookup, every file to one value. It then redraws
     * the rows, totals and both listeners, the same closing steps as a checkbox click.
     */
    private void setAll(boolean isChecked) {

        for (int i = 0; i < treeFileChecked.size(); i++) {
            treeFileChecked.set(i, isChecked);

            int mTorrentPositionId = fileListToTreeListMap.indexOf(i);

            if (mTorrentPositionId > -1) {
                torrentFileListChecked.set(mTorrentPositionId, isChecked);
                Util.debug(TAG, "checked:" + mFileList[mTorrentPositionId] + ":" + isChecked);
            }
        }

        // Makes the visible rows re-read treeFileChecked, since only the lists have changed.
        simpleAdapter.refresh();
        tvSelectedFiles.setText("" + getSelectedCount());
        tvSelectedSize.setText(Util.getSizeString(getSelectedSize()));
        if (mListener!=null) mListener.onFileSelected(getSelectedCount(), getSelectedSize(),
                getTorrentFileListCheckedFromSorted(torrentFileListChecked));
        if (mPagerFragmentListener!=null) mPagerFragmentListener.onFileSelected(getSelectedCount(), getSelectedSize(),
                getTorrentFileListCheckedFromSorted(torrentFileListChecked));
    }

    /**
     * Counts files only, because directories have no entry in torrentFileListChecked.
     */
    private int getSelectedCount() {
        int result = 0;

        for (int i = 0; i < torrentFileListChecked.size(); i++) {
            if (torrentFileListChecked.get(i)) {
                result++;
            }
        }

        return result;
    }

    private long getSelectedSize() {
        long result = 0;
        Util.debug(TAG, "getSelectedSize");
        for (int i = 0; i < torrentFileListChecked.size(); i++) {
            if (torrentFileListChecked.get(i)) {
                // Sorted index i in the flags lines up with mFullFileList, so each size belongs to
                // the file whose flag is set.
                result += mFullFileList.get(i).getSize();
            }
        }
        return result;
    }

    /**
     * Node ids are Long positions in the fragment's parallel lists; each row reads its name, size
     * and check state straight from those lists.
     */
    class SimpleStandardAdapter extends AbstractTreeViewAdapter<Long> {

        private final Set<Long> selected;

        public SimpleStandardAdapter(final Activity activity, final Set<Long> selected,
                final TreeStateManager<Long> treeStateManager, final int numberOfLevels) {
            super(activity, treeStateManager, numberOfLevels);
            this.selected = selected;
        }

        private void changeSelected(final boolean isChecked, final Long id) {
            if (isChecked) {
                selected.add(id);
            } else {
                selected.remove(id);
            }
        }

        private String getDescription(final long id) {
            return "" + treeFileList.get((int) id);
        }

        private String getSizeDescription(final long id) {
            int index = fileListToTreeListMap.indexOf((int) id);
            // Only file nodes appear in fileListToTreeListMap, so directory rows show an empty
            // size.
            if (index > -1) {
                return Util.getSizeString(mFullFileList.get(index).getSize());
            } else
                return "";
        }

        private Boolean getChecked(final long id) {
            Util.debug(TAG, "treeFileList.get((int) id)" + id);
            return treeFileChecked.get((int) id);
        }

        @Override
        public View getNewChildView(final TreeNodeInfo<Long> treeNodeInfo) {

            Util.debug(TAG, "getNewChildView");

            final LinearLayout viewLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.tree_file_list_item, null);
            // New rows are filled by the same updateView that refreshes reused rows.
            return updateView(viewLayout, treeNodeInfo);
        }

        @Override
        public LinearLayout updateView(final View view, final TreeNodeInfo<Long> treeNodeInfo) {

            Util.debug(TAG, "updateView");
            final LinearLayout viewLayout = (LinearLayout) view;
            final TextView descriptionView = (TextView) viewLayout.findViewById(R.id.tree_list_item_description);
            descriptionView.setTypeface(mTypefaceC);
            final TextView sizeView = (TextView) viewLayout.findViewById(R.id.tree_list_item_size);
            sizeView.setTypeface(mTypefaceC);
            descriptionView.setText(getDescription(treeNodeInfo.getId()));
            sizeView.setText(getSizeDescription(treeNodeInfo.getId()));
            final CheckBox box = (CheckBox) viewLayout.findViewById(R.id.tree_list_checkbox);
            // The click handler takes the node id from this tag instead of from treeNodeInfo.
            box.setTag(treeNodeInfo.getId());

            box.setVisibility(View.VISIBLE);

            Util.debug(TAG, getDescription(treeNodeInfo.getId()));

            // setChecked is called only on a real difference, avoiding needless updates of a row
            // whose box already matches.
            if (box.isChecked() != getChecked(treeNodeInfo.getId())) {
                box.setChecked(getChecked(treeNodeInfo.getId()));
            }

            box.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View compoundButton) {
                    // By the time onClick runs, the checkbox has already toggled, so isChecked is
                    // the new state.
                    final long positionId = (Long) compoundButton.getTag();

                    CheckBox fromView = (CheckBox) compoundButton;
                    boolean isChecked = fromView.isChecked();

                    treeFileChecked.set((int) positionId, isChecked);

                    int mTorrentPositionId = fileListToTreeListMap.indexOf((int) positionId);

                    if (mTorrentPositionId > -1) {
                        torrentFileListChecked.set(mTorrentPositionId, isChecked);
                    }

                    // Every descendant takes the new value, so checking a directory checks all
                    // files under it.
                    setChildrenBox(positionId, isChecked);

                    Long parent = getManager().getParent(positionId);
                    // A refresh is needed because descendants changed only in the lists, and their
                    // visible rows must redraw.
                    simpleAdapter.refresh();
                    tvSelectedFiles.setText("" + getSelectedCount());
                    tvSelectedSize.setText(Util.getSizeString(getSelectedSize()));
                    
                    FragmentManager mFragmentManager = getFragmentManager();
                    // The listener is looked up again on each click rather than relying on the
                    // reference found in onCreateView.
                    mListener = (OnFileSelectedListener) mFragmentManager.findFragmentByTag("AddTorrentFragment");
                    if (mListener!=null) mListener.onFileSelected(getSelectedCount(), getSelectedSize(),
                            getTorrentFileListCheckedFromSorted(torrentFileListChecked));
                    if (mPagerFragmentListener!=null) mPagerFragmentListener.onFileSelected(getSelectedCount(), getSelectedSize(),
                            getTorrentFileListCheckedFromSorted(torrentFileListChecked));

                }

                // Walks the manager's children depth-first. Each child's node state, and for files
                // its file state, takes the new value. Ancestors are not changed, so unchecking
                // one file leaves its directory's box as it was.
                public void setChildrenBox(long position, boolean isChecked) {

                    Util.debug(TAG, "setChildrenBox start " + position + "__" + isChecked);

                    List<Long> childrenList = getManager().getChildren(position);

                    if (childrenList.size() > 0) {
                        for (int i = 0; i < childrenList.size(); i++) {
                            int mPositionId = childrenList.get(i).intValue();

                            treeFileChecked.set(mPositionId, isChecked);

                            int mTorrentPositionId = fileListToTreeListMap.indexOf(mPositionId);

                            if (mTorrentPositionId > -1) {
                                torrentFileListChecked.set(mTorrentPositionId, isChecked);
                            }
                            if (getManager().getChildren(childrenList.get(i)).size() > 0) {
                                setChildrenBox(childrenList.get(i), isChecked);
                            }
                        }
                    }
                }

                public void setParentBox(long position, boolean isChecked) {
                    Long parent = getManager().getParent(position);
                    if (parent != null) {
                        if (!isChecked) {
                            treeFileChecked.set(parent.intValue(), isChecked);
                        } else {
                            getManager().getChildren(parent);
                        }
                        setParentBox(parent, isChecked);
                    }
                }

                public boolean areChildrenChecked(long id) {
                    List<Long> childrenList = getManager().getChildren(id);
                    if (childrenList.size() > 0) {
                        for (int i = 0; i < childrenList.size(); i++) {
                            if (!treeFileChecked.get(childrenList.get(i).intValue())) {
                                return false;
                            } else {
                                boolean childrenChecked = areChildrenChecked(childrenList.get(i).intValue());
                                if (!childrenChecked)
                                    return false;
                            }
                        }
                    }
                    return true;
                }
            });
            return viewLayout;
        }

        @Override
        public void handleItemClick(final View view, final Object id) {

            Util.debug(TAG, "handleItemClick");

            final Long longId = (Long) id;
            final TreeNodeInfo<Long> info = getManager().getNodeInfo(longId);
            if (info.isWithChildren()) {
                super.handleItemClick(view, id);
            } else {
                final CheckBox cb = (CheckBox) view.findViewById(R.id.tree_list_checkbox);
                cb.performClick();

            }
        }

        @Override
        public long getItemId(final int position) {
            Util.debug(TAG, "position");
            return getTreeId(position);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
        // Items are added only while the menu lacks them, so repeated menu creation does not add
        // duplicates, and a menu rebuilt from scratch gets them again. menuChange removes them and
        // clears the fields.
        if (menu.findItem(ITEM_SELECT_ALL) == null) {
            itemAll = menu.add(Menu.NONE, ITEM_SELECT_ALL, Menu.NONE, R.string.bar_all);
            itemAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (menu.findItem(ITEM_SELECT_NONE) == null) {
            itemNone = menu.add(Menu.NONE, ITEM_SELECT_NONE, Menu.NONE, R.string.bar_none);
            itemNone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Both actions go through setAll, which changes every node and every file.
        case ITEM_SELECT_ALL:
            setAll(true);
            break;
        case ITEM_SELECT_NONE:
            setAll(false);
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void menuChange() {
        if (itemAll != null) {
            mMenu.removeItem(ITEM_SELECT_ALL);
            itemAll = null;
        }
        if (itemNone != null) {
            mMenu.removeItem(ITEM_SELECT_NONE);
            itemNone = null;
        }

    }

    // maps the checked states from sorted order back to the torrent's original file order
    private ArrayList<Boolean> getTorrentFileListCheckedFromSorted(ArrayList<Boolean> torrentFileListChecked){
        // The clone only gives a list of the right size; each sorted flag is then written to its
        // file's original position. For example, if sorted position 0 holds the file that was
        // index 2, its flag lands in result[2].
        ArrayList<Boolean> result = (ArrayList<Boolean>) torrentFileListChecked.clone();
        for (int i=0;i<torrentFileListChecked.size();i++){
            result.set(mFullFileList.get(i).getIndex(), torrentFileListChecked.get(i));
        }
        return result;
    }

}
