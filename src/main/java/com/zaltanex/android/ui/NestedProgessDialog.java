package com.zaltanex.android.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One shared progress dialog. Calls nest: each show needs its cancel, and the dialog goes away
 * with the last cancel. Use from the UI thread only.
 */
public class NestedProgessDialog {
	private static ProgressDialog kDialog = null;
	private static int kCount = 0;

	public static void show(Context context, int messageResId) {
		kCount++;
		if (kDialog == null) {
			kDialog = new ProgressDialog(context);
			kDialog.setIndeterminate(true);
			kDialog.setCancelable(false);
			kDialog.setMessage(context.getString(messageResId));
			kDialog.show();
		} else {
			kDialog.setMessage(context.getString(messageResId));
		}
	}

	public static void cancel() {
		if (kCount == 0) {
			return;
		}
		kCount--;
		if (kCount == 0 && kDialog != null) {
			kDialog.dismiss();
			kDialog = null;
		}
	}
}
