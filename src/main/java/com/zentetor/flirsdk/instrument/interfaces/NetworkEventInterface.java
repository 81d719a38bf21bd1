package com.zentetor.flirsdk.instrument.interfaces;

import com.zentetor.flirsdk.instrument.Instrument;

/**
 * General interface class for network scanning related events, such as discovered, lost and
 * errored devices.
 *         <p/>
 */
public interface NetworkEventInterface {
    void onInstrumentFound(Instrument instrument);

    void onInstrumentLost(Instrument instrument);

    void onUsbInstrumentTimedOut(Instrument instrument);

    void onInstrumentNotResponding(Instrument instrument);

    /**
     * These callbacks carry no instrument, so a listener cannot tell from them which device is
     * concerned.
     */
    void onInstrumentReconnect();

    void onDiscoveryStarted();

    void onDiscoveryFinished();

    void onNetworkChanged(String network);
}
