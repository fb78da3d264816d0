/*
 * Holds one GATT connection at a time and carries text over the MLDP data characteristic. connect
 * opens the link; the callback then discovers services, switches notifications on for the data
 * characteristic and broadcasts ACTION_MLDP_DISCOVERED once the descriptor write succeeds, after
 * which queued writes can go out. Incoming notifications are rebroadcast as
 * ACTION_BLE_DATA_RECEIVED with the text in BLE_SERVICE_DATA. bluetoothGatt, writeQueue and
 * writing are used both by callers and by the thread the GATT callbacks arrive on, and the
 * synchronized methods and block take the service's lock around them.
 */
package com.lanlerex.motobrake;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Keeps the Bluetooth LE link to the light unit and carries text both ways over Microchip's MLDP
 * data characteristic. Screens bind to it, write through writeMLDP and follow the link through
 * its broadcasts.
 */
public class BluetoothService extends Service {
	private static final String TAG = BluetoothService.class.getSimpleName();
	private static final UUID MLDP_PRIVATE_SERVICE = UUID
			.fromString("00035b03-58e6-07dd-021a-08123a000300");
	private static final UUID MLDP_DATA_PRIVATE_CHAR = UUID
			.fromString("00035b03-58e6-07dd-021a-08123a000301");
	/**
	 * The standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it asks the peer to start sending notifications.
	 */
	private static final UUID CHARACTERISTIC_NOTIFICATION_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder binder = new LocalBinder();
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Set in onServicesDiscovered and cleared on disconnect; writeNext sends nothing while it is
	 * null, so text queued before discovery waits in writeQueue.
	 */
	private BluetoothGattCharacteristic mldpDataCharacteristic;
	// GATT takes one write at a time, so each write waits for the one before to complete.
	private final Queue<String> writeQueue = new LinkedList<String>();
	/**
	 * True while one characteristic write is outstanding; writeMLDP starts writeNext only when it
	 * is false, and each completed write clears it through writeNext.
	 */
	private boolean writing = false;

	/**
	 * Bound within the same process, the binder hands out this very instance, so callers invoke
	 * its public methods directly.
	 */
	public class LocalBinder extends Binder {
		BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.d(TAG, "Connected to GATT server");
				broadcast("com.lanlerex.motobrake.ACTION_BLE_CONNECTED");
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d(TAG, "Disconnected from GATT server");
				// The reset runs under the service's lock so that a connect or write in progress
				// sees it all at once; the comparison keeps a callback from an older client,
				// already replaced by connect, from clearing the newer bluetoothGatt.
				synchronized (BluetoothService.this) {
					writeQueue.clear();
					writing = false;
					mldpDataCharacteristic = null;
					if (bluetoothGatt == gatt) {
						bluetoothGatt = null;
					}
				}
				// The client is closed before the broadcast, so screens hear of the loss only
				// after the state above has been reset.
				gatt.close();
				broadcast("com.lanlerex.motobrake.ACTION_BLE_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(MLDP_PRIVATE_SERVICE);
			BluetoothGattCharacteristic characteristic = service == null ? null : service
					.getCharacteristic(MLDP_DATA_PRIVATE_CHAR);
			BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic
					.getDescriptor(CHARACTERISTIC_NOTIFICATION_CONFIG);
			// Any failed step, from service to characteristic to its notification descriptor,
			// leaves mldpDataCharacteristic null, so queued text is never sent and
			// ACTION_MLDP_DISCOVERED never goes out.
			if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null
					|| !gatt.setCharacteristicNotification(characteristic, true)) {
				Log.e(TAG, "MLDP data characteristic not found");
				return;
			}
			mldpDataCharacteristic = characteristic;
			// setCharacteristicNotification only routes notifications to this client; the
			// descriptor write is what makes the peer send them, and its outcome comes back in
			// onDescriptorWrite.
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast("com.lanlerex.motobrake.ACTION_MLDP_DISCOVERED");
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Runs for every status, so a failed write drops that text and the queue still moves
			// on to the next entry.
			writeNext();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent("com.lanlerex.motobrake.ACTION_BLE_DATA_RECEIVED");
			// The whole value from offset 0 is passed on as it arrived; one notification may hold
			// part of a reply line or several lines, and nothing here splits them.
			intent.putExtra("BLE_SERVICE_DATA", characteristic.getStringValue(0));
			sendBroadcast(intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		// A null manager or adapter leaves bluetoothAdapter null, which makes
		// isBluetoothRadioEnabled false and connect return false.
		bluetoothAdapter = manager == null ? null : manager.getAdapter();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public boolean isBluetoothRadioEnabled() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/**
	 * Starts connecting; the outcome arrives as ACTION_BLE_CONNECTED or ACTION_BLE_DISCONNECTED.
	 * Returns false when the attempt cannot even start.
	 */
	public synchronized boolean connect(String address) {
		// checkBluetoothAddress accepts only the upper-case colon form such as 00:11:22:AA:BB:CC;
		// a null or malformed address returns false before the current link is touched.
		if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		// The previous client is closed directly, and text queued for it is dropped along with the
		// writing flag.
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
		}
		writeQueue.clear();
		writing = false;
		// autoConnect false asks for a direct connection attempt; whether it succeeds is reported
		// later through gattCallback.
		bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false,
				gattCallback);
		return bluetoothGatt != null;
	}

	/** Drops the link, if there is one; ACTION_BLE_DISCONNECTED follows. */
	public synchronized void disconnect() {
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
		}
	}

	/** Queues the text to be written as it is over the MLDP data characteristic. */
	public synchronized void writeMLDP(String data) {
		// Text is queued even with no link; it goes out once the characteristic is known and a
		// later writeMLDP or write completion runs writeNext, or is dropped by a disconnect or a
		// new connect.
		writeQueue.add(data);
		if (!writing) {
			writeNext();
		}
	}

	/**
	 * Writes queued text until one write is under way. Where the write completes inside
	 * writeCharacteristic, the nested call has already moved the queue on.
	 */
	private synchronized void writeNext() {
		// Cleared first because this also runs after each completed write; the loop sets it again
		// for the write it starts.
		writing = false;
		String data;
		// Each pass takes one entry: a refused write is logged, writing is cleared and the next
		// entry is tried, while an accepted write ends the loop. Example: with [a, b] queued and a
		// accepted, b waits for onCharacteristicWrite.
		while (!writing && bluetoothGatt != null && mldpDataCharacteristic != null
				&& (data = writeQueue.poll()) != null) {
			mldpDataCharacteristic.setValue(data);
			writing = true;
			if (!bluetoothGatt.writeCharacteristic(mldpDataCharacteristic)) {
				Log.e(TAG, "Write failed: " + data);
				writing = false;
			}
		}
	}

	private void broadcast(String action) {
		sendBroadcast(new Intent(action));
	}
}
