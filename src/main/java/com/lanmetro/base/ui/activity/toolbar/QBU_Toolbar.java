package com.lanmetro.base.ui.activity.toolbar;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicRequestAllPermissionResult;

import java.util.ArrayList;

/**
 * Base activity of the library's screens: an AppCompat toolbar as action bar above a main
 * container for fragments. A subclass may add a content layout (getIdMainContentLayout) and name
 * the view inside it that takes the fragments (getIdMainContainerView); it sets itself up in
 * initMainFrameControl. A back press goes to the fragment that shows, then to processBackPressed,
 * then to the fragment back stack or finish.
 */
public abstract class QBU_Toolbar extends AppCompatActivity {

    /** The theme the status bar sits on: Dark gets light icons, Light gets dark ones. */
    public enum StatusBarState {
        Dark,
        Light
    }

    protected ActionBar mActionBar = null;
    private Toolbar mToolbar = null;
    private QBU_DynamicPermission mQbuDynamicPermission = null;

    /**
     * Sets the screen up once its frame is made (in onCreate): fragments, titles, listeners.
     */
    protected abstract boolean initMainFrameControl(Bundle savedInstanceState);

    /** A layout put into the main container before initMainFrameControl; 0 for none. */
    protected int getIdMainContentLayout() {
        return 0;
    }

    /**
     * The view the fragments go into: the frame's main container, unless the content layout has
     * one of its own.
     */
    protected int getIdMainContainerView() {
        return R.id.qbu_main_content;
    }

    /**
     * The activity's own back handling, asked after the fragment that shows; true when taken.
     */
    protected boolean processBackPressed() {
        return false;
    }

    /** The frame layout; it holds R.id.qbu_toolbar and R.id.qbu_main_content. */
    protected int getIdFrameLayout() {
        return R.layout.qbu_toolbar_frame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is the action bar whatever the theme says, so the window gets none.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getIdFrameLayout());
        mToolbar = findViewById(R.id.qbu_toolbar);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        int contentLayoutId = getIdMainContentLayout();
        if (contentLayoutId != 0) {
            ViewGroup mainContent = findViewById(R.id.qbu_main_content);
            getLayoutInflater().inflate(contentLayoutId, mainContent, true);
        }
        onInitMainFrame(savedInstanceState);
    }

    /**
     * Runs initMainFrameControl; frames that set more up around it override this.
     */
    protected void onInitMainFrame(Bundle savedInstanceState) {
        initMainFrameControl(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getVisibleFragmentFromMainContainer();
        if (fragment instanceof QBU_BaseFragment && ((QBU_BaseFragment) fragment).processBackPressed()) {
            return;
        }
        if (processBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The Up button of the action bar, when neither the activity nor a fragment took it, acts as
     * a back press.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /** The fragment on top of the main container, or null. */
    public Fragment getVisibleFragmentFromMainContainer() {
        return getSupportFragmentManager().findFragmentById(getIdMainContainerView());
    }

    /**
     * Shows the fragment in the main container in place of all that was there, and drops the
     * fragment back stack.
     */
    public void replaceFragmentToMainContainer(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Menu choices may land after the state was saved; the switch is made all the same.
        if (!fragmentManager.isStateSaved() && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragmentManager.beginTransaction().replace(getIdMainContainerView(), fragment).commitAllowingStateLoss();
    }

    /**
     * Shows the fragment above the one in the main container, which is hidden and kept. With
     * addToBackStack a back press brings the one below back.
     */
    public void addFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment current = getVisibleFragmentFromMainContainer();
        if (current != null) {
            transaction.hide(current);
        }
        transaction.add(getIdMainContainerView(), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    public void setActionBarTitle(int titleResId) {
        setActionBarTitle(getString(titleResId));
    }

    /** The title of the activity (getTitle) and of its action bar. */
    public void setActionBarTitle(String title) {
        setTitle(title);
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
    }

    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled) {
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * With true the main container reaches under the toolbar, which is drawn above it; false puts
     * the container back below the toolbar.
     */
    public void enableActionBarOverlay2(boolean overlay) {
        View mainContent = findViewById(R.id.qbu_main_content);
        if (mainContent == null || mToolbar == null
                || !(mainContent.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainContent.getLayoutParams();
        if (overlay) {
            params.removeRule(RelativeLayout.BELOW);
            mToolbar.bringToFront();
        } else {
            params.addRule(RelativeLayout.BELOW, R.id.qbu_toolbar);
        }
        mainContent.setLayoutParams(params);
    }

    /** Sets the status bar icons for a dark or light screen (Android 6 and later). */
    public void setStatusBarTextColor(StatusBarState state) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (state == StatusBarState.Light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * The permission request in progress: a permission answer the activity receives is handed to
     * it.
     */
    public void setQbuDynamicPermission(QBU_DynamicPermission dynamicPermission) {
        mQbuDynamicPermission = dynamicPermission;
    }

    /**
     * Checks the permission codes and asks the user for the missing ones; the result gets the
     * refused codes (empty when all are granted).
     */
    public void firstCheckAllPermission(ArrayList<Integer> permissionCodes, final QBU_DynamicRequestAllPermissionResult result) {
        QBU_DynamicPermission dynamicPermission = new QBU_DynamicPermission(this, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                if (result != null) {
                    result.onRequestAllPermissionResult(new ArrayList<Integer>());
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> deniedList) {
                if (result != null) {
                    result.onRequestAllPermissionResult(deniedList);
                }
            }
        });
        setQbuDynamicPermission(dynamicPermission);
        dynamicPermission.checkPermission(permissionCodes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mQbuDynamicPermission != null) {
            mQbuDynamicPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
