/*
 * Host contract for view models: registers callbacks by key, looks them up by class and key,
 * exposes its activity, and starts activities for results.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

public interface ViewModelHost {
	void registerCallback(String key, HostedViewModel viewModel);
	HostedViewModel getViewModel(Class clazz, String key);
	Activity getActivity();
	void startActivityForResult(Intent intent, int requestCode);
}
