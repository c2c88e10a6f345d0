package com.lanmetro.common.library.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Pastes an authenticator code the user copied in another app: the screen calls activityOnPause
 * when the user leaves for the authenticator and activityOnResume on return; when the clipboard
 * then holds a new one-time code (6 to 8 digits, spaces ignored), isClipboardChanged is true and
 * getClipboardText gives the code.
 */
public class QCL_GoogleAuthenticatorAutoPasteUtil {

    private Context mContext = null;
    private String mTextOnPause = null;
    private String mTextOnResume = null;

    /**
     * Returns a helper that reads the clipboard through the context.
     */
    public static QCL_GoogleAuthenticatorAutoPasteUtil build(Context context) {
        QCL_GoogleAuthenticatorAutoPasteUtil util = new QCL_GoogleAuthenticatorAutoPasteUtil();
        util.mContext = context;
        return util;
    }

    public void activityOnPause() {
        mTextOnPause = readClipboard();
        mTextOnResume = null;
    }

    public void activityOnResume() {
        mTextOnResume = readClipboard();
    }

    /**
     * True when the clipboard read on resume is a one-time code that was not there on pause.
     */
    public boolean isClipboardChanged() {
        if (mTextOnResume == null || mTextOnResume.equals(mTextOnPause)) {
            return false;
        }
        String code = getClipboardText().toString();
        return code.length() >= 6 && code.length() <= 8 && code.matches("[0-9]+");
    }

    /**
     * The text read on resume without spaces, "" when none was read.
     */
    public CharSequence getClipboardText() {
        return mTextOnResume == null ? "" : mTextOnResume.replaceAll("\\s", "");
    }

    private String readClipboard() {
        if (mContext == null) {
            return null;
        }
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(mContext);
        return text == null ? null : text.toString().trim();
    }
}
