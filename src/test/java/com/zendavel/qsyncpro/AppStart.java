package com.zendavel.qsyncpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.nas.NasServer;

/**
 * The start command (README): starts the NAS stand-in on 127.0.0.1, then does the host's part of
 * an app start in Robolectric: the manifest's Application, then its MAIN/LAUNCHER activity (or the
 * activity and extras given), following the activities the app starts until one stays. It prints
 * the visible texts of the screen it reaches and writes a PNG of it.
 * Properties: start.activity (class name), start.extras (key=value,...), start.png (path),
 * nas.port (0 = free), nas.folder, nas.accounts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The default folder and accounts file sit in stubs/nas-server, a sibling of the working
        // directory; for user.dir /x/app this resolves to /x/stubs/nas-server.
        Path module = Paths.get(System.getProperty("user.dir")).resolve("../stubs/nas-server").normalize();
        // Port 0 lets the server pick a free port, so the printed getPort() is the real one to
        // connect to.
        NasServer nas = NasServer.start(Integer.getInteger("nas.port", 0),
                Paths.get(System.getProperty("nas.folder", module.resolve("nas-root").toString())),
                Paths.get(System.getProperty("nas.accounts", module.resolve("accounts.txt").toString())));
        System.out.println("NAS stand-in on 127.0.0.1 port " + nas.getPort());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent;
            String activity = System.getProperty("start.activity", "");
            if (activity.isEmpty()) {
                // With no start.activity given, the package manager supplies the intent for the
                // manifest's MAIN/LAUNCHER activity.
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            } else {
                intent = new Intent().setClassName(context, activity);
            }
            // Each comma-separated pair becomes one string extra split at its first '='. For
            // "mode=demo,x=" this puts mode→"demo" and x→"". An empty property yields one empty
            // entry, and "=v" has eq 0; both are skipped.
            for (String extra : System.getProperty("start.extras", "").split(",")) {
                int eq = extra.indexOf('=');
                if (eq > 0) {
                    intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
                }
            }
            Activity screen = launch(intent);
            printTexts(screen);
            writePng(screen, System.getProperty("start.png", "target/start.png"));
        } finally {
            nas.stop();
        }
    }

    /** Starts the intent's activity and follows the activities started after it while it finishes. */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Activity activity = null;
        // At most 10 hops are followed, and the loop also stops when there is no intent.
        for (int hop = 0; hop < 10 && intent != null; hop++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs the activity through create, start, resume and becoming visible, so
            // work done in those callbacks has already run.
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Running the main looper's queued work lets activities started from posted tasks show
            // up before the next check.
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // The launch moves on only when this activity is finishing and started an explicit
            // component. Otherwise it is the screen that stays; for example, a splash activity
            // that starts the login activity and finishes is passed over.
            if (next == null || next.getComponent() == null || !activity.isFinishing()) {
                break;
            }
            intent = next;
        }
        return activity;
    }

    /**
     * Prints the activity's class, then its texts, then those of the latest dialog if it is still
     * showing.
     */
    private static void printTexts(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields extend TextView, so their non-empty texts are printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a decor view not laid out yet
        // gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            // Centres the dialog on the screen: for a 1080×1920 root and an 800×400 dialog the
            // offset is (140, 760).
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + Paths.get(path).toAbsolutePath());
    }
}
