package unnamed;

/**
 * Receives online/offline changes.
 */
public interface ConnectivityListener
{
	/**
	 * Called when the online state has changed
	 *
	 * @param isOnline <tt>true</tt> if online, <tt>false</tt> if offline
	 */
	public void onConnectivityChange(boolean isOnline);
}
