/*
 * Lists nearby Wi-Fi networks, lets the user join one, then checks the link and then reachability
 * of a fixed host before moving on to the connection test screen. onActivityCreated wires the
 * list, button legend, key handling and receivers, then starts a scan plus a timed auto refresh;
 * scanReceiver feeds results into setWifiData, which merges, de-duplicates and sorts them into the
 * adapter. A click leads to connectToNetwork, directly or through a password dialog, or sends EAP
 * networks to the system Wi-Fi settings. connectToNetwork replaces every saved configuration, then
 * ConnectivityChecker waits for a connectivity broadcast, testServerConnection polls
 * OuyaServerChecker, and onServerCheckResult picks the next screen. scanInProgress and terminated
 * are shared between the scan, the timeout check, the auto refresh and onPause, and receivers
 * registered in onResume are unregistered in onPause.
 */
package tv.zalvetra.console.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.zalvetra.console.util.R;

/**
 * Network list screen; the attaching activity must implement NetworkSetupInterface, which onAttach
 * enforces, and mActivityInterface supplies the button legend and key routing used throughout.
 */
public class WifiSetupFragment extends OuyaActivityFragment {
    private static final String LOG_TAG = "WifiSetupFragment";

    /**
     * The timeout check runs every 1 s and gives up once 10 s have passed with an empty list. The
     * auto refresh rescans every 5 s until 45 s after its runnable was started. Example: runs at
     * 5, 10 … 40 s, and at 45 s elapsed is no longer below 45000, so about eight rescans.
     */
    private static final int CHECK_FOR_SCAN_TIMEOUT_MILLIS = 1000;
    private static final int CHECK_FOR_TOTAL_SCAN_TIMEOUT_MILLIS = 10000;
    private static final int REFRESH_LIST_INTERVAL_MILLIS = 5000;
    private static final int TOTAL_LIST_REFRESH_MILLIS = 45000;

    /**
     * Bit flags that getConnectionStatus combines with OR.
     */
    static final int NOT_CONNECTED = 0;
    static final int HAS_ETHERNET = 1;
    static final int HAS_WIFI = 2;
 
    /**
     * Broadcast action registered for mReceiver in onResume; each such broadcast makes the
     * ethernet device state be read again by reflection.
     */
    public static final String ETH_STATE_CHANGED_ACTION
            = "android.net.ethernet.ETH_STATE_CHANGED";
    
    /**
     * Upper bound in seconds for the reachability poll in testServerConnection.
     */
    static final int TIMEOUT_SECONDS = 5;
	/**
	 * Classes returned by getSecurity; SECURITY_NONE is also the result for a null scan result or
	 * unrecognised capabilities.
	 */
	static final int SECURITY_NONE = 0;
    static final int SECURITY_WEP = 1;
    static final int SECURITY_PSK = 2;
    static final int SECURITY_EAP = 3;

    /**
     * Bucket count passed to WifiManager.calculateSignalLevel, giving levels 0 to 3 that getSignal
     * maps to icons.
     */
    final int WIFI_RSSI_LEVELS = 4;

	ConnectivityManager connectivityManager;
    WifiManager wifiManager;
    
	/**
	 * Network and password last handed to connectToNetwork; the password dialog prefills its field
	 * only when the clicked SSID equals savedSsid exactly.
	 */
	String savedSsid;
    String savedPassword;
    
    WifiArrayAdapter adapter;

	BroadcastReceiver scanReceiver;
	BroadcastReceiver connectivityChangeReceiver;
	
	ListView wifiSsid;
	
	NetworkSetupInterface mListener;
	
	/**
	 * Last ethernet state seen by mReceiver; only a change from this value leads to
	 * ethernetDetected.
	 */
	boolean mEthernetUp;
	/**
	 * Set through failedToConnect(); when true, onActivityCreated shows the unreachable message
	 * and onResume leaves the error view visible.
	 */
	boolean failedToConnect;
	/**
	 * While true, startScan starts no new scan; it is set when scanReceiver is registered, and
	 * cleared when that receiver is unregistered or by the OK button of the Wi-Fi failure dialog.
	 */
	boolean scanInProgress;
	/**
	 * Set by the abort methods, cleared again in onResume, and checked by AutoRefreshWifiList.
	 */
	boolean terminated;
	/**
	 * Once true, ethernetDetected shows no further dialog for this fragment instance.
	 */
	boolean detected;
	
	/**
	 * SSID of the last network passed to connectToNetwork; used as the success dialog title when
	 * set.
	 */
	private String mSSID;
	
