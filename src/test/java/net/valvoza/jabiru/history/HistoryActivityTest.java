/*
 * Logs messages through HistoryHelper, opens HistoryActivity for one jid and reads its list back
 * as one string of direction plus body per row. The first test covers the contact spinner, date
 * rows, the date picker, the share menu item and the copy context item. The second covers loading
 * older pages when the list scrolls near its top, and a list that stays unchanged with storage
 * unmounted. Before each test the service is absent, external storage is mounted and the static
 * contacts cache is emptied.
 */
package net.valvoza.jabiru.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.*;
import java.util.Date;
import net.valvoza.jabiru.*;
import net.valvoza.jabiru.chat.ChatItem;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
	@Before public void before() {
		// The contacts cache is a static field, so it outlives a test; clearing it keeps contacts
		// logged by an earlier test out of the spinner.
		T.noService(); ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); HistoryHelper.contactsCache.clear();
	}

	static HistoryActivity open(String jid) {
		// The jid is passed as the intent's data Uri, and the activity is fully set up before the
		// caller reads its views.
		HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class, new Intent(T.app(), HistoryActivity.class).setData(Uri.parse(jid))).setup().get();
		T.idle();
		return a;
	}

	static String rows(HistoryActivity a) {
		ListAdapter ad = a.getListView().getAdapter();
		StringBuilder b = new StringBuilder();
		// Each row gives its direction digit followed by its body, so an outgoing "b2" reads "1b2"
		// and a direction 4 date row reads "42020/01/01".
		for (int i = 0; i < ad.getCount(); i++) { ChatItem c = (ChatItem) ad.getItem(i); b.append(c.getDirection()).append(c.getBody()).append(' '); }
		return b.toString().trim();
	}

	@Test public void showsDaysPicksDateEmailsAndCopies() {
		// The deprecated Date constructor counts years from 1900 and months from zero, so (120, 0,
		// 1) is 2020-01-01; a@x is logged only to give the spinner a second contact.
		HistoryHelper.logMessage("a@x", null, 0, new Date(120, 0, 1, 10, 0), "a1");
		HistoryHelper.logMessage("b@x", null, 0, new Date(120, 0, 1, 9, 0), "b1");
		HistoryHelper.logMessage("b@x", null, 1, new Date(120, 0, 1, 9, 5), "b2");
		HistoryHelper.logMessage("b@x", null, 0, new Date(120, 0, 3, 8, 0), "b3");
		HistoryActivity a = open("b@x");
		Spinner s = (Spinner) a.findViewById(R.id.history_contact);
		assertEquals(2, s.getCount());
		assertEquals("a@x", s.getItemAtPosition(0));
		// The opened jid b@x is preselected at position 1, after a@x.
		assertEquals(1, s.getSelectedItemPosition());
		// Jan 1 brings b1, b2 and a direction 4 row dated 2020/01/01; Jan 3 brings a direction 3
		// row, b3 and a direction 4 row, all dated 2020/01/03.
		assertEquals("0b1 1b2 42020/01/01 32020/01/03 0b3 42020/01/03", rows(a));
		shadowOf(a).clickMenuItem(Menu.FIRST + 1);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The share item starts a chooser whose wrapped intent carries the text, and the outgoing
		// b2 is marked "<to>".
		assertTrue(text, text.contains("b1") && text.contains("<to> b2") && text.contains("b3"));
		RoboMenuItem copy = new RoboMenuItem(Menu.FIRST);
		copy.setGroupId(1);
		// With group id 1, the copied text is the body of row 1, b2.
		assertTrue(a.onContextItemSelected(copy));
		assertEquals("b2", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		((DatePicker) a.findViewById(R.id.history_date)).updateDate(2020, 0, 2);
		a.findViewById(R.id.history_date_set).performClick();
		// After choosing Jan 2 and pressing set, the Jan 3 rows are gone.
		assertEquals("0b1 1b2 42020/01/01", rows(a));
	}

	@Test public void scrollingNearTopLoadsOlderPages() {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < 310; i++) {
			HistoryHelper.logMessage("c@x", null, 0, new Date(120, 0, 1, 10, 0, i), "m" + i);
			if (i % 10 == 9) HistoryHelper.commit(true);
			all.append("0m").append(i).append(' ');
		}
		// the list opens at its top, so its first layout already loads the second page
		HistoryActivity a = open("c@x");
		// 310 messages a second apart, committed every ten. m10 to m309 make 300 rows and the date
		// row makes 301, so m0 to m9 are still unloaded.
		assertEquals(301, a.getListView().getAdapter().getCount());
		assertTrue(rows(a).startsWith("0m10 0m11 "));
		// First visible row 0 counts as near the top, so the last ten messages load in front.
		shadowOf(a.getListView()).getOnScrollListener().onScroll(a.getListView(), 0, 5, 301);
		T.idle();
		assertEquals(all + "42020/01/01", rows(a));
		// with no storage, a new date and a scroll keep the list as it is
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		a.findViewById(R.id.history_date_set).performClick();
		shadowOf(a.getListView()).getOnScrollListener().onScroll(a.getListView(), 0, 5, 311);
		T.idle();
		assertEquals(all + "42020/01/01", rows(a));
	}
}
