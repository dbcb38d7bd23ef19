/*
 * Builds and walks an in-memory tree of categories, where each node wraps one CategoryDto and an
 * optional list of child nodes. Callers grow the tree with addCategory or addChild, can order
 * every level with sortChildrenByName, and query downward from a node with findPathToNode or
 * existsInHierarchy, both depth-first searches. cloneWithFilter builds a pruned copy that shares
 * the same CategoryDto objects, while depth climbs parent ids through CategoryDao instead of
 * following node links.
 */
package com.lorlemex.data.mm.dao;

import com.lorlemex.data.mm.dto.CategoryDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryNode
{
   /**
    * One shared comparator serves every sortChildrenByName call and orders nodes by category name,
    * ignoring case.
    */
   static CategoryNodeComparator NODE_COMPARATOR = new CategoryNodeComparator();
   
   static CategoryNodeComparator getCategoryNodeComparatorByName()
   {
      return NODE_COMPARATOR;
   }
   
   CategoryDto category;
   /**
    * Stays null until the first addChild, so getChildren can return null rather than an empty
    * list.
    */
   List<CategoryNode> children;
   
   public CategoryNode(CategoryDto category)
   {
      this.category = category;
   }
   
   public CategoryNode() {}
   
   public CategoryDto getCategory()
   {
      return category;
   }
   
   @Override
   public String toString()
   {
      int count = 0;
      if (this.children != null)
      {
         count = this.children.size();
      }
      
      return category.toString() + " Number of chilren:" + count;
   }

   public void addCategory(CategoryDto dto)
   {
      CategoryNode child = new CategoryNode(dto);
      this.addChild(child);
   }
   
   public void addChild(CategoryNode child)
   {
      if (children == null)
         children = new ArrayList<CategoryNode>();
      
      children.add(child);
   }
   

   public long getCategoryId()
   {
      return this.category.getId();
   }
   
   
   public void sortChildrenByName()
   {
      if (this.children != null)
      {
         // Sorts this level first and then recurses, so the whole subtree below ends up ordered by
         // name.
         Collections.sort(this.children, NODE_COMPARATOR);
         for (CategoryNode child : this.children)
         {
            child.sortChildrenByName();
         }
      }
   }


   /**
    * On a match, path holds the nodes from this node down to the match, root first, and true is
    * returned; on a miss path is left as it was on entry. For A→B→C searching C, path grows [A],
    * [A,B], [A,B,C].
    */
   public boolean findPathToNode(long categoryId, List<CategoryNode> path)
   {
      boolean returnVal = true;
      
      path.add(this);
      
      // check if we are at the end.
      if (this.category.getId() == categoryId)
      {
         return returnVal;
      }
      
      // we are not yet at the end, so keep searching.
      if (this.children != null)
      {
         for (CategoryNode child : this.children)
         {
            if (child.findPathToNode(categoryId, path))
            {
               return returnVal;
            }
         }
      }
      
      // Backtracks before the caller tries the next sibling: this node was appended above and
      // nothing below it matched.
      path.remove(this);
      
      return false;
   }
   
   /**
    * Follows parentId through CategoryDao until it reaches a parent id of 0, so a node whose
    * parentId is 0 has depth 1 and its grandchild has depth 3.
    */
   public int depth()
   {
      int depth = 1;

      CategoryNode node = this;
      CategoryDao categoryDao = CategoryDao.getInstance();
      
      // walk up the parent chain from this node,
      // counting along the way how deep we went.
      CategoryDto cat = node.category;
      if (cat.getParentId() != 0)
      {
         do
         {
            long catId = cat.getParentId();
            cat = categoryDao.getDto(catId);
            ++depth;
         } while (cat.getParentId() != 0);
      }
    
      return depth;
   }
   
   /**
    * The node this is called on is copied without being tested, and a child that fails the filter
    * drops its whole subtree from the copy.
    */
   public CategoryNode cloneWithFilter(CategoryFilter catFilter)
   {
      CategoryNode cloneThis = new CategoryNode();
      cloneThis.category = this.category;
      
      if (this.children != null)
      {
         for (CategoryNode child : this.children)
         {
            if (child.isCompliantWithFilter(catFilter))
            {
               CategoryNode compliantChild = child.cloneWithFilter(catFilter);
               cloneThis.addChild(compliantChild);
            }
         }
      }
      
      return cloneThis;
   }
   
   public boolean isCompliantWithFilter(CategoryFilter catFilter)
   {
      return this.category.isCompliantWithFilter(catFilter);
   }
   
   /**
    * This will search category and all its children for the specified category id.
    */
   public boolean existsInHierarchy(long categoryId)
   {
      boolean returnVal = true;
      
      // check if we are at the end.
      if (this.category.getId() == categoryId)
      {
         return returnVal;
      }
      
      // we are not yet at the end, so keep searching.
      if (this.children != null)
      {
         for (CategoryNode child : this.children)
         {
            if (child.existsInHierarchy(categoryId))
            {
               return returnVal;
            }
         }
      }
      
      return false;
   }
   
   public List<CategoryNode> getChildren()
   {
      return this.children;
   }
   
   public int getChildCount()
   {
      int size = 0;
      if (this.children != null)
      {
         size = this.children.size();
      }

      return size;
   }
}
