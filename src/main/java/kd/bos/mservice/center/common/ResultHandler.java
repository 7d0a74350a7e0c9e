package kd.bos.mservice.center.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a query's result and then releases it: DBUtil.query hands over the result set, its
 * statement and its connection, and handle closes all three, also when doHandle throws.
 */
public abstract class ResultHandler<T> {

    public T handle(ResultSet resultSet, Connection connection, PreparedStatement preparedStatement)
            throws SQLException {
        try {
            return doHandle(resultSet);
        } finally {
            close(resultSet);
            close(preparedStatement);
            close(connection);
        }
    }

    protected abstract T doHandle(ResultSet resultSet) throws SQLException;

    private static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // a failing close must not hide the result or the error already thrown
            }
        }
    }
}
