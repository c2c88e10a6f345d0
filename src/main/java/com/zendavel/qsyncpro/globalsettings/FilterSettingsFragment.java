/*
 * Shows, adds, changes and removes the file-name filters of one server, keyed by that server's
 * unique id. init gets the id from the host activity or, failing that, from the saved folder sync
 * server, then wires up the list and the add button and loads the filters. Each edit goes through
 * the black list database or FilterDirManager and then asks FilterDirManager to rebuild its filter
 * list. After that, mFilters is reloaded from the database, so the screen shows what was stored
 * rather than what was typed.
 */
package com.zendavel.qsyncpro.globalsettings;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.database.BlackListDatabaseManager;
import com.zendavel.qsyncpro.nasfilelist.FilterDirManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/**
 * The file-name filters of folder sync ("*.part*", "thumbs.db"...): files whose names match are
 * not synced. Lists the filters of the host's server (or of the folder sync server) from the black
 * list; a filter is added with the button, changed with a tap and removed with a long press.
 * FilterDirManager picks the change up at once.
 */
public class FilterSettingsFragment extends QBU_BaseFragment {

    /**
     * Stays empty when neither the host nor the preferences give a server; the list then shows
     * nothing and adding is disabled.
     */
    private String mServerUniqueId = "";
    /**
     * The adapter's backing list; loadFilters refills it in place and then notifies the adapter.
     */
    private final ArrayList<String> mFilters = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter = null;
    private TextView mEmptyText = null;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_filter_settings;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        FragmentActivity activity = getActivity();
        QCL_Server server = activity instanceof IServer ? ((IServer) activity).getServer() : null;
        if (server != null) {
            mServerUniqueId = server.getUniqueID();
        } else if (activity != null) {
            // Without an IServer host, the filters belong to the folder sync server saved under
            // "folder_sync_server_uniqueid".
            mServerUniqueId = activity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                    .getString("folder_sync_server_uniqueid", "");
        }

        ListView listView = (ListView) rootView.findViewById(R.id.filter_settings_list);
        mEmptyText = (TextView) rootView.findViewById(R.id.filter_settings_empty);
        mAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, mFilters);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFilterDialog(mFilters.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                confirmDelete(mFilters.get(position));
                return true;
            }
        });
        View addButton = rootView.findViewById(R.id.filter_settings_add);
        // Adding is disabled when there is no server id to store the filter under.
        addButton.setEnabled(!mServerUniqueId.isEmpty());
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog(null);
            }
        });
        loadFilters();
        return true;
    }

    private void loadFilters() {
        mFilters.clear();
        if (!mServerUniqueId.isEmpty()) {
            // queryFileFilter returns filters grouped by server unique id. A server with no
            // filters has no key, which leaves the list empty.
            ArrayList<String> stored = BlackListDatabaseManager.getInstance().queryFileFilter(getActivity(), false).get(mServerUniqueId);
            if (stored != null) {
                mFilters.addAll(stored);
            }
        }
        mAdapter.notifyDataSetChanged();
        // The empty note is shown exactly when there is no filter to list.
        mEmptyText.setVisibility(mFilters.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Asks a filter: a new one when oldFilter is null, else a change of oldFilter. */
    private void showFilterDialog(final String oldFilter) {
        final Context context = getActivity();
        final EditText editText = new EditText(context);
        editText.setSingleLine(true);
        QBU_DialogManagerV2.showEditTextDialog(context, getString(R.string.file_name_filter),
                getString(R.string.file_name_filter_hint), editText, oldFilter != null ? oldFilter : "",
                getString(android.R.string.ok), getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed before saving, so " *.tmp " is stored as "*.tmp",
                        // and saveFilter drops blank input.
                        saveFilter(oldFilter, editText.getText().toString().trim());
                    }
                });
    }

    private void saveFilter(String oldFilter, String newFilter) {
        Context context = getActivity();
        // Nothing is saved when the fragment has no activity, when the text is empty, or when an
        // edit leaves the filter unchanged.
        if (context == null || newFilter.isEmpty() || newFilter.equals(oldFilter)) {
            return;
        }
        // Duplicates are refused by an exact, case-sensitive match against the shown list, so
        // "Thumbs.db" is still accepted next to "thumbs.db".
        if (mFilters.contains(newFilter)) {
            Toast.makeText(context, R.string.file_name_filter_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        FilterDirManager filterDirManager = FilterDirManager.getInstance(context);
        if (oldFilter == null) {
            // A new filter row carries only the server id and the pattern; its folder columns are
            // empty and is_teamfolder is "0".
            ContentValues values = new ContentValues();
            values.put("server_uid", mServerUniqueId);
            values.put("share_folder_root", "");
            values.put("block_path", "");
            values.put("is_teamfolder", "0");
            values.put("file_filter", newFilter);
            ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
            valuesList.add(values);
            BlackListDatabaseManager.getInstance().insertFileFilter(context, valuesList);
        } else {
            // An edit replaces oldFilter for this server through FilterDirManager instead of
            // adding a row.
            filterDirManager.updateFileFilter(mServerUniqueId, oldFilter, newFilter);
        }
        // Rebuilds FilterDirManager's filter list after the write, then reloads the screen from
        // the database.
        filterDirManager.updateFileFilterList();
        loadFilters();
    }

    private void confirmDelete(final String filter) {
        final Context context = getActivity();
        // The message shows the filter itself, and only the Delete button removes it, for this
        // server only.
        QBU_DialogManagerV2.showMessageDialog(context, getString(R.string.file_name_filter), filter, false, "", null,
                R.string.delete, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FilterDirManager filterDirManager = FilterDirManager.getInstance(context);
                        filterDirManager.deleteFileFilter(mServerUniqueId, filter);
                        filterDirManager.updateFileFilterList();
                        loadFilters();
                    }
                }, null);
    }

    @Override
    protected void deinit() {
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.file_name_filter);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    /**
     * This fragment has no options menu, so the menu hooks below do nothing.
     */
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
        // Returning false leaves the back press to the host.
        return false;
    }
}
