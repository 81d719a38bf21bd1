package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.FrameFormat;

import java.util.EnumMap;

/**
 * A frame whose data per format is set by DeviceConnection while the native side fills it.
 */
final class MonarchFrameImpl implements Frame
{
    private final EnumMap<FrameFormat, Object> mFrameData = new EnumMap<FrameFormat, Object>(FrameFormat.class);

    @Override
    public Object getFrameData(FrameFormat format)
    {
        return mFrameData.get(format);
    }

    void setFrameData(FrameFormat format, Object data)
    {
        mFrameData.put(format, data);
    }
}
