/*
 * Lists the known camera models, each with a display name, a hide-UI flag, a draw-logo flag and an
 * icon drawable id. Class loading fills two static maps that turn an incoming identifier into a
 * model. One map is keyed by each constant's name and serves network ids; the other holds fixed
 * keys for OS image names. Both lookups match when the input contains a key as a substring, and
 * return UNKNOWN for null or unmatched input.
 */
package com.zentetor.flirsdk.instrument.interfaces;

import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.R;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>
 * Identifies camera model.
 * </p>
 */
public enum CameraType {

    /**
     * UNKNOWN is the fallback result of both lookups. Constants built with three arguments get
     * drawLogo false.
     */
    UNKNOWN     ("Camera", true, R.drawable.icon),
    A320        ("A320",true, true, R.drawable.cameraicon_acam),
    A320G        ("A320G",true, true, R.drawable.cameraicon_acam),
    A645        ("A645",true, true, R.drawable.cameraicon_a600),
    GCAM        ("GCAM", false, R.drawable.cameraicon_gf3xx),
    ECAM        ("ECAM",true, R.drawable.cameraicon_exx),
    T6X0        ("T6X0", false, true, R.drawable.cameraicon_t6xx),
    P640        ("P640",true, R.drawable.cameraicon_pcam),
    XCAM        ("XCAM",true, R.drawable.cameraicon_icam),
    TCAM        ("TCAM",true, R.drawable.cameraicon_tcam),
    BTZCAMSIM   ("BTZCAMSIM",true, R.drawable.cameraicon_laptop),
    ASTRA       ("ASTRA",true, R.drawable.cameraicon_exx),
    FIRE        ("FIRE", false, R.drawable.cameraicon_exx),
    FRN_DSW     ("FRnDSW",true, 0),
    FLIR_ONE    ("FLIR_ONE", false, true, R.drawable.cameraicon_flirone),
    /**
     * Lookups match on the name string, not the constant identifier, so ROCKY is found through
     * "T1KX".
     */
    ROCKY       ("T1KX", false, R.drawable.cameraicon_rocky),
    NETTAN      ("NCAM", false, R.drawable.cameraicon_nettan),
    CASTOR      ("C2", true, R.drawable.cameraicon_cx_cam),
    EVANDER     ("E640", false, R.drawable.cameraicon_evander),
    CX          ("CCAM", true, R.drawable.cameraicon_cx_cam),
    EX          ("ZCAM", true, R.drawable.cameraicon_ex_cam),
    LENNOX      ("T5XX", false, R.drawable.cameraicon_lennox);

    private static final String TAG = CameraType.class.getSimpleName();
    
    /**
     * Maps each constant's name to the constant. All names are distinct, so no entry overwrites
     * another.
     */
    private static final HashMap<String, CameraType> sLookup;
    /**
     * Holds fixed upper-case keys; several keys map to TCAM, and not every constant has a key
     * here.
     */
    private static final HashMap<String, CameraType> sOsImageLookup;
    
    static {
        sLookup = new HashMap<String, CameraType>();
        for (CameraType ct : EnumSet.allOf(CameraType.class)) {
            sLookup.put(ct.mName, ct);
        }
        sOsImageLookup = new HashMap<String, CameraType>();
        sOsImageLookup.put("PICO", T6X0);
        sOsImageLookup.put("YLCO", TCAM);
        sOsImageLookup.put("BACE", TCAM);
        sOsImageLookup.put("GICO", TCAM);
        sOsImageLookup.put("SLCO", ECAM);
        sOsImageLookup.put("ASCO", ASTRA);
        sOsImageLookup.put("FXCO", FIRE);
        sOsImageLookup.put("AHCO", A320);
        sOsImageLookup.put("PACO", A645);
        sOsImageLookup.put("ROCO", ROCKY);
        sOsImageLookup.put("NECO", NETTAN);
        sOsImageLookup.put("CACO", CASTOR);
        sOsImageLookup.put("EVCO", EVANDER);
        sOsImageLookup.put("EXCO", EX);
    }

    private final String mName;
    private final boolean mHideUi;
    private final int mIconId;
    private final boolean mDrawLogo;

    /**
     * Delegates with drawLogo false.
     */
    private CameraType(String name, boolean hideUi, int iconId) {
        this(name, hideUi, false, iconId);
    }

    private CameraType(String name, boolean hideUi, boolean drawLogo, int iconId) {
        mName = name;
        mHideUi = hideUi;
        mIconId = iconId;
        mDrawLogo = drawLogo;
    }

    public String getName() {
        return mName;
    }

    /**
     * Indicates whether the camera has native user interface.
     * @return True if the camera has a native user interface
     *          for events, false otherwise.
     */
    public boolean shouldHideUi() {
        return mHideUi;
    }

    /**
     *
     * @return True if the camera flir logo should be drawn on the streaming
     * views of the camera. Defaults to false.
     */
    public boolean shouldDrawLogo() {
        return mDrawLogo;
    }

    /**
     * @return Get the icon id of the camera instance.
     */
    public int getIconId() {
        return mIconId;
    }

    public static CameraType getByNetworkId(String type) {
        Log.entry(TAG, "getByNetworkId(): type=" + type);
        CameraType result = UNKNOWN;
        if (type != null) {
            // The first key found in HashMap iteration order wins, and that order is not
            // declaration order. An input holding several keys, such as "BTZCAMSIM", which also
            // contains "ZCAM", may resolve to either constant. Matching here is case-sensitive.
            for (String key : sLookup.keySet()) {
                if (type.contains(key)) {
                    result = sLookup.get(key);
                    break;
                }
            }
        }
        return result;
    }

    public static CameraType getByOsImageName(String type) {
        Log.entry(TAG, "getByOsImageName(): type=" + type);
        CameraType result = UNKNOWN;
        if (type != null) {
            // Upper-casing the input makes the match case-insensitive against the upper-case keys;
            // "pico_x" matches "PICO" and gives T6X0.
            String osImageName = type.toUpperCase();
            for (String key : sOsImageLookup.keySet()) {
                if (osImageName.contains(key)) {
                    result = sOsImageLookup.get(key);
                    break;
                }
            }
        }
        Log.exit(TAG, "getByOsImageName(): result.getName()=" + result.getName());
        return result;
    }

    /**
     * Exactly four constants count as Linux cameras. Membership is fixed here rather than stored
     * per constant, so a new Linux model must be added to this check.
     */
    public boolean isLinuxCamera() {
        return ROCKY.equals(this) || NETTAN.equals(this) || EVANDER.equals(this) || LENNOX.equals(this);
    }

}
