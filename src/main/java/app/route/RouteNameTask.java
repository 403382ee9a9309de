/*
 * Looks up readable names for a saved route's source and destination and writes them back to the
 * route table. run parses each lat,lng text and starts a reverse geocode for each, with a callback
 * that stores the answer in a volatile field, then checks both fields every 500 ms. Once both are
 * non-null it schedules updateRouteNames on the background executor; after 120000 ms, about 240
 * checks, it gives up and saves nothing.
 */
package app.route;

import android.content.Context;

import app.ads.AppExecutors;

import app.geocoding.GeocodingService;

class RouteNameTask implements Runnable {
	/**
	 * volatile so the polling loop in run sees names written from whatever thread runs the
	 * callbacks.
	 */
	private volatile String sourceName;
    private volatile String destinationName;
	
    final RouteRecord route;
	final RouteNameResolver resolver;
	final Context context;
	
	private final GeocodingService.AddressCallback sourceCallback;
	private final GeocodingService.AddressCallback destinationCallback;
	
    RouteNameTask(final RouteNameResolver resolver, final RouteRecord route, final Context context) {
    	this.resolver = resolver;
    	this.route = route;
    	this.context = context;
    	
		sourceCallback = new SourceNameCallback(this);
		destinationCallback = new DestinationNameCallback(this);
	}
	
	static void setDestinationName(final RouteNameTask task, final String destinationName) {
		task.destinationName = destinationName;
	}
	
	static void setSourceName(final RouteNameTask task, final String sourceName) {
		task.sourceName = sourceName;
	}
	
	/**
	 * Saves route names
	 */
	private void saveRouteNames(final RouteRecord route) {
		try {
			RouteDatabase.updateRouteNames(route.getId(), sourceName, destinationName);
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Source name callback.
	 */
	class SourceNameCallback implements GeocodingService.AddressCallback {
		final RouteNameTask task;
		
		SourceNameCallback(final RouteNameTask task) {
			this.task = task;
		}
		
		@Override
		public void onAddressResolved(String address) {
			setSourceName(task, address);
		}
	}
	
	/**
	 * Destination name callback.
	 */
	class DestinationNameCallback implements GeocodingService.AddressCallback {
		final RouteNameTask task;
		
		DestinationNameCallback(final RouteNameTask task) {
			this.task = task;
		}
		
		@Override
		public void onAddressResolved(String address) {
			setDestinationName(task, address);
		}
	}
    
	@Override
    public void run() { 
		try {
			// Source
			String[] srcCoords = route.getSource().split(",");
			double fromLat = Double.parseDouble(srcCoords[0].trim());
			double fromLng = Double.parseDouble(srcCoords[1].trim());
			
			GeocodingService.reverseGeocode(fromLat, fromLng, sourceCallback, context);
			
			// Destination
			String[] destinationCoords = route.getDestination().split(",");
			double toLat = Double.parseDouble(destinationCoords[0].trim());
			double toLng = Double.parseDouble(destinationCoords[1].trim());
			
			GeocodingService.reverseGeocode(toLat, toLng, destinationCallback, context);
			
			// Wait
			long startTime = System.currentTimeMillis();
			
			while(true) {
				// A null address from a callback leaves its field null, so the loop runs to the
				// timeout and no names are saved.
				if(destinationName != null && sourceName != null) {
					// Save
					AppExecutors.runInBackground(() -> {
						saveRouteNames(route);
					});
					
					break;
				}
				else {
					long currentTime = System.currentTimeMillis();
					
					if(currentTime - startTime > 120000) {
						break;
					}
				}
				
				// Sleep
				try {
					Thread.sleep(500);
				}
				catch(InterruptedException e){
				}
			}
		}
		catch(Exception e) {
		}
    }
}
