/*
 * Central greenDAO schema definition for version 27. It registers the ten DAO classes whose
 * configs each DaoSession later clones, creates or drops all ten tables in one pass, and opens
 * sessions over a single database. The nested OpenHelper creates every table when the database is
 * first created. DevOpenHelper, on any version change, drops all tables and recreates them empty,
 * which discards every stored row.
 */
package com.ixrario.smart.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 27): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helpers; raising it makes the helper call onUpgrade on databases created
     * with a lower number.
     */
    public static final int SCHEMA_VERSION = 27;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Each call passes ifNotExists through unchanged. With false, an existing table makes its
        // CREATE throw, and the tables after it in this list are not created.
        CachePanelKeySceneDao.createTable(db, ifNotExists);
        CacheSceneItemDao.createTable(db, ifNotExists);
        CacheSmartSceneDao.createTable(db, ifNotExists);
        DeviceEntityDao.createTable(db, ifNotExists);
        PanelEntityDao.createTable(db, ifNotExists);
        PanelJsonEntityDao.createTable(db, ifNotExists);
        ProductEntityDao.createTable(db, ifNotExists);
        ProductTypeEntityDao.createTable(db, ifNotExists);
        RoomEntityDao.createTable(db, ifNotExists);
        SceneEntityDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // With ifExists true, tables that are already missing are skipped silently, so a partly
        // created schema can still be dropped.
        CachePanelKeySceneDao.dropTable(db, ifExists);
        CacheSceneItemDao.dropTable(db, ifExists);
        CacheSmartSceneDao.dropTable(db, ifExists);
        DeviceEntityDao.dropTable(db, ifExists);
        PanelEntityDao.dropTable(db, ifExists);
        PanelJsonEntityDao.dropTable(db, ifExists);
        ProductEntityDao.dropTable(db, ifExists);
        ProductTypeEntityDao.dropTable(db, ifExists);
        RoomEntityDao.dropTable(db, ifExists);
        SceneEntityDao.dropTable(db, ifExists);
    }
    
    /**
     * WARNING: Drops all table on Upgrade! Use only during development.
     * Convenience method using a {@link DevOpenHelper}.
     */
    public static DaoSession newDevSession(Context context, String dbName) {
        // Opens a writable database through a new DevOpenHelper on each call, so any upgrade
        // triggered here wipes all tables.
        Database db = new DevOpenHelper(context, dbName).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }
    
    public DaoMaster(SQLiteDatabase db) {
        // Wraps the Android database in greenDAO's Database interface and delegates to the other
        // constructor.
        this(new StandardDatabase(db));
    }
    
    public DaoMaster(Database db) {
        // Every DAO class must be registered here. DaoSession looks up each config by class in
        // daoConfigMap, and a class missing from this list would give it null.
        super(db, SCHEMA_VERSION);
        registerDaoClass(CachePanelKeySceneDao.class);
        registerDaoClass(CacheSceneItemDao.class);
        registerDaoClass(CacheSmartSceneDao.class);
        registerDaoClass(DeviceEntityDao.class);
        registerDaoClass(PanelEntityDao.class);
        registerDaoClass(PanelJsonEntityDao.class);
        registerDaoClass(ProductEntityDao.class);
        registerDaoClass(ProductTypeEntityDao.class);
        registerDaoClass(RoomEntityDao.class);
        registerDaoClass(SceneEntityDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // The Session scope caches loaded entities by key, so loading the same row twice in one
        // session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // The caller picks the scope; with IdentityScopeType.None, no entities are cached.
        return new DaoSession(db, type, daoConfigMap);
    }
    
    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            // Ties the helper to SCHEMA_VERSION so it can be compared with the version stored in
            // the database file.
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Uses ifNotExists false because onCreate runs only when the database file is newly
            // created and has no tables yet.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Runs for any version difference, whatever oldVersion and newVersion are. For
            // example, going from 26 to 27 drops all ten tables and recreates them empty.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            // Recreates the tables after dropping them so the database is usable again, with the
            // schema of this version.
            onCreate(db);
        }
    }

}
