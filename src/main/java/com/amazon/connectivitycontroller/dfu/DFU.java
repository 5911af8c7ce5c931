/*
 * Sends maintenance commands to a Bluetooth remote, either by writing a vendor GATT characteristic
 * over BLE or by exchanging framed packets over a classic RFCOMM socket. remoteWipe picks the path
 * from the device's vendor ID, while the switch methods always use BLE. On the BLE path a
 * BleConnection connects, discovers services and looks up the vendor characteristic, then writes a
 * one- or two-byte command. Each blocking GATT step holds the mGattCallback monitor: the request
 * is issued, then waitOnCallBack waits up to WAIT_TIME until GattCallback stores a status in
 * mGattStatus and notifies. Every BLE operation keeps the link open for REMOTE_DS_TIME before
 * closing it.
 */
package com.amazon.connectivitycontroller.dfu;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.android.bluetooth.AmazonBluetoothDevice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public final class DFU {
    private static final String TAG = DFU.class.getSimpleName();
    private static final UUID BLUETOOTH_SPP_UUID = UUID
	    .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Vendor ID compared in remoteWipe: a match sends the wipe over BLE, and any other value sends
     * it over the RFCOMM socket.
     */
    private static final int AMAZON_BLE_VID = 0x171;
    /**
     * Upper bound on writeWipe attempts in remoteWipeBle; retrying stops at the first non-negative
     * result.
     */
    private static final int BLE_WRITE_MAX_COUNT = 10;
    private static final int LOG_MAX_BYTES = 500;
    /**
     * remoteWipeBle loops while result < 0, so seeding it with a negative value forces at least
     * one write attempt.
     */
    private static final int BLE_WRITE_ERROR = -1;// must be negative
    /**
     * remoteWipeBle sleeps this long once, while the switch methods loop until this much uptime
     * has passed, even across interrupts.
     */
    private static final int REMOTE_DS_TIME = 1500;// time needed for remote to
						   // enter Deep Sleep.
    private static final int WAIT_TIME = 5000;// wait time to receive a GATT
					      // callback
    private static boolean DBG = Build.TYPE.toLowerCase().contains("debug");

    /**
     * Hidden BluetoothSocket constructor, accessed via reflection, that allows
     * the caller to specify the Service Record UUID. With channel -1 the
     * socket connects on the RFCOMM channel discovered using SDP lookup.
     */
    private final static Constructor<BluetoothSocket> sBluetoothSocket;
    static {
	// If the hidden constructor is missing, the RuntimeException escapes the static initializer
	// and loading DFU fails.
	try {
	    sBluetoothSocket = BluetoothSocket.class.getDeclaredConstructor(
		    int.class, boolean.class, boolean.class,
		    BluetoothDevice.class, int.class, ParcelUuid.class);
	    // The constructor is not public, so access checks must be disabled before newInstance can
	    // call it.
	    sBluetoothSocket.setAccessible(true);
	} catch (NoSuchMethodException e) {
	    throw new RuntimeException("BluetoothSocket constructor not found!",
		    e);
	}
    }

    private BluetoothDevice mDevice;
    /**
     * When non-null, receives the text from log() and the hex dumps from Connection's send and
     * receive.
     */
    private LoggerInterface mLogger = null;
    /**
     * Set by open() before connecting and cleared only when the connect fails; close() closes it
     * but keeps the reference.
     */
    private BluetoothSocket mSocket = null;
    private Connection mConnection = null;
    private Context mCtx = null;
    /**
     * Serves both as the callback given to connectGatt and as the monitor that the GATT request
     * and wait steps synchronize on.
     */
    private final BluetoothGattCallback mGattCallback = new GattCallback();
    /**
     * Status from the latest GATT callback; waitOnCallBack resets it to -1, so a timeout fails
     * every GATT_SUCCESS check.
     */
    private int mGattStatus = -1;

    /**
     * Simple interface for reporting back progresses and status codes for a
     * finite task such as open/close the socket.
     */
    public interface LoggerInterface {
	/** Called with a log message. */
	void onLogMessage(String message);
    }

    /**
     * Only stores the device and context; no link is opened until an operation is called.
     */
    public DFU(Context ctx, final BluetoothDevice device) {
	mDevice = device;
	mCtx = ctx;
    }

    /**
     * Sends the command to the device to wipe all configuration settings and
     * reset the device. Return 0 if successful, otherwise error code.
     */
    public int remoteWipe(final boolean factoryReset) {
	// The result decides the transport: equal to AMAZON_BLE_VID goes to remoteWipeBle, anything
	// else to remoteWipeClassic.
	int vid = AmazonBluetoothDevice.getVid(mDevice);
	if (DBG)
	    Log.d(TAG, " getVid=" + vid);
	if (vid == AMAZON_BLE_VID) {
	    // specific VID for Amazon remotes.
	    return remoteWipeBle(factoryReset);
	} else {
	    return remoteWipeClassic();
	}
    }

    /**
     * Returns 0 once a wipe write is confirmed, or -1 after ten failures. For example, failures on
     * attempts 1 and 2 and success on attempt 3 leave count 3 and result 0. If init failed, every
     * attempt returns -1 at once and all ten are used.
     */
    private int remoteWipeBle(final boolean factoryResetMode) {
	Log.i(TAG, "remoteWipeBle");
	BleConnection bleCon = new BleConnection(mDevice, mGattCallback, mCtx);
	int result = BLE_WRITE_ERROR;
	int count = 0;
	while ((count < BLE_WRITE_MAX_COUNT) && (result < 0)) {
	    count++;
	    result = bleCon.writeWipe(factoryResetMode);
	}

	// must ensure remote DS time.
	try {
	    // An interrupt ends this sleep early and is ignored, so the remote may get less than
	    // REMOTE_DS_TIME before the link closes.
	    Thread.sleep(REMOTE_DS_TIME);
	} catch (InterruptedException e) {

	}
	// Releases the GATT client whether or not any write succeeded.
	bleCon.close();
	return result;
    }

    /**
     * The callback is reported from switchCommand; this method only waits out REMOTE_DS_TIME and
     * then closes the GATT link.
     */
    public void switchIR(final int mode, DFUManager.SwitchIRCallback callback,
	    int num) {
	Log.i(TAG, "switchIR for remote");
	BleConnection bleCon = new BleConnection(mDevice, mGattCallback, mCtx);
	bleCon.switchCommand(mode, callback, num);
	long startTime = SystemClock.uptimeMillis();
	long time = REMOTE_DS_TIME;
	while (time > 0) {
	    try {
		Thread.sleep(time);
	    } catch (InterruptedException e) {
		Log.wtf(TAG, e);
	    }
	    // Recomputes the remaining wait from uptime, so an interrupt does not cut it short:
	    // interrupted after 400 ms, time becomes 1500 - 400 = 1100 and the loop sleeps again.
	    time = REMOTE_DS_TIME - (SystemClock.uptimeMillis() - startTime);
	}
	bleCon.close();
    }

    /**
     * Returns -1 only when open() fails; once the socket is open it returns 0, because the
     * responses from wipe and reset are not checked.
     */
    private int remoteWipeClassic() {
	int result = -1;
	if (DBG)
	    Log.d(TAG, "remoteWipeClassic");
	Connection conn = open();
	if (conn == null) {
	    Log.e(TAG, "Unable to factory reset remote:");
	    return result;
	}
	// Wipe goes first and reset second; each sends one frame and then blocks on one read.
	conn.wipe();
	conn.reset();

	// Closes mSocket, which open() just set to this connection's socket.
	close();
	if (DBG)
	    Log.d(TAG, "Remote wiped and reset done.");
	result = 0;
	return result;
    }

    /**
     * Opens the connection using Bluetooth SPP. Returns the connection object
     * associated with the socket - upon a successful connection is made.
     * Returns null on failure.
     */
    public Connection open() {
	BluetoothSocket socket = null;

	// Writes nothing unless mLogger is set.
	log("Opening RFComm using Service Record %s", BLUETOOTH_SPP_UUID);
	ParcelUuid sppUUID = new ParcelUuid(BLUETOOTH_SPP_UUID);
	try {
	    // Any reflection failure, including an exception thrown inside the constructor, is
	    // reported as null.
	    socket = sBluetoothSocket.newInstance(1, false, false, mDevice,
		    -1, sppUUID);
	    mSocket = socket;
	} catch (Exception e) {
	    Log.e(TAG, "Unable to instantiate RFCOMM Socket");
	    return null;
	}

	try {
	    // Blocks until the socket connects or throws; on failure the socket is closed and mSocket
	    // cleared before returning null.
	    socket.connect();
	    Log.d(TAG, "BT connection established, data transfer link open.");
	} catch (IOException e) {
	    Log.e(TAG,
		    "BT connection failed, closing socket for: "
			    + mDevice.getName());
	    closeQuietly(socket);
	    mSocket = null;
	    return null;
	}

	// Each successful open builds a new Connection on the new socket and replaces the previous
	// one.
	mConnection = new Connection(mSocket);
	return mConnection;
    }

    /**
     * Safe to call when nothing is open, since closeQuietly ignores null.
     */
    public void close() {
	closeQuietly(mSocket);
	mConnection = null;
    }

    /**
     * Formats the message, adds a two-space indent and a newline, and drops it when no logger is
     * set.
     */
    private void log(String format, Object... args) {
	if (mLogger != null) {
	    mLogger.onLogMessage("  " + String.format(format, args) + "\n");
	}
    }

    /**
     * Same flow as switchIR, but the frame carries VENDOR_CMD_EMBEDDED_MODE_SWITCH and the result
     * goes to a SwitchEmbeddedModeCallback.
     */
    public void switchEmbeddedMode(final int mode,
	    DFUManager.SwitchEmbeddedModeCallback callback, int num) {
	Log.i(TAG, "switchEmbeddedMode for remote");
	BleConnection bleCon = new BleConnection(mDevice, mGattCallback, mCtx);
	bleCon.switchEmbeddedModeCommand(mode, callback, num);
	long startTime = SystemClock.uptimeMillis();
	long time = REMOTE_DS_TIME;
	while (time > 0) {
	    try {
		Thread.sleep(time);
	    } catch (InterruptedException e) {
		Log.wtf(TAG, e);
	    }
	    time = REMOTE_DS_TIME - (SystemClock.uptimeMillis() - startTime);
	}
	bleCon.close();
    }

    /**
     * Same flow as switchIR, but the frame carries VENDOR_CMD_IR_ID_CHANGE and the result goes to
     * an IRIDChangeCallback.
     */
    public void switchIRIDMode(final int mode,
	    DFUManager.IRIDChangeCallback callback, int num) {
	Log.i(TAG, "switchEmbeddedMode for remote");
	BleConnection bleCon = new BleConnection(mDevice, mGattCallback, mCtx);
	bleCon.sendIRIDChangeCommand(mode, callback, num);
	long startTime = SystemClock.uptimeMillis();
	long time = REMOTE_DS_TIME;
	while (time > 0) {
	    try {
		Thread.sleep(time);
	    } catch (InterruptedException e) {
		Log.wtf(TAG, e);
	    }
	    time = REMOTE_DS_TIME - (SystemClock.uptimeMillis() - startTime);
	}
	bleCon.close();
    }

    /**
     * Null is ignored and an IOException from close is logged as a warning rather than thrown.
     */
    private static void closeQuietly(Closeable closeable) {
	if (closeable == null)
	    return;
	try {
	    closeable.close();
	} catch (IOException e) {
	    Log.w(TAG, e);
	}
    }

    /**
     * Inner class, so it shares the outer mGattCallback monitor and mGattStatus; each instance
     * opens its own GATT client in the constructor and must be closed.
     */
    public class BleConnection {
	public static final int VENDOR_CMD_IR_SWITCH = 13;
	public static final int VENDOR_CMD_IR_ID_CHANGE = 15;
	public static final int VENDOR_CMD_EMBEDDED_MODE_SWITCH = 16;
	/**
	 * Service looked up after discovery, and the characteristic inside it to which every command
	 * is written.
	 */
	public final UUID OTA_SERVICE_UUID = UUID.fromString(
		"CFBFA000-762C-4912-A043-20E3ECDE0A2D");
	public final UUID OTA_VENDOR_CHAR_UUID = UUID.fromString(
		"CFBFA004-762C-4912-A043-20E3ECDE0A2D");

	/**
	 * Wipe commands chosen by writeWipe: cmdWipe for a factory reset, cmdWipeUnpair otherwise.
	 */
	private final int cmdWipe = 12;
	private final int cmdWipeUnpair = 14;
	private final int cmdReset = 7;
	private BluetoothDevice mDeviceBle = null;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCallback mCallback = null;
	private Context mCtxBle = null;
	private BluetoothGattCharacteristic mCharVendor;
	private BluetoothGattService mDFUService;

	/**
	 * Returns only after init finishes, which can block for up to two WAIT_TIME periods.
	 */
	public BleConnection(BluetoothDevice deviceBleIn,
		BluetoothGattCallback callbackGattIn, Context ctx) {
	    mDeviceBle = deviceBleIn;
	    mCallback = callbackGattIn;
	    mCtxBle = ctx;
	    init();
	}

	private void init() {
	    if (mBluetoothGatt == null) {
		// connectGatt is issued while the monitor is held, so the callback's notifyAll, which
		// needs the same lock, can run only once wait releases it.
		synchronized (mGattCallback) {
		    mBluetoothGatt = mDeviceBle.connectGatt(mCtxBle, false,
			    mCallback);
		    waitOnCallBack();
		}
		// Any early return leaves mCharVendor null, so later writes log "not initialized" and
		// fail, or report false to their callback.
		if (mGattStatus != BluetoothGatt.GATT_SUCCESS) {
		    Log.e(TAG, "init failed.");
		    return;
		}
		synchronized (mGattCallback) {
		    mBluetoothGatt.discoverServices();
		    waitOnCallBack();
		}
		if (mGattStatus != BluetoothGatt.GATT_SUCCESS) {
		    Log.e(TAG, "init failed.");
		    return;
		}

		// getService returns null when discovery did not find the service, which stops init here.
		mDFUService = mBluetoothGatt.getService(OTA_SERVICE_UUID);
		if (mDFUService == null) {
		    Log.w(TAG, "mDFUService init failed.");
		    return;
		}
		mCharVendor = mDFUService
			.getCharacteristic(OTA_VENDOR_CHAR_UUID);
		if (mCharVendor == null) {
		    Log.w(TAG, "mCharVendor init failed.");
		    return;
		} else {
		    Log.i(TAG, " init finished.");
		}
	    }
	}

	/**
	 * Returns 0 only when the write is queued and onCharacteristicWrite reports GATT_SUCCESS
	 * within WAIT_TIME; otherwise -1.
	 */
	private int writeCmd(final int cmd) {
	    Log.i(TAG, "writeCmd cmd=" + cmd);
	    int result = -1;
	    if (mBluetoothGatt != null && mCharVendor != null) {
		byte[] cmds = new byte[1];
		// Keeps the low four bits: 12 becomes 0x0C, 14 becomes 0x0E and 7 becomes 0x07; a value
		// above 15 would lose its high bits.
		cmds[0] = (byte) (cmd & 0x0F);
		mCharVendor.setValue(cmds);
		synchronized (mGattCallback) {
		    // False means the write was not queued, so the method returns without waiting for a
		    // callback.
		    if (!mBluetoothGatt.writeCharacteristic(mCharVendor)) {
			Log.e(TAG, " Failed to write cmd=" + cmd);
			return result;
		    }
		    if (DBG)
			Log.d(TAG, " writeCmd wrote");
		    waitOnCallBack();
		}
		// A timeout leaves mGattStatus at -1 and takes this branch too.
		if (mGattStatus != BluetoothGatt.GATT_SUCCESS) {
		    Log.e(TAG, "writeCmd failed in Gatt.");
		    return result;
		}
		if (DBG)
		    Log.d(TAG, " writeCmd notified.");
		result = 0;
	    } else {
		Log.e(TAG, " cannot write cmd, not initialized");
	    }
	    return result;
	}

	/**
	 * Writes two bytes, the command then the low byte of mode; mode 0x102 sends 0D 02. The
	 * callback runs exactly once, on either branch.
	 */
	private void switchCommand(final int mode,
		DFUManager.SwitchIRCallback callback, final int num) {
	    Log.i(TAG, "switchCommand for mode:" + mode);
	    if (mBluetoothGatt != null && mCharVendor != null) {
		byte[] cmds = new byte[2];
		cmds[0] = (byte) (VENDOR_CMD_IR_SWITCH);
		cmds[1] = (byte) (mode & 0xFF);
		mCharVendor.setValue(cmds);
		synchronized (mGattCallback) {
		    boolean wrote = mBluetoothGatt.writeCharacteristic(mCharVendor);
		    // Reports only whether the write was queued, before the GATT confirmation; a later
		    // GATT failure is logged but not reported.
		    callback.onSwitchIRComplete(mDevice, wrote, num, mode);
		    if (!wrote) {
			Log.e(TAG, " Failed to write cmd=" + toString(cmds));
			return;
		    }
		    if (DBG)
			Log.d(TAG, " writeCmd wrote");
		    waitOnCallBack();
		}

		if (mGattStatus != BluetoothGatt.GATT_SUCCESS) {
		    Log.e(TAG, "writeCmd failed in Gatt.");
		    return;
		}
		if (DBG)
		    Log.d(TAG, " writeCmd notified.");
	    } else {
		Log.e(TAG, " switchCommand failed, GATT not initialized");

		callback.onSwitchIRComplete(mDevice, false, num, mode);
	    }
	}

	/**
	 * Same layout as switchCommand with command byte 16: reports queue success once, then waits
	 * for the write callback.
	 */
	private void switchEmbeddedModeCommand(final int mode,
		DFUManager.SwitchEmbeddedModeCallback callback, final int num) {
	    Log.i(TAG, "switchEmbeddedModeCommand for mode:" + mode);
	    if (mBluetoothGatt != null && mCharVendor != null) {
		byte[] cmds = new byte[2];
		cmds[0] = (byte) (VENDOR_CMD_EMBEDDED_MODE_SWITCH);
		cmds[1] = (byte) (mode & 0xFF);
		mCharVendor.setValue(cmds);
		synchronized (mGattCallback) {
		    boolean wrote = mBluetoothGatt.writeCharacteristic(mCharVendor);
		    callback.onSwitchEmbeddedModeComplete(mDevice, wrote, num, mode);
		    if (!wrote) {
			Log.e(TAG, " Failed to write cmd=" + toString(cmds));
			return;
		    }
		    if (DBG)
			Log.d(TAG, " writeCmd wrote");
		    waitOnCallBack();
		}

		if (mGattStatus != BluetoothGatt.GATT_SUCCESS) {
		    Log.e(TAG, "writeCmd failed in Gatt.");
		    return;
		}
		if (DBG)
		    Log.d(TAG, " writeCmd notified.");
	    } else {
		Log.e(TAG, " switchEmbeddedModeCommand failed, GATT not initialized");

		callback.onSwitchEmbeddedModeComplete(mDevice, false, num, mode);
	    }
	}

	/**
	 * Same layout as switchCommand with command byte 15 and an IRIDChangeCallback.
	 */
	private void sendIRIDChangeCommand(final int mode,
		DFUManager.IRIDChangeCallback callback, final int num) {
	    Log.i(TAG, "switchIRIDChangeCommand for mode:" + mode);
	    if (mBluetoothGatt != null && mCharVendor != null) {
		byte[] cmds = new byte[2];
		cmds[0] = (byte) (VENDOR_CMD_IR_ID_CHANGE);
		cmds[1] = (byte) (mode & 0xFF);
		mCharVendor.setValue(cmds);
		synchronized (mGattCallback) {
		    boolean wrote = mBluetoothGatt.writeCharacteristic(mCharVendor);
		    callback.onIRIDChangeComplete(mDevice, wrote, num, mode);
		    if (!wrote) {
			Log.e(TAG,
				"switchIRIDChangeCommand Failed to write cmd="
					+ toString(cmds));
			return;
		    }
		    if (DBG)
			Log.d(TAG, "switchIRIDChangeCommand writeCmd wrote");
		    waitOnCallBack();
		}

		if (mGattStatus != BluetoothGatt.GATT_SUCCESS) {
		    Log.e(TAG, "switchIRIDChangeCommand..writeCmd failed in Gatt.");
		    return;
		}
		if (DBG)
		    Log.d(TAG, "switchIRIDChangeCommand..writeCmd notified.");
	    } else {
		Log.e(TAG, " switchIRIDChangeCommand failed, GATT not initialized");

		callback.onIRIDChangeComplete(mDevice, false, num, mode);
	    }
	}

	/**
	 * Renders bytes as space-separated hex, e.g. {13, 2} gives "0D 02"; null input gives null.
	 */
	private String toString(byte[] data) {
	    String result = null;
	    if (data != null) {
		result = "";
		for (int i = 0; i < data.length; i++) {
		    if (i > 0)
			result += " ";
		    result += String.format("%02X", data[i]);
		}
	    }
	    return result;
	}

	/**
	 * true sends cmdWipe (12) and false sends cmdWipeUnpair (14), both through writeCmd, which
	 * returns 0 or -1.
	 */
	public int writeWipe(boolean factoryResetMode) {
	    Log.i(TAG, "writeWipe, factoryResetMode:" + factoryResetMode);
	    return (factoryResetMode ? writeCmd(cmdWipe)
		    : writeCmd(cmdWipeUnpair));
	}

	public int writeReset() {
	    if (DBG)
		Log.d(TAG, "writeReset");
	    return writeCmd(cmdReset);
	}

	/**
	 * Only the first call closes anything; later calls find mBluetoothGatt null and do nothing.
	 */
	public void close() {
	    if (mBluetoothGatt != null) {
		if (DBG)
		    Log.d(TAG, "close");
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mDFUService = null;
		mCharVendor = null;
	    }
	}
    }

    /**
     * Frames are START, then the escaped bytes of command, reserved 0, data and a big-endian
     * 16-bit checksum, then END.
     */
    public class Connection {
	/**
	 * Framing bytes; any of them inside a frame body is sent as ESCAPE followed by the byte XOR
	 * 0xF2.
	 */
	private static final byte CHAR_START = (byte) 0xF0;
	private static final byte CHAR_END = (byte) 0xF1;
	private static final byte CHAR_ESCAPE = (byte) 0xF2;

	private static final int CMD_RESET = 7;
	private static final int CMD_WIPE = 12;
	/**
	 * Size of both send buffers and the read buffer; a frame longer than this after escaping makes
	 * ByteBuffer.put throw BufferOverflowException.
	 */
	private static final int BUFFER_SIZE = 512;
	private InputStream mInput;
	private OutputStream mOutput;

	protected Connection(BluetoothSocket socket) {
	    setSocket(socket);
	}

	/** Binds the connection to the given socket for re-use. */
	public void setSocket(BluetoothSocket socket) {
	    // Closes the streams of a previous socket first; on the first call both are null and are
	    // skipped.
	    closeQuietly(mInput);
	    closeQuietly(mOutput);
	    try {
		mInput = socket.getInputStream();
		mOutput = socket.getOutputStream();
	    } catch (IOException e) {
		Log.e(TAG, "Unable to open Input/Output streams on the socket",
			e);
	    }
	}

	/**
	 * Sends the reset frame and waits for one read; the decoded Response is discarded.
	 */
	public void reset() {
	    send(CMD_RESET);
	    receive();
	}

	public void wipe() {
	    send(CMD_WIPE);
	    receive();
	}

	private void send(int cmd) {
	    // Commands without data still carry a single zero data byte.
	    byte[] emptyData = new byte[] { 0 };
	    send(cmd, emptyData);
	}

	private void send(int cmd, byte[] data) {
	    send(cmd, data, true);
	}

	private void send(int cmd, byte[] data, boolean logEnable) {
	    ByteBuffer unescaped = ByteBuffer.allocate(BUFFER_SIZE);
	    ByteBuffer escaped = ByteBuffer.allocate(BUFFER_SIZE);
	    int checksum = 0;

	    // Add the payload
	    unescaped.put((byte) cmd);
	    unescaped.put((byte) 0); // insert a custom reserved byte
	    unescaped.put(data);

	    // Calculate the checksum
	    int payloadSize = unescaped.position();
	    unescaped.position(0); // Set the buffer ready to iterate over it

	    // Sums the bytes as unsigned values. For wipe the bytes are 12, 0, 0, giving checksum
	    // 0x000C and the frame F0 0C 00 00 00 0C F1.
	    for (int i = 0; i < payloadSize; i++) {
		byte b = unescaped.get();
		checksum += (b & 0xFF);
	    }

	    // Move the buffer position back to the end.
	    unescaped.position(payloadSize);
	    // Append the 16-bit checksum
	    unescaped.putShort((short) (checksum & 0xFFFF));

	    // Body length including the two checksum bytes, used as the bound of the escaping loop.
	    int unescapedSize = unescaped.position();

	    unescaped.position(0); // Set the position again to 0

	    // Insert the start character
	    escaped.put(CHAR_START);

	    for (int i = 0; i < unescapedSize; i++) {
		byte b = unescaped.get();
		switch (b) {
		case CHAR_START:
		case CHAR_END:
		case CHAR_ESCAPE:
		    escaped.put(CHAR_ESCAPE);
		    // 0xF0, 0xF1 and 0xF2 become F2 02, F2 03 and F2 00, so no framing byte appears inside
		    // the body.
		    escaped.put((byte) (b ^ CHAR_ESCAPE));
		    break;
		default:
		    escaped.put(b);
		    break;
		}
	    }

	    // Insert the end character
	    escaped.put(CHAR_END);

	    if (mLogger != null && logEnable) {
		String string = String.format("  %d bytes: ", escaped.position());

		for (int i = 0; i < escaped.position(); i++) {
		    string += String.format("%02X ", escaped.array()[i]);
		    // The check comes after appending, so up to 502 bytes are printed before the "..".
		    if (i > LOG_MAX_BYTES) {
			string += ".. ";
			break;
		    }
		}
		mLogger.onLogMessage(string);
	    }

	    // Only the bytes actually written are sent, not the unused rest of the 512-byte buffer.
	    byte[] arr = Arrays.copyOf(escaped.array(), escaped.position());
	    try {
		// A write failure is only logged; the caller still goes on to receive.
		mOutput.write(arr);
	    } catch (IOException e) {
		Log.e(TAG, "Unable to write command data to Hurley", e);
	    }
	}

	private Response receive() {
	    return receive(true);
	}

	private Response receive(boolean logEnable) {
	    return receive(logEnable, -1, -1);
	}

	/**
	 * Decodes only the bytes from one read call and returns null on end of stream, a read error,
	 * an empty frame or a frame shorter than four bytes.
	 */
	private Response receive(boolean logEnable, int expectedCommand,
		int expectedDataSize) {
	    Response response = null;

	    try {
		// Read up to BUFFER_SIZE bytes in a single call.
		byte[] inputBuffer = new byte[BUFFER_SIZE];
		// Blocks until at least one byte arrives, and returns at most BUFFER_SIZE bytes.
		int size = mInput.read(inputBuffer);
		if (size < 0) {
		    Log.e(TAG, "RFCOMM socket reached end of stream");
		    return response;
		}

		if (mLogger != null && logEnable) {
		    String string = "=> ";

		    for (int i = 0; i < size; i++) {
			string += String.format("%02X ", inputBuffer[i]);
			if (i > LOG_MAX_BYTES) {
			    string += "..";
			    break;
			}
		    }
		    string += "\n";
		    mLogger.onLogMessage(string);
		}

		// Unescaping never makes the data longer, so size bytes are enough.
		ByteBuffer buffer = ByteBuffer.allocate(size);
		boolean escape = false;
		boolean done = false;

		for (int i = 0; i < size; i++) {
		    byte b = inputBuffer[i];
		    switch (b) {
		    case CHAR_END:
			done = true;
			break;
		    case CHAR_START:
			// A START drops whatever was collected before it, so only the last frame started in
			// the read is kept.
			buffer.clear();
			break;
		    case CHAR_ESCAPE:
			escape = true;
			break;
		    default:
			if (escape) {
			    // Undoes the sender's escape: a received F2 03 yields 0xF1.
			    b ^= CHAR_ESCAPE;
			    escape = false;
			}
			buffer.put(b);
			break;
		    }

		    if (done)
			break;
		}

		int commandOutputSize = buffer.position();
		int headerSize = 2;
		int checksumSize = 2;

		// Zero decoded bytes gives a null response without a log; one to three bytes is logged as
		// too short.
		if (commandOutputSize != 0
			&& commandOutputSize < headerSize + checksumSize) {
		    Log.e(TAG, "Received frame too short: " + commandOutputSize
			    + " bytes");
		} else if (commandOutputSize != 0) {
		    // Example: decoded bytes 0C 00 00 00 0C give command 12, errorCode 0, a one-byte
		    // payload, and two trailing checksum bytes that are skipped.
		    int payloadSize = commandOutputSize - headerSize
			    - checksumSize;
		    byte[] bufferCpy = buffer.array();
		    byte[] payload = new byte[payloadSize];
		    System.arraycopy(bufferCpy, 2, payload, 0, payload.length);

		    response = new Response();
		    // Widening the byte to int sign-extends, so 0xF0 is read as -16 here.
		    response.command = bufferCpy[0];
		    response.errorCode = bufferCpy[1];
		    response.data = payload;

		    if (mLogger != null) {
			// These checks run only with a logger set, and the default -1 arguments disable both.
			if (expectedDataSize != -1
				&& response.data.length != expectedDataSize) {
			    mLogger.onLogMessage(String.format(
				    "  ERROR: Expecting %d bytes in the response, but received %d\n",
				    expectedDataSize, response.data.length));
			}

			if (expectedCommand != -1
				&& response.command != expectedCommand) {
			    mLogger.onLogMessage(String.format(
				    "  ERROR: Expecting command 0x%02X echoed in the response, but received 0x%02X\n",
				    expectedCommand, response.command));
			    return response;
			}
		    }
		}
	    } catch (IOException e) {
		Log.e(TAG, "Unable to read data from RFCOMM socket");
	    }
	    return response;
	}

	/**
	 * Decoded reply: the echoed command byte, the status byte after it, and the payload between
	 * the header and the checksum.
	 */
	private class Response {
	    public int command;
	    public int errorCode;
	    public byte[] data;
	}
    }

    /**
     * Connection-state, service-discovery and characteristic-write callbacks wake the waiting
     * thread with their status; the other callbacks only log.
     */
    private class GattCallback extends BluetoothGattCallback {
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
		int newState) {
	    if (DBG)
		Log.d(TAG, "onConnectionStateChange received: " + status);
	    // Any state change, including a disconnect, wakes the waiter, and only its status is
	    // checked against GATT_SUCCESS.
	    notifyOnCallBack(status);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	    if (DBG)
		Log.d(TAG, "onServicesDiscovered received: " + status);
	    notifyOnCallBack(status);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
		BluetoothGattCharacteristic characteristic, int status) {
	    if (DBG)
		Log.d(TAG, "onCharacteristicRead received: " + status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
		BluetoothGattCharacteristic characteristic, int status) {
	    if (DBG)
		Log.d(TAG, "onCharacteristicWrite received: " + status
			+ " charateristic: " + characteristic.getUuid());
	    notifyOnCallBack(status);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
		BluetoothGattCharacteristic characteristic) {
	    if (DBG)
		Log.d(TAG, "onCharacteristicChanged received: "
			+ ((characteristic == null) ? "null"
				: characteristic.getUuid()));
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt,
		BluetoothGattDescriptor descriptor, int status) {
	    if (DBG)
		Log.d(TAG, "onDescriptorRead received: " + status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
		BluetoothGattDescriptor descriptor, int status) {
	    if (DBG)
		Log.d(TAG, "onDescriptorWrite received: " + status);
	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
	    if (DBG)
		Log.d(TAG, "onReliableWriteCompleted received: " + status);
	}
    }

    /**
     * Takes the same monitor the requester holds, so the status is stored before the waiting
     * thread resumes.
     */
    private void notifyOnCallBack(int status) {
	synchronized (mGattCallback) {
	    mGattStatus = status;
	    mGattCallback.notifyAll();
	}
    }

    /**
     * Must be called while holding the mGattCallback monitor, or wait throws
     * IllegalMonitorStateException. An interrupt ends the wait early with the status still -1.
     */
    private void waitOnCallBack() {
	try {
	    mGattStatus = -1;
	    mGattCallback.wait(WAIT_TIME);
	} catch (InterruptedException e) {

	}
    }
}
