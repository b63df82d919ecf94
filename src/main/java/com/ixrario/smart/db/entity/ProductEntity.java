/*
 * Holds one catalogue product as a mutable bean with eight fields. It has an empty constructor, an
 * all-fields constructor in declaration order, and an unchecked getter and setter for each field.
 */
package com.ixrario.smart.db.entity;

/**
 * A product of the cloud catalogue (replaced as a whole by InitDataService).
 * Column layout: see {@link com.ixrario.smart.db.dao.ProductEntityDao}.
 */
public class ProductEntity {

    private Long id;
    /**
     * productId and typeId are nullable Long values held apart from id. typeName is a separate
     * copy that this class never derives from typeId.
     */
    private Long productId;
    private Long typeId;
    private String typeName;
    private String productBrand;
    private String productModel;
    /**
     * productSt and brandId are primitive ints, so a product built empty reports 0 for both.
     * brandId is numeric, while productBrand is a separate String.
     */
    private int productSt;
    private int brandId;

    public ProductEntity() {
    }

    /**
     * Three Long ids lead the arguments, so passing productId where id belongs compiles and stores
     * the value in the wrong field.
     */
    public ProductEntity(Long id, Long productId, Long typeId, String typeName, String productBrand, String productModel, int productSt, int brandId) {
        this.id = id;
        this.productId = productId;
        this.typeId = typeId;
        this.typeName = typeName;
        this.productBrand = productBrand;
        this.productModel = productModel;
        this.productSt = productSt;
        this.brandId = brandId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getProductBrand() {
        return productBrand;
    }

    public void setProductBrand(String productBrand) {
        this.productBrand = productBrand;
    }

    public String getProductModel() {
        return productModel;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public int getProductSt() {
        return productSt;
    }

    public void setProductSt(int productSt) {
        this.productSt = productSt;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }
}
