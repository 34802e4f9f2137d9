/*
 * Keeps the signed-in employee's id, name, role and API token in a private SQLite table and reads
 * them back. Constructing a DB opens the database and creates the table if needed. All instances
 * share one static connection. Each getter runs the same select and returns one column of the last
 * row it reads, or an empty string when the table is empty.
 */
package com.zennodor.hil.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DB {
    private Context ctx;
    private SQLiteDatabase mydatabase;
    /**
     * The column order here fixes indexes 0 to 3, which the four getters read.
     */
    private String sqlStatement = "Select EmpId,EmpName,EmpRole,ApiToken from zennoDor_hil_db_main_table";
    /**
     * A connection that has been closed is reopened by the next constructor. The DB.class lock
     * keeps two threads from opening it at the same time.
     */
    private static SQLiteDatabase sharedDatabase;

    /**
     * Opens the database and ensures the table exists, so a new instance is ready for inserts and
     * reads at once.
     */
    public DB(Context ctx){
        this.ctx = ctx;
        onCreate(this.ctx);
    }

    public void onCreate(Context c) {
        // MODE_PRIVATE limits the file to this app. The database is opened, or created, once and
        // the connection is shared by every DB that is constructed.
        synchronized (DB.class) {
            if (sharedDatabase == null || !sharedDatabase.isOpen()) {
                sharedDatabase = ctx.openOrCreateDatabase("zennodor_hil_db", android.content.Context.MODE_PRIVATE, null);
            }
            mydatabase = sharedDatabase;
        }
        createTable();
    }

    public void createTable() {
        // IF NOT EXISTS lets every constructor run this. The table has no key, so duplicate rows
        // are accepted.
        mydatabase.execSQL("CREATE TABLE IF NOT EXISTS zennoDor_hil_db_main_table(EmpId VARCHAR,EmpName VARCHAR,EmpRole VARCHAR,ApiToken VARCHAR);");
    }

    public void setEmpDetails(String empId,String empName,String empRole,String apiToken){
        // Appends a new row each time and never replaces earlier rows. The getters report
        // whichever row the cursor returns last.
        mydatabase.execSQL("INSERT INTO zennoDor_hil_db_main_table VALUES(?,?,?,?);", new Object[]{empId, empName, empRole, apiToken});
    }

    public String getEmpId(){
        String empId = "";
        Cursor resultSet = mydatabase.rawQuery(sqlStatement,null);
        // Each pass overwrites the value, so the result comes from the last row. With no rows the
        // loop never runs and "" is returned.
        while(resultSet.moveToNext()){
            empId = resultSet.getString(0);
        }
        resultSet.close();
        return empId;
    }

    public String getEmpName(){
        String empName = "";
        Cursor resultSet = mydatabase.rawQuery(sqlStatement,null);
        while(resultSet.moveToNext()){
            empName = resultSet.getString(1);
        }
        resultSet.close();
        return empName;
    }

    public String getEmpRole(){
        String empRole = "";
        Cursor resultSet = mydatabase.rawQuery(sqlStatement,null);
        while(resultSet.moveToNext()){
            empRole = resultSet.getString(2);
        }
        resultSet.close();
        return empRole;
    }

    public String getApiToken(){
        String empApiToken = "";
        Cursor resultSet = mydatabase.rawQuery(sqlStatement,null);
        while(resultSet.moveToNext()){
            empApiToken = resultSet.getString(3);
        }
        resultSet.close();
        return empApiToken;
    }

    public void clearTable(){
        // Drops the whole table rather than deleting its rows, so createTable must run again
        // before the next insert or read.
        mydatabase.execSQL("DROP TABLE IF EXISTS 'zennoDor_hil_db_main_table'");
    }

    public boolean isTableExists(){
        boolean checkExist = false;
        // Looks the name up in sqlite_master. Any returned row means the table exists.
        Cursor cursor = mydatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'zennoDor_hil_db_main_table'", null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                checkExist = true;
            }
            else
                cursor.close();
        }
        return checkExist;
    }
}
