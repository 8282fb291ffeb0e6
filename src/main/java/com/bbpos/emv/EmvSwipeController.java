package com.bbpos.emv;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** Controller for EMV card readers
 */
public final class EmvSwipeController {
    /**
     * Single shared controller; created on the first getInstance call and cleared by release(), so
     * the next getInstance builds a new DeviceCore.
     */
    private static EmvSwipeController instance = null;
    private EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
        device = new DeviceCore(context, listener);
    }

    /** To get an instance of EmvSwipeController
     *
     * @param context context of Activity
     * @param listener listener to receive callbacks (can't be null)
     * @return instance of EmvSwipeController
     */
    public static EmvSwipeController getInstance(Context context, EmvSwipeControllerListener listener) {
        // The listener is checked on every call, even when an instance already exists, so a null
        // listener never replaces the current one.
        if (listener == null) {
            throw new IllegalArgumentException("EmvSwipeControllerListener cannot be null");
        }
        if (instance == null) {
            // Context is only required when the instance is first created; later calls ignore it,
            // even if it is null or a different Activity.
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new EmvSwipeController(context, listener);
        } else {
            // A later call keeps the existing device and only swaps the static listener on
            // DeviceCore. Callbacks then go to the newest caller, and the previous listener
            // receives nothing.
            DeviceCore.controllerListener = listener;
        }
        return instance;
    }

    /**
     * All public operations delegate to this object; it is set once in the constructor and never
     * reassigned.
     */
    private DeviceCore device;

    /** to interface with reader, implement this interface
     *
     */
    public interface EmvSwipeControllerListener {
        /** device has connected
         *
         */
        void onConnected();
        /** device has disconnected
         *
         */
        void onDisconnected();

        /** card entry mode has been set
         *
         * @param mode entry mode set
         */
        void onCardEntryMode(CardEntryMode mode);

        /**
         * to receive card entry information
         *
         * @param cardEntryModeList list of card entry information
         */
        void onCardEntryModes(List<CardEntryInfo> cardEntryModeList);

        /**
         * to receive card entry information
         *
         * @param cardEntryModeList card entry information
         */
        void onCardEntryMode(CardEntryInfo cardEntryModeList);

        /** Status of reader
         *
         * @param connected true if connected, false if not
         */
        void onStatusChanged(boolean connected);

        /** Status of reader
         *
         * @param connected true if connected, false if not
         * @param msg message
         */
        void onStatusChangedWithMessage(boolean connected, String msg);

        /** Status of reader
         *
         * @param status status
         */
        void onStatus(String status);

        /** On Warning
         *
         * @param errorMessage the type of warning
         */
        void onWarning(String errorMessage);

        /** On Error
         *
         * @param errorCode error code
         * @param errorMessage error message
         */
        void onError(ErrorCode errorCode, String errorMessage);

        /** reader insertion status has changed
         *
         * @param status new status
         */
        void onPowerChanged(boolean status);

        /** reader insertion status has changed
         *
         * @param status new status
         * @param errorMessage error message
         */
        void onPowerChangedWithMessage(boolean status, String errorMessage);



        /** command has finished
         *
         * @param isSuccess true if command executed successfully
         * @param response response after command is executed
         * @param responseType response type
         */
        void onCommandResult(boolean isSuccess, String response, int responseType);

        /** card read has finished
         *
         * @param cardReadResult card read result {@link CardReadResult}
         * @param info hashtable containing card data
         */
        void onCardRead(CardReadResult cardReadResult, Hashtable<String, String> info);

        /** on Success to continue the transaction
         *
         */
        void onSuccess();

        /** the transaction was cancelled
         *
         */
        void onCancelled();

        /** EmvSwipeController transaction has completed
         *
         * @param isSuccess true if transaction has succeeded
         * @param msg message
         * @param errorMessage error message
         * @param messgeType message type
         */
        void onTransactionComplete(boolean isSuccess, String msg, String errorMessage, int messgeType);

        /** started
         *
         */
        void onStarted();

        /**
         * on Data received
         *
         * @param data on data received
         */
        void onData(Hashtable<String, String> data);

        /**
         * on Data received
         *
         * @param dataList on data received
         */
        void onDataList(ArrayList<String> dataList);

        /**
         * On Data Received
         *
         * @param isSignatureRequired on Whether signature is required or not
         * @param transactionData the data received data in hashtable format
         */
        void onDataReceived(boolean isSignatureRequired, Hashtable<String, String> transactionData);

        /**
         * Receives a hashtable of updated data; the key set is defined by DeviceCore.
         */
        void onDataUpdated(Hashtable<String, String> data);

        /** To receive display input messages
         *
         * @param msg display message
         */
        void onMessage(String msg);

        /** to receive display instructions
         *
         * @param displayMessage instruction
         */
        void onDisplayMessage(DisplayMessage displayMessage);

        /** to receive result of transaction
         *
         * @param transactionResult result {@link TransactionResult}
         */
        void onTransactionResult(TransactionResult transactionResult);

        /** to receive result response
         *
         * @param tlvResult tlv result from reader {@link EmvSwipeController.TlvResult}
         */
        void onTlvResult(TlvResult tlvResult);

        /** to receive result response
         *
         * @param tlvResult tlv result from reader {@link EmvSwipeController.TlvResult}
         * @param tlvData tlv data
         */
        void onTlvResultWithData(TlvResult tlvResult, String tlvData);

        /** is debug logging enabled
         *
         * @param isEnabled true or false if enabled
         */
        void onDebugChanged(boolean isEnabled);

        /** to receive device firmware version
         *
         * @param firmwareVersion firmware version
         */
        void onFirmwareVersion(String firmwareVersion);

        /**
         * on Request Data
         *
         * @param requestData request data
         */
        void onRequestData(Hashtable<String, String> requestData);

        /** to notify the battery level
         *
         * @param message battery level {@link BatteryLevel}
         */
        void onBatteryLow(BatteryLevel message);

        /** to received payment result text
         *
         * @param result payment result
         */
        void onApproval(String result);

        /** to receive a notification
         *
         * @param status notification text
         */
        void onNotification(String status);

        /** amount has been requested
         *
         */
        void onAmountRequested();

        /** indicates when user has requested to enter their pin
         *
         */
        void onPinRequested();

        /** returns response data
         *
         * @param data response data
         */
        void onResponseData(Hashtable<String, String> data);

        /** to receive timeout status has been reached
         *
         */
        void onTimeout();

        /** to receive key data
         *
         * @param tlvs key data
         */
        void onKeyData(Hashtable<Integer, String> tlvs);

        /** currency has been set
         *
         * @param currency currency type
         */
        void onCurrencySet(String currency);

        /** card has been removed while transaction was being processed
         *
         */
        void onCardRemoved();

        /** display has changed
         *
         */
        void onDisplayChanged(String buttonPressed);

        /** device serial number
         *
         * @param serialNumber device serial number
         */
        void onSerialNumber(String serialNumber);
    }

    /** Display messages
     *
     */
    public static enum DisplayMessage {
        /** Amount
         */
        AMOUNT,
        /** Please check the amount
         */
        AMOUNT_OK_OR_NOT,
        APPROVED,
        /** please call your bank
         */
        CALL_YOUR_BANK,
        /** cancel or enter
         */
        CANCEL_OR_ENTER,
        /** card error
         */
        CARD_ERROR,
        DECLINED,
        /** enter amount
         */
        ENTER_AMOUNT,
        /** Enter PIN
         */
        ENTER_PIN,
        /** incorrect PIN
         */
        INCORRECT_PIN,
        INSERT_CARD,
        /** not accepted
         */
        NOT_ACCEPTED,
        /** PIN OK
         */
        PIN_OK,
        PLEASE_WAIT,
        /** processing error
         */
        PROCESSING_ERROR,
        /** remove card
         */
        REMOVE_CARD,
        USE_CHIP_READER,
        USE_MAG_STRIPE,
        /** try again
         */
        TRY_AGAIN,
        /** refer to your payment device
         */
        REFER_TO_YOUR_PAYMENT_DEVICE,
        /** transaction terminated
         */
        TRANSACTION_TERMINATED,
        /** try another interface
         */
        TRY_ANOTHER_INTERFACE,
        /** online required
         */
        ONLINE_REQUIRED,
        /** processing
         */
        PROCESSING,
        /** welcome
         */
        WELCOME,
        /** present only one card
         */
        PRESENT_ONLY_ONE_CARD,
        /** capk loading failed
         */
        CAPK_LOADING_FAILED,
        /** last pin try
         */
        LAST_PIN_TRY,
        /** insert or tap the card
         */
        INSERT_OR_TAP_CARD,
        /** please select an account
         */
        SELECT_ACCOUNT,
        /** approved please sign
         */
        APPROVED_PLEASE_SIGN,
        /** tap card again
         */
        TAP_CARD_AGAIN,
        /** authorizing
         */
        AUTHORISING,
        /** insert or swipe card or tap another card
         */
        INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD,
        /** insert or swipe card
         */
        INSERT_OR_SWIPE_CARD,
        /** multiple cards detected
         */
        MULTIPLE_CARDS_DETECTED,
    }

    /** result for transaction approval
     */
    public enum ApprovalResult {
        /** approved
         */
        APPROVED,
        /** declined
         */
        DECLINED,
    }

    /** Transaction Result
     *
     */
    public enum TransactionResult {
        /** approved
         */
        APPROVED,
        /** terminated
         */
        TERMINATED,
        /** declined
         */
        DECLINED,
        /** cancelled
         */
        CANCEL,
        /** capk failed
         */
        CAPK_FAIL,
        /** not icc
         */
        NOT_ICC,
        /** card blocked
         */
        CARD_BLOCKED,
        /** device error
         */
        DEVICE_ERROR,
        /** card not supported
         */
        CARD_NOT_SUPPORTED,
        /** missing mandatory data
         */
        MISSING_MANDATORY_DATA,
        /** no emv apps
         */
        NO_EMV_APPS,
        /** invalid icc data
         */
        INVALID_ICC_DATA,
        /** condition not satisfied
         */
        CONDITION_NOT_SATISFIED,
        /** application blocked
         */
        APPLICATION_BLOCKED,
        /** icc card removed
         */
        ICC_CARD_REMOVED;
    }

    /** result for getting TLV data
     */
    public enum TlvResult {
        /**
         * Outcome reported through onTlvResult and onTlvResultWithData.
         */
        SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, TAG_INCORRECT
    }

    /**
     * Level passed to onBatteryLow; CRITICALLY_LOW is the more severe of the two.
     */
    public static enum BatteryLevel {
        LOW, CRITICALLY_LOW;
    }

    /**
     * Result of a power operation on the reader.
     */
    public enum PowerStatus {
        /** power operation was successful
         */
        SUCCESS,
        /** power is not yet on
         */
        NOT_YET_POWER_ON,
        /** no reader response
         */
        NO_RESPONSE,
    }

    /**
     * Controller-level failures, separate from the device ErrorCode values.
     */
    public enum ControllerError {
        /** phone not supported
         */
        PHONE_NOT_SUPPORTED,
        /** interrupted
         */
        INTERRUPTED,

    }

    /**
     * Generic success or failure flag.
     */
    public enum OperationResult {
        SUCCESS, FAIL,
    }

    /** transaction types
     */
    public enum TransactionType {
        /**
         * Kind of transaction being performed.
         */
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND,
    }

    /** result of card read
     *
     */
    public enum CardReadResult {
        /** no card read
         */
        NONE,
        /** ICC
         */
        ICC,
        /** NOT_ICC
         */
        NOT_ICC,
        /** bad swipe
         */
        BAD_SWIPE,
        /**
         * Magnetic card read.
         */
        MCR,
        /** mag head fail
         */
        MAG_HEAD_FAIL,
        /** no response
         */
        NO_RESPONSE,
        /** is track2 only
         */
        TRACK2_ONLY,
        /** NFC Track2 only
         */
        NFC_TRACK2,
        /** use ICC card
         */
        USE_ICC_CARD,
        /**
         * A contactless card was detected.
         */
        TAP_CARD_DETECTED
    }

    /** mode in which card is accepted
     *
     */
    public enum CardEntryMode {
        /** mag swipe
         */
        SWIPE,
        /** insert
         */
        INSERT,
        /** NFC tap
         */
        TAP,
        /** swipe or insert
         */
        SWIPE_OR_INSERT,
    }

    /**
     * Error codes passed to onError; COMM_ERROR is raised after repeated bad audio frames.
     */
    public enum ErrorCode {
        /** unknown error, cause not determined
         */
        UNKNOWN,
        /**  command not available
         */
        CMD_NOT_AVAILABLE,
        /** timeout
         */
        TIMEOUT,
        /** device was reset
         */
        DEVICE_RESET,
        /** device is busy
         */
        DEVICE_BUSY,
        /** input parameter or data is out of range
         */
        INPUT_OUT_OF_RANGE,
        /** input parameter or data has wrong format
         */
        INPUT_INVALID_FORMAT,
        /** input parameter or data has zero value
         */
        INPUT_ZERO_VALUES,
        /** input parameter or data is invalid
         */
        INPUT_INVALID,
        /** cashback is not supported
         */
        CASHBACK_NOT_SUPPORTED,
        /** crc error
         */
        CRC_ERROR,
        /** communication error
         */
        COMM_ERROR,
        /** volume warning not accepted
         */
        VOLUME_WARNING_NOT_ACCEPTED,
        /** fail to start audio
         */
        FAIL_TO_START_AUDIO,
        /** communication link uninitialized
         */
        COMM_LINK_UNINITIALIZED,
        /** function not available in current mode
         */
        INVALID_FUNCTION_IN_CURRENT_MODE,
        /** USB device not found
         */
        USB_DEVICE_NOT_FOUND,
        /** USB permission denied
         */
        USB_DEVICE_PERMISSION_DENIED,
    }

    /**
     * Physical link used to reach the reader.
     */
    public enum ConnectionType {
        /** no connection
         */
        NONE,
        /** AUDIO connection
         */
        AUDIO,
        /** USB
         */
        USB;
    }

    /** start mode for the device
     *
     */
    public enum StartMode {
        /**
         * Normal start.
         */
        START,
        /** start with force online
         */
        START_WITH_FORCE_ONLINE,
    }

    /** starts detecting the reader
     *
     */
    public final void startDetection() {
        device.startDetection();
    }

    /** stops detecting the reader
     *
     */
    public final void stopDetection() {
        device.stopDetection();
    }

    /** starts a transaction
     *
     *  @param transactionData transaction data
     */
    public final void startTransaction(Hashtable<String, Object> transactionData) {
        device.startTransaction(transactionData);
    }

    /** cancel current transaction
     *
     */
    public final void cancelTransaction() {
        device.cancelTransaction();
    }


    /**
     * Passes configuration entries through to DeviceCore unchanged.
     */
    public final void setConfig(Hashtable<String, Object> transactionData) {
        device.setConfig(transactionData);
    }

    /**
     * send a command to the reader
     *
     * @param apduCommand command string
     */
    public final void sendCommand(String apduCommand) {
        device.sendCommand(apduCommand);
    }

    /**
     * set additional transaction parameters
     *
     * @param terminalSettings additional transaction parameters
     */
    public final void setParams(Hashtable<String, Object> terminalSettings) {
        device.setParams(terminalSettings);
    }


    /** set timeout
     *
     * @param timeoutMillis timeout value
     */
    public final void setTimeout(int timeoutMillis) {
        device.setTimeout(timeoutMillis);
    }

    /** To start card data reader
     *
     */
    public final void startCardReading() {
        device.startCardReading();
    }

    /**
     * Sends the raw string to the device without any checking at this layer.
     */
    public final void sendPacket(String rawData) {
        device.sendPacket(rawData);
    }

    /** reset reader device
     *
     */
    public final void resetDevice() {
	    device.resetDevice();
    }

    /** disconnect reader
     *
     */
    public final void disconnect() {
        device.disconnect();
    }

    /**
     * Turns the audio link on or off.
     */
    public final void setAudioEnabled(boolean enabled) {
        device.setAudioEnabled(enabled);
    }

    /** always enables the mode; the argument is not used
     *
     */
    public final void enableDeviceMode(boolean b) {
        // The literal true is passed no matter what the caller gives.
        device.enableDeviceMode(true);
    }

    /** set the display text on reader
     *
     * @param text string of display text
     */
    public final void setDisplayText(String text) {
        device.setDisplayText(text);
    }

    /**
     * Passes the approval decision to the device.
     */
    public final void setResult(ApprovalResult result) {
        device.setResult(result);
    }

    /**
     * Passes a message string to the device.
     */
    public final void setMessage(String msg) {
        device.setMessage(msg);
    }

    /** enables debug mode.
     *
     * @param debug true to enable, false to disable
     */
    public final void setDebugMode(boolean debug) {
        device.setDebugMode(debug);
    }





    /** clears the screen on the reader
     *
     */
    public final void clearScreen() {
        device.clearScreen();
    }

    /** put the reader to sleep.
     *
     */
    public final void sleep() {
        device.sleep();
    }

    /**
     * Same as sendCommand, with a timeout value passed through.
     */
    public final void sendCommandWithTimeout(String cmd, int timeout) {
        device.sendCommandWithTimeout(cmd, timeout);
    }

    /** sets the prompt on the reader
     *
     * @param prompt string value of prompt
     */
    public final void setPrompt(String prompt) {
        device.setPrompt(prompt);
    }

    /** load certificate authority public keys
     *
     * @param capks the hashtable containing CAPKs
     */
    public final void loadCapks(Hashtable<Integer, String[]> capks) {
        device.loadCapks(capks);
    }

    /** start online processing
     *
     */
    public final void startOnlineProcessing() {
        device.startOnlineProcessing();
    }

    /** process the transaction
     *
     */
    public final void processTransaction() {
        device.processTransaction();
    }

    /**
     * Stores a serial number on the device core.
     */
    public final void setSerialNumber(String serialNumber) {
        device.setSerialNumber(serialNumber);
    }

    /**
     * Asks the device to check for a card.
     */
    public final void pollCard() {
        device.pollCard();
    }

    /**
     * Clears the current card state on the device.
     */
    public final void clearCard() {
        device.clearCard();
    }


    /** always enables EMV mode; the argument is not used
     *
     */
    public final void enableEmvMode(boolean b) {
        // The literal true is passed no matter what the caller gives.
        device.enableEmvMode(true);
    }

    /** release the device
     *
     */
    public final void release() {
        device.release();
        // Cleared after the device is released, so the next getInstance builds a fresh controller.
        // The old reference must not be used after this.
        instance = null;
    }

    /** sends raw bytes to the reader
     *
     */
    public final void sendBytes(byte[] rawData) {
        device.sendBytes(rawData);
    }

    /**
     * Key roles named by their comments.
     */
    public enum KeyType {
        /** track encryption key
         */
        TEK,
        /** MAC key
         */
        TAK,
        /** PIN encryption key
         */
        TPK,
    }

    /**
     * Cipher and MAC methods named by their comments.
     */
    public enum CipherMode {
        /** Triple DES ECB method
         */
        TDES_ECB,
        /** Triple DES CBC method
         */
        TDES_CBC,
        /** AES ECB method
         */
        AES_ECB,
        /** AES CBC method
         */
        AES_CBC,
        /** MAC ANSI X9.9 method
         */
        MAC_ANSI_X9_9,
        /** MAC ANSI X9.19 method
         */
        MAC_ANSI_X9_19,
        /** 3DES MAC Method 1
         */
        MAC_METHOD_1,
        /** 3DES MAC Method 2
         */
        MAC_METHOD_2,
    }

    /**
     * Padding applied to the data before the cipher runs.
     */
    public enum PaddingMode {
        /** zero padding
         */
        ZERO_PADDING,
        /** PKCS7 padding
         */
        PKCS7,
    }

    /**
     * How working keys are loaded.
     */
    public enum KeyLoadingMode {
        /** load by device, 16 bytes random number
         */
        BY_DEVICE_16_BYTES_RANDOM_NUMBER,
        /** load by device, 8 bytes random number
         */
        BY_DEVICE_8_BYTES_RANDOM_NUMBER,
        /** both
         */
        BOTH,
        /** load by server, 16 bytes working key
         */
        BY_SERVER_16_BYTES_WORKING_KEY,
        /** load by server, 8 bytes working key
         */
        BY_SERVER_8_BYTES_WORKING_KEY,
        /** 16 bytes key stored in device
         */
        STORED_IN_DEVICE_16_BYTES_KEY,
    }

}
