/*
 * Wraps a native contact-card library in one shared instance and turns its integer return codes
 * into exceptions. enableCard powers a slot and parses the answer-to-reset bytes into a
 * ContactCard marked with state 2. transmit sends command bytes to that card's slot and unpacks a
 * length-prefixed reply, and disableCard closes the slot and sets state 3. On any nonzero native
 * code the value goes first to ErrorCheck.checkResult and then to throwError, which raises an
 * IccException with a fixed message. A NO_CARD_ERROR from close or command also sets the card's
 * state to 0 before the exception.
 */
package ralrorel;

import java.nio.ByteBuffer;

public final class IccReader {
    
    /**
     * Holder idiom: the JVM initializes InstanceHolder only when getInstance first reads it, so
     * the single instance is built on first use, and class initialization makes that step
     * thread-safe.
     */
    private static final class InstanceHolder
    {
        private static IccReader instance = new IccReader();
    }
    
    static
    {
        // Runs once when the class is initialized; every native method below resolves against this
        // library, and if it cannot be loaded, System.load throws and the class cannot be used.
        System.load("/system/lib/libposicc.so");
    }
    public static IccReader getInstance()
    {
        return InstanceHolder.instance;
    }
    private IccReader()
    {
        
    }
    
    /**
     * Valid slot numbers are 0 to 4; check and enableCard reject anything outside that range with
     * IllegalArgumentException.
     */
    public static final byte ICCARD_SLOT = 0x00;
    public static final byte PSAMCARD_SLOT1 = 0x01;
    public static final byte PSAMCARD_SLOT2 = 0x02;
    public static final byte PSAMCARD_SLOT3 = 0x03;
    public static final byte PSAMCARD_SLOT4 = 0x04;

    /**
     * enableCard accepts only modes 1 to 3 and passes the value unchanged to the native open.
     */
    public static final byte CARD_VCC_5V = 0x01;
    public static final byte CARD_VCC_3V = 0x02;
    public static final byte CARD_VCC_1V8 = 0x03;

    /* Exception and error type */
    private static final int POWER_VOLTAGE_ERROR 		= -2100;
    /**
     * Negative codes returned by the native calls, from -2100 to -2111; throwError and
     * errorMessage map each one to a fixed text, and any other value maps to the default text.
     */
    private static final int SLOT_INDEX_ERROR 			= -2101;
    private static final int PARITY_ERROR				= -2102;
    private static final int PARAMETER_ERROR			= -2103;
    private static final int PROTOCOL_ERROR				= -2104;
    private static final int DATA_TOO_LONG_ERROR		= -2105;
    private static final int NO_CARD_ERROR				= -2106;
    private static final int CARD_NOT_RESET_ERROR		= -2107;

    private static final int COMMUNICATION_ERROR 		= -2108;
    private static final int PPS_FAILED_ERROR			= -2109;

    private static final int ATR_ERROR					= -2110;
    private static final int APDU_ERROR					= -2111;
    
    /**
     * Returns the same text that throwError would use for a code, without throwing.
     */
    private static String errorMessage(int code)
    {
        String msg = null;
        
        switch(code)
        {
        case POWER_VOLTAGE_ERROR : 
            msg = "Power supply voltage error";
            break;
        case SLOT_INDEX_ERROR:
            msg = "Slot index error";
            break;
        case PARITY_ERROR:
            msg = "Parity check error";
            break;
        case PARAMETER_ERROR:
            msg = "Parameter error";
            break;
        case PROTOCOL_ERROR:
            msg = "Protocol error";
            break;
        case DATA_TOO_LONG_ERROR:
            msg = "Data is too long (LC)";
            break;
        case NO_CARD_ERROR:
            msg = "No card in the slot";
            break;
        case CARD_NOT_RESET_ERROR:
            msg = "The card is not reset";
            break;
        case COMMUNICATION_ERROR:
            msg = "Card communication error";
            break;
        case PPS_FAILED_ERROR:
            msg = "PPS failed";
            break;
        case ATR_ERROR:
            msg = "ATR error";
            break;
        case APDU_ERROR:
            msg = "APDU error";
            break;
        default:
            msg = "unkown error";
            break;
        }
        return msg;
    }
    
