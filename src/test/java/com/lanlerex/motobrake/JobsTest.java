/*
 * Drives the whole app through AndroidHost as a person would and checks what the screens show and
 * what the LightUnit received and kept. connected() turns the radio on, starts the app and taps
 * the unit in the scan list, so those tests begin on the configuration screen with the nine
 * start-up queries already in host.unit.received; list indexes such as subList(9, 14) count from
 * after them. JUnit makes a new instance, and so a new host, for each test.
 */
package com.lanlerex.motobrake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;
import host.LightUnit;

/** One short test a job of ../shared/JOBS.md, run as a person would from the start. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * The configuration screen's text for the unit's default settings as AndroidHost.screen
	 * renders it: check boxes as [x] or [ ], spinner choices in angle brackets and the seek bar as
	 * value/max.
	 */
	private static final String SETTINGS = "[x] Tail\n<1>\n<Medium>\n[ ] Strobe\nBrightness: 42/100\n"
			+ "Built On: 2015-06-12\nSoftware Version: 2.4\nSerial Number: MB00417\n";

	private AndroidHost host = new AndroidHost();

	private AndroidHost connected() {
		host.radioOn().start().tap(LightUnit.NAME);
		return host;
	}

	@Test
	public void startOpensTheScanScreenListingTheUnit() {
		host.radioOn().start();
		assertTrue(host.front() instanceof BluetoothScanActivity);
		// The scan list renders each row as "* " followed by the device name and address.
		assertTrue(host.screen().contains("* " + LightUnit.NAME + " " + LightUnit.ADDRESS));
	}

	@Test
	public void withTheRadioOffItAsksForItAndThenScans() {
		// With no radioOn the app meets the enable-Bluetooth request, which the host grants by
		// switching the radio on and putting the unit in range.
		host.start();
		assertTrue(host.adapter.isEnabled());
		assertTrue(host.front() instanceof BluetoothScanActivity);
	}

	@Test
	public void scanSaysWhenNoneIsFoundAndRescansFromItsMenu() {
		// The radio goes on through the shadow rather than radioOn, so no LightUnit exists yet and
		// the first scan finds nothing.
		shadowOf(host.adapter).setEnabled(true);
		host.start();
		assertFalse(host.screen().contains("No devices found"));
		// Eleven seconds outlasts the ten-second scan period, so stopScan has run and set the
		// empty text.
		host.waitSeconds(11);
		assertTrue(host.screen().contains("No devices found"));
		// radioOn now puts the unit in range, and the menu's Scan stops and restarts the scan,
		// which finds it.
		host.radioOn().menu("Scan");
		assertTrue(host.screen().contains("* " + LightUnit.NAME));
	}

	@Test
	public void choosingTheUnitConnectsAndSendsTheNineQueries() {
		connected();
		assertTrue(host.front() instanceof ConfigurationActivity);
		assertTrue(host.unit.isConnected());
		// The start-up queries go out in this fixed order, with sysinfo last.
		assertEquals(Arrays.asList("senLevel", "outBright", "brkFlash", "strobe", "tail", "tlSet",
				"brkSet", "accSet", "sysinfo"), host.unit.received);
	}

	@Test
	public void theUnitsSettingsFillTheMainScreen() {
		assertEquals("== Moto Brake ==\n" + SETTINGS + "menu: Scan | Disconnect | Tail Pattern | "
				+ "Brake Pattern | Acceleration Pattern | Terminal | Help | About | Exit\n",
				connected().screen());
	}

	@Test
	public void strobeShowsTheUnitsValue() {
		// The unit's values are set before start so the start-up queries read them.
		host.radioOn();
		host.unit.strobe = true;
		host.unit.tail = false;
		host.start().tap(LightUnit.NAME);
		assertTrue(host.screen().contains("[ ] Tail\n<1>\n<Medium>\n[x] Strobe\n"));
	}

	@Test
	public void eachSettingIsSentAndKeptByTheUnit() {
		connected().tap("Tail");
		host.tap("Strobe");
		host.pick("3");
		host.pick("High");
		host.slide(80);
		assertFalse(host.unit.tail);
		assertTrue(host.unit.strobe);
		assertEquals(3, host.unit.brkFlash);
		assertEquals("high", host.unit.senLevel);
		assertEquals(80, host.unit.outBright);
		// Entries 9 to 13 follow the nine start-up queries; each change goes out as one command,
		// in the order the changes were made.
		assertEquals(Arrays.asList("tail off", "strobe on", "brkFlash 3", "senLevel high",
				"outBright 80"), host.unit.received.subList(9, 14));
	}

	/**
	 * Opens a pattern screen, toggles one segment and saves; the unit must then hold the saved hex
	 * and have received the load command followed by the select command. Going up and reopening
	 * must show the saved pattern, and after the service connection is cut, Save must send nothing
	 * (received stays at 11) and leave the screen open.
	 */
	private void assertPatternJob(String screen, Class<?> activity, String shown, String segment,
			String kind, String saved, String load, String select, String shownAgain) {
		connected().menu(screen);
		assertTrue(activity.isInstance(host.front()));
		assertTrue(host.screen().contains(shown));
		host.tap(segment);
		host.tap("Save");
		assertEquals(saved, host.unit.patterns.get(kind)[0]);
		assertEquals(Arrays.asList(load + " 0 " + saved, select + " 0"),
				host.unit.received.subList(9, 11));
		host.up();
		host.menu(screen);
		assertTrue(host.screen().contains(shownAgain));
		// Save once the service has gone sends nothing and keeps the screen open
		List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
		// onServiceDisconnected is called directly on the newest bound connection, without
		// unbinding it.
		bound.get(bound.size() - 1).onServiceDisconnected(null);
		host.tap("Save");
		assertEquals(11, host.unit.received.size());
		assertTrue(activity.isInstance(host.front()));
	}

	@Test
	public void tailPatternShowsSavesAndHandsBack() {
		// the unit's "15": centre, centre column and right column lit
		assertPatternJob("Tail Pattern", TailActivity.class,
				"[topLeftButton:dark] [topCenterButton:lit] [topRightButton:lit]", "bottomLeftButton",
				"tl", "1d", "ldTailP", "tlSet", "[outerLeftButton:lit] [innerLeftButton:dark]");
	}

	@Test
	public void brakePatternShowsSavesAndHandsBack() {
		// the unit's "1f": every segment lit
		assertPatternJob("Brake Pattern", BrakeActivity.class,
				"[innerLeftButton:lit] [centerButton:lit] [innerRightButton:lit]", "innerRightButton",
				"brk", "1d", "ldBrkP", "brkSet", "[innerLeftButton:dark] [centerButton:lit]");
	}

	@Test
	public void accelerationPatternShowsThreeRowsSavesAndHandsBack() {
		// the unit's "4210": the right column of each row
		assertPatternJob("Acceleration Pattern", AccActivity.class,
				"[bottomRightButton2:lit]\n[topLeftButton3:dark] [topCenterButton3:dark] [topRightButton3:lit]",
				"centerButton1", "acc", "4610", "ldAccP", "accSet", "[centerButton1:lit]");
	}

	@Test
	public void terminalSendsALineShowsTheReplyClearsAndSwitchesDebugOffOnUp() {
		connected().menu("Terminal");
		// The terminal screen heads its log with name - address and Connected; "strobe on" reaches
		// the unit as typed, and the unit's reply "on" appears under that line.
		assertTrue(host.screen().contains(LightUnit.NAME + " - " + LightUnit.ADDRESS + "\nConnected\n"));
		host.type("strobe on");
		host.tap("Send");
		assertTrue(host.unit.strobe);
		assertTrue(host.screen().contains("Connected\non"));
		host.tap("Clear");
		assertTrue(host.screen().contains("Connected\ntyped: ''"));
		host.up();
		assertTrue(host.front() instanceof ConfigurationActivity);
		assertEquals("dbg off", host.unit.received.get(host.unit.received.size() - 1));
	}

	@Test
	public void disconnectGoesToTheScanScreenAndConnectUsesTheLastAddress() {
		// After Disconnect the scan screen opens; back returns to the configuration screen, now
		// offering Connect, which reconnects to the last address without a scan.
		connected().menu("Disconnect");
		assertTrue(host.front() instanceof BluetoothScanActivity);
		assertFalse(host.unit.isConnected());
		host.back();
		assertTrue(host.screen().contains("menu: Scan | Connect | Help"));
		host.menu("Connect");
		assertTrue(host.unit.isConnected());
		assertTrue(host.screen().contains(SETTINGS));
	}

	@Test
	public void lostConnectionShowsTheDialogOnEveryScreenAndScansAgain() {
		// power(false) drops the link from the unit's side; settle lets the disconnect broadcast
		// reach the screen in front.
		connected().unit.power(false);
		host.settle();
		assertTrue(host.screen().contains("-- dialog --\nConnection Lost"));
		host.tap("Scan");
		assertTrue(host.front() instanceof BluetoothScanActivity);

		host.unit.power(true);
		host.tap(LightUnit.NAME);
		// The same check runs on each screen opened from the menu; after each one the unit is
		// powered up and chosen again, so the next screen starts connected.
		for (String screen : new String[] {"Tail Pattern", "Brake Pattern", "Acceleration Pattern",
				"Terminal"}) {
			host.menu(screen);
			host.unit.power(false);
			host.settle();
			assertTrue(screen, host.screen().contains("-- dialog --\nConnection Lost"));
			host.tap("Scan");
			assertTrue(screen, host.front() instanceof BluetoothScanActivity);
			host.unit.power(true);
			host.tap(LightUnit.NAME);
		}
	}

	@Test
	public void alwaysConnectRemembersTheUnitForTheNextStart() {
		// With Always connect checked, a restart reconnects straight away with no dialog; with the
		// unit off, the Connecting dialog shows instead, and Scan Instead opens the scan screen.
		host.radioOn().start().tap("Always connect");
		host.tap(LightUnit.NAME);
		host.restart();
		assertTrue(host.front() instanceof ConfigurationActivity);
		assertTrue(host.screen().contains(SETTINGS));
		assertNull(host.dialog());

		host.unit.power(false);
		host.restart();
		assertTrue(host.screen().contains("-- dialog --\nConnecting"));
		host.tap("Scan Instead");
		assertTrue(host.front() instanceof BluetoothScanActivity);
	}

	@Test
	public void helpAboutAndExitDialogs() {
		connected().menu("Help");
		assertTrue(host.screen().contains("-- dialog --\nHelp\nScan for the light unit"));
		host.tap("OK");
		host.menu("About");
		assertTrue(host.screen().contains("-- dialog --\nAbout\n"));
		host.tap("OK");
		// Cancel keeps the link, while Exit closes every screen and disconnects, which leaves
		// front() null.
		host.menu("Exit");
		host.tap("Cancel");
		assertTrue(host.unit.isConnected());
		host.menu("Exit");
		host.tap("Exit");
		assertNull(host.front());
		assertFalse(host.unit.isConnected());
	}
}
