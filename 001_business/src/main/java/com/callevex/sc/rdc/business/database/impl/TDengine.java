/*
 * TDengine dialect: it supplies the TAOS driver, a URL template that carries credentials as query
 * parameters, and show tables for listing. Its current-time query must name a table, and column
 * additions turn varchar types into NCHAR.
 */
package com.callevex.sc.rdc.business.database.impl;

import com.callevex.sc.rdc.business.database.RDB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TDengine extends RDB {

    private static final Logger LOG = LoggerFactory.getLogger(TDengine.class);


    @Override
    public String getTestSQL() {
        return "select 1";
    }

    @Override
    public String getLinkStr() {
        return "jdbc:TAOS://[ip|域名]:[端口号]/[数据库名]?user=[用户名]&password=[密码]";
    }

    @Override
    public String getDriver() {
        return "com.taosdata.jdbc.TSDBDriver";
    }

    @Override
    public String getTableInfoSQL(String schemaName) {
        return "show tables";
    }

    @Override
    public String getTriggerSql(String schemaName, String[] tableNames) {
        return null;
    }

    @Override
    public String getSysDateSQL(String tableName) {
        // now() is selected from the given table, so one row comes back per row of that table, and
        // an empty table returns nothing.
        return "select now() from " + tableName;
    }

    @Override
    protected String getGUIDFuncStr() {
        return null;
    }


    @Override
    public String getAddColumnSQL(String tableName, String colName, String combinType) {
        // Logs the raw inputs and then the converted type, so each column addition leaves a trace.
        LOG.info("tableName:{}, colName:{}, combinType:{}", tableName, colName, combinType);
        String ct = combinType;
        // Only all-lowercase and all-uppercase forms are swapped; "Varchar(20)" passes through
        // unchanged. Example: "varchar(20)" becomes "NCHAR(20)". A null combinType throws
        // NullPointerException.
        if (ct.contains("varchar")) {
            ct = ct.replace("varchar", "NCHAR");
        }
        if (ct.contains("VARCHAR")) {
            ct = ct.replace("VARCHAR", "NCHAR");
        }
        LOG.info("ct:{}", ct);
        return "alter table " + tableName + " add COLUMN " + "\"" + colName + "\"" +
                " " + ct;
    }


}
