/*
 * Feeds a grid of thumbnails for the files, directories and groups under one path, rebuilding its
 * rows on a background thread and handing copies to the UI thread. Any call to
 * notifyDataSetChanged, including the one from changeDirectory, asks the activity to re-index the
 * path and queues a LibraryRefreshTask on a private handler thread. Rebuilds still waiting in the
 * queue are dropped first. The task rebuilds mDataset under its lock and posts a clone after each
 * added item, so the grid fills in gradually behind a trailing progress row. The grid reads only
 * mShownDataset, while checked state is kept per position with a running count. onDestroy stops
 * the thread.
 */
package com.zentetor.viewer.manager;

import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentetor.resources.AppResources.ColorIds;
import com.zentetor.resources.AppResources.DimenIds;
import com.zentetor.resources.AppResources.DrawableIds;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutIds;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.LazyLoader;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.SDManager;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.fragment.ImageBrowserActivity;
import com.zentetor.viewer.interfaces.DataItemSubtype;
import com.zentetor.viewer.interfaces.DataItemType;
import com.zentetor.viewer.manager.data.Dataset;
import com.zentetor.viewer.manager.data.DatasetDataItem;
import com.zentetor.viewer.view.LazyImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class ImageBrowserAdapter extends BaseAdapter {

	/* Constants
	 * ===========================================================
	 */

	private static final String TAG = ImageBrowserAdapter.class.getSimpleName();

	/**
	 * Callback with a single completion notice; this adapter passes null where one is accepted,
	 * while ImageGalleryAdapter forwards its listener field to the activity's refreshIndex.
	 */
	public interface ImageBrowserAdapterListener {

		public abstract void loadingFinished();

	}

	/**
	 * Runs on mHandlerThread. It works from a clone of the activity's active dataset, so the
	 * source can change while the loop runs. Each step reports to the UI thread with its own
	 * clone, because mDataset keeps changing after the post is queued.
	 */
	private class LibraryRefreshTask implements Runnable {

		@Override
		public void run() {

			Log.entry(TAG, "mUpdateRunnable.run()");

			LazyLoader.clearQueue();

			Dataset listFromDB = mContext.getActiveDataset().clone();

			// getSelected() and selectAll() take the same lock, so they never see a half-built
			// list. getCount() and getView() read the copy handed to the UI thread.
			synchronized (mDataset) {

				Log.v(TAG, "mUpdateRunnable : start processing");

				// Clear original content
				mDataset.clear();

				// allocate indeterminate progress bar
				final DatasetDataItem progressItem = new DatasetDataItem(DataItemType.PROGRESS, DataItemSubtype.INVALID, null, null, 0);

				// The progress row goes in first and each item is inserted at size() - 1, just
				// before it, so the progress row stays last; after two items the order is item0,
				// item1, progress.
				mDataset.addDirectly(progressItem);

				Iterator<DatasetDataItem> iterator = listFromDB.iterator();

				while (iterator.hasNext()) {

					DatasetDataItem dti = iterator.next();
					
					dti.checkSubType(); 

					mDataset.addDirectory(dti, mDataset.size() - 1);

					// A fresh clone per item, captured as final, so the UI thread never holds the
					// list this thread is still changing; one UI post is queued per item.
					final Dataset snapshot = mDataset.clone();
					mContext.runOnUiThread(new Runnable() {
						public void run() {

							mShownDataset = snapshot;
							// Calls BaseAdapter's version directly, because the overridden
							// notifyDataSetChanged would start another refresh and so loop without
							// end.
							ImageBrowserAdapter.super.notifyDataSetChanged();
						}
					});

				}
				// With an empty source no per-item post was made, so this final post, with an
				// empty list, is the only one the grid receives.
				mDataset.remove(progressItem);
				final Dataset finalSnapshot = mDataset.clone();
				mContext.runOnUiThread(new Runnable() {
					public void run() {

						mShownDataset = finalSnapshot;
						ImageBrowserAdapter.super.notifyDataSetChanged();

					}
				});
			}
			Log.exit(TAG, "mUpdateRunnable.run()");
		}

	}

	/* Members
	 * ===========================================================
	 */
	
	private final Dataset mDataset = new Dataset();

	// Copy of mDataset shown by the grid. Read and replaced only on the UI thread.
	private Dataset mShownDataset = new Dataset();

	/**
	 * Checked state keyed by grid position, not by item; the rebuild does not touch it, so
	 * positions keep their marks across refreshes.
	 */
	private final SparseBooleanArray mCheckedItems = new SparseBooleanArray();

	/**
	 * Kept in step with mCheckedItems by setItemChecked and unselectAll, so hasCheckedItems and
	 * getSelectedCount need no scan.
	 */
	private int mCheckedItemCount = 0;

	/**
	 * When on, every unchecked item is drawn highlighted even if nothing is checked yet.
	 */
	private boolean mIsInSelectionMode = false;

	private final ImageBrowserActivity mFragment;

	private final MainActivity mContext;

	/**
	 * Background looper that runs LibraryRefreshTask instances one at a time; started in the
	 * constructor and quit in onDestroy.
	 */
	private final HandlerThread mHandlerThread = new HandlerThread(TAG);

	private final Handler mUpdateHandler;

	/**
	 * One shared indeterminate spinner, returned by getView for the progress row in place of an
	 * item layout.
	 */
	private final ProgressBar mProgress;

	private String mPath;

	/* Constructor
	 * ===========================================================
	 */

	public ImageBrowserAdapter(String path, ImageBrowserActivity fragment) {

		mContext = (MainActivity) fragment.getActivity();
		mFragment = fragment;
		mPath = path;

		mProgress = new ProgressBar(mContext);
		mProgress.setIndeterminate(true);

		// The thread must be started before getLooper, which yields a looper only for a started
		// thread.
		mHandlerThread.start();
		mUpdateHandler = new Handler(mHandlerThread.getLooper());
	}

	/* Methods
	 * ===========================================================
	 */
	private CharSequence getCreationTime(DatasetDataItem dti) {

		// Parent-directory rows get an empty footer through the -1 marker. Other items use their
		// own timestamp when it is non-zero, otherwise the file's last-modified time, formatted as
		// day-month-year with a 24-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		long timeInMillis;

		if (dti.compareTypeTo(DataItemType.DIRECTORY) && dti.compareSubtypeTo(DataItemSubtype.PARENT)) {
			timeInMillis = -1;

		} else if (dti.getTimestamp() != 0) {

			timeInMillis = dti.getTimestamp();

		} else {
			File file = new File(dti.getName());
			timeInMillis = file.lastModified();
		}

		if (timeInMillis != -1) {
			return sdf.format(new Date(timeInMillis));
		}

		return "";
	}

	/**
	 * Fills an item layout as a stack of up to three thumbnails, one per group member from
	 * getSwitchedEntry. With a zoomed padding of 6 and three members, xOffset is 10, and layers 0,
	 * 1 and 2 get left/right 1, 11, 21, top 13, 7, 1 and bottom 1, 7, 13. Each later layer
	 * therefore sits further right and higher. Layers at or past the member count are hidden.
	 */
	private View getGroupBrowserView(View view, ViewGroup parent, boolean isSelected, boolean isHighlighted, DatasetDataItem dataItem) {

		ViewGroup thumbLayout = (ViewGroup) view;
		TextView header = (TextView) thumbLayout.findViewById(IdResources.Header);
		TextView footer = (TextView) thumbLayout.findViewById(IdResources.Footer);
		ImageView playIcon = (ImageView) thumbLayout.findViewById(IdResources.PlayIcon);

		// Resizes the cell for the current zoom and reuses that zoom to scale the group padding
		// below.
		float zoom = getZoomableGridLayoutParams(thumbLayout);
		final LazyImageView images[] = { (LazyImageView) thumbLayout.findViewById(IdResources.Image),
				(LazyImageView) thumbLayout.findViewById(IdResources.Image2), (LazyImageView) thumbLayout.findViewById(IdResources.Image3) };

		String headerString;

		// Fusion groups show only the file name; other groups show the name with the member count,
		// e.g. "name (3)".
		if (dataItem.isFusion()) {

			File file = new File(dataItem.getName());
			headerString = file.getName();

		} else {
			headerString = dataItem.getName() + " (" + dataItem.getGroupCount() + ")";

		}

		header.setText(headerString);
		header.setTextColor(mContext.getResources().getColor(ColorIds.GroupHeader));
		footer.setText(getCreationTime(dataItem));
		playIcon.setVisibility(View.GONE);

		final float padding = zoom * mContext.getResources().getDimension(DimenIds.ImageBrowserGroupPadding);
		final float xOffset = 5.0f * padding / 3.0f;
		final int groupCount = dataItem.getGroupCount();

		for (int i = 0; i < images.length; i++) {

			LazyImageView galleryImage = images[i];

			galleryImage.setIsLibrary();

			if (i < groupCount) {

				setItemImage(dataItem.getSwitchedEntry(i), galleryImage);
				galleryImage.setVisibility(View.VISIBLE);

				int offset = (int) (xOffset * i) + 1;
				galleryImage.setPadding(offset, (int) (padding * (groupCount - i - 1)) + 1, offset, (int) (padding * i) + 1);

				// set outline of the group image
				galleryImage.setColorFilter(isHighlighted ? 0x4F000000 : 0x00000000);
				galleryImage.setOutline(2, mContext.getResources().getColor(ColorIds.ImageUnselectedOutline));

			} else {
				galleryImage.setVisibility(View.GONE);
			}

		}

		thumbLayout.setBackgroundColor(isSelected ? mContext.getResources().getColor(ColorIds.FLIRBlue) : mContext.getResources().getColor(ColorIds.ImageUnselectedOutline));

		return thumbLayout;
	}

	/**
	 * Fills an item layout for a single file or directory. It hides the second and third layers,
	 * which a recycled group view may have left visible.
	 */
	private View getImageBrowserView(View view, ViewGroup parent, boolean isSelected, boolean isHighlighted, DatasetDataItem dataItem) {

		ViewGroup thumbLayout = (ViewGroup) view;
		LazyImageView galleryImage = (LazyImageView) thumbLayout.findViewById(IdResources.Image);
		TextView headerTextView = (TextView) thumbLayout.findViewById(IdResources.Header);
		TextView footerTextView = (TextView) thumbLayout.findViewById(IdResources.Footer);
		ImageView playIcon = (ImageView) thumbLayout.findViewById(IdResources.PlayIcon);

		getZoomableGridLayoutParams(thumbLayout);

		// hide the extra group layers
		thumbLayout.findViewById(IdResources.Image2).setVisibility(View.GONE);
		thumbLayout.findViewById(IdResources.Image3).setVisibility(View.GONE);

		galleryImage.setIsLibrary();
		galleryImage.setVisibility(View.VISIBLE);

		int margin = Utils.dip2pix(mContext, 2.0f);
		galleryImage.setPadding(margin, margin, margin, margin);

		File file = new File(dataItem.getName());

		String headerString;

		// Group members name their group in brackets; the parent-directory row shows "..".
		if (dataItem.isPartOfGroup()) {
			headerString = file.getName() + " (" + dataItem.getParentName() + ")";

		} else if (dataItem.compareTypeTo(DataItemType.DIRECTORY) && dataItem.compareSubtypeTo(DataItemSubtype.PARENT)) {

			headerString = "..";

		} else {

			headerString = file.getName();
		}

		headerTextView.setText(headerString);
		headerTextView.setTextColor(Color.WHITE);
		footerTextView.setText(getCreationTime(dataItem));

		playIcon.setVisibility(Utils.isFileMedia(dataItem.getName()) ? View.VISIBLE : View.GONE);

		if (dataItem.compareTypeTo(DataItemType.DIRECTORY)) {

			galleryImage.clearImageSource();

			int image;

			// The system path gets its own folder icon unless the row is the parent link, which
			// always shows the up icon.
			if (!dataItem.compareSubtypeTo(DataItemSubtype.PARENT) && file.equals(new File(SDManager.getSysPath()))) {

				image = DrawableIds.folderflir;

			} else if (dataItem.compareSubtypeTo(DataItemSubtype.PARENT)) {

				image = DrawableIds.folderup;

			} else {

				image = DrawableIds.folder2;

			}
			galleryImage.setImageResource(image);

		} else if (dataItem.compareTypeTo(DataItemType.LOG_SESSION)) {

			galleryImage.setImageSource(dataItem.getName());

		} else {

			setItemImage(dataItem, galleryImage);

		}

		galleryImage.setTag(dataItem.getName());

		thumbLayout.setBackgroundColor(isSelected ? mContext.getResources().getColor(ColorIds.FLIRBlue) : mContext.getResources().getColor(ColorIds.ImageUnselectedOutline));

		galleryImage.setColorFilter(isHighlighted ? 0x4F000000 : 0x00000000);

		return thumbLayout;
	}

	/**
	 * Takes the zoom as the length the preview matrix maps a radius of 1 to. It scales the
	 * thumbnail width by that zoom and keeps a 9:12 height. For a 200 px width at zoom 1.5 this
	 * gives 300 x 225, plus three times 4 dp of spacing and two font sizes for the text. Sets
	 * these as the cell's layout params and returns the zoom.
	 */
	private float getZoomableGridLayoutParams(ViewGroup galleryRoot) {
		float zoom = mFragment.getPreviewMatrix().mapRadius(1.0f);

		int gridSizeWidth = (int) (mContext.getResources().getDimensionPixelSize(DimenIds.ImageBrowserThumbnailWidth) * zoom);

		int gridSizeHeight = gridSizeWidth * 9 / 12;

		int footerSize = mContext.getResources().getDimensionPixelSize(DimenIds.ImageBrowserFontSize) * 2;

		int padding = Utils.dip2pix(mContext, 4) * 3 + footerSize;

		galleryRoot.setLayoutParams(new AbsListView.LayoutParams(gridSizeWidth, gridSizeHeight + padding));
		return zoom;
	}

	/**
	 * Asks the activity to re-index mPath first, then replaces any rebuild not yet started with a
	 * new one; a rebuild already running finishes and the new one follows it.
	 */
	private void refreshIndex(boolean deepRefresh) {

		mContext.refreshIndex(mPath, deepRefresh, null);

		mUpdateHandler.removeCallbacksAndMessages(null);
		mUpdateHandler.post(new LibraryRefreshTask());
	}

	private void setItemImage(final DatasetDataItem dataItem, LazyImageView galleryImage) {

		galleryImage.setImageSource(dataItem.getName(), dataItem.getSubType());
	}

	/**
	 * A null path or the current path is ignored. A new path is stored, saved as the working
	 * directory and shown as the context tip, then loaded through notifyDataSetChanged.
	 */
	public void changeDirectory(String directoryPath) {

		Log.entry(TAG, "changeDirectory( " + directoryPath + " )");

		if (directoryPath == null) {
			return;
		}

		if (!directoryPath.equals(mPath)) {
			mPath = directoryPath;

			WorkingDirectoryButton.setWorkingDirectory(mContext, directoryPath);

			mFragment.setContextTip(directoryPath);

			notifyDataSetChanged();
		}
	}

	public Integer findImageIndexByPath(String sourcePath) {

		// Returns null instead of an index when the path is null; the lookup runs on the list the
		// grid shows.
		if ((sourcePath != null) && (mShownDataset != null)) {

			return mShownDataset.getIndexOfName(sourcePath);
		}
		return null;
	}

	@Override
	public int getCount() {
		return mShownDataset.size();
	}

	@Override
	public Object getItem(int position) {
		return mShownDataset.getByIndex(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getItemPosition(String path) {

		return mShownDataset.getIndexOfName(path);
	}

	/**
	 * Reads mDataset under its lock, so it waits for a running rebuild to finish, and matches
	 * checked positions against that list's indices. With deep set, each checked directory other
	 * than the parent link is expanded into res by the activity instead of being added itself.
	 */
	public Dataset getSelected(boolean deep) {

		Dataset res = new Dataset();

		synchronized (mDataset) {
			for (int i = 0; i < mDataset.size(); i++) {

				if (mCheckedItems.get(i)) {

					DatasetDataItem dti = mDataset.getByIndex(i);

					if (deep && dti.isDirectory() && !dti.compareSubtypeTo(DataItemSubtype.PARENT)) {

						mContext.refreshDirectoryDeep(dti.getName(), res);
					} else {

						res.add(dti);
					}
				}
			}
		}
		return res;
	}

	public int getSelectedCount() {
		return mCheckedItemCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final boolean isChecked = isItemChecked(position);
		// Unchecked items are highlighted whenever anything is checked or selection mode is on,
		// which sets the checked ones apart.
		final boolean isHighlighted = (hasCheckedItems() || mIsInSelectionMode) && !isChecked;
		final DatasetDataItem dataItem = (DatasetDataItem) getItem(position);
		View view = null;

		// Only a ViewGroup is reused; the spinner is a ProgressBar and not a ViewGroup, so when it
		// comes back as convertView a fresh item layout is inflated.
		if (convertView != null && convertView instanceof ViewGroup) {

			view = convertView;

		} else {

			LayoutInflater inflater = LayoutInflater.from(mContext);

			view = inflater.inflate(LayoutIds.image_browser_item, parent, false);
		}

		if (dataItem != null) {

			if (dataItem.compareTypeTo(DataItemType.PROGRESS)) {

				// The shared spinner is returned as it is, and the recycled or inflated view is
				// discarded.
				return mProgress;

			} else if (dataItem.isGroup()) {

				view = getGroupBrowserView(view, parent, isChecked, isHighlighted, dataItem);

			} else {

				view = getImageBrowserView(view, parent, isChecked, isHighlighted, dataItem);

			}
		}

		return view;
	}

	public boolean hasCheckedItems() {
		return mCheckedItemCount > 0;
	}

	public boolean isItemChecked(int position) {
		return mCheckedItems.get(position);
	}

	@Override
	public void notifyDataSetChanged() {

		// Every change request from outside re-indexes and rebuilds; the UI updates made by the
		// rebuild call BaseAdapter's version instead.
		refreshIndex(false);
	}

	public void onDestroy() {

		// Drops queued rebuilds and stops the looper, so refreshes requested afterwards do not
		// run.
		mUpdateHandler.removeCallbacksAndMessages(null);
		mHandlerThread.quit();
	}

	public void selectAll() {

		// Holding the lock means it marks the rows of a finished rebuild, never a half-built list
		// that still has its progress row.
		synchronized (mDataset) {
			for (int i = 0; i < mDataset.size(); ++i) {
				setItemChecked(i, true);
			}
		}
	}

	public void setItemChecked(int position, boolean state) {

		// Counts only real transitions, so checking an already checked position or unchecking an
		// unchecked one leaves mCheckedItemCount unchanged.
		boolean alreadyChecked = isItemChecked(position);

		if (state && !alreadyChecked) {

			mCheckedItemCount++;

		} else if (!state && alreadyChecked) {

			mCheckedItemCount--;

		}

		mCheckedItems.put(position, state);

		Log.exit(TAG, "setItemChecked() : " + mCheckedItemCount);
	}

	public void setSelectionMode(boolean enable) {

		Log.entry(TAG, "setSelectionMode( " + enable + " )");

		mIsInSelectionMode = enable;
	}

	public void unselectAll() {

		// Map and count are reset together so hasCheckedItems turns false.
		mCheckedItems.clear();
		mCheckedItemCount = 0;
	}
}
