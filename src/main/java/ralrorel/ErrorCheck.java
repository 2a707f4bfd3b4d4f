package ralrorel;

import java.io.IOException;

final class ErrorCheck
{
    private static int ERR_GENERIC = -100;
    private static int ERR_SERVER_COMM = -101;
    private static int ERR_SERVER_COMMAND = -102;
    private static int ERR_HW_COMM = -103;
    private static int ERR_HW_MEMORY = -104;
    private static int ERR_DEVICE_OPEN = -105;
    private static int ERR_PARAM_INVALID = -106;

    /**
     * Throws IOException only for -101 through -106. Every other value, including 0 and -100,
     * returns normally, so callers must check other failures themselves.
     */
    static void checkResult(final int result) throws IOException {
        switch (result) {
            case -106: {
                throw new IOException("Parameter invaild");
            }
            case -105: {
                throw new IOException("Open device fail");
            }
            case -104: {
                throw new IOException("Hardware memery fail");
            }
            case -103: {
                throw new IOException("Hardware communication fail");
            }
            case -102: {
                throw new IOException("Command sent to server error");
            }
            case -101: {
                throw new IOException("Communicate with server fail");
            }
            default: {}
        }
    }
}
