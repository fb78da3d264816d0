/*
 * Holds one device's settings and identity as a Serializable object, so activities can pass it
 * between them as an intent extra under EXTRA_KEY. The LED patterns are kept as hex strings, and
 * the getters that convert them give binary strings padded to at least five digits. setSysInfo
 * splits a comma-separated info line into version, build and serial fields. Most other members
 * only get and set fields.
 */
package com.lanlerex.motobrake;

import android.util.Log;

import java.io.Serializable;
import java.math.BigInteger;

public class MBDeviceState implements Serializable {
	private static final String TAG = ConfigurationActivity.class.getSimpleName();
	private boolean initialized = false;
	private String deviceName;
	private String deviceAddress;
	private String sysInfo = "";
	private String senLevel = "medium";
	private boolean tail = false;
	private boolean strobe = false;
	private boolean bt = true;
	private int outBright = 1;
	private int brkFlash = 0;
	private String accPatt = "0000";
	/**
	 * A hex string; "00" converts to binary "00000", so every brake group starts off.
	 */
	private String brkPatt = "00";
	private String tlPatt = "00";
	private String serialNumber = "Serial Number: Unknown";
	private String buildDate = "Build on: Unknown";
	private String swVersion = "Software Version: Unknown";
	/**
	 * Intent extra key used by both sender and receiver of this object.
	 */
	public static final String EXTRA_KEY = "com.lanlerex.motobrake.MBDeviceState";
	
	public boolean isInitialized() {
		return initialized;
	}
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	public String getSysInfo() {
		return sysInfo;
	}
	public void setSysInfo(String sysInfo) {
		this.sysInfo = sysInfo;
		// Any exception during parsing is caught, so a malformed line leaves earlier or default
		// field values in place instead of failing the caller.
		try {
			// Comma separated: software version, build date, serial number
			String[] sysInfoStrings = sysInfo.split(",");
			if(sysInfoStrings.length > 0) {
				// The version is the second token of the first field, and is taken only when the
				// field has exactly two space-separated tokens. For example "v 1.0, build: x, sn
				// 42" gives version "1.0", build "x" and serial "42".
				String[] subStrings = sysInfoStrings[0].trim().split(" ");
				if(subStrings.length == 2) {
					swVersion = subStrings[1].trim();
				}
			}
			if(sysInfoStrings.length > 1) {
				// The second field is split on a colon rather than a space, so its value may
				// contain spaces.
				String[] subStrings = sysInfoStrings[1].trim().split(":");
				if(subStrings.length == 2) {
					buildDate = subStrings[1].trim();
				}
			}
			Log.d(TAG, sysInfoStrings[2]);
			if(sysInfoStrings.length > 2) {
				String[] subStrings = sysInfoStrings[2].trim().split(" ");
				if(subStrings.length == 2) {
					serialNumber = subStrings[1].trim();
				}
			}
		}
		catch(Exception e) {
			if(swVersion == null) swVersion = "Unkonwn";
			if(buildDate == null) buildDate = "Unkonwn";
			if(swVersion == null) serialNumber = "Unkonwn";
		}
	}
	
	public String getAccPattAsBinaryString() {
		return convertToBinaryString(accPatt);
	}
	
	public String getTailPattAsBinaryString() {
		return convertToBinaryString(tlPatt);
	}
	
	public String getBrkPattAsBinaryString() {
		return convertToBinaryString(brkPatt);
	}
	
	/**
	 * Throws NumberFormatException if str is not valid hex, for example if it is empty.
	 */
	private String convertToBinaryString(String str) {
		// The pattern is stored as a hex string
		BigInteger big16 = new BigInteger(str, 16);
	    String out = big16.toString(2);
	    // Now left pad to five characters with zeros
	    out = String.format("%5s", out).replace(" ", "0");
		return out;
	}
	
	public String getSenLevel() {
		return senLevel;
	}
	public void setSenLevel(String senLevel) {
		this.senLevel = senLevel;
	}
	public boolean isTail() {
		return tail;
	}
	public void setTail(boolean tail) {
		this.tail = tail;
	}
	public boolean isStrobe() {
		return strobe;
	}
	public void setStrobe(boolean strobe) {
		this.strobe = strobe;
	}
	public boolean isBt() {
		return bt;
	}
	public void setBt(boolean bt) {
		this.bt = bt;
	}
	public int getOutBright() {
		return outBright;
	}
	public void setOutBright(int outBright) {
		this.outBright = outBright;
	}
	public int getBrkFlash() {
		return brkFlash;
	}
	public void setBrkFlash(int brkFlash) {
		this.brkFlash = brkFlash;
	}
	public String getAccPatt() {
		return accPatt;
	}
	public void setAccPatt(String accPatt) {
		this.accPatt = accPatt;
	}
	public String getBrkPatt() {
		return brkPatt;
	}
	public void setBrkPatt(String brkPatt) {
		this.brkPatt = brkPatt;
	}
	public String getTlPatt() {
		return tlPatt;
	}
	public void setTlPatt(String tlPatt) {
		this.tlPatt = tlPatt;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public String getBuildDate() {
		return buildDate;
	}
	public String getSwVersion() {
		return swVersion;
	}
	public String getDeviceName() {
		// A missing name reads as "Unknown", but a missing address is returned as null.
		return deviceName == null ? "Unknown" : deviceName;
	}
	public String getDeviceAddress() {
		return deviceAddress;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}
}
