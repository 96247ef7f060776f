/*
 * Device finder screen that lists the data loggers found by the inherited discovery and opens a
 * logger's web page in a browser when its row is tapped. BRActivity runs discovery and calls the
 * overridden onDevicesFound. That override keeps loggers without an active install wizard part and
 * replaces the list contents, so this screen shows no found-devices dialog. While the list is
 * empty, the empty layout with the rotating progress indicator takes its place.
 */
package com.galnomex.solarweblive.main;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import app.ui.adapter.LoggerAdapter;
import app.state.AppState;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.DataLogger;

import java.util.ArrayList;

public class DMMainPageActivity extends BRActivity implements AdapterView.OnItemClickListener {

    private LoggerAdapter loggerAdapter;
    /**
     * The backing list handed to the adapter; updateLoggerList changes it in place, so the adapter
     * keeps the same object.
     */
    private ArrayList<DataLogger> loggers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar color needs API 21, and translucency is cleared so that the color shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_color_dark));
        }
        setContentView(R.layout.activity_dm_finder);

        // initialize action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0.0F);

        getSupportActionBar().setTitle(R.string.system_monitoring);

        ProgressBar progressIndicator = (ProgressBar) this.findViewById(R.id.inverterSearchProgressIndicator);
        progressIndicator.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        LinearLayout emptyLayout = (LinearLayout) this.findViewById(R.id.inverterSearchProgressContainer);

        // start the rotation of the progressIndicator
        Animation progressAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
        // The rotation repeats without end.
        progressAnimation.setRepeatCount(Animation.INFINITE);
        progressIndicator.setAnimation(progressAnimation);

        // initialize the list adapter
        ListView inverterListView = (ListView) this.findViewById(R.id.list);
        // emptyLayout is shown instead of the list while the adapter has no rows.
        inverterListView.setEmptyView(emptyLayout);

        this.loggers = new ArrayList<>();
        this.loggerAdapter = new LoggerAdapter(this, R.layout.list_item_dm_finder, this.loggers);

        inverterListView.setAdapter(this.loggerAdapter);
        inverterListView.setOnItemClickListener(this);

    }

    public void updateLoggerList(ArrayList<DataLogger> dataLoggers) {
        // Each call replaces the whole list; null or empty input leaves it empty, which brings
        // back the empty view.
        this.loggers.clear();
        if ((dataLoggers != null) && (!dataLoggers.isEmpty())) {
            loggers.addAll(dataLoggers);
        }

        // refresh loggers list on adapter
        this.loggerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDevicesFound(ArrayList<DataLogger> dataLoggers, ArrayList<ScanResult> wifiScanResults,
                                  boolean serviceLoggerFound) {

        // filter out data loggers with a current install wizard part
        ArrayList<DataLogger> filteredList = new ArrayList<>();
        // Null loggers and loggers without LoggerInfo are dropped, while those without
        // InstallWizard or on part 0 are kept; scan results and the service flag are not used.
        if ((dataLoggers != null) && (!dataLoggers.isEmpty())) {
            for (DataLogger dataLogger : dataLoggers) {
                if ((dataLogger != null) && (dataLogger.LoggerInfo != null)) {
                    if ((dataLogger.LoggerInfo.InstallWizard != null)
                        && (dataLogger.LoggerInfo.InstallWizard.CurrentPart != 0)) {
                        continue;
                    }
                    filteredList.add(dataLogger);
                }
            }
        }

        // Called even with an empty result, which clears the list.
        this.updateLoggerList(filteredList);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View,
     * int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // on click on row, open the web page of the device
        final DataLogger logger = this.loggerAdapter.getItem(position);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Builds a plain HTTP address from the logger's IP address in text form.
        intent.setData(Uri.parse("http://" + logger.IpAddress.getHostAddress()));
        startActivity(intent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves like back.
                this.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs after the base onPause has stopped discovery, which already marked loading as
        // stopped.
        AppState.getInstance().stopLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks loading after the base class has run its WiFi, location and permission checks, so
        // the state is set even when discovery was not started.
        AppState.getInstance().startLoading();
    }
}
