/*
 * A view model that only passes the Application to its base class.
 */
package unnamed;

import android.app.Application;

public class AppViewModel2 extends AndroidViewModelBase{

	public AppViewModel2(Application app){
		super(app);
	}//constructor

}//class AppViewModel2
