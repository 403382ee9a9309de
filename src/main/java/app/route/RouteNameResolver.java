package app.route;

import android.content.Context;

import app.ads.AppExecutors;

public class RouteNameResolver {
	/**
	 * Constructing this only starts name resolution on a background thread; the object holds no
	 * state.
	 */
	public RouteNameResolver(final RouteRecord route, final Context context) {
		final RouteNameTask task = new RouteNameTask(this, route, context);
		AppExecutors.runInBackground(task);
	}	
}
