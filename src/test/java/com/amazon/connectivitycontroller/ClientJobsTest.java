/*
 * Robolectric tests of the service's client-facing calls, using the same ServiceHarness rule:
 * device queries, registering and dropping event callbacks, A2DP streaming reports and media
 * commands sent to a media session. Devices and sessions are set up on shadows before start.
 * Results are read from client logs, sent intents and the calls recorded by a proxy session
 * controller.
 */
package com.amazon.connectivitycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;

import com.amazon.connectivitymanager.IStreamingEventCallback;
import com.amazon.connectivitymanager.RemoteDevice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 6 to 9: the client queries, callbacks, streaming and media commands.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientJobsTest {
    private static final String REMOTE = "00:11:22:33:55:01";
    private static final String OTHER = "00:11:22:33:55:02";

    @Rule
    public final ServiceHarness h = new ServiceHarness();

    /**
     * Reduces devices to their addresses so membership can be checked with contains.
     */
    private static List<String> addresses(List<RemoteDevice> devices) {
        List<String> addresses = new ArrayList<>();
        for (RemoteDevice device : devices) {
            addresses.add(device.getAddress());
        }
        return addresses;
    }

    @Test
    public void queriesAnswerWithTheKnownRemotes() throws Exception {
        // REMOTE is bonded and connected while OTHER is only bonded, so REMOTE should appear in
        // both lists.
        h.bondedDevice(REMOTE, "Voice Remote 1040", 1040, 6473, true);
        h.bondedDevice(OTHER, "Remote 1027", 1027, 6473, false);
        h.start();

        assertTrue(h.manager.isBluetoothAdapterEnabled());
        assertTrue(addresses(h.manager.getPairedDeviceList(0, null)).contains(REMOTE));
        assertTrue(addresses(h.manager.getConnectedDeviceList(0, new int[] {10})).contains(REMOTE));
        // The async variant returns true at once, and a connectedList event shows up in the log
        // after the idle run.
        assertTrue(h.manager.getConnectedDeviceListAsync(0, new int[] {10}));
        h.idle();
        assertTrue(h.events.log.toString().contains("connectedList"));

        RemoteDevice remote = h.remote(REMOTE);
        assertEquals("Voice Remote 1040", remote.getName());
        // Legacy types come from each remote's input descriptor: 256 for the 1040 remote and 4 for
        // the 1027 one.
        assertEquals(256, h.manager.getLegacyDeviceType(remote.getInputDescriptor()));
        assertEquals(4, h.manager.getLegacyDeviceType(h.remote(OTHER).getInputDescriptor()));
        assertFalse(h.manager.isDeviceInPairingState());
    }

    /** A client whose binder can die. */
    private static class MortalClient extends ServiceHarness.Events {
        /**
         * Set when the service links to death during registration, and null before that.
         */
        DeathRecipient recipient;

        @Override
        public void linkToDeath(IBinder.DeathRecipient deathRecipient, int flags) {
            recipient = deathRecipient;
        }
    }

    @Test
    public void callbacksReachRegisteredLiveClientsOnly() throws Exception {
        BluetoothDevice remote = h.bondedDevice(REMOTE, "Voice Remote 1040", 1040, 6473, false);
        h.start();
        MortalClient dying = new MortalClient();
        assertTrue(h.manager.registerEventCallback(dying));
        // Fires the death by hand. After this, the wipe below should reach only h.events.
        dying.recipient.binderDied();

        h.manager.remoteWipe();
        h.idle();
        // The wipe adds one entry to h.events, and the dead client heard nothing.
        assertEquals(1, h.events.log.size());
        assertTrue(dying.log.isEmpty());

        // After unregistering, a second wipe adds nothing and the count stays at 1.
        assertTrue(h.manager.unregisterEventCallback(h.events));
        h.manager.remoteWipe();
        h.idle();
        assertEquals(1, h.events.log.size());

        // A client that died before Android says so fails every call; those after it still hear.
        h.manager.registerEventCallback(h.deadClient());
        ServiceHarness.Events later = new ServiceHarness.Events();
        h.manager.registerEventCallback(later);
        // Connecting and then unbonding should give a state-2 connection event and a "paired"
        // event with code 2 for BOND_NONE, and the client registered after the dead one must
        // receive both.
        h.connect(remote);
        shadowOf(remote).setBondState(BluetoothDevice.BOND_NONE);
        h.broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        assertTrue(later.log.contains("connected " + REMOTE + " 2"));
        assertTrue(later.log.contains("paired " + REMOTE + " 2"));
    }

    @Test
    public void playingSpeakerIsReportedToStreamingClientsAndAnnounced() throws Exception {
        // A loudspeaker-class device, marked connected and playing over the A2DP shadow.
        BluetoothDevice speaker = h.classDevice(REMOTE, "Speaker",
                BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER, true);
        h.a2dp(speaker);
        h.start();
        final List<Integer> states = new ArrayList<>();
        IStreamingEventCallback client = new IStreamingEventCallback.Stub() {
            @Override
            public void onStreamingStateUpdate(RemoteDevice device, int state) {
                states.add(state);
            }
        };
        assertTrue(h.manager.registerMediaStreamingEventCallback(client));

        // NOT_PLAYING to PLAYING is reported to the streaming client as state 0, and
        // getMediaStreamingState returns the same value.
        h.profileEvent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED, speaker,
                BluetoothA2dp.STATE_NOT_PLAYING, BluetoothA2dp.STATE_PLAYING);
        assertEquals(0, (int) states.get(0));
        assertEquals(0, h.manager.getMediaStreamingState(h.remote(REMOTE)));
        // The start is also announced by an explicit intent addressed to the AVRCP receiver
        // component.
        Intent avrcp = h.sent("com.amazon.device.action.AVRCP_STREAMING_STARTED").get(0);
        assertEquals("com.amazon.device.avrcp.AvrcpReceiver", avrcp.getComponent().getClassName());
        assertFalse(h.manager.isStreaming());
        assertFalse(h.manager.isDeviceStreaming(h.remote(REMOTE)));

        assertTrue(h.manager.unregisterMediaStreamingEventCallback(client));
        // After unregistering, the stop is not delivered, so there is still one state, while the
        // queried state now reads 2.
        h.profileEvent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED, speaker,
                BluetoothA2dp.STATE_PLAYING, BluetoothA2dp.STATE_NOT_PLAYING);
        assertEquals(1, states.size());
        assertEquals(2, h.manager.getMediaStreamingState(h.remote(REMOTE)));
    }

    @Test
    public void mediaCommandsReachTheActiveSession() throws Exception {
        final List<String> commands = new ArrayList<>();
        final Binder binder = new Binder();
        // A dynamic proxy implementing ISessionController. Object methods go to a real Binder,
        // asBinder returns that Binder, getTag returns a fixed name, and every other call is
        // recorded by method name.
        ISessionController player = (ISessionController) Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(), new Class<?>[] {ISessionController.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(binder, args);
                    } else if (method.getName().equals("asBinder")) {
                        return binder;
                    } else if (method.getName().equals("getTag")) {
                        return "A2dpMediaBrowserService";
                    }
                    commands.add(method.getName());
                    return null;
                });
        MediaSessionManager sessions =
                (MediaSessionManager) h.app.getSystemService(Context.MEDIA_SESSION_SERVICE);
        // Added before start so the service finds the controller among the sessions.
        shadowOf(sessions).addController(new MediaController(h.app,
                new MediaSession.Token(Process.myUid(), player)));
        h.start();

        // Codes 0 and 2 map to play and next. Code 4 returns false and records nothing, as the
        // final list shows.
        assertTrue(h.manager.sendMediaCommand(0));
        assertTrue(h.manager.sendMediaCommand(2));
        assertFalse(h.manager.sendMediaCommand(4));
        h.idle();
        assertEquals("[play, next]", commands.toString());
    }
}
