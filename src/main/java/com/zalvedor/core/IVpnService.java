package com.zalvedor.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IVpnService {

    void stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IVpnService {

        /**
         * The service runs in the app's own process, so the binder is the Stub itself.
         */
        public static IVpnService asInterface(IBinder binder) {
            return (IVpnService) binder;
        }
    }
}
