/*
 * Robolectric tests that render one ChatItem through ChatListAdapter under a chosen timestamp
 * preference. They check the time and nick prefix, the action form of "/me" lines, separator
 * lines, the span over a highlighted body, and an invitation whose clickable room address opens
 * MUC.
 */
package net.valvoza.jabiru.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.*;
import android.widget.*;
import java.util.*;
import net.valvoza.jabiru.*;
import net.valvoza.jabiru.muc.MUC;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ChatListAdapterTest {
	/**
	 * The deprecated Date constructor counts years from 1900 and months from zero, so this is 2
	 * January 2020 at 03:04:05 local time.
	 */
	static final Date D = new Date(120, 0, 2, 3, 4, 5);
	Activity a;

	@Before public void before() { T.noService(); a = Robolectric.buildActivity(Activity.class).setup().get(); }

	TextView render(String ts, ChatItem item) {
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("application_timestamps", ts).commit();
		ArrayList<ChatItem> l = new ArrayList<>();
		l.add(item);
		return (TextView) new ChatListAdapter(a, R.layout.chat_item, R.id.chat_item, l).getView(0, null, new FrameLayout(a));
	}

	/**
	 * Renders with seconds and returns the text under the first span in the highlight colour, or
	 * null if there is none.
	 */
	String highlighted(ChatItem item) {
		Spanned s = (Spanned) render("2", item).getText();
		for (ForegroundColorSpan f : s.getSpans(0, s.length(), ForegroundColorSpan.class))
			if (f.getForegroundColor() == Color.rgb(40, 60, 250)) return s.subSequence(s.getSpanStart(f), s.getSpanEnd(f)).toString();
		return null;
	}

	@Test public void timestampsNickAndSeparators() {
		// Mode 0 shows no time but keeps the leading space, 1 adds hours and minutes, 2 adds
		// seconds; without a nick the angle-bracket prefix is dropped.
		assertEquals(" <bob> hi", render("0", new ChatItem("hi", D, "bob", 0, false)).getText().toString());
		assertEquals("[03:04] <bob> hi", render("1", new ChatItem("hi", D, "bob", 0, false)).getText().toString());
		assertEquals("[03:04:05] hi", render("2", new ChatItem("hi", D)).getText().toString());
		assertEquals("[03:04:05] *bob waves", render("2", new ChatItem("/me waves", D, "bob", 0, false)).getText().toString());
		// Directions 3 and 4 show the body as is, with no time or nick, even in mode 2.
		for (int dir = 3; dir <= 4; dir++) assertEquals("2020/01/02", render("2", new ChatItem("2020/01/02", D, null, dir, false)).getText().toString());
	}

	@Test public void highlightCoversBody() {
		assertEquals("hey alice", highlighted(new ChatItem("hey alice", D, "bob", 0, true)));
		assertEquals("hey alice", highlighted(new ChatItem("hey alice", D, null, 0, true)));
		// fails: ChatListAdapter starts the highlight one character too late on "/me" lines
		assertEquals("greets alice", highlighted(new ChatItem("/me greets alice", D, "bob", 0, true)));
	}

	@Test public void invitationLinkOpensRoom() {
		TextView v = render("0", new ChatItem("room@conference.localhost", D, null, 5, false));
		String text = a.getString(R.string.chat_invitation_string, "room@conference.localhost");
		// The invitation text comes from the string resource; its first clickable span must cover
		// only the room address.
		assertEquals(" " + text, v.getText().toString());
		Spanned s = (Spanned) v.getText();
		ClickableSpan[] c = s.getSpans(0, s.length(), ClickableSpan.class);
		assertEquals("room@conference.localhost", s.subSequence(s.getSpanStart(c[0]), s.getSpanEnd(c[0])).toString());
		c[0].onClick(v);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MUC.class.getName(), i.getComponent().getClassName());
		assertEquals("room@conference.localhost", i.getDataString());
	}
}
