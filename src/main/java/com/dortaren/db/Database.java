/*
 * Reads and writes string settings and user-info fields as sn/content rows in the two tables made
 * by CloudDBHelper. Opening a Database immediately reads cduserinfo.userid. When that value is
 * missing or empty, the read marks first use in UtilModule and rebuilds both tables with defaults.
 * sqlRead also fills any other missing or empty key from GetFieldDefaultData, so callers get a
 * default instead of null for keys it knows. Errors in every operation are logged and swallowed.
 */
package com.dortaren.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dortaren.util.UtilModule;

/**
 * SQLiteDatabase
 * 数据存取
 */
public class Database {
    private CloudDBHelper dbHelper = null;
    /** 数据库 */
    SQLiteDatabase dbSQLite;
    Context context;
    public static final String COLUMN_TITLE = "sn";
    public static final String COLUMN_CONTENT = "content";

    public Database(Context context) {
        this.context = context;
        dbHelper = new CloudDBHelper(context);
        // Getting a writable database makes the helper create the tables on a fresh install. The
        // read that follows then finds no userid and starts first-use setup.
        dbSQLite = dbHelper.getWritableDatabase();

        sqlRead("cduserinfo", "userid");
    }

    /**
     * 清除所有数据并重新初始化参数<br/>
     * 
     */
    public void initDataTable() {
        // Wipes all stored settings and user info before writing the full default set. These
        // defaults largely repeat those in GetFieldDefaultData, except that portrait here comes
        // from UtilModule.defaultPortrait.
        dbSQLite.execSQL("DROP TABLE IF EXISTS cdsetting");
        dbSQLite.execSQL("DROP TABLE IF EXISTS cduserinfo");
        dbHelper.onCreate(dbSQLite);

        //应用程序配置
        sqlInsert("cdsetting", "nightmodel", "1");
        sqlInsert("cdsetting", "thememodel", "1");
        sqlInsert("cdsetting", "anshistory", " ");
        sqlInsert("cdsetting", "history", "");
        sqlInsert("cdsetting", "realtimereply", "1");
        sqlInsert("cdsetting", "updtlocation", "1");
        sqlInsert("cdsetting", "photocompressmodel", "1");
        sqlInsert("cdsetting", "roidresultfontsize", "16");
        sqlInsert("cdsetting", "voicetype", "0");
        sqlInsert("cdsetting", "yuncha", "0");

        //用户基本信息
        sqlInsert("cduserinfo", "userid", "0000000000");
        sqlInsert("cduserinfo", "nickname", " ");
        sqlInsert("cduserinfo", "gender", "2");
        sqlInsert("cduserinfo", "city", "未知城市");
        sqlInsert("cduserinfo", "allpoint", "0");
        sqlInsert("cduserinfo", "accountlevel", "0");
        sqlInsert("cduserinfo", "subusernum", "0");
        sqlInsert("cduserinfo", "accountname", " ");
        sqlInsert("cduserinfo", "accountpswd", " ");
        sqlInsert("cduserinfo", "accounthistory", "|");
        sqlInsert("cduserinfo", "portrait",UtilModule.defaultPortrait);
        sqlInsert("cduserinfo", "signature", " ");
        sqlInsert("cduserinfo", "iportraittype", "1");
        sqlInsert("cduserinfo", "permission", "0");
    }

