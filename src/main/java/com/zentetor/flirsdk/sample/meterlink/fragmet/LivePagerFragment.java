package com.zentetor.flirsdk.sample.meterlink.fragmet;

import android.support.v4.app.Fragment;

/**
 * The Instruments section of MainActivity (tag CONTAINER_INSTRUMENT). Its arguments carry the
 * meter addresses received from NFC tags. The pages (instruments list, measurements) come with the
 * instruments issue.
 */
public class LivePagerFragment extends Fragment {
}
