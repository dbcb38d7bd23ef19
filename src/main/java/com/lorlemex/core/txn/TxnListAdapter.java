/*
 * Turns a list of transaction references into the flat rows of a transaction list, for both an
 * on-screen ListView and a home-screen widget. The constructor sorts the references into per-day
 * TxnGroup buckets, plus an optional bucket for pending and undated ones, and orders the buckets
 * newest first. In co-mingled mode it also stores a running balance on each date header. Every
 * position-based call (count, item, id, view type) walks the groups in order, subtracting each
 * group's row count until the position falls inside one. A single fill routine writes each row
 * through the ItemView interface, so inflated Views and RemoteViews share the same binding code.
 */
package com.lorlemex.core.txn;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.overview.MintExternalFilterActivity;
import com.lorlemex.core.util.MintAttachmentUtils;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.core.widget.BaseWidgetProvider;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.mm.dto.TxnRef;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintFormatUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A group's header row sits at its local position 0 and its transactions follow, so global
 * positions are cumulative sums over the groups. For example, with groups holding 2 and 3
 * transactions, position 4 is the second group's first transaction, because 4 - 3 = 1.
 */
public class TxnListAdapter extends BaseAdapter {

    private final Context context;
    private final TxnDao txnDao;
    /**
     * Filled once by the constructor in descending key order: the pending group (if any) comes
     * first, then dated groups from newest to oldest, and the undated group last.
     */
    private List<TxnGroup> groups = new ArrayList<TxnListAdapter.TxnGroup>();
    public static final int VIEW_TYPE_BANNER_DATE = 0;
    public static final int VIEW_TYPE_BANNER_STRING = 1;
    public static final int VIEW_TYPE_BANNER_PENDING = 2;
    public static final int VIEW_TYPE_BANNER_DATE_BALANCE = 3;
    public static final int VIEW_TYPE_ROW_TXN = 4;
    public static final int VIEW_TYPE_ROW_PENDING = 5;
    public static final int VIEW_TYPE_ROW_NO_PENDING = 6;
    public static final int VIEW_TYPE_ROW_SPLIT_PARENT = 7;
    public static final int VIEW_TYPE_ROW_SPLIT_CHILD = 8;
    /**
     * Indexed directly by the VIEW_TYPE_* constants, so the entries must stay in the same order as
     * those values. Date and string banners share one layout, and plain and pending rows share
     * another.
     */
    public static final int[] layoutIds = {
            R.layout.mint_list_banner,
            R.layout.mint_list_banner,
            R.layout.mint_txn_list_banner_pending,
            R.layout.mint_list_banner_date_balance,
            R.layout.mint_txnlist_row_3,
            R.layout.mint_txnlist_row_3,
            R.layout.mint_txn_row_no_pending,
            R.layout.mint_txn_row_split_parent,
            R.layout.mint_txn_row_split_child,
    };
    /**
     * This is 9. Recycled views are only handed back for the same type index, which keeps a
     * converted view matching its layout.
     */
    private static final int VIEW_TYPE_COUNT = layoutIds.length;
    /**
     * The initializer applies only to showDate. showPending is set in the constructor and decides
     * whether groups with a null date (pending and undated) contribute any rows.
     */
    private boolean showPending, showDate = false;
    private final int colorPending;
    /**
     * Largest possible key, so once the sorted keys are reversed the pending group lands at the
     * top of the list.
     */
    private static final long PENDING_DATE = Long.MAX_VALUE;
    /**
     * Multiplied by 1000 before it is compared with group times in milliseconds, so it is treated
     * as seconds. It stays null when no account is given.
     */
    private Long openingBalDate;
    private BigDecimal openingBalance;
    private int selectedPosition = -1;
    /**
     * Top offset of the highlighted row, captured during tablet rendering and reset to 0 when the
     * selection is cleared.
     */
    private int selectedShift = 0;
    public final LayoutInflater inflater;

