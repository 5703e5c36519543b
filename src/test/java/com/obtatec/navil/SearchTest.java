/*
 * Checks the app search screen. setUp boots the device, installs two apps with Chinese titles and
 * starts the launcher. Each test opens the search activity through the launcher's options menu and
 * waits until SApplicationInfo reports its initialisation is done. It then types queries into the
 * SearchView and reads the titles of the result adapter's items. Taps go through
 * ListView.performItemClick, and the started intent is read from the search activity's shadow.
 */
package com.obtatec.navil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Window;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.obtatec.navil.ui.search.SApplicationInfo;
import com.obtatec.navil.ui.search.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search screen, opened from the launcher's menu, finds the phone's apps. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private Phone phone;
	private ActivityController<SearchActivity> search;
	private SearchView query;
	private ListView list;

	@Before
	public void setUp() {
		Phone.boot();
		// The installs come between boot and start, so the two apps are present when the launcher
		// starts.
		Phone.install("com.tencent.mm", "com.tencent.mm.ui.LauncherUI", "微信");
		Phone.install("com.yulong.calc", "com.yulong.calc.Calculator", "计算器");
		phone = new Phone().start();
	}

	@After
	public void tearDown() {
		// search stays null if a test fails before openSearch, so it is only torn down when it was
		// built.
		if (search != null) {
			search.pause().stop().destroy();
		}
		phone.stop();
	}

	@Test
	public void findsAppsByTitleAndPinyinAndStartsTheTappedOne() {
		openSearch();
		// Latin queries find the Chinese titles through their pinyin, by initials or by full
		// spelling.
		assertEquals(Arrays.asList("微信"), type("wx"));
		assertEquals(Arrays.asList("计算器"), type("jisuanqi"));
		assertEquals(Arrays.asList("Calculator"), type("calc"));
		// A query with no match leaves the list empty and shows the no-result text.
		assertEquals(Arrays.asList(), type("zzqq"));
		assertEquals(phone.activity.getString(R.string.gn_no_search_result), noResultText());

		type("weixin");
		// getView builds a fresh row for position 0, and performItemClick passes it to the list's
		// item-click listener.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Phone.idle();
		Intent started = shadowOf(search.get()).getNextStartedActivity();
		assertEquals("com.tencent.mm.ui.LauncherUI", started.getComponent().getClassName());
		// The app is started from the search activity with NEW_TASK set.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** Titles spelled alike are all kept; the launcher itself is not listed. */
	@Test
	public void sameTitledAppsAreBothListedButNotTheLauncher() {
		// A second package with the same title is installed before the search screen opens.
		Phone.install("com.tencent.mm.clone", "com.tencent.mm.clone.LauncherUI", "微信");
		openSearch();
		assertEquals(Arrays.asList("微信", "微信"), type("wx"));
		// The launcher's own name finds nothing.
		assertEquals(Arrays.asList(), type(phone.activity.getString(R.string.application_name)));
	}

	/** With the app store installed its row follows every search and searches the store. */
	@Test
	public void storeRowSearchesTheStoreForTheQuery() {
		Phone.install("com.obtatec.aora.market", "com.obtatec.aora.market.GoApkLoginAndRegister", "Store");
		openSearch();
		// Even when no app matches, the store row is the only item and the no-result text is
		// empty.
		assertEquals(Arrays.asList(phone.activity.getString(R.string.net_search_in_estore)), type("zzqq"));
		assertEquals("", noResultText());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Phone.idle();
		Intent started = shadowOf(search.get()).getNextStartedActivity();
		// The store row starts an intent with the store's search action and the query as the
		// key_value extra.
		assertEquals("com.obtatec.aora.market.GoMarketSearchResult", started.getAction());
		assertEquals("zzqq", started.getStringExtra("key_value"));
	}

	/** MENU, then the search item; the started activity is what Android then creates. */
	private void openSearch() {
		// Runs the options-menu item by id through the window, without a real menu key.
		phone.activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL,
				R.id.option_menu_search_id, 0);
		Phone.settle();
		// The launcher's started intent is used to build SearchActivity, since Robolectric does
		// not create the started activity itself.
		search = Robolectric.buildActivity(SearchActivity.class,
				shadowOf(phone.activity).getNextStartedActivity()).setup();
		// Polls until the static flag shows the app list has been loaded.
		Phone.waitUntil(() -> SApplicationInfo.sInitDone);
		query = Phone.find(search.get().getWindow().getDecorView(), SearchView.class);
		list = search.get().findViewById(R.id.gn_search_applist);
	}

	private List<String> type(String text) {
		query.setQuery(text, false);
		Phone.idle();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(((SApplicationInfo) list.getAdapter().getItem(i)).mTitle));
		}
		return titles;
	}

	private String noResultText() {
		return ((TextView) search.get().findViewById(R.id.gn_no_search_result_view)).getText().toString();
	}
}
