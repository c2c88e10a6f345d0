package com.zendavel.qsyncpro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.BooleanSupplier;

import standin.nas.NasServer;

/**
 * Test helper: the NAS stand-in over a fresh copy of stubs/nas-server, and the app driven from its
 * start as a user would (activities built as Android starts them, taps, typing, waiting for the
 * app's background work).
 */
public final class AppJourney {

    public final NasServer nas;
    public final Path nasRoot;

    private AppJourney(NasServer nas, Path nasRoot) {
        this.nas = nas;
        this.nasRoot = nasRoot;
    }

    public static AppJourney startNas() throws IOException {
        Path module = Paths.get(System.getProperty("user.dir")).resolve("../stubs/nas-server").normalize();
        Path root = Files.createTempDirectory("nas-root");
        copyTree(module.resolve("nas-root"), root);
        return new AppJourney(NasServer.start(0, root, module.resolve("accounts.txt")), root);
    }

    public void stop() {
        nas.stop();
    }

    /**
     * From the app's start with no NAS: Splash, the privacy terms accepted, the welcome screen's
     * search page filled with the stand-in's address and the account, logged in, and the main
     * screen opened as the welcome screen starts it.
     */
    public com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity loginToMainScreen(String user, String password) {
        grantAllFilesAccess();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Activity splash = launch(new Intent(app, com.zendavel.qsyncpro.commonModule.Splash.class));
        ((android.app.AlertDialog) latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Activity welcome = launch(started(com.zendavel.qsyncpro.serverlogin.WelcomeLoginServer.class));
        Intent searchIntent = started(com.zendavel.qsyncpro.commonModule.SearchNasActivity.class);
        Activity search = launch(searchIntent);
        type(search, R.id.search_nas_host, "127.0.0.1");
        type(search, R.id.search_nas_port, String.valueOf(nas.getPort()));
        type(search, R.id.search_nas_username, user);
        type(search, R.id.search_nas_password, password);
        tap(search, R.id.search_nas_login);
        waitFor("login", search::isFinishing);
        Shadows.shadowOf(welcome).receiveResult(searchIntent, Shadows.shadowOf(search).getResultCode(),
                Shadows.shadowOf(search).getResultIntent());
        idle();
        return launch(started(com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity.class));
    }

    /**
     * From the app's start with no NAS: Splash, the privacy terms accepted, and the welcome
     * screen's search page (SearchNasActivity) filled with the stand-in's address and the account,
     * not yet submitted (tap R.id.search_nas_login).
     */
    public com.zendavel.qsyncpro.commonModule.SearchNasActivity searchPage(String user, String password) {
        grantAllFilesAccess();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        launch(new Intent(app, com.zendavel.qsyncpro.commonModule.Splash.class));
        ((android.app.AlertDialog) latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        launch(started(com.zendavel.qsyncpro.serverlogin.WelcomeLoginServer.class));
        com.zendavel.qsyncpro.commonModule.SearchNasActivity search =
                launch(started(com.zendavel.qsyncpro.commonModule.SearchNasActivity.class));
        type(search, R.id.search_nas_host, "127.0.0.1");
        type(search, R.id.search_nas_port, String.valueOf(nas.getPort()));
        type(search, R.id.search_nas_username, user);
        type(search, R.id.search_nas_password, password);
        return search;
    }

    /** loginToMainScreen with the transfer service running as Android runs it for the app. */
    public com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity loginWithTransferService(String user, String password) {
        bindTransferService();
        com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity home = loginToMainScreen(user, password);
        runStartedServices();
        return home;
    }

    /** Builds and shows the activity an intent names, as Android starts it. */
    public static <T extends Activity> T launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity that activity started, built as Android would. */
    public static <T extends Activity> T next(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started from " + activity.getClass().getSimpleName(), intent);
        return launch(intent);
    }

    /** The intent of the first activity of that class started since the last call (others are passed over). */
    public static Intent started(Class<? extends Activity> type) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** Like started(Class), but lets the app's threads work until that activity is started. */
    public static Intent waitForStarted(Class<? extends Activity> type) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Forgets the activities started so far. */
    public static void clearStarted() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /**
     * The transfer service runs as on a device: a bindService for it reaches a created and started
     * TransferService, and the app's transfer manager is made again for this test's application.
     */
    public static void runTransferService() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        com.zendavel.qsyncpro.transferstatus.TransferManager.deInitialize();
        Intent bind = new Intent(app, com.zendavel.qsyncpro.transferstatus.TransferService.class);
        android.os.IBinder binder = Robolectric.buildService(com.zendavel.qsyncpro.transferstatus.TransferService.class, bind)
                .create().get().onBind(bind);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
    }

    /**
     * A device with mounted shared storage, 2 GB of it free, on which the user has granted the app all-files access
     * (asked for on Android 11 and later).
     */
    public static void grantAllFilesAccess() {
        // Named as no device names it: the app reads a path holding "sdcard" and digits as a
        // read-only card, and the host's temporary folder holds digits.
        java.io.File sdcard = org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(sdcard, 1 << 20, 1 << 19, 1 << 19);
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        int uid = context.getApplicationInfo().uid;
        Shadows.shadowOf(context.getPackageManager()).setPackagesForUid(uid, context.getPackageName());
        android.app.AppOpsManager appOps = context.getSystemService(android.app.AppOpsManager.class);
        Shadows.shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                uid, context.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
    }

    /** Opens the left drawer as a swipe would (without the slide), so the drawer fills its menu. */
    public static void openDrawerMenu(Activity activity) {
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(com.lanmetro.base.ui.R.id.qbu_drawer_layout))
                .openDrawer(androidx.core.view.GravityCompat.START, false);
        idle();
    }

