/*
 * Acts as a reflection proxy handler that intercepts a billing callback named
 * onPurchaseHistoryResponse and reads the list fetched by ArrayAccess.getOrNull(1, args). For each
 * record it gets the JSON text through the reflected class and method held by the BillingClient.
 * Each record with a productId is cached in one of two InterceptorKey maps chosen by productType,
 * and its id is collected. With no ids, onComplete runs at once; otherwise a
 * PurchaseHistoryCallback carrying the ids and onComplete goes to billingClient.executeRequest.
 * Each stage checks InstrumentationGuard.disabled first, and throwables are passed to
 * handleThrowable, not propagated.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class PurchaseHistoryHandler implements InvocationHandler {
   public final BillingClient billingClient;
   public final ProductType productType;
   public final Runnable onComplete;

   public PurchaseHistoryHandler(BillingClient billingClient, ProductType productType, Runnable onComplete) {
      this.billingClient = billingClient;
      this.productType = productType;
      this.onComplete = onComplete;
   }

   /**
    * Does nothing unless the method is named onPurchaseHistoryResponse and the fetched entry is a
    * non-null List.
    */
   public final void handleHistoryResponse(Object proxy, Method method, Object[] args) {
      if (!InstrumentationGuard.disabled.contains(this)) {
         try {
            // These getClass calls act as null checks on proxy and method; a null throws into the
            // outer catch and is reported through handleThrowable.
            proxy.getClass();
            method.getClass();
            if (Objects2.equalsNullable(method.getName(), "onPurchaseHistoryResponse")) {
               Object records;
               if (args != null) {
                  records = ArrayAccess.getOrNull(1, args);
               } else {
                  records = null;
               }

               if (records != null) {
                  if (records instanceof List) {
                     List recordList = (List) records;
                     ArrayList productIds = new ArrayList();
                     Iterator iterator = recordList.iterator();

                     // The loop drains the iterator; once it is empty, the same pass falls into
                     // the completion step below, which returns on every path, so the loop never
                     // restarts.
                     while (true) {
                        boolean hasNext = iterator.hasNext();
                        ProductType productType = this.productType;
                        BillingClient billingClient = this.billingClient;
                        if (hasNext) {
                           Object record = iterator.next();
                           // a record that cannot be read is skipped
                           try {
                              Class recordClass;
                              // Each reflected member is read only while BillingClient.class is
                              // not disabled; a failed read is reported and gives null.
                              if (!InstrumentationGuard.disabled.contains(BillingClient.class)) {
                                 try {
                                    recordClass = billingClient.recordClass;
                                 } catch (Throwable e) {
                                    InstrumentationGuard.handleThrowable(BillingClient.class, e);
                                    recordClass = null;
                                 }
                              } else {
                                 recordClass = null;
                              }

                              Method jsonMethod;
                              if (!InstrumentationGuard.disabled.contains(BillingClient.class)) {
                                 try {
                                    jsonMethod = billingClient.jsonMethod;
                                 } catch (Throwable e) {
                                    InstrumentationGuard.handleThrowable(BillingClient.class, e);
                                    jsonMethod = null;
                                 }
                              } else {
                                 jsonMethod = null;
                              }

                              // Only a String result counts as the record's JSON; any other result
                              // skips the record.
                              Object value = ConcurrencyUtils.invokeMethod(recordClass, jsonMethod, record);
                              String json;
                              if (value instanceof String) {
                                 json = (String) value;
                              } else {
                                 json = null;
                              }

                              if (json == null) {
                                 continue;
                              }

                              // Malformed JSON throws JSONException, which the catch below
                              // absorbs, so that record is dropped without stopping the loop.
                              JSONObject object = new JSONObject(json);
                              if (!object.has("productId")) {
                                 continue;
                              }

                              // An id is added every time a record carries it, so repeated ids
                              // appear more than once in productIds.
                              String productId = object.getString("productId");
                              productId.getClass();
                              productIds.add(productId);
                              // INAPP records go into the in-app map; every other product type
                              // goes into the other map, keyed by productId in both cases.
                              if (productType == ProductType.INAPP) {
                                 InterceptorKey inAppKey = BillingClient.interceptorKey;
                                 InterceptorKey.inAppPurchaseMap().put(productId, object);
                                 continue;
                              }

                              InterceptorKey otherKey = BillingClient.interceptorKey;
                              InterceptorKey.otherPurchaseMap().put(productId, object);
                              continue;
                           } catch (Exception e) {
                              continue;
                           }
                        }

                        // When no record gave an id, onComplete runs immediately and no request is
                        // made.
                        boolean empty = productIds.isEmpty();
                        Runnable onComplete = this.onComplete;
                        if (empty) {
                           onComplete.run();
                           return;
                        }

                        // When BillingClient.class or this client instance is disabled, the method
                        // returns here without running onComplete.
                        Set disabled = InstrumentationGuard.disabled;
                        if (disabled.contains(BillingClient.class)) {
                           return;
                        }

                        try {
                           if (disabled.contains(billingClient)) {
                              return;
                           }

                           try {
                              // onComplete is not run on this path; it is handed to the callback
                              // together with the client, product type and collected ids.
                              billingClient.executeRequest(new PurchaseHistoryCallback(billingClient, onComplete, productType, productIds, 6));
                           } catch (Throwable e) {
                              // A failing request is reported against the client instance, while
                              // failures in the surrounding checks are reported against
                              // BillingClient.class.
                              InstrumentationGuard.handleThrowable(billingClient, e);
                           }
                        } catch (Throwable e) {
                           InstrumentationGuard.handleThrowable(BillingClient.class, e);
                        }
                        return;
                     }
                  }
               }
            }
         } catch (Throwable e) {
            InstrumentationGuard.handleThrowable(this, e);
         }

      }
   }

   @Override
   public final Object invoke(Object proxy, Method method, Object[] args) {
      // Returns null when disabled or when handling throws, and Unit after normal handling.
      if (InstrumentationGuard.disabled.contains(this)) {
         return null;
      } else {
         try {
            this.handleHistoryResponse(proxy, method, args);
            Unit unit = Unit.INSTANCE;
            return unit;
         } catch (Throwable e) {
            InstrumentationGuard.handleThrowable(this, e);
            return null;
         }
      }
   }
}
