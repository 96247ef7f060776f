/*
 * Lists inverter search results in a dialog and reports the tapped entry to the
 * SetupWizardActivity before closing. Results reach the list only through setResults, which copies
 * them into the list the adapter was built on.
 */
package com.galnomex.solarweblive.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.adapter.SearchResultAdapter;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.InverterSearchResult;
import com.galnomex.solarweblive.main.SetupWizardActivity;

import java.util.ArrayList;

public class InverterListDialog extends Dialog implements AdapterView.OnItemClickListener {

	/**
	 * The adapter holds this list too. clear and addAll keep the same instance, so
	 * notifyDataSetChanged is enough to refresh the rows.
	 */
	private ArrayList<InverterSearchResult> results;
	private SearchResultAdapter adapter;
	private final Context context;
	
	public InverterListDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		setContentView(R.layout.dialog_inverterlist);
		setTitle(R.string.inverterlist_dialog_caption);
		// Lets a long caption wrap instead of being cut to one line.
		TextView alertTitle = (TextView) this.findViewById(android.R.id.title);
		alertTitle.setSingleLine(false);
		ListView list = (ListView) findViewById(R.id.list);
		results = new ArrayList<InverterSearchResult>();
		adapter = new SearchResultAdapter(this.context, R.layout.list_item_inverterlist_dialog, results);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}
	
	public void setResults(ArrayList<InverterSearchResult> results) {
		this.results.clear();
		this.results.addAll(results);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Throws ClassCastException if the dialog was built with any context other than a
		// SetupWizardActivity.
		SetupWizardActivity activity = (SetupWizardActivity) this.context;
		activity.selectInverter(adapter.getItem(position));
		this.dismiss();
	}

}