    public TxnListAdapter(Context ctxt, List<TxnRef> txnRefs, boolean showPending, AccountDto accDto,
                          boolean coMingle) {
        context = ctxt;
        inflater = LayoutInflater.from(ctxt);
        txnDao = TxnDao.getInstance();
        this.showPending = showPending;
        Resources res = ctxt.getResources();
        colorPending = res.getColor(R.color.mint_colorPending);
        if (accDto != null) {
            openingBalance = accDto.getOpeningBalance();
            openingBalDate = accDto.getOpeningBalanceDate();
        }

        // LongSparseArray keeps its keys sorted ascending, so valueAt(0) is the oldest day and the
        // last index is the newest (or the pending group).
        LongSparseArray<TxnGroup> groupMap = new LongSparseArray<TxnGroup>();
        TxnGroup pendingGroup = null;
        // Without co-mingling, pending transactions get their own group even when there are none,
        // so it can show a Pending banner followed by a "no pending" row.
        if (!coMingle) {
            pendingGroup = new TxnGroup(null);
            groupMap.put(PENDING_DATE, pendingGroup);
        }

        for (TxnRef txnRef: txnRefs) {
            // When co-mingled, pending transactions are grouped by their posted date like any
            // other transaction.
            if (coMingle || !txnRef.isPending()) {
                Date date = txnRef.getDatePosted();
                // Transactions without a posted date share key 0. Their group is built with a null
                // date, like the pending group, so it gets a PendingBanner header.
                long key = date == null ? 0 : date.getTime(); // 0 - no date
                TxnGroup group = groupMap.get(key);
                if (group == null) {
                    group = new TxnGroup(date);
                    groupMap.put(key, group);
                }
                group.add(txnRef);
            } else {
                // pendingGroup is non-null here, because this branch is reached only when coMingle
                // is false.
                pendingGroup.add(txnRef);
            }
        }

        // Copies the groups from the highest key to the lowest, giving pending first, then newest
        // to oldest, then undated (key 0).
        int n = groupMap.size();
        int i = n;
        while (--i >= 0) {
            groups.add(groupMap.valueAt(i));
        }

        // Walks from the last index (oldest) to the first (newest), adding each qualifying group's
        // total to the opening balance. For example, an opening balance of 100 with an older day
        // totalling -20 and a newer day totalling +50 gives headers of 80 and 130.
        if (coMingle && openingBalance != null) {
            double amtSoFar = openingBalance.doubleValue();
            long obTime = openingBalDate * 1000L;
            i = n;
            while (--i >= 0) {
                TxnGroup group = groups.get(i);
                // Days before the opening-balance date are skipped and keep a null running
                // balance. The undated group's time is 0, so it is skipped for any positive
                // opening-balance time.
                if (group.getTime() >= obTime) {
                    amtSoFar += group.getTotalAmount();
                    group.setRunningBalance(amtSoFar);
                }
            }
        }
    }

    public TxnListAdapter(Context ctxt, List<TxnRef> txnRefs, boolean showPending,
                          AccountDto accDto) {
        // Whether pending rows are mixed in by date is taken from the app-wide co-mingle feature
        // flag.
        this(ctxt, txnRefs, showPending, accDto, App.getDelegate().supports(Features.CO_MINGLE_TXNS));
    }

    @Override
    public int getCount() {
        // The sum depends on showPending, because a null-date group reports 0 rows while pending
        // rows are hidden.
        int rowCount = 0;
        for (TxnGroup group: groups) {
            rowCount += group.getCount();
        }
        return rowCount;
    }
    @Override
    public long getItemId(int position) {
        // Header rows and empty-group placeholder rows report id 0. A position past the end also
        // gives 0 rather than throwing.
        for (TxnGroup group: groups) {
            int count = group.getCount();
            if (position < count) {
                return group.getItemId(position);
            }
            position -= count;
        }
        return 0;
    }
    @Override
    public Object getItem(int position) {
        for (TxnGroup group: groups) {
            int count = group.getCount();
            if (position < count) {
                return group.getItem(position);
            }
            position -= count;
        }
        // By the time this throws, position has already been reduced by every group's count, so
        // the message shows the overflow past the end, not the original index.
        throw new IllegalStateException("No row object for position " + position);
    }

