/* Stand-in for the host platform: the platform's runtime error; its message shows the code and the arguments. */
package kd.bos.exception;

import java.util.Arrays;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode code, Object... args) {
        super(code + ": " + Arrays.toString(args), causeOf(args));
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code + ": " + Arrays.toString(args), cause);
    }

    private static Throwable causeOf(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    return (Throwable) arg;
                }
            }
        }
        return null;
    }
}
