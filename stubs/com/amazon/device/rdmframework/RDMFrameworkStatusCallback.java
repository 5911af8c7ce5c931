/*
 * Stand-in for the platform's com.amazon.device.rdmframework.RDMFrameworkStatusCallback, which
 * cannot be had here.
 */
package com.amazon.device.rdmframework;

/**
 * Told when the connection to the RDM service comes up or goes down.
 */
public interface RDMFrameworkStatusCallback {
    void onRdmServiceConnected(boolean connected);
}