    public int getSelectedShift() {
        return selectedShift;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The new selection is stored before notifying, so the redraw already sees it. Passing -1
     * clears the highlight and the captured shift.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
        if (selectedPosition == -1) {
            selectedShift = 0;
        }
    }

    /**
     * Returns the global position of the transaction and selects it, or returns 0 without changing
     * the selection when no group holds the id.
     */
    public int setSelectedTxnId(long txnId) {
        int cumCount = 0;
        for (TxnGroup group: groups) {
            int i = group.getTxnIdPosition(txnId);
            // getTxnIdPosition returns -1 when the id is absent, or a 1-based index that skips the
            // header, so only positive values count as found.
            if (i > 0) {
                setSelectedPosition(cumCount + i);
                return cumCount + i;
            }
            cumCount += group.getCount();
        }
        return 0;
    }

    /**
     * Removes only the first matching reference. It does not call notifyDataSetChanged, so visible
     * rows change only after a later notification.
     */
    public boolean removeTxn(long txnId) {
        for (TxnGroup group: groups) {
            if (group.remove(txnId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        // A recycled convertView already carries a ViewHolder tag from when it was inflated, so
        // only new views get one.
        boolean createView = convertView == null;
        if (createView) {
            // inflate new layout based on viewType
            int layoutId = layoutIds[viewType];
            // With dates shown, plain and pending rows use a layout that has a date field. The
            // view type stays the same, so the recycling pool does not tell the two layouts apart.
            if (showDate && (viewType == VIEW_TYPE_ROW_TXN || viewType == VIEW_TYPE_ROW_PENDING)) {
                layoutId = R.layout.mint_list_row_4;
            }
            convertView = inflater.inflate(layoutId, null);
            convertView.setTag(new ViewHolder(convertView));
        }

        // On tablets only
        if (MintUtils.isTablet()) {
            // Banners and the no-pending row keep their layout background. Transaction and split
            // rows get the selection colour, a cleared background, or the split colour.
            switch(viewType) {
            case VIEW_TYPE_ROW_TXN:
            case VIEW_TYPE_ROW_PENDING:
            case VIEW_TYPE_ROW_SPLIT_PARENT:
            case VIEW_TYPE_ROW_SPLIT_CHILD:
                View row = convertView.findViewById(R.id.list_row);
                // Layouts without a list_row child are highlighted on their root view instead.
                if (row == null) row = convertView;
                if (position == selectedPosition) {
                    row.setBackgroundResource(R.color.mint_list_row_selected_bg);
                    int shift = convertView.getTop();
                    // A zero top is ignored, so a row that has not been laid out yet does not
                    // overwrite the last known offset.
                    if (shift != 0) {
                        selectedShift = shift;
                    }
                } else {
                    switch (viewType) {
                    case VIEW_TYPE_ROW_TXN:
                    case VIEW_TYPE_ROW_PENDING:
                        row.setBackgroundResource(0);
                        break;
                    case VIEW_TYPE_ROW_SPLIT_PARENT:
                    case VIEW_TYPE_ROW_SPLIT_CHILD:
                        row.setBackgroundColor(context.getResources().getColor(R.color.mint_txn_row_split_bg));
                        break;
                    }
                }
                break;
            }
        }
        // Delegates the content binding to the shared routine, through the holder created at
        // inflation time.
        getView(position, (ItemView) convertView.getTag());
        return convertView;
    }

    /**
     * Builds one widget row. It always uses the base layout for the type, since the showDate
     * layout swap applies only to getView.
     */
    public RemoteViews getRemoteViewsAt(int position) {
        int viewType = getItemViewType(position);

        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutIds[viewType]);
        getView(position, new RemoteViewsHolder(rv));
        // add intent for list item click
        Object rowObject = getItem(position);
        if (rowObject instanceof TxnDto) {
            TxnDto txnDto = (TxnDto) rowObject;
            long txnId = txnDto.getId();

            // Clicking a transaction row opens a transactions deep link with the transaction id
            // appended as the last path segment. As a fill-in intent it is merged into the click
            // template that the widget sets on the collection.
            Uri.Builder builder = BaseWidgetProvider.buildUri(MintExternalFilterActivity.DeepLink.URI_TRANSACTIONS.path);
            builder.appendPath(Long.toString(txnId));
            android.content.Intent intent = new android.content.Intent(
                    android.content.Intent.ACTION_VIEW, builder.build());
            intent.putExtra("accountTypeSource", "widget");
            rv.setOnClickFillInIntent(R.id.list_row, intent);
        }
        return rv;
    }

    /**
     * Shared binding used by both the list and the widget. It writes only through ItemView, so a
     * call that targets a view id missing from the layout is skipped by ViewHolder.
     */
    private void getView(int position, ItemView root) {
        Resources res = context.getResources();
        Object rowObject = getItem(position);
        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPE_BANNER_STRING:
            case VIEW_TYPE_BANNER_DATE:
            case VIEW_TYPE_BANNER_DATE_BALANCE:
            case VIEW_TYPE_BANNER_PENDING:
                root.setViewVisibility(R.id.list_banner_text, View.VISIBLE);
                String bannerVal;
                if (viewType == VIEW_TYPE_BANNER_DATE) {
                    bannerVal = MintFormatUtils.formatDateForTxnView_3(((DateBanner) rowObject).getDate());
                } else if (viewType == VIEW_TYPE_BANNER_PENDING) {
                    bannerVal = res.getString(R.string.mint_pending);
                } else if (viewType == VIEW_TYPE_BANNER_DATE_BALANCE) {
                    bannerVal = MintFormatUtils.formatDateForTxnView_3(((DateBanner) rowObject).getDate());
                    // The balance text is cleared when the header has no running balance, so a
                    // recycled view never shows a stale amount.
                    String balance = "";
                    Double d = ((DateBanner) rowObject).getRunningBal();
                    if (d != null) {
                        balance = MintFormatUtils.formatCurrencyWithLeadZero(d);
                    }
                    root.setTextViewText(R.id.list_banner_amount, balance);
                } else if (rowObject == null) {
                    bannerVal = "";
                    root.setViewVisibility(R.id.list_banner_text, View.GONE);
                } else {
                    bannerVal = rowObject.toString();
                }
                // Every banner label is shown in upper case, using the device's default locale.
                root.setTextViewText(R.id.list_banner_text, bannerVal.toUpperCase(Locale.getDefault()));
                break;
            case VIEW_TYPE_ROW_TXN:
            case VIEW_TYPE_ROW_PENDING:
            case VIEW_TYPE_ROW_SPLIT_PARENT:
            case VIEW_TYPE_ROW_SPLIT_CHILD:
                TxnDto txn = (TxnDto) rowObject;
                int id = R.id.list_row_title;
                root.setTextViewText(id, txn.getDescription());

                id = R.id.list_row_subtitle;
                String category = txn.getCategoryName();
                if (category == null) {
                    category = res.getString(R.string.mint_unknown_label);
                }
                root.setTextViewText(id, category);

                // The family icon is business only for the BUSINESS family. Any other or null
                // family gets the personal icon, and the family is also stored as the icon's tag.
                if (App.getDelegate().supports(Features.BUSINESS_CATEGORIES)) {
                    int resId;
                    CategoryDto.CategoryFamily fam = txn.getCategoryFamily();
                    if (CategoryDto.CategoryFamily.BUSINESS.equals(fam)) {
                        resId = R.drawable.mint_cat_family_business;
                    } else {
                        resId = R.drawable.mint_cat_family_personal;
                    }
                    root.setViewTag(R.id.category_family, fam);
                    root.setImageViewResource(R.id.category_family, resId);
                    root.setViewVisibility(R.id.category_family, View.VISIBLE);
                } else {
                    root.setViewVisibility(R.id.category_family, View.GONE);
                }

                id = R.id.list_row_amount;
                // The amount is formatted from a float, so very large or fine-grained BigDecimal
                // amounts lose precision in the display.
                float amount = txn.getAmount().floatValue();
                root.setTextViewText(id, MintFormatUtils.formatCurrencyWithLeadZero(amount));
                // show attach symbol if hasAttachment is true or attachment upload is pending
                if (App.getDelegate().supports(Features.ATTACHMENTS) &&
                        (txn.hasAttachment() ||
                                MintAttachmentUtils.isAttachmentUploadPending(txn.getId()))) {
                    root.setViewVisibility(R.id.attach_symbol, View.VISIBLE);
                } else {
                    root.setViewVisibility(R.id.attach_symbol, View.GONE);
                }

                // Pending rows colour both the title and the amount. Settled rows use the good
                // colour only for strictly positive amounts, so zero stays black.
                if (txn.isPending()) {
                    root.setTextViewTextColor(R.id.list_row_title, colorPending);
                    root.setTextViewTextColor(R.id.list_row_amount, colorPending);
                } else {
                    root.setTextViewTextColor(R.id.list_row_title, Color.BLACK);
                    if (amount > 0) {
                        root.setTextViewTextColor(R.id.list_row_amount, MintConstants.COLOR_GOOD);
                    } else {
                        root.setTextViewTextColor(R.id.list_row_amount, Color.BLACK);
                    }
                }
                if (showDate) {
                    id = R.id.list_row_date;
                    Date posted = txn.getDatePosted();
                    // Undated transactions show an empty date rather than leaving old text from a
                    // recycled view.
                    root.setTextViewText(id, posted == null ? "" : MintFormatUtils.formatDateDifference(posted.getTime()));
                }

                switch (viewType) {
                case VIEW_TYPE_ROW_SPLIT_PARENT:
                    id = R.id.txn_row_parent_amount;
                    // The parent id is rebuilt from the split parent id plus this transaction's
                    // type. When the parent cannot be loaded, the parent amount view is left
                    // untouched.
                    long splitParentId = txn.getSplitParentId();
                    long parentId = TxnDto.buildId(splitParentId, txn.getTxnType());
                    TxnDto parent = txnDao.getDto(parentId);
                    if (null != parent) {
                        BigDecimal parentAmt = parent.getAmount();
                        float famount = parentAmt == null ? 0 : parentAmt.floatValue();
                        root.setTextViewText(id, MintFormatUtils.formatCurrencyWithLeadZero(famount));

                        // parent attachment symbol
                        if (parent.hasAttachment()
                                || MintAttachmentUtils.isAttachmentUploadPending(parent.getId())) {
                            root.setViewVisibility(R.id.attach_symbol, View.VISIBLE);
                        } else {
                            root.setViewVisibility(R.id.attach_symbol, View.GONE);
                        }

                    }
                    break;
                case VIEW_TYPE_ROW_TXN:
                case VIEW_TYPE_ROW_PENDING:
                case VIEW_TYPE_ROW_NO_PENDING:
                    break;
                }
                break;
        }
    }

    /**
     * Returns 0 for banners, placeholder rows and positions outside 0..getCount()-1, so neighbours
     * at list edges compare as "not a split".
     */
    private long getSplitParentId(int position) {
        if (position >= 0 && position < getCount()) {
            Object item = getItem(position);
            if (item instanceof TxnDto) {
                TxnDto txn = (TxnDto) item;
                return txn.getSplitParentId();
            }
        }
        return 0;
    }

    /**
     * A row starts a split block when its parent id is positive and differs from the row above.
     * For example, rows [banner, split 5, split 5, split 7] give parent, child, parent.
     */
    private boolean isFirstSplit(int position) {
        long thisSplitGroup = getSplitParentId(position);
        return thisSplitGroup <= 0 ? false : thisSplitGroup != getSplitParentId(position - 1);
    }

    /**
     * This must give the same type that getView used to pick the layout. It calls getItem, so it
     * throws for positions out of range.
     */
    @Override
    public int getItemViewType(int position) {
        Object rowObject = getItem(position);
        int viewType;
        if  (rowObject instanceof TxnDto) {
            TxnDto txn = (TxnDto) rowObject;
            // A negative split parent id is never treated as first, so such a row always renders
            // as a split child.
            if (0 != txn.getSplitParentId()) {
                viewType = isFirstSplit(position) ? VIEW_TYPE_ROW_SPLIT_PARENT : VIEW_TYPE_ROW_SPLIT_CHILD;
            } else {
                viewType = txn.isPending() ? VIEW_TYPE_ROW_PENDING : VIEW_TYPE_ROW_TXN;
            }
        } else if (rowObject instanceof DateBanner) {
            // The banner style follows the feature flag at render time, not the coMingle argument
            // given to the constructor.
            if (App.getDelegate().supports(Features.CO_MINGLE_TXNS)) {
                viewType = VIEW_TYPE_BANNER_DATE_BALANCE;
            } else {
                viewType = VIEW_TYPE_BANNER_DATE;
            }
        } else if (rowObject instanceof PendingBanner) {
            viewType = VIEW_TYPE_BANNER_PENDING;
        } else if (rowObject instanceof NoPendingRow) {
            viewType = VIEW_TYPE_ROW_NO_PENDING;
        } else {
            // Covers any other row object, including null rows.
            viewType = VIEW_TYPE_BANNER_STRING;
        }
        return viewType;
    }
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Only changes how many rows null-date groups report. The grouping itself stays as built,
     * since pending references were placed when the adapter was constructed.
     */
    public void toggleAvailable() {
        showPending = !showPending;
        notifyDataSetChanged();
    }

    /**
     * The "no pending" placeholder counts as a banner even though its type is named as a row.
     */
    public boolean isViewTypeBanner(int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
        case VIEW_TYPE_BANNER_DATE:
        case VIEW_TYPE_BANNER_DATE_BALANCE:
        case VIEW_TYPE_BANNER_PENDING:
        case VIEW_TYPE_BANNER_STRING:
        case VIEW_TYPE_ROW_NO_PENDING:
            return true;
        }
        return false;
    }

