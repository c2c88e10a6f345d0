package com.zendavel.qsyncpro.mediaplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zendavel.common.imagezoom.ImageViewMatrix;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

/**
 * A photo screen with a 360° view: a photo whose width is twice its height (an equirectangular
 * panorama) is shown in a panorama view that the user drags round, and that turns slowly by
 * itself while rendering runs. The view exists when the layout has its container
 * (R.id.PanoWidgetContainer), the show_viewer360 setting is on and the device is not x86_64; it
 * is used only on the phone's own output, outside DMC view and a running slideshow. The menu item
 * R.id.action_view_360 switches between the 360 and the flat view. The screen also dims the system
 * bars (enableSystemBarDimmedMode) and hides them with its controls.
 */
public abstract class Photo360Abstract extends CommonActionBarActivity {

    private static final String TAG = "Photo360Abstract - ";

    private ViewGroup mPanoContainer = null;
    private PanoramaView mPanoView = null;
    /** The current photo is a panorama. */
    private boolean mCurrentIs360 = false;
    private FileItem m360File = null;
    /** The panorama view shows. */
    private boolean m360Shown = false;
    /** The user chose the flat view. */
    private boolean mFlatChosen = false;
    private boolean mSystemBarDimmedMode = false;
    private int mProgressGeneration = 0;
    private boolean mProgressCancelArmed = false;

    protected abstract ImageViewMatrix getCurrentImageView();

    protected abstract ImageButton getPlayButton();

    public abstract SystemConfig.PlayerStatus getCurrentPlayerStatus();

    /** Shows the current photo again in the flat view (thumbnail or original). */
    protected abstract void chooseDisplayImage();

    protected abstract boolean isDmcViewMode();

    protected abstract int getPlayerOutputMode();

