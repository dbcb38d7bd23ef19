/*
 * Base for id-keyed data objects, caching an action key from class and id that is rebuilt when the
 * id changes.
 */
package com.lorlemex.data.mm;

import com.lorlemex.data.util.AsyncAction;

public abstract class AbstractDto {
    protected AsyncAction.Key actionKey;
    public abstract long getId();
    public abstract void setId(long id);


    public AsyncAction.Key getActionKey() {
        if (actionKey != null && actionKey.getId() != getId())
            actionKey = null;
        if (actionKey == null) {
            actionKey = new AsyncAction.Key(getClass(), getId());
        }
        return actionKey;
    }

    /**
     * Null-safe: two nulls match, one null does not, else equals decides.
     */
    protected static boolean equals(Object thisObj, Object otherObj) {
        return (thisObj == null ? otherObj == null : otherObj != null &&
                   thisObj.equals(otherObj));
    }

}
