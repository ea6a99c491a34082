/*
 * Stand-in for the console's system updater service (tv.zalvetra /
 * tv.zalvetra.systemupdater.SystemUpdaterService), which SystemUpdateUtils binds to. It answers
 * getUpdateDetails with the firmware list it is given, later on the main thread, as a remote
 * service's callback would arrive. The host hands it out for that component's bind.
 */
package tv.zalvetra.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import tv.zalvetra.systemupdater.ISystemUpdaterService;
import tv.zalvetra.systemupdater.IUpdateInformationListener;

public class SystemUpdaterService extends ISystemUpdaterService.Stub {
    private final String firmwareList;

    /**
     * @param firmwareList JSON of the form {"result":[{"filename":...,"url":...,"md5sum":...}]}
     */
    public SystemUpdaterService(String firmwareList) {
        this.firmwareList = firmwareList;
    }

    @Override
    public boolean applyUpdate(String file) {
        return false;
    }

    @Override
    public void getUpdateDetails(boolean forceUpdate, boolean fromOOBE, final IUpdateInformationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onSuccess(firmwareList);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
