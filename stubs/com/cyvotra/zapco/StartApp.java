/*
 * Runs the app from WelcomeActivity under Robolectric and acts as the system for it. host() starts
 * each queued intent for this package on a list kept as the back stack, grants each permission
 * request object once, and ends finishing activities, resuming the one below. launch() pauses the
 * top activity and stops it unless the new one's theme is translucent; end() restarts only
 * activities it had stopped. The loop steps app time 100 ms at a time for at most 60 s. Meanwhile
 * show() prints new toasts and, whenever the visible texts change, writes a numbered PNG. Success
 * needs MainActivity on top with no dialog, a live link and a received 03 51 frame of length 3.
 */
package com.cyvotra.zapco;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotra.zapco.stub.Amplifier;
import com.cyvotra.zapco.ui.activity.MainActivity;
import com.cyvotra.zapco.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's start (mvn -q test -Pstart): Robolectric is the host. It puts the stand-in amplifier in
 * range, starts WelcomeActivity, starts each activity the app asks for as the system would, grants
 * the permissions the app requests as a user answering the prompt and lets time pass until the
 * main screen is connected and synced; it prints what each screen shows and saves a PNG of each
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final long MAX_TIME_MS = 60000;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private final Set<Object> answered = new HashSet<>();
    private final File dir = new File("target/screens");
    private Application app;
    private String lastScreen = "";
    private int shots = 0;
    private int toastsSeen = 0;

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        app = RuntimeEnvironment.getApplication();
        Amplifier amp = Amplifier.inRange();
        System.out.println("Stand-in amplifier in range: " + Amplifier.NAME + " (" + Amplifier.ADDRESS + ")");

        long start = SystemClock.uptimeMillis();
        launch(new Intent(app, WelcomeActivity.class));
        while (SystemClock.uptimeMillis() - start < MAX_TIME_MS && !synced(amp)) {
            amp.pass(100);
            host();
            show();
        }
        long time = SystemClock.uptimeMillis() - start;
        amp.pass(1000);
        host();
        show();

        boolean done = synced(amp);
        System.out.println(done
                ? "Main screen connected to " + Amplifier.NAME + " and synced after " + time / 1000.0 + " s of app time:"
                + " source " + amp.state.source + ", scene " + (amp.state.scene + 1)
                + ", " + amp.received.size() + " frames received. Screens: " + dir.getAbsolutePath()
                : "The app did not reach a synced main screen within " + MAX_TIME_MS / 1000 + " s.");
        assertTrue("main screen connected and synced", done);
    }

    /** Synced: the main screen is on top with no dialog, linked, and the device password (the sync's last step) was read. */
    private boolean synced(Amplifier amp) {
        Activity top = top() == null ? null : top().get();
        if (!(top instanceof MainActivity) || !amp.isLinked() || !dialogs(top).isEmpty()) {
            return false;
        }
        for (byte[] p : amp.received.toArray(new byte[0][])) {
            if (p.length == 3 && p[0] == 0x03 && p[1] == 0x51) {
                return true;
            }
        }
        return false;
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The system's part: starts what the app asked for, answers permission prompts, ends finished activities. */
    private void host() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            launch(intent);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            Activity a = c.get();
            ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
            if (r != null && answered.add(r)) {
                System.out.println("  [permission prompt] " + Arrays.toString(r.requestedPermissions) + " -> Allow");
                shadowOf(app).grantPermissions(r.requestedPermissions);
                int[] results = new int[r.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) {
                end(c);
            }
        }
    }

    private void launch(Intent intent) {
        ComponentName cn = intent.getComponent();
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            return;   // the system's permission prompt, answered in host()
        }
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            System.out.println("  [system] asked for " + intent + " (not answered here)");
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> under = top();
        if (under != null) {
            under.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        if (under != null && !translucent(c.get())) {
            under.stop();
            stopped.add(under);
        }
    }

    /** Ends a finished activity; the one below comes back when the top one ends. */
    private void end(ActivityController<? extends Activity> c) {
        boolean wasTop = c == top();
        stack.remove(c);
        if (wasTop) {
            c.pause();
            ActivityController<? extends Activity> under = top();
            if (under != null) {
                if (stopped.remove(under)) {
                    under.restart();
                }
                under.resume();
            }
        }
        if (!stopped.remove(c)) {
            c.stop();
        }
        c.destroy();
    }

    private static boolean translucent(Activity a) {
        TypedArray t = a.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = t.getBoolean(0, false);
        t.recycle();
        return translucent;
    }

    /** Dialogs showing on this activity. */
    private static List<Dialog> dialogs(Activity a) {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && activityOf(d.getContext()) == a) {
                out.add(d);
            }
        }
        return out;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    /** Prints new toasts, and the screen (visible texts, dialogs) with a PNG when it changed. */
    private void show() throws IOException {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
            System.out.println("  [toast] " + text);
        }
        if (top() == null) {
            return;
        }
        Activity a = top().get();
        if (a.getWindow().getAttributes().alpha == 0f) {
            return;   // an invisible activity (the permission request) shows nothing of its own
        }
        StringBuilder screen = new StringBuilder(a.getClass().getSimpleName()).append(":\n");
        screen.append("  ").append(join(texts(a.getWindow().getDecorView()))).append('\n');
        List<Dialog> dialogs = dialogs(a);
        for (Dialog d : dialogs) {
            screen.append("  [dialog ").append(d.getClass().getSimpleName()).append("] ")
                    .append(join(texts(d.getWindow().getDecorView()))).append('\n');
        }
        if (screen.toString().equals(lastScreen)) {
            return;
        }
        lastScreen = screen.toString();
        File png = new File(dir, String.format("%02d-%s.png", ++shots, a.getClass().getSimpleName()));
        System.out.print("Screen " + screen);
        System.out.println("  -> " + png.getPath());
        save(a, dialogs, png);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) {
                boolean checked = v instanceof CompoundButton && ((CompoundButton) v).isChecked();
                out.add(checked ? "(*) " + t : t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    private static String join(List<String> texts) {
        StringBuilder sb = new StringBuilder();
        for (String t : texts) {
            sb.append(sb.length() == 0 ? "" : " | ").append(t.replace('\n', ' '));
        }
        return sb.length() == 0 ? "(no text)" : sb.toString();
    }

    /** Draws the activity's window and, dimmed behind them, its dialogs' windows into a PNG. */
    private static void save(Activity a, List<Dialog> dialogs, File png) throws IOException {
        View root = a.getWindow().getDecorView();
        int w = root.getWidth();
        int h = root.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : dialogs) {
            View v = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((w - v.getWidth()) / 2f, (h - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
