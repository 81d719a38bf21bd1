/*
 * Represents any device whose type the factory's switch does not match; each of the four overrides
 * throws RuntimeException, while inherited members such as connect and getConnectionStatus still
 * work.
 */
package com.zentetor.atlas.live.device;

import com.zentetor.atlas.live.discovery.deviceinfo.DeviceInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.StreamFormat;

/**
 * Device model that is unsupported; every operation throws.
 * 
 */
public class UnsupportedDevice extends Device {
    UnsupportedDevice(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    protected boolean checkDevice() {
        throw new RuntimeException("Unsupported device!");
    }

    @Override
    public void disconnect() {
        throw new RuntimeException("Unsupported device!");
    }

    @Override
    public Stream getActiveStream() {
        throw new RuntimeException("Unsupported device!");
    }

    /**
     * Declares no StreamingException, so callers of this device get only the unchecked
     * RuntimeException.
     */
    @Override
    public void setActiveStream(StreamFormat streamFormat){
        throw new RuntimeException("Unsupported device!");
    }
}
