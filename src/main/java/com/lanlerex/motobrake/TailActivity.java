/*
 * Lets the user edit a five-group tail-light pattern on an eleven-button grid and send it to the
 * connected device over the bound BluetoothService. onCreate binds the service, wires every
 * button, then loads the pattern from the MBDeviceState passed in the launching intent.
 * configureView turns each set bit into toggles of one button group. Clicks toggle a whole group,
 * and saveClicked reads one button per group back into bits. The Up button returns the updated
 * state as the activity result, and a disconnect broadcast closes the screen with RESULT_CANCELED.
 */
package com.lanlerex.motobrake;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class TailActivity extends Activity {

	private static final String TAG = TailActivity.class.getSimpleName();

	/**
	 * Set only once the service binding completes and cleared on disconnect, so it can be null
	 * early on; saveClicked checks for that before writing.
	 */
	private BluetoothService bleService;

	private Button topLeftButton;
	private Button topCenterButton;
	private Button topRightButton;

	private Button outerLeftButton;
	private Button innerLeftButton;
	private Button centerButton;
	private Button innerRightButton;
	private Button outerRightButton;

	private Button bottomLeftButton;
	private Button bottomCenterButton;
	private Button bottomRightButton;

	private Button saveButton;

	/**
	 * This default is replaced in onCreate by the state from the launching intent; that state is
	 * updated on save and handed back when the user presses Up.
	 */
	private MBDeviceState deviceState = new MBDeviceState();
	private ShowAlertDialogs showAlert;

	private final ServiceConnection bleServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The cast only works for a binder from the local, same-process BluetoothService.
			BluetoothService.LocalBinder binder = (BluetoothService.LocalBinder) service;
			bleService = binder.getService();

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bleService = null;

		}
	};

	/**
	 * A disconnect ends this screen through the lost-connection dialog; incoming data is only
	 * logged here and does not change the grid.
	 */
	private final BroadcastReceiver bleServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.lanlerex.motobrake.ACTION_BLE_DISCONNECTED".equals(action)) {
				Log.d(TAG, "Received intent ACTION_BLE_DISCONNECTED");
				showLostConnectionDialog();
			} else if ("com.lanlerex.motobrake.ACTION_BLE_DATA_RECEIVED"
					.equals(action)) {
				Log.d(TAG, "Received intent ACTION_BLE_DATA_RECEIVED");
				String incomingData = intent
						.getStringExtra("BLE_SERVICE_DATA");
				if (incomingData != null) {
					Log.d(TAG, "Received: " + incomingData);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tail);

		topLeftButton = (Button) findViewById(R.id.topLeftButton);
		topLeftButton.setOnClickListener(buttonClicked);

		topCenterButton = (Button) findViewById(R.id.topCenterButton);
		topCenterButton.setOnClickListener(buttonClicked);

		topRightButton = (Button) findViewById(R.id.topRightButton);
		topRightButton.setOnClickListener(buttonClicked);

		outerLeftButton = (Button) findViewById(R.id.outerLeftButton);
		outerLeftButton.setOnClickListener(buttonClicked);

		innerLeftButton = (Button) findViewById(R.id.innerLeftButton);
		innerLeftButton.setOnClickListener(buttonClicked);

		centerButton = (Button) findViewById(R.id.centerButton);
		centerButton.setOnClickListener(buttonClicked);

		innerRightButton = (Button) findViewById(R.id.innerRightButton);
		innerRightButton.setOnClickListener(buttonClicked);

		outerRightButton = (Button) findViewById(R.id.outerRightButton);
		outerRightButton.setOnClickListener(buttonClicked);

		bottomLeftButton = (Button) findViewById(R.id.bottomLeftButton);
		bottomLeftButton.setOnClickListener(buttonClicked);

		bottomCenterButton = (Button) findViewById(R.id.bottomCenterButton);
		bottomCenterButton.setOnClickListener(buttonClicked);

		bottomRightButton = (Button) findViewById(R.id.bottomRightButton);
		bottomRightButton.setOnClickListener(buttonClicked);

		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(saveClicked);

		showAlert = new ShowAlertDialogs(this);

		// Bound here and unbound in onDestroy; BIND_AUTO_CREATE starts the service if it is not
		// already running.
		Intent bleServiceIntent = new Intent(this, BluetoothService.class);
		bindService(bleServiceIntent, bleServiceConnection,
				Context.BIND_AUTO_CREATE);

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.menu_tail);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The pattern shown comes from this extra, not from the device, so the caller must put an
		// MBDeviceState under EXTRA_KEY.
		deviceState = (MBDeviceState) getIntent().getSerializableExtra(
				MBDeviceState.EXTRA_KEY);

		configureView(deviceState);

	}

	/**
	 * Reversing the binary string puts bit i at index i, least significant first: "110" becomes
	 * "011", which turns on the inner pair (bit 1) and the top and bottom centre pair (bit 2).
	 * Characters past index 4 are ignored. Each group is toggled rather than set, so the grid must
	 * start with every button inactive.
	 */
	private void configureView(MBDeviceState deviceState) {

		String pattern = new StringBuilder(deviceState.getTailPattAsBinaryString()).reverse().toString();
		Log.d(TAG, "Loading Tail Patt:" + pattern);

		for(int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);

			if(i == 0 && c == '1')
			{
				toggleButton(centerButton);
			}

			if(i == 1 && c == '1')
			{
				toggleButton(innerLeftButton);
				toggleButton(innerRightButton);
			}

			if(i == 2 && c == '1')
			{
				toggleButton(topCenterButton);
				toggleButton(bottomCenterButton);
			}

			if(i == 3 && c == '1')
			{
				toggleButton(topLeftButton);
				toggleButton(outerLeftButton);
				toggleButton(bottomLeftButton);
			}

			if(i == 4 && c == '1')
			{
				toggleButton(topRightButton);
				toggleButton(outerRightButton);
				toggleButton(bottomRightButton);
			}
		}
	}

	/**
	 * Toggling the clicked button and then its partners keeps every group in one state. For
	 * example, bottomLeft also flips topLeft and outerLeft. The centre button has no partners and
	 * toggles alone.
	 */
	private final View.OnClickListener buttonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Button theButton = (Button) v;

			toggleButton(theButton);

			if (theButton.equals(topLeftButton)) {
				toggleButton(outerLeftButton);
				toggleButton(bottomLeftButton);
			}

			if (theButton.equals(topCenterButton)) {
				toggleButton(bottomCenterButton);
			}

			if (theButton.equals(topRightButton)) {
				toggleButton(outerRightButton);
				toggleButton(bottomRightButton);
			}

			if (theButton.equals(outerLeftButton)) {
				toggleButton(topLeftButton);
				toggleButton(bottomLeftButton);
			}

			if (theButton.equals(innerLeftButton)) {
				toggleButton(innerRightButton);
			}

			if (theButton.equals(innerRightButton)) {
				toggleButton(innerLeftButton);
			}

			if (theButton.equals(outerRightButton)) {
				toggleButton(topRightButton);
				toggleButton(bottomRightButton);
			}

			if (theButton.equals(bottomLeftButton)) {
				toggleButton(topLeftButton);
				toggleButton(outerLeftButton);
			}

			if (theButton.equals(bottomCenterButton)) {
				toggleButton(topCenterButton);
			}

			if (theButton.equals(bottomRightButton)) {
				toggleButton(topRightButton);
				toggleButton(outerRightButton);
			}
		}
	};

	private final View.OnClickListener saveClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Bits are prepended in the order centre, inner left, top centre, outer left, outer
			// right, so centre ends up as bit 0. Only one button per group is read, which relies
			// on the click handler keeping each group in step.
			String binaryString = "";

			if (centerButton.isActivated()) {
				binaryString = "1" + binaryString;
			} else {
				binaryString = "0" + binaryString;
			}

			if (innerLeftButton.isActivated()) {
				binaryString = "1" + binaryString;
			} else {
				binaryString = "0" + binaryString;
			}

			if (topCenterButton.isActivated()) {
				binaryString = "1" + binaryString;
			} else {
				binaryString = "0" + binaryString;
			}

			if (outerLeftButton.isActivated()) {
				binaryString = "1" + binaryString;
			} else {
				binaryString = "0" + binaryString;
			}

			if (outerRightButton.isActivated()) {
				binaryString = "1" + binaryString;
			} else {
				binaryString = "0" + binaryString;
			}

		
			// For example, centre and outer right active gives "10001", which is 17, which is hex
			// "11". The string always has five digits, so parsing cannot fail.
			int integerRep = Integer.parseInt(binaryString, 2);
			String hexRep = Integer.toString(integerRep, 16);
           	
			Log.d(TAG, "Saving: " + binaryString);
			Log.d(TAG, hexRep);
			


			// Without a bound service nothing is sent and deviceState keeps its old pattern.
			if (bleService == null) return;
			// Loads the pattern with argument 0 and then issues TL_SET 0. The same hex string is
			// stored so the state returned on Up matches what was sent.
			bleService.writeMLDP(MBCommands.LOAD_TAIL_PATT + " 0 " + hexRep);
			bleService.writeMLDP(MBCommands.TL_SET + " 0");

			deviceState.setTlPatt(hexRep);
		}

	};

	/**
	 * The activated flag is the selection state that saveClicked reads; the background colour only
	 * mirrors it.
	 */
	private void toggleButton(Button aButton) {
		if (aButton.isActivated()) {
			// Make it unselected
			aButton.setBackgroundColor(Color.LTGRAY);
			aButton.setActivated(false);
		} else {
			// Make it selected
			aButton.setBackgroundColor(Color.RED);
			aButton.setActivated(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// The possibly updated deviceState goes back to the caller as the result under the
			// same key it arrived with.
			Intent returnIntent = new Intent();
			returnIntent.putExtra(MBDeviceState.EXTRA_KEY,
					deviceState);
			setResult(RESULT_OK, returnIntent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void showLostConnectionDialog() {
		showAlert.showLostConnectionDialog(new Runnable() {

			@Override
			public void run() {
				// On a lost connection the caller gets RESULT_CANCELED with no state, so any saved
				// pattern is not passed back.
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();

			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(bleServiceConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only while the activity is in the foreground, and this is
		// paired with the unregister in onPause.
		registerReceiver(bleServiceReceiver, bleServiceIntentFilter());
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(bleServiceReceiver);
	}

	/**
	 * Matches the two actions that onReceive handles.
	 */
	private static IntentFilter bleServiceIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lanlerex.motobrake.ACTION_BLE_DISCONNECTED");
		intentFilter.addAction("com.lanlerex.motobrake.ACTION_BLE_DATA_RECEIVED");
		return intentFilter;
	}
}
