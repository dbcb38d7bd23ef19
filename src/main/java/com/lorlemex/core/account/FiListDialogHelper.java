/*
 * Backs a dialog that lists financial institutions and lets the user search them, then opens the
 * add-account screen for the one tapped. A blank search field loads the full list at once, while
 * other text is debounced on the core handler and then sent as a paged pattern query. Each request
 * goes through AsyncAction under one key with a code that packs the request kind and a running
 * index, so onActionComplete can drop answers to superseded requests and rebuild the adapter from
 * the latest. Search results build up in allList across pages, and a GetMore row asks for the next
 * page from offset allList.size(). onCreateView must run before onResume and the search methods,
 * because they use the adapter and field it creates.
 */
package com.lorlemex.core.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.FiDetailDto;
import com.lorlemex.data.dto.FiDto;
import com.lorlemex.data.dto.FiSearchResults;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.service.WebService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the list's click listener and the listener for results of actions launched under
 * actionKey.
 */
public class FiListDialogHelper implements AdapterView.OnItemClickListener, AsyncAction.Listener
{
    /**
     * The high 16 bits of an action code give the request kind and the low 16 bits carry the query
     * index; e.g. a third request that is a pattern search launches 0x10000003, which splits back
     * into ACTION_QUERY and index 3.
     */
    private static final int ACTION_MASK = 0xFFFF0000;
    private static final int ACTION_QUERY = 0x10000000;
    private static final int ACTION_GET_ALL = 0x01000000;

    private static final long SEARCH_DELAY = 400L; // time, in ms, to wait after a
                                                   // change in search field before doing a search
    private static final String KEY_SEARCH_TEXT = "search_text";

    /**
     * Page name returned by getOmnitureName.
     */
    private static final String OMNITURE_PAGE_NAME = "fi_list";

    /**
     * Host that supplies the activity, the dialog, strings and activity launching.
     */
    private FiListDialogInterface fragment;
    /**
     * When true, a tapped institution is opened for a result and the dialog stays up; when false,
     * the activity is started and the dialog is dismissed.
     */
    boolean useRequestCode;

    /**
     * The actions and the runnable are created once and reused for every request, so a pending
     * post of searchRunnable can be removed by identity.
     */
    private GetAllAction getAllAction;
    private QueryAction queryAction;
    private SearchRunnable searchRunnable;

    private ListView fiList;
    private EditText search;

    /**
     * Trimmed search text, or null when the field is blank; QueryAction reads it when it runs, not
     * when it is launched.
     */
    private String query = null;
    private List<FiDetailDto> commonList = null;
    /**
     * All-results rows gathered across the pages of one search. Its size is the offset for the
     * next page, and it is set back to null whenever the full list is requested.
     */
    private List<FiDetailDto> allList = null;

    /**
     * Match count taken from the first page (offset 0) of a search; later pages keep it to decide
     * whether a GetMore row is still needed.
     */
    private int total;
    /**
     * Paging start passed to queryByPattern: 0 for a new search, otherwise the number of rows
     * already held in allList.
     */
    private int offset;
    /**
     * Incremented for each launched request; only a completion carrying the current value is
     * shown.
     */
    public int currentQueryIndex;

    /**
     * The same key launches every request and registers this helper as their listener between
     * onResume and onPause.
     */
    private AsyncAction.Key actionKey = new AsyncAction.Key(getClass(), 0L);

    private FiListAdapter listAdapter;

    /**
     * Section header row whose text is looked up from the string resource when it is constructed.
     */
    public static class Banner
    {
        private String text;

        public Banner(int stringId)
        {
            text = App.getInstance().getString(stringId);
        }

        public String getText()
        {
            return text;
        }
    }

    /**
     * Marker row shown at the top while a search is pending; stopSearchTimer removes it only when
     * it is at position 0.
     */
    public static class Searching
    {
    }

    /**
     * Marker row that requests the next page of search results when tapped.
     */
    public static class GetMore
    {
    }

    /**
     * Callbacks the host provides so the helper can reach its dialog and activity and start the
     * add-account screen.
     */
    public interface FiListDialogInterface
    {
        public abstract CharSequence getString(int resId);

        public abstract Activity getActivity();

        public abstract void startActivity(Intent intent);
        
        public abstract void startActivityForResult(Intent intent, int requestCode);

        public abstract void dismiss();

        public abstract Dialog getDialog();
    }

