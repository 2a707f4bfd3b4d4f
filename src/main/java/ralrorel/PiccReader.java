/*
 * Drives a native contactless-card reader through one shared instance. open and close bracket use
 * of the module, and search starts a native search, busy-polls for a card until detection, timeout
 * or searchStop, reads the card's info and passes the result to a callback. transmit exchanges
 * length-prefixed replies with the detected card, while waitForRemove and halt switch on the state
 * stored in the ContactlessCard and update it. Nonzero native codes go to ErrorCheck.checkResult
 * and then to throwError, which raises PiccException. The m1 methods pass native codes back
 * unchecked.
 */
package ralrorel;

import java.nio.ByteBuffer;

public final class PiccReader {
    /**
     * Holder idiom: the instance is created when getInstance first touches InstanceHolder, and
     * class initialization guarantees it is built only once.
     */
    private static final class InstanceHolder
    {
        private static PiccReader instance = new PiccReader();
    }
    
    /**
     * Runs at class initialization; every native method of this class depends on this load
     * succeeding.
     */
    static
    {
        // 加载动态库
        System.load("/system/lib/libpospicc.so");
    }
    
    public static PiccReader getInstance()
    {
        return InstanceHolder.instance;
    }
    
    private PiccReader()
    {
        
    }
    
    private static final String TAG = "PiccReader";
    private static final boolean DEBUG = true;

    /**
     * search hands these codes to the callback as results instead of throwing them.
     */
    public static final int USER_CANCEL = -100;
    public static final int TIMEOUT_ERROR = -1005;
    
    /**
     * Volatile so that searchStop, called from another thread, is seen by the polling loop in
     * search.
     */
    private volatile boolean searchStopped;// 循环状态
    
    /* Exception and error type */
    private static final int CHIP_ID_ERROR 				= -3500;
    /**
     * Native codes run from -3500 to -3533; CARD_PROTOCOL_ERROR at -4000 is also raised locally by
     * readCardInfo when a length is out of range.
     */
    private static final int OPEN_MODULE_ERROR 			= -3501;
    private static final int MODULE_NOT_OPEN_ERROR 		= -3502;
    private static final int PARAMETER_ERROR 			= -3503;

    private static final int HW_SEND_TIMEOUT_ERROR 		= -3504;
    private static final int HW_RECEIVE_TIMEOUT_ERROR	= -3505;
    private static final int HW_RECEIVE_OVERFLOW_ERROR	= -3506;
    private static final int TYPE_A_COLLISION_ERROR 	= -3507;

    private static final int HW_FIFO_OVERFLOW_ERROR		= -3508;
    private static final int CRC_ERROR 					= -3509;
    private static final int SOF_ERROR 					= -3510;
    private static final int PARITY_ERROR 				= -3511;

    private static final int KEY_FORMAT_ERROR 			= -3512;
    private static final int REQUEST_ERROR 				= -3513;
    private static final int ANTI_COLLISION_FAILED_ERROR= -3514;
    private static final int UID_CRC_ERROR 				= -3515;

    private static final int SELECT_CARD_ERROR 			= -3516;
    private static final int RATS_ERROR 				= -3517;
    private static final int ATTRIBUTE_ERROR 			= -3518;
    private static final int HALT_CARD_ERROR 			= -3519;

    private static final int OPERATE_CARD_ERROR 		= -3520;
    private static final int WRITE_BLOCK_ERROR 			= -3521;
    private static final int READ_BLOCK_ERROR 			= -3522;
    private static final int AUTHENTICATION_FAILED_ERROR= -3523;

    private static final int APDU_ERROR 				= -3524;
    private static final int HAVE_CARD_ERROR 			= -3525;
    private static final int COLLISION_ERROR 			= -3526;
    private static final int CARD_TYPE_ERROR 			= -3527;

