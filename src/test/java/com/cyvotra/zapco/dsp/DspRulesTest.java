/*
 * Checks the DSP helpers of DspCommandManager and AppUtils through round trips. Command frames are
 * compared with bytes built by hand, and replies built with frame() are fed to
 * AppUtils.DSP_ParseRespone. A DspCeoff is packed to bytes and read back, both in memory and
 * through a .ceoff file in JUnit's temporary folder. Filter and PEQ curves are sampled at the
 * frequency dots, and password frames are read back through AppInfo.
 */
package com.cyvotra.zapco.dsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvotra.zapco.entity.AppInfo;
import com.cyvotra.zapco.entity.FilterType;
import com.cyvotra.zapco.utils.AppUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** Rules of the native protocol, the .ceoff CRC, the curves and the password packing, as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class DspRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DspCommandManager cmd = new DspCommandManager();

    /** A reply frame as the amplifier sends it: 55 AA len payload sum. */
    private static byte[] frame(byte... payload) {
        // Four bytes surround the payload: two header bytes, the length byte and the checksum.
        byte[] f = new byte[payload.length + 4];
        // The sum starts from the length, so the checksum covers the length byte and every
        // unsigned payload byte, and only the low 8 bits are kept.
        int sum = payload.length;
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        // The length is cut to one byte, so a payload must stay at 255 bytes or fewer; the chunks
        // below are 200 bytes.
        f[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            f[3 + i] = payload[i];
            sum += payload[i] & 0xFF;
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    private static DspCeoff sampleCeoff() {
        DspCeoff c = new DspCeoff();
        c.flag = 7;
        // The values sit far from index 0 in nested arrays, so a wrong offset or stride in the
        // packing would move them and fail the checks.
        c.peq16[5][30][2] = 16000f;
        c.cross_over[11][6] = 2;
        c.gain[0] = -5.5f;
        c.input = 3;
        return c;
    }

    @Test
    public void commandFrameAndReplies() {
        byte[] f = cmd.genSwitchSceneCommand(3);
        // Checksum worked through: the length 3 plus the payload 2, 224 and 3 gives 232.
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 3, 0x02, (byte) 0xE0, 3, (byte) (3 + 2 + 0xE0 + 3)}, f);

        byte[] src = new byte[52];
        src[0] = 0x03;
        src[1] = 0x10;
        src[2] = 4;
        src[3] = 1;
        // Byte 4 + 8 * 5 + 7 = 51 must land in iReMap[5][7], so the parser reads the table from
        // payload offset 4 in rows of 8; the 52 bytes give six rows.
        src[4 + 8 * 5 + 7] = 9;
        ReceiveReport r = AppUtils.DSP_ParseRespone(frame(src), new ReceiveReport());
        assertEquals(1, r.iSignal);
        assertEquals(4, r.iSource);
        assertEquals(9, r.iReMap[5][7]);
        assertEquals(0, r.iReMap[0][0]);

        // A three-byte reply of this kind still sets iSignal, and iType comes from its third byte.
        r = AppUtils.DSP_ParseRespone(frame((byte) 0x03, (byte) 0x30, (byte) 0x02), new ReceiveReport());
        assertEquals(1, r.iSignal);
        assertEquals(2, r.iType);
    }

    @Test
    public void profileRepliesCompleteOnlyWhenWholeAndIntact() {
        byte[] dat = cmd.convertDspCeoffStructToByteArray(sampleCeoff());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The head frame carries the data length in two bytes, high byte first, ahead of the chunk
        // frames.
        byte[] head = frame((byte) 0x03, (byte) 0x30, (byte) 0x01, (byte) (dat.length >> 8), (byte) dat.length);
        out.write(head, 0, head.length);
        for (int i = 0; i < dat.length; i += 200) {
            byte[] chunk = frame(Arrays.copyOfRange(dat, i, Math.min(dat.length, i + 200)));
            out.write(chunk, 0, chunk.length);
        }
        byte[] all = out.toByteArray();

        // Dropping the last byte, the final chunk's checksum, leaves the transfer incomplete and
        // the report unset.
        ReceiveReport r = AppUtils.DSP_ParseRespone(Arrays.copyOf(all, all.length - 1), new ReceiveReport());
        assertEquals(0, r.iSignal);
        assertEquals(0, r.iType);

        // The same report is passed in again, so a report that a short read left unset can take
        // the full reply.
        r = AppUtils.DSP_ParseRespone(all, r);
        assertEquals(1, r.iSignal);
        assertEquals(1, r.iType);
        assertArrayEquals(dat, r.file.file_dat);
        DspCeoff back = cmd.parseDspCeoff(r.file.file_dat);
        // The test treats equal crc and crc2 as a passed checksum check; the file test below shows
        // that they differ once a byte changes.
        assertEquals(back.crc, back.crc2);
        assertEquals(16000f, back.peq16[5][30][2], 0f);
        assertEquals(3, back.input);

        byte[] damaged = all.clone();
        // Index head.length + 210 falls past the first chunk frame of 204 bytes (200 payload plus
        // 4). It lands on byte 6 of the second frame, which is a payload byte. Only that frame's
        // checksum fails, yet the whole reply is refused.
        damaged[head.length + 210]++;
        r = AppUtils.DSP_ParseRespone(damaged, new ReceiveReport());
        assertEquals(0, r.iSignal);
        assertEquals(0, r.iType);
    }

    @Test
    public void ceoffFileCrc() throws Exception {
        File file = new File(tmp.getRoot(), "a.ceoff");
        // 0 means the file was written; -1 comes back when it cannot be, as the missing directory
        // at the end shows.
        assertEquals(0, cmd.saveProfileToLocalFile(file.getPath(), sampleCeoff()));
        DspCeoff back = cmd.readFromLocalFile(file.getPath());
        assertEquals(back.crc, back.crc2);
        assertEquals(-5.5f, back.gain[0], 0f);
        assertEquals(2, back.cross_over[11][6]);

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Flipping the lowest bit of byte 100 changes the data but not the file length, so
            // only the CRC check can notice it.
            raf.seek(100);
            int b = raf.read();
            raf.seek(100);
            raf.write(b ^ 0x01);
        }
        back = cmd.readFromLocalFile(file.getPath());
        assertNotEquals(back.crc, back.crc2);

        // A file that does not exist still yields an object, and its crc fields differ.
        back = cmd.readFromLocalFile(new File(tmp.getRoot(), "missing.ceoff").getPath());
        assertNotNull(back);
        assertNotEquals(back.crc, back.crc2);

        assertEquals(-1, cmd.saveProfileToLocalFile(new File(tmp.getRoot(), "no/dir.ceoff").getPath(), sampleCeoff()));
    }

    @Test
    public void curvesAtCornerAndCentre() {
        int n = 512;
        double[] freq = new double[n];
        double[] amp = new double[n];
        // The 512 dots must run from exactly 20 Hz to 20 kHz; k and low below are the first dots
        // at or above 1 kHz and 100 Hz.
        cmd.getFreqDots(48000, n, freq);
        assertEquals(20, freq[0], 1e-6);
        assertEquals(20000, freq[n - 1], 1e-3);
        int k = 0;
        while (freq[k] < 1000) {
            k++;
        }
        int low = 0;
        while (freq[low] < 100) {
            low++;
        }
        // The corner is taken from a dot rather than 1000 exactly, so amp[k] is evaluated at the
        // corner itself.
        double fc = freq[k];

        // high pass, slope code 4 = 24 dB/oct, Butterworth: -3 dB at fc, 24 dB/oct below it
        cmd.genFilter(2, 48000, fc, 4, FilterType.BUTTER_WORTH, n, freq, amp);
        assertEquals(-3.01, amp[k], 0.02);
        // The slope is the level change from the 20 Hz dot to the first dot at or above 100 Hz,
        // divided by the octaves between them: log2(freq[low] / freq[0]), about 2.3.
        assertEquals(24, (amp[low] - amp[0]) / (Math.log(freq[low] / freq[0]) / Math.log(2)), 0.5);
        assertEquals(0, amp[n - 1], 0.1);

        cmd.genFilter(1, 48000, fc, 4, FilterType.LINKWITZ_RILEY, n, freq, amp);
        // With code 1 and Linkwitz-Riley, the corner must sit at -6.02 dB and the lowest dot at 0
        // dB.
        assertEquals(-6.02, amp[k], 0.02);
        assertEquals(0, amp[0], 0.01);

        // A 6 dB bell centred on the corner, with 1.0 as its last value, must peak at 6 dB there
        // and stay near 0 dB at 20 Hz.
        cmd.getPeqDots(48000, fc, 6, 1.0, freq, amp, n);
        assertEquals(6, amp[k], 0.01);
        assertEquals(0, amp[0], 0.1);
    }

    /** The set-password frame's data, answered back in the 13-byte read-password reply. */
    private AppInfo readBack(byte[] setFrame) {
        AppInfo info = new AppInfo();
        info.setDeviceConnected(true);
        // Bytes 5 to 13 are the set frame's payload after its two leading bytes, without the
        // checksum at byte 14; framing those nine bytes gives the 13-byte reply.
        byte[] reply = frame(Arrays.copyOfRange(setFrame, 5, 14));
        assertEquals(13, reply.length);
        info.setPasswordInfo(reply);
        return info;
    }

    @Test
    public void passwordAndPhonePacking() {
        byte[] f = cmd.setPassword("123456", "13912345678");
        // 15 bytes are 11 payload bytes plus the four frame bytes.
        assertEquals(15, f.length);
        assertEquals(0x03, f[3]);
        assertEquals(0x50, f[4]);
        assertEquals(0x12, f[5]);
        assertEquals((byte) 0xA1, f[8]);
        AppInfo info = readBack(f);
        assertEquals("123456", info.hardwarePassword);
        assertEquals("13912345678", info.hardwarePhone);
        assertFalse(info.noPasswordAfterConnect);

        info = readBack(cmd.setPassword("654321", "5"));
        assertEquals("654321", info.hardwarePassword);
        assertEquals("5", info.hardwarePhone);

        // Clearing the password reads back as the default password and sets
        // noPasswordAfterConnect.
        info = readBack(cmd.cleanUpPassword());
        assertEquals(AppInfo.DEFAULT_PASSWORD, info.hardwarePassword);
        assertTrue(info.noPasswordAfterConnect);

        // Each case returns null rather than a frame: a non-digit in either field, a five-digit
        // password, an empty phone or a 13-digit phone; phones of 11 digits and of 1 digit pass
        // above.
        assertNull(cmd.setPassword("12345a", "139"));
        assertNull(cmd.setPassword("123456", "139-1"));
        assertNull(cmd.setPassword("12345", "139"));
        assertNull(cmd.setPassword("123456", ""));
        assertNull(cmd.setPassword("123456", "1234567890123"));
    }
}
