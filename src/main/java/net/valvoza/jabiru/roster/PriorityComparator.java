/*
 * Orders a roster contact's resource keys by the priority and status stored for each key on that
 * contact.
 */
package net.valvoza.jabiru.roster;

import java.util.Comparator;

class PriorityComparator implements Comparator<String> {
    private RosterItem rosterItem;

    public PriorityComparator(RosterItem rosterItem) {
        this.rosterItem = rosterItem;
    }

    // higher priority first; equal priorities are ordered by status
    public int compare(String key1, String key2) {
        // Comparing key2 against key1 for priority gives the descending order, while statuses
        // compare in ascending order.
        return (rosterItem.getPriorities().get(key1).equals(rosterItem.getPriorities().get(key2))) ? rosterItem.getStatuses().get(key1).compareTo(rosterItem.getStatuses().get(key2)) : rosterItem.getPriorities().get(key2).compareTo(rosterItem.getPriorities().get(key1));
    }
}
