package ralrorel;

/**
 * A card in the contactless field, as PiccReader finds it. State 3 is found, 4 halted and 0
 * removed; the atr holds the card's UID.
 */
public final class ContactlessCard
{
    private int state;
    private byte type;
    private byte[] atr;

    public ContactlessCard()
    {
        this(0, (byte)0, new byte[0]);
    }

    public ContactlessCard(int state, byte type, byte[] atr)
    {
        this.state = state;
        this.type = type;
        this.atr = atr;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public byte getType()
    {
        return type;
    }

    public byte[] getAtr()
    {
        return atr;
    }
}
