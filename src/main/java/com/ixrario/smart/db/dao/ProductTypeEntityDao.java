/*
 * Converts ProductTypeEntity objects to and from rows of the PRODUCT_TYPE_ENTITY table for
 * greenDAO's AbstractDao. All seven properties are Long or String, so no column besides the key is
 * declared NOT NULL. bindValues binds each field only when it is non-null, and the readEntity
 * methods map NULL cells back to null. createTable, bindValues and readEntity share one column
 * order through the Properties ordinals, and SQLite fills in the local _id key when an entity is
 * inserted without one.
 */
package com.ixrario.smart.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixrario.smart.db.entity.ProductTypeEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PRODUCT_TYPE_ENTITY".
 */
public class ProductTypeEntityDao extends AbstractDao<ProductTypeEntity, Long> {

    /**
     * Used by the framework as the table name; createTable and dropTable spell it out again and
     * must stay in step.
     */
    public static final String TABLENAME = "PRODUCT_TYPE_ENTITY";

    /**
     * Properties of entity ProductTypeEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only primary-key property; typeId and parentId below are plain nullable columns, not
         * keys of this table.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TypeId = new Property(1, Long.class, "typeId", false, "TYPE_ID");
        public final static Property ParentId = new Property(2, Long.class, "parentId", false, "PARENT_ID");
        public final static Property TypeName = new Property(3, String.class, "typeName", false, "TYPE_NAME");
        public final static Property TypeCode = new Property(4, String.class, "typeCode", false, "TYPE_CODE");
        /**
         * typeSt is a String here, so TYPE_ST is a nullable TEXT column.
         */
        public final static Property TypeSt = new Property(5, String.class, "typeSt", false, "TYPE_ST");
        public final static Property Intro = new Property(6, String.class, "intro", false, "INTRO");
    }


    public ProductTypeEntityDao(DaoConfig config) {
        super(config);
    }
    
    public ProductTypeEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists adds IF NOT EXISTS, so an existing table is kept instead of causing an
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column carries NOT NULL, so an entity with every field null except the id still
        // inserts.
        db.execSQL("CREATE TABLE " + constraint + "\"PRODUCT_TYPE_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TYPE_ID\" INTEGER," + // 1: typeId
                "\"PARENT_ID\" INTEGER," + // 2: parentId
                "\"TYPE_NAME\" TEXT," + // 3: typeName
                "\"TYPE_CODE\" TEXT," + // 4: typeCode
                "\"TYPE_ST\" TEXT," + // 5: typeSt
                "\"INTRO\" TEXT);"); // 6: intro
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PRODUCT_TYPE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ProductTypeEntity entity) {
        // Parameters skipped below must read as NULL, not as whatever the previous entity bound,
        // so the statement is cleared first.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // An unset id stays NULL, and the AUTOINCREMENT key makes SQLite assign a rowid higher
            // than any used before.
            stmt.bindLong(1, id);
        }
 
        Long typeId = entity.getTypeId();
        if (typeId != null) {
            stmt.bindLong(2, typeId);
        }
 
        Long parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindLong(3, parentId);
        }
 
        String typeName = entity.getTypeName();
        if (typeName != null) {
            stmt.bindString(4, typeName);
        }
 
        String typeCode = entity.getTypeCode();
        if (typeCode != null) {
            stmt.bindString(5, typeCode);
        }
 
        String typeSt = entity.getTypeSt();
        if (typeSt != null) {
            stmt.bindString(6, typeSt);
        }
 
        // intro is the last property, ordinal 6, and so parameter 7; a null intro leaves it NULL.
        String intro = entity.getIntro();
        if (intro != null) {
            stmt.bindString(7, intro);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload above; the two must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ProductTypeEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long typeId = entity.getTypeId();
        if (typeId != null) {
            stmt.bindLong(2, typeId);
        }
 
        Long parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindLong(3, parentId);
        }
 
        String typeName = entity.getTypeName();
        if (typeName != null) {
            stmt.bindString(4, typeName);
        }
 
        String typeCode = entity.getTypeCode();
        if (typeCode != null) {
            stmt.bindString(5, typeCode);
        }
 
        String typeSt = entity.getTypeSt();
        if (typeSt != null) {
            stmt.bindString(6, typeSt);
        }
 
        String intro = entity.getIntro();
        if (intro != null) {
            stmt.bindString(7, intro);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset + 0, the start of this table's columns in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ProductTypeEntity readEntity(Cursor cursor, int offset) {
        // Each argument is guarded by isNull because all seven columns may be NULL; with offset 2,
        // typeCode (ordinal 4) is read from column 6.
        ProductTypeEntity entity = new ProductTypeEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // typeId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // parentId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // typeName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // typeCode
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // typeSt
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // intro
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ProductTypeEntity entity, int offset) {
        // Overwrites all seven fields of the given instance from the row, mirroring the
        // constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTypeId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setParentId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTypeName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTypeCode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTypeSt(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIntro(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ProductTypeEntity entity, long rowId) {
        // The rowid SQLite returns equals _id for an INTEGER PRIMARY KEY, so the entity now holds
        // the key of its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ProductTypeEntity entity) {
        // A null entity gives a null key instead of failing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(ProductTypeEntity entity) {
        // entity must not be null here; a false result means the entity has no id yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets AbstractDao modify instances in place, for example to store the id after an insert.
        return true;
    }
    
}
