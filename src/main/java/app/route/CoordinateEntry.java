package app.route;

/**
 * One row of the coordinates table, filled by RouteDatabase.getCoordinates. savedTime holds the
 * formatted save time (column shouldNotify). sourceName and thumbnailPath can be set but not read back.
 */
public class CoordinateEntry {
	private String id;
	private String coordinates;
	private String thumbnailPath;
	private int frequency;
	private int frequencyUnit;
	private String savedTime;
	private String sourceName;

	public String getCoordinates() {
		return coordinates;
	}

	public String getSavedTime() {
		return savedTime;
	}
	
	public int getFrequency() {
		return frequency;
	}
	
	public int getFrequencyUnit() {
		return frequencyUnit;
	}
	
	public String getId() {
		return id;
	}
	
	public void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
	}

	public void setSavedTime(String savedTime) {
		this.savedTime = savedTime;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	
	public void setFrequencyUnit(int frequencyUnit) {
		this.frequencyUnit = frequencyUnit;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	
	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}
}
