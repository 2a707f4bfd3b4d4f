package ralrorel;

import java.nio.ByteBuffer;

/**
 * A command APDU sent to a contact or contactless card.
 */
public final class CommandApdu
{
    private final byte[] bytes;

    public CommandApdu(byte[] bytes)
    {
        this.bytes = bytes.clone();
    }

    /**
     * Takes the buffer's remaining bytes and advances its position past them.
     */
    public CommandApdu(ByteBuffer buffer)
    {
        this.bytes = new byte[buffer.remaining()];
        buffer.get(this.bytes);
    }

    public byte[] getBytes()
    {
        return bytes.clone();
    }
}