    private static final int CARD_STATE_ERROR 			= -3528;
    private static final int PCB_ERROR 					= -3529;
    private static final int UID_LENGTH_ERROR 			= -3530;
    private static final int ATA_ERROR 					= -3531;

    private static final int ATB_ERROR 					= -3532;
    private static final int CARD_LOST_ERROR 			= -3533;

    private static final int CARD_PROTOCOL_ERROR 		= -4000;
    
    /*pravite functions*/
    
    private static String errorMessage(int code)
    {
        // Same mapping as throwError but returns the text; any code that is not listed yields the
        // default message.
        String msg  = null;
        switch(code)
        {
        case CHIP_ID_ERROR: 			
            msg = "Chip ID error";
            break;
        case OPEN_MODULE_ERROR:
            msg = "Open module error";
            break;
        case MODULE_NOT_OPEN_ERROR:
            msg = "Not Open module";
            break;
        case PARAMETER_ERROR:
            msg = "Parameter error";
            break;
            
        case HW_SEND_TIMEOUT_ERROR:
            msg = "Hardware Send timeout";
            break;
        case HW_RECEIVE_TIMEOUT_ERROR:
            msg = "Hardware receive timeout";
            break;
        case HW_RECEIVE_OVERFLOW_ERROR:
            msg = "Hardware receive data overflow";
            break;
        case TYPE_A_COLLISION_ERROR:
            msg = "Type A collision";
            break;
            
        case HW_FIFO_OVERFLOW_ERROR:
            msg = "Hardware fifo overflow";
            break;
        case CRC_ERROR:
            msg = "CRC error";
            break;
        case SOF_ERROR:
            msg = "SOF error";
            break;
        case PARITY_ERROR:
            msg = "Parity error";
            break;
            
        case KEY_FORMAT_ERROR:
            msg = "Key format error";
            break;
        case REQUEST_ERROR:
            msg = "Request error";
            break;
        case ANTI_COLLISION_FAILED_ERROR:
            msg = "Anti-collision fail";
            break;
        case UID_CRC_ERROR:
            msg = "UID CRC error";
            break;
            
        case SELECT_CARD_ERROR:
            msg = "Select card error";
            break;
        case RATS_ERROR:
            msg = "RATS error";
            break;
        case ATTRIBUTE_ERROR:
            msg = "attribute error";
            break;
        case HALT_CARD_ERROR:
            msg = "Halt card error";
            break;
            
        case OPERATE_CARD_ERROR:
            msg = "Operate card error";
            break;
        case WRITE_BLOCK_ERROR:
            msg = "Write block error";
            break;
        case READ_BLOCK_ERROR:
            msg = "Read block error";
            break;
        case AUTHENTICATION_FAILED_ERROR:
            msg = "Authentication failed";
            break;
            
        case APDU_ERROR:
            msg = "Apdu error";
            break;
        case HAVE_CARD_ERROR:
            msg = "Have card";
            break;
        case COLLISION_ERROR:
            msg = "Collision, more than one card!";
            break;
        case CARD_TYPE_ERROR:
            msg = "Card type error";
            break;
            
        case CARD_STATE_ERROR:
            msg = "Card state error";
            break;
        case PCB_ERROR:
            msg = "PCB error";
            break;
        case UID_LENGTH_ERROR:
            msg = "UID length error";
            break;
        case ATA_ERROR:
            msg = "ATA error";
            break;
            
        case ATB_ERROR:
            msg = "ATB error";
            break;
        case CARD_LOST_ERROR:
            msg = "Card lost";
            break;

        case CARD_PROTOCOL_ERROR:
            msg = "Card protocol error";
            break;
        default:
            msg = "unkown error";
            break;
        }
        return msg;
    }
    
