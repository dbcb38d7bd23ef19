/*
 * Groups institution search results into two lists of FiDetailDto plus a count.
 */
package com.lorlemex.data.dto;

import java.util.List;

public class FiSearchResults {
    List<FiDetailDto> commonList;

    List<FiDetailDto> fiList;

    /**
     * Set on its own rather than computed from either list, so it can differ from their sizes.
     * toString reports only this number.
     */
    int count;

    public List<FiDetailDto> getCommonList() {
        return commonList;
    }

    public void setCommonList(List<FiDetailDto> commonList) {
        this.commonList = commonList;
    }

    public List<FiDetailDto> getFiList() {
        return fiList;
    }

    public void setFiList(List<FiDetailDto> fiList) {
        this.fiList = fiList;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    @Override
    public String toString() {
        return "FiSearchResults [count=" + this.count + "]";
    }
}
