package ralrorel;

/**
 * A card in a contact slot, as IccReader powers it on. State 2 is powered on, 3 powered off and 0
 * no card in the slot. The slot keeps bit 7 set for a card powered on in non-EMV mode.
 */
public final class ContactCard
{
    private final byte slot;
    private final byte[] atr;
    private int state;

    public ContactCard(byte slot, byte vccMode, boolean emvMode, byte[] atr)
    {
        this.slot = slot;
        this.atr = atr;
    }

    public byte getSlot()
    {
        return slot;
    }

    public byte[] getAtr()
    {
        return atr;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }
}
