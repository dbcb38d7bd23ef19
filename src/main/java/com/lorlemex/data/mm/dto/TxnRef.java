/*
 * Stands in for a TxnDto in lists: it holds the dto only through a soft reference, which the
 * garbage collector may clear, and caches its posted date and pending state so those stay
 * available afterwards. The pending bit lives in the inherited state word. setDto and
 * notifyDtoChanged refresh the cache from the dto, and compareTo uses full dto ordering when both
 * dtos are still reachable, falling back to the cached dates otherwise.
 */
package com.lorlemex.data.mm.dto;

import android.util.Log;

import com.lorlemex.data.mm.AbstractDtoRef;

import java.lang.ref.SoftReference;
import java.util.Date;

/**
 * Transaction data reference.  This soft-references a TxnDto, and contains the datePosted member.
 *
 */
public class TxnRef extends AbstractDtoRef<TxnDto> implements Comparable<TxnRef> {

    protected static final int STATE_PENDING = 0x0100;
    protected SoftReference<TxnDto> ref;
    private Date datePosted;

    public TxnRef(long id, TxnDto dto) {
        super(id);
        setDto(dto);
    }

    /**
     * Builds a ref with no dto; when pending, state is assigned rather than ORed, so any other
     * state bits are cleared.
     */
    public TxnRef(long id, Date datePosted, boolean pending) {
        super(id);
        this.datePosted = datePosted;
        if (pending) {
            state = STATE_PENDING;
        }
    }

    @Override
    public void setDto(TxnDto dto) {
        // A null dto leaves the reference and cached values untouched. Otherwise the pending bit
        // follows the dto.
        if (dto != null) {
            ref = new SoftReference<TxnDto>(dto);
            datePosted = dto.getDatePosted();
            if (dto.isPending()) {
                state |= STATE_PENDING;
            } else {
                state &= ~STATE_PENDING;
            }
        }
    }

    @Override
    public TxnDto getDtoOrNull() {
        TxnDto dto;
        if (ref == null) {
            dto = null;
        } else {
            dto = ref.get();
            // Once the referent is collected the reference is dropped, so later calls return null
            // without touching it.
            if (dto == null) {
                ref = null;
            }
        }
        return dto;
    }

    public Date getDatePosted() {
        return datePosted;
    }

    public boolean isPending() {
        return STATE_PENDING == (state & STATE_PENDING);
    }

    @Override
    public void notifyDtoChanged() {
        // Expects the dto to still be reachable; the date and pending bit are refreshed before the
        // superclass is notified.
        TxnDto dto = getDtoOrNull();
        datePosted = dto.getDatePosted();
        if (datePosted == null) {
            Log.d("com.lorlemex.data", dto.getDescription() + " has no date");
        }
        if (dto.isPending()) {
            state |= STATE_PENDING;
        } else {
            state &= ~STATE_PENDING;
        }
        super.notifyDtoChanged();
    }

    @Override
    public int compareTo(TxnRef another) {
        TxnDto dto1 = getDtoOrNull();
        TxnDto dto2 = another.getDtoOrNull();
        // Fallback: a missing date sorts after a dated ref (this null against a date gives 1), and
        // two dates sort newest first, matching the dto order's first key.
        return dto1 != null && dto2 != null ? dto1.compareTo(dto2) :
            (datePosted == null ? (another.datePosted == null ? 0 : 1) : another.datePosted == null ? -1 : -datePosted.compareTo(another.datePosted));
    }

}
