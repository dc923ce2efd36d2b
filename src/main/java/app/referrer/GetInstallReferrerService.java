/*
 * Binder interface for a single remote call, getInstallReferrer, which sends a Bundle and receives
 * a Bundle. Stub.asInterface returns the in-process implementation when the binder has one.
 * Otherwise it wraps the binder in Proxy, which marshals the call through Parcels.
 */
package app.referrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BinderBase;
import binder.BinderProxy;
import binder.ParcelHelper;

public interface GetInstallReferrerService extends IInterface {
    Bundle getInstallReferrer(Bundle params) throws RemoteException;

    public static abstract class Stub extends BinderBase implements GetInstallReferrerService {
        private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

        /**
         * A null binder yields null. queryLocalInterface returns an object only when the service
         * lives in this process, which avoids a Parcel round trip.
         */
        public static GetInstallReferrerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof GetInstallReferrerService) {
                return (GetInstallReferrerService) localInterface;
            }
            return new Proxy(obj);
        }

        public static class Proxy extends BinderProxy implements GetInstallReferrerService {
            Proxy(IBinder remote) {
                super(remote, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            }

            /**
             * Writes the interface token and then params, transacts, and reads the reply as a
             * Bundle. The reply Parcel is recycled only after the result has been read from it.
             */
            @Override
            public final Bundle getInstallReferrer(Bundle params) throws RemoteException {
                Parcel _data = obtainAndWriteInterfaceToken();
                ParcelHelper.writeParcelable(_data, params);
                Parcel _reply = transactAndReadException(_data);
                Bundle _result = ParcelHelper.createParcelable(_reply, Bundle.CREATOR);
                _reply.recycle();
                return _result;
            }
        }
    }
}
