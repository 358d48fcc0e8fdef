package hk.renronor.smv.androiddriver;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.ui.activities.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README), not part of the test run: the app from the launcher against the
 * backend stand-in, until the login screen settles; prints the screen's visible texts and saves
 * target/start-login.png. With -Dstart.login=user:password (driver1:password1 is seeded) it logs in
 * and does the same for the main screen (target/start-main.png), or for the login screen
 * (target/start-login-failed.png) if the login is refused. -Dstart.dir=DIR saves elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /** Settling: the screen is taken once nothing changed on it for this long. */
    private static final long SETTLE_MS = 2000;

    private AppRun mRun;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    @Test
    public void start() throws IOException {
        mRun = AppRun.start();
        LaunchActivity launch = mRun.launch();
        // Ready once the service asks for an account, or is interrupted (for example when the
        // backend cannot be reached), since in both cases the login screen is what stays up.
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.AccountRequired || mRun.state() == CoreServiceState.Interrupted);
        show(launch, "login");
        String login = System.getProperty("start.login", "");
        if (!login.isEmpty()) {
            // The limit of 2 keeps any further colons inside the password. A value without a colon
            // logs in with an empty password.
            String[] account = login.split(":", 2);
            try {
                show(mRun.login(account[0], account.length > 1 ? account[1] : ""), "main");
            } catch (AssertionError e) {
                // A refused login still gets its screen saved as login-failed before the assertion
                // is rethrown, so the run fails with the picture on disk.
                show(launch, "login-failed");
                throw e;
            }
        }
    }

    /** Waits until the screen's texts stay the same, then prints them and saves the PNG. */
    private static void show(Activity activity, String name) throws IOException {
        // These are one-element arrays because the lambda can only capture effectively final
        // locals, yet both values change between polls.
        String[] last = {screenTexts(activity)};
        long[] since = {System.currentTimeMillis()};
        AppRun.waitFor(() -> {
            String now = screenTexts(activity);
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            // Settled means the texts have not changed for SETTLE_MS. Any change restarts the
            // count, so a screen that keeps updating is never taken early.
            return System.currentTimeMillis() - since[0] >= SETTLE_MS;
        });
        File png = new File(System.getProperty("start.dir", "target"), "start-" + name + ".png");
        // Creates start.dir when it does not exist yet. The result is not checked, so an
        // uncreatable directory only fails later, when the file is opened.
        png.getParentFile().mkdirs();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View dialog : dialogs()) {
            // A dialog's window dims the screen behind it and sits in its middle.
            canvas.drawColor(0x99000000);
            // Save and restore keep one dialog's centring translation from shifting the next
            // dialog.
            canvas.save();
            canvas.translate((decor.getWidth() - dialog.getWidth()) / 2f, (decor.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This is the latest toast of the whole run, so it may have been shown on an earlier
        // screen.
        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")\n" + last[0]
                + (toast != null ? "-- latest toast: " + toast + "\n" : ""));
    }

    /** The activity's texts, then those of each dialog shown over it. */
    private static String screenTexts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        for (View dialog : dialogs()) {
            sb.append("-- dialog\n");
            collect(dialog, sb);
        }
        return sb.toString();
    }

    private static List<View> dialogs() {
        List<View> views = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count; a dismissed one is neither read nor drawn.
            if (dialog.isShowing()) views.add(dialog.getWindow().getDecorView());
        }
        return views;
    }

    /** The texts as drawn (else hints) of the TextViews shown on screen, one a line, in view-tree order. */
    private static void collect(View view, StringBuilder sb) {
        if (!view.isShown()) return;
        // A TextView that is shown but lies wholly outside the window has no visible rect and is
        // skipped.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() == 0) {
                // The hint may be null; the check below then drops the line.
                text = textView.getHint();
            } else if (textView.getTransformationMethod() != null) {
                // As drawn: capitals, password dots.
                text = textView.getTransformationMethod().getTransformation(text, textView);
            }
            if (text != null && text.length() > 0) sb.append(text).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }
}
