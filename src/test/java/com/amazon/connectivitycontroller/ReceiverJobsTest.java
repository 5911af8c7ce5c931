/*
 * Checks how the service reacts to platform broadcasts and to intents it is started with. Each
 * test sets up the host through ServiceHarness, then either sends a broadcast, which a manifest
 * receiver passes on as a started-service intent for deliverStartedService to hand over, or starts
 * the service with an intent directly. It then reads RDM requests, KDM events, shown UX events,
 * preferences and the client's event log. After start() used startId 1, direct starts count up
 * from 2.
 */
package com.amazon.connectivitycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.amazon.android.bluetooth.AmazonBluetoothDevice;
import com.amazon.android.metrics.KdmEvent;
import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.device.rdmframework.RDMFrameworkManager;
import com.amazon.uxcontroller.UXControllerManager;
import com.amazon.uxcontroller.eventmodels.BaseEvent;
import com.amazon.uxcontroller.eventmodels.HeadphonePluggedEvent;
import com.amazon.uxcontroller.eventmodels.LowBatteryEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 12, 13, 15 and 17 to 20: the intents and broadcasts the platform sends, through the
 * manifest's receivers and the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverJobsTest {
    /**
     * Address of the Bluetooth remote each test pairs.
     */
    private static final String REMOTE = "00:11:22:33:77:01";

    @Rule
    public final ServiceHarness h = new ServiceHarness();

    @Test
    public void batteryReportsReachClientsWarnWhenLowAndMeasureDrops() throws Exception {
        // The consumer IR feature and an RSSI of -65 set the dimensions of the battery_drop event
        // checked at the end.
        shadowOf(h.app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CONSUMER_IR, true);
        BluetoothDevice remote = h.bondedDevice(REMOTE, "Voice Remote 1040", 1040, 6473, true);
        AmazonBluetoothDevice.setRssi(REMOTE, -65);
        h.start();

        // The first report, 80, reaches the client, and the HID proxy the harness installed is
        // expected to be released once it has been read.
        h.reportBattery(remote, 80);
        assertTrue(h.events.log.contains("battery " + REMOTE + " 80"));
        assertFalse(shadowOf(h.adapter).hasActiveProfileProxy(BluetoothProfile.HID_HOST));
        // A search key is released through the input manager before the second report; the drop is
        // then expected to record "IR" as performed.
        h.input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        // From 80 to 10 is a drop of 70, well over five points, and 10 is below 15, so both a
        // low-battery notice and a battery_drop event follow. -65 falls in the bucket from -70 up
        // to -60.
        h.reportBattery(remote, 10);
        h.deliverStartedService();

        assertTrue(h.events.log.contains("battery " + REMOTE + " 10"));
        BaseEvent notice = UXControllerManager.getShownEvents()
                .get(UXControllerManager.getShownEvents().size() - 1);
        assertTrue(notice instanceof LowBatteryEvent);
        KdmEvent drop = h.kdm("battery_drop").get(0);
        assertEquals("IR", drop.getDimensions().get("performed"));
        assertEquals("greater than or equals to -70dBm and less than -60dBm",
                drop.getDimensions().get("rssi"));
    }

    @Test
    public void demoModeSwitchesConnectedRemotesToIr() throws Exception {
        h.bondedDevice(REMOTE, "Voice Remote 1040", 1040, 6473, true);
        h.start();
        // demo_mode_enabled 1 is stored as a true preference, and the connected remote is switched
        // with IR switch mode 1.
        h.broadcast(new Intent("com.amazon.device.action.ENABLE_DEMO_MODE")
                .putExtra("demo_mode_enabled", 1));
        h.deliverStartedService();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(h.app)
                .getBoolean("demo_mode_enabled", false));
        assertEquals(1, h.rdmRequests("REMOTE_IR_SWITCH").get(0)
                .getIntExtra("REMOTE_IR_SWITCH_MODE", -1));
    }

    @Test
    public void screenEventsQueryAndResetRemotes() throws Exception {
        h.bondedDevice(REMOTE, "Voice Remote 1040", 1040, 6473, true);
        // The screen is off before start(); the start-up requests are then cleared, so the counts
        // below cover only the screen intents.
        shadowOf((PowerManager) h.app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        h.start();
        h.manager.getConnectedDeviceList(1, null);
        h.idle();
        RDMFrameworkManager.getRequests().clear();

        // Screen on asks the remote for device info once, and screen off resets its connection
        // once.
        h.controller.withIntent(new Intent("amazon.intent.action.USER_SCREEN_ON")).startCommand(0, 2);
        h.idle();
        assertEquals(1, h.rdmRequests("GET_DEVICE_INFO").size());
        h.controller.withIntent(new Intent("amazon.intent.action.USER_SCREEN_OFF")).startCommand(0, 3);
        h.idle();
        assertEquals(1, h.rdmRequests("RESET_CONNECTION").size());

        // With the tv_screen feature, entering STR mode also resets the connection, which brings
        // the count to two.
        shadowOf(h.app.getPackageManager()).setSystemFeature("com.amazon.hardware.tv_screen", true);
        h.controller.withIntent(new Intent("amazon.intent.action.ENTERING_STR_MODE")).startCommand(0, 4);
        h.idle();
        assertEquals(2, h.rdmRequests("RESET_CONNECTION").size());
    }

    @Test
    public void irFallbackCountsAndReconnectsPairedRemotes() throws Exception {
        shadowOf(h.app).grantPermissions("com.amazon.policy.keypolicymanager.IRFallback");
        // Bonded but not connected, so the IR fallback has a remote to reconnect.
        BluetoothDevice remote = h.bondedDevice(REMOTE, "Voice Remote 1040", 1040, 6473, false);
        h.start();
        h.broadcast(new Intent("com.amazon.policy.keypolicymanager.IRFallback"));
        h.deliverStartedService();
        assertEquals(1, h.kdm("IREvent").size());

        // Polls up to 150 times at 100 ms each, 15 seconds in all, and stops as soon as a
        // connectivity event is recorded.
        for (int i = 0; i < 150 && h.kdm("IRRemoteConnectivity").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, h.kdm("IRRemoteConnectivity").size());
        // The reconnect made exactly one connect attempt on the remote.
        assertEquals(1, shadowOf(remote).getConnectCount());

        // With no categories every paired remote counts: its connection ends the reconnect.
        h.connect(remote);
        assertTrue(h.events.log.contains("connected " + REMOTE + " 2"));
        // Still one attempt after the connection, and a discovery request is accepted, so the
        // service is no longer busy.
        assertEquals(1, shadowOf(remote).getConnectCount());
        assertTrue(h.manager.startDiscovery(1, new int[] {10}));
    }

    @Test
    public void remoteLoggingAsksTheRingableRemote() throws Exception {
        h.bondedDevice(REMOTE, "Voice Remote 1041", 1041, 6473, true);
        h.start();
        h.manager.getConnectedDeviceList(1, null);
        // The REMOTE_LOGGING intent reaches the pid 1041 remote as an RDM request that asks for
        // feature metrics.
        h.controller.withIntent(new Intent("REMOTE_LOGGING")).startCommand(0, 2);
        h.idle();
        Intent request = h.rdmRequests("REMOTE_LOGGING").get(0);
        assertTrue(request.getBooleanExtra("remote_feature_metrics", false));
    }

    @Test
    public void lightningDevicesAreKeptAndListedAsPaired() throws Exception {
        shadowOf(h.app).grantPermissions("com.amazon.device.permission.LIGHTNING_UPDATE");
        h.start();
        // A lightning update broadcast adds a device with no Bluetooth bond; it is then listed as
        // paired, with state 1 and type 3.
        h.broadcast(new Intent("com.amazon.device.ACTION_LIGHTNING_UPDATE")
                .putExtra("name", "Lightning Speaker").putExtra("address", "AA:00:00:00:00:19")
                .putExtra("version", "7").putExtra("online", true));

        RemoteDevice listed = null;
        for (RemoteDevice device : h.manager.getPairedDeviceList(0, null)) {
            if ("AA:00:00:00:00:19".equals(device.getAddress())) {
                listed = device;
            }
        }
        // If the device were not listed, listed stays null and this line fails with a
        // NullPointerException rather than an assertion.
        assertEquals("Lightning Speaker", listed.getName());
        assertEquals(1, listed.getPairedState());
        assertEquals(3, listed.getType());
    }

    @Test
    public void wifiRemotesPairAfterDiscoveryAndReportHeadphones() throws Exception {
        h.wifiRemote("02:00:00:00:00:20");
        h.bondedDevice(REMOTE, "Game Controller 1026", 1026, 6473, true);
        h.start();

        // Discovery with style 2 finds the Wi-Fi remote; pairing it gives a connect event with
        // state 2 and a paired event with state 1.
        assertTrue(h.manager.startDiscovery(2, new int[] {10}));
        h.idle();
        assertTrue(h.manager.pairDevice(h.remote("02:00:00:00:00:20")));
        h.idle();
        assertTrue(h.events.log.contains("connected 02:00:00:00:00:20 2"));
        assertTrue(h.events.log.contains("paired 02:00:00:00:00:20 1"));

        // Listing the connected devices makes the controller's input descriptor available; the
        // InputDevice carries only that descriptor, yet the headphone event is expected for
        // REMOTE.
        h.manager.getConnectedDeviceList(1, null);
        InputDevice controller = new InputDevice.Builder()
                .setDescriptor(h.remote(REMOTE).getInputDescriptor()).build();
        Intent plugged = new Intent("com.amazon.android.service.wifi.HEADPHONES_PLUGGED")
                .putExtra("input_device", controller).putExtra("plugged", true);
        // Only a sender holding the connectivity permission is heard.
        shadowOf(h.app).denyPermissions(Manifest.permission.CONNECTIVITY);
        h.broadcast(plugged);
        // While the permission is denied, the broadcast changes nothing. Once it is granted, the
        // same intent is heard, and a notice counting one headphone is shown.
        assertFalse(h.events.log.contains("headphone " + REMOTE + " true"));
        shadowOf(h.app).grantPermissions(Manifest.permission.CONNECTIVITY);
        h.broadcast(plugged);
        assertTrue(h.events.log.contains("headphone " + REMOTE + " true"));
        BaseEvent notice = UXControllerManager.getShownEvents()
                .get(UXControllerManager.getShownEvents().size() - 1);
        assertEquals(1, ((HeadphonePluggedEvent) notice).getHeadphoneCount());
    }
}
