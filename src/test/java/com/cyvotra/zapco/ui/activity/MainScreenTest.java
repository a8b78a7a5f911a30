/*
 * Runs WelcomeActivity and MainActivity under Robolectric as a user would, moves app time forward
 * through amp.pass, and checks both the views and what the Amplifier recorded: the frames in
 * received and the values in state. Most tests share one path. connect() builds MainActivity.
 * syncDone() then steps time in 50 ms slices until a 03 51 frame arrives after its start mark and
 * SendManager.get().needWait is false. sent and sentSince match frames on their first two bytes.
 * The fields main and amp carry a test's activity and amplifier to tearDown.
 */
package com.cyvotra.zapco.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvotra.zapco.dsp.DspCeoff;
import com.cyvotra.zapco.dsp.DspCommandManager;
import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.permission.PermissionActivity;
import com.cyvotra.zapco.stub.Amplifier;
import com.cyvotra.zapco.utils.StringUtils;
import com.torbemex.zapco.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The welcome and main screens driven as a user would, against the stand-in amplifier. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Amplifier amp;
    private ActivityController<MainActivity> main;
    /**
     * The full display height, read on the first keyboard() call. 0 means not read yet; the stored
     * value is what closing the keyboard puts back.
     */
    private int displayHeight;

    @After
    public void tearDown() {
        // JUnit makes a new instance for each test, so main stays null in tests that never build
        // MainActivity through this field.
        if (main != null) {
            main.destroy();
        }
        // Runs after every test, including tests that never opened the main screen.
        SendManager.get().disconnect();
    }

    @Test
    public void startAsksStorageThenLocationThenOpensMainAfter3s() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // First run: storage is denied, so the permission tips dialog shows. Its confirm button
        // must lead to the app's details page in system Settings.
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_request_tips), text(settings, R.id.viewTitleText));
        settings.findViewById(R.id.confirm).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().getAction());

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With both grants given, the main screen must start 3000 ms later: nothing has started at
        // 2900 ms, and MainActivity has started after 100 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
        assertEquals(null, next());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        // Back during the delay: the main screen does not open
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The two PermissionActivity intents are set up without answer(); the grants given above
        // are still on the application.
        Robolectric.buildActivity(PermissionActivity.class, next()).setup();
        Robolectric.buildActivity(PermissionActivity.class, next()).setup();
        welcome.get().onBackPressed();
        welcome.pause().stop().destroy();
        // A full 3000 ms passes after destroy, and a null next() shows that the delayed start was
        // dropped.
        shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
        assertEquals(null, next());
    }

    @Test
    public void connectsSyncsAndShowsLostLink() {
        amp = Amplifier.inRange();
        // Source 2 must read as Bluetooth, and slot 3 must read as P4 because labels count from 1.
        // Slot 0 holds no profile and reads as empty.
        amp.state.source = 2;
        amp.state.scenes[3] = scene(-10);
        MainActivity a = connect();
        // The sync must have sent a read for each of these 03 blocks; 0x51 is the one syncDone
        // waits for.
        for (int code : new int[]{0x08, 0x10, 0x20, 0x30, 0x51}) {
            assertTrue("read 03 " + Integer.toHexString(code), sent(0x03, code));
        }
        assertTrue(sent(0x02, 0xFE));
        assertEquals(app.getString(R.string.connection_state_connected), text(a, R.id.connectStateText));
        assertEquals("Bluetooth", text(a, R.id.soundSourceText));
        assertEquals("P4", text(a, R.id.pos4RadioButton));
        assertEquals(app.getString(R.string.pos_empty), text(a, R.id.pos1RadioButton));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.curr_scene_is_null_tip)));

        amp.dropLink();
        // After the link drops, one second of app time is enough for the state text to change to
        // disconnected.
        amp.pass(1000);
        assertEquals(app.getString(R.string.connection_state_disconnect), text(a, R.id.connectStateText));
    }

    @Test
    public void outOfRangeTimesOutAfter50s() {
        amp = Amplifier.discoverable();
        // Nothing is reachable, so the connect timeout toast must be absent at 49 s and present at
        // 50.5 s.
        amp.outOfRange();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        String timeOut = app.getString(R.string.connect_exception_tip);
        amp.pass(49000);
        assertFalse(ShadowToast.showedToast(timeOut));
        amp.pass(1500);
        assertTrue(ShadowToast.showedToast(timeOut));
    }

    @Test
    public void volumesAndMuteReachTheAmplifier() {
        amp = Amplifier.inRange();
        MainActivity a = connect();
        SeekBar mainBar = a.findViewById(R.id.mainSeekBar);
        SeekBar subBar = a.findViewById(R.id.subSeekBar);
        // one key step each: master -5.0 -> -4.9, sub 0.0 -> -0.1 (a tenth of a dB a step)
        mainBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        subBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        amp.pass(1000);
        // Gain channel 0 follows the main bar, and channels 7 and 8 follow the sub bar, each as
        // -60 dB plus progress in tenths. For example, progress 551 gives -60 + 55.1 = -4.9.
        assertEquals(-60 + mainBar.getProgress() / 10.0, amp.state.live.gain[0], 0.01);
        assertEquals(-60 + subBar.getProgress() / 10.0, amp.state.live.gain[7], 0.01);
        assertEquals(-60 + subBar.getProgress() / 10.0, amp.state.live.gain[8], 0.01);
        assertEquals(StringUtils.getOnePointFloat(-60 + mainBar.getProgress() / 10f), text(a, R.id.mainVolumeEdit));
        // Confirms each key moved its bar the right way: main above 550 (-5.0 dB), and sub below
        // 600 (0.0 dB).
        assertTrue(mainBar.getProgress() > 550 && subBar.getProgress() < 600);

        EditText mainEdit = a.findViewById(R.id.mainVolumeEdit);
        EditText subEdit = a.findViewById(R.id.subVolumeEdit);
        // A touch on the edit together with a half-height display makes the screen treat the
        // keyboard as open.
        mainEdit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        keyboard(a, true);
        mainEdit.setText("9");
        subEdit.setText("2");
        amp.pass(1000);
        // While the keyboard is open, gain 0 still matches the main bar.
        assertEquals(-60 + mainBar.getProgress() / 10.0, amp.state.live.gain[0], 0.01);
        // Closing the keyboard commits the typed values. 9 is held at 6.0 for the main volume and
        // 2 at 0.0 for the sub, and both values reach the amplifier.
        keyboard(a, false);
        amp.pass(1000);
        assertEquals("6.0", mainEdit.getText().toString());
        assertEquals("0.0", subEdit.getText().toString());
        assertEquals(6.0, amp.state.live.gain[0], 0.01);
        assertEquals(0.0, amp.state.live.gain[8], 0.01);

        // The first click mutes: gain 0 goes to -60 and mute 0 to 0. The second click restores 6.0
        // and mute 1, so 1 means not muted, as in scene().
        a.findViewById(R.id.sourceVoiceImage).performClick();
        amp.pass(1000);
        assertEquals(-60.0, amp.state.live.gain[0], 0.01);
        assertEquals(0, amp.state.live.mute[0]);
        a.findViewById(R.id.sourceVoiceImage).performClick();
        amp.pass(1000);
        assertEquals(6.0, amp.state.live.gain[0], 0.01);
        assertEquals(1, amp.state.live.mute[0]);
    }

    @Test
    public void sourceChosenInDropDownReachesTheAmplifier() {
        amp = Amplifier.inRange();
        MainActivity a = connect();
        a.findViewById(R.id.soundSourceText).performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // List position 4 must set source 5 and read as High level, so positions run one below the
        // source codes.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        amp.pass(1000);
        assertEquals(5, amp.state.source);
        assertEquals("High level", text(a, R.id.soundSourceText));
    }

    @Test
    public void sceneButtonsSwitchSavedScenesOnly() {
        amp = Amplifier.inRange();
        amp.state.scenes[2] = scene(-10);
        amp.state.scenes[5] = scene(-20);
        amp.state.scene = 2;
        MainActivity a = connect();
        assertEquals("-10.0", text(a, R.id.mainVolumeEdit));

        // A click on an empty slot must send nothing: the received count stays the same and the
        // button does not stay checked.
        int before = amp.received.size();
        RadioButton empty = a.findViewById(R.id.pos1RadioButton);
        empty.performClick();
        amp.pass(1000);
        assertEquals(before, amp.received.size());
        assertFalse(empty.isChecked());

        // Slot 5 holds a profile, so the sixth button switches to scene 5, sends the 03 30 read
        // after the mark, and shows -20.0 from that profile.
        a.findViewById(R.id.pos6RadioButton).performClick();
        syncDone();
        assertEquals(5, amp.state.scene);
        assertTrue(sentSince(before, 0x03, 0x30));
        assertEquals("-20.0", text(a, R.id.mainVolumeEdit));
        assertTrue(((RadioButton) a.findViewById(R.id.pos6RadioButton)).isChecked());
    }

    @Test
    public void advancedSetupBehindDevicePassword() {
        amp = Amplifier.inRange();
        amp.state.password = "246810";
        amp.state.phone = "5550100";
        MainActivity a = connect();
        View advanced = a.findViewById(R.id.advancedSetupBtn);

        advanced.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("111111");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.dialog_password_error), text(ShadowDialog.getLatestDialog(), android.R.id.message));

        advanced.performClick();
        // The neutral press and then the positive press leave the device password at 000000 and
        // the phone empty.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("000000", amp.state.password);
        assertEquals("", amp.state.phone);

        advanced.performClick();
        // With the password at 000000, a positive press stores the typed phone and password on the
        // amplifier.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.phone_edit)).setText("5551234");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("123456");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("123456", amp.state.password);
        assertEquals("5551234", amp.state.phone);

        // Empties the started-activity queue, so the assertion below sees only what the last click
        // started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what was started before
        }
        advanced.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("123456");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AdvancedSetupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backSendsTheAppToTheBackground() {
        amp = Amplifier.inRange();
        MainActivity a = connect();
        // Back moves the task to the back instead of finishing, and one second later the link must
        // still be up.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
        amp.pass(1000);
        assertTrue(amp.isLinked());
    }

    @Test
    public void silentAmplifierFailsTheHandshake() {
        amp = Amplifier.inRange();
        // The amplifier links but never answers. Stepping in 50 ms slices until linked makes the
        // 6.5 s wait count from the link; by then the 03 08 read is sent and the handshake failure
        // toast shows.
        amp.silent = true;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        while (!amp.isLinked()) {
            amp.pass(50);
        }
        amp.pass(6500);
        assertTrue(sent(0x03, 0x08));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.handshake_fail_tip)));
    }

    @Test
    public void damagedProfileShowsCrcDialog() {
        amp = Amplifier.inRange();
        amp.state.scenes[0] = scene(-10);
        byte[] ceoff = amp.state.scenes[0].ceoff;
        // Flips bits in a middle byte of slot 0's stored profile, so the profile the sync reads no
        // longer passes its check and the CRC dialog must show.
        ceoff[ceoff.length / 2] ^= 0x5A;
        connect();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.synced_crc_error_tip_title), text(d, R.id.viewTitleText));
    }

    /** Answers the next permission prompt that the welcome screen raises through PermissionActivity. */
    private void answer(String permission, boolean allow) {
        Intent intent = next();
        // The next start must be PermissionActivity, and its first requested permission must be
        // the expected one.
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        PermissionActivity p = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest r = shadowOf(p).getLastRequestedPermission();
        assertEquals(permission, r.requestedPermissions[0]);
        // A grant is recorded on the application before the result is delivered, so later
        // permission checks see it.
        if (allow) {
            shadowOf(app).grantPermissions(permission);
        }
        p.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        assertTrue(p.isFinishing());
    }

    /** The next activity the app started, past the system's permission prompts (answered in answer()). */
    private Intent next() {
        Intent intent;
        // Skips intents with the system's permission-request action. Null means the app started
        // nothing else.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** Opens the main screen and lets time pass until it is connected and synced. */
    private MainActivity connect() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        syncDone();
        assertTrue(amp.isLinked());
        return main.get();
    }

    /** Lets time pass until the sync's last read (the password) was answered. */
    private void syncDone() {
        // Only frames after start count, so a 03 51 frame from an earlier sync cannot end the
        // wait. The loop gives up after 20 s of app time (400 steps of 50 ms), and the final 200
        // ms lets the last replies be handled.
        int start = amp.received.size();
        long end = SystemClock.uptimeMillis() + 20000;
        do {
            amp.pass(50);
        } while (SystemClock.uptimeMillis() < end && !(sentSince(start, 0x03, 0x51) && !SendManager.get().needWait));
        amp.pass(200);
    }

    private boolean sent(int c0, int c1) {
        return sentSince(0, c0, c1);
    }

    private boolean sentSince(int from, int c0, int c1) {
        // Scans a copy of received. A frame matches when its first two bytes, read unsigned, equal
        // c0 and c1, so 0xFE compares as 254 and not as -2.
        byte[][] all = amp.received.toArray(new byte[0][]);
        for (int i = from; i < all.length; i++) {
            if (all[i].length > 1 && (all[i][0] & 0xFF) == c0 && (all[i][1] & 0xFF) == c1) {
                return true;
            }
        }
        return false;
    }

    /** A saved scene slot holding the DspCeoff bytes of a profile with this master gain. */
    private static Amplifier.Scene scene(float masterGain) {
        // Sets only master gain and mute 1 (not muted) on a fresh DspCeoff, then converts the
        // whole struct with DspCommandManager into the slot's bytes.
        DspCeoff c = new DspCeoff();
        c.gain[0] = masterGain;
        c.mute[0] = 1;
        Amplifier.Scene s = new Amplifier.Scene();
        s.ceoff = new DspCommandManager().convertDspCeoffStructToByteArray(c);
        return s;
    }

    /** Opens (half the screen) or closes the soft keyboard as the main screen's layout listener sees it. */
    private void keyboard(MainActivity a, boolean open) {
        if (displayHeight == 0) {
            displayHeight = ShadowDisplay.getDefaultDisplay().getHeight();
        }
        // The main screen sees the keyboard through the display height and a global layout on the
        // content view: half height means open, and the stored full height means closed.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(open ? displayHeight / 2 : displayHeight);
        a.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnGlobalLayout();
    }

    private void press(AlertDialog dialog, int button) {
        // Each press is followed by one second of app time, so the frames it causes are answered
        // before the assertions run.
        dialog.getButton(button).performClick();
        amp.pass(1000);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
