/*
 * Drives a sensor firmware upgrade over Bluetooth LE. A firmware file is first analysed on a
 * background task, then the device is put into bootloader mode, and then bootloader commands are
 * written one at a time to an upgrade characteristic whose notifications carry the replies. Each
 * reply arrives as a local broadcast and is parsed according to the current State. Replies advance
 * the run through enter bootloader, get flash size, then for each program row the data chunks,
 * program row and verify row steps, then a whole-image checksum and exit bootloader. The
 * commandInProgress flag is set on send and cleared on reply, so at most one command is
 * outstanding. In bootloader mode, errors and cancellation end with an exit command before the run
 * stops and schedules a reconnect. Every state change broadcasts progress and an estimated
 * remaining time.
 */
package ch.galmevel.windooble.android.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.ble.CharacteristicManager;
import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.ble.GattOperation;
import app.util2.AndroidUtils;
import app.util2.ByteUtils;
import app.util2.Checksums;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs one upgrade at a time: start throws while an earlier run has not yet reached stop.
 */
public class SensorUpgradeProcess implements AndroidUtils.AppBroadcastReceiver {
    private static final String TAG = SensorUpgradeProcess.class.getSimpleName();

    /**
     * Negative codes stored by fail and read back through getError; only ERROR_COMMAND_FAILED is
     * paired with a bootloader status name in commandError.
     */
    public static final int ERROR_FIRMWARE_FILE_INVALID = -1;
    public static final int ERROR_CANNOT_ACTIVATE_BOOTLOADER_MODE = -2;
    public static final int ERROR_CHARACTERISTIC_NOTIFICATIONS_FAILED = -3;
    public static final int ERROR_CHARACTERISTIC_WRITE_FAILED = -4;
    public static final int ERROR_COMMAND_NOT_SENT = -5;
    public static final int ERROR_SILICON_ID_REV_MISMATCH = -6;
    public static final int ERROR_PROGRAM_ROW_CHECKSUM_MISMATCH = -7;
    public static final int ERROR_FIRMWARE_CHECKSUM_FAILED = -8;
    public static final int ERROR_CANNOT_EXIT_BOOTLOADER = -9;
    public static final int ERROR_COMMAND_FAILED = -10;
    public static final int ERROR_DISCONNECTED = -11;

    /**
     * Action and extras of the notifyProgress broadcast: EXTRA_STATE holds a State, the progress
     * extras are ints, and EXTRA_REMAINING_TIME is a long in milliseconds, or -1 when it cannot be
     * estimated yet.
     */
    public static final String EVENT_PROGRESS = SensorUpgradeProcess.class.getName() + ".EVENT_PROGRESS";
    public static final String EXTRA_STATE = SensorUpgradeProcess.class.getName() + ".EXTRA_STATE";
    public static final String EXTRA_PROGRESS_TOTAL = SensorUpgradeProcess.class.getName() + ".EXTRA_PROGRESS_TOTAL";
    public static final String EXTRA_PROGRESS_VALUE = SensorUpgradeProcess.class.getName() + ".EXTRA_PROGRESS_VALUE";
    public static final String EXTRA_REMAINING_TIME = SensorUpgradeProcess.class.getName() + ".EXTRA_REMAINING_TIME";

    /**
     * Bundle keys under which parseCommandResult stores reply fields for onCommandSuccessful to
     * read.
     */
    private static final String SILICON_ID = SensorUpgradeProcess.class.getName()
            + ".SILICON_ID";
    private static final String SILICON_REV = SensorUpgradeProcess.class.getName()
            + ".SILICON_REV";
    private static final String FLASH_SIZE_DATA_LENGTH = SensorUpgradeProcess.class.getName()
            + ".FLASH_SIZE_DATA_LENGTH";
    private static final String FLASH_SIZE_START_ROW = SensorUpgradeProcess.class.getName()
            + ".FLASH_SIZE_START_ROW";
    private static final String FLASH_SIZE_END_ROW = SensorUpgradeProcess.class.getName()
            + ".FLASH_SIZE_END_ROW";
    private static final String SEND_DATA_STATUS = SensorUpgradeProcess.class.getName()
            + ".SEND_DATA_STATUS";
    private static final String PROGRAM_ROW_STATUS = SensorUpgradeProcess.class.getName()
            + ".PROGRAM_ROW_STATUS";
    private static final String VERIFY_ROW_CHECKSUM = SensorUpgradeProcess.class.getName()
            + ".VERIFY_ROW_CHECKSUM";
    private static final String VERIFY_CHECKSUM_STATUS = SensorUpgradeProcess.class.getName()
            + ".VERIFY_CHECKSUM_STATUS";