    /**
     * Never returns normally: every code, known or not, ends in a thrown PiccException.
     */
    private void throwError(int code) throws PiccException
    {
        String msg  = null;
        switch(code)
        {
        // 填充异常出错原因
        case CHIP_ID_ERROR: 			
            msg = "Chip ID error";
            break;
        case OPEN_MODULE_ERROR:
            msg = "Open module error";
            break;
        case MODULE_NOT_OPEN_ERROR:
            msg = "Not Open module";
            break;
        case PARAMETER_ERROR:
            msg = "Parameter error";
            break;
            
        case HW_SEND_TIMEOUT_ERROR:
            msg = "Hardware Send timeout";
            break;
        case HW_RECEIVE_TIMEOUT_ERROR:
            msg = "Hardware receive timeout";
            break;
        case HW_RECEIVE_OVERFLOW_ERROR:
            msg = "Hardware receive data overflow";
            break;
        case TYPE_A_COLLISION_ERROR:
            msg = "Type A collision";
            break;
            
        case HW_FIFO_OVERFLOW_ERROR:
            msg = "Hardware fifo overflow";
            break;
        case CRC_ERROR:
            msg = "CRC error";
            break;
        case SOF_ERROR:
            msg = "SOF error";
            break;
        case PARITY_ERROR:
            msg = "Parity error";
            break;
            
        case KEY_FORMAT_ERROR:
            msg = "Key format error";
            break;
        case REQUEST_ERROR:
            msg = "Request error";
            break;
        case ANTI_COLLISION_FAILED_ERROR:
            msg = "Anti-collision fail";
            break;
        case UID_CRC_ERROR:
            msg = "UID CRC error";
            break;
            
        case SELECT_CARD_ERROR:
            msg = "Select card error";
            break;
        case RATS_ERROR:
            msg = "RATS error";
            break;
        case ATTRIBUTE_ERROR:
            msg = "attribute error";
            break;
        case HALT_CARD_ERROR:
            msg = "Halt card error";
            break;
            
        case OPERATE_CARD_ERROR:
            msg = "Operate card error";
            break;
        case WRITE_BLOCK_ERROR:
            msg = "Write block error";
            break;
        case READ_BLOCK_ERROR:
            msg = "Read block error";
            break;
        case AUTHENTICATION_FAILED_ERROR:
            msg = "Authentication failed";
            break;
            
        case APDU_ERROR:
            msg = "Apdu error";
            break;
        case HAVE_CARD_ERROR:
            msg = "Have card";
            break;
        case COLLISION_ERROR:
            msg = "Collision, more than one card!";
            break;
        case CARD_TYPE_ERROR:
            msg = "Card type error";
            break;
            
        case CARD_STATE_ERROR:
            msg = "Card state error";
            break;
        case PCB_ERROR:
            msg = "PCB error";
            break;
        case UID_LENGTH_ERROR:
            msg = "UID length error";
            break;
        case ATA_ERROR:
            msg = "ATA error";
            break;
            
        case ATB_ERROR:
            msg = "ATB error";
            break;
        case CARD_LOST_ERROR:
            msg = "Card lost";
            break;

        case CARD_PROTOCOL_ERROR:
            msg = "Card protocol error";
            break;
        default:
            msg = "unkown error";
            break;
        }
        throw new PiccException(msg);
    }
    