    public static class DateBanner {
        /**
         * Holds the header's day. runningBalance stays null until the constructor's balance pass
         * sets it.
         */
        private Date date;
        private Double runningBalance;

        public DateBanner(Date date) {
            this.date = date;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public Double getRunningBal() {
            return runningBalance;
        }

        public void setRunningBal(Double runningBalalance) {
            this.runningBalance = runningBalalance;
        }
    }

    /**
     * Header row object for a group with a null date. It holds no data and is recognised only by
     * its type.
     */
    public static class PendingBanner {
    }

    /**
     * Placeholder row object shown under an empty pending banner.
     */
    public static class NoPendingRow {
    }

    /**
     * An inner class because it reads the adapter's showPending and txnDao. A null groupDate marks
     * the pending group, or the group holding undated transactions.
     */
    class TxnGroup implements Comparable<TxnGroup> {
        private List<TxnRef> txnRefs;
        private Date groupDate;
        /**
         * True once every reference has been passed through txnDao.getDto and the list has been
         * sorted. The first positional access pays that cost.
         */
        private boolean dtosLoaded;
        private Object headerObject;
        /**
         * Created on first use and then reused, so every call returns the same NoPendingRow.
         */
        private Object emptyObject;

        public TxnGroup(Date date) {
            groupDate = date;
            txnRefs = new ArrayList<TxnRef>();
            dtosLoaded = false;
            if (date == null) {
                headerObject = new PendingBanner();
            } else {
                headerObject = new DateBanner(date);
            }
        }

