/*
 * Walks connected remotes through a forced disconnect and reconnect, one at a time, and reports
 * progress through RemoteConnectivityHandleCallback. validateRemoteConnectivity() queues matching
 * connected devices, and handleNextRequest asks the callback to disconnect the head of the queue.
 * The caller must then feed every connection-state change back through
 * validateRemoteConnectivity(device, state), which moves the serviced job forward. mServicing,
 * mServicingDevice and mForceConnect together track the single job in flight.
 */
package com.amazon.connectivitycontroller.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.amazon.android.bluetooth.AmazonBluetoothDevice;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Validates the connectivity of connected remotes by requesting a
 * disconnection of each one in turn and then a reconnection.
 */
public class RemoteErrorHandleManager {
    /**
     * Implemented by the owner. The two request methods ask it to act on an address, and
     * onRemoteValidatedSuccessfully receives every state change this manager passes on.
     */
    public interface RemoteConnectivityHandleCallback {
        public void onRemoteConnectRequest(String address);

        public void onRemoteDisconnectRequest(String address);

        public void onRemoteValidatedSuccessfully(RemoteDeviceInternal device, int newConnState);
    }

    private static final String TAG = "RemoteErrorHandleManager";
    private static final int MODE_CHANGE_VID = 0x0171;
    private static String HANDLER_THREAD_NAME = "Remote_connectivity_validation_thread";
    private Context mContext;
    private RemoteConnectivityHandleCallback mCallback;
    private AtomicBoolean mServicing;
    private AtomicBoolean mForceDisconnect;
    private AtomicBoolean mForceConnect;

    private String mServicingDevice;
    /**
     * Queue of addresses still to validate. Index 0 is always the device being serviced, which is
     * why finished jobs are removed with remove(0).
     */
    private List<String> mJobList;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    public RemoteErrorHandleManager(Context context, RemoteConnectivityHandleCallback callback) {
        mContext = context;
        mCallback = callback;
        mServicing = new AtomicBoolean(false);
        mForceDisconnect = new AtomicBoolean(false);
        mForceConnect = new AtomicBoolean(false);
        mJobList = Collections.synchronizedList(new ArrayList<String>());
    }

    public void validateRemoteConnectivity() {
        // A batch already in progress is not restarted, and its queue is left untouched.
        if (mServicing.get() == true) {
            Log.e(TAG, "Can't process validateRemoteConnectivity");
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(TAG, "Unable to get handle to Bluetooth adapter");
            mServicing.set(false);
            return;
        }

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

        // The queue is rebuilt from scratch. A device qualifies only if getVid returns
        // MODE_CHANGE_VID and it is currently connected, so two such connected remotes give a
        // queue of two addresses.
        mJobList.clear();
        for (BluetoothDevice device : pairedDevices) {
            Log.d(TAG, "Checking paired device:" + device.getAddress() + ", paired state:" + device.getBondState()+",vid:"+AmazonBluetoothDevice.getVid(device));
            if (AmazonBluetoothDevice.getVid(device) == MODE_CHANGE_VID && device.isConnected() == true) {
                Log.d(TAG, "Creating new job for a connected device:" + device.getAddress());
                mJobList.add(device.getAddress());
            }
        }

        if (mJobList.size() > 0) {
            Log.i(TAG, "Calling initiateJobRequest ..total joblist:" + mJobList.size());
            handleNextRequest();
        } else {
            Log.i(TAG, "No paired remotes to validate");
            mServicing.set(false);
            return;
        }
    }

    private void handleNextRequest() {
        if (mJobList.size() == 0) {
            Log.d(TAG, "Job list is empty");
            return;
        }
        Log.i(TAG, "handleNextRequest..This is a new request");
        mServicing.set(true);

        //Handle the first device in the job list
        mServicingDevice = mJobList.get(0);
        mCallback.onRemoteDisconnectRequest(mServicingDevice);
    }

    /**
     * Only states 2 and 0 drive a job. Any other value is ignored and not forwarded.
     */
    public void validateRemoteConnectivity(RemoteDeviceInternal device, int state) {
        Log.i(TAG, "validateRemoteConnectivity for device:" + device);

        if (device == null) {
            Log.e(TAG, "Invalid remote connectivity validation request");
            return;
        }

        // Events from any remote other than the serviced one pass straight through, so normal
        // reporting continues during validation.
        if (mServicing.get() == true && mServicingDevice != null && mServicingDevice.equals(device.getAddress()) == false) {
            Log.e(TAG, "Servicing a request for remote:" + device);
            mCallback.onRemoteValidatedSuccessfully(device, state);
            return;
        }

        if (2 == state) {
            // A state 2 completes the job only if a connect was already requested for this same
            // device. Otherwise it is an ordinary connection and is simply forwarded.
            if (mServicing.get() == true && mServicingDevice != null
                    && mServicingDevice.equals(device.getAddress()) && mForceConnect.get() == true) {
                Log.i(TAG, "This is a reconnection and we are all good !!!");
                mServicingDevice = null;
                mForceConnect.set(false);

                mJobList.remove(0);
                mServicing.set(false);
                // The next job's disconnect request is issued before the completed device's state
                // is forwarded.
                handleNextRequest();
                mCallback.onRemoteValidatedSuccessfully(device, state);
            } else {
                Log.i(TAG, "Regular remote connection");
                mCallback.onRemoteValidatedSuccessfully(device, state);
            }
        } else if (state == 0) {
            // This is the first disconnect of the serviced device after the disconnect request.
            // mForceConnect is set and a reconnect is requested, and the disconnect itself is not
            // forwarded.
            if (mServicing.get() == true && mServicingDevice != null
                    && mServicingDevice.equals(device.getAddress()) && mForceConnect.get() == false) {
                Log.i(TAG, "This is a disconnection due to a previous disconnected request");
                mForceConnect.set(true);
                mCallback.onRemoteConnectRequest(mServicingDevice);
            } else if (mForceConnect.get() == false) {
                Log.i(TAG, "Regular remote disconnect");
                mCallback.onRemoteValidatedSuccessfully(device, state);
            } else {
                // Reached when mForceConnect is set and another disconnect arrives, for example
                // when the device drops again after the connect request. The job is abandoned, the
                // queue advances, and the state is forwarded.
                Log.i(TAG, "Error scenario. Remote couldn't reconnect");
                mForceConnect.set(false);
                mJobList.remove(0);
                mServicingDevice = null;
                mServicing.set(false);
                handleNextRequest();
                mCallback.onRemoteValidatedSuccessfully(device, state);
            }
        }
    }
}
