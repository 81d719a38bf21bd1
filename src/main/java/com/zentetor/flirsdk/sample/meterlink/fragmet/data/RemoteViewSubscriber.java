package com.zentetor.flirsdk.sample.meterlink.fragmet.data;

import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.RemoteSubscriber;
import com.zentetor.flirsdk.instrument.resource.ResourceLeaf;

/**
 * Extension of {@link com.zentetor.flirsdk.instrument.resource.RemoteSubscriber} with additional methods
 * for updating UI's using {@link com.zentetor.flirsdk.sample.meterlink.fragmet.data.RemoteParameter}'s
 */
public interface RemoteViewSubscriber extends RemoteSubscriber
{
    ResourceLeaf<?> getResource();
    SubscriptionManager getSubscribeManager();

    /**
     * addRemoteParam calls this before it sets the initial value.
     */
    void setData(RemoteParameter parameter);
    void refreshContent();
}
