package com.ixrario.smart.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixrario.smart.db.entity.SceneEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SCENE_ENTITY".
 */
public class SceneEntityDao extends AbstractDao<SceneEntity, Long> {

    public static final String TABLENAME = "SCENE_ENTITY";

    /**
     * Properties of entity SceneEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The server's sceneId is the primary key and is stored as "_id".
         */
        public final static Property SceneId = new Property(0, Long.class, "sceneId", true, "_id");
        public final static Property HomeId = new Property(1, Long.class, "homeId", false, "HOME_ID");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property SceneData = new Property(3, String.class, "sceneData", false, "SCENE_DATA");
    }


    public SceneEntityDao(DaoConfig config) {
        super(config);
    }
    
    public SceneEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SCENE_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: sceneId
                "\"HOME_ID\" INTEGER," + // 1: homeId
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"SCENE_DATA\" TEXT);"); // 3: sceneData
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCENE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SceneEntity entity) {
        stmt.clearBindings();
 
        Long sceneId = entity.getSceneId();
        if (sceneId != null) {
            stmt.bindLong(1, sceneId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(2, homeId);
        }
        stmt.bindLong(3, entity.getType());
 
        String sceneData = entity.getSceneData();
        if (sceneData != null) {
            stmt.bindString(4, sceneData);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload above; the two must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, SceneEntity entity) {
        stmt.clearBindings();
 
        Long sceneId = entity.getSceneId();
        if (sceneId != null) {
            stmt.bindLong(1, sceneId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(2, homeId);
        }
        stmt.bindLong(3, entity.getType());
 
        String sceneData = entity.getSceneData();
        if (sceneData != null) {
            stmt.bindString(4, sceneData);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SceneEntity readEntity(Cursor cursor, int offset) {
        SceneEntity entity = new SceneEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // sceneId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // homeId
            cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // sceneData
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SceneEntity entity, int offset) {
        entity.setSceneId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHomeId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setSceneData(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(SceneEntity entity, long rowId) {
        // "_id" is an INTEGER PRIMARY KEY, so rowId is the sceneId that was written.
        entity.setSceneId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SceneEntity entity) {
        if(entity != null) {
            return entity.getSceneId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(SceneEntity entity) {
        return entity.getSceneId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * The key is the server's sceneId and is already set on a new entity, so the inherited save,
     * which updates whenever a key is present, would never insert the row. Rows are written
     * with INSERT OR REPLACE instead, which inserts a new key and overwrites an existing one.
     */
    @Override
    public void save(SceneEntity entity) {
        insertOrReplace(entity);
    }

    /** See {@link #save(SceneEntity)}; saveInTx(T...) ends up here as well. */
    @Override
    public void saveInTx(Iterable<SceneEntity> entities) {
        insertOrReplaceInTx(entities);
    }
    
}
