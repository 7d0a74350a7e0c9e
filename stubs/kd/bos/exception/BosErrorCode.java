/* Stand-in for the host platform: the error codes this code raises. */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos.error", "platform error");

    public static final ErrorCode dataSource = new ErrorCode("bos.datasource", "data source error");
}
