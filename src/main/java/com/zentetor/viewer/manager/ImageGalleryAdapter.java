/*
 * Supplies the views for a gallery that shows the activity's active dataset for one path, one item
 * per view. refreshIndex must be called before items appear: it asks the activity to re-index the
 * path, passing imageBrowserAdapterListener, then switches to the active dataset and notifies the
 * gallery. Until then getCount reports zero. getView sends each item by type to a log-session,
 * group or single-image builder. It keeps the last view it built, so repeated requests for the
 * same position reuse that view until notifyDataSetChanged clears the cache.
 */
package com.zentetor.viewer.manager;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.zentetor.resources.AppResources.ColorIds;
import com.zentetor.resources.AppResources.DimenIds;
import com.zentetor.resources.AppResources.DrawableIds;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutIds;
import com.zentetor.flirsdk.instrument.interfaces.VideoSize;
import com.zentetor.flirsdk.tools.FileOperations;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.LazyLoader;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.fragment.ImageGalleryActivity;
import com.zentetor.viewer.interfaces.DataItemSubtype;
import com.zentetor.viewer.interfaces.DataItemType;
import com.zentetor.viewer.manager.data.Dataset;
import com.zentetor.viewer.manager.data.DatasetDataItem;
import com.zentetor.viewer.view.LazyImageView;

public class ImageGalleryAdapter extends BaseAdapter {

	/* Constants
	 * ===========================================================
	 */

	private static final String TAG = ImageGalleryAdapter.class.getSimpleName();

	/* Members
	 * ===========================================================
	 */

	private final ImageGalleryActivity mIGA;

	private final MainActivity mParent;

	private final String mPath;

	private Dataset mDataset;

	/**
	 * Position of the cached view in mLastGalleryView; -1 means the cache is invalid.
	 */
	private int mLastIndex = -1;

	private View mLastGalleryView;
	
	/**
	 * Set by the caller before refreshIndex, which forwards it to the activity; it may be left
	 * null.
	 */
	public ImageBrowserAdapter.ImageBrowserAdapterListener imageBrowserAdapterListener;

	/* Constructor
	 * ===========================================================
	 */

	public ImageGalleryAdapter(ImageGalleryActivity IGA, String path) {

		mIGA = IGA;
		mPath = path;
		mParent = (MainActivity)mIGA.getActivity();

		// Empties the shared LazyLoader queue before this adapter starts requesting images.
		LazyLoader.clearQueue();
	}

	/* Methods
	 * ===========================================================
	 */

	private View getGalleryView(View convertView, ViewGroup parent, DatasetDataItem dataItem) {
		
		// The subtype is checked before dispatch, because the group and image builders branch on
		// it.
		dataItem.checkSubType();

		// Log sessions use their own layout. Everything that is neither a log session nor a group
		// goes to the single-image builder.
		if (dataItem.compareTypeTo(DataItemType.LOG_SESSION)) {
			return getLogSessionGalleryView(convertView, parent, dataItem);

		} else if (dataItem.compareTypeTo(DataItemType.GROUP)) {
			return getGroupGalleryView(convertView, parent, dataItem);

		} else {
			return getImageGalleryView(convertView, parent, dataItem);

		}
	}

