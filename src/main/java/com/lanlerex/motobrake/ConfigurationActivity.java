/*
 * Configures a lighting controller over a Bluetooth LE link. It binds to BluetoothService and
 * connects either to an address saved in preferences (auto-connect) or to one picked in
 * BluetoothScanActivity. When the service reports MLDP discovery, it sends a batch of query
 * commands and matches each line-terminated reply to the oldest pending request, filling
 * MBDeviceState. Once the SYS_INFO reply arrives, the controls are set from that state and
 * enabled. From then on, control changes send commands back. The State field drives the progress
 * indicator and the menu.
 */
package com.lanlerex.motobrake;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The lifecycle, the broadcast receiver and the dialog callbacks all share one state field, and
 * they can all change it.
 */
public class ConfigurationActivity extends Activity {
	private static final String TAG = ConfigurationActivity.class
			.getSimpleName();
	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult.
	 */
	private static final int REQ_CODE_ENABLE_BT = 6;
	private static final int REQ_CODE_TAIL_ACTIVITY = 1;
	private static final int REQ_CODE_BRAKE_ACTIVITY = 2;
	private static final int REQ_CODE_ACC_ACTIVITY = 3;
	private static final int REQ_CODE_TERMINAL_ACTIVITY = 4;
	private static final int REQ_CODE_SCAN_ACTIVITY = 5;

	private enum State {
		STARTING, ENABLING, SCANNING, CONNECTING, CONNECTED, DISCONNECTED, DISCONNECTING,
	}

	private static final String PREFS = "PREFS";
	private static final String PREFS_NAME = "NAME";
	private static final String PREFS_ADDRESS = "ADDR";
	private static final String PREFS_AUTO_CONNECT = "AUTO";

	private SharedPreferences prefs;
	/**
	 * Holds received text that does not yet end in a line separator, so a reply split across
	 * several data broadcasts is rebuilt before it is parsed.
	 */
	private String responseBuffer = "";
	private ToggleButton tailToggleButton;
	private Spinner modulationSpinner;
	private Spinner sensitivitySpinner;
	private SeekBar brightnessSeekBar;
	private ToggleButton strobeToggleButton;
	private TextView builtOnTextView;
	private TextView serialNumberTextView;
	private TextView softwareVersionTextView;
	private MBDeviceState deviceState = new MBDeviceState();
	/**
	 * True from the start of initializeDevice until the controls have been filled from the
	 * device's replies; the listeners check it so that this filling sends nothing back.
	 */
	private boolean initializing = false;
	/**
	 * FIFO of commands sent and not yet answered. Replies are paired with requests purely by
	 * arrival order, so one reply line consumes the head entry.
	 */
	private Queue<RequestQueueItem> requestQueue = new LinkedList<RequestQueueItem>();
	private BluetoothService bleService;
	/**
	 * Marks that the auto-connect dialog is open, so connect and disconnect events dismiss it.
	 */
	private boolean attemptingAutoConnect = false;
	private String bleDeviceAddress;
	private String bleDeviceName;
	private boolean bleAutoConnect;
	private ShowAlertDialogs showAlert;
	private State state = State.STARTING;
	private Handler connectTimeoutHandler;
	/**
	 * Connection timeout of 5000 ms, after which abortConnection gives up if the state is still
	 * CONNECTING.
	 */
	private static final long CONNECT_TIME = 1000 * 5;

