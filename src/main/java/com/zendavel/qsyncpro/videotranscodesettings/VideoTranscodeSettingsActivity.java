package com.zendavel.qsyncpro.videotranscodesettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundVideoTranscodeTask;
import com.zendavel.qsyncpro.datastruct.FileItem;

import java.util.ArrayList;

/**
 * Puts a video of the NAS into the NAS's transcode queue: the screen shows the video, its folder
 * and the resolutions the NAS already holds copies in, and Add queues it (the video_transcode
 * request of BackgroundVideoTranscodeTask, action 3). A queued video ends the screen with
 * RESULT_OK, so that the list refreshes; a failure keeps it open.
 * Made with createIntent: extras server, session, path (the video's folder) and file.
 */
public class VideoTranscodeSettingsActivity extends CommonActionBarActivity {

    public static final String EXTRA_SESSION = "session";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_FILE = "file";
    /** BackgroundVideoTranscodeTask's action that adds to the queue. */
    private static final int ACTION_ADD = 3;

    private QCL_Session mSession = null;
    private String mPath = "";
    private FileItem mFile = null;
    private Button mAddButton = null;

    /** The screen for the video file in the folder path of the NAS, over the given session. */
    public static Intent createIntent(Context context, QCL_Server server, QCL_Session session, String path, FileItem file) {
        Intent intent = new Intent(context, VideoTranscodeSettingsActivity.class);
        intent.putExtra("server", server);
        intent.putExtra(EXTRA_SESSION, session);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_FILE, file);
        return intent;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mSession = intent.getParcelableExtra(EXTRA_SESSION);
            mFile = intent.getParcelableExtra(EXTRA_FILE);
            String path = intent.getStringExtra(EXTRA_PATH);
            mPath = path == null ? "" : path;
        }
        ((TextView) findViewById(R.id.VideoTranscodeFileNameText)).setText(mFile != null ? mFile.getName() : "");
        ((TextView) findViewById(R.id.VideoTranscodePathText)).setText(mPath);
        ((TextView) findViewById(R.id.VideoTranscodeResolutionsText)).setText(getTranscodedResolutionsText(mFile));
        mAddButton = (Button) findViewById(R.id.VideoTranscodeAddButton);
        mAddButton.setEnabled(mFile != null && mSession != null);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToTranscodeQueue();
            }
        });

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.str_video_transcode_settings);
        }
        return true;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_video_transcode_settings;
    }

    private void addToTranscodeQueue() {
        mAddButton.setEnabled(false);
        // The task tells the outcome in a toast; a queued video closes the screen.
        new BackgroundVideoTranscodeTask(getApplicationContext(), mSession, ACTION_ADD, mPath, mFile.getName()) {
            @Override
            protected void onPostExecute(Boolean done) {
                super.onPostExecute(done);
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (Boolean.TRUE.equals(done)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    mAddButton.setEnabled(true);
                }
            }
        }.execute();
    }

    /**
     * The resolutions the NAS holds a transcoded copy of the video in ("240P, 720P"), or the text
     * that there is none.
     */
    private String getTranscodedResolutionsText(FileItem file) {
        ArrayList<String> resolutions = new ArrayList<>();
        if (file != null) {
            String[] flags = {file.getVideoTranscoded240P(), file.getVideoTranscoded360P(), file.getVideoTranscoded480P(),
                    file.getVideoTranscoded720P(), file.getVideoTranscoded1080P()};
            String[] names = {"240P", "360P", "480P", "720P", "1080P"};
            for (int i = 0; i < flags.length; i++) {
                if ("1".equals(flags[i])) {
                    resolutions.add(names[i]);
                }
            }
        }
        if (resolutions.isEmpty()) {
            return getString(R.string.str_no_transcoded_copy);
        }
        return android.text.TextUtils.join(", ", resolutions);
    }
}
