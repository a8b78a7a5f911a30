/*
 * Keeps the app's view of the connected DSP device: the connection flag, the device number, and
 * the hardware password and phone number decoded from the device's reply. setPasswordInfo(byte[])
 * acts only while connected, so setDeviceConnected(true) must come first. Disconnecting resets the
 * device number and the password fields.
 */
package com.cyvotra.zapco.entity;

import com.cyvotra.zapco.dsp.DSPConstants;
import com.cyvotra.zapco.utils.ByteUtils;
import com.cyvotra.zapco.utils.LogUtil;

public class AppInfo {

	public static final String DEFAULT_PASSWORD = "000000";
	public static final String DEFAULT_PHONE = "00000000000";

	public String hardwarePassword;// EE PR10密码
	public String hardwarePhone;// ExtEe PR10手机号码

	private boolean deviceConnected = false;
	private int connectedDeviceNo = DSPConstants.DEVICE_NO_GS6822;


	public boolean chMuteTip = true;
	/**是否存在无密码，只能即读不可写的状态=true*/
	public boolean noPasswordAfterConnect = true;

	/**是否已经获取设备当前的密码和手机号码=true*/
	public boolean hasGotPassword = false;

	/**是否已经验证通过硬件密码*/
	public boolean isAuthorised = false;

	public AppInfo() {
		initDevicePasswordInfo();
	}

	/**
	 * Sets noPasswordAfterConnect back to true, but hasGotPassword and isAuthorised keep their
	 * values.
	 */
	public void initDevicePasswordInfo() {
		hardwarePassword = DEFAULT_PASSWORD;
		hardwarePhone = DEFAULT_PHONE;
		noPasswordAfterConnect = true;
	}

	/**
	 * Null input and any length other than 13 are ignored. hasGotPassword is set even when the
	 * device reports DEFAULT_PASSWORD; in that case the fields are reset instead of stored.
	 */
	public void setPasswordInfo(byte[] bs) {
		if (deviceConnected == false)
			return;

		if (bs != null) {
			if (bs.length == 13) {
				hasGotPassword = true;
				String password = getPasswordFromByteArray(ByteUtils.copyOfRange(bs, 3, 6));
				String phone = getPhoneFromByteArray(ByteUtils.copyOfRange(bs, 6, 12));
				if (DEFAULT_PASSWORD.equals(password)) {
					initDevicePasswordInfo();
				} else {
					noPasswordAfterConnect = false;
					hardwarePassword = password;
					hardwarePhone = phone;
				}
				LogUtil.e("AppInfo", "hardwarePassword=******,hardwarePhone=" + phone);
			}
		}
	}

	/**
	 * Skips the deviceConnected check that the byte overload makes.
	 */
	public void setPasswordInfo(String password, String phone) {
		noPasswordAfterConnect = false;

		hasGotPassword = true;
		hardwarePassword = password;
		hardwarePhone = phone;
	}

	/**
	 * Appends each byte's high nibble, then its low nibble, as decimal numbers: bytes 0x12 0x34
	 * 0x56 give "123456".
	 */
	public String getPasswordFromByteArray(byte[] arr) {
		String pass = "";
		for (byte b : arr) {
			pass += ((b & 0xf0) >> 4);
			pass += ((b & 0xf));
		}
		return pass;
	}

	/**
	 * Decodes like the password, except that a nibble equal to 10 is skipped: bytes 0x13 0x8A give
	 * "138".
	 */
	public String getPhoneFromByteArray(byte[] arr) {
		String phone = "";
		for (int i = 0; i < arr.length; i++) {
			int high = (arr[i] & 0xf0) >> 4;
			int low = (arr[i] & 0xf);

			if (high != 10)
				phone += high;

			if (low != 10)
				phone += low;
		}
		return phone;
	}

	public boolean isDeviceConnected() {
		return deviceConnected;
	}

	/**
	 * Disconnecting leaves hasGotPassword and isAuthorised unchanged.
	 */
	public void setDeviceConnected(boolean deviceConnected) {
		this.deviceConnected = deviceConnected;
		if (!deviceConnected) {
			connectedDeviceNo = DSPConstants.DEVICE_NO_GS6822;
			initDevicePasswordInfo();
		}
	}
	public int getConnectedDeviceNo() {
		return connectedDeviceNo;
	}

	public void setConnectedDeviceNo(int connectedDeviceNo) {
		this.connectedDeviceNo = connectedDeviceNo;
	}

	public boolean isSixChannelDevice() {
		LogUtil.d("AppInfo", "connectedDeviceNo=" + connectedDeviceNo);
		return false;
	}
}
