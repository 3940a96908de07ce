/*
 * Wraps an ArrayList whose contents depend on the constructor used, with kind recording which
 * layout applies. Headers are stored flat as name, value, name, value. addParameter adds single
 * "name=value" strings, and visit adds key/value entry objects. The tracker constructor fills the
 * list with constraint controllers, and only that layout suits resolve, which picks the
 * controllers matching a work spec and combines their tracked flows into one.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;

public final class HeaderList implements PathVisitor {
   // 2 makes toString() print the entries; 3 marks a list of constraint controllers
   public final int kind;
   public final ArrayList entries;

   public void add(String name, String value) {
      // Both checks run before anything is added, so an invalid pair never half-enters the flat
      // list.
      HeaderChecks.checkName(name);
      HeaderChecks.checkValue(value, name);
      this.addLenient(name, value);
   }

   /**
    * Skips validation and trims only the value; the name is stored exactly as given.
    */
   public void addLenient(String name, String value) {
      this.entries.add(name);
      this.entries.add(value.trim());
   }

   public void addParameter(Object value, String name) {
      StringBuilder builder = new StringBuilder();
      builder.append(name);
      builder.append('=');
      builder.append(value);
      this.entries.add(builder.toString());
   }

   /**
    * Only even indices are compared, because names sit at even positions and each one's value
    * follows it.
    */
   public void removeAll(String name) {
      int index = 0;

      while(true) {
         ArrayList list = this.entries;
         if (index >= list.size()) {
            return;
         }

         if (name.equalsIgnoreCase((String)list.get(index))) {
            list.remove(index);
            list.remove(index);
            // Stepping back 2, followed by the += 2 below, rechecks the same index after the pair
            // shifts down. Removing "a" from [a,1,b,2,a,3] leaves [b,2,a,3] and then [b,2].
            index += -2;
         }

         index += 2;
      }
   }

   public void set(String name, String value) {
      HeaderChecks.checkName(name);
      HeaderChecks.checkValue(value, name);
      // Removal comes before the add, so the new value ends up as the only entry for that name,
      // matched case-insensitively.
      this.removeAll(name);
      this.addLenient(name, value);
   }

   /**
    * Each entry is cast to ConstraintController, so this works only on the list built from
    * trackers; string header entries would fail the cast.
    */
   public DataFlow resolve(WorkSpec workSpec) {
      ArrayList matching = new ArrayList();
      ArrayList controllers = this.entries;
      int size = controllers.size();
      int index = 0;

      while(index < size) {
         Object controller = controllers.get(index);
         index++;
         if (((ConstraintController)controller).hasConstraint(workSpec)) {
            matching.add(controller);
         }
      }

      ArrayList flows = new ArrayList(CollectionUtils.collectionSizeOrDefault(matching));
      int matchingSize = matching.size();
      int matchingIndex = 0;

      while(matchingIndex < matchingSize) {
         Object controller = matching.get(matchingIndex);
         matchingIndex++;
         // Only controllers that reported a constraint for this work spec contribute a tracked
         // flow of its constraints.
         flows.add(((ConstraintController)controller).track(workSpec.constraints));
      }

      DataFlow[] flowArray = (DataFlow[])((Collection)ListUtils.toList(flows)).toArray(new DataFlow[0]);
      // The matching flows are joined by a CombinedFlow, and the result is passed through
      // distinctUntilChanged.
      return SuspendFunctions.distinctUntilChanged(new CombinedFlow(flowArray, 2));
   }

   @Override
   public Object visit(PathKey key, Object value, Object ignored) {
      AbstractMap.SimpleImmutableEntry entry = new AbstractMap.SimpleImmutableEntry(key, value);
      this.entries.add(entry);
      return null;
   }

   @Override
   public String toString() {
      switch (this.kind) {
         case 2:
            return this.entries.toString();
         default:
            return super.toString();
      }
   }

   /**
    * Kind 2 starts with a default-capacity list; any other kind preselects capacity 20.
    */
   public HeaderList(int kind) {
      this.kind = kind;
      switch (kind) {
         case 2:
            this.entries = new ArrayList();
            return;
         default:
            this.entries = new ArrayList(20);
      }
   }

   public HeaderList(ArrayList entries) {
      super();
      this.kind = 1;
      this.entries = entries;
   }

   public HeaderList(LocalBroadcaster trackers) {
      super();
      this.kind = 3;
      TrackerConstraintController batteryChargingController = new TrackerConstraintController((ConstraintTracker)trackers.batteryChargingTracker, 0);
      TrackerConstraintController batteryNotLowController = new TrackerConstraintController((BatteryNotLowTracker)trackers.batteryNotLowTracker);
      TrackerConstraintController storageNotLowController = new TrackerConstraintController((ConstraintTracker)trackers.storageNotLowTracker, 4);
      ConstraintTracker networkTracker = (ConstraintTracker)trackers.networkStateTracker;
      // The same network tracker feeds five controllers, each built with a different mode number
      // or class.
      TrackerConstraintController networkConnectedController = new TrackerConstraintController(networkTracker, 2);
      TrackerConstraintController networkUnmeteredController = new TrackerConstraintController(networkTracker, 3);
      NetworkNotRoamingController notRoamingController = new NetworkNotRoamingController(networkTracker);
      NetworkMeteredController meteredController = new NetworkMeteredController(networkTracker);
      NetworkRequestConstraintController networkRequestController;
      // the network request controller is only available from API 28
      if (Build.VERSION.SDK_INT >= 28) {
         Context context = (Context)trackers.context;
         String tag = LogTags.TAG;
         // "connectivity" is the name Android uses for the ConnectivityManager system service.
         Object systemService = context.getSystemService("connectivity");
         ConnectivityManager manager = (ConnectivityManager)systemService;
         networkRequestController = new NetworkRequestConstraintController(manager);
      } else {
         networkRequestController = null;
      }

      // filterNotNull drops the null network-request controller below API 28, so the list holds
      // seven controllers there and eight from API 28.
      this.entries = ArrayUtils.filterNotNull(new ConstraintController[]{batteryChargingController, batteryNotLowController, storageNotLowController, networkConnectedController, networkUnmeteredController, notRoamingController, meteredController, networkRequestController});
   }
}
