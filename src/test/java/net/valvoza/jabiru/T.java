/*
 * Shared helpers for the Robolectric tests: the running application, an unbindable chat service,
 * draining the main looper, and searching a view tree.
 */
package net.valvoza.jabiru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.*;
import java.util.*;
import net.valvoza.jabiru.service.JabberService;
import org.robolectric.RuntimeEnvironment;

public class T {
	public static Application app() { return RuntimeEnvironment.getApplication(); }

	// the service is not running: binding with flags 0 never connects
	public static void noService() { shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), JabberService.class)); }

	public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Walks depth first, root before children in child order, collecting every view that is an
	 * instance of the class.
	 */
	public static <V> List<V> find(View v, Class<V> c) {
		List<V> out = new ArrayList<>();
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), c));
		return out;
	}
}
