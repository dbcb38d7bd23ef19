/*
 * Dialog that lists every stored tag as a checkbox row and sends the checked ones to the owner's
 * setTags on Done. The starting checks come from the transaction's tag ids, or, after recreation,
 * from the ids saved under CHECKED_IDS. tags and checks are parallel lists filled in the same
 * loop, so index i of one always matches index i of the other.
 */
package com.lorlemex.core.txn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.data.mm.dao.TagDao;
import com.lorlemex.data.mm.dto.TagDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user check the tags of a transaction. The rows list every tag; the transaction's tags
 * start checked.
 */
public class TagDialog extends TxnDetailBaseDialog {

    private static final String CHECKED_IDS = "checked_ids";

    private List<TagDto> tags;
    private List<CheckBox> checks;

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        super.init(fragment, R.layout.mint_tag_dialog, R.string.mint_mt_tags);
    }

    @Override
    public String getDialogTag() {
        return "tags";
    }

    @Override
    public String getOmnitureName() {
        return "tags";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        long[] checkedIds = savedInstanceState != null ? savedInstanceState.getLongArray(CHECKED_IDS)
                : getOnTxnChangedListener().getTransaction().getTagIds();
        if (checkedIds == null) {
            checkedIds = new long[0];
        }
        // Copied before sorting so the transaction's own array keeps its order; the sort is what
        // binarySearch below needs.
        checkedIds = checkedIds.clone();
        Arrays.sort(checkedIds);

        tags = TagDao.getInstance().getAllDtos();
        // Sorted by TagDto's own ordering, which sets the row order.
        Collections.sort(tags);
        checks = new ArrayList<CheckBox>(tags.size());
        ViewGroup list = (ViewGroup) rootView.findViewById(R.id.tag_list);
        for (TagDto tag : tags) {
            View row = inflater.inflate(R.layout.mint_tag_entry, list, false);
            final CheckBox check = (CheckBox) row.findViewById(R.id.tag_check);
            // Every row's checkbox has the same id, so the view system's state saving would mix
            // their checked states; CHECKED_IDS keeps them instead.
            check.setSaveEnabled(false);
            ((TextView) row.findViewById(R.id.tag_text)).setText(tag.getName());
            check.setChecked(Arrays.binarySearch(checkedIds, tag.getId()) >= 0);
            // A tap anywhere on the row toggles its checkbox, not only a tap on the box itself.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    check.toggle();
                }
            });
            checks.add(check);
            list.addView(row);
        }
        // With no stored tags at all, the empty message is shown instead of rows.
        rootView.findViewById(R.id.empty).setVisibility(tags.isEmpty() ? View.VISIBLE : View.GONE);
        return rootView;
    }

    private List<TagDto> getCheckedTags() {
        List<TagDto> checked = new ArrayList<TagDto>();
        for (int i = 0; i < tags.size(); i++) {
            if (checks.get(i).isChecked()) {
                checked.add(tags.get(i));
            }
        }
        return checked;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // checks is null when no view was ever created; then no ids are saved, and a recreation
        // falls back to the transaction's tags.
        if (checks != null) {
            List<TagDto> checked = getCheckedTags();
            long[] ids = new long[checked.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = checked.get(i).getId();
            }
            outState.putLongArray(CHECKED_IDS, ids);
        }
    }

    @Override
    public void doneClicked() {
        MintLatencyTracker.ping("updateTxn");
        List<TagDto> checked = getCheckedTags();
        dismiss();
        getOnTxnChangedListener().setTags(checked);
    }
}
