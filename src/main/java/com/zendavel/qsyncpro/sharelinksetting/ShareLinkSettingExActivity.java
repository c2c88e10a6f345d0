/*
 * Collects the folder path and files from the intent, lets the user pick an expiry and an optional
 * password, and creates the links in one background CreateLinkTask. createLinks turns the spinner
 * position into a Unix time in seconds and the files into their names; the task gets a session,
 * calls ListController.createShareLink with the folder path and names, and writes the returned
 * links one per line into mResultText. The copy and send buttons both read that text, so they act
 * on what the last successful create produced. The static thumbnail set through setFileImageBitmap
 * is taken by the next screen that starts.
 */
package com.zendavel.qsyncpro.sharelinksetting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SessionManager;

import java.util.ArrayList;

/**
 * Creates share links of NAS files: one link per file, valid for the chosen time (or for good)
 * and, when asked, protected by a password. The created links are shown on the screen and can be
 * copied or sent to another app. Made with createIntent (extras server, path: the files' folder,
 * display_path, files); a caller may set the file's thumbnail with setFileImageBitmap first.
 */
public class ShareLinkSettingExActivity extends CommonActionBarActivity {
    private static final String TAG = "ShareLinkSettingExActivity - ";

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_DISPLAY_PATH = "display_path";
    public static final String EXTRA_FILES = "files";
    /** The expire choices of the spinner, in days; 0 is never. Same order as share_link_expire_list. */
    private static final int[] EXPIRE_DAYS = {0, 1, 7, 30};

    /** The thumbnail of the next screen's file, taken (and cleared) when the screen starts. */
    private static Bitmap sFileImageBitmap = null;

    /**
     * Folder the files are in, never null; sent together with the bare file names when creating.
     */
    private String mPath = "";
    /**
     * Files from the intent; empty when none were given, which keeps the create button disabled.
     */
    private final ArrayList<FileItem> mFiles = new ArrayList<>();
    private Spinner mExpireSpinner;
    private CheckBox mPasswordCheckBox;
    private EditText mPasswordEditText;
    private Button mCreateButton;
    private TextView mResultText;
    private View mResultLayout;
    private final QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();

    /** The screen for one file of the folder path. */
    public static Intent createIntent(Context context, QCL_Server server, String path, FileItem file) {
        ArrayList<FileItem> files = new ArrayList<>();
        // A null file gives an empty list, so the screen opens with create disabled.
        if (file != null) {
            files.add(file);
        }
        // The folder path doubles as the display path here.
        return createIntent(context, server, path, path, files);
    }

