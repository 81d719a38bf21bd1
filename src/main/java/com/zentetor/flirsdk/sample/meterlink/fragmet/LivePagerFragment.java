package com.zentetor.flirsdk.sample.meterlink.fragmet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
import com.zentetor.flirsdk.plotting.Plotable;
import com.zentetor.flirsdk.plotting.Plotter;
import com.zentetor.flirsdk.sample.meterlink.handler.LivePagerAdapter;
import com.zentetor.resources.AppResources;

/**
 * The Instruments section of MainActivity (tag CONTAINER_INSTRUMENT): a pager over the instruments
 * list and the measurements of the connected instruments, and the logging session of them; its
 * menu takes a snapshot of them into a grab. Its arguments carry the meter addresses received from
 * NFC tags.
 */
public class LivePagerFragment extends Fragment {

	private LivePagerAdapter mAdapter;
	private ViewPager mPager;
	private NativeDatabaseLogger mActiveLogger;
	private FragmentManager.OnBackStackChangedListener mBackStackListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * While instruments are connected: a logging session of them (set up, or stopped while one
	 * runs), a grab of their readings, and a new plot. InstrumentMessageHandler rebuilds the menu
	 * when the connected instruments change.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		InstrumentManager manager = InstrumentManagingApplication.getInstrumentApplication().getInstrumentManager();
		if (manager != null && manager.getConnectedInstruments().size() > 0) {
			inflater.inflate(AppResources.MenuResources.live_menu, menu);
			menu.findItem(AppResources.IdResources.liveLog).setTitle(isLogging()
					? AppResources.StringResources.live_stop_log : AppResources.StringResources.live_start_log);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MeasurementsFragment measurements = (MeasurementsFragment) getChildFragment(LivePagerAdapter.PAGE_MEASUREMENTS);
		if (item.getItemId() == AppResources.IdResources.liveLog) {
			if (isLogging()) {
				stopLog();
				getActivity().invalidateOptionsMenu();
			} else {
				LogSetupFragment setup = new LogSetupFragment();
				setup.setParentLiveFragment(this);
				setup.show(getFragmentManager(), LogSetupFragment.class.getName());
			}
			return true;
		} else if (item.getItemId() == AppResources.IdResources.liveSnap) {
			measurements.snap(mActiveLogger);
			return true;
		} else if (item.getItemId() == AppResources.IdResources.liveAddPlot) {
			mPager.setCurrentItem(LivePagerAdapter.PAGE_MEASUREMENTS);
			measurements.onClickPlotButton();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAdapter = new LivePagerAdapter(this);
		mPager = new ViewPager(getActivity());
		mPager.setId(AppResources.IdResources.livePager);
		mPager.setAdapter(mAdapter);
		final ViewPager.OnPageChangeListener pageChange = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((MeasurementsFragment) getChildFragment(LivePagerAdapter.PAGE_MEASUREMENTS))
						.activate(position == LivePagerAdapter.PAGE_MEASUREMENTS);
			}
		};
		mPager.addOnPageChangeListener(pageChange);
		// A grab hides the live image; once it closes and this page is in front again, the page
		// shown is activated as a page change does.
		mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (isAdded() && !isHidden() && getFragmentManager().getBackStackEntryCount() == 0) {
					pageChange.onPageSelected(mPager.getCurrentItem());
				}
			}
		};
		getFragmentManager().addOnBackStackChangedListener(mBackStackListener);
		return mPager;
	}

	@Override
	public void onDestroyView() {
		if (mBackStackListener != null && getFragmentManager() != null) {
			getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
			mBackStackListener = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((InstrumentsFragment) getChildFragment(LivePagerAdapter.PAGE_INSTRUMENTS)).startDiscovery(true, getActivity());
	}

	public Fragment getChildFragment(int position) {
		return mAdapter.getItem(position);
	}

	/**
	 * Without instruments there are no measurements to show, so the pager goes back to the list.
	 */
	public void setHasInstruments(boolean hasInstruments) {
		if (!hasInstruments && mPager != null) {
			mPager.setCurrentItem(LivePagerAdapter.PAGE_INSTRUMENTS);
		}
	}

	/**
	 * Pages to the measurements; the listener hears the page change as an animation.
	 */
	public void scrollToMeasurements(Animator.AnimatorListener listener) {
		ValueAnimator animator = ValueAnimator.ofInt(mPager.getCurrentItem(), LivePagerAdapter.PAGE_MEASUREMENTS);
		animator.addListener(listener);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// the listener has marked the camera connected: the menu now offers its snap
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			}
		});
		mPager.setCurrentItem(LivePagerAdapter.PAGE_MEASUREMENTS, true);
		animator.start();
	}

	/**
	 * @param fileName name of the log database in the working directory
	 * @param interval milliseconds between log entries
	 */
	public synchronized void startLog(String fileName, int interval) {
		stopLog();
		mActiveLogger = new NativeDatabaseLogger(fileName, getActivity());
		mActiveLogger.startLogger(interval);
	}

	public synchronized boolean isLogging() {
		return mActiveLogger != null;
	}

	/**
	 * Writes the plot of each connected channel into the log, then closes it.
	 */
	public synchronized void stopLog() {
		if (mActiveLogger != null) {
			InstrumentManager manager = InstrumentManagingApplication.getInstrumentApplication().getInstrumentManager();
			if (manager != null) {
				for (Plotable plotable : manager.getPlotableChannels()) {
					if (plotable.getPlotter() != null) {
						savePlotableSetup(plotable.getPlotter(), plotable);
					}
				}
			}
			mActiveLogger.close();
			mActiveLogger = null;
		}
	}

	public void stopActiveLogger() {
		stopLog();
	}

	/**
	 * Keeps in the running log which plot shows the channel, so the log shows the same plots.
	 */
	public synchronized void savePlotableSetup(Plotter plotter, Plotable plotable) {
		if (mActiveLogger != null) {
			mActiveLogger.addSessionSetup(plotter.getName(), plotable.getPlotableLogChecksum(), plotable.getColor());
		}
	}
}
