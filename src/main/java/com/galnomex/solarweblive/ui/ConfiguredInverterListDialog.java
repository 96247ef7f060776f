/*
 * Shows DataLogger entries in a dialog list, passes the tapped one to the SetupWizardActivity that
 * opened it, then closes. The constructor wires one list, adapter and click listener, and
 * setLoggers later refills that same list.
 */
package com.galnomex.solarweblive.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.adapter.LoggerAdapter;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.DataLogger;
import com.galnomex.solarweblive.main.SetupWizardActivity;

import java.util.ArrayList;

public class ConfiguredInverterListDialog extends Dialog implements AdapterView.OnItemClickListener {

	/**
	 * Backing list shared with the adapter. It is refilled in place and never replaced, so the
	 * adapter keeps reading it.
	 */
	private ArrayList<DataLogger> loggers;
	private LoggerAdapter adapter;
	private final Context context;

	public ConfiguredInverterListDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		setContentView(R.layout.dialog_configured_inverterlist);
		TextView alertTitle = (TextView) this.findViewById(android.R.id.title);
		alertTitle.setSingleLine(false);
		setTitle(R.string.configured_inverterlist_dialog_caption);
		ListView list = (ListView) findViewById(R.id.list);
		loggers = new ArrayList<DataLogger>();
		adapter = new LoggerAdapter(this.context, R.layout.list_item_inverterlist_dialog, loggers);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	/**
	 * Copies the given entries into the shared list. A null argument makes addAll throw.
	 */
	public void setLoggers(ArrayList<DataLogger> loggers) {
		this.loggers.clear();
		this.loggers.addAll(loggers);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The constructor's context must be a SetupWizardActivity, or this cast fails on the first
		// tap.
		SetupWizardActivity activity = (SetupWizardActivity) this.context;
		activity.selectLogger(adapter.getItem(position));
		this.dismiss();
	}

}
