/*
 * Builds and shows the library's ready-made dialogs. Each public show method hands its work to
 * QBU_DialogMgr.runOnMainThread, finds the activity through getActivity, starts an
 * AlertDialog.Builder with newBuilder, adds its buttons and content, and ends in showCurrent,
 * which creates and shows the dialog and registers it as QBU_DialogMgr's current dialog. The
 * waiting dialogs are built by newTransparentDialog instead. showTransparentDialogBackground and
 * closeTransparentDialogBackground share the single static background dialog, while each handler
 * from getWaitingDialogHandler keeps a dialog of its own. Because the work is posted, a show
 * method may return before its dialog appears, and it returns nothing the caller could use to
 * close that dialog.
 */
package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ready-made dialogs: message, choice, list, text input, sorting and waiting dialogs.
 * <p>
 * Every dialog goes on the context's activity, or on QBU_DialogMgr's top activity when the
 * context is not one; nothing is shown when there is neither. The show methods may be called from
 * any thread (the dialog is made on the main thread); those returning the dialog must be called on
 * the main thread. The interactive dialogs become QBU_DialogMgr's current dialog, so
 * QBU_DialogMgr.closeDialog() closes them.
 * <p>
 * Button clicks close the dialog and then call the button's listener, except the View listeners
 * of the list dialogs, which leave closing to the caller.
 */
public class QBU_DialogManagerV2 {
    /**
     * Prefix of every DebugLog line written by this class.
     */
    private static final String TAG = "QBU_DialogManagerV2 - ";

    /** Message codes of the waiting-dialog handler. */
    private static final int MSG_SHOW_WAITING_DIALOG = 1;
    /**
     * Callers send these two values as Message.what to the handler from getWaitingDialogHandler;
     * any other value goes to Handler's default handling.
     */
    private static final int MSG_DISMISS_WAITING_DIALOG = 2;

    /** Key of a list dialog row's text in its item map. */
    private static final String KEY_ITEM_TEXT = "item_master_info";

    /**
     * The one background waiting dialog shared by all callers. It is read and written only inside
     * main-thread runnables, so calls from different threads cannot race on it. It is null when no
     * background dialog is open.
     */
    private static Dialog sTransparentDialogBackground = null;

    // ---------------------------------------------------------------------------------------
    // Message dialogs

    /**
     * Title, message and OK.
     */
    public static void showMessageDialog(Context context, String title, String message) {
        // cancelable true and btnResId 0 give a cancelable dialog with an OK button; with a null
        // listener, OK only closes the dialog.
        showMessageDialog(context, title, message, true, 0, null);
    }

    /**
     * One button: btnResId (0 for OK) with its listener.
     */
    public static void showMessageDialog(Context context, String title, String message, int btnResId, DialogInterface.OnClickListener listener) {
        // Same as the form above, but with the caller's button label and listener; the dialog
        // stays cancelable.
        showMessageDialog(context, title, message, true, btnResId, listener);
    }

    public static void showMessageDialog(Context context, String title, String message, boolean cancelable, int btnResId, DialogInterface.OnClickListener listener) {
        // A null content view means the dialog shows only the title, the message and the button.
        showMessageDialog(context, title, message, null, cancelable, btnResId, listener);
    }

