package app.route;

import android.content.Context;

public class RouteNameResolver {
	/**
	 * Constructing this only starts name resolution on a thread of its own (the task waits up to two
	 * minutes for the names, which would hold up the shared workers); the object holds no state.
	 */
	public RouteNameResolver(final RouteRecord route, final Context context) {
		final RouteNameTask task = new RouteNameTask(this, route, context);
		new Thread(task, "RouteNameTask").start();
	}	
}
