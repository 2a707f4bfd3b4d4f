package ralrorel;

/**
 * Told of each digit during PIN entry: the number of digits typed so far and an error code.
 */
public interface PinpadInterface
{
    void getPinCount(int pinLength, int error);
}
