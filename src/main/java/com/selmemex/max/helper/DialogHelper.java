package com.selmemex.max.helper;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialogs of the connect and sync steps. The callers show them; a null dialog is ignored.
 */
public class DialogHelper {

	/** A spinning progress dialog with the message, not shown yet. */
	public static ProgressDialog showProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(message);
		return dialog;
	}

	/** Hides the dialog; it can be shown again. */
	public static void hideDialog(ProgressDialog dialog) {
		if (dialog != null) {
			dialog.hide();
		}
	}

	/** Dismisses the dialog for good, when its screen goes away. */
	public static void dismissDialog(ProgressDialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
