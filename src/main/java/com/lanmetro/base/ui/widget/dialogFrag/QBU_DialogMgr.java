package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.lanmetro.debugtools.DebugLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Process-wide dialog manager. It knows the activity on top (the app sets it on every resume),
 * shows dialogs over it when the caller has no activity of its own, and keeps the one dialog that
 * is "current" so that closeDialog can close it from anywhere.
 * <p>
 * Dialog kinds: QBU_DialogDef.MessageDialog, plus those an app registers with
 * registerDialogBuilder (for instance when its dialog definitions load).
 */
public class QBU_DialogMgr {
    private static final String TAG = "QBU_DialogMgr - ";

    /**
     * What a dialog builder calls to show the dialog it has built.
     */
    public interface QBU_DialogManagerInterface {
        /**
         * Shows a new instance of targetFragmentClass (a QBU_DialogDef.MessageDialogFragment) with
         * the data, over the context's activity or else over the top activity.
         */
        void showDialog(Context context, Class targetFragmentClass, QBU_DialogDef.DialogData dialogData);
    }

    /**
     * Makes the builder of a registered dialog kind.
     */
    public interface DialogBuilderCreator {
        QBU_DialogBuilderBase create(Context context, QBU_DialogManagerInterface dialogManager);
    }

    private static final QBU_DialogMgr sInstance = new QBU_DialogMgr();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, DialogBuilderCreator> mBuilderCreators = new HashMap<>();
    private WeakReference<Activity> mTopActivity = new WeakReference<>(null);
    /** The current dialog: either a fragment or a plain dialog, the other one is empty. */
    private WeakReference<DialogFragment> mCurrentFragment = new WeakReference<>(null);
    private WeakReference<Dialog> mCurrentDialog = new WeakReference<>(null);

    private final QBU_DialogManagerInterface mDialogManager = new QBU_DialogManagerInterface() {
        @Override
        public void showDialog(final Context context, final Class targetFragmentClass, final QBU_DialogDef.DialogData dialogData) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showDialogFragment(context, targetFragmentClass, dialogData);
                }
            });
        }
    };

    public static QBU_DialogMgr getInstance() {
        return sInstance;
    }

    private QBU_DialogMgr() {
    }

    public void setTopActivity(Activity activity) {
        mTopActivity = new WeakReference<>(activity);
    }

    /**
     * The activity last set as top, or null when it is gone or finishing.
     */
    public Activity getTopActivity() {
        Activity activity = mTopActivity.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    /**
     * Registers the builder of a dialog kind; a later registration of the same tag replaces it.
     */
    public void registerDialogBuilder(String dialogTag, DialogBuilderCreator creator) {
        synchronized (mBuilderCreators) {
            mBuilderCreators.put(dialogTag, creator);
        }
    }

    /**
     * A builder for the dialog kind; its show() displays the dialog.
     *
     * @throws IllegalArgumentException for a tag that is neither MessageDialog nor registered
     */
    public QBU_DialogBuilderBase createDialog(Context context, String dialogTag) {
        if (QBU_DialogDef.MessageDialog.equals(dialogTag)) {
            return new QBU_DialogBuilderBase(context, QBU_DialogDef.MessageDialogFragment.class, mDialogManager);
        }
        DialogBuilderCreator creator;
        synchronized (mBuilderCreators) {
            creator = mBuilderCreators.get(dialogTag);
        }
        if (creator == null) {
            throw new IllegalArgumentException("unknown dialog: " + dialogTag);
        }
        return creator.create(context, mDialogManager);
    }

    /**
     * Closes the current dialog, if any.
     */
    public void closeDialog() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                DialogFragment fragment = mCurrentFragment.get();
                Dialog dialog = mCurrentDialog.get();
                mCurrentFragment.clear();
                mCurrentDialog.clear();
                if (fragment != null && fragment.isAdded()) {
                    fragment.dismissAllowingStateLoss();
                }
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.log(TAG + e);
                    }
                }
            }
        });
    }

    /**
     * Shows (with the text; title, when given, on a line before it) or hides the line under the
     * list of the current multi-item dialog.
     */
    public void showHideMultiItemDialogListItemFootView(final boolean show, final String title, final String message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = mCurrentDialog.get();
                TextView footView = dialog != null ? (TextView) dialog.findViewById(R.id.qbu_dialog_foot) : null;
                if (footView == null) {
                    return;
                }
                if (show) {
                    String text = message != null ? message : "";
                    footView.setText(title != null ? title + "\n" + text : text);
                    footView.setVisibility(View.VISIBLE);
                } else {
                    footView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Makes a plain dialog the current one (see closeDialog).
     */
    void setCurrentDialog(Dialog dialog) {
        mCurrentFragment.clear();
        mCurrentDialog = new WeakReference<>(dialog);
    }

    /**
     * The activity a dialog for this context goes on: the context's own activity when it is one
     * (and alive), else the top activity; null when there is none.
     */
    Activity getActivityToShowOn(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                Activity activity = (Activity) c;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    return activity;
                }
                break;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return getTopActivity();
    }

    void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    private void showDialogFragment(Context context, Class targetFragmentClass, QBU_DialogDef.DialogData dialogData) {
        Activity activity = getActivityToShowOn(context);
        if (!(activity instanceof FragmentActivity)) {
            DebugLog.log(TAG + "no activity to show the dialog on: " + activity);
            return;
        }
        QBU_DialogDef.MessageDialogFragment fragment;
        try {
            fragment = (QBU_DialogDef.MessageDialogFragment) targetFragmentClass.newInstance();
        } catch (Exception e) {
            DebugLog.log(TAG + "cannot create " + targetFragmentClass + ": " + e);
            return;
        }
        fragment.setDialogData(dialogData);
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        fm.beginTransaction().add(fragment, targetFragmentClass.getName()).commitAllowingStateLoss();
        mCurrentDialog.clear();
        mCurrentFragment = new WeakReference<DialogFragment>(fragment);
    }
}
