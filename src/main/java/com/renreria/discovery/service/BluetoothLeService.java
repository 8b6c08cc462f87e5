/*
 * Runs an Android bound service that holds one BLE GATT connection to a Discovery device and sends
 * device commands through it one at a time. Public request methods put read or write commands on
 * two queues guarded by queueLock. processNextReadCommand and processNextWriteCommand send the
 * head command's next part by posting GATT work to the main-thread handler. The GATT callbacks
 * pass each result or notification to the head command, broadcast its response intent and then
 * move the queue on. Reads always go before writes, and writes also wait while a descriptor write
 * is pending. Connection progress is kept in gattConnectionState and announced as broadcast
 * actions; connect, disconnect and close are also carried out as posts to the main thread.
 */
package com.renreria.discovery.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.renreria.discovery.domain.BluetoothLeServiceContext;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This is a BLE client service that is responsible for connecting to a Discovery device.
 *
 * It includes the bluetooth connection logic and Data Transfer for commands, real time and recording mode.
 *
 */
public class BluetoothLeService extends Service {

    /**
     * Set by initialize only after an adapter has been obtained, then handed to the recording-mode
     * commands that fetch files; it is null if initialize has not succeeded.
     */
    private File rawDataFolder;

    /**
     * Returned from onBind, so a client in the same process gets this service instance directly
     * and calls its public methods.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private static final String TAG = BluetoothLeService.class.getSimpleName();
    private final boolean DEBUG = false;

    // Define Gatt Connection States
    private static final int STATE_GATT_DISCONNECTED = 0;
    private static final int STATE_GATT_CONNECTION_REQUESTED = 1;
    private static final int STATE_GATT_CONNECTING = 2;
    private static final int STATE_GATT_CONNECTED = 3;
    private static final int STATE_GATT_DISCONNECT_REQUESTED = 4;
    private static final int STATE_GATT_DISCONNECTING = 5;

    /**
     * Moves from DISCONNECTED to CONNECTION_REQUESTED in connect, then to CONNECTING or CONNECTED
     * from the GATT callback; disconnect and close set DISCONNECT_REQUESTED, and doClose or the
     * disconnect callback return it to DISCONNECTED.
     */
    private int gattConnectionState = STATE_GATT_DISCONNECTED;

