/*
 * Tracks one data object's id with a bit set of new, deleted and modified flags, a pending locked
 * object and weakly held listeners. A ref starts as new. lockDto marks it modified and keeps the
 * object until unlockDto clears both modified and new, which happens after the object is saved.
 * Deleted is a separate flag that only setDeleted and clearDeleted change, so unlocking leaves it
 * as it was. Subclasses decide how the current object is held through setDto and getDtoOrNull, and
 * may add state bits from STATE_FIRST_SUBCLASS_BIT upward.
 */
package com.lorlemex.data.mm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDtoRef<DtoType extends AbstractDto> {

    public interface DtoListener<DtoType extends AbstractDto> {
        void onDtoChanged(AbstractDtoRef<DtoType> ref);
        void onDtoDeleted(AbstractDtoRef<DtoType> ref);
    }

    /**
     * The base flags use the low bits 0x0001 to 0x0004, which leaves subclass flags starting at
     * 0x100 clear of them.
     */
    protected static final int STATE_FIRST_SUBCLASS_BIT = 0x100;

    private static final int STATE_NEW     = 0x0001;
    private static final int STATE_DELETED = 0x0002;
    private static final int STATE_MODIFIED = 0x0004;

    private static final int NOTIFY_CHANGED = 0;
    private static final int NOTIFY_DELETED = 1;

    protected long id;
    protected int state;

    // A DTO should normally be locked if its modification has not been
    // saved to the database.  Do not write to a DTO without locking it.
    protected DtoType lockedDto;
    protected List<WeakReference<DtoListener<DtoType>>> listeners;


    public AbstractDtoRef(long id)
    {
        this.id = id;
        state = STATE_NEW;
    }

    public long getId() {
        return id;
    }

    public void lockDto(DtoType dto) {
        if (dto == null) {
            throw new IllegalArgumentException(
                "Attempt to lock null DTO");
        }
        lockedDto = dto;
        state |= STATE_MODIFIED;

        // If there is no DTO yet, set this to the locked dto.
        if (getDtoOrNull() == null) {
            setDto(dto);
        }
    }

    public void unlockDto() {
        lockedDto = null;
        // Clears modified and new together, so isLocked turns false while the deleted bit is kept.
        state &= ~(STATE_MODIFIED | STATE_NEW);
    }

    public boolean isLocked() {
        return STATE_MODIFIED == (state & STATE_MODIFIED);
    }

    public DtoType getLockedDto() {
        return lockedDto;
    }

    public void setDeleted() {
        state |= STATE_DELETED;
    }

    public void clearDeleted() {
        state &= ~STATE_DELETED;
    }

    public boolean isDeleted() {
        return (state & STATE_DELETED) != 0;
    }

    public void clearNew() {
        state &= ~STATE_NEW;
    }

    public boolean isNew() {
        return (state & STATE_NEW) != 0;
    }

    public void addListener(DtoListener<DtoType> changeListener) {
        if (listeners == null) {
            listeners = new ArrayList<
                    WeakReference<DtoListener<DtoType>>>();
        }
        // Listeners are held weakly, so a listener with no other references can be collected
        // without removing itself.
        WeakReference<DtoListener<DtoType>> ref =
            new WeakReference<DtoListener<DtoType>>(
            changeListener);
        listeners.add(ref);
    }

    public void notifyDtoChanged() {
        notifyListeners(NOTIFY_CHANGED);
    }

    protected void notifyDtoDeleted() {
        notifyListeners(NOTIFY_DELETED);
    }

    protected void notifyListeners(int code) {
        if (listeners != null && listeners.size() > 0) {
            for (Iterator<WeakReference<DtoListener<DtoType>>>
                         iter = listeners.iterator();
                 iter.hasNext(); ) {
                WeakReference<DtoListener<DtoType>> ref = iter.next();
                DtoListener<DtoType> listener = ref.get();
                // Cleared references are pruned through the iterator during this same pass.
                if (listener == null) {
                    iter.remove();
                }
                else {
                    switch (code) {
                    case NOTIFY_CHANGED:
                        listener.onDtoChanged(this);
                        break;
                    case NOTIFY_DELETED:
                        listener.onDtoDeleted(this);
                        break;
                    }
                }
            }
        }
    }

    public abstract void setDto(DtoType dto);
    public abstract DtoType getDtoOrNull();
}
