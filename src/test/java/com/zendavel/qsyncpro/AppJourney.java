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

    /**
     * The transfer service runs as on a device: a bindService for it reaches a created and started
     * TransferService, and the app's transfer manager is made again for this test's application.
     */
    public static void runTransferService() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        com.zendavel.qsyncpro.transferstatus.TransferManager.deInitialize();
        Intent bind = new Intent(app, com.zendavel.qsyncpro.transferstatus.TransferService.class);
        android.os.IBinder binder = Robolectric.buildService(com.zendavel.qsyncpro.transferstatus.TransferService.class, bind)
                .create().startCommand(0, 1).get().onBind(bind);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
    }

    /**
     * A device with mounted shared storage on which the user has granted the app all-files access
     * (asked for on Android 11 and later).
     */
    public static void grantAllFilesAccess() {
        java.io.File sdcard = org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        int uid = context.getApplicationInfo().uid;
        Shadows.shadowOf(context.getPackageManager()).setPackagesForUid(uid, context.getPackageName());
        android.app.AppOpsManager appOps = context.getSystemService(android.app.AppOpsManager.class);
        Shadows.shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                uid, context.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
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

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }

    /**
     * Taps the row showing that text (not gone; a closed drawer's rows count): the text's view or
     * its nearest clickable parent.
     */
    public static void tapText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view showing " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() == View.GONE) {
            return null;
        }
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
