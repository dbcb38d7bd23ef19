/*
 * Holds a tag's id, name and hidden flag, with setters for name and flag that return true only
 * when they store a changed value. Equality and hashing use all three fields, while ordering uses
 * the name alone.
 */
package com.lorlemex.data.mm.dto;

import com.lorlemex.data.mm.AbstractDto;

/**
 * Simple tag descriptor.
 */
public class TagDto extends AbstractDto implements Comparable<TagDto> {
    private long id;
    private String name;
    private boolean isHidden = false;
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public boolean setName(String name) {
        if (equals(this.name, name)) {
            return false;
        } else {
            this.name = name;
            return true;
        }
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean setHidden(boolean isHidden) {
        if (this.isHidden == isHidden) {
            return false;
        } else {
            this.isHidden = isHidden;
            return true;
        }
    }

    /**
     * hashCode is overridden to match, so two equal tags hash alike in hash-based
     * collections.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof TagDto) {
            TagDto other = (TagDto) o;
            // All three fields (id, name and hidden flag) must match for two tags to be equal.
            if (id==other.id && name.equals(other.getName()) && isHidden==other.isHidden()) {
                equal = true;
            }
        }
        return equal;
    }
    
    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int, then mixes in name and flag with 31; for example, id 5,
        // a null name and hidden gives 31*(31*5+0)+1 = 4806.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (isHidden ? 1 : 0);
        return result;
    }

    /**
     * sort by name
     */
    public int compareTo(TagDto other) {
        // Only name is compared, so tags with the same name but a different id or hidden flag
        // compare as 0 even though equals returns false.
        return name.compareTo(other.name);
    }
    
    @Override
    public String toString(){
    	return "TagDto[id:"+id+" name:"+name+" isHidden:"+isHidden+"]";
    }
}
