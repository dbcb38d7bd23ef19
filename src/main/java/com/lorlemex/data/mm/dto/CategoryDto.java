/*
 * Holds one category record: its name, parent link, family, type, a set of packed option bits and
 * a cached tree depth. The boolean setters compare against the current value, using the inherited
 * equals helper or ==, store only on a difference and return true then, so callers can tell
 * whether the record changed. The named option accessors read and write single bits of bitFlags
 * through hasMask and setMask. isCompliantWithFilter combines the family and option accessors to
 * decide whether the category passes a CategoryFilter, and compareTo and the name comparator give
 * two orderings.
 */
package com.lorlemex.data.mm.dto;

import android.text.TextUtils;

import com.lorlemex.data.mm.AbstractDto;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.CategoryFilter;
import com.lorlemex.data.mm.dao.CategoryNode;

import java.util.Comparator;
import java.util.List;

public class CategoryDto extends AbstractDto implements Comparable<CategoryDto> {

    /**
     * Single-bit masks, each a distinct power of two, so several can be OR-ed into bitFlags; e.g.
     * a transfer category also excluded from trends has bitFlags 128 | 1 = 129.
     */
    public static final int EXCLUDE_FROM_TRENDS_MASK = 1;
    public static final int DEFAULT_MASK = 2;
    public static final int DISALLOW_TRANSACTION_MASK = 4;
    public static final int DISALLOW_BUDGETCREATION_MASK = 8;
    public static final int EXCLUDE_COMPLETELY_MASK = 16;
    public static final int EXCLUDE_FROM_EVERYTHINGELSE_BUDGET_MASK = 32;
    public static final int INVESTMENT_MASK = 64;
    public static final int TRANSFER_MASK = 128;
    /**
     * Stateless comparator shared by every caller of getNameComparator.
     */
    static CategoryNameComparator nameComparator = new CategoryNameComparator();

    private long id;
    private String categoryName;
    private Long parentId;
    private boolean softDeleted;
    private String googlePlacesCategory;
    private Long mintRefId;
    private CategoryFamily family;
    private int bitFlags;
    private CategoryType type;
    private boolean deleted;
    /**
     * isLeaf reads this node's children and reports false while this is null.
     */
    private CategoryNode categoryNode;
    /**
     * 0 means not yet known; getDepth fills it from CategoryDao on first use for categories that
     * have a parent.
     */
    private int depth;

