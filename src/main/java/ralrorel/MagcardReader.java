/*
 * Drives a native magnetic-stripe reader through one shared instance. read fetches a single raw
 * buffer and splits it into up to three track strings, leaving empty strings for tracks it
 * rejects. checkAndCallback busy-polls check until a card is seen, the timeout passes or stopCheck
 * is called, then hands a result code and a card to the callback. The volatile cancelRequested
 * flag is the only state shared between the polling thread and a caller of stopCheck.
 */
package ralrorel;

public final class MagcardReader {
    private static final class InstanceHolder
    {
        private static MagcardReader instance = new MagcardReader();
    }

    static
    {
        System.load("/system/lib/libposmcr.so");
    }
    public static MagcardReader getInstance()
    {
        return InstanceHolder.instance;
    }
    
    private MagcardReader()
    {
        
    }
    
    private static final String TAG = "MagcardReader";
    private static final boolean DEBUG = false;

    private static final int MAX_TRACK1_LENGTH = 79;
    private static final int MAX_TRACK2_LENGTH = 40;
    private static final int MAX_TRACK3_LENGTH = 107;

    public static final int USER_CANCEL = -1004;
    public static final int TIMEOUT_ERROR = -1005;

    /**
     * Volatile so that a write from stopCheck on another thread is seen by the polling loop in
     * checkAndCallback.
     */
    private volatile boolean cancelRequested;

    public final void open() throws java.io.IOException
    {
        int retValue = _mcr_open();
        ErrorCheck.checkResult(retValue);
    }
    public final void close() throws java.io.IOException
    {
        int retValue = _mcr_close();
        ErrorCheck.checkResult(retValue);
    }
    
    public final void reset() throws java.io.IOException
    {
        int retValue = _mcr_reset();
        ErrorCheck.checkResult(retValue);
    }

    /**
     * True only when the native check returns exactly 1; any other value, including an error code,
     * reads as no card.
     */
    public final boolean check()
    {
        return _mcr_check() == 1;
    }

    /**
     * Each track occupies a byte that is skipped, then a length byte, then that many characters.
     * Example: data[1] = 3 copies data[2..4] into track 1, offset becomes 5, and track 2's length
     * is read from data[6]. A length over its limit leaves that track and every later one as "".
     */
    public final MagneticCard read() throws java.io.IOException
    {
        int retValue = 0;
        MagneticCard card = null;
        String[] tracks = {"", "", ""};//三个磁道的数据信息
        
        int trackLength = 0;
        byte[] trackData = null;
        byte[] data = new byte[450];
        int offset = 0;
        
        retValue = _mcr_read(data);//16进制数据信息
        ErrorCheck.checkResult(retValue);
        trackLength = data[offset+1] & 0xFF;//设置的是磁道数据长度信息
        if (trackLength <= MAX_TRACK1_LENGTH)//判断是否大于79
        {
            // One byte larger than the track limit, so the copied data is always followed by at
            // least one zero that ends bytesToString.
            trackData = new byte[MAX_TRACK1_LENGTH+1];
            System.arraycopy(data, offset + 2, trackData, 0, trackLength);
            tracks[0] = bytesToString(trackData, MAX_TRACK1_LENGTH+1);
            offset += (2 + trackLength);
            
            trackLength = data[offset+1] & 0xFF;//磁道2
            if (trackLength <= MAX_TRACK2_LENGTH)
            {
                trackData = new byte[MAX_TRACK2_LENGTH+1];
                System.arraycopy(data, offset + 2, trackData, 0, trackLength);
                tracks[1] = bytesToString(trackData, MAX_TRACK2_LENGTH+1);
                offset += (2 + trackLength);
                
                trackLength = data[offset+1] & 0xFF;
                if (trackLength <= MAX_TRACK3_LENGTH)
                {
                    trackData = new byte[MAX_TRACK3_LENGTH+1];
                    System.arraycopy(data, offset + 2, trackData, 0, trackLength);
                    tracks[2] = bytesToString(trackData, MAX_TRACK3_LENGTH+1);
                }
            }
        }
        card = new MagneticCard(tracks);
        return card;
    }
    /**
     * @param timeoutMS 刷卡超时设置(毫秒)
     * @param magcardInterface
     * @throws java.io.IOException
     */
    public final void checkAndCallback(int timeoutMS, MagcardInterface magcardInterface) throws java.io.IOException
    {
        // Any error from read propagates and the callback is not called. On timeout or cancel the
        // callback receives the preset card with three empty tracks.
        int retValue = 0;
        MagneticCard card = null;
        String[] tracks = {"", "", ""};
        card = new MagneticCard(tracks);
        
        long start = System.currentTimeMillis();
        long now = 0;
        
        // Cleared at entry, so a stopCheck made before this call has no effect on it.
        cancelRequested = false;
        while (true)
        {
            now = System.currentTimeMillis();
            
            // Checked before cancel and before card presence, so a timeoutMS of 0 or less returns
            // TIMEOUT_ERROR on the first pass without polling. The loop spins without sleeping.
            if ((now - start) >= timeoutMS)
            {
                retValue = TIMEOUT_ERROR;
                break;
            }
            if (cancelRequested)
            {
                retValue = USER_CANCEL;
                break;
            }
            if (check())
            {
                retValue = 0;
                card = read();
                break;
            }
        }
        magcardInterface.getMagneticCard(retValue, card);
    }
    
    public final void stopCheck()
    {
        cancelRequested = true;
    }
    
    /* pravite functions, using native method of j-n-i */
    private native int _mcr_open();
    private native int _mcr_close();
    private native int _mcr_reset();

    private native int _mcr_check();
    private native int _mcr_read(byte[] data);

    /* pravite functions */
    private static String bytesToString(byte[] bytes, int size)
    {
        String str = null;
        StringBuffer sb = new StringBuffer();
        
        int i = 0;
        while (i < size && bytes[i] != 0)
        {
            sb.append((char)bytes[i]);
            i++;
        }
        str = sb.toString();
        
        return str;
    }
}
