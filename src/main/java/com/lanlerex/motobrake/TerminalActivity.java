/*
 * A raw text terminal to the connected device through the bound BluetoothService. Broadcast data
 * is appended to a scrolling incoming view, and the send button writes the edit box's text as-is
 * with writeMLDP. The device name and address come from the MBDeviceState in the launching intent.
 * Pressing Up sends the DEBUG off command before returning RESULT_OK, while a disconnect broadcast
 * shows a dialog that finishes the activity with RESULT_CANCELED.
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
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TerminalActivity extends Activity {

	private final static String TAG = TerminalActivity.class.getSimpleName();

	private TextView textDeviceNameAndAddress;
	private TextView textConnectionState;
	private TextView textIncoming;
	private EditText textOutgoing;
	private Button buttonSendOutgoing;
	private Button buttonClearIncoming;

	private MBDeviceState deviceState;
	private ShowAlertDialogs showAlert;
	private BluetoothService bleService;

	/**
	 * Every data broadcast is appended unchanged, so the incoming view grows until the clear
	 * button empties it.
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
					textIncoming.append(incomingData);
				}
			}
		}
	};

	/**
	 * The service reference is set once binding completes; the disconnect callback leaves it
	 * untouched.
	 */
	private final ServiceConnection bleServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			BluetoothService.LocalBinder binder = (BluetoothService.LocalBinder) service;
			bleService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}
	};

	private final View.OnClickListener mClearIncomingButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Scrolling back to the top is needed because the scroll offset survives the text
			// reset.
			textIncoming.setText(null);
			textIncoming.scrollTo(0, 0);
		}
	};

	private final View.OnClickListener mSendOutgoingButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The text is written exactly as typed, with no line ending added here, and then the
			// box is emptied and the keyboard hidden.
			String outgoingData = textOutgoing.getText().toString();
			bleService.writeMLDP(outgoingData);
			textOutgoing.setText(null);
			textOutgoing.scrollTo(0, 0);
			hideSoftKeyBoard();
			Log.d(TAG, "Sending: " + outgoingData);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_terminal_screen);

		Intent bleServiceIntent = new Intent(this, BluetoothService.class);
		// Bound on create and unbound in onDestroy, which also drops the service reference.
		bindService(bleServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);

		textDeviceNameAndAddress = (TextView) findViewById(R.id.deviceNameAndAddress);
		textConnectionState = (TextView) findViewById(R.id.connectionState);

		textIncoming = (TextView) findViewById(R.id.incomingText);
		textIncoming.setMovementMethod(new ScrollingMovementMethod());

		textOutgoing = (EditText) findViewById(R.id.outgoingText);
		textOutgoing.setMovementMethod(new ScrollingMovementMethod());

		buttonSendOutgoing = (Button) findViewById(R.id.sendOutgoingButton);
		buttonSendOutgoing.setOnClickListener(mSendOutgoingButtonListener);

		buttonClearIncoming = (Button) findViewById(R.id.clearIncomingButton);
		buttonClearIncoming.setOnClickListener(mClearIncomingButtonListener);

		showAlert = new ShowAlertDialogs(this);

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.menu_terminal);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The launching intent must carry an MBDeviceState under EXTRA_KEY, because its name and
		// address are read straight away.
		deviceState = (MBDeviceState) getIntent().getSerializableExtra(MBDeviceState.EXTRA_KEY);
		// The label says connected without checking, because the screen is only reached from an
		// existing connection, and a later drop comes through the receiver.
		textConnectionState.setText(R.string.connected);
		textDeviceNameAndAddress.setText(deviceState.getDeviceName() + " - " + deviceState.getDeviceAddress());
	}

	private void showLostConnectionDialog() {
		showAlert.showLostConnectionDialog(new Runnable() {
			@Override
			public void run() {
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Incoming text is only collected while in the foreground; data broadcast while paused is
		// not shown.
		registerReceiver(bleServiceReceiver, bleServiceIntentFilter());
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(bleServiceReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(bleServiceConnection);
		bleService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Debug output is switched off on the device before leaving the terminal.
			bleService.writeMLDP(MBCommands.DEBUG + " off");
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void hideSoftKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// The keyboard is hidden only when it is accepting input and some view holds focus, since
		// the window token comes from that view.
		if (imm.isAcceptingText()) {
			if (this.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(), 0);
			}
		}
	}

	private static IntentFilter bleServiceIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lanlerex.motobrake.ACTION_BLE_DISCONNECTED");
		intentFilter.addAction("com.lanlerex.motobrake.ACTION_BLE_DATA_RECEIVED");
		return intentFilter;
	}
}
