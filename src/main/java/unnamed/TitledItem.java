package unnamed;

/**
 * Represents a titled item, i.e. an item that has title and summary.
 */
public interface TitledItem
{
	/**
	 * Title and summary of an item.
	 */
	public String getTitle();

	public String getSummary();
}