    public final void open() throws PiccException, java.io.IOException
    {
        // A nonzero result goes through ErrorCheck.checkResult and then throwError, the same path
        // most methods here use.
        int retValue = 0;
        
        retValue = _picc_open();
        if (retValue != 0)
        {
            ErrorCheck.checkResult(retValue);
            throwError(retValue);
        }
    }
    public final void close() throws PiccException, java.io.IOException
    {
        int retValue = 0;
        
        retValue = _picc_close();
        if (retValue != 0)
        {
            ErrorCheck.checkResult(retValue);
            throwError(retValue);
        }
    }
    /**
     * 搜索非接触式卡片
     * 
     * @param cardType 卡片类型
     * @param timeoutMS 搜索超时设置(毫秒)
     * @param piccInterface
     */
    public final void search(byte cardType, int timeoutMS, PiccInterface piccInterface) throws PiccException, java.io.IOException
    {
        int retValue = 0;
        
        // The byte is widened to char, so a value above 0x7F becomes a char from 0xFF80 upward. If
        // the native start fails, the method throws and the callback is never called.
        retValue = _picc_start_search((char)cardType);
        if (retValue != 0)
        {
            ErrorCheck.checkResult(retValue);
            throwError(retValue);
        }
        
        // Kept unchanged as the card passed to the callback on timeout or cancel.
        ContactlessCard card = new ContactlessCard();
        long start = System.currentTimeMillis();
        long now = 0;

        // Cleared after the native search starts, so a searchStop that arrives earlier is lost.
        searchStopped = false;
        // 寻卡逻辑 - 检测到卡片
        while(true)
        {
            now = System.currentTimeMillis();
            
            // 判断超时
            if ((now - start) >= timeoutMS)
            {
                retValue = TIMEOUT_ERROR;
                // The stop result goes only through ErrorCheck.checkResult, not throwError.
                ErrorCheck.checkResult(_picc_stop_search());
                break;
            }
            if (searchStopped)
            {
                retValue = USER_CANCEL;
                ErrorCheck.checkResult(_picc_stop_search());
                break;
            }
            // An error from readCardInfo propagates out of search and the callback is skipped.
            if (_picc_detected() == 1)// Has PICC ?
            {
                card = readCardInfo();
                retValue = 0;
                break;
            }
        }
        piccInterface.getContactlessCard(retValue, card);
    }

    public final void searchStop()
    {
        searchStopped = true;
    }

    /**
     * The native info buffer holds a type byte at index 0, a length at index 1 and the data from
     * index 2 on. ErrorCheck.checkResult is called even when the result is 0.
     */
    private ContactlessCard readCardInfo() throws PiccException, java.io.IOException
    {
        ContactlessCard card = null;
        
        int retValue = 0;
        int len = 0;
        byte[] atr = null;
        
        byte[] info = new byte[32];
        retValue = _picc_read_info(info);
        ErrorCheck.checkResult(retValue);
        if (retValue != 0)
        {
            throwError(retValue);
        }
        len = info[1];
        // len must be between 0 and 30 so that the copy from index 2 fits inside the 32-byte
        // buffer. For example, info[1] = 10 copies bytes 2 to 11; a byte above 0x7F is negative
        // and is rejected.
        if (len < 0 || len > info.length - 2)
        {
            throwError(CARD_PROTOCOL_ERROR);
        }
        atr = new byte[len];
        System.arraycopy(info, 2, atr, 0, len);
        
        card = new ContactlessCard(3, info[0], atr);
        
        return card;
    }
    
