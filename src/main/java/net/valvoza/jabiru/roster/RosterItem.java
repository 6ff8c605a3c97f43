/*
 * Tracks one contact's presence per resource in three maps that share the resource as key, and
 * derives the contact's shown status and message from the best resource. setPresence and
 * getResources synchronize on the item, because presence is written by connection threads while
 * binder threads read it. The item also travels whole through a Parcel: the jid, then the three
 * maps in a fixed order.
 */
package net.valvoza.jabiru.roster;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A contact and the presence of each of its resources, keyed by resource.
 */
public class RosterItem implements Parcelable {
	// status codes: 0 offline, 1 chat, 2 online, 3 away, 4 xa, 5 dnd
	public static final String[] STATUSES = { "Offline", "Chat", "Online", "Away", "Extended away", "Do not disturb" };

	private String jabberid;
	/**
	 * The three maps keep the same keys, because setPresence adds or removes a resource in all of
	 * them together.
	 */
	private HashMap<String, Integer> priorities = new HashMap<String, Integer>();
	private HashMap<String, Integer> statuses = new HashMap<String, Integer>();
	private HashMap<String, String> messages = new HashMap<String, String>();

	public RosterItem(String jabberid) {
		this.jabberid = jabberid;
	}

	public RosterItem(Parcel in) {
		this(in.readString());
		// Read in the order writeToParcel writes them. A null class loader is enough because the
		// values are strings and integers.
		in.readMap(priorities, null);
		in.readMap(statuses, null);
		in.readMap(messages, null);
	}

	public String getJabberid() {
		return jabberid;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, Integer> getPriorities() {
		return priorities;
	}

	public HashMap<String, Integer> getStatuses() {
		return statuses;
	}

	/* status 0 removes the resource */
	public synchronized void setPresence(String resource, int status, int priority, String message) {
		if (status == 0) {
			priorities.remove(resource);
			statuses.remove(resource);
			messages.remove(resource);
		} else {
			priorities.put(resource, priority);
			statuses.put(resource, status);
			messages.put(resource, message);
		}
	}

	/* online resources, best first */
	public synchronized List<String> getResources() {
		// Copies the keys so that sorting leaves the map alone. Index 0 is what getStatus and
		// getStatusMessage treat as the best resource.
		List<String> resources = new ArrayList<String>(statuses.keySet());
		Collections.sort(resources, new PriorityComparator(this));
		return resources;
	}

	public int getStatus() {
		List<String> resources = getResources();
		// Returns 0, the offline code, when no resource is online. Example: if phone has status 3
		// and desktop has status 2, and desktop sorts first, the result is 2.
		return resources.isEmpty() ? 0 : statuses.get(resources.get(0));
	}

	public String getStatusMessage() {
		List<String> resources = getResources();
		// Returns null rather than an empty string when offline; the screens turn it into an empty
		// string.
		return resources.isEmpty() ? null : messages.get(resources.get(0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(jabberid);
		out.writeMap(priorities);
		out.writeMap(statuses);
		out.writeMap(messages);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public RosterItem createFromParcel(Parcel in) {
			return new RosterItem(in);
		}

		public RosterItem[] newArray(int size) {
			return new RosterItem[size];
		}
	};
}