    /**
     * Largest number of row data bytes one SEND_DATA or PROGRAM_ROW command may carry;
     * writeProgramRow splits longer rows to fit.
     */
    private static final int MAX_COMMAND_DATA_SIZE = 133;
    /**
     * Milliseconds each write waits on the handler before it is attempted, including every retry.
     */
    private static final long SEND_COMMAND_DELAY = 50;
    /**
     * Retries after the first attempt, so sendCommand passes 20 and a command gets 20 write
     * attempts before the run fails with ERROR_COMMAND_NOT_SENT.
     */
    private static final int SEND_COMMAND_RETRIES = 19;
    /**
     * How many of the most recent row durations are averaged for the remaining-time estimate.
     */
    private static final int COMMAND_DURATIONS_FLOATING_WINDOW = 5;

    /**
     * True from start until stop.
     */
    boolean inProgress;
    /**
     * Set by startOtaUpgrade and cleared only once an EXIT_BOOTLOADER command has been written;
     * fail and cancel use it to decide whether an exit command must precede stop.
     */
    private boolean inBootloaderMode;
    private boolean connectionAttempted;
    private SensorService sensorService;
    /**
     * Bound to the looper of the thread that builds this object; delayed writes and the reconnect
     * run there.
     */
    private Handler handler = new Handler();
    FirmwareFile firmwareFile;
    FirmwareAnalysisTask firmwareFileAnalysis;
    /**
     * Null until startOtaUpgrade; sendCommand will not send while it is null.
     */
    private CharacteristicManager upgradeCharacteristic;
    private State state = State.INITIALIZED;
    /**
     * Forwards to onBroadcast; registered in startOtaUpgrade and unregistered in stop.
     */
    private final BroadcastReceiver broadcastReceiver = AndroidUtils.broadcastReceiver(this);
    BootloaderPacketBuilder commandBuilder = new BootloaderPacketBuilder();
    /**
     * True from the moment a command is queued until its reply arrives; sendCommand throws if it
     * is already set.
     */
    private boolean commandInProgress;
    private int error;
    private String commandError;
    private boolean canceled;
    /**
     * -1 until the first row is selected; in that case notifyProgress reports no row progress and
     * no remaining time.
     */
    private int currentProgramRowIndex;
    /**
     * Offset in the current row's data of the next byte to send; set back to 0 whenever a new row
     * is selected.
     */
    private int currentProgramRowDataIndex;
    /**
     * Time in milliseconds when the first chunk of the current row was sent.
     */
    private long writeProgramRowStart;
    /**
     * Sliding window of row durations in milliseconds, oldest first.
     */
    private List<Long> writeProgramRowDurations = new LinkedList<>();

    /**
     * Resets the per-run flags and starts the asynchronous file analysis; the device is not
     * contacted here.
     */
    public void start(SensorService sensorService, File firmwareFile) {
        if (inProgress) {
            throw new IllegalStateException("Firmware upgrade is already in progress");
        }

        inProgress = true;
        canceled = false;
        inBootloaderMode = false;
        connectionAttempted = false;

        this.sensorService = sensorService;
        this.firmwareFile = new FirmwareFile(firmwareFile);
        currentProgramRowIndex = -1;

        prepareFirmwareFile();
    }

