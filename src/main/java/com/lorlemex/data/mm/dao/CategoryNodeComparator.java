/*
 * Orders category nodes by category name, ignoring case; the same node passed twice compares as 0
 * without reading names.
 */
package com.lorlemex.data.mm.dao;

import java.util.Comparator;

class CategoryNodeComparator implements Comparator<CategoryNode>
{

   @Override
   public int compare(CategoryNode object1, CategoryNode object2)
   {
      if (object1 == object2) return 0;
      return object1.category.getCategoryName().compareToIgnoreCase(object2.category.getCategoryName());
   }

}