	private View getGroupGalleryView(View convertView, ViewGroup parent, DatasetDataItem dataItem) {

		Log.entry(TAG, "getGroupGalleryView()");
		
		ViewGroup galleryRoot = null;
		if (convertView == null) { // if it's not recycled, initialize some
									// attributes

			LayoutInflater inflater = LayoutInflater.from(mParent);
			galleryRoot = (ViewGroup) inflater.inflate(LayoutIds.image_gallery_item, parent, false);
			galleryRoot.setLayoutParams(new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		} else {
			galleryRoot = (ViewGroup) convertView;
		}

		// hide libraryThumbnailLayout stuff
		galleryRoot.findViewById(IdResources.Image2).setVisibility(View.GONE);
		galleryRoot.findViewById(IdResources.Image3).setVisibility(View.GONE);
		galleryRoot.findViewById(IdResources.PlayIcon).setVisibility(View.GONE);

		// Image2 and Image3 were hidden just above, and the loop makes visible again only the
		// layers below the member count, so a recycled view shows no stale back layers.
		final LazyImageView images[] = { (LazyImageView) galleryRoot.findViewById(IdResources.Image),
				(LazyImageView) galleryRoot.findViewById(IdResources.Image2), (LazyImageView) galleryRoot.findViewById(IdResources.Image3) };

		// Double the group padding dimension. At 6 px this gives padding 12 and integer xOffset
		// 20, so with two members layer 0 gets left/right 12, top 24, bottom 12 and layer 1 gets
		// left/right 32, top 12, bottom 24.
		final int padding = (int) (mParent.getResources().getDimension(DimenIds.ImageBrowserGroupPadding) * 2);
		final int xOffset = padding * 5 / 3;
		final int groupCount = dataItem.getGroupCount();

		for (int i = 0; i < images.length; i++) {

			LazyImageView galleryImage = images[i];

			if (i < groupCount) {
				
				DatasetDataItem designatedDataItem = dataItem.getSwitchedEntry(i);

				// Fusion, IR and DC members go through the lazy loader, with the front layer 0
				// requested at screen width and back layers at the default size. Other subtypes
				// get a directly decoded bitmap on layer 0 and a plain lazy source behind it.
				if (designatedDataItem.compareSubtypeTo(DataItemSubtype.FUSION_DC) ||
						designatedDataItem.compareSubtypeTo(DataItemSubtype.FUSION_IR) ||
						designatedDataItem.compareSubtypeTo(DataItemSubtype.IR) ||
						designatedDataItem.compareSubtypeTo(DataItemSubtype.DC)) {
					
					Log.v(TAG, "item rendered : " + designatedDataItem.getSubType() + " on layer " + i);
					
					if (i == 0) {
						
						galleryImage.setImageSource(designatedDataItem.getName(), designatedDataItem.getSubType(), getScreenWidth());
						
					} else {
						
						galleryImage.setImageSource(designatedDataItem.getName(), designatedDataItem.getSubType());
						
					}
					
				} else {
					
					if (i == 0) {
						
						galleryImage.clearImageSource();
						galleryImage.setImageBitmap(FileOperations.getReasonablySizedImage(mParent, designatedDataItem.getName()));
						
					} else {
						
						galleryImage.setImageSource(designatedDataItem.getName());
						
					}
				}

				galleryImage.setVisibility(View.VISIBLE);

				int offset = xOffset * i;
				galleryImage.setPadding(offset + padding, padding * (groupCount - i - 1) + padding, offset + padding, padding * i
						+ padding);

				// set outline of the group image
				galleryImage.setOutline(2, mParent.getResources().getColor(ColorIds.ImageUnselectedOutline));

			}

		}

		return galleryRoot;
	}

	private View getImageGalleryView(View convertView, ViewGroup parent, DatasetDataItem dataItem) {

		ViewGroup galleryRoot = null;

		if (convertView == null) { // if it's not recycled, initialize some
									// attributes

			LayoutInflater inflater = LayoutInflater.from(mParent);
			galleryRoot = (ViewGroup) inflater.inflate(LayoutIds.image_gallery_item, parent, false);
			galleryRoot.setLayoutParams(new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		} else {
			galleryRoot = (ViewGroup) convertView;
		}
		LazyImageView imageView = (LazyImageView) galleryRoot.findViewById(IdResources.Image);

		// hide libraryThumbnailLayout stuff
		galleryRoot.findViewById(IdResources.Image2).setVisibility(View.GONE);
		galleryRoot.findViewById(IdResources.Image3).setVisibility(View.GONE);
		// The play icon is hidden up front because a recycled view may still show it; the audio,
		// movie and sequence branches turn it back on.
		galleryRoot.findViewById(IdResources.PlayIcon).setVisibility(View.GONE);

		// Branch order matters: directories come first, then checks on the file name (PDF/CSV,
		// audio, movie, sequence), and only then the log-session type. A log session whose name
		// passes one of the file checks takes that branch instead.
		if (dataItem.compareTypeTo(DataItemType.DIRECTORY)) {

			int padding = 30;
			imageView.setPadding(padding, padding, padding, padding);
			imageView.clearImageSource();
			imageView.setImageResource(dataItem.compareSubtypeTo(DataItemSubtype.PARENT) ? DrawableIds.folderup : DrawableIds.folder2);

		} else if (Utils.isFilePDF(dataItem.getName()) || Utils.isFileCSV(dataItem.getName())) {

			int padding = 30;
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setImageSource(dataItem.getName());

		} else if (Utils.isFileAudio(dataItem.getName())) {

			imageView.setPadding(0, 0, 0, 0);
			imageView.clearImageSource();
			galleryRoot.findViewById(IdResources.PlayIcon).setVisibility(View.VISIBLE);

		} else if (Utils.isFileMovie(dataItem.getName())) {

			imageView.setPadding(0, 0, 0, 0);

			Bitmap bm = null;
			try {

				// MINI_KIND frame of the video; an OutOfMemoryError and a null result both end in
				// the noimage drawable.
				bm = ThumbnailUtils.createVideoThumbnail(dataItem.getName(), MediaStore.Video.Thumbnails.MINI_KIND);

			} catch (OutOfMemoryError e) {
				// fall back to the placeholder image below
			}

			if (bm != null) {

				imageView.clearImageSource();
				imageView.setImageBitmap(bm);

			} else {

				imageView.clearImageSource();
				imageView.setImageResource(DrawableIds.noimage);

			}

			galleryRoot.findViewById(IdResources.PlayIcon).setVisibility(View.VISIBLE);

		} else if (Utils.isFileSequence(dataItem.getName())) {

			imageView.setPadding(0, 0, 0, 0);
			// Sequences and the default branch request the image at the LARGE video width.
			imageView.setImageSource(dataItem.getName(), dataItem.getSubType(), VideoSize.LARGE.getWidth());
			galleryRoot.findViewById(IdResources.PlayIcon).setVisibility(View.VISIBLE);

		} else if (dataItem.compareTypeTo(DataItemType.LOG_SESSION)) {

			imageView.setImageSource(dataItem.getName());

		} else {

			int padding = (int) mParent.getResources().getDimension(DimenIds.ImageBrowserGroupPadding);
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setImageSource(dataItem.getName(), dataItem.getSubType(), VideoSize.LARGE.getWidth());

		}

		return galleryRoot;
	}

	private View getLogSessionGalleryView(View convertView, ViewGroup parent, DatasetDataItem dataItem) {

		ViewGroup galleryRoot = null;
		if (convertView == null) { // if it's not recycled, initialize some
									// attributes

			LayoutInflater inflater = LayoutInflater.from(mParent);
			galleryRoot = (ViewGroup) inflater.inflate(LayoutIds.image_gallery_logsession_item, parent, false);
			galleryRoot.setLayoutParams(new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		} else {
			galleryRoot = (ViewGroup) convertView;
		}

		final LazyImageView galleryImage = (LazyImageView) galleryRoot.findViewById(IdResources.Image);
		// Log sessions are stretched to fill the view rather than kept at their aspect ratio.
		galleryImage.keepAspectRatio(false);
		galleryImage.setImageSource(dataItem.getName());

		return galleryRoot;
	}

	private int getScreenWidth() {
		// Width in pixels of the default display, used for the front layer of a group.
		return mParent.getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	public int getCount() {

		// Zero until refreshIndex has set a dataset.
		if (mDataset == null) {
			return 0;
		}

		return mDataset.size();
	}

	@Override
	public DatasetDataItem getItem(int position) {
		return mDataset.getByIndex(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getItemPosition(String path) {

		if (mDataset == null) {
			// -1 until refreshIndex has set a dataset.
			return -1;
		}

		return mDataset.getIndexOfName(path);
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {

		// A new view is built only for a different position or when nothing is cached; a repeat
		// request for the same position returns the same object and ignores the convertView passed
		// in. Synchronized so the check and the cache update happen together.
		if (mLastIndex != position || mLastGalleryView == null) {

			mLastGalleryView = getGalleryView(convertView, parent, getItem(position));

			mLastIndex = position;

		}

		return mLastGalleryView;

	}

	@Override
	public void notifyDataSetChanged() {

		// Invalidates the cache so the next getView rebuilds, even for the same position.
		mLastIndex = -1;

		super.notifyDataSetChanged();
	}

	public void refreshIndex(boolean deepRefresh) {

		// The activity re-indexes first; only then does the adapter take the active dataset and
		// notify the gallery.
		mParent.refreshIndex(mPath, deepRefresh, imageBrowserAdapterListener);

		mDataset = mParent.getActiveDataset();

		notifyDataSetChanged();

	}
	
}
