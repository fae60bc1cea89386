/*
 * Stand-in for the host framework's call context (the real class is not served by a registry):
 * it only holds the JDBC connection that the host hands to a procedure.
 */
package ru.brivaren.celesta;

import java.sql.Connection;

public class CallContext {

    private final Connection conn;

    public CallContext(Connection conn) {
        this.conn = conn;
    }

    public Connection getConn() {
        return conn;
    }

}
