/*
 * Turns native status codes from -101 to -106 into IOExceptions with fixed messages. Every other
 * value, including 0 and -100, returns without throwing, so callers must handle any other codes
 * themselves.
 */
package ralrorel;

import java.io.IOException;

final class ErrorCheck
{
    private static final int ERR_GENERIC = -100;
    private static final int ERR_SERVER_COMM = -101;
    private static final int ERR_SERVER_COMMAND = -102;
    private static final int ERR_HW_COMM = -103;
    private static final int ERR_HW_MEMORY = -104;
    private static final int ERR_DEVICE_OPEN = -105;
    private static final int ERR_PARAM_INVALID = -106;

    /**
     * SystemMiscService calls this right after a native call, so a throw here stops the caller
     * before it reads any output buffer the call filled.
     */
    static void checkResult(final int result) throws IOException {
        switch (result) {
            case ERR_PARAM_INVALID: {
                throw new IOException("Parameter invaild");
            }
            case ERR_DEVICE_OPEN: {
                throw new IOException("Open device fail");
            }
            case ERR_HW_MEMORY: {
                throw new IOException("Hardware memery fail");
            }
            case ERR_HW_COMM: {
                throw new IOException("Hardware communication fail");
            }
            case ERR_SERVER_COMMAND: {
                throw new IOException("Command sent to server error");
            }
            case ERR_SERVER_COMM: {
                throw new IOException("Communicate with server fail");
            }
            default: {}
        }
    }
}
