package com.lanmetro.common.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class QCL_ScreenUtil {

    /**
     * True when the app runs in the night (dark) theme.
     */
    public static boolean isDarkMode(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Hides the soft keyboard opened for the window of the token.
     */
    public static void hideSoftInput(Context context, IBinder windowToken) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && windowToken != null) {
            manager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * The action bar height of the context's theme in pixels, 0 when the theme has none.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * The system status bar height in pixels.
     */
    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context.getResources(), "status_bar_height");
    }

    /**
     * Keeps the view clear of the navigation bar: in landscape its right margin becomes the bar's
     * width, otherwise its bottom margin becomes the bar's height. The other margin goes to 0.
     */
    public static void changeMarginRightBottomForNavigationBar(Activity activity, ViewGroup view) {
        if (activity == null || view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        Resources resources = activity.getResources();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.rightMargin = getSystemDimension(resources, "navigation_bar_width");
            params.bottomMargin = 0;
        } else {
            params.rightMargin = 0;
            params.bottomMargin = getSystemDimension(resources, "navigation_bar_height");
        }
        view.setLayoutParams(params);
    }

    private static int getSystemDimension(Resources resources, String name) {
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
