// Stand-in for the platform's install observer interface, which SDK 35 no longer has: the app
// hands its install results to it.
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements IPackageInstallObserver {
        public IBinder asBinder() {
            return this;
        }
    }
}
