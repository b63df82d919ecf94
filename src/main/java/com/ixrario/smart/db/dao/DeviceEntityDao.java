/*
 * Maps DeviceEntity objects to and from rows of the DEVICE_ENTITY SQLite table through greenDAO's
 * AbstractDao, keyed by a nullable Long row id. The Properties ordinals, the column order in
 * createTable, the 1-based bind indices in both bindValues overloads and the cursor offsets in
 * readEntity all follow one shared column order: the column at ordinal n is bound at index n+1 and
 * read at offset+n. An insert runs through bindValues and then updateKeyAfterInsert, which writes
 * the generated row id back into the entity. A load runs through readKey and readEntity. Adding,
 * removing or reordering a column needs matching edits in every one of these places.
 */
package com.ixrario.smart.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixrario.smart.db.entity.DeviceEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DEVICE_ENTITY".
 */
public class DeviceEntityDao extends AbstractDao<DeviceEntity, Long> {

    /**
     * Must equal the quoted table name in createTable and dropTable, because those SQL strings
     * repeat the name as a literal instead of reading this constant.
     */
    public static final String TABLENAME = "DEVICE_ENTITY";

    /**
     * Properties of entity DeviceEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal, which is the column position used both for binding
         * and for cursor reads. Only this property is marked as the primary key, and its column is
         * named _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The table declares this column UNIQUE, so two rows cannot share a non-null device id and
         * inserting a duplicate fails with a constraint error. SQLite still allows any number of
         * rows whose DEVICE_ID is NULL.
         */
        public final static Property DeviceId = new Property(1, Long.class, "deviceId", false, "DEVICE_ID");
        public final static Property HomeId = new Property(2, Long.class, "homeId", false, "HOME_ID");
        public final static Property ProductId = new Property(3, Long.class, "productId", false, "PRODUCT_ID");
        public final static Property TypeId = new Property(4, Long.class, "typeId", false, "TYPE_ID");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property ImageIcon = new Property(6, String.class, "imageIcon", false, "IMAGE_ICON");
        public final static Property ImageIcon2 = new Property(7, String.class, "imageIcon2", false, "IMAGE_ICON2");
        /**
         * Primitive-typed properties such as this one map to NOT NULL columns and are always
         * bound, so an entity that never set the field stores 0 rather than NULL.
         */
        public final static Property Type = new Property(8, int.class, "type", false, "TYPE");
        public final static Property GatewayId = new Property(9, Long.class, "gatewayId", false, "GATEWAY_ID");
        public final static Property RoomId = new Property(10, Long.class, "roomId", false, "ROOM_ID");
        public final static Property RoomName = new Property(11, String.class, "roomName", false, "ROOM_NAME");
        public final static Property St = new Property(12, int.class, "st", false, "ST");
        public final static Property Si = new Property(13, int.class, "si", false, "SI");
        public final static Property Brand = new Property(14, int.class, "brand", false, "BRAND");
        public final static Property Addr = new Property(15, int.class, "addr", false, "ADDR");
        public final static Property Channel = new Property(16, int.class, "channel", false, "CHANNEL");
        public final static Property OtherConfig = new Property(17, String.class, "otherConfig", false, "OTHER_CONFIG");
        public final static Property ConfigJson = new Property(18, String.class, "configJson", false, "CONFIG_JSON");
        public final static Property SortIndex = new Property(19, int.class, "sortIndex", false, "SORT_INDEX");
        public final static Property State = new Property(20, int.class, "state", false, "STATE");
        public final static Property Hide = new Property(21, int.class, "hide", false, "HIDE");
        /**
         * Stored in an INTEGER column as 1 or 0, because SQLite has no boolean type.
         */
        public final static Property Star = new Property(22, boolean.class, "star", false, "STAR");
        public final static Property ParamJson = new Property(23, String.class, "paramJson", false, "PARAM_JSON");
        public final static Property Power = new Property(24, int.class, "power", false, "POWER");
        public final static Property Flag = new Property(25, int.class, "flag", false, "FLAG");
    }


    public DeviceEntityDao(DaoConfig config) {
        super(config);
    }
    
    public DeviceEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, which does
        // nothing when the table already exists. With false, a second call fails with an SQL
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id makes SQLite hand out ids that are not reused after a delete.
        // Columns without NOT NULL accept NULL, and that is how the fields bindValues leaves
        // unbound get stored.
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DEVICE_ID\" INTEGER UNIQUE ," + // 1: deviceId
                "\"HOME_ID\" INTEGER," + // 2: homeId
                "\"PRODUCT_ID\" INTEGER," + // 3: productId
                "\"TYPE_ID\" INTEGER," + // 4: typeId
                "\"NAME\" TEXT," + // 5: name
                "\"IMAGE_ICON\" TEXT," + // 6: imageIcon
                "\"IMAGE_ICON2\" TEXT," + // 7: imageIcon2
                "\"TYPE\" INTEGER NOT NULL ," + // 8: type
                "\"GATEWAY_ID\" INTEGER," + // 9: gatewayId
                "\"ROOM_ID\" INTEGER," + // 10: roomId
                "\"ROOM_NAME\" TEXT," + // 11: roomName
                "\"ST\" INTEGER NOT NULL ," + // 12: st
                "\"SI\" INTEGER NOT NULL ," + // 13: si
                "\"BRAND\" INTEGER NOT NULL ," + // 14: brand
                "\"ADDR\" INTEGER NOT NULL ," + // 15: addr
                "\"CHANNEL\" INTEGER NOT NULL ," + // 16: channel
                "\"OTHER_CONFIG\" TEXT," + // 17: otherConfig
                "\"CONFIG_JSON\" TEXT," + // 18: configJson
                "\"SORT_INDEX\" INTEGER NOT NULL ," + // 19: sortIndex
                "\"STATE\" INTEGER NOT NULL ," + // 20: state
                "\"HIDE\" INTEGER NOT NULL ," + // 21: hide
                "\"STAR\" INTEGER NOT NULL ," + // 22: star
                "\"PARAM_JSON\" TEXT," + // 23: paramJson
                "\"POWER\" INTEGER NOT NULL ," + // 24: power
                "\"FLAG\" INTEGER NOT NULL );"); // 25: flag
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceEntity entity) {
        // Clearing first resets every parameter to NULL. A field skipped below because it is null
        // is then stored as NULL, and does not keep a value bound earlier on the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so _id receives NULL and SQLite replaces it with a new row id
        // on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindLong(2, deviceId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(3, homeId);
        }
 
        Long productId = entity.getProductId();
        if (productId != null) {
            stmt.bindLong(4, productId);
        }
 
        Long typeId = entity.getTypeId();
        if (typeId != null) {
            stmt.bindLong(5, typeId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String imageIcon = entity.getImageIcon();
        if (imageIcon != null) {
            stmt.bindString(7, imageIcon);
        }
 
        String imageIcon2 = entity.getImageIcon2();
        if (imageIcon2 != null) {
            stmt.bindString(8, imageIcon2);
        }
        // Primitive fields are bound without a null check. For example, type 3 is bound at index
        // 9, one past its property ordinal 8.
        stmt.bindLong(9, entity.getType());
 
        Long gatewayId = entity.getGatewayId();
        if (gatewayId != null) {
            stmt.bindLong(10, gatewayId);
        }
 
        Long roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindLong(11, roomId);
        }
 
        String roomName = entity.getRoomName();
        if (roomName != null) {
            stmt.bindString(12, roomName);
        }
        stmt.bindLong(13, entity.getSt());
        stmt.bindLong(14, entity.getSi());
        stmt.bindLong(15, entity.getBrand());
        stmt.bindLong(16, entity.getAddr());
        stmt.bindLong(17, entity.getChannel());
 
        String otherConfig = entity.getOtherConfig();
        if (otherConfig != null) {
            stmt.bindString(18, otherConfig);
        }
 
        String configJson = entity.getConfigJson();
        if (configJson != null) {
            stmt.bindString(19, configJson);
        }
        stmt.bindLong(20, entity.getSortIndex());
        stmt.bindLong(21, entity.getState());
        stmt.bindLong(22, entity.getHide());
        // true is written as 1 and false as 0.
        stmt.bindLong(23, entity.getStar() ? 1L: 0L);
 
        String paramJson = entity.getParamJson();
        if (paramJson != null) {
            stmt.bindString(24, paramJson);
        }
        stmt.bindLong(25, entity.getPower());
        stmt.bindLong(26, entity.getFlag());
    }

    /**
     * Makes the same bindings as the DatabaseStatement overload, but for Android's
     * SQLiteStatement. The two must stay identical, or rows written through one path would differ
     * from rows written through the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindLong(2, deviceId);
        }
 
        Long homeId = entity.getHomeId();
        if (homeId != null) {
            stmt.bindLong(3, homeId);
        }
 
        Long productId = entity.getProductId();
        if (productId != null) {
            stmt.bindLong(4, productId);
        }
 
        Long typeId = entity.getTypeId();
        if (typeId != null) {
            stmt.bindLong(5, typeId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String imageIcon = entity.getImageIcon();
        if (imageIcon != null) {
            stmt.bindString(7, imageIcon);
        }
 
        String imageIcon2 = entity.getImageIcon2();
        if (imageIcon2 != null) {
            stmt.bindString(8, imageIcon2);
        }
        stmt.bindLong(9, entity.getType());
 
        Long gatewayId = entity.getGatewayId();
        if (gatewayId != null) {
            stmt.bindLong(10, gatewayId);
        }
 
        Long roomId = entity.getRoomId();
        if (roomId != null) {
            stmt.bindLong(11, roomId);
        }
 
        String roomName = entity.getRoomName();
        if (roomName != null) {
            stmt.bindString(12, roomName);
        }
        stmt.bindLong(13, entity.getSt());
        stmt.bindLong(14, entity.getSi());
        stmt.bindLong(15, entity.getBrand());
        stmt.bindLong(16, entity.getAddr());
        stmt.bindLong(17, entity.getChannel());
 
        String otherConfig = entity.getOtherConfig();
        if (otherConfig != null) {
            stmt.bindString(18, otherConfig);
        }
 
        String configJson = entity.getConfigJson();
        if (configJson != null) {
            stmt.bindString(19, configJson);
        }
        stmt.bindLong(20, entity.getSortIndex());
        stmt.bindLong(21, entity.getState());
        stmt.bindLong(22, entity.getHide());
        stmt.bindLong(23, entity.getStar() ? 1L: 0L);
 
        String paramJson = entity.getParamJson();
        if (paramJson != null) {
            stmt.bindString(24, paramJson);
        }
        stmt.bindLong(25, entity.getPower());
        stmt.bindLong(26, entity.getFlag());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, which is 0 for a query on
        // this table alone. The key sits at offset+0, and a NULL there yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DeviceEntity readEntity(Cursor cursor, int offset) {
        // Nullable columns are tested with isNull so that a NULL cell becomes a Java null, not
        // whatever the getter returns for it. NOT NULL columns are read directly. Values are
        // passed in column order, offsets 0 through 25. star is read with getShort, so a stored 1
        // gives true and 0 gives false.
        DeviceEntity entity = new DeviceEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // deviceId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // homeId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // productId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // typeId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // imageIcon
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // imageIcon2
            cursor.getInt(offset + 8), // type
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // gatewayId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // roomId
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // roomName
            cursor.getInt(offset + 12), // st
            cursor.getInt(offset + 13), // si
            cursor.getInt(offset + 14), // brand
            cursor.getInt(offset + 15), // addr
            cursor.getInt(offset + 16), // channel
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // otherConfig
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // configJson
            cursor.getInt(offset + 19), // sortIndex
            cursor.getInt(offset + 20), // state
            cursor.getInt(offset + 21), // hide
            cursor.getShort(offset + 22) != 0, // star
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // paramJson
            cursor.getInt(offset + 24), // power
            cursor.getInt(offset + 25) // flag
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DeviceEntity entity, int offset) {
        // Overwrites every field of an existing entity from the current row, including its id,
        // using the same null handling as the constructor path. After this call the object matches
        // the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setHomeId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setProductId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setTypeId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setImageIcon(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setImageIcon2(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setType(cursor.getInt(offset + 8));
        entity.setGatewayId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setRoomId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setRoomName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setSt(cursor.getInt(offset + 12));
        entity.setSi(cursor.getInt(offset + 13));
        entity.setBrand(cursor.getInt(offset + 14));
        entity.setAddr(cursor.getInt(offset + 15));
        entity.setChannel(cursor.getInt(offset + 16));
        entity.setOtherConfig(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setConfigJson(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setSortIndex(cursor.getInt(offset + 19));
        entity.setState(cursor.getInt(offset + 20));
        entity.setHide(cursor.getInt(offset + 21));
        // Any nonzero stored value reads back as true, not only 1.
        entity.setStar(cursor.getShort(offset + 22) != 0);
        entity.setParamJson(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setPower(cursor.getInt(offset + 24));
        entity.setFlag(cursor.getInt(offset + 25));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DeviceEntity entity, long rowId) {
        // Receives the row id SQLite assigned on insert. Storing it in the entity makes hasKey
        // return true and getKey return that id from then on.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DeviceEntity entity) {
        // Accepts a null entity and returns null for it. It also returns null for an entity whose
        // id was never set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DeviceEntity entity) {
        // Returns false while the id is still null, for example before the entity is first
        // inserted.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // true lets AbstractDao write into existing entity objects, as updateKeyAfterInsert and
        // the in-place readEntity both do.
        return true;
    }
    
}
