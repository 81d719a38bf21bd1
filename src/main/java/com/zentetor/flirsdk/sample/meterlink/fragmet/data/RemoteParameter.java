/*
 * Describes the camera parameters a parameter dialog can show, each tied to a resource leaf, a
 * value type, a display format and editable and toggle flags. addRemoteParam inflates one
 * parameter row into a parent group. It picks either the toggle button (BOOLEAN and ON_OFF types)
 * or the text editor as the live view, hands that view this constant through setData, tags it with
 * the type and resource path, and lets the type fill in the initial value. The getters expose the
 * same settings to those views.
 */
package com.zentetor.flirsdk.sample.meterlink.fragmet.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.resource.ResourceLeaf;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.sample.meterlink.view.RemoteListeningTextEditor;
import com.zentetor.flirsdk.sample.meterlink.view.RemoteListeningToggleButton;

/**
 * Registration of known, widely used, parameters either for viewing or adjustment.
 */
public enum RemoteParameter
{
    /**
     * Each constant gives the resource leaf, the value type, the format passed to setViewValue,
     * whether the view is enabled, and whether it is a toggle whose button text is the parameter
     * name.
     */
    EMMISIVITY(ResourceTree.RES_OBJECTPARAMS_EMISSIVITY, RemoteParameterTypes.FRACTURE, "%.2f", true, false),
    REFLECTED_TEMPERATURE(ResourceTree.RES_OBJECTPARAMS_AMBTEMP, RemoteParameterTypes.TEMPERATURE, "%.0f", true, false),
    OBJECT_DISTANCE(ResourceTree.RES_OBJECTPARAMS_OBJECTDISTANCE, RemoteParameterTypes.DISTANCE, "%.0f", true, false),
    RELATIVE_HUMIDITY(ResourceTree.RES_OBJECTPARAMS_RELHUM, RemoteParameterTypes.FRACTURE, "%.2f", true, false),
    ATMOSPHERIC_TEMPERATURE(ResourceTree.RES_OBJECTPARAMS_ATMTEMP, RemoteParameterTypes.TEMPERATURE, "%.0f", true, false),
    CAMERA_LAMP(ResourceTree.RES_VCAM_TORCH, RemoteParameterTypes.BOOLEAN, null, true, false),
    SIMULTANEOUS_SAVE(ResourceTree.RES_USERSETTINGS_SIMULTANEOUSSAVE, RemoteParameterTypes.ON_OFF, null, true,false),
    CAMERA_NAME(ResourceTree.RES_NET_NAME, RemoteParameterTypes.STRING, "%s", false, false),
    CAMERA_MODEL(ResourceTree.RES_PRODUCT_NAME, RemoteParameterTypes.STRING, "%s", false, false),
    CAMERA_SERIAL(ResourceTree.RES_PRODUCT_SERIAL, RemoteParameterTypes.STRING, "%s", false, false),
    CAMERA_PART_NUMBER(ResourceTree.RES_PRODUCT_ARTICLE, RemoteParameterTypes.STRING, "%s", false, false),
    CAMERA_FOV(ResourceTree.RES_CALIBINFO_LENSFOVPRESENT, RemoteParameterTypes.STRING, "%s\u00b0", false, false),
    CAMERA_BATTERY(ResourceTree.RES_VALUES_REMAINING, RemoteParameterTypes.STRING, "%d%%", false, false), //% must be doubled or \u0025 to avoid failure when being passed to String.format(...).
    /**
     * Constants with a null resource get no resource tag, and addRemoteParam never calls
     * setViewValue for them, so their view starts with no value.
     */
    CAMERA_MEMORY(null, RemoteParameterTypes.NONE, null, false, false),
    MEASURE_PARAM(null, RemoteParameterTypes.BOOLEAN, null, true, true);

    /**
     * Each view found in a new row is given this id, so the next row's findViewById lookups return
     * that row's views rather than ones from an earlier row in the same parent.
     */
    private static final int RESET_ID = -1;

    private final ResourceLeaf<?> mResource;
    private final RemoteParameterTypes mType;
    private final String mValueFormat;
    private final boolean mIsEditable;
    private final boolean mIsToggle;

    private RemoteParameter(
            ResourceLeaf<?> resource,
            RemoteParameterTypes type,
            String valueFormat,
            boolean isEditable,
            boolean isToggle)
    {
        mResource = resource;
        mType = type;
        mValueFormat = valueFormat;
        mIsEditable = isEditable;
        mIsToggle = isToggle;
    }

    public View addRemoteParam(ViewGroup parent, String name)
    {
        // Attaching to parent makes inflate return parent, so the new views are found by id
        // through parent below.
        LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutIds.remote_param, parent);

        View layParameter = parent.findViewById(AppResources.IdResources.ParameterRoot);
        layParameter.setId(RESET_ID);

        TextView tvParamName = (TextView) parent.findViewById(AppResources.IdResources.ParamName);
        tvParamName.setId(RESET_ID);
        tvParamName.setText(name);

        // Toggle parameters show their name on the button itself, so the separate label is hidden.
        if (mIsToggle) {
            tvParamName.setVisibility(View.GONE);
        }

        RemoteListeningTextEditor tvParamValue = (RemoteListeningTextEditor) parent.findViewById(AppResources.IdResources.ParamValue);
        RemoteListeningToggleButton tbParamValue = (RemoteListeningToggleButton) parent.findViewById(AppResources.IdResources.ParamToggle);

        tvParamValue.setId(RESET_ID);
        tbParamValue.setId(RESET_ID);

        View paramView;

        if (mIsToggle) {
            tbParamValue.setTextOn(name);
            tbParamValue.setTextOff(name);
        }

        // Exactly one of the two value views stays visible: for example, CAMERA_LAMP uses the
        // toggle button and EMMISIVITY the text editor.
        if (mType == RemoteParameterTypes.BOOLEAN || mType == RemoteParameterTypes.ON_OFF) {
            paramView = tbParamValue;
            tbParamValue.setData(this);
            tvParamValue.setVisibility(View.GONE);
        } else {
            paramView = tvParamValue;
            tvParamValue.setData(this);
            tbParamValue.setVisibility(View.GONE);

            // Read-only text loses its editor background and takes the label colour, so it reads
            // as plain text.
            if (!mIsEditable) {
                tvParamValue.setBackgroundResource(0);
                tvParamValue.setTextColor(parent.getContext().getResources().getColor(AppResources.ColorIds.parameters_dialog_label));
            }
        }

        paramView.setEnabled(mIsEditable);
        // The type tag is set on every row, even rows with no resource.
        paramView.setTag(AppResources.StringResources.key_remote_param_type, mType);

        if (mResource != null) {
            paramView.setTag(AppResources.StringResources.key_remote_param_resource, mResource.getPath());

            mType.setViewValue(tvParamValue, tbParamValue, mValueFormat);
        }

        return paramView;
    }

    public RemoteParameterTypes getParameterType()
    {
        return mType;
    }

    public ResourceLeaf<?> getResource()
    {
        return mResource;
    }

    public String getValueFormat()
    {
        return mValueFormat;
    }

    public boolean isEditable()
    {
        return mIsEditable;
    }
}
