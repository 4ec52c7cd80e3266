/*
 * Keeps one user profile in the SQLite table TABLE_XHUSER, reached through a DatabaseManager that
 * may be null or may have no open database, in which case every method returns false, null or 0
 * instead of throwing. createOrUpgradeTable prepares the table before the other calls: it creates
 * it, or adds three later columns to an older table. saveUser and saveUserPassword look up a row
 * by phone number, then update that row by id or insert a new one. Reads go through cursorToUser,
 * which fetches each column through the ColumnReader methods that delegate to CursorReaders.
 */
package com.zallabex.zmnmodule.dao.xhuser;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.db.ColumnReader;
import com.zallabex.zmnmodule.db.CursorReaders;
import com.zallabex.zmnmodule.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class XhUserDao implements ColumnReader{
    private DatabaseManager dbHelper;

    public XhUserDao(DatabaseManager dbHelper){

        this.dbHelper = dbHelper;

    }
    /**
     * 创建表，表已存在时补充缺少的字段
     */
    public boolean createOrUpgradeTable() {
        if (dbHelper == null) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) {
            return false;
        }
        try {
            // An existing table skips CREATE and only gets the column checks below, so a new
            // column has to be added both to the CREATE text and to its own check.
            if (!tableExists()) {
                //创建
                db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_XHUSER (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "user_phone_num varchar(200)," +
                        "user_id varchar(200)," +
                        "real_name varchar(200)," +
                        "user_department varchar(200)," +
                        "user_linkman varchar(200)," +
                        "position varchar(200)," +//职务
                        "maritalStatus varchar(200)," +//婚否
                        "nation varchar(200)," +//民族
                        "education varchar(200)," +//学历
                        "sex varchar(200)," +//性别
                        "user_password varchar(200)," +
                        "xian_name varchar(200)," +
                        "xian_code varchar(200)," +
                        "shi_name varchar(200)," +
                        "shi_code varchar(200)," +
                        "sheng_name varchar(200)," +
                        "sheng_code varchar(200)," +
                        "user_status INTEGER," +
                        "sos_call_phone varchar(200)," +
                        "sos_sms_phone varchar(200)," +
                        "zqcode varchar(200)," +
                        "zqInfo varchar(200)," +
                        "user_email varchar(200)," +
                        "org_id varchar(200)," +
                        "org_bh varchar(200)," +
                        "org_name varchar(200)," +
                        "layer_version varchar(200)," +
                        "user_role varchar(20)," +
                        "enable_trtccalling varchar(20)," +
                        "func_arg_authority varchar(200)," +
                        "drawingReviewNo varchar(200)," +
                        "tdt_tk varchar(200))");
            }else {
                //检查表中是否有如下字段
                Cursor cursor = db.rawQuery("SELECT count(*) FROM  sqlite_master where name = 'TABLE_XHUSER' and sql like '%func_arg_authority varchar(200)%'", new String[]{});
                // The count is 1 when the stored CREATE text in sqlite_master contains this exact
                // column definition and 0 otherwise, so spacing and type spelling must match.
                // SQLite also writes an added column into that text, so a second run finds it and
                // adds nothing.
                while (cursor.moveToNext()){
                    // getString reads the count as text, e.g. "0" when the column is absent, which
                    // leads to the ALTER TABLE.
                    String count = cursor.getString(cursor.getColumnIndex("count(*)"));
                    if (!count.equals("1")){
                        //缺少该字段，追加列
                        db.execSQL("alter table TABLE_XHUSER add func_arg_authority varchar(200)");
                    }
                }

                // Same check for tdt_tk.
                Cursor cursor2 = db.rawQuery("SELECT count(*) FROM  sqlite_master where name = 'TABLE_XHUSER' and sql like '%tdt_tk varchar(200)%'", new String[]{});
                while (cursor2.moveToNext()){
                    String count = cursor2.getString(cursor2.getColumnIndex("count(*)"));
                    if (!count.equals("1")){
                        //缺少该字段，追加列
                        db.execSQL("alter table TABLE_XHUSER add tdt_tk varchar(200)");
                    }
                }

                // Same check for drawingReviewNo.
                Cursor cursor3 = db.rawQuery("SELECT count(*) FROM  sqlite_master where name = 'TABLE_XHUSER' and sql like '%drawingReviewNo varchar(200)%'", new String[]{});
                while (cursor3.moveToNext()){
                    String count = cursor3.getString(cursor3.getColumnIndex("count(*)"));
                    if (!count.equals("1")){
                        //缺少该字段，追加列
                        db.execSQL("alter table TABLE_XHUSER add drawingReviewNo varchar(200)");
                    }
                }
            }
        } catch (Exception e) {
            // A failed statement returns false, but any column added before it stays in the table.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 获取当前用户的数据（只有一条）
     */
    public XhUser getCurrentUser() {
        if (dbHelper == null) {
            return null;
        }
        if (dbHelper.getDatabase() == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // With no selection and a limit of "1", the query returns whichever single row SQLite
            // yields first, whatever the phone number.
            cursor = dbHelper.getDatabase().query("TABLE_XHUSER", null, null, null, null, null,
                    null, "1");
        } catch (Exception e) {
            e.printStackTrace();
            // A failed query is retried once after reopening the database. A second failure is not
            // caught here and reaches the caller.
            dbHelper.reopenDatabase();
            cursor = dbHelper.getDatabase().query("TABLE_XHUSER", null, null, null, null, null,
                    null, "1");
        }
        List<XhUser> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(cursorToUser(cursor));
        }
        cursor.close();
        // An empty table gives an empty list and so null.
        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * 判断表是否存在
     */
    public boolean tableExists() {
        if (dbHelper == null) {
            return false;
        }
        // Returns false when there is no DatabaseManager, so createOrUpgradeTable then tries the
        // CREATE path.
        return dbHelper.tableExists("TABLE_XHUSER");
    }

    /**
     * id is left out, so insert lets AUTOINCREMENT assign it and update keeps the stored id. Null
     * getters become SQL NULL, so saveUser overwrites stored columns with NULL.
     */
    private ContentValues toContentValues(XhUser xhUser) {
        if (xhUser == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("education", xhUser.getEducation());
        values.put("user_phone_num", xhUser.getUser_phone_num());
        values.put("user_id", xhUser.getUser_id());
        values.put("real_name", xhUser.getReal_name());
        values.put("user_department", xhUser.getUser_department());
        values.put("user_linkman", xhUser.getUser_linkman());
        values.put("position", xhUser.getPosition());
        values.put("maritalStatus", xhUser.getMaritalStatus());
        values.put("nation", xhUser.getNation());
        values.put("sex", xhUser.getSex());
        values.put("user_password", xhUser.getUser_password());
        values.put("xian_name", xhUser.getXian_name());
        values.put("xian_code", xhUser.getXian_code());
        values.put("shi_name", xhUser.getShi_name());
        values.put("shi_code", xhUser.getShi_code());
        values.put("sheng_name", xhUser.getSheng_name());
        values.put("sheng_code", xhUser.getSheng_code());
        values.put("sos_call_phone", xhUser.getSos_call_phone());
        values.put("sos_sms_phone", xhUser.getSos_sms_phone());
        values.put("user_email", xhUser.getUser_email());
        values.put("zqInfo", xhUser.getZqInfo());
        values.put("zqcode", xhUser.getZqcode());
        values.put("user_status", xhUser.getUser_status());
        values.put("org_id", xhUser.getOrg_id());

        values.put("org_bh", xhUser.getOrg_bh());
        values.put("org_name", xhUser.getOrg_name());
        values.put("layer_version", xhUser.getLayer_version());
        values.put("user_role", xhUser.getUser_role());
        // The column names differ from the property names: func_arg_authority holds
        // getFunction_list and tdt_tk holds getTianditu_tk, matching cursorToUser.
        values.put("func_arg_authority", xhUser.getFunction_list());
        values.put("enable_trtccalling", xhUser.getEnable_trtccalling());
        values.put("tdt_tk", xhUser.getTianditu_tk());
        values.put("drawingReviewNo", xhUser.getDrawingReviewNo());

        return values;
    }

    public XhUser findUserByPhone(String phone) {
        // A null or empty phone returns null without a query, so the save methods then insert a
        // new row.
        if (dbHelper == null || TextUtils.isEmpty(phone)) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) {
            return null;
        }
        // The phone is matched by exact equality as a bound argument, and at most one row is read.
        Cursor cursor = db.query("TABLE_XHUSER",
                null, "user_phone_num=?", new String[]{phone}, null, null, null, "1");
        List<XhUser> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            XhUser xhUser = null;
            // If mapping throws, null is added to the list, so the method returns null for that
            // row just as when nothing matches.
            try {
                 xhUser = cursorToUser(cursor);
            }catch (Exception e){
                e.printStackTrace();
            }

            result.add(xhUser);
        }
        cursor.close();
        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * 保存用户登录密码
     */
    public int saveUserPassword(String phone, String password){
        // An existing row keeps all its other columns. A new row gets only phone and password,
        // with the rest NULL.
        XhUser user = findUserByPhone(phone);
        ContentValues contentValues = new ContentValues();
        contentValues.put("user_phone_num", phone);
        contentValues.put("user_password", password);
        if (user == null) {
            insertUser(contentValues);
        } else {
            // The id is turned into text for the bound argument, e.g. 7 becomes "7".
            updateUser(contentValues, "id= ?", new String[]{user.getId() + ""});
        }
        // Returns 1 after either branch, whatever insertUser or updateUser reported.
        return 1;
    }

    /**
     * 保存
     */
    public void saveUser(XhUser xhUser) {
        if (xhUser == null) {
            return;
        }
        ContentValues contentValues = toContentValues(xhUser);
        if (contentValues == null) {
            return;
        }
        // Rows are keyed by phone number, so saving a user whose phone is already stored replaces
        // that row's columns instead of adding a row.
        XhUser user = findUserByPhone(xhUser.getUser_phone_num());
        if (user == null) {
            insertUser(contentValues);
        } else {
            updateUser(contentValues, "id= ?", new String[]{user.getId() + ""});
        }
    }

    /**
     * 修改
     */
    public int updateUser(ContentValues values, String whereClause, String[] whereArgs) {
        if (dbHelper == null) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) {
            return 0;
        }
        // Returns the number of rows changed, or 0 when the table is unavailable or nothing
        // matched.
        return db.update("TABLE_XHUSER", values, whereClause, whereArgs);
    }

    /**
     * 插入
     */
    public long insertUser(ContentValues contentValues) {
        if (dbHelper == null) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getDatabase();
        if (db == null) {
            return 0;
        }
        // Returns the new row id, -1 when SQLite's insert fails, and 0 when there is no database.
        return db.insert("TABLE_XHUSER", null, contentValues);
    }

    /**
     * The cursor must already be on a row. The column names here must match the CREATE statement
     * and toContentValues.
     */
    private XhUser cursorToUser(Cursor cursor) {
        XhUser xhUser = new XhUser();
        xhUser.setId(readInt(cursor, "id"));
        xhUser.setEducation(readString(cursor, "education"));
        xhUser.setUser_phone_num(readString(cursor, "user_phone_num"));
        xhUser.setUser_id(readString(cursor, "user_id"));
        xhUser.setReal_name(readString(cursor, "real_name"));
        xhUser.setUser_department(readString(cursor, "user_department"));
        xhUser.setUser_linkman(readString(cursor, "user_linkman"));
        xhUser.setPosition(readString(cursor, "position"));
        xhUser.setMaritalStatus(readString(cursor, "maritalStatus"));
        xhUser.setNation(readString(cursor, "nation"));
        xhUser.setSex(readString(cursor, "sex"));
        xhUser.setUser_password(readString(cursor, "user_password"));
        xhUser.setXian_name(readString(cursor, "xian_name"));
        xhUser.setXian_code(readString(cursor, "xian_code"));
        xhUser.setShi_name(readString(cursor, "shi_name"));
        xhUser.setShi_code(readString(cursor, "shi_code"));
        xhUser.setSheng_name(readString(cursor, "sheng_name"));
        xhUser.setSheng_code(readString(cursor, "sheng_code"));
        xhUser.setSos_call_phone(readString(cursor, "sos_call_phone"));
        xhUser.setSos_sms_phone(readString(cursor, "sos_sms_phone"));
        xhUser.setUser_email(readString(cursor, "user_email"));
        xhUser.setZqInfo(readString(cursor, "zqInfo"));
        xhUser.setZqcode(readString(cursor, "zqcode"));
        // user_status is stored as INTEGER and handed to the bean as text, e.g. 3 becomes "3".
        xhUser.setUser_status(readInt(cursor, "user_status") + "");
        // Appending "" turns a null read into the text "null" for these four fields. The plain
        // readString calls pass null through.
        xhUser.setOrg_id(readString(cursor, "org_id") + "");
        xhUser.setOrg_bh(readString(cursor, "org_bh") + "");
        xhUser.setOrg_name(readString(cursor, "org_name") + "");
        xhUser.setLayer_version(readString(cursor,"layer_version") + "");
        xhUser.setUser_role(readString(cursor,"user_role"));
        xhUser.setFunction_list(readString(cursor, "func_arg_authority"));
        xhUser.setEnable_trtccalling(readString(cursor,"enable_trtccalling"));
        xhUser.setTianditu_tk(readString(cursor,"tdt_tk"));
        xhUser.setDrawingReviewNo(readString(cursor, "drawingReviewNo"));
        return xhUser;
    }

    // 实现读取属性的方法
    @Override
    public String readString(Cursor cursor, String columnName) {
        // Passes this dao as the ColumnReader together with the cursor and column name, and
        // CursorReaders does the actual read.
        return CursorReaders.readString(this, cursor, columnName);
    }

    @Override
    public double readDouble(Cursor cursor, String columnName) {
        return CursorReaders.readDouble(this, cursor, columnName);
    }

    @Override
    public int readInt(Cursor cursor, String columnName) {
        return CursorReaders.readInt(this, cursor, columnName);
    }
}