    /** Sets the panorama view up, where the layout, the setting and the device allow it. */
    protected void init360() {
        View container = findViewById(R.id.PanoWidgetContainer);
        if (!(container instanceof ViewGroup) || !CommonResource.is360ViewerEnable(this)) {
            mPanoContainer = null;
            return;
        }
        mPanoContainer = (ViewGroup) container;
        mPanoView = new PanoramaView(this);
        mPanoContainer.addView(mPanoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mPanoContainer.setVisibility(View.GONE);
    }

    /** Notes whether the photo about to be shown is a panorama (width twice the height). */
    protected void start360Process(FileItem fileItem, QCL_Session session) {
        m360File = fileItem;
        mCurrentIs360 = fileItem != null && fileItem.getWidth() > 0 && fileItem.getHeight() > 0
                && fileItem.getWidth() == 2 * fileItem.getHeight();
        DebugLog.log(TAG + (fileItem == null ? "no photo" : fileItem.getName()) + " panorama: " + mCurrentIs360);
        if (m360Shown && !mCurrentIs360) {
            enable360(false);
        }
    }

    private boolean can360() {
        return mPanoView != null && mCurrentIs360 && !mFlatChosen && !isDmcViewMode()
                && getPlayerOutputMode() == MediaPlayerManager.OUTPUT_LOCAL
                && getCurrentPlayerStatus() != SystemConfig.PlayerStatus.PLAYING;
    }

    /** Shows the panorama view (when the photo and the screen allow it) or the flat one. */
    protected void enable360(boolean enable) {
        m360Shown = enable && can360();
        setPanoWidgetViewVisibility(m360Shown ? View.VISIBLE : View.GONE);
        ImageViewMatrix imageView = getCurrentImageView();
        if (imageView != null) {
            imageView.setVisibility(m360Shown ? View.GONE : View.VISIBLE);
        }
        ImageButton playButton = getPlayButton();
        if (playButton != null) {
            playButton.setEnabled(!m360Shown);
        }
        if (!m360Shown && mPanoView != null) {
            mPanoView.setBitmap(null);
        }
    }

    protected void setPanoWidgetViewVisibility(int visibility) {
        if (mPanoContainer != null) {
            mPanoContainer.setVisibility(visibility);
        }
    }

    /** Drops the panorama view for good (the screen closes). */
    protected void setPanoWidgetViewShutdown() {
        if (mPanoView != null) {
            mPanoView.pauseRendering();
            mPanoView.setBitmap(null);
            if (mPanoContainer != null) {
                mPanoContainer.removeView(mPanoView);
            }
            mPanoView = null;
        }
        m360Shown = false;
    }

    /** True when the screen has a panorama view. */
    protected boolean isPanoWidgetViewEnable() {
        return mPanoView != null;
    }

    protected void onPauseRendering() {
        if (mPanoView != null) {
            mPanoView.pauseRendering();
        }
    }

    protected void onResumeRendering() {
        if (mPanoView != null) {
            mPanoView.resumeRendering();
        }
    }

    /** The flat image of the URL is on its way; a panorama photo also goes to the 360 view. */
    protected void displayImage(QCL_Session session, FileItem fileItem, String imageUrl) {
        load360(fileItem, imageUrl);
    }

    protected void displayOriginalSizeImage(QCL_Session session, FileItem fileItem, String imageUrl) {
        load360(fileItem, imageUrl);
    }

    private void load360(final FileItem fileItem, String imageUrl) {
        if (fileItem == null || fileItem != m360File || !can360() || imageUrl == null || imageUrl.isEmpty()) {
            return;
        }
        Glide.with(this).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                if (mPanoView != null && fileItem == m360File) {
                    mPanoView.setBitmap(resource);
                    enable360(true);
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                if (mPanoView != null) {
                    mPanoView.setBitmap(null);
                }
            }
        });
    }

    /**
     * The 360 menu item: shown for a panorama photo on the phone's output outside DMC view,
     * usable while no slideshow runs, checked while the 360 view shows.
     */
    public void onPrepareOptionsMenu(Menu menu, boolean isDmcViewMode, MediaPlayerManager playerManager, boolean isStatusNotPlaying,
                                     FileItem currentFile, QCL_Session session) {
        MenuItem item = menu.findItem(R.id.action_view_360);
        if (item == null) {
            return;
        }
        boolean localOutput = playerManager == null || playerManager.getOutputMode() == MediaPlayerManager.OUTPUT_LOCAL;
        item.setVisible(mPanoView != null && currentFile != null && currentFile == m360File && mCurrentIs360 && !isDmcViewMode && localOutput);
        item.setEnabled(isStatusNotPlaying);
        item.setChecked(m360Shown);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_view_360) {
            if (m360Shown) {
                mFlatChosen = true;
                enable360(false);
            } else {
                mFlatChosen = false;
                chooseDisplayImage();
            }
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Dims the system bars (low profile) while enabled. */
    protected void enableSystemBarDimmedMode(boolean enable) {
        mSystemBarDimmedMode = enable;
        getWindow().getDecorView().setSystemUiVisibility(enable ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /** In dimmed mode, hides the system bars too (fullscreen) or shows them dimmed. */
    protected void fullscreenOnSystemBarDimmedMode(boolean fullscreen) {
        if (!mSystemBarDimmedMode) {
            return;
        }
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if (fullscreen) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * The waiting dialog whose cancel (back key, or a touch outside where allowed) the listener
     * hears; a close by the screen's code does not count as a cancel.
     */
    protected void showProgressDialogOnCancel(boolean show, boolean canceledOnTouchOutside, boolean cancelable,
                                              final DialogInterface.OnCancelListener onCancelListener) {
        final int generation = ++mProgressGeneration;
        mProgressCancelArmed = show;
        super.showProgressDialog(show, canceledOnTouchOutside, cancelable, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mProgressCancelArmed && generation == mProgressGeneration && onCancelListener != null) {
                    mProgressCancelArmed = false;
                    onCancelListener.onCancel(dialog);
                }
            }
        });
    }

    @Override
    public void showProgressDialog(boolean show, boolean canceledOnTouchOutside, boolean cancelable,
                                   DialogInterface.OnDismissListener onDismissListener) {
        mProgressCancelArmed = false;
        super.showProgressDialog(show, canceledOnTouchOutside, cancelable, onDismissListener);
    }

    /**
     * An equirectangular picture scaled to the view's height and wrapped round horizontally: a
     * drag turns it (and pans up and down when it is taller than the view), and while rendering
     * runs and no finger is down it turns slowly by itself.
     */
    static class PanoramaView extends View {

        private static final int FRAME_MS = 40;
        private static final float DRIFT_PX = 1f;

        private Bitmap mBitmap = null;
        private final Rect mSource = new Rect();
        private final Rect mTarget = new Rect();
        private float mOffsetX = 0;
        private float mOffsetY = 0;
        private float mLastX;
        private float mLastY;
        private boolean mTouching = false;
        private boolean mRendering = true;

        private final Runnable mDrift = new Runnable() {
            @Override
            public void run() {
                if (mRendering && mBitmap != null) {
                    if (!mTouching) {
                        mOffsetX += DRIFT_PX;
                        invalidate();
                    }
                    postDelayed(this, FRAME_MS);
                }
            }
        };

        PanoramaView(Context context) {
            super(context);
        }

        void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            mOffsetX = 0;
            mOffsetY = 0;
            removeCallbacks(mDrift);
            if (bitmap != null && mRendering) {
                postDelayed(mDrift, FRAME_MS);
            }
            invalidate();
        }

        void pauseRendering() {
            mRendering = false;
            removeCallbacks(mDrift);
        }

        void resumeRendering() {
            if (!mRendering) {
                mRendering = true;
                if (mBitmap != null) {
                    postDelayed(mDrift, FRAME_MS);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mTouching = true;
                    mLastX = event.getX();
                    mLastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    mOffsetX -= event.getX() - mLastX;
                    mOffsetY -= event.getY() - mLastY;
                    mLastX = event.getX();
                    mLastY = event.getY();
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouching = false;
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            // Bitmap pixels per view pixel, the picture filling the view's height at least.
            float scale = Math.min((float) mBitmap.getHeight() / getHeight(), (float) mBitmap.getWidth() / getWidth());
            int sourceWidth = Math.round(getWidth() * scale);
            int sourceHeight = Math.round(getHeight() * scale);
            int maxTop = Math.max(0, mBitmap.getHeight() - sourceHeight);
            mOffsetY = Math.max(0, Math.min(mOffsetY, maxTop / scale));
            int top = Math.round(mOffsetY * scale);
            int bitmapWidth = mBitmap.getWidth();
            int left = Math.round(mOffsetX * scale) % bitmapWidth;
            if (left < 0) {
                left += bitmapWidth;
            }
            // The window may run past the right edge: its rest comes from the left edge.
            int firstWidth = Math.min(sourceWidth, bitmapWidth - left);
            mSource.set(left, top, left + firstWidth, top + sourceHeight);
            mTarget.set(0, 0, Math.round(firstWidth / scale), getHeight());
            canvas.drawBitmap(mBitmap, mSource, mTarget, null);
            if (firstWidth < sourceWidth) {
                mSource.set(0, top, sourceWidth - firstWidth, top + sourceHeight);
                mTarget.set(mTarget.right, 0, getWidth(), getHeight());
                canvas.drawBitmap(mBitmap, mSource, mTarget, null);
            }
        }
    }
}
