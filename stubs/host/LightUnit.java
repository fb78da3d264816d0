package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the motorcycle brake-light unit, a Bluetooth LE device that these machines do not
 * have. It lives in Robolectric's Bluetooth shadows: an LE scan finds it, a GATT connection to its
 * address comes up with the MLDP service, and it reads each line that the app writes and answers
 * it from its own state with one line ending in "\r\n", sent as notifications of at most 20 bytes.
 */
public class LightUnit {
	public static final String NAME = "Brake Light";
	public static final String ADDRESS = "02:4C:55:00:00:01";
	static final UUID MLDP_SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
	static final UUID MLDP_DATA = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
	static final UUID NOTIFICATION_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int SLOTS = 4;

	public String senLevel = "medium";
	public int brkFlash = 1;
	public int outBright = 42;
	public boolean strobe = false;
	public boolean tail = true;
	public boolean debug = false;
	/** The patterns of each kind (tl, brk, acc) in hex, one a slot, and the slot each kind shows. */
	public final Map<String, String[]> patterns = new HashMap<String, String[]>();
	public final Map<String, Integer> selected = new HashMap<String, Integer>();
	public String version = "2.4";
	public String built = "2015-06-12";
	public String serial = "MB00417";
	/** Every line that the unit has read, in order. */
	public final List<String> received = new ArrayList<String>();

	private boolean poweredOn = true;
	private BluetoothGatt gatt;
	private final Handler air = new Handler(Looper.getMainLooper());

	/** Puts the unit in range of the adapter, whose radio must be on for a scan to see it. */
	public LightUnit(BluetoothAdapter adapter) {
		patterns.put("tl", new String[] {"15", "1f", "4", "0"});
		patterns.put("brk", new String[] {"1f", "11", "e", "0"});
		patterns.put("acc", new String[] {"4210", "7fff", "1", "0"});
		for (String kind : patterns.keySet()) {
			selected.put(kind, 0);
		}
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
				new ScanResult(device, null, -60, 0));
	}

	/** Switched off, the unit drops its link and takes no new one until it is switched on. */
	public void power(boolean on) {
		poweredOn = on;
		if (!on && gatt != null && shadowOf(gatt).isConnected()) {
			shadowOf(gatt).notifyDisconnection(ADDRESS);
		}
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	private void onNewGattConnection(BluetoothGatt newGatt) {
		gatt = newGatt;
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(MLDP_DATA,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		data.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattService service = new BluetoothGattService(MLDP_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(data);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(data);

		// Wraps the app's callback so that the unit reads each write before the app hears of it.
		final BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c,
					int status) {
				String line = new String(c.getValue(), StandardCharsets.UTF_8);
				received.add(line);
				final byte[] reply = (answer(line) + "\r\n").getBytes(StandardCharsets.UTF_8);
				app.onCharacteristicWrite(g, c, status);
				air.post(() -> send(g, app, data, reply));
			}
		});
		if (poweredOn) {
			air.post(() -> shadow.notifyConnection(ADDRESS));
		}
	}

	private void send(BluetoothGatt g, BluetoothGattCallback app,
			BluetoothGattCharacteristic data, byte[] reply) {
		for (int i = 0; i < reply.length && shadowOf(g).isConnected(); i += 20) {
			byte[] chunk = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20));
			data.setValue(chunk);
			app.onCharacteristicChanged(g, data, chunk);
		}
	}

	/** Works out the reply line to one command line from the unit's state. */
	String answer(String line) {
		String[] words = line.trim().split("\\s+");
		String arg = words.length > 1 ? words[1] : null;
		try {
			switch (words[0]) {
			case "senLevel":
				if (arg != null && !Arrays.asList("low", "medium", "high").contains(arg)) {
					break;
				}
				senLevel = arg != null ? arg : senLevel;
				return senLevel;
			case "brkFlash":
				brkFlash = arg != null ? Integer.parseInt(arg) : brkFlash;
				return Integer.toString(brkFlash);
			case "outBright":
				outBright = arg != null ? Integer.parseInt(arg) : outBright;
				return Integer.toHexString(outBright).toUpperCase();
			case "strobe":
				strobe = arg != null ? onOff(arg) : strobe;
				return strobe ? "on" : "off";
			case "tail":
				tail = arg != null ? onOff(arg) : tail;
				return tail ? "on" : "off";
			case "dbg":
				debug = onOff(arg);
				return "dbg " + arg;
			case "ldTailP":
			case "ldBrkP":
			case "ldAccP":
				String[] slots = patterns.get(kind(words[0]));
				int slot = Integer.parseInt(arg);
				Integer.parseInt(words[2], 16); // the pattern must be hex
				if (slot < 0 || slot >= SLOTS) {
					break;
				}
				slots[slot] = words[2].toLowerCase();
				return slot + " " + slots[slot];
			case "tlSet":
			case "brkSet":
			case "accSet":
				String kind = kind(words[0]);
				if (arg != null) {
					int chosen = Integer.parseInt(arg);
					if (chosen < 0 || chosen >= SLOTS) {
						break;
					}
					selected.put(kind, chosen);
				}
				return selected.get(kind) + " " + patterns.get(kind)[selected.get(kind)];
			case "sysinfo":
				return "Ver " + version + ", Built: " + built + ", SN " + serial;
			default:
				break;
			}
		} catch (RuntimeException e) {
			// a malformed argument or a slot that the unit does not have
		}
		return "ERR " + line.trim();
	}

	private static boolean onOff(String arg) {
		if (!"on".equals(arg) && !"off".equals(arg)) {
			throw new IllegalArgumentException(arg);
		}
		return "on".equals(arg);
	}

	private static String kind(String command) {
		return command.startsWith("ldTail") || command.startsWith("tl") ? "tl" : command
				.startsWith("ldBrk") || command.startsWith("brk") ? "brk" : "acc";
	}
}
