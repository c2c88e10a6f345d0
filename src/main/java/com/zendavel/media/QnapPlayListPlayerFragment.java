/*
 * Keeps the panel's whole state in fields and redraws the views from them, so the owner may call
 * playLocation, changeLocation or the update methods before the views exist or after they are
 * gone; refreshViews and showPosition then skip drawing, and onCreateView replays the stored
 * state. Local playback runs through startLocal, which hands the location to the VideoView; its
 * prepared, completion and error callbacks move the state and report the end to the listener. A
 * main-thread tick every 500 ms copies the local position into the seek bar and time text. In
 * multi-zone mode the VideoView stays idle, and state, position and volume come only from the
 * owner's calls.
 */
package com.zendavel.media;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.zendavel.qsyncpro.R;
import com.lanmetro.debugtools.DebugLog;

import java.util.Locale;

/**
 * The maker's video player panel: a title, a video view and a control bar (play/pause, position,
 * quality choice, and the volume of a remote output). It plays a location itself (playLocation
 * without a MultiZoneParam), or, in multi-zone mode, only mirrors a media that plays on another
 * output: the owner then pushes the state, position and volume in, and the panel hands the user's
 * actions out through its OnPlayerActionListener.
 */
public class QnapPlayListPlayerFragment extends Fragment {

    private static final String TAG = "QnapPlayListPlayerFragment - ";
    /** Player states of the panel. */
    public static final int STATE_STOPPED = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    /**
     * A distinct value beside the three other states; the play button is disabled and the spinner
     * shown only in this state.
     */
    public static final int STATE_PREPARING = 24;
    private static final int PROGRESS_INTERVAL_MS = 500;

    /** The user's actions; play, pause, seek and volume come only in multi-zone mode. */
    public interface OnPlayerActionListener {
        void onRemotePlay();

        void onRemotePause();

        void onRemoteSeek(long positionMs);

        void onRemoteVolumeChanged(int volume);

        /** Another quality of the list was chosen at playTime (milliseconds). */
        void onSelectQualityItem(int index, long playTime);

        /** The local playback reached its end, or failed when error is true. */
        void onPlayEnd(boolean error);
    }

    /**
     * Null until the owner sets one; every call through it is guarded, so the actions are then
     * dropped.
     */
    private OnPlayerActionListener mListener = null;
    /**
     * Bound to the main looper, so the progress tick and resetQualityToLastSelectValue's posted
     * work run on the UI thread whatever thread calls in.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VideoView mVideoView;
    private ProgressBar mProgressBar;
    private TextView mTitleView;
    private View mControlBar;
    private ImageButton mPlayPauseButton;
    private SeekBar mSeekBar;
    private TextView mTimeView;
    private Button mQualityButton;
    private SeekBar mVolumeSeekBar;

    /**
     * Chooses the source of truth: false means the VideoView's position and duration, true means
     * the values pushed through enableMultiZoneMode and updateMultiZonePlayTime.
     */
    private boolean mMultiZoneMode = false;
    private int mPlayerState = STATE_STOPPED;
    private String mLocation = "";
    private String mTitle = "";
    private String[] mQualityList = null;
    private int mQualityIndex = 0;
    /**
     * The index before the last dialog choice, restored by resetQualityToLastSelectValue;
     * playLocation sets it equal to mQualityIndex, so there is nothing to undo then.
     */
    private int mLastQualityIndex = 0;
    private long mDuration = 0;
    private long mPlayTime = 0;
    /** Where a new local location starts, once prepared. */
    private long mStartPosition = 0;
    /**
     * Applied as the quality button's enabled state on each refreshViews.
     */
    private boolean mSettingEnabled = true;
    /** The remote volume pushed in, shown once the views exist. */
    private int mVolume = 0;

