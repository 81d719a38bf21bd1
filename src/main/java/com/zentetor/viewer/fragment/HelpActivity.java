/*
 * Shows a help menu with six entries. Each click adds a page fragment (about, license, or a web
 * page fragment given its URL under "extra_url") into the helpContent container, on the activity's
 * fragment back stack under its own name, and then makes the container visible. The back key uses
 * the container's visibility as its state: when visible it pops the top page and hides the
 * container, otherwise it switches the main drawer to the library.
 */
package com.zentetor.viewer.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.resources.AppResources;
import com.zentetor.viewer.MainActivity;

/**
 * Help application fragment offering about, support, help, license,
 * learn-more and privacy policy pages.
 */
public class HelpActivity extends FlirActivity {

    /**
     * Holds the opened help pages. It is visible exactly while a page has been opened and not yet
     * closed by the back key.
     */
    private ViewGroup mHelpContent;

    /**
     * Back-stack entry names, one for each page type.
     */
    private static final String BACKSTACK_HELP = "HELP";
    private static final String BACKSTACK_SUPPORT = "SUPPORT";
    private static final String BACKSTACK_ABOUT = "ABOUT";
    private static final String BACKSTACK_LEARN_MORE = "LEARN_MORE";
    private static final String BACKSTACK_LICENSE = "LICENSE";
    private static final String BACKSTACK_PRIVACY_POLICY = "PRIVACY_POLICY";

    /**
     * Fixed targets for three of the web pages. The help page's address comes from string
     * resources instead.
     */
    private static final String ADDRESS_SUPPORT = "http://support.vendor.example/";
    private static final String ADDRESS_LEARN_MORE = "http://support.vendor.example/learnmore";
    private static final String ADDRESS_PRIVACY_POLICY = "http://www.vendor.example/corporate/display/?id=60309";

    /**
     * Opens the about page.
     */
    private final View.OnClickListener mAboutListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The page is added over the container rather than replacing it, and recorded on the
            // back stack so popBackStack can remove it.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack(BACKSTACK_ABOUT)
                    .add(AppResources.IdResources.helpContent,
                            new AboutActivity())
                    .commit();

            // Showing the container both reveals the page and tells onKeyPressed that a page is
            // open.
            mHelpContent.setVisibility(View.VISIBLE);
        }

    };

    /**
     * Opens the license document.
     */
    private final View.OnClickListener mLicenseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack(BACKSTACK_LICENSE)
                    .add(AppResources.IdResources.helpContent,
                            new LicenseActivity())
                    .commit();

            mHelpContent.setVisibility(View.VISIBLE);
        }

    };

    /**
     * One listener class serves every web page, parameterized by the address and its back-stack
     * name.
     */
    private class ShowWebPageListener implements View.OnClickListener {

        private final String mAddress;
        private final String mTag;

        private ShowWebPageListener(final String address, final String tag) {
            mAddress = address;
            mTag = tag;
        }

        @Override
        public void onClick(View v) {

            // Each click builds a new fragment, and the URL is passed through its arguments under
            // the key "extra_url".
            FlirWebActivity fragment = new FlirWebActivity();
            Bundle b = new Bundle();
            b.putString("extra_url", mAddress);
            fragment.setArguments(b);

            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack(mTag)
                    .add(AppResources.IdResources.helpContent, fragment)
                    .commit();

            mHelpContent.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        setContentView(inflater, AppResources.LayoutIds.help);

        // Looked up before any listener can run, since every listener changes its visibility.
        mHelpContent = (ViewGroup) findViewById(AppResources.IdResources.helpContent);

        findViewById(AppResources.IdResources.Help1).setOnClickListener(mAboutListener);

        findViewById(AppResources.IdResources.Help2).setOnClickListener(
                new ShowWebPageListener(ADDRESS_SUPPORT, BACKSTACK_SUPPORT));

        // The help address is read from resources when the view is created, not when the entry is
        // clicked.
        findViewById(AppResources.IdResources.Help3).setOnClickListener(
                new ShowWebPageListener(getActivity().getString(AppResources.StringResources.HelpURL), BACKSTACK_HELP));

        findViewById(AppResources.IdResources.Help4).setOnClickListener(mLicenseListener);

        findViewById(AppResources.IdResources.Help5).setOnClickListener(
                new ShowWebPageListener(ADDRESS_LEARN_MORE, BACKSTACK_LEARN_MORE));

        findViewById(AppResources.IdResources.Help6).setOnClickListener(
                new ShowWebPageListener(ADDRESS_PRIVACY_POLICY, BACKSTACK_PRIVACY_POLICY));

        return getContentView();
    }

    @Override
    public boolean onKeyPressed(int keyCode) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Pops the top page and hides the container in one step, so the next back press
                // goes to the library.
                if (mHelpContent.getVisibility() == View.VISIBLE) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    mHelpContent.setVisibility(View.GONE);
                } else {
                    ((MainActivity) getActivity()).selectItem(MainActivity.DRAWER_LIBRARY);
                }
                break;
        }

        // Returns true for every key code, including keys not handled by the switch.
        return true;
    }

}
