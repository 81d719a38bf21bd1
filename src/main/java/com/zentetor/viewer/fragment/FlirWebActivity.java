/*
 * Shows the page named by the EXTRA_URL argument in a WebView with JavaScript and zoom enabled,
 * and keeps every followed link inside the same WebView.
 */
package com.zentetor.viewer.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutIds;

@SuppressLint("SetJavaScriptEnabled")
public class FlirWebActivity extends FlirActivity {

	private WebView mWebview;
	public static final String EXTRA_URL = "extra_url";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(inflater, LayoutIds.flir_web);

		// Resolved through the freshly inflated content, since getView() is still null at this
		// point.
		mWebview = (WebView) findViewById(IdResources.WebView);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setSupportZoom(true);
		mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebview.setWebViewClient(mWebClient);

		Bundle args = getArguments();
		// The arguments must carry EXTRA_URL.
		mWebview.loadUrl(args.getString(EXTRA_URL));

		return getContentView();
	}

	private final WebViewClient mWebClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	};

}
