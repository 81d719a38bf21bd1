/*
 * Builds an About screen showing the app version name and EULA text loaded from assets, plus tap
 * gestures handled by one shared click listener that dispatches by view id. Tapping the version
 * shows build details in a toast. Eight taps on the logo set a custom key and force a test crash
 * through Crashlytics. Eight taps on the EULA dump logcat and offer it to a share chooser. Both
 * countdowns are set in onCreateView, before the listeners are attached.
 */
package com.zentetor.viewer.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class AboutActivity extends FlirActivity {

	private static final String TAG = AboutActivity.class.getSimpleName();
	/**
	 * Taps left before the test crash. It starts at 8 and is never reset, because the crash ends
	 * the process.
	 */
	private int pressUntilCrashCounter;
	/**
	 * Taps left before sharing the log. It starts at 8 and goes back to 8 after each share.
	 */
	private int pressUntilShareLogCounter;

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int viewId = view.getId();

			if (viewId == AppResources.IdResources.AboutFlirLogo) {
				handleCrashPress();

			} else if (viewId == AppResources.IdResources.AboutVersion) {
				handleVersionPress();

			} else if (viewId == AppResources.IdResources.AboutEULA) {
				handleSharePress();
			}
		}

	};

	private void handleCrashPress() {
		--pressUntilCrashCounter;
		// Starting from 8, the 5th tap brings the counter to 3 and toasts begin, counting 3, 2, 1.
		// The 8th tap reaches 0 and crashes.
		if (pressUntilCrashCounter < 4) { // Show the countdown toast once the count is below 4.
			if (pressUntilCrashCounter <= 0) {
				// The custom key is set before crashing so that the crash report carries it. The
				// key text comes from a string resource.
				com.crashlytics.android.Crashlytics.setString(getResources().getString(AppResources.StringResources.test), "See if we have connection with Firebase and if all is setup correctly");
				// Use this for testing.
				com.crashlytics.android.Crashlytics.getInstance().crash();
				return;
			}
			Toast.makeText(getActivity(), "Please press " + pressUntilCrashCounter + " more times to crash the app.", Toast.LENGTH_SHORT).show();
		}
	}

	private void handleSharePress() {
		--pressUntilShareLogCounter;
		if (pressUntilShareLogCounter < 4) { // Show the countdown toast once the count is below 4.
			if (pressUntilShareLogCounter <= 0) {

				shareLogcat();
				// Another share needs 8 more taps, with toasts again from the 5th.
				pressUntilShareLogCounter = 8; // Do at least 8 clicks to share log again.
				return;
			}
			Toast.makeText(getActivity(), "Please press " + pressUntilShareLogCounter + " more times to share log.", Toast.LENGTH_SHORT).show();

		}
	}

	private void handleVersionPress() {
		Resources resources = getResources();
		// Yields "Build <number>.<cl> (AC <appcore cl>) @ <date>", built from four string
		// resources.
		String version = String.format("Build %s.%s (AC %s) @ %s", resources.getString(AppResources.StringResources.build_number),
				resources.getString(AppResources.StringResources.build_cl), resources.getString(AppResources.StringResources.build_appcore_cl),
				resources.getString(AppResources.StringResources.build_date));
		Toast.makeText(getActivity(), version, Toast.LENGTH_LONG).show();
	}

	private String readLogcat() throws UnsupportedEncodingException {
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		Process process = null;
		try {
			// "-d" dumps the current log buffer and exits, so the read loop ends at end of stream
			// instead of waiting for new lines. "time" adds a timestamp to each line.
			process = Runtime.getRuntime().exec("logcat -d time");

			InputStream inputStream = process.getInputStream();
			int bytesRead;
			byte[] buffer = new byte[1024];
			// Raw bytes are gathered in 1 KB chunks and decoded once at the end as UTF-8. This way
			// a multibyte character split across two chunks still decodes correctly.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				sb.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			// After a failure, whatever was read so far is still returned. An empty result leads
			// shareLogcat to send nothing.
			Log.e(TAG, "IOException executing logcat command.", e);
		} finally {
			if (process != null) {
				try {
					process.getInputStream().close();
				} catch (IOException e) {
					Log.e(TAG, "IOException closing logcat stream.", e);
				}
				process.destroy();
			}
		}

		return sb.toString("UTF-8");
	}

	private void shareLogcat() {
		try {
			String logDump = readLogcat();
			// An empty dump skips the share entirely.
			if (!logDump.isEmpty()) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Log dump for FLIR Tools");
				sendIntent.putExtra(Intent.EXTRA_TEXT, logDump);

				// A chooser is shown each time rather than remembering a default target app.
				AboutActivity.this.startActivity(Intent.createChooser(sendIntent, "Share log using"),null);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException converting to string", e);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		setContentView(inflater, AppResources.LayoutIds.about);

		TextView versionTextView = (TextView) this.findViewById(AppResources.IdResources.AboutVersion);
		try {
			// The version name comes from the package manager. Any failure is only logged, and the
			// view keeps its layout text.
			String appLabelName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			versionTextView.setText(appLabelName);
		} catch (Exception e) {
			Log.w(TAG, "Cannot read application vewrsion name!", e);
		}

		TextView eulaTxtView = (TextView) this.findViewById(AppResources.IdResources.AboutEULA);
		try {
			String EULA_FILENAME = getString(AppResources.StringResources.eula);
			// Files ending in "html" are decoded as UTF-8 and others as UTF-16. Both results go
			// through Html.fromHtml.
			boolean isHTML = EULA_FILENAME.toLowerCase().endsWith("html");
			InputStream is = isHTML? getAssets().open("eula" + "/" + EULA_FILENAME) : getAssets().open("eula" + "/" + EULA_FILENAME);
			String txt = Utils.convertStreamToString(is, isHTML ? "UTF-8":"UTF-16");
			eulaTxtView.setText(Html.fromHtml(txt));
		} catch (Exception e) {
			Log.e(TAG, "FLIR: Failed to load EULA", e);
		}

		pressUntilShareLogCounter = 8;
		// The EULA view doubles as the log-share trigger. Its listener is attached even if loading
		// the EULA failed.
		eulaTxtView.setOnClickListener(mClickListener);
		this.findViewById(AppResources.IdResources.AboutVersion).setOnClickListener(mClickListener);

		pressUntilCrashCounter = 8;
		this.findViewById(AppResources.IdResources.AboutFlirLogo).setOnClickListener(mClickListener);

		return getContentView();
	}

}
