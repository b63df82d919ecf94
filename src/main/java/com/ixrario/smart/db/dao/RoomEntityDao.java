/*
 * Stores RoomEntity objects in the ROOM_ENTITY table through greenDAO's AbstractDao. createTable
 * and dropTable handle the schema, two bindValues overloads write an entity's twelve fields into
 * statement parameters, and two readEntity methods rebuild or refill an entity from a cursor row.
 * Column order comes from the Properties ordinals and must agree across all of them: ordinal n is
 * parameter n + 1 and cursor column offset + n. The boolean checked field is stored as 1 or 0 in
 * an INTEGER column, and SQLite supplies _id on insert when the entity has none.
 */
package com.ixrario.smart.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixrario.smart.db.entity.RoomEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ROOM_ENTITY".
 */
public class RoomEntityDao extends AbstractDao<RoomEntity, Long> {

    /**
     * Same table name as in the CREATE and DROP statements; the three must agree.
     */
    public static final String TABLENAME = "ROOM_ENTITY";

    /**
     * Properties of entity RoomEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key; roomId, homeId, node and parentNode are ordinary nullable columns, not
         * keys of this table.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RoomId = new Property(1, Long.class, "roomId", false, "ROOM_ID");
        public final static Property HomeId = new Property(2, Long.class, "homeId", false, "HOME_ID");
        public final static Property Node = new Property(3, Long.class, "node", false, "NODE");
        public final static Property ParentNode = new Property(4, Long.class, "parentNode", false, "PARENT_NODE");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property ImageIcon = new Property(6, String.class, "imageIcon", false, "IMAGE_ICON");
        public final static Property Type = new Property(7, int.class, "type", false, "TYPE");
        public final static Property ParentName = new Property(8, String.class, "parentName", false, "PARENT_NAME");
        public final static Property SortIndex = new Property(9, int.class, "sortIndex", false, "SORT_INDEX");
        /**
         * Declared boolean.class, but stored as an INTEGER column holding 1 or 0.
         */
        public final static Property Checked = new Property(10, boolean.class, "checked", false, "CHECKED");
        public final static Property Flag = new Property(11, int.class, "flag", false, "FLAG");
    }


    public RoomEntityDao(DaoConfig config) {
        super(config);
    }
    
    public RoomEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Chooses between a plain CREATE TABLE, which fails if the table exists, and CREATE TABLE
        // IF NOT EXISTS, which then does nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The four primitive properties (type, sortIndex, checked and flag) get NOT NULL columns;
        // the others accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"ROOM_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ROOM_ID\" INTEGER," + // 1: roomId
                "\"HOME_ID\" INTEGER," + // 2: homeId
                "\"NODE\" INTEGER," + // 3: node
                "\"PARENT_NODE\" INTEGER," + // 4: parentNode
                "\"NAME\" TEXT," + // 5: name
                "\"IMAGE_ICON\" TEXT," + // 6: imageIcon
                "\"TYPE\" INTEGER NOT NULL ," + // 7: type
                "\"PARENT_NAME\" TEXT," + // 8: parentName
                "\"SORT_INDEX\" INTEGER NOT NULL ," + // 9: sortIndex
                "\"CHECKED\" INTEGER NOT NULL ," + // 10: checked
                "\"FLAG\" INTEGER NOT NULL );"); // 11: flag
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ROOM_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RoomEntity entity) {
        // Clearing first ensures that a null field below is saved as NULL on a reused statement,
        // rather than the value bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // With no id the _id parameter stays NULL, and SQLite assigns the next AUTOINCREMENT
            // value on insert.
            stmt.bindLong(1, id);
        }
 
        Long roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindLong(2, roomId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(3, homeId);
        }
 
        Long node = entity.getNode();
        if (node != null) {
            stmt.bindLong(4, node);
        }
 
        Long parentNode = entity.getParentNode();
        if (parentNode != null) {
            stmt.bindLong(5, parentNode);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String imageIcon = entity.getImageIcon();
        if (imageIcon != null) {
            stmt.bindString(7, imageIcon);
        }
        // type is a primitive int with a NOT NULL column, so it is always bound even though it
        // sits between nullable fields; ordinal 7 gives parameter 8.
        stmt.bindLong(8, entity.getType());
 
        String parentName = entity.getParentName();
        if (parentName != null) {
            stmt.bindString(9, parentName);
        }
        stmt.bindLong(10, entity.getSortIndex());
        // SQLite has no boolean type, so checked is written as 1 for true and 0 for false.
        stmt.bindLong(11, entity.getChecked() ? 1L: 0L);
        stmt.bindLong(12, entity.getFlag());
    }

    /**
     * Same bindings as the DatabaseStatement overload above; the two must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, RoomEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindLong(2, roomId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(3, homeId);
        }
 
        Long node = entity.getNode();
        if (node != null) {
            stmt.bindLong(4, node);
        }
 
        Long parentNode = entity.getParentNode();
        if (parentNode != null) {
            stmt.bindLong(5, parentNode);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String imageIcon = entity.getImageIcon();
        if (imageIcon != null) {
            stmt.bindString(7, imageIcon);
        }
        stmt.bindLong(8, entity.getType());
 
        String parentName = entity.getParentName();
        if (parentName != null) {
            stmt.bindString(9, parentName);
        }
        stmt.bindLong(10, entity.getSortIndex());
        stmt.bindLong(11, entity.getChecked() ? 1L: 0L);
        stmt.bindLong(12, entity.getFlag());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this table's first column in the cursor; the key is there and
        // reads as null when the cell is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public RoomEntity readEntity(Cursor cursor, int offset) {
        // Arguments follow ordinal order; with offset 0, parentName is column 8 and flag is column
        // 11. Nullable columns go through isNull first because getLong and getInt return
        // primitives.
        RoomEntity entity = new RoomEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // roomId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // homeId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // node
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // parentNode
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // imageIcon
            cursor.getInt(offset + 7), // type
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // parentName
            cursor.getInt(offset + 9), // sortIndex
            cursor.getShort(offset + 10) != 0, // checked
            cursor.getInt(offset + 11) // flag
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, RoomEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRoomId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setHomeId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setNode(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setParentNode(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setImageIcon(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setType(cursor.getInt(offset + 7));
        entity.setParentName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSortIndex(cursor.getInt(offset + 9));
        // Any nonzero stored value reads as true, so a row written as 1 by bindValues gives
        // checked = true and 0 gives false.
        entity.setChecked(cursor.getShort(offset + 10) != 0);
        entity.setFlag(cursor.getInt(offset + 11));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(RoomEntity entity, long rowId) {
        // For an INTEGER PRIMARY KEY the rowid is the _id value, so the new room now carries the
        // key of its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(RoomEntity entity) {
        // Returns null for a null entity or for one not yet saved.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(RoomEntity entity) {
        // No null check here, so entity must be non-null; the result is true once an id is set.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True allows AbstractDao to change loaded or inserted instances in place, such as setting
        // the generated id.
        return true;
    }
    
}
