/* Stand-in for the host platform: the database kinds named here; PostgreSQL is the one that runs on this machine. */
package kd.bos.db;

public enum DBType {
    Oracle, DM, YasDB, PostgreSQL
}
