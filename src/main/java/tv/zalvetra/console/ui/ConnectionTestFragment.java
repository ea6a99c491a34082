/*
 * Tests whether the server can be reached, starting 2000 ms after the fragment resumes. Each test
 * launches an OuyaServerChecker task and polls it every 500 ms through a Handler; a reachable
 * result finishes the activity with RESULT_OK. After 5000 ms without success, a dialog is shown,
 * and dismissing or cancelling it calls failedToConnect on the host activity. The host must
 * implement NetworkSetupInterface, and pausing removes the delayed start and aborts a running
 * test.
 */
package tv.zalvetra.console.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.zalvetra.console.util.OuyaServerChecker;
import tv.zalvetra.console.util.R;

public class ConnectionTestFragment extends OuyaActivityFragment {

	private static final String LOG_TAG = "ConnectionTest";
	private static final int CHECK_ACTIVE_NETWORK_INTERVAL_MILLIS = 500;
	private static final int CHECK_ACTIVE_NETWORK_TOTAL_MILLIS = 5000;
	private static final int ON_ENTRY_DELAY_BEFORE_CONNECTION_TEST = 2000;
	NetworkSetupInterface mListener;
	boolean terminated;
	OuyaServerChecker serverChecker;
	private Handler networkConnectionHandler;
	private CheckForActiveNetwork checkForActiveNetwork;
	Handler handler;
	Runnable testServerDelay;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		try {
			v = inflater.inflate(R.layout.fragment_connection_test, container, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement NetworkSetupInterface fails here with a descriptive
			// message.
			mListener = (NetworkSetupInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NetworkSetupInterface");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh handler and runnable are created on each resume. onPause removes this delayed
		// start and stops a test already running.
		handler = new Handler();
		testServerDelay = new Runnable() {
			@Override
			public void run() {
				testServerConnection();
			}
		};
		handler.postDelayed(testServerDelay, ON_ENTRY_DELAY_BEFORE_CONNECTION_TEST);
	}

	@Override
	public void onPause() {
		// The handler is always non-null here because onResume created it.
		handler.removeCallbacks(testServerDelay);
		// networkConnectionHandler is null until the first test starts, and abortServerChecker
		// dereferences it.
		if (networkConnectionHandler != null) {
			abortServerChecker();
		}
		super.onPause();
	}

    /**
     * Acts on the checker's result once it has finished, then drops it, so later polls do nothing
     * until a new test starts.
     */
    private void checkNetworkConnectivity() {
		// A missing or still-running checker makes this poll do nothing.
		if (serverChecker != null && serverChecker.getStatus() == AsyncTask.Status.FINISHED) {
			Log.v(LOG_TAG, "checkServerResult: " + serverChecker.getResult());
			onServerCheckResult(serverChecker.getResult());
			serverChecker.cancel(true);
			serverChecker = null;
		}
	}

    /**
     * call when checking server is done
     * @param isReachable whether the server could be reached
     */
    protected void onServerCheckResult(Boolean isReachable) {
        // An unreachable result does nothing here; polling continues until the 5000 ms limit shows
        // the failure dialog.
        if (isReachable) {
            getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
        }
    }
    
    /**
     * test server connection
     */
    private void testServerConnection() {
        Log.v(LOG_TAG, "Starting server connection test");
        
        if (null == networkConnectionHandler) {
            networkConnectionHandler = new Handler();
        }
        
        if (null == checkForActiveNetwork) {
            checkForActiveNetwork = new CheckForActiveNetwork();
        }
        // Resets the timeout so each test gets its full 5000 ms.
        checkForActiveNetwork.startTime = SystemClock.elapsedRealtime();
        
        // Cancels any earlier checker and removes a pending poll so only one polling loop runs.
        abortServerChecker();
        
        serverChecker = new OuyaServerChecker();
        serverChecker.execute();
        
        networkConnectionHandler.postDelayed(checkForActiveNetwork, CHECK_ACTIVE_NETWORK_INTERVAL_MILLIS);
    }
    
    /**
     * abort server checker task
     */
    private void abortServerChecker() {
        if (null != serverChecker) {
            serverChecker.cancel(true);
            serverChecker = null;
        }
        
        networkConnectionHandler.removeCallbacks(checkForActiveNetwork);
    }
	
	class CheckForActiveNetwork implements Runnable {
        /**
         * Set again when each test starts, so the 5000 ms limit counts from that test.
         */
        long startTime = SystemClock.elapsedRealtime();

        public void run() {
            // An exception in a poll is swallowed, and the loop is then not rescheduled.
            try {
                // For example, a test started at 10000 ms and polled at 15200 ms gives 5200, which
                // is at least 5000, so the dialog branch runs and no further poll is posted.
                long elapsedTimeInMillis = SystemClock.elapsedRealtime() - startTime;
                if (!terminated) {
                    if (elapsedTimeInMillis < CHECK_ACTIVE_NETWORK_TOTAL_MILLIS) {
                        checkNetworkConnectivity();
                        networkConnectionHandler.postDelayed(this, CHECK_ACTIVE_NETWORK_INTERVAL_MILLIS);
                    } else {
						new AlertDialog.Builder(getActivity())
		                .setTitle(R.string.update_no_network_title)
		                .setIcon(R.drawable.ic_dialog_ouya)
		                .setMessage(R.string.update_no_network_message)
		                .setPositiveButton(android.R.string.ok,
		                        new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialogInterface, int i) {
		                        mListener.failedToConnect();
		                    }
		                })
		                .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                    public void onCancel(DialogInterface dialogInterface) {
		                        mListener.failedToConnect();
		                    }
		                }).create().show();
                    }
                }
            } catch (Exception e) {
            }
        }
	}
}
