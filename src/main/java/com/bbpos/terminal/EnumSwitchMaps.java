/*
 * Turns constants of the TerminalEnums and EmvSwipeController enum families into small fixed case
 * numbers, so code elsewhere can branch on a constant by reading array[value.ordinal()]. The
 * twenty arrays form ten pairs, each pair holding one terminal-side enum and one controller-side
 * enum. The static block fills every array once, when the class is first initialized; each listed
 * constant gets a number counted from 1 in the order written. Any constant not listed keeps the
 * array default of 0. Each store sits in its own try, so a constant missing from the enum at run
 * time skips only that entry and the other entries are still filled.
 */
package com.bbpos.terminal;

import com.bbpos.emv.EmvSwipeController;

// Ordinal lookup tables for switch statements over the terminal and controller enums
final class EnumSwitchMaps {
    /**
     * Indexed by EmvSwipeController.TransactionType ordinals and filled further down with CASHBACK
     * as 1 through TRANSFER as 7. Every array here is sized from its enum's values(), so any
     * ordinal of that enum is a valid index. Static initializers run in textual order, so these
     * declarations must stay above the static block that writes into them.
     */
    private static int[] transactionKindMap = new int[EmvSwipeController.TransactionType.values().length];
    /**
     * Terminal-side interrupt table holding only two entries: INTERRUPTED is 1 and
     * PHONE_NOT_SUPPORTED is 2. Any other constant of TerminalEnums.InterruptReason reads 0.
     */
    private static int[] interruptReasonMap = new int[TerminalEnums.InterruptReason.values().length];
    /**
     * Controller-side counterpart, indexed by EmvSwipeController.ControllerError ordinals. It
     * gives the same two names the same numbers 1 and 2, and every other ControllerError constant
     * reads 0.
     */
    private static int[] interruptReasonCodeMap = new int[EmvSwipeController.ControllerError.values().length];
    /**
     * Package-visible so switch code in com.bbpos.terminal can index it directly. Being final
     * fixes only the array reference; the entries themselves stay writable.
     */
    static final int[] transactionTypeMap = new int[TerminalEnums.TransactionType.values().length];
    /**
     * Controller-side start table, indexed by EmvSwipeController.StartMode ordinals: START is 1
     * and START_WITH_FORCE_ONLINE is 2.
     */
    private static int[] startOptionMap = new int[EmvSwipeController.StartMode.values().length];
    /**
     * Terminal-side start table, with START as 1 and START_WITH_FORCE_ONLINE as 2, the same
     * numbers as startOptionMap.
     */
    static final int[] startModeMap = new int[TerminalEnums.StartMode.values().length];
    /**
     * Controller-side entry-mode table: INSERT is 1, SWIPE is 2, SWIPE_OR_INSERT is 3 and TAP is
     * 4.
     */
    static final int[] emvCardEntryModeMap = new int[EmvSwipeController.CardEntryMode.values().length];
    /**
     * Terminal-side entry-mode table, using the same four names and the same numbers as
     * emvCardEntryModeMap.
     */
    static final int[] cardEntryModeMap = new int[TerminalEnums.CardEntryMode.values().length];
    /**
     * Terminal-side result table with 17 numbered constants. Its numbers line up with
     * transactionResultMap only up to 12, because NOT_ACCEPTED (13) exists only here.
     */
    private static int[] emvResultMap = new int[TerminalEnums.EmvResult.values().length];
    /**
     * Controller-side result table with 15 numbered constants. For example, NOT_ICC is 13 here but
     * 14 in emvResultMap, so a number taken from one table must not be matched against the other.
     */
    static final int[] transactionResultMap = new int[EmvSwipeController.TransactionResult.values().length];
    /**
     * Terminal-side TLV table with six entries. BOOTLOADER_NOT_SUPPORT takes 1, which pushes
     * SUCCESS to 3 here, while SUCCESS is 2 in tlvResultMap.
     */
    private static int[] tlvStatusMap = new int[TerminalEnums.TlvStatus.values().length];
    /**
     * Controller-side TLV table with five entries: LENGTH_INCORRECT 1, SUCCESS 2, TAG_INCORRECT 3,
     * TAG_NOT_FOUND 4, TLV_INCORRECT 5.
     */
    static final int[] tlvResultMap = new int[EmvSwipeController.TlvResult.values().length];
    /**
     * Terminal-side card-read table with eight entries, including NO_CARD, which has no
     * counterpart in cardReadResultMap.
     */
    private static int[] cardReadErrorMap = new int[TerminalEnums.CardReadError.values().length];
    /**
     * Controller-side card-read table with eleven entries. NFC_TRACK2, NONE, NO_RESPONSE and
     * TRACK2_ONLY appear only here, so shared names drift apart: USE_ICC_CARD is 11 here but 8 in
     * cardReadErrorMap.
     */
    static final int[] cardReadResultMap = new int[EmvSwipeController.CardReadResult.values().length];
    /**
     * Terminal-side display-message table with 36 entries, from AMOUNT as 1 to WELCOME as 36.
     */
    private static int[] displayMessageMap = new int[TerminalEnums.DisplayMessage.values().length];
    /**
     * Controller-side display-message table, listing the same 36 names in the same order. A given
     * message name therefore has the same number in both tables.
     */
    static final int[] emvDisplayMessageMap = new int[EmvSwipeController.DisplayMessage.values().length];
    /**
     * Terminal-side battery table: CRITICALLY_LOW is 1 and LOW is 2. Every other
     * TerminalEnums.BatteryLevel constant reads 0.
     */
    private static int[] batteryLevelMap = new int[TerminalEnums.BatteryLevel.values().length];
    /**
     * Controller-side battery table, giving CRITICALLY_LOW and LOW the same numbers 1 and 2.
     */
    static final int[] emvBatteryLevelMap = new int[EmvSwipeController.BatteryLevel.values().length];
    /**
     * Terminal-side device-error table with 19 entries, from BTV4_NOT_SUPPORTED as 1 to
     * WAITING_FOR_DEVICE as 19.
     */
    private static int[] deviceErrorMap = new int[TerminalEnums.DeviceError.values().length];
    /**
     * Controller-side error table with 14 entries. Its set of names differs from deviceErrorMap,
     * so shared names get different numbers; COMM_ERROR, for example, is 3 here and 4 there.
     */
    static final int[] errorCodeMap = new int[EmvSwipeController.ErrorCode.values().length];

