package ralrorel;

/**
 * A card's answer to a command APDU: the data field followed by SW1 SW2.
 */
public final class ResponseApdu
{
    private final byte[] bytes;

    public ResponseApdu(byte[] bytes)
    {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes()
    {
        return bytes.clone();
    }
}