	/**
	 * Handlers and runnables are created lazily by the start methods; the abort methods null the
	 * runnables so the next start builds fresh ones.
	 */
	private Handler refreshHandler;
	private AutoRefreshWifiList autoRefreshWifiList;
	private Handler checkScanHandler;
	private CheckScanTimeout checkScanTimeout;

	
    /**
     * Views do not exist yet here, so all view wiring waits for onActivityCreated.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        savedSsid = "";
        savedPassword = "";
        
        mEthernetUp = false;
	}

	/**
	 * Needs the view from onCreateView, since it looks up the list, MAC address and other views by
	 * id. startScan(false) already restarts the auto refresh, so the final startAutoRefresh only
	 * sets its start time and queue again.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The wrapper stays hidden until onResume calls refreshUi.
        setContentIsVisible(false);

        connectivityManager = (ConnectivityManager)
        		getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager)
        		getActivity().getSystemService(Context.WIFI_SERVICE);
        
        adapter = new WifiArrayAdapter(this);
        
        wifiSsid = (ListView) getView().findViewById(R.id.wifi_list);
        wifiSsid.setAdapter(adapter);
        wifiSsid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Legend entry BUTTON_O says continue for the network already connected, matching
				// the click handler, which then shows the success dialog.
				ScanResult r = adapter.getItem(position);
				
				int textId = R.string.connect_allcaps;
				String ssid = r.SSID;
				if (isConnected(ssid)) {
					textId = R.string.continue_allcaps;
				}
				mActivityInterface.getButtonLegend().setButtonText(BUTTON_O, textId);
				mActivityInterface.getButtonLegend().addVisibleButton(BUTTON_O);
			}

			// With no selected row there is nothing to connect to, so the O entry is hidden.
			public void onNothingSelected(AdapterView<?> parent) {
				mActivityInterface.getButtonLegend().removeVisibleButtons(BUTTON_O);
			}
		});
        
        // Let's make sure we show the MAC address to the user.
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null &&
        		info.getMacAddress() != null) {
            TextView macAddress = (TextView) getView().findViewById(R.id.mac_address);
            macAddress.setText(info.getMacAddress());
        }
        // Entries BUTTON_U and BUTTON_Y are handled by the key listener below. Entry BUTTON_O
        // follows the list selection.
        mActivityInterface.getButtonLegend().setVisibleButtons(
        		BUTTON_O, 
            	BUTTON_U,
            	BUTTON_Y);
        mActivityInterface.getButtonLegend().setButtonText(BUTTON_O, R.string.connect_allcaps);
        mActivityInterface.getButtonLegend().setButtonText(BUTTON_U, R.string.wifi_rescan_allcaps);
        mActivityInterface.getButtonLegend().setButtonText(BUTTON_Y, R.string.network_settings_allcaps);
        mActivityInterface.getButtonLegend().fadeIn();
                

        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// Empty results leave the receiver registered so a later broadcast can still fill
            	// the list. Only a non-empty result or the scan timeout unregisters it and clears
            	// scanInProgress, and onPause relies on that flag to decide whether the receiver is
            	// still registered.
            	List<ScanResult> scanResults = wifiManager.getScanResults();
            	if (scanResults == null || scanResults.isEmpty()) {
            		Log.d(LOG_TAG, "Skipping empty scan result...");
            	} else {
           		 	Log.d(LOG_TAG, "Found some scan results...");
          		 	// Unregistering before filling the list means later result broadcasts are
          		 	// ignored until startScan registers the receiver again.
          		 	getActivity().unregisterReceiver(this);
         			setWifiData(scanResults);
           		 	scanInProgress = false;
            	}
            }
        };
        
        // Registered in onResume for three actions; two are only logged, while a connectivity
        // change starts a fresh scan.
        connectivityChangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					Log.d(LOG_TAG, "NETWORK_STATE_CHANGED_ACTION: state = " + info.getState().toString());
				} else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
					Log.d(LOG_TAG, "SUPPLICANT_STATE_CHANGED_ACTION: state = " + state.toString());
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					Log.d(LOG_TAG, "CONNECTIVITY_ACTION: EXTRA_NO_CONNECTIVITY = " + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
					// startScan(false) empties the list and restarts the auto refresh, so every
					// connectivity change begins a new 45 s refresh window.
					startScan(false);
				}
			}
        	
        };
        
        // Chooses the action by security: an already connected network shows the success dialog,
        // an open one connects at once, EAP goes to system settings, and WEP or PSK opens the
        // password dialog. Example: capabilities containing WPA2-PSK give SECURITY_PSK, so the
        // password dialog opens.
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ScanResult scanResult = adapter.getItem(position);
                if (isConnected(scanResult.SSID)) {
                	showConnectedToRequestedNetworkDialog();
                } else {
	                final int security = getSecurity(scanResult);
	                boolean isSecure = (security != SECURITY_NONE);
	                boolean disableSsid = (security == SECURITY_EAP) ||
	                    (!isSecure && getWpsAvailable(scanResult));
	
	                // Open networks are handled first, so for the branch below disableSsid is true
	                // exactly when security is SECURITY_EAP.
	                if (security == SECURITY_NONE) {
	                	connectToNetwork(scanResult, null, false);
	                } else if (disableSsid) {
	                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
	                    .setTitle(scanResult.SSID)
	                    .setIcon(R.drawable.ic_dialog_ouya)
	                    .setMessage(R.string.wifi_going_to_advanced_settings)
	                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	                        }
	                    })
	                    .show();
	                } else {

	                	View dv = OuyaResources.inflate(getActivityLayoutInflater(), R.layout.dialog_wifi_password);
	                    final AlertDialog pwDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
	                        .setView(dv)
	                        .create();
	                    
	                    TextView title = (TextView) dv.findViewById(R.id.title);
	                    title.setText(scanResult.SSID);
	                    title.setCompoundDrawablesWithIntrinsicBounds(getSignal(scanResult), 0, 0, 0);

	
	                    final EditText input = (EditText) dv.findViewById(R.id.password_edit);
	                    // Prefills only for the same SSID as the previous attempt, so retrying
	                    // after a failure does not require retyping.
	                    if (savedSsid.equals(scanResult.SSID)) {
	                    	input.setText(savedPassword);
	                    }

	                    View button = dv.findViewById(R.id.ok_button);
	                    button.setOnClickListener(new View.OnClickListener() {
	                        public void onClick(View view) {
	                            String password = input.getText().toString();
	                            // The text is passed on as typed; an empty password leaves the WEP
	                            // or PSK key unset in connectToNetwork.
	                            connectToNetwork(scanResult, password, false);
	                            pwDialog.dismiss();
	                        }
	                    });
	                    
	                    View cancel = dv.findViewById(R.id.cancel_button);
	                    cancel.setOnClickListener(new View.OnClickListener() {
	                        public void onClick(View view) {
	                            pwDialog.dismiss();
	                        }
	                    });
	                    pwDialog.show();
	                }
            	}
            }
        };
        
        wifiSsid.setOnItemClickListener(listener);

        // Returning false for other keys leaves them to the host's own handling.
        mActivityInterface.setOnKeyListener(new OuyaActivityInterface.OnKeyListener() {
            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                boolean handled = true;
                switch (keyCode) {
                case BUTTON_U:
                	// Same path as a connectivity change: the list is cleared and the auto refresh
                	// window restarts.
                	startScan(false);
                	break;
                case BUTTON_Y:
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    break;
                default:
                    handled = false;
                }
                return handled;
            }
        });
        
        // failedToConnect may have been set before the view existed, so the message is shown as
        // soon as the view is wired.
        if (failedToConnect) {
            showServerNotReachable();
        }
        
        startScan(false);
        startAutoRefresh();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wifi_setup, container, false);
	}
	
	/**
	 * Rethrows with the activity's name so a host lacking NetworkSetupInterface fails at attach
	 * time with a clear message.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
        	mListener = (NetworkSetupInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NetworkSetupInterface");
        }
	}
	
    /**
     * Both OK and cancelling the dialog lead to the connection test screen. Title and icon appear
     * only once a connect attempt has recorded mSSID; the click path for an already connected
     * network may show it without them.
     */
    private void showConnectedToRequestedNetworkDialog() {
    	AlertDialog lAlertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
    	    .setMessage(R.string.wifi_connect_success)
    	    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.switchToConnectionTestScreen();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	                mListener.switchToConnectionTestScreen();
	            }
	        })
    	    .create();
    	if (null != mSSID)
    	{
    		lAlertDialog.setTitle(mSSID);
    		lAlertDialog.setIcon(R.drawable.ic_dialog_ouya);
    	}
    	lAlertDialog.show();
    }
    
    /**
     * Only the first call per fragment instance shows the dialog; both its buttons and cancelling
     * it move on to the connection test screen.
     */
    private void ethernetDetected() {
		if (!detected) {
	    	detected = true;
	    	AlertDialog lAlertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
	    	    .setMessage(R.string.ethernet_device_detected)
	    	    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    mListener.switchToConnectionTestScreen();
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		                mListener.switchToConnectionTestScreen();
		            }
		        })
	    	    .create();
	    	lAlertDialog.show();
    	}

    }
    
    /**
     * Uses INVISIBLE rather than GONE, so the hidden wrapper keeps its layout space; needs the
     * fragment's view to exist.
     */
    protected void setContentIsVisible(boolean isVisible) {
    	Log.v(LOG_TAG, "Setting content visible: " + isVisible);
        int visibility = (isVisible) ? View.VISIBLE : View.INVISIBLE;
        View wrapper = getView().findViewById(R.id.wrapper);
	    wrapper.setVisibility(visibility);
    }

    /**
     * Exact, case-sensitive comparison of the given SSID with the one in the current connection
     * info; false when no info or SSID is reported.
     */
    public boolean isConnected(String ssid) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo(); 
        return (wifiInfo != null &&
                wifiInfo.getSSID() != null &&
        	    wifiInfo != null &&
        	    wifiInfo.getSSID().equals(ssid));
    }

    /**
     * Removes every saved configuration, persists that, then drops the current link, so the config
     * that connectToNetwork adds afterwards is the only saved one.
     */
    public void forgetNetworks() {
        List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
        for (int i = 0; i < configList.size(); i++) {
            WifiConfiguration wifiConfig = configList.get(i);
            int netId = wifiConfig.networkId;
            wifiManager.removeNetwork(netId);
        }
        wifiManager.saveConfiguration();
        wifiManager.disconnect();
    }
	
	/**
	 * Undoes onResume and startScan. scanReceiver is unregistered only while scanInProgress shows
	 * it is registered, because unregistering a receiver that is not registered throws
	 * IllegalArgumentException. The abort calls set terminated, so an auto refresh already running
	 * stops reposting.
	 */
	@Override
    public void onPause() {
		
		getActivity().unregisterReceiver(mReceiver);
		abortAutoRefresh();
		abortScanTimeoutCheck();
		
        wifiManager.getConnectionInfo();
        
        super.onPause();

        if (scanInProgress) {
        	scanInProgress = false;
        	getActivity().unregisterReceiver(scanReceiver);
        }
        getActivity().unregisterReceiver(connectivityChangeReceiver);
	}

	/**
	 * Polls the checker's result every 200 ms on the main loop for at most TIMEOUT_SECONDS * 1000
	 * = 5000 ms, stopping early once it is true. A result still false after 5 s is reported as
	 * unreachable.
	 */
	public void testServerConnection(final boolean isAutomated) {

	    // The socket attempt runs on a background thread; the handler loop below runs on the
	    // calling thread and only reads the result.
	    final OuyaServerChecker watchdog = new OuyaServerChecker(isAutomated);
	    watchdog.execute();

	    // No more than 5 seconds wait for this...
	    final long startedPollingTime = SystemClock.elapsedRealtime();
	    final Handler pollHandler = new Handler();
	    pollHandler.post(new Runnable() {
	        public void run() {
	            if (SystemClock.elapsedRealtime() - startedPollingTime < TIMEOUT_SECONDS * 1000 &&
	            		!watchdog.getResult()) {
	            	pollHandler.postDelayed(this, 200);
	            	return;
	            }

	            // A screen that was left in the meantime has no view to show the result in.
	            if (isAdded()) {
	            	onServerCheckResult(watchdog.getResult(), isAutomated);
	            }

	            // Don't wait for thread to die...send it down in flames.
	            watchdog.cancel(true);
	        }
	    });
	}
	
	private void refreshUi() {
		setContentIsVisible(true);
	}

	/**
	 * Example: ethernet connected and Wi-Fi not gives 1; both connected give 1 | 2 = 3; neither
	 * gives NOT_CONNECTED.
	 */
	private int getConnectionStatus() {
		int result = NOT_CONNECTED;

        NetworkInfo wiredInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if (wiredInfo != null &&
        		wiredInfo.isAvailable() &&
        		wiredInfo.isConnected()) {
        		result |= HAS_ETHERNET;
        }
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null &&
        		wifiInfo.isAvailable() &&
        		wifiInfo.isConnected()) {
        		result |= HAS_WIFI;
        }
   
        return result;		
	}
	
    /**
     * With autoRefresh false, from a key press, a connectivity change or setup, the list resets to
     * the progress view and the 45 s refresh window restarts; with true, from AutoRefreshWifiList,
     * the current rows stay so setWifiData merges into them. In both cases a new scan starts only
     * if none is pending.
     */
    private void startScan(Boolean autoRefresh) {
    	if (!autoRefresh) {
    		// Clear out the list...
	        getView().findViewById(R.id.wifi_progress).setVisibility(View.GONE);
	        getView().findViewById(R.id.wifi_none_found).setVisibility(View.GONE);
	        // The progress view becomes the empty view, so the cleared list shows progress until
	        // results arrive or the timeout switches to wifi_none_found.
	        wifiSsid.setEmptyView(getView().findViewById(R.id.wifi_progress));
	        adapter.clear();
	        startAutoRefresh();
    	}
    	
        if (scanInProgress) {
            Log.d(LOG_TAG, "Skipping scan request due to one in progress");
        } else {
     		 
       		// Set timeout for our scan
       		scanInProgress = true;
       		// The timeout check starts with the scan so an empty list cannot wait forever for
       		// results.
       		startScanTimeoutCheck();
       		
        	IntentFilter wifiScanFilter = new IntentFilter();
            wifiScanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // Registered before startScan() so the results broadcast of this scan is not missed.
            getActivity().registerReceiver(scanReceiver, wifiScanFilter);
       		Log.d(LOG_TAG, "Starting scan");
       		wifiManager.startScan();
       	}
    }

	/**
	 * Only sets the flag; it takes effect the next time onActivityCreated or onResume runs.
	 */
	public void failedToConnect() {
		failedToConnect = true;
	}

    /**
     * Wipes all saved networks, then adds, enables and saves one new configuration, logging any
     * step that fails but always going on to ConnectivityChecker, which decides the outcome from
     * connectivity broadcasts.
     */
    private void connectToNetwork(ScanResult scanResult, String password, boolean isAutomated) {
        forgetNetworks();
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID wrapped in double quotes.
        config.SSID = convertToQuotedString(scanResult.SSID);

        mSSID = scanResult.SSID;
        // Remembered before the attempt so a retry of the same SSID gets its password prefilled.
        savedSsid = mSSID;
        savedPassword = password;

        int security = getSecurity(scanResult);
        switch (security) {
        case SECURITY_NONE:
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            break;

        case SECURITY_WEP:
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            // Example: a 26-digit hex key is stored raw as a WEP-104 key, while a 6-character
            // passphrase is wrapped in double quotes and used as ASCII text.
            int length = password.length();
            // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
            if ((length == 10 || length == 26 || length == 58) &&
                    password.matches("[0-9A-Fa-f]*")) {
                config.wepKeys[0] = password;
            } else if (length == 0) {
            	// Do nothing...
            } else {
            	config.wepKeys[0] = '"' + password + '"';
            }
            break;

        case SECURITY_PSK:
        	config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        	if (password.length() != 0) {
        		// Exactly 64 hex digits is a raw 256-bit key and stays unquoted; anything else,
        		// such as an 8-character passphrase, is quoted. An empty password leaves
        		// preSharedKey unset.
        		if (password.matches("[0-9A-Fa-f]{64}")) {
        			config.preSharedKey = password;
        		} else {
        			config.preSharedKey = '"' + password + '"';
        		}
        	}
            break;

        case SECURITY_EAP:
        	// Nothing is configured for EAP; the click handler sends such networks to system
        	// settings.
        	Log.e(LOG_TAG, "EAP wifi security is not supported!");
            break;
        }

        // addNetwork returns -1 when the configuration is rejected.
        int networkId = wifiManager.addNetwork(config);
        if (networkId < 0) {
        	Log.e(LOG_TAG, "Error adding config for SSID: " + config.SSID);
        } else {
        	// Enable the newly created config
        	if (!wifiManager.enableNetwork(networkId, true)) {
            	Log.e(LOG_TAG, "Error enabling network for SSDI: " + config.SSID);
        	} else {

                // Save the network config
        		if (!wifiManager.saveConfiguration()) {
        			Log.e(LOG_TAG, "Error saving network configuration");
        		} else {
        			// Setup is now considered successful
        			// A prompt will be shown after the server has been checked
        			Log.d(LOG_TAG, "Connected to network!");
        		}
        	}
        }
        
        // Runs whatever the steps above reported; a non-null scan result makes it watch the Wi-Fi
        // network type.
        new ConnectivityChecker(getActivity(), scanResult, isAutomated).execute();
    }
    
	/**
	 * Receivers registered here are unregistered in onPause. terminated is cleared so a later
	 * startAutoRefresh can run its full window again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		terminated = false;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(connectivityChangeReceiver, intentFilter);

        IntentFilter mIntentFilter = new IntentFilter(ETH_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(mReceiver, mIntentFilter);
        
        if (!failedToConnect) {
        	getView().findViewById(R.id.error).setVisibility(View.INVISIBLE);
        }
        // Shows the wrapper hidden in onActivityCreated.
        refreshUi();
    }
	


    /**
     * The runnable is reused, but its start time is set again here, so the 10 s limit counts from
     * each scan. After abortScanTimeoutCheck a fresh one is created.
     */
    private void startScanTimeoutCheck() {
    	if (checkScanHandler == null) {
    		checkScanHandler = new Handler();
    	}
    	if (checkScanTimeout == null) {
    		checkScanTimeout = new CheckScanTimeout();
    	}
    	checkScanTimeout.startTime = SystemClock.elapsedRealtime();
    	// Removing any queued copy first keeps at most one pending check.
    	stopScanTimeoutCheck();
    	checkScanHandler.postDelayed(checkScanTimeout, CHECK_FOR_SCAN_TIMEOUT_MILLIS);
    }
    
    private void stopScanTimeoutCheck() {
    	if (checkScanHandler != null && checkScanTimeout != null) {
        	checkScanHandler.removeCallbacks(checkScanTimeout);
    	}
    }
    
   private void startAutoRefresh() {
	   	if (refreshHandler == null) {
    		refreshHandler = new Handler();
    	}
    	if (autoRefreshWifiList == null) {
    		autoRefreshWifiList = new AutoRefreshWifiList();
    	}
    	autoRefreshWifiList.startTime = SystemClock.elapsedRealtime();
    	// Removing any queued copy first keeps at most one pending refresh.
    	stopAutoRefresh();
    	refreshHandler.postDelayed(autoRefreshWifiList, REFRESH_LIST_INTERVAL_MILLIS);
    }
   
    private void stopAutoRefresh() {
    	if (refreshHandler != null && autoRefreshWifiList != null) {
    		refreshHandler.removeCallbacks(autoRefreshWifiList);
    	}
    }
    
    /**
     * Unlike stopAutoRefresh, also sets terminated and drops the runnable, so a copy already
     * running does not repost itself. refreshHandler is set whenever the runnable is, as
     * startAutoRefresh creates the handler first.
     */
    private void abortAutoRefresh() {
    	terminated = true;
    	if (autoRefreshWifiList != null) {
    		refreshHandler.removeCallbacks(autoRefreshWifiList);
    		autoRefreshWifiList = null;
    	}
    }
    
    /**
     * Also sets terminated and drops the runnable, so the next startScanTimeoutCheck builds a new
     * one.
     */
    private void abortScanTimeoutCheck() {
    	terminated = true;
    	if (checkScanTimeout != null) {
    		checkScanHandler.removeCallbacks(checkScanTimeout);
    		checkScanTimeout = null;
    	}
    }
    
    private LayoutInflater getActivityLayoutInflater() {
    	return getActivity().getLayoutInflater();
    }

    /**
     * Merges the new results with the rows already shown, keeps one entry per SSID ignoring case,
     * sorts by SSID ignoring case, then restores the selection or selects the connected network.
     */
    void setWifiData(List<ScanResult> data) {
       getView().findViewById(R.id.wifi_progress).setVisibility(View.GONE);
       getView().findViewById(R.id.wifi_none_found).setVisibility(View.GONE);      
       // From now on an empty list shows the none-found view instead of progress.
       wifiSsid.setEmptyView(getView().findViewById(R.id.wifi_none_found));
       
        if (data != null) {
        	
            // The selected row is captured before clear() so it can be found again by SSID
            // afterwards.
            int selection = wifiSsid.getSelectedItemPosition();
            ScanResult selectedItem = null;
            if (selection >= 0 &&
                    adapter.getCount() > 0) {
            	selectedItem = adapter.getItem(selection);
            }
            
           	// Appending the current rows to the incoming list merges old and new results, so the
           	// list passed in must accept additions.
           	for (int i = 0; i < adapter.getCount(); i++) {
           		ScanResult r = adapter.getItem(i);
           		data.add(r);
           	}

        	adapter.clear();

        	Map<String, ScanResult> ssidMap = new HashMap<String, ScanResult>();
        	
        	for (ScanResult scanResult : data) {

        		// Lower-cased keys make Home and home one entry.
        		String key = scanResult.SSID.toLowerCase(); 
        		if (ssidMap.containsKey(key)) {
        			ScanResult existingScanResult = ssidMap.get(key);
        			
        			// The longer capabilities string wins and equal lengths keep the entry seen
        			// first. Example: an entry with [WPA2-PSK-CCMP][ESS] replaces one with only
        			// [ESS].
        			if (scanResult.capabilities.length() > existingScanResult.capabilities.length()) {
        				ssidMap.put(key, scanResult);
        			}
        			
        		} else {
        			ssidMap.put(key, scanResult);
        		}
        		
        	}
        	
        	// HashMap iteration order is arbitrary, which the sort below corrects.
        	data.clear();
        	data.addAll(ssidMap.values());
            
           	// Sort the results by SSID, ignoring case
            Collections.sort(data, new Comparator<ScanResult>() {
				public int compare(ScanResult lhs, ScanResult rhs) {
					return lhs.SSID.toLowerCase().compareTo(rhs.SSID.toLowerCase());
				}
			});

            if (data.size() != 0) {
                adapter.addAll(data);
                wifiSsid.requestFocus();
                
                int selectedIndex = 0;
	            if (selectedItem != null) {
	            	// setSelection is called on every pass; the value left is the last matching
	            	// index, or 0 when no row matches.
	            	for (int i = 0; i < data.size(); i++) {
	                    if (selectedItem.SSID.equals(adapter.getItem(i).SSID)) {
	                    	selectedIndex = i;
	                    }
	                    wifiSsid.setSelection(selectedIndex);
	            	}
	            } else {
	                // Pre-select the currently connected network, if there is one.
	                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	                if (wifiInfo != null) {
	                    if (wifiInfo.getNetworkId() >= 0) {
	                        for (int i = 0; i < data.size(); i++) {
	                            ScanResult scan = data.get(i);
	                            // Compares with the SSID as reported by the connection info,
	                            // case-sensitively.
	                            if (scan != null && scan.SSID.equals(wifiInfo.getSSID())) {
	                                // One is subtracted again below.
	                                selectedIndex = i + 1;
	                                break;
	                            }
	                        }
	                    }
	                }
	                // With a match at index i, selectedIndex is i + 1 and i is selected; without
	                // one, selectedIndex stays 0 and -1 is passed.
	                wifiSsid.setSelection(selectedIndex - 1);
	            }
            }
        }
    }

    /**
     * Example: Home becomes "Home", with the double quotes included.
     */
    static String convertToQuotedString(String string) {
        return '"' + string + '"';
    }
	
    /**
     * Shows a non-cancelable progress dialog, waits in the background up to 60 s for a
     * CONNECTIVITY_ACTION that reports the target network type connected, then either hands over
     * to testServerConnection or removes the current Wi-Fi network and shows a failure dialog.
     */
    class ConnectivityChecker extends AsyncTask<Void, Void, Void> {
        BroadcastReceiver receiver;
        Context context;
        /**
         * null means no verdict yet; only the receiver sets it, always to true, on the main
         * thread, while the background loop reads it, hence volatile.
         */
        volatile Boolean networkConnected;
        String networkName;
        int networkType;
        Boolean isEthernet;
        
        ProgressDialog progressDialog;
        
        private boolean mIsAutomatedCheck;
        
        ConnectivityChecker(Context context, ScanResult  scanResult, boolean isAutomatedCheck) {
            this.context = context;
            // A null scan result selects the ethernet case, whose name comes from a string
            // resource.
            isEthernet = (scanResult == null);
            networkType = (isEthernet==true) ? ConnectivityManager.TYPE_ETHERNET : ConnectivityManager.TYPE_WIFI;
            networkName = (isEthernet==true) ? context.getString(R.string.ethernet) : scanResult.SSID;
            mIsAutomatedCheck = isAutomatedCheck;
            
        }
        
    	@Override 
    	protected void onPreExecute() {
            super.onPreExecute();
            Log.d(LOG_TAG, "CONNECTIVITY CHECKER - PreExecute");
            
            String msg = context.getString(R.string.wifi_connect_in_progress) + " " + networkName; 
            progressDialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setMessage(msg);
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user waits for the outcome.
            progressDialog.setCancelable(false);
            progressDialog.show();
            
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context c, Intent i) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(networkType);
                    if (info != null &&
                            info.isAvailable() &&
                            info.isConnected()) {
                        networkConnected = true;
                    }
                }
                
            };
            
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(receiver, intentFilter);

        }
    	
        @Override
        protected Void doInBackground(Void... arg0) {
        	
            NetworkInfo info = connectivityManager.getNetworkInfo(networkType);
            // For Wi-Fi the wait happens only if that network type is currently available;
            // otherwise it returns at once and onPostExecute reports failure.
            if (isEthernet || (info != null && info.isAvailable())) {
                long startTime = System.currentTimeMillis();
                // Checks the flag continuously, without sleeping, until the receiver sets it or 60
                // 000 ms pass.
                while (System.currentTimeMillis() - startTime < 60000) {
                	if (networkConnected != null) {
                		Log.d(LOG_TAG, "Connection status: " + networkConnected);
                		break;
                	}
                }

                if (networkConnected == null) {
                    Log.d(LOG_TAG, "Connection status: timed out");
                }
            }
            return null;
        }

		/**
		 * The OK button clears scanInProgress so the next startScan proceeds, then shows the
		 * content again.
		 */
		protected void showWifiFailure() {
            String s = getString(R.string.wifi_connect_failure)
            	+ " "
            	+ networkName; 
            AlertDialog.Builder b = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            	.setMessage(s)
            	.setCancelable(false)
            	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						scanInProgress = false;
						refreshUi();
					}
                	
                });
            b.show();        	
		}
        
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Paired with the registration in onPreExecute.
            context.unregisterReceiver(receiver);
            
            // A flag still null after the wait counts as failure.
            boolean success = (networkConnected != null && networkConnected);

            if (success) {
            	// Actual connectivity is confirmed
            	// Now we check for server reachability
            	testServerConnection(mIsAutomatedCheck);
            } else {

            	if (!isEthernet) {
	                // Try removing the network.
	                WifiInfo info = wifiManager.getConnectionInfo();
	                if (info != null) {
	                    wifiManager.removeNetwork(info.getNetworkId());
	                }
            	}
            	
            	showWifiFailure();

            	refreshUi();
            }
        }
    }
    
    /**
     * Maps the four signal buckets to icons. Example: a strong level lands in bucket 3, giving
     * wifi_excellent; any value outside 0 to 3 falls back to wifi_none.
     */
    int getSignal(ScanResult scanResult) {
		int rssi = WifiManager.calculateSignalLevel(scanResult.level, WIFI_RSSI_LEVELS);
		int signal;
        switch (rssi) {
        case 0:
            signal = R.drawable.wifi_none;
            break;

        case 1:
            signal = R.drawable.wifi_poor;
            break;

        case 2:
        	signal = R.drawable.wifi_good;
            break;

        case 3:
            signal = R.drawable.wifi_excellent;
            break;

        default:
            signal = R.drawable.wifi_none;
            break;
        }

        return signal;
    }

    /**
     * Checked in the order WEP, PSK, EAP, so capabilities listing both PSK and EAP count as PSK.
     * Example: [WPA-PSK-TKIP][WPS][ESS] gives SECURITY_PSK.
     */
    static int getSecurity(ScanResult result) {
    	int security;
        if (result == null) {
        	security = SECURITY_NONE;
        } else if (result.capabilities.contains("WEP")) {
        	security = SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
        	security = SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
        	security = SECURITY_EAP;
        } else {
        	security = SECURITY_NONE;
        }
        return security;
    }

    /**
     * True only for a non-null result not classed as EAP whose capabilities mention WPS.
     */
    static boolean getWpsAvailable(ScanResult scanResult) {
        int security = getSecurity(scanResult);
        return (scanResult != null) &&
                (security != SECURITY_EAP) &&
                (scanResult.capabilities.contains("WPS"));
    }
    
    /**
     * Each row shows the SSID, a lock icon for any network that is not open, a signal icon, and a
     * checkmark for the network matching the current connection.
     */
    class WifiArrayAdapter extends ArrayAdapter<ScanResult> {
    	
    	WifiSetupFragment fragment;
    	
        public WifiArrayAdapter(WifiSetupFragment owner) {
            super(getActivity(), R.layout.list_item_wifi);
            fragment = owner;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses convertView when given and inflates only for new rows.
            if (view == null) {
               view = OuyaResources.inflate(getActivityLayoutInflater(), R.layout.list_item_wifi);
            }

            ScanResult scan = getItem(position);
            
            TextView ssid = (TextView) view.findViewById(R.id.ssid);
            ssid.setText(scan.SSID);

            boolean isSecure = getSecurity(scan) != SECURITY_NONE;
            view.findViewById(R.id.security).setVisibility(isSecure ? View.VISIBLE : View.INVISIBLE);
            
			int signalResId = fragment.getSignal(scan);
			
			Drawable signalDrawable = getResources().getDrawable(signalResId);
            ImageView signalImage = (ImageView) view.findViewById(R.id.signal_image);
            signalImage.setImageDrawable(signalDrawable);
            
            boolean isConnected = false;
            // Connection info is read again for every row, so checkmarks follow the current
            // connection whenever rows are redrawn.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            isConnected = 
            	
            	wifiInfo.getSSID() != null &&
            	isConnected==false &&
				wifiInfo != null &&
				wifiInfo.getSSID().equals(scan.SSID);
            view.findViewById(R.id.checkmark).setVisibility(isConnected ? View.VISIBLE : View.INVISIBLE);

            return view;
        }        

    }
    
    /**
     * Reposts itself every second while the list is empty and under 10 s have passed since
     * startTime; as soon as rows exist it stops without reposting. Example: started at t, it runs
     * at about t+1 s up to t+10 s, and the first run with elapsed at least 10000 ms ends the scan.
     */
    class CheckScanTimeout implements Runnable {
    	
    	long startTime;
    	
    	CheckScanTimeout () {
    		startTime = SystemClock.elapsedRealtime();
    	}

		public void run() {
			
			// Stays 0 if reading the adapter throws, which counts as empty.
			int count = 0;
			
			try {
				count = adapter.getCount();
			} catch (Exception e) {
			}
			
			// Any exception ends this check silently without reposting.
			try {
				long elapsedTimeInMillis = SystemClock.elapsedRealtime() - startTime;
		    	if (count <= 0) {
		    		if (elapsedTimeInMillis < CHECK_FOR_TOTAL_SCAN_TIMEOUT_MILLIS) {
		    			checkScanHandler.postDelayed(this, CHECK_FOR_SCAN_TIMEOUT_MILLIS);
		    		} else {
		    			// Time to call it quits on this scan
		    			Log.d(LOG_TAG, "Scan timed out");
		    			// Clearing the flag and the receiver lets the next startScan proceed. The
		    			// none-found view becomes the empty view.
		    			if (scanInProgress) {
		    				scanInProgress = false;
		    				getActivity().unregisterReceiver(scanReceiver);
		    			}
				        getView().findViewById(R.id.wifi_progress).setVisibility(View.GONE);
				        getView().findViewById(R.id.wifi_none_found).setVisibility(View.GONE);
				        wifiSsid.setEmptyView(getView().findViewById(R.id.wifi_none_found));
				        adapter.clear();	
		    		}
		    	}
			} catch (Exception e) {
			}
		}
    }
    
    /**
     * Calls startScan(true) every 5 s until terminated is set or 45 s have passed since this
     * runnable was last started.
     */
    class AutoRefreshWifiList implements Runnable {
    	
    	long startTime;
    	
    	AutoRefreshWifiList () {
    		startTime = SystemClock.elapsedRealtime();
    	}

		public void run() {
			try {
				long elapsedTimeInMillis = SystemClock.elapsedRealtime() - startTime;
				if (!terminated &&
					elapsedTimeInMillis < TOTAL_LIST_REFRESH_MILLIS) {
		            // true keeps the current rows; if a scan is still pending, startScan skips the
		            // new one.
		            startScan(true);

					// Reposted only while running, so setting terminated stops the chain at its
					// next run.
					refreshHandler.postDelayed(this, REFRESH_LIST_INTERVAL_MILLIS);
				}
			} catch (Exception e) {
			}
		}
    }

    /**
     * Opens a TCP socket to port 80 of a fixed host on a background thread and records whether it
     * connected; the result starts false and is read by polling through getResult.
     */
    class OuyaServerChecker extends AsyncTask<Void, Boolean, Void> {
    	
    	private Boolean mResult;

    	private boolean mIsAutomatedCheck;
    	
    	public OuyaServerChecker(boolean isAutomatedCheck) {
    		
    		mResult = false;
    		
    		mIsAutomatedCheck = isAutomatedCheck;
    	}

    	public boolean getResult() {
    		synchronized (mResult) {
    			return mResult;
    		}
    	}
    	
    	private void setResult(boolean result) {
    		synchronized (mResult) {
    			mResult = result;
    		}
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {

    	    Socket socket = null;
    	    boolean connected = false;
    	    boolean success = false;
    	    try {
				// A constructor that returns means the connection was made; the socket is closed
				// straight after, since only reachability is recorded.
				socket = new Socket("status.example", 80);
    	    	connected = true;
    	        success = true;
    	    } catch (UnknownHostException e) {
    	        success = false;
    	    } catch (IOException e) {
    	        success = false;
    	    } finally {
	    	    // connected is true only after the constructor returned, so socket is non-null
	    	    // here.
	    	    if (connected) {
	    	        try {
	    	        	socket.close();
	    	        } catch (IOException e) {
	    	        }
	    	    }
    	    }

			setResult(success);

			return null;
		}

    }
    
    /**
     * Reuses the error view; onResume hides it again only while failedToConnect is false.
     */
    protected void showServerNotReachable() {
        TextView v = (TextView) getView().findViewById(R.id.error);
        v.setText(R.string.ouya_servers_unreachable_body);
        v.setVisibility(View.VISIBLE);
    }
    
    /**
     * Three outcomes: unreachable shows the list with the error message, reachable after a
     * user-started connect shows the success dialog leading to the connection test, and reachable
     * after an automated check only shows the list.
     */
    protected void onServerCheckResult(Boolean isReachable, Boolean isAutomatedCheck) {
        
    	if (isReachable != true) {
    		
    		// Let them to select another SSID
            setContentIsVisible(true);
            
    		showServerNotReachable();
    	} else if (isAutomatedCheck != true) {
	        // Post a dialog showing the server was reachable
    		showConnectedToRequestedNetworkDialog();
	    } else {
	    	// Show the network list again
            setContentIsVisible(true);
	    }        
    }
    
    /**
     * Registered in onResume for ETH_STATE_CHANGED_ACTION; a change in either direction from
     * mEthernetUp calls ethernetDetected, which shows its dialog at most once per fragment
     * instance.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean up = isEthDeviceUp();
        	if (up != mEthernetUp) {
        		mEthernetUp = up;
        		ethernetDetected();
        	}
        }
    };
    
    /**
     * Looks up the "ethernet" system service and calls its isEthDeviceUp method by reflection; a
     * missing service or a caught reflection failure leaves the result false.
     */
    private boolean isEthDeviceUp() {
        // Using reflection since there isn't a public API for the EthernetManager.
        boolean device_up = false;
        Object mgr = getActivity().getSystemService("ethernet");
        if (mgr != null) {
            try {
            	Log.d(LOG_TAG, "Getting class method for " + mgr.getClass());
                Method method_isEthDeviceUp = mgr.getClass().getMethod("isEthDeviceUp");
                Object ret = method_isEthDeviceUp.invoke(mgr);
                device_up = ret.equals(true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return device_up;
    }
    
    
}
