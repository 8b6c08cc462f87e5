// Stand-in for the pen-pad device SDK's client (com.renreria.smartpad), which has no public artifact: only
// the members the app calls. It talks to the stand-in pad (StandInPad) instead of a Bluetooth link and
// answers in the order the app expects: connection, info and handshake callbacks on the main looper, page
// transfer callbacks on the Handler given to setSyncCallback.
package com.renreria.smartpad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renreria.smartpad.callbacks.ConnectionCallback;
import com.renreria.smartpad.callbacks.FirmwareUpdateCallback;
import com.renreria.smartpad.callbacks.GetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.HandshakeCallback;
import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.SmartPadEventsCallback;
import com.renreria.smartpad.callbacks.SmartPadRealTimeCallback;
import com.renreria.smartpad.callbacks.SmartPadSyncCallback;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.FwUpdateState;
import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class SmartPadClient {

    private static final int MAX_NAME_BYTES = 26;

    private final Context context;
    private StandInPad pad;
    private final DeviceType deviceType;
    private final String appId;
    private final Handler main = new Handler(Looper.getMainLooper());

    private ConnectionCallback connectionCallback;
    private HandshakeCallback handshakeCallback;
    private GetSmartPadInfoCallback getCallback;
    private SetSmartPadInfoCallback setCallback;
    private SmartPadSyncCallback syncCallback;
    private Handler syncHandler;
    private SmartPadRealTimeCallback realTimeCallback;
    private SmartPadEventsCallback eventsCallback;

    private volatile boolean connected;
    private boolean autoConnect;
    private long autoConnectDelay = 2000;
    private boolean stopped;
    private String address;
    private DeviceMode mode = DeviceMode.READY;

    public SmartPadClient(Context context, DeviceType deviceType, byte[] appId) {
        this.context = context;
        this.pad = new StandInPad(context);
        this.deviceType = deviceType;
        StringBuilder hex = new StringBuilder();
        for (byte b : appId) {
            hex.append(String.format("%02x", b));
        }
        this.appId = hex.toString();
    }

    /**
     * With auto-connect on, a failed attempt is tried again after the auto-connect delay until the pad answers,
     * and after a disconnect the link comes back after that delay (auto-connect stays on across a disconnect).
     */
    public void connect(String address) {
        this.address = address;
        main.post(() -> {
            if (connectionCallback == null || stopped || connected) {
                return;
            }
            connectionCallback.onConnecting();
            // The pad may have been switched on since: its memory is read again.
            pad = new StandInPad(context);
            if (!pad.isOn() || !StandInPad.ADDRESS.equals(address) || pad.getType() != deviceType) {
                connectionCallback.onConnectionFailed();
                if (autoConnect) {
                    main.postDelayed(() -> connect(address), autoConnectDelay);
                }
                return;
            }
            connected = true;
            mode = DeviceMode.READY;
            connectionCallback.onConnected();
        });
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            main.post(() -> {
                if (connectionCallback != null) {
                    connectionCallback.onDisconnected();
                }
            });
            if (autoConnect) {
                main.postDelayed(() -> connect(address), autoConnectDelay);
            }
        }
    }

    public void forceDisconnect(boolean force) {
        disconnect();
    }

    public void stop() {
        connected = false;
        stopped = true;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setAutoConnectDelay(long delayMs) {
        this.autoConnectDelay = delayMs;
    }

    public void setFirstConnection(boolean firstConnection) {
    }

    /** Pairing: the user confirms on the pad, which then keeps this app id. */
    public void authorize() {
        main.post(() -> {
            if (!connected || handshakeCallback == null) {
                return;
            }
            pad.setPairedAppId(appId);
            handshakeCallback.onUserConfirmationSuccess();
        });
    }

    /** Reconnect: the pad accepts only the app id it was paired with. */
    public void checkAuthorization() {
        main.post(() -> {
            if (!connected || handshakeCallback == null) {
                return;
            }
            if (appId.equals(pad.getPairedAppId())) {
                handshakeCallback.onAuthorizationSuccess();
            } else {
                handshakeCallback.onError(SmartPadError.ERROR_CENTRAL_IS_NOT_RECOGNIZED);
            }
        });
    }

    public void setDateTime(long time) {
        answerSet(cb -> {
            pad.setTime(time);
            cb.onDateTimeSet();
        });
    }

    public void getDateTime() {
        answerGet(cb -> cb.onDateTimeReceived(pad.getTime()));
    }

    public void getBatteryState() {
        answerGet(cb -> cb.onBatteryStatusReceived(pad.getBatteryLevel(), pad.isCharging()));
    }

    public void getFirmwareVersion(FirmwareType type) {
        answerGet(cb -> cb.onFirmwareVersionReceived(type, pad.getFirmwareVersion(type)));
    }

    public void getDeviceName() {
        answerGet(cb -> cb.onDeviceNameReceived(pad.getName()));
    }

    public void getNoteSize() {
        answerGet(cb -> cb.onNoteSizeReceived(StandInPad.NOTE_WIDTH, StandInPad.NOTE_HEIGHT));
    }

    public void setParam(SmartPadParameter parameter, int value) {
        answerSet(SetSmartPadInfoCallback::onParamSet);
    }

    public boolean setDeviceName(String name) throws UnsupportedEncodingException {
        if (!connected || name.trim().isEmpty() || name.getBytes("UTF-8").length > MAX_NAME_BYTES) {
            return false;
        }
        answerSet(cb -> {
            pad.setName(name);
            cb.onDeviceNameSet();
        });
        return true;
    }

    public boolean switchStateToReady() {
        return switchState(DeviceMode.READY);
    }

    public boolean switchStateToRealTime() {
        return switchState(DeviceMode.REALTIME);
    }

    public boolean switchStateToFileTransfer() {
        return switchState(DeviceMode.FILETRANSFER);
    }

    private boolean switchState(DeviceMode newMode) {
        if (!connected) {
            return false;
        }
        answerSet(cb -> {
            mode = newMode;
            cb.onModeSwitched(newMode);
            if (newMode == DeviceMode.REALTIME) {
                sendLivePages();
            }
        });
        return true;
    }

    /** Transfers the pad's stored pages, oldest first; each page leaves the pad once the app took it. */
    public void sync(boolean deleteTransferred) {
        final SmartPadSyncCallback cb = syncCallback;
        if (cb == null) {
            return;
        }
        Handler handler = syncHandler != null ? syncHandler : main;
        handler.post(() -> {
            if (!connected || mode != DeviceMode.FILETRANSFER) {
                cb.onError(SmartPadError.ERROR_INVALID_STATE);
                return;
            }
            List<File> pages = pad.getPages();
            if (pages.isEmpty()) {
                cb.onSyncInterrupted(SmartPadError.ERROR_NO_FILES_IN_MEMORY);
                return;
            }
            cb.onSyncStarted(pages.size());
            boolean layerPerFile = deviceType == DeviceType.VIPER || deviceType == DeviceType.COLUMBIA_CREATIVE;
            for (int i = 0; i < pages.size(); i++) {
                File page = pages.get(i);
                int remaining = pages.size() - i - 1;
                List<List<int[]>> strokes;
                try {
                    strokes = StandInPad.readPage(page);
                } catch (IOException | RuntimeException e) {
                    cb.onInvalidFileReceived(i, remaining);
                    continue;
                }
                long date = page.lastModified();
                for (int s = 0; s < strokes.size(); s++) {
                    cb.onPathDescriptor(date, PenType.GEL_PEN, new byte[0], layerPerFile && s == 0);
                    sendStroke(strokes.get(s), date, cb::onPathPoint);
                }
                if (!connected) {
                    cb.onSyncInterrupted(SmartPadError.ERROR_DEVICE_NOT_CONNECTED);
                    return;
                }
                if (!cb.onFileTransferred(i, remaining, (int) page.length(), date)) {
                    return;
                }
                if (deleteTransferred) {
                    pad.deletePage(page);
                    cb.onFileDeleted();
                }
            }
            cb.onSyncComplete();
        });
    }

    /** Live mode: the pages in the pad's "live" folder are written as if by the pen, one layer each. */
    private void sendLivePages() {
        final SmartPadRealTimeCallback cb = realTimeCallback;
        if (cb == null) {
            return;
        }
        List<File> pages = pad.getLivePages();
        for (int i = 0; i < pages.size(); i++) {
            File page = pages.get(i);
            try {
                if (i > 0) {
                    cb.onNewLayerCreated();
                }
                for (List<int[]> stroke : StandInPad.readPage(page)) {
                    long now = System.currentTimeMillis();
                    cb.onPathDescriptor(now, PenType.GEL_PEN, new byte[0]);
                    sendStroke(stroke, now, cb::onPathPoint);
                }
            } catch (IOException | RuntimeException e) {
                cb.onError(SmartPadError.ERROR_UNKNOWN);
            }
            pad.deletePage(page);
        }
        if (!pages.isEmpty() && eventsCallback != null) {
            eventsCallback.onButtonPressedEventReceived();
        }
    }

    private interface PointSink {
        void onPathPoint(int x, int y, int pressure, PathPointPhase phase, long timestampMs);
    }

    private static void sendStroke(List<int[]> points, long time, PointSink sink) {
        for (int p = 0; p < points.size(); p++) {
            int[] point = points.get(p);
            PathPointPhase phase = p == 0 ? PathPointPhase.BEGIN
                    : p == points.size() - 1 ? PathPointPhase.END : PathPointPhase.MOVE;
            sink.onPathPoint(point[0], point[1], point[2], phase, time + p * 5L);
            if (points.size() == 1) {
                sink.onPathPoint(point[0], point[1], point[2], PathPointPhase.END, time);
            }
        }
    }

    public void deleteAllFiles() {
        answerSet(cb -> {
            for (File page : pad.getPages()) {
                pad.deletePage(page);
            }
            cb.onAllFilesDeleted();
        });
    }

    public void updateFirmware(byte[] firmware, FirmwareUpdateCallback callback) {
        main.post(() -> {
            if (!connected) {
                callback.onError(SmartPadError.ERROR_DEVICE_NOT_CONNECTED);
                return;
            }
            callback.onProgress(FwUpdateState.UPLOADING_FIRMWARE, 100);
            callback.onUpdateCompleted();
        });
    }

    private interface Answer<T> {
        void to(T callback);
    }

    private void answerGet(Answer<GetSmartPadInfoCallback> answer) {
        main.post(() -> {
            GetSmartPadInfoCallback cb = getCallback;
            if (cb == null) {
                return;
            }
            if (connected) {
                answer.to(cb);
            } else {
                cb.onError(SmartPadError.ERROR_DEVICE_NOT_CONNECTED);
            }
        });
    }

    private void answerSet(Answer<SetSmartPadInfoCallback> answer) {
        main.post(() -> {
            SetSmartPadInfoCallback cb = setCallback;
            if (cb == null) {
                return;
            }
            if (connected) {
                answer.to(cb);
            } else {
                cb.onError(SmartPadError.ERROR_DEVICE_NOT_CONNECTED);
            }
        });
    }

    public void setConnectionCallback(ConnectionCallback callback) {
        connectionCallback = callback;
    }

    public void setHandshakeCallback(HandshakeCallback callback) {
        handshakeCallback = callback;
    }

    public void setGetDeviceInfoCallback(GetSmartPadInfoCallback callback) {
        getCallback = callback;
    }

    public void setSetDeviceInfoCallback(SetSmartPadInfoCallback callback) {
        setCallback = callback;
    }

    public void setSyncCallback(SmartPadSyncCallback callback, Handler handler) {
        syncCallback = callback;
        syncHandler = handler;
    }

    public void setSyncCallback(SmartPadSyncCallback callback) {
        setSyncCallback(callback, null);
    }

    public void setRealTimeCallback(SmartPadRealTimeCallback callback) {
        realTimeCallback = callback;
    }

    public void setSmartPadEventsCallback(SmartPadEventsCallback callback) {
        eventsCallback = callback;
    }
}
