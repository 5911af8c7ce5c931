package com.amazon.connectivitycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    private ServiceHarness h;

    @Before
    public void setUp() throws Exception {
        h = new ServiceHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void discoveryReportsFoundRemotesAndCompletes() throws Exception {
        h.start();
        assertTrue(h.manager.startDiscovery(1, new int[] {10}));
        h.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        BluetoothDevice remote = h.device("00:11:22:33:44:01", "Voice Remote 1040", 1040, 6473);
        h.broadcast(BluetoothDevice.ACTION_FOUND, remote);
        h.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        System.out.println(h.events.log);
        assertTrue(h.events.log.contains("added 00:11:22:33:44:01"));
        assertTrue(h.events.log.contains("scanComplete 1"));
    }

    @Test
    public void pairingModeMakesAdapterDiscoverableUntilTimeout() throws Exception {
        h.start();
        assertTrue(h.manager.enterPairingMode(1, new int[] {10}));
        h.idle();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, h.adapter.getScanMode());
        assertTrue(h.manager.isDeviceDiscoverable());
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
        h.idle();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, h.adapter.getScanMode());
        assertTrue(!h.manager.isDeviceDiscoverable());
    }
}
