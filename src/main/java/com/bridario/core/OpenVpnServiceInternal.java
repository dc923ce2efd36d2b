package com.bridario.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This is the Binder interface of the VPN service. The descriptor string used throughout must be
 * identical on both sides because enforceInterface checks it. It differs in case from this type's
 * name, so it cannot be derived from the class name.
 */
public interface OpenVpnServiceInternal extends IInterface {
    void addAllowedPackage(String packageName) throws RemoteException;
    boolean isPackageAllowed(String packageName) throws RemoteException;
    void removeAllowedPackage(String packageName) throws RemoteException;
    long getUptime() throws RemoteException;
    String getCountryCode() throws RemoteException;
    void setProfileName(String name) throws RemoteException;
    boolean protect(int socket) throws RemoteException;
    void setAllowBypass(boolean allow) throws RemoteException;
    boolean setEnabled(boolean enabled) throws RemoteException;

    /**
     * This is the service-side base class. Subclasses implement the methods, and onTransact
     * unpacks each incoming call into them.
     */
    abstract class Stub extends Binder implements OpenVpnServiceInternal {
        public Stub() {
            attachInterface(this, "com.bridario.core.IOpenVPNServiceInternal");
        }

        /**
         * The proxy uses this fallback when transact returns false. It stays null until something
         * assigns Proxy2.defaultImpl.
         */
        public static OpenVpnServiceInternal getDefaultImpl() {
            return Proxy2.defaultImpl;
        }

        /**
         * When the binder lives in this process, the local object is returned directly and no
         * parcels are marshalled. Otherwise it is wrapped in a proxy. A null binder yields null.
         */
        public static OpenVpnServiceInternal asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.bridario.core.IOpenVPNServiceInternal");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof OpenVpnServiceInternal)) {
                return new Proxy2(iBinder);
            }
            return (OpenVpnServiceInternal) queryLocalInterface;
        }

        /**
         * Transaction codes are 1 protect, 2 setAllowBypass, 3 setEnabled, 4 addAllowedPackage, 5
         * isPackageAllowed, 6 removeAllowedPackage, 7 getUptime, 8 getCountryCode and 9
         * setProfileName. Each must match the code the proxy sends; renumbering one side alone
         * routes calls to the wrong method.
         */
        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            String str = "com.bridario.core.IOpenVPNServiceInternal";
            if (i != IBinder.INTERFACE_TRANSACTION) {
                boolean z = false;
                switch (i) {
                    case 1:
                        // Calls whose token does not carry this interface's descriptor are
                        // rejected.
                        parcel.enforceInterface(str);
                        boolean protect = protect(parcel.readInt());
                        // The no-exception marker must come before any result, because the proxy
                        // calls readException before it reads the value.
                        parcel2.writeNoException();
                        // Booleans travel as ints, 1 for true and 0 for false, and the reader
                        // treats any nonzero value as true.
                        parcel2.writeInt(protect ? 1 : 0);
                        return true;
                    case 2:
                        parcel.enforceInterface(str);
                        if (parcel.readInt() != 0) {
                            z = true;
                        }
                        setAllowBypass(z);
                        parcel2.writeNoException();
                        return true;
                    case 3:
                        parcel.enforceInterface(str);
                        if (parcel.readInt() != 0) {
                            z = true;
                        }
                        boolean enabled = setEnabled(z);
                        parcel2.writeNoException();
                        parcel2.writeInt(enabled ? 1 : 0);
                        return true;
                    case 4:
                        parcel.enforceInterface(str);
                        addAllowedPackage(parcel.readString());
                        parcel2.writeNoException();
                        return true;
                    case 5:
                        parcel.enforceInterface(str);
                        boolean isPackageAllowed = isPackageAllowed(parcel.readString());
                        parcel2.writeNoException();
                        parcel2.writeInt(isPackageAllowed ? 1 : 0);
                        return true;
                    case 6:
                        parcel.enforceInterface(str);
                        removeAllowedPackage(parcel.readString());
                        parcel2.writeNoException();
                        return true;
                    case 7:
                        parcel.enforceInterface(str);
                        long uptime = getUptime();
                        parcel2.writeNoException();
                        parcel2.writeLong(uptime);
                        return true;
                    case 8:
                        parcel.enforceInterface(str);
                        String countryCode = getCountryCode();
                        parcel2.writeNoException();
                        parcel2.writeString(countryCode);
                        return true;
                    case 9:
                        parcel.enforceInterface(str);
                        setProfileName(parcel.readString());
                        parcel2.writeNoException();
                        return true;
                    default:
                        // Unknown codes go to Binder's default handling, which reports them to the
                        // caller as not handled.
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                // INTERFACE_TRANSACTION is answered with the descriptor, so callers can check
                // which interface this binder implements.
                parcel2.writeString(str);
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * This is the client side. Each method writes the descriptor token and then its arguments
         * in the order the Stub reads them, sends the code, and reads the reply.
         */
        private static class Proxy2 implements OpenVpnServiceInternal {
            public static OpenVpnServiceInternal defaultImpl;
            /**
             * This is never null, because asInterface returns null instead of building a proxy for
             * a null binder.
             */
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public long getUptime() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    // Flag 0 makes this a blocking two-way call. A false return means the remote
                    // did not handle code 7, and the default implementation then answers if one is
                    // set.
                    if (!this.remote.transact(7, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getUptime();
                    }
                    // This rethrows any exception the service wrote into the reply, before the
                    // value is read.
                    obtain2.readException();
                    long readLong = obtain2.readLong();
                    return readLong;
                } finally {
                    // Both parcels are recycled on every path, including the fallback return and
                    // thrown exceptions.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * The proxy's binder is the remote one, whereas Stub returns itself.
             */
            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getCountryCode() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    if (!this.remote.transact(8, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getCountryCode();
                    }
                    obtain2.readException();
                    String readString = obtain2.readString();
                    return readString;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setProfileName(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    obtain.writeString(str);
                    if (!this.remote.transact(9, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setProfileName(str);
                        return;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean protect(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    obtain.writeInt(i);
                    if (!this.remote.transact(1, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().protect(i);
                    }
                    obtain2.readException();
                    boolean z = obtain2.readInt() != 0;
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setAllowBypass(boolean z) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    obtain.writeInt(z ? 1 : 0);
                    if (!this.remote.transact(2, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setAllowBypass(z);
                        return;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean setEnabled(boolean z) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    obtain.writeInt(z ? 1 : 0);
                    if (!this.remote.transact(3, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setEnabled(z);
                    }
                    obtain2.readException();
                    boolean z2 = obtain2.readInt() != 0;
                    return z2;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void addAllowedPackage(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    obtain.writeString(str);
                    if (!this.remote.transact(4, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().addAllowedPackage(str);
                        return;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean isPackageAllowed(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    obtain.writeString(str);
                    if (!this.remote.transact(5, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPackageAllowed(str);
                    }
                    obtain2.readException();
                    boolean z = obtain2.readInt() != 0;
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void removeAllowedPackage(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    obtain.writeString(str);
                    if (!this.remote.transact(6, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().removeAllowedPackage(str);
                        return;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