        /**
         * Enforces the grouping rule: the pending group accepts only pending or undated refs, and a
         * dated group accepts only refs with exactly its date.
         */
        public void add(TxnRef txnRef) {
            if (groupDate == null) {
                if (!txnRef.isPending() && txnRef.getDatePosted() != null) {
                    throw new IllegalArgumentException("Adding non-pending txn to pending group");
                }
            } else if (!groupDate.equals(txnRef.getDatePosted())) {
                throw new IllegalArgumentException("Adding txn to wrong date group");
            }
            txnRefs.add(txnRef);
            // A new reference without a DTO clears the loaded flag, so the next ensureDtos loads
            // it and sorts the list again.
            if (dtosLoaded) {
                TxnDto dto = txnRef.getDtoOrNull();
                if (dto == null) {
                    dtosLoaded = false;
                }
            }
        }

        public boolean remove(long txnId) {
            int n = txnRefs.size();
            for (int i = 0; i < n; ++i) {
                if (txnId == txnRefs.get(i).getId()) {
                    txnRefs.remove(i);
                    return true;
                }
            }
            return false;
        }

        public long getTime() {
            return groupDate == null ? 0L : groupDate.getTime();
        }

        /**
         * Null-date groups are hidden entirely while showPending is false. An empty null-date
         * group gives 2 rows (banner plus placeholder), an empty dated group gives 0, and 3
         * transactions give 4 rows.
         */
        public int getCount() {
            if (groupDate == null && !showPending) {
                return 0;
            }
            int n = txnRefs.size();
            if (n <= 0) {
                return groupDate == null ? 2 : 0;
            }

            // + 1 for banner
            return 1 + txnRefs.size();
        }