	private final BroadcastReceiver bleServiceReceiver = new BroadcastReceiver() {
		// Handles the service broadcasts; each action string selects one branch.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.lanlerex.motobrake.ACTION_BLE_CONNECTED".equals(action)) {
				Log.d(TAG, "Received intent  ACTION_BLE_CONNECTED");
				// The link came up, so the pending timeout must not fire and report a failure.
				connectTimeoutHandler.removeCallbacks(abortConnection);
				state = State.CONNECTED;
				updateConnectionState();
				if (attemptingAutoConnect) {
					showAlert.dismiss();
				}
			} else if ("com.lanlerex.motobrake.ACTION_BLE_DISCONNECTED".equals(action)) {
				Log.d(TAG, "Received intent ACTION_BLE_DISCONNECTED");

				// Dropping from CONNECTED counts as a lost link. Any other prior state means the
				// connect attempt failed. DISCONNECTING means the user asked for it, so no failure
				// dialog is shown.
				if (state == State.CONNECTED) {
					showLostConnectionDialog();
				} else {
					if (attemptingAutoConnect) {
						showAlert.dismiss();
					}
					disableUI();
					if (state != State.DISCONNECTING) {
						showNoConnectDialog();
					}
				}
				state = State.DISCONNECTED;
				updateConnectionState();
			} else if ("com.lanlerex.motobrake.ACTION_BLE_DATA_RECEIVED".equals(action)) {
				String data = intent.getStringExtra("BLE_SERVICE_DATA");
				if (data != null) {
					receiveResponse(data);
				}
			} else if ("com.lanlerex.motobrake.ACTION_MLDP_DISCOVERED".equals(action)) {
				Log.d(TAG, "MLDB Discovered");
				// The data channel is ready, so the device can now be queried.
				initializeDevice();
			}
		}
	};

	private final ServiceConnection bleServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			BluetoothService.LocalBinder binder = (BluetoothService.LocalBinder) service;
			bleService = binder.getService();
			// If the radio is off, the user is asked to enable it, and the flow continues in
			// onActivityResult under REQ_CODE_ENABLE_BT.
			if (bleService.isBluetoothRadioEnabled()) {
				if (bleAutoConnect && (bleDeviceAddress != null)) {
					attemptingAutoConnect = true;
					showAutoConnectDialog();
					// connectWithAddress returns whatever bleService.connect returns; false shows
					// the failure dialog at once instead of waiting for the timeout.
					if (!connectWithAddress(bleDeviceAddress)) {
						showNoConnectDialog();
					}
				} else {
					startScan();
				}
			} else {
				state = State.ENABLING;
				updateConnectionState();
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQ_CODE_ENABLE_BT);
				Log.d(TAG, "Requesting user to enable Bluetooth radio");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bleService = null;
		}
	};

	private final CompoundButton.OnCheckedChangeListener tailChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// receiveResponse calls setChecked during initialization, which fires this listener;
			// returning here keeps that from echoing the value to the device.
			if (initializing) {
				return;
			}
			if (deviceState.isInitialized()) {
				Log.d(TAG, "Tail Changed");
				if (isChecked) {
					sendRequest(MBCommands.TAIL + " on");
				} else {
					sendRequest(MBCommands.TAIL + " off");
				}
				// Keeps the local copy in step, so later comparisons and the child activities see
				// the new value.
				deviceState.setTail(isChecked);
			}
		}
	};
	private final CompoundButton.OnCheckedChangeListener strobeChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (initializing) {
				return;
			}
			if (deviceState.isInitialized()) {
				Log.d(TAG, "Strobe Changed");
				if (isChecked) {
					sendRequest(MBCommands.STROBE + " on");
				} else {
					sendRequest(MBCommands.STROBE + " off");
				}
				deviceState.setStrobe(isChecked);
			}
		}
	};
	private final AdapterView.OnItemSelectedListener modChangeListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Spinner entries must be numeric text, since they are parsed before any guard; for
			// example, an entry "3" gives 3.
			int newValue = Integer.parseInt(modulationSpinner
					.getItemAtPosition(position).toString());

			Log.d(TAG, "initializing: " + initializing
					+ " deviceState.initialized: "
					+ deviceState.isInitialized());
			if (initializing) {
				return;
			}
			if (deviceState.isInitialized()) {
				// Sends only when the value differs from the stored one, so a selection event that
				// repeats the current value issues no command.
				if (newValue != deviceState.getBrkFlash()) {
					Log.d(TAG, "Modulation Selected");
					sendRequest(MBCommands.BRK_FLASH + " "
							+ modulationSpinner.getItemAtPosition(position)
									.toString().toLowerCase());
					deviceState.setBrkFlash(newValue);

				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	private final AdapterView.OnItemSelectedListener sensitivityChangeListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Lowercased so it compares with the level stored from the device reply, which is
			// saved as received.
			String newValue = sensitivitySpinner.getItemAtPosition(position)
					.toString().toLowerCase();

			if (initializing) {
				return;
			}
			if (deviceState.isInitialized()) {
				if (!newValue.equals(deviceState.getSenLevel())) {
					Log.d(TAG, "Sensitivity Selected");
					sendRequest(MBCommands.SEN_LEVEL + " "
							+ sensitivitySpinner.getItemAtPosition(position)
									.toString().toLowerCase());
					deviceState.setSenLevel(newValue);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private final SeekBar.OnSeekBarChangeListener brightnessChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Brightness is sent only when the user releases the thumb, so one command goes out per
		// drag rather than one per step.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (!initializing && deviceState.isInitialized()) {
				sendRequest(MBCommands.OUT_BRIGHT + " " + seekBar.getProgress());
			}
			// Stored even when nothing was sent, so the state keeps the slider position.
			deviceState.setOutBright(seekBar.getProgress());
		}
	};

	/**
	 * Posted by connectWithAddress; by the time it runs, a successful connect has normally removed
	 * it, so any remaining CONNECTING state means the attempt is treated as failed.
	 */
	private Runnable abortConnection = new Runnable() {
		public void run() {
			if (state == State.CONNECTING) {
				bleService.disconnect();
				showNoConnectDialog();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView; this one enables the title-bar
		// progress spinner used during connecting and initialization.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuration);

		prefs = getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		if (prefs != null) {
			// The name and address are read only when auto-connect is on; otherwise both stay null
			// and the service callback goes to the scanner.
			bleAutoConnect = prefs.getBoolean(PREFS_AUTO_CONNECT, false);
			if (bleAutoConnect) {
				bleDeviceName = prefs.getString(PREFS_NAME, null);
				bleDeviceAddress = prefs.getString(PREFS_ADDRESS, null);
			}
		}

		state = State.STARTING;
		Intent bleServiceIntent = new Intent(this, BluetoothService.class);
		// Binding is asynchronous; the connection flow continues in onServiceConnected.
		bindService(bleServiceIntent, bleServiceConnection,
				Context.BIND_AUTO_CREATE);

		showAlert = new ShowAlertDialogs(this);
		tailToggleButton = (ToggleButton) findViewById(R.id.tailToggleButton);
		modulationSpinner = (Spinner) findViewById(R.id.modulationSpinner);
		sensitivitySpinner = (Spinner) findViewById(R.id.sensitivtySpinner);
		strobeToggleButton = (ToggleButton) findViewById(R.id.strobeToggleButton);
		brightnessSeekBar = (SeekBar) findViewById(R.id.brightnessSeekBar);
		builtOnTextView = (TextView) findViewById(R.id.builtOnTextView);
		serialNumberTextView = (TextView) findViewById(R.id.serialNumberTextView);
		softwareVersionTextView = (TextView) findViewById(R.id.softwareVersionTextView);
		// Controls stay disabled until a device has been read.
		disableUI();
		tailToggleButton.setOnCheckedChangeListener(tailChangeListener);
		modulationSpinner.setOnItemSelectedListener(modChangeListener);
		sensitivitySpinner
				.setOnItemSelectedListener(sensitivityChangeListener);
		strobeToggleButton.setOnCheckedChangeListener(strobeChangeListener);
		brightnessSeekBar.setOnSeekBarChangeListener(brightnessChangeListener);
		// Created on the main thread, so abortConnection runs on that thread's looper.
		connectTimeoutHandler = new Handler();
	}

	private void disableUI() {
		tailToggleButton.setEnabled(false);
		modulationSpinner.setEnabled(false);
		sensitivitySpinner.setEnabled(false);
		strobeToggleButton.setEnabled(false);
		brightnessSeekBar.setEnabled(false);
	}

	/**
	 * Queries every setting the screen needs. The order matters: replies are matched in FIFO
	 * order, and SYS_INFO is sent last because its reply marks the state initialized, which
	 * triggers filling the controls.
	 */
	private void initializeDevice() {
		try {
			Log.d(TAG, "Initializing");
			setProgressBarIndeterminateVisibility(true);
			deviceState.setDeviceName(bleDeviceName);
			deviceState.setDeviceAddress(bleDeviceAddress);
			initializing = true;
			invalidateOptionsMenu();
			// Waits 100 ms on the calling thread before the first write goes out.
			Thread.sleep(100);
			sendRequest(MBCommands.SEN_LEVEL);
			sendRequest(MBCommands.OUT_BRIGHT);
			sendRequest(MBCommands.BRK_FLASH);
			sendRequest(MBCommands.STROBE);
			sendRequest(MBCommands.TAIL);
			sendRequest(MBCommands.TL_SET);
			sendRequest(MBCommands.BRK_SET);
			sendRequest(MBCommands.ACC_SET);
			sendRequest(MBCommands.SYS_INFO);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to initialize");
		}
	}

	/**
	 * The entry is queued before the write, so a reply that arrives quickly still finds its
	 * request. Requires bleService to be bound.
	 */
	private void sendRequest(String request) {
		requestQueue.add(new RequestQueueItem(request));
		bleService.writeMLDP(request);
	}

	/**
	 * Appends the chunk and handles every complete line in it. For example, a buffer "on\noff"
	 * yields the reply "on" for the head request, and "off" stays buffered until its separator
	 * arrives. A complete line that arrives with no request pending is dropped.
	 */
	private synchronized void receiveResponse(String data) {
		responseBuffer += data;
		int idx = responseBuffer
				.indexOf(System.getProperty("line.separator"));

		while (idx != -1) {
			String response = responseBuffer.substring(0, idx);

			Log.d(TAG, "Response: " + response);
			if (!requestQueue.isEmpty()) {
				RequestQueueItem requestItem = requestQueue.remove();
				// The trim removes surrounding whitespace, such as a carriage return, before the
				// exact string comparisons in processRequest.
				requestItem.setResponse(response.trim());
				processRequest(requestItem);
				Log.d(TAG, requestItem.toString());
			}

			if (idx == responseBuffer.length())
				responseBuffer = "";
			else
				responseBuffer = responseBuffer.substring(idx + 1);

			idx = responseBuffer.indexOf(System.getProperty("line.separator"));
		}

		// Runs once per initialization: only after the SYS_INFO reply has set initialized, and
		// while initializing is still true so that the listener guards suppress sends.
		if (initializing && deviceState.isInitialized()) {
			strobeToggleButton.setChecked(deviceState.isStrobe());
			tailToggleButton.setChecked(deviceState.isTail());
			brightnessSeekBar.setProgress(deviceState.getOutBright());
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> modulationAdapter = (ArrayAdapter<String>) modulationSpinner
					.getAdapter();
			// The spinner position is found by the decimal text of the value; for example,
			// brkFlash 2 looks up the entry "2".
			modulationSpinner.setSelection(modulationAdapter.getPosition(Integer
					.toString(deviceState.getBrkFlash())));
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> sensitivityAdapter = (ArrayAdapter<String>) sensitivitySpinner
					.getAdapter();
			// The stored level is capitalized to match the spinner entries; for example, a reply
			// "abc" looks up "Abc". It must be at least one character long for substring(0, 1).
			sensitivitySpinner.setSelection(sensitivityAdapter.getPosition(deviceState
					.getSenLevel().substring(0, 1).toUpperCase()
					+ deviceState.getSenLevel().substring(1)));
			tailToggleButton.setEnabled(true);
			modulationSpinner.setEnabled(true);
			sensitivitySpinner.setEnabled(true);
			strobeToggleButton.setEnabled(true);
			brightnessSeekBar.setEnabled(true);
			builtOnTextView.setText("Built On: " + deviceState.getBuildDate());
			softwareVersionTextView.setText("Software Version: "
					+ deviceState.getSwVersion());
			serialNumberTextView.setText("Serial Number: "
					+ deviceState.getSerialNumber());
			// Cleared only after every control is set, so the listeners fired above all returned
			// early.
			initializing = false;
			setProgressBarIndeterminateVisibility(false);
			invalidateOptionsMenu();
		}
	}

	/**
	 * Compares the exact request text, so only the bare queries from initializeDevice match a
	 * branch. Commands with an argument, such as TAIL plus " on", match none, and their replies
	 * are consumed without effect.
	 */
	private void processRequest(RequestQueueItem requestItem) {
		if (requestItem.getRequest().equals(MBCommands.STROBE)) {
			// Any reply other than exactly "on" counts as off.
			if (requestItem.getResponse().equals("on")) {
				deviceState.setStrobe(true);
			} else {
				deviceState.setStrobe(false);
			}
		}


		if (requestItem.getRequest().equals(MBCommands.TAIL)) {
			if (requestItem.getResponse().equals("on")) {
				deviceState.setTail(true);
			} else {
				deviceState.setTail(false);
			}
		}

		if (requestItem.getRequest().equals(MBCommands.BRK_FLASH)) {
			deviceState.setBrkFlash(Integer.parseInt(requestItem.getResponse()));
		}

		if (requestItem.getRequest().equals(MBCommands.SEN_LEVEL)) {
			deviceState.setSenLevel(requestItem.getResponse());
		}

		if (requestItem.getRequest().equals(MBCommands.OUT_BRIGHT)) {
			// Brightness comes back in hexadecimal; for example, "ff" gives 255.
			deviceState.setOutBright(Integer.parseInt(requestItem.getResponse(),
					16));
		}

		if (requestItem.getRequest().equals(MBCommands.TL_SET)) {
			// The pattern is kept only when the reply has exactly two space-separated tokens, and
			// then only the second; for example, "x y" gives "y".
			String[] patts = requestItem.getResponse().split(" ");
			if (patts.length == 2) {
				deviceState.setTlPatt(patts[1]);
			}
		}

		if (requestItem.getRequest().equals(MBCommands.ACC_SET)) {
			String[] patts = requestItem.getResponse().split(" ");
			if (patts.length == 2) {
				deviceState.setAccPatt(patts[1]);
			}
		}

		if (requestItem.getRequest().equals(MBCommands.BRK_SET)) {
			String[] patts = requestItem.getResponse().split(" ");
			if (patts.length == 2) {
				deviceState.setBrkPatt(patts[1]);
			}
		}

		if (requestItem.getRequest().equals(MBCommands.SYS_INFO)) {
			deviceState.setSysInfo(requestItem.getResponse());
			// Set only by the SYS_INFO reply, which is the last query sent.
			deviceState.setInitialized(true);
		}
	}

	/**
	 * The receiver is active only while the activity is in the foreground, and it is removed again
	 * in onPause.
	 */
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 the receiver is registered as not exported, so broadcasts from other
			// apps are not delivered to it.
			registerReceiver(bleServiceReceiver, bleServiceIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(bleServiceReceiver, bleServiceIntentFilter());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(bleServiceReceiver);
		showAlert.dismiss();
	}

	/**
	 * Clears and rewrites the preferences. The name and address are stored only with auto-connect
	 * on, so turning it off forgets the device.
	 */
	public void onStop() {
		super.onStop();
		prefs = getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.putBoolean(PREFS_AUTO_CONNECT, bleAutoConnect);
		if (bleAutoConnect) {
			editor.putString(PREFS_NAME, bleDeviceName);
			editor.putString(PREFS_ADDRESS, bleDeviceAddress);
		}
		editor.apply();
	}

	public void onDestroy() {
		super.onDestroy();
		unbindService(bleServiceConnection);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		Intent activityIntent;
		switch (item.getItemId()) {
		case R.id.menu_scan:
			startScan();
			break;
		case R.id.menu_connect:
			if (bleDeviceAddress != null) {
				connectWithAddress(bleDeviceAddress);
			}
			break;
		case R.id.menu_disconnect:
			// DISCONNECTING is set first so that the disconnect broadcast caused by startScan
			// shows no failure dialog.
			state = State.DISCONNECTING;
			updateConnectionState();
			startScan();
			break;
		case R.id.menu_tail:
			activityIntent = new Intent(this, TailActivity.class);
			// Each child screen gets the current MBDeviceState as a Serializable extra; an edited
			// copy comes back in onActivityResult.
			activityIntent.putExtra(MBDeviceState.EXTRA_KEY, deviceState);
			startActivityForResult(activityIntent, REQ_CODE_TAIL_ACTIVITY);
			break;
		case R.id.menu_brake:
			activityIntent = new Intent(this, BrakeActivity.class);
			activityIntent.putExtra(MBDeviceState.EXTRA_KEY, deviceState);
			startActivityForResult(activityIntent, REQ_CODE_BRAKE_ACTIVITY);
			break;
		case R.id.menu_acc:
			activityIntent = new Intent(this, AccActivity.class);
			activityIntent.putExtra(MBDeviceState.EXTRA_KEY, deviceState);
			startActivityForResult(activityIntent, REQ_CODE_ACC_ACTIVITY);
			break;
		case R.id.menu_terminal:
			activityIntent = new Intent(this, TerminalActivity.class);
			activityIntent.putExtra(MBDeviceState.EXTRA_KEY, deviceState);
			startActivityForResult(activityIntent, REQ_CODE_TERMINAL_ACTIVITY);
			break;
		case R.id.menu_help:
			showAlert.showHelpMenuDialog(getApplicationContext());
			break;
		case R.id.menu_about:
			showAlert.showAboutMenuDialog();
			break;
		case R.id.menu_exit:
			// On confirmation, drops the link before leaving the screen.
			showAlert.showExitMenuDialog(new Runnable() {
				@Override
				public void run() {
					bleService.disconnect();
					onBackPressed();
				}
			});
			break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_terminal_menu, menu);

		if (state.equals(State.CONNECTED)) {
			menu.findItem(R.id.menu_disconnect).setVisible(true);
			menu.findItem(R.id.menu_connect).setVisible(false);
			menu.findItem(R.id.menu_terminal).setVisible(true);
		} else {
			menu.findItem(R.id.menu_connect).setVisible(true);
			menu.findItem(R.id.menu_disconnect).setVisible(false);
			menu.findItem(R.id.menu_terminal).setVisible(false);
		}

		if (deviceState.isInitialized()) {
			menu.findItem(R.id.menu_acc).setVisible(true);
			menu.findItem(R.id.menu_brake).setVisible(true);
			menu.findItem(R.id.menu_tail).setVisible(true);
		} else {
			menu.findItem(R.id.menu_disconnect).setVisible(false);
			if (bleDeviceAddress != null) {
				menu.findItem(R.id.menu_acc).setVisible(false);
				menu.findItem(R.id.menu_brake).setVisible(false);
				menu.findItem(R.id.menu_tail).setVisible(false);
			} else {
				menu.findItem(R.id.menu_acc).setVisible(false);
				menu.findItem(R.id.menu_brake).setVisible(false);
				menu.findItem(R.id.menu_tail).setVisible(false);
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "Returned");
		if (requestCode == REQ_CODE_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {
				// Mirrors onServiceConnected; if the user declines to enable Bluetooth, nothing
				// further happens and the state stays ENABLING.
				if (bleAutoConnect && bleDeviceAddress != null) {
					attemptingAutoConnect = true;
					showAutoConnectDialog();
					if (!connectWithAddress(bleDeviceAddress)) {
						showNoConnectDialog();
					}
				} else {
					startScan();
				}
			}
		} else if (requestCode == REQ_CODE_SCAN_ACTIVITY) {
			showAlert.dismiss();
			if (resultCode == Activity.RESULT_OK) {
				bleDeviceAddress = intent
						.getStringExtra("BLE_SCAN_DEVICE_ADDRESS");
				bleDeviceName = intent
						.getStringExtra("BLE_SCAN_DEVICE_NAME");
				bleAutoConnect = intent.getBooleanExtra(
						"BLE_SCAN_AUTO_CONNECT", false);
				if (bleDeviceAddress == null) {
					state = State.DISCONNECTED;
					updateConnectionState();
				} else {
					state = State.CONNECTING;
					updateConnectionState();
					connectWithAddress(bleDeviceAddress);
				}
			} else {
				state = State.DISCONNECTED;
				updateConnectionState();
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			startScan();
		} else {
			if (intent != null) {
				MBDeviceState returnedDeviceState = (MBDeviceState) intent
						.getSerializableExtra(MBDeviceState.EXTRA_KEY);
				if (returnedDeviceState != null) {
					// An accepted edit replaces the local state with the returned copy; a missing
					// extra keeps the old one.
					deviceState = returnedDeviceState;
				}
			}
		}

		if (requestCode != REQ_CODE_ENABLE_BT) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * The timeout is scheduled before connecting, so it is in place even if the connected
	 * broadcast arrives quickly.
	 */
	private boolean connectWithAddress(String address) {
		state = State.CONNECTING;
		updateConnectionState();
		connectTimeoutHandler.postDelayed(abortConnection, CONNECT_TIME);
		return bleService.connect(address);
	}

	private void showAutoConnectDialog() {
		state = State.CONNECTING;
		updateConnectionState();
		showAlert.showAutoConnectDialog(new Runnable() {
			@Override
			public void run() {
				startScan();
			}
		});
	}

	private void showNoConnectDialog() {
		state = State.DISCONNECTED;
		updateConnectionState();
		showAlert.showFailedToConnectDialog(new Runnable() {
			@Override
			public void run() {
				startScan();
			}
		});
	}

	/**
	 * Resets everything tied to the old link. Clearing the queue stops stale requests from
	 * capturing replies from the next device, and DISCONNECTING suppresses the failure dialog when
	 * the disconnect broadcast arrives.
	 */
	private void startScan() {
		deviceState.setInitialized(false);
		disableUI();
		requestQueue.clear();
		bleService.disconnect();
		state = State.DISCONNECTING;
		updateConnectionState();
		Intent bleScanActivityIntent = new Intent(this,
				BluetoothScanActivity.class);
		startActivityForResult(bleScanActivityIntent, REQ_CODE_SCAN_ACTIVITY);
	}

	private void showLostConnectionDialog() {
		state = State.DISCONNECTED;
		updateConnectionState();
		showAlert.showLostConnectionDialog(new Runnable() {
			@Override
			public void run() {
				startScan();
			}
		});
	}

	/**
	 * Posts to the UI thread, since callers may run elsewhere. The state is read when the runnable
	 * runs, so the latest value is what takes effect.
	 */
	private void updateConnectionState() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (state) {
				case STARTING:
					// fall through
				case ENABLING:
					// fall through
				case SCANNING:
					// fall through
				case DISCONNECTED:
					disableUI();
					setProgressBarIndeterminateVisibility(false);
					break;
				case CONNECTING:
					setProgressBarIndeterminateVisibility(true);
					break;
				case CONNECTED:
					setProgressBarIndeterminateVisibility(false);
					break;
				case DISCONNECTING:
					disableUI();
					setProgressBarIndeterminateVisibility(false);
					break;
				default:
					state = State.STARTING;
					setProgressBarIndeterminateVisibility(false);
					break;
				}
				invalidateOptionsMenu();
			}
		});
	}

	/**
	 * The same filter is built on each onResume registration; it lists the service actions the
	 * receiver listens for.
	 */
	private static IntentFilter bleServiceIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lanlerex.motobrake.ACTION_BLE_REQ_ENABLE_BT");
		intentFilter.addAction("com.lanlerex.motobrake.ACTION_BLE_CONNECTED");
		intentFilter.addAction("com.lanlerex.motobrake.ACTION_BLE_DISCONNECTED");
		intentFilter.addAction("com.lanlerex.motobrake.ACTION_BLE_DATA_RECEIVED");
		intentFilter.addAction("com.lanlerex.motobrake.ACTION_MLDP_DISCOVERED");
		return intentFilter;
	}
}
