/*
 * Robolectric tests that drive the connectivity service through the ServiceHarness rule. Each test
 * sets up shadow devices, starts the service, calls the manager and then injects the broadcasts
 * the platform would send. It checks the harness client's event log, shadow device state and the
 * adapter's scan mode. Time-based behaviour is driven by advancing ShadowSystemClock and then
 * running the harness idle step.
 */
package com.amazon.connectivitycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.amazon.uxcontroller.UXControllerManager;
import com.amazon.uxcontroller.eventmodels.BaseEvent;
import com.amazon.uxcontroller.eventmodels.PairingRequestEvent;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Jobs 1 to 5 and 21: discovery, pairing mode, pairing, connecting and pairing requests over
 * Bluetooth, through the bound service.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    /**
     * The address shared by the tests that use a single remote.
     */
    private static final String REMOTE = "00:11:22:33:44:01";

    /**
     * JUnit creates a new instance per test, so each test gets a fresh harness.
     */
    @Rule
    public final ServiceHarness h = new ServiceHarness();

    @Test
    public void discoveryOnBothTransportsReportsFoundRemotesAndCompletes() throws Exception {
        // Registered before start so that discovery can report a remote from the other transport
        // without any Bluetooth broadcast.
        h.wifiRemote("02:00:00:00:00:01");
        h.start();

        assertTrue(h.manager.startDiscovery(0, new int[] {10}));
        h.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // A single FOUND broadcast. The second "added" entry comes from the other transport.
        h.broadcast(BluetoothDevice.ACTION_FOUND, h.device(REMOTE, "Voice Remote 1040", 1040, 6473));
        assertTrue(h.events.log.contains("added " + REMOTE));
        assertTrue(h.events.log.contains("added 02:00:00:00:00:01"));

        // Stopping only requests the end. The scanComplete event arrives, as the last log entry,
        // only after DISCOVERY_FINISHED is broadcast, and it lists remotes from both transports.
        assertTrue(h.manager.stopDiscovery());
        h.idle();
        h.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        String scan = h.events.log.get(h.events.log.size() - 1);
        assertTrue(scan.startsWith("scanComplete") && scan.contains(REMOTE)
                && scan.contains("02:00:00:00:00:01"));
        // Exactly one entry is expected under "discovery", however many remotes were found.
        assertEquals(1, h.kdm("discovery").size());
    }

    @Test
    public void pairingModeMakesAdapterDiscoverableUntilTimeout() throws Exception {
        h.start();
        assertTrue(h.manager.enterPairingMode(1, new int[] {10}));
        h.idle();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, h.adapter.getScanMode());
        assertTrue(h.manager.isDeviceDiscoverable());

        // Two seconds is past the one-second pairing timeout, so the idle run fires the timer and
        // the scan mode falls back to connectable.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        h.idle();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, h.adapter.getScanMode());
        assertFalse(h.manager.isDeviceDiscoverable());

        // A timed-out session leaves room for the next; an exited one's timer is dropped.
        assertTrue(h.manager.enterPairingMode(5, new int[] {10}));
        h.idle();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, h.adapter.getScanMode());
        // Three of the five seconds pass; exitPairingMode then restores connectable right away.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertTrue(h.manager.exitPairingMode());
        h.idle();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, h.adapter.getScanMode());
        // Worked timing: the exited session started at t and would have ended at t+5. This one
        // starts at t+3, and after three more seconds it is t+6, past the old end but before the
        // new one at t+8. Still being discoverable proves the old timer was dropped.
        assertTrue(h.manager.enterPairingMode(5, new int[] {10}));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        h.idle();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, h.adapter.getScanMode());
    }

    @Test
    public void pairingDuringDiscoveryBondsAfterScanThenUnpairs() throws Exception {
        h.start();
        BluetoothDevice remote = h.device(REMOTE, "Voice Remote 1040", 1040, 6473);
        // The shadow is made to succeed at createBond, so the bond state becomes BONDED once
        // bonding runs.
        shadowOf(remote).setCreatedBond(true);
        h.manager.startDiscovery(1, new int[] {10});
        h.broadcast(BluetoothDevice.ACTION_FOUND, remote);

        // Requested while discovery is running. The bond is checked only after DISCOVERY_FINISHED,
        // matching the expectation that bonding completes after the scan.
        assertTrue(h.manager.pairDevice(h.remote(REMOTE)));
        h.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(BluetoothDevice.BOND_BONDED, remote.getBondState());
        // The bond broadcast is injected by hand. It becomes a "paired" event whose trailing
        // number is 1 for BOND_BONDED here and 2 for BOND_NONE below.
        h.broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertTrue(h.events.log.contains("paired " + REMOTE + " 1"));

        assertTrue(h.manager.unPairDevice(h.remote(REMOTE)));
        assertEquals(BluetoothDevice.BOND_NONE, remote.getBondState());
        h.broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        assertTrue(h.events.log.contains("paired " + REMOTE + " 2"));
    }

    @Test
    public void connectingHeadphonesFirstDisconnectsTheConnectedOnes() throws Exception {
        // Headphones A is connected and playing over A2DP; Headphones B is not connected.
        BluetoothDevice playing = h.classDevice("00:11:22:33:44:02", "Headphones A",
                BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, true);
        BluetoothDevice next = h.classDevice("00:11:22:33:44:03", "Headphones B",
                BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, false);
        BluetoothA2dp a2dp = h.a2dp(playing);
        h.start();
        // Queried once before connecting; the result is not checked.
        h.manager.getPairedDeviceList(1, null);

        // Returns true at once, but B gets no connect call while A is still up.
        assertTrue(h.manager.connectDevice(h.remote(next.getAddress()), null));
        assertEquals(0, shadowOf(next).getConnectCount());
        // Takes A down in the shadow and in the A2DP proxy, then sends the matching
        // ACL_DISCONNECTED broadcast.
        shadowOf(playing).setConnected(false);
        shadowOf(a2dp).removeDevice(playing);
        h.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, playing);
        h.deliverStartedService();
        // The number is the BluetoothProfile state: 0 is STATE_DISCONNECTED and 2 is
        // STATE_CONNECTED. B's connect call happens only once the queued service start is
        // delivered.
        assertTrue(h.events.log.contains("connected 00:11:22:33:44:02 0"));
        assertEquals(1, shadowOf(next).getConnectCount());

        shadowOf(next).setConnected(true);
        shadowOf(a2dp).addDevice(next, BluetoothProfile.STATE_CONNECTED);
        // A2DP moving from CONNECTING to CONNECTED produces the state-2 entry for B.
        h.profileEvent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, next,
                BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED);
        assertTrue(h.events.log.contains("connected 00:11:22:33:44:03 2"));
        assertTrue(h.manager.disconnectDevice(h.remote(next.getAddress()), null));
    }

    @Test
    public void connectToAnyDeviceTriesPairedRemotesUntilOneConnects() throws Exception {
        // Two bonded, disconnected remotes with identical names and numbers. Which one is tried
        // first is not fixed, so the test works it out below.
        BluetoothDevice first = h.bondedDevice("00:11:22:33:44:04", "Remote 1025", 1025, 6473, false);
        BluetoothDevice second = h.bondedDevice("00:11:22:33:44:05", "Remote 1025", 1025, 6473, false);
        h.start();

        assertTrue(h.manager.connectToAnyDevice(1, new int[] {10}));
        h.idle();
        // A connectCount of 1 marks the remote the service picked first.
        BluetoothDevice tried = shadowOf(first).getConnectCount() == 1 ? first : second;
        BluetoothDevice other = tried == first ? second : first;
        shadowOf(tried).setConnected(false);
        // The input profile's state-change action, spelled as a string. Going from CONNECTING to
        // DISCONNECTED counts as a failed attempt, after which the service moves on to the other
        // remote.
        h.profileEvent("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED", tried,
                BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, shadowOf(other).getConnectCount());
        h.connect(other);

        assertTrue(h.events.log.contains("connected " + other.getAddress() + " 2"));
        // The failed remote must not be reported with state 0; only the other remote's state-2
        // event is expected.
        assertFalse(h.events.log.contains("connected " + tried.getAddress() + " 0"));
    }

    @Test
    public void pairingRequestAsksTheUserAndSendsThePin() throws Exception {
        h.start();
        BluetoothDevice remote = h.device(REMOTE, "Voice Remote 1040", 1040, 6473);
        // A PIN-variant request with key 0. The service is expected to show a prompt rather than
        // answer by itself.
        h.broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0));

        BaseEvent prompt = UXControllerManager.getShownEvents().get(0);
        assertEquals(REMOTE, ((PairingRequestEvent) prompt).getDeviceAddress());
        // Answers the prompt as the user would. After the idle run, the entered text reaches the
        // device as its PIN bytes.
        UXControllerManager.answer(prompt, "1234");
        h.idle();
        assertEquals("1234", new String(shadowOf(remote).getPin()));
    }
}
