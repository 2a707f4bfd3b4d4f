package ralrorel;

/**
 * Singleton wrapper over the native pinpad library. Every public call passes its arguments
 * straight through and returns the native int result unchanged, with no checks on the Java side.
 */
public final class Pinpad
{
    private static final String TAG = "Pinpad";
    private int status, errorCode;
    private PinpadInterface callback;

    /**
     * The holder class is only initialised on the first call here, so the instance is created
     * lazily; the JVM's class initialisation makes that creation thread-safe.
     */
    public static Pinpad getInstance() {
        return InstanceHolder.instance;
    }

    private Pinpad() {
    }


    /**
     * The key length is passed separately from the array and is not compared with newKey.length
     * here.
     */
    public final int updateKey(final int nKeyType, final int MasterKeyID, final int nKeyID, final byte newKey[], final int newKeyLength) {
            
        int result = _pinpad_updatekey(nKeyType, MasterKeyID, nKeyID, newKey, newKeyLength);
            
        return result;
    }


    public final int cryptData(final int nCryptType, final int nKeyID, final byte InData[], final int nInDataSize, final byte OutData[], final int nOutDataSize) {
            
        int result = _pinpad_cryptdata(nCryptType, nKeyID, InData, nInDataSize, OutData, nOutDataSize);
            
        return result;
    }


    public final int calculateMac(final int nKeyID, final byte InData[], final int nInDataSize, final int nMACFlag, final byte MACOut[], final int nMACOutSize) {
            
        int result = _pinpad_calculatemac(nKeyID, InData, nInDataSize, nMACFlag, MACOut, nMACOutSize);
            
        return result;
    }


    public final void getPINCount(final int pinLength, final int error) 
    {
        // This fails with NullPointerException until registerCallback has stored a listener,
        // because callback starts out null.
        this.callback.getPinCount(pinLength, error);
    }


    public final int calculatePinblock(final byte cardNumber[], final int cardNumberLength, final byte pinblockBuff[], final int nKeyID, final int nTimeout_MS, final int nFlagSound, final int nMode) {
            
        int result = _pinpad_calculatepinblock(cardNumber, cardNumberLength, pinblockBuff, nKeyID, nTimeout_MS, nFlagSound, nMode);
            
        return result;
    }


    public final void registerCallback(final PinpadInterface callback) {
        // The listener is stored before the native registration, so it is already in place once
        // the native side is told to call back.
        this.callback = callback;
        _pinpad_registercallback();
    }


    public final int startPinblock(final byte cardNumber[], final int cardNumberLength, final int nKeyID, final int nFlagSound) {
            
        int result = _pinpad_startpinblock(cardNumber, cardNumberLength, nKeyID, nFlagSound);
            
        return result;
    }


    public final int pinInputSatus(final int nInputStatus) {
            
        int result = _pinpad_pininputsatus(nInputStatus);
            
        return result;
    }


    public final int getPinblock(final byte pinBlock[]) {
            
        int result = _pinpad_getpinblock(pinBlock);
            
        return result;
    }


    public final int setPinLength(final int nLength, final int nFlag) {
            
        int result = _pinpad_setpinlength(nLength, nFlag);
            
        return result;
    }

    
    private native int _pinpad_updatekey(final int p0, final int p1, final int p2, final byte[] p3, final int p4);
    
    private native int _pinpad_cryptdata(final int p0, final int p1, final byte[] p2, final int p3, final byte[] p4, final int p5);
    
    private native int _pinpad_calculatemac(final int p0, final byte[] p1, final int p2, final int p3, final byte[] p4, final int p5);
    
    private native int _pinpad_startpinblock(final byte[] p0, final int p1, final int p2, final int p3);
    
    private native int _pinpad_pininputsatus(final int p0);
    
    private native int _pinpad_getpinblock(final byte[] p0);
    
    private native int _pinpad_calculatepinblock(final byte[] p0, final int p1, final byte[] p2, final int p3, final int p4, final int p5, final int p6);
    
    private native void _pinpad_registercallback();

    private native int _pinpad_setpinlength(final int p0, final int p1);
    
    static {
        // The library is loaded by absolute path when the class is first used. If the file is
        // missing, class initialisation fails with UnsatisfiedLinkError.
        System.load("/system/lib/libpospinpad.so");
    }

    private static final class InstanceHolder {
        private static Pinpad instance;
        
        static {
            instance = new Pinpad();
        }
    }
}