    /**
     * A new category starts as a personal expense category with no bits set and depth 0.
     */
    public CategoryDto() {
        family = CategoryFamily.PERSONAL;
        type = CategoryType.EXPENSE;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Returns true only when the name actually changed, so setting the same name again is a no-op
     * that callers can skip saving.
     */
    public boolean setCategoryName(String categoryName) {
        if (equals(this.categoryName, categoryName)) {
            return false;
        }
        else {
            this.categoryName = categoryName;
            return true;
        }
    }

    public boolean isSoftDeleted() {
        return softDeleted;
    }

    public boolean setSoftDeleted(boolean softDeleted) {
        if (this.softDeleted == softDeleted) {
            return false;
        }
        else {
            this.softDeleted = softDeleted;
            return true;
        }
    }

    public Long getParentId() {
        return parentId;
    }

    public boolean setParentId(Long parentId) {
        if (equals(this.parentId, parentId)) {
            return false;
        }
        else {
            this.parentId = parentId;
            return true;
        }
    }

    /**
     * A parentId of null and a parentId of 0 both mean no parent.
     */
    public boolean isParent() {
        return (parentId == null || parentId == 0);
    }

    public boolean isL1() {
        // Like isParent, a null parentId counts as top-level.
        return getParentId() == null || getParentId() == 0;
    }

    public CategoryFamily getCategoryFamily() {
        return family;
    }

    public boolean setCategoryFamily(CategoryFamily family) {
        if (equals(this.family, family)) {
            return false;
        }
        else {
            this.family = family;
            return true;
        }
    }

    public boolean isBusinessCategory() {
        return CategoryFamily.BUSINESS.equals(family);
    }

    public boolean isPersonalCategory() {
        return CategoryFamily.PERSONAL.equals(family);
    }

    public int getBitFlags() {
        return bitFlags;
    }

    public boolean setBitFlags(int bitFlags) {
        if (this.bitFlags == bitFlags) {
            return false;
        }
        else {
            this.bitFlags =  bitFlags;
            return true;
        }
    }

    /**
     * True only when every bit of mask is set; e.g. bitFlags 5 with mask 4 gives 4 == 4, true,
     * while mask 6 gives 4 != 6, false.
     */
    public boolean hasMask(int mask) {
        return mask == (bitFlags & mask);
    }

    /**
     * Leaves bitFlags untouched and returns false when the bits already have the requested state;
     * otherwise ORs them in or clears them with AND-NOT, e.g. clearing 4 from 13 leaves 9.
     */
    public boolean setMask(int mask, boolean isSet) {
        if (hasMask(mask) == isSet) {
            return false;
        }
        else {
            if (isSet) {
                bitFlags |= mask;
            }
            else {
                bitFlags &= ~mask;
            }
            return true;
        }
    }

    public boolean isExcludedFromEverythingElseBudget() {
        return hasMask(EXCLUDE_FROM_EVERYTHINGELSE_BUDGET_MASK);
    }

    public boolean setExcludedFromEverythingElseBudget(boolean excluded) {
        return setMask(EXCLUDE_FROM_EVERYTHINGELSE_BUDGET_MASK, excluded);
    }

    public boolean isExcludedFromTrends() {
        return hasMask(EXCLUDE_FROM_TRENDS_MASK);
    }

    public boolean setExcludedFromTrends(boolean excluded) {
        return setMask(EXCLUDE_FROM_TRENDS_MASK, excluded);
    }

    public boolean isExcludedCompletely() {
        return hasMask(EXCLUDE_COMPLETELY_MASK);
    }

    public boolean setExcludedCompletely(boolean excluded) {
        return setMask(EXCLUDE_COMPLETELY_MASK, excluded);
    }

    public boolean isDisallowedForTransaction() {
        return hasMask(DISALLOW_TRANSACTION_MASK);
    }

    public boolean setDisallowedForTransaction(boolean disallow) {
        return setMask(DISALLOW_TRANSACTION_MASK, disallow);
    }

    public boolean isInvestment() {
        return hasMask(INVESTMENT_MASK);
    }

    public boolean setInvestment(boolean investment) {
        return setMask(INVESTMENT_MASK, investment);
    }

    public boolean isTransfer() {
        return hasMask(TRANSFER_MASK);
    }

    public boolean setTransfer(boolean transfer) {
        return setMask(TRANSFER_MASK, transfer);
    }

    public boolean isDisallowedForBudget() {
        return hasMask(DISALLOW_BUDGETCREATION_MASK);
    }

    public boolean setDisallowedForBudget(boolean disallow) {
        return setMask(DISALLOW_BUDGETCREATION_MASK, disallow);
    }

    public boolean isDefault() {
        return hasMask(DEFAULT_MASK);
    }

    public boolean setDefault(boolean theDefault) {
        return setMask(DEFAULT_MASK, theDefault);
    }

    public CategoryType getType() {
        return type;
    }

    public boolean setType(CategoryType type) {
        if (equals(this.type, type)) {
            return false;
        }
        else {
            this.type = type;
            return true;
        }
    }

    /**
     * Maps the stored integer through getTypeByInt, so any negative value gives NONE and any value
     * above 1 gives OTHER.
     */
    public boolean setType(int type) {
        return setType(CategoryType.getTypeByInt(type));
    }

    public boolean isIncome() {
        return type.equals(CategoryType.INCOME);
    }

    public boolean isExpense() {
        return type.equals(CategoryType.EXPENSE);
    }

    public boolean isOther() {
        return type.equals(CategoryType.OTHER);
    }

    public String getGooglePlacesCategory() {
        return googlePlacesCategory;
    }

    public boolean setGooglePlacesCategory(String googlePlacesCategory) {
        if (equals(this.googlePlacesCategory, googlePlacesCategory)) {
            return false;
        }
        else {
            this.googlePlacesCategory = googlePlacesCategory;
            return true;
        }
    }

    /**
     * Two nulls match, a null and a non-null never match, and otherwise String.equals decides.
     */
    private boolean areGooglePlacesEqual(CategoryDto other) {
        return ((getGooglePlacesCategory() == null && other.getGooglePlacesCategory() == null) ||
                (getGooglePlacesCategory() != null && other.getGooglePlacesCategory() != null &&
                        getGooglePlacesCategory().equals(other.getGooglePlacesCategory())));
    }

    public Long getMintRefId() {
        return mintRefId;
    }

    public boolean setMintRefId(Long mintRefId) {
        if (equals(this.mintRefId, mintRefId)) {
            return false;
        }
        else {
            this.mintRefId = mintRefId;
            return true;
        }
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean setDeleted(boolean deleted) {
        if (this.deleted == deleted) {
            return false;
        }
        else {
            this.deleted = deleted;
            return true;
        }
    }

    public CategoryNode getCategoryNode() {
        return categoryNode;
    }

    public boolean setCategoryNode(CategoryNode categoryNode) {
        if (equals(this.categoryNode, categoryNode)) {
            return false;
        }
        else {
            this.categoryNode = categoryNode;
            return true;
        }
    }

    /**
     * A category with a node whose child list is null or empty is a leaf; without a node the
     * result is false.
     */
    public boolean isLeaf() {
        if (categoryNode != null) {
            List<CategoryNode> children = categoryNode.getChildren();
            return children == null || children.size() == 0;
        }
        return false;
    }

    /**
     * Categories without a parent return 1 with no lookup. Others ask CategoryDao once and keep
     * the answer in depth; a lookup that returns 0 is not kept, so the next call asks again.
     */
    public int getDepth() {
        if (isL1()) {
            return 1;
        }
        else {
            // Lazily looked up and cached
            if (depth == 0) {
                depth = CategoryDao.getInstance().getDepth(id);
            }
            return depth;
        }
    }

    /**
     * Returns the field as it stands, with no lookup, so it stays 0 until setDepth or a getDepth
     * lookup fills it; getDepth returning 1 for a parentless category does not set it.
     */
    public int getReportedDepth() {
        return depth;
    }

    public boolean setDepth(int depth) {
        if (this.depth == depth) {
            return false;
        }
        else {
            this.depth = depth;
            return true;
        }
    }

    /**
     * A null mintRefId is replaced by -1 on both sides so two null ids compare equal.
     * categoryNode, depth and deleted take no part in equality.
     */
    @Override
    public boolean equals(Object obj) {
        boolean response = false;
        if (obj instanceof CategoryDto) {
            CategoryDto dto = (CategoryDto) obj;
            long mRefId1 = -1L, mRefId2 = -1L;
            if (getMintRefId() != null) {
                mRefId1 = getMintRefId();
            }
            if (dto.getMintRefId() != null) {
                mRefId2 = dto.getMintRefId();
            }
            // Parent ids are compared null-safely, so a null parent only matches another null
            // parent.
            response = getId() == dto.getId() &&
                       TextUtils.equals(getCategoryName(), dto.getCategoryName()) &&
                       equals(getParentId(), dto.getParentId()) &&
                       mRefId1 == mRefId2 &&
                       isSoftDeleted() == dto.isSoftDeleted() &&
                       areGooglePlacesEqual(dto) &&
                       getType().equals(dto.getType()) &&
                       getBitFlags() == dto.getBitFlags() &&
                       getCategoryFamily().equals(dto.getCategoryFamily());
        }
        return response;
    }

    /**
     * An id of 0 sorts first: this object with id 0 returns -1 before names are looked at.
     * Otherwise names are compared case-sensitively, unlike CategoryNameComparator.
     */
    @Override
    public int compareTo(CategoryDto another) {
        if (id == 0) {
            return -1;
        }
        else if (another.getId() == 0) {
            return 1;
        }
        else {
            return categoryName.compareTo(another.categoryName);
        }
    }

    /**
     * A null filter accepts everything. The family checks run first, and the option checks run
     * only when the filter is non-empty; the first matching rule rejects. E.g. a cash-safe filter
     * drops a category with bitFlags 128 (transfer). isAllowedForNewTransaction and
     * isDisallowHidden both reject on the same DISALLOW_TRANSACTION_MASK bit.
     */
    public boolean isCompliantWithFilter(CategoryFilter filter) {
        boolean response = true;
        if (filter != null) {
            if (filter.disallowBusinessCategories() && isBusinessCategory()) {
                response = false;
            }
            else if (filter.disallowPersonalCategories() && isPersonalCategory()) {
                response = false;
            }
            else if (!filter.isEmpty()) {
                if (filter.isObeyTrending() && isExcludedFromTrends()) {
                    response = false;
                }
                else if (filter.isCashSafe() && (isTransfer() || isExcludedCompletely())) {
                    response = false;
                }
                else if (filter.isDisallowExcludedCompletely() && isExcludedCompletely()) {
                    response = false;
                }
                else if (filter.isRequestedForInvestment() && !isInvestment()) {
                    response = false;
                }
                else if (filter.isAllowedForNewTransaction() && isDisallowedForTransaction()) {
                    response = false;
                }
                else if (filter.isDisallowHidden() && isDisallowedForTransaction()) {
                    response = false;
                }
            }
        }
        return response;
    }

    @Override
    public String toString() {
        return categoryName + " ID:" + id + " ParentID:" + getParentId() + " Flags:" + bitFlags;
    }

    /**
     * Case-insensitive name order, so "apple" comes before "Banana", whereas compareTo's
     * case-sensitive order puts "Banana" first.
     */
    static class CategoryNameComparator implements Comparator<CategoryDto> {
        @Override
        public int compare(CategoryDto lhs, CategoryDto rhs) {
            return lhs.getCategoryName().compareToIgnoreCase(rhs.getCategoryName());
        }
    }

    public static CategoryNameComparator getNameComparator() {
        return nameComparator;
    }

    public enum CategoryType {
        NONE(-1), EXPENSE(0), INCOME(1), OTHER(2);
        int intValue;

        CategoryType (int intValue) {
            this.intValue = intValue;
        }
        public int intValue() {
            return intValue;
        }
        /**
         * Any negative value gives NONE, 0 gives EXPENSE, 1 gives INCOME and every other positive
         * value gives OTHER, so 2 and 99 both give OTHER.
         */
        static CategoryType getTypeByInt(int type) {
            if (type < 0) {
                return CategoryType.NONE;
            }
            else if (type == 0) {
                return CategoryType.EXPENSE;
            }
            else if (type == 1) {
                return CategoryType.INCOME;
            }
            else {
                return CategoryType.OTHER;
            }
        }
    }

    public enum CategoryFamily {
        PERSONAL(0),
        BUSINESS(1);
        int intValue;

        CategoryFamily(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Linear search over the constants; any value other than 0 or 1 returns null, so callers
         * must handle null.
         */
        public static CategoryFamily valueOf(int value) {
            for (CategoryFamily e : CategoryFamily.values()) {
                if (e.intValue == value) {
                    return e;
                }
            }
            return null;
        }

        public int intValue() {
            return intValue;
        }
    }

}
