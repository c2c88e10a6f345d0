/*
 * Builds the advanced search filter from a form. init shows the current folder and wires the
 * search and reset buttons. doSearch reads the fields and refuses a filter whose keyword and four
 * type choices are all empty. It converts the size to bytes, clears and refills CommonResource's
 * search values, switches the app into advanced search mode and opens the result screen with the
 * hosting activity's server. choice turns spinner rows into NAS values by reading the matching
 * value array.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;

/**
 * The advanced search form, shown over the NAS file list. Search stores the filter in
 * CommonResource (keyword, the current folder as location, file type, size, modify date, owner,
 * Qsirch), sets AdvancedSearchFileListFragment's FilterList so that it searches instead of
 * listing, and opens the results in AdvancedSearchActivity.
 *
 * The stored values are the NAS's search values, the entries of the value arrays in
 * values/area_filelist.xml: file type "" / image / audio / video / document / other (extensions
 * in the type input); size type "" / 1 (at least) / 2 (at most) with the size in bytes (the
 * number typed times its unit KB / MB / GB, the unit kept as well); date type "" / 2 (before) /
 * 1 (after) / 3 (between) with dates yyyy/MM/dd; owner type "" / me / user with a user name.
 */
public class AdvancedSearchFragment extends QBU_BaseFragment {

    private View mRootView = null;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_advanced_search;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        ((TextView) rootView.findViewById(R.id.advanced_search_location)).setText(CommonResource.getCurrentFolderDisplayPath());
        rootView.findViewById(R.id.advanced_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });
        rootView.findViewById(R.id.advanced_search_reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
            }
        });
        return true;
    }

    private String text(int id) {
        // Trimmed, so an entry of only spaces counts as empty.
        return ((EditText) mRootView.findViewById(id)).getText().toString().trim();
    }

    /** The value-array entry that matches the spinner's chosen row. */
    private String choice(int spinnerId, int valuesArrayId) {
        int position = ((Spinner) mRootView.findViewById(spinnerId)).getSelectedItemPosition();
        String[] values = getResources().getStringArray(valuesArrayId);
        // With no row chosen (position -1), or a row past the end of the array, this gives "", the
        // same as the blank first entry.
        return position >= 0 && position < values.length ? values[position] : "";
    }

    private void resetForm() {
        // Clears every input doSearch reads: six text fields, five spinners set to row 0 (the
        // blank entry for the type spinners) and the Qsirch box.
        int[] edits = {R.id.advanced_search_keyword, R.id.advanced_search_file_type_input, R.id.advanced_search_file_size,
                R.id.advanced_search_modify_date1, R.id.advanced_search_modify_date2, R.id.advanced_search_owner};
        for (int id : edits) {
            ((EditText) mRootView.findViewById(id)).setText("");
        }
        int[] spinners = {R.id.advanced_search_file_type, R.id.advanced_search_file_size_type, R.id.advanced_search_file_size_unit,
                R.id.advanced_search_modify_date_type, R.id.advanced_search_owner_type};
        for (int id : spinners) {
            ((Spinner) mRootView.findViewById(id)).setSelection(0);
        }
        ((CheckBox) mRootView.findViewById(R.id.advanced_search_qsirch)).setChecked(false);
    }

    /** Stores the filter and opens the results; an empty filter is refused. */
    private void doSearch() {
        Activity activity = getActivity();
        String keyword = text(R.id.advanced_search_keyword);
        String fileType = choice(R.id.advanced_search_file_type, R.array.advanced_search_file_type_values);
        String sizeType = choice(R.id.advanced_search_file_size_type, R.array.advanced_search_file_size_type_values);
        String dateType = choice(R.id.advanced_search_modify_date_type, R.array.advanced_search_modify_date_type_values);
        String ownerType = choice(R.id.advanced_search_owner_type, R.array.advanced_search_owner_type_values);
        // The fields are read first, but with no hosting activity nothing is stored or opened.
        if (activity == null) {
            return;
        }
        // Only these five fields decide emptiness. A file type input, dates or an owner name
        // entered alone, with their type left blank, still count as empty.
        if (keyword.isEmpty() && fileType.isEmpty() && sizeType.isEmpty() && dateType.isEmpty() && ownerType.isEmpty()) {
            Toast.makeText(activity, R.string.advanced_search_empty_filter, Toast.LENGTH_SHORT).show();
            return;
        }
        String size = text(R.id.advanced_search_file_size);
        // Unit rows 0, 1 and 2 give shifts of 10, 20 and 30 bits (KB, MB, GB); for example, "1.5"
        // at row 1 is 1.5 × 1048576 = 1572864 bytes. With no row chosen (-1) the shift is 0, so
        // the number is taken as bytes.
        int unit = ((Spinner) mRootView.findViewById(R.id.advanced_search_file_size_unit)).getSelectedItemPosition();
        long sizeBytes;
        try {
            // The cast drops fractions of a byte, and an empty field stores 0.
            sizeBytes = size.isEmpty() ? 0L : (long) (Double.parseDouble(size) * (1L << (10 * (unit + 1))));
        } catch (NumberFormatException e) {
            // Text that is not a number moves focus to the size field and stops before anything is
            // stored, so the previous search stays as it was.
            mRootView.findViewById(R.id.advanced_search_file_size).requestFocus();
            return;
        }
        // Cleared first, so no value from an earlier search survives into this one.
        CommonResource.cleanAdvancedSearchInfo();
        CommonResource.setQsirchAdvancedSearch(((CheckBox) mRootView.findViewById(R.id.advanced_search_qsirch)).isChecked());
        CommonResource.setAdvancedSearchKeyword(keyword);
        CommonResource.setAdvancedSearchLocation(CommonResource.getCurrentFolderPath());
        CommonResource.setAdvancedSearchFileType(fileType);
        CommonResource.setAdvancedSearchFileTypeInput(text(R.id.advanced_search_file_type_input));
        CommonResource.setAdvancedSearchFileSizeType(sizeType);
        // Stored as the byte count in decimal, with the unit's value stored beside it.
        CommonResource.setAdvancedSearchFileSize(String.valueOf(sizeBytes));
        CommonResource.setAdvancedSearchFileSizeUnit(choice(R.id.advanced_search_file_size_unit, R.array.advanced_search_file_size_unit_values));
        CommonResource.setAdvancedSearchModifydatetype(dateType);
        CommonResource.setAdvancedSearchModifydate1(text(R.id.advanced_search_modify_date1));
        CommonResource.setAdvancedSearchModifydate2(text(R.id.advanced_search_modify_date2));
        CommonResource.setAdvancedSearchQwnerType(ownerType);
        CommonResource.setAdvancedSearchOwner(text(R.id.advanced_search_owner));
        // Together these two flags make the result list search with this filter instead of listing
        // a folder.
        CommonResource.setInAdvancedSearchMode(true);
        AdvancedSearchFileListFragment.setFilterList(true);

        Intent intent = new Intent(activity, AdvancedSearchActivity.class);
        // An activity that does not implement IServer sends no server extra.
        if (activity instanceof IServer) {
            intent.putExtra("server", ((IServer) activity).getServer());
        }
        startActivity(intent);
        // Pops the parent fragment manager's top back-stack entry, which removes the form when it
        // was added to the back stack.
        getParentFragmentManager().popBackStack();
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.advanced_search);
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
    protected void deinit() {
        // text and choice need the root view, so they must not run after deinit.
        mRootView = null;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }
}