    static {
        // Resolving an enum constant that the loaded enum class does not have throws
        // NoSuchFieldError. Catching it here leaves that one slot at 0 and lets the block go on.
        // Without the catch, the error would abort class initialization, and every later use of
        // EnumSwitchMaps would fail.
        try {
            // The number stored does not depend on the ordinal. If INTERRUPTED had ordinal 3, slot
            // 3 would hold 1, and a lookup for that constant would return 1.
            interruptReasonMap[TerminalEnums.InterruptReason.INTERRUPTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // If this constant were absent from the enum at run time, only this store would be
            // skipped. INTERRUPTED would still map to 1, and any absent name would read 0.
            interruptReasonMap[TerminalEnums.InterruptReason.PHONE_NOT_SUPPORTED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        // The controller-side interrupt entries use the same numbers as the terminal-side ones, so
        // the same name gives the same case on either side.
        try {
            interruptReasonCodeMap[EmvSwipeController.ControllerError.INTERRUPTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            interruptReasonCodeMap[EmvSwipeController.ControllerError.PHONE_NOT_SUPPORTED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        // Transaction types are numbered 1 to 7 in the order written. PAYMENT, the fourth, gets 4,
        // so a lookup for PAYMENT returns 4 whatever its ordinal is.
        try {
            transactionTypeMap[TerminalEnums.TransactionType.CASHBACK.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionTypeMap[TerminalEnums.TransactionType.GOODS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionTypeMap[TerminalEnums.TransactionType.INQUIRY.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // PAYMENT is 4 here and also 4 in transactionKindMap.
            transactionTypeMap[TerminalEnums.TransactionType.PAYMENT.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionTypeMap[TerminalEnums.TransactionType.REFUND.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionTypeMap[TerminalEnums.TransactionType.SERVICES.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // TRANSFER is the last numbered type at 7. Any other TransactionType constant reads 0.
            transactionTypeMap[TerminalEnums.TransactionType.TRANSFER.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        // The controller's TransactionType gets the same seven names with the same numbers 1 to 7
        // as transactionTypeMap.
        try {
            transactionKindMap[EmvSwipeController.TransactionType.CASHBACK.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionKindMap[EmvSwipeController.TransactionType.GOODS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionKindMap[EmvSwipeController.TransactionType.INQUIRY.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionKindMap[EmvSwipeController.TransactionType.PAYMENT.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionKindMap[EmvSwipeController.TransactionType.REFUND.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionKindMap[EmvSwipeController.TransactionType.SERVICES.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionKindMap[EmvSwipeController.TransactionType.TRANSFER.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        // START is 1 and START_WITH_FORCE_ONLINE is 2. Any other StartMode constant is left at 0.
        try {
            startModeMap[TerminalEnums.StartMode.START.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            startModeMap[TerminalEnums.StartMode.START_WITH_FORCE_ONLINE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        // Same two start names and numbers for the controller's StartMode, matching startModeMap.
        try {
            startOptionMap[EmvSwipeController.StartMode.START.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            startOptionMap[EmvSwipeController.StartMode.START_WITH_FORCE_ONLINE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        // Four entry modes numbered 1 to 4: INSERT, SWIPE, SWIPE_OR_INSERT, TAP.
        try {
            cardEntryModeMap[TerminalEnums.CardEntryMode.INSERT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardEntryModeMap[TerminalEnums.CardEntryMode.SWIPE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardEntryModeMap[TerminalEnums.CardEntryMode.SWIPE_OR_INSERT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // TAP is the highest entry-mode number at 4. An ordinal of an unlisted entry mode
            // returns 0.
            cardEntryModeMap[TerminalEnums.CardEntryMode.TAP.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        // Controller entry modes repeat the terminal numbering exactly, so SWIPE_OR_INSERT is 3 on
        // both sides.
        try {
            emvCardEntryModeMap[EmvSwipeController.CardEntryMode.INSERT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvCardEntryModeMap[EmvSwipeController.CardEntryMode.SWIPE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvCardEntryModeMap[EmvSwipeController.CardEntryMode.SWIPE_OR_INSERT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvCardEntryModeMap[EmvSwipeController.CardEntryMode.TAP.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        // Seventeen result codes, numbered in the order written, which is by name and not by
        // ordinal. APPLICATION_BLOCKED is 1 and TERMINATED is 17.
        try {
            emvResultMap[TerminalEnums.EmvResult.APPLICATION_BLOCKED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // APPROVED is 2 here and also 2 in transactionResultMap. Matching holds only up to
            // MISSING_MANDATORY_DATA (12).
            emvResultMap[TerminalEnums.EmvResult.APPROVED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvResultMap[TerminalEnums.EmvResult.CANCEL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvResultMap[TerminalEnums.EmvResult.CAPK_FAIL.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvResultMap[TerminalEnums.EmvResult.CARD_BLOCKED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvResultMap[TerminalEnums.EmvResult.CARD_NOT_SUPPORTED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvResultMap[TerminalEnums.EmvResult.CONDITION_NOT_SATISFIED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvResultMap[TerminalEnums.EmvResult.DECLINED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvResultMap[TerminalEnums.EmvResult.DEVICE_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvResultMap[TerminalEnums.EmvResult.ICC_CARD_REMOVED.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvResultMap[TerminalEnums.EmvResult.INVALID_ICC_DATA.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvResultMap[TerminalEnums.EmvResult.MISSING_MANDATORY_DATA.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // NOT_ACCEPTED exists only in this result table. It takes 13, so every later name here
            // sits one above its number in transactionResultMap.
            emvResultMap[TerminalEnums.EmvResult.NOT_ACCEPTED.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // NOT_ICC is 14 here, against 13 in transactionResultMap.
            emvResultMap[TerminalEnums.EmvResult.NOT_ICC.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvResultMap[TerminalEnums.EmvResult.NO_EMV_APPS.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvResultMap[TerminalEnums.EmvResult.SELECT_APP_FAIL.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // TERMINATED closes the terminal result table at 17. The same name is 15 on the
            // controller side.
            emvResultMap[TerminalEnums.EmvResult.TERMINATED.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }

        // The controller result table skips NOT_ACCEPTED, so it runs from 1 to 15 rather than 1 to
        // 17.
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.APPLICATION_BLOCKED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.APPROVED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.CANCEL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.CAPK_FAIL.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.CARD_BLOCKED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.CARD_NOT_SUPPORTED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.CONDITION_NOT_SATISFIED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.DECLINED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.DEVICE_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.ICC_CARD_REMOVED.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.INVALID_ICC_DATA.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.MISSING_MANDATORY_DATA.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // NOT_ICC comes right after MISSING_MANDATORY_DATA (12) here, so it is 13, one lower
            // than in emvResultMap.
            transactionResultMap[EmvSwipeController.TransactionResult.NOT_ICC.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transactionResultMap[EmvSwipeController.TransactionResult.NO_EMV_APPS.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // TERMINATED is 15 here. A TransactionResult constant with no entry above, such as any
            // extra value the enum may declare, reads 0.
            transactionResultMap[EmvSwipeController.TransactionResult.TERMINATED.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }

        // Terminal TLV statuses are numbered 1 to 6, starting with BOOTLOADER_NOT_SUPPORT, which
        // has no controller-side entry.
        try {
            tlvStatusMap[TerminalEnums.TlvStatus.BOOTLOADER_NOT_SUPPORT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            tlvStatusMap[TerminalEnums.TlvStatus.LENGTH_INCORRECT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // SUCCESS is 3 here, because BOOTLOADER_NOT_SUPPORT and LENGTH_INCORRECT come before
            // it.
            tlvStatusMap[TerminalEnums.TlvStatus.SUCCESS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            tlvStatusMap[TerminalEnums.TlvStatus.TAG_INCORRECT.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            tlvStatusMap[TerminalEnums.TlvStatus.TAG_NOT_FOUND.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            tlvStatusMap[TerminalEnums.TlvStatus.TLV_INCORRECT.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        // Controller TLV results are numbered 1 to 5. With no bootloader entry, each shared name
        // is one lower than in tlvStatusMap; for example, TLV_INCORRECT is 5 here and 6 there.
        try {
            tlvResultMap[EmvSwipeController.TlvResult.LENGTH_INCORRECT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // SUCCESS is 2 in this table.
            tlvResultMap[EmvSwipeController.TlvResult.SUCCESS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            tlvResultMap[EmvSwipeController.TlvResult.TAG_INCORRECT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            tlvResultMap[EmvSwipeController.TlvResult.TAG_NOT_FOUND.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            tlvResultMap[EmvSwipeController.TlvResult.TLV_INCORRECT.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        // Eight terminal card-read errors, numbered 1 to 8 by name. BAD_SWIPE is 1 and
        // USE_ICC_CARD is 8.
        try {
            cardReadErrorMap[TerminalEnums.CardReadError.BAD_SWIPE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardReadErrorMap[TerminalEnums.CardReadError.ICC.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardReadErrorMap[TerminalEnums.CardReadError.MAG_HEAD_FAIL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardReadErrorMap[TerminalEnums.CardReadError.MCR.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardReadErrorMap[TerminalEnums.CardReadError.NOT_ICC.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // NO_CARD is 6 and has no counterpart in cardReadResultMap, which uses NONE and
            // NO_RESPONSE instead.
            cardReadErrorMap[TerminalEnums.CardReadError.NO_CARD.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // TAP_CARD_DETECTED is 7 here, while in cardReadResultMap it is 9.
            cardReadErrorMap[TerminalEnums.CardReadError.TAP_CARD_DETECTED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardReadErrorMap[TerminalEnums.CardReadError.USE_ICC_CARD.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        // Eleven controller card-read results. The first four names match cardReadErrorMap with
        // numbers 1 to 4, and the tables diverge from NFC_TRACK2 (5) onward.
        try {
            cardReadResultMap[EmvSwipeController.CardReadResult.BAD_SWIPE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardReadResultMap[EmvSwipeController.CardReadResult.ICC.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardReadResultMap[EmvSwipeController.CardReadResult.MAG_HEAD_FAIL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardReadResultMap[EmvSwipeController.CardReadResult.MCR.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // NFC_TRACK2 exists only on the controller side. It takes 5, which shifts every
            // following name.
            cardReadResultMap[EmvSwipeController.CardReadResult.NFC_TRACK2.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardReadResultMap[EmvSwipeController.CardReadResult.NONE.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // NOT_ICC is 7 here and 5 in cardReadErrorMap.
            cardReadResultMap[EmvSwipeController.CardReadResult.NOT_ICC.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardReadResultMap[EmvSwipeController.CardReadResult.NO_RESPONSE.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cardReadResultMap[EmvSwipeController.CardReadResult.TAP_CARD_DETECTED.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // TRACK2_ONLY is 10 and is another controller-only name.
            cardReadResultMap[EmvSwipeController.CardReadResult.TRACK2_ONLY.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // USE_ICC_CARD ends this table at 11.
            cardReadResultMap[EmvSwipeController.CardReadResult.USE_ICC_CARD.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        // Thirty-six terminal display messages, numbered 1 to 36 in the order written. Unlike the
        // result and error pairs, both display tables number the same names identically.
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.AMOUNT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.AMOUNT_OK_OR_NOT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.APPROVED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.APPROVED_PLEASE_SIGN.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.AUTHORISING.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.CALL_YOUR_BANK.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.CANCEL_OR_ENTER.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.CAPK_LOADING_FAILED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.CARD_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.DECLINED.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.ENTER_AMOUNT.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // ENTER_PIN is 12, and EmvSwipeController.DisplayMessage.ENTER_PIN is also 12.
            displayMessageMap[TerminalEnums.DisplayMessage.ENTER_PIN.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.INCORRECT_PIN.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.INSERT_CARD.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.INSERT_OR_SWIPE_CARD.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // The longest name still takes the next number in sequence, 16, right after
            // INSERT_OR_SWIPE_CARD (15).
            displayMessageMap[TerminalEnums.DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.INSERT_OR_TAP_CARD.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.LAST_PIN_TRY.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.MULTIPLE_CARDS_DETECTED.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.NOT_ACCEPTED.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.ONLINE_REQUIRED.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.PIN_OK.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.PLEASE_WAIT.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.PRESENT_ONLY_ONE_CARD.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // PROCESSING (25) comes before PROCESSING_ERROR (26), so the shorter name gets the
            // lower number.
            displayMessageMap[TerminalEnums.DisplayMessage.PROCESSING.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.PROCESSING_ERROR.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.REMOVE_CARD.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.SELECT_ACCOUNT.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.TAP_CARD_AGAIN.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.TRANSACTION_TERMINATED.ordinal()] = 31;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.TRY_AGAIN.ordinal()] = 32;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.TRY_ANOTHER_INTERFACE.ordinal()] = 33;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.USE_CHIP_READER.ordinal()] = 34;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            displayMessageMap[TerminalEnums.DisplayMessage.USE_MAG_STRIPE.ordinal()] = 35;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // WELCOME closes the terminal message table at 36. Any other DisplayMessage constant
            // reads 0.
            displayMessageMap[TerminalEnums.DisplayMessage.WELCOME.ordinal()] = 36;
        } catch (NoSuchFieldError ignored) {
        }

        // The controller display table repeats the terminal numbering, AMOUNT as 1 through WELCOME
        // as 36, name for name.
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.AMOUNT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.AMOUNT_OK_OR_NOT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.APPROVED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.APPROVED_PLEASE_SIGN.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.AUTHORISING.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.CALL_YOUR_BANK.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.CANCEL_OR_ENTER.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.CAPK_LOADING_FAILED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.CARD_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.DECLINED.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.ENTER_AMOUNT.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // ENTER_PIN is 12 here as well, matching displayMessageMap.
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.ENTER_PIN.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.INCORRECT_PIN.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.INSERT_CARD.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.INSERT_OR_SWIPE_CARD.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.INSERT_OR_TAP_CARD.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.LAST_PIN_TRY.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.MULTIPLE_CARDS_DETECTED.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.NOT_ACCEPTED.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.ONLINE_REQUIRED.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.PIN_OK.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // PLEASE_WAIT is 23 on both sides.
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.PLEASE_WAIT.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.PRESENT_ONLY_ONE_CARD.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.PROCESSING.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.PROCESSING_ERROR.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.REMOVE_CARD.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.SELECT_ACCOUNT.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.TAP_CARD_AGAIN.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.TRANSACTION_TERMINATED.ordinal()] = 31;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.TRY_AGAIN.ordinal()] = 32;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.TRY_ANOTHER_INTERFACE.ordinal()] = 33;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.USE_CHIP_READER.ordinal()] = 34;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.USE_MAG_STRIPE.ordinal()] = 35;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // WELCOME is 36, the last display number on the controller side.
            emvDisplayMessageMap[EmvSwipeController.DisplayMessage.WELCOME.ordinal()] = 36;
        } catch (NoSuchFieldError ignored) {
        }
        // Only two battery levels get numbers: CRITICALLY_LOW is 1 and LOW is 2. Any other level,
        // if the enum has one, reads 0.
        try {
            batteryLevelMap[TerminalEnums.BatteryLevel.CRITICALLY_LOW.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            batteryLevelMap[TerminalEnums.BatteryLevel.LOW.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        // The controller's battery levels use the same two names and numbers as batteryLevelMap.
        try {
            emvBatteryLevelMap[EmvSwipeController.BatteryLevel.CRITICALLY_LOW.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            emvBatteryLevelMap[EmvSwipeController.BatteryLevel.LOW.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        // Nineteen terminal device errors, numbered 1 to 19 by name. Several entries, such as
        // BTV4_NOT_SUPPORTED, FAIL_TO_START_BTV2 and WAITING_FOR_DEVICE, appear only on this side.
        try {
            deviceErrorMap[TerminalEnums.DeviceError.BTV4_NOT_SUPPORTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.CMD_NOT_AVAILABLE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.CMD_NOT_SUPPORT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // COMM_ERROR is 4 here, because BTV4_NOT_SUPPORTED and both CMD_ entries come before
            // it. On the controller side it is 3.
            deviceErrorMap[TerminalEnums.DeviceError.COMM_ERROR.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.COMM_LINK_UNINITIALIZED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.CRC_ERROR.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.DEVICE_BUSY.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.FAIL_TO_START_AUDIO.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.FAIL_TO_START_BTV2.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // FAIL_TO_START_BTV4 is 10, right after FAIL_TO_START_BTV2 (9).
            deviceErrorMap[TerminalEnums.DeviceError.FAIL_TO_START_BTV4.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.FAIL_TO_START_SERIAL.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.FIRMWARE_NOT_SUPPORTED.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.ILLEGAL_STATE.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.INPUT_INVALID.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.INVALID_FUNCTION_IN_CURRENT_MODE.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.TIMEOUT.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // UNKNOWN is 17 here and 13 in errorCodeMap, so numbers taken from the two error
            // tables must not be compared.
            deviceErrorMap[TerminalEnums.DeviceError.UNKNOWN.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            deviceErrorMap[TerminalEnums.DeviceError.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // WAITING_FOR_DEVICE closes the terminal error table at 19.
            deviceErrorMap[TerminalEnums.DeviceError.WAITING_FOR_DEVICE.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }

        // Fourteen controller error codes. CASHBACK_NOT_SUPPORTED, DEVICE_RESET,
        // INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE and INPUT_ZERO_VALUES appear only here, so the
        // numbering differs from deviceErrorMap from the first entry on.
        try {
            errorCodeMap[EmvSwipeController.ErrorCode.CASHBACK_NOT_SUPPORTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[EmvSwipeController.ErrorCode.CMD_NOT_AVAILABLE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // COMM_ERROR is 3 here, since only CASHBACK_NOT_SUPPORTED and CMD_NOT_AVAILABLE come
            // before it.
            errorCodeMap[EmvSwipeController.ErrorCode.COMM_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[EmvSwipeController.ErrorCode.CRC_ERROR.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[EmvSwipeController.ErrorCode.DEVICE_BUSY.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[EmvSwipeController.ErrorCode.DEVICE_RESET.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[EmvSwipeController.ErrorCode.FAIL_TO_START_AUDIO.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // INPUT_INVALID is 8, followed by three INPUT_ names (9 to 11) that have no
            // terminal-side entry.
            errorCodeMap[EmvSwipeController.ErrorCode.INPUT_INVALID.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[EmvSwipeController.ErrorCode.INPUT_INVALID_FORMAT.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[EmvSwipeController.ErrorCode.INPUT_OUT_OF_RANGE.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[EmvSwipeController.ErrorCode.INPUT_ZERO_VALUES.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[EmvSwipeController.ErrorCode.TIMEOUT.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorCodeMap[EmvSwipeController.ErrorCode.UNKNOWN.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // VOLUME_WARNING_NOT_ACCEPTED is the last entry at 14, against 18 in deviceErrorMap.
            // Any ErrorCode constant not listed reads 0.
            errorCodeMap[EmvSwipeController.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
