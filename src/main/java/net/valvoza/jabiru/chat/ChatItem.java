/*
 * Holds one conversation line and carries it across the binder. writeToParcel writes body, time in
 * milliseconds, nick, direction and the highlight flag as an int, and the Parcel constructor reads
 * them back in that same order, so the two must change together.
 */
package net.valvoza.jabiru.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One line of a conversation. Directions: 0 received, 1 sent, 2 room event, 3 and 4 day
 * separators, 5 room invitation.
 */
public class ChatItem implements Parcelable {
	private String body;
	private Date time;
	private String nick;
	private int direction;
	private boolean highlighted;

	/**
	 * Stamps the current time. An item made this way has no nick, direction 0 and no highlight.
	 */
	public ChatItem(String body) {
		this(body, new Date());
	}

	public ChatItem(String body, Date time) {
		this(body, time, null, 0, false);
	}

	public ChatItem(String body, Date time, String nick, int direction, boolean highlighted) {
		this.body = body;
		this.time = time;
		this.nick = nick;
		this.direction = direction;
		this.highlighted = highlighted;
	}

	public ChatItem(Parcel in) {
		this(in.readString(), new Date(in.readLong()), in.readString(), in.readInt(), in.readInt() != 0);
	}

	public String getBody() {
		return body;
	}

	public Date getTime() {
		return time;
	}

	public String getNick() {
		return nick;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(body);
		out.writeLong(time.getTime());
		out.writeString(nick);
		out.writeInt(direction);
		// true goes as 1, and the Parcel constructor treats any non-zero value as true.
		out.writeInt(highlighted ? 1 : 0);
	}

	/**
	 * Used by createTypedArrayList on the proxy side to rebuild the lists that getMessages
	 * returns.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ChatItem createFromParcel(Parcel in) {
			return new ChatItem(in);
		}

		public ChatItem[] newArray(int size) {
			return new ChatItem[size];
		}
	};
}
