/*
 * Checks that the AIDL stubs for the system updater service and its update listener marshal calls
 * through a binder in both directions. Remote wraps each stub so that Stub.asInterface cannot find
 * the local object and builds a proxy. Every call then goes through Parcels into the wrapped
 * stub's onTransact. The service answers by calling back through a listener proxy made the same
 * way, and heard records those callbacks in order.
 */
package tv.zalvetra.systemupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ISystemUpdaterServiceTest {

    /** A binder of another process: it hides the local object and hands each call on. */
    static class Remote extends Binder {
        /**
         * The stub that receives every transaction this binder is given.
         */
        private final Binder target;

        Remote(Binder target) {
            this.target = target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // With no local interface, Stub.asInterface falls back to a proxy that sends each call
            // through transact instead of returning the stub itself.
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The target's onTransact unmarshals the arguments from data and writes its answer
            // into the same reply Parcel that the proxy reads.
            return target.transact(code, data, reply, flags);
        }
    }

    @Test
    public void callsCrossTheBinderBothWays() throws RemoteException {
        // Filled in callback order, so the index checks below test order as well as content.
        final List<String> heard = new ArrayList<String>();
        IUpdateInformationListener.Stub listener = new IUpdateInformationListener.Stub() {
            public void onSuccess(String result) {
                heard.add("success " + result);
            }

            public void onFailure(int errorCode, String errorMessage, Bundle optional) {
                // The expected "failure 8 again null" shows that a null Bundle crosses the binder
                // as null, not as an empty Bundle.
                heard.add("failure " + errorCode + " " + errorMessage + " " + (optional == null ? null : optional.getString("why")));
            }

            public void onCancel() {
                heard.add("cancel");
            }
        };
        ISystemUpdaterService.Stub service = new ISystemUpdaterService.Stub() {
            public boolean applyUpdate(String file) {
                return file.endsWith(".zip");
            }

            // l is the listener proxy, so each of these four callbacks is marshalled back across a
            // second binder.
            public void getUpdateDetails(boolean forceUpdate, boolean fromOOBE, IUpdateInformationListener l) throws RemoteException {
                l.onSuccess(forceUpdate + "/" + fromOOBE);
                Bundle extra = new Bundle();
                extra.putString("why", "offline");
                l.onFailure(7, "no network", extra);
                l.onFailure(8, "again", null);
                l.onCancel();
            }
        };

        // A local stub is returned as itself, with no proxy.
        assertSame(service, ISystemUpdaterService.Stub.asInterface(service));
        ISystemUpdaterService proxy = ISystemUpdaterService.Stub.asInterface(new Remote(service));
        assertNotSame(service, proxy);
        IUpdateInformationListener listenerProxy = IUpdateInformationListener.Stub.asInterface(new Remote(listener));

        assertTrue(proxy.applyUpdate("/cache/ouya-update.zip"));
        assertFalse(proxy.applyUpdate("/cache/other"));
        // The transact chain runs on this thread, so heard is complete once this call returns.
        proxy.getUpdateDetails(true, false, listenerProxy);

        assertEquals("success true/false", heard.get(0));
        assertEquals("failure 7 no network offline", heard.get(1));
        assertEquals("failure 8 again null", heard.get(2));
        assertEquals("cancel", heard.get(3));
    }
}