    /**
     * Query database, including exception handling processing
     * @param strTable 表名称
     * @param strTitle 配置名称
     * @return 配置数据 success/failed
     */
    public String sqlRead(String strTable, String strTitle) {
        // strRt stays null when no row matches or the query throws. The finally block below turns
        // that into a default, which is written back only when the query itself succeeded.
        String strRt = null;
        boolean isReadFailed = false;
        String[] columns = { COLUMN_TITLE, COLUMN_CONTENT };
        Cursor curData;

        try {
            // Table names are joined into the SQL text, while the key is bound as a parameter.
            curData = dbSQLite.query(strTable, columns, COLUMN_TITLE + "=?", new String[] { strTitle }, null, null, null);
            int iRecNum = curData.getCount();

            if (iRecNum > 0) {
                curData.moveToFirst();

                // Index 1 is content, because the column array is {sn, content}. When duplicate
                // keys exist, the first row returned wins.
                strRt = curData.getString(1);
            }

            if (curData != null) {
                curData.close();
            }
        } catch (Exception e) {
            Log.e("msg", strTable + "|" + strTitle);
            e.printStackTrace();
            isReadFailed = true;
        } finally {
            try {
                // Missing (null) and empty values are both replaced. Example: history is stored as
                // "", so the check fires, the default "" is written back by sqlUpdate and "" is
                // returned. The same happens on every read of that key. A failed read is not a
                // missing key: its default is returned, and nothing is reset or written.
                if (isReadFailed) {
                    strRt = GetFieldDefaultData(strTable, strTitle);
                } else if ((strRt == null) || (strRt.length() < 1)) {
                    // Only the userid key triggers first-use handling and a full reset of both
                    // tables.
                    if (strTitle.equals("userid")) {
                        UtilModule.isFirstUse = true;
                        initDataTable();
                        strRt = ""; // initDataTable has written the userid row, so it is only updated below
                    }

                    String strRetTemp = GetFieldDefaultData(strTable, strTitle);

                    // A null value means no row exists, so one is inserted. An empty value means
                    // the row exists and is overwritten.
                    if (strRt == null) {
                        sqlInsert(strTable, strTitle, strRetTemp);
                    } else {
                        sqlUpdate(strTable, strTitle, strRetTemp);
                    }

                    strRt = strRetTemp;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return strRt;
    }
    
    
    /**
     * Returns the built-in default for a table and key. Unknown keys and unknown tables yield "".
     * The user-info branch matches any table name ending in cduserinfo.
     */
    public String GetFieldDefaultData(String strTable, String strField) {
        String strRet = "";

        if (strTable.equals("cdsetting")) {
            if (strField.equals("nightmodel")) {
                strRet = "1";
            } else if (strField.equals("thememodel")) {
                strRet = "1";
            } else if (strField.equals("anshistory")) {
                strRet = " ";
            } else if (strField.equals("history")) {
                strRet = "";
            } else if (strField.equals("realtimereply")) {
                strRet = "1";
            } else if (strField.equals("updtlocation")) {
                strRet = "1";
            } else if (strField.equals("photocompressmodel")) {
                strRet = "1";
            } else if (strField.equals("roidresultfontsize")) {
                strRet = "16";
            } else if (strField.equals("voicetype")) {
                strRet = "0";
            } else if (strField.equals("yuncha")) {
                strRet = "0";
            }
        } else if (strTable.endsWith("cduserinfo")) {
            if (strField.equals("userid")) {
                strRet = "0000000000";
            } else if (strField.equals("nickname")) {
                strRet = " ";
            } else if (strField.equals("portrait")) {
                strRet = "0";
            } else if (strField.equals("city")) {
                strRet = "未知城市";
            } else if (strField.equals("allpoint")) {
                strRet = "0";
            } else if (strField.equals("accountlevel")) {
                strRet = "0";
            } else if (strField.equals("subusernum")) {
                strRet = "0";
            } else if (strField.equals("accountname")) {
                strRet = " ";
            } else if (strField.equals("accountpswd")) {
                strRet = " ";
            } else if (strField.equals("gender")) {
                strRet = "2";
            } else if (strField.equals("accounthistory")) {
                strRet = "|";
            } else if (strField.equals("signature")) {
                strRet = " ";
            } else if (strField.equals("iportraittype")) {
                strRet = "1";
            } else if (strField.equals("permission")) {
                strRet = "0";
            }
        }

        return strRet;
    }
    
    /** Insert data, including exception handling processing<br/>
     * @param strTable
     * @param strTitle
     * @param strContent
     */
    public void sqlInsert(String strTable, String strTitle, String strContent) {
        try {
            // The key and value are bound as parameters. With no unique key on sn, inserting an
            // existing key adds another row rather than replacing it.
            String strSQL = "insert into " + strTable + "(" + COLUMN_TITLE + "," + COLUMN_CONTENT + ") ";
            strSQL = strSQL + "values(?,?);";
            Log.e("strSQL", strSQL);
            dbSQLite.execSQL(strSQL, new Object[] { strTitle, strContent });
        } catch (Exception e) {
            Log.v("Exception","sqlInsert");
            e.printStackTrace();
        }
    }

    /** Update data, including exception handling processing<br/>
     * @param strTable
     * @param strTitle
     * @param strContent
     */
    public void sqlUpdate(String strTable, String strTitle, String strContent) {
        try {
            // Updates every row carrying the key. If no row matches, it silently changes nothing.
            dbSQLite.execSQL("update " + strTable + " set " + COLUMN_CONTENT + "=? where " + COLUMN_TITLE + "=?", new Object[] { strContent, strTitle });
        } catch (Exception e) {
            Log.v("Exception","sqlUpdate");
            e.printStackTrace();
        }
    }

    /** Delete data<br/>
     * @param strTable
     * @param strTitle
     */
    public void sqlDelete(String strTable, String strTitle) {
        try {
            // Removes every row whose sn equals the key.
            dbSQLite.delete(strTable, COLUMN_TITLE + "=?", new String[] { strTitle });            
        } catch (Exception e) {
            Log.v("Exception","sqlDelete");
            e.printStackTrace();
        }
    }

    /**
     * Closes the shared database connection. <br/>
     */
    public void dbClose() {
        // The database is closed first, then the helper. Other methods on this object will fail
        // afterwards.
        if (dbSQLite.isOpen()) {
            dbSQLite.close();
        }

        if (dbHelper != null) {
            dbHelper.close();
        }
    }
}
