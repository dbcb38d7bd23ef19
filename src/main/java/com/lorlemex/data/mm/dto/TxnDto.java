/*
 * Holds one transaction's fields and tracks edits: the setters other than setId and setTxnType
 * store a value only when it differs from the stored one and return true only in that case, so a
 * caller can learn whether anything changed. The id packs two things: the transaction type
 * (bank/card, investment or loan) in its top two bits and the server id in the remaining 62.
 * Boolean states and the manual entry kind share one int of bit flags, read and written through a
 * few private helpers. compareTo gives a newest-first order with ties broken by split parent,
 * amount and description. Two display checks combine the flags with an app feature switch.
 */
package com.lorlemex.data.mm.dto;

import com.lorlemex.data.mm.AbstractDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Data class represents a Transaction
 *
 */
public class TxnDto extends AbstractDto implements Comparable<TxnDto> {

    /**
     * Types stored in the top two bits of the id by buildId; two bits allow 0 to 3, and 3 has no
     * constant here, so getTxnTypeString gives "" for it while isBankCc treats it as bank.
     */
    public static final int TXN_TYPE_BANK = 0;
    public static final int TXN_TYPE_INVEST = 1;
    public static final int TXN_TYPE_LOAN = 2;

    /**
     * Manual entry kinds as callers see them; inside flags each is stored two bits further left
     * (CASH 1 -> 0x0004, CHECK 2 -> 0x0008, CREDIT 3 -> 0x000C), translated by the switches in
     * getManualTxnType and setManualTxnType.
     */
    public static final int MANUAL_TXN_TYPE_NONE = 0;
    public static final int MANUAL_TXN_TYPE_CASH = 1;
    public static final int MANUAL_TXN_TYPE_CHECK = 2;
    public static final int MANUAL_TXN_TYPE_CREDIT = 3;

    /**
     * Single-bit flags read and written through hasFlag and setFlag; they all sit above bits 2 and
     * 3, which hold the manual entry kind, so they never overlap it.
     */
    private static final int FLAG_PENDING = 0x0010;
    private static final int FLAG_DUPLICATE = 0x0020;
    private static final int FLAG_CATEGORY = 0x0040;
    private static final int FLAG_MERCHANT = 0x0080;
    private static final int FLAG_SOFT_DELETED = 0x0100;
    private static final int FLAG_SPLIT_PARENT = 0x0200;
    private static final int FLAG_PERCENT = 0x0400;
    private static final int FLAG_ATTACHMENT = 0x0800;
    private static final int FLAG_MT_SPLIT = 0x1000;

    // manual transaction types are encoded into 'flags' as a bit-mask value
    // defined by all flags starting with 'FLAG_MANUAL_TXN_TYPE';
    // the value will match one of the following MANUAL_TXN_TYPE_*
    // constants or MANUAL_TXN_TYPE_NONE to indicate non-manual
    private static final int FLAG_MANUAL_TXN_TYPE_NONE = 0x0000;
    private static final int FLAG_MANUAL_TXN_TYPE_CASH = 0x0004;
    private static final int FLAG_MANUAL_TXN_TYPE_CHECK = 0x0008;
    private static final int FLAG_MANUAL_TXN_TYPE_CREDIT = 0x000C;
    /**
     * The mask equals the CREDIT value because CREDIT uses both bits, which is why manual kinds
     * are tested with getFlagBits and isFlagSet: hasFlag(0x0004) would also be true for CREDIT,
     * since 0x000C & 0x0004 == 0x0004.
     */
    private static final int FLAG_MANUAL_TXN_TYPE_MASK = 0x000C;

    private CategoryDto.CategoryFamily categoryFam;

    /**
     * Raw packed value; setId overwrites the type bits too, so setTxnType must be called after
     * setId, not before, or the type is lost.
     */
    private long id;
    private long accountId;
    private long categoryId;
    private long inferredCategoryId;
    /**
     * Kept sorted by setTagIds; null means no tags.
     */
    private long[] tagIds;
    private long splitParentId;

