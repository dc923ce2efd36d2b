/*
 * Carries VPN service calls across a Binder boundary: callers hold an OpenVpnServiceInternal, and
 * asInterface hands back either the service object itself, when it lives in the same process, or a
 * Proxy that turns each call into a numbered Parcel transaction. On the service side,
 * Stub.onTransact reads that number, checks the interface token, unpacks the arguments in the
 * order the Proxy wrote them and calls the matching method. Both sides must agree on three things:
 * the descriptor string, the codes 1 to 9 for each method, and the order in which arguments are
 * written. A static default implementation on Proxy is shared by every proxy and serves as a
 * fallback when a transaction is not handled.
 */
package com.bridario.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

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

    abstract class Stub extends Binder implements OpenVpnServiceInternal {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return this
            // object, so callers in the same process skip Parcel marshalling entirely.
            attachInterface(this, "com.bridario.core.IOpenVPNServiceInternal");
        }

        /**
         * The proxy uses this fallback when transact returns false. It stays null until something
         * assigns Proxy.defaultImpl.
         */
        public static OpenVpnServiceInternal getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Returns null for a null binder. A local object under the same descriptor is returned as
         * is. Any other binder, including a local one that does not implement this interface, is
         * wrapped in a new Proxy.
         */
        public static OpenVpnServiceInternal asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.bridario.core.IOpenVPNServiceInternal");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof OpenVpnServiceInternal)) {
                return new Proxy(iBinder);
            }
            return (OpenVpnServiceInternal) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.bridario.core.IOpenVPNServiceInternal";
            // INTERFACE_TRANSACTION is the system's descriptor query, answered below by writing
            // the descriptor string; every other code goes through the switch.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                // Shared by cases 2 and 3, which set it to true for any nonzero int, so 0 decodes
                // to false and 1 or 5 decode to true; it starts as false.
                boolean value = false;
                switch (code) {
                    case 1:
                        // Checks the token the Proxy wrote with writeInterfaceToken; if the
                        // descriptor does not match, the call fails with a SecurityException
                        // before any argument is read.
                        parcel.enforceInterface(descriptor);
                        boolean protect = protect(parcel.readInt());
                        // writeNoException must come before the result, because the Proxy calls
                        // readException first and only then reads the value.
                        reply.writeNoException();
                        // Booleans travel as 1 or 0, and the Proxy turns any nonzero int back into
                        // true.
                        reply.writeInt(protect ? 1 : 0);
                        return true;
                    case 2:
                        parcel.enforceInterface(descriptor);
                        if (parcel.readInt() != 0) {
                            value = true;
                        }
                        setAllowBypass(value);
                        reply.writeNoException();
                        return true;
                    case 3:
                        parcel.enforceInterface(descriptor);
                        if (parcel.readInt() != 0) {
                            value = true;
                        }
                        boolean enabled = setEnabled(value);
                        reply.writeNoException();
                        reply.writeInt(enabled ? 1 : 0);
                        return true;
                    case 4:
                        parcel.enforceInterface(descriptor);
                        // Arguments are read in the same order the Proxy writes them; a single
                        // string here, after the token.
                        addAllowedPackage(parcel.readString());
                        reply.writeNoException();
                        return true;
                    case 5:
                        parcel.enforceInterface(descriptor);
                        boolean isPackageAllowed = isPackageAllowed(parcel.readString());
                        reply.writeNoException();
                        reply.writeInt(isPackageAllowed ? 1 : 0);
                        return true;
                    case 6:
                        parcel.enforceInterface(descriptor);
                        removeAllowedPackage(parcel.readString());
                        reply.writeNoException();
                        return true;
                    case 7:
                        parcel.enforceInterface(descriptor);
                        long uptime = getUptime();
                        reply.writeNoException();
                        reply.writeLong(uptime);
                        return true;
                    case 8:
                        parcel.enforceInterface(descriptor);
                        String countryCode = getCountryCode();
                        reply.writeNoException();
                        reply.writeString(countryCode);
                        return true;
                    case 9:
                        parcel.enforceInterface(descriptor);
                        setProfileName(parcel.readString());
                        reply.writeNoException();
                        return true;
                    default:
                        // Codes outside 1 to 9 fall back to Binder's default handling, which is
                        // how an unknown code gets a false return.
                        return super.onTransact(code, parcel, reply, flags);
                }
            } else {
                reply.writeString(descriptor);
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side half: each method obtains a data and a reply Parcel, writes the token and
         * arguments, makes a blocking call (flags 0), then reads any exception and the result.
         */
        private static class Proxy implements OpenVpnServiceInternal {
            /**
             * Static, so a single fallback is shared by every Proxy; read through
             * Stub.getDefaultImpl.
             */
            public static OpenVpnServiceInternal defaultImpl;
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public long getUptime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    // The default implementation is used only when transact returns false and a
                    // fallback has been set; otherwise the reply is read as if the call went
                    // through.
                    if (!this.remote.transact(7, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getUptime();
                    }
                    // readException rethrows an exception that the service side wrote into the
                    // reply; with writeNoException it reads past the marker, so the long that
                    // follows lines up.
                    reply.readException();
                    return reply.readLong();
                } finally {
                    // Recycling in finally returns both Parcels to the pool on every exit path,
                    // including the early return through the default implementation and thrown
                    // exceptions.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy, so asBinder on either side yields the
                // object that actually carries the transactions.
                return this.remote;
            }

            @Override
            public String getCountryCode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    if (!this.remote.transact(8, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getCountryCode();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setProfileName(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    // The name is written after the token, matching case 9, which calls readString
                    // right after enforceInterface.
                    data.writeString(name);
                    if (!this.remote.transact(9, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setProfileName(name);
                        // A void call returns straight after delegating, so the empty reply is
                        // never read.
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean protect(int socket) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    // The socket is sent as a plain int; case 1 hands it to protect and writes
                    // back 1 or 0.
                    data.writeInt(socket);
                    if (!this.remote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().protect(socket);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAllowBypass(boolean allow) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    // Encoded as 1 or 0 to match the != 0 test in case 2.
                    data.writeInt(allow ? 1 : 0);
                    if (!this.remote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setAllowBypass(allow);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    data.writeInt(enabled ? 1 : 0);
                    // Code 3 runs the service's setEnabled; the boolean it returns comes back as
                    // an int and is decoded the same way as protect.
                    if (!this.remote.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setEnabled(enabled);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addAllowedPackage(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    data.writeString(packageName);
                    // Code 4 adds a package, 5 checks one and 6 removes one; all three send just
                    // the package name after the token.
                    if (!this.remote.transact(4, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().addAllowedPackage(packageName);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPackageAllowed(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    data.writeString(packageName);
                    if (!this.remote.transact(5, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isPackageAllowed(packageName);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeAllowedPackage(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bridario.core.IOpenVPNServiceInternal");
                    data.writeString(packageName);
                    if (!this.remote.transact(6, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().removeAllowedPackage(packageName);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