        /**
         * Local position 0 is the header, and position 1 of an empty group is the placeholder.
         * Otherwise it makes sure the DTOs are loaded and sorted, then returns the DTO at position
         * - 1.
         */
        public Object getItem(int position) {
            if (position == 0) {
                return headerObject;
            }
            int n = txnRefs.size();
            if (n == 0) {
                if (emptyObject == null) {
                    emptyObject = new NoPendingRow();
                }
                return emptyObject;
            }
            ensureDtos();
            TxnRef txnRef = txnRefs.get(position - 1);
            return txnDao.getDto(txnRef);
        }

        public long getItemId(int position) {
            if (position == 0) {
                return 0;
            }
            // Loading and sorting first keeps the id consistent with the order getItem uses for
            // the same position.
            ensureDtos();
            int n = txnRefs.size();
            if (n <= 0 || (position - 1) >= n) {
                return 0;
            }
            TxnRef txnRef = txnRefs.get(position - 1);
            return txnRef.getId();
        }

        /**
         * Sorts the list before searching, so the returned index matches the row order on screen.
         * The +1 steps past the header.
         */
        public int getTxnIdPosition(long txnId) {
            ensureDtos();
            int n = txnRefs.size();
            for (int i = 0; i < n; ++i) {
                if (txnId == txnRefs.get(i).getId()) {
                    return i + 1;
                }
            }
            return -1;
        }