    /**
     * Holds the characteristics that processGattServices finds; deInit replaces it with an empty
     * instance, so characteristics from an earlier connection are not reused.
     */
    private BluetoothLeServiceContext serviceContext = new BluetoothLeServiceContext();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    /**
     * The head is the command in progress and stays at the head until it reports completion;
     * clearFinishedCommands then removes it, and every compound check on the queue is made under
     * queueLock.
     */
    private final ConcurrentLinkedQueue<DiscoveryWriteCommand> writeCommandQueue = new ConcurrentLinkedQueue<DiscoveryWriteCommand>();
    /**
     * While this queue holds anything, processNextWriteCommand sends nothing, so queued reads
     * always finish before writes resume.
     */
    private final ConcurrentLinkedQueue<DiscoveryReadCommand> readCommandQueue = new ConcurrentLinkedQueue<DiscoveryReadCommand>();
    /**
     * A single long-lived instance that parses battery-state notifications arriving when no write
     * command is active, or when the active one does not finish on them.
     */
    private final BatteryStateCommand batteryStateCommand = new BatteryStateCommand();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        // Monitor BLE connection status
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED: {
                    // A disconnect that arrives while still in CONNECTION_REQUESTED means the link
                    // never reached CONNECTING or CONNECTED, so it is reported as a failed
                    // connection rather than a disconnect.
                    if (gattConnectionState == STATE_GATT_CONNECTION_REQUESTED) {
                        broadcastUpdate("com.renreria.bluetooth.le.ACTION_GATT_CONNECTION_FAILED");
                    }
                    else {
                        broadcastUpdate("com.renreria.bluetooth.le.ACTION_GATT_DISCONNECTED");
                    }
                    setGattConnectionState(STATE_GATT_DISCONNECTED);
                    // doClose is posted to the main thread now, so the delayed close is cancelled.
                    // Otherwise it could later reset the queues and the gatt of a newer connection.
                    mainThreadHandler.removeCallbacks(closeActionRunnable);
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A newer connection's gatt is left alone; doConnect closed this one.
                            if (mBluetoothGatt == gatt) {
                                doClose();
                            }
                        }
                    });
                    break;
                }
                case BluetoothProfile.STATE_CONNECTING: {
                    setGattConnectionState(STATE_GATT_CONNECTING); // Next state
                    break;
                }
                case BluetoothProfile.STATE_CONNECTED: {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        setGattConnectionState(STATE_GATT_CONNECTED);
                        broadcastUpdate("com.renreria.bluetooth.le.ACTION_GATT_CONNECTED");
                        // Discovery continues in onServicesDiscovered, then processGattServices,
                        // then the command-notify descriptor write, whose callback broadcasts
                        // ACTION_GATT_READY; so READY always comes after CONNECTED.
                        gatt.discoverServices();
                        break;
                    }
                    // A connected report with a failing status is torn down at once on this
                    // callback thread: the delayed close is cancelled, doClose clears the queues,
                    // the gatt and the context and sets DISCONNECTED without a broadcast, and only
                    // then is the failure broadcast.
                    mainThreadHandler.removeCallbacks(closeActionRunnable);
                    doClose();
                    broadcastUpdate("com.renreria.bluetooth.le.ACTION_GATT_CONNECTION_FAILED");
                    break;
                }
                case BluetoothProfile.STATE_DISCONNECTING: {
                    setGattConnectionState(STATE_GATT_DISCONNECTING); // Next state
                    break;
                }
            }
        }

        // Appends each label whose whole mask is set in status, so one status can collect several
        // labels; when none match, the decimal status is returned, for example 0 gives "0".
        private String dumpStatus(int status) {
            String result = "";
            if ((status & 0x02) == 0x02) {
                result += " GATT_READ_NOT_PERMITTED";
            }
            if ((status & 0x03) == 0x03) {
                result += " GATT_WRITE_NOT_PERMITTED";
            }
            if ((status & 0x05) == 0x05) {
                result += " GATT_INSUFFICIENT_AUTHENTICATION";
            }
            if ((status & 0x06) == 0x06) {
                result += " GATT_REQUEST_NOT_SUPPORTED";
            }
            if ((status & 0x0F) == 0x0F) {
                result += " GATT_INSUFFICIENT_ENCRYPTION";
            }
            if ((status & 0x07) == 0x07) {
                result += " GATT_INVALID_OFFSET";
            }
            if ((status & 0x0D) == 0x0D) {
                result += " GATT_INVALID_ATTRIBUTE_LENGTH";
            }
            if ((status & 0x8F) == 0x8F) {
                result += " GATT_CONNECTION_CONGESTED";
            }
            if ((status & 0x101) == 0x101) {
                result += " GATT_FAILURE";
            }
            if (result.length() <= 0) {
                result = Integer.toString(status);
            }
            return result;
        }

        @Override
        // Monitor BLE services availability
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery fills the service context; on failure neither READY nor
            // SETUP_FAILED is broadcast from here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                processGattServices();
            }
        }

        @Override
        // Notify the system that some data is available from periphery
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            characteristic.getValue();
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The value is given to the head read command, since reads are issued one at a
                // time from the queue head; its intent is broadcast once it expects nothing more,
                // and processNextReadCommand then drops completed reads and either issues the next
                // read or, with none left, restarts writes.
                synchronized (queueLock) {
                    DiscoveryReadCommand readCommand = readCommandQueue.peek();
                    boolean success = readCommand.onCharacteristicRead(characteristic);
                    if (success && !readCommand.isWaitingForResponse()) {
                        Intent intent = readCommand.getResponseNotification();
                        if (intent != null)
                            sendBroadcast(intent);
                    }
                    processNextReadCommand();
                }
            } else {
                // A failed read drops its command, so the reads and writes queued behind it go on.
                synchronized (queueLock) {
                    readCommandQueue.poll();
                    processNextReadCommand();
                }
            }
        }

        @Override
        // Commands are first written to a Command Write Characteristic and then the device launches them.
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            byte[] value = characteristic.getValue();

            // Only writes to the command-write characteristic move the queue. On success the head
            // command records the written bytes; if it is not waiting for a reply, the next part
            // or command is sent at once, otherwise the queue waits for a notification in
            // onCharacteristicChanged.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.equals(serviceContext.getCommandWriteCharacteristic())) {
                synchronized (queueLock) {
                    DiscoveryWriteCommand writeCommand = writeCommandQueue.peek();
                    writeCommand.onCommandWritten(value);
                    if (!writeCommand.isWaitingForResponse()) {
                        processNextWriteCommand();
                    }
                }
            } else if (characteristic.equals(serviceContext.getCommandWriteCharacteristic())) {
                // The write failed, so the head command is marked unsent and the same part is sent again.
                synchronized (queueLock) {
                    DiscoveryWriteCommand writeCommand = writeCommandQueue.peek();
                    if (writeCommand != null) {
                        writeCommand.setSent(false);
                    }
                }
                // Called after the lock is released; processNextWriteCommand takes queueLock
                // itself.
                processNextWriteCommand();
            }
        }

        @Override
        // Monitors received push messages periphery initiated actions
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();

            synchronized (queueLock) {
                // With no write command active, every notification is treated as a possible
                // battery-state push.
                DiscoveryWriteCommand command = writeCommandQueue.peek();

                if (command == null) {
                    checkBatteryLevelNotification(characteristic);
                } else {
                    // The active command parses notifications from any characteristic, including
                    // recording-mode data, but only a notification on the command-notify
                    // characteristic can finish it and advance the queue.
                    boolean success = command.parseResponse(value, characteristic.getUuid());
                    if (DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY.equals(characteristic.getUuid())) {
                        if (success && !command.isWaitingForResponse()) {
                            Intent intent = command.getResponseNotification();
                            if (intent != null)
                                sendBroadcast(intent);
                            processNextWriteCommand();
                        } else {
                            // When this notification does not finish the command, it is also
                            // offered to the battery parser, so a battery push that arrives
                            // mid-command can still be broadcast.
                            checkBatteryLevelNotification(characteristic);
                        }
                    }
                }
            }
        }

        // Broadcasts the shared battery command's intent only when parsing succeeds and an intent
        // is returned.
        private void checkBatteryLevelNotification(BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            boolean success = batteryStateCommand.parseResponse(data, characteristic.getUuid());

            if (success) {
                Intent intent = batteryStateCommand.getResponseNotification();
                if (intent != null)
                    sendBroadcast(intent);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            // The flag is cleared before the status is checked, so the write queue is unblocked
            // whatever the outcome; on a failed status no queue step is taken here, and the next
            // queued command or callback restarts it.
            pendingDescriptorWrite = false;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID characterUUID = descriptor.getCharacteristic().getUuid();
                if (characterUUID.equals(DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY)) {
                    // The descriptor value that was written tells the two cases apart: enabling
                    // the command notifications means the device is ready, while having written
                    // the disable value means setup failed.
                    if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        // Device is ready to accept commands
                        broadcastUpdate("com.renreria.bluetooth.le.ACTION_GATT_READY");
                    }
                    else {
                        // ERROR - Discovery notifications are not ready
                        broadcastUpdate("com.renreria.bluetooth.le.ACTION_GATT_SETUP_FAILED");
                    }
                    // Commands queued while this descriptor write was pending are started now.
                    processNextWriteCommand();
                } else if (characterUUID.equals(DiscoveryInfo.CHARACTERISTIC_RECORDING_MODE_NOTIFY)) {
                    // Enabling recording-mode notifications only resumes the queue, which starts
                    // the switch-on command that requestRecordingMode left waiting; disabling them
                    // first lets the queued commands react, which may complete and drop them, and
                    // then resumes.
                    if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)){
                        processNextWriteCommand();
                    } else {
                        updateOnCharacteristicDisabled(characterUUID);
                        processNextWriteCommand();
                    }
                }
            }
        }
    };

    /**
     * Informs the queued write commands that notifications of the given characteristic were disabled.
     * @param characterUUID characteristic which notification is disabled
     */
    private void updateOnCharacteristicDisabled(UUID characterUUID) {
        // Every queued command is told, not only the head; afterwards only the completed commands
        // at the front are removed, and a completed command behind an unfinished head stays until
        // it reaches the front.
        synchronized (queueLock) {
            if (writeCommandQueue.size() > 0) {
                for (DiscoveryWriteCommand command : writeCommandQueue) {
                    command.onNotificationDisabled(characterUUID);
                }

                clearFinishedWriteCommands();
            }
        }
    }

    /**
     * Formats bytes as bracketed, comma-separated, two-digit uppercase hex; for example {0x0A,
     * (byte) 0xFF} gives "[0A, FF]", null gives "null" and an empty array gives "[]"; the capacity
     * of six characters per byte is only a size hint.
     */
    private String dumpValue(byte[] value) {
        String result;
        if (value == null) {
            result = "null";
        } else if (value.length == 0) {
            result = "[]";
        } else {
            StringBuilder builder = new StringBuilder(value.length * 6);
            builder.append('[');
            builder.append(String.format("%02X", value[0]));
            for (int i = 1; i < value.length; ++i) {
                builder.append(", ");
                builder.append(String.format("%02X", value[i]));
            }
            builder.append(']');
            result = builder.toString();
        }
        return result;
    }

    /**
     * Guards both queues; the monitor is reentrant, so nested calls such as processNextReadCommand
     * to processNextWriteCommand to clearFinishedWriteCommands take it again without blocking.
     */
    private final Object queueLock = new Object();

    // Send the next BLE packet from the write command queue
    void processNextWriteCommand() {
        synchronized (queueLock) {
            clearFinishedWriteCommands();

            // At most one part is sent per call, and only when no descriptor write is pending, no
            // read is queued and the head is unfinished, not awaiting a reply and has a part left;
            // for a two-part command, the first call sends part one and the successful write
            // callback triggers the call that sends part two.
            if (!pendingDescriptorWrite && readCommandQueue.size() == 0) {
                if (writeCommandQueue.size() > 0) {
                    DiscoveryWriteCommand command = writeCommandQueue.peek();
                    if (!command.isCompleted() && !command.isWaitingForResponse() && command.hasNextCommandPart()) {
                        // The command is marked sent before the write is posted, because the write
                        // itself runs later on the main thread; a failed write resets the mark so
                        // the same part can be resent.
                        command.setSent(true);
                        byte[] data = command.getNextCommandPart();
                        sendWriteCommand(data);
                    }
                }
            }
        }
    }

    // Send the next BLE request from the read command queue
    void processNextReadCommand() {
        synchronized (queueLock) {
            clearFinishedReadCommands();

            // An unfinished head with no part left sends nothing, and the reads stay blocked until
            // that head reports completion.
            if (readCommandQueue.size() > 0) {
                DiscoveryReadCommand command = readCommandQueue.peek();
                if (!command.isCompleted() && command.hasNextCommandPart()) {
                    // The command's next part is the UUID of the characteristic to read within the
                    // command's service, and the read runs 100 ms later on the main thread.
                    sendReadCommand(command.getServiceUUID(), command.getNextCommandPart());
                }
            }
            // No read commands left, continue with the write commands
            else {
                processNextWriteCommand();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void clearFinishedWriteCommands() {
        synchronized (queueLock) {
            clearFinishedCommands(writeCommandQueue);
        }
    }

    private void clearFinishedReadCommands() {
        synchronized (queueLock) {
            clearFinishedCommands(readCommandQueue);
        }
    }

    /**
     * Removes only the leading run of completed commands and stops at the first unfinished one;
     * for example [done, done, pending, done] becomes [pending, done].
     */
    private void clearFinishedCommands(Queue<? extends DiscoveryCommand> commandQueue) {
        while (commandQueue.size() > 0) {
            if (commandQueue.peek().isCompleted()) {
                commandQueue.poll();
            } else {
                break;
            }
        }
    }

    // Reset BLE commands state
    private void resetState() {
        // Queued commands are dropped without being told; doConnect calls this before replacing
        // the gatt, so commands meant for an old connection are not sent over a new one.
        synchronized (queueLock) {
            writeCommandQueue.clear();
            readCommandQueue.clear();
        }
        mBluetoothDeviceAddress = null;
    }

    /**
     * The intent carries no extras, so receivers can tell updates apart only by the action string.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that
        // BluetoothGatt.close() is called
        close();
        return (super.onUnbind(intent));
    }

    /**
     * Returns false when the platform lacks BLE, no BluetoothManager is available or it has no
     * adapter; the manager is cached across calls while the adapter is fetched again each time,
     * and connect does nothing useful until this has succeeded.
     */
    public boolean initialize(File rawDataFolder) {
        boolean success = true;

        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            success = false;
        }
        else {
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    return false;
                }
            }

            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                success = false;
            }
            else {
                this.rawDataFolder = rawDataFolder;
            }
        }

        return success;
    }

    /**
     * Stores the state and broadcasts it for the requested, connecting and disconnecting states;
     * CONNECTED and DISCONNECTED send nothing here, since the connection callback broadcasts
     * CONNECTED, DISCONNECTED or CONNECTION_FAILED itself.
     */
    private void setGattConnectionState(int newState) {
        gattConnectionState = newState;

        String action = null;
        switch (newState) {
            case STATE_GATT_DISCONNECTED:
                break;
            case STATE_GATT_CONNECTION_REQUESTED:
                action = "com.renreria.bluetooth.le.ACTION_GATT_CONNECTION_REQUESTED";
                break;
            case STATE_GATT_DISCONNECT_REQUESTED:
                action = "com.renreria.bluetooth.le.ACTION_GATT_DISCONNECT_REQUESTED";
                break;
            case STATE_GATT_DISCONNECTING:
                action = "com.renreria.bluetooth.le.ACTION_GATT_DISCONNECTING";
                break;
            case STATE_GATT_CONNECTING:
                action = "com.renreria.bluetooth.le.ACTION_GATT_CONNECTING";
                break;
            case STATE_GATT_CONNECTED:
                break;
        }

        if (action != null)
            broadcastUpdate(action);
    }

    /**
     * Connect, disconnect, close, reads, writes and descriptor writes are all posted here, so they
     * run one after another on the main looper.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept so that disconnect and close can cancel a connect that has been posted but has not yet
     * run.
     */
    private Runnable connectionActionRunnable = null;
    /**
     * Kept so that a new connect or a disconnect callback can cancel the delayed close before it
     * acts on a newer connection.
     */
    private Runnable closeActionRunnable = null;

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address    The device address of the destination device.
     * @param autoconnect Whether to directly connect to the remote device (false) or to
     *                   automatically connect as soon as the remote device becomes available (true).
     */
    public void connect(final String address, final boolean autoconnect) {
        connect(address, autoconnect, 0);
    }

    private void connect(final String address, final boolean autoconnect, long delay) {
        // Requests are accepted only from DISCONNECTED or DISCONNECT_REQUESTED; in any other state
        // the call is ignored without a broadcast.
        if (gattConnectionState == STATE_GATT_DISCONNECTED || gattConnectionState == STATE_GATT_DISCONNECT_REQUESTED) {
            // doConnect closes any existing gatt itself, so a pending fallback close is cancelled.
            mainThreadHandler.removeCallbacks(closeActionRunnable);
            setGattConnectionState(STATE_GATT_CONNECTION_REQUESTED);
            connectionActionRunnable = new Runnable() {
                @Override
                public void run() {
                    // A failed doConnect is reported as REQUEST_FAILED, separate from
                    // CONNECTION_FAILED, which comes from the GATT callback after a real attempt.
                    boolean success = doConnect(address, autoconnect);
                    if (!success) {
                        broadcastUpdate("com.renreria.bluetooth.le.ACTION_GATT_CONNECTION_REQUEST_FAILED");
                    }
                }
            };
            mainThreadHandler.postDelayed(connectionActionRunnable, delay);
        }
    }

    /**
     * Returns false when initialize has not set an adapter, the address is null or connectGatt
     * returns null; on success the GATT cache is refreshed so services from an earlier session are
     * not reused, and the address is stored.
     */
    private boolean doConnect(String address, boolean autoConnect) {
        boolean status = false;

        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
        } else {
            if (mBluetoothGatt != null) {
                // The queues are cleared before the old gatt is shut down, and any exception from
                // disconnect or close is printed so the new connection still goes ahead.
                resetState();
                try {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            mBluetoothGatt = device.connectGatt(this, autoConnect, mGattCallback);

            if (mBluetoothGatt != null) {
                refreshDeviceCache();
                mBluetoothDeviceAddress = address;
                status = true;
            }
        }
        return status;
    }

    /**
     * Disconnects an existing connection or, if a pending connect is in progress,
     * it cancels it.
     */
    public void disconnect() {
        // Does nothing when already DISCONNECTED; otherwise a connect that has not yet run is
        // cancelled, DISCONNECT_REQUESTED is broadcast and the actual disconnect is posted.
        if (gattConnectionState != STATE_GATT_DISCONNECTED) {
            mainThreadHandler.removeCallbacks(connectionActionRunnable);

            setGattConnectionState(STATE_GATT_DISCONNECT_REQUESTED);
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    doDisconnect();
                }
            });
        }
    }

    /**
     * With a gatt, only asks for a disconnect and drops the characteristics; DISCONNECTED and the
     * close then come from onConnectionStateChange. Without a gatt, for example when the connect
     * was cancelled before it ran, the state goes straight to DISCONNECTED without a broadcast.
     */
    private void doDisconnect() {
        if ((mBluetoothAdapter != null) && (mBluetoothGatt != null)) {
            mBluetoothGatt.disconnect();
            deInit();
        }
        else {
            setGattConnectionState(STATE_GATT_DISCONNECTED);
        }

    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // Does the same as disconnect and also schedules doClose as a fallback; the disconnect
        // callback cancels it and posts its own close, so the gatt is closed even if that callback
        // is late or missing.
        if (gattConnectionState != STATE_GATT_DISCONNECTED) {
            mainThreadHandler.removeCallbacks(connectionActionRunnable);
            setGattConnectionState(STATE_GATT_DISCONNECT_REQUESTED);
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    doDisconnect();
                }
            });

            mainThreadHandler.removeCallbacks(closeActionRunnable);
            closeActionRunnable = new Runnable() {
                @Override
                public void run() {
                    doClose();
                }
            };
            // With a 200 ms delay the posted doDisconnect runs first, so the gatt gets its
            // disconnect request before it is closed.
            mainThreadHandler.postDelayed(closeActionRunnable, 200);
        }
    }

    /**
     * Clears the queues, closes and forgets the gatt, empties the context and sets DISCONNECTED
     * directly without a broadcast; a second call finds mBluetoothGatt null and only resets the
     * queues and context again.
     */
    private void doClose() {

        resetState();

        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            mBluetoothGatt = null;
        }

        deInit();
        gattConnectionState = STATE_GATT_DISCONNECTED;
    }

    /**
     * Should be called at disconnection to init
     */
    private void deInit() {
        // After this, onCharacteristicWrite no longer matches the old command-write characteristic
        // until processGattServices fills the new context.
        serviceContext = new BluetoothLeServiceContext();
    }

    private void readCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        readCharacteristic(serviceUUID, characteristicUUID, false);
    }

    /**
     * The read runs 100 ms later on the main thread, after work already posted there.
     */
    private void readCharacteristic(final UUID serviceUUID, final UUID characteristicUUID, final boolean refreshNeeded) {
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doReadCharacteristic(serviceUUID, characteristicUUID, refreshNeeded);
            }
        }, 100);
    }

    /**
     * Does nothing unless connected. A missing service starts a new discovery and leaves the head
     * read queued; a missing characteristic or a read that is not started calls
     * processNextReadCommand at once, because no onCharacteristicRead will come for it.
     */
    private void doReadCharacteristic(UUID serviceUUID, UUID characteristicUUID, boolean refreshNeeded) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || gattConnectionState != STATE_GATT_CONNECTED) {
            return;
        }

        if (refreshNeeded)
            refreshDeviceCache();

        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) {
            mBluetoothGatt.discoverServices();
        }
        else {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            if (characteristic == null || !mBluetoothGatt.readCharacteristic(characteristic)) {
                processNextReadCommand();
            }
        }
    }

    // Clears the GATT cache through the hidden BluetoothGatt.refresh() method
    private void refreshDeviceCache(){
        try {
            BluetoothGatt localBluetoothGatt = mBluetoothGatt;
            // getMethod throws instead of returning null when refresh does not exist; that and any
            // failure of the call, including a null gatt, end in the logged catch below.
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.invoke(localBluetoothGatt);
            }
        }
        catch (Exception localException) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
    }

    /**
     * Posted without a delay, unlike reads, which wait 100 ms.
     */
    void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                doWriteCharacteristic(characteristic, value);
            }
        });
    }

    void doWriteCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || gattConnectionState != STATE_GATT_CONNECTED) {
            return;
        }

        // The characteristic is looked up again through the current gatt by its service and
        // characteristic UUIDs, so the value is set on the live gatt's object.
        BluetoothGattService gattService = mBluetoothGatt.getService(characteristic.getService().getUuid());

        if (gattService == null) {
            // A missing service starts rediscovery and drops this write; the head command stays
            // marked as sent.
            mBluetoothGatt.discoverServices();
            return;
        }

        BluetoothGattCharacteristic discoveryCharacteristic = gattService.getCharacteristic(characteristic.getUuid());

        discoveryCharacteristic.setValue(value);

        boolean status = mBluetoothGatt.writeCharacteristic(discoveryCharacteristic);

        // A write that is not started is undone on the head command and retried after 100 ms
        // through the normal queue step, which sends the same part again.
        if (status != true) {
            synchronized (queueLock) {
                DiscoveryWriteCommand command = writeCommandQueue.peek();
                command.setSent(false);
            }

            // Retry the write shortly
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    processNextWriteCommand();
                }
            }, 100);
        }
    }

    /**
     * The flag is set at once on the caller's thread, so any processNextWriteCommand that runs
     * before the posted descriptor write holds commands back.
     */
    void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
        pendingDescriptorWrite = true;
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                doSetCharacteristicNotification(characteristic, enabled);
            }
        });
    }

    /**
     * Set on the caller's thread, cleared on the GATT callback thread and read under queueLock in
     * processNextWriteCommand; volatile makes each change visible across those threads.
     */
    private volatile boolean pendingDescriptorWrite = false;

    /**
     * Notifications are enabled locally and then the descriptor is written for whichever
     * characteristic is given; when writeDescriptor does not start, the flag is cleared here
     * because no onDescriptorWrite will arrive to clear it.
     */
    void doSetCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || gattConnectionState != STATE_GATT_CONNECTED) {
            return;
        }

        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DiscoveryInfo.DESCRIPTOR_COMMAND_NOTIFY);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            if (!mBluetoothGatt.writeDescriptor(descriptor)){
                pendingDescriptorWrite = false;
            }
        }
    }

    /**
     * Collects characteristics from the real-time, recording-mode and command services into the
     * cleaned context, leaving a service's entries unset when it is missing; only a context that
     * passes isValid gets command notifications enabled, and without that no READY is broadcast.
     */
    private void processGattServices() {
        serviceContext.clean();

        BluetoothGattService gattRealTimeDataTransferService = mBluetoothGatt.getService(DiscoveryInfo.SERVICE_REAL_TIME_DATA_TRANSFER);
        if (gattRealTimeDataTransferService != null) {
            BluetoothGattCharacteristic characteristic = gattRealTimeDataTransferService.getCharacteristic(DiscoveryInfo.CHARACTERISTIC_REAL_TIME_DATA_TRANSFER);
            serviceContext.setRealTimeTransferCharacteristic(characteristic);
        }

        BluetoothGattService gattDataTransferService = mBluetoothGatt.getService(DiscoveryInfo.RECORDING_MODE_DATA_TRANSFER);
        if (gattDataTransferService != null) {
            BluetoothGattCharacteristic characteristicNotify = gattDataTransferService.getCharacteristic(DiscoveryInfo.CHARACTERISTIC_RECORDING_MODE_NOTIFY);
            serviceContext.setRecordingModeNotifyCharacteristic(characteristicNotify);
            BluetoothGattCharacteristic characteristicWrite = gattDataTransferService.getCharacteristic(DiscoveryInfo.CHARACTERISTIC_RECORDING_MODE_WRITE);
            serviceContext.setRecordingModeWriteCharacteristic(characteristicWrite);
        }

        BluetoothGattService commandService = mBluetoothGatt.getService(DiscoveryInfo.SERVICE_COMMAND);
        if (commandService != null) {
            serviceContext.setCommandWriteCharacteristic(commandService.getCharacteristic(DiscoveryInfo.CHARACTERISTIC_COMMAND_WRITE));
            serviceContext.setCommandNotifyCharacteristic(commandService.getCharacteristic(DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY));
        }

        // Enable notifications for commands
        if (serviceContext.isValid()) {
            setCharacteristicNotification(serviceContext.getCommandNotifyCharacteristic(), true);
        }
    }

    private void sendWriteCommand(byte[] data) {
        // Every command part goes to the command-write characteristic; replies arrive as
        // notifications on the command-notify characteristic.
        writeCharacteristic(serviceContext.getCommandWriteCharacteristic(), data);
    }

    private void sendReadCommand(UUID serviceUUID, UUID characteristicUUID) {
        readCharacteristic(serviceUUID, characteristicUUID);
    }

    /**
     * Reads the statically defined device information from Bluetooth GATT
     */
    public void readDeviceInfo() {
        // Read commands start immediately when no other read is ahead of them.
        queueCommand(new DeviceInfoReadCommand());
    }

    /**
     * Reads the battery level from Bluetooth GATT
     */
    public void readBatteryStatus() {
        queueCommand(new BatteryLevelReadCommand());
    }

    /**
     * Request the battery state from the device
     */
    public void requestBatteryLevel() {
        // Write requests pass async as true, so the command is sent at once if the queue is idle
        // and no descriptor write is pending.
        queueCommand(new BatteryStateCommand(), true);
    }

    /**
     * Request the device info as string.
     */
    public void requestDeviceInfoString() {
        queueCommand(new GetDeviceInfoCommand(), true);
    }

    /**
     * Request the current device date and time.
     */
    public void requestDeviceTime() {
        queueCommand(new GetDeviceDateCommand(), true);
    }

    /**
     * Write the current date and time to the device
     *
     * @param date date to write
     */
    public void writeDeviceTime(Date date) {
        writeDeviceTime(date.getTime());
    }

    /**
     * Write the current date and time to the device
     *
     * @param timestampMsec time to write, in milliseconds since the epoch
     */
    public void writeDeviceTime(long timestampMsec)
    {
        queueCommand(new SetDeviceDateCommand(timestampMsec), true);
    }

    /**
     * With async false the command is only queued, and the next queue step, such as the one in
     * onDescriptorWrite, starts it.
     */
    private void queueCommand(DiscoveryWriteCommand command, boolean async) {
        synchronized (queueLock) {
            writeCommandQueue.add(command);
            if (async)
                processNextWriteCommand();
        }
    }

    private void queueCommand(DiscoveryReadCommand command) {
        synchronized (queueLock) {
            readCommandQueue.add(command);
            processNextReadCommand();
        }
    }

    /**
     * Get the device name from Discovery
     */
    public void requestDeviceName() {
        queueCommand(new GetDeviceNameCommand(), true);
    }

    /**
     * Set device name to peripheral
     */
    public void writeDeviceName(String deviceName) {
        queueCommand(new SetDeviceNameCommand(deviceName), true);
    }

    /**
     * Put Discovery device in RealTimeDataTransfer mode
     */
    public void requestRealTimeDataTransferMode() {
    }

    /**
     * Turn off RealTimeDataTransfer mode
     */
    public void requestRealTimeDataTransferModeStop() {
    }

    /**
     * Put Discovery device in RecordingModeDataTransfer mode
     */
    public void requestRecordingMode() {
        // The notification enable raises pendingDescriptorWrite before the switch-on command is
        // queued, so the command is sent only after onDescriptorWrite for the recording-notify
        // characteristic resumes the queue.
        setCharacteristicNotification(serviceContext.getRecordingModeNotifyCharacteristic(), true);
        queueCommand(new RecordingModeCommand(RecordingModeCommand.Type.SWITCH_RECORDING_MODE_ON), false);
    }

    /**
     * Stop RecordingModeDataTransfer mode
     */
    public void requestRecordingModeStop() {
        // Only disables notifications; the resulting onDescriptorWrite tells queued commands
        // through updateOnCharacteristicDisabled and then resumes the queue.
        setCharacteristicNotification(serviceContext.getRecordingModeNotifyCharacteristic(), false);
    }

    /**
     * Retrieve number of pages for RecordingModeDataTransfer mode
     */
    public void requestRecordingModeNumberOfPages() {
        queueCommand(new RecordingModeCommand(RecordingModeCommand.Type.GET_NUMBER_OF_FILES), true);
    }

    /**
     * Retrieve the oldest page from working device memory
     */
    public void requestOldestPage() {
        RecordingModeCommand cmd = new RecordingModeCommand(RecordingModeCommand.Type.GET_OLDEST_FILE);
        // The command receives the folder stored by initialize.
        cmd.setRawDataFolder(rawDataFolder);
        queueCommand(cmd, true);
    }

    /**
     * Check the application ID
     */
    public void requestCheckApplicationId(byte[] id) {
        queueCommand(new CheckApplicationIdCommand(id), true);
    }

    /**
     * Request for connection with Discovery Device
     */
    public void requestConnection(boolean withConnect) {
        // withConnect is passed to the command unchanged and queued like the other write requests.
        queueCommand(new RequestConnectionConfirmationCommand(withConnect), true);
    }

    /**
     * Retrieve all pages for RecordingModeDataTransfer mode
     */
    public void requestAllPages() {
        RecordingModeCommand cmd = new RecordingModeCommand(RecordingModeCommand.Type.GET_ALL_FILES);
        // Like requestOldestPage, the command receives the folder stored by initialize.
        cmd.setRawDataFolder(rawDataFolder);
        queueCommand(cmd, true);
    }
}
