/*
 * Holds the SQL text of one member, set once in the constructor.
 */
package ru.brivaren.cymbals.data;

/**
 * SQL-запрос member'а.
 */
public class SqlData {

    private final String sql;

    public SqlData(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

}
