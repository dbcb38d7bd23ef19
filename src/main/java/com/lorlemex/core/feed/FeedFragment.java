/*
 * Shows alerts and, when the advice feature is supported, advice in one list, with a zero-state
 * view when nothing is listed. getData builds the raw list and the formed finalFeedList.
 * drawFragment puts finalFeedList into a new adapter and shows or hides the zero state. A tap on
 * an item goes to FeedUtils according to its type. Advice-list views are reported on a worker
 * thread, once more than 100000 ms have passed since lastTrackingTime. The static getFeedList
 * builds the same combined list without tracking, for callers without a fragment.
 */
package com.lorlemex.core.feed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.AdviceDao;
import com.lorlemex.data.mm.dao.AlertDao;
import com.lorlemex.data.mm.dto.AdviceDto;
import com.lorlemex.data.mm.dto.AlertDto;
import com.lorlemex.data.service.AdviceService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.WorkerThreads;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Feed fragment listing alerts and advice
 */
public class FeedFragment extends MintBaseFragment 
        implements AdapterView.OnItemClickListener, FeedListAdapter.FeedListParent {
    
    /**
     * Null until drawFragment runs with a list; the context-menu and click handlers use it without
     * a check.
     */
    private FeedListAdapter adapter;
    List<Object> feedList;
    List<Object> finalFeedList;
    ListView listView;
    View zeroStateView;
    /**
     * Time in milliseconds of the last advice tracking, written on the worker thread; it starts at
     * 0, so the first check passes.
     */
    long lastTrackingTime;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mint_feed_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.feed_list);
        listView.setOnItemClickListener(this);
        zeroStateView = view.findViewById(R.id.zero_state);
        return view;
    }

    @Override
    protected void getData() {
        feedList = new ArrayList<Object>();
        Context context = getActivity();
        // Without an activity the formed list is cleared, so drawFragment skips drawing.
        if (context == null) {
            finalFeedList = null;
            return;
        }

        List<AlertDto> alerts = AlertDao.getInstance().getAllDtos();
        feedList.addAll(alerts);

        if (App.getDelegate().supports(Features.ADVICE)) {
            final List<AdviceDto> advices = AdviceDao.getInstance().getAdvice();
            feedList.addAll(advices);
            if (advices.size() > 0
                    && (new Date().getTime() - lastTrackingTime) > 100000L) {
                WorkerThreads.executors.execute(new Runnable() {
                    @Override
                    public void run() {
                        lastTrackingTime = new Date().getTime();
                        AdviceService.trackAdvice(advices, AdviceService.kAdviceListViewedEventType);
                    }
                });
            }
        }
        // Passes true as the last argument, unlike the static getFeedList, which passes false.
        finalFeedList = FeedListAdapter.formFeedList(context, feedList, true);
    }

    /**
     * No context check and no tracking here; the caller's context is handed to formFeedList.
     */
    public static List<Object> getFeedList(Context context) {
        List<Object> feedList = new ArrayList<Object>();

        feedList.clear();
        List<AlertDto> alerts = AlertDao.getInstance().getAllDtos();
        feedList.addAll(alerts);

        if (App.getDelegate().supports(Features.ADVICE)) {
            List<AdviceDto> advices = AdviceDao.getInstance().getAdvice();
            feedList.addAll(advices);
        }

        return FeedListAdapter.formFeedList(context, feedList, false);
    }

    private void switchView() {
        boolean hasData = false;
        // The formed list decides first; the raw list is checked only when the formed one is null.
        if (finalFeedList != null) {
            hasData = finalFeedList.size() > 0;
        } else if (feedList != null) {
            hasData = feedList.size() > 0;
        }
        MintUtils.showHideZeroState(listView, zeroStateView, hasData);
    }
    
    @Override
    protected void drawFragment() {
        // finalFeedList is created using alerts and advice
        if (finalFeedList != null) {
            // A new adapter is made on every draw, replacing the one the handlers use.
            listView.setAdapter(adapter = new FeedListAdapter(this, finalFeedList));
            switchView();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        adapter.onCreateContextMenu(menu, v, menuInfo);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return adapter.onContextItemSelected(item);
    }
    
    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long itemId) {
        // Items that are neither alerts nor advice are ignored on click.
        Object obj = adapter.getItem(position);
        if (obj instanceof AlertDto) {
            AlertDto alert = (AlertDto) obj;
            FeedUtils.onClickAlert(getFeedListActivity(), alert);
        } else if (obj instanceof AdviceDto) {
            AdviceDto advice = (AdviceDto) obj;
            FeedUtils.handleAdviceLinkUri(getFeedListActivity(), advice);
        }
    }
    
    @Override
    public Activity getFeedListActivity() {
        // Returns null while the fragment is not attached to an activity.
        return getActivity();
    }

    @Override
    public void refresh() {
        onRefreshComplete();
    }
    
}
