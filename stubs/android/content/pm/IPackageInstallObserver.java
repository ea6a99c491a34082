/*
 * Stand-in for the old platform's hidden android.content.pm.IPackageInstallObserver, which
 * PackageManagerService is written against and Android SDK 35 no longer has: the callback that
 * PackageManager.installPackage reports a finished install to.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {

    public abstract static class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public void packageInstalled(String packageName, int returnCode) throws RemoteException;
}
