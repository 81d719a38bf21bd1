/*
 * A compound button that shows the stored working directory path next to a scaled folder icon and,
 * when tapped, opens a dialog for browsing, creating and choosing a directory. The path lives in
 * the default shared preferences under one key, and a preference listener refreshes the label
 * whenever that key changes, including when the nested dialog saves a choice. The nested
 * DirectoryChooserFragment reads the button, context and starting path stored by
 * initDialogFragment, so that call must come before its dialog is built. A blinking border overlay
 * draws attention until a click during the blink removes it.
 */
package com.zentetor.flirsdk.sample.meterlink.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetor.resources.AppResources.ColorIds;
import com.zentetor.resources.AppResources.DrawableIds;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutIds;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
import com.zentetor.flirsdk.sample.meterlink.OnMainActionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds two children covering the same area: the text view added first and a transparent frame
 * added after it, so the frame draws on top.
 */
public class WorkingDirectoryButton extends RelativeLayout implements View.OnClickListener {
	private static final String DIALOG_TAG = "dialog";
	private String mWorkingDir;
	private TextView mButton;
	private AlphaAnimation mAnimation;
	private View mFrame;
	private final Context mContext;

	// default button drawable dimensions and padding (specified in pixels)
	private static final int DRAWABLE_WIDTH = 72;
	private static final int DRAWABLE_HEIGHT = 48;
	private static final int DEFAULT_DRAWABLE_PADDING = 5;
	private static final int DEFAULT_MAX_LINES = 1;

	/**
	 * Kept in a field because the preferences hold registered listeners only weakly; an inline
	 * anonymous listener could be collected and stop firing.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mWorkingDirChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
			// Only the working-directory key matters; if that key was removed, the label falls
			// back to the logger's database path.
			if (key.equals(mContext.getString(StringResources.key_working_directory))) {
				mWorkingDir = sharedPreferences.getString(mContext.getString(StringResources.key_working_directory),
						NativeDatabaseLogger.DATABASE_PATH);
				setImageAndText();
			}
		}
	};

	public WorkingDirectoryButton(final Context context) {
		super(context);
		mContext = context;

		init();
	}

	public WorkingDirectoryButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		init();
	}

	public WorkingDirectoryButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		init();
	}

	/**
	 * Reads the stored path, subscribes to later changes, then builds the text view and the
	 * overlay frame at action-bar height.
	 */
	private void init() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		mWorkingDir = sp.getString(mContext.getString(StringResources.key_working_directory), NativeDatabaseLogger.DATABASE_PATH);
		sp.registerOnSharedPreferenceChangeListener(mWorkingDirChangedListener);

		setOnClickListener(this);

