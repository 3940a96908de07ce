package unnamed;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.lang.reflect.Method;

/**
 * Internal helper class that uses reflection in order to get non accessible methods.
 * Those methods are not exposed in the public API:
 * <ul>
 *     <li><tt>positionSelector(int,View,boolean,float,float)</tt></li>
 *     <li><tt>setSelectedPositionInt(int)</tt></li>
 *     <li><tt>setNextSelectedPositionInt(int)</tt></li>
 * </ul>
 */
public abstract class ListViewReflection
{
	/**
	 * All three stay null and reflectionAvailable stays false if any lookup fails, so callers must
	 * check the flag before invoking.
	 */
	public static final Method positionSelectorMethod;
	public static final Method setNextSelectedPositionIntMethod;
	public static final Method setSelectedPositionIntMethod;
	public static final boolean reflectionAvailable;

	static
	{
		Method m1 = null;
		Method m2 = null;
		Method m3 = null;
		boolean available = false;

		try
		{
			// These members are hidden from the public API, so they are looked up by name and made
			// accessible.
			m1 = AbsListView.class.getDeclaredMethod("positionSelector", new Class[] { int.class, View.class, boolean.class, float.class, float.class });
			m1.setAccessible(true);
			m2 = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", new Class[] { int.class });
			m2.setAccessible(true);
			m3 = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", new Class[] { int.class });
			m3.setAccessible(true);

			// Set only after all three lookups succeed; a partial success still leaves the flag
			// false.
			available = true;
		}
		catch (NoSuchMethodException e)
		{
			// method not present on this platform version
			e.printStackTrace();
		}

		positionSelectorMethod = m1;
		setSelectedPositionIntMethod = m2;
		setNextSelectedPositionIntMethod = m3;
		reflectionAvailable = available;
	}
}
