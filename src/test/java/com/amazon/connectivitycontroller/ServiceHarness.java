/*
 * Gives each test a fresh host. before() grants permissions, turns the adapter on, marks setup
 * done, installs the input manager and clears the static recorders of RDM requests, KDM events and
 * shown UX events, which would otherwise carry over between tests. A test adds its devices first,
 * then calls start(), which creates the service, starts it with startId 1, binds it and registers
 * an Events callback. The test then drives it with broadcasts, profile events and startCommand
 * intents, each followed by idle(). Results are read back from the recorders, the sent broadcasts
 * and the Events log, and after() destroys the service.
 */
package com.amazon.connectivitycontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.android.bluetooth.AmazonBluetoothDevice;
import com.amazon.android.hardware.input.AmazonInputManager;
import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.service.wifi.WifiAdapter;
import com.amazon.android.metrics.KdmRecorder;
import com.amazon.connectivitycontroller.service.ConnectivityControllerService;
import com.amazon.connectivitymanager.IConnectivityEventCallback;
import com.amazon.connectivitymanager.IControllerManager;
import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.device.rdmframework.RDMFrameworkManager;
import com.amazon.uxcontroller.UXControllerManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host and the devices around ConnectivityControllerService: starts it as Android does,
 * binds a client, and feeds it Bluetooth state and broadcasts. A test holds it as a rule.
 */