		// use the device's action bar size as the button's height
		TypedValue tv = new TypedValue();
		// If the theme has no actionBarSize, height stays 0 and both children get zero height.
		int height = 0;
		if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}

		mButton = new TextView(mContext);
		mButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
		// Padding given to this layout is moved onto the inner text view and then cleared here, so
		// it is not applied twice and the overlay frame still covers the whole area.
		mButton.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		setPadding(0, 0, 0, 0);

		// setup the button text
		mButton.setMaxLines(DEFAULT_MAX_LINES);
		mButton.setLines(DEFAULT_MAX_LINES);
		mButton.setSingleLine();
		// Ellipsizing at the start keeps the end of a long path visible, which is the part naming
		// the chosen folder.
		mButton.setEllipsize(TextUtils.TruncateAt.START);
		mButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mButton.setCompoundDrawablePadding(DEFAULT_DRAWABLE_PADDING);

		// set the button's image and text
		setImageAndText();

		addView(mButton);

		// create a transparent view to sit on top of the button in order to do the background animation
		mFrame = new View(mContext);
		mFrame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
		setBackgroundAnimation();

		addView(mFrame);
	}

	/**
	 * Fades the border from opaque to clear over 1000 ms and repeats 6 times in reverse, so 7 runs
	 * take about 7 seconds. The odd last run ends at alpha 0, and fill-after keeps it invisible.
	 */
	private void setBackgroundAnimation() {
		mFrame.setBackgroundResource(DrawableIds.container_border);
		mAnimation = new AlphaAnimation(1, 0);
		mAnimation.setDuration(1000);
		mAnimation.setRepeatCount(6);
		mAnimation.setRepeatMode(Animation.REVERSE);
		mAnimation.setFillAfter(true);
		mFrame.startAnimation(mAnimation);
	}

	private void setImageAndText(){
		// The icon is decoded and scaled to 72x48 pixels on every call; the full-size source
		// bitmap is recycled once the scaled copy exists.
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), DrawableIds.folderflir);
		Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, DRAWABLE_WIDTH, DRAWABLE_HEIGHT, false);
		bitmap.recycle();
		mButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), newBitmap), null, null, null);
		mButton.setText(mWorkingDir);
	}

	/**
	 * Returns null when nothing has been saved, unlike init and the change listener, which fall
	 * back to the database path.
	 */
	public static String getWorkingDirectory(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(context.getString(StringResources.key_working_directory), null);
	}

	/**
	 * commit writes synchronously, so registered change listeners, including this button's, have
	 * run by the time it returns.
	 */
	public static void setWorkingDirectory(final Context context, final String workingDirectory) {
		final SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putString(context.getString(StringResources.key_working_directory), workingDirectory);

		sp.commit();
	}

	/**
	 * Returns true only when a path is stored and is not writable, after showing a non-cancelable
	 * alert; with no stored path it returns false without checking anything.
	 */
	public boolean notifyIfNonWriteable() {
		String s = getWorkingDirectory(mContext);
		if (s == null) {
			return false;
		} else if (!new File(s).canWrite()) {
			new AlertDialog.Builder(mContext)
					.setMessage(StringResources.no_write_permission_in_this_directory)
					.setCancelable(false)
					.setNeutralButton(StringResources.ok, null)
					.show();

			return true;
		} else return false;
	}

	@Override
	public void onClick(final View v) {
		// when the view has been clicked, remove the border and animation
		if (mAnimation.hasStarted() && !mAnimation.hasEnded()) {
			mAnimation.cancel();
			if (mFrame != null) {
				removeView(mFrame);
				mFrame = null;
			}
		}

		// send the dialog fragment
		final DirectoryChooserFragment df = new DirectoryChooserFragment();
		df.initDialogFragment(this, mContext, mWorkingDir);
		if(mContext instanceof FragmentActivity) {
			df.show(((FragmentActivity)mContext).getSupportFragmentManager(), DIALOG_TAG);
		}else
		{
			// Without a FragmentActivity the dialog is built and shown directly, with no fragment
			// attached, so getActivity stays null and the create listener skips its refresh
			// callback.
			df.onCreateDialog(null).show();
		}
	}

	/**
	 * Browses using mParentWorkingDir, which changes as the user navigates and reaches preferences
	 * only when Save is pressed.
	 */
	public static class DirectoryChooserFragment extends DialogFragment {
		/**
		 * Names, not full paths, of the visible subdirectories of the browsed path, sorted; at
		 * first it holds 100 blank placeholders.
		 */
		private final ArrayList<String> mDirs = new ArrayList<String>();
		private WorkingDirectoryButton mParentLayout;
		private Context mParentContext;
		private String mParentWorkingDir;
		private TextView mLabel;
		private EditText mNewDirText;
		private ListView mListView;
		private final BaseAdapter mAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return mDirs.size();
			}

			@Override
			public Object getItem(final int position) {
				return mDirs.get(position);
			}

			@Override
			public long getItemId(final int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				// Recycled views are reused, so every style setting is reapplied on each call.
				TextView tv = (TextView) convertView;
				if (tv == null) {
					tv = new TextView(mParentContext);
				}

				tv.setText(mDirs.get(position));
				tv.setTextSize(20);
				tv.setWidth(LayoutParams.MATCH_PARENT);
				tv.setLines(1);
				tv.setBackgroundColor(mParentContext.getResources().getColor(ColorIds.flir_dark_grey));

				return tv;
			}
		};
		private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Joins the browsed path and the tapped name; a null listFiles result means the
				// entry is not a readable directory, and the tap is ignored.
				File dir = new File(mParentWorkingDir + File.separator + mDirs.get(position));
				if (dir != null && dir.listFiles() != null) {
					mParentWorkingDir = dir.getAbsolutePath();
					mLabel.setText(mParentWorkingDir);
					listDirs(dir);
				}
			}
		};
		private AlertDialog mDialog;
		private final DialogInterface.OnClickListener mSaveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Keeps the previous value, saves the browsed path, and puts the previous value
				// back if it is not writable. Both writes go through commit, so the button's label
				// is updated twice and ends on the restored path. If the previous value was null,
				// putting null removes the key, and the label falls back to the database path.
				final String s = getWorkingDirectory(mParentContext);
				setWorkingDirectory(mParentContext, mParentWorkingDir);

				// restore the previous directory if the chosen one is not writeable
				if (mParentLayout.notifyIfNonWriteable()) {
					setWorkingDirectory(mParentContext, s);
				}

			}
		};
		private final DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Discards navigation by resetting the browsed path to the saved value, which may
				// be null.
				mParentWorkingDir = getWorkingDirectory(mParentContext);
			}
		};
		private final View.OnClickListener mParentDirListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Moves up only when the parent is readable and its path starts with the external
				// storage root, so browsing cannot climb above that root.
				File parent = new File(mParentWorkingDir).getParentFile();
					if (parent != null && parent.listFiles() != null) {
					final String absPath = parent.getAbsolutePath();
					if (absPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
						mParentWorkingDir = absPath;
						mLabel.setText(mParentWorkingDir);
						listDirs(parent);
					}
				}
			}
		};
		private final View.OnClickListener mCreateDirListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A new text field is made for each request; mCreateListener reads the name from
				// whichever field is current.
				mNewDirText = new EditText(mParentContext);
				new AlertDialog.Builder(mParentContext)
						.setTitle(StringResources.button_working_directory_dialog_create_full)
						.setView(mNewDirText)
						.setPositiveButton(StringResources.button_working_directory_dialog_save, mCreateListener)
						.setNegativeButton(StringResources.cancel, null)
						.show();
			}
		};
		private final DialogInterface.OnClickListener mCreateListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The typed name is appended to the browsed path; an existing directory is simply
				// entered, and mkdirs also creates missing intermediate folders, for example for
				// "a/b". If creation fails, the browsed path stays the same, but the refresh
				// callback still runs.
				File f = new File(mParentWorkingDir + File.separator + mNewDirText.getText().toString());
				if (f.exists() || f.mkdirs()) {
					mParentWorkingDir = f.getAbsolutePath();
					mLabel.setText(mParentWorkingDir);
					listDirs(f);
				}

				if (getActivity() instanceof OnMainActionListener) {
					((OnMainActionListener) getActivity()).onRefreshDirectoryListing();
				}
			}
		};
		/**
		 * Runs once per registration and removes itself first. The 100 placeholder rows make the
		 * list fill the space it is given, so pinning that measured height keeps the dialog from
		 * shrinking when the real listing that follows is short.
		 */
		private final ViewTreeObserver.OnGlobalLayoutListener mListLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Below API 16 only the older, deprecated removal method exists.
				if (Build.VERSION.SDK_INT < 16) {
					mListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					mListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				mListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mListView.getMeasuredHeight()));
				listDirs(new File(mParentWorkingDir));
			}
		};

		public DirectoryChooserFragment() {
			// Placeholders are present from the start so the first layout pass measures a full
			// list.
			dummyList();
		}

		private void dummyList() {
			mDirs.clear();
			// 100 is a good number to guarentee the listview will fill the screen
			for (int i = 0; i < 100; i++) {
				mDirs.add("");
			}
		}

		private void listDirs(final File dir) {
			// listFiles is null for non-directories or unreadable ones, and in that case the
			// current entries are left as they are.
			if (dir != null && dir.listFiles() != null) {
				mDirs.clear();
				for (File f : dir.listFiles()) {
					if (f.isDirectory() && !f.isHidden()) {
						mDirs.add(f.getName());
					}
				}
				// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
				Collections.sort(mDirs);
				mAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Must be called before onCreateDialog, since the layout inflation, the label and every
		 * listener use these fields.
		 */
		public void initDialogFragment(final WorkingDirectoryButton parent, final Context context, final String workingDirectory) {
			mParentLayout = parent;
			mParentContext = context;
			mParentWorkingDir = workingDirectory;
		}

		@Override
		public void onConfigurationChanged(final Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			dummyList();
			mAdapter.notifyDataSetChanged();
			mListView.getViewTreeObserver().addOnGlobalLayoutListener(mListLayoutListener);
			mListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// the dialog's content view is inflated without a parent
		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {

			// inflate the directory_chooser layout and setup references to views within so that we can manipulate them
			LinearLayout ll = (LinearLayout) LayoutInflater.from(mParentContext).inflate(LayoutIds.directory_chooser, null);

			ll.findViewById(IdResources.directory_button_parent_dir).setOnClickListener(mParentDirListener);
			ll.findViewById(IdResources.directory_button_create).setOnClickListener(mCreateDirListener);

			mListView = (ListView) ll.findViewById(IdResources.directory_list);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(mItemClickListener);
			// We have to wait until the layout is laying out to set the listview's layout parameters
			mListView.getViewTreeObserver().addOnGlobalLayoutListener(mListLayoutListener);

			mLabel = (TextView) ll.findViewById(IdResources.directory_current_dir);
			// Shows the starting path; the navigation listeners update it on each move.
			mLabel.setText(mParentWorkingDir);

			// build the dialog based on the content view we just inflated
			mDialog = new FlirBuilder(mParentContext)
					.setTitle(mParentContext.getString(StringResources.button_working_directory))
					.setIcon(null)
					.setView(ll)
					.setPositiveButton(StringResources.button_working_directory_dialog_save, mSaveListener)
					.setNegativeButton(StringResources.cancel,	mCancelListener)
					.create();
			// The Save and Cancel buttons decide whether the browsed path is stored or discarded.
			return mDialog;
		}
	}
}
