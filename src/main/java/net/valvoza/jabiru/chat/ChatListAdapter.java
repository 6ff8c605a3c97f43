/*
 * Renders each chat item as one styled TextView row of the list. Directions 3 and 4 become
 * centered day separators drawn over a drawable. Every other item is written as "timestamp
 * nick-prefix body", and spans are then laid on offsets computed from those parts: a bold
 * timestamp, a bold colored nick, a clickable invitation and a highlighted body. The timestamp
 * format is read from the "application_timestamps" preference on every getView call.
 */
package net.valvoza.jabiru.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.valvoza.jabiru.R;
import net.valvoza.jabiru.muc.MUC;

public class ChatListAdapter extends ArrayAdapter<ChatItem> {
	private ArrayList<ChatItem> chatItems;
	/**
	 * Palette for nick colors. The index is the absolute value of the hash remainder, so it stays
	 * in 0..11 even for a negative hash: for a hash of -25, -25 % 12 is -1, which gives index 1.
	 */
	private static final int[] colors = {0xffff0000, 0xff000000, 0xffff00ff, 0xff0000ff,
		Color.rgb(143,91,19), Color.rgb(26,120,71),
		Color.rgb(118,87,87), Color.rgb(217,112,0),
		Color.rgb(0,102,121), Color.rgb(121,0,40),
		Color.rgb(35,147,0), Color.rgb(77,94,165)};
	
	public ChatListAdapter(Context context, int resource, int textViewResourceId,
			List<ChatItem> objects) {
		super(context, resource, textViewResourceId, objects);
		// The list must really be an ArrayList, or this cast throws ClassCastException. The
		// adapter reads items through this same list object.
		chatItems = (ArrayList<ChatItem>) objects;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row may still carry a separator's gravity, size, background or padding, so
		// every style is reset below before use.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.chat_item, null);
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		// A value of 0 shows no timestamp, 1 shows hours and minutes, and any other value,
		// including the default "2", adds seconds. A non-numeric stored value makes this throw
		// NumberFormatException.
		final int pref_timestamps = new Integer(sp.getString("application_timestamps", "2"));
		
		((TextView)v).setBackgroundColor(Color.WHITE);
		((TextView)v).setTextColor(Color.rgb(0, 0, 0));
		((TextView)v).setTextSize(14);
		((TextView)v).setGravity(Gravity.NO_GRAVITY);
		((TextView)v).setBackgroundColor(Color.WHITE);
		((TextView)v).setPadding(0, 0, 0, 0);
		((TextView)v).setAutoLinkMask(Linkify.ALL);
		((TextView)v).setMovementMethod(LinkMovementMethod.getInstance());
		
		Date time = chatItems.get(position).getTime();
		String body = chatItems.get(position).getBody();
		final String nick = chatItems.get(position).getNick();
		// Keeps the body as it was before invitation formatting, so the click handler can parse it
		// as the room URI.
		final String mid = body;
		int direction = chatItems.get(position).getDirection();
		
		final boolean me_message = body.startsWith("/me ");
		// Measured before any formatting or "/me " stripping, because the invitation span offsets
		// depend on the item's original length.
		final int body_length = body.length();

		// directions 3 and 4 are day separators, everything else is a message line
		if (direction != 3 && direction != 4) {
			String strTimestamp = "";
			String strBody;
			// direction 5: room invitation
			if (direction == 5) {
				// Autolinking is switched off so that links in the invitation text are not made
				// clickable on their own.
				body = String.format(((TextView)v).getContext().getString(R.string.chat_invitation_string), body);
				((TextView)v).setAutoLinkMask(0);
			}
            if (nick!=null && me_message) {
                // Drops the "/me " prefix. The nick prefix below then becomes "*nick " instead of
                // "<nick> ".
                body = body.substring(4);
            }
			switch (pref_timestamps) {
				case 0:
					break;
				case 1:
					strTimestamp = String.format("[%02d:%02d]", time.getHours(), time.getMinutes());
					break;
				default:
					strTimestamp = String.format("[%02d:%02d:%02d]", time.getHours(), time.getMinutes(), time.getSeconds());
					break;
			}
			// With "[12:05]", nick "ann" and body "hi", the text is "[12:05] <ann> hi". The nick
			// starts at the timestamp length plus 2, which is 9, after the space and the "<" or
			// "*", and runs for 3 characters.
			strBody = (nick==null ? "" : (me_message ? "*"+nick+" " : "<"+nick+"> ")) + body;
			((TextView)v).setText(strTimestamp + " " + strBody);
			Spannable s = (Spannable)((TextView)v).getText();
			
			s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, strTimestamp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if (direction == 5) {
				// The span covers body_length characters and ends one character before the end of
				// the text.
				s.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (mid != null) {
							Intent i = new Intent(widget.getContext(), MUC.class);
							i.setData(Uri.parse(mid));
							widget.getContext().startActivity(i);
						}
					}
				}, ((TextView)v).getText().length() - body_length - 1, ((TextView)v).getText().length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			if (nick!=null) {
				s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), strTimestamp.length()+2, strTimestamp.length()+2+nick.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				s.setSpan(new ForegroundColorSpan(colors[Math.abs(nick.hashCode()%colors.length)]), strTimestamp.length()+2, strTimestamp.length()+2+nick.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			if (chatItems.get(position).isHighlighted()) {
				// The highlight starts after "<nick> " plus the separating space, which is nick
				// length plus 4, or after "*nick " and the space, nick length plus 3. Without a
				// nick, it starts after the single space.
				s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), strTimestamp.length()+(nick==null ? 1 : nick.length()+(me_message ? 3 : 4)), ((TextView)v).getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				s.setSpan(new ForegroundColorSpan(Color.rgb(40,60,250)), strTimestamp.length()+(nick==null ? 1 : nick.length()+(me_message ? 3 : 4)), ((TextView)v).getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			// Direction 1 gets a tinted background and direction 2 gets green text. All other
			// message directions keep the black-on-white reset above.
			if (direction == 1) {
				((TextView)v).setBackgroundColor(Color.rgb(180, 200, 201));
			} else if (direction == 2) {
				((TextView)v).setTextColor(Color.rgb(60, 255, 60));
			}
		} else {
			((TextView)v).setText(body);
			((TextView)v).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			((TextView)v).setTextSize(20);
			((TextView)v).setBackgroundDrawable(((TextView)v).getContext().getResources().getDrawable(direction == 3 ? R.drawable.history_dayfrom : R.drawable.history_dayto));
			((TextView)v).setPadding(0, direction == 3 ? 5 : 0, 0, direction == 4 ? 5 : 0);
		}

		return v;
	}

}
