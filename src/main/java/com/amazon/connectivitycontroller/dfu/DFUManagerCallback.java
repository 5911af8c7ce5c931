/*
 * Notified by DFUManager after a forced firmware version reply is processed.
 */
package com.amazon.connectivitycontroller.dfu;

public interface DFUManagerCallback {
    public void versionMapUpdated();
}
