package ralrorel;

/**
 * Told once when MagcardReader.checkAndCallback ends: result 0 with the swiped card, or
 * TIMEOUT_ERROR or USER_CANCEL with a card whose tracks are empty.
 */
public interface MagcardInterface
{
    void getMagneticCard(int result, MagneticCard card);
}
