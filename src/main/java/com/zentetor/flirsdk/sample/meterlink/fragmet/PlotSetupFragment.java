package com.zentetor.flirsdk.sample.meterlink.fragmet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.plotting.Plotable;
import com.zentetor.flirsdk.plotting.Plotter;
import com.zentetor.flirsdk.plotting.PlotterView;
import com.zentetor.flirsdk.tools.Log;

import java.util.ArrayList;

/**
 * Chooses which channels feed mPlotter. setParentContainer and setPrentFragment must be called
 * before the dialog is created, because onCreateDialog uses mPlotter and the button listeners use
 * mParentFragment.
 */
public class PlotSetupFragment extends DialogFragment
{
	public static final String KEY_NEW_PLOT = "newPlot";
	
	private static final String TAG = PlotSetupFragment.class.getSimpleName();	

	/**
	 * The dialog this fragment owns
	 */
	private AlertDialog mDialog;	

	/**
	 * List of possible measurements to plot
	 */
	private final ArrayList<Plotable> mChannels = new ArrayList<Plotable>();

	/**
	 * The list items
	 */
	private ListView mList;

	/**
	 * Adapter used to map the datastructure {@link mChannels} to the view
	 * {@link mList}
	 */
	private final BaseAdapter mAdapter = new BaseAdapter()
	{
		/**
		 * Check whether the channel at the given position may be selected.
		 * 
		 * A channel that is already checked may always be selected. Otherwise
		 * 
		 * it may be selected if no channel is checked, or if it has the same
		 * 
		 * quantity as the first checked channel.
		 * 
		 * @param position
		 *            the position to check in the list of choices
		 * @return true if the channel at the position can be selected
		 */
		private boolean checkQunatity(final int position)
		{
			// A non-null temp means enabled. ES_QUANTITY_INVALID only marks "nothing checked yet".
			final Plotable currentItem = getItem(position);			
			EsQuantity temp = null;
			final SparseBooleanArray checked = mList.getCheckedItemPositions(); 
			if (!checked.get(position))
			{
				boolean found = false;
				// Last state is false! We need to find a
				// state that is set and test against that one.					
				for (int i = 0; i < checked.size(); i ++) 
				{
					if (checked.valueAt(i))
					{						
						// There is at least one channel selected
						found = true;
						if (getItem(checked.keyAt(i)).getQuantity().equals(currentItem.getQuantity()))
						{
							temp = currentItem.getQuantity();
						}

						// Only the first checked channel is compared. Rows of any other quantity
						// are disabled, so all checked channels share one quantity.
						break;
					}
				}
				
				if (!found)
				{
					// Nothing was checked
					temp = EsQuantity.ES_QUANTITY_INVALID;
				}
			}
			else
			{
				temp = currentItem.getQuantity();
			}

			if (Log.EXIT)
			{
				Log.exit(TAG, "checkQunatity() : " + (temp != null));
			}

			return temp != null;
		}

		/**
		 * Return the number of selectable channels
		 */
		@Override
		public int getCount()
		{
			return mChannels.size();
		}

		/**
		 * Get the selectable item at the current position
		 */
		@Override
		public Plotable getItem(int position)
		{
			return mChannels.get(position);
		}

		/**
		 * The id is simply the position.
		 */
		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Get the actual view at the specified position
		 */
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			final Plotable measuringChannel = getItem(position);
			final Context context = parent.getContext();
			
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(AppResources.LayoutIds.channel_list_item_multiple_choice, parent, false);
			}

			// Color and text are set on every call so that a recycled row does not keep another
			// position's state.
			int textColor = context.getResources().getColor(AppResources.ColorIds.flir_white);
			if (!isEnabled(position))
			{
				textColor = context.getResources().getColor(AppResources.ColorIds.flir_dark_grey2);
			}
			
			if (measuringChannel != null)
			{
				// Set the text to the text views	
				final TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
				text1.setText(measuringChannel.getChannelName(context));
				text1.setTextColor(textColor);				
	
				final TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
				text2.setText(measuringChannel.getParentInstrument().getName());
				text2.setTextColor(textColor);
			}

			return convertView;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Disabled rows cannot be clicked, which keeps a plot to a single quantity.
			if (getItem(position) != null)
			{
				return checkQunatity(position);
			}
			