    public FiListDialogHelper(FiListDialogInterface fragment, boolean useRequestCode)
    {
        this.fragment = fragment;
        this.useRequestCode = useRequestCode;
        getAllAction = new GetAllAction();
        queryAction = new QueryAction();
        searchRunnable = new SearchRunnable();
    }

    /**
     * Builds the list with a Searching row at the top and hooks the search field. A restored
     * search text is put back into the field, which schedules a search through the text watcher.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dialogRoot = inflater.inflate(R.layout.mint_fi_list_dialog, container, false);

        fragment.getDialog().setTitle(R.string.mint_add_account);

        fiList = (ListView) dialogRoot.findViewById(android.R.id.list);
        fiList.setOnItemClickListener(this);
        listAdapter = new FiListAdapter(fragment.getActivity(), new ArrayList<Object>());
        listAdapter.insert(new Searching(), 0);
        fiList.setAdapter(listAdapter);

        search = (EditText) dialogRoot.findViewById(R.id.filist_search);
        search.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit restarts the debounce: a blank field loads the full list at once,
                // while other text waits SEARCH_DELAY.
                setSearchText();
            }
        });

        if (savedInstanceState != null)
        {
            String searchText = savedInstanceState.getString(KEY_SEARCH_TEXT);
            if (!TextUtils.isEmpty(searchText))
            {
                search.setText(searchText);
            }
            // Called even when no text was saved, so a blank field requests the full list.
            setSearchText();
        }
        
        return dialogRoot;
    }

    public void onCreateDialog(Dialog dialog)
    {
        // A tap outside the dialog cancels it.
        dialog.setCanceledOnTouchOutside(true);

        // Resize the dialog when the keyboard is shown
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Re-runs the current search on resume, then registers to receive results under actionKey.
     */
    public void onResume()
    {
        setSearchText();
        AsyncAction.register(actionKey, this);
    }
    
    /**
     * Drops any scheduled search and its Searching row, then stops receiving results.
     */
    public void onPause()
    {
        stopSearchTimer();
        AsyncAction.unregister(actionKey, this);
    }

    /**
     * Saves the trimmed text only when it is non-empty, so a blank field restores to the full
     * list.
     */
    public void onSaveInstanceState(Bundle state)
    {
        if (search != null)
        {
            String searchText = search.getText().toString().trim();
            if (!TextUtils.isEmpty(searchText))
            {
                state.putString(KEY_SEARCH_TEXT, searchText);
            }
        }
    }

    /**
     * Posted after SEARCH_DELAY; shows a Searching row and starts a new search from offset 0.
     */
    class SearchRunnable implements Runnable
    {
        @Override
        public void run()
        {
            Searching s = new Searching();
            listAdapter.insert(s, 0);
            listAdapter.notifyDataSetChanged();
            offset = 0;
            doQuery();
        }
    }

