package ralrorel;

/**
 * Told once when PiccReader.search ends: result 0 with the card found, or TIMEOUT_ERROR or
 * USER_CANCEL with an empty card.
 */
public interface PiccInterface
{
    void getContactlessCard(int result, ContactlessCard card);
}
