package com.lorlemex.data.mm.dao;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;

import com.lorlemex.data.R;
import com.lorlemex.data.db.CategorySchema;
import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.MintDB.Statement;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.CategoryDto.CategoryFamily;
import com.lorlemex.data.mm.dto.CategoryDto.CategoryType;
import com.lorlemex.data.util.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDao extends AbstractDao<CategoryDto> {
    private static final boolean CATEGORY_DUMP = false;
    Map<String, CategoryDto> googleMapping;
    List<CategoryDto> dtoList;
    List<CategoryNode> hierarchy;
    CategoryDto defaultCategory;

    public static CategoryDao getInstance() {
        synchronized (CategoryDao.class) {
            CategoryDao dao = (CategoryDao) getDao(CategoryDao.class);
            if (dao == null) {
                dao = new CategoryDao();
            }
            return dao;
        }
    }
    
    /**
     * Load the refs and take care of building the hierarchy.
     */
    @Override
    protected void loadRefs() {
        super.loadRefs();
        buildHierarchy();
    }

    @Override
    protected Schema getInsertSchema() {
        return CategorySchema.getInstance();
    }

    @Override
    protected String getUserDataKey() {
        return "entries";
    }

    @Override
    public long getDtoIdFromJson(JSONObject json) throws JSONException {
        return json.getLong("id");
    }

    @Override
    protected CategoryDto createDto() {
        return new CategoryDto();
    }

    @Override
    protected CategoryDto fillFromCursor(MintCursor cursor) {
        CategoryDto category = new CategoryDto();
        // Column 9 holds the category family as 1 for BUSINESS and anything else for PERSONAL,
        // matching bindDto, which writes 1 or 0.
        category.setCategoryFamily(cursor.getInt(9) == 1 ? CategoryFamily.BUSINESS
                : CategoryFamily.PERSONAL);

        category.setId(cursor.getLong(0));
        category.setCategoryName(cursor.getString(1));
        category.setParentId(cursor.getLong(4));
        category.setDepth(cursor.getInt(3));
        // A NULL reference id is left unset on the dto, so bindDto writes NULL back instead of 0.
        if (!cursor.isNull(5)) {
            category.setMintRefId(cursor.getLong(5));
        }
        // The stored string is the comma-joined list built in fillFromJson; buildHierarchy splits
        // it back on commas and spaces.
        category.setGooglePlacesCategory(cursor.getString(6));
        category.setType(cursor.getInt(8));
        // The flags are read after the type, so whatever setType may imply about the flags is
        // overwritten by the stored bit field.
        category.setBitFlags(cursor.getInt(7));
        return category;
    }

    @Override
    protected void bindDto(Statement statement, AbstractDtoRef<CategoryDto> ref, CategoryDto category) {
        statement.bindLong(0, category.getId());
        statement.bindString(1, category.getCategoryName());
        statement.bindBoolean(2, category.isSoftDeleted());
        // The depth is written from getReportedDepth() but read back in fillFromCursor through
        // setDepth().
        statement.bindLong(3, category.getReportedDepth());
        statement.bindLong(4, category.getParentId());

        Long tmp = category.getMintRefId();
        if (tmp != null) {
            statement.bindLong(5, tmp);
        } else {
            statement.bindNull(5);
        }

        String temp = category.getGooglePlacesCategory();
        // An empty Places string is stored as NULL, so "no Places category" has only one form in
        // the table.
        if (temp != null && temp.length() == 0) {
            temp = null;
        }
        statement.bindString(6, temp);
        statement.bindLong(7, category.getBitFlags());
        statement.bindLong(8, category.getType().intValue());
        if (CategoryFamily.BUSINESS.equals(category.getCategoryFamily())) {
            statement.bindLong(9, 1);
        } else {
            statement.bindLong(9, 0);
        }
    }

    @Override
    protected boolean fillFromJson(CategoryDto category, JSONObject json) throws JSONException {
        boolean dirty = false;

        if (category.setCategoryName(json.getString("categoryName"))) {
            dirty = true;
        }
        if (json.has("softDeleted")) {
            if (category.setSoftDeleted(json.getBoolean("softDeleted"))) {
                dirty = true;
            }
        }
        if (json.has("deleted")) {
            if (category.setDeleted(json.getBoolean("deleted"))) {
                dirty = true;
            }
        }
        // Category id 0 always gets parent 0, even when the JSON carries a parentId. Every other
        // category requires a "parentId" key, and getLong throws JSONException if it is absent.
        if(category.setParentId((category.getId() != 0) ? json.getLong("parentId") : 0)) {
            dirty = true;
        }
        // Read the category type
        if (json.has("categoryType")) {
            // Only "i", "e" and "n" (any case) are recognised. Any other value leaves the type
            // unchanged and does not mark the dto dirty.
            String temp = json.getString("categoryType");
            if (temp.equalsIgnoreCase("i")) {
                if(category.setType(CategoryType.INCOME)) {
                    dirty = true;
                }
            } else if (temp.equalsIgnoreCase("e")) {
                if (category.setType(CategoryType.EXPENSE)) {
                    dirty = true;
                }
            } else if (temp.equalsIgnoreCase("n")) {
                if (category.setType(CategoryType.OTHER)) {
                    dirty = true;
                }
            }
        }

        // Read the parameters about what is allowed
        if (json.has("investment")) {
            if (category.setInvestment(json.getBoolean("investment"))) {
                dirty = true;
            }
        }
        if (json.has("transfer")) {
            if (category.setTransfer(json.getBoolean("transfer"))) {
                dirty = true;
            }
        }
        if (json.has("unassignable")) {
            if (category.setDisallowedForTransaction(json
                    .getBoolean("unassignable"))) {
                dirty = true;
            }
        }
        if (json.has("untrendable")) {
            if (category.setExcludedFromTrends(json.getBoolean("untrendable"))) {
                dirty = true;
            }
        }
        if (json.has("unbudgetable")) {
            if (category.setDisallowedForBudget(json.getBoolean("unbudgetable"))) {
                dirty = true;
            }
        }

        if (json.has("fallback")) {
            // Set and check
            if (category.setDefault(json.getBoolean("fallback"))) {
                dirty = true;
            }
            // "defaultCategory" data member is not changed here
        }

        if (json.has("ignored")) {
            // "ignored" false does not clear these flags. Once set, they can only be reset by the
            // individual keys processed above.
            if (json.getBoolean("ignored")) {
                if (category.setExcludedCompletely(true)) {
                    dirty = true;
                }
                // These three setters overlap the "unbudgetable" and "untrendable" keys read
                // above. Because "ignored" comes later, it overrides them when true.
                if (category.setDisallowedForBudget(true)) {
                    dirty = true;
                }
                if (category.setExcludedFromTrends(true)) {
                    dirty = true;
                }
                if (category.setExcludedFromEverythingElseBudget(true)) {
                    dirty = true;
                }
            }
        }

        // Set the Google Places categories
        if (json.has("googlePlacesCategoryNames")) {
            JSONArray names = json.getJSONArray("googlePlacesCategoryNames");
            StringBuilder sb = new StringBuilder();
            // For example, ["bank", "atm"] becomes "bank,atm". An empty array becomes "", which
            // bindDto later stores as NULL.
            for (int i = 0; i < names.length(); i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(names.getString(i));
            }
            // And check the effect
            if (category.setGooglePlacesCategory(sb.toString())) {
                dirty = true;
            }
        }

        // Swallow the standard category id if present
        if (json.has("closestStandardCategoryId")) {
            if (category.setMintRefId(json.getLong("closestStandardCategoryId"))) {
                dirty = true;
            }
        }
        if (json.has("categoryFamily")) {
            // Any family other than "business", in any case, is treated as PERSONAL.
            if (json.getString("categoryFamily").equalsIgnoreCase("business")) {
                if (category.setCategoryFamily(CategoryFamily.BUSINESS)) {
                    dirty = true;
                }
            } else {
                if (category.setCategoryFamily(CategoryFamily.PERSONAL)) {
                    dirty = true;
                }
            }
        }
        return dirty;
    }

    @Override
    protected boolean copyDto(CategoryDto newCategory, CategoryDto oldCategory) {
        boolean dirty = false;
        // Each setter returns true only when the value actually changed. The result is true if at
        // least one field of oldCategory was updated.
        if (oldCategory.setCategoryName(newCategory.getCategoryName())) {
            dirty = true;
        }
        if (oldCategory.setSoftDeleted(newCategory.isSoftDeleted())) {
            dirty = true;
        }
        if (oldCategory.setParentId(newCategory.getParentId())) {
            dirty = true;
        }
        if (oldCategory.setCategoryFamily(newCategory.getCategoryFamily())) {
            dirty = true;
        }
        // Copying the raw bit field carries over all flag-based state at once, including the flags
        // that fillFromJson sets individually.
        if (oldCategory.setBitFlags(newCategory.getBitFlags())) {
            dirty = true;
        }
        if (oldCategory.setType(newCategory.getType())) {
            dirty = true;
        }
        if (oldCategory.setGooglePlacesCategory(newCategory.getGooglePlacesCategory())) {
            dirty = true;
        }
        if (oldCategory.setMintRefId(newCategory.getMintRefId())) {
            dirty = true;
        }
        if (oldCategory.setDeleted(newCategory.isDeleted())) {
            dirty = true;
        }
        return dirty;
    }
    
    public boolean hasData() {
        return size() > 0;
    }

    /**
     * Given a string of starting letters, go through the categories
     * and return a map of categories (hash key is category id, value is the category itself)
     * whose category name begins with the given string.
     * 
     * Comparison done without taking case into account.
     * 
     * @param prefix the starting letters against which to compare
     * @return A map of all categories whose name begins with the given prefix.
     */
    public Map<Long, CategoryDto> searchForCategoriesWithPrefix(String prefix) {
        // Create the empty list to start with
        Map<Long, CategoryDto> reply = new HashMap<Long, CategoryDto>();
        // And the temp string for comparimon purposes
        String temp = prefix.toUpperCase(Locale.getDefault());
        // Get the list of all categories and browse through it
        for (CategoryDto dto : dtoList) {
            // If the name begins with the given string...
            if (dto.getCategoryName().toUpperCase(Locale.getDefault()).startsWith(temp)) {
                // ... add it to the list
                reply.put(dto.getId(), dto);
            }
        }
        // and return the map
        return (reply);
    }

    /**
     * Equivalent to searchForCategoriesWithPrefix(),
     * except that the output is a List sorted by name, not a map.
     */
    public List<CategoryDto> searchForCategoriesWithPrefixReturnedAsList(String prefix) {
        // Create the empty list to start with
        List<CategoryDto> reply = new ArrayList<CategoryDto>();
        // And the temp string for comparimon purposes
        String temp = prefix.toUpperCase(Locale.getDefault());
        // Get the list of all categories and browse through it
        for (CategoryDto dto : dtoList) {
            // If the name begins with the given string...
            if (dto.getCategoryName().toUpperCase(Locale.getDefault()).startsWith(temp)) {
                // ... add it to the list
                reply.add(dto);
            }
        }
        // Sort the list by category name
        Collections.sort(reply, CategoryDto.getNameComparator());
        // and return the list
        return (reply);
    }

    /**
     * Walks up through parent ids until it reaches a category whose parent is 0. An id of 0
     * returns null. A broken parent chain makes getDto return null, and the next step then throws.
     */
    public CategoryDto getL1CategoryForId(long catid) {
        CategoryDto temp;
        // Cornercase: catId can be 0
        long number;
        if (catid != 0) {
            number = catid;
            while (true) {
                temp = getDto(number);
                // A category that is its own ancestor would make this loop run forever, because no
                // visited set is kept.
                if (temp.getParentId() == 0) {
                    return temp;
                }
                number = temp.getParentId();
            }
        }
        return null;
    }

    /**
     * Is this an L1 category?
     */
    public boolean isL1(long catId) {
        // Throws NullPointerException for an unknown id, because the dto is used without a null
        // check.
        CategoryDto temp = getDto(catId);
        return temp.isL1();
    }

    
    /**
     * Transforms a category name into a category id (0 if not found).
     * 
     * Note: If there happen to be duplicate category names, only one category id will be used.
     */
    public long getCategoryIdByName(String name) {
        // Matching is exact and case-sensitive. The first match in dtoList order wins.
        long categoryId = 0;
        for (CategoryDto dto : dtoList) {
            if (dto.getCategoryName().equals(name)) {
                categoryId = dto.getId();
                break;
            }
        }
        return (categoryId);
    }

    @Override
    protected void onDatabaseSynced(MintDB db, List<AbstractDtoRef<CategoryDto>> zombies,
            List<AbstractDtoRef<CategoryDto>> newList) {
        // Collect the category hierarchy. This will take care of the category list also!
        buildHierarchy();
    }

    /**
     * This first tries to get the list of all categories, then calls populateNode().
     */
    private void buildHierarchy() {
        // Get the full list
        dtoList = getAllDtos();
        // Make room for the hierarchy
        hierarchy = new ArrayList<CategoryNode>();
        // The loop cost is about n times the number of nodes, because populateNode rescans the
        // whole list for every node.
        CategoryNode node;
        // Browse through the list and create the level-1 (root) nodes
        // and for each such node call populateNode() to create the corresponding
        // child categories
        for (CategoryDto dto : dtoList) {
            // Cornercase: A category id can be 0, which is not treated as a level-1 category
            if (dto.getId() != 0 && dto.getParentId() == 0) {
                // Create a new CategoryNode
                node = new CategoryNode(dto);
                // Record it into the category
                dto.setCategoryNode(node);
                // Record into the list, too
                hierarchy.add(node);
                // Populate the new category level 1 category's children
                populateNode(node);
            }
        }
        // Sort the hierarchy list in the alphabetical order of category.
        // Note that sortChildrenByName() done below sorts the children by names, not CategoryNode compareTo()
        Collections.sort(hierarchy, CategoryNode.getCategoryNodeComparatorByName());
        // Sorting the roots does not reorder their children, so each node sorts its own children.
        for (CategoryNode node2 : hierarchy) {
            node2.sortChildrenByName();
        }

        // Fill in the Google mapper
        googleMapping = new HashMap<String, CategoryDto>();
        for (CategoryDto dto : dtoList) {
            String gName = dto.getGooglePlacesCategory();
            if (gName == null || gName.trim().length() == 0) {
                // The category has no Google category => No change to search table
                continue;
            }
            // Break the string into pieces, using , and space as a separator
            StringTokenizer tokenizer = new StringTokenizer(gName, ", ");
            while (tokenizer.hasMoreTokens()) {
                String tkn = tokenizer.nextToken();
                // the result should be unique per Google category,
                // i.e. two Mint categories cannot be mapped from the same Google categories
                CategoryDto present = googleMapping.get(tkn);
                if (present == null) {
                    // Not yet recorded => record!
                    googleMapping.put(tkn, dto);
                } else {
                    // if there is a conflict,
                    // the one with the higher depth (i.e. lower) wins,
                    // so a child category will beat the parent
                    if (present.getDepth() < dto.getDepth()) {
                        // The new one wins
                        googleMapping.put(tkn, dto);
                    }
                }
            }
        }
    }

    /**
     * The next level in category hierarchy, recursive
     * 
     * @param current the current node
     */
    private void populateNode(CategoryNode current) {

        // The id of the current category - its children will match this id a parent id
        long catId = current.getCategoryId();
        CategoryNode node;
        // The children are found by scanning the full list. A category whose parent id equals its
        // own id would recurse without end.
        for (CategoryDto dto : dtoList) {
            // The element in the category list matches the current node?
            if (dto.getParentId() == catId) {
                // Create a new CategoryNode for it
                node = new CategoryNode(dto);
                // Each dto keeps a link to its own tree node. The descendant lookups read children
                // through this link, so they only work after the tree is built.
                dto.setCategoryNode(node);
                // Record it into its parent node
                current.addChild(node);
                // Populate the new category's children
                populateNode(node);
            }
        }
    }

    public CategoryDto getParentCategoryById(long catId) {
        // Get the category node that we are looking for
        CategoryDto itself = getDto(catId);
        CategoryDto reply = null;
        // Both an unknown id and an L1 category give null.
        if (itself != null) {
            if (itself.getParentId() != 0) {
                reply = getDto(itself.getParentId());
            }
        }
        return (reply);
    }

    /**
     * This trivial wrapper is to enable the core API to return just the category name.
     */
    public String getCategoryNameForId(long catId) {
        CharSequence name = getCategoryNameForId(catId, false);
        return name == null ? null : name.toString();
    }

    /**
     * Get the category name for a given category,
     * with the l1 parent category name as a separate plaintext, if the categoryId does not point to a l1 category
     * 
     * @param categoryId the id of the category we are interested in
     * @param includeL1 whether to append the l1 category name
     * @return the name of the corresponding category
     */
    public CharSequence getCategoryNameForId(long categoryId, boolean includeL1) {
        CategoryDto itself = getDto(categoryId);
        // The answer will have to be null if no such category found
        if (itself == null) {
            return null;
        } else {
            // Get the name of the requested category
            CharSequence sequence = null;
            sequence = itself.getCategoryName();

            // The L1 suffix is appended only for a non-L1 category whose L1 ancestor is a
            // different category. Otherwise the whole name is bold.
            if (includeL1) {
                // We are interested in L1 element in the hierarchy, too...
                SpannableStringBuilder ssb = new SpannableStringBuilder(sequence);

                // Done with the category name, time to post-process
                int catEnd = ssb.length();
                // Always paint the category as bold
                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, catEnd, 0);
                // And now try to find the L1 for this category
                if (!isL1(categoryId)) {
                    itself = getL1CategoryForId(categoryId);
                    // getL1CategoryForId can return null for id 0, so the null check avoids a
                    // failed append.
                    if (itself != null && itself.getId() != categoryId) {
                        // Append the category name
                        ssb.append(' ');
                        ssb.append(App.getInstance().getString(R.string.mint_in));
                        ssb.append(' ');
                        ssb.append(itself.getCategoryName());
                        // Paint the rest as regular text
                        ssb.setSpan(new StyleSpan(Typeface.NORMAL), catEnd, ssb.length(), 0);
                    }
                }
                return ssb;
            }
            return sequence;
        }
    }

    /**
     * Get the direct children of a category, or the level-1 categories for id 0.
     */
    public List<CategoryDto> descendentCategoriesForParentCategoryId(long id) {
        return descendentCategoriesForParentCategoryId(id, new CategoryFilter());
    }

    public List<CategoryDto> descendentCategoriesForParentCategoryId(long id,  CategoryFilter filter) {
        List<CategoryDto> reply = new ArrayList<CategoryDto>();
        List<CategoryNode> children;
        // Id 0 means the roots, with the filter applied to each one.
        if (id == 0) {
            // We are interested in l1 categories. Add them ALL!
            for (CategoryNode entry: hierarchy) {
                if (entry.isCompliantWithFilter(filter)) {
                    reply.add(entry.getCategory());
                }
            }
        } else {
            // Ok, we know how to get a category's children, if not for the content filter.
            CategoryDto dto = getDto(id);
            // An unknown id throws here, unlike the id-only variant, which returns an empty list.
            CategoryNode n = dto.getCategoryNode();
            children = n.getChildren();
            if (children != null) {
                for (CategoryNode node: children) {
                    if (node.isCompliantWithFilter(filter)) {
                        reply.add(node.getCategory());
                    }
                }
            }
        }
        return reply;
    }

    /**
     * Get the ids of the direct children of a category, or of the level-1 categories for id 0.
     */
    public List<Long> descendentCategoryIdsForParentCategoryId(long id) {
        return descendentCategoryIdsForParentCategoryId(id, new CategoryFilter());
    }

    /**
     * @param catId         the parent id for which we want its children ids
     * @param filter        the filter to take account who can be found in the returned list
     * @return the id's of the children that have passed the filter
     */
    public List<Long> descendentCategoryIdsForParentCategoryId(long catId, CategoryFilter filter) {
        List<Long> reply = new ArrayList<Long>();
        // "If parent_id param is not present or is 0, then top level categories would be included
        // in response."
        if (catId != 0) {
            // Ok, we know how to get a category's children, if not for the content filter.
            CategoryDto dto = getDto(catId);
            // An unknown id gives an empty list instead of an exception.
            if (dto != null) {
                CategoryNode node = dto.getCategoryNode();
                List<CategoryNode> children = node.getChildren();
                if (children != null) {
                    for (CategoryNode entry : children) {
                        if (entry.isCompliantWithFilter(filter)) {
                            reply.add(entry.getCategoryId());
                        }
                    }
                }
            }
        } else {
            // No way to go after the children...
            for (CategoryNode entry: hierarchy) {
                if (entry.isCompliantWithFilter(filter)) {
                    reply.add(entry.getCategoryId());
                }
            }
        }
        return reply;
    }

    public List<CategoryDto> pathToNodeByCategoryId(long id) {
        List<CategoryDto> reply = new ArrayList<CategoryDto>();
        CategoryDto dto = getDto(id);
        // The starting category itself is excluded. Its ancestors are put in front, so the list
        // goes root-first, ending at the direct parent.
        long current = (dto == null) ? 0 : dto.getParentId();
        // Keep walking around until there - meaning the level-1 category
        while (current != 0) {
            dto = getDto(current);
            if (dto == null) {
                // A missing ancestor stops the walk. The path returned is only as far as the last
                // found ancestor.
                Log.d("com.lorlemex.data", "Node not found:"+current);
                break;
            }
            reply.add(0, dto);
            current = dto.getParentId();
        }
        return reply;
    }

    public int getDepth(Long id) {
        // Similar to pathToNodeByCategoryId(), except for current node is within the path, too
        return pathToNodeByCategoryId(id).size() + 1;
    }

    /**
     * The level-1 category nodes, unfiltered
     */
    public List<CategoryNode> getCategoryHierarchy() {
    	return getCategoryHierarchy(new CategoryFilter());
    }

    /**
     * The level-1 category nodes passing the filter, each cloned with the filter applied
     */
    public List<CategoryNode> getCategoryHierarchy(CategoryFilter filter) {
        ArrayList<CategoryNode> reply = new ArrayList<CategoryNode>();
        // All right, for a moment we are interested in level-1 categories only
        for (CategoryNode entry: hierarchy) {
            CategoryDto detail = entry.getCategory();
            // The root is checked on its own dto first. The clone then prunes the descendants that
            // fail the filter.
            if (detail.isCompliantWithFilter(filter)) {
                // Remove the children that won't make the cut, going deeper
                CategoryNode temp = entry.cloneWithFilter(filter);
                reply.add(temp);
            }
        }
        return reply;
    }

    public boolean isCategoryIdCompliant(long categoryId, CategoryFilter filter) {
    	boolean compliant;
    	// An empty filter accepts any id without looking it up, so even an unknown id passes. With
    	// a non-empty filter, an unknown id throws.
    	if (filter.isEmpty()) {
    		compliant = true;
    	} else {
    		final CategoryDto dto = getDto(categoryId);
        	compliant = dto.isCompliantWithFilter(filter);
    	}
    	return compliant;
    }

    /**
     * The ids of the level-1 categories not passing the filter
     */
    public List<Long> l1ExcludedCategoryIds(CategoryFilter catFilter) {
        List<Long> reply = new ArrayList<Long>();
        CategoryDto dto;
        for (CategoryNode node: hierarchy) {
            dto = node.getCategory();
            if (!dto.isCompliantWithFilter(catFilter)) {
                reply.add(dto.getId());
            }
        }
        return (reply);
    }

    public List<CategoryDto> getL1Categories(CategoryFilter catFilter) {
        List<CategoryDto> reply = new ArrayList<CategoryDto>();
        CategoryDto dto;
        for (CategoryNode node: hierarchy) {
            dto = node.getCategory();
            if (dto.isCompliantWithFilter(catFilter)) {
                reply.add(dto);
            }
        }
        return (reply);
    }

    public List<CategoryDto> getCategoriesByName(String name) {
        List<CategoryDto> reply = new ArrayList<CategoryDto>();

        for (CategoryDto dto: dtoList) {
            if (dto.getCategoryName().equals(name)) {
            	reply.add(dto);
            }
        }

        return reply;
    }

    /**
     * Go through the category table and detect the cat. that has the fallback category set
     */
    public CategoryDto getDefault() {
        // The result is cached after the first hit. A miss is not cached, so each call rescans
        // while no default exists.
        if (defaultCategory == null) {
            for (CategoryDto dto: dtoList) {
                // Category 0 is never chosen as the default, even when it is flagged.
                if (dto.getId() != 0 && dto.isDefault()) {
                    defaultCategory = dto;
                    break;
                }
            }
        }
        // Cornercase: Default not available, null is returned
        return defaultCategory;
    }

    /**
     * Given a Google Places category name, look up the mapped category in the hierarchy,
     * falling back to the default category.
     */
    public CategoryDto getCategoryByGooglePlacesCategory(String gCategory) {
        // The lookup is an exact, case-sensitive match on one token as split in buildHierarchy.
        CategoryDto dto = googleMapping.get(gCategory);
        if (dto == null) {
            // Fall back to the default
            dto = getDefault();
        }
        return dto;
    }

    /**
     * Given a list Google Places category (tokenized list),
     * detect the first ("fittest") one for which we have an equivalent in the hierarchy.
     *
     * @param gNames the Google Places category names
     */
    public CategoryDto getCategoryByGooglePlacesCategories(List<String> gNames) {
        CategoryDto dto = null;
        // The list order sets the priority: the first name with a mapping wins, even if a later
        // name maps to a deeper category.
        for (String name: gNames) {
            dto = googleMapping.get(name);
            if (dto != null) {
                // First success wins
                break;
            }
        }
        if (dto == null) {
            // Fall back to the default
            dto = getDefault();
        }
        return dto;
    }

    /**
     * The ids of all income categories
     */
    public List<Long> getIncomeCategoryIds() {
        List<Long> reply = new ArrayList<Long>();
        for (CategoryDto dto : dtoList) {
            if (dto.isIncome()) {
                reply.add(dto.getId());
            }
        }
        return reply;
    }

    /**
     * Confirm a category can be used in a budget
     */
    public boolean isCategoryAllowedForBudget(long catId) {
    	CategoryDto dto = getDto(catId);
    	// Throws NullPointerException for an unknown id.
    	return !(dto.isDisallowedForBudget());
    }
    
    /**
     * Convenience function to tell whether a category is an income category
     */
    public boolean isIncomeCategory(long catId) {
        CategoryDto dto = getDto(catId);
    	return dto.isIncome();
    }

    /**
     * Used to find out if we are interested in a given category
     *
     * @see CategoryFilter
     */
    public boolean isCategoryCompliant(CategoryDto category, CategoryFilter filter) {
        return category.isCompliantWithFilter(filter);
    }

    /**
     * Get the ids of the categories that don't pass the filter
     */
    public List<Long> getExcludedCategoryIds(CategoryFilter filter) {
    	// The category family is checked here, so the filter is applied without it:
    	// only categories of the requested family get reported
    	CategoryFamily saveFamily = filter.getAllowCategoryFamily();
    	filter.setAllowCategoryFamily(null);
        List<Long> reply = new ArrayList<Long>();
        for (CategoryDto dto : dtoList) {
        	// A null family means every family is checked.
        	if (saveFamily == null || saveFamily == dto.getCategoryFamily()) {
        		if (!dto.isCompliantWithFilter(filter)) {
        			reply.add(dto.getId());
        		}
        	}
        }
        // Get back the original filter...
        filter.setAllowCategoryFamily(saveFamily);
        return reply;
    }

    /**
     * Compile a list of completely-excluded categories
     */
    public List<Long> getExcludedCompletelyIds() {
        List<Long> reply = new ArrayList<Long>();
        for (CategoryDto dto : dtoList) {
            if (dto.isExcludedCompletely()) {
            	reply.add(dto.getId());
            }
        }
        return reply;
    }
    
    /**
     * Flatten the hierarchy into a list, depth first, skipping subtrees that don't pass the filter.
     * @param filter the filter the categories have to pass
     */
    public List<CategoryDto> flattenCategoryHierarchy(CategoryFilter filter) {
    	List<CategoryDto> reply = new ArrayList<CategoryDto>();
    	flattenHierarchy(hierarchy, filter, reply);
    	return reply;
    }
    
    private void flattenHierarchy(List<CategoryNode> hierarchy, CategoryFilter filter, List<CategoryDto> reply) {
    	for (CategoryNode node: hierarchy) {
    		flattenNode(node, filter, reply);
    	}
    }
    	
    private void flattenNode(CategoryNode node, CategoryFilter filter, List<CategoryDto> result) {
    	// A failing node drops its whole subtree, even children that would pass. The order is
    	// depth first, with each parent before its children.
    	if (node.isCompliantWithFilter(filter)) {
    		result.add(node.getCategory());
    		if (node.getChildren() != null) {
    			for (CategoryNode tmp : node.getChildren()) {
    				flattenNode(tmp, filter, result);
    			}
    		}
    	}
    }

    /**
     * Is there a stored category with the same id that equals the given one?
     */
    public boolean doesIdenticalExist(CategoryDto dto) {
        boolean reply = false;
        CategoryDto temp = getDto(dto.getId());
        if (temp != null) {
            // This returns true only when the stored dto equals the given one by
            // CategoryDto.equals. An unknown id gives false.
            reply = dto.equals(temp);
        }
        return reply;
    }

    public List<Long> getCategoryIdsByName(String name) {
        List<Long> reply = new ArrayList<Long>();
        for (CategoryDto dto : dtoList) {
        	if (dto.getCategoryName().equals(name)) {
        		reply.add(dto.getId());
        	}
        }
        return reply;
    }

    public boolean isIncome(long categoryId) {
        CategoryDto temp = getDto(categoryId);
        return temp.isIncome();
    }

    public boolean isCategoryIdAllowedForBudget(long categoryId) {
        CategoryDto temp = getDto(categoryId);
        return !temp.isDisallowedForBudget();
    }

    /**
     * Locate the ancestor of a category at the given level (e.g. an L1 category given an L2 category)
     */
    public CategoryDto getParentForLevel(long categoryId, int level) {
        CategoryDto temp = getDto(categoryId);
        // Steps up until the depth is at or below the level. A category already at or above the
        // level is returned unchanged. A missing parent throws.
        if (temp.getDepth() > level) {
            do {
                temp = getDto(temp.getParentId());
            } while (temp.getDepth() > level);
        }
        return temp;
    }

    /**
     * Get the list of all categories (or compliant category using the CategoryFilter)
     */
    public List<CategoryDto> getAllCategoriesAsList(CategoryFilter filter) {
        // Elements are removed from the list returned by getAllDtos. A null filter returns every
        // category.
        List<CategoryDto> reply = getAllDtos();
        if (filter != null) {
            Iterator<CategoryDto> iter = reply.iterator();
            while (iter.hasNext()) {
                CategoryDto category = iter.next();
                if (!category.isCompliantWithFilter(filter)) {
                    iter.remove();
                }
            }
        }
        return reply;
    }

    // ===============
    // Static helpers
    // ===============
    
    /**
     * Get the list of personal categories that are excluded from trending
     */
    public static long[] getExcludedForTrending() {
    	return getExcludedForTrending(CategoryFamily.PERSONAL);
    }

    /**
    * Get the list of categories of the given family that are excluded from trending
    */
    public static long[] getExcludedForTrending(CategoryFamily fam) {
        final CategoryDao catDao = CategoryDao.getInstance();
    	// What are we interested in exactly?
    	CategoryFilter filter = new CategoryFilter();
    	filter.setDisallowExcludedCompletely(true);
    	filter.setObeyTrending(true);
        // The family is used by getExcludedCategoryIds to narrow the scan, not by the filter check
        // itself.
        filter.setAllowCategoryFamily(fam);
    	List<Long> excluded = catDao.getExcludedCategoryIds(filter);
    	// This is ugly, but proves to do the trick
    	long[] temp = new long[excluded.size()];
    	int i = 0;
    	for (Long entry : excluded) {
    		// Unboxing each Long into the primitive array. The order follows dtoList.
    		temp[i++] = entry;
    	}
    	return temp;
    }
    
    /**
     * The ids of all income categories as an array
     */
    public static long[] getIncomeCategories() {
        final CategoryDao catDao = CategoryDao.getInstance();
        // Get the list 
    	List<Long> excluded = catDao.getIncomeCategoryIds();
    	// This is ugly, but proves to do the trick
    	long[] temp = new long[excluded.size()];
    	// The ids come back in dtoList order. Despite its name, the local list holds the income
    	// ids, not excluded ones.
    	for (int i = 0; i < excluded.size(); i++) {
    		temp[i] = excluded.get(i);
    	}
    	return temp;
    }

}
