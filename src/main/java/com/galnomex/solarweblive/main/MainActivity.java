/*
 * Hosts the app's main screen and a navigation drawer, and lays fragments for settings, feedback,
 * login and service messages over the main fragment. Each screen change sets currentScreen and
 * lastScreen before calling switchFragment. switchFragment then reads currentScreen to decide
 * whether to add a fragment on top or remove it and resume the main fragment. Back and the home
 * arrow return to MAIN through showFragment. The activity is also the Volley listener for the
 * portal sign-in request, and it observes AppState only while resumed.
 */
package com.galnomex.solarweblive.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galnomex.solarweblive.common.DisplayEnums;
import app.state.AppState;
import app.ui.adapter.NavDrawerAdapter;
import app.ui.adapter.NavItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.DataPacket;
import com.galnomex.solarweblive.data.IDataObserver;
import com.galnomex.solarweblive.data.ResponseData;
import com.galnomex.solarweblive.data.SolarwebLoginRD;
import com.galnomex.solarweblive.fragment.FeedbackFragment;
import com.galnomex.solarweblive.fragment.LoginFragment;
import com.galnomex.solarweblive.fragment.MainFragment;
import com.galnomex.solarweblive.fragment.MessagesFragment;
import com.galnomex.solarweblive.fragment.SettingsFragment;
import com.galnomex.solarweblive.net.SolarwebRequests;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements RefreshListener through refresh, IDataObserver through notifyDataChange, and Volley's
 * success and error listeners for the sign-in request started from the drawer.
 */
public class MainActivity extends AppCompatActivity implements RefreshListener, IDataObserver, Response.ErrorListener, Response.Listener<DataPacket> {
	
	/**
	 * Tracks which view is in front. onPrepareOptionsMenu and onBackPressed switch on it, and
	 * switchFragment treats any value but MAIN as an overlay.
	 */
	enum Screen {
		NAVDRAWER_OPEN,
		MAIN,
		SETTINGS,
		FEEDBACK,
		LOGIN,
		SERVICE_MESSAGES
	}
	
	/* Navigation Drawer*/
	private ActionBarDrawerToggle drawerToggle;
	DrawerLayout drawerLayout;
	ListView drawerList;
	private NavDrawerAdapter drawerAdapter;
	/* Layout */
	ImageView blurredBackground;
	private TextView userNameView;
	
	/* Fragments */
	private MainFragment mainFragment;
	private SettingsFragment settingsFragment;
	private FeedbackFragment feedbackFragment;
	private LoginFragment loginFragment;
	private MessagesFragment serviceMessagesFragment;
	
	/**
	 * Both start as MAIN, and every screen change in this class assigns them together to the same
	 * value.
	 */
	Screen currentScreen, lastScreen;
	/**
	 * Holds the icon for each drawer title by index. The loop in onCreate reads drawerIcons[i] for
	 * title i, so the titles array may have at most as many entries as this array.
	 */
	private final Integer[] drawerIcons = {0, R.drawable.ic_action_open_sw_pro, R.drawable.ic_action_add, R.drawable.ic_action_search, R.drawable.ic_action_search, R.drawable.ic_action_social_notifications_light, 0, R.drawable.ic_action_create, R.drawable.ic_action_settings, 0};

	public MainActivity() {
		currentScreen = Screen.MAIN;
		lastScreen = Screen.MAIN;
	}
	