    /**
     * Never returns normally; it always ends by throwing, so code after a call to it only runs if
     * an earlier step threw first.
     */
    private void throwError(int code) throws IccException
    {
        String msg = null;
        
        switch(code)
        {
        case POWER_VOLTAGE_ERROR : 
            msg = "Power supply voltage error";
            break;
        case SLOT_INDEX_ERROR:
            msg = "Slot index error";
            break;
        case PARITY_ERROR:
            msg = "Parity check error";
            break;
        case PARAMETER_ERROR:
            msg = "Parameter error";
            break;
        case PROTOCOL_ERROR:
            msg = "Protocol error";
            break;
        case DATA_TOO_LONG_ERROR:
            msg = "Data is too long (LC)";
            break;
        case NO_CARD_ERROR:
            msg = "No card in the slot";
            break;
        case CARD_NOT_RESET_ERROR:
            msg = "The card is not reset";
            break;
        case COMMUNICATION_ERROR:
            msg = "Card communication error";
            break;
        case PPS_FAILED_ERROR:
            msg = "PPS failed";
            break;
        case ATR_ERROR:
            msg = "ATR error";
            break;
        case APDU_ERROR:
            msg = "APDU error";
            break;
        default:
            msg = "unkown error";
            break;
        }
        throw new IccException(msg);
    }
    
    /**
     * Reports presence only: a native result of 0 gives true, and any other value, including an
     * error code, gives false rather than an exception.
     */
    public final boolean check(byte slot) 
            throws java.io.IOException, IccException
    {
        boolean cardPresent = false;
        int retValue = 0;
        
        // slot is a signed byte, so a value such as 0x80 is negative and is rejected here too.
        if (slot > 4 || slot < 0)
        {
            throw new IllegalArgumentException("Slot number is illegal");
        }
        if ((retValue = _icc_check(slot)) == 0)
        {
            cardPresent = true;
        }
        return cardPresent;
    }
    
    public final ContactCard enableCard(byte slot, 
                                        byte vccMode, 
                                        boolean emvMode) 
                                        throws java.io.IOException, IccException
    {
        ContactCard icc = null;
        
        if (slot > 4 || slot < 0)
        {
            throw new IllegalArgumentException("Slot number is illegal");
        }
        if (vccMode <= 0 || vccMode > 3)
        {
            throw new IllegalArgumentException("VCC mode is illegal");
        }
        
        // In non-EMV mode the high bit is set, so slot 1 becomes 0x81; this flagged value is what
        // the native open receives and what is stored in the ContactCard.
        if (!emvMode)
        {
            slot = (byte)(slot | 0x80);
        }
        // The native open fills the first byte with the answer-to-reset length and the following
        // bytes with the data itself.
        byte[] atr = new byte[40];
        byte[] atrData = null;
        
        int retValue = 0;
        
        retValue = _icc_open(slot, vccMode, atr);
        if (retValue != 0)
        {
            ErrorCheck.checkResult(retValue);
            throwError(retValue);
        }
        
        // The length byte must lie between 0 and 39 so that copying from index 1 stays inside the
        // 40-byte buffer; a byte above 0x7F reads as negative and is rejected. For example, atr[0]
        // = 12 copies bytes 1 to 12.
        if (atr[0] < 0 || atr[0] > atr.length - 1)
        {
            throwError(ATR_ERROR);
        }
        atrData = new byte[atr[0]];
        System.arraycopy(atr, 1, atrData, 0, atr[0]);
        
        icc = new ContactCard(slot, vccMode, emvMode, atrData);
        // State 2 marks a card that was opened successfully.
        icc.setState(2);
        
        return icc;
    }
    
