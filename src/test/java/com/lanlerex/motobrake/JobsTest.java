package com.lanlerex.motobrake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;
import host.LightUnit;

/** One short test a job of ../shared/JOBS.md, run as a person would from the start. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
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
		assertTrue(host.screen().contains("* " + LightUnit.NAME + " " + LightUnit.ADDRESS));
	}

	@Test
	public void withTheRadioOffItAsksForItAndThenScans() {
		host.start();
		assertTrue(host.adapter.isEnabled());
		assertTrue(host.front() instanceof BluetoothScanActivity);
	}

	@Test
	public void scanSaysWhenNoneIsFoundAndRescansFromItsMenu() {
		shadowOf(host.adapter).setEnabled(true);
		host.start();
		assertFalse(host.screen().contains("No devices found"));
		host.waitSeconds(11);
		assertTrue(host.screen().contains("No devices found"));
		host.radioOn().menu("Scan");
		assertTrue(host.screen().contains("* " + LightUnit.NAME));
	}

	@Test
	public void choosingTheUnitConnectsAndSendsTheNineQueries() {
		connected();
		assertTrue(host.front() instanceof ConfigurationActivity);
		assertTrue(host.unit.isConnected());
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
		assertEquals(Arrays.asList("tail off", "strobe on", "brkFlash 3", "senLevel high",
				"outBright 80"), host.unit.received.subList(9, 14));
	}

	@Test
	public void tailPatternShowsSavesAndHandsBack() {
		connected().menu("Tail Pattern");
		assertTrue(host.front() instanceof TailActivity);
		// the unit's "15": centre, centre column and right column lit
		assertTrue(host.screen().contains("[topLeftButton:dark] [topCenterButton:lit] [topRightButton:lit]"));
		host.tap("bottomLeftButton");
		host.tap("Save");
		assertEquals("1d", host.unit.patterns.get("tl")[0]);
		assertEquals(Arrays.asList("ldTailP 0 1d", "tlSet 0"), host.unit.received.subList(9, 11));
		host.up();
		host.menu("Tail Pattern");
		assertTrue(host.screen().contains("[outerLeftButton:lit] [innerLeftButton:dark]"));
	}

	@Test
	public void brakePatternShowsSavesAndHandsBack() {
		connected().menu("Brake Pattern");
		assertTrue(host.front() instanceof BrakeActivity);
		assertFalse(host.screen().contains(":dark"));
		host.tap("innerRightButton");
		host.tap("Save");
		assertEquals("1d", host.unit.patterns.get("brk")[0]);
		assertEquals(Arrays.asList("ldBrkP 0 1d", "brkSet 0"), host.unit.received.subList(9, 11));
		host.up();
		host.menu("Brake Pattern");
		assertTrue(host.screen().contains("[innerLeftButton:dark] [centerButton:lit] [innerRightButton:dark]"));
	}

	@Test
	public void accelerationPatternShowsThreeRowsSavesAndHandsBack() {
		connected().menu("Acceleration Pattern");
		assertTrue(host.front() instanceof AccActivity);
		// the unit's "4210": the right column of each row
		assertTrue(host.screen().contains("[outerRightButton1:lit]"));
		assertTrue(host.screen().contains("[outerRightButton3:lit]"));
		host.tap("centerButton1");
		host.tap("Save");
		assertEquals("4610", host.unit.patterns.get("acc")[0]);
		assertEquals(Arrays.asList("ldAccP 0 4610", "accSet 0"), host.unit.received.subList(9, 11));
		host.up();
		host.menu("Acceleration Pattern");
		assertTrue(host.screen().contains("[centerButton1:lit]"));
	}

	@Test
	public void terminalSendsALineShowsTheReplyClearsAndSwitchesDebugOffOnUp() {
		connected().menu("Terminal");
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
		connected().unit.power(false);
		host.settle();
		assertTrue(host.screen().contains("-- dialog --\nConnection Lost"));
		host.tap("Scan");
		assertTrue(host.front() instanceof BluetoothScanActivity);

		host.unit.power(true);
		host.tap(LightUnit.NAME);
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
		host.menu("Exit");
		host.tap("Cancel");
		assertTrue(host.unit.isConnected());
		host.menu("Exit");
		host.tap("Exit");
		assertNull(host.front());
		assertFalse(host.unit.isConnected());
	}
}