    /**
     * Reposts itself unconditionally, so it runs from onResume until onPause or onDestroyView
     * removes it; in multi-zone mode or while paused it only waits.
     */
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mMultiZoneMode && mVideoView != null && mVideoView.isPlaying()) {
                mPlayTime = mVideoView.getCurrentPosition();
                showPosition();
            }
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public void setOnPlayerActionListener(OnPlayerActionListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.media_playlist_player_fragment, container, false);
        mVideoView = root.findViewById(R.id.media_player_video_view);
        mProgressBar = root.findViewById(R.id.media_player_progress);
        mTitleView = root.findViewById(R.id.media_player_title);
        mControlBar = root.findViewById(R.id.media_player_control_bar);
        mPlayPauseButton = root.findViewById(R.id.media_player_play_pause);
        mSeekBar = root.findViewById(R.id.media_player_seekbar);
        mTimeView = root.findViewById(R.id.media_player_time);
        mQualityButton = root.findViewById(R.id.media_player_quality);
        mVolumeSeekBar = root.findViewById(R.id.media_player_volume);

        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayPauseClick();
            }
        });
        mQualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQualityDialog();
            }
        });
        // Only the release of the thumb seeks, so a drag gives one seek (or one remote seek)
        // instead of one for each step.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }
        });
        // Seeded from mVolume, so a volume pushed before the views existed shows at once.
        mVolumeSeekBar.setMax(100);
        mVolumeSeekBar.setProgress(mVolume);
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onRemoteVolumeChanged(seekBar.getProgress());
                }
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The duration is known only once prepared.
                mDuration = mVideoView.getDuration();
                if (mStartPosition > 0) {
                    mVideoView.seekTo((int) mStartPosition);
                }
                // Cleared after use, so a later prepare starts at 0 unless startLocal sets a new
                // position.
                mStartPosition = 0;
                mVideoView.start();
                setPlayerState(STATE_PLAYING);
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setPlayerState(STATE_STOPPED);
                if (mListener != null) {
                    mListener.onPlayEnd(false);
                }
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                DebugLog.log(TAG + "playback error " + what + "/" + extra);
                setPlayerState(STATE_STOPPED);
                if (mListener != null) {
                    mListener.onPlayEnd(true);
                }
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener, which would report onPlayEnd(false) after this
                // onPlayEnd(true).
                return true;
            }
        });
        refreshViews();
        // playLocation stores the location even when mVideoView is null; this is where it then
        // begins.
        if (!mMultiZoneMode && !mLocation.isEmpty()) {
            // A location given before the views existed starts now.
            startLocal(mStartPosition);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler.post(mProgressRunnable);
    }

    @Override
    public void onPause() {
        // Removed before the pause so no tick runs against a paused or stopping view.
        mHandler.removeCallbacks(mProgressRunnable);
        if (!mMultiZoneMode && mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
            setPlayerState(STATE_PAUSED);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacksAndMessages(null);
        if (mVideoView != null) {
            // A view made again (the screen turned) goes on from here.
            mStartPosition = getPlayTime();
            mVideoView.stopPlayback();
            mVideoView = null;
        }
        // With the title view null, refreshViews draws nothing until onCreateView sets the views
        // again.
        mTitleView = null;
        super.onDestroyView();
    }

    /**
     * Shows the location with its title and quality list (index selected). Without a param the
     * panel plays it; with one it enters multi-zone mode and shows the param's duration, position
     * and volume.
     */
    public void playLocation(String location, String title, String[] qualityList, int qualityIndex, MultiZoneParam param) {
        mLocation = location == null ? "" : location;
        mTitle = title == null ? "" : title;
        mQualityList = qualityList;
        mQualityIndex = qualityIndex;
        mLastQualityIndex = qualityIndex;
        if (param != null) {
            enableMultiZoneMode(param);
            return;
        }
        // A new local location always leaves multi-zone mode and starts from 0.
        mMultiZoneMode = false;
        mDuration = 0;
        mPlayTime = 0;
        startLocal(0);
    }

    /**
     * Goes on with another location (another quality of the same media) at playTime; remote only
     * notes it, as the output plays it.
     */
    public void changeLocation(String location, long playTime, boolean remote) {
        mLocation = location == null ? "" : location;
        mPlayTime = playTime;
        // In multi-zone mode the other output plays the location, so only the shown state changes.
        if (remote || mMultiZoneMode) {
            refreshViews();
        } else {
            startLocal(playTime);
        }
    }

    private void startLocal(long startPosition) {
        // Stored even without a view, so onCreateView or onPrepared can use it later.
        mStartPosition = startPosition;
        refreshViews();
        if (mVideoView == null || mLocation.isEmpty()) {
            return;
        }
        // Set before setVideoURI, so getPlayTime returns the intended start while the view
        // prepares in the background and onPrepared then starts it.
        setPlayerState(STATE_PREPARING);
        mVideoView.setVideoURI(Uri.parse(mLocation));
    }

    /** Mirrors a media of another output: no local playback, the param's values shown. */
    public void enableMultiZoneMode(MultiZoneParam param) {
        mMultiZoneMode = true;
        if (mVideoView != null) {
            // The local view stops so only the remote output plays.
            mVideoView.stopPlayback();
        }
        mDuration = param.getDuration();
        mPlayTime = param.getPlayTime();
        mVolume = param.getVolume();
        if (mVolumeSeekBar != null) {
            mVolumeSeekBar.setProgress(mVolume);
        }
        refreshViews();
    }

    /** Ends the local playback, back at 0. */
    public void stop() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        mPlayTime = 0;
        setPlayerState(STATE_STOPPED);
        showPosition();
    }

    /** Milliseconds: the local position, or the one last pushed in multi-zone mode. */
    public long getPlayTime() {
        // While preparing, the view has no real position yet, so the intended start is given:
        // after changeLocation(x, 90000, false), getPlayTime returns 90000 until onPrepared. When
        // stopped, the stored value is returned, which is 0 after stop().
        if (!mMultiZoneMode && mVideoView != null && mPlayerState == STATE_PREPARING) {
            mPlayTime = mStartPosition;
        } else if (!mMultiZoneMode && mVideoView != null && mPlayerState != STATE_STOPPED) {
            mPlayTime = mVideoView.getCurrentPosition();
        }
        return mPlayTime;
    }

    /** The remote position, in milliseconds. */
    public void updateMultiZonePlayTime(int playTime) {
        // The int millisecond value is widened to long; the tick does not overwrite it, as it
        // reads the view only outside multi-zone mode.
        mPlayTime = playTime;
        showPosition();
    }

    public void setPlayerState(int state) {
        // Recorded even without views; refreshViews applies it again when they come.
        mPlayerState = state;
        if (mPlayPauseButton == null) {
            return;
        }
        // The pause icon shows only while playing; every other state offers play.
        mPlayPauseButton.setImageResource(state == STATE_PLAYING ? R.drawable.hd_btn_player_pause : R.drawable.hd_btn_player_play);
        mPlayPauseButton.setEnabled(state != STATE_PREPARING);
        mProgressBar.setVisibility(state == STATE_PREPARING ? View.VISIBLE : View.GONE);
    }

    public void showControlBarLayout(boolean show) {
        if (mControlBar != null) {
            mControlBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** The remote output stopped (or failed): the panel shows it stopped, ready to play again. */
    public void updateChromecastUIStatus(boolean stopped) {
        // false only redraws the views; the state is left as it is.
        if (stopped) {
            setPlayerState(STATE_STOPPED);
        }
        refreshViews();
    }

    /**
     * Only moves the bar; setProgress from code does not trigger onStopTrackingTouch, so no
     * onRemoteVolumeChanged echoes the value back.
     */
    public void setVolumeSeekBarValue(int volume) {
        if (mVolumeSeekBar != null) {
            mVolumeSeekBar.setProgress(volume);
        }
    }

    /** Undoes a quality choice the output could not take. */
    public void resetQualityToLastSelectValue() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mQualityIndex = mLastQualityIndex;
                refreshViews();
            }
        });
    }

    public void updatePlayerTitle(String title) {
        mTitle = title == null ? "" : title;
        refreshViews();
    }

    /** Whether the quality (settings) button may be used. */
    public void setSettingBtnStatus(boolean enabled) {
        mSettingEnabled = enabled;
        refreshViews();
    }

    private void onPlayPauseClick() {
        // In multi-zone mode the state is not changed here; the owner pushes the new state once
        // the output has acted.
        if (mMultiZoneMode) {
            if (mListener != null) {
                if (mPlayerState == STATE_PLAYING) {
                    mListener.onRemotePause();
                } else {
                    mListener.onRemotePlay();
                }
            }
        } else if (mPlayerState == STATE_PLAYING) {
            mVideoView.pause();
            setPlayerState(STATE_PAUSED);
        } else if (mPlayerState == STATE_PAUSED) {
            mVideoView.start();
            setPlayerState(STATE_PLAYING);
        } else {
            // Stopped (or any state other than playing or paused) restarts the location from 0.
            startLocal(0);
        }
    }

    private void seekTo(long position) {
        // Set first, so the seek bar and time text show the target at once.
        mPlayTime = position;
        if (mMultiZoneMode) {
            if (mListener != null) {
                mListener.onRemoteSeek(position);
            }
        } else if (mVideoView != null) {
            mVideoView.seekTo((int) position);
        }
        showPosition();
    }

    private void showQualityDialog() {
        // A choice needs at least two qualities, matching the rule that hides the button
        // otherwise.
        if (mQualityList == null || mQualityList.length < 2 || getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(mQualityList, mQualityIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Picking the current quality only closes the dialog.
                        if (which == mQualityIndex) {
                            return;
                        }
                        mLastQualityIndex = mQualityIndex;
                        mQualityIndex = which;
                        refreshViews();
                        if (mListener != null) {
                            // getPlayTime gives the position where the new quality should go on,
                            // for example 90000 for a media at 1:30.
                            mListener.onSelectQualityItem(which, getPlayTime());
                        }
                    }
                }).show();
    }

    private void refreshViews() {
        if (mTitleView == null) {
            return;
        }
        mTitleView.setText(mTitle);
        // With one quality or none the button is hidden; its text is set only for an index inside
        // the list.
        boolean hasQualities = mQualityList != null && mQualityList.length > 1;
        mQualityButton.setVisibility(hasQualities ? View.VISIBLE : View.GONE);
        if (hasQualities && mQualityIndex >= 0 && mQualityIndex < mQualityList.length) {
            mQualityButton.setText(mQualityList[mQualityIndex]);
        }
        mQualityButton.setEnabled(mSettingEnabled);
        mVolumeSeekBar.setVisibility(mMultiZoneMode ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the video's space in the layout while the remote media
        // plays.
        mVideoView.setVisibility(mMultiZoneMode ? View.INVISIBLE : View.VISIBLE);
        setPlayerState(mPlayerState);
        showPosition();
    }

    private void showPosition() {
        if (mSeekBar == null) {
            return;
        }
        // Before preparing, getDuration gives no positive value, so the duration is read only when
        // it is positive and the last known one is kept otherwise.
        if (!mMultiZoneMode && mVideoView != null && mVideoView.getDuration() > 0) {
            mDuration = mVideoView.getDuration();
        }
        mSeekBar.setMax((int) Math.max(0, mDuration));
        // Both are clamped: with mDuration 0 and mPlayTime 5000 the bar gets max 0 and progress 0,
        // while the text still reads "0:05 / 0:00".
        mSeekBar.setProgress((int) Math.min(mPlayTime, Math.max(0, mDuration)));
        mTimeView.setText(formatTime(mPlayTime) + " / " + formatTime(mDuration));
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    private static String formatTime(long ms) {
        // Negative input becomes 0 and shows "0:00"; the division drops milliseconds: 3725000 ms
        // gives 3725 s, hours 1, then "1:02:05", and 65000 ms gives "1:05".
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps plain ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
