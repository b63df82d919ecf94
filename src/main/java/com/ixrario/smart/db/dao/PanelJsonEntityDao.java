package com.ixrario.smart.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixrario.smart.db.entity.PanelJsonEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PANEL_JSON_ENTITY".
 */
public class PanelJsonEntityDao extends AbstractDao<PanelJsonEntity, Long> {

    public static final String TABLENAME = "PANEL_JSON_ENTITY";

    /**
     * Properties of entity PanelJsonEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The server's panelId is the primary key and is stored as "_id".
         */
        public final static Property PanelId = new Property(0, Long.class, "panelId", true, "_id");
        public final static Property HomeId = new Property(1, Long.class, "homeId", false, "HOME_ID");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property JsonData = new Property(3, String.class, "jsonData", false, "JSON_DATA");
    }


    public PanelJsonEntityDao(DaoConfig config) {
        super(config);
    }
    
    public PanelJsonEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PANEL_JSON_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: panelId
                "\"HOME_ID\" INTEGER," + // 1: homeId
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"JSON_DATA\" TEXT);"); // 3: jsonData
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PANEL_JSON_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PanelJsonEntity entity) {
        stmt.clearBindings();
 
        Long panelId = entity.getPanelId();
        if (panelId != null) {
            stmt.bindLong(1, panelId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(2, homeId);
        }
        stmt.bindLong(3, entity.getType());
 
        String jsonData = entity.getJsonData();
        if (jsonData != null) {
            stmt.bindString(4, jsonData);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload above; the two must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PanelJsonEntity entity) {
        stmt.clearBindings();
 
        Long panelId = entity.getPanelId();
        if (panelId != null) {
            stmt.bindLong(1, panelId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(2, homeId);
        }
        stmt.bindLong(3, entity.getType());
 
        String jsonData = entity.getJsonData();
        if (jsonData != null) {
            stmt.bindString(4, jsonData);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public PanelJsonEntity readEntity(Cursor cursor, int offset) {
        PanelJsonEntity entity = new PanelJsonEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // panelId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // homeId
            cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // jsonData
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, PanelJsonEntity entity, int offset) {
        entity.setPanelId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHomeId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setJsonData(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(PanelJsonEntity entity, long rowId) {
        // "_id" is an INTEGER PRIMARY KEY, so rowId is the panelId that was written.
        entity.setPanelId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(PanelJsonEntity entity) {
        if(entity != null) {
            return entity.getPanelId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(PanelJsonEntity entity) {
        return entity.getPanelId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * The key is the server's panelId and is already set on a new entity, so the inherited save,
     * which updates whenever a key is present, would never insert the row. Rows are written
     * with INSERT OR REPLACE instead, which inserts a new key and overwrites an existing one.
     */
    @Override
    public void save(PanelJsonEntity entity) {
        insertOrReplace(entity);
    }

    /** See {@link #save(PanelJsonEntity)}; saveInTx(T...) ends up here as well. */
    @Override
    public void saveInTx(Iterable<PanelJsonEntity> entities) {
        insertOrReplaceInTx(entities);
    }
    
}
