package com.cyvotra.zapco.utils;

/**
 * Shared protocol, intent and timing constants. Senders and receivers must agree on every value
 * here.
 */
public class Common {

	// ACTIVITY
	public static final int CURR_ACTIVITY_MAIN = 1;
	public static final int CURR_ACTIVITY_ADVANCED_SETUP = 2;

	// DSP base name prefix
	public static final String DSP_BASE_NAME1 = "BT880";
	public static final String DSP_BASE_NAME2 = "zapco dsp music BT";
	/**
	 * Differs from DSP_BASE_NAME2 only in the case of the first letter.
	 */
	public static final String DSP_BASE_NAME3 = "Zapco dsp music BT";
	public static final String DSP_BASE_NAME4 = "GS";
	public static final String DSP_BASE_NAME5 = "Venom";

	// DSP devices pin password
	public static final String PIN_PWD = "000000";
	// DSP devices authentication password
	public static final String AUTH_PASSWORD = "88888888";

	// DSP protocol NACK/ACK byte
	public static final byte NACK = 0;
	/**
	 * As an unsigned byte this is 0xFF.
	 */
	public static final byte ACK = -1;

	// Bluetooth serial port profile UUID
	public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

	// broadcast receiver extra data message key
	public static final String EXTRA_DATA_PACKET = "data";
	/**
	 * Sender and receiver must use these exact keys, or the extra is simply missing without any
	 * error.
	 */
	public static final String EXTRA_DATA_ORDER_TYPE = "orderType";

	// handler message ID
	public static final int MESSAGE_CONNECT_SUCCEED = 0x7;
	/**
	 * Handler message IDs must stay distinct so a handler can switch on them.
	 */
	public static final int MESSAGE_DISCONNECTED = 0x8;
	public static final int MESSAGE_RECEIVE = 0xa;
	public static final int MESSAGE_EXCEPTION_RECEIVE = 0xb;
	public static final int MESSAGE_CONNECT_TIME_OUT = 0xc;

	// activity request code
	public static final int REQUEST_CODE_SETTINGS = 0x14;
	/**
	 * Request codes must differ so the result callback can tell which request returned.
	 */
	public static final int REQUEST_ENABLE_BLUETOOTH = 0x15;
	public static final int REQUEST_PERMISSION_ACCESS_LOCATION = 0x16;

	// delay before selecting the whole text on touch
	public static final long ON_TOUCH_SELECT_ALL_DELAY = 200;

	// delay between channel commands
	public static final long SEND_CH_CMD_DELAY = 150;
	// device search timeout
	public static final long SEARCH_DEVICE_TIME_OUT = 50000;
	// send/get data timeouts
	public static final long DEFAULT_READ_TIME_OUT = 6000;
	public static final long DEFAULT_SYNC_TIME_OUT = 15000;

	// broadcast actions
	public static final String ACTION_RECEIVE_EXCEPTION = "com.cyvotra.zapco.action.RECEIVER_EXCEPTION";
	public static final String ACTION_RECEIVE_DATA = "com.cyvotra.zapco.action.RECEIVER_DATA";
	public static final String ACTION_SYNC_EXCEPTION = "com.cyvotra.zapco.action.SYNC_EXCEPTION";
	public static final String ACTION_PROFILE_UPDATE = "com.cyvotra.zapco.action.PROFILE_UPDATE";
	public static final String ACTION_OPEN_SCENE_EXCEPTION = "com.cyvotra.zapco.action.OPEN_SCENE_EXCEPTION";
	public static final String ACTION_SAVE_SCENE_EXCEPTION = "com.cyvotra.zapco.action.SAVE_SCENE_EXCEPTION";
}
