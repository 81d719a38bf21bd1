/*
 * Supplies the two pages of LivePagerFragment, the instruments list at index 0 and the
 * measurements at index 1, through its child fragment manager. Both pages are created once with
 * the adapter and linked to that parent fragment.
 */
package com.zentetor.flirsdk.sample.meterlink.handler;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.zentetor.flirsdk.sample.meterlink.fragmet.InstrumentsFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.MeasurementsFragment;

public class LivePagerAdapter extends FragmentPagerAdapter {

    public static final int PAGE_INSTRUMENTS = 0;
    public static final int PAGE_MEASUREMENTS = 1;

    private final LivePagerFragment mTargetFragment;
    /**
     * Array order must match PAGE_INSTRUMENTS and PAGE_MEASUREMENTS; getItem returns these same
     * instances on every call.
     */
    private final Fragment[] mFragments = new Fragment[]{
            new InstrumentsFragment(),
            new MeasurementsFragment()
    };

    public LivePagerAdapter(LivePagerFragment targetFragment) {
        super(targetFragment.getChildFragmentManager());
        this.mTargetFragment = targetFragment;
        ((InstrumentsFragment) mFragments[PAGE_INSTRUMENTS]).setParentLiveFragment(mTargetFragment);
        ((MeasurementsFragment) mFragments[PAGE_MEASUREMENTS]).setParentLiveFragment(mTargetFragment);
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments[position];
    }
}
