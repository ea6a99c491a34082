/*
 * Stand-in for the old platform's hidden android.content.pm.IPackageMoveObserver, which
 * PackageManagerService is written against: the callback that PackageManager.movePackage reports
 * a finished move to. Android SDK 35 has a class of this name with other methods, and under
 * Robolectric that one is loaded in place of this.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageMoveObserver extends IInterface {

    public abstract static class Stub extends Binder implements IPackageMoveObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public void packageMoved(String packageName, int returnCode) throws RemoteException;
}