public class ServiceHarness extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Registered under a system service name in before(), so tests dispatch keys through the same
     * instance the service looks up.
     */
    public final AmazonInputManager input = new AmazonInputManager();
    public final BluetoothInputDevice hid = new BluetoothInputDevice(app);
    /**
     * The set handed to the shadow adapter as its bonded devices; bondedDevice adds to it, and
     * tests call it before start().
     */
    public final Set<BluetoothDevice> bonded = new HashSet<>();
    /**
     * Null until start(); after() relies on that to skip destroying a service that was never
     * built.
     */
    public ServiceController<ConnectivityControllerService> controller;
    /**
     * asInterface on the service's own in-process binder returns the stub itself, so calls run
     * synchronously on the test thread.
     */
    public IControllerManager manager;
    public final Events events = new Events();

    /** Host state before the service starts: permissions, Bluetooth on, setup done. */
    @Override
    protected void before() {
        try {
            // Grants every permission the app's manifest requests; a failed package lookup fails
            // the test as an AssertionError instead of being declared.
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                    app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // The platform's Wi-Fi remote adapter holds this permission for its broadcasts.
        shadowOf(app).grantPermissions(Manifest.permission.CONNECTIVITY);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(bonded);
        // Setup is marked done here; tests that need the setup path put 0 back.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService("amazon_input", input);
        // These recorders are static and outlive a test in the same JVM, so they are cleared
        // before each one.
        KdmRecorder.getRecorded().clear();
        RDMFrameworkManager.getRequests().clear();
        UXControllerManager.getShownEvents().clear();
    }

    /** Creates, starts and binds the service, and registers the client's callback. */
    public ServiceHarness start() throws Exception {
        Intent intent = new Intent(app, ConnectivityControllerService.class);
        // start() uses startId 1, so later starts in tests use 2 and up.
        controller = Robolectric.buildService(ConnectivityControllerService.class, intent)
                .create().startCommand(0, 1);
        // onBind is called directly rather than through bindService, which gives the binder
        // without a ServiceConnection.
        IBinder binder = controller.get().onBind(intent);
        manager = IControllerManager.Stub.asInterface(binder);
        // Idling before registering lets work queued at start-up run first, before the callback
        // exists.
        idle();
        manager.registerEventCallback(events);
        return this;
    }

    @Override
    protected void after() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Runs the main and background loopers until all are idle. */
    public void idle() {
        // Six passes, because work handled on one looper may post to another; a chain of posts
        // more than six hops deep may be left queued.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The looper list is copied because idling can create new loopers; loopers whose
            // threads have ended are skipped.
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** A remote in range, with the ids it reports. */
    public BluetoothDevice device(String address, String name, int pid, int vid) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Records the pid and vid that are reported for this address.
        AmazonBluetoothDevice.setIds(address, pid, vid);
        return device;
    }

    /** A remote paired before the service starts, connected or not. */
    public BluetoothDevice bondedDevice(String address, String name, int pid, int vid,
            boolean connected) {
        BluetoothDevice device = device(address, name, pid, vid);
        // The shadow gets bonded and connected states, and the device joins the set passed to
        // setBondedDevices.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setConnected(connected);
        bonded.add(device);
        return device;
    }

    /** A Wi-Fi remote in range of the Wi-Fi remote adapter. */
    public WifiP2pDevice wifiRemote(String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        // Every Wi-Fi remote gets this same name; only the address tells them apart.
        device.deviceName = "WiFi Remote 1029";
        ((WifiAdapter) WifiAdapter.getDefaultAdapter()).addDevice(device);
        return device;
    }

    /** A device of the given Bluetooth class, such as headphones or a speaker. */
    public BluetoothDevice classDevice(String address, String name, int deviceClass,
            boolean connected) {
        BluetoothDevice device = bondedDevice(address, name, 0, 0, connected);
        // BluetoothClass has no public constructor taking the class bits, so it is built by
        // reflection. Pid and vid are 0, so no id from remote_config can match it.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    /** The A2DP source profile proxy, with the devices connected on it. */
    public BluetoothA2dp a2dp(BluetoothDevice... connected) {
        // A shadowed A2DP proxy; each given device is marked connected on it, and it is installed
        // as the adapter's A2DP proxy.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        for (BluetoothDevice device : connected) {
            shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        }
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        return a2dp;
    }

    /** Sends a broadcast as the platform does, and lets it be handled. */
    public void broadcast(Intent intent) {
        // Delivers to registered receivers, and idle() lets their work run; receivers that start
        // the service still need deliverStartedService.
        app.sendBroadcast(intent);
        idle();
    }

    /** A device broadcast: action and device. */
    public void broadcast(String action, BluetoothDevice device) {
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Hands the intent a receiver started to the service, as Android does. */
    public void deliverStartedService() {
        Intent started;
        // Drains every started-service intent. Those for this service are forwarded, all with
        // startId 2. Others are dropped, so a test that checks another service's start must read
        // it before calling this.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName()
                    .equals(ConnectivityControllerService.class.getName())) {
                controller.withIntent(started).startCommand(0, 2);
            }
        }
        idle();
    }

    /** The remote's input profile reports its battery level, through a newly bound proxy. */
    public void reportBattery(BluetoothDevice device, int level) {
        hid.setBatteryLevel(device, level);
        // The proxy is installed again for every report, because the service is expected to
        // release it after reading the level.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_HOST, hid);
        broadcast("amazon.bluetooth.input.profile.action.BATTERY_REPORT_FOUND", device);
        deliverStartedService();
    }

    /** A profile state broadcast forwarded to the service. */
    public void profileEvent(String action, BluetoothDevice device, int oldState, int state) {
        // Old and new profile states travel as extras, and the manifest receiver then passes the
        // intent on to the service.
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, oldState)
                .putExtra(BluetoothProfile.EXTRA_STATE, state));
        deliverStartedService();
    }

    /** The remote connects: its link comes up and its input profile reports it. */
    public void connect(BluetoothDevice device) {
        // The link is up before the profile reports CONNECTING to CONNECTED, so a service check of
        // the device agrees with the broadcast.
        shadowOf(device).setConnected(true);
        profileEvent("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED", device,
                BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED);
    }

    public RemoteDevice remote(String address) throws Exception {
        // The service's current record for the address, as a client would get it.
        return manager.getRemoteDevice(address);
    }

    /** The RDM requests made so far with the action. */
    public List<Intent> rdmRequests(String action) {
        List<Intent> found = new ArrayList<>();
        // Requests are kept in the order they were made; only the intent half of each pair is
        // returned.
        for (android.util.Pair<Intent, ?> request : RDMFrameworkManager.getRequests()) {
            if (action.equals(request.first.getAction())) {
                found.add(request.first);
            }
        }
        return found;
    }

    /** The KDM events recorded for the operation. */
    public List<KdmEvent> kdm(String operation) {
        List<KdmEvent> found = new ArrayList<>();
        // Events come back in the order they were recorded, filtered by operation name.
        for (KdmEvent event : KdmRecorder.getRecorded()) {
            if (operation.equals(event.getOperation())) {
                found.add(event);
            }
        }
        return found;
    }

    /** The broadcasts sent with the action. */
    public List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Every broadcast the app has sent, in order, filtered by action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** A client whose process died before Android tells the service: every call fails. */
    public IConnectivityEventCallback deadClient() {
        final IBinder binder = new Binder();
        return (IConnectivityEventCallback) Proxy.newProxyInstance(
                IConnectivityEventCallback.class.getClassLoader(),
                new Class<?>[] {IConnectivityEventCallback.class}, (proxy, method, args) -> {
                    // asBinder returns a real Binder, so the service can hold and compare the
                    // client by it. Object methods run on that binder, so equals and hashCode
                    // behave. Any other callback throws DeadObjectException, as a call into a dead
                    // process would.
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    } else if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(binder, args);
                    }
                    throw new DeadObjectException();
                });
    }

    /** What a client hears, one line per event. */
    public static class Events extends IConnectivityEventCallback.Stub {
        /**
         * Synchronized because callbacks may arrive on service threads while a test reads or polls
         * the log.
         */
        public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        public final List<RemoteDevice> devices = Collections.synchronizedList(new ArrayList<RemoteDevice>());

        /**
         * Keeps log and devices in step, but the scan, list and wipe callbacks add only to log, so
         * indexes line up only if none of those came in between.
         */
        private void add(String event, RemoteDevice device) {
            log.add(event);
            devices.add(device);
        }

        @Override
        public void onScanComplete(int[] styles, List<RemoteDevice> list) {
            // One line: "scanComplete" followed by each found address.
            StringBuilder found = new StringBuilder("scanComplete");
            for (RemoteDevice device : list) {
                found.append(' ').append(device.getAddress());
            }
            log.add(found.toString());
        }

        @Override
        public void onDeviceAdded(RemoteDevice device) {
            add("added " + device.getAddress(), device);
        }

        @Override
        public void onDeviceDeleted(RemoteDevice device) {
            add("deleted " + device.getAddress(), device);
        }

        @Override
        public void onPairStateChanged(RemoteDevice device, int state) {
            add("paired " + device.getAddress() + " " + state, device);
        }

        @Override
        public void onConnectStateChanged(RemoteDevice device, int state) {
            // A null device is logged as "connected null <state>" rather than failing.
            add("connected " + (device == null ? null : device.getAddress()) + " " + state, device);
        }

        @Override
        public void onConnectedDevicesList(int[] styles, List<RemoteDevice> list) {
            // Only the size of the connected list is logged, not the devices.
            log.add("connectedList " + list.size());
        }

        @Override
        public void onHeadphonePlugged(RemoteDevice device, boolean plugged) {
            add("headphone " + device.getAddress() + " " + plugged, device);
        }

        @Override
        public void onBatteryLevelChange(RemoteDevice device, int level) {
            add("battery " + device.getAddress() + " " + level, device);
        }

        @Override
        public void onVersionUpdated(RemoteDevice device, int version) {
            add("version " + device.getAddress() + " " + version, device);
        }

        @Override
        public void onRemoteWipeComplete() {
            log.add("wiped");
        }
    }
}
