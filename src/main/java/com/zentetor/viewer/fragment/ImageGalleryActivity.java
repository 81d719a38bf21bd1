/*
 * Shows the files of one directory in a swipeable gallery and opens the tapped item with a handler
 * chosen by its file type. The adapter is built from the path in the fragment arguments. The
 * select listener keeps mCurrentSelection and mSelectedItem current, and the tool buttons, the
 * context tip and the menu visibility rules all read that selection. Editing, annotations and CSQ
 * playback come back through onActivityResult, which reloads the adapter, refreshes the host and
 * selects the file stored in mEditFile again. The adapter and gallery are created in onCreateView,
 * and onResume, the listeners and setUserVisibleHint all use them.
 */
package com.zentetor.viewer.fragment;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Toast;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.sample.meterlink.fragmet.GrabFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.LogViewFragment;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.AnnotationsActivity;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.csq.CSQPlayerActivity;
import com.zentetor.viewer.fragment.task.MapLoaderTask;
import com.zentetor.viewer.interfaces.DataItemType;
import com.zentetor.viewer.manager.ImageGalleryAdapter;
import com.zentetor.viewer.manager.ShareCallback;
import com.zentetor.viewer.manager.data.Dataset;
import com.zentetor.viewer.manager.data.DatasetDataItem;
import com.zentetor.viewer.view.ImageGallery;

import java.io.File;

/**
 * Serves as the image provider for MapLoaderTask through getImages, and as the share callback
 * listener, whose onModeFinished does nothing.
 */
public class ImageGalleryActivity extends FlirActivity implements MapLoaderTask.MapImageProviderInterface, ShareCallback.ShareCallbackListener {

	private final static String TAG = "ImageGalleryActivity";
	/**
	 * Intent extra key that carries a full file name; both the CSQ player and the annotations
	 * screen receive it.
	 */
	public static final String EXTRA_FILE = "com.zentetor.viewer.fragment.ImageGalleryActivity.Extra.file";
	/**
	 * Request code for CSQ playback; onActivityResult never checks the code, so every result
	 * refreshes the gallery in the same way.
	 */
	public static final int REQUEST_VIEW_CSQ = 100;

	private ImageGalleryAdapter mGalleryAdapter;
	private ImageGallery mGallery;
	private View mSwitch;
	/**
	 * Boxed so that null means nothing has been selected yet, in which case onCreateView and the
	 * adapter listener fall back to requestedIndex.
	 */
	private Integer mCurrentSelection;

	private String mCurrentPath;
	/**
	 * File last sent to the editor or the annotations screen, looked up again after the result to
	 * restore the selection.
	 */
	private String mEditFile;
	private int requestedIndex;
	private MainActivity mContext;
	private DatasetDataItem mSelectedItem;
	private ShareCallback mShareActionModeCallback;

