/*
 * Persists ProductEntity objects in the PRODUCT_ENTITY table through greenDAO's AbstractDao,
 * converting between entity fields and SQL in both directions. The Properties ordinals fix one
 * column order. createTable, the bindValues overloads (parameter = ordinal + 1) and the readEntity
 * methods (column = offset + ordinal) all use it, so a column must be added or moved in all of
 * them together. The local _id is the key; productId is an ordinary nullable column.
 */
package com.ixrario.smart.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixrario.smart.db.entity.ProductEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PRODUCT_ENTITY".
 */
public class ProductEntityDao extends AbstractDao<ProductEntity, Long> {

    /**
     * Kept equal to the table name used in the CREATE and DROP statements.
     */
    public static final String TABLENAME = "PRODUCT_ENTITY";

    /**
     * Properties of entity ProductEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ProductId = new Property(1, Long.class, "productId", false, "PRODUCT_ID");
        public final static Property TypeId = new Property(2, Long.class, "typeId", false, "TYPE_ID");
        public final static Property TypeName = new Property(3, String.class, "typeName", false, "TYPE_NAME");
        public final static Property ProductBrand = new Property(4, String.class, "productBrand", false, "PRODUCT_BRAND");
        public final static Property ProductModel = new Property(5, String.class, "productModel", false, "PRODUCT_MODEL");
        /**
         * productSt and brandId are primitive ints and map to the two NOT NULL columns; the other
         * non-key properties are nullable.
         */
        public final static Property ProductSt = new Property(6, int.class, "productSt", false, "PRODUCT_ST");
        public final static Property BrandId = new Property(7, int.class, "brandId", false, "BRAND_ID");
    }


    public ProductEntityDao(DaoConfig config) {
        super(config);
    }
    
    public ProductEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Passing ifNotExists = false makes this fail when the table already exists; the column
        // list is in ordinal order, ending with BRAND_ID at ordinal 7.
        db.execSQL("CREATE TABLE " + constraint + "\"PRODUCT_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PRODUCT_ID\" INTEGER," + // 1: productId
                "\"TYPE_ID\" INTEGER," + // 2: typeId
                "\"TYPE_NAME\" TEXT," + // 3: typeName
                "\"PRODUCT_BRAND\" TEXT," + // 4: productBrand
                "\"PRODUCT_MODEL\" TEXT," + // 5: productModel
                "\"PRODUCT_ST\" INTEGER NOT NULL ," + // 6: productSt
                "\"BRAND_ID\" INTEGER NOT NULL );"); // 7: brandId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PRODUCT_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ProductEntity entity) {
        // Clearing drops values bound for an earlier entity, so every nullable field skipped below
        // is written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A missing id leaves _id NULL, which lets SQLite choose the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long productId = entity.getProductId();
        if (productId != null) {
            stmt.bindLong(2, productId);
        }
 
        Long typeId = entity.getTypeId();
        if (typeId != null) {
            stmt.bindLong(3, typeId);
        }
 
        String typeName = entity.getTypeName();
        if (typeName != null) {
            stmt.bindString(4, typeName);
        }
 
        String productBrand = entity.getProductBrand();
        if (productBrand != null) {
            stmt.bindString(5, productBrand);
        }
 
        String productModel = entity.getProductModel();
        if (productModel != null) {
            stmt.bindString(6, productModel);
        }
        // Always bound because the columns are NOT NULL; brandId, ordinal 7, uses parameter 8, the
        // last one.
        stmt.bindLong(7, entity.getProductSt());
        stmt.bindLong(8, entity.getBrandId());
    }

    /**
     * Same bindings as the DatabaseStatement overload above; the two must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ProductEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long productId = entity.getProductId();
        if (productId != null) {
            stmt.bindLong(2, productId);
        }
 
        Long typeId = entity.getTypeId();
        if (typeId != null) {
            stmt.bindLong(3, typeId);
        }
 
        String typeName = entity.getTypeName();
        if (typeName != null) {
            stmt.bindString(4, typeName);
        }
 
        String productBrand = entity.getProductBrand();
        if (productBrand != null) {
            stmt.bindString(5, productBrand);
        }
 
        String productModel = entity.getProductModel();
        if (productModel != null) {
            stmt.bindString(6, productModel);
        }
        stmt.bindLong(7, entity.getProductSt());
        stmt.bindLong(8, entity.getBrandId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, at offset + 0, returning null for a NULL cell.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ProductEntity readEntity(Cursor cursor, int offset) {
        // Arguments follow ordinal order; with offset 0, productModel is column 5 and brandId is
        // column 7. Nullable columns are tested with isNull because getLong returns a primitive.
        ProductEntity entity = new ProductEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // productId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // typeId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // typeName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // productBrand
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // productModel
            cursor.getInt(offset + 6), // productSt
            cursor.getInt(offset + 7) // brandId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ProductEntity entity, int offset) {
        // Each setter takes the same column as the matching constructor argument above, so both
        // methods must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProductId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTypeId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTypeName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setProductBrand(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setProductModel(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setProductSt(cursor.getInt(offset + 6));
        entity.setBrandId(cursor.getInt(offset + 7));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ProductEntity entity, long rowId) {
        // For an INTEGER PRIMARY KEY the rowid is the key value itself, so the entity now carries
        // its new id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ProductEntity entity) {
        // Returns null for a null entity as well as for an unsaved one.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(ProductEntity entity) {
        // Assumes a non-null entity; true once an id is set, whether it was given before the
        // insert or set by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows AbstractDao to change instances after loading or inserting, such as setting the
        // new id.
        return true;
    }
    
}
