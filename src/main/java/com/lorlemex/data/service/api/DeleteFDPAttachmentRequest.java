/*
 * Builds the JSON body that asks the server to delete a transaction's attachment, exposing the
 * finished object through getDeleteAttachmentsJSON instead of extending APIRequest. The body nests
 * as importAttachments, then an attachmentInput array, then one entry holding the transaction's
 * server id, its entity type and a one-element mintAttachments array with the delete action and
 * the stored attachment URI.
 */
package com.lorlemex.data.service.api;

import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.TxnDto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteFDPAttachmentRequest {
    /**
     * This field is filled only by the constructor's last step, so a JSONException at any earlier
     * point leaves it as an empty object.
     */
    JSONObject importAttachments = new JSONObject();

    public DeleteFDPAttachmentRequest(long id, int cat) {
        JSONObject importAttachmentsContent = new JSONObject();
        try {
            JSONObject mintAttachmentsContent = new JSONObject();
            mintAttachmentsContent.put("action", "delete");
            // The local id serves twice: it looks up the stored transaction for its attachment
            // URI, and it supplies the entityId through TxnDto.getServerId.
            mintAttachmentsContent.put("uri", TxnDao.getInstance().getDto(id).getAttachmentUri());

            JSONArray mintAttachmentsList = new JSONArray();
            mintAttachmentsList.put(mintAttachmentsContent);

            JSONObject attachmentInputContent = new JSONObject();
            attachmentInputContent.put("entityId", TxnDto.getServerId(id));
            attachmentInputContent.put("entityType", "Transaction");
            attachmentInputContent.put("mintAttachments", mintAttachmentsList);

            JSONArray attachmentInputList = new JSONArray();
            attachmentInputList.put(attachmentInputContent);

            importAttachmentsContent.put("attachmentInput", attachmentInputList);
            importAttachments.put("importAttachments", importAttachmentsContent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getDeleteAttachmentsJSON() {
        return importAttachments;
    }

}
