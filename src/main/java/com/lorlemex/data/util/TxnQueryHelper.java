package com.lorlemex.data.util;

import android.util.Log;

import com.lorlemex.data.R;
import com.lorlemex.data.db.AccountSchema;
import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.TxnTagSchema;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.CategoryFilter;
import com.lorlemex.data.mm.dao.TagDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.CategoryDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stateless helper class for building transaction queries from a FilterSpec.
 */
public class TxnQueryHelper
{
	static final int MIN_PERCENTAGE = 3;

	/**
	 * Build a WHERE clause for querying the transactions that match this FilterSpec.
	 *
	 * @param fs the filter to translate into SQL
	 * 
	 * @return null if this FilterSpec is effectively empty (i.e. includes all transactions),
	 * 	     or else a String to use as the WHERE clause for querying for / rolling up
	 *       the transactions that match this FilterSpec.
	 */
	public static String buildQueryString(FilterSpec fs){
		String qry;
		
		CategoryDao catDao = CategoryDao.getInstance();

		if(fs.isEmpty() ) {
			// Nothing is set on the filter, so no clause is needed.
			qry = null;
		} else {
			// Split parents are always filtered out, so a non-empty filter always yields a clause
			// with at least this term; later criteria are joined with " AND".
			StringBuilder sb = new StringBuilder(" t.isSplit=0"); // Don't show original split parents.

			// Add date criteria:
			Date startDate = fs.getStartOfDateRangeInclusive();
			if(startDate != null)
			{
				sb.append(" AND t.datePosted >='").append(MintFormatUtils.formatDateForDB(startDate)).append("'");
			}
			// The end date is exclusive while the start is inclusive, so consecutive ranges
			// sharing a boundary never count a transaction twice.
			Date endDate = fs.getEndOfDateRangeExclusive();
			if(endDate != null)
				sb.append(" AND t.datePosted <'").append(MintFormatUtils.formatDateForDB(endDate)).append("'");
			
			// Add account id criteria:
			long[] accountIds = fs.getAccountIds();
			if(accountIds != null && accountIds.length != 0) 
				sb.append(" AND t.accountId IN(").append(DataUtils.longsToQueryString(accountIds)).append(")");

			if(fs.isObeyTrendExclusionFlags() || fs.isExcludeDisallowedForBudget())
			{
				long[] trendingDisabledAccountIds = getAccountsToExclude();
				if(trendingDisabledAccountIds != null && trendingDisabledAccountIds.length != 0) 
				{
					sb.append(" AND t.accountId NOT IN(").append(DataUtils.longsToQueryString(trendingDisabledAccountIds)).append(")");
				}
			}
			
			// Add pending criteria:
			boolean shouldExcludePending = fs.isExcludePendingTransactions();
			if(shouldExcludePending)
			{
			    sb.append(" AND t.pending = 0"); 
			}
			
			// Add merchant criteria:
			String[] merchants = fs.getMerchants();
			if(merchants != null && merchants.length > 0)
			{
				boolean firstMerchant = true;
				for(String merchant : merchants)
				{
					// Null or whitespace-only merchants are skipped; if all are skipped no paren
					// is opened and nothing is appended.
					if(merchant != null && merchant.trim().length() != 0) {
						if(firstMerchant) {
							sb.append(" AND (");
							firstMerchant = false;
						} else {
							sb.append(" OR ");
						}
		
						// The blank-merchant label is matched against the localized string; when
						// it matches, the query compares against an empty description instead of
						// an encrypted value.
						if(App.getDelegate().supports(Features.BLANK_PAYEE) && 
								merchant.equalsIgnoreCase(App.getInstance().getString(R.string.mint_blank_merchant))) {
							// Handle query for blank merchant filter.
							merchant = "";
						} else {
							// Descriptions are compared in encrypted form, so the filter value is
							// encrypted before quoting; matching only works if encryption of the
							// same text is repeatable.
							merchant = Encryptor.encryptString(merchant);
							// Double single quotes for SQL and double percent signs.
							merchant = merchant.replace("'", "''").replace("%", "%%");
						}
						
						// Only exact matching can be done in SQL; other styles fall back to it.
						FilterSpec.MerchantCompare style = fs.getMerchantCompareStyle();
						if(style != FilterSpec.MerchantCompare.EXACT)
						{
							Log.w("com.lorlemex.data", "Unable to filter query by merchant");
						}
						// Every merchant becomes an exact equality test whatever the compare
						// style, and terms are ORed inside one paren group so any listed merchant
						// matches.
						sb.append("t.description='").append(merchant).append("'");
					}
				}
		
				// Finish the paren.
				if(!firstMerchant)
					sb.append(")");
			}
	
			// Add category family criteria:
			CategoryDto.CategoryFamily catFamily = fs.getCategoryFamily();
			if(catFamily != null)
				sb.append(" AND c.categoryFamily='").append(catFamily.ordinal()).append("'");
			
			// Add Category ID criteria:
			long[] catIds = fs.getCategoriesIncluded();
			if(catIds!=null){
				Set<Long> allIncludedIds = new HashSet<Long>();
				if(catIds != null) {
					for (long singleCatIds : catIds){
						allIncludedIds.add(singleCatIds);
					}
				}
				
				if(catIds!=null && catIds.length > 0){
					// With subcategories included, parent ids and all descendants are merged in a
					// set, so duplicates collapse before the IN list is built.
					if(fs.isWithSubcategoriesIncluded()) {
						// get all subcategories for each category
						for (long singleCatIds : catIds){
							List<Long> descendentCategories = catDao.descendentCategoryIdsForParentCategoryId(singleCatIds);
							allIncludedIds.addAll(descendentCategories);
						}
						catIds = new long[allIncludedIds.size()];
						int i=0;
						//Copy the HashSet into a long array
						for (Long singleCatIds : allIncludedIds){
							catIds[i++] = singleCatIds;
						}
					}
					if (catIds.length > 0)
						sb.append(" AND t.categoryId IN (").append(DataUtils.longsToQueryString(catIds)).append(")");	
				}
			}
			
			// Add all non-trending categories to the Category ID "Exclude" criteria
			
			Set<Long> disallowedIds = new HashSet<Long>();
			
			// Trend and budget exclusions are gathered first so that explicit exclusions below are
			// merged into the same set and one NOT IN clause is written.
			if(fs.isObeyTrendExclusionFlags() || fs.isExcludeDisallowedForBudget())
			{
				CategoryFilter catFilter = new CategoryFilter();
				catFilter.setAllowCategoryFamily(catFamily);
				catFilter.setObeyTrending(true);
				catFilter.setRequestedForBudget(true);
				List<Long> excludedIds = catDao.getExcludedCategoryIds(catFilter);
				disallowedIds.addAll(excludedIds);
				
			}
			// Add Category ID exclusion criteria:
			catIds = fs.getCategoriesExcluded();
			if((catIds!=null && catIds.length>0)||(disallowedIds.size()>0)){
				if (catIds!=null && catIds.length>0)
				{
					//catId was passed in and we should add it to the excluded category list
					for (long excludeId : catIds)
					{
						disallowedIds.add(excludeId);
					}
					
				}
				// Descendants are only expanded for the ids passed in the filter, not for the
				// trend-excluded ids gathered above.
				if(catIds!=null && catIds.length > 0 && fs.isWithSubcategoriesExcluded()) {
					// get all subcategories for each parent category excluded.
					for (long singleCatIds : catIds){
						List<Long> descendentCategories = catDao.descendentCategoryIdsForParentCategoryId(singleCatIds);
						disallowedIds.addAll(descendentCategories);
					}
				}
				catIds = new long[disallowedIds.size()];
				int i=0;
				//Copy the HashSet into a long array
				for (Long singleCatIds : disallowedIds){
					catIds[i++] = singleCatIds;
				}
				if (catIds.length > 0)
					sb.append(" AND t.categoryId NOT IN (").append(DataUtils.longsToQueryString(catIds)).append(")");
			}
			
			// Add criteria excluding txns with specific tags
			if(fs.isObeyTrendExclusionFlags() || fs.isExcludeDisallowedForBudget())
			{
				long[] invalidTagIds = TagDao.getInstance().getHiddenTags();
				// Hidden tags yield a NOT IN on transaction ids; a null result means no hidden
				// tags and no clause.
				String txnIds = getTxnsWithTags(invalidTagIds, sb);
				if (txnIds != null)
				{
					sb.append(" AND t.id NOT IN (")
					.append(txnIds)
					.append(")");
				}
			}
			
			// Add account type criteria:
			long[] accountTypes = fs.getAccountTypesExcluded();
			int numAccountTypes = (accountTypes == null) ? 0 : accountTypes.length;
			// Budget filtering always adds investment accounts to the excluded types, growing the
			// array by one slot (e.g. 2 types become 3).
			if(fs.isExcludeDisallowedForBudget())
			{
				if(numAccountTypes > 0)
				{
					long[] augmentedTypes = new long[numAccountTypes + 1];
					System.arraycopy(accountTypes, 0, augmentedTypes, 0, numAccountTypes);
					accountTypes = augmentedTypes;
				}
				else
				{
					accountTypes = new long[1];
				}
				accountTypes[numAccountTypes++] = AccountDto.AccountType.INVESTMENT.toInt();
			}
			
			if(numAccountTypes > 0)
			{
				long[] accountIdsByType = AccountDao.getInstance().getAccountIdsByType(accountTypes);
				if(accountIdsByType != null && accountIdsByType.length > 0)
				{
					sb.append(" AND t.accountId NOT IN (").append(DataUtils.longsToQueryString(accountIdsByType)).append(")");
				}
			}

			// Add Tag Subfilter criteria:
			String[] tagNames = fs.getTags();
			if(((tagNames!=null)&&(tagNames.length>0)))
			{
			    long[] tagIds = TagDao.getInstance().getTagsIdsByNames(tagNames);
				// The tag filter becomes an IN list of transaction ids; if no tag ids are found
				// for the names, no clause is added and tags do not restrict the result.
				String txnIds = getTxnsWithTags(tagIds, sb);
				if (txnIds != null)
				{
					sb.append(" AND t.id IN (")
					.append(txnIds)
					.append(")");
				}
			}

			qry = sb.toString();
		}
		
		return qry;
	}
	
