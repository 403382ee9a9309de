/*
 * Holds one route as read from or written to the route table. RouteDatabase fills different
 * subsets: getRoute sets only route data, endpoints and fly mode, while the list query sets the
 * display fields, so unset fields stay null, zero or false.
 */
package app.route;

public class RouteRecord {
	private String id;
	private String source;
	private String sourceName;
	private String destination;
	private String destinationName;
	private String savedTime;
	/**
	 * Set by the list query but has no getter here.
	 */
	private String featureName;
	/**
	 * Opaque blob stored in route_data; the getter returns this held array itself.
	 */
	private byte[] routeData;
	private String thumbnailPath;
	private String speed;
	private int speedUnit;
	private boolean flyMode;
	
	public RouteRecord() {
	}
	
	/**
	 * Builds a route for saving; id must be unique because it becomes the primary key, and source
	 * and destination must be lat,lng text for RouteNameTask to parse.
	 */
	public RouteRecord(String id, String speed, int speedUnit, String source, String destination) {
		this.id = id;
		this.speed = speed;
		this.speedUnit = speedUnit;
		this.source = source;
		this.destination = destination;
	}
	
	public String getSavedTime() {
		return savedTime;
	}
	
	public String getDestination() {
		return destination;
	}
	
	public String getDestinationName() {
		return destinationName;
	}
	
	public String getId() {
		return id;
	}
	
	public byte[] getRouteData() {
		return routeData;
	}
	
	public String getSource() {
		return source;
	}
	
	public String getSourceName() {
		return sourceName;
	}
	
	public String getSpeed() {
		return speed;
	}
	
	public int getSpeedUnit() {
		return speedUnit;
	}
	
	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public boolean isFlyMode() {
		return flyMode;
	}
	
	public void setSavedTime(String savedTime) {
		this.savedTime = savedTime;
	}
	
	public void setDestination(String destination) {
		this.destination = destination;
	}
	
	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}
	
	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setRouteData(byte[] routeData) {
		this.routeData = routeData;
	}

	public void setFlyMode(boolean flyMode) {
		this.flyMode = flyMode;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}
	
	public void setSpeedUnit(int speedUnit) {
		this.speedUnit = speedUnit;
	}
	
	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}
}