    private void stopSearchTimer()
    {
        MintUtils.coreHandler.removeCallbacks(searchRunnable);
        // Remove any current SEARCHING indicator in progress
        if (!listAdapter.isEmpty())
        {
            Object o = listAdapter.getItem(0);
            if (o instanceof Searching)
            {
                listAdapter.remove(o);
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Always cancels a pending search first, so only the last edit within SEARCH_DELAY launches a
     * query; e.g. three letters typed 100 ms apart give one query, 400 ms after the third.
     */
    void setSearchText()
    {
        stopSearchTimer();

        String searchText = search.getText().toString().trim();

        if (TextUtils.isEmpty(searchText))
        {
            searchText = null;
        }
        query = searchText;

        if (query == null)
        {
            offset = 0;
            doQuery();
        }
        else
        {
            MintUtils.coreHandler.postDelayed(searchRunnable, SEARCH_DELAY);
        }
    }

    public String getOmnitureName()
    {
        return OMNITURE_PAGE_NAME;
    }

    /**
     * Blank query means the full list, which also forgets the gathered search rows; any other
     * query is a pattern search at the current offset.
     */
    private void doQuery()
    {
        int actionCode = ++currentQueryIndex;

        AsyncAction.Action action;
        if (query == null || query.length() == 0)
        {
            allList = null;
            action = getAllAction;
            actionCode |= ACTION_GET_ALL;
        }
        else
        {
            action = queryAction;
            actionCode |= ACTION_QUERY;
        }
        AsyncAction.launch(actionKey, actionCode, action);
    }

    /**
     * Uses query and offset as they stand when run executes.
     */
    class QueryAction implements AsyncAction.Action
    {
        @Override
        public ResponseDto run()
        {
            return WebService.queryByPattern(query, offset);
        }
    }

    class GetAllAction implements AsyncAction.Action
    {
        @Override
        public ResponseDto run()
        {
            return WebService.getFis();
        }
    }

    /**
     * Reports this listener as ready for results at all times.
     */
    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto response)
    {
        Context context = App.getInstance();

        int action = actionCode & ACTION_MASK;
        // E.g. a code of 0x01000005 gives action ACTION_GET_ALL and queryIndex 5.
        int queryIndex = actionCode & ~ACTION_MASK;

        // Pre-filter to only handle results for the last query requested.
        if (queryIndex == currentQueryIndex)
        {

            listAdapter.clear();
            MintResponseStatus status = response.getStatus();

            if (!status.equals(MintResponseStatus.OPERATION_SUCCESS))
            {
                Toast.makeText(context, R.string.mint_network_down, Toast.LENGTH_SHORT).show();
            }
            else if (action == ACTION_QUERY)
            {
                handleQueryResult((FiSearchResults) response.getData());
            }
            else if (action == ACTION_GET_ALL)
            {
                handleGotAllResult((List<FiDto>) response.getData());
            }

            listAdapter.notifyDataSetChanged();
            
            // Focus returns to the search field after each rebuild.
            search.requestFocus();
        }
    }

    /**
     * Adds a most-common banner with the common institutions, then an all-results banner with
     * every row in allList, and a GetMore row while fewer than total are loaded. E.g. total 120, 5
     * common and 50 held gives 55 < 120, so GetMore is added. A null fi list adds a
     * too-many-matches text row instead.
     */
    private void handleQueryResult(FiSearchResults result)
    {
        if (offset == 0)
        {
            total = result.getCount();
        }
        int loaded = 0;
        commonList = result.getCommonList();

        if (commonList != null && commonList.size() >= 0)
        {
            listAdapter.add(new Banner(R.string.mint_most_common));
            for (FiDetailDto dto : commonList)
            {
                listAdapter.add(dto);
            }
            loaded = commonList.size();
        }

        listAdapter.add(new Banner(R.string.mint_all_results));

        List<FiDetailDto> alist = result.getFiList();
        if (alist != null && alist.size() >= 0)
        {
            // The first page keeps the returned list object itself; later pages append to it.
            if (allList == null)
            {
                allList = alist;
            }
            else
            {
                // A later page is added to the rows already held; onItemClick reads their count
                // as the paging offset.
                if (offset == 0)
                {
                    allList.clear();
                }
                allList.addAll(alist);
            }
            loaded += allList.size();
            for (FiDetailDto dto : allList)
            {
                listAdapter.add(dto);
            }
            if (loaded < total)
            {
                listAdapter.add(new GetMore());
            }
        }
        else
        {
            listAdapter.add(fragment.getString(R.string.mint_too_many_matches));
        }
    }

    /**
     * Full-list result: a popular-banks banner followed by each institution; a null result leaves
     * the list empty.
     */
    private void handleGotAllResult(List<FiDto> result)
    {
        if (result != null)
        {
            listAdapter.add(new Banner(R.string.mint_popular_banks));
            for (FiDto row : result)
            {
                listAdapter.add(row);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Object obj = listAdapter.getItem(position);

        if (obj instanceof FiDto)
        {
            FiDto dto = (FiDto) obj;
            long fiId = dto.getFiId();
            Intent intent = new Intent();
            intent.putExtra("fiId", fiId);
            intent.putExtra("fiName", dto.getFiName());
            intent.putExtra("provideCredentials", dto.getProvideCredentials());
            if (dto instanceof FiDetailDto)
            {
                intent.putExtra("fiDetail", (Parcelable) dto);
            }
            intent.setClassName(App.getInstance(), MintConstants.ACTIVITY_FI_ADD);
            if (useRequestCode)
            {
            	fragment.startActivityForResult(intent, MintConstants.REQUEST_ADD_FI_ACCT);
            }
            else
            {
                fragment.startActivity(intent);
                fragment.dismiss();
            }
        }
        else if (obj instanceof GetMore && allList != null)
        {
            // E.g. with 50 rows held the next page starts at 50, while total keeps the first
            // page's count.
            offset = allList.size();
            doQuery();
        }
    }
}
