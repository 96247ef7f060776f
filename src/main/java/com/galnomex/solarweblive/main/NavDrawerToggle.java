/*
 * Drawer toggle that keeps the main activity's screen state, title and blurred background in step
 * with the navigation drawer. Opening the drawer saves the current screen, and closing it restores
 * that screen. Sliding scales the background alpha and toggles the title, and leaving the idle
 * state picks the background bitmap once per gesture.
 */
package com.galnomex.solarweblive.main;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import app.state.AppState;

import com.galnomex.solarweblive.R;

class NavDrawerToggle extends ActionBarDrawerToggle {

    final MainActivity activity;

    /**
     * Last state seen by onDrawerStateChanged, used to detect the move away from idle.
     */
    public int drawerState = DrawerLayout.STATE_IDLE;

    NavDrawerToggle(MainActivity activity, Activity hostActivity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(hostActivity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);

        // The bitmap is set only on the move from idle to settling or dragging, not on every state
        // change. Night mode uses the logo bitmap, otherwise the icon bitmap.
        if (drawerState == DrawerLayout.STATE_IDLE && (newState == DrawerLayout.STATE_SETTLING || newState == DrawerLayout.STATE_DRAGGING)) {
            if (AppState.getInstance().isNightMode()) {
                activity.blurredBackground.setImageBitmap(AppState.getInstance().getLogoBitmap());
            }else{
                activity.blurredBackground.setImageBitmap(AppState.getInstance().getIconBitmap());
            }
        }
        drawerState = newState;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Saved so onDrawerClosed can put the previous screen back.
        activity.lastScreen = activity.currentScreen;
        activity.currentScreen = MainActivity.Screen.NAVDRAWER_OPEN;
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);

        // Alpha grows linearly with the offset, so closed gives 0, half open gives 120 and fully
        // open gives 240, just below opaque.
        activity.blurredBackground.setImageAlpha((int)(240 * slideOffset));

        if (activity.currentScreen == MainActivity.Screen.NAVDRAWER_OPEN || activity.currentScreen == MainActivity.Screen.MAIN) {
            // Below 80% open the title is blank, so an offset of 0.5 shows an empty title and 0.9
            // shows the app name.
            if (slideOffset < 0.8) {
                activity.getSupportActionBar().setTitle("");
            } else {
                activity.setTitle(R.string.app_name);
            }
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);

        // The screen is restored only when the drawer list is really closed.
        if (!activity.drawerLayout.isDrawerOpen(activity.drawerList)) {
            activity.currentScreen = activity.lastScreen;
            activity.invalidateOptionsMenu();
        }
        // On the main screen the title stays empty after closing.
        if (activity.currentScreen == MainActivity.Screen.MAIN) {
            activity.getSupportActionBar().setTitle("");
        }
    }
}
