/*
 * Builds an indeterminate, non-cancelable progress dialog in the DarkDialog style with the given
 * message; the caller shows it.
 */
package ru.lorvator.coreapp.util;

import android.app.ProgressDialog;
import android.content.Context;

import ru.lorvator.coreapp.R;

public class ProgressDialogHelper {

	public static ProgressDialog getDialog(Context context, String title){
		ProgressDialog progress = new ProgressDialog(context, R.style.DarkDialog);
		progress.setIndeterminate(true);
		progress.setMessage(title);
		progress.setCancelable(false);
		return progress;
	}
}
