/*
 * Maps PanelEntity objects to and from rows of the PANEL_ENTITY table through greenDAO's
 * AbstractDao, keyed by a nullable Long row id that SQLite assigns. The twelve columns keep one
 * order across the Properties ordinals, createTable, the bind indices and the cursor offsets: the
 * column at ordinal n is bound at index n+1 and read at offset+n. An insert binds the values and
 * then copies the generated row id into the entity. A load reads the key and the entity back from
 * a cursor.
 */
package com.ixrario.smart.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixrario.smart.db.entity.PanelEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PANEL_ENTITY".
 */
public class PanelEntityDao extends AbstractDao<PanelEntity, Long> {

    /**
     * Must equal the quoted table name that createTable and dropTable repeat as a literal.
     */
    public static final String TABLENAME = "PANEL_ENTITY";

    /**
     * Properties of entity PanelEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The table declares this column nullable and not UNIQUE, so missing or duplicate panel
         * ids are accepted. A query by panel id can therefore return several rows.
         */
        public final static Property PanelId = new Property(1, Long.class, "panelId", false, "PANEL_ID");
        public final static Property HomeId = new Property(2, Long.class, "homeId", false, "HOME_ID");
        public final static Property PanelName = new Property(3, String.class, "panelName", false, "PANEL_NAME");
        public final static Property Type = new Property(4, int.class, "type", false, "TYPE");
        public final static Property GatewayId = new Property(5, Long.class, "gatewayId", false, "GATEWAY_ID");
        public final static Property RoomId = new Property(6, Long.class, "roomId", false, "ROOM_ID");
        public final static Property RoomName = new Property(7, String.class, "roomName", false, "ROOM_NAME");
        public final static Property Addr = new Property(8, int.class, "addr", false, "ADDR");
        /**
         * Stored in an INTEGER NOT NULL column as 1 or 0.
         */
        public final static Property SupportSense = new Property(9, boolean.class, "supportSense", false, "SUPPORT_SENSE");
        public final static Property State = new Property(10, int.class, "state", false, "STATE");
        public final static Property Flag = new Property(11, int.class, "flag", false, "FLAG");
    }


    public PanelEntityDao(DaoConfig config) {
        super(config);
    }
    
    public PanelEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists true makes creation do nothing when the table already exists. false makes a
        // second call fail with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PANEL_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PANEL_ID\" INTEGER," + // 1: panelId
                "\"HOME_ID\" INTEGER," + // 2: homeId
                "\"PANEL_NAME\" TEXT," + // 3: panelName
                "\"TYPE\" INTEGER NOT NULL ," + // 4: type
                "\"GATEWAY_ID\" INTEGER," + // 5: gatewayId
                "\"ROOM_ID\" INTEGER," + // 6: roomId
                "\"ROOM_NAME\" TEXT," + // 7: roomName
                "\"ADDR\" INTEGER NOT NULL ," + // 8: addr
                "\"SUPPORT_SENSE\" INTEGER NOT NULL ," + // 9: supportSense
                "\"STATE\" INTEGER NOT NULL ," + // 10: state
                "\"FLAG\" INTEGER NOT NULL );"); // 11: flag
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists false makes dropping a missing table fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PANEL_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PanelEntity entity) {
        // Resets all parameters to NULL, so null fields skipped below are stored as NULL and not
        // as a value left from an earlier bind on this statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id inserts NULL into _id, and SQLite then generates a new row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long panelId = entity.getPanelId();
        if (panelId != null) {
            stmt.bindLong(2, panelId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(3, homeId);
        }
 
        String panelName = entity.getPanelName();
        if (panelName != null) {
            stmt.bindString(4, panelName);
        }
        stmt.bindLong(5, entity.getType());
 
        Long gatewayId = entity.getGatewayId();
        if (gatewayId != null) {
            stmt.bindLong(6, gatewayId);
        }
 
        Long roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindLong(7, roomId);
        }
 
        String roomName = entity.getRoomName();
        if (roomName != null) {
            stmt.bindString(8, roomName);
        }
        stmt.bindLong(9, entity.getAddr());
        // Bound at index 10 for ordinal 9, with true written as 1 and false as 0.
        stmt.bindLong(10, entity.getSupportSense() ? 1L: 0L);
        stmt.bindLong(11, entity.getState());
        stmt.bindLong(12, entity.getFlag());
    }

    /**
     * Mirrors the DatabaseStatement overload for Android's SQLiteStatement. Any edit to one must
     * be repeated in the other, or the two write paths would store different rows.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PanelEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long panelId = entity.getPanelId();
        if (panelId != null) {
            stmt.bindLong(2, panelId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(3, homeId);
        }
 
        String panelName = entity.getPanelName();
        if (panelName != null) {
            stmt.bindString(4, panelName);
        }
        stmt.bindLong(5, entity.getType());
 
        Long gatewayId = entity.getGatewayId();
        if (gatewayId != null) {
            stmt.bindLong(6, gatewayId);
        }
 
        Long roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindLong(7, roomId);
        }
 
        String roomName = entity.getRoomName();
        if (roomName != null) {
            stmt.bindString(8, roomName);
        }
        stmt.bindLong(9, entity.getAddr());
        stmt.bindLong(10, entity.getSupportSense() ? 1L: 0L);
        stmt.bindLong(11, entity.getState());
        stmt.bindLong(12, entity.getFlag());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, at offset+0, and a NULL there gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PanelEntity readEntity(Cursor cursor, int offset) {
        // Nullable columns go through isNull so that NULL becomes a Java null. Primitive columns
        // are NOT NULL in the table and are read directly. supportSense at offset+9 is true for
        // any nonzero value.
        PanelEntity entity = new PanelEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // panelId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // homeId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // panelName
            cursor.getInt(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // gatewayId
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // roomId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // roomName
            cursor.getInt(offset + 8), // addr
            cursor.getShort(offset + 9) != 0, // supportSense
            cursor.getInt(offset + 10), // state
            cursor.getInt(offset + 11) // flag
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PanelEntity entity, int offset) {
        // Refreshes an existing entity in place from the current row, overwriting its id as well.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPanelId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setHomeId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setPanelName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.getInt(offset + 4));
        entity.setGatewayId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setRoomId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setRoomName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAddr(cursor.getInt(offset + 8));
        entity.setSupportSense(cursor.getShort(offset + 9) != 0);
        entity.setState(cursor.getInt(offset + 10));
        entity.setFlag(cursor.getInt(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(PanelEntity entity, long rowId) {
        // Stores the row id SQLite generated on insert, after which hasKey returns true for this
        // entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PanelEntity entity) {
        // A null entity yields null instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(PanelEntity entity) {
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // true allows AbstractDao to write into existing entities, as updateKeyAfterInsert and the
        // in-place readEntity do.
        return true;
    }
    
}
