/*
 * Shows and drives the audio MediaPlayerManager's now-playing list on one screen. Setup wires the
 * views, takes the shared audio manager from initialize and registers a status listener. When the
 * player has nothing queued, setup also starts the list left in the static hand-over fields by
 * setAudioList. Every player report posts a full refresh on the main looper. A one-second
 * repeating task keeps the position bar and time text current, and it runs only between onResume
 * and onPause. The manager keeps a single listener, so the screen registers again on resume and
 * drops itself on destroy.
 */
package com.zendavel.qsyncpro.mediaplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.component.MediaPlayerInterface;
import com.zendavel.qsyncpro.mediaplayer.component.MediaPlayerStatusListener;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The music player screen: the audio player's now-playing list (a tap plays a track), the
 * current track with its position, and previous / play-pause / next. It follows the "audio"
 * MediaPlayerManager, on whatever output that plays (the phone, or a renderer in DMC view mode);
 * playback goes on when the screen closes. The caller starts the list (playbackSongList) or
 * only hands it over (setAudioList), which the screen then starts.
 */
public class AudioPlayerActivity extends CommonActionBarActivity {

    /**
     * Period of the position refresh in milliseconds, which is also how often the shown time
     * changes.
     */
    private static final int PROGRESS_INTERVAL_MS = 1000;

    /**
     * Static so the list lasts until the screen's setup reads it. It is guarded by its own monitor
     * because setAudioList may run while a setup copies it.
     */
    private static final ArrayList<FileItem> sAudioList = new ArrayList<FileItem>();
    private static FileItem sCurrentAudio = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mTitleView;
    private TextView mTimeView;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ArrayAdapter<String> mListAdapter;
    /**
     * Copy of the player's list taken at each refresh; list taps index into it, so a tapped
     * position always matches the row text shown.
     */
    private final ArrayList<FileItem> mShownList = new ArrayList<FileItem>();

    /**
     * Posts itself again after each run, forming a loop that only onPause or onDestroy break by
     * removing the callbacks.
     */
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            refreshPosition();
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    /**
     * Each report the screen cares about triggers the same full refresh; the mini-player and
     * progress-bar reports are ignored here.
     */
    private final MediaPlayerStatusListener mStatusListener = new MediaPlayerStatusListener() {
        @Override
        public void onPlayerStatusChanged(int status) {
            postRefresh();
        }

        @Override
        public void notifyChange(int updateType) {
            postRefresh();
        }

        @Override
        public void updateMediaTitle(String title) {
            postRefresh();
        }

        @Override
        public void updateButtonStatus() {
            postRefresh();
        }

        @Override
        public void updatePlayListStatus() {
            postRefresh();
        }

        @Override
        public void updatePlayListAndIndex(ArrayList<FileItem> list, int currentIndex) {
            postRefresh();
        }

        @Override
        public void updateMiniPlayerStatus(int status) {
        }

        @Override
        public void onProgressBarShow(boolean isShow) {
        }
    };

