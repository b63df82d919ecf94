/*
 * Maps CachePanelKeyScene objects to rows of one SQLite table for greenDAO. Properties gives each
 * field an ordinal and a column. bindValues writes the field with ordinal n to statement parameter
 * n+1, and both readEntity forms read it from cursor column offset+n, so these must change
 * together with createTable. panelKeyId is the key, stored in the "_id" INTEGER PRIMARY KEY
 * column, and save and saveInTx write through INSERT OR REPLACE.
 */
package com.ixrario.smart.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixrario.smart.db.entity.CachePanelKeyScene;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CACHE_PANEL_KEY_SCENE".
 */
public class CachePanelKeySceneDao extends AbstractDao<CachePanelKeyScene, Long> {

    /**
     * The quoted table name in createTable and dropTable repeats this value.
     */
    public static final String TABLENAME = "CACHE_PANEL_KEY_SCENE";

    /**
     * Properties of entity CachePanelKeyScene.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The server's panelKeyId is the primary key and is stored as "_id".
         */
        public final static Property PanelKeyId = new Property(0, Long.class, "panelKeyId", true, "_id");
        /**
         * The arguments are ordinal, Java type, field name, key flag and column name; Long and
         * String properties map to nullable columns, int ones to NOT NULL columns.
         */
        public final static Property HomeId = new Property(1, Long.class, "homeId", false, "HOME_ID");
        public final static Property PanelId = new Property(2, Long.class, "panelId", false, "PANEL_ID");
        public final static Property RoomId = new Property(3, Long.class, "roomId", false, "ROOM_ID");
        public final static Property PanelName = new Property(4, String.class, "panelName", false, "PANEL_NAME");
        public final static Property Addr = new Property(5, int.class, "addr", false, "ADDR");
        public final static Property KeyName = new Property(6, String.class, "keyName", false, "KEY_NAME");
        public final static Property KeyChannel = new Property(7, int.class, "keyChannel", false, "KEY_CHANNEL");
        public final static Property Type = new Property(8, int.class, "type", false, "TYPE");
        public final static Property TypeName = new Property(9, String.class, "typeName", false, "TYPE_NAME");
        public final static Property ConfigType = new Property(10, int.class, "configType", false, "CONFIG_TYPE");
        public final static Property State = new Property(11, int.class, "state", false, "STATE");
    }


    /**
     * Used when the DAO has no session; the second form also passes daoSession to AbstractDao.
     */
    public CachePanelKeySceneDao(DaoConfig config) {
        super(config);
    }
    
    public CachePanelKeySceneDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, creating over an existing table is not an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The int fields are declared NOT NULL, matching bindValues, which binds them without a
        // null check, and readEntity, which reads them without one.
        db.execSQL("CREATE TABLE " + constraint + "\"CACHE_PANEL_KEY_SCENE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: panelKeyId
                "\"HOME_ID\" INTEGER," + // 1: homeId
                "\"PANEL_ID\" INTEGER," + // 2: panelId
                "\"ROOM_ID\" INTEGER," + // 3: roomId
                "\"PANEL_NAME\" TEXT," + // 4: panelName
                "\"ADDR\" INTEGER NOT NULL ," + // 5: addr
                "\"KEY_NAME\" TEXT," + // 6: keyName
                "\"KEY_CHANNEL\" INTEGER NOT NULL ," + // 7: keyChannel
                "\"TYPE\" INTEGER NOT NULL ," + // 8: type
                "\"TYPE_NAME\" TEXT," + // 9: typeName
                "\"CONFIG_TYPE\" INTEGER NOT NULL ," + // 10: configType
                "\"STATE\" INTEGER NOT NULL );"); // 11: state
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists set, dropping a missing table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CACHE_PANEL_KEY_SCENE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CachePanelKeyScene entity) {
        // Clearing first matters because null fields are skipped below: without it a reused
        // statement would keep the previous entity's value, while here a skipped parameter stays
        // NULL.
        stmt.clearBindings();
 
        Long panelKeyId = entity.getPanelKeyId();
        if (panelKeyId != null) {
            // A null panelKeyId leaves _id NULL, and SQLite then picks a new row id for the
            // INTEGER PRIMARY KEY, which updateKeyAfterInsert copies back.
            stmt.bindLong(1, panelKeyId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(2, homeId);
        }
 
        Long panelId = entity.getPanelId();
        if (panelId != null) {
            stmt.bindLong(3, panelId);
        }
 
        Long roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindLong(4, roomId);
        }
 
        String panelName = entity.getPanelName();
        if (panelName != null) {
            stmt.bindString(5, panelName);
        }
        // Primitive fields cannot be null and are always bound.
        stmt.bindLong(6, entity.getAddr());
 
        String keyName = entity.getKeyName();
        if (keyName != null) {
            stmt.bindString(7, keyName);
        }
        stmt.bindLong(8, entity.getKeyChannel());
        stmt.bindLong(9, entity.getType());
 
        String typeName = entity.getTypeName();
        if (typeName != null) {
            stmt.bindString(10, typeName);
        }
        stmt.bindLong(11, entity.getConfigType());
        // Parameter indices are one above the property ordinal: state has ordinal 11 and binds at
        // 12.
        stmt.bindLong(12, entity.getState());
    }

    /**
     * Same bindings as the DatabaseStatement overload above; the two must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CachePanelKeyScene entity) {
        // Same clearing rule as the other overload: skipped null fields bind as NULL.
        stmt.clearBindings();
 
        Long panelKeyId = entity.getPanelKeyId();
        if (panelKeyId != null) {
            stmt.bindLong(1, panelKeyId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(2, homeId);
        }
 
        Long panelId = entity.getPanelId();
        if (panelId != null) {
            stmt.bindLong(3, panelId);
        }
 
        Long roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindLong(4, roomId);
        }
 
        String panelName = entity.getPanelName();
        if (panelName != null) {
            stmt.bindString(5, panelName);
        }
        stmt.bindLong(6, entity.getAddr());
 
        String keyName = entity.getKeyName();
        if (keyName != null) {
            stmt.bindString(7, keyName);
        }
        stmt.bindLong(8, entity.getKeyChannel());
        stmt.bindLong(9, entity.getType());
 
        String typeName = entity.getTypeName();
        if (typeName != null) {
            stmt.bindString(10, typeName);
        }
        stmt.bindLong(11, entity.getConfigType());
        stmt.bindLong(12, entity.getState());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor; the key is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CachePanelKeyScene readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first, so a NULL id column gives null rather
        // than 0; NOT NULL columns are read directly. With offset 2, state comes from column 13.
        CachePanelKeyScene entity = new CachePanelKeyScene( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // panelKeyId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // homeId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // panelId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // roomId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // panelName
            cursor.getInt(offset + 5), // addr
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // keyName
            cursor.getInt(offset + 7), // keyChannel
            cursor.getInt(offset + 8), // type
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // typeName
            cursor.getInt(offset + 10), // configType
            cursor.getInt(offset + 11) // state
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CachePanelKeyScene entity, int offset) {
        // Refills an existing entity in place with the same column mapping as the constructor form
        // above.
        entity.setPanelKeyId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHomeId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPanelId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setRoomId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        // A NULL PANEL_NAME sets null, clearing any name the entity held before.
        entity.setPanelName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAddr(cursor.getInt(offset + 5));
        entity.setKeyName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setKeyChannel(cursor.getInt(offset + 7));
        entity.setType(cursor.getInt(offset + 8));
        entity.setTypeName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setConfigType(cursor.getInt(offset + 10));
        entity.setState(cursor.getInt(offset + 11));
     }
    
    /**
     * When panelKeyId was null, this is where the entity learns the id SQLite chose.
     */
    @Override
    protected final Long updateKeyAfterInsert(CachePanelKeyScene entity, long rowId) {
        // "_id" is an INTEGER PRIMARY KEY, so rowId is the panelKeyId that was written.
        entity.setPanelKeyId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CachePanelKeyScene entity) {
        // Accepts a null entity, unlike hasKey, which needs a non-null one.
        if(entity != null) {
            return entity.getPanelKeyId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(CachePanelKeyScene entity) {
        // Only a null panelKeyId counts as no key; any number, 0 included, counts as a key.
        return entity.getPanelKeyId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * The key is the server's panelKeyId and is already set on a new entity, so the inherited save,
     * which updates whenever a key is present, would never insert the row. Rows are written
     * with INSERT OR REPLACE instead, which inserts a new key and overwrites an existing one.
     */
    @Override
    public void save(CachePanelKeyScene entity) {
        // REPLACE deletes the old row and inserts the new one, so every column takes this entity's
        // values, nulls included.
        insertOrReplace(entity);
    }

    /** See {@link #save(CachePanelKeyScene)}; saveInTx(T...) ends up here as well. */
    @Override
    public void saveInTx(Iterable<CachePanelKeyScene> entities) {
        // The whole batch is written in one transaction.
        insertOrReplaceInTx(entities);
    }
    
}
