/*
 * A checked exception type offering a no-argument constructor and a message constructor.
 */
package ralrorel;

public class IccException extends Exception {
    private static final long serialVersionUID = 6750766528987420123L;

    public IccException() {
        super();
    }

    public IccException(String exceptionMessage) {
        super(exceptionMessage);
    }
}
