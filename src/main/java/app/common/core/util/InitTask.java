package app.common.core.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.fragment.MainFragment;
import com.galnomex.solarweblive.ui.SunIconCache;

import app.state.AppState;

//######################################################################################################################
//# InitTask
// Fills the bitmaps AppState hands out: the drawables off the main thread, the sun icons (SunIconCache
// is for the UI thread) before; ends in the fragment's setupBackgrounds on the main thread.
public class InitTask extends AsyncTask<Void, Void, Void> {

    private final Activity activity;
    private final MainFragment mainFragment;


    //######################################################################################################################
    //# Public
    public InitTask(Activity activity, MainFragment mainFragment) {
        this.activity = activity;
        this.mainFragment = mainFragment;
    }

    @Override
    protected void onPreExecute() {
        AppState state = AppState.getInstance();
        // This is set on the main thread before any bitmap, as it comes before doInBackground.
        state.setMainFragment(mainFragment);

        // The sun, its halo and the dial that SunArc draws, sized to the screen density.
        int radius = (int) (12 * activity.getResources().getDisplayMetrics().density);
        SunIconCache icons = SunIconCache.getInstance();
        state.setSunBitmap(icons.getCircleBitmap(radius));
        state.setHaloBitmap(icons.getRaysBitmap(radius));
        state.setDialBitmap(icons.getArcBitmap(radius));
    }

    @Override
    protected Void doInBackground(Void... params) {
        Resources res = activity.getResources();
        AppState state = AppState.getInstance();
        // This runs on a worker thread. decodeResource returns null for a drawable it cannot
        // decode, and that null is stored as is.
        state.setBannerBitmap(BitmapFactory.decodeResource(res, R.drawable.banner));
        state.setSplashBitmap(BitmapFactory.decodeResource(res, R.drawable.splash));
        state.setLogoBitmap(BitmapFactory.decodeResource(res, R.drawable.logo));
        state.setIconBitmap(BitmapFactory.decodeResource(res, R.drawable.icon));
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // This runs on the main thread only after all four drawables are decoded.
        mainFragment.setupBackgrounds();
    }
}
