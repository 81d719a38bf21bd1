/*
 * Contract with a single onAbort callback for request handlers that can be stopped.
 */
package com.zentetor.viewer.interfaces;

public interface AbortableRequestHandler {

    void onAbort();
}
