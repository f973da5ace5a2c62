/*
 * Supplies the fixed SQL strings, JDBC driver class and connection URL template that the RDB base
 * class asks for when talking to TDengine over its REST-style URL. Schema arguments are ignored,
 * the trigger and GUID hooks return null, and only the add-column builder rewrites its input.
 */
package com.callevex.sc.rdc.business.database.impl;

import com.callevex.sc.rdc.business.database.RDB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TDengine_RS extends RDB {
    private static final Logger LOG = LoggerFactory.getLogger(TDengine_RS.class);

    @Override
    public String getTestSQL() {
        return "select 1";
    }

    @Override
    public String getLinkStr() {
        return "jdbc:TAOS-RS://[ip|域名]:[端口号]/[数据库名]?user=[用户名]&password=[密码]";
    }

    @Override
    public String getDriver() {
        return "com.taosdata.jdbc.TSDBDriver";
    }

    @Override
    public String getTableInfoSQL(String schemaName) {
        // schemaName is unused, so the listing covers whatever database the connection URL
        // selected.
        return "show tables";
    }

    @Override
    public String getTriggerSql(String schemaName, String[] tableNames) {
        return null;
    }

    @Override
    public String getSysDateSQL(String tableName) {
        // tableName is concatenated without quoting.
        return "select now() from "+tableName;
    }
    @Override
    protected String getGUIDFuncStr() {
        return null;
    }

    /**
     *  @param tableName 表名称
     */
    @Override
    public String getAddColumnSQL(String tableName, String colName, String combinType) {
        LOG.info("tableName:{}, colName:{}, combinType:{}",tableName,colName,combinType);
        // A null combinType throws NullPointerException at contains. Matching is case-sensitive,
        // so "varchar(20)" becomes "NCHAR(20)" while "VarChar(20)" stays unchanged.
        String ct = combinType;
        if (ct.contains("varchar")) {
            ct= ct.replace("varchar", "NCHAR");
        }
        if (ct.contains("VARCHAR")) {
            ct= ct.replace("VARCHAR", "NCHAR");
        }
        LOG.info("ct:{}",ct);
        //e.g.  alter table conv add COLUMN "minSal" int
        return "alter table "+tableName +" add COLUMN \""+ colName+"\" "+ ct;
    }

}
