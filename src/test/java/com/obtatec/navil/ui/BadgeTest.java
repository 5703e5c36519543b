package com.obtatec.navil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.view.KeyEvent;

import com.obtatec.navil.G;
import com.obtatec.navil.Phone;
import com.obtatec.navil.R;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.framework.TextSView;
import com.obtatec.navil.ui.workspace.AttentionProvider;
import com.obtatec.navil.ui.workspace.CellUnitSView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Missed calls and unread messages as badges on the dialer, the messaging app and the
 * folders holding them. The phone's call log and message store are small tables here.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
	private Phone phone;

	/** A provider over one table with the columns the launcher's queries read. */
	public static class Store extends ContentProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("create table t (_id integer primary key, type integer, new integer,"
					+ " read integer, date integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return mDb.query("t", projection, selection, args, null, null, sort);
		}

		/** Notifies as the platform's providers do; the message stores also notify mms-sms. */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = mDb.insert("t", null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			if (!CallLog.AUTHORITY.equals(uri.getAuthority())) {
				getContext().getContentResolver().notifyChange(Telephony.MmsSms.CONTENT_URI, null);
			}
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Before
	public void setUp() {
		Phone booted = Phone.boot();
		Robolectric.setupContentProvider(Store.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(Store.class, "sms");
		Robolectric.setupContentProvider(Store.class, "mms");
		// Three new missed calls; a missed call already seen and a new answered call do not count.
		call(CallLog.Calls.MISSED_TYPE, 1);
		call(CallLog.Calls.MISSED_TYPE, 1);
		call(CallLog.Calls.MISSED_TYPE, 1);
		call(CallLog.Calls.MISSED_TYPE, 0);
		call(CallLog.Calls.INCOMING_TYPE, 1);
		// Four unread text messages and one unread multimedia message; two read ones.
		for (int i = 0; i < 4; i++) {
			message(Telephony.Sms.Inbox.CONTENT_URI, 0);
		}
		message(Telephony.Sms.Inbox.CONTENT_URI, 1);
		message(Telephony.Sms.Inbox.CONTENT_URI, 1);
		message(Telephony.Mms.Inbox.CONTENT_URI, 0);
		phone = booted.start();
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	@Test
	public void missedCallsAndUnreadMessagesShowOnTheirApps() {
		Phone.waitUntil(() -> G.sMissCallCount == 3 && G.sMissMmsCount == 5);
		Phone.settle();
		assertEquals(3, badge(Desk.item("Phone")));
		assertEquals(5, badge(Desk.item("Messaging")));
		assertEquals(0, badge(Desk.item("Gallery")));

		// A new text message: the message store tells its observers, the count follows.
		message(Telephony.Sms.Inbox.CONTENT_URI, 0);
		Phone.waitUntil(() -> G.sMissMmsCount == 6);
		Phone.settle();
		assertEquals(6, badge(Desk.item("Messaging")));
	}

	@Test
	public void aFolderShowsTheCountsOfTheAppsInIt() {
		Phone.waitUntil(() -> G.sMissCallCount == 3 && G.sMissMmsCount == 5);
		Desk.drag(phone, Phone.center(Desk.item("Phone")), Phone.center(Desk.item("Gallery")));
		String title = Phone.app().getString(R.string.default_folder_title);
		assertEquals(3, badge(Desk.item(title)));
		// Out of edit mode again, so the next drag starts with a long press.
		Desk.key(phone, KeyEvent.KEYCODE_BACK);
		Desk.drag(phone, Phone.center(Desk.item("Messaging")), Phone.center(Desk.item(title)));
		assertEquals(8, badge(Desk.item(title)));

		// A badge shows at most 99+, and none for nothing.
		AttentionProvider provider = (AttentionProvider) AttentionProvider.getInstance();
		assertEquals("99+", Phone.onGL(() -> ((TextSView) provider.getSView(100)).getText()));
		assertEquals("99", Phone.onGL(() -> ((TextSView) provider.getSView(99)).getText()));
		assertNull(Phone.onGL(() -> provider.getSView(0)));
	}

	/** The count the item draws in its badge. */
	private static int badge(SView sv) {
		return Phone.onGL(() -> {
			Field count = CellUnitSView.class.getDeclaredField("mAttentionCount");
			count.setAccessible(true);
			return count.getInt(sv);
		});
	}

	private static void call(int type, int isNew) {
		ContentValues v = new ContentValues();
		v.put("type", type);
		v.put("new", isNew);
		v.put("date", System.currentTimeMillis());
		Phone.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	private static void message(Uri inbox, int read) {
		ContentValues v = new ContentValues();
		v.put("read", read);
		v.put("date", System.currentTimeMillis());
		Phone.app().getContentResolver().insert(inbox, v);
	}
}
