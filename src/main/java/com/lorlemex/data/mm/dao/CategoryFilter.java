package com.lorlemex.data.mm.dao;

import com.lorlemex.data.mm.dto.CategoryDto;

/**
 * Holds the criteria used to prune a category tree; each true flag or non-null field narrows the
 * set of categories a caller keeps.
 */
public class CategoryFilter
{
   /**
    * obeyTrending - when true returns only those nodes which are in trending accounts.  
    */
   private boolean obeyTrending;
   
   /**
    * allowedForNewTransactions - when true returns only those nodes which may be assigned to new trans.  
    */   
   private boolean allowedForNewTransaction;
   
   /**
    * requestedForBudget - when true returns only those nodes requested for automatic budgeting.
    */
   
   private boolean requestedForBudget;
   
   /**
    * cashSafe - when true returns only those nodes when the associated merchant is in the cash safe set.
    */
   private boolean cashSafe;
   
   /**
    * requestedForInvestment - when true returns only those nodes requested for portfolio view of investments.  
    */
   private boolean requestedForInvestment;
   
   /**
    * When non-null, presumably restricts results to categories of this type; null leaves type
    * unconstrained.
    */
   private CategoryDto.CategoryType   type;
   
   /** investment - when true returns only investment categories. */
   private boolean investment = false;
   
   /** disallowHidden - when true returns only non-hidden categories. */
   private boolean disallowHidden = false;
   
   /** disallowExcludedCompletely - when true returns only non-trending categories (i.e. disallow both the automatic budgeting pool and the manual budgets pool). */
   private boolean disallowExcludedCompletely = false;
   

   /** family - when non-null, allows only those categories which belong to this family
    *                 (e.g. business or personal).  
    */
   CategoryDto.CategoryFamily family = null;
   
   
   /**
    * googleCategory - when non-null, allows only those categories which correlate to this google style category. 
    */
   private String googleCategory = null;
   
   public boolean isObeyTrending()
   {
      return obeyTrending;
   }
   
   /**
    * The parameter name does not matter; it is the value stored as obeyTrending.
    */
   public void setObeyTrending(boolean depth)
   {
      this.obeyTrending = depth;
   }
   
   public boolean isAllowedForNewTransaction()
   {
      return allowedForNewTransaction;
   }

   public void setAllowedForNewTransaction(boolean allowedForNewTransaction)
   {
      this.allowedForNewTransaction = allowedForNewTransaction;
   }

   public boolean isRequestedForBudget()
   {
      return requestedForBudget;
   }

   public void setRequestedForBudget(boolean requestedForBudget)
   {
      this.requestedForBudget = requestedForBudget;
   }

   public boolean isCashSafe()
   {
      return cashSafe;
   }

   public void setCashSafe(boolean cashSafe)
   {
      this.cashSafe = cashSafe;
   }

   public boolean isRequestedForInvestment()
   {
      return requestedForInvestment;
   }

   public void setRequestedForInvestment(boolean requestedForInvestment)
   {
      this.requestedForInvestment = requestedForInvestment;
   }

   public CategoryDto.CategoryType getType()
   {
      return type;
   }

   public void setType(CategoryDto.CategoryType type)
   {
      this.type = type;
   }

   public boolean isInvestment()
   {
      return investment;
   }

   public void setInvestment(boolean investment)
   {
      this.investment = investment;
   }

   public String getGoogleCategory()
   {
      return googleCategory;
   }

   public void setGoogleCategory(String googleCategory)
   {
      this.googleCategory = googleCategory;
   }
   

   public boolean isDisallowExcludedCompletely()
   {
      return disallowExcludedCompletely;
   }

   public void setDisallowExcludedCompletely(boolean disallowExcludedCompletely)
   {
      this.disallowExcludedCompletely = disallowExcludedCompletely;
   }
   
   public CategoryDto.CategoryFamily getAllowCategoryFamily()
   {
      return family;
   }
   
   /**
    * With no family set this returns false, so a null family allows both business and personal
    * categories.
    */
   public boolean disallowBusinessCategories()
   {
      return family != null && !CategoryDto.CategoryFamily.BUSINESS.equals(family);
   }
   
   /**
    * Mirrors disallowBusinessCategories: true only when a family is set and it is not PERSONAL.
    */
   public boolean disallowPersonalCategories()
   {
      return family != null && !CategoryDto.CategoryFamily.PERSONAL.equals(family);
   }
   
   public void setAllowCategoryFamily(CategoryDto.CategoryFamily fam)
   {
      this.family = fam;
   }
   
   /**
    * Type, investment, requestedForInvestment, disallowHidden and googleCategory are not checked
    * here, so a filter that sets only those still reports empty.
    */
   public boolean isEmpty()
   {
      return (!obeyTrending && !cashSafe && !requestedForBudget && !allowedForNewTransaction && !disallowExcludedCompletely && family == null);
   }

   public boolean isDisallowHidden()
   {
      return disallowHidden;
   }

   public void setDisallowHidden(boolean disallowHidden)
   {
      this.disallowHidden = disallowHidden;
   }

   
   
}