    /**
     * Holds the FLAG_* bits plus the two-bit manual kind in bits 2 and 3.
     */
    private int flags;
    private int accuracy;
    private int mtCheckNumber;

    private Date datePosted;
    private Date originalDatePosted;
    private BigDecimal amount;
    /**
     * Starts at zero rather than null, and the two URIs below start as empty strings, so their
     * getters return non-null values until a caller sets null.
     */
    private BigDecimal percentage = new BigDecimal(0);
    private String description;
    private String origDescription;
    private String categoryName;
    private String userNote;
    private String yodDesc;
    private BigDecimal latitude;                  // latitude where txn occurred
    private BigDecimal longitude;                 // longitude where txn occurred
    private String thumbnailUri = "";
    private String attachmentUri = "";

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Keeps the low 62 bits of the current id and replaces the top two, e.g. id 5 with type 2
     * becomes 0x8000000000000005.
     */
    public void setTxnType(int txnType) {
        id = buildId(id, txnType);
    }

    // the txn type lives in the top two bits of the id, the server id in the rest
    public static long buildId(long id, long type) {
        // Shifting then masking keeps only the low two bits of type (5 would become 1), and
        // masking id drops any type it already carried, so rebuilding an id with a new type never
        // mixes old and new type bits.
        return (type << 62) & 0xC000000000000000L
            | id & 0x3FFFFFFFFFFFFFFFL;
    }

    public static long getServerId(long id) {
        return id & 0x3FFFFFFFFFFFFFFFL;
    }

    public static int getTxnType(long id) {
        // The unsigned shift is needed: a signed shift of 0x8000000000000005 would sign-extend and
        // yield -2 instead of 2 for a loan.
        return (int)((id & 0xC000000000000000L) >>> 62);
    }

    public long getServerId() {
        return getServerId(id);
    }

    public int getTxnType() {
        return getTxnType(id);
    }

    public boolean isBankCc() {
        switch (getTxnType()) {
            case TXN_TYPE_INVEST:
            case TXN_TYPE_LOAN:
                return false;
            default:
                // everything that isn't an investment or a loan is currently a bank/cc account
                return true;
        }
    }

    public String getTxnTypeString() {
        String type;
        switch (getTxnType()) {
            case TXN_TYPE_INVEST:
                type = "INVESTMENT";
                break;
            case TXN_TYPE_LOAN:
                type = "LOAN";
                break;
            case TXN_TYPE_BANK:
                type = "BANKCC";
                break;
            default:
                type = "";
                break;
        }
        return type;
    }

