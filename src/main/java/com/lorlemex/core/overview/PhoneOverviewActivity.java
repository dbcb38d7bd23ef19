/*
 * The phone version of the overview screen. It takes its fragment list from CoreDelegate. On every
 * resume it starts a background job that loads the images of each advice item into the bitmap
 * cache. The scroll view calls back when the user reaches the bottom, and at most one
 * scroll-to-bottom tracking event is sent per resume.
 */
package com.lorlemex.core.overview;

import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.feed.FeedUtils;
import com.lorlemex.core.util.MintBitmapCache;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.data.mm.dao.AdviceDao;
import com.lorlemex.data.mm.dto.AdviceDto;
import com.lorlemex.data.util.WorkerThreads;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.List;

public class PhoneOverviewActivity extends BaseOverviewActivity implements
        PhoneOverviewScrollView.OnOverScrolledListener {
    
    private static final String PAGENAME = "overview:scroll_to-bottom";

    /**
     * One runnable instance is reused for every resume, and each run overwrites its url and
     * advices fields.
     */
    private PreloadAdviceImagesRunnable preloadRunnable = new PreloadAdviceImagesRunnable();
    private PhoneOverviewScrollView scroller;
    private boolean overviewDrawn;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scroller = (PhoneOverviewScrollView)findViewById(R.id.scroller);
        // The listener is set only when the layout contains the scroll view, so onEndReached is
        // never called otherwise.
        if (scroller != null)
            scroller.listener = this;
    }

    protected List<Class<? extends MintBaseFragment>> getFragmentClasses() {
        return CoreDelegate.getInstance().getPhoneOverviewFragments(null);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag lets the next scroll to the bottom be tracked again after each resume.
        overviewDrawn = false;
        
        // first preload advice images
        WorkerThreads.executors.execute(preloadRunnable);
    }

    /**
     * The flag is set after tracking, so further end-of-scroll callbacks in the same resume are
     * ignored.
     */
    public void onEndReached() {
        if (!overviewDrawn) {
            trackOverviewScrolled();
            overviewDrawn = true;
        }
    }
    
    private void trackOverviewScrolled() {
        AppMeasurement m = MintOmnitureTrackingUtility.initializeAppMeasurement(PAGENAME);
        // Nothing is tracked when the tracking utility returns no measurement object.
        if (m == null) return;
        m.prop7 = PAGENAME;
        MintOmnitureTrackingUtility.track(m);
    }
    
    private class PreloadAdviceImagesRunnable implements Runnable {
        String url;
        List<AdviceDto> advices = new ArrayList<AdviceDto>();

        @Override
        public void run() {
            advices = AdviceDao.getInstance().getAdvice();
            
            for (AdviceDto advice : advices) {
                url = FeedUtils.getAdviceImageUri(advice).toString();
                // Advice items with an empty image URL are skipped, and each remaining URL is
                // preloaded into the shared bitmap cache.
                if (url != null && url.length() != 0)
                    MintBitmapCache.getInstance().preloadBitmap(url, true);
            }
        }
    }
}
