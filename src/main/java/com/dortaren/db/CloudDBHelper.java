/*
 * Creates and upgrades the SQLite database behind Database. It holds two key/value tables,
 * cdsetting and cduserinfo, each row pairing an sn key with a text content value. Any change to
 * DB_VERSION drops both tables and rebuilds them empty, and Database then refills them with
 * defaults.
 */
package com.dortaren.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLiteOpenHelper
 * 数据库连接
 */
public class CloudDBHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "cddatabase";
    /**
     * Raising this number triggers onUpgrade on existing installs, which discards all stored
     * settings and user info.
     */
    public static final int DB_VERSION = 4;
    public static final String COLUMN_SN = "sn";
    public static final String COLUMN_CONTENT = "content";

    /**
     * Constructor of CloudDBHelper
     * @param context
     */
    public CloudDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * create table while create database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v("CloudDBHelper", "onCreate");

        //应用配置
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("Create table IF NOT EXISTS ").append("cdsetting");
        // sn is declared not null but has no unique constraint, so repeated inserts of one key
        // give several rows.
        strBuf.append("(").append(COLUMN_SN).append(" varchar(32)" + " not null, ");
        strBuf.append(COLUMN_CONTENT).append(" text not null)");
        db.execSQL(strBuf.toString());

        //用户个人信息
        StringBuffer strBuf1 = new StringBuffer();
        strBuf1.append("Create table IF NOT EXISTS ").append("cduserinfo");
        strBuf1.append("(").append(COLUMN_SN).append(" varchar(32)" + " not null, ");
        strBuf1.append(COLUMN_CONTENT).append(" text not null)");
        db.execSQL(strBuf1.toString());
    }

    /**
     * drop table and create new table
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old and new version numbers are ignored: every upgrade drops both tables and
        // recreates them. After that, Database's startup read finds no userid and treats the run
        // as first use.
        db.execSQL("DROP TABLE IF EXISTS cdsetting");
        db.execSQL("DROP TABLE IF EXISTS cduserinfo");
        onCreate(db);
    }
}
