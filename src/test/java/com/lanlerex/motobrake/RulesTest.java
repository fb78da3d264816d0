/*
 * Checks the parsing and branches that the flows in JobsTest rest on: reply lines fed in as data
 * broadcasts, MBDeviceState on its own, pattern round trips, a scan result without an address and
 * the connect timeout. The host starts with the radio on, so every test has the unit in range.
 */
package com.lanlerex.motobrake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;
import host.LightUnit;

/** The rules and branches that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Segment id stems; a button id is the stem plus "Button" plus a row number, which only the
	 * acceleration screen has, so the other screens use an empty row.
	 */
	private static final String[] SEGMENTS = {"topLeft", "topCenter", "topRight", "outerLeft",
			"innerLeft", "center", "innerRight", "outerRight", "bottomLeft", "bottomCenter",
			"bottomRight"};

	private final AndroidHost host = new AndroidHost().radioOn();

	/**
	 * Sends the text as the service would broadcast a notification, then settles so the receivers
	 * run.
	 */
	private void receive(String data) {
		host.app.sendBroadcast(new Intent("com.lanlerex.motobrake.ACTION_BLE_DATA_RECEIVED")
				.putExtra("BLE_SERVICE_DATA", data));
		host.settle();
	}

	@Test
	public void replyLinesArePairedWithTheQueriesWhateverTheirChunks() {
		// Back from the scan screen leaves the configuration screen with no link, and the
		// MLDP-discovered broadcast is then sent by hand.
		host.start().back();
		host.app.sendBroadcast(new Intent("com.lanlerex.motobrake.ACTION_MLDP_DISCOVERED"));
		host.settle();
		// a line split across notifications, several lines in one, and pattern replies of one
		// and three tokens, which leave the brake and acceleration patterns as they were
		receive("low\r\n1");
		// Joined and split into lines, the replies answer the queries in order: low (senLevel), 1F
		// (outBright, 31), 2 (brkFlash), on (strobe), off (tail), "0 1f" (tlSet), "11" (brkSet,
		// one token) and "0 7fff 1" (accSet, three tokens).
		receive("F\r\n2\r\non\r\noff\r\n0 1f\r\n11\r\n0 7fff 1\r\n");
		assertTrue(host.screen().contains("[ ] Tail (disabled)"));
		receive("Ver 3.0, Bui");
		// The sysinfo reply is split mid-word across two notifications and only counts once its
		// line ends.
		receive("lt: today, SN 7\r\n");
		assertTrue(host.screen().contains("[ ] Tail\n<2>\n<Low>\n[x] Strobe\nBrightness: 31/100\n"
				+ "Built On: today\nSoftware Version: 3.0\nSerial Number: 7\n"));
		// Only the two-token tlSet reply sets a pattern, so no tail segment is dark, while the
		// brake and acceleration screens stay all dark.
		host.menu("Tail Pattern");
		assertFalse(host.screen().contains(":dark"));
		host.up();
		host.menu("Brake Pattern");
		assertFalse(host.screen().contains(":lit"));
		host.up();
		host.menu("Acceleration Pattern");
		assertFalse(host.screen().contains(":lit"));
	}

	@Test
	public void sysInfoFieldsThatDoNotMatchKeepTheirValuesAndPatternsPadToFiveBits() {
		MBDeviceState state = new MBDeviceState();
		// Each sysinfo field updates only when its marker and value match, so the second call
		// keeps version 1.2, takes X as the build date and, with SN bare, leaves the serial at its
		// default.
		state.setSysInfo("Ver 1.2");
		assertEquals("1.2", state.getSwVersion());
		assertEquals("Build on: Unknown", state.getBuildDate());
		state.setSysInfo("Version one two, Built: X, SN");
		assertEquals("1.2", state.getSwVersion());
		assertEquals("X", state.getBuildDate());
		assertEquals("Serial Number: Unknown", state.getSerialNumber());

		// Patterns print as binary padded to five digits, so hex 3 gives 00011, while 7fff needs
		// fifteen digits and gets no padding.
		state.setTlPatt("3");
		assertEquals("00011", state.getTailPattAsBinaryString());
		state.setBrkPatt("0");
		assertEquals("00000", state.getBrkPattAsBinaryString());
		state.setAccPatt("7fff");
		assertEquals("111111111111111", state.getAccPattAsBinaryString());
	}

	@Test
	public void patternScreensSaveWhatTheyShowAndToggleWholeGroups() {
		// The unit's stored patterns are set before start so the start-up queries load them.
		host.unit.patterns.get("tl")[0] = "a";
		host.unit.patterns.get("brk")[0] = "13";
		host.unit.patterns.get("acc")[0] = "5a5b";
		host.start().tap(LightUnit.NAME);
		// tapping every segment toggles the outer columns and the centre an odd number of times
		assertPatternRoundTrip("Tail Pattern", "tl", "a", "13", "");
		assertPatternRoundTrip("Brake Pattern", "brk", "13", "a", "");
		// Example: tail a (01010) becomes 13 (10011), the same flip that turns brake 13 back into
		// a; the acceleration screen taps all three rows.
		assertPatternRoundTrip("Acceleration Pattern", "acc", "5a5b", "3d62", "1", "2", "3");
	}

	private void assertPatternRoundTrip(String screen, String kind, String shown, String toggled,
			String... rows) {
		host.menu(screen);
		host.tap("Save");
		assertEquals(shown, host.unit.patterns.get(kind)[0]);
		for (String row : rows) {
			for (String segment : SEGMENTS) {
				host.tap(segment + "Button" + row);
			}
		}
		host.tap("Save");
		assertEquals(toggled, host.unit.patterns.get(kind)[0]);
		host.up();
	}

	@Test
	public void scanResultWithoutAnAddressLeavesTheAppDisconnected() {
		host.start();
		Activity scan = host.front();
		// A RESULT_OK with no address extra must leave the configuration screen unconnected, with
		// no dialog and Connect offered.
		scan.setResult(Activity.RESULT_OK, new Intent());
		scan.finish();
		host.settle();
		assertTrue(host.front() instanceof ConfigurationActivity);
		assertFalse(host.unit.isConnected());
		assertNull(host.dialog());
		assertTrue(host.screen().contains("menu: Scan | Connect | Help"));
	}

	@Test
	public void connectTimesOutOnlyWhenTheUnitDoesNotAnswer() {
		// A unit that answers leaves no dialog even after six seconds; with the unit off, the
		// Failed to Connect dialog is absent at 4.9 s and shown by 5.1 s, so the timeout falls
		// between them.
		host.start().tap(LightUnit.NAME);
		host.waitSeconds(6);
		assertNull(host.dialog());

		host.menu("Disconnect");
		host.unit.power(false);
		host.tap(LightUnit.NAME);
		host.waitSeconds(4.9);
		assertNull(host.dialog());
		host.waitSeconds(0.2);
		assertTrue(host.screen().contains("-- dialog --\nFailed to Connect"));
		host.tap("Scan");
		assertTrue(host.front() instanceof BluetoothScanActivity);
	}
}
