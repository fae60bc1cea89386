package ru.brivaren.cymbals.sql;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import ru.brivaren.celesta.CallContext;

/**
 * Источник данных над соединением контекста Celesta; соединение не закрывается, оно принадлежит Celesta.
 */
public class CallContextDatasourceAdaptor extends SingleConnectionDataSource {

    public CallContextDatasourceAdaptor(CallContext cctx) {
        // True makes close() calls on handed-out connections no-ops, so the connection stays open
        // for Celesta.
        super(cctx.getConn(), true);
    }

}
