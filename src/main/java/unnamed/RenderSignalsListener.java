/*
 * Receives a render result and passes its signals, with the stored ad request, to a
 * SignalsHandler. A non-empty responseJson is reported under the request_id read from that JSON;
 * otherwise rawResponse is reported under the id given at construction. A null result or a
 * renderMode of 2 reports nothing, and zze ignores its argument.
 */
package unnamed;

import android.text.TextUtils;

import com.google.android.gms.internal.ads.zzdel;
import com.google.android.gms.internal.ads.zzdsg;

import org.json.JSONException;
import org.json.JSONObject;

public final class RenderSignalsListener implements zzdel {
  public final zzdsg adRequest;
  public final SignalsHandler signalsHandler;
  public final String requestId;
  public final int renderMode;

  public RenderSignalsListener(zzdsg adRequest, SignalsHandler signalsHandler, String requestId, int renderMode) {
    this.adRequest = adRequest;
    this.signalsHandler = signalsHandler;
    this.requestId = requestId;
    this.renderMode = renderMode;
  }

  @Override
  public final void zzd(RenderResult renderData) {
    if (renderData == null || renderMode == 2) {
      return;
    }

    String requestId = this.requestId;
    String signals;
    if (!TextUtils.isEmpty(renderData.responseJson)) {
      signals = renderData.responseJson;
      String optString = "";
      try {
        JSONObject json = new JSONObject(signals);
        optString = json.optString("request_id");
      } catch (JSONException e) {
        // A parse failure is reported and leaves optString empty, so nothing is forwarded.
        AdsServices.INSTANCE.errorReporter.zzg(e, "RenderSignals.getRequestId");
      }
      // Signals without a request id are not reported
      if (!TextUtils.isEmpty(optString)) {
        signalsHandler.handleSignals(optString, renderData.responseJson, adRequest);
      }
      // Returning here keeps rawResponse from also being sent under the constructor id.
      return;
    }
    signalsHandler.handleSignals(requestId, renderData.rawResponse, adRequest);
  }

  @Override
  public final void zze(String unused) {
  }

}
