/*
 * Holds one friend's profile fields: user name, first and last name, display name, about text and
 * picture address. Each setter stores its value only when it differs under the inherited
 * two-argument equals and returns whether it did, while setId always overwrites. compareTo orders
 * friends by first name alone.
 */
package com.lorlemex.data.mm.dto;

import com.lorlemex.data.mm.AbstractDto;

public class VenmoFriendDto extends AbstractDto implements Comparable<VenmoFriendDto> {

    /**
     * Fields are protected, so a subclass can write them directly and skip the change reporting
     * the setters give.
     */
    protected long id;
    protected String userName;
    protected String firstName;
    protected String lastName;
    protected String displayName;
    protected String about;
    protected String profilePicUrl;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns true only when the stored name was replaced; setting the same value returns false,
     * and the setters below follow the same pattern.
     */
    public boolean setUserName(String userName) {
        boolean changed;
        if (equals(this.userName, userName)) {
            changed = false;
        } else {
            this.userName = userName;
            changed = true;
        }
        return changed;
    }

    public String getFirstName() {
        return firstName;
    }

    public boolean setFirstName(String firstName) {
        boolean changed;
        if (equals(this.firstName, firstName)) {
            changed = false;
        } else {
            this.firstName = firstName;
            changed = true;
        }
        return changed;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean setLastName(String lastName) {
        boolean changed;
        if (equals(this.lastName, lastName)) {
            changed = false;
        } else {
            this.lastName = lastName;
            changed = true;
        }
        return changed;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean setDisplayName(String displayName) {
        boolean changed;
        if (equals(this.displayName, displayName)) {
            changed = false;
        } else {
            this.displayName = displayName;
            changed = true;
        }
        return changed;
    }
    public String getAbout() {
        return about;
    }

    public boolean setAbout(String about) {
        boolean changed;
        if (equals(this.about, about)) {
            changed = false;
        } else {
            this.about = about;
            changed = true;
        }
        return changed;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public boolean setProfilePicUrl(String profilePicUrl) {
        boolean changed;
        if (equals(this.profilePicUrl, profilePicUrl)) {
            changed = false;
        } else {
            this.profilePicUrl = profilePicUrl;
            changed = true;
        }
        return changed;
    }

    @Override
    public int compareTo(VenmoFriendDto another) {
        // Ascending by first name ignoring case, e.g. "bob" before "Carl"; "anna" and "Anna" give
        // 0 even if every other field differs. This object's first name must be set, and
        // compareToIgnoreCase throws NullPointerException when the other's first name is null.
        return firstName.compareToIgnoreCase(another.getFirstName());
    }

}
