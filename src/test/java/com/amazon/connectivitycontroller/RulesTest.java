/*
 * Checks the service's rules one at a time. Classification and RSSI filtering are called on the
 * static RemoteDeviceManager directly, and the battery thresholds on a RemoteDeviceInternal it
 * builds. The state mapping and the refusals go through the started service and the bound manager.
 * Each expected value is a worked case: given ids, names, classes, signal levels or battery
 * levels, and the result each must give.
 */
package com.amazon.connectivitycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.ParcelUuid;

import com.amazon.connectivitycontroller.managers.RemoteDeviceManager;
import com.amazon.connectivitymanager.RemoteDevice;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the jobs rest on: remote_config and category matching, the RSSI filter, battery
 * levels, state mapping, and the requests the service refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Address of the remote in most tests; other addresses in this class end in 02 to 09, so
     * devices never collide.
     */
    private static final String REMOTE = "00:11:22:33:88:01";
    /**
     * The input profile state broadcast that profileEvent sends.
     */
    private static final String INPUT_ACTION =
            "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";

    @Rule
    public final ServiceHarness h = new ServiceHarness();

    @Before
    public void setUp() {
        RemoteDeviceManager.getInstance(h.app);
        RemoteDeviceManager.init();
    }

    @Test
    public void remoteConfigGivesCategoriesByIdsNameAndClass() {
        // Pid 1040 with vid 6473 gives [1, 2, 10], and pid 1042 gives [1, 11, 10]. The same pid
        // with vid 1 gives nothing, so the vendor id counts. Names match too: a name containing
        // "Voice Remote 1040" gives the same list.
        assertEquals(Arrays.asList(1, 2, 10),
                RemoteDeviceManager.getType(h.device(REMOTE, "x", 1040, 6473)));
        assertEquals(Arrays.asList(1, 11, 10),
                RemoteDeviceManager.getType(h.device("00:11:22:33:88:02", "x", 1042, 6473)));
        assertTrue(RemoteDeviceManager.getType(h.device("00:11:22:33:88:03", "x", 1040, 1)).isEmpty());
        assertEquals(Arrays.asList(1, 2, 10), RemoteDeviceManager.getType("My Voice Remote 1040"));
        assertEquals(Arrays.asList(4), RemoteDeviceManager.getType("Virtual Remote 1031"));
        assertTrue(RemoteDeviceManager.UPDATE_VERSION_KEY_LIST.contains("remote_1040_version"));

        // A device with zero ids and a single service UUID is classed as [6]; a peripheral class
        // with bits 0x08 and 0x40 set gives [3, 7].
        BluetoothDevice sink = h.device("00:11:22:33:88:04", "Speaker", 0, 0);
        shadowOf(sink).setUuids(new ParcelUuid[] {
                ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB")});
        assertEquals(Arrays.asList(6), RemoteDeviceManager.getType(sink));
        BluetoothDevice pad = h.classDevice("00:11:22:33:88:05", "Pad",
                BluetoothClass.Device.Major.PERIPHERAL | 0x08 | 0x40, false);
        assertEquals(Arrays.asList(3, 7), RemoteDeviceManager.getType(pad));
    }

    @Test
    public void weakSignalsHideRemotesWithAnRssiLimit() {
        // Only the last argument changes: at -75 the remote is filtered out, while -60 and -1
        // pass, so the cut lies between -75 and -60.
        BluetoothDevice remote = h.device(REMOTE, "Remote 1039", 1039, 6473);
        assertNull(RemoteDeviceManager.getRemoteDevice(remote, 2, 0, -75));
        assertNotNull(RemoteDeviceManager.getRemoteDevice(remote, 2, 0, -60));
        assertNotNull(RemoteDeviceManager.getRemoteDevice(remote, 2, 0, -1));
    }

    @Test
    public void batteryLevelsAtOrBelowTheInvalidOneAreIgnoredAndLowIsBelowFifteen() {
        RemoteDeviceInternal remote = RemoteDeviceManager.getRemoteDevice(
                h.device(REMOTE, "Voice Remote 1040", 1040, 6473), 1, 2);
        // Level 0 is ignored, which leaves 40. 15 is not low and 14 is, so low means below 15.
        remote.updateBatteryLevel(40);
        remote.updateBatteryLevel(0);
        assertEquals(40, remote.getBatteryLevel());
        remote.updateBatteryLevel(15);
        assertFalse(remote.isLowOnBattery());
        remote.updateBatteryLevel(14);
        assertTrue(remote.isLowOnBattery());
    }

    @Test
    public void batteryDropsUnderFivePercentAreNotMeasured() throws Exception {
        BluetoothDevice remote = h.bondedDevice(REMOTE, "Voice Remote 1040", 1040, 6473, true);
        com.amazon.android.bluetooth.AmazonBluetoothDevice.setRssi(REMOTE, -40);
        h.start();
        // 60 is the first report, and 56 is a drop of 4, which is not measured. 51 is 5 below 56
        // and 9 below 60, so whichever reading is the baseline, the one battery_drop event appears
        // only after it.
        for (int level : new int[] {60, 56, 51}) {
            h.reportBattery(remote, level);
            h.deliverStartedService();
            assertEquals(level == 51 ? 1 : 0, h.kdm("battery_drop").size());
        }
    }

    private void bond(BluetoothDevice device, int state) {
        // The shadow's bond state is set first, so the device agrees with the broadcast's extra
        // when the service reads it.
        shadowOf(device).setBondState(state);
        h.broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    @Test
    public void bondAndProfileStatesMapToPairingAndConnectionStates() throws Exception {
        h.start();
        BluetoothDevice remote = h.device(REMOTE, "Voice Remote 1040", 1040, 6473);
        // Bonding, bonded and none map to paired states 0, 1 and 2, in that order.
        bond(remote, BluetoothDevice.BOND_BONDING);
        bond(remote, BluetoothDevice.BOND_BONDED);
        bond(remote, BluetoothDevice.BOND_NONE);
        assertEquals(Arrays.asList("paired " + REMOTE + " 0", "paired " + REMOTE + " 1",
                "paired " + REMOTE + " 2"), h.events.log);
        h.events.log.clear();

        // Bonded again so the profile events concern a paired remote; the paired event this causes
        // is cleared.
        bond(remote, BluetoothDevice.BOND_BONDED);
        h.events.log.clear();
        // Of the four profile changes, only reaching connected (state 2) and falling from
        // connected to disconnected (state 0) are heard. Disconnected to connecting and connecting
        // to disconnected send nothing.
        h.profileEvent(INPUT_ACTION, remote, BluetoothProfile.STATE_DISCONNECTED,
                BluetoothProfile.STATE_CONNECTING);
        h.connect(remote);
        h.profileEvent(INPUT_ACTION, remote, BluetoothProfile.STATE_CONNECTED,
                BluetoothProfile.STATE_DISCONNECTED);
        h.profileEvent(INPUT_ACTION, remote, BluetoothProfile.STATE_CONNECTING,
                BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("connected " + REMOTE + " 2", "connected " + REMOTE + " 0"),
                h.events.log);
    }

    @Test
    public void startDiscoveryIsRefusedWithoutStylesOrWhileBusy() throws Exception {
        h.start();
        // Empty and null style arrays are refused. The first valid request starts discovery, and a
        // second one while discovery runs is refused.
        assertFalse(h.manager.startDiscovery(1, new int[0]));
        assertFalse(h.manager.startDiscovery(1, null));
        assertTrue(h.manager.startDiscovery(1, new int[] {10}));
        assertFalse(h.manager.startDiscovery(1, new int[] {10}));
    }

    @Test
    public void pairAndConnectAreRefusedForUnknownDevicesAndWhileBusy() throws Exception {
        BluetoothDevice remote = h.bondedDevice(REMOTE, "Voice Remote 1040", 1040, 6473, false);
        h.start();
        // A device the service never saw: pairing, connecting and unpairing it are all refused.
        RemoteDevice unknown = new RemoteDevice("Unknown", "00:11:22:33:88:09", 1, -1, null,
                new int[] {10}, null, 2, 0, 0, false, false, false, null, -1, false, 0, null);
        assertFalse(h.manager.pairDevice(unknown));
        assertFalse(h.manager.connectDevice(unknown, null));
        assertFalse(h.manager.unPairDevice(unknown));

        // Once the remote is listed, connecting is accepted. A second connect while the first is
        // under way is refused, and so is discovery. When the link is up, connecting again
        // succeeds without a second connect attempt.
        h.manager.getPairedDeviceList(1, null);
        assertTrue(h.manager.connectDevice(h.remote(REMOTE), null));
        assertFalse(h.manager.connectDevice(h.remote(REMOTE), null));
        assertFalse(h.manager.startDiscovery(1, new int[] {10}));
        h.connect(remote);
        assertTrue(h.manager.connectDevice(h.remote(REMOTE), null));
        assertEquals(1, shadowOf(remote).getConnectCount());

        BluetoothDevice other = h.device("00:11:22:33:88:08", "Voice Remote 1040", 1040, 6473);
        // createBond on this shadow reports success. After discovery finds the device, pairing
        // starts, the service reports a pairing state, and a second pair request is refused.
        shadowOf(other).setCreatedBond(true);
        h.manager.startDiscovery(1, new int[] {10});
        h.broadcast(BluetoothDevice.ACTION_FOUND, other);
        h.manager.stopDiscovery();
        h.idle();
        assertTrue(h.manager.pairDevice(h.remote(other.getAddress())));
        assertTrue(h.manager.isDeviceInPairingState());
        assertFalse(h.manager.pairDevice(h.remote(other.getAddress())));
    }
}