    /**
     * Uses a 550-byte reply buffer whose first two bytes give a big-endian length, followed by
     * that many bytes plus two more.
     */
    public final ResponseApdu transmit(CommandApdu command) throws PiccException, java.io.IOException
    {
        ResponseApdu response = null;
        byte[] commandBytes = command.getBytes();
        int len = 0;
        byte[] responseBytes = new byte[550];
        int retValue = 0;
        byte[] responseData = null;
        
        retValue = _picc_command(commandBytes, responseBytes);
        if (retValue != 0)
        {
            ErrorCheck.checkResult(retValue);
            throwError(retValue);
        }
        len = ((responseBytes[0]&0xff) << 8) + (responseBytes[1]&0xff);
        // Rejects len above 546 so that the copy of len + 2 bytes starting at index 2 stays inside
        // the buffer. For example, len 10 copies bytes 2 to 13.
        if (len > responseBytes.length - 4)
        {
            throwError(APDU_ERROR);
        }
        responseData = new byte[len + 2];
        System.arraycopy(responseBytes, 2, responseData, 0, responseData.length);
        
        response = new ResponseApdu(responseData);
        
        return response;
    }
    /**
     * put writes at response's position, advances it and throws BufferOverflowException if space
     * runs short; the method returns the bytes written.
     */
    public final int transmit(ByteBuffer command, ByteBuffer response) throws PiccException, java.io.IOException
    {
        ResponseApdu resp = transmit(new CommandApdu(command));
        
        byte[] buf = resp.getBytes();
        
        response.put(buf);
        
        return buf.length;
    }
    /**
     * response must hold at least as many bytes as the reply, or arraycopy throws.
     */
    public final int transmit(byte[] command, byte[] response) throws PiccException, java.io.IOException
    {
        ResponseApdu resp = transmit(new CommandApdu(command));
        
        byte[] buf = resp.getBytes();
        
        System.arraycopy(buf, 0, response, 0, buf.length);
        
        return buf.length;
    }
    public final void waitForRemove(ContactlessCard contactlessCard) throws PiccException, java.io.IOException
    {
        int retValue = 0;
        
        // Skipped when the state is already 0, so a repeat call does nothing. The state changes to
        // 0 only after the native call succeeds.
        if (contactlessCard.getState() != 0)
        {
            retValue = _picc_remove();
            if (retValue != 0)
            {
                ErrorCheck.checkResult(retValue);
                throwError(retValue);
            }
            contactlessCard.setState(0);
        }
    }
    public final void halt(ContactlessCard contactlessCard) throws PiccException, java.io.IOException
    {
        int retValue = 0;
        
        // Skipped when the state is already 4; a failed native halt leaves the state unchanged.
        if (contactlessCard.getState() != 4)
        {
            retValue = _picc_halt();
            if (retValue != 0)
            {
                ErrorCheck.checkResult(retValue);
                throwError(retValue);
            }
            contactlessCard.setState(4);
        }
    }
    public final void reset(ContactlessCard contactlessCard) throws  PiccException, java.io.IOException
    {
        int retValue = 0;
    
        // Only a card whose type is 'A' is reset; for any other type the method returns without
        // doing anything.
        if (contactlessCard.getType() == 'A')
        {
            retValue = _picc_reset();
            if (retValue != 0)
            {
                ErrorCheck.checkResult(retValue);
                throwError(retValue);
            }
        }
    }
    
	/* m1 functions */
    public final int m1Authority(char type, char blkNo, byte[] password, byte[] serialNo)
    {
        // These m1 methods return the native code directly with no ErrorCheck or exception, so the
        // caller must test the result itself.
        return _picc_m1_authority(type, blkNo, password, serialNo);
    }
    
    public final int m1ReadBlock(char blkNo, byte[] blkValue)
    {
        return _picc_m1_read_block(blkNo, blkValue);
    }
    public final int m1WriteBlock(char blkNo, byte[] blkValue)
    {
        return _picc_m1_write_block(blkNo, blkValue);
    }
    public final int m1Operate(char type, char blkNo, byte[] value, char updateBlkNo)
    {
        return _picc_m1_operate(type, blkNo, value, updateBlkNo);
    }
    /*
     * private functions
     */
    private native int _picc_open();
    private native int _picc_close();
    private native int _picc_start_search(char cardType);
    private native int _picc_stop_search();
    /**
     * Returns 1 when a card is present, which is the only value search treats as detection.
     */
    private native int _picc_detected();
    private native int _picc_read_info(byte[] info);
    private native int _picc_command(byte[] cmd, byte[] resp);
    private native int _picc_remove();
    private native int _picc_halt();
    private native int _picc_reset();
    private native int _picc_m1_authority(char tp, char blk_no, byte[] key, byte[] uid);
    private native int _picc_m1_read_block(char blk_no, byte[] blk);
    private native int _picc_m1_write_block(char blk_no, byte[] blk);
    private native int _picc_m1_operate(char tp, char blk_no, byte[] val, char blk_updated);


}
