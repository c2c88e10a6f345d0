/*
 * Lets the user set the filters and sort order for the smart delete center list, kept per server
 * through the static getters and setters of SmartDeleteCenterFragment. onCreate takes the server
 * from the host activity. The first onStart wires the row clicks, fills the path texts from stored
 * values and sets which clean buttons show. Every change, and every onResume, then calls
 * updateUILayout. updateUILayout lets the local and remote path rows lock each other out through
 * the clean buttons' visibility, and turns the stored "sortBy,sortDir" string into a label.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableMap;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.FolderSelector.FolderInfo;
import com.zendavel.qsyncpro.common.FolderSelector.FolderSelectorActivity;
import com.zendavel.qsyncpro.common.FolderSelector.FolderSelectorFragmentAbs;
import com.zendavel.qsyncpro.globalsettings.ChooseFolderWithPermission;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.Map;

public final class SmartDeleteCenterFilterFragment extends BaseFileListFragment {
    /**
     * Keeps init from running more than once, since onStart runs again each time the fragment
     * comes back from the stopped state.
     */
    private boolean isInit = false;
    // stored sort value -> selected index in the sorting dialog
    private Map<Integer, Integer> mSortValueMapSelectIndex = ImmutableMap.of(0,0,
                                                                    4,1,
                                                                    1,2);
    /**
     * Either text view may be missing from the layout, so every write to it checks for null first.
     */
    private TextView localDirText;
    private TextView remoteDirText;

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.movie_tvshow_filter_menu);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_smart_delete_center_filter;
    }

    @Override
    protected void onListNotifyDataSetChanged() {

    }

    @Override
    protected void onListNotifyChanged(boolean applicationEnable) {

    }

    @Override
    protected String getFragmentUniqueID() {
        return "SmartDeleteCenterFilterFragment";
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mServer is only replaced when the host implements IServer; every stored filter below is
        // keyed by mServer.getUniqueID(), so the fragment needs a server by the time init runs.
        mActivity = getActivity();
        if (mActivity instanceof IServer) {
            mServer = ((IServer) mActivity).getServer();
        }
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // The root view is saved before delegating so the later init() in onStart and the click
        // listeners can look up views in it.
        mRootView = rootView;
        return super.init(rootView);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isInit) {
            isInit = true;
            init();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume brings the enabled rows and the sort label back in line with
        // what is stored.
        updateUILayout();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * A path row is enabled only when the server has at least one sync pair and the other path's
     * clean button is GONE, meaning no filter is stored for the other path. For example, with 2
     * pairs and a remote filter set, the clean remote button is visible, so the local row is
     * disabled.
     */
    private void updateUILayout() {
        int qsahServerPairCount = FolderSyncPairManager.getInstance(mActivity).getPairFolderCount(mServer.getUniqueID());
        Button cleanRemoteTextBtn = (Button) mRootView.findViewById(R.id.btn_clean_remote);
        mRootView.findViewById(R.id.filter_local_path).setEnabled(qsahServerPairCount > 0 &&
                cleanRemoteTextBtn.getVisibility() == View.GONE);
        mRootView.findViewById(R.id.filter_local_path_title).setEnabled(qsahServerPairCount > 0 &&
                cleanRemoteTextBtn.getVisibility() == View.GONE);
        Button cleanLocalTextBtn = (Button) mRootView.findViewById(R.id.btn_clean_local);
        mRootView.findViewById(R.id.filter_remote_path).setEnabled(qsahServerPairCount > 0 &&
                cleanLocalTextBtn.getVisibility() == View.GONE);
        mRootView.findViewById(R.id.filter_remote_path_title).setEnabled(qsahServerPairCount > 0 &&
                cleanLocalTextBtn.getVisibility() == View.GONE);

        TextView sortTxt = (TextView)mRootView.findViewById(R.id.filter_sort_action_text);
        String strSort = SmartDeleteCenterFragment.getStoredFilterSortBy(mActivity, mServer.getUniqueID());
        // With no stored sort, the label reads unlimited instead of a field and direction.
        if (strSort == null || strSort.isEmpty()) {
            sortTxt.setText(getString(R.string.unlimited));
        } else {
            // The stored value holds two comma-separated integers, field then direction; for
            // example "4,1" shows local path, descending.
            String[] sort = strSort.split(",");
            sortTxt.setText(getSortDisplay(Integer.valueOf(sort[0]), Integer.valueOf(sort[1])));
        }
    }

    /**
     * Turns sort codes into a label: 1 is date modified, 4 is local path, 5 is deleted date, and
     * any other value is NAS path. For direction, 1 is descending and anything else ascending. For
     * example (1,0) gives "date modified , ascending".
     */
    private String getSortDisplay(int sortBy, int sortDir) {
        String sortByTxt;
        switch (sortBy) {
            case 1:
                sortByTxt = getString(R.string.str_date_modified);
                break;
            case 4:
                sortByTxt = getString(R.string.local_path);
                break;
            case 5:
                sortByTxt = getString(R.string.deleted_date);
                break;
            default:
                sortByTxt = getString(R.string.nas_path);
                break;
        }

        String sortDirTxt;
        switch (sortDir) {
            case 1:
                sortDirTxt = getString(R.string.str_sorting_dialog_descending);
                break;
            default:
                sortDirTxt = getString(R.string.str_sorting_dialog_ascending);
                break;
        }
        return sortByTxt + " , " + sortDirTxt;
    }

    /**
     * One listener shared by every row registered in init; it dispatches on the clicked view's id.
     */
    private View.OnClickListener listItemClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.filter_local_path:
                    FolderSelectorActivity.openDialog(mActivity, FolderSelectorActivity.SELECTOR_TYPE.TYPE_LOCAL, mServer.getUniqueID(), new FolderSelectorFragmentAbs.ISelectFolder() {
                        @Override
                        public void notifySelectFolder(FolderInfo selectFolder) {
                            // The picked folder is put through SyncUtils.formatDir before it is
                            // stored, so the stored value and the shown text are the same string.
                            final String folderPath = SyncUtils.formatDir(selectFolder.getRealPath());
                            SmartDeleteCenterFragment.setStoredFilterLocalPath(mActivity, mServer.getUniqueID(), folderPath);
                            if(localDirText != null){
                                localDirText.setText(folderPath);
                            }
                            Button cleanLocalTextBtn = (Button) mRootView.findViewById(R.id.btn_clean_local);
                            if (cleanLocalTextBtn != null) {
                                cleanLocalTextBtn.setVisibility(View.VISIBLE);
                            }
                            // Runs after the clean button becomes visible, so the remote path row
                            // is now disabled.
                            updateUILayout();
                            Toast.makeText(mActivity, getString(R.string.selectFolder) + " : " + folderPath, Toast.LENGTH_SHORT).show();

                        }
                    });
                    break;
                case R.id.filter_remote_path:
                    FolderSelectorActivity.openDialog(mActivity, FolderSelectorActivity.SELECTOR_TYPE.TYPE_REMOTE, mServer.getUniqueID(), new FolderSelectorFragmentAbs.ISelectFolder() {
                        @Override
                        public void notifySelectFolder(FolderInfo selectFolder) {
                            final String folderPath = SyncUtils.formatDir(selectFolder.getRealPath());
                            SmartDeleteCenterFragment.setStoredFilterRemotePath(mActivity, mServer.getUniqueID(), folderPath);
                            // The raw formatted path is what gets stored; only the text view and
                            // the toast get the display form.
                            String displayPath = setRemoteDirTextView(folderPath, remoteDirText);
                            Button cleanRemoteTextBtn = (Button) mRootView.findViewById(R.id.btn_clean_remote);
                            if (cleanRemoteTextBtn != null) {
                                cleanRemoteTextBtn.setVisibility(View.VISIBLE);
                            }
                            updateUILayout();
                            Toast.makeText(mActivity, getString(R.string.selectFolder) + " : " + displayPath, Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                case R.id.only_show_fail_status:
                    Toast.makeText(mActivity, "1", Toast.LENGTH_LONG).show();
                    break;
                case R.id.filter_sort_action:
                    String strSort = SmartDeleteCenterFragment.getStoredFilterSortBy(mActivity, mServer.getUniqueID());
                    // Here sortBy is the dialog's option index, not the stored field code, and
                    // sortIndex holds the stored direction.
                    int sortBy = 0, sortIndex = 0;
                    if(strSort != null && !strSort.isEmpty()) {
                        String[] arr = strSort.split(",");
                        try {
                            // Maps stored codes to dialog indices: 0 to 0, 4 to 1, 1 to 2. A code
                            // not in the map, such as 5, returns null and fails when unboxed; the
                            // catch then falls back to index 0.
                            sortBy = mSortValueMapSelectIndex.get(Integer.valueOf(arr[0]));
                        }catch (Exception e) {
                            e.printStackTrace();
                            sortBy = 0;
                        }
                        sortIndex = Integer.valueOf(arr[1]);
                    }
                    // The order of these three labels must match the indices used by the map above
                    // and by the switch below.
                    QBU_DialogManagerV2.showSortingDialog(mActivity, new String []{
                            getString(R.string.nas_path),
                            getString(R.string.local_path),
                            getString(R.string.modification_date_on_nas)},
                            sortBy, sortIndex, new QBU_SortingDialogOnClickListener() {
                                @Override
                                public void onDirectionButtonClick(String title, int sortBy, int sortDirection) {
                                    // The reverse mapping from dialog index back to stored code:
                                    // index 1 stores 4, index 2 stores 1, and anything else stores
                                    // 0. For example, picking index 2 with direction 1 stores
                                    // "1,1".
                                    switch (sortBy) {
                                        case 1:
                                            sortBy = 4;
                                            break;
                                        case 2:
                                            sortBy = 1;
                                            break;
                                        default:
                                            sortBy = 0;
                                            break;
                                    }
                                    String strSort = Integer.toString(sortBy) + "," + Integer.toString(sortDirection);
                                    SmartDeleteCenterFragment.setStoredFilterSortBy(mActivity, mServer.getUniqueID(), strSort);
                                    updateUILayout();
                                }
                            });
                    break;
                case R.id.reset_to_default_button:
                    ((Button) mRootView.findViewById(R.id.btn_clean_remote)).performClick();
                    ((Button) mRootView.findViewById(R.id.btn_clean_local)).performClick();
                    // The two performClick calls above run the clean listeners set in init, which
                    // clear both stored paths. The empty sort string then makes updateUILayout
                    // show unlimited.
                    SmartDeleteCenterFragment.setStoredFilterSortBy(mActivity, mServer.getUniqueID(), "");
                    updateUILayout();
                    // After a reset the filter screen closes at once.
                    getActivity().onBackPressed();
                    break;
            }
        }
    };
    private void init() {
        View holder = null;
        // Ids missing from the layout are skipped by the null check below.
        int[] viewIds = new int[] { R.id.only_show_fail_status,
                R.id.filter_remote_path,
                R.id.filter_local_path,
                R.id.filter_sort_action,
                R.id.reset_to_default_button};
        for (int id : viewIds) {
            holder = mRootView.findViewById(id);
            if (holder != null) {
                holder.setOnClickListener(listItemClickEvent);
            }

        }
        remoteDirText = (TextView) mRootView.findViewById(R.id.filter_remote_path_text);
        String remoteDirPath = SmartDeleteCenterFragment.getStoredFilterRemotePath(mActivity, mServer.getUniqueID());
        // The text shows the stored remote path in display form, not the raw stored string.
        setRemoteDirTextView(remoteDirPath,remoteDirText);
        final Button cleanRemoteTextBtn = (Button) mRootView.findViewById(R.id.btn_clean_remote);
        if (cleanRemoteTextBtn != null) {
            cleanRemoteTextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SmartDeleteCenterFragment.setStoredFilterRemotePath(mActivity, mServer.getUniqueID(), "");
                    setRemoteDirTextView("",remoteDirText);
                    cleanRemoteTextBtn.setVisibility(View.GONE);
                    updateUILayout();
                }
            });
            // The clean button shows only when a remote path is stored, and updateUILayout reads
            // this visibility. This line calls isEmpty on the stored value.
            cleanRemoteTextBtn.setVisibility(remoteDirPath.isEmpty() ? View.GONE : View.VISIBLE);
        }
        localDirText = (TextView) mRootView.findViewById(R.id.filter_local_path_text);
        String localDirPath = SmartDeleteCenterFragment.getStoredFilterLocalPath(mActivity, mServer.getUniqueID());
        if(localDirText != null){
            localDirText.setText(localDirPath);
        }
        final Button cleanLocalTextBtn = (Button) mRootView.findViewById(R.id.btn_clean_local);
        if (cleanLocalTextBtn != null) {
            cleanLocalTextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SmartDeleteCenterFragment.setStoredFilterLocalPath(mActivity, mServer.getUniqueID(), "");
                    if(localDirText != null){
                        localDirText.setText("");
                    }
                    cleanLocalTextBtn.setVisibility(View.GONE);
                    updateUILayout();
                }
            });
            // Same rule as the remote button: visible only when a local path is stored.
            cleanLocalTextBtn.setVisibility(localDirPath.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // Run last, because the enable rules depend on the clean button visibility set just above.
        updateUILayout();
    }

    /**
     * Converts a stored remote path into its display form, shows it if a view is given, and
     * returns it. A Qsync path has its first "/home/.Qsync/" replaced, so "/home/.Qsync/docs/"
     * becomes "/Qsync/docs/". A team folder path is converted by TeamFolderManager. Any other path
     * is returned unchanged.
     */
    private String setRemoteDirTextView(String directoryPath, TextView textView){
        if(TeamFolderManager.isQsyncPrefix(directoryPath)){
            directoryPath = directoryPath.replaceFirst("/home/.Qsync/","/Qsync/");
        }else if(TeamFolderManager.isTeamFolderPrefix(directoryPath)) {
            TeamFolderManager teamFolderManager = TeamFolderManager.getInstance();
            directoryPath = teamFolderManager.getAcceptTeamFolderPathToDisplayPath(mActivity, mServer.getUniqueID(), true, directoryPath);
        }
        if(textView != null) {
            textView.setText(directoryPath);
        }
        return directoryPath;
    }


    /**
     * Alternate local picker through ChooseFolderWithPermission. Unlike the row handler, it stores
     * the chosen path without SyncUtils.formatDir.
     */
    @Deprecated
    private void OpenChooseLocalFolder(){
        ChooseFolderWithPermission.gotoChooseFolderSyncDirectory(mActivity, mServer, new ChooseFolderWithPermission.IChooseFolderCallback(){
            @Override
            public void onChooseFolderResult(String selectFolderPath, View.OnClickListener clickListener) {


                SmartDeleteCenterFragment.setStoredFilterLocalPath(mActivity, mServer.getUniqueID(), selectFolderPath);
                if(localDirText != null){
                    localDirText.setText(selectFolderPath);
                }
                Button cleanLocalTextBtn = (Button) mRootView.findViewById(R.id.btn_clean_local);
                if (cleanLocalTextBtn != null) {
                    cleanLocalTextBtn.setVisibility(View.VISIBLE);
                }
                updateUILayout();
                Toast.makeText(mActivity, "on choose local folder:" + selectFolderPath, Toast.LENGTH_LONG).show();
                if(clickListener != null){
                    // The callback's listener is called with a null view.
                    clickListener.onClick(null);
                }
            }
        });
    }
    /**
     * Opens UploadFolderSelectorActivity for a NAS folder with request code 3, passing the server
     * and selector options as extras.
     */
    @Deprecated
    private void OpenChooseNasFolder(QCL_Server server) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(getContext(), UploadFolderSelectorActivity.class);
        intent.putExtra("function", 3);
        intent.putExtra("openin",true);
        intent.putExtra("server",server);
        intent.putExtra("showTeamFolder",true);
        intent.putExtra("canSelectSubFolder",true);
        startActivityForResult(intent, 3);
    }

}
