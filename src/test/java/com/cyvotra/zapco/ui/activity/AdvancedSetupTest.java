/*
 * Runs the advanced-setup pages end to end. open() lets MainActivity connect to the Amplifier
 * object and sync, passes the password dialog, then builds AdvancedSetupActivity from the intent
 * MainActivity started. Each test clicks, types and picks as a user would, then checks what
 * reached the Amplifier's state, the app's Profile, or the toasts and dialogs shown. Time moves
 * only through amp.pass, in milliseconds, so each action is followed by a wait long enough for its
 * sends and replies. The Amplifier, the MainActivity controller and the shared SendManager
 * connection are set up and torn down for each test.
 */
package com.cyvotra.zapco.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotra.zapco.GsoundApplication;
import com.cyvotra.zapco.entity.Profile;
import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.stub.Amplifier;
import com.cyvotra.zapco.utils.AppUtils;
import com.cyvotra.zapco.utils.FastClickHelper;
import com.torbemex.zapco.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The advanced-setup screens, driven through MainActivity's password gate against the stand-in amplifier. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSetupTest {

    /**
     * Made fresh in setUp for each test; state holds the settings the app has sent, and received
     * holds the raw packets.
     */
    private Amplifier amp;
    /**
     * Kept so that tearDown can destroy the main activity after each test.
     */
    private ActivityController<MainActivity> main;
    /**
     * Built in open(); every helper that looks up views reads from it.
     */
    private AdvancedSetupActivity adv;

    @Before
    public void setUp() {
        // a click guard shared by all tests; its last time may lie ahead of this test's clock
        ReflectionHelpers.setStaticField(FastClickHelper.class, "lastClickTime", 0L);
        amp = Amplifier.inRange();
        // The password is the one open() types at the gate, and the phone is checked later to
        // survive a password change. Scene slot 1 is filled so that the open-scene failure test
        // asks for a scene the device holds.
        amp.state.password = "123456";
        amp.state.phone = "5551234";
        amp.state.scenes[1] = new Amplifier.Scene();
    }

    @After
    public void tearDown() {
        // Destroying the activity and dropping the shared connection keep one test's link from
        // carrying into the next.
        main.destroy();
        SendManager.get().disconnect();
    }

    /** Connects and syncs on the main screen, enters the password and starts the activity MainActivity asks for. */
    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Polls in 100 ms steps, for up to 20 s, until the app has read the device password, which
        // the assertion below takes as connected and synced.
        for (int t = 0; t < 20000 && !GsoundApplication.get().getAppInfo().hasGotPassword; t += 100) {
            amp.pass(100);
        }
        assertTrue("connected and synced", GsoundApplication.get().getAppInfo().hasGotPassword);
        amp.pass(500);
        main.get().findViewById(R.id.advancedSetupBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("123456");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pausing main before the next activity is built and stopping it afterwards follows
        // Android's order when one activity starts another.
        main.pause();
        // getNextStartedActivity gives the intent that the password confirmation started, so the
        // new activity gets the same extras.
        adv = Robolectric.buildActivity(AdvancedSetupActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        main.stop();
        // Lets the new page's first sends finish before the test acts.
        amp.pass(300);
    }

    private <T extends View> T view(int id) {
        return adv.findViewById(id);
    }

    /**
     * Searching inside one channel or item view picks that view's field when several views share
     * an id.
     */
    private static <T extends View> T view(View parent, int id) {
        return parent.findViewById(id);
    }

    private void tab(int id) {
        // 300 ms gives the new page time to send its values before the next step.
        view(id).performClick();
        amp.pass(300);
    }

    /** Touches a field as a finger does (the app's touch hooks run), then types into it. */
    private void type(EditText edit, String text) {
        // obtain with down time, event time and coordinates all at 0 makes a touch-down at the
        // view's corner; only the down is sent, then setText follows.
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        edit.setText(text);
    }

    /** The soft keyboard closes: the page commits typed values. */
    private void hideKeyboard() {
        adv.onKeyboardStateChanged(-2);
        amp.pass(500);
    }

    /** Picks a row in the drop-down shown last. */
    private void pickInDropDown(int pos) {
        // The drop-downs show a bare ListView as their content, as SpinnerPopWindow sets. Its
        // click listener uses only the position, reports it and closes the popup, so a null row
        // view is enough here.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, pos, pos);
        amp.pass(300);
    }

    private static void clickConfirm(int confirmId) {
        // Reads the latest dialog, so it must be called right after the dialog to confirm has
        // opened.
        ShadowDialog.getLatestDialog().findViewById(confirmId).performClick();
    }

    private Profile profile() {
        return GsoundApplication.get().profile;
    }

    @Test
    public void channelPageSendsGainMutePhaseOutputAndInputs() {
        open();
        View ch1 = view(R.id.channelChSetView1);
        type((EditText) view(ch1, R.id.channelGainEdit), "-12.5");
        hideKeyboard();
        view(ch1, R.id.sourceVoiceImage).performClick();
        view(ch1, R.id.angleText).performClick();
        // The input bits are read before checkbox 2 is clicked, and the check expects only bit 2
        // flipped: inputs 1 becomes 3, and 3 becomes 1.
        int inputs = profile().inputs[profile().source][0];
        view(ch1, R.id.inputCheckBox2).performClick();
        view(R.id.lockOutputBtn).performClick();
        view(ch1, R.id.outputValueBtn).performClick();
        pickInDropDown(2);

        Amplifier.Settings live = amp.state.live;
        // Channel 1 shows up at index 1 of gain, mute and phase but at index 0 of the filter
        // arrays.
        assertEquals(-12.5, live.gain[1], 0.01);
        assertEquals(0, live.mute[1]);
        assertEquals(-1, live.phase[1]);
        assertEquals(inputs ^ 2, amp.state.inputMap[amp.state.source][0]);
        // Picking output row 2 sets both filters of the channel, 500 Hz and 4000 Hz, and labels
        // the button Midrange.
        assertEquals(500, live.hpf[0].frequency, 0.01);
        assertEquals(4000, live.lpf[0].frequency, 0.01);
        assertEquals("Midrange", ((TextView) view(ch1, R.id.outputValueBtn)).getText().toString());
    }

    @Test
    public void crossoverPageSendsTypedFrequenciesSlopeAndType() {
        open();
        tab(R.id.tabSecond);
        View item = view(R.id.crossoverChItem1);
        type((EditText) view(item, R.id.freqEdit1), "120");
        // touching the next field commits the one left
        type((EditText) view(item, R.id.freqEdit2), "8000");
        hideKeyboard();
        view(item, R.id.hpSlopeBtn1).performClick();
        // clickOnItem(2) picks the third row of the slope list, which reads back as slope 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        view(item, R.id.lpTypeBtn1).performClick();
        // Drop-down row 0 arrives as filter type 1.
        pickInDropDown(0);
        amp.pass(300);

        Amplifier.Filter hp = amp.state.live.hpf[0];
        Amplifier.Filter lp = amp.state.live.lpf[0];
        assertEquals(120, hp.frequency, 0.01);
        assertEquals(2, hp.slope);
        assertEquals(8000, lp.frequency, 0.01);
        assertEquals(1, lp.type);
        // A committed frequency is shown formatted, 8000 as 8KHz.
        assertEquals("8KHz", ((TextView) view(item, R.id.freqEdit2)).getText().toString());
    }

    @Test
    public void delayPageSendsMillisecondsAndConvertsUnits() {
        open();
        tab(R.id.tabThird);
        type((EditText) view(R.id.delayValueEdit20), "3");   // channel 2
        hideKeyboard();
        // Going to the equalizer page and back keeps channel 2's committed value.
        tab(R.id.tabFourth);
        tab(R.id.tabThird);
        EditText edit = view(R.id.delayValueEdit19);   // channel 1
        type(edit, "2.5");
        // Before the keyboard closes, the 2.5 typed in channel 1 is not sent yet.
        amp.pass(300);
        // the field edited before the page was left is not committed again, as channel 1's
        assertEquals(0, amp.state.live.delay[0], 0.001);
        assertEquals(3, amp.state.live.delay[1], 0.001);
        hideKeyboard();
        assertEquals(2.5, amp.state.live.delay[0], 0.001);

        view(R.id.measureUnit2).performClick();
        // The second unit shows 34 per millisecond: 2.5 ms reads 85.00, and 170 typed in that unit
        // converts back to 5 ms.
        assertEquals("85.00", edit.getText().toString());
        type(edit, "170");
        hideKeyboard();
        assertEquals(5.0, amp.state.live.delay[0], 0.001);
        view(R.id.measureUnit3).performClick();
        // The third unit shows 170 / 2.54 = 66.93 for the same 5 ms.
        assertEquals("66.93", edit.getText().toString());
    }

    @Test
    public void equalizerPageSendsBandGainFrequencyQAndBypass() {
        open();
        tab(R.id.tabFourth);
        RecyclerView bands = view(R.id.recyclerView);
        // Clicking band 0's layout selects that band, so the gain buttons and fields below act on
        // it.
        bands.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.eqChLayout).performClick();
        view(R.id.gainUpImage).performClick();
        // Two gain steps give 2, one per click, at index 2 of the band; index 0 holds the
        // frequency and index 1 the Q.
        view(R.id.gainUpImage).performClick();
        type((EditText) view(R.id.eqFreqText), "1000");
        // The Q field is looked up inside the parent of its add button, so the field next to that
        // button is the one typed into.
        type((EditText) view((View) view(R.id.QValueAddImage).getParent(), R.id.QValueText), "2.5");
        hideKeyboard();
        double[] band = amp.state.live.eq[0][0];
        assertEquals(1000, band[0], 0.01);
        assertEquals(2.5, band[1], 0.001);
        assertEquals(2, band[2], 0.01);

        // Bypassing the equalizer sends gain 0 for the band, while its frequency stays at 1000.
        view(R.id.sideEqCheckBox).performClick();
        amp.pass(1000);
        assertEquals(0, amp.state.live.eq[0][0][2], 0.01);
        assertEquals(1000, amp.state.live.eq[0][0][0], 0.01);
    }

    private void band(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // bands on screen can be picked.
        RecyclerView bands = view(R.id.recyclerView);
        bands.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.eqChLayout).performClick();
    }

    private void click(int id) {
        view(id).performClick();
        // 600 ms, longer than tab's 300, lets each click's sends finish.
        amp.pass(600);
    }

    @Test
    public void equalizerChannelsKeepTheirOwnBands() {
        open();
        tab(R.id.tabFourth);
        click(R.id.eqChControl2);
        click(R.id.eqChControl1);
        band(0);
        // channel 2 shown again has no band selected: the buttons change nothing
        click(R.id.eqChControl2);
        click(R.id.gainUpImage);
        // eq[1][0] stays null because nothing was sent for channel 2's first band.
        assertEquals(null, amp.state.live.eq[1][0]);

        band(0);
        click(R.id.gainUpImage);
        click(R.id.gainUpImage);
        click(R.id.eqChLink1);
        // the click guard counts real time: the second tap comes as a user's would, later
        ReflectionHelpers.setStaticField(FastClickHelper.class, "lastClickTime", 0L);
        click(R.id.eqChLink2);
        band(0);
        // linked channels each move one step from their own gain
        click(R.id.gainUpImage);
        // Channel 2 goes from 2 to 3, while channel 1 goes from 0 to 1.
        assertEquals(3, amp.state.live.eq[1][0][2], 0.01);
        assertEquals(1, amp.state.live.eq[0][0][2], 0.01);
    }

    @Test
    public void localFileSaveLoadDeleteAndCrcError() throws Exception {
        open();
        // storage wiped: the file list opens empty
        for (File f : new File[]{new File(AppUtils.FILE_PATH), new File(AppUtils.APP_PATH)}) {
            for (File child : f.listFiles() == null ? new File[0] : f.listFiles()) {
                child.delete();
            }
            f.delete();
        }
        tab(R.id.tabFourth);
        view(R.id.openFileBtn).performClick();
        amp.pass(300);
        assertEquals(0, ((ListView) view(R.id.file_list)).getCount());
        // Back leaves the file list before the tab is used again.
        adv.onBackPressed();
        // The gain is set straight on the profile, so the saved file holds -7 for channel 0.
        profile().channels[0].gain = -7f;
        tab(R.id.tabFourth);
        view(R.id.saveFileBtn).performClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.fragment_home_save_file_edit)).setText("car");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        amp.pass(300);
        assertTrue(new File(AppUtils.FILE_PATH, "car.ceoff").exists());
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
        try (FileOutputStream out = new FileOutputStream(new File(AppUtils.FILE_PATH, "bad.ceoff"))) {
            // Eight bytes make a file that the list shows but whose CRC check fails on load.
            out.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        }

        // load: the file's settings go to the device
        profile().channels[0].gain = 0f;
        // A fresh Settings and a gain of 0 make the load's sends the only source of the values
        // checked below.
        amp.state.live = new Amplifier.Settings();
        view(R.id.openFileBtn).performClick();
        amp.pass(300);
        ListView files = view(R.id.file_list);
        assertEquals(2, files.getCount());
        files.performItemClick(null, 1, 1);   // car.ceoff (sorted after bad.ceoff)
        clickConfirm(R.id.buttonConfirm);
        // 3000 ms covers sending every channel's settings; a set hpf[7] shows that the eighth
        // channel's filter arrived.
        amp.pass(3000);
        assertEquals(-7, amp.state.live.gain[1], 0.01);
        assertNotNull(amp.state.live.hpf[7]);
        assertEquals("Settings synced", ShadowToast.getTextOfLatestToast());

        // a damaged file: the CRC-error dialog
        view(R.id.openFileBtn).performClick();
        amp.pass(300);
        ((ListView) view(R.id.file_list)).performItemClick(null, 0, 0);
        clickConfirm(R.id.buttonConfirm);
        amp.pass(500);
        Dialog crc = ShadowDialog.getLatestDialog();
        assertTrue(crc.isShowing());
        assertEquals("Settings damaged", ((TextView) crc.findViewById(R.id.viewTitleText)).getText().toString());
        clickConfirm(R.id.cancel);

        // delete
        view(R.id.openFileBtn).performClick();
        amp.pass(300);
        files = view(R.id.file_list);
        // Row 0 is bad.ceoff, so after the delete car.ceoff is the only file left.
        files.getChildAt(0).findViewById(R.id.trash_button).performClick();
        amp.pass(300);
        assertFalse(new File(AppUtils.FILE_PATH, "bad.ceoff").exists());
        assertEquals(1, ((ListView) view(R.id.file_list)).getCount());
    }

    /** Opens the save-scene page from the equalizer page and confirms saving to scene slot. */
    private void saveScene(int slot) {
        tab(R.id.tabFourth);
        view(R.id.saveSceneBtn).performClick();
        // List rows are one past the slot, so slot 2 is row 3; the confirm click then starts the
        // save.
        amp.pass(300);
        ((ListView) view(R.id.profile_burn_list)).performItemClick(null, slot + 1, slot + 1);
        clickConfirm(R.id.confirm);
    }

    private void openScene(int slot) {
        // Back leaves the current page for the one with the open-scene button.
        adv.onBackPressed();
        amp.pass(300);
        view(R.id.openSceneBtn).performClick();
        amp.pass(300);
        ((ListView) view(R.id.profile_burn_list)).performItemClick(null, slot + 1, slot + 1);
    }

    private boolean sent(int b0, int b1) {
        // toArray copies the received packets before the scan; the bytes are compared unsigned, so
        // 0xE0 matches 224.
        for (byte[] p : amp.received.toArray(new byte[0][])) {
            if (p.length > 1 && (p[0] & 0xFF) == b0 && (p[1] & 0xFF) == b1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sceneSavedToDeviceAndOpenedAgain() {
        open();
        profile().channels[0].gain = -20f;
        saveScene(2);
        // Waits up to 60 s, in 100 ms steps, for the success toast, since the save runs over
        // several exchanges.
        for (int t = 0; t < 60000 && !"Scene saved".equals(ShadowToast.getTextOfLatestToast()); t += 100) {
            amp.pass(100);
        }
        assertEquals("Scene saved", ShadowToast.getTextOfLatestToast());
        assertNotNull(amp.state.scenes[2]);
        assertEquals(-20, amp.state.scenes[2].settings.gain[1], 0.01);
        assertTrue(amp.state.scenes[2].ceoff.length > 0);

        // The reset makes the gain after opening come only from the scene on the device.
        profile().channels[0].gain = 0f;
        openScene(2);
        amp.pass(3000);
        assertEquals(2, amp.state.scene);
        assertEquals(-20, profile().channels[0].gain, 0.01);
        assertEquals(2, profile().scene);
    }

    @Test
    public void sceneSaveNackAndTimeOutsFail() {
        open();
        // the stand-in loses its place after step 1: its out-of-order rule answers the next step with NACK
        saveScene(3);
        // Short steps catch the first packet starting 05 02 before the next step is sent.
        for (int t = 0; t < 5000 && !sent(0x05, 0x02); t += 10) {
            amp.pass(10);
        }
        ReflectionHelpers.setField(amp, "saveStep", 0);
        // Waits up to 60 s for a packet starting 02 06, then another 500 ms for the failure toast.
        for (int t = 0; t < 60000 && !sent(0x02, 0x06); t += 100) {
            amp.pass(100);
        }
        amp.pass(500);
        assertEquals("Could not save the scene", ShadowToast.getTextOfLatestToast());
        // Nothing is stored in slot 3 after the refused step.
        assertEquals(null, amp.state.scenes[3]);

        // Clearing the toasts makes the next check see only the toast from the silent attempt.
        ShadowToast.reset();
        // With silent set, the save fails within 7 s and opening scene 1 fails within 22 s.
        amp.silent = true;
        adv.onBackPressed();
        saveScene(3);
        amp.pass(7000);
        assertEquals("Could not save the scene", ShadowToast.getTextOfLatestToast());

        openScene(1);
        amp.pass(22000);
        assertEquals("Could not open the scene", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordChangedFromSaveScenePage() {
        open();
        tab(R.id.tabFourth);
        view(R.id.saveSceneBtn).performClick();
        amp.pass(300);
        amp.refusePassword = true;
        changePassword("654321");
        // After a refusal, both the device and the app keep the old password.
        assertEquals("123456", amp.state.password);
        assertEquals("123456", GsoundApplication.get().getAppInfo().hardwarePassword);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The device refused the password", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());

        amp.refusePassword = false;
        changePassword("654321");
        assertEquals("654321", amp.state.password);
        // The phone stays as setUp set it.
        assertEquals("5551234", amp.state.phone);
        assertEquals("654321", GsoundApplication.get().getAppInfo().hardwarePassword);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Password changed", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
    }

    private void changePassword(String password) {
        view(R.id.modifyPasswordBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 1000 ms lets the send and its reply finish before the dialog is checked.
        amp.pass(1000);
    }

    @Test
    public void typedValuesAreClampedToTheirRanges() {
        open();
        tab(R.id.tabSecond);
        EditText hp = view(view(R.id.crossoverChItem1), R.id.freqEdit1);
        type(hp, "30000");
        hideKeyboard();
        // 30000 Hz is clamped to 20000 and shown as 20KHz.
        assertEquals(20000, amp.state.live.hpf[0].frequency, 0.01);
        assertEquals("20KHz", hp.getText().toString());

        tab(R.id.tabThird);
        EditText delay = view(R.id.delayValueEdit19);
        type(delay, "20");
        hideKeyboard();
        // A delay of 20 ms is clamped to 15 and shown with two decimals.
        assertEquals(15, amp.state.live.delay[0], 0.001);
        assertEquals("15.00", delay.getText().toString());
    }
}
