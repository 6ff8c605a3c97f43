/*
 * Holds one room occupant's nickname, a numeric status and the status text. It is built either
 * from a full occupant address plus its presence, or from a parcel, so it can cross the service
 * binding.
 */
package net.valvoza.jabiru.muc;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.Presence;

public class MUCUser implements Parcelable {
	private String nick;
	private int status;
	private String statusMessage;

	public String getNick() {
		return this.nick;
	}

	public int getStatus() {
		return this.status;
	}

	public String getStatusMessage() {
		return this.statusMessage;
	}

	public MUCUser(String nickString, Presence presence) {
		// Only the part after the first slash is kept, so "room@service/alice" gives "alice". An
		// address with no slash gives an empty nick.
		String s[] = nickString.split("/");

		if (s.length > 1) {
			this.nick = s[1];
		} else {
			this.nick = "";
		}

		// status codes: 1 chat, 2 online, 3 away, 4 xa, 5 dnd
		if (presence != null) {
			// A presence with no mode, or a mode not checked below, counts as online (2).
			this.status = 2;

			if (presence.getMode() == Presence.Mode.available) {
				this.status = 2;
			} else if (presence.getMode() == Presence.Mode.away) {
				this.status = 3;
			} else if (presence.getMode() == Presence.Mode.chat) {
				this.status = 1;
			} else if (presence.getMode() == Presence.Mode.dnd) {
				this.status = 5;
			} else if (presence.getMode() == Presence.Mode.xa) {
				this.status = 4;
			}

			this.statusMessage = presence.getStatus();
		} else {
			this.status = 2;
			this.statusMessage = null;
		}
	}

	/**
	 * Reads the fields in the same order that writeToParcel writes them. Changing one side without
	 * the other mixes the fields up.
	 */
	public MUCUser(Parcel in) {
		this.nick = in.readString();
		this.status = in.readInt();
		this.statusMessage = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(nick);
		out.writeInt(status);
		out.writeString(statusMessage);
	}
	
	public static final Parcelable.Creator CREATOR =
		new Parcelable.Creator() {
	        public MUCUser createFromParcel(Parcel in)
	        {
	        	return new MUCUser(in);
	        }

	        public Object[] newArray(int size)
	        {
	        	return new MUCUser[size];
	        }
	    };


}
