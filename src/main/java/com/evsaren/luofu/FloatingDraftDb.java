package com.evsaren.luofu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 浮动窗草稿的本地 SQLite 持久化
 */
public class FloatingDraftDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "floating_draft.db";
    private static final int DB_VERSION = 1;

    public FloatingDraftDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 单行草稿：id 固定为 1
        db.execSQL("CREATE TABLE IF NOT EXISTS draft (id INTEGER PRIMARY KEY, content TEXT, updatedAt INTEGER)");
        // 插入初始的空草稿行
        ContentValues cv = new ContentValues();
        cv.put("id", 1);
        cv.put("content", "");
        cv.put("updatedAt", 0L);
        db.insert("draft", null, cv);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 仅 v1，无需升级处理
    }

    /** 保存草稿（字符串） */
    public void saveDraft(String content) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("content", content == null ? "" : content);
            long now = System.currentTimeMillis();
            cv.put("updatedAt", now);
            int updated = db.update("draft", cv, "id=1", null);
            if (updated <= 0) {
                cv.put("id", 1);
                db.insert("draft", null, cv);
            }
        } catch (Exception ignored) {
        } finally {
            if (db != null) try { db.close(); } catch (Exception ignored) {}
        }
    }

    /** 加载草稿（字符串），不存在返回空串 */
    public String loadDraft() {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = getReadableDatabase();
            c = db.rawQuery("SELECT content FROM draft WHERE id=1 LIMIT 1", null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) try { c.close(); } catch (Exception ignored) {}
            if (db != null) try { db.close(); } catch (Exception ignored) {}
        }
        return "";
    }
}
