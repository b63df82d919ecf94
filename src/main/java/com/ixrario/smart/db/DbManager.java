package com.ixrario.smart.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixrario.smart.db.dao.DaoMaster;
import com.ixrario.smart.db.dao.DaoSession;

/**
 * Holds the app's one database: a single open helper over {@link #DB_NAME} and one cached
 * {@link DaoSession}. Both are created on first use from the application context.
 */
public final class DbManager {

    public static final String DB_NAME = "smart_dev.db";

    private static volatile DbManager instance;

    private final DaoMaster.OpenHelper helper;
    private final DaoSession daoSession;

    private DbManager(Context appContext) {
        // DevOpenHelper drops and recreates all tables when DaoMaster.SCHEMA_VERSION changes.
        helper = new DaoMaster.DevOpenHelper(appContext, DB_NAME);
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    private static DbManager get(Context context) {
        DbManager local = instance;
        if (local == null) {
            synchronized (DbManager.class) {
                local = instance;
                if (local == null) {
                    Context app = context.getApplicationContext();
                    local = new DbManager(app != null ? app : context);
                    instance = local;
                }
            }
        }
        return local;
    }

    /** The shared session; every caller gets the same instance. */
    public static DaoSession getDaoSession(Context context) {
        return get(context).daoSession;
    }

    /** The underlying SQLite database, for raw queries. */
    public static SQLiteDatabase getReadableDatabase(Context context) {
        return get(context).helper.getReadableDatabase();
    }
}
