/* Stand-in for the host platform: marks a scope that the host's data sync leaves out; there is no data sync here. */
package kd.bos.orm.datasync;

public class DtsExcludeSyncContext implements AutoCloseable {

    public static DtsExcludeSyncContext create() {
        return new DtsExcludeSyncContext();
    }

    @Override
    public void close() {
    }
}
