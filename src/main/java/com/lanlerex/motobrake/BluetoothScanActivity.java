/*
 * Lets a person pick a Bluetooth LE device and hands the chosen one back as the activity result.
 * onResume starts a scan and onPause stops it. The scanning flag keeps startScan and stopScan from
 * acting twice, and the delayed stopScan Runnable on the main-thread Handler ends any scan that
 * nothing else stops first. Each device the scan reports is added to the list once. Where the
 * device has no LE scanner, the screen finishes as soon as it is created.
 */
package com.lanlerex.motobrake;

import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Scans for Bluetooth LE devices for SCAN_PERIOD and lists each one once. Tapping a device returns
 * its address, its name and the "always connect" choice to the caller.
 */
public class BluetoothScanActivity extends ListActivity {
	/**
	 * 10,000 ms, posted as the stop time when a scan starts; only then does stopScan set the "no
	 * devices found" text, which the list shows in its android.R.id.empty view while it has no
	 * rows.
	 */
	private static final long SCAN_PERIOD = 1000 * 10;

	private BluetoothLeScanner scanner;
	private ArrayAdapter<BluetoothDevice> deviceListAdapter;
	private CheckBox alwaysConnectCheckBox;
	private TextView emptyView;
	private final Handler scanStopHandler = new Handler();
	private boolean scanning = false;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// getPosition compares with equals, and BluetoothDevice equality goes by address, so a
			// device reported many times during one scan still gets a single row.
			if (deviceListAdapter.getPosition(device) < 0) {
				deviceListAdapter.add(device);
			}
		}
	};

	private final Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_list_screen);
		setTitle(R.string.scan_for_devices);
		alwaysConnectCheckBox = (CheckBox) findViewById(R.id.alwaysConnectCheckBox);
		emptyView = (TextView) findViewById(android.R.id.empty);
		deviceListAdapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.scan_list_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so both text views are set on every call whether convertView
				// was reused or freshly inflated; a device with a null name shows the unknown
				// string instead.
				View view = convertView != null ? convertView : getLayoutInflater().inflate(
						R.layout.scan_list_item, parent, false);
				BluetoothDevice device = getItem(position);
				String name = device.getName();
				((TextView) view.findViewById(R.id.device_name)).setText(name != null ? name
						: getString(R.string.unknown));
				((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
				return view;
			}
		};
		setListAdapter(deviceListAdapter);

		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		// getAdapter is null on hardware without Bluetooth, and getBluetoothLeScanner gives null
		// while the radio is off, so either case ends in the toast and finish.
		scanner = manager.getAdapter() == null ? null : manager.getAdapter()
				.getBluetoothLeScanner();
		if (scanner == null) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startScan();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopScan();
	}

	private void startScan() {
		// The null check covers a screen that finished in onCreate; the scanning check stops a
		// second scan from starting and posting a second timeout.
		if (scanner == null || scanning) {
			return;
		}
		// A rescan starts from an empty list, and the empty text is blanked so "none found" is not
		// shown while the scan is still running.
		deviceListAdapter.clear();
		emptyView.setText(null);
		scanning = true;
		// stopScan removes this post, so a scan ended early by onPause, the menu or a tap leaves
		// no stale stop pending.
		scanStopHandler.postDelayed(stopScan, SCAN_PERIOD);
		scanner.startScan(scanCallback);
	}

	private void stopScan() {
		scanStopHandler.removeCallbacks(stopScan);
		if (scanning) {
			scanning = false;
			scanner.stopScan(scanCallback);
			// Set only when a running scan really ends, so the empty list reads as "none found"
			// after the ten seconds and not before.
			emptyView.setText(R.string.no_devices_found);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_scan) {
			// Stop then start is needed because startScan returns at once while a scan is on, so
			// the menu alone would do nothing mid-scan.
			stopScan();
			startScan();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// The scan stops before the result is built; the name extra may be null for an unnamed
		// device.
		stopScan();
		BluetoothDevice device = deviceListAdapter.getItem(position);
		Intent intent = new Intent();
		intent.putExtra("BLE_SCAN_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("BLE_SCAN_DEVICE_NAME", device.getName());
		intent.putExtra("BLE_SCAN_AUTO_CONNECT", alwaysConnectCheckBox.isChecked());
		setResult(RESULT_OK, intent);
		finish();
	}
}