			return false;
		}
	};

	/**
	 * Listener run when an item is clicked in the list
	 * @param position into the adapter, it is the same as the index to the
	 * element in {@link mChannels}
	 * @param id the id of the item is equal to the position
	 */
	private final AdapterView.OnItemClickListener mItemClicklistener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id)
		{
			if (Log.ENTRY)
			{
				Log.entry(TAG, "onItemClick( position = " + position + ")");
			}

			// Recomputes every row's enabled state. The first check greys out other quantities;
			// unchecking the last one re-enables them all.
			mAdapter.notifyDataSetChanged();
		};
	};
	
	// Extra values
	private View mPlotContainer;
	private PlotterView mPotterView;
	private Plotter mPlotter;
	private MeasurementsFragment mParentFragment;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A dialog that the system recreates (after a turn) has no plot, as the setters are not
		// called again: it closes instead.
		if (mPlotter == null)
		{
			setShowsDialog(false);
			dismiss();
			return null;
		}
		final Activity context = getActivity();
		
		final InstrumentManager manager = ((InstrumentManagingApplication) context.getApplication()).getInstrumentManager();
		if (manager != null)
		{
			for (Plotable channel : manager.getPlotableChannels())
			{
				mChannels.add(channel);				
			}
		}

		mList = new ListView(context);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);			
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(mItemClicklistener);
		{
			// Channels already on mPlotter start checked. mPlotter must be set first; null
			// channels get no entry and read as unchecked.
			final SparseBooleanArray checked = mList.getCheckedItemPositions();		
			for (int i = 0; i < mChannels.size(); ++i)
			{
				final Plotable plotable = mChannels.get(i);
				if (plotable != null)
				{
					checked.put(i, mPlotter.equals(plotable.getPlotter()));
				}				
			}
		}
		
		// A missing key reads as false, which treats the plot as an existing one.
		final boolean newPlot = getArguments().getBoolean(KEY_NEW_PLOT);
		
		// For a new plot the neutral button deletes it. For an existing plot, the plotter is
		// removed only when nothing is checked.
		mDialog = new FlirBuilder(context)
			.setTitle(AppResources.StringResources.dialog_title_configure_plot)
				.setIcon(null)			
					.setView(mList)
						.setCancelable(false)
							.setPositiveButton(AppResources.StringResources.dialog_button_update_plot_configuration, mUpdateListener)
								.setNeutralButton(AppResources.StringResources.cancel, newPlot ? mDeleteListener : mCancelListener)				
									.create();
				
		if (!newPlot)
		{
			// Only an existing plot gets a separate delete button.
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(AppResources.StringResources.dialog_button_delete_plot), mDeleteListener);
		}
		
		return mDialog;
	}

	/**
	 * Listener run when the update button is pressed
	 */
	private final DialogInterface.OnClickListener mUpdateListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			int count = 0;
			for (int i = 0; i < mChannels.size(); ++i)
			{
				final Plotable measurementChannel = mChannels.get(i);
				// The list position equals the index in mChannels, because item ids are positions.
				int checkedItemPosition = i;

				final SparseBooleanArray checkedItems = mList.getCheckedItemPositions();
				if (checkedItems.get(checkedItemPosition))
				{
					// Enabled
					final Plotter oldPlot = measurementChannel.getPlotter();
					measurementChannel.setPlotter(mPlotter);
					
					mParentFragment.removeUnusedPlot(oldPlot);
					
					count++;
				}
				else
				{
					if (measurementChannel != null && measurementChannel.getPlotter() != null && measurementChannel.getPlotter().equals(mPlotter))
					{
						measurementChannel.setPlotter(null);						
					}						
				}
			}
			
			// With no channel checked, the plot is reset and handed to removeUnusedPlot.
			if (count == 0)
			{
				mPlotter.reset();
				mParentFragment.removeUnusedPlot(mPlotter);
			}
		}
	};

	/**
	 * The cancel button will be used when you create a new plot.
	 * It should only remove it if it is not used anywhere!
	 */
	private final DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Number of channels where used to plot!
			int count = 0;
			
			// Only counts checks; cancelling never changes which plotter a channel uses.
			for (int i = 0; i < mChannels.size(); ++i)				
			{
				final SparseBooleanArray checkedItems = mList.getCheckedItemPositions();
				if (checkedItems.get(i))
				{
					count++;										
				}							
			}
			
			if (count == 0)
			{
				mParentFragment.removeUnusedPlot(mPlotter);
			}
		}
	};
	
	/**
	 * The delete button is used when you edit an existing plot and want to remove the plot completely
	 */
	private final DialogInterface.OnClickListener mDeleteListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{ 			
			if (mPlotter != null)
			{
				// Iterates over a copy, so the loop is unaffected if stopPlot changes the
				// plotter's collection.
				final ArrayList<Plotable> plotables = new ArrayList<Plotable>(mPlotter.getPlotables());
				
				for (Plotable plotable : plotables) 
				{
					plotable.stopPlot();
				}
				
				mParentFragment.removePlot(mPlotter);
			}			
		}
	};

	/**
	 * Set the parent view.
	 * 
	 * @param parent the container holding the plotter view
	 */
	public void setParentContainer(View parent)
	{
		mPlotContainer = parent;
		
		final ViewGroup layout = (ViewGroup) mPlotContainer.findViewById(AppResources.IdResources.container);
		// The PlotterView is expected to be the first child of the container, and mPlotter is
		// taken from it.
		mPotterView = (PlotterView) layout.getChildAt(0);
		
		mPlotter = mPotterView.getPlotter();
	}
	
	/**
	 * Used to control when stuff can be removed and add new plots, etc.
	 * 
	 * @param fragment
	 */
	public void setPrentFragment(final MeasurementsFragment fragment)
	{
		mParentFragment = fragment;		
	}
}
