package com.renreria.discovery.service;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renreria.discovery.service.DiscoveryCommand.State;
import com.renreria.discovery.util.ByteDataUtils;
import com.renreria.discovery.util.CheckableByteArrayOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * This class is responsible for retrieving one or all packed files from the device and serialize it into the storage.<br/>
 * The transfer depends on various callbacks like {@link #parseResponse(byte[], java.util.UUID)} or
 * {@link #onCommandWritten(byte[])}.<br/>
 * In case of any error, it also serialize the error code and the application is able to get the correct exception.
 */
public class RecordingModeCommand implements DiscoveryWriteCommand {

    private static final String TAG = "RecordingModeCommand";
    private static final boolean DEBUG = false;

    private static final int MAX_RETRIES = 3;

    private static final int TAG_POSITION = 0;
    private static final int LENGTH_POSITION = 1;
    private static final int DATA_START_POSITION = 2;

    private File rawDataFolder;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US);

    private PageUploadStage pageUploadStage = PageUploadStage.IDLE;
    private PageUploadStage commandResponseStage = PageUploadStage.IDLE;

    private CheckableByteArrayOutputStream currentFileStream;
    private int currentFileSize;
    private long currentFileDateInMillis;

    private Intent resultIntent;
    private State state = State.CREATED;
    private Type type;

    /**
     * Creates a command to get packed files from the device with optionally switching the recording mode.
     *
     * @param type the type of the command (switch only, get oldest file, etc). See {@link Type}
     */
    RecordingModeCommand(Type type) {
        // Only the file-retrieval types start at the page-count check. Other types stay IDLE, and
        // a B3 reply is accepted only in IDLE.
        this.type = type;
        if (type == Type.GET_OLDEST_FILE || type == Type.GET_ALL_FILES) {
            setPageUploadStage(PageUploadStage.NUM_PAGES_AVAILABLE_CHECK);
        }
    }

    /**
     * Sets folder where the retrieved files should be stored.
     *
     * @param rawDataFolder
     */
    public void setRawDataFolder(File rawDataFolder) {
        this.rawDataFolder = rawDataFolder;
    }

    @Override
    public boolean isCompleted() {
        return state == State.COMPLETED || state == State.FAILED;
    }

    @Override
    public boolean isSent() {
        return state == State.SENT;
    }

    @Override
    public void setSent(boolean result) {
        state = result ? State.SENT : State.CREATED;
    }

    @Override
    public boolean hasNextCommandPart() {
        boolean result;
        // GET_OLDEST_FILE keeps producing parts until TRANSFER_FINISHED_DEVICE_NOTIFIED or a
        // terminal state, and GET_ALL_FILES until ALL_UPLOADS_FINISHED. The single-write types
        // send only from CREATED or SCHEDULED_NEXT.
        switch (type) {
            case GET_OLDEST_FILE:
                result = pageUploadStage != PageUploadStage.TRANSFER_FINISHED_DEVICE_NOTIFIED && state != State.FAILED && state != State.COMPLETED;
                break;
            case GET_ALL_FILES:
                result = pageUploadStage != PageUploadStage.ALL_UPLOADS_FINISHED && state != State.FAILED && state != State.COMPLETED;
                break;
            default:
                result = state == State.CREATED || state == State.SCHEDULED_NEXT;
        }

        return result;
    }

    @Override
    public byte[] getNextCommandPart() {
        byte[] result = null;
        switch (type) {
            case SWITCH_RECORDING_MODE_ON:
                result = getSwitchToRecordingModeCommand();
                break;
            case GET_NUMBER_OF_FILES:
                result = getRequestNumberOfPagesCommand();
                break;
            case GET_ALL_FILES:
            case GET_OLDEST_FILE:
                // Stages not listed here produce null, for example while file info or data chunks
                // are arriving from the device.
                switch (pageUploadStage) {
                    case NUM_PAGES_AVAILABLE_CHECK:
                        result = getRequestNumberOfPagesCommand();
                        break;
                    case UPLOAD_REQUESTED:
                        result = getRequestOldestPageCommand();
                        break;
                    case UPLOAD_FILE_DATE_RETRIEVED:
                        result = getAppReadyCommand(true);
                        break;
                    case UPLOAD_FINISHED:
                        result = getUploadResultCommand(true);
                        break;
                    case ERROR:
                        result = getUploadResultCommand(false);
                        break;
                }
                break;
        }

        return result;
    }

    /**
     * Returns the command to switch to the recording mode:
     * <ul>
     * <li>tag: B1 (switch recording mode to...?)</li>
     * <li>length: 01 (1 byte)</li>
     * <li>value: 01 (switch to recording mode)</li>
     * </ul>
     *
     * @return the byte array representing the switch to the recording mode command
     */
    public byte[] getSwitchToRecordingModeCommand() {
        return new byte[]{(byte) 0xB1, (byte) 0x01, (byte) 0x01};
    }

    /**
     * Returns the command to request the total number of pages (files):
     * <ul>
     * <li>tag: C1 (available raw data pages)</li>
     * <li>length: 01 (1 byte)</li>
     * <li>value: 00 (no value)</li>
     * </ul>
     *
     * @return the byte array representing the request the total number of pages command
     */
    public byte[] getRequestNumberOfPagesCommand() {
        return new byte[]{(byte) 0xC1, (byte) 0x01, (byte) 0x00};
    }

    /**
     * Returns the command to request the oldest page (file):
     * <ul>
     * <li>tag: C5 (logical passboard address)</li>
     * <li>length: 01 (1 byte)</li>
     * <li>value: 00 (no value)</li>
     * </ul>
     *
     * @return the byte array representing the request the oldest page (file) command
     */
    public byte[] getRequestOldestPageCommand() {
        return new byte[]{(byte) 0xC5, (byte) 0x01, (byte) 0x00};
    }

    /**
     * Returns the command to report the success (or failure) of the serialization of the page (file):
     * <ul>
     * <li>tag: CA (page was successfully/unsuccessfully stored on mobile)</li>
     * <li>length: 01 (1 byte)</li>
     * <li>value: 00 on success, 01 on failure</li>
     * </ul>
     *
     * @param success true if the page (fil) was successfully serialized, false otherwise
     * @return the byte array representing the success (or failure) of the serialization of the page (file) command
     */
    public byte[] getUploadResultCommand(boolean success) {
        return new byte[]{(byte) 0xCA, (byte) 0x01, (byte) (success ? 0x00 : 0x01)};
    }

    /**
     * Returns the command to notify the device about the "readiness" of the application:
     * <ul>
     * <li>tag: C3 (Passboard Mobile Session Ready)</li>
     * <li>length: 01 (1 byte)</li>
     * <li>value: 00 on success, 01 on failure</li>
     * </ul>
     *
     * @param ready true if the application is ready, false otherwise
     * @return the byte array representing the readiness of the application command
     */
    public byte[] getAppReadyCommand(boolean ready) {
        return new byte[]{(byte) 0xC3, (byte) 0x01, (byte) (ready ? 0x00 : 0x01)};
    }

    @Override
    public boolean parseResponse(byte[] value, UUID characteristic) {
        boolean result = false;
        //we got response for our commands
        if (DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY.equals(characteristic)) {
            result = checkValue(value);
            if (result) {
                switch (value[TAG_POSITION]) {
                    case (byte) 0xB3://switched recording mode
                        // A B3 reply fits only the switch command, which stays IDLE. During a
                        // transfer it is reported as error 1009 but still counts as handled.
                        if (pageUploadStage == PageUploadStage.IDLE) {
                            result = processRecordingModeRequestResponse(value);
                        } else {
                            result = true;
                            handleError(1009);
                        }
                        break;
                    case (byte) 0xC2: //requested number of pages
                        result = processNumberOfPagesRequestResponse(value);
                        break;
                    case (byte) 0xC7: //calculate file size to be uploaded
                        result = processFileTransferRequestFileSizeResponse(value);
                        break;
                    case (byte) 0xCD: //requested file creation date
                        result = processFileTransferRequestFileDateResponse(value);
                        break;
                    case (byte) 0xC8: //serialize data
                        result = processFileTransferDataResponse(value);
                        break;
                    case (byte) 0xC9: //validate CRC
                        result = processFileTransferCRCResponse(value);
                        break;
                }

                // Records the stage that the last accepted reply left behind. isWaitingForResponse
                // compares it with the current stage to tell whether the reply for that stage has
                // arrived.
                commandResponseStage = pageUploadStage;
            }
        } else if (DiscoveryInfo.CHARACTERISTIC_RECORDING_MODE_NOTIFY.equals(characteristic)) {
            //we got results from file transfer
            try {
                // File chunks are appended in arrival order to the stream created by the C7 size
                // reply. handleError clears that stream again.
                currentFileStream.write(value);
                result = true;
            } catch (IOException e) {
                Log.e(TAG, "unable to serialize part of data", e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks the firmware response.
     *
     * @param value the data from the response
     * @return true if the data from the response was as expected, false otherwise
     */
    private boolean checkValue(byte[] value) {
        boolean result = false;

        // A reply needs at least a tag, a length and one data byte; unknown tags are rejected.
        if (value != null && value.length > DATA_START_POSITION) {
            switch (value[TAG_POSITION]) {
                case (byte) 0xB3://switched recording mode
                    result = value[LENGTH_POSITION] == 0x01;
                    break;
                case (byte) 0xC2: //requested number of pages
                    result = value[LENGTH_POSITION] == 0x02;
                    break;
                case (byte) 0xC7: //calculate file size to be uploaded
                    result = value[LENGTH_POSITION] == 0x04;
                    break;
                case (byte) 0xCD: //requested file creation date
                    result = value[LENGTH_POSITION] == 0x06;
                    break;
                case (byte) 0xC8: //serialize data
                    // For C8, data byte 0xbe marks the start of the data transfer and 0xed marks
                    // its end.
                    result = value[LENGTH_POSITION] == 0x01 && (value[DATA_START_POSITION] == (byte) 0xbe || value[DATA_START_POSITION] == (byte) 0xed);
                    break;
                case (byte) 0xC9: //validate CRC
                    result = value[LENGTH_POSITION] == 0x04;
                    break;
            }
            // The buffer must also hold the declared length. For example, a C9 reply declares 4
            // and needs at least 6 bytes.
            result = result && value.length >= DATA_START_POSITION + value[LENGTH_POSITION];
        }

        return result;
    }

    private boolean processRecordingModeRequestResponse(byte[] value) {
        // A data byte of 0 means the device accepted the switch. COMPLETED is set either way,
        // because this command writes only once.
        boolean result = value[DATA_START_POSITION] == 0x00;
        updateResultFromSwitchModeCommand(result);
        if (!result) {
            Log.w(TAG, "RecordingMode mode not set... finishing...");
        }
        state = State.COMPLETED;
        return result;
    }

    private Intent createIntent(int dataType) {
        Intent intent = new Intent("com.renreria.bluetooth.le.ACTION_DATA_AVAILABLE");
        intent.putExtra("data_type", dataType);
        return intent;
    }

    private void updateResultFromSwitchModeCommand(boolean recordingModeEnabled) {
        resultIntent = createIntent(7);
        resultIntent.putExtra("data", recordingModeEnabled);
    }

    private boolean processNumberOfPagesRequestResponse(byte[] value) {
        int pageCount = ByteDataUtils.getIntValue(value, 50, 2);
        updateResultFromPageCountCommand(pageCount);
        // With pages available, only the first count check moves on to requesting the oldest page.
        // A count reply in any other stage, such as IDLE for GET_NUMBER_OF_FILES, completes the
        // command.
        if (pageCount != 0) {
            if (pageUploadStage == PageUploadStage.NUM_PAGES_AVAILABLE_CHECK) {
                setPageUploadStage(PageUploadStage.UPLOAD_REQUESTED);
            } else {
                state = State.COMPLETED;
            }
        } else {
            //no pages here
            state = State.COMPLETED;
            // With no pages, the stage is set to one that getResponseNotification releases:
            // UPLOAD_FINISHED for a single file, ALL_UPLOADS_FINISHED for all files.
            switch (type) {
                case GET_OLDEST_FILE: {
                    setPageUploadStage(PageUploadStage.UPLOAD_FINISHED);
                    break;
                }
                case GET_ALL_FILES: {
                    setPageUploadStage(PageUploadStage.ALL_UPLOADS_FINISHED);
                    break;
                }
            }
        }

        return true;
    }

    private void updateResultFromPageCountCommand(int pageCount) {
        // For GET_ALL_FILES, an empty device is reported as data_type 12 with no count. All other
        // cases report data_type 8 with the count.
        if (pageCount == 0 && type == Type.GET_ALL_FILES) {
            resultIntent = createIntent(12);
        } else {
            resultIntent = createIntent(8);
            resultIntent.putExtra("data", pageCount);
        }
    }

    private boolean processFileTransferRequestFileSizeResponse(byte[] value) {
        // Transfer replies must come in the order C7, CD, C8 0xbe, C8 0xed, C9. A reply out of
        // order throws instead of returning false.
        if (pageUploadStage != PageUploadStage.UPLOAD_FILE_RETRIEVE_FILE_INFO) {
            throw new RuntimeException("Unexpected pageUploadStage: " + pageUploadStage);
        }
        int fileSize = ByteDataUtils.getIntValue(value, 20, 2);
        currentFileSize = fileSize;
        // The buffer is sized from the size the device reports and keeps a CRC32 of every written
        // byte for the C9 check.
        CheckableByteArrayOutputStream stream = new CheckableByteArrayOutputStream(fileSize, new CRC32());
        currentFileStream = stream;
        setPageUploadStage(PageUploadStage.UPLOAD_FILE_SIZE_RETRIEVED);
        return true;
    }

    private boolean processFileTransferRequestFileDateResponse(byte[] value) {
        if (pageUploadStage != PageUploadStage.UPLOAD_FILE_SIZE_RETRIEVED) {
            throw new RuntimeException("Unexpected pageUploadStage: " + pageUploadStage);
        }
        long millis = ByteDataUtils.getMilliseconds(value, DATA_START_POSITION);
        this.currentFileDateInMillis = millis;
        setPageUploadStage(PageUploadStage.UPLOAD_FILE_DATE_RETRIEVED);
        return true;
    }

    private boolean processFileTransferDataResponse(byte[] value) {
        final byte flag = value[DATA_START_POSITION];
        switch (flag) {
            case (byte) 0xbe: {
                if (pageUploadStage != PageUploadStage.UPLOAD_FILE_APP_READY) {
                    throw new RuntimeException("Unexpected pageUploadStage: " + pageUploadStage);
                }
                setPageUploadStage(PageUploadStage.UPLOAD_TRANSFER_STARTED);
                break;
            }
            case (byte) 0xed: {
                if (pageUploadStage != PageUploadStage.UPLOAD_TRANSFER_STARTED) {
                    throw new RuntimeException("Unexpected pageUploadStage: " + pageUploadStage);
                }
                setPageUploadStage(PageUploadStage.UPLOAD_TRANSFER_FINISHED);
                break;
            }
        }

        return true;
    }

    private boolean processFileTransferCRCResponse(byte[] value) {
        if (pageUploadStage != PageUploadStage.UPLOAD_TRANSFER_FINISHED) {
            throw new RuntimeException("Unexpected pageUploadStage: " + pageUploadStage);
        }
        //device CRC
        int deviceCRC = ByteDataUtils.getIntValue(value, 20, 2);
        //calculated CRC
        int calculatedCRC = (int) currentFileStream.calculateChecksum();
        // The long checksum is cast to int, keeping its low 32 bits, and is then compared with the
        // device value.
        boolean result = calculatedCRC == deviceCRC;
        if (result) {
            FileOutputStream outStream = null;

            byte[] transferData;
            try {
                transferData = currentFileStream.toByteArray();

                // Files are named by creation time and a counter. For example, two pages with the
                // same millis become <millis>_1.raw and <millis>_2.raw.
                File finalFile = getUniqueFileName(currentFileDateInMillis);
                // The result of mkdirs is ignored. If the folder cannot be created, opening the
                // stream throws and the error is reported as 1001.
                finalFile.getParentFile().mkdirs();

                try {
                    outStream = new FileOutputStream(finalFile);
                    outStream.write(transferData);
                    outStream.flush();
                } finally {
                    try {
                        outStream.close();
                    } catch (Exception e) {
                        /* ignored */
                    }
                }


                //publish result here
                updateIntentWithFileResult(transferData, finalFile);

                // UPLOAD_FINISHED makes the next part a CA 00 write and lets
                // getResponseNotification release the data_type 9 intent.
                this.setPageUploadStage(PageUploadStage.UPLOAD_FINISHED);
            } catch (Exception e) {
                Log.e(TAG, "unable to serialize data", e);
                handleError(1001);
                // A failure to store the file still returns true, because the reply itself was
                // understood. The error travels in resultIntent.
                result = true;
            }
        } else {
            //publish error for CRC mismatch
            handleError(1006);
            // A CRC mismatch is reported as error 1006 and the reply still counts as handled.
            result = true;
        }

        return result;
    }

    /**
     * The counter starts at 1 and stops at the first name that does not exist yet; the name is not
     * reserved.
     */
    private File getUniqueFileName(long fileDate) {
        int cnt = 1;
        File tmpFile;
        do {
            tmpFile = new File(rawDataFolder, fileDate + "_" + cnt + ".raw");
            cnt++;
        } while (tmpFile.exists());
        return tmpFile;
    }

    private void updateIntentWithFileResult(byte[] data, File file) {
        resultIntent = createIntent(9);
        Bundle result = new Bundle();
        result.putLong("file_date", this.currentFileDateInMillis);
        result.putByteArray("file_data", data);
        result.putString("file_path", file.getAbsolutePath());
        resultIntent.putExtra("data", result);
    }

    private void handleError(int code) {
        // Only errors during the count check or after the transfer has ended, plus code 1009, move
        // the stage to ERROR. ERROR sends CA 01 and marks the command FAILED. Other errors keep
        // the stage and only replace the result intent.
        switch (this.pageUploadStage) {
            case NUM_PAGES_AVAILABLE_CHECK:
            case UPLOAD_TRANSFER_FINISHED:
                this.setPageUploadStage(PageUploadStage.ERROR);
                break;
            default:
                if (code == 1009) {
                    this.setPageUploadStage(PageUploadStage.ERROR);
                }
                break;
        }

        // The partial file buffer is dropped on every error.
        clearCurrentTransferData();
        resultIntent = createIntent(-1);
        resultIntent.putExtra("error", code);
        if (pageUploadStage == PageUploadStage.ERROR) {
            state = State.FAILED;
        }
    }

    @Override
    public Intent getResponseNotification() {
        Intent result = null;
        if (type == Type.SWITCH_RECORDING_MODE_ON || type == Type.GET_NUMBER_OF_FILES) {
            result = resultIntent;
        } else {
            // Transfer types expose the result only once a step is final: a count is known, a file
            // is stored, all files are done, or an error occurred. Intermediate stages return
            // null.
            switch (pageUploadStage) {
                case UPLOAD_REQUESTED:
                case UPLOAD_FINISHED:
                case ALL_UPLOADS_FINISHED:
                case ERROR:
                    result = resultIntent;
            }
        }

        return result;
    }

    @Override
    public void onCommandWritten(byte[] value) {
        // A confirmed write while in ERROR, which is the CA 01 report, fails the command. Any
        // other write marks it running until its reply arrives.
        if (pageUploadStage == PageUploadStage.ERROR) {
            state = State.FAILED;
        } else {
            state = State.RUNNING;
        }

        switch (value[TAG_POSITION]) {
            case (byte) 0xCA: //page is serialized
                // After CA, a single-file retrieval is complete. GET_ALL_FILES loops back to the
                // count check, and resetting commandResponseStage makes isWaitingForResponse wait
                // for the new count reply.
                if (type == Type.GET_OLDEST_FILE) {
                    state = State.COMPLETED;
                } else if (type == Type.GET_ALL_FILES) {
                    state = State.SCHEDULED_NEXT;
                    setPageUploadStage(PageUploadStage.NUM_PAGES_AVAILABLE_CHECK);
                    commandResponseStage = PageUploadStage.IDLE;
                }
                break;
            // The stage moves when the C5 or C3 write is confirmed, so the replies that follow are
            // checked against that stage.
            case (byte) 0xc5:
                setPageUploadStage(PageUploadStage.UPLOAD_FILE_RETRIEVE_FILE_INFO);
                break;
            case (byte) 0xc3:
                setPageUploadStage(PageUploadStage.UPLOAD_FILE_APP_READY);
                break;
        }
    }

    @Override
    public boolean isWaitingForResponse() {
        boolean result = false;
        switch (type) {
            case GET_OLDEST_FILE:
            case GET_ALL_FILES:
                switch (pageUploadStage) {
                    case IDLE:
                    case MODE_STATUS_CHECK:
                    case REQUESTED:
                    case TRANSFER_FINISHED_DEVICE_NOTIFIED:
                    case ERROR:
                        result = false;
                        break;
                    case NUM_PAGES_AVAILABLE_CHECK:
                    case UPLOAD_REQUESTED:
                        // Waits until a reply has moved commandResponseStage up to the current
                        // stage.
                        result = state == State.RUNNING && pageUploadStage != commandResponseStage;
                        break;
                    case UPLOAD_FILE_SIZE_RETRIEVED:
                    case UPLOAD_FILE_RETRIEVE_FILE_INFO:
                    case UPLOAD_FILE_DATE_RETRIEVED:
                        // While file info is arriving, waits until the CD date reply has been
                        // processed.
                        result = state == State.RUNNING && commandResponseStage != PageUploadStage.UPLOAD_FILE_DATE_RETRIEVED;
                        break;
                    case UPLOAD_FILE_APP_READY:
                    case UPLOAD_TRANSFER_STARTED:
                    case UPLOAD_TRANSFER_FINISHED:
                    case UPLOAD_FINISHED:
                        // While data is arriving, waits until the C9 reply has finished the
                        // upload.
                        result = state == State.RUNNING && commandResponseStage != PageUploadStage.UPLOAD_FINISHED;
                        break;
                    case ALL_UPLOADS_FINISHED:
                        result = state == State.RUNNING && pageUploadStage != commandResponseStage;
                        break;
                }
                break;
            case SWITCH_RECORDING_MODE_ON:
            case GET_NUMBER_OF_FILES:
                result = state == State.RUNNING;
                break;
        }

        return result;
    }

    @Override
    public void onNotificationDisabled(UUID characteristic) {
        if (DiscoveryInfo.CHARACTERISTIC_COMMAND_NOTIFY.equals(characteristic) || DiscoveryInfo.CHARACTERISTIC_RECORDING_MODE_NOTIFY.equals(characteristic)) {
            state = State.COMPLETED;
        }
    }

    /**
     * Marks the transfer finished
     */
    public boolean writeUploadResult(boolean success) {
        // Sets the stage that ends GET_OLDEST_FILE in hasNextCommandPart.
        this.setPageUploadStage(PageUploadStage.TRANSFER_FINISHED_DEVICE_NOTIFIED);
        return true;
    }

    /**
     * Create Intent for recording mode status update<br/>
     * It informs about the recording mode switching<br/>
     * <table border = "1">
     * <tr>
     * <td>IntentFilter</td>
     * <td>"com.renreria.bluetooth.le.ACTION_DATA_AVAILABLE"</td>
     * </tr>
     * <tr>
     * <td>Extras</td>
     * <td>
     * <ul><li>"data_type" - 7 (recording mode switched) is associated with "data"</li></ul>
     * </td>
     * </tr>
     * </table>
     *
     * @param mode boolean true if recording mode is on and data are stored
     * @return Intent with recording mode status extras
     */
    private Intent getRecordingModeStatusIntent(boolean mode) {
        Intent intent = createIntent(7);
        intent.putExtra("data", mode);
        return intent;
    }

    private void clearCurrentTransferData() {
        this.currentFileStream = null;
        // -1 marks that no file is in progress.
        this.currentFileDateInMillis = -1;
        this.currentFileSize = -1;
    }

    public void setPageUploadStage(PageUploadStage pageUploadStage) {
        this.pageUploadStage = pageUploadStage;
    }

    /**
     * Transfer stages, listed in the order a single file moves through them. The trailing comments
     * name the reply that sets each stage.
     */
    public enum PageUploadStage {
        IDLE,
        REQUESTED,
        MODE_STATUS_CHECK,
        NUM_PAGES_AVAILABLE_CHECK,
        UPLOAD_REQUESTED,
        UPLOAD_FILE_SIZE_RETRIEVED, //c7 is processed
        UPLOAD_FILE_DATE_RETRIEVED, //cd is processed
        UPLOAD_FILE_APP_READY, //c3 is processed
        UPLOAD_TRANSFER_STARTED, //c8 -beef is processed
        UPLOAD_TRANSFER_FINISHED, //c8 -dead is processed
        UPLOAD_FINISHED, //c9 is processed
        TRANSFER_FINISHED_DEVICE_NOTIFIED,
        ERROR, ALL_UPLOADS_FINISHED, UPLOAD_FILE_RETRIEVE_FILE_INFO
    }

    public enum Type {
        SWITCH_RECORDING_MODE_ON, GET_NUMBER_OF_FILES, GET_OLDEST_FILE, GET_ALL_FILES
    }
}