	/**
	 * Get the ids of the transactions carrying any of the given tags, formatted
	 * for use in an IN clause.
	 * 
	 * @return null if no tag ids were given
	 */
	private static String getTxnsWithTags(long[] tagIds, StringBuilder sb) 
	{
		String txnIds = null;
		if (tagIds == null || tagIds.length == 0)
			return txnIds;
		
		MintDB db = MintDB.getDatabase();	
		HashSet<Long> txndIds = null;
	
		//build sql
		StringBuilder subQuery = new StringBuilder();
		subQuery.append("tagId")
			.append(" IN (")
			.append(DataUtils.longsToQueryString(tagIds))
			.append(")");
	
		//get the transaction/tag links for these tags
		MintCursor cursor = db.query(TxnTagSchema.getInstance(), subQuery.toString());
		int count = cursor.getCount();
	
		//copy into HashSet
		if (count > 0 && cursor.moveToFirst())
		{
			txndIds = new HashSet<Long>(count);
			do {
				Long txnId = cursor.getLong(0);
				if (!txndIds.contains(txnId))
					txndIds.add(txnId);
			} while(cursor.moveToNext());
		}
		cursor.close();
	
		// Get string for where qualification.
		txnIds = DataUtils.longsToQueryString(txndIds);
		
		return txnIds;
	}
		

	
	/**
	 * Returns the ids of accounts flagged hidden from planning trends; an empty array when none
	 * are flagged.
	 */
	static long[] getAccountsToExclude()
	{
	    MintDB db = MintDB.getDatabase();
	    MintCursor cursor = db.queryIds(AccountSchema.getInstance(), "isHiddenFromPlanningTrends=1");
        List<Long> accountListToQuery = new ArrayList<Long>();

        if (cursor.moveToFirst()) {
            do {
                accountListToQuery.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        
        long[] reqdAccounts = new long[accountListToQuery.size()];
        int i = 0;
        for (Long accountAsLong : accountListToQuery)
        {
            reqdAccounts[i++] = accountAsLong;             
        }
        cursor.close();
        return reqdAccounts;
	}
}
