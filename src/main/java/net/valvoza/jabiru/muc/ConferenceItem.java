/*
 * Holds the host, room, nick and password of a group chat entry and flattens them into an Android
 * Parcel. The Parcel constructor reads the four strings in the same order writeToParcel writes
 * them (host, room, nick, password). Changing one order without the other would mix up the fields.
 */
package net.valvoza.jabiru.muc;

import android.os.Parcel;
import android.os.Parcelable;

public class ConferenceItem implements Parcelable {
	
	private String host;
	private String nick;
	private String password;
	private String room;
	
	public ConferenceItem(String host, String room, String nick, String password) {		
		this.host = host;
		this.room = room;
		this.nick = nick;
		this.password = password;
	}	
	
	public ConferenceItem(Parcel in) {
		host = in.readString();
		room = in.readString();
		nick = in.readString();
		password = in.readString();
	}	
	
	public String getHost() {
		return host;
	}
	
	public String getRoom() {
		return room;
	}
	
	public String getNick() {
		return nick;
	}
	
	public String getPassword() {
		return password;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(host);
		out.writeString(room);
		out.writeString(nick);
		out.writeString(password);		
	}	
	
	/**
	 * Used by the Parcelable mechanism to rebuild single items and arrays from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ConferenceItem createFromParcel(Parcel in) {
            return new ConferenceItem(in);
        }

        public ConferenceItem[] newArray(int size) {
            return new ConferenceItem[size];
        }
    };
	
}