	/**
	 * Tries each file type in a fixed order: PDF, CSV, movie, audio, CSQ sequence, then IR image
	 * or log session; the first match wins and any other type is ignored.
	 */
	private final OnItemClickListener mItemClickListener = new OnItemClickListener() {

		@Override
        public void onItemClick(AdapterView<?> par, View view, int index, long arg3) {

			DatasetDataItem item = null;
			// If the index is out of range or the adapter throws, the error is logged and item
			// stays null, so the tap does nothing.
			try {
				item = mGalleryAdapter.getItem(index);
			} catch (Exception e) {
				Log.w(TAG, "Cannot edit item: ", e);
			}

			if (item != null) {
				// For a group, the entry at switched position 0 is opened; if a group has no such
				// entry, the click ends here.
				DatasetDataItem entry = item.isGroup() ? item.getSwitchedEntry(0) : item;
				if (entry == null) {
					return;
				}
				String fileName = entry.getName();

				if (Utils.isFilePDF(fileName)) {
					PDFManager.displayPDF(mContext, fileName);
				} else if (Utils.isFileCSV(fileName)) {
					Utils.displayFile(mContext, fileName, "text/csv");
				} else if (Utils.isFileMovie(fileName)) {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(fileName)), "video/mp4");
					try {
						mContext.startActivity(intent);
					} catch (final ActivityNotFoundException e) {
						Toast.makeText(mContext, AppResources.StringResources.NoViewerForMovieFound, Toast.LENGTH_LONG).show();
					}
				} else if (Utils.isFileAudio(fileName)) {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(fileName)), "audio/*");
					try {
						mContext.startActivity(intent);
					} catch (final ActivityNotFoundException e) {
						// Audio files reuse the movie toast text when no app can play them.
						Toast.makeText(mContext, AppResources.StringResources.NoViewerForMovieFound, Toast.LENGTH_LONG).show();
					}
				} else if (Utils.isFileSequence(fileName)) {
					Log.i(TAG, "Opening CSQ file: " + fileName);
					Intent csqIntent = new Intent(mContext, CSQPlayerActivity.class);
					csqIntent.putExtra(EXTRA_FILE, fileName);
					// Started for a result, so closing the player reaches onActivityResult and
					// reloads the gallery.
					mContext.startActivityForResult(csqIntent, REQUEST_VIEW_CSQ);
				} else {
					// Together with the check below, editIR ends up true exactly when the name is
					// an IR image type.
					boolean editIR = false;
					if (Utils.isFileImageIrType(fileName)) {
						SystemImage sysImage = SystemImage.getInstance(mContext);
						editIR = sysImage.isImageIR(fileName);
					}
					if (!editIR && fileName != null && Utils.isFileImageIrType(fileName)) {
						editIR = true;
					}

					if (editIR) {
						// Kept so that onActivityResult can select this file again once the editor
						// completes.
						mEditFile = fileName;

						// edit the IR image... Saving drops its thumbnails, so they load again once
						// the editor closes, as after the information screen.
						((FlirActivity) mContext.onEditImage(fileName)).setOnEditCompletedListener(() -> onActivityResult(0, 0, null));
					} else if (Utils.isFileLogSession(fileName)) {
						// A log session opens as a GrabFragment in the main area, with the file
						// name passed as its grab directory.
						GrabFragment fragment = new GrabFragment();
						Bundle args = new Bundle();
						args.putString("com.zentetor.flirsdk.sample.meterlink.GrabFragment.GRAB_DIR", fileName);
						fragment.setArguments(args);
										
						if (fragment.getArguments() != null) {
							mContext.setMainFragment(fragment);
						}
					}
				}
			}
		}

	};

	/**
	 * Switches the entry shown for a grouped item when the switch button is clicked.
	 */
	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View widget) {
			Log.entry(TAG, "mClickListener.onClick()");
			switch (widget.getId()) {
			case AppResources.IdResources.Switch: {
				if (mGallery != null) {
					DatasetDataItem item = (DatasetDataItem) mGallery.getSelectedItem();
					if (item != null && item.isGroup()) {
						// Switching the entry changes what the item displays, so the adapter is
						// told to redraw.
						item.switchEntry();
						mGalleryAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
			default:
			}
			return;
		}
	};

	/**
	 * Follows the gallery selection and sets the switch button, the swipe lock and the menu to
	 * suit the selected item's kind.
	 */
	private final OnItemSelectedListener mItemSelectListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View view, final int pos, long arg3) {
			mCurrentSelection = pos;

			// Read later by getActiveDataset, the export action and onPrepareOptionsMenu.
			mSelectedItem = mGalleryAdapter.getItem(pos);

			if (mSelectedItem != null) {
				updateGalleryContextTip();

				if (!mSelectedItem.isGroup()) {
					mSwitch.setVisibility(View.GONE);
					// The lock is turned on here for log sessions and turned off only when a group
					// is selected; other single items leave it as it was.
					if (mSelectedItem.compareTypeTo(DataItemType.LOG_SESSION)) {
						mGallery.setLockEnabled(true);
					}
				} else {
					mSwitch.setVisibility(View.VISIBLE);
					mGallery.setLockEnabled(false);
				}
				// The relayout is skipped while the gallery is still scrolling.
				if (!mGallery.isScrolling()) {
					view.requestLayout();
					view.invalidate();
				}

				// force menu invalidation
				try {
                    // Makes onPrepareOptionsMenu work out again which tool buttons the new item
                    // allows.
                    mContext.supportInvalidateOptionsMenu();
				} catch (Exception e) {
					if (Log.WARN) {
						Log.w(TAG, "Error invalidating options menu: " + e.getMessage());
					}
				}


			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The cast requires the host to be MainActivity; any other host throws a
		// ClassCastException here.
		mContext = (MainActivity)getActivity();

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Display delete dialog
	 */
	private void onClickDelete() {
		final DatasetDataItem selected = (DatasetDataItem) mGallery.getSelectedItem();
		if (selected != null) {
			new FlirBuilder(mContext)
					.setCustomTitle(null)
					.setMessage(String.format(getString(AppResources.StringResources.AskDeleteFile),selected.getName()))
					.setCancelable(true)
					.setPositiveButton(AppResources.StringResources.Yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Toast toast = null;
							// A nonzero return from delete counts as success; the index is rebuilt
							// and empty IIG entries are removed before the toast reports it.
							if (selected.delete() != 0) {
								// remove empty IIG representations
								SystemImage.getInstance(mContext).removeEmptyIIGs();
								mGalleryAdapter.refreshIndex(true);
								mGallery.invalidate();
								updateGalleryContextTip();
								toast = Toast.makeText(mContext, String.format(mContext.getString(AppResources.StringResources.ToastDeletedFile),
										selected.getName()), Toast.LENGTH_SHORT);
							} else {
								toast = Toast.makeText(mContext, String.format(mContext.getString(AppResources.StringResources.ToastFailedToDeleteFile),
										selected.getName()), Toast.LENGTH_LONG);
							}

							// Display the toast
							toast.show();

						}
					}).setNegativeButton(AppResources.StringResources.No, null).show();
		}
	}

	/**
	 * Open the annotations view for the selected item
	 */
	private void onClickInfo() {
		if (mGallery != null) {
			DatasetDataItem selected = (DatasetDataItem) mGallery.getSelectedItem();
			if (selected != null) {
				if (selected.isGroup()) {
					selected = selected.getSwitchedEntry(0);
					if (selected == null) {
						return;
					}
				}
				final Intent intent = new Intent(mContext, AnnotationsActivity.class);
				// Sends the resolved entry's name, so for a group this is the entry at switched
				// position 0.
				intent.putExtra(EXTRA_FILE, selected.getName());
				mContext.startActivityForResult(intent, 0);
				// Stored so that the annotations result selects this file again.
				mEditFile = selected.getName();
			}
		}
	}

	private void onClickReport() {
		if (mGallery != null) {
			// A report always covers exactly the one selected item.
			Dataset dataset = new Dataset();
			DatasetDataItem item = (DatasetDataItem) mGallery.getSelectedItem();
			if (item != null) {
				dataset.add(item);
				mContext.onCreateReport(dataset);
			}
		}
	}

	/**
	 * Selects the last edited item in the gallery again, if it is still present in the adapter.
	 */
	private void setSelectionToUpdatedItem() {
		// getItemPosition gives -1 when mEditFile is no longer in the adapter, and the selection
		// is then left as it is.
		int index = mGalleryAdapter.getItemPosition(mEditFile);
		if (index != -1) {
			Log.i(TAG, "FLIR: Select position: " + index);
			mGallery.setSelection(index);
		}
	}

	@Override
	public Dataset getActiveDataset() {
		// return selected item from a gallery; that way the item that was selected by scrolling will be edited and not the one that was selected previously by clicking
		final Dataset activeDataset = new Dataset();
		if (mSelectedItem != null) {
			activeDataset.add(mSelectedItem);
		}
		return activeDataset;
	}

	@Override
	public Dataset getImages() {
		// The map loader gets the same one-item dataset that the editor uses.
		return getActiveDataset();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.entry(TAG, "onActivityResult( " + requestCode + ", " + resultCode + ", " + data + " )");
		// The edit-completed listener also calls this with (0, 0, null), so none of the arguments
		// are used beyond logging.
		mGalleryAdapter.refreshIndex(true);
		// The grid below too: saving the image recycled the thumbnail it shows.
		mContext.forceRefresh();

		// Runs after the reload so that the position is found in the rebuilt index.
		setSelectionToUpdatedItem();
		mGallery.requestLayout();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared first so that earlier items are not kept alongside this menu.
		menu.clear();
		inflater.inflate(AppResources.LayoutResources.imagegallery_menu, menu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		setContentView(inflater, AppResources.LayoutIds.image_gallery);

		mShareActionModeCallback = new ShareCallback(mContext, this);

		// Path and start index come from the fragment arguments, and a missing index defaults to
		// 0.
		mCurrentPath = getArguments().getString("com.zentetor.viewer.fragment.ImageBrowserActivity.path");
		requestedIndex = getArguments().getInt("com.zentetor.viewer.fragment.ImageBrowserActivity.index", 0);
		
		// When the view is created again after a selection, that selection takes the place of the
		// argument index.
		if(mCurrentSelection != null){
			requestedIndex = mCurrentSelection;
		}

		mSwitch = findViewById(AppResources.IdResources.Switch);
		mSwitch.setOnClickListener(mClickListener);

		mGallery = (ImageGallery) findViewById(AppResources.IdResources.ImageGallery);
		mGallery.setSpacing(getResources().getDimensionPixelSize(AppResources.DimenIds.ImageGalleryPadding));
		mGallery.setOnItemClickListener(mItemClickListener);
		mGallery.setOnItemSelectedListener(mItemSelectListener);
		// No select callbacks fire during a fling; the select listener runs once the gallery
		// settles.
		mGallery.setCallbackDuringFling(false);

		mGalleryAdapter = new ImageGalleryAdapter(this, mCurrentPath);
		
		mGallery.setAdapter(mGalleryAdapter);

		mGallery.setSelection(requestedIndex);
		
		// Reapplies the selected index (at first the requested one) whenever the adapter fires this
		// listener, so the selection holds after the adapter reloads.
		mGalleryAdapter.imageBrowserAdapterListener = () -> mGallery.setSelection(mCurrentSelection != null ? mCurrentSelection : requestedIndex);

		return getContentView();
	}

	@Override
	public void onModeFinished() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == AppResources.IdResources.ToolButtonReport) {
			onClickReport();
		} else if (id == AppResources.IdResources.ToolButtonShare) {
			mContext.startActionMode(mShareActionModeCallback);
		} else if (id == AppResources.IdResources.ToolButtonDelete) {
			onClickDelete();
		} else if (id == AppResources.IdResources.ToolButtonInfo) {
			onClickInfo();
		} else if(id == AppResources.IdResources.ToolButtonExport) {
			// Only names ending in .db open the export dialog; other files do nothing here, yet
			// the item still counts as handled.
			if(mSelectedItem.getName().endsWith(".db")) {
				Bundle args = new Bundle();
				args.putString(LogViewFragment.EXTRA_FILENAME, mSelectedItem.getName());
				LogViewFragment fragment = new LogViewFragment();
				fragment.setArguments(args);
				fragment.show(mContext.getSupportFragmentManager(),"export_dialog");
				mContext.forceRefresh();
			}
		} else if(id == AppResources.IdResources.ToolButtonMap){
			// The task receives this fragment as its provider and takes its dataset from
			// getImages.
			new MapLoaderTask(mContext, this);
		}else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu){
		ActionBar bar = mContext.getActionBar();
		bar.setDisplayShowCustomEnabled(true);
		
		super.onPrepareOptionsMenu(menu);
		
		MenuItem item = menu.findItem(AppResources.IdResources.ToolButtonExport);
		if(item != null){
			// Export shows only for a log session that is not a grab; with nothing selected, all
			// three optional buttons are hidden.
			boolean visible = (mSelectedItem != null)? (mSelectedItem.isLogSession() && !mSelectedItem.isGrab(mContext)): false;
			item.setVisible(visible);
		}
		
		item = menu.findItem(AppResources.IdResources.ToolButtonMap);
		if(item != null){
			// Map shows for a single image or a group.
			boolean visible = (mSelectedItem != null)? (mSelectedItem.compareTypeTo(DataItemType.IMAGE) || mSelectedItem.isGroup()): false;
			item.setVisible(visible);
		}
		
		item = menu.findItem(AppResources.IdResources.ToolButtonReport);
        if (item != null) {
            boolean visible = (mSelectedItem != null) ? Utils.isReportableFile(mSelectedItem.getName()): false;
            item.setVisible(visible);
        }
	}

	@Override
	public boolean onBackPressed() {
		// Returning false leaves the back press to the host.
		return false;
	}

	@Override
	public void onResume() {

		super.onResume();
		// make sure we have an up-to-date adapter
		mGalleryAdapter.refreshIndex(false);
	}

	/**
	 * The tip shows the selected item's bare file name; if that fails, for example with no
	 * selection, the error is logged and the tip stays unchanged.
	 */
	private void updateGalleryContextTip() {
		try {
			final int position = mGallery.getSelectedItemPosition();
			final DatasetDataItem selectedItem = mGalleryAdapter.getItem(position);
			setContextTip((new File(selectedItem.getName())).getName());
		} catch (Exception e) {
			if (Log.WARN) {
				Log.w(TAG, "cannot set the context tip: " + e.getMessage());
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Only when becoming visible: redraws the items and rebuilds the menu for the current
		// selection.
		if(isVisibleToUser){
			mGalleryAdapter.notifyDataSetChanged();
			mGallery.invalidate();

			// force menu invalidation
			try {
                mContext.supportInvalidateOptionsMenu();
			} catch (Exception e) {
				if (Log.WARN) {
					Log.w(TAG, "Error setting hint: " + e.getMessage());
				}
			}
		}
	}
}
