/*
 * Maps CacheSmartScene objects to rows of the CACHE_SMART_SCENE SQLite table for greenDAO. It
 * creates and drops the table, binds an entity's fourteen fields to statement parameters for
 * inserts and updates, and builds or refreshes entities from cursor rows. Column order is fixed in
 * three places that must agree: the Properties ordinals, the CREATE TABLE column list, and the
 * parameter indexes and cursor offsets in the bind and read methods. After an insert with no id,
 * the new row id is written back into the entity, so later updates and deletes can find that row.
 */
package com.ixrario.smart.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixrario.smart.db.entity.CacheSmartScene;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CACHE_SMART_SCENE".
*/
public class CacheSmartSceneDao extends AbstractDao<CacheSmartScene, Long> {

    /**
     * Table name that the generated SQL uses; createTable and dropTable also spell it out
     * literally, so a rename has to change all three places.
     */
    public static final String TABLENAME = "CACHE_SMART_SCENE";

    /**
     * Properties of entity CacheSmartScene.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each property's ordinal is its column position. Id is column 0, so readEntity reads it
         * at offset + 0 and bindValues binds it at parameter 1. The key column is named _id, not
         * ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SceneId = new Property(1, Long.class, "sceneId", false, "SCENE_ID");
        public final static Property HomeId = new Property(2, Long.class, "homeId", false, "HOME_ID");
        public final static Property RoomId = new Property(3, Long.class, "roomId", false, "ROOM_ID");
        public final static Property RoomPath = new Property(4, String.class, "roomPath", false, "ROOM_PATH");
        public final static Property SceneName = new Property(5, String.class, "sceneName", false, "SCENE_NAME");
        public final static Property SceneIcon = new Property(6, String.class, "sceneIcon", false, "SCENE_ICON");
        /**
         * Addr, Channel and State are primitive int, so they can never be null. They are always
         * bound and read without a null check, which is why their columns are declared NOT NULL.
         */
        public final static Property Addr = new Property(7, int.class, "addr", false, "ADDR");
        public final static Property Channel = new Property(8, int.class, "channel", false, "CHANNEL");
        public final static Property TaskJson = new Property(9, String.class, "taskJson", false, "TASK_JSON");
        public final static Property TaskCmd = new Property(10, String.class, "taskCmd", false, "TASK_CMD");
        public final static Property SceneJson = new Property(11, String.class, "sceneJson", false, "SCENE_JSON");
        public final static Property SceneCmd = new Property(12, String.class, "sceneCmd", false, "SCENE_CMD");
        public final static Property State = new Property(13, int.class, "state", false, "STATE");
    }


    /**
     * Builds the DAO without a session; the second constructor is the one DaoSession uses.
     */
    public CacheSmartSceneDao(DaoConfig config) {
        super(config);
    }
    
    public CacheSmartSceneDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // when the table already exists. With false, it fails if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The _id column is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns the id when NULL
        // is inserted there. The columns listed here must stay in the same order as the Properties
        // ordinals.
        db.execSQL("CREATE TABLE " + constraint + "\"CACHE_SMART_SCENE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SCENE_ID\" INTEGER," + // 1: sceneId
                "\"HOME_ID\" INTEGER," + // 2: homeId
                "\"ROOM_ID\" INTEGER," + // 3: roomId
                "\"ROOM_PATH\" TEXT," + // 4: roomPath
                "\"SCENE_NAME\" TEXT," + // 5: sceneName
                "\"SCENE_ICON\" TEXT," + // 6: sceneIcon
                "\"ADDR\" INTEGER NOT NULL ," + // 7: addr
                "\"CHANNEL\" INTEGER NOT NULL ," + // 8: channel
                "\"TASK_JSON\" TEXT," + // 9: taskJson
                "\"TASK_CMD\" TEXT," + // 10: taskCmd
                "\"SCENE_JSON\" TEXT," + // 11: sceneJson
                "\"SCENE_CMD\" TEXT," + // 12: sceneCmd
                "\"STATE\" INTEGER NOT NULL );"); // 13: state
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an error; with true, it is skipped
        // silently.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CACHE_SMART_SCENE\"";
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement from the entity, with each parameter index equal to the
     * property ordinal plus one. Bindings are cleared first because the statement can be reused:
     * any nullable field left unbound after the clear is sent as SQL NULL, not as the previous
     * entity's value.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CacheSmartScene entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, so it is inserted as NULL and SQLite picks the next key.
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
 
        String sceneName = entity.getSceneName();
        if (sceneName != null) {
            stmt.bindString(6, sceneName);
        }
 
        String sceneIcon = entity.getSceneIcon();
        if (sceneIcon != null) {
            stmt.bindString(7, sceneIcon);
        }
        // No null check here, because the int getters always yield a value, 0 included.
        stmt.bindLong(8, entity.getAddr());
        stmt.bindLong(9, entity.getChannel());
 
        String taskJson = entity.getTaskJson();
        if (taskJson != null) {
            stmt.bindString(10, taskJson);
        }
 
        String taskCmd = entity.getTaskCmd();
        if (taskCmd != null) {
            stmt.bindString(11, taskCmd);
        }
 
        String sceneJson = entity.getSceneJson();
        if (sceneJson != null) {
            stmt.bindString(12, sceneJson);
        }
 
        String sceneCmd = entity.getSceneCmd();
        if (sceneCmd != null) {
            stmt.bindString(13, sceneCmd);
        }
        stmt.bindLong(14, entity.getState());
    }

    /**
     * Binds exactly as the DatabaseStatement overload does, but onto a raw Android
     * SQLiteStatement. The two overloads must be changed together, or the two paths will write
     * different columns.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CacheSmartScene entity) {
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
 
        String sceneName = entity.getSceneName();
        if (sceneName != null) {
            stmt.bindString(6, sceneName);
        }
 
        String sceneIcon = entity.getSceneIcon();
        if (sceneIcon != null) {
            stmt.bindString(7, sceneIcon);
        }
        stmt.bindLong(8, entity.getAddr());
        stmt.bindLong(9, entity.getChannel());
 
        String taskJson = entity.getTaskJson();
        if (taskJson != null) {
            stmt.bindString(10, taskJson);
        }
 
        String taskCmd = entity.getTaskCmd();
        if (taskCmd != null) {
            stmt.bindString(11, taskCmd);
        }
 
        String sceneJson = entity.getSceneJson();
        if (sceneJson != null) {
            stmt.bindString(12, sceneJson);
        }
 
        String sceneCmd = entity.getSceneCmd();
        if (sceneCmd != null) {
            stmt.bindString(13, sceneCmd);
        }
        stmt.bindLong(14, entity.getState());
    }

    /**
     * Reads only the primary key. offset is the index of this entity's first column, which is
     * nonzero when the cursor holds other columns before it.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CacheSmartScene readEntity(Cursor cursor, int offset) {
        // Builds a new entity, passing constructor arguments in column order. Each nullable long
        // column is checked with isNull first, because getLong returns a primitive and cannot
        // report NULL. For example, with offset 3, sceneName is read from cursor column 8.
        CacheSmartScene entity = new CacheSmartScene( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // sceneId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // homeId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // roomId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // roomPath
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // sceneName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // sceneIcon
            cursor.getInt(offset + 7), // addr
            cursor.getInt(offset + 8), // channel
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // taskJson
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // taskCmd
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // sceneJson
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // sceneCmd
            cursor.getInt(offset + 13) // state
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity from the row, without allocating a new one. It
     * must read the same offsets as the constructor-based overload above.
     */
    @Override
    public void readEntity(Cursor cursor, CacheSmartScene entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSceneId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setHomeId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setRoomId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setRoomPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSceneName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSceneIcon(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // addr, channel and state are read with getInt without a null check; their NOT NULL
        // columns keep NULL out of them.
        entity.setAddr(cursor.getInt(offset + 7));
        entity.setChannel(cursor.getInt(offset + 8));
        entity.setTaskJson(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTaskCmd(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSceneJson(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setSceneCmd(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setState(cursor.getInt(offset + 13));
     }
    
    /**
     * Called after an insert with the new SQLite row id. Writing it into the entity makes hasKey
     * true and lets later updates target this row. For example, inserting into a fresh table with
     * id null yields rowId 1, so the entity's id becomes 1.
     */
    @Override
    protected final Long updateKeyAfterInsert(CacheSmartScene entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Accepts a null entity and returns null. Otherwise it returns the id, which is still null
     * before the first insert.
     */
    @Override
    public Long getKey(CacheSmartScene entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this dereferences entity directly, so a null entity throws
     * NullPointerException.
     */
    @Override
    public boolean hasKey(CacheSmartScene entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true declares that existing entity objects can be refreshed in place, which the
     * setter-based readEntity overload supports.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
