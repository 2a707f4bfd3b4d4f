/*
 * Wraps the native system library libpossysmisc.so for the buzzer, the secure chip's six-byte
 * date, and its serial number and version. Every call returns an int status. beef and the two read
 * methods pass only that status to ErrorCheck, which throws only for -101 to -106. The date
 * methods run ErrorCheck and then throwForErrorCode on any non-zero status, so each failure there
 * becomes an exception. The serial and version reads use a 100-byte buffer whose first two bytes
 * give the payload length.
 */
package ralrorel;

import java.io.IOException;

public final class SystemMiscService
{
    private static final String TAG = "SystemMiscService";
    private static final boolean enabled = true;
    private static final int ERR_TIME_FORMAT = -900;
    private static final int ERR_YEAR_FORMAT = -901;
    private static final int ERR_MONTH_FORMAT = -902;
    private static final int ERR_DAY_FORMAT = -903;
    private static final int ERR_HOUR_FORMAT = -904;
    private static final int ERR_MINUTE_FORMAT = -905;
    private static final int ERR_SECOND_FORMAT = -906;
    private static final int ERR_WEEK_FORMAT = -907;
    private static final int ERR_SET_DATETIME = -908;
    private static final int ERR_GET_DATETIME = -909;


    public static SystemMiscService getInstance() {
        return InstanceHolder.instance;
    }

    private SystemMiscService() {
    }

    /**
     * Sounds the buzzer; frequency must be 0..6 and the timeout not negative.
     */
    public final void beef(final byte frequency, final int interval) throws IOException {
        // The range is checked before the native call, so frequency 7 or -1, or any negative
        // interval, throws without reaching the hardware.
        if (frequency>6 || frequency <0 || interval < 0) {
            throw new IllegalArgumentException("Parameter is illegal");
        }            
        int result = _sys_beef(frequency, interval);
        // Only -101 to -106 throw here; any other non-zero status, such as -100, returns silently.
        ErrorCheck.checkResult(result);
    }


    public final void beep() throws IOException {
        // Fixed frequency 3 and interval 100, both inside the ranges beef checks.
        beef((byte)3, 100);
    }

  
    /**
     * Always throws, even for codes not listed: -900 to -907 become IllegalArgumentException, and
     * -908, -909 and anything else become IOException.
     */
    private static void throwForErrorCode(final int errorCode) throws IOException {
        switch (errorCode) {
            case ERR_SECOND_FORMAT: {
                throw new IllegalArgumentException("Second formate error");
            }
            case ERR_MINUTE_FORMAT: {
                throw new IllegalArgumentException("Minute formate error");
            }
            case ERR_HOUR_FORMAT: {
                throw new IllegalArgumentException("Hour formate error");
            }
            case ERR_DAY_FORMAT: {
                throw new IllegalArgumentException("Day formate error");
            }
            case ERR_WEEK_FORMAT: {
                throw new IllegalArgumentException("Week formate error");
            }
            case ERR_MONTH_FORMAT: {
                throw new IllegalArgumentException("Month formate error");
            }
            case ERR_YEAR_FORMAT: {
                throw new IllegalArgumentException("Year formate error");
            }
            case ERR_TIME_FORMAT: {
                throw new IllegalArgumentException("Time formate error");
            }
            case ERR_SET_DATETIME: {
                throw new IOException("Set date time fail");
            }
            case ERR_GET_DATETIME: {
                throw new IOException("Get date time fail");
            }
            default: {
                throw new IOException("Unkown error");
            }
        }
    }

    /**
     *  设置安全芯片中的日期
     * @param bcdDate 当前日期 6字节
     */
    public final void setSecureChipDate(final byte[] bcdDate) throws IOException {
        // A null bcdDate throws NullPointerException here, before the length check can reject it.
        if (bcdDate.length != 6) {
            throw new IllegalArgumentException("Parameter is illegal");
        }
        
        int result = _sys_set_datetime(bcdDate);
        if(result != 0){
            // ErrorCheck runs first so hardware and server codes keep their specific messages;
            // throwForErrorCode then catches all remaining non-zero codes, so the method never
            // returns after a failure.
            ErrorCheck.checkResult(result);
            throwForErrorCode(result);
        }
    }


    public final byte[] getSecureChipDate() throws IOException {
        // The native call fills this six-byte buffer; it is returned only when the status is 0.
        byte[] bcdDate = new byte[6];
        
        int result = _sys_get_datetime(bcdDate);
        if(result != 0){
            ErrorCheck.checkResult(result);
            throwForErrorCode(result);
        }
        return bcdDate;
    }


    public final byte[] getSecureChipSN() throws IOException {
        byte[] tmp = new byte[100];
        int result = _sys_read_SN(tmp);
        // Only -101 to -106 stop here; other non-zero statuses fall through to parsing whatever
        // the buffer holds.
        ErrorCheck.checkResult(result);
            
        // First two bytes hold the big-endian payload length
        int len = ((tmp[0]&0xff) << 8) + (tmp[1]&0xff);
        // For example, tmp[0]=0x00 and tmp[1]=0x0A give len 10, and bytes 2 to 11 are copied. The
        // copy fits in tmp only while len is at most 98.
        byte[] sn = new byte[len];
        System.arraycopy(tmp, 2, sn, 0, len);
        return sn;
    }


    public final byte[] getSecureChipVersion() throws IOException {
        byte[] tmp = new byte[100];
        int result = _sys_read_versioninfo(tmp);
        ErrorCheck.checkResult(result);
            
        // Same layout as the serial number: a two-byte big-endian length, then that many bytes
        // starting at index 2.
        int len = ((tmp[0]&0xff) << 8) + (tmp[1]&0xff);
        byte[] versionInfo = new byte[len];
        System.arraycopy(tmp, 2, versionInfo, 0, len);
        return versionInfo;
    }

    private native int _sys_beef(final byte frequency, final int interval);
    
    private native int _sys_beep();
    
    private native int _sys_set_datetime(final byte[] bcdDate);
    
    private native int _sys_get_datetime(final byte[] bcdDate);
    
    private native int _sys_read_versioninfo(final byte[] versionInfo);
    
    private native int _sys_read_SN(final byte[] sn);
    
    static {
        // The library loads once, during class initialisation; a missing file causes
        // UnsatisfiedLinkError before getInstance can return.
        System.load("/system/lib/libpossysmisc.so");
    }

    private static final class InstanceHolder {
        private static SystemMiscService instance = new SystemMiscService();
    }
}