    /** The list to play and the track to start with, set before the screen starts. */
    public static void setAudioList(ArrayList<FileItem> audioList, FileItem currentAudio) {
        // Cleared even for a null list, so a call with null withdraws an earlier hand-over.
        synchronized (sAudioList) {
            sAudioList.clear();
            if (audioList != null) {
                sAudioList.addAll(audioList);
            }
        }
        sCurrentAudio = currentAudio;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_audio_player;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Intent intent = getIntent();
        // The session is optional; null leaves the manager's earlier session in place, since
        // initialize only replaces it when one is given.
        QCL_Session session = intent.hasExtra("session") ? (QCL_Session) intent.getParcelableExtra("session") : null;
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(R.string.str_audio_player);
        }
        mTitleView = findViewById(R.id.audio_player_title);
        mTimeView = findViewById(R.id.audio_player_time);
        mSeekBar = findViewById(R.id.audio_player_seekbar);
        mPlayButton = findViewById(R.id.audio_player_play);
        ListView listView = findViewById(R.id.audio_player_list);
        mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a tap that lands after the shown list has changed size.
                if (position < mShownList.size()) {
                    mAudioPlayerManager.play(mShownList.get(position), 0);
                }
            }
        });
        findViewById(R.id.audio_player_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioPlayerManager.previous();
            }
        });
        findViewById(R.id.audio_player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioPlayerManager.next();
            }
        });
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status 1 is what the phone's controller reports while playing. Any other status
                // asks for play, which resumes a prepared track or restarts the current one.
                if (mAudioPlayerManager.getPlayerStatus() == 1) {
                    mAudioPlayerManager.pause();
                } else {
                    mAudioPlayerManager.play();
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeks only on release, so dragging does not send a seek for every step. Progress is
            // in milliseconds because the bar's max is the duration.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MediaPlayerInterface controller = mAudioPlayerManager.getPlayerController();
                if (controller.canSeek()) {
                    controller.seek(seekBar.getProgress());
                }
            }
        });

        // Shared manager of the audio type, so playback and its list outlive this screen.
        // setContext follows so that remote controllers get this activity for their dialogs.
        mAudioPlayerManager = MediaPlayerManager.initialize(this, SelServer, session, MediaPlayerManager.TYPE_AUDIO);
        mAudioPlayerManager.setContext(this);
        mAudioPlayerManager.setOnPlayerStatusChangeListener(mStatusListener);
        boolean sameAudio = intent.getBooleanExtra("issameaudio", false);
        ArrayList<FileItem> handedOver;
        // Copied under the lock so the checks and the playback below use one consistent snapshot.
        synchronized (sAudioList) {
            handedOver = new ArrayList<FileItem>(sAudioList);
        }
        // Starts the hand-over only when the caller did not mark the same track and the player's
        // list is empty. Otherwise the running list is shown as it is, so reopening the screen
        // during playback does not restart it.
        if (!sameAudio && mAudioPlayerManager.getNowPlayingList().isEmpty() && !handedOver.isEmpty()) {
            mAudioPlayerManager.playbackSongList(handedOver, sCurrentAudio, false, SelServer == null ? "" : SelServer.getUniqueID(),
                    MediaPlayerManager.FILE_TYPE_AUDIO);
        }
        refresh();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have replaced the manager's single listener while this one was
        // hidden.
        mAudioPlayerManager.setOnPlayerStatusChangeListener(mStatusListener);
        refresh();
        mHandler.post(mProgressRunnable);
    }

    @Override
    protected void onPause() {
        // Stops the position loop while hidden; status reports still post refreshes.
        mHandler.removeCallbacks(mProgressRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Null removes every pending runnable of this handler, including posted refreshes, so none
        // run after destroy.
        mHandler.removeCallbacksAndMessages(null);
        if (mAudioPlayerManager != null) {
            mAudioPlayerManager.setOnPlayerStatusChangeListener(null);
        }
        super.onDestroy();
    }

    /**
     * Moves the refresh onto the main thread, whichever thread reports, and skips it once the
     * screen is finishing.
     */
    private void postRefresh() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    refresh();
                }
            }
        });
    }

    /** The list, the current track and the play button as the player has them. */
    private void refresh() {
        // Rebuilds both the list copy and the adapter rows from scratch, so both hold the same
        // items in the same order.
        mShownList.clear();
        mShownList.addAll(mAudioPlayerManager.getNowPlayingList());
        mListAdapter.clear();
        for (FileItem item : mShownList) {
            mListAdapter.add(item.getName());
        }
        FileItem current = mAudioPlayerManager.getCurrentPlaybackFile();
        mTitleView.setText(current == null ? "" : current.getName());
        mPlayButton.setImageResource(mAudioPlayerManager.getPlayerStatus() == 1 ? R.drawable.hd_btn_player_pause : R.drawable.hd_btn_player_play);
        refreshPosition();
    }

    private void refreshPosition() {
        MediaPlayerInterface controller = mAudioPlayerManager.getPlayerController();
        // Clamps the values: an unknown or negative duration shows 0, and a position past the end
        // shows the duration. For example, position 190000 with duration 180000 shows 3:00 / 3:00.
        int duration = Math.max(0, controller.getDuration());
        int position = Math.max(0, Math.min(controller.getCurrentPosition(), duration));
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(position);
        mTimeView.setText(formatTime(position) + " / " + formatTime(duration));
    }

    private static String formatTime(int ms) {
        // Truncates to whole seconds, so 125999 ms gives 125 s, shown as "2:05". Minutes are not
        // wrapped into hours.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
