/*
 * Base fragment for screens that behave like activities. It remembers the host activity, and on
 * the back key it either shows a save/discard prompt for modified content or closes. Closing goes
 * through MainActivity.onGoBack when the host is MainActivity, and otherwise finishes the host
 * activity. Subclasses inflate their layout with setContentView and return getContentView from
 * onCreateView; findViewById searches the fragment view, or the inflated content before that view
 * exists.
 */
package com.zentetor.viewer.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.viewer.LazyLoader;
import com.zentetor.viewer.MainActivity;

public abstract class FlirActivity extends Fragment {

	/**
	 * Set only when the host is a MainActivity; null selects finishing the host activity instead.
	 */
	private MainActivity mMainActivity;
	private Activity mActivity;
	private View mFragmentContent;
	private TextView mContextTipText;
	private ViewGroup mContextTip;
	private boolean mModified = false;

	private OnEditCompletedListener mEditCompletedListener;

	public interface OnEditCompletedListener {
		public void onEditCompleted();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;

		if (mActivity instanceof MainActivity) {
			mMainActivity = (MainActivity) activity;
		}
	}

	/**
	 * Does nothing if the fragment is no longer added. The edit-completed listener runs before
	 * navigating back.
	 */
	protected void finish() {
		if (isAdded()) {
			if (mEditCompletedListener != null) {
				mEditCompletedListener.onEditCompleted();
			}

			if (mMainActivity != null) {
				mMainActivity.onGoBack();
			} else {
				getActivity().finish();
			}
		}
	}

	protected void finishAll() {
		mActivity.finish();
	}

	/**
	 * Returns true when the dialog was shown and the key is consumed, and false after finishing
	 * directly. Save calls save, which is empty here unless a subclass overrides it; Cancel only
	 * dismisses the dialog.
	 */
	protected boolean onBackPressed() {
		if (mModified) {
			new FlirBuilder(mActivity).setMessage(StringResources.AskSaveChanges).setCustomTitle(null).setCancelable(true).setPositiveButton(StringResources.DialogButtonSave, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					save();
				}
			}).setNegativeButton(StringResources.DialogButtonDontSave, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					finish();
				}
			}).setNeutralButton(StringResources.cancel, null).show();
		} else {
			finish();
			return false;
		}
		return true;
	}

	protected void onClickCancel() {
		if (mMainActivity != null) {
			mMainActivity.onGoBack();
		} else {
			mActivity.finish();
		}

	}

	@Override
	public void onLowMemory() {
		LazyLoader.onLowMemory();
	}

	/**
	 * Only the back key is handled; any other key returns false so the caller can process it.
	 */
	public boolean onKeyPressed(final int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return onBackPressed();
		}
		return false;
	}

	protected AssetManager getAssets() {
		return mActivity != null ? mActivity.getAssets() : null;
	}

	/**
	 * Inflating with a null parent gives no layout params, so the view is set to fill its
	 * FrameLayout parent explicitly.
	 */
	protected void setContentView(final LayoutInflater inflater, final int layoutId) {
		mFragmentContent = inflater.inflate(layoutId, null);
		mFragmentContent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	protected void save() {
	}

	protected View getContentView() {
		return mFragmentContent;
	}

	public View findViewById(final int id) {
		// Prefers the attached fragment view, falls back to the inflated content before
		// onCreateView returns, and returns null if neither exists.
		final View contentView = getView() != null ? getView() : mFragmentContent != null ? mFragmentContent : null;
		return contentView != null ? contentView.findViewById(id) : null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// mActivity is set in onAttach, which runs before onStart.
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * The tip container is shown before the text is set; if the layout lacks these views, both
	 * steps do nothing.
	 */
	public void setContextTip(String string) {
		setContextTipVisible(true);
		mContextTipText = (TextView) findViewById(IdResources.ContextTipText);

		if (mContextTipText != null) {
			mContextTipText.setText(string);
		}
	}

	protected void setContextTipVisible(boolean visible) {
		mContextTip = (ViewGroup) findViewById(IdResources.ContextTip);
		if (mContextTip != null) {
			mContextTip.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public boolean isModified() {
		return mModified;
	}

	public void setModified(boolean mModified) {
		this.mModified = mModified;
	}

	public void setOnEditCompletedListener(OnEditCompletedListener listener) {
		mEditCompletedListener = listener;
	}

}