    /**
     * Accepts either a number or a type name; null or an empty string gives bank.
     */
    public static int parseTxnType(String txnTypeString) {
        int txnType;
        if (txnTypeString == null || txnTypeString.length() == 0) {
            txnType = TXN_TYPE_BANK;    // default
        } else if (Character.isDigit(txnTypeString.charAt(0))) {
            // Parses the whole string, so "1" is investment, "2" loan and any other number,
            // including "0" and "3", bank; text that starts with a digit but has other characters,
            // such as "1a", makes parseInt throw NumberFormatException.
            switch (Integer.parseInt(txnTypeString)) {
                case 1:
                    txnType = TXN_TYPE_INVEST;
                    break;
                case 2:
                    txnType = TXN_TYPE_LOAN;
                    break;
                default:
                    txnType = TXN_TYPE_BANK;
                    break;
            }
        } else {   // must be a string
            // Names match getTxnTypeString's output and are case-sensitive, so "loan" or a leading
            // minus sign such as "-1" falls through to bank.
            if ("false".equals(txnTypeString) || "INVESTMENT".equals(txnTypeString)) {
                txnType = TXN_TYPE_INVEST;
            } else if ("LOAN".equals(txnTypeString)) {
                txnType = TXN_TYPE_LOAN;
            } else {
                txnType = TXN_TYPE_BANK;    // default?
            }
        }
        return txnType;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * set all flags
     * @param flags bit-wise ORed FLAG values
     * @return true if the value is modified
     */
    public boolean setFlags(int flags) {
		boolean reply;
		if (this.flags == flags) {
			reply = false;
		} else {
	        this.flags = flags;
			reply = true;
		}
		return reply;
    }

    /**
     * True only when every bit of flag is set, so for a two-bit value it demands both bits.
     */
    private boolean hasFlag(int flag) {
        return flag == (flags & flag);
    }

    /**
     * Clears the bit and then ORs it back when wanted, e.g. flags 0x0030 with setFlag(0x0010,
     * false) becomes 0x0020 and returns true; asking for the current state changes nothing and
     * returns false.
     */
    private boolean setFlag(int flag, boolean newState) {
        boolean changed = false;
        if (hasFlag(flag) != newState) {
        	flags = (flags & ~flag) | (!newState ? 0 : flag);
        	changed = true;
        }
        return changed;
    }

    private int getFlagBits(int mask) {
        return flags & mask;
    }

    /**
     * Compares the masked bits with an exact value, which tells CASH (0x0004) apart from CREDIT
     * (0x000C) where hasFlag cannot.
     */
    private boolean isFlagSet(int mask, int value) {
        return value == getFlagBits(mask);
    }

    /**
     * value & mask keeps bits outside the mask intact, e.g. flags 0x0014 (pending plus cash) with
     * setFlagBits(0x000C, 0x0008) becomes 0x0018, pending still set.
     */
    private boolean setFlagBits(int mask, int value) {
        boolean changed;
        if (getFlagBits(mask) == value) {
            changed = false;
        } else {
            flags = (flags & ~mask) | (value & mask);
            changed = true;
        }
        return changed;
    }

    public boolean isPending() {
        return hasFlag(FLAG_PENDING);
    }

    public boolean setPending(boolean value) {
    	return setFlag(FLAG_PENDING, value);
    }

    public boolean isDuplicate() {
        return hasFlag(FLAG_DUPLICATE);
    }

    public boolean setDuplicate(boolean value) {
    	return setFlag(FLAG_DUPLICATE, value);
    }

    public boolean isCategory() {
        return hasFlag(FLAG_CATEGORY);
    }

    public boolean setCategory(boolean value) {
    	return setFlag(FLAG_CATEGORY, value);
    }

    public boolean isMerchant() {
        return hasFlag(FLAG_MERCHANT);
    }

    public boolean setMerchant(boolean value) {
    	return setFlag(FLAG_MERCHANT, value);
    }

    public boolean isSoftDeleted() {
        return hasFlag(FLAG_SOFT_DELETED);
    }

    public boolean setSoftDeleted(boolean value) {
    	return setFlag(FLAG_SOFT_DELETED, value);
    }

    public boolean isSplitParent() {
        return hasFlag(FLAG_SPLIT_PARENT);
    }

    public boolean setSplitParent(boolean value) {
    	return setFlag(FLAG_SPLIT_PARENT, value);
    }

    public boolean isPercent() {
        return hasFlag(FLAG_PERCENT);
    }

    public boolean setIsPercent(boolean value) {
    	return setFlag(FLAG_PERCENT, value);
    }

    public boolean hasAttachment() {
        return hasFlag(FLAG_ATTACHMENT);
    }

    public boolean setHasAttachment(boolean hasAttachment) {
        return setFlag(FLAG_ATTACHMENT, hasAttachment);
    }

    public boolean isMtSplit() {
        return hasFlag(FLAG_MT_SPLIT);
    }

    public boolean setMtSplit(boolean value) {
        return setFlag(FLAG_MT_SPLIT, value);
    }

    /**
     * True when either bit 2 or bit 3 is set, i.e. any of cash, check or credit.
     */
    public boolean isManual() {
        return !isFlagSet(FLAG_MANUAL_TXN_TYPE_MASK, FLAG_MANUAL_TXN_TYPE_NONE);
    }

    public int getManualTxnType() {
        int txnType;
        // The masked value can only be 0, 4, 8 or 12, so the default branch is reached only for 0,
        // meaning not manual.
        switch (getFlagBits(FLAG_MANUAL_TXN_TYPE_MASK)) {
            case FLAG_MANUAL_TXN_TYPE_CASH:
                txnType = MANUAL_TXN_TYPE_CASH;
                break;
            case FLAG_MANUAL_TXN_TYPE_CHECK:
                txnType = MANUAL_TXN_TYPE_CHECK;
                break;
            case FLAG_MANUAL_TXN_TYPE_CREDIT:
                txnType = MANUAL_TXN_TYPE_CREDIT;
                break;
            default:
                txnType = MANUAL_TXN_TYPE_NONE;
                break;
        }
        return txnType;
    }

    /**
     * A value outside the four constants, such as 7, matches no case: flags stay as they are and
     * false is returned.
     */
    public boolean setManualTxnType(int txnType) {
        boolean changed = false;
        switch (txnType) {
            case MANUAL_TXN_TYPE_NONE:
                changed = setFlagBits(FLAG_MANUAL_TXN_TYPE_MASK, FLAG_MANUAL_TXN_TYPE_NONE);
                break;
            case MANUAL_TXN_TYPE_CASH:
                changed = setFlagBits(FLAG_MANUAL_TXN_TYPE_MASK, FLAG_MANUAL_TXN_TYPE_CASH);
                break;
            case MANUAL_TXN_TYPE_CHECK:
                changed = setFlagBits(FLAG_MANUAL_TXN_TYPE_MASK, FLAG_MANUAL_TXN_TYPE_CHECK);
                break;
            case MANUAL_TXN_TYPE_CREDIT:
                changed = setFlagBits(FLAG_MANUAL_TXN_TYPE_MASK, FLAG_MANUAL_TXN_TYPE_CREDIT);
                break;
        }
        return changed;
    }

    public long getAccountId() {
        return accountId;
    }

    public boolean setAccountId(long accountId) {
		boolean reply;
		if (this.accountId == accountId) {
			reply = false;
		} else {
	        this.accountId = accountId;
			reply = true;
		}
		return reply;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Compared with the inherited two-argument equals; a repeat of the stored value leaves the
     * field untouched and returns false, the same as the other object-valued setters.
     */
    public boolean setDescription(String description) {
		boolean reply;
		if (equals(this.description, description)) {
			reply = false;
		} else {
	        this.description = description;
			reply = true;
		}
		return reply;
    }

    public String getOrigDescription() {
        return origDescription;
    }

    public boolean setOrigDescription(String origDescription) {
		boolean reply;
		if (equals(this.origDescription, origDescription)) {
			reply = false;
		} else {
	        this.origDescription = origDescription;
			reply = true;
		}
		return reply;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public boolean setAmount(BigDecimal amount) {
		boolean reply;
		if (equals(this.amount, amount)) {
			reply = false;
		} else {
	        this.amount = amount;
			reply = true;
		}
		return reply;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public boolean setPercentage(BigDecimal percentage) {
        boolean reply;
        if (equals(this.percentage, percentage)) {
            reply = false;
        } else {
            this.percentage = percentage;
            reply = true;
        }
        return reply;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public boolean setCategoryId(long categoryId) {
		boolean reply;
		if (this.categoryId == categoryId) {
			reply = false;
		} else {
	        this.categoryId = categoryId;
			reply = true;
		}
		return reply;
    }

    public long getInferredCategoryId() {
        return inferredCategoryId;
    }

    public boolean setInferredCategoryId(long inferredCategoryId) {
		boolean reply;
		if (this.inferredCategoryId == inferredCategoryId) {
			reply = false;
		} else {
			this.inferredCategoryId = inferredCategoryId;
			reply = true;
		}
		return reply;
	}

    public String getCategoryName() {
        return categoryName;
    }

    public boolean setCategoryName(String categoryName) {
		boolean reply;
		if (equals(this.categoryName, categoryName)) {
			reply = false;
		} else {
	        this.categoryName = categoryName;
			reply = true;
		}
		return reply;
    }

    public CategoryDto.CategoryFamily getCategoryFamily() {
        return categoryFam;
    }

    public boolean setCategoryFamily(CategoryDto.CategoryFamily categoryFamily) {
        boolean reply;
        if (equals(this.categoryFam, categoryFamily)) {
            reply = false;
        } else {
            this.categoryFam = categoryFamily;
            reply = true;
        }
        return reply;
    }

    /**
     * Enum constants are singletons, so the reference comparison is exact; an unset family gives
     * false.
     */
    public boolean isBusinessCategory() {
        return categoryFam == CategoryDto.CategoryFamily.BUSINESS;
    }

    public boolean setDatePosted(Date datePosted) {
		boolean reply;
		if (equals(this.datePosted, datePosted)) {
			reply = false;
		} else {
	        this.datePosted = datePosted;
			reply = true;
		}
		return reply;
    }

    public Date getDatePosted() {
        return datePosted;
    }

    public Date getOriginalDatePosted() {
        return originalDatePosted;
    }

    public boolean setOriginalDatePosted(Date originalDatePosted) {
		boolean reply;
		if (equals(this.originalDatePosted, originalDatePosted)) {
			reply = false;
		} else {
	        this.originalDatePosted = originalDatePosted;
			reply = true;
		}
		return reply;
    }

    public String getUserNote() {
        return userNote;
    }

    public boolean setUserNote(String userNote) {
		boolean reply;
		if (equals(this.userNote, userNote)) {
			reply = false;
		} else {
	        this.userNote = userNote;
			reply = true;
		}
		return reply;
    }

    public String getYodDesc() {
        return yodDesc;
    }

    public boolean setYodDesc(String yodDesc) {
		boolean changed;
		if (equals(this.yodDesc, yodDesc)) {
			changed = false;
		} else {
	        this.yodDesc = yodDesc;
			changed = true;
		}
		return changed;
    }

    public long[] getTagIds() {
        return tagIds;
    }

    // sets the tag ids of this Txn from a list of tags
    public boolean setTags(List<TagDto> tagList) {
        boolean changed;
        int count = (tagList == null) ? 0 : tagList.size();
        if (count == 0) {
            changed = setTagIds(null);
        } else {
            long[] tagIds = new long[count];
            for (int i = 0; i < count; ++i) {
                tagIds[i] = tagList.get(i).getId();
            }
            changed = setTagIds(tagIds);
        }
        return changed;
    }

    public boolean setTagIds(long[] tagIds) {
        // Sorts the caller's array in place and the same array is stored without a copy, so later
        // writes to it by the caller also change this object's tags.
        if (tagIds != null) {
            Arrays.sort(tagIds);
        }
		boolean reply;
		// Sorting first makes order irrelevant: passing {3, 1} when {1, 3} is stored returns
		// false. Two nulls count as equal, but null and an empty array do not.
		if (Arrays.equals(this.tagIds, tagIds)) {
			reply = false;
		} else {
	        this.tagIds = tagIds;
			reply = true;
		}
		return reply;
    }

    public int getMtCheckNumber() {
        return mtCheckNumber;
    }

    public boolean setMtCheckNumber(int mtCheckNumber) {
		boolean changed;
		if (this.mtCheckNumber == mtCheckNumber) {
			changed = false;
		} else {
	        this.mtCheckNumber = mtCheckNumber;
			changed = true;
		}
		return changed;
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public double getLatitudeDouble() {
        // Returns 0.0 when unset, the same as a real zero coordinate; hasLocation tells the two
        // apart, and getLongitudeDouble behaves the same way.
        return latitude == null ? 0.0 : latitude.doubleValue();
    }

    public boolean setLatitude(BigDecimal latitude) {
		boolean changed;
		if (equals(this.latitude, latitude)) {
			changed = false;
		} else {
	        this.latitude = latitude;
			changed = true;
		}
		return changed;
    }

    public boolean setLatitude(double latitude) {
        // new BigDecimal(double) keeps the double's exact binary value, so 0.1 is stored as a long
        // expansion slightly above 0.1 rather than as 0.1.
        return setLatitude(new BigDecimal(latitude));
    }

    public BigDecimal getLongitude() {
        return longitude;
    }

    public double getLongitudeDouble() {
        return longitude == null ? 0.0 : longitude.doubleValue();
    }

    public boolean setLongitude(BigDecimal longitude) {
		boolean changed;
		if (equals(this.longitude, longitude)) {
			changed = false;
		} else {
	        this.longitude = longitude;
			changed = true;
		}
		return changed;
    }

    public boolean setLongitude(double longitude) {
        return setLongitude(new BigDecimal(longitude));
    }

    public boolean hasLocation() {
        return latitude != null && longitude != null;
    }

    public boolean setAccuracy(int accuracy) {
		boolean changed;
		if (this.accuracy == accuracy) {
			changed = false;
		} else {
	        this.accuracy = accuracy;
			changed = true;
		}
		return changed;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public long getSplitParentId() {
        return splitParentId;
    }

    public boolean setSplitParentId(long splitParentId) {
		boolean changed;
		if (this.splitParentId == splitParentId) {
			changed = false;
		} else {
	        this.splitParentId = splitParentId;
			changed = true;
		}
		return changed;
    }

    public String getAttachmentUri() {
        return attachmentUri;
    }

    public boolean setAttachmentUri(String attachmentUri) {
        boolean changed;
        if (equals(this.attachmentUri, attachmentUri)) {
            changed = false;
        } else {
            this.attachmentUri = attachmentUri;
            changed = true;
        }
        return changed;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public boolean setThumbnailUri(String thumbnailUri) {
        boolean changed;
        if (equals(this.thumbnailUri, thumbnailUri)) {
            changed = false;
        } else {
            this.thumbnailUri = thumbnailUri;
            changed = true;
        }
        return changed;
    }

    @Override
    public int compareTo(TxnDto another) {
		// Order: later date first, then larger split parent id, then larger amount, then
		// description ignoring case.
		int reply;
		Date anotherDate = another.getDatePosted();
		// A missing date on either side counts as a tie so the later keys decide.
		if ((datePosted == null) || (anotherDate == null)) {
			reply = 0;
		} else {
			// Negated so the later date sorts first.
			reply = -datePosted.compareTo(anotherDate);
		}
		if (reply == 0) {
			// Other minus this puts the larger split parent id first, e.g. this 0 against another
			// 7 gives 7, so this sorts after.
			reply = (int) (another.getSplitParentId() - getSplitParentId());
			if (reply == 0) {
				// Negated so larger amounts come first, e.g. 50 before 20; both amounts must be
				// set whenever dates and split parents tie.
				reply = -amount.compareTo(another.amount);
				if (reply == 0) {
					// A missing description on either side ends as a tie (0).
					if ((description == null) || (another.getDescription() == null)) {
						reply = 0;
					} else {
						reply = description.compareToIgnoreCase(another.getDescription());
					}
				}
			}
		}

		return reply;
	}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints the raw packed id, so a loan with server id 5 shows as -9223372036854775803
        // rather than 5.
        sb.append("ID:").append(id);
        sb.append("_DESCR:").append(getDescription());
        sb.append(" Note:").append(getUserNote());
        sb.append(" Amount:").append(getAmount());
        sb.append(" Date:").append(getDatePosted());
        sb.append("Object: ").append(super.toString());
        return sb.toString();
    }

    public boolean getShouldDisplaySplit() {
        boolean display;
        // Manual entries depend on the app-wide SPLIT_MAN_TXN feature; other entries qualify only
        // when not pending.
        if (isManual()) {
            display = App.getDelegate().supports(Features.SPLIT_MAN_TXN);
        } else {
            display = !isPending();
        }
        return display;
    }

    public boolean getShouldDisplayDelete() {
        // Requires no split parent id (0) and the entry to be pending or manual.
        return getSplitParentId() == 0 && (isPending() || isManual());
    }

}
