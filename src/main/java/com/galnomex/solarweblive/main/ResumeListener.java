/*
 * Dialog click handler that sets the given activity's stopped flag, stops AppState loading and
 * cancels the dialog, in that order.
 */
package com.galnomex.solarweblive.main;

import android.content.DialogInterface;

import app.state.AppState;

/*
 * called by dialogue 
 */
class ResumeListener implements DialogInterface.OnClickListener
{
	final BRActivity activity;
	
	ResumeListener (BRActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick (DialogInterface dialog, int which)
	{
		activity.stopped = true;
		AppState.getInstance().stopLoading();
		dialog.cancel ();
	}
}
