/*
 * Boots the app's first declared service under Robolectric and asks it two questions through its
 * binder. Before the service exists, the test fakes the platform state it will read: every
 * permission the manifest requests is granted, the adapter is on, and exactly one remote is bonded
 * and carries product and vendor ids. The service then goes through onCreate and onStartCommand
 * and is bound by calling onBind directly, before the prints and a final destroy.
 */
package com.amazon.connectivitycontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.amazon.android.bluetooth.AmazonBluetoothDevice;
import com.amazon.connectivitymanager.IControllerManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Android's part under Robolectric. The service is created from its manifest entry,
 * started with an intent and bound; a bound client prints what it sees. Run with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartService {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The platform: the permissions the manifest asks for granted, Bluetooth on, one remote
        // paired.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Robolectric hands back a shadowed adapter, so its enabled flag and bonded set are
        // whatever shadowOf sets, not real Bluetooth state.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice remote = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(remote).setName("Voice Remote 1040");
        shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDED);
        // The ids sit in a static map keyed by address, so they must use the same address string
        // the adapter reports. Here 1040 becomes this remote's getPid and 6473 its getVid.
        AmazonBluetoothDevice.setIds(remote.getAddress(), 1040, 6473);
        // The singleton set makes this remote the only bonded device the adapter reports.
        shadowOf(adapter).setBondedDevices(Collections.singleton(remote));

        // Takes the first service the manifest declares. With none declared, this line throws and
        // the test fails.
        ServiceInfo entry = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services[0];
        // asSubclass makes an entry that is not a Service fail here with ClassCastException,
        // rather than later inside buildService.
        Class<? extends Service> serviceClass = Class.forName(entry.name).asSubclass(Service.class);
        Intent intent = new Intent("amazon.intent.action.USER_SCREEN_ON").setClass(app, serviceClass);
        // create() runs onCreate first. startCommand(0, 1) then calls onStartCommand with that
        // same intent, flags 0 and start id 1.
        ServiceController<? extends Service> service =
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        // onBind is called directly instead of through bindService, so asInterface gets the
        // service's own binder. If onBind returned null, client is null and the prints below
        // throw.
        IControllerManager client = IControllerManager.Stub.asInterface(service.get().onBind(intent));

        System.out.println("Service: " + entry.name);
        System.out.println("Bluetooth adapter enabled: " + client.isBluetoothAdapterEnabled());
        System.out.println("Paired devices: " + client.getPairedDeviceList(0, null));
        // Runs onDestroy, so whatever the service set up in onCreate is torn down before the test
        // ends.
        service.destroy();
    }
}
