/*
 * Builds and shows the exit confirmation dialog with labels from native translations of the exit,
 * yes and no keys, or from the app's string resources when a key comes back unchanged. Yes calls
 * the activity's quitApp, while No or cancelling clears its exitDialogShown flag.
 */
package com.quanonia.application;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quanonia.karisma.R;

class ExitDialogRunnable implements Runnable {

	/**
	 * Supplies the fallback label resources, and is the target of quitApp and the exitDialogShown
	 * updates made by the buttons.
	 */
	final MainActivity activity;

	ExitDialogRunnable(MainActivity activity){
		this.activity = activity;
	}

	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mOwnerActivity);

		// fall back to the app resources when no native translation exists
		String strExit ="EXIT_APPLICATION_TEXT";
		String translate = AppContext.nativeTranslate(strExit);
		String strExitLabel = null;
		if (translate.compareTo(strExit) == 0)
 			strExitLabel = this.activity.getResources().getString(R.string.exit);
		else
 			strExitLabel = translate;

		String strYes = "YES";
		translate = AppContext.nativeTranslate(strYes);
		String strYesLabel = null;
		// compareTo returning 0 means the key came back untranslated: "YES" returning "YES" picks
		// R.string.yes, and any other text is used as is.
		if (translate.compareTo(strYes) == 0)
 			strYesLabel = this.activity.getResources().getString(R.string.yes);
		else
 			strYesLabel = translate;

		String strNo = "NO";
		translate = AppContext.nativeTranslate(strNo);
		String strNoLabel = null;
		if (translate.compareTo(strNo) == 0)
 			strNoLabel = this.activity.getResources().getString(R.string.no);
		else
 			strNoLabel = translate;

		builder.setMessage (strExitLabel);
		builder.setCancelable(true)
		.setPositiveButton(strYesLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				activity.quitApp();	            		

			}
		})
		.setNegativeButton(strNoLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				activity.exitDialogShown = false;
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				activity.exitDialogShown = false;
			}
		})
		.show();

	}
}
