package com.lorlemex.core.account;

import com.lorlemex.data.mm.dto.FiLoginDto;

import java.util.Comparator;

/**
 * Compare two FiLoginDto objects.  If they're both good or both bad,
 * frozen ones sort last, otherwise the alphabetical comparison is returned.
 * If only one has issues, that one sorts first.
 */
class FiComparator implements Comparator<FiLoginDto> {
    @Override
    public int compare(FiLoginDto lhs, FiLoginDto rhs) {
        // Every branch below overwrites this initial value.
        int result = -1;

        // if only one has an issue, the one with the issue sorts first
        if (lhs.hasIssues() && !rhs.hasIssues()) {
            result = -1;
        }
        else if (!lhs.hasIssues() && rhs.hasIssues()) {
            result = 1;
        }
        else {
            // one is frozen but not the other
            if (lhs.isFrozen() != rhs.isFrozen()) {
                // When both have or both lack issues, a frozen entry sorts after an unfrozen one.
                result = lhs.isFrozen() ? 1 : -1;
            }

            // both is good (no issue) or both have issues
            // just sort it alphabetically
            else {
                result = lhs.getFiName().compareToIgnoreCase(rhs.getFiName());
            }
        }

        return result;
        
    }
}
