/*
 * Maps CacheSceneItem objects to rows of the CACHE_SCENE_ITEM SQLite table for greenDAO's
 * AbstractDao. createTable and dropTable manage the schema, the two bindValues overloads copy an
 * entity into a prepared statement, and the readEntity methods copy a cursor row back. All of them
 * follow one column order, the Properties ordinals: ordinal n is cursor column offset + n and
 * statement parameter n + 1. The _id row id serves as the key; when it is missing, SQLite assigns
 * one on insert and updateKeyAfterInsert stores it on the entity.
 */
package com.ixrario.smart.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixrario.smart.db.entity.CacheSceneItem;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CACHE_SCENE_ITEM".
 */
public class CacheSceneItemDao extends AbstractDao<CacheSceneItem, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable, or the framework would
     * address a table other than the one created.
     */
    public static final String TABLENAME = "CACHE_SCENE_ITEM";

    /**
     * Properties of entity CacheSceneItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property arguments are ordinal, Java type, field name, primary-key flag and column name.
         * The ordinal must equal the column's position in createTable and readEntity, and ordinal
         * + 1 is its parameter in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SceneId = new Property(1, Long.class, "sceneId", false, "SCENE_ID");
        public final static Property HomeId = new Property(2, Long.class, "homeId", false, "HOME_ID");
        public final static Property RoomId = new Property(3, Long.class, "roomId", false, "ROOM_ID");
        public final static Property RoomPath = new Property(4, String.class, "roomPath", false, "ROOM_PATH");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property ImageIcon = new Property(6, String.class, "imageIcon", false, "IMAGE_ICON");
        public final static Property Addr = new Property(7, int.class, "addr", false, "ADDR");
        public final static Property Channel = new Property(8, int.class, "channel", false, "CHANNEL");
        public final static Property Type = new Property(9, int.class, "type", false, "TYPE");
    }


    public CacheSceneItemDao(DaoConfig config) {
        super(config);
    }
    
    public CacheSceneItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS makes the create do nothing on a database that already has the table,
        // instead of failing with an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns marked NOT NULL belong to the int fields; the Long and String columns accept
        // NULL. AUTOINCREMENT stops SQLite from reusing the rowid of a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"CACHE_SCENE_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SCENE_ID\" INTEGER," + // 1: sceneId
                "\"HOME_ID\" INTEGER," + // 2: homeId
                "\"ROOM_ID\" INTEGER," + // 3: roomId
                "\"ROOM_PATH\" TEXT," + // 4: roomPath
                "\"NAME\" TEXT," + // 5: name
                "\"IMAGE_ICON\" TEXT," + // 6: imageIcon
                "\"ADDR\" INTEGER NOT NULL ," + // 7: addr
                "\"CHANNEL\" INTEGER NOT NULL ," + // 8: channel
                "\"TYPE\" INTEGER NOT NULL );"); // 9: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CACHE_SCENE_ITEM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CacheSceneItem entity) {
        // A statement may be reused for many entities and keeps its earlier bindings until
        // cleared, so without this a null field would be saved with the previous entity's value
        // instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Leaving parameter 1 unbound inserts NULL into _id, and SQLite then assigns a new rowid;
        // with 6 as the highest id ever used, the new item gets 7.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long sceneId = entity.getSceneId();
        if (sceneId != null) {
            stmt.bindLong(2, sceneId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(3, homeId);
        }
 
        Long roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindLong(4, roomId);
        }
 
        String roomPath = entity.getRoomPath();
        if (roomPath != null) {
            stmt.bindString(5, roomPath);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String imageIcon = entity.getImageIcon();
        if (imageIcon != null) {
            stmt.bindString(7, imageIcon);
        }
        // The int fields map to NOT NULL columns, so they are always bound; addr has ordinal 7 and
        // therefore parameter 8.
        stmt.bindLong(8, entity.getAddr());
        stmt.bindLong(9, entity.getChannel());
        stmt.bindLong(10, entity.getType());
    }

    /**
     * Same bindings as the DatabaseStatement overload above; the two must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CacheSceneItem entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long sceneId = entity.getSceneId();
        if (sceneId != null) {
            stmt.bindLong(2, sceneId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(3, homeId);
        }
 
        Long roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindLong(4, roomId);
        }
 
        String roomPath = entity.getRoomPath();
        if (roomPath != null) {
            stmt.bindString(5, roomPath);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String imageIcon = entity.getImageIcon();
        if (imageIcon != null) {
            stmt.bindString(7, imageIcon);
        }
        stmt.bindLong(8, entity.getAddr());
        stmt.bindLong(9, entity.getChannel());
        stmt.bindLong(10, entity.getType());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns begin in the cursor, 0 for a plain query; a NULL
        // key cell gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CacheSceneItem readEntity(Cursor cursor, int offset) {
        // Nullable fields are read only after an isNull check, since a primitive long cannot carry
        // NULL; int columns are read directly because they are NOT NULL. With offset 4, name comes
        // from column 4 + 5 = 9.
        CacheSceneItem entity = new CacheSceneItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // sceneId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // homeId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // roomId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // roomPath
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // imageIcon
            cursor.getInt(offset + 7), // addr
            cursor.getInt(offset + 8), // channel
            cursor.getInt(offset + 9) // type
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CacheSceneItem entity, int offset) {
        // Refills an existing instance using the same column positions as the constructing
        // readEntity; the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSceneId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setHomeId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setRoomId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setRoomPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setImageIcon(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAddr(cursor.getInt(offset + 7));
        entity.setChannel(cursor.getInt(offset + 8));
        entity.setType(cursor.getInt(offset + 9));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(CacheSceneItem entity, long rowId) {
        // Since _id is the INTEGER PRIMARY KEY, the rowid of the new row is its id, so storing it
        // gives the entity the key it was saved under.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CacheSceneItem entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(CacheSceneItem entity) {
        // Unlike getKey, this has no null check, so entity must not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True marks instances as modifiable in place, so AbstractDao may write values such as the
        // generated id back into them.
        return true;
    }
    
}
