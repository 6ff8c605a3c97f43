/*
 * Orders room occupants alphabetically by nickname, ignoring case, for sorting the occupant list.
 */
package net.valvoza.jabiru.muc;

import java.util.Comparator;

class UserComparator implements Comparator<MUCUser> {

    public UserComparator() {
    }

    public int compare(MUCUser user1, MUCUser user2) {
    	return user1.getNick().compareToIgnoreCase(user2.getNick());
    }
}