	@SuppressLint("CommitTransaction")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The status bar colour calls exist only from API 21, so older devices keep their default
		// bar.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_color_dark));
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN  ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Phones are locked to portrait, while devices whose resources flag them as tablets keep
		// rotation.
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.activity_main);
		
		AppState.getInstance().setListener(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The bar is transparent and untitled on the main screen; overlay screens set their own
		// title through setTitle.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getSupportActionBar().setTitle("");
		
		String[] navMenuTitles = getResources().getStringArray(R.array.navigation_drawer_items);
		
		// Separate drawer and navigation list
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		
		// Header and footer are inflated without a parent and added before setAdapter. The header
		// takes list position 0, so title i of the array lands at position i+1, which is what the
		// case numbers in selectDrawerItem count.
		View drawerHeader = getLayoutInflater().inflate(R.layout.navdrawer_header, null);
		View drawerFooter = getLayoutInflater().inflate(R.layout.navdrawer_footer, null);
		userNameView = (TextView)drawerHeader.findViewById(R.id.textView1);
		// updateUserName writes into userNameView, so the view must be looked up first.
		updateUserName();
		drawerList.addHeaderView(drawerHeader, null, true);
		drawerList.addFooterView(drawerFooter, null, true);

		List<NavItem> listItems = new ArrayList<NavItem>();
		for (int i = 0; i < navMenuTitles.length; i++) {
			listItems.add(new NavItem(navMenuTitles[i], drawerIcons[i]));
		}
		
		// A transparent scrim leaves the content undimmed while the drawer is open.
		drawerLayout.setScrimColor(ContextCompat.getColor(this, android.R.color.transparent));
		drawerAdapter = new NavDrawerAdapter(MainActivity.this, R.layout.navdrawer_list_item, listItems);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		drawerList.setItemChecked(0,true);		
		
		blurredBackground = (ImageView) findViewById(R.id.blurredSliderBg);
		
		drawerToggle = new NavDrawerToggle(this, MainActivity.this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		
		// On recreation the framework restores the fragments itself, so no replace is committed
		// and mainFragment is the restored one, found by the tag the replace gave it.
		boolean firstCreate = savedInstanceState == null;
		if(firstCreate) {
			mainFragment = new MainFragment();
		} else {
			mainFragment = (MainFragment) getFragmentManager().findFragmentByTag("main");
		}

		settingsFragment = new SettingsFragment();
		feedbackFragment = new FeedbackFragment();
		loginFragment = new LoginFragment();
		serviceMessagesFragment = new MessagesFragment();
	
		if(firstCreate) {
			android.app.FragmentManager fragmentManager = getFragmentManager();
			android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			fragmentTransaction.replace(R.id.content, mainFragment, "main");
			
			fragmentTransaction.commit();
			// Running the transaction at once means mainFragment is attached before
			// ErrorHandler.attach receives it below.
			fragmentManager.executePendingTransactions();
		}
		ErrorHandler.getInstance().attach(this, mainFragment);
	}

	/**
	 * Forwards drawer taps by list position, in which the header row counts as 0.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			selectDrawerItem(position);
		}
	}
	
	@SuppressLint ("CommitTransaction")
	private void selectDrawerItem(final int position) {
		// A Handler created without arguments binds to the calling thread's looper, here the UI
		// thread. The switch therefore runs after the click callback has returned, and the drawer
		// is closed before the screen changes.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				drawerLayout.closeDrawer(drawerList);

				// Positions 1, 7 and 10 have no case and do nothing. Case 0 is the header row;
				// after showing the login screen it falls through into the empty default.
				switch (position) {
				case 2:
					startDeviceSearch();
					break;
				case 3: // Setup wizard
					openSetupWizard();
					break;
				case 4: // Open DMMainPage
					openDmMainPage();
					break;
				case 5: // Find Ohmpilots
					openOhmpilotFinder();
					break;
				case 6: // Service messages
					showServiceMessages();
					break;
				case 8: // Send feedback
					lockDrawer();
					// Feedback has no helper method, so these steps repeat those of showSettings
					// with the feedback title and fragment.
					lastScreen = currentScreen = Screen.FEEDBACK;
					setTitle(R.string.fb_caption);
					switchFragment(feedbackFragment);
					break;
				case 9: // Settings
					showSettings();
					break;
				case 11:
					showOpenLinkDialog();
					break;
				case 0: // Login
					showLoginScreen(false);
				default:
					break;
				}
			}
		});
	}
	
	private void showSettings() {
		lastScreen = currentScreen = Screen.SETTINGS;
		setTitle(R.string.navdrawer_settings);
		lockDrawer();
		switchFragment(settingsFragment);
	}
	
	/**
	 * Takes the overlay fragment to dismiss. Setting currentScreen to MAIN first makes
	 * switchFragment remove that fragment and restart the main one, and the drawer is unlocked
	 * again.
	 */
	private void showFragment(Fragment fragment) {
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		
		lastScreen = currentScreen = Screen.MAIN;
		
		switchFragment(fragment);
		
		getSupportActionBar().setTitle("");
	}
	
	/**
	 * With the drawer indicator disabled, the toggle no longer consumes home taps, so the home
	 * arrow reaches onOptionsItemSelected and acts as back.
	 */
	private void lockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	public void showLoginScreen(boolean authenticationFailed) {
		// Does nothing when both fields are already LOGIN, so repeated calls don't rerun the
		// switch or queue the error again. With authenticationFailed true, the login fragment is
		// given ERROR_AUTHENTICATION_FAILED to show.
		if(lastScreen != Screen.LOGIN || currentScreen != Screen.LOGIN) {
			lockDrawer();
			lastScreen = currentScreen = Screen.LOGIN;
			setTitle(R.string.preferences_caption);
			
			if(authenticationFailed)
				loginFragment.setPendingError(DisplayEnums.DataChangeType.ERROR_AUTHENTICATION_FAILED);
			switchFragment(loginFragment);
		}
	}
	
	public void showServiceMessages() {
		lockDrawer();
		lastScreen = currentScreen = Screen.SERVICE_MESSAGES;
		setTitle(R.string.service_messages);
		switchFragment(serviceMessagesFragment);
	}
	
	@SuppressLint ("CommitTransaction")
	private void switchFragment(Fragment fragment) {
		android.app.FragmentManager fragmentManager = getFragmentManager();
		android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		
		if(currentScreen != Screen.MAIN) {
			mainFragment.stopUpdates();
			mainFragment.hidePager();
			// don't attach old settings fragment after login
			if(fragment.equals(loginFragment)) {
				fragmentTransaction.remove(settingsFragment);
			}
			// Reopening a screen whose fragment is still added skips the add, since adding the
			// same instance twice makes the fragment manager throw.
			if(!fragment.isAdded())
				fragmentTransaction.add(R.id.content, fragment);
		} else {
			fragmentTransaction.remove(fragment);
			mainFragment.showPager();
			mainFragment.startUpdates();
		}
		fragmentTransaction.commit();
		// Executing at once keeps isAdded current for the next call.
		fragmentManager.executePendingTransactions();
	}
	
	public void openDmMainPage() {
		launchActivity(DMMainPageActivity.class);
	}
	
	/**
	 * The dialog is not cancelable, so only Yes or No closes it. Yes opens the configured link in
	 * a browser; No just dismisses the dialog.
	 */
	public void showOpenLinkDialog() {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(R.string.open_link_in_browser).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.twentyfour_hours_sun_link)));
				
				MainActivity.this.startActivity(intent);
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		AlertDialog alert = dlgAlert.create();
		// The title feature has to be requested before show.
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}
	
	private void launchActivity(Class<?> activity) {
		Intent intent = new Intent(this, activity);
		// FLAG_ACTIVITY_CLEAR_TOP clears any activities that sit above an existing instance of the
		// target in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void openSetupWizard() {
		// Start Setup Wizard activity
		launchActivity(SetupWizardActivity.class);
	}
	
	public void openOhmpilotFinder() {
		launchActivity(OhmpilotFinderActivity.class);
	}
	
	private void startDeviceSearch() {
		// This activity is both the success and the error listener, so the result arrives in
		// onResponse or onErrorResponse.
		SolarwebRequests.requestLogin(this, this);
	}
	
	@Override
	public void onResponse(final DataPacket response) {
		// Null packets are ignored, and an unsuccessful packet goes to ErrorHandler whatever its
		// type. Only a successful SolarwebLoginRD with a non-empty Url opens a browser; any other
		// successful packet is dropped.
		if(response == null)
			return;
		
		if(!response.Success) {
			ErrorHandler.getInstance().handleError(response);
		} else if(response instanceof SolarwebLoginRD) {
			ResponseData data = ((SolarwebLoginRD) response).Data;
			if(data != null) {
				String url = data.Url;
				// Open the returned address in the browser
				if(url != null && !url.isEmpty()) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			}
		}
	}
	
	@Override
	public void onErrorResponse(VolleyError volleyError) {
		// the web portal's sign-in address could not be had
		Toast.makeText(this, R.string.error_loading_data, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Calling syncState after the state is restored makes the toggle icon match whether the
		// drawer is open.
		drawerToggle.syncState();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actions_main, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.action_send);
		
		// The send action is visible only on the feedback screen, where onOptionsItemSelected
		// passes it to feedbackFragment.sendFeedback.
		switch (currentScreen) {
		case MAIN:
			menuItem.setVisible(false);
			break;
		case NAVDRAWER_OPEN:
			menuItem.setVisible(false);
			break;
		case SETTINGS:
			menuItem.setVisible(false);
			break;
		case FEEDBACK:
			menuItem.setVisible(true);
			break;
		case LOGIN:
			menuItem.setVisible(false);
			break;
		case SERVICE_MESSAGES:
			menuItem.setVisible(false);
			break;
		default:
			break;
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home taps only while its drawer indicator is enabled. On locked
		// overlay screens, home falls through to onBackPressed.
		if(drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		switch (item.getItemId()) {
		case R.id.action_send:
			if(feedbackFragment != null)
				feedbackFragment.sendFeedback();
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Each overlay case returns to MAIN through showFragment. Only MAIN reaches the default
		// back behaviour, which leaves the activity.
		switch (currentScreen) {
		case NAVDRAWER_OPEN:
			// Close the navigation drawer
			drawerLayout.closeDrawer(drawerList);
			break;
		case SETTINGS: // Go back to the main screen
			// If settings cleared the cache, the main fragment is reset before it becomes visible
			// again.
			if(settingsFragment.isCacheCleared()) {
				mainFragment.reset();
				mainFragment.updateWizardButton();
			}
			showFragment(settingsFragment);
			break;
		case FEEDBACK:
			feedbackFragment.hideKeyboard();
			showFragment(feedbackFragment);
			break;
		case LOGIN:
			// Hide soft keyboard
			if(loginFragment.getActivity() != null) {
				if(loginFragment.getView() != null) {
					InputMethodManager imm = (InputMethodManager)loginFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(loginFragment.getView().getWindowToken(), 0);
				}
			}
			// Without an access token, the login fragment's session is cleared before the screen
			// is left.
			if(AppState.getInstance().getAccessToken() == null)
				loginFragment.clearSession();
				
			updateUserName();
			// When loginFragment reports ready, AppState's token and user are set to null and the
			// main fragment is reset.
			if(loginFragment.isReady()) {
				AppState.getInstance().onTokenChanged(null);
				AppState.getInstance().onUserChanged(null);
				mainFragment.reset();
				mainFragment.updateWizardButton();
			}
			showFragment(loginFragment);
			break;
		case SERVICE_MESSAGES:
			showFragment(serviceMessagesFragment);
			break;
		default:
			super.onBackPressed();
			break;
		}
	}
	
	@Override
	public void setTitle(int resId) {
		getSupportActionBar().setTitle(resId);
	}
	
	@Override
	public void refresh() {
		// Puts AppState into its error state with the loading message, then resets the main
		// fragment and its wizard button.
		AppState.getInstance().setError(true, R.string.loading_data);
		mainFragment.reset();
		mainFragment.updateWizardButton();
	}
	
	@Override
	public void notifyDataChange(DisplayEnums.DataChangeType type) {
		// Refresh the drawer entries for service message changes
		if(type == DisplayEnums.DataChangeType.SERVICE_MESSAGES) {
			drawerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume()	{
		super.onResume();
		// This activity is observed only between onResume and onPause, so notifyDataChange doesn't
		// reach it while paused. Maintenance windows are saved on every pause.
		AppState.getInstance().registerObserver(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AppState.getInstance().unregisterObserver(this);
		AppState.getInstance().saveMaintenanceWindows();
	}
	
	@Override
	public void onDestroy()	{
		super.onDestroy();
		AppState.getInstance().recycleBitmaps();
	}
	
	public void updateUserName() {
		String loggedInUser = AppState.getInstance().getLoggedInUser();
		String userTextViewName = null;
		// "Demo User" counts as logged out. For it, as for null, the header shows the login label;
		// any other name is shown as it is.
		if(loggedInUser != null && !loggedInUser.equals("Demo User")) {
			// User logged in -> show user name.
			userTextViewName = loggedInUser;
		} else {
			// No user logged in -> show "Log in"
			userTextViewName = getResources().getString(R.string.login_btn_label);
		}
		userNameView.setText(userTextViewName);
	}
}
