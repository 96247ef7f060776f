package app.ui.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

//######################################################################################################################
//# PagerAdapter
public class PagerAdapter extends FragmentStatePagerAdapter {

    private int count = 0;
    private SparseArray<Fragment> fragments = new SparseArray<>();


    //######################################################################################################################
    //# Public
    public PagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is dropped when the pager destroys its page, so getFragment returns null for
        // pages not currently alive.
        super.destroyItem(container, position, object);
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
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a fragment restored from the manager instead of a new one. Recording
        // whatever it returns keeps the map pointing at the live instance.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        // This is the page count fixed at construction. It never changes afterwards.
        return count;
    }
}
