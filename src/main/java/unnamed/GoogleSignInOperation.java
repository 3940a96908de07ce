/*
 * Sign-in API call that, once the client is connected, sends one request to the sign-in service as
 * a Binder transaction. operationType picks the variant: 0 sends code 102 with a callback tagged
 * 0, and any other value sends 103 with a callback tagged 1. Both carry the connection's
 * GoogleSignInOptions. On failure the status itself serves as the result.
 */
package unnamed;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.auth_api.zba;
import com.google.android.gms.internal.auth_api.zbc;

public final class GoogleSignInOperation
        extends ApiMethodBase {

    public final int operationType;

    public GoogleSignInOperation(ApiClient googleApiClient, int operationType) {
        super(AuthApis.signInApi, googleApiClient);
        this.operationType = operationType;
    }

    @Override
    public final void doExecute(ConnectedClient iBinder) throws RemoteException {
        switch (this.operationType) {
            case 0: {
                SignInConnection connection = (SignInConnection) iBinder;
                zba service = (SignInServiceStub) connection.getService();
                SignInStatusCallback callback = new SignInStatusCallback(this, 0);
                GoogleSignInOptions options = connection.options;
                // The parcel from zba is written callback first, then options, before zbb sends it
                // with this operation's code.
                Parcel parcel = service.zba();
                zbc.zbd(parcel, callback);
                zbc.zbc(parcel, options);
                service.zbb(102, parcel);
                return;
            }
            default: {
                SignInConnection connection = (SignInConnection) iBinder;
                zba service = (SignInServiceStub) connection.getService();
                SignInStatusCallback callback = new SignInStatusCallback(this, 1);
                GoogleSignInOptions options = connection.options;
                Parcel parcel = service.zba();
                zbc.zbd(parcel, callback);
                zbc.zbc(parcel, options);
                service.zbb(103, parcel);
                return;
            }
        }
    }

    @Override
    public final Result createFailedResult(Status status) {
        return status;
    }
}