    /**
     * Uses the slot stored in the card, including the non-EMV flag bit. NO_CARD_ERROR sets state 0
     * before the throw, other errors leave the state unchanged, and success sets state 3.
     */
    public final void disableCard(ContactCard contactCard) throws java.io.IOException, IccException
    {
        int retValue = 0;
        
        retValue = _icc_close(contactCard.getSlot());
        if (retValue != 0)
        {
            if (retValue == NO_CARD_ERROR)
            {
                contactCard.setState(0);
            }
            ErrorCheck.checkResult(retValue);
            throwError(retValue);
        }
        contactCard.setState(3);
    }
    
    public final void setAutoResponse(ContactCard contactCard, boolean mode) throws java.io.IOException, IccException
    {
        int retValue = 0;
        
        // The boolean becomes byte 1 for on and 0 for off.
        if (mode == true)
        {
            retValue = _icc_set_autoresponse(contactCard.getSlot(), (byte)0x01);
        }
        else
        {
            retValue = _icc_set_autoresponse(contactCard.getSlot(), (byte)0x00);
        }
        if (retValue != 0)
        {
            ErrorCheck.checkResult(retValue);
            throwError(retValue);
        }
    }
    
    /**
     * Exchanges one command through the native layer using a 512-byte reply buffer whose first two
     * bytes hold a big-endian length.
     */
    public final ResponseApdu transmit(ContactCard contactCard, CommandApdu command) 
            throws java.io.IOException, IccException
    {
        int retValue = 0;
        ResponseApdu response = null;
        byte[] commandBytes = command.getBytes();
        byte[] responseBytes = new byte[512];
        byte[] responseData = null;
        int len = 0;
        
        retValue = _icc_command(contactCard.getSlot(),                                 
                                commandBytes,
                                responseBytes);
        if (retValue != 0)
        {
            if (retValue == NO_CARD_ERROR)
            {
                contactCard.setState(0);
            }
            ErrorCheck.checkResult(retValue);
            throwError(retValue);
        }
        // Example: bytes 0x01, 0x02 give len = 256 + 2 = 258.
        len = ((responseBytes[0]&0xff) << 8) + (responseBytes[1]&0xff);
        // Rejects len above 508 so that the copy of len + 2 bytes starting at index 2 ends inside
        // the 512-byte buffer.
        if (len > responseBytes.length - 4)
        {
            throwError(APDU_ERROR);
        }
        // Two bytes past the declared length are kept. With len 5, for instance, bytes 2 to 8 are
        // copied, 7 in total.
        responseData = new byte[len + 2];
        System.arraycopy(responseBytes, 2, responseData, 0, responseData.length);
        response = new ResponseApdu(responseData);
        
        return response;
    }
    /**
     * response.put writes at the buffer's current position and advances it; if too few bytes
     * remain it throws BufferOverflowException. The return value is the number of bytes written.
     */
    public final int transmit(ContactCard contactCard, ByteBuffer command, ByteBuffer response) 
            throws java.io.IOException, IccException
    {
        ResponseApdu resp = transmit(contactCard, new CommandApdu(command));
        
        byte[] buf = resp.getBytes();
        
        response.put(buf);
        
        return buf.length;
    }
    /**
     * response must hold at least buf.length bytes, or arraycopy throws IndexOutOfBoundsException;
     * the method returns the count copied.
     */
    public final int transmit(ContactCard contactCard, byte[] command, byte[] response) throws java.io.IOException, IccException
    {
        ResponseApdu resp = transmit(contactCard, new CommandApdu(command));
        
        byte[] buf = resp.getBytes();
        
        System.arraycopy(buf, 0, response, 0, buf.length);
        
        return buf.length;
    }
    /* private functions, use native method */
    private native int _icc_open(byte slot, byte voltage, byte[] atr);

    /**
     * Each native method returns 0 on success. For _icc_check, 0 means a card is present.
     */
    private native int _icc_close(byte slot);

    private native int _icc_set_autoresponse(byte slot, byte mode);

    private native int _icc_command(byte slot, byte[] command, byte[] response);

    private native int _icc_check(byte slot);

}
