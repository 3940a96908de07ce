package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Helper class that provides common functions for enabling and disabling components
 */
public abstract class PackageManagerHelper
{
	/**
	 * Logger tag
	 */
	public static final String TAG = Logger3.forTag("PackageManagerHelper");

	public static void setComponentEnabled(Context context, Class<?> aClass, boolean enable)
	{
		try
		{
			ComponentName componentName = new ComponentName(context, aClass.getName());
			int compEnabledState = context.getPackageManager().getComponentEnabledSetting(componentName);

			// Only an explicitly enabled component counts as enabled
			boolean isEnabled = (compEnabledState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
					&& (compEnabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

			// Skip if the component is already in the requested state
			if (isEnabled == enable)
			{
				Logger3.getLogger().info(TAG, "Skipping component enablement for " + aClass.getName());
				return;
			}

			// DONT_KILL_APP keeps the running process alive while the component state changes.
			context.getPackageManager().setComponentEnabledSetting(
					new ComponentName(context, aClass.getName()),
					enable
							? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
							: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			Logger3.getLogger().info(TAG, aClass.getName() + " " + (enable ? "enabled" : "disabled"));
		}
		catch (Exception e)
		{
			// Any failure is logged and swallowed, so callers get no signal that the state did not
			// change.
			Logger3.getLogger().error(TAG, aClass.getName() + "could not be " + (enable ? "enabled" : "disabled"), e);
		}
	}
}