    /** Shuts the left drawer as its slide would end: the frame then shows a page chosen in it. */
    public static void closeDrawerMenu(Activity activity) {
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(com.lanmetro.base.ui.R.id.qbu_drawer_layout))
                .closeDrawer(androidx.core.view.GravityCompat.START, false);
        idle();
    }

    /** Taps the row of the drawer menu with that title, waiting for it to be listed. */
    public static void tapDrawerRow(Activity activity, String title) {
        View[] row = new View[1];
        waitFor("drawer row " + title, () -> (row[0] = drawerRow(activity, title)) != null);
        row[0].performClick();
        closeDrawerMenu(activity);
    }

    /**
     * Taps the row of a drawer group's child, expanding the group (again, if the drawer was
     * refilled meanwhile) until the child is listed.
     */
    public static void tapDrawerRow(Activity activity, String group, String child) {
        View[] row = new View[1];
        waitFor("drawer row " + group + " / " + child, () -> {
            row[0] = drawerRow(activity, child);
            View header = drawerRow(activity, group);
            if (row[0] == null && header != null
                    && header.findViewById(com.lanmetro.base.ui.R.id.qbu_slide_menu_item_expand).getRotation() == 0f) {
                header.performClick();
            }
            return row[0] != null;
        });
        row[0].performClick();
        closeDrawerMenu(activity);
    }

    private static View drawerRow(Activity activity, String title) {
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(com.lanmetro.base.ui.R.id.qbu_slide_menu_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView text = list.getChildAt(i).findViewById(com.lanmetro.base.ui.R.id.qbu_slide_menu_item_title);
            if (title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row of the screen's file list with that title, waiting for it to be shown. */
    public static void tapListRow(Activity activity, String title) {
        View[] row = new View[1];
        waitFor("list row " + title, () -> (row[0] = fileListRow(activity, title)) != null);
        row[0].performClick();
        idle();
    }

    /** Long-presses the row of the screen's file list with that title. */
    public static void longPressListRow(Activity activity, String title) {
        View[] row = new View[1];
        waitFor("list row " + title, () -> (row[0] = fileListRow(activity, title)) != null);
        row[0].performLongClick();
        idle();
    }

    /** Taps the info button of the file list's row with that title (the details panel opens). */
    public static void tapListRowInfo(Activity activity, String title) {
        View[] row = new View[1];
        waitFor("list row " + title, () -> (row[0] = fileListRow(activity, title)) != null);
        row[0].findViewById(com.lanmetro.base.ui.R.id.qbu_base_item_info).performClick();
        idle();
    }

    /** The row of the screen's file list with that title, null when none is shown. */
    public static View fileListRow(Activity activity, String title) {
        return fileListRow(activity.getWindow().getDecorView(), title);
    }

    private static View fileListRow(View view, String title) {
        if (view instanceof com.lanmetro.base.ui.widget.folderview.QBU_FolderView) {
            com.lanmetro.base.ui.widget.folderview.QBU_FolderView list = (com.lanmetro.base.ui.widget.folderview.QBU_FolderView) view;
            if (!list.isShown()) {
                return null;
            }
            // the rows below the visible ones are scrolled into view one by one
            for (int position = -1; position < list.getListSize(); position++) {
                if (position >= 0) {
                    list.scrollToPosition(position);
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                }
                for (int i = 0; i < list.getChildCount(); i++) {
                    android.widget.TextView text = list.getChildAt(i).findViewById(com.lanmetro.base.ui.R.id.qbu_base_item_tittle);
                    if (text != null && title.contentEquals(text.getText())) {
                        return list.getChildAt(i);
                    }
                }
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View row = fileListRow(group.getChildAt(i), title);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Chooses an item of the contextual action bar that the fragment started (its mActionMode),
     * as a tap on it does.
     */
    public static void tapActionModeItem(androidx.fragment.app.Fragment fragment, int itemId) {
        androidx.appcompat.view.ActionMode mode = null;
        for (Class<?> type = fragment.getClass(); type != null && mode == null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField("mActionMode");
                field.setAccessible(true);
                mode = (androidx.appcompat.view.ActionMode) field.get(fragment);
            } catch (NoSuchFieldException e) {
                // the field is in a superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no action mode", mode);
        assertTrue("action " + itemId + " not shown", mode.getMenu().findItem(itemId).isVisible());
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of an alert dialog of either kind. */
    public static void tapDialogButton(Dialog dialog, int which) {
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        assertNotNull("no button " + which, button);
        button.performClick();
        idle();
    }

    /** Chooses an item of the activity's options menu (the action bar or its overflow). */
    public static void tapMenuItem(Activity activity, int itemId) {
        Shadows.shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    private static org.robolectric.android.controller.ServiceController<com.zendavel.qsyncpro.transferstatus.TransferService> transferService;

    /**
     * The transfer service as Android runs it for the app: created, and bound whenever the app
     * binds it (TransferManager.initialize / changeService). Call before the app starts it.
     */
    public static com.zendavel.qsyncpro.transferstatus.TransferService bindTransferService() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        transferService = Robolectric.buildService(com.zendavel.qsyncpro.transferstatus.TransferService.class).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.zendavel.qsyncpro.transferstatus.TransferService.class),
                transferService.get().onBind(new Intent()));
        return transferService.get();
    }

    /** Hands the start commands the app sent to the transfer service since the last call to it. */
    public static void runStartedServices() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (transferService != null && intent.getComponent() != null
                    && com.zendavel.qsyncpro.transferstatus.TransferService.class.getName().equals(intent.getComponent().getClassName())) {
                transferService.withIntent(intent).startCommand(0, 1);
            }
        }
        idle();
    }

    /** Stops the transfer service and lets go of the app's transfer manager (held statically). */
    public static void stopTransferService() {
        com.zendavel.qsyncpro.transferstatus.TransferManager.deInitialize();
        if (transferService != null) {
            transferService.destroy();
            transferService = null;
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app's threads work until the condition holds (the main looper runs meanwhile). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            SystemClock.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }

    /**
     * Taps what shows the text within the view (e.g. a drawer): the nearest view, from the text
     * up, that reacts to clicks.
     */
    public static void tapText(View within, CharSequence text) {
        View found = findText(within, text.toString());
        assertNotNull("no \"" + text + "\" shown", found);
        while (found != null && !found.hasOnClickListeners()) {
            found = found.getParent() instanceof View ? (View) found.getParent() : null;
        }
        assertNotNull("\"" + text + "\" cannot be tapped", found);
        found.performClick();
        idle();
    }

    /** Taps the view showing that text in the activity's window (or its nearest clickable parent). */
    public static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    /** The first shown (not gone) view under root (itself included) showing exactly this text, or null. */
    public static android.widget.TextView findText(View root, String text) {
        if (root.getVisibility() == View.GONE) {
            return null;
        }
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of the latest dialog, a platform or an AppCompat alert. */
    public static void tapDialogButton(int which) {
        Dialog dialog = latestDialog();
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        assertNotNull("no button " + which + " in the dialog", button);
        button.performClick();
        idle();
    }

    /** Taps the item of the main screen's drawer menu that shows this title. */
    public static void tapDrawerItem(Activity activity, String title) {
        View row = findText(activity.findViewById(R.id.qbu_left_drawer), title);
        assertNotNull("no drawer item " + title, row);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void copyTree(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