        /**
         * txnDao.getDto is called for every reference, with the result discarded, before the
         * references are sorted by their natural ordering.
         */
        private void ensureDtos() {
            if (!dtosLoaded) {
                int n = txnRefs.size();
                for (int i = 0; i < n; ++i) {
                    TxnRef txnRef = txnRefs.get(i);
                    txnDao.getDto(txnRef);
                }
                Collections.sort(txnRefs);
                dtosLoaded = true;
            }
        }

        @Override
        public int compareTo(TxnGroup another) {
            long thisTime = getTime();
            long anotherTime = another.getTime();
            return thisTime < anotherTime ? -1 : thisTime == anotherTime ? 0 : +1;
        }

        /**
         * Missing DTOs and null amounts contribute nothing. An empty group totals 0.
         */
        public double getTotalAmount() {
            ensureDtos();
            double d = 0;
            int n = txnRefs.size();
            for (int i = 0; i < n; ++i) {
                TxnRef txnRef = txnRefs.get(i);
                TxnDto txn = txnDao.getDto(txnRef);
                if (txn != null) {
                    BigDecimal amt = txn.getAmount();
                    if (amt != null) {
                        d += amt.doubleValue();
                    }
                }
            }
            return d;
        }

        /**
         * Only date headers can hold a balance, so a PendingBanner header ignores the call.
         */
        public void setRunningBalance(double runningBalance) {
            if (headerObject instanceof DateBanner) {
                ((DateBanner)headerObject).setRunningBal(runningBalance);
            }
        }
    }

