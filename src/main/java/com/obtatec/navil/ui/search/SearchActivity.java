/*
 * Searches installed apps as the user types in an action-bar SearchView and lists the matches,
 * followed by up to two net-search entries for a store app and a search app when those are
 * installed. Setup happens in onCreateOptionsMenu through initSearch, which builds the list,
 * adapter and keyboard receiver and schedules a lazy SApplicationInfo init 300 ms later. Each
 * query change runs performSearch, which fills mOutDataSet through SApplicationInfo.search1 and
 * then appends the net-search entries. mHandler reruns the latest query whenever an ICON_DONE
 * message arrives. Tapping a row hides the soft keyboard first and starts the target once the
 * input method reports back, or at once if nothing was hidden.
 */
package com.obtatec.navil.ui.search;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.obtatec.navil.G;
import com.obtatec.navil.NavilToast;
import com.obtatec.navil.R;
import com.obtatec.navil.utils.Logit;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnTouchListener so that touching the result list hides the soft keyboard.
 */
public class SearchActivity extends Activity implements OnTouchListener {

    /**
     * Message code handled by mHandler, which then reruns performSearch with mLastSearchKey, so
     * the refresh uses the current text rather than the query that caused the message.
     */
    public static final int ICON_DONE = 100;
    // back listView information
    private List<SApplicationInfo> mOutDataSet;
    /**
     * Created in initSearch, so performSearch and clearListView must not run before initSearch has
     * built the list and adapter.
     */
    private BaseAdapter mListViewAdapter;
    private ListView mSearchResultListView;

    // upper layer
    private SearchView mSearchView;

    /**
     * Holds the clicked position between the hide-keyboard request and its asynchronous result.
     */
    private SoftPadResultReceiver mSoftPadResultReceiver;

    /**
     * Created during field initialization, so it is bound to the looper of the thread that
     * constructs the activity; it also runs the lazy-init runnable and the receiver callbacks.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ICON_DONE) {
                Logit.d("v1", "handle message, msg=" + mLastSearchKey);
                performSearch(mLastSearchKey);
            }
        };
    };

    /**
     * Built by initNetSearchItem; the same instances are appended on every search, so their
     * intents carry the latest key.
     */
    private List<SApplicationInfo> mNetSearchItems; // 分别是在应用商店搜索与百度搜索
    /**
     * Starts empty, so an ICON_DONE message that arrives before any typing searches with "".
     */
    private String mLastSearchKey = "";

    // Internet search item info
    private final String BAIDU_PACKAGENAME = "com.baidu.searchbox_gionee";
    private final String BAIDU_CLASSNAME = "com.baidu.searchbox.MainActivity";
    private final String ESTORE_PACKAGENAME = "com.obtatec.aora.market";
    private final String ESTORE_CLASSNAME = "com.obtatec.aora.market.GoApkLoginAndRegister";

    // Final values for baidu search intent
    private final String BAIDU_SEARCH_ACTION = "com.baidu.searchbox.action.SEARCH";
    private final String ESTORE_SEARCH_ACTION = "com.obtatec.aora.market.GoMarketSearchResult";

