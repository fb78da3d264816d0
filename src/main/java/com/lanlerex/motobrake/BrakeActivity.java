/*
 * Lets the user pick which groups of brake-light buttons are lit and sends the pattern to the
 * Bluetooth device. The device state arrives as a serializable intent extra and is drawn onto the
 * buttons by configureView. Each click keeps the buttons of one group in step through
 * toggleButton. Save packs the five groups into a hex number, writes two commands through the
 * bound BluetoothService and stores the hex in the state. The Up button then returns that state to
 * the caller.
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

public class BrakeActivity extends Activity {
	private static final String TAG = BrakeActivity.class.getSimpleName();
	/**
	 * Replaced in onCreate by the state passed in the launching intent, so this initial object
	 * only matters before onCreate runs.
	 */
	private MBDeviceState deviceState = new MBDeviceState();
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
	private BluetoothService bleService;
	private ShowAlertDialogs showAlert;
	
	/* Binding to the Bluetooth Service, which provides
	 * the methods for writing to the MLDP characteristic.
	 */
	private final ServiceConnection bleServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			BluetoothService.LocalBinder binder = (BluetoothService.LocalBinder) service;
			// bleService stays null until this callback runs; saveClicked sends nothing until then.
			BrakeActivity.this.bleService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			BrakeActivity.this.bleService = null;
		}
	};
	
	/* Managing the BLE connection */
	private final BroadcastReceiver bleServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A dropped link offers a dialog that closes this screen; incoming data is only logged
			// here and changes nothing on screen.
			if ("com.lanlerex.motobrake.ACTION_BLE_DISCONNECTED".equals(action)) {
				Log.d(TAG, "Received intent ACTION_BLE_DISCONNECTED");
				showLostConnectionDialog();
			} else if ("com.lanlerex.motobrake.ACTION_BLE_DATA_RECEIVED".equals(action)) {
				Log.d(TAG, "Received intent ACTION_BLE_DATA_RECEIVED");
				String rawData = intent.getStringExtra("BLE_SERVICE_DATA");
				if (rawData != null) {
					Log.d(TAG, "Received: " + rawData);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brake);
		
		// Setup UI
		topLeftButton = (Button)findViewById(R.id.topLeftButton);
		// The eleven grid buttons share one listener that toggles whole groups, while the save
		// button has its own listener.
		topLeftButton.setOnClickListener(buttonClicked);
		topCenterButton = (Button)findViewById(R.id.topCenterButton);
		topCenterButton.setOnClickListener(buttonClicked);
		topRightButton = (Button)findViewById(R.id.topRightButton);
		topRightButton.setOnClickListener(buttonClicked);
		outerLeftButton = (Button)findViewById(R.id.outerLeftButton);
		outerLeftButton.setOnClickListener(buttonClicked);
		innerLeftButton = (Button)findViewById(R.id.innerLeftButton);
		innerLeftButton.setOnClickListener(buttonClicked);
		centerButton = (Button)findViewById(R.id.centerButton);
		centerButton.setOnClickListener(buttonClicked);
		innerRightButton = (Button)findViewById(R.id.innerRightButton);
		innerRightButton.setOnClickListener(buttonClicked);
		outerRightButton = (Button)findViewById(R.id.outerRightButton);
		outerRightButton.setOnClickListener(buttonClicked);
		bottomLeftButton = (Button)findViewById(R.id.bottomLeftButton);
		bottomLeftButton.setOnClickListener(buttonClicked);
		bottomCenterButton = (Button)findViewById(R.id.bottomCenterButton);
		bottomCenterButton.setOnClickListener(buttonClicked);
		bottomRightButton = (Button)findViewById(R.id.bottomRightButton);
		bottomRightButton.setOnClickListener(buttonClicked);
		saveButton = (Button)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(saveClicked);
		
		// Helper class for showing alert dialogs
		showAlert = new ShowAlertDialogs(this);
		
		// Bind to BLE Service
		Intent bleServiceIntent = new Intent(this, BluetoothService.class);
		// Binding is asynchronous, so bleService is still null when onCreate returns; onDestroy
		// undoes this binding.
		bindService(bleServiceIntent, bleServiceConnection, BIND_AUTO_CREATE);
		
		// Set the action bar title and add the back button
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.title_activity_brake);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// Must run after the buttons are looked up, since configureView toggles them by field.
		deviceState = (MBDeviceState) getIntent().getSerializableExtra(MBDeviceState.EXTRA_KEY);
		configureView(deviceState);
	}

	/* Configure the view to display the loaded configuration */
	private void configureView(MBDeviceState deviceState) {
		/* Load the pattern as a binary string and reverse it so that
		 * index 0 holds the lowest bit (the center button). */
		String brkPatt = deviceState.getBrkPattAsBinaryString();
		brkPatt = new StringBuilder(brkPatt).reverse().toString();
		Log.d(TAG, "Loading Brake Patt:" + brkPatt);
		// Every button starts inactive, so a single toggle per set bit lights its group. For
		// pattern "1f", the reversed string "11111" lights all eleven buttons. Any digits past
		// index 4 match no case and are ignored.
		for(int i = 0; i < brkPatt.length(); i++) {
			char bit = brkPatt.charAt(i);
			if(i == 0 && bit == '1') toggleButton(centerButton);
			if(i == 1 && bit == '1') {toggleButton(innerLeftButton);toggleButton(innerRightButton);}
			if(i == 2 && bit == '1') {toggleButton(topCenterButton);toggleButton(bottomCenterButton);}
			if(i == 3 && bit == '1') {toggleButton(topLeftButton);toggleButton(outerLeftButton);toggleButton(bottomLeftButton);}
			if(i == 4 && bit == '1') {toggleButton(topRightButton);toggleButton(outerRightButton);toggleButton(bottomRightButton);}
		}
	}
	
	/**
	 * The activated flag is what saveClicked reads back, and the colour only mirrors it: red means
	 * on, light grey means off.
	 */
	private void toggleButton(Button aButton) {
		if(aButton.isActivated()) {
			aButton.setBackgroundColor(Color.LTGRAY);
			aButton.setActivated(false);
		}
		else {
			aButton.setBackgroundColor(Color.RED);
			aButton.setActivated(true);
		}
	}
	
	/**
	 * Builds a five-character binary string by prepending, so the last button checked ends up as
	 * the highest bit.
	 */
	private final View.OnClickListener saveClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// center is the lowest bit, outer right the highest
			String brakePattern = "";
			// Only one button per group is read: bit0 center, bit1 inner left, bit2 top center,
			// bit3 outer left, bit4 outer right. The click listener keeps the rest of each group
			// equal to it.
			if(centerButton.isActivated()) brakePattern = "1" + brakePattern;
			else brakePattern = "0" + brakePattern;
			if(innerLeftButton.isActivated()) brakePattern = "1" + brakePattern;
			else brakePattern = "0" + brakePattern;
			if(topCenterButton.isActivated()) brakePattern = "1" + brakePattern;
			else brakePattern = "0" + brakePattern;
			if(outerLeftButton.isActivated()) brakePattern = "1" + brakePattern;
			else brakePattern = "0" + brakePattern;
			if(outerRightButton.isActivated()) brakePattern = "1" + brakePattern;
			else brakePattern = "0" + brakePattern;
			// Example: center and inner pair lit gives "00011", which is 3 in decimal and "3" in
			// hex. All five groups give "11111", which is 31 and "1f". The hex is lowercase and
			// has no padding.
			int dec = Integer.parseInt(brakePattern, 2);
			String hexStr  = Integer.toString(dec, 16);
			Log.d(TAG, "Saving: " + brakePattern);
			Log.d(TAG, hexStr);
			// With no service bound, nothing is written and deviceState keeps its old pattern.
			if (bleService == null) return;
			// Loads the pattern, for example "ldBrkP 0 3", and then sends "brkSet 0". The state is
			// updated only after both writes.
			bleService.writeMLDP(MBCommands.LOAD_BRK_PATT + " 0 " + hexStr);
			bleService.writeMLDP(MBCommands.BRK_SET + " 0");
			deviceState.setBrkPatt(hexStr);
		}
	};
	
	/**
	 * The clicked button is toggled first, and then its partners are toggled so the whole group
	 * flips together. Groups are the left column, the right column, the top and bottom center, and
	 * the inner pair; the center button stands alone. A group stays uniform only if all its
	 * members started out the same.
	 */
	private final View.OnClickListener buttonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button theButton = (Button) v;
			toggleButton(theButton);
			// Left Side
			if(theButton.equals(topLeftButton)) {toggleButton(outerLeftButton);toggleButton(bottomLeftButton);}
			// Top
			if(theButton.equals(topCenterButton)) toggleButton(bottomCenterButton);
			// Right Side
			if(theButton.equals(topRightButton)) {toggleButton(outerRightButton);toggleButton(bottomRightButton);}
			
			// The checks are independent ifs, but a button equals only one field, so at most one
			// branch runs.
			if(theButton.equals(outerLeftButton)) {toggleButton(topLeftButton);toggleButton(bottomLeftButton);}
			if(theButton.equals(innerLeftButton)) toggleButton(innerRightButton);
			if(theButton.equals(innerRightButton)) toggleButton(innerLeftButton);
			if(theButton.equals(outerRightButton)) {toggleButton(topRightButton);toggleButton(bottomRightButton);}
			
			if(theButton.equals(bottomLeftButton)) {toggleButton(topLeftButton);toggleButton(outerLeftButton);}
			if(theButton.equals(bottomCenterButton)) toggleButton(topCenterButton);
			if(theButton.equals(bottomRightButton)) {toggleButton(topRightButton);toggleButton(outerRightButton);}
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// Returns the state, including any pattern stored by a successful save, so the caller
	    	// receives the updated value.
	    	Intent intent = new Intent();
	    	intent.putExtra(MBDeviceState.EXTRA_KEY, deviceState);
	    	setResult(Activity.RESULT_OK, intent);
	    	finish();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Closing from the dialog reports RESULT_CANCELED with no state extra, so the caller gets no
	 * updated configuration.
	 */
	private void showLostConnectionDialog() {
		showAlert.showLostConnectionDialog(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
		    	setResult(Activity.RESULT_CANCELED, intent);
		    	finish();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with bindService in onCreate.
		unbindService(bleServiceConnection);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // The receiver is active only while the activity is in the foreground, and onPause
        // unregisters it to keep the calls paired.
        registerReceiver(bleServiceReceiver, bleServiceIntentFilter());
    }
 
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bleServiceReceiver);
    }
    
    private static IntentFilter bleServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanlerex.motobrake.ACTION_BLE_DISCONNECTED");
        intentFilter.addAction("com.lanlerex.motobrake.ACTION_BLE_DATA_RECEIVED");
        return intentFilter;
    }
}
