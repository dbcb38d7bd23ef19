/*
 * Wraps a CategoryModel with child wrappers to form a tree; setId does not store an id on this
 * node but writes it as the parent id of each direct child's model.
 */
package com.lorlemex.data.service.category;

public class CategoryModelWrapper {
	CategoryModel model;
	CategoryModelWrapper [] children;
	public CategoryModel getModel() {
		return model;
	}
	public void setModel(CategoryModel model) {
		this.model = model;
	}
	public CategoryModelWrapper[] getChildren() {
		return children;
	}
	public void setChildren(CategoryModelWrapper[] children) {
		this.children = children;
	}
	public void setId(long id) {
		if ( children != null ) {
			for ( CategoryModelWrapper wrapper : children ) {
    			wrapper.setParentId(id);
    		}	
		}
	}
   public void setParentId(long id) {
	   model.setParentId(id);
   }
}