    /**
     * Common surface over inflated Views and RemoteViews, so one binding routine can fill both
     * list rows and widget rows.
     */
    private interface ItemView {
        void setViewVisibility(int viewId, int visibility);
        void setViewTag(int viewId, Object tag);
        void setTextViewText(int viewId, CharSequence text);
        void setTextViewTextColor(int viewId, int color);
        void setImageViewResource(int viewId, int resid);
    }

    /**
     * Forwards each call to a RemoteViews, which records it for the widget host to apply later.
     */
    static class RemoteViewsHolder implements ItemView {
        private RemoteViews rv;

        public RemoteViewsHolder(RemoteViews rv) {
            this.rv = rv;
        }
        @Override
        public void setViewVisibility(int viewId, int visibility) {
            rv.setViewVisibility(viewId, visibility);
        }
        @Override
        public void setTextViewText(int viewId, CharSequence text) {
            rv. setTextViewText(viewId, text);
        }
        @Override
        public void setTextViewTextColor(int viewId, int color) {
            rv.setTextColor(viewId, color);
        }
        @Override
        public void setImageViewResource(int viewId, int resid) {
            rv.setImageViewResource(viewId, resid);
        }

        @Override
        public void setViewTag(int viewId, Object tag) {
            // Not possible
        }
    }

    /**
     * Looks up each view by id on every call. Ids missing from the current layout are ignored,
     * since banner and row layouts contain different views.
     */
    static class ViewHolder implements ItemView {
        private View root;

        public ViewHolder(View root) {
            this.root = root;
        }
        @Override
        public void setViewVisibility(int viewId, int visibility) {
            View view = root.findViewById(viewId);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }

        @Override
        public void setViewTag(int viewId, Object tag) {
            View view = root.findViewById(viewId);
            if (view != null) {
                view.setTag(tag);
            }
        }

        @Override
        public void setTextViewText(int viewId, CharSequence text) {
            // The cast assumes the id belongs to a TextView; an id that maps to another view class
            // would throw.
            TextView view = (TextView) root.findViewById(viewId);
            if (view != null) {
                view.setText(text);
            }
        }
        @Override
        public void setTextViewTextColor(int viewId, int color) {
            TextView view = (TextView) root.findViewById(viewId);
            if (view != null) {
                view.setTextColor(color);
            }
        }
        @Override
        public void setImageViewResource(int viewId, int resid) {
            ImageView view = (ImageView) root.findViewById(viewId);
            if (view != null) {
                view.setImageResource(resid);
            }
        }
    }

    /**
     * Does not notify the list. Rows already inflated keep their layout until they are recreated,
     * while the date text is bound on the next getView.
     */
    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }
}
