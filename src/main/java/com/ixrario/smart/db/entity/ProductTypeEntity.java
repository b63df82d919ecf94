/*
 * Holds one catalogue product type as plain fields with getters and setters and does no work of
 * its own. The empty constructor leaves every field null so that setters can fill it. The
 * all-field constructor sets every field in one call. Each getter returns exactly what was last
 * stored.
 */
package com.ixrario.smart.db.entity;

/**
 * A product type of the cloud catalogue; parentId 0 marks a top-level type.
 * Column layout: see {@link com.ixrario.smart.db.dao.ProductTypeEntityDao}.
 */
public class ProductTypeEntity {

    /**
     * The id fields are boxed Longs, so each stays null until it is set. A null parentId is not
     * the same as the 0 that marks a top-level type.
     */
    private Long id;
    private Long typeId;
    private Long parentId;
    private String typeName;
    private String typeCode;
    private String typeSt;
    private String intro;

    public ProductTypeEntity() {
    }

    /**
     * The arguments follow the order in which the fields are declared, so a caller that adds a
     * field has to keep this order in step.
     */
    public ProductTypeEntity(Long id, Long typeId, Long parentId, String typeName, String typeCode, String typeSt, String intro) {
        this.id = id;
        this.typeId = typeId;
        this.parentId = parentId;
        this.typeName = typeName;
        this.typeCode = typeCode;
        this.typeSt = typeSt;
        this.intro = intro;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeSt() {
        return typeSt;
    }

    public void setTypeSt(String typeSt) {
        this.typeSt = typeSt;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }
}
