/*
 * Supplies one PvSystemFragment per page to a view pager whose page count is fixed at
 * construction, and keeps a position-to-fragment map of the pages currently attached.
 * instantiateItem records each fragment the base class hands back and destroyItem drops it, so
 * getFragment returns null for any page that is not live.
 */
package app.common.core.adapter;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galnomex.solarweblive.fragment.PvSystemFragment;

//######################################################################################################################
//# PvSystemPagerAdapter
public class PvSystemPagerAdapter extends FragmentStatePagerAdapter {

    private int count = 0;
    /**
     * Keys are page positions. It is filled by instantiateItem and emptied by destroyItem or
     * clearFragments.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>();


    //######################################################################################################################
    //# Public
    public PvSystemPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Removing the entry here stops getFragment from returning a fragment whose page has been
        // torn down.
        fragments.remove(position);
    }

    public SparseArray getFragments() {
        return fragments;
    }

    public void clearFragments() {
        fragments.clear();
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // One page per PV system; the page reads its system's index from "position".
        Fragment fragment = new PvSystemFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Recording here rather than in getItem also catches a fragment the base class already
        // holds for this position.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }
}
