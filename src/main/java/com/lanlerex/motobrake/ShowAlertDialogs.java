/*
 * Every dialog goes through show, which first dismisses the one still held, so at most one dialog
 * from this object is up at a time, and which adds only the buttons whose string id is non-zero.
 * dismiss can be called at any time and always forgets the held dialog, even one already closed by
 * its buttons.
 */
package com.lanlerex.motobrake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows the app's alert dialogs over the given activity, one at a time. The Runnable handed to a
 * dialog is its action.
 */
public class ShowAlertDialogs {
	private final Activity activity;
	private AlertDialog dialog;

	public ShowAlertDialogs(Activity activity) {
		this.activity = activity;
	}

	/** The action runs on OK; cancel only closes. */
	public void showLostConnectionDialog(Runnable action) {
		show(R.string.lost_title, activity.getString(R.string.lost_contents),
				R.string.lost_ok_button, action, R.string.lost_cancel_button, null);
	}

	/** The action runs on cancel; the dialog is dismissed when the connection comes up. */
	public void showAutoConnectDialog(Runnable action) {
		show(R.string.autoconnect_title, activity.getString(R.string.autoconnect_contents), 0, null,
				R.string.autoconnect_cancel_button, action);
	}

	/**
	 * As with the lost-connection dialog, OK runs the action and cancel only closes.
	 */
	public void showFailedToConnectDialog(Runnable action) {
		show(R.string.noconnect_title, activity.getString(R.string.noconnect_contents),
				R.string.noconnect_ok_button, action, R.string.noconnect_cancel_button, null);
	}

	/**
	 * The text is read from the given context, while the dialog itself still shows over the held
	 * activity.
	 */
	public void showHelpMenuDialog(Context context) {
		show(R.string.help_title, context.getString(R.string.help_contents),
				R.string.help_ok_button, null, 0, null);
	}

	public void showAboutMenuDialog() {
		show(R.string.about_title, activity.getString(R.string.about_contents),
				R.string.about_ok_button, null, 0, null);
	}

	public void showExitMenuDialog(Runnable action) {
		show(R.string.exit_title, activity.getString(R.string.exit_contents),
				R.string.exit_ok_button, action, R.string.exit_cancel_button, null);
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Cleared even when the dialog had already closed, so a second dismiss does nothing.
		dialog = null;
	}

	private void show(int title, String contents, int okButton, Runnable okAction,
			int cancelButton, Runnable cancelAction) {
		dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title)
				.setMessage(contents);
		// 0 stands for "no button": the auto-connect dialog has only a cancel button, and help and
		// about have only OK.
		if (okButton != 0) {
			builder.setPositiveButton(okButton, run(okAction));
		}
		if (cancelButton != 0) {
			builder.setNegativeButton(cancelButton, run(cancelAction));
		}
		dialog = builder.show();
	}

	/**
	 * A null action still yields a listener, so the button just closes the dialog, as AlertDialog
	 * buttons do, without running anything.
	 */
	private static DialogInterface.OnClickListener run(final Runnable action) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (action != null) {
					action.run();
				}
			}
		};
	}
}
