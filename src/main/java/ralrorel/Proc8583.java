package ralrorel;

/**
 * Singleton front for the native ISO 8583 packer. Each method forwards to the native side and
 * returns its result code unchanged; nothing is checked in Java.
 */
public final class Proc8583
{
    /**
     * These are public constants for callers. Nothing in this class uses them or checks arguments
     * against them, and pack8583 does not enforce MAX_PACKET_LEN.
     */
    public static final int MAX_PACKET_LEN = 1024;
    public static final int MODE_ASC = 0;
    public static final int MODE_BCD = 1;
    public static final int LLVAR = 1002;
    public static final int LLLVAR = 1003;

    public static Proc8583 getInstance() {
        return InstanceHolder.instance;
    }

    private Proc8583() {
    }

    /**
     * 设置域属性
     */
    public final int setFieldPro(final int fieldNO, final int inputmode, final int maxLen, final int filedType) {
            
        int result = _set_fieldpro(fieldNO, inputmode, maxLen, filedType);
            
        return result;
    }

    /**
     * 初始化资源
     */
    public final int init8583() {
        
        // Returns the native status directly; a caller should check it before setting fields.
        return _init8583();
    }

    /**
     * 设置BITMAP
     */
    public final int setBitmap(final byte[] bitmap) {
       
        int result = _set_bitmap(bitmap);
        
        return result;
    }

    /**
     * 设置messagetype
     */

    public final int setMessagetype(final byte[] messagetpye) {
        int result = _set_messagetype(messagetpye);
            
        return result;
    }
    /**
     * 设置header
     */

    public final int setPackhead(final byte[] header) {
        int result = _set_packhead(header);
            
        return result;
    }

    /**
     * 设置TPDU
     */

    public final int setTPDU(final byte[] tpdu) {
        int result = _set_tpdu(tpdu);
            
        return result;
    }
    
    /**
     * 设置field data
     */
    public final int setfieldData(final int fieldNO, final byte[] fieldData, final int filedLen) {
        // filedLen is passed separately and is not compared with fieldData.length here.
        int result = _set_fielddata(fieldNO, fieldData, filedLen);
            
        return result;
    }

    /**
     * 生成ISO8583 报文
     */

    public final int pack8583(final byte[] packet8583mes) {
        int result = _pack8583(packet8583mes);
            
        return result;
    }

    /**
     *   获取field   data
     */
    public final int getFieldData(final int fieldNO, final byte[] fieldData) {
        int result = _get_fielddata(fieldNO, fieldData);
        
        return result;
    }
    
    /**
     *   解析 ISO8583 报文
     */

    public final int unpack8583(final byte[] data, final int nlen) {
        // nlen tells the native side how many bytes of data to parse; it is not checked against
        // data.length here.
        int result = _unpack8583(data, nlen);
            
        return result;
    }

    
    private native int _set_fieldpro(final int p0, final int p1, final int p2, final int p3);
    
    private native int _init8583();
    
    private native int _set_bitmap(final byte[] p0);
    
    private native int _set_messagetype(final byte[] p0);
    
    private native int _set_packhead(final byte[] p0);
    
    private native int _set_tpdu(final byte[] p0);
    
    private native int _set_fielddata(final int p0, final byte[] p1, final int p2);
    
    private native int _pack8583(final byte[] p0);
    
    private native int _get_fielddata(final int p0, final byte[] p1);
    
    private native int _unpack8583(final byte[] p0, final int p1);
    
    static {
        // The library is loaded once, when the class is initialised; if the load fails, every
        // later use of the class fails too.
        System.load("/system/lib/libpos8583.so");
    }

    private static final class InstanceHolder {
        private static Proc8583 instance;
        
        static {
            instance = new Proc8583();
        }
    }
}
