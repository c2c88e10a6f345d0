/*
 * Edits the two update-center filters for the server its activity supplies, and writes each choice
 * to storage as soon as it is picked. updateTexts reads the stored values back to label the two
 * rows, so the screen and storage always agree. When the activity gives no server, the handlers do
 * nothing and the rows keep their layout text.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/**
 * The filter page of the file update center: which action (all, download, upload, rename,
 * delete, move, create folder) and which paired folder the log shows. The choices are stored per
 * server where FileUpdateCenterFragment reads them: the action as its position in
 * FileUpdateCenterFragment.LogAction, the folder as the pair's local path ("" for all).
 */
public final class FileUpdateCenterFilterFragment extends QBU_BaseFragment {
    private ViewGroup mRootView = null;
    /**
     * Taken from the activity in onCreate, and it stays null when the activity gives no server.
     */
    private QCL_Server mServer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof IServer) {
            mServer = ((IServer) getActivity()).getServer();
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_file_update_center_filter;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        rootView.findViewById(R.id.filter_log_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseLogAction();
            }
        });
        rootView.findViewById(R.id.filter_pair_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePairFolder();
            }
        });
        rootView.findViewById(R.id.reset_to_default_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset writes the defaults (all actions and all folders), refreshes the labels
                // and then leaves the page through the activity's Back.
                if (mServer == null) {
                    return;
                }
                FileUpdateCenterFragment.setStoredLogAction(getContext(), mServer.getUniqueID(), FileUpdateCenterFragment.LogAction.ALL.ordinal());
                FileUpdateCenterFragment.setStoredFilterPairFolder(getContext(), mServer.getUniqueID(), "");
                updateTexts();
                getActivity().onBackPressed();
            }
        });
        updateTexts();
        return true;
    }

    @Override
    protected void deinit() {
        mRootView = null;
    }

    /**
     * Callers must check mServer first, since it is used here without a check.
     */
    private FileUpdateCenterFragment.LogAction getStoredAction() {
        int stored = FileUpdateCenterFragment.getStoredLogAction(getContext(), mServer.getUniqueID());
        FileUpdateCenterFragment.LogAction[] actions = FileUpdateCenterFragment.LogAction.values();
        // A stored index that is negative, or not below the count of LogAction values, falls back
        // to ALL.
        return (stored >= 0 && stored < actions.length) ? actions[stored] : FileUpdateCenterFragment.LogAction.ALL;
    }

    private void updateTexts() {
        // The labels depend on the server's stored values, so without a view or a server nothing
        // is drawn.
        if (mRootView == null || mServer == null) {
            return;
        }
        ((TextView) mRootView.findViewById(R.id.filter_log_action_text)).setText(
                FileUpdateCenterFragment.getLogAction(getContext(), getStoredAction().getValue()));
        String folder = FileUpdateCenterFragment.getStoredFilterPairFolder(getContext(), mServer.getUniqueID());
        ((TextView) mRootView.findViewById(R.id.filter_pair_folder_text)).setText(
                folder.isEmpty() ? getString(R.string.str_all) : folder);
    }

    private void chooseLogAction() {
        if (mServer == null) {
            return;
        }
        final FileUpdateCenterFragment.LogAction[] actions = FileUpdateCenterFragment.LogAction.values();
        String[] labels = new String[actions.length];
        // Labels are built in enum order, so a dialog index equals the action's ordinal both for
        // the checked row and for the stored choice.
        for (int i = 0; i < actions.length; i++) {
            labels[i] = FileUpdateCenterFragment.getLogAction(getContext(), actions[i].getValue());
        }
        QBU_DialogManagerV2.showSingleChoiceDialog(getActivity(), getString(R.string.action), "", labels,
                getStoredAction().ordinal(), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is saved at once, not when the page closes.
                        FileUpdateCenterFragment.setStoredLogAction(getContext(), mServer.getUniqueID(), actions[which].ordinal());
                        updateTexts();
                    }
                }, null, true, true);
    }

    /** "All" first, then the local folders of the server's pairs. */
    private void choosePairFolder() {
        if (mServer == null) {
            return;
        }
        final ArrayList<String> folders = new ArrayList<>();
        // The empty string at index 0 is the value stored for "All", so the labels and the folders
        // list keep the same positions.
        folders.add("");
        for (String localPath : FolderSyncPairManager.getInstance(getContext()).getPairFolderLocalList(mServer.getUniqueID())) {
            // Duplicate local paths are skipped, so each row is unique and indexOf below finds one
            // row.
            if (!folders.contains(localPath)) {
                folders.add(localPath);
            }
        }
        String[] labels = new String[folders.size()];
        labels[0] = getString(R.string.str_all);
        for (int i = 1; i < folders.size(); i++) {
            labels[i] = folders.get(i);
        }
        // A stored folder that is no longer a pair gives -1, which Math.max turns into the "All"
        // row being checked.
        int checked = folders.indexOf(FileUpdateCenterFragment.getStoredFilterPairFolder(getContext(), mServer.getUniqueID()));
        QBU_DialogManagerV2.showSingleChoiceDialog(getActivity(), getString(R.string.paired_folder), "", labels,
                Math.max(checked, 0), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileUpdateCenterFragment.setStoredFilterPairFolder(getContext(), mServer.getUniqueID(), folders.get(which));
                        updateTexts();
                    }
                }, null, true, true);
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.movie_tvshow_filter_menu);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean processBackPressed() {
        // Returning false leaves Back to the host activity, which closes this page.
        return false;
    }
}