    /** The screen for files of the folder path, shown under the display path. */
    public static Intent createIntent(Context context, QCL_Server server, String path, String displayPath, ArrayList<FileItem> files) {
        Intent intent = new Intent(context, ShareLinkSettingExActivity.class);
        intent.putExtra("server", server);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_DISPLAY_PATH, displayPath);
        // The caller's list is copied into a new ArrayList, and null becomes an empty one, so
        // later changes to the caller's list do not reach the intent.
        intent.putParcelableArrayListExtra(EXTRA_FILES, files == null ? new ArrayList<FileItem>() : new ArrayList<>(files));
        return intent;
    }

    /** The thumbnail the next started screen shows for its file; null for the generic icon. */
    public static void setFileImageBitmap(Bitmap bitmap) {
        // Kept in a static field, so it reaches the next screen without going through the intent;
        // it stays until a screen starts and takes it.
        sFileImageBitmap = bitmap;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Intent intent = getIntent();
        String displayPath = "";
        if (intent != null) {
            // Missing extras fall back: no path gives "", no display path gives the path.
            mPath = intent.getStringExtra(EXTRA_PATH) == null ? "" : intent.getStringExtra(EXTRA_PATH);
            displayPath = intent.getStringExtra(EXTRA_DISPLAY_PATH) == null ? mPath : intent.getStringExtra(EXTRA_DISPLAY_PATH);
            ArrayList<FileItem> files = intent.getParcelableArrayListExtra(EXTRA_FILES);
            if (files != null) {
                mFiles.addAll(files);
            }
        }

        ImageView image = (ImageView) findViewById(R.id.ShareLinkFileImage);
        Bitmap bitmap = sFileImageBitmap;
        // Cleared at once so a later screen never shows this file's thumbnail.
        sFileImageBitmap = null;
        // With several files, or no bitmap, the layout's own image stays.
        if (bitmap != null && mFiles.size() == 1) {
            image.setImageBitmap(bitmap);
        }
        ((TextView) findViewById(R.id.ShareLinkFileNameText)).setText(mFiles.size() == 1 ? mFiles.get(0).getName()
                : getString(R.string.str_share_link_item_count, mFiles.size()));
        ((TextView) findViewById(R.id.ShareLinkFolderText)).setText(displayPath);

        mExpireSpinner = (Spinner) findViewById(R.id.ShareLinkExpireSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.share_link_expire_list,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mExpireSpinner.setAdapter(adapter);

        mPasswordEditText = (EditText) findViewById(R.id.ShareLinkPasswordEditText);
        // Disabled until the password box is ticked; the listener below keeps it in step with the
        // box.
        mPasswordEditText.setEnabled(false);
        mPasswordCheckBox = (CheckBox) findViewById(R.id.ShareLinkPasswordCheckBox);
        mPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPasswordEditText.setEnabled(isChecked);
            }
        });

        mResultLayout = findViewById(R.id.ShareLinkResultLayout);
        // Hidden until a create succeeds.
        mResultLayout.setVisibility(View.GONE);
        mResultText = (TextView) findViewById(R.id.ShareLinkResultText);
        findViewById(R.id.ShareLinkCopyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies all created links, one per line, as one text clip.
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.str_share_link), mResultText.getText()));
                Toast.makeText(ShareLinkSettingExActivity.this, R.string.str_share_link_copied, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.ShareLinkSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, mResultText.getText().toString());
                // A chooser lets the user pick the receiving app each time, with the links as
                // plain text.
                startActivity(Intent.createChooser(send, getString(R.string.str_share_link)));
            }
        });

        mCreateButton = (Button) findViewById(R.id.ShareLinkCreateButton);
        // With no files there is nothing to create links for.
        mCreateButton.setEnabled(!mFiles.isEmpty());
        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createLinks();
            }
        });

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.str_share_link);
        }
        return true;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_share_link_setting;
    }

    private void createLinks() {
        // When the box is unticked, any typed password is ignored and "" is sent.
        String accessCode = mPasswordCheckBox.isChecked() ? mPasswordEditText.getText().toString() : "";
        if (mPasswordCheckBox.isChecked() && accessCode.isEmpty()) {
            Toast.makeText(this, R.string.str_share_link_password_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The position is clamped into the table: no selection (-1) gives index 0, never expiring,
        // and a position past the end takes the last entry.
        int days = EXPIRE_DAYS[Math.max(0, Math.min(mExpireSpinner.getSelectedItemPosition(), EXPIRE_DAYS.length - 1))];
        // Example: position 2 is 7 days, so the expiry is now in seconds plus 7 × 86400 = 604800;
        // 24L makes the product long. 0 days stays 0, meaning no expiry.
        long expireTime = days == 0 ? 0 : System.currentTimeMillis() / 1000 + days * 24L * 60 * 60;
        // Only names go to the NAS and the folder comes from mPath, so every file is taken to be
        // in that one folder.
        ArrayList<String> names = new ArrayList<>();
        for (FileItem file : mFiles) {
            names.add(file.getName());
        }
        // Disabled while the task runs and left disabled after a success, so a second tap cannot
        // start another create.
        mCreateButton.setEnabled(false);
        new CreateLinkTask(names, expireTime, accessCode).execute();
    }

    /** Creates the links on the NAS; null when it failed. */
    private class CreateLinkTask extends AsyncTask<Void, Void, ArrayList<String>> {
        private final ArrayList<String> mNames;
        private final long mExpireTime;
        private final String mAccessCode;

        CreateLinkTask(ArrayList<String> names, long expireTime, String accessCode) {
            mNames = names;
            mExpireTime = expireTime;
            mAccessCode = accessCode;
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog on the main thread before the request starts.
            showProgressDialog(true, false, false, null);
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            try {
                mCommandResultController.reset();
                // SelServer comes from the base activity; a missing session or an empty session ID
                // ends the task as a failure.
                QCL_Session session = SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                if (session == null || session.getSid().isEmpty()) {
                    return null;
                }
                return ListController.createShareLink(getApplicationContext(), session, mPath, mNames, mExpireTime, mAccessCode, mCommandResultController);
            } catch (Exception e) {
                DebugLog.log(TAG + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> links) {
            // The dialog is dismissed before the finishing check, so it is not left showing when
            // the screen is closing.
            showProgressDialog(false, false, false, null);
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // An empty list counts as a failure too; only on failure is create enabled again for
            // another try.
            if (links == null || links.isEmpty()) {
                Toast.makeText(ShareLinkSettingExActivity.this, R.string.str_share_link_failed, Toast.LENGTH_SHORT).show();
                mCreateButton.setEnabled(true);
                return;
            }
            // Example: two files give two lines, in the order the NAS returned the links.
            mResultText.setText(TextUtils.join("\n", links));
            mResultLayout.setVisibility(View.VISIBLE);
        }
    }
}
