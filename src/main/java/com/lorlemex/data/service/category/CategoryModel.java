/*
 * Holds one category's parent id, name, type string, flag fields and logical equivalent id.
 * getAttributesMap copies everything except the name and parent id into a new map.
 */
package com.lorlemex.data.service.category;

import java.util.HashMap;
import java.util.Map;

public class CategoryModel {
	long parentId;
	String categoryName;
	String categoryType;
	boolean deleted;
	boolean unassignable;
	boolean untrendable;
	boolean editable;
	boolean unbudgetable;
	/**
	 * 0 means unset; getAttributesMap leaves the entry out in that case.
	 */
	long logicalEquivalentId;

    public long getLogicalEquivalentId() {
        return logicalEquivalentId;
    }

    public void setLogicalEquivalentId(long logicalEquivalentId) {
        this.logicalEquivalentId = logicalEquivalentId;
    }

    public boolean isUnbudgetable() {
        return unbudgetable;
    }
    public void setUnbudgetable(boolean unbudgetable) {
        this.unbudgetable = unbudgetable;
    }
    public boolean isEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	public boolean isUntrendable() {
		return untrendable;
	}
	public void setUntrendable(boolean untrendable) {
		this.untrendable = untrendable;
	}
	public boolean isUnassignable() {
		return unassignable;
	}
	public void setUnassignable(boolean unassignable) {
		this.unassignable = unassignable;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public String getCategoryType() {
		return categoryType;
	}
	public void setCategoryType(String categoryType) {
		this.categoryType = categoryType;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public long getParentId() {
		return parentId;
	}
	
	/**
	 * New models start with parent id 0 until setParentId is called, for example by
	 * CategoryModelWrapper.
	 */
	public CategoryModel(){
		setParentId(0);
	}
    
	public void setParentId(long parent1) {
		this.parentId = parent1;
	}
	/**
	 * The argument is ignored; this returns the same value as getParentId().
	 */
	public long getParentId(long parent1) {
		return parentId;
	}
	/**
	 * Booleans are autoboxed into a fresh map on each call, and categoryType may go in as null.
	 * Example: with logicalEquivalentId 0 the map has six entries, with 42 it has seven.
	 */
	public Map<String, Object> getAttributesMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("editable", editable);
        map.put("untrendable", untrendable);
        map.put("unassignable", unassignable);
        map.put("deleted", deleted);
        map.put("unbudgetable", unbudgetable);
        if(logicalEquivalentId != 0)
            map.put("logicalEquivalentId", logicalEquivalentId);
        map.put("categoryType", categoryType);
        return map;
    }

}
