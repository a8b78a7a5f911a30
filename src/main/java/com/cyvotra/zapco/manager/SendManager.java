/*
 * Queues outgoing byte commands for a device output stream and writes them in order, one at a
 * time, from a background drain thread. A command that expects a reply is given a trailer of two
 * ACK bytes and a type byte. When the drain thread reaches it, it strips the trailer, records the
 * type, sets needWait and arms a timeout. Draining pauses until sendComplete() or the timeout
 * clears needWait and calls execute() again. Nothing in the queue is sent until connect(),
 * handShakeDevice() and then handShakeComplete() have run.
 */
package com.cyvotra.zapco.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.cyvotra.zapco.dsp.DspCommandManager;
import com.cyvotra.zapco.utils.AppUtils;
import com.cyvotra.zapco.utils.ByteUtils;
import com.cyvotra.zapco.utils.Common;
import com.cyvotra.zapco.utils.LogUtil;

import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SendManager {
    private String TAG = SendManager.class.getSimpleName();
    /**
     * Eagerly built singleton, reached only through get().
     */
    private final static SendManager sendManager = new SendManager();
    /**
     * 字节集合
     */
    private BlockingQueue sendValues = new ArrayBlockingQueue<byte[]>(1024);
    /**
     * Null means disconnected; every send path checks it first and does nothing while it is null.
     */
    private OutputStream mOutStream;
    private Context mContext;
    private DspCommandManager commandManager = new DspCommandManager();
    /**
     * Until this is true, execute() starts no drain thread, so queued commands wait for the
     * handshake.
     */
    public boolean handShake;
    /**
     * Volatile because the drain thread, the timeout runnable and callers on other threads all
     * read and write it.
     */
    public volatile boolean needWait = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, and
     * the timeout runnable runs there.
     */
    private Handler mHandler = new Handler();
    public static final byte TYPE_HAND_SHAKE = 0;
    public static final byte TYPE_INIT_PROFILES = 1;
    public static final byte TYPE_GET_POSITIONS = 2;
    public static final byte TYPE_READ_PROFILES = 3;
    public static final byte TYPE_NORMAL_COMMEND = 4;
    public static final byte TYPE_FILE_COMMEND = 5;
    public static final byte TYPE_SWITCH_SOURCE = 6;
    public static final byte TYPE_SAVE_SCENE = 7;
    public static final byte TYPE_OPEN_SCENE = 8;
    public static final byte TYPE_SAVE_SCENE_OTHER = 9;
    public static final byte TYPE_GAIN_CMD = 10;
    public static final byte TYPE_HP_CMD = 11;
    public static final byte TYPE_LP_CMD = 12;
    public static final byte TYPE_GET_PASSWORD = 18;
    public static final byte TYPE_CLEAR_PASSWORD = 20;
    public static final byte TYPE_CHANGE_PASSWORD = 21;
    public static final byte TYPE_Switch_Scene = 24;
    public static final byte TYPE_READ_SOURCE = 17;
    public static final byte TYPE_SET_PASSWORD = 19;
    /**
     * Type of the command currently awaiting a reply; the timeout uses it to choose which
     * broadcast to send.
     */
    public volatile int type;
    private byte ACK = (byte) 0xEE;

    private SendManager() {
    }

    public static SendManager get() {
        return sendManager;
    }


    /**
     * Resets all connection state and drops any commands left from a previous connection.
     */
    public void connect(OutputStream outStream, Context context) {
        mOutStream = outStream;
        sendValues.clear();
        mContext = context;
        handShake = false;
        needWait = false;
        if (commandManager == null) {
            commandManager = new DspCommandManager();
        }
    }

    public void disconnect() {
        mOutStream = null;
        handShake = false;
        needWait = false;
        sendValues.clear();
    }

    public void handShakeDevice() {
        if (mOutStream != null) {
            // The handshake is written directly rather than queued, because execute() refuses to
            // drain before handShake is true.
            byte[] handShakeCommand = commandManager.genHandShakeCommand();
            try {
                LogUtil.d(TAG, "握手:" + AppUtils.getHexString(handShakeCommand));
                needWait = true;
                type = TYPE_HAND_SHAKE;
                // The timeout is armed before the write, so if the write throws, needWait stays
                // true and the timeout later broadcasts a sync exception.
                mHandler.postDelayed(waitTimeRunnable, Common.DEFAULT_READ_TIME_OUT);
                mOutStream.write(handShakeCommand);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化设备数据
     */
    public void initCommand() {
        byte[] values = commandManager.getReadSourceCmd();
        // TYPE_INIT_PROFILES has no case in the timeout switch, so on timeout the wait is cleared
        // without any broadcast.
        sendNeedReturn(values, TYPE_INIT_PROFILES);
        LogUtil.d(TAG, "初始化设备数据:" + AppUtils.getHexString(values));
    }

    public void handShakeComplete() {
        handShake = true;
        LogUtil.d(TAG, "握手完成");
        //执行消息
        sendComplete();
        // sendComplete() already calls execute(), so a second drain thread may start here; it
        // blocks on the queue's monitor until the first has finished.
        execute();
    }

    public synchronized void sendComplete() {
        needWait = false;
        LogUtil.d(TAG, "读取数据结束:type=" + type);
        // Cancels the pending timeout so it cannot fire for a reply that has already arrived.
        mHandler.removeCallbacks(waitTimeRunnable);
        execute();
    }

    /* 读取当前的配置文件 */
    public void readCurrentProfiles() {
        final byte[] values = commandManager.getReadCurrentProfilesCmd();
        LogUtil.d(TAG, "readCurrentProfiles:" + AppUtils.getHexString(values));
        // The trailer is attached by hand and queued through sendValue, and the drain thread still
        // treats it as needing a reply.
        byte[] readProfile = addNeedWait(values, TYPE_READ_PROFILES);
        AppUtils.initCmdBuff();
        sendValue(readProfile);
    }

    /**
     * @param values
     * @param type
     * @return byte[]    返回类型
     * @Description: 添加返回等待
     */
    private synchronized byte[] addNeedWait(byte[] values, byte type) {
        // For example values {0x01, 0x02} with type 3 become {0x01, 0x02, 0xEE, 0xEE, 0x03}.
        byte[] toSend = ByteUtils.appendByteArray(values, ACK);
        toSend = ByteUtils.appendByteArray(toSend, ACK);
        toSend = ByteUtils.appendByteArray(toSend, type);
        return toSend;
    }

    /**
     * @param values
     * @return void    返回类型
     * @Description: 发送消息
     */
    public synchronized void sendValue(byte[] values) {
        if (mOutStream != null) {
            try {
                // put blocks the caller while the queue already holds 1024 entries, and this
                // happens while holding this object's lock.
                sendValues.put(values);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            execute();
        }
    }

    public synchronized void sendNeedReturn(byte[] values, byte type) {
        // Null commands and sends while disconnected are silently dropped.
        if (mOutStream != null && values != null) {
            byte[] toSend = addNeedWait(values, type);
            try {
                sendValues.put(toSend);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            execute();
        }
    }

    /**
     * 执行发送消息
     */
    private synchronized void execute() {
        // A drain thread starts only while connected, after the handshake, and with no reply
        // pending.
        if (mOutStream != null && handShake && !needWait) {
            Thread sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // One drain thread writes at a time, so messages go out in order.
                    synchronized (sendValues) {
                        try {
                            while (sendValues.isEmpty() == false) {
                                // Once a reply-expecting command has gone out, draining stops; the
                                // rest stay queued until sendComplete() or the timeout calls
                                // execute().
                                if (needWait) {
                                    return;
                                }
                                byte[] sendMessage = (byte[]) sendValues.take();
                                int length = 0;
                                if (sendMessage != null) {
                                    length = sendMessage.length;
                                    // The second- and third-to-last bytes being ACK marks a
                                    // trailer, and the last byte is the type; {0x01, 0x02, 0xEE,
                                    // 0xEE, 0x03} is sent as {0x01, 0x02} with type 3 awaited.
                                    if (sendMessage[length - 2] == ACK && sendMessage[length - 3] == ACK) {
                                        type = sendMessage[length - 1];
                                        sendMessage = ByteUtils.copyOfRange(sendMessage, 0, length - 3);
                                        needWait = true;
                                        // Profile reads and scene opens get the sync timeout, and
                                        // every other reply-expecting type gets the read timeout.
                                        if (type == TYPE_READ_PROFILES || type == TYPE_OPEN_SCENE) {
                                            mHandler.postDelayed(waitTimeRunnable, Common.DEFAULT_SYNC_TIME_OUT);
                                        } else {
                                            mHandler.postDelayed(waitTimeRunnable, Common.DEFAULT_READ_TIME_OUT);
                                        }
                                    }
                                    LogUtil.d(TAG, "发送数据:" + "type=" + type + ",length=" + sendMessage.length + "," + AppUtils.getHexString(sendMessage));
                                    mOutStream.write(sendMessage);
                                    // Leaves a 20 ms gap between consecutive writes to the stream.
                                    Thread.sleep(20);
                                }
                            }

                        } catch (Exception e) {
                            LogUtil.e(TAG, "发送失败:" + e);
                            // After a failure the loop is abandoned, and execute() starts a fresh
                            // drain thread if sending is still allowed.
                            execute();
                        }
                    }
                }
            });
            sendThread.start();
        }
    }

    /**
     * Runs on the Handler's thread and acts only if a reply is still awaited. It broadcasts an
     * error matching the awaited type; types without a case, such as gain or normal commands, are
     * silently given up. It then clears the wait and resumes draining.
     */
    private Runnable waitTimeRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "6s时间到:" + needWait);
            if (needWait) {
                switch (type) {
                    case TYPE_HAND_SHAKE:
                        broadcastUpdate(Common.ACTION_SYNC_EXCEPTION);
                        break;
                    case TYPE_READ_PROFILES:
                    case TYPE_READ_SOURCE:
                        broadcastUpdate(Common.ACTION_SYNC_EXCEPTION);
                        break;
                    case TYPE_FILE_COMMEND:
                    case TYPE_SAVE_SCENE:
                    case TYPE_SAVE_SCENE_OTHER:
                        broadcastUpdate(Common.ACTION_SAVE_SCENE_EXCEPTION);
                        break;
                    case TYPE_OPEN_SCENE:
                        broadcastUpdate(Common.ACTION_OPEN_SCENE_EXCEPTION);
                        break;
                }
                needWait = false;
                execute();
            }

        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        // Relies on mContext having been set by connect().
        mContext.sendBroadcast(intent);
    }

}