    /**
     * Net-search rows start their stored implicit intent, and other rows get an explicit component
     * with FLAG_ACTIVITY_NEW_TASK. Any exception, such as a position that no longer exists because
     * the list changed after the tap or an activity that cannot be found, ends in the not_find_app
     * toast.
     */
    private void doStartActivityAt(int clickedPos) {
        try {
            SApplicationInfo itemInfo = mOutDataSet.get(clickedPos);
            boolean isNetSearchItem = itemInfo.isNetSearchItem();
            Intent intent = new Intent();
            if (isNetSearchItem) {
                intent = itemInfo.getNetSearchIntent();
            } else {
                ComponentName componentName = new ComponentName(itemInfo.mPackageName, itemInfo.mClassName);
                intent.setComponent(componentName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
        } catch (Exception e) {
            NavilToast.showMessage(R.string.not_find_app);
        }
    }

    /**
     * Only empties the data; the no-result text is handled by the callers.
     */
    private void clearListView() {
        mOutDataSet.clear();
        mListViewAdapter.notifyDataSetChanged();
    }

    private Runnable mLazyInitRunnable = new Runnable() {

        @Override
        public void run() {
            // Drops pending ICON_DONE messages and callbacks first, so stale refreshes do not run
            // before init. It then searches the current query, because the user may have typed
            // during the 300 ms delay.
            mHandler.removeCallbacksAndMessages(null);
            SApplicationInfo.init(getApplicationContext(), true);
            CharSequence ks = mSearchView.getQuery();
            String keyString = ks.toString();
            if (keyString.length() > 0) {
                performSearch(keyString);
            } else {
                clearListView();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /* 根据主题加载布局 */
        boolean isWhite = G.sSystemThemeWhite;
        if (isWhite) {
            setTheme(R.style.Theme_Launcher_Search);
        } else {
            setTheme(R.style.Theme_Launcher_Search);
        }
        // setTheme runs before super.onCreate and setContentView so that the window picks up the
        // theme.
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        // Enabling the home button routes taps to onOptionsItemSelected as android.R.id.home,
        // which finishes the activity.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.back_icon_black);

        setContentView(R.layout.search);
    }

    private void performSearch(String key) {
        SApplicationInfo.search1(mOutDataSet, getApplicationContext(), key, mHandler);
        // Net-search entries are appended after the app matches, so they always sit at the end of
        // the list.
        addNetSearchResult(mOutDataSet, key);

        mListViewAdapter.notifyDataSetChanged();
        TextView emptyView = (TextView) this.findViewById(R.id.gn_no_search_result_view);
        // show the "no result" text when the query matched nothing
        if (key.length() > 0 && mOutDataSet.size() == 0 && SApplicationInfo.sInitDone) {
            int paddingTop = getResources().getDimensionPixelSize(R.dimen.no_result_padding_top);
            emptyView.setPadding(0, paddingTop, 0, 0);
            emptyView.setText(R.string.gn_no_search_result);
        }
    }

    /**
     * Mutates the shared intents in place, and putExtra replaces the earlier key; typing "ma" then
     * "map" leaves key_value as "map".
     */
    private void addNetSearchResult(List<SApplicationInfo> datas, String key) {
        for (SApplicationInfo info : mNetSearchItems) {
            Intent intent = info.getNetSearchIntent();
            intent.putExtra("key_value", key);
            datas.add(info);
        }

    }

    /**
     * Queries the launcher activities once and adds an entry only when the exact package and class
     * pair is among them. The store entry is added before the search-app entry, and clearing first
     * keeps repeated calls from duplicating entries.
     */
    private void initNetSearchItem() {
        if (mNetSearchItems == null)
            mNetSearchItems = new ArrayList<SApplicationInfo>();

        Context mContext = getApplicationContext();
        PackageManager packageManager = mContext.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appConfigs = packageManager.queryIntentActivities(mainIntent, 0);
        mNetSearchItems.clear();
        Resources res = this.getResources();
        int titleId;
        if (hasApp(appConfigs, ESTORE_PACKAGENAME, ESTORE_CLASSNAME)) {
            titleId = R.string.net_search_in_estore;
            String title = res.getString(titleId);
            SApplicationInfo info = new SApplicationInfo();
            setNetSearchItemInfo(appConfigs, info, title, ESTORE_PACKAGENAME, ESTORE_CLASSNAME,
                    ESTORE_SEARCH_ACTION);
            mNetSearchItems.add(info);
        }

        if (hasApp(appConfigs, BAIDU_PACKAGENAME, BAIDU_CLASSNAME)) {
            titleId = R.string.net_search_in_baidu;
            String title = res.getString(titleId);
            SApplicationInfo info = new SApplicationInfo();
            setNetSearchItemInfo(appConfigs, info, title, BAIDU_PACKAGENAME, BAIDU_CLASSNAME,
                    BAIDU_SEARCH_ACTION);
            mNetSearchItems.add(info);
        }
    }

    /**
     * The intent has only an action and CATEGORY_DEFAULT, with no component. If no activity
     * handles the action, startActivity throws and doStartActivityAt shows the toast.
     */
    private void setNetSearchItemInfo(List<ResolveInfo> appConfigs, SApplicationInfo info, String title,
            String packageName, String className, String action) {
        info.mPackageName = packageName;
        info.mClassName = className;
        info.mIcon = getNetSearchItemIcon(appConfigs, packageName, className);
        info.mTitle = title;
        info.setNetSearchItem(true);
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(action);
        info.setNetSearchIntent(intent);
    }

    /**
     * Returns the launcher icon from the first matching ResolveInfo; with no match it falls back
     * to G.getWaitIcon.
     */
    private Drawable getNetSearchItemIcon(List<ResolveInfo> appConfigs, String packageName, String className) {
        Drawable icon = null;
        for (ResolveInfo res : appConfigs) {
            String packageName2 = res.activityInfo.packageName;
            String className2 = res.activityInfo.name;
            if (packageName.equals(packageName2) && className.equals(className2)) {
                icon = G.getIcon(res);
                return icon;
            }
        }
        icon = G.getWaitIcon();
        return icon;
    }

    /**
     * Linear scan of the launcher activities that returns on the first exact package and class
     * match.
     */
    private boolean hasApp(List<ResolveInfo> appConfigs, String packageName, String className) {
        boolean hasApp = false;
        for (ResolveInfo res : appConfigs) {
            String packageName2 = res.activityInfo.packageName;
            String className2 = res.activityInfo.name;
            if (packageName.equals(packageName2) && className.equals(className2)) {
                hasApp = true;
                return hasApp;
            }
        }
        return hasApp;
    }

    @Override
    protected void onPause() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // mSearchView stays null until the options menu has been created.
        if (mSearchView != null) {

            im.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logit.d("search", "destroy search act");
        // Clears the queue so that neither the delayed runnable nor an ICON_DONE refresh runs
        // after destruction, then releases the SApplicationInfo state.
        mHandler.removeCallbacksAndMessages(null);
        SApplicationInfo.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == mSearchResultListView) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(mSearchResultListView.getWindowToken(), 0);
        }
        // Returns false so the list still gets the event for scrolling and item clicks.
        return false;
    }

    /**
     * Called from onCreateOptionsMenu because mSearchView exists only once the menu's action view
     * has been inflated. Any later menu creation runs this setup again.
     */
    private void initSearch() {
        // First call the FuzzyMatcher init
        FuzzyMatcher.init();

        // set data send receiver
        mSoftPadResultReceiver = new SoftPadResultReceiver(mHandler);

        // lazy init
        mHandler.postDelayed(mLazyInitRunnable, 300);
        // Runs synchronously, so the net-search entries exist before the first query change can
        // reach performSearch.
        initNetSearchItem();

        // request focus
        SearchView s = mSearchView;
        s.requestFocus();

        // set query text change listener
        s.setOnQueryTextListener(new OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                boolean emptyEvent = false;

                // Stored before searching so that later ICON_DONE refreshes use this text.
                mLastSearchKey = newText;

                TextView noResultHide = (TextView) findViewById(R.id.gn_no_search_result_view);
                // Clears any earlier no-result text; performSearch sets it again if this query
                // also finds nothing.
                noResultHide.setText("");

                if (newText.length() <= 0) {
                    clearListView();
                    emptyEvent = true;
                } else {
                    performSearch(newText);
                }

                // Returns true only for empty text, reporting the change as handled; for other
                // text it returns false, leaving the SearchView's default handling in place.
                return emptyEvent;
            }
        });

        // init the list view
        mSearchResultListView = (ListView) findViewById(R.id.gn_search_applist);
        mOutDataSet = new ArrayList<SApplicationInfo>();

        // The list hides itself and shows this text view whenever the adapter count is 0.
        mSearchResultListView.setEmptyView(findViewById(R.id.gn_no_search_result_view));

        mSearchResultListView.setOnTouchListener(this);

        mListViewAdapter = new BaseAdapter() {

            private LayoutInflater mInflater = LayoutInflater.from(SearchActivity.this);

            @Override
            public int getCount() {
                return mOutDataSet.size();
            }

            @Override
            public Object getItem(int position) {
                return mOutDataSet.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Uses the position as the id; rows are not stable across searches.
                return position;
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {

                View item = convertView;
                // Reuses recycled rows and inflates a new row only when none is offered, so every
                // field must be set on each call.
                if (item == null) {
                    item = mInflater.inflate(R.layout.search_result_list_item, null);
                }
                SApplicationInfo itemData = mOutDataSet.get(pos);

                Drawable appIcon = itemData.mIcon;
                ImageView imageView = (ImageView) item.findViewById(R.id.search_rs_item_icon);
                imageView.setImageDrawable(appIcon);

                TextView textView = (TextView) item.findViewById(R.id.search_rs_item_label);
                textView.setText(itemData.mTitle);

                return item;
            }
        };

        mSearchResultListView.setAdapter(mListViewAdapter);
        mSearchResultListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is saved before hiding the keyboard because the result arrives
                // later through the receiver.
                mSoftPadResultReceiver.setPosition(position);
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                boolean state = im.hideSoftInputFromWindow(mSearchView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS, mSoftPadResultReceiver);
                // if the soft pad was not hidden, no result callback comes, so start directly
                if (state == false) {
                    doStartActivityAt(position);
                }

            }

        });

        DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
        // Width below height counts as portrait; only then is the keyboard forced visible on
        // entry.
        boolean mp = dm.widthPixels < dm.heightPixels ? true : false;
        if (mp)
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.search_view);

        mSearchView = (SearchView) searchMenuItem.getActionView();
        // Keeps the search field expanded instead of showing only an icon.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint(getString(R.string.search_view_query_hint));

        // initial search
        initSearch();

        // return super result
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;

        }
        // Reports every item as handled, including ids that this switch does not handle.
        ret = true;
        return ret;
    }

    /**
     * Constructed with mHandler, so onReceiveResult runs on that handler's thread after the
     * keyboard hide request completes.
     */
    private class SoftPadResultReceiver extends ResultReceiver {

        public SoftPadResultReceiver(Handler handler) {
            super(handler);
        }

        private int mClickedPos;

        public void setPosition(int pos) {
            mClickedPos = pos;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Ignores resultCode and launches whatever position was set last.
            doStartActivityAt(mClickedPos);

        }
    }
}
