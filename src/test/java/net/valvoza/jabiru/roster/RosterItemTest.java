/*
 * Checks that RosterItem reports the status and message of its best resource, ranked by priority
 * and then by status, and that a presence of 0, 0, null removes a resource.
 */
package net.valvoza.jabiru.roster;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RosterItemTest {
	@Test
	public void bestResourceByPriorityThenStatus() {
		RosterItem item = new RosterItem("bob@localhost");
		assertEquals(0, item.getStatus());
		item.setPresence("a", 5, 128, "dnd");
		item.setPresence("b", 1, 128, "chat");
		item.setPresence("c", 2, -1, "low");
		// equal priorities outside the Integer cache fall to the status tie-break
		assertEquals(1, item.getStatus());
		assertEquals("chat", item.getStatusMessage());
		item.setPresence("b", 0, 0, null);
		item.setPresence("a", 0, 0, null);
		assertEquals("[c]", item.getResources().toString());
	}
}
