/*
 * Singleton wrapper around the native ISO 8583 library libpos8583.so, which is loaded when the
 * class initialises. The Java class has no fields, so field properties, bitmap, message type,
 * header, TPDU and field values all live in the native layer between calls. Setters stage those
 * values, and pack8583 writes the built message into a caller buffer. For incoming data,
 * unpack8583 parses a buffer and getFieldData copies single fields out. Every method returns the
 * native int result unchanged.
 */
package ralrorel;

public final class Proc8583
{
    /**
     * The Java code here never reads this constant; the caller chooses buffer sizes for pack8583
     * and unpack8583.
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
    public final int setFieldPro(final int fieldNO, final int inputmode, final int maxLen, final int fieldType) {
        return _set_fieldpro(fieldNO, inputmode, maxLen, fieldType);
    }

    /**
     * 初始化资源
     */
    public final int init8583() {
        
        // Returns the native result unchanged, with no check of success on the Java side.
        return _init8583();
    }

    /**
     * 设置BITMAP
     */
    public final int setBitmap(final byte[] bitmap) {
        return _set_bitmap(bitmap);
    }

    /**
     * 设置messagetype
     */

    public final int setMessagetype(final byte[] messagetype) {
        return _set_messagetype(messagetype);
    }
    /**
     * 设置header
     */

    public final int setPackhead(final byte[] header) {
        return _set_packhead(header);
    }

    /**
     * 设置TPDU
     */

    public final int setTPDU(final byte[] tpdu) {
        return _set_tpdu(tpdu);
    }
    
    /**
     * 设置field data
     */
    public final int setfieldData(final int fieldNO, final byte[] fieldData, final int fieldLen) {
        // fieldLen is passed separately and is not compared with fieldData.length here.
        return _set_fielddata(fieldNO, fieldData, fieldLen);
    }

    /**
     * 生成ISO8583 报文
     */

    public final int pack8583(final byte[] packet8583mes) {
        // The caller allocates packet8583mes; nothing here compares its size with MAX_PACKET_LEN
        // or with the packed length.
        return _pack8583(packet8583mes);
    }

    /**
     *   获取field   data
     */
    public final int getFieldData(final int fieldNO, final byte[] fieldData) {
        // fieldData is filled by the native layer, so it must be large enough for the field; its
        // size is not checked here.
        return _get_fielddata(fieldNO, fieldData);
    }
    
    /**
     *   解析 ISO8583 报文
     */

    public final int unpack8583(final byte[] data, final int nlen) {
        // nlen is passed apart from data.length and is not compared with it, so the native side
        // sees only the count given.
        return _unpack8583(data, nlen);
    }

    
    private native int _set_fieldpro(final int fieldNO, final int inputmode, final int maxLen, final int fieldType);
    
    private native int _init8583();
    
    private native int _set_bitmap(final byte[] bitmap);
    
    private native int _set_messagetype(final byte[] messagetype);
    
    private native int _set_packhead(final byte[] header);
    
    private native int _set_tpdu(final byte[] tpdu);
    
    private native int _set_fielddata(final int fieldNO, final byte[] fieldData, final int fieldLen);
    
    private native int _pack8583(final byte[] packet8583mes);
    
    private native int _get_fielddata(final int fieldNO, final byte[] fieldData);
    
    private native int _unpack8583(final byte[] data, final int nlen);
    
    static {
        System.load("/system/lib/libpos8583.so");
    }

    private static final class InstanceHolder {
        private static Proc8583 instance = new Proc8583();
    }
}
