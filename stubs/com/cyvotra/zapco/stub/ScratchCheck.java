package com.cyvotra.zapco.stub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.cyvotra.zapco.dsp.DspCommandManager;
import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.ui.activity.MainActivity;
import com.torbemex.zapco.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchCheck {
    @Test
    public void all() {
        Amplifier amp = Amplifier.inRange();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        amp.pass(2000);
        assertTrue(amp.isLinked());
        TextView label = a.findViewById(R.id.connectStateText);
        System.out.println("label " + label.getText() + " toast " + ShadowToast.getTextOfLatestToast());

        final List<String> replies = new ArrayList<>();
        a.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                replies.add(Arrays.toString(i.getByteArrayExtra("data")) + "/" + i.getIntExtra("orderType", -1));
            }
        }, new IntentFilter("com.cyvotra.zapco.action.RECEIVER_DATA"));
        DspCommandManager cm = new DspCommandManager();
        SendManager sm = SendManager.get();
        sm.sendNeedReturn(cm.getStep1Command((byte) 3), (byte) 7);
        sm.sendNeedReturn(cm.getGainCmd(1, -3.5, 1, -1), (byte) 9);
        sm.sendNeedReturn(cm.getEqCmd(2, 5, 1000.0, 1.4f, -2.5), (byte) 9);
        sm.sendNeedReturn(cm.getStep2Command(16), (byte) 7);
        sm.sendNeedReturn(cm.getStep3Command(3), (byte) 7);
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        for (int off = 0; off < 300; off += 64) {
            List<Byte> l = new ArrayList<>();
            for (int i = off; i < Math.min(300, off + 64); i++) l.add(data[i]);
            sm.sendNeedReturn(cm.getDspCeoffFilePacakgeCommand(l), (byte) 5);
        }
        sm.sendNeedReturn(cm.getStep5Command(300), (byte) 7);
        sm.sendNeedReturn(cm.getStep6Command(), (byte) 7);
        sm.sendNeedReturn(cm.getStep6Command(), (byte) 7);  // out of order -> 0
        sm.sendNeedReturn(cm.genSwitchSceneCommand(3), (byte) 4);
        sm.sendNeedReturn(cm.getPositionsCommand(), (byte) 4);
        sm.sendNeedReturn(cm.setPassword("123456", "5551234"), (byte) 4);
        sm.sendNeedReturn(cm.getPasswordCmd(), (byte) 4);
        sm.sendNeedReturn(cm.getReadProfilesCmd(3), (byte) 4);
        amp.pass(3000);
        for (String r : replies) System.out.println(r.length() > 200 ? r.substring(0, 200) + "..." : r);
        assertNotNull(amp.state.scenes[3]);
        assertArrayEquals(data, amp.state.scenes[3].ceoff);
        assertEquals(-3.5, amp.state.scenes[3].settings.gain[1], 1e-9);
        assertEquals(-1, amp.state.scenes[3].settings.phase[1]);
        System.out.println("eq " + Arrays.toString(amp.state.live.eq[2][4]) + " scene " + amp.state.scene + " pw " + amp.state.password + " phone " + amp.state.phone);

        amp.silent = true;
        replies.clear();
        sm.sendNeedReturn(cm.getPasswordCmd(), (byte) 4);
        amp.pass(7000);
        System.out.println("silent replies " + replies + " toast " + ShadowToast.getTextOfLatestToast());
        amp.silent = false;

        amp.dropLink();
        amp.pass(1000);
        System.out.println("after drop: label " + label.getText() + " linked " + amp.isLinked() + " toast " + ShadowToast.getTextOfLatestToast());
        label.performClick();
        amp.pass(3000);
        System.out.println("after reconnect: label " + label.getText() + " linked " + amp.isLinked() + " toast " + ShadowToast.getTextOfLatestToast());
        assertTrue(amp.isLinked());
        amp.outOfRange();
        amp.pass(1000);
        label.performClick();
        amp.pass(3000);
        System.out.println("out of range: label " + label.getText() + " linked " + amp.isLinked());
        amp.pass(50000);
        System.out.println("after 50 s: toast " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void discoverable() {
        Amplifier amp = Amplifier.discoverable();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        amp.pass(2000);
        System.out.println("discoverable linked " + amp.isLinked() + " frames " + amp.received.size());
        assertTrue(amp.isLinked());
    }
}
