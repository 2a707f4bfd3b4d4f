/*
 * Checked exception that PiccReader raises, carrying the fixed message that throwError chose for a
 * native error code.
 */
package ralrorel;

public class PiccException extends Exception {

    private static final long serialVersionUID = -6821898509194148096L;
    public PiccException()
    {
        super();
    }
    public PiccException(String exceptionMessage)
    {
        super(exceptionMessage);
    }
}
