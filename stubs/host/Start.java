package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on Robolectric, with the stand-in light unit in range, and prints the
 * screen in front. Each line read from standard input is one thing a person does there:
 * tap TEXT, menu TITLE, up, back, type TEXT, pick ENTRY, slide N, wait SECONDS, unit off, unit on,
 * restart.
 * Started with the argument radio-off, the Bluetooth radio starts off.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.setProperty("start.radio", args.length > 0 ? args[0] : "radio-on");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		AndroidHost host = new AndroidHost();
		if (!"radio-off".equals(System.getProperty("start.radio"))) {
			host.radioOn();
		}
		host.start();
		System.out.print(host.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in,
				StandardCharsets.UTF_8));
		String line;
		while (host.front() != null && (line = in.readLine()) != null) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			try {
				act(host, line.trim());
			} catch (RuntimeException e) {
				System.out.println("! " + e.getMessage());
			}
			System.out.print(host.screen());
		}
	}

	private static void act(AndroidHost host, String line) {
		String[] words = line.split("\\s+", 2);
		String arg = words.length > 1 ? words[1] : "";
		switch (words[0]) {
		case "tap": host.tap(arg); break;
		case "menu": host.menu(arg); break;
		case "up": host.up(); break;
		case "back": host.back(); break;
		case "type": host.type(arg); break;
		case "pick": host.pick(arg); break;
		case "slide": host.slide(Integer.parseInt(arg)); break;
		case "wait": host.waitSeconds(Double.parseDouble(arg)); break;
		case "restart": host.restart(); break;
		case "unit": host.unit.power("on".equals(arg)); host.settle(); break;
		default: throw new IllegalArgumentException("Unknown: " + line);
		}
	}
}
