/*
 * Drives the started service through its firmware work. Each test pairs a remote through
 * ServiceHarness, then calls the bound manager or starts the service with an intent, and replays
 * RDM replies with answer(). It then reads what came out: RDM requests, sent broadcasts, started
 * services and the client's event log. An RDM reply only takes effect once the harness idles its
 * loopers, so every replayed reply is followed by an idle.
 */
package com.amazon.connectivitycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.amazon.android.service.wifi.WifiAdapter;
import com.amazon.connectivitycontroller.dfu.DFUManager;
import com.amazon.device.rdmframework.RDMFrameworkManager;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;
import com.amazon.framework.ceviche.Ceviche;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Jobs 10, 11, 16 and 22: firmware updates, remote wipe, the DFU app and what follows a remote's
 * connection, through RDM and the DFU app's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {
    /**
     * Address of the only Bluetooth remote here; info() puts it into every RDM reply, so each
     * reply concerns this remote.
     */
    private static final String REMOTE = "00:11:22:33:66:01";

    @Rule
    public final ServiceHarness h = new ServiceHarness();

    /**
     * Builds an RDM reply body for REMOTE from the pid, the same vid 6473 that bondedDevice is
     * given below, the reported version, the third argument, a fixed 80 and a serial made from the
     * address. Example: info(1040, 100, 200) reports version 100, which the client then hears as
     * "version <address> 100".
     */
    private RemoteDeviceInfo info(int pid, int version, int available) {
        return new RemoteDeviceInfo(new RemoteDeviceData(REMOTE, pid, 6473), version, available,
                80, "DSN-" + REMOTE);
    }

    /**
     * Replays the reply for the action, then idles, because the service handles replies on its
     * loopers; without the idle the asserts that follow would see no effect yet.
     */
    private void answer(String action, RemoteDeviceInfo info) {
        RDMFrameworkManager.answer(action, info, false);
        h.idle();
    }

    @Test
    public void forcedFirmwareUpdateRunsOverRdmAndAnnouncesCompletion() throws Exception {
        // Bonded and connected before start(), so the remote is already there when the service
        // starts; the listing call and idle settle the service before the first reply.
        h.bondedDevice(REMOTE, "Voice Remote 1040", 1040, 6473, true);
        h.start();
        h.manager.getConnectedDeviceList(1, null);
        h.idle();
        // The first device-info reply sets version 100, and the client hears it.
        answer("GET_DEVICE_INFO", info(1040, 100, 200));
        assertTrue(h.events.log.contains("version " + REMOTE + " 100"));

        // checkAndStartDfu first asks for fresh device info. Only after that second reply does
        // START_DFU go out, carrying current_version 100, and FORCE_DFU_CHECKED is broadcast with
        // started=true.
        assertTrue(h.manager.checkAndStartDfu(h.remote(REMOTE)));
        h.idle();
        answer("GET_DEVICE_INFO", info(1040, 100, 200));
        assertEquals(100, h.rdmRequests("START_DFU").get(0).getIntExtra("current_version", 0));
        assertTrue(h.sent("com.amazon.device.connectivitycontroller.FORCE_DFU_CHECKED").get(0)
                .getBooleanExtra("started", false));

        // START_DFU, then DFU_COMPLETED with version 200, give exactly one DFU_COMPLETED broadcast
        // and a version event of 200.
        answer("START_DFU", info(1040, 100, 200));
        answer("DFU_COMPLETED", info(1040, 200, 200));
        assertEquals(1, h.sent("com.amazon.device.connectivitycontroller.DFU_COMPLETED").size());
        assertTrue(h.events.log.contains("version " + REMOTE + " 200"));

        // The manual update is the second START_DFU request, at index 1, and it carries
        // manual_dfu=true.
        assertTrue(h.manager.updateDeviceFirmware(h.remote(REMOTE)));
        assertTrue(h.rdmRequests("START_DFU").get(1).getBooleanExtra("manual_dfu", false));
        // A later reply reporting version 0 is expected to leave the known version at "200".
        answer("GET_DEVICE_INFO", info(1040, 0, 200));
        assertEquals("200", h.remote(REMOTE).getVersion());
    }

    /** The DFU app holds the permission its image-versions broadcast asks of receivers. */
    private void installDfuApp() {
        shadowOf(h.app).grantPermissions(DFUManager.DFU_QUERY_PERMISSION);
    }

    @Test
    public void versionsFromTheDfuAppStartASilentUpdate() throws Exception {
        // The permission is granted first, so the service's image-versions broadcast reaches the
        // receiver registered next.
        installDfuApp();
        // Stands in for the DFU app: it answers through result extras, so the service must send
        // the broadcast ordered. The image it offers for pid 1040 is version 120.
        h.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle versions = new Bundle();
                versions.putInt("remote_1040_version", 120);
                setResultExtras(versions);
            }
        }, new IntentFilter("com.amazon.device.bluetoothdfu.action.IMAGE_VERSIONS"));
        h.bondedDevice(REMOTE, "Voice Remote 1040", 1040, 6473, true);
        h.start();
        h.manager.getConnectedDeviceList(1, null);

        // The DFU app reports the remote at version 110, below the image's 120. The client hears
        // 110, and the silent DFU service is started for that address; startId 2 follows the 1
        // that start() used.
        h.controller.withIntent(new Intent("com.amazon.device.bluetoothdfu.action.DFU_QUERY_INFO")
                .putExtra("mac", REMOTE).putExtra("version", 110).putExtra("dsn", "DSN-1"))
                .startCommand(0, 2);
        h.idle();
        assertTrue(h.events.log.contains("version " + REMOTE + " 110"));
        // Read straight from the queue, because deliverStartedService would take this intent off
        // and drop it.
        Intent silent = shadowOf(h.app).getNextStartedService();
        assertEquals("com.amazon.device.rdmapplication.wifidfu.service.SilentDFUService",
                silent.getComponent().getClassName());
        assertEquals(REMOTE, silent.getStringExtra("address"));
    }

    @Test
    public void remoteWipeResetsConnectedRemotesOverRdm() throws Exception {
        BluetoothDevice remote = h.bondedDevice(REMOTE, "Voice Remote 1040", 1040, 6473, true);
        h.start();
        h.manager.getConnectedDeviceList(1, null);

        // remoteWipe sends exactly one FACTORY_RESET over RDM. The link is dropped before the
        // completion reply, as a reset remote would drop it, and the client then hears "wiped".
        assertTrue(h.manager.remoteWipe());
        h.idle();
        assertEquals(1, h.rdmRequests("FACTORY_RESET").size());
        shadowOf(remote).setConnected(false);
        answer("FACTORY_RESET_COMPLETE", info(1040, 100, 0));
        assertTrue(h.events.log.contains("wiped"));

        // Once the remote is reconnected and listed again, unpairing it goes out as one
        // REMOTE_WIPE request.
        shadowOf(remote).setConnected(true);
        h.manager.getConnectedDeviceList(1, null);
        assertTrue(h.manager.unPairDevice(h.remote(REMOTE)));
        assertEquals(1, h.rdmRequests("REMOTE_WIPE").size());
    }

    /**
     * Counts DEVICE_VERSION broadcasts whose mac extra equals the address; the test compares
     * counts before and after an event, not absolute numbers.
     */
    private int versionQueries(String address) {
        int queries = 0;
        for (Intent query : h.sent("com.amazon.device.bluetoothdfu.action.DEVICE_VERSION")) {
            queries += address.equals(query.getStringExtra("mac")) ? 1 : 0;
        }
        return queries;
    }

    @Test
    public void dfuAppReplacedGivesNewImageVersionsAndPids() throws Exception {
        // image[0] is the version the receiver hands back and image[1] counts how often it is
        // asked; an array lets the anonymous receiver change both.
        final int[] image = {41, 0};
        h.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                image[1]++;
                Bundle versions = new Bundle();
                versions.putInt("wifi_remote_1029_version", image[0]);
                setResultExtras(versions);
            }
        }, new IntentFilter("com.amazon.device.bluetoothdfu.action.IMAGE_VERSIONS"));
        String wifi = "02:00:00:00:00:16";
        // The Wi-Fi remote is connected on its adapter before start(), alongside a connected
        // Bluetooth remote.
        WifiAdapter.getDefaultAdapter().connect(h.wifiRemote(wifi));
        h.bondedDevice(REMOTE, "Voice Remote 1040", 1040, 6473, true);
        h.start();
        h.manager.getConnectedDeviceList(0, null);
        h.idle();
        // Baseline count of version queries for the Wi-Fi remote, taken after start-up has run.
        int queries = versionQueries(wifi);
        // A receiver without the DFU permission is not asked for image versions.
        assertEquals(0, image[1]);

        // Android hands the package broadcast to the manifest receivers whose filters match it.
        image[0] = 45;
        installDfuApp();
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:com.amazon.device.bluetoothdfu"));
        // Each matching receiver is built with its no-argument constructor and called directly; a
        // receiver class that cannot be loaded or built throws and fails the test.
        for (ResolveInfo receiver : h.app.getPackageManager().queryBroadcastReceivers(replaced, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name)
                    .getDeclaredConstructor().newInstance()).onReceive(h.app, replaced);
        }
        // The receiver starts the service. Delivering that start makes the service ask the DFU app
        // once more (image[1] goes from 0 to 1) and send one more version query for the Wi-Fi
        // remote.
        h.deliverStartedService();
        assertEquals(1, image[1]);
        assertEquals(queries + 1, versionQueries(wifi));

        // The image is now 45 and the remote reports 42, so a silent update is started for the
        // Wi-Fi address.
        h.controller.withIntent(new Intent("com.amazon.device.bluetoothdfu.action.DFU_QUERY_INFO")
                .putExtra("mac", wifi).putExtra("version", 42).putExtra("dsn", "DSN-16"))
                .startCommand(0, 3);
        h.idle();
        Intent silent = shadowOf(h.app).getNextStartedService();
        assertEquals("com.amazon.device.rdmapplication.wifidfu.service.SilentDFUService",
                silent.getComponent().getClassName());
        assertEquals(wifi, silent.getStringExtra("address"));

        // During setup a known Wi-Fi remote may report without a serial number.
        Settings.Secure.putInt(h.app.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 0);
        h.controller.withIntent(new Intent("com.amazon.device.bluetoothdfu.action.DFU_QUERY_INFO")
                .putExtra("mac", wifi).putExtra("version", 43)).startCommand(0, 4);
        h.idle();
        // Without a dsn extra, version 43 is still accepted and reported to the client.
        assertTrue(h.events.log.contains("version " + wifi + " 43"));

        ArrayList<String> addrs = new ArrayList<>();
        addrs.add(REMOTE);
        // GET_PIDS asks for the pids of the listed addresses, and the pidmap in the reply gives
        // REMOTE's 1040.
        h.controller.withIntent(new Intent("com.amazon.device.bluetoothdfu.action.GET_PIDS")
                .putStringArrayListExtra("addrs", addrs)).startCommand(0, 5);
        h.idle();
        HashMap<?, ?> pids = (HashMap<?, ?>) h.sent(
                "com.amazon.device.bluetoothdfu.action.REPLY_PIDS").get(0)
                .getSerializableExtra("pidmap");
        // 1040 is boxed to an Integer here, so this holds only if the map stores Integer values.
        assertEquals(1040, pids.get(REMOTE));
    }

    @Test
    public void connectedRemoteIsSwitchedOverRdmAndCounted() throws Exception {
        // The IR protocol system property is set before start(), ahead of the IR switch requests
        // this test checks.
        ShadowSystemProperties.override("ro.odm.ir.protocol", "nec");
        // A pid 1044 remote that is bonded but not yet connected, so its connection happens while
        // the service runs.
        BluetoothDevice remote = h.bondedDevice(REMOTE, "IR Remote 1044", 1044, 369, false);
        h.start();

        // Connecting gives one connect event with state 2 and one remote_connected KDM event; the
        // device-info reply then lets the service finish its after-connect work.
        h.connect(remote);
        assertTrue(h.events.log.contains("connected " + REMOTE + " 2"));
        assertEquals(1, h.kdm("remote_connected").size());
        answer("GET_DEVICE_INFO", info(1044, 50, 0));

        // Expected after connection: an IR switch with mode 0, one embedded-mode switch, an IR id
        // change to 1, at least one metrics-debug request, one bt_paired KDM event and
        // RemotePairedStatus as the first tracked event.
        assertEquals(0, h.rdmRequests("REMOTE_IR_SWITCH").get(0)
                .getIntExtra("REMOTE_IR_SWITCH_MODE", -1));
        assertEquals(1, h.rdmRequests("REMOTE_EMBEDDED_MODE_SWITCH").size());
        assertEquals(1, h.rdmRequests("REMOTE_IR_ID_CHANGE").get(0)
                .getIntExtra("REMOTE_IR_ID_VALUE", -1));
        assertFalse(h.rdmRequests("REMOTE_LOG_METRICS_DEBUG").isEmpty());
        assertEquals(1, h.kdm("bt_paired").size());
        assertEquals("RemotePairedStatus", Ceviche.getTracked().get(0).first);
    }
}
