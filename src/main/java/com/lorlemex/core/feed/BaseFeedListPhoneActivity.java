/*
 * Base for phone screens that show one feed list; subclasses supply the title, the empty-list text
 * and the items. fillData, called from onCreate and again on each refresh, fetches and sorts the
 * items and sets a new FeedListAdapter. After DELAY_INTERVAL it clears the new flag on any new
 * alerts, on a worker thread. It then tells the current adapter to redraw. Context-menu calls go
 * to the adapter, so they need fillData to have run.
 */
package com.lorlemex.core.feed;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.AlertDao;
import com.lorlemex.data.mm.dto.AlertDto;
import com.lorlemex.data.service.AlertService;
import com.lorlemex.data.util.WorkerThreads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseFeedListPhoneActivity extends MintBaseActivity implements FeedListAdapter.FeedListParent {
    
    /**
     * Delay in milliseconds before new alerts are cleared.
     */
    static final int DELAY_INTERVAL = 2000;

    private FeedListAdapter adapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentViewWithNav(R.layout.mint_feed_list_activity);
        setTitle(getTitleResId());
        ListView feedLV = (ListView) findViewById(android.R.id.list);
        View emptyView = findViewById(android.R.id.empty);
        // The layout may lack an empty view; in that case none is attached.
        if (emptyView != null) {
            feedLV.setEmptyView(emptyView);
        }
        
        fillData();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        adapter.onCreateContextMenu(menu, v, menuInfo);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return adapter.onContextItemSelected(item);
    }
    
    private void fillData() {
        List<?> feedList = getFeedList();
        // Sorts the subclass's list in place, so a subclass that kept a reference to it sees the
        // sorted order.
        Collections.sort(feedList, FeedListAdapter.getComparator());
        if (feedList.size() == 0) {
            // Only the message is set here; the ListView shows the empty view itself through
            // setEmptyView.
            TextView tv = (TextView) findViewById(android.R.id.empty);
            tv.setText(getEmptyResId());
        }

        ListView feedLV = (ListView) findViewById(android.R.id.list);
        
        // Each fill builds a new adapter, replacing the previous one in the field.
        adapter = new FeedListAdapter(this, FeedListAdapter.formFeedList(this, feedList, false));
        feedLV.setAdapter(adapter);

        //count how many new alerts
        final List<AlertDto> newAlerts = new ArrayList<AlertDto>();
        // Only AlertDto items are checked; advice and other items never count as new.
        for (Object obj : feedList) {
            if (obj instanceof AlertDto){
                AlertDto alert = (AlertDto)obj;
                if (alert.getNewAlert()) {
                    newAlerts.add(alert);
                }
            }
        }

        if (newAlerts.size() > 0){ 
            //need a slight delay in order for listview to be drawn prior to this notifyDataSetChanged.
            MintUtils.coreHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag changes and service call run on a worker thread, started from the
                    // delayed post.
                    WorkerThreads.executors.execute(new Runnable() {
                        @Override
                        public void run() {
                            //via a background thread, mark alerts viewed and set alerts to old in memory
                            for(AlertDto alert : newAlerts) {
                                alert.setNewAlert(false);
                            }
                            // Clears the stored new flags after the in-memory ones, so the two
                            // stay in step.
                            AlertDao.getInstance().clearNewFlag();
                            AlertService.markAlertsViewed();
                            
                            MintUtils.coreHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the adapter field when it runs, so if fillData ran
                                    // again meanwhile the newest adapter is notified.
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    
                }
            }, DELAY_INTERVAL);
            
        }
    }

    @Override
    public void onRefreshComplete() {
        fillData();
    }
    
    protected abstract int getTitleResId();

    protected abstract int getEmptyResId();
    
    protected abstract List<?> getFeedList();

    @Override
    public void refresh() {
        // A refresh re-runs fillData in full, including any new-alert clearing.
        onRefreshComplete();
    }

    @Override
    public MintBaseActivity getFeedListActivity() {
        return this;
    }
}