    /**
     * The content view is shown under the message.
     */
    public static void showMessageDialog(final Context context, final String title, final String message, final View contentView,
                                         final boolean cancelable, final int btnResId, final DialogInterface.OnClickListener listener) {
        // Everything below runs on the main thread, so this method may return before the dialog
        // exists.
        QBU_DialogMgr.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity(context);
                // With no activity nothing is shown; getActivity has already logged it.
                if (activity == null) {
                    return;
                }
                AlertDialog.Builder builder = newBuilder(activity, title, message);
                if (contentView != null) {
                    // A view has only one parent, so a content view passed in again after an
                    // earlier dialog is first taken out of that dialog; otherwise adding it to the
                    // new dialog would fail.
                    if (contentView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) contentView.getParent()).removeView(contentView);
                    }
                    builder.setView(contentView);
                }
                // The single button is always present; label 0 falls back to the system OK text.
                builder.setPositiveButton(btnResId != 0 ? btnResId : android.R.string.ok, listener);
                // The same flag sets both the back key and touch outside, so a non-cancelable
                // dialog closes only by its button or by QBU_DialogMgr.closeDialog.
                showCurrent(builder, cancelable, cancelable, null);
            }
        });
    }

    /**
     * Message with an optional check box (unchecked at first) and two buttons, each shown when
     * its label is not 0.
     */
    public static void showMessageDialog(Context context, String title, String message, boolean showCheckBox, String checkBoxText,
                                         CompoundButton.OnCheckedChangeListener checkedChangeListener, int positiveBtnResId, int negativeBtnResId,
                                         DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // The check box starts unchecked and the dialog is cancelable.
        showMessageDialog(context, title, message, showCheckBox, false, checkBoxText, checkedChangeListener, true,
                positiveBtnResId, negativeBtnResId, positiveListener, negativeListener);
    }

    public static void showMessageDialog(final Context context, final String title, final String message, final boolean showCheckBox,
                                         final boolean checked, final String checkBoxText, final CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                         final boolean cancelable, final int positiveBtnResId, final int negativeBtnResId,
                                         final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
        QBU_DialogMgr.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity(context);
                if (activity == null) {
                    return;
                }
                AlertDialog.Builder builder = newBuilder(activity, title, message);
                if (showCheckBox) {
                    // The check box goes in a padded frame so that it lines up with the message.
                    builder.setView(newCheckBoxView(activity, checkBoxText, checked, checkedChangeListener));
                }
                // A label of 0 leaves the button out. With both labels 0 and cancelable false, the
                // dialog has no button and ignores the back key.
                if (positiveBtnResId != 0) {
                    builder.setPositiveButton(positiveBtnResId, positiveListener);
                }
                if (negativeBtnResId != 0) {
                    builder.setNegativeButton(negativeBtnResId, negativeListener);
                }
                showCurrent(builder, cancelable, cancelable, null);
            }
        });
    }

    /**
     * Message dialog with button texts. The sixth argument is either a
     * CompoundButton.OnCheckedChangeListener for the check box (shown when showCheckBox is true)
     * or a DialogInterface.OnClickListener, which gets the cancel of the dialog (back key, touch
     * outside) as a click of BUTTON_NEGATIVE and shows no check box. A button is shown when its
     * text is not empty.
     */
    public static void showMessageDialog2(final Context context, final String title, final String message, final boolean showCheckBox,
                                          final String checkBoxText, final Object checkBoxOrCancelListener,
                                          final String positiveText, final DialogInterface.OnClickListener positiveListener,
                                          final String negativeText, final DialogInterface.OnClickListener negativeListener) {
        QBU_DialogMgr.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity(context);
                if (activity == null) {
                    return;
                }
                AlertDialog.Builder builder = newBuilder(activity, title, message);
                DialogInterface.OnCancelListener cancelListener = null;
                // The runtime type of the sixth argument picks its meaning. An OnClickListener is
                // tested first, so it wins even when showCheckBox is true, and then no check box
                // is shown.
                if (checkBoxOrCancelListener instanceof DialogInterface.OnClickListener) {
                    final DialogInterface.OnClickListener onCancelClick = (DialogInterface.OnClickListener) checkBoxOrCancelListener;
                    cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The cancel is reported as a click with which = BUTTON_NEGATIVE, so
                            // one click listener can treat the back key and touch outside like a
                            // negative click.
                            onCancelClick.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    };
                } else if (showCheckBox) {
                    // A null sixth argument passes this cast and gives a check box with no
                    // listener.
                    builder.setView(newCheckBoxView(activity, checkBoxText, false,
                            (CompoundButton.OnCheckedChangeListener) checkBoxOrCancelListener));
                }
                // Null or empty text leaves the button out, so both texts empty gives a dialog
                // with no buttons that the user can still cancel.
                if (!TextUtils.isEmpty(positiveText)) {
                    builder.setPositiveButton(positiveText, positiveListener);
                }
                if (!TextUtils.isEmpty(negativeText)) {
                    builder.setNegativeButton(negativeText, negativeListener);
                }
                // This dialog is always cancelable by the back key and by touch outside.
                showCurrent(builder, true, true, cancelListener);
            }
        });
    }

    /**
     * Title, the message resource (0 for none), OK with the positive listener and, when a
     * negative listener is given, Cancel.
     */
    public static void showAlertDialog(final Context context, final String title, final int messageResId,
                                       final DialogInterface.OnClickListener positiveListener,
                                       final DialogInterface.OnClickListener negativeListener) {
        QBU_DialogMgr.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity(context);
                if (activity == null) {
                    return;
                }
                // messageResId 0 gives a null message, which newBuilder skips, so the dialog shows
                // only its title and buttons.
                AlertDialog.Builder builder = newBuilder(activity, title, messageResId != 0 ? activity.getString(messageResId) : null);
                builder.setPositiveButton(android.R.string.ok, positiveListener);
                // With no negative listener there is only OK; a Cancel button with no listener
                // would be no different from cancelling.
                if (negativeListener != null) {
                    builder.setNegativeButton(android.R.string.cancel, negativeListener);
                }
                showCurrent(builder, true, true, null);
            }
        });
    }

    /**
     * Question with an optional icon (0 for none), OK and, when showNegativeBtn, Cancel;
     * cancelListener gets back key and touch outside cancels.
     */
    public static void showAlertDialog3(final Context context, final String title, final String message, final int iconResId,
                                        final boolean showNegativeBtn,
                                        final DialogInterface.OnClickListener positiveListener,
                                        final DialogInterface.OnClickListener negativeListener,
                                        final DialogInterface.OnCancelListener cancelListener,
                                        final boolean cancelable, final boolean canceledOnTouchOutside) {
        QBU_DialogMgr.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity(context);
                if (activity == null) {
                    return;
                }
                AlertDialog.Builder builder = newBuilder(activity, title, message);
                // iconResId 0 means no icon.
                if (iconResId != 0) {
                    builder.setIcon(iconResId);
                }
                builder.setPositiveButton(android.R.string.ok, positiveListener);
                if (showNegativeBtn) {
                    builder.setNegativeButton(android.R.string.cancel, negativeListener);
                }
                // showCurrent allows touch outside only when cancelable is also true; for example
                // cancelable false with canceledOnTouchOutside true gives neither.
                showCurrent(builder, cancelable, canceledOnTouchOutside, cancelListener);
            }
        });
    }

    /**
     * Text input dialog around the caller's EditText, which starts with the given text.
     */
    public static void showEditTextDialog(Context context, String title, String message, EditText editText, String text,
                                          String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener) {
        // With no negative listener, the negative button only closes the dialog.
        showEditTextDialog(context, title, message, editText, text, positiveText, negativeText, positiveListener, null);
    }

    public static void showEditTextDialog(final Context context, final String title, final String message, final EditText editText,
                                          final String text, final String positiveText, final String negativeText,
                                          final DialogInterface.OnClickListener positiveListener,
                                          final DialogInterface.OnClickListener negativeListener) {
        QBU_DialogMgr.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity(context);
                if (activity == null) {
                    return;
                }
                AlertDialog.Builder builder = newBuilder(activity, title, message);
                // The caller's EditText may still sit in an earlier dialog; it is taken out so it
                // can be added to this one.
                if (editText.getParent() instanceof ViewGroup) {
                    ((ViewGroup) editText.getParent()).removeView(editText);
                }
                // This replaces whatever the field held from an earlier use.
                editText.setText(text);
                // A single line keeps the Enter key from adding line breaks to the input.
                editText.setSingleLine(true);
                // Puts the cursor after the last character, for example at 3 for "abc", so typing
                // continues the given text. A null text is set as empty, giving 0.
                editText.setSelection(editText.getText().length());
                // The caller reads the input from its own EditText in positiveListener; this
                // dialog returns no text.
                builder.setView(wrapWithPadding(activity, editText));
                builder.setPositiveButton(positiveText, positiveListener);
                builder.setNegativeButton(negativeText, negativeListener);
                showCurrent(builder, true, true, null);
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Choice and list dialogs

    /**
     * Single choice: a click on an item closes the dialog and calls itemListener with the item's
     * index. Cancel is shown when negativeListener is given; cancelListener gets back key and touch
     * outside cancels.
     */
    public static void showSingleChoiceDialog(Context context, String title, String message, String[] items, int checkedItem,
                                              DialogInterface.OnCancelListener cancelListener,
                                              DialogInterface.OnClickListener itemListener,
                                              DialogInterface.OnClickListener negativeListener,
                                              boolean cancelable, boolean canceledOnTouchOutside) {
        // Cancel appears only when negativeListener is given, and there is never a positive
        // button; the null passed here is the positive listener that goes with that missing
        // button.
        showSingleChoice(context, title, message, items, checkedItem, negativeListener != null ? android.R.string.cancel : 0, 0,
                itemListener, negativeListener, null, cancelable, canceledOnTouchOutside, cancelListener);
    }

    /**
     * Single choice with a negative and a positive button, each shown when its label is not 0.
     */
    public static void showSingleChoiceDialog(Context context, String title, String message, String[] items, int checkedItem,
                                              int negativeBtnResId, int positiveBtnResId,
                                              DialogInterface.OnClickListener itemListener,
                                              DialogInterface.OnClickListener negativeListener,
                                              DialogInterface.OnClickListener positiveListener,
                                              boolean cancelable, boolean canceledOnTouchOutside) {
        // No cancel listener here, so back key and touch outside just close the dialog when
        // allowed.
        showSingleChoice(context, title, message, items, checkedItem, negativeBtnResId, positiveBtnResId,
                itemListener, negativeListener, positiveListener, cancelable, canceledOnTouchOutside, null);
    }

    /**
     * List of items (text under "item_master_info") with an optional "remember my choice" check
     * box and a Cancel button. A row click calls itemClickListener with the row view, whose tag is
     * a QBU_UtilViewHolder holding the position; Cancel (and the back key) calls cancelListener
     * with the button. Neither closes the dialog: the listeners do (QBU_DialogMgr.closeDialog).
     */
    public static void showMultiItemDialog(Context context, String title, ArrayList<? extends HashMap<String, ?>> items,
                                           boolean showCheckBox, boolean checked, CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                           View.OnClickListener cancelListener, View.OnClickListener itemClickListener) {
        // No message, detail or icons. A null check box text gives the library's "remember my
        // choice" text, and a null action text gives the system Cancel label when cancelListener
        // is set. With a null cancelListener the dialog has no button.
        showListDialog(context, title, null, null, 0, items, null, showCheckBox, checked, null, checkedChangeListener,
                true, null, cancelListener, itemClickListener);
    }

    /**
     * List dialog with message, detail text (laid out with detailGravity, a Gravity value) and a
     * row icon per item (iconResIds, may be null). The action button shows actionText (Cancel when
     * null) and calls actionListener without closing the dialog; the back key does the same when
     * cancelable. Under the list, QBU_DialogMgr.showHideMultiItemDialogListItemFootView shows a
     * line of text.
     */
    public static void showMultiItemDialogByHandler(Context context, String title, String message, String detail,
                                                    ArrayList<? extends HashMap<String, ?>> items, ArrayList<Integer> iconResIds,
                                                    boolean showCheckBox, boolean checked, String checkBoxText,
                                                    CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                                    View.OnClickListener actionListener, boolean cancelable, String actionText,
                                                    View.OnClickListener itemClickListener, int detailGravity) {
        // The arguments are passed on unchanged; only their order differs from showListDialog's.
        showListDialog(context, title, message, detail, detailGravity, items, iconResIds, showCheckBox, checked, checkBoxText,
                checkedChangeListener, cancelable, actionText, actionListener, itemClickListener);
    }

    /**
     * Sort field choice (titles, current sortBy) and two buttons, ascending and descending; a
     * button closes the dialog and reports the chosen field and direction. The current direction's
     * button is bold.
     */
    public static void showSortingDialog(final Activity activity, final String[] titles, final int sortBy, final int sortDirection,
                                         final QBU_SortingDialogOnClickListener listener) {
        QBU_DialogMgr.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // An out-of-range sortBy falls back to the first field; for example three titles
                // and sortBy 5 give 0. A one-element array is used because the listeners below
                // must capture a final variable but still change the selection.
                final int[] selected = {sortBy >= 0 && sortBy < titles.length ? sortBy : 0};
                DialogInterface.OnClickListener directionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Descending (positive) reports 1 and ascending (negative) reports 0, the
                        // same coding sortDirection uses below.
                        int direction = (which == DialogInterface.BUTTON_POSITIVE) ? 1 : 0;
                        if (listener != null) {
                            listener.onDirectionButtonClick(titles[selected[0]], selected[0], direction);
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setSingleChoiceItems(titles, selected[0], new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing a field only records it; the dialog stays open until a
                                // direction button is pressed.
                                selected[0] = which;
                            }
                        })
                        .setNegativeButton(R.string.qbu_sort_ascending, directionListener)
                        .setPositiveButton(R.string.qbu_sort_descending, directionListener);
                // showCurrent has already shown the dialog, and an AlertDialog's buttons exist
                // only after it has been created, so getButton must come after this line.
                AlertDialog dialog = showCurrent(builder, true, true, null);
                // sortDirection 1 bolds descending; any other value bolds ascending.
                Button current = dialog.getButton(sortDirection == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                if (current != null) {
                    // Keeps the button's current typeface and only adds bold.
                    current.setTypeface(current.getTypeface(), Typeface.BOLD);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Waiting dialogs

    /**
     * Spinning progress on a transparent background, with the message when not empty; shown at
     * once and returned. Main thread only.
     */
    public static Dialog showTransparentDialog(Activity activity, boolean canceledOnTouchOutside, boolean cancelable, String message) {
        // No key listener, so keys behave as a plain Dialog's do.
        return showTransparentDialog(activity, canceledOnTouchOutside, cancelable, message, null);
    }

    public static Dialog showTransparentDialog(Activity activity, boolean canceledOnTouchOutside, boolean cancelable, String message,
                                               DialogInterface.OnKeyListener onKeyListener) {
        // This dialog is not made QBU_DialogMgr's current dialog; the caller keeps the returned
        // reference and must dismiss it.
        Dialog dialog = newTransparentDialog(activity, canceledOnTouchOutside, cancelable, message, onKeyListener);
        dialog.show();
        return dialog;
    }

    /**
     * The library's one background waiting dialog (replacing one still shown), closed by
     * closeTransparentDialogBackground.
     */
    public static void showTransparentDialogBackground(final Context context, final boolean canceledOnTouchOutside,
                                                       final boolean cancelable, final String message) {
        QBU_DialogMgr.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The previous background dialog is closed first, so at most one exists. This also
                // happens when no activity is found, so the old dialog never stays up on top of a
                // failed show.
                dismissTransparentDialogBackground();
                Activity activity = getActivity(context);
                if (activity == null) {
                    return;
                }
                // The dialog is stored before it is shown so that closeTransparentDialogBackground
                // can reach it.
                sTransparentDialogBackground = newTransparentDialog(activity, canceledOnTouchOutside, cancelable, message, null);
                sTransparentDialogBackground.show();
            }
        });
    }

    public static void closeTransparentDialogBackground() {
        QBU_DialogMgr.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Posted like the show, so a close sent right after a show from another thread
                // runs after it and finds the dialog.
                dismissTransparentDialogBackground();
            }
        });
    }

    /**
     * Spinning progress that becomes QBU_DialogMgr's current dialog (closed by closeDialog); not
     * cancelable by the user.
     */
    public static void showColorfulProgressDialog(final Context context, final String message) {
        QBU_DialogMgr.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity(context);
                if (activity == null) {
                    return;
                }
                // false, false: neither touch outside nor the back key can close it, so it stays
                // until QBU_DialogMgr.closeDialog or the code dismisses it.
                Dialog dialog = newTransparentDialog(activity, false, false, message, null);
                dialog.show();
                // Registered after show, as showCurrent does for the other dialogs.
                QBU_DialogMgr.getInstance().setCurrentDialog(dialog);
            }
        });
    }

    /**
     * A main-thread handler owning a waiting dialog: message 1 shows it (if not shown), message 2
     * closes it.
     */
    public static Handler getWaitingDialogHandler(final Context context, final String message, final boolean cancelable,
                                                  final DialogInterface.OnKeyListener onKeyListener) {
        // Each call returns a new handler with its own dialog, so two handlers do not close each
        // other's dialogs. The main looper makes messages sent from any thread run on the main
        // thread.
        return new Handler(Looper.getMainLooper()) {
            private Dialog mDialog = null;

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SHOW_WAITING_DIALOG:
                        // A second show message while the dialog is up does nothing, so repeated
                        // sends do not stack dialogs.
                        if (mDialog == null || !mDialog.isShowing()) {
                            Activity activity = getActivity(context);
                            if (activity != null) {
                                // cancelable is passed for both touch outside and the back key.
                                // When the user cancels, mDialog is still set, but isShowing is
                                // false, so the next show message builds a new dialog.
                                mDialog = newTransparentDialog(activity, cancelable, cancelable, message, onKeyListener);
                                mDialog.show();
                            }
                        }
                        break;
                    case MSG_DISMISS_WAITING_DIALOG:
                        // Clearing the field after dismiss makes the next show message build a
                        // fresh dialog on whatever activity is current then.
                        if (mDialog != null) {
                            dismissQuietly(mDialog);
                            mDialog = null;
                        }
                        break;
                    default:
                        // Other codes fall through to Handler's default handling.
                        super.handleMessage(msg);
                        break;
                }
            }
        };
    }

    // ---------------------------------------------------------------------------------------

    private static Activity getActivity(Context context) {
        // Every show method depends on this lookup; a null result is logged here once, so callers
        // only have to return.
        Activity activity = QBU_DialogMgr.getInstance().getActivityToShowOn(context);
        if (activity == null) {
            DebugLog.log(TAG + "no activity to show the dialog on");
        }
        return activity;
    }

    private static AlertDialog.Builder newBuilder(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // TextUtils.isEmpty covers both null and "", so either one leaves the title out.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // An empty message is left out, and the dialog shows no blank message area.
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        return builder;
    }

    /**
     * Creates and shows the dialog and makes it the current one.
     */
    private static AlertDialog showCurrent(AlertDialog.Builder builder, boolean cancelable, boolean canceledOnTouchOutside,
                                           DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = builder.create();
        dialog.setCancelable(cancelable);
        // Touch outside can cancel only a cancelable dialog; for example cancelable false with
        // canceledOnTouchOutside true gives false.
        dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside);
        // A null listener leaves the dialog's cancel listener unset.
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
        dialog.show();
        // The current dialog is set only after show succeeds, so QBU_DialogMgr.closeDialog is
        // pointed at a dialog that is actually on screen.
        QBU_DialogMgr.getInstance().setCurrentDialog(dialog);
        // Returned for callers on the main thread that must change the shown dialog, such as
        // showSortingDialog bolding a button.
        return dialog;
    }

    private static View newCheckBoxView(Activity activity, String text, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox checkBox = new CheckBox(activity);
        // A fixed resource id for the check box.
        checkBox.setId(R.id.qbu_dialog_checkbox);
        checkBox.setText(text);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(listener);
        return wrapWithPadding(activity, checkBox);
    }

    private static View wrapWithPadding(Activity activity, View view) {
        FrameLayout frame = new FrameLayout(activity);
        // The frame's sides get the full padding, its top half of it and its bottom none; for
        // example 24 px gives 24 left and right, 12 top and 0 bottom.
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.qbu_dialog_content_padding);
        frame.setPadding(padding, padding / 2, padding, 0);
        // The wrapped view fills the width and takes only the height it needs.
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return frame;
    }

    private static void showSingleChoice(final Context context, final String title, final String message, final String[] items,
                                         final int checkedItem, final int negativeBtnResId, final int positiveBtnResId,
                                         final DialogInterface.OnClickListener itemListener,
                                         final DialogInterface.OnClickListener negativeListener,
                                         final DialogInterface.OnClickListener positiveListener,
                                         final boolean cancelable, final boolean canceledOnTouchOutside,
                                         final DialogInterface.OnCancelListener cancelListener) {
        QBU_DialogMgr.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity(context);
                if (activity == null) {
                    return;
                }
                View content = LayoutInflater.from(activity).inflate(R.layout.qbu_dialog_list, null);
                // The message is put in the layout's own text view, not given to the builder, so
                // it appears above the list in the same content view.
                setTextOrHide((TextView) content.findViewById(R.id.qbu_dialog_message), message);
                ListView listView = content.findViewById(R.id.qbu_dialog_list);
                // Single-choice mode lets setItemChecked below show a radio mark on one row.
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, items));
                // A checkedItem of -1 or past the end leaves no row checked.
                if (checkedItem >= 0 && checkedItem < items.length) {
                    listView.setItemChecked(checkedItem, true);
                }
                // null is passed as the message because the layout already shows it; giving it to
                // the builder too would show it twice.
                AlertDialog.Builder builder = newBuilder(activity, title, null).setView(content);
                if (negativeBtnResId != 0) {
                    builder.setNegativeButton(negativeBtnResId, negativeListener);
                }
                if (positiveBtnResId != 0) {
                    builder.setPositiveButton(positiveBtnResId, positiveListener);
                }
                // The dialog is shown before the item listener is attached. This is fine because
                // both run in the same main-thread task, so no click can come in between.
                final AlertDialog dialog = showCurrent(builder, cancelable, canceledOnTouchOutside, cancelListener);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The dialog is closed first, then itemListener gets the dialog and the
                        // row index as its which argument; for example the third row gives 2.
                        dismissQuietly(dialog);
                        if (itemListener != null) {
                            itemListener.onClick(dialog, position);
                        }
                    }
                });
            }
        });
    }

    private static void showListDialog(final Context context, final String title, final String message, final String detail,
                                       final int detailGravity, final List<? extends Map<String, ?>> items,
                                       final List<Integer> iconResIds, final boolean showCheckBox, final boolean checked,
                                       final String checkBoxText, final CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                       final boolean cancelable, final String actionText, final View.OnClickListener actionListener,
                                       final View.OnClickListener itemClickListener) {
        QBU_DialogMgr.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity(context);
                if (activity == null) {
                    return;
                }
                View content = LayoutInflater.from(activity).inflate(R.layout.qbu_dialog_list, null);
                setTextOrHide((TextView) content.findViewById(R.id.qbu_dialog_message), message);
                TextView detailView = content.findViewById(R.id.qbu_dialog_detail);
                setTextOrHide(detailView, detail);
                // Gravity 0 keeps the layout's own gravity for the detail text.
                if (detailGravity != 0) {
                    detailView.setGravity(detailGravity);
                }
                // The check box comes from the layout; without showCheckBox it is left as the
                // layout defines it.
                CheckBox checkBox = content.findViewById(R.id.qbu_dialog_checkbox);
                if (showCheckBox) {
                    // A null text falls back to the library's "remember my choice" string.
                    checkBox.setText(checkBoxText != null ? checkBoxText : activity.getString(R.string.qbu_remember_my_choice));
                    checkBox.setChecked(checked);
                    checkBox.setOnCheckedChangeListener(checkedChangeListener);
                    checkBox.setVisibility(View.VISIBLE);
                }
                ListView listView = content.findViewById(R.id.qbu_dialog_list);
                // A null or empty item list hides the ListView, so only the texts and the button
                // remain.
                if (items != null && !items.isEmpty()) {
                    listView.setAdapter(new ListItemAdapter(activity, items, iconResIds));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (itemClickListener != null) {
                                // The row view is passed on; its tag is the QBU_UtilViewHolder
                                // whose position ListItemAdapter set on the last bind.
                                itemClickListener.onClick(view);
                            }
                        }
                    });
                } else {
                    listView.setVisibility(View.GONE);
                }

                AlertDialog.Builder builder = newBuilder(activity, title, null).setView(content);
                // The button is shown when either a listener or a label is given.
                boolean hasAction = actionListener != null || actionText != null;
                if (hasAction) {
                    // The null listener set here is replaced after show when actionListener is
                    // given. With only actionText given, the button stays a plain AlertDialog
                    // button that just closes the dialog.
                    builder.setNegativeButton(actionText != null ? actionText : activity.getString(android.R.string.cancel), null);
                }
                AlertDialog dialog = builder.create();
                dialog.setCancelable(cancelable);
                // Touch outside never cancels a list dialog, whatever cancelable says.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                QBU_DialogMgr.getInstance().setCurrentDialog(dialog);
                if (actionListener != null) {
                    // The button exists only after show. Setting the View listener on it directly
                    // replaces AlertDialog's own click handling, which is why a click calls
                    // actionListener and does not close the dialog.
                    final Button actionButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    actionButton.setOnClickListener(actionListener);
                    // A back-key cancel, allowed only when cancelable, calls actionListener with
                    // the same button, so both paths share one handler; the cancel itself has
                    // already closed the dialog.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            actionListener.onClick(actionButton);
                        }
                    });
                }
            }
        });
    }

    private static Dialog newTransparentDialog(Activity activity, boolean canceledOnTouchOutside, boolean cancelable, String message,
                                               DialogInterface.OnKeyListener onKeyListener) {
        Dialog dialog = new Dialog(activity);
        // Must come before setContentView; Android rejects window features requested after the
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.qbu_dialog_transparent);
        // An empty message hides the text, leaving only the spinner.
        setTextOrHide((TextView) dialog.findViewById(R.id.qbu_dialog_message), message);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the layout's own content visible over
            // the activity.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(cancelable);
        // Touch outside can close the dialog only when it is also cancelable.
        dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside);
        if (onKeyListener != null) {
            // The key listener sees key events before the dialog's own back-key handling.
            dialog.setOnKeyListener(onKeyListener);
        }
        return dialog;
    }

    private static void dismissTransparentDialogBackground() {
        if (sTransparentDialogBackground != null) {
            // The field is cleared even if dismiss fails, so a dialog whose window is already gone
            // is not held.
            dismissQuietly(sTransparentDialogBackground);
            sTransparentDialogBackground = null;
        }
    }

    /**
     * Dismisses, ignoring a window that went away with its activity.
     */
    private static void dismissQuietly(Dialog dialog) {
        try {
            // isShowing is checked first so that a dialog already closed, for example by a cancel,
            // is not dismissed twice.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // A failed dismiss, for example after the activity's window has gone, is only logged.
            DebugLog.log(TAG + e);
        }
    }

    private static void setTextOrHide(TextView textView, String text) {
        // Null or empty text removes the view from the layout (GONE) so it takes no space; any
        // other text shows it.
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows of the list dialogs: an optional icon and the item's text; the row's tag is its holder.
     */
    private static class ListItemAdapter extends BaseAdapter {
        /**
         * The adapter keeps the caller's lists as given and copies neither.
         */
        private final LayoutInflater mInflater;
        private final List<? extends Map<String, ?>> mItems;
        private final List<Integer> mIconResIds;

        ListItemAdapter(Context context, List<? extends Map<String, ?>> items, List<Integer> iconResIds) {
            mInflater = LayoutInflater.from(context);
            mItems = items;
            mIconResIds = iconResIds;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as its id, since items have no ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            QBU_UtilViewHolder holder;
            // Without a recycled row, a new one is inflated and its holder is stored as its tag; a
            // recycled row reuses the holder it already has.
            if (row == null) {
                row = mInflater.inflate(R.layout.qbu_dialog_list_item, parent, false);
                holder = new QBU_UtilViewHolder();
                holder.icon = row.findViewById(R.id.qbu_dialog_item_icon);
                holder.text = row.findViewById(R.id.qbu_dialog_item_text);
                row.setTag(holder);
            } else {
                holder = (QBU_UtilViewHolder) row.getTag();
            }
            // Set on every bind, because a recycled row can move to another position and the click
            // listener reads the position from here.
            holder.position = position;
            // A missing or null value under the text key shows an empty row.
            Object text = mItems.get(position).get(KEY_ITEM_TEXT);
            holder.text.setText(text != null ? text.toString() : "");
            // A null or short icon list gives later rows no icon; for example three items with two
            // icons leave row 2 without one.
            Integer iconResId = (mIconResIds != null && position < mIconResIds.size()) ? mIconResIds.get(position) : null;
            // A null entry or id 0 also means no icon.
            if (iconResId != null && iconResId != 0) {
                holder.icon.setImageResource(iconResId);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                // The icon is hidden here so a recycled row does not keep the icon of the item it
                // showed before.
                holder.icon.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
