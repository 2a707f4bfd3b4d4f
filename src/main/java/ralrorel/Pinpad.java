/*
 * Singleton front end to the native PIN pad library. Loading the class loads libpospinpad.so. Each
 * public call passes its arguments unchanged to one native method and returns that method's int
 * status without checking it. No other Java-side state is kept; key, crypto, MAC and PIN-block
 * work all happen in the native layer. The one Java-side link is the callback: registerCallback
 * stores a PinpadInterface, and getPINCount forwards counts to it, so registerCallback must come
 * first.
 */
package ralrorel;

public final class Pinpad
{
    private static final String TAG = "Pinpad";
    private int status, errorCode;
    private PinpadInterface callback;

    /**
     * Holder idiom: the instance is built when InstanceHolder is first touched, so the first
     * getInstance call constructs it.
     */
    public static Pinpad getInstance() {
        return InstanceHolder.instance;
    }

    private Pinpad() {
    }


    /**
     * Key and buffer lengths are passed alongside the arrays and are not compared with the arrays'
     * real lengths here.
     */
    public final int updateKey(final int nKeyType, final int MasterKeyID, final int nKeyID, final byte newKey[], final int newKeyLength) {
        return _pinpad_updatekey(nKeyType, MasterKeyID, nKeyID, newKey, newKeyLength);
    }


    public final int cryptData(final int nCryptType, final int nKeyID, final byte InData[], final int nInDataSize, final byte OutData[], final int nOutDataSize) {
        return _pinpad_cryptdata(nCryptType, nKeyID, InData, nInDataSize, OutData, nOutDataSize);
    }


    public final int calculateMac(final int nKeyID, final byte InData[], final int nInDataSize, final int nMACFlag, final byte MACOut[], final int nMACOutSize) {
        return _pinpad_calculatemac(nKeyID, InData, nInDataSize, nMACFlag, MACOut, nMACOutSize);
    }


    /**
     * If registerCallback has not yet run, callback is null and this line throws
     * NullPointerException.
     */
    public final void getPINCount(final int pinLength, final int error) 
    {
        this.callback.getPinCount(pinLength, error);
    }


    public final int calculatePinblock(final byte cardNumber[], final int cardNumberLength, final byte pinblockBuff[], final int nKeyID, final int nTimeout_MS, final int nFlagSound, final int nMode) {
        return _pinpad_calculatepinblock(cardNumber, cardNumberLength, pinblockBuff, nKeyID, nTimeout_MS, nFlagSound, nMode);
    }


    /**
     * The field is set before the native registration, so it is already in place for any
     * getPINCount call made after registration.
     */
    public final void registerCallback(final PinpadInterface callback) {
        this.callback = callback;
        _pinpad_registercallback();
    }


    /**
     * Returns the native status as is; nothing here maps it through ErrorCheck.
     */
    public final int startPinblock(final byte cardNumber[], final int cardNumberLength, final int nKeyID, final int nFlagSound) {
        return _pinpad_startpinblock(cardNumber, cardNumberLength, nKeyID, nFlagSound);
    }


    public final int pinInputSatus(final int nInputStatus) {
        return _pinpad_pininputsatus(nInputStatus);
    }


    public final int getPinblock(final byte pinBlock[]) {
        return _pinpad_getpinblock(pinBlock);
    }


    public final int setPinLength(final int nLength, final int nFlag) {
        return _pinpad_setpinlength(nLength, nFlag);
    }

    
    private native int _pinpad_updatekey(final int nKeyType, final int MasterKeyID, final int nKeyID, final byte[] newKey, final int newKeyLength);
    
    private native int _pinpad_cryptdata(final int nCryptType, final int nKeyID, final byte[] InData, final int nInDataSize, final byte[] OutData, final int nOutDataSize);
    
    private native int _pinpad_calculatemac(final int nKeyID, final byte[] InData, final int nInDataSize, final int nMACFlag, final byte[] MACOut, final int nMACOutSize);
    
    private native int _pinpad_startpinblock(final byte[] cardNumber, final int cardNumberLength, final int nKeyID, final int nFlagSound);
    
    private native int _pinpad_pininputsatus(final int nInputStatus);
    
    private native int _pinpad_getpinblock(final byte[] pinBlock);
    
    private native int _pinpad_calculatepinblock(final byte[] cardNumber, final int cardNumberLength, final byte[] pinblockBuff, final int nKeyID, final int nTimeout_MS, final int nFlagSound, final int nMode);
    
    private native void _pinpad_registercallback();

    private native int _pinpad_setpinlength(final int nLength, final int nFlag);
    
    static {
        // System.load needs an absolute path. If the library is missing, class initialisation
        // fails with UnsatisfiedLinkError and no Pinpad method can be used.
        System.load("/system/lib/libpospinpad.so");
    }

    private static final class InstanceHolder {
        private static Pinpad instance = new Pinpad();
    }
}
