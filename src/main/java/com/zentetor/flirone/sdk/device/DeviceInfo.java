package com.zentetor.flirone.sdk.device;

/**
 * Identity of the attached camera. Built and filled by the native side.
 */
public class DeviceInfo
{
    public String SERIAL;
    public String VERSION;
    public String VERSION_OPERATION_ESW;
}
