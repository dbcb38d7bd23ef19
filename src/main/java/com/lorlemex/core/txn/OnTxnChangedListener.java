/*
 * Contract between the transaction detail dialogs and the owner of the transaction being edited.
 * getTransaction gives the starting values, and each setter receives one dialog's result, such as
 * setNotes from NotesDialog and setTags from TagDialog.
 */
package com.lorlemex.core.txn;

import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TagDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.util.SimpleMerchantInfo;

import java.util.Date;
import java.util.List;

/**
 * Receives the edits made in the transaction detail dialogs for the transaction it holds.
 */
public interface OnTxnChangedListener {
    TxnDto getTransaction();
    void setCategory(String categoryName, long categoryId, CategoryDto.CategoryFamily categoryFamily);
    void setMerchant(SimpleMerchantInfo merchantInfo);
    void setDatePosted(Date date);
    /**
     * TagDialog passes the full list of checked tags, so an empty list means every tag was
     * unchecked.
     */
    void setTags(List<TagDto> tagList);
    void setNotes(String notes);
    /** A local attachment was added to a transaction not yet saved. */
    void setAttachment(boolean hasAttachment);
    /** An attachment upload finished; called on a worker thread. */
    void setAttachment(ResponseDto response, long txnId);
    boolean isManualTxn();
    void tracePage(String pageName);
}
