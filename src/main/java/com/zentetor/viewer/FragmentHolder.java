/*
 * Hosts a single fragment whose class name arrives in the intent extras under FRAGMENT_TAG_NAME.
 * The whole extras bundle is passed to the fragment as its arguments, so flags like export, import
 * and directory selection reach it. The fragment is added only on first creation; when
 * savedInstance is non-null, the fragment manager restores it. Back finishes the activity instead
 * of popping the stack.
 */
package com.zentetor.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zentetor.resources.AppResources;
import com.zentetor.viewer.fragment.FlirActivity;

public class FragmentHolder extends FragmentActivity {
	
	private static final String FRAGMENT_TAG_ROOT = "ROOT";
	public static final String FRAGMENT_TAG_NAME = "FRAGMENT";
	
	private void setFragment() {
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final String tag = extras.getString(FRAGMENT_TAG_NAME);
			if (tag != null) {
				// The named class must be a FlirActivity fragment, or the cast fails.
				final FlirActivity fragment = (FlirActivity)Fragment.instantiate(this, tag);	
				fragment.setArguments(extras);
				getSupportFragmentManager().beginTransaction().add(AppResources.IdResources.FragmentContainer, fragment, FRAGMENT_TAG_NAME).addToBackStack(FRAGMENT_TAG_ROOT).commit();
		}
	}
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
	}
	
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(AppResources.LayoutIds.fragment_holder);
		if (savedInstance == null) {
			setFragment();
		}
	}	

}
