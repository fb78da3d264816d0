/*
 * Runs the app on Robolectric within one process: the constructor grants the Bluetooth permissions
 * and registers the real BluetoothService's binder for bindService. settle keeps a stack of
 * activity controllers in step with the app, pushing a screen for each startActivityForResult and
 * popping it with its result when it finishes, since Robolectric only records started activities.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanlerex.motobrake.BluetoothService;
import com.lanlerex.motobrake.ConfigurationActivity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for the Android system's part, on Robolectric: it creates the real BluetoothService and
 * serves its binder, switches the Bluetooth radio on when asked to, puts the stand-in light unit
 * in range, launches ConfigurationActivity and opens each activity that a screen starts for
 * result, handing the result back when it finishes. A person's taps reach the screen in front
 * through it, and it tells what that screen shows.
 */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final BluetoothAdapter adapter;
	public LightUnit unit;
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private final Deque<Intent> requests = new ArrayDeque<>();

	/** The radio starts off unless radioOn is called; the unit is in range once it is on. */
	public AndroidHost() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothService.class), service.onBind(null));
		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
	}

	public AndroidHost radioOn() {
		shadowOf(adapter).setEnabled(true);
		if (unit == null) {
			unit = new LightUnit(adapter);
		}
		return this;
	}

	/** Launches the app as the launcher does. */
	public AndroidHost start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, ConfigurationActivity.class);
		screens.push(Robolectric.buildActivity(ConfigurationActivity.class, launch).setup());
		settle();
		return this;
	}

	/** Leaves the app, every screen closed, and launches it again. */
	public AndroidHost restart() {
		screens.peek().pause().stop();
		while (!screens.isEmpty()) {
			screens.pop().destroy();
		}
		requests.clear();
		return start();
	}

	public Activity front() {
		return screens.isEmpty() ? null : screens.peek().get();
	}

	/** Runs what is due on the main thread, and opens and closes screens as the app asks. */
	public void settle() {
		boolean changed = true;
		while (changed && !screens.isEmpty()) {
			shadowOf(Looper.getMainLooper()).idle();
			Activity front = front();
			ShadowActivity.IntentForResult next = shadowOf(front).getNextStartedActivityForResult();
			changed = next != null || front.isFinishing();
			// Android would show a prompt that the person may refuse; here the request is always
			// granted: the radio goes on, the unit comes into range and RESULT_OK returns at once.
			if (next != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.intent.getAction())) {
				radioOn();
				shadowOf(front).receiveResult(next.intent, Activity.RESULT_OK, null);
			} else if (next != null) {
				screens.peek().pause().stop();
				requests.push(next.intent);
				screens.push(Robolectric.buildActivity(screenClass(next.intent), next.intent).setup());
			} else if (front.isFinishing()) {
				screens.pop().pause().stop().destroy();
				if (!screens.isEmpty()) {
					screens.peek().restart();
					shadowOf(front()).receiveResult(requests.pop(), shadowOf(front).getResultCode(),
							shadowOf(front).getResultIntent());
					screens.peek().resume();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> screenClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public void waitSeconds(double seconds) {
		// idleFor moves the main looper's clock forward, so delayed posts such as the scan stop
		// run without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
		settle();
	}

	/** The dialog in front, if one is showing. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** Taps the dialog button, list row, button or check box that shows the text or has the id. */
	public void tap(String text) {
		View root = dialog() != null ? dialog().getWindow().getDecorView() : content();
		View view = find(root, text);
		if (view == null) {
			throw new IllegalArgumentException("Nothing to tap: " + text);
		}
		if (view.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		settle();
	}

	/** Chooses a visible item of the options menu by its title. */
	public void menu(String title) {
		for (MenuItem item : menuItems()) {
			if (item.getTitle().toString().equalsIgnoreCase(title)) {
				shadowOf(front()).clickMenuItem(item.getItemId());
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("No menu item: " + title);
	}

	public void up() {
		shadowOf(front()).clickMenuItem(android.R.id.home);
		settle();
	}

	public void back() {
		front().onBackPressed();
		settle();
	}

	public void type(String text) {
		((EditText) find(content(), EditText.class)).setText(text);
		settle();
	}

	/** Chooses the entry of the spinner that holds it. */
	public void pick(String entry) {
		for (View v : views(content())) {
			if (v instanceof Spinner) {
				Spinner spinner = (Spinner) v;
				for (int i = 0; i < spinner.getCount(); i++) {
					if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(entry)) {
						spinner.setSelection(i);
						settle();
						return;
					}
				}
			}
		}
		throw new IllegalArgumentException("No spinner entry: " + entry);
	}

	/** Drags the seek bar to the value and lets go. */
	public void slide(int value) {
		SeekBar bar = (SeekBar) find(content(), SeekBar.class);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(value);
		listener.onStopTrackingTouch(bar);
		settle();
	}

	/** What the screen in front shows: its title, its views, its menu and any dialog over it. */
	public String screen() {
		if (front() == null) {
			return "(the app has closed)\n";
		}
		CharSequence title = front().getActionBar() != null ? front().getActionBar().getTitle()
				: front().getTitle();
		StringBuilder out = new StringBuilder("== " + title + " ==\n");
		out.append(describe(content()));
		List<String> titles = new ArrayList<>();
		for (MenuItem item : menuItems()) {
			titles.add(item.getTitle().toString());
		}
		out.append("menu: ").append(String.join(" | ", titles)).append('\n');
		if (dialog() != null) {
			out.append("-- dialog --\n").append(describe(dialog().getWindow().getDecorView()));
		}
		return out.toString();
	}

	private View content() {
		return front().findViewById(android.R.id.content);
	}

	private List<MenuItem> menuItems() {
		Menu menu = new RoboMenu(front());
		front().onCreateOptionsMenu(menu);
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				items.add(menu.getItem(i));
			}
		}
		return items;
	}

	private String describe(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		String off = v.isEnabled() ? "" : " (disabled)";
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
		if (v instanceof Spinner) {
			return "<" + ((Spinner) v).getSelectedItem() + ">" + off + "\n";
		} else if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			boolean row = v instanceof LinearLayout
					&& ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL;
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < group.getChildCount(); i++) {
				String child = describe(group.getChildAt(i));
				out.append(row ? child.replace('\n', ' ') : v instanceof AdapterView ? "* "
						+ child.trim().replace('\n', ' ') + "\n" : child);
			}
			return row && out.length() > 0 ? out.toString().trim() + "\n" : out.toString();
		} else if (v instanceof SeekBar) {
			SeekBar bar = (SeekBar) v;
			return v.getContentDescription() + ": " + bar.getProgress() + "/" + bar.getMax() + off
					+ "\n";
		} else if (v instanceof CompoundButton) {
			return (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text + off + "\n";
		} else if (v instanceof EditText) {
			return "typed: '" + text + "'\n";
		} else if (v instanceof Button) {
			String name = text.isEmpty() ? idName(v) + (v.isActivated() ? ":lit" : ":dark") : text;
			return "[" + name + "]" + off + "\n";
		}
		return text.isEmpty() ? "" : text + "\n";
	}

	private View find(View root, Object wanted) {
		for (View v : views(root)) {
			if (wanted instanceof Class) {
				if (((Class<?>) wanted).isInstance(v)) {
					return v;
				}
			} else if (v.isShown() && (idName(v).equals(wanted) || v instanceof TextView
					&& ((TextView) v).getText().toString().equals(wanted))) {
				View parent = v.getParent() instanceof View ? (View) v.getParent() : null;
				if (parent != null && parent.getParent() instanceof AdapterView) {
					return parent;
				} else if (v.isClickable()) {
					return v;
				}
			}
		}
		return null;
	}

	private static List<View> views(View root) {
		List<View> all = new ArrayList<>();
		all.add(root);
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) all.get(i);
				for (int j = 0; j < group.getChildCount(); j++) {
					all.add(group.getChildAt(j));
				}
			}
		}
		return all;
	}

	private String idName(View v) {
		return v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(
				v.getId()) : "";
	}
}
