package app.common.core.util;

import android.os.AsyncTask;

import com.galnomex.solarweblive.fragment.MainFragment;

import java.util.concurrent.CountDownLatch;

import app.state.AppState;

//######################################################################################################################
//# DataLoadTask
// Waits off the main thread until MainFragment's loaders have counted the latch down, then builds the
// pager on the main thread. A cancelled task (MainFragment.onPause) builds nothing: AsyncTask then calls
// onCancelled instead of onPostExecute.
public class DataLoadTask extends AsyncTask<CountDownLatch, Void, Boolean> {

    private final MainFragment mainFragment;


    //######################################################################################################################
    //# Public
    public DataLoadTask(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    protected Boolean doInBackground(CountDownLatch... latches) {
        try {
            // The latch must be the first argument. This blocks until the loaders have counted it
            // down to zero.
            latches[0].await();
            return true;
        } catch (InterruptedException e) {
            // An interrupted wait yields false, so onPostExecute builds no pager.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        // Updates run only when no loader failed, as a failing loader's own initPager(false) would.
        if (loaded && mainFragment.getActivity() != null) {
            // getActivity() is null once the fragment is detached, and in that case the pager is
            // not built.
            mainFragment.initPager(!AppState.getInstance().isError());
        }
    }
}