    /**
     * Requests high connection priority where the platform supports it, binds the bootloader
     * upgrade characteristic, listens for its change and write broadcasts, then activates it;
     * enterBootloader follows only if activation succeeds.
     */
    public void startOtaUpgrade(BluetoothGatt gatt, SensorService sensorService) {
        if (AndroidUtils.supportsBluetoothConnectionPriority()) {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        // Set under the lock because fail and cancel read inBootloaderMode under the same lock.
        synchronized (this) {
            inBootloaderMode = true;
            upgradeCharacteristic = sensorService.getCharacteristicManager(CharacteristicType.BOOTLOADER_OTA_FIRMWARE_UPGRADE);
        }
        AndroidUtils.register(sensorService, broadcastReceiver,
                "local.BluetoothCharacteristicManager.EVENT_CHANGED",
                "local.BluetoothCharacteristicManager.EVENT_WRITTEN");

        Log.i(TAG, "Starting OTA firmware upgrade process");
        activateUpgradeCharacteristic();
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Only events for the upgrade characteristic matter here: a change carries the reply to
        // the last command, and a write event matters only when the write failed.
        switch (intent.getAction()) {
            case "local.BluetoothCharacteristicManager.EVENT_CHANGED":
                if (CharacteristicType.BOOTLOADER_OTA_FIRMWARE_UPGRADE.equals(intent.getSerializableExtra(CharacteristicManager.EXTRA_CHARACTERISTIC_TYPE))) {
                    onUpgradeCharacteristicChanged((CharacteristicValue) intent.getParcelableExtra(CharacteristicManager.EXTRA_CURRENT_VALUE));
                }
                break;
            case "local.BluetoothCharacteristicManager.EVENT_WRITTEN":
                if (CharacteristicType.BOOTLOADER_OTA_FIRMWARE_UPGRADE.equals(intent.getSerializableExtra(CharacteristicManager.EXTRA_CHARACTERISTIC_TYPE))) {
                    onUpgradeCharacteristicWritten(intent.getBooleanExtra(CharacteristicManager.EXTRA_WRITE_SUCCESSFUL, false));
                }
                break;
        }
    }

    /**
     * Receives only replies with response code 0, already parsed for the state that sent the
     * command. Each case starts exactly one next command, so at most one command stays
     * outstanding.
     */
    public void onCommandSuccessful(Bundle commandData) {
        // Perform the next step
        switch (state) {
            case ENTER_BOOTLOADER:
                // The bootloader reports its ID and revision as hex strings; on a mismatch with
                // the file the run stops before any row is written.
                if (!firmwareFile.getSiliconId().equals(commandData.getString(SILICON_ID))
                        || !firmwareFile.getSiliconRev().equals(commandData.getString(SILICON_REV))) {
                    Log.w(TAG, "Silicon ID/rev of firmware file ("
                            + firmwareFile.getSiliconId() + "/" + firmwareFile.getSiliconRev()
                            + ") do not match that of the bootloader ("
                            + commandData.getString(SILICON_ID) + "/" + commandData.getString(SILICON_REV) + ")");
                    fail(ERROR_SILICON_ID_REV_MISMATCH);
                    break;
                }
                getFlashSize();
                break;
            case GET_FLASH_SIZE:
                // Programming starts at row index 0; writeCurrentProgramRow starts that row's
                // timer.
                setCurrentProgramRow(0);
                writeCurrentProgramRow();
                break;
            case SEND_DATA:
                // A chunk was accepted. The next call sends another chunk, or the PROGRAM_ROW
                // command once at most MAX_COMMAND_DATA_SIZE bytes remain.
                writeCurrentProgramRow();
                break;
            case PROGRAM_ROW:
                verifyCurrentProgramRow();
                break;
            case VERIFY_ROW:
                // The device returns a one-byte row checksum, which is compared with
                // Checksums.checksum over the whole row data narrowed to a byte.
                byte verifyRowChecksum = commandData.getByte(VERIFY_ROW_CHECKSUM);
                FirmwareFile.ProgramRow programRow = getCurrentProgramRow();
                byte expectedChecksum = (byte) Checksums.checksum(programRow.getData(), programRow.getData().length);
                if (verifyRowChecksum != expectedChecksum) {
                    Log.w(TAG, "Checksum mismatch: received checksum (" + verifyRowChecksum
                            + ") is not equal to checksum of row data (" + expectedChecksum
                            + ") for row " + programRow.getRowNumber() + " (memory array ID "
                            + programRow.getArrayId() + ")");
                    fail(ERROR_PROGRAM_ROW_CHECKSUM_MISMATCH);
                    break;
                }
                // While more rows remain, record how long this row took, from its first chunk to
                // its verified reply, and move on; after the last row the whole image is checked
                // instead.
                if (currentProgramRowIndex < firmwareFile.getProgramRows().size() - 1) {
                    addWriteProgramRowDuration();
                    setCurrentProgramRow(currentProgramRowIndex + 1);
                    writeCurrentProgramRow();
                    break;
                }
                verifyFirmwareChecksum();
                break;
            case VERIFY_CHECKSUM:
                byte verifyChecksumStatus = commandData.getByte(VERIFY_CHECKSUM_STATUS);
                // Status 1 is the only accepted result.
                if (verifyChecksumStatus != 1) {
                    Log.w(TAG, "Firmware checksum failed (received status " + verifyChecksumStatus + ")");
                    fail(ERROR_FIRMWARE_CHECKSUM_FAILED);
                    break;
                }
                exitBootloader();
                break;
            // A reply reaching a cancelled or failed run means fail or cancel could not send the
            // exit command while this command was pending, so it is sent now.
            case CANCELED:
            case ERROR:
                exitBootloader();
                break;
        }
    }

    public void fail(int error) {
        fail(error, null);
    }

    /**
     * A second failure while already in ERROR stops without a reconnect. This is also what happens
     * when the reply to a pending command is itself an error. Otherwise the error is recorded and
     * broadcast. In bootloader mode with nothing pending an exit is sent now; with a command
     * pending the exit waits for its successful reply; outside bootloader mode the run stops at
     * once.
     */
    public void fail(int error, String commandError) {
        if (State.ERROR.equals(state)) {
            stop(false);
            return;
        }

        this.error = error;
        this.commandError = commandError;
        changeState(State.ERROR);

        Log.w(TAG, "Could not complete sensor firmware upgrade: " + error);
        synchronized (this) {
            if (inBootloaderMode && !commandInProgress) {
                exitBootloader();
            } else if (!inBootloaderMode) {
                stop(false);
            }
        }
    }

    /**
     * Returns true when the run stopped immediately. Returns false in bootloader mode, where the
     * exit command is sent now or after the pending reply, and stop follows once that command is
     * written.
     */
    public boolean cancel() {
        Log.i(TAG, "Canceling firmware upgrade process");

        canceled = true;
        changeState(State.CANCELED);
        synchronized (this) {
            if (inBootloaderMode) {
                if (!commandInProgress) {
                    exitBootloader();
                }
                return false;
            }

            stop(false);
            return true;
        }
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isInBootloaderMode() {
        return inBootloaderMode;
    }

    public boolean wasConnectionAttempted() {
        return connectionAttempted;
    }

    public void setConnectionAttempted(boolean connectionAttempted) {
        this.connectionAttempted = connectionAttempted;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public State getState() {
        return state;
    }

    public int getError() {
        return error;
    }

    public String getCommandError() {
        return commandError;
    }

    /**
     * Cancels any running analysis, releases the file and the receiver, and clears the run flags;
     * with reconnect the service reconnects after 2000 ms on the handler. Because firmwareFile is
     * now null, later notifyProgress calls broadcast nothing.
     */
    private void stop(boolean reconnect) {
        if (firmwareFileAnalysis != null) {
            firmwareFileAnalysis.cancel(true);
            firmwareFileAnalysis = null;
        }
        firmwareFile = null;
        AndroidUtils.unregister(sensorService, broadcastReceiver);

        commandInProgress = false;
        inProgress = false;

        if (reconnect) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sensorService.reconnect();
                }
            }, 2000);
        }
    }

    /**
     * The callback result selects the next step: enter the bootloader on success, otherwise fail
     * with ERROR_CHARACTERISTIC_NOTIFICATIONS_FAILED.
     */
    private void activateUpgradeCharacteristic() {
        sensorService.activateCharacteristic(upgradeCharacteristic, true, false, new GattOperation.GattCallback() {
            @Override
            public void onResult(boolean successful) {
                if (successful) {
                    SensorUpgradeProcess.this.enterBootloader();
                } else {
                    Log.w(TAG, "Could not activate upgrade characteristic notifications");
                    SensorUpgradeProcess.this.fail(ERROR_CHARACTERISTIC_NOTIFICATIONS_FAILED);
                }
            }
        });
    }

    /**
     * Keeps the task reference so stop can cancel the analysis if the run ends early.
     */
    private void prepareFirmwareFile() {
        changeState(State.PREPARING_FILE);
        firmwareFileAnalysis = new FirmwareAnalysisTask(this, firmwareFile);
        firmwareFileAnalysis.execute(new String[0]);
    }

    /**
     * Writes the ENABLE_BOOTLOADER command built by SdcProtocol to the device control
     * characteristic. Success here only means the write was accepted; nothing waits for the device
     * to switch modes.
     */
    void activateBootloaderMode() {
        changeState(State.ACTIVATING_BOOTLOADER_MODE);

        BluetoothGattCharacteristic controlCharacteristic = sensorService.getCharacteristic(CharacteristicType.GALMEVEL_DEVICE_CONTROL);
        if (controlCharacteristic == null) {
            fail(ERROR_CANNOT_ACTIVATE_BOOTLOADER_MODE);
            return;
        }

        byte[] command = SdcProtocol.buildCommand(SdcProtocol.OpCode.ENABLE_BOOTLOADER);
        if (!sensorService.writeCharacteristic(controlCharacteristic, command)) {
            fail(ERROR_CANNOT_ACTIVATE_BOOTLOADER_MODE);
            return;
        }

        Log.d(TAG, "Successfully wrote characteristic to activate the bootloader mode");
    }

    private void enterBootloader() {
        changeState(State.ENTER_BOOTLOADER);
        sendCommand(commandBuilder.buildPacket(BootloaderPacketBuilder.BootloaderCommand.ENTER_BOOTLOADER));
    }

    private void getFlashSize() {
        changeState(State.GET_FLASH_SIZE);
        // Single array ID byte passed as the only GET_FLASH_SIZE argument.
        byte[] arrayId = {0x32};
        sendCommand(commandBuilder.buildPacket(BootloaderPacketBuilder.BootloaderCommand.GET_FLASH_SIZE, arrayId));
    }

    /**
     * Rejects indexes past the last row. Resetting the data offset makes the next write start the
     * row, and its timer, from the beginning.
     */
    private void setCurrentProgramRow(int programRowIndex) {
        int totalProgramRows = firmwareFile.getProgramRows().size();
        if (programRowIndex >= totalProgramRows) {
            throw new IllegalArgumentException("Program row index " + programRowIndex
                    + " is out of bounds (there are " + totalProgramRows + " program rows)");
        }

        currentProgramRowIndex = programRowIndex;
        currentProgramRowDataIndex = 0;
    }

    private void writeCurrentProgramRow() {
        // The timer starts only on the first chunk, so the recorded duration covers all chunks
        // plus programming and verification.
        if (currentProgramRowDataIndex == 0) {
            writeProgramRowStart = System.currentTimeMillis();
        }
        Log.d(TAG, "Writing program row at index " + currentProgramRowIndex + " (out of " + (firmwareFile.getProgramRows().size() - 1) + ")");
        writeProgramRow(getCurrentProgramRow());
    }

    /**
     * Example for a 300-byte row: the first call sends bytes 0–132 and moves the offset to 133,
     * the second sends 133–265 and moves it to 266, and the third finds 34 bytes remaining and
     * sends them with PROGRAM_ROW.
     */
    private void writeProgramRow(FirmwareFile.ProgramRow programRow) {
        int rowDataLength = programRow.getDataLength();
        int dataLengthRemaining = rowDataLength - currentProgramRowDataIndex;
        if (dataLengthRemaining <= MAX_COMMAND_DATA_SIZE) {
            programRow(programRow, currentProgramRowDataIndex);
            return;
        }

        byte[] rowData = programRow.getData();
        // The copied range runs up to the smaller of offset plus MAX_COMMAND_DATA_SIZE and the row
        // length; the offset advances by the copied length before sending.
        byte[] chunkData = ByteUtils.copyRange(rowData, currentProgramRowDataIndex,
                Math.min(currentProgramRowDataIndex + MAX_COMMAND_DATA_SIZE, rowDataLength));
        currentProgramRowDataIndex += chunkData.length;

        sendData(chunkData);
    }

    private void sendData(byte[] data) {
        if (data.length > MAX_COMMAND_DATA_SIZE) {
            throw new IllegalArgumentException("Command data size " + data.length
                    + " exceeds maximum " + MAX_COMMAND_DATA_SIZE);
        }

        changeState(State.SEND_DATA);
        sendCommand(commandBuilder.buildPacket(BootloaderPacketBuilder.BootloaderCommand.SEND_DATA, data));
    }

    /**
     * The arguments are the array ID, the row number as low byte then high byte, and then the
     * remaining row data; row 0x0102 with 34 data bytes gives 37 argument bytes starting 0x?? 0x02
     * 0x01.
     */
    private void programRow(FirmwareFile.ProgramRow programRow, int rowDataStartIndex) {
        int dataLength = programRow.getDataLength() - rowDataStartIndex;
        if (dataLength > MAX_COMMAND_DATA_SIZE) {
            throw new IllegalArgumentException("Command data size " + dataLength
                    + " exceeds maximum " + MAX_COMMAND_DATA_SIZE);
        }

        changeState(State.PROGRAM_ROW);

        byte[] commandArguments = new byte[dataLength + 3];
        commandArguments[0] = (byte) programRow.getArrayId();
        commandArguments[1] = (byte) programRow.getRowNumber();
        commandArguments[2] = (byte) (programRow.getRowNumber() >> 8);

        // Copies row data from rowDataStartIndex onward into the arguments after the three header
        // bytes.
        for (int i = rowDataStartIndex, l = i + dataLength; i < l; i++) {
            commandArguments[i - rowDataStartIndex + 3] = programRow.getData()[i];
        }

        sendCommand(commandBuilder.buildPacket(BootloaderPacketBuilder.BootloaderCommand.PROGRAM_ROW, commandArguments));
    }

    private void verifyCurrentProgramRow() {
        verifyRow(getCurrentProgramRow());
    }

    /**
     * Uses the same three-byte header as programRow with no data; the reply's checksum byte is
     * compared in onCommandSuccessful.
     */
    private void verifyRow(FirmwareFile.ProgramRow programRow) {
        changeState(State.VERIFY_ROW);

        byte[] commandArguments = new byte[3];
        commandArguments[0] = (byte) programRow.getArrayId();
        commandArguments[1] = (byte) programRow.getRowNumber();
        commandArguments[2] = (byte) (programRow.getRowNumber() >> 8);

        sendCommand(commandBuilder.buildPacket(BootloaderPacketBuilder.BootloaderCommand.VERIFY_ROW, commandArguments));
    }

    private void verifyFirmwareChecksum() {
        changeState(State.VERIFY_CHECKSUM);
        sendCommand(commandBuilder.buildPacket(BootloaderPacketBuilder.BootloaderCommand.VERIFY_CHECKSUM));
    }

    private void exitBootloader() {
        // A CANCELED or ERROR state is kept so the sendCommand callback still sees why the run is
        // ending; otherwise the state becomes EXIT_BOOTLOADER.
        if (!State.CANCELED.equals(state) && !State.ERROR.equals(state)) {
            changeState(State.EXIT_BOOTLOADER);
        }
        sendCommand(commandBuilder.buildPacket(BootloaderPacketBuilder.BootloaderCommand.EXIT_BOOTLOADER));
    }

    /**
     * Each state change also broadcasts progress, so the broadcast state is updated before any
     * command for that step is sent.
     */
    private void changeState(State newState) {
        state = newState;
        Log.d(TAG, "Changed state to " + state.name());
        notifyProgress();
    }

    private FirmwareFile.ProgramRow getCurrentProgramRow() {
        // Valid only after setCurrentProgramRow; at index -1 the list lookup throws.
        return (FirmwareFile.ProgramRow) firmwareFile.getProgramRows().get(currentProgramRowIndex);
    }

    private void sendCommand(byte[] command) {
        sendCommand(command, SEND_COMMAND_RETRIES + 1);
    }

    /**
     * Marks a command as pending, then tries the write on the handler after SEND_COMMAND_DELAY. A
     * failed write clears the pending flag and re-enters with one fewer retry left. Entering with
     * no retries left, or before the characteristic is bound, fails with ERROR_COMMAND_NOT_SENT.
     */
    private void sendCommand(final byte[] command, final int retries) {
        synchronized (this) {
            if (commandInProgress) {
                throw new IllegalStateException("A command has already been sent to the OTA firmware upgrade characteristic; waiting for response");
            }
            commandInProgress = true;
        }

        if (retries <= 0 || upgradeCharacteristic == null) {
            synchronized (this) {
                commandInProgress = false;
            }
            Log.w(TAG, "Command could not be sent");
            fail(ERROR_COMMAND_NOT_SENT);
            return;
        }

        Log.d(TAG, "Sending command to OTA firmware upgrade characteristic: " + ByteUtils.toHexStringWithSpaces(command, true));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean commandSent = upgradeCharacteristic != null && sensorService.writeBytes(upgradeCharacteristic, command);

                synchronized (this) {
                    commandInProgress = commandSent;
                }

                if (!commandSent && retries > 0) {
                    Log.d(SensorUpgradeProcess.TAG, "Could not send command, retrying (" + (retries - 1) + " retries left)");
                    sendCommand(command, retries - 1);
                    return;
                }

                // During the normal upgrade steps the reply notification drives what happens next,
                // so nothing else is done here.
                if (!State.CANCELED.equals(state) && !State.ERROR.equals(state) && !State.EXIT_BOOTLOADER.equals(state)) {
                    return;
                }

                // In a terminal state, a written EXIT_BOOTLOADER command ends bootloader mode and
                // stops with a reconnect; no reply is awaited.
                if (commandSent) {
                    if (BootloaderPacketBuilder.matchesCommand(command, BootloaderPacketBuilder.BootloaderCommand.EXIT_BOOTLOADER)) {
                        inBootloaderMode = false;
                        stop(true);
                    }
                } else {
                    fail(ERROR_CANNOT_EXIT_BOOTLOADER);
                }
            }
        }, SEND_COMMAND_DELAY);
    }

    /**
     * Reads fields at fixed offsets for the command the current state sent. Example: after
     * ENTER_BOOTLOADER, bytes 4–7 become the silicon ID hex string and byte 8 the revision. A
     * state with no case yields an empty Bundle.
     */
    private Bundle parseCommandResult(byte[] commandResult) {
        Bundle commandData = new Bundle();
        switch (state) {
            case ENTER_BOOTLOADER:
                commandData.putString(SILICON_ID, ByteUtils.toHexStringRange(commandResult, 4, 8));
                commandData.putString(SILICON_REV, ByteUtils.toHexStringRange(commandResult, 8, 9));
                break;
            case GET_FLASH_SIZE:
                commandData.putInt(FLASH_SIZE_DATA_LENGTH, ByteUtils.toIntRange(commandResult, 2, 4));
                commandData.putInt(FLASH_SIZE_START_ROW, ByteUtils.toIntRange(commandResult, 4, 6));
                commandData.putInt(FLASH_SIZE_END_ROW, ByteUtils.toIntRange(commandResult, 6, 8));
                break;
            case SEND_DATA:
                commandData.putByte(SEND_DATA_STATUS, commandResult[2]);
                break;
            case PROGRAM_ROW:
                commandData.putByte(PROGRAM_ROW_STATUS, commandResult[2]);
                break;
            case VERIFY_ROW:
                commandData.putByte(VERIFY_ROW_CHECKSUM, commandResult[4]);
                break;
            case VERIFY_CHECKSUM:
                commandData.putByte(VERIFY_CHECKSUM_STATUS, commandResult[4]);
                break;
        }

        if (commandData.isEmpty()) {
            Log.d(TAG, "No command data parsed");
        } else {
            Log.d(TAG, "Command data:");
            for (String key : commandData.keySet()) {
                Log.d(TAG, "- " + key + " = " + commandData.get(key));
            }
        }

        return commandData;
    }

    /**
     * Drops the oldest entries until there is room, then appends; with 5 entries held, a sixth row
     * removes the first before it is added.
     */
    private void addWriteProgramRowDuration() {
        while (writeProgramRowDurations.size() >= COMMAND_DURATIONS_FLOATING_WINDOW) {
            ((LinkedList) writeProgramRowDurations).removeFirst();
        }
        writeProgramRowDurations.add(System.currentTimeMillis() - writeProgramRowStart);
    }

    private void onUpgradeCharacteristicWritten(boolean successful) {
        // A successful write needs no action because the reply notification follows.
        if (!successful) {
            fail(ERROR_CHARACTERISTIC_WRITE_FAILED);
        }
    }

    /**
     * Clears the pending flag first so the handlers below may send the next command. Byte 1 of the
     * reply is the response code: 0 is success, 1–15 map to named bootloader errors, and any other
     * value to UNKNOWN.
     */
    private void onUpgradeCharacteristicChanged(CharacteristicValue characteristicValue) {
        commandInProgress = false;

        byte[] rawValue = characteristicValue.getRawBytes();
        Log.d(TAG, "Received command result from OTA firmware upgrade characteristic: " + ByteUtils.toHexStringWithSpaces(rawValue, true));
        int responseCode = rawValue[1];
        Log.d(TAG, "Command response code: " + responseCode);
        switch (responseCode) {
            case 0:
                onCommandSuccessful(parseCommandResult(rawValue));
                break;
            case 1:
                fail(ERROR_COMMAND_FAILED, "ERR_FILE");
                break;
            case 2:
                fail(ERROR_COMMAND_FAILED, "ERR_EOF");
                break;
            case 3:
                fail(ERROR_COMMAND_FAILED, "ERR_LENGTH");
                break;
            case 4:
                fail(ERROR_COMMAND_FAILED, "ERR_DATA");
                break;
            case 5:
                fail(ERROR_COMMAND_FAILED, "ERR_CMD");
                break;
            case 6:
                fail(ERROR_COMMAND_FAILED, "ERR_DEVICE");
                break;
            case 7:
                fail(ERROR_COMMAND_FAILED, "ERR_VERSION");
                break;
            case 8:
                fail(ERROR_COMMAND_FAILED, "ERR_CHECKSUM");
                break;
            case 9:
                fail(ERROR_COMMAND_FAILED, "ERR_ARRAY");
                break;
            case 10:
                fail(ERROR_COMMAND_FAILED, "ERR_ROW");
                break;
            case 11:
                fail(ERROR_COMMAND_FAILED, "BTLDR");
                break;
            case 12:
                fail(ERROR_COMMAND_FAILED, "ERR_APP");
                break;
            case 13:
                fail(ERROR_COMMAND_FAILED, "ERR_ACTIVE");
                break;
            case 14:
                fail(ERROR_COMMAND_FAILED, "ERR_UNK");
                break;
            case 15:
                fail(ERROR_COMMAND_FAILED, "ABORT");
                break;
            default:
                fail(ERROR_COMMAND_FAILED, "UNKNOWN");
                break;
        }
    }

    /**
     * Steps are counted as two setup steps, one per row, and one final checksum. For example, with
     * 10 rows the total is 13: ENTER_BOOTLOADER is 0, GET_FLASH_SIZE is 1, row index i is 2 + i,
     * and VERIFY_CHECKSUM is 12. Any other state reports -1.
     */
    private void notifyProgress() {
        if (sensorService == null || firmwareFile == null) {
            return;
        }

        List<FirmwareFile.ProgramRow> programRows = firmwareFile.getProgramRows();
        int progressTotal = 2 + programRows.size() + 1;
        int progressValue = -1;
        if (State.ENTER_BOOTLOADER.equals(state)) {
            progressValue = 0;
        } else if (State.GET_FLASH_SIZE.equals(state)) {
            progressValue = 1;
        } else if (State.VERIFY_CHECKSUM.equals(state)) {
            progressValue = programRows.size() + 2;
        } else if (State.SEND_DATA.equals(state)
                || State.PROGRAM_ROW.equals(state)
                || State.VERIFY_ROW.equals(state)) {
            if (currentProgramRowIndex >= 0) {
                progressValue = 2 + currentProgramRowIndex;
            }
        }

        long averageWriteProgramRowDuration;
        if (!writeProgramRowDurations.isEmpty()) {
            long totalDuration = 0;
            for (long duration : writeProgramRowDurations) {
                totalDuration += duration;
            }
            averageWriteProgramRowDuration = totalDuration / writeProgramRowDurations.size();
        } else {
            averageWriteProgramRowDuration = 0;
        }

        // With an average of 4000 ms and row index 7 of 10, the estimate is 4000 × 3 = 12000 ms;
        // it stays -1 until a row duration has been recorded.
        long remainingTime = -1;
        if (averageWriteProgramRowDuration > 0
                && currentProgramRowIndex >= 0) {
            remainingTime = averageWriteProgramRowDuration * (programRows.size() - currentProgramRowIndex);
        }

        Intent progressIntent = new Intent(EVENT_PROGRESS);
        progressIntent.putExtra(EXTRA_STATE, state);
        progressIntent.putExtra(EXTRA_PROGRESS_TOTAL, progressTotal);
        progressIntent.putExtra(EXTRA_PROGRESS_VALUE, progressValue);
        progressIntent.putExtra(EXTRA_REMAINING_TIME, remainingTime);
        AndroidUtils.broadcast(sensorService, progressIntent);
    }

    /**
     * Steps in the order the run normally passes through them, followed by the two states that end
     * a run early.
     */
    public enum State {
        INITIALIZED,
        PREPARING_FILE,
        ACTIVATING_BOOTLOADER_MODE,
        ENTER_BOOTLOADER,
        GET_FLASH_SIZE,
        SEND_DATA,
        PROGRAM_ROW,
        VERIFY_ROW,
        VERIFY_CHECKSUM,
        EXIT_BOOTLOADER,
        ERROR,
        CANCELED
    }
}
