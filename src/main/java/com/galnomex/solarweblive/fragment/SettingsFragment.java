/*
 * Settings screen built from an XML preference resource. It shows the logged-in user and the app
 * version, sends a login click to the host activity, and routes a clear-cache click through a
 * yes/no confirmation dialog. It also paints a darkened copy of the cached app icon bitmap behind
 * the list. Small listener classes handle the clicks and call back into this fragment. A confirmed
 * clear resets AppState and sets a flag that callers can query.
 */
package com.galnomex.solarweblive.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.state.AppState;

import com.galnomex.solarweblive.R;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Set by clearCache and read through isCacheCleared; nothing here sets it back to false.
     */
    boolean cacheCleared = false;

    void showClearCacheDialog() {
        // Without an attached activity there is no context for the dialog, so the click does
        // nothing.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog is not cancelable, so it closes only through yes, which clears the cache,
            // or no, which cancels it.
            builder.setMessage(R.string.clear_cache_dialog_text)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new ClearCacheConfirmListener(this))
                            .setNegativeButton(R.string.no, new CancelDialogListener(this));
            AlertDialog alertDialog = builder.create();
            // Requested before show, since window features must be set before the dialog's content
            // is installed.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
        }
    }

    void clearCache() {
        // The flag and the reset happen even while detached; only the toast depends on an
        // activity.
        cacheCleared = true;
        AppState.getInstance().reset();
        if (this.getActivity() != null) {
            Toast toast = Toast.makeText(this.getActivity(), R.string.clear_cache_finished, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // The toast is built either way but shown only when the window is active and the
            // activity is not finishing.
            if (this.getActivity().getWindow().isActive() && !this.getActivity().isFinishing()) {
                toast.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        this.setHasOptionsMenu(true);

        // get user name
        String loggedInUser = AppState.getInstance().getLoggedInUser();
        // Without a logged-in user, the summary shows the fixed text Demo User.
        if (loggedInUser == null) {
            loggedInUser = "Demo User";
        }
        // Set the name of the current user logged in
        findPreference("loginPref").setSummary(loggedInUser);

        // Set the operation of the preference
        findPreference("loginPref").setOnPreferenceClickListener(
                        new LoginPreferenceClickListener(this));
        findPreference("clearCachePref").setOnPreferenceClickListener(
                        new ClearCachePreferenceClickListener(this));

        // If the package lookup fails, the version preference keeps the summary and selectability
        // set in the XML.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager()
                            .getPackageInfo(getActivity().getPackageName(), 0);
            Preference versionPref = findPreference("versionPref");
            versionPref.setSummary(packageInfo.versionName);
            versionPref.setSelectable(true);

        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
    }

    /**
     * Returns the view in which the setting items are shown.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Without a cached icon bitmap, the default view is returned unchanged.
        Bitmap bitmap = AppState.getInstance().getIconBitmap();
        if (bitmap != null) {
            // The drawing goes onto a mutable copy, because a Canvas needs a mutable bitmap; the
            // cached bitmap is left as it is.
            Bitmap backgroundBitmap = bitmap.copy(bitmap.getConfig(), true);

            // setting padding to handle action bar
            TypedValue tv = new TypedValue();
            // Stays 0 when the theme cannot resolve the action bar size; then no top padding is
            // set and the shadow starts at the image's top edge.
            int actionBarHeight = 0;
            if (this.getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                                this.getResources().getDisplayMetrics());
                rootView.setPadding(0, actionBarHeight, 0, 0);
            }

            // add a transparent overlay over the picture
            Canvas canvas = new Canvas(backgroundBitmap);
            Paint paint = new Paint();
            // A Canvas made on a bitmap clips to the whole bitmap, so the overlay covers all of
            // it.
            Rect clipBounds = canvas.getClipBounds();
            int overlayColor = ContextCompat.getColor(this.getActivity(),
                                                                             R.color.black_trans);
            paint.setColor(overlayColor);
            canvas.drawRect(clipBounds, paint);

            // add a shadow drawable at the top of the image
            Drawable shadowDrawable = ContextCompat.getDrawable(this.getActivity(),
                            R.drawable.drop_shadow_top);
            // The shadow starts just below the action bar and is 10 dp high, computed as
            // densityDpi / 160 * 10: 30 px at 480 dpi, 10 px at 160 dpi.
            shadowDrawable.setBounds(clipBounds.left, clipBounds.top + actionBarHeight, clipBounds.right,
                            clipBounds.top + actionBarHeight
                            + (int) (this.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 10.0F));
            shadowDrawable.draw(canvas);

            BitmapDrawable drawable = new BitmapDrawable(this.getResources(), backgroundBitmap);
            rootView.setBackground(drawable);
        }
        return rootView;
    }

    /**
     * Tells callers whether a clear was confirmed while this fragment instance existed.
     */
    public boolean isCacheCleared () {
       return cacheCleared;
    }
}
