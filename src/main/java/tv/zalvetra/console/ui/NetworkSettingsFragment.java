package tv.zalvetra.console.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;

import tv.zalvetra.console.util.OuyaServerChecker;
import tv.zalvetra.console.util.R;

/**
 * Shows the active network, with Ethernet taking priority over Wi-Fi, and runs a server
 * reachability check. If no Wi-Fi is connected yet, it polls for one.
 */
public class NetworkSettingsFragment extends OuyaActivityFragment
{
    private static final String LOG_TAG = "NetworkSettingsFragment";
    
    private final static int ATTEMPT_WIFI_CONNECT_DELAY_MILLIS = 5000; // the maximum time to attempt to connect to wifi
    private final static int ATTEMPT_WIFI_CONNECT_INTERVAL_MILLIS = 1000; // the time between successive attempts to connect to wifi
    private final static int CHECK_SERVER_RESULT_MILLIS = 10000; // the maximum time to attempt to check the results of the server check
    private static final String ETH_STATE_CHANGED_ACTION = "android.net.ethernet.ETH_STATE_CHANGED";
    
	public static final int EVENT_INTERFACE_CONFIGURATION_SUCCEEDED = 1;
	public static final int EVENT_INTERFACE_CONFIGURATION_FAILED = 2;
	/**
	 * calculateSignalLevel with 4 levels returns 0..3, which matches the cases handled in
	 * getSignal.
	 */
	final int WIFI_RSSI_LEVELS = 4;
	
	NetworkSetupInterface mListener;

	ConnectivityManager connectivityManager;
	WifiManager wifiManager;
	AttemptWifiConnect attemptWifiConnect;
	
	// Flags
	boolean isEthernetUp;
	boolean navigateBackToNetworkSetup;
	boolean failedToConnect;
	boolean connectToServerError;
	/**
	 * Set by abortWifiChecker and cleared again in onResume. AttemptWifiConnect checks it on every
	 * run and stops reposting itself once it is true.
	 */
	boolean terminated; // terminate and prevent from repeating any jobs            

	// timeout the operations: 
    /** The handler that runs tasks in this fragment's main loop. */
    private Handler handler;
    private Handler wifiHandler;
    Runnable checkServerResult;

	// our version of the server checker
	OuyaServerChecker serverChecker;	
	
	// broadcast receivers
	BroadcastReceiver connectivityChangeReceiver;
	BroadcastReceiver ethernetChangeReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // Created here rather than in onActivityCreated because abortServerChecker, called from
	    // onPause, always uses it.
	    handler = new Handler();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The host activity must implement NetworkSetupInterface; otherwise the cast fails and
			// is rethrown with a readable message.
			mListener = (NetworkSetupInterface) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement NetworkSetupInterface");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// we need this connectivity manager to get current LinkProperties whenever we need it.
		connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);		

		// hide the contents while we check stuff
		setContentIsVisible(false); 

		// get our handles to various managers that inform us about connectivity
		wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

		// Display the available networks and set titles and legend as appropriate
		displayNetworks();

		// BUTTON_O and BUTTON_Y are the key codes handled in onKeyUp below, so the legend buttons
		// and the key handling must stay in step.
		if (navigateBackToNetworkSetup)
		{
			// Show the back button and the retry network connection button
			mActivityInterface.getButtonLegend().setVisibleButtons(BUTTON_O, BUTTON_Y);
			mActivityInterface.getButtonLegend().setButtonText(BUTTON_O, R.string.retry_connection_allcaps);
		}
		else
		{
			mActivityInterface.getButtonLegend().setVisibleButtons(BUTTON_Y);
		}
				
		if (isEthDeviceUp())
		{
			mActivityInterface.getButtonLegend().setButtonText(BUTTON_Y, R.string.network_settings_allcaps);	
		}
		else
		{
			mActivityInterface.getButtonLegend().setButtonText(BUTTON_Y, R.string.connect_to_network_allcaps);
		}
		mActivityInterface.getButtonLegend().fadeIn();
		
		// Listen for connectivity changes while resumed.
		connectivityChangeReceiver = new BroadcastReceiver() 
		{
		    @Override
		    public void onReceive(Context context, Intent intent)
		    {
		    	Log.v(LOG_TAG,"ConnectivityChange broadcast");
		        // refresh our stuff if our connection changes
		        displayNetworks();
		    }
		};
		
		// get the state of the ethernet broadcaster
		ethernetChangeReceiver = new BroadcastReceiver()
		{				
		    @Override
		    public void onReceive(Context context, Intent intent)
		    {
		    	boolean ethernetUp = isEthDeviceUp();
		    	int ethState = intent.getIntExtra("eth_state", -1);
		    	
		    	// Reacts when the up/down state flips, when Ethernet is up with state 1, or on
		    	// state 2 whatever the link state. A missing extra gives -1.
		    	if ((ethernetUp != isEthernetUp) || (ethernetUp && (ethState == 1)) || (ethState == 2))
		    	{
		    		isEthernetUp = ethernetUp;
		    		
		    		if (!isEthernetUp) 
					{
		    			// if no ethernet connected, display what we got now
		    			displayNetworks();
					}
		    		else
		    		{
		    			displayNetworks();
						// ethernet is up but reports state 2: treat the server as not reachable
						if (isEthernetUp && (ethState == 2)) 
						{
							onServerCheckResult(false);
						} 
		    		}
		    	
		    		Log.v(LOG_TAG,"Ethernet broadcast: isUp: " + ethernetUp + " ethState: " + ethState);
		    	}
		    }
		};
		
		// Timeout for the server check. After CHECK_SERVER_RESULT_MILLIS it reports whatever
		// result the checker has, then cancels and drops it.
		checkServerResult = new Runnable() {
		    @Override
		    public void run() {
		    	// if serverChecker is around, call on the result
		    	if (serverChecker != null) {
		    		Log.v(LOG_TAG,"checkServerResult: " + serverChecker.getResult());
		    		onServerCheckResult(serverChecker.getResult());
		    		serverChecker.cancel(true);
		    		serverChecker = null;
		    	}  	
		    }
		};

		mActivityInterface.setOnKeyListener(new OuyaActivityInterface.OnKeyListener()
		{
			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event)
			{
				boolean handled = true;
				switch (keyCode)
				{
					case BUTTON_O:
					{
						if (navigateBackToNetworkSetup)
						{
							mListener.switchToConnectionTestScreen();
						}
						else
						{
							// Returning false lets the key fall through to other handlers.
							handled = false;
						}
						break;
					}
					case BUTTON_Y:
					{
						if (isEthDeviceUp())
						{
							startActivity(new Intent("android.settings.ETHERNET_SETTINGS")); 
						}
						else
						{
							mListener.switchToWifiScreen(false); 
						}
						break;
					}
					default:
					{
						handled = false;
						break;
					}
				}
				return handled;
			}
		});

		// failedToConnect is only set through navigateBackToNetworkSetup, which must run before
		// this point for the error to show.
		if (failedToConnect)
		{
			// in this case, we'll show a "network error" to remind user to plug out the ethernet cable 
			failedNetworkConnectError();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// v stays null if inflation throws; the exception is only printed.
		View v = null;

		try
		{
			v = inflater.inflate(R.layout.fragment_network_settings, container, false);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return v;
	}

	// Utility function to show up to two current networks: Ethernet and Wifi, as appropriate

	// Sets the appropriate flags too
	private boolean displayNetworks() 
	{
		// Ethernet wins when up. Wi-Fi is shown only with a non-empty SSID; otherwise polling
		// starts. Returns true only when Ethernet was displayed.
		WifiInfo info = wifiManager.getConnectionInfo();
		boolean isEthernet = false;
		
		// always 1st display ethernet.
		isEthernetUp = isEthDeviceUp();
		if (isEthernetUp)
		{
			getView().findViewById(R.id.attributes).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.best_performance).setVisibility(View.GONE);
			displayEthernet();
			isEthernet = true;
		}
		else
		if (info != null && info.getSSID() != null && !info.getSSID().equals(""))
		{
			getView().findViewById(R.id.attributes).setVisibility(View.VISIBLE);
			// Once a server error has been reported, the best performance hint stays hidden on
			// Wi-Fi.
			if (!connectToServerError) getView().findViewById(R.id.best_performance).setVisibility(View.VISIBLE);
			displayWifi();
		}
		else
		{
			// if wifi network is not available, start polling for a wifi connection
			attemptWifiConnection();
		}
		return isEthernet;
	}
	
	// Something is wrong if we're here
	private void noNetworkFound()
	{
		// abort any server testing as something's wrong
		abortServerChecker();
		
		// not able to connect to any network, so go there instead
		mListener.switchToWifiScreen(false);
	}
	
	/**
	 * Through getActiveLinkProperties, this also restarts the server check, so every refresh
	 * starts a fresh check.
	 */
	private void displayEthernet()
	{
		mActivityInterface.getButtonLegend().setButtonText(BUTTON_Y,
				R.string.network_settings_allcaps);
		((TextView) getView().findViewById(R.id.connection_type)).setText(R.string.ethernet_allcaps);
		getActiveLinkProperties(true);
	}
	
	private void displayWifi()
	{
		mActivityInterface.getButtonLegend().setButtonText(BUTTON_Y,
				R.string.connect_to_network_allcaps);
		((TextView) getView().findViewById(R.id.connection_type)).setText(R.string.wifi_allcaps);
		getActiveLinkProperties(false);
	}
	
	protected void setContentIsVisible(boolean isVisible)
	{
		Log.v(LOG_TAG, "Setting content visible: " + isVisible);
		
		// the wrapper contains most of the components of this fragment
		int v = View.INVISIBLE;
		if (isVisible)
		{
			v = View.VISIBLE;
		}
		getView().findViewById(R.id.wrapper).setVisibility(v);
	}
	
	/** Release references while not running */
	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the Wi-Fi poll and the server check, including its pending timeout. The receivers
		// unregistered here are registered again in onResume.
		abortWifiChecker();
		abortServerChecker();
		
		// unregister as long as we're not running
		getActivity().unregisterReceiver(connectivityChangeReceiver);
		getActivity().unregisterReceiver(ethernetChangeReceiver);
	}
	
	private void attemptWifiConnection()
	{		
		// force back button behavior to go back to WifiScreen when we're here
		if (navigateBackToNetworkSetup)
		{
			// When returning from network setup, this skips polling and goes straight to the Wi-Fi
			// screen.
			abortServerChecker();
			mListener.switchToWifiScreen(false);
		}
		else
		{
			// Hook up additional fields for wifi configuration
			((TextView) getView().findViewById(R.id.connection_type)).setText(R.string.wifi_allcaps);
			getView().findViewById(R.id.display_network_name).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.display_signal_strength).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.subnet_mask)).setText(R.string.connecting);
			((TextView) getView().findViewById(R.id.ip_address)).setText(R.string.connecting);
			((TextView) getView().findViewById(R.id.router)).setText(R.string.connecting);
			((TextView) getView().findViewById(R.id.network_name)).setText(R.string.connecting);
			((TextView) getView().findViewById(R.id.signal_strength)).setText(R.string.connecting);
			((TextView) getView().findViewById(R.id.dns)).setText(R.string.connecting);
			((TextView) getView().findViewById(R.id.mac_address)).setText(R.string.connecting);
			if (wifiHandler == null) wifiHandler = new Handler();
			// The instance is reused, but each call starts its 5 s window again.
			if (attemptWifiConnect == null) attemptWifiConnect = new AttemptWifiConnect();
			attemptWifiConnect.startTime = SystemClock.elapsedRealtime();
			// stop all other wifi checkers
			stopWifiChecker();
			// A 0 delay still runs on a later pass of the looper, not inline.
			wifiHandler.postDelayed(attemptWifiConnect,0);
		}
	}
	
	private void stopWifiChecker()
	{
		if (wifiHandler != null && attemptWifiConnect != null)
		{
			wifiHandler.removeCallbacks(attemptWifiConnect);
		}
	}
	
	/**
	 * Only sets the flag. A run already posted still executes but does nothing.
	 */
	private void abortWifiChecker()
	{
		// flag which will always be tested before continuing on
		terminated = true;
	}

	// Starts the server connection test
	private void testServerConnection()
	{
		Log.v(LOG_TAG, "Starting server connection test");
    	// Cancels any previous checker and its timeout, so only one check and one timeout are ever
    	// pending.
    	abortServerChecker();
    	serverChecker = new OuyaServerChecker();
    	serverChecker.execute();
    	// get the server checker to timeout
    	handler.postDelayed(checkServerResult, CHECK_SERVER_RESULT_MILLIS);
	}

	// Stop the server checker
	private void abortServerChecker()
	{
		if (serverChecker != null)
		{
			serverChecker.cancel(true);
			serverChecker = null;
		}
		
		// make sure our timeout won't be called stray
		handler.removeCallbacks(checkServerResult);
	}
	
	private void refreshUi()
	{
		setContentIsVisible(true);
	}
	
	/* retrieve the hidden api for ethernet */
	private boolean isEthDeviceUp()
	{
		boolean ret = false;
		Object obj = getActivity().getSystemService("ethernet");

		if (obj != null)
		{
			Method method = null;
			try
			{
				Log.d(LOG_TAG, "Getting class method for " + obj.getClass());
				method = obj.getClass().getMethod("isEthDeviceUp");
				Object result = method.invoke(obj);
				ret = result.equals(true);
			} catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			} catch (InvocationTargetException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}

		return ret;
	}

	/* retrieve the hidden api for ethernet */
	private DhcpInfo getDhcpInfo()
	{
		DhcpInfo dhcpinfo = null;
		getSavedEthConfig();

		Object obj = getActivity().getSystemService("ethernet");

		if (obj != null)
		{
			Method method = null;
			try
			{
				Log.d(LOG_TAG, "Getting class method for " + obj.getClass());
				method = obj.getClass().getMethod("getDhcpInfo");
				dhcpinfo = (DhcpInfo) method.invoke(obj);
			} catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			} catch (InvocationTargetException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}

		return dhcpinfo;
	}

	private Object getSavedEthConfig()
	{
		Object savedEthConfig = null;
		Object obj = getActivity().getSystemService("ethernet");

		if (obj != null)
		{
			Method method = null;
			try
			{
				Log.d(LOG_TAG, "Getting class method for " + obj.getClass());
				method = obj.getClass().getMethod("getSavedEthConfig");
				savedEthConfig = method.invoke(obj);
			} catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			} catch (InvocationTargetException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}

		return savedEthConfig;
	}

	// --------------------------------------------------------------------------------------------
	// ----------------------------------------DOTTED IP MATH--------------------------------------
	// --------------------------------------------------------------------------------------------

	private static long calcDottedNetMask(int mask)
	{
		long dotted = 0;
		for (int i = 32 - mask; i < 32; i++)
		{
			dotted |= 1 << i;
		}

		return dotted;
	}

	/**
	 * Puts the most significant byte first: 0xFFFFFF00 becomes 255.255.255.0. Returns null if the
	 * conversion fails.
	 */
	private static String ntoa(long ip)
	{
		byte[] byteArray = new byte[] { (byte) (ip >> 24), (byte) (ip >> 16),
				(byte) (ip >> 8), (byte) ip };

		String res = null;
		try
		{
			res = InetAddress.getByAddress(byteArray).getHostAddress();
		} catch (Exception e)
		{
		}

		return res;
	}
	
	/**
	 * checkNetworkConnectivity runs first, so the server check starts even if the reflection below
	 * fails. Every exception is swallowed, and fields not reached keep their previous text.
	 */
	private void getActiveLinkProperties(boolean ethernet)
	{
		try
		{
			checkNetworkConnectivity();
			
			Object savedEthConfig = null;
			Method method;
			DhcpInfo dhcpInfo;
			if (ethernet)
			{
				String ip4addr;
				String subnetmask;
	
				getView().findViewById(R.id.display_network_name).setVisibility(View.GONE);
				getView().findViewById(R.id.display_signal_strength).setVisibility(View.GONE);
				
				((TextView) getView().findViewById(R.id.mac_address)).setText(getMacAddress());
	
				savedEthConfig = getSavedEthConfig();
				method = savedEthConfig.getClass().getMethod("getConnectMode");
				String connectmode = (String) method.invoke(savedEthConfig);
				// With DHCP the values come from DhcpInfo; otherwise they are the static addresses
				// in the saved config.
				final boolean isdhcp = connectmode.equals("dhcp");
	
				if (isdhcp)
				{
					dhcpInfo = getDhcpInfo();
					((TextView) getView().findViewById(R.id.dns)).setText(intToInet(dhcpInfo.dns1)
							.toString().replace("/", ""));
					((TextView) getView().findViewById(R.id.subnet_mask)).setText(intToInet(
							dhcpInfo.netmask).toString().replace("/", ""));
					((TextView) getView().findViewById(R.id.ip_address)).setText(intToInet(
							dhcpInfo.ipAddress).toString().replace("/", ""));
					((TextView) getView().findViewById(R.id.router)).setText(intToInet(dhcpInfo.gateway)
							.toString().replace("/", ""));
				} else
				{
					method = savedEthConfig.getClass().getMethod("getIpAddress");
					ip4addr = (String) method.invoke(savedEthConfig);
					((TextView) getView().findViewById(R.id.ip_address)).setText(ip4addr.replace("/", ""));
	
					method = savedEthConfig.getClass().getMethod("getNetMask");
					subnetmask = (String) method.invoke(savedEthConfig);
					((TextView) getView().findViewById(R.id.subnet_mask)).setText(subnetmask.replace(
							"/", ""));
	
					method = savedEthConfig.getClass().getMethod("getRouteAddr");
					String router = (String) method.invoke(savedEthConfig);
					((TextView) getView().findViewById(R.id.router)).setText(router.replace("/", ""));
	
					method = savedEthConfig.getClass().getMethod("getDnsAddr");
					String dns = (String) method.invoke(savedEthConfig);
					((TextView) getView().findViewById(R.id.dns)).setText(dns.replace("/", ""));
				}
			} else
			{
				getView().findViewById(R.id.display_network_name).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.display_signal_strength).setVisibility(View.VISIBLE);
				
				// display whatever result, doesn't matter
				getSignal(wifiManager.getConnectionInfo().getRssi());
				((TextView) getView().findViewById(R.id.network_name)).setText(wifiManager.getConnectionInfo().getSSID());
	
				// grab the dns, route and ip addresses using the hidden link properties api
				Object linkProperties = null;
				Collection<?> result = null;
				Object[] array = null;
	
				method = connectivityManager.getClass().getMethod("getActiveLinkProperties");
				linkProperties = method.invoke(connectivityManager);
				method = linkProperties.getClass().getMethod("getDnses");
				result = (Collection<?>) method.invoke(linkProperties);
				array = result.toArray();
	
				((TextView) getView().findViewById(R.id.dns)).setText(array[0].toString().replace("/", ""));
	
				method = linkProperties.getClass().getMethod("getRoutes");
				result = (Collection<?>) method.invoke(linkProperties);
				array = result.toArray();
				// Takes the text after the first ">" of the first route. This needs at least one
				// route and a ">" in its string form.
				String routinginfo[] = array[0].toString().split(">");
	
				((TextView) getView().findViewById(R.id.router)).setText(routinginfo[1]);
	
				method = linkProperties.getClass().getMethod("getLinkAddresses");
				result = (Collection<?>) method.invoke(linkProperties);
				array = result.toArray();
	
				// converting the link address object to something usable using string manipulation.
				// which isnt pretty
				String ip4addr[] = array[0].toString().split("/");
				((TextView) getView().findViewById(R.id.ip_address)).setText(ip4addr[0].replace("/", ""));
	
				int cidr = Integer.parseInt(ip4addr[1]);
				long ip4Mask = calcDottedNetMask(cidr);
				((TextView) getView().findViewById(R.id.subnet_mask)).setText(ntoa(ip4Mask));
				
				WifiInfo wi = wifiManager.getConnectionInfo();
				if (wi != null && wi.getMacAddress() != null) ((TextView) getView().findViewById(R.id.mac_address)).setText(wi.getMacAddress());
			}
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			
		}
	}

	
	/**
	 * which = 0 selects the lowest byte.
	 */
	private static byte byteOfInt(int value, int which)
	{
		int shift = which * 8;
		return (byte) (value >> shift);
	}

	/**
	 * Puts the int's lowest byte first: 0x0101A8C0 becomes 192.168.1.1. This is the reverse byte
	 * order of ntoa.
	 */
	private static InetAddress intToInet(int value)
	{
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			bytes[i] = byteOfInt(value, i);
		}
		InetAddress addr = null;
		try
		{
			addr = InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e)
		{
		}
		return addr;
	}

	// reads a whole file, used to get the ethernet mac address from sysfs
	private static String loadFileAsString(String filePath) throws java.io.IOException
	{
		StringBuilder fileData = new StringBuilder(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));

		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1)
		{
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}
		reader.close();
		return fileData.toString();
	}

	private String getMacAddress()
	{
		String macaddr = null;
		try
		{
			// A MAC in "aa:bb:cc:dd:ee:ff" form is 17 characters; the substring drops the trailing
			// newline. Shorter content throws StringIndexOutOfBoundsException, which is not caught
			// here.
			macaddr = loadFileAsString("/sys/class/net/eth0/address").substring(0, 17);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return macaddr;
	}
	
	// check the network connectivity and start the server test when connected
	private void checkNetworkConnectivity()
	{
		// With no active network, nothing happens. States such as CONNECTING neither report nor
		// test and wait for the next broadcast.
		NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null)
		{
			final NetworkInfo.DetailedState detailedState = mNetworkInfo.getDetailedState();
			Log.v(LOG_TAG, "checkNetworkConnectivity: " + detailedState);
			switch (detailedState)
			{
		        case SUSPENDED:
		        case DISCONNECTING:
		        case DISCONNECTED:
		        case FAILED:
		        case BLOCKED:
		        	// not available, report the server as unreachable
		        	onServerCheckResult(false);
					break;
		        case VERIFYING_POOR_LINK:
				case CONNECTED:
					testServerConnection();
					break;
				default:
					break;
			}
		}
	}
	
	/** Reattach references */
	@Override
	public void onResume()
	{
		super.onResume();
		terminated = false;

		// Paired with the unregister calls in onPause.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(connectivityChangeReceiver, filter);

		filter = new IntentFilter(ETH_STATE_CHANGED_ACTION);
		getActivity().registerReceiver(ethernetChangeReceiver, filter);

		if (!failedToConnect)
		{
			getView().findViewById(R.id.error).setVisibility(View.INVISIBLE);	
		}

		refreshUi();
	}

	/**
	 * Set wireless signal
	 * 
	 * @param rssi
	 */
	void getSignal(int rssi)
	{
		// With 4 levels only 0..3 occur, so default maps anything else to no signal.
		int signal = WifiManager.calculateSignalLevel(rssi, WIFI_RSSI_LEVELS);
		switch (signal)
		{
		case 0:
			((TextView) getView().findViewById(R.id.signal_strength)).setText(R.string.no_signal);
			break;
		case 1:
			((TextView) getView().findViewById(R.id.signal_strength)).setText(R.string.poor_signal);
			break;
		case 2:
			((TextView) getView().findViewById(R.id.signal_strength)).setText(R.string.good_signal);
			break;
		case 3:
			((TextView) getView().findViewById(R.id.signal_strength)).setText(R.string.excellent_signal);
			break;
		default:
			((TextView) getView().findViewById(R.id.signal_strength)).setText(R.string.no_signal);
			break;
		}
	}

	/**
	 * Must be called before onActivityCreated, where the flags are read. Passing null throws
	 * NullPointerException on unboxing.
	 */
	public void navigateBackToNetworkSetup(Boolean connectionFailed)
	{
		navigateBackToNetworkSetup = true;
		failedToConnect = connectionFailed;
	}
	
	// Shown when the connection failed: asks to unplug the ethernet cable and hides the best performance option.
	private void failedNetworkConnectError()
	{
		connectToServerError = true;
		if (!isEthernetUp)
		{
			getView().findViewById(R.id.best_performance).setVisibility(View.GONE);	
		}
		TextView v = ((TextView) getView().findViewById(R.id.error));
		v.setText(R.string.unplug_ethernet_cable);
		v.setVisibility(View.VISIBLE);
	}
	
	/**
	 * With Ethernet up, best_performance is left as displayNetworks set it.
	 */
	protected void serverNotReachable()
	{
		connectToServerError = true;
		if (!isEthernetUp)
		{
			getView().findViewById(R.id.best_performance).setVisibility(View.GONE);	
		}
		// if we've failed to connect, we don't want to show server unavailable message, we want to show unplug ethernet instead
		if (!failedToConnect)
		{
			TextView v = ((TextView) getView().findViewById(R.id.error));
			v.setText(R.string.ouya_servers_unreachable_body);
			v.setVisibility(View.VISIBLE);
		}
	}
	
	protected void serverIsReachable()
	{
		connectToServerError = false;
		if (!failedToConnect)
		{
			getView().findViewById(R.id.error).setVisibility(View.GONE);
		}
	}	
	
	// handle the result and take corresponding action if result needs to be shown
	protected void onServerCheckResult(Boolean isReachable) 
	{
		// A null isReachable throws NullPointerException on unboxing.
		if (!isReachable) 
		{
			setContentIsVisible(true);
			serverNotReachable();
		} 
		else 
		{
			serverIsReachable();
			setContentIsVisible(true);
		}
	}	
	
	// Polls the wifi connection until it is up, no network is configured, or the attempt times out
	class AttemptWifiConnect implements Runnable 
	{
        /**
         * Set when the instance is created and again by each attemptWifiConnection; every run
         * measures its elapsed time from here.
         */
        long startTime = SystemClock.elapsedRealtime();

    	public AttemptWifiConnect()
    	{
        }
    	
    	@Override
    	public void run() 
        {
        	try
    		{
        		long elapsedTimeInMillis = SystemClock.elapsedRealtime() - startTime;
    			WifiInfo info = wifiManager.getConnectionInfo();
    			// Once terminated, the chain ends silently without reposting.
    			if (!terminated)
    			{
    				if (elapsedTimeInMillis < ATTEMPT_WIFI_CONNECT_DELAY_MILLIS)
    				{
    					// Starts at 1 so that failing to read the configured networks keeps
    					// polling instead of giving up.
    					int numConfiguredNetworks = 1;
    					try 
    					{
    			    		List<WifiConfiguration> wcs = wifiManager.getConfiguredNetworks();
    			    		if (wcs != null)
    			    		{
    			    			numConfiguredNetworks = wcs.size();
    			    		}
    					} 
    					catch (Exception e)
    					{
    						
    					}
    					if (info != null && info.getSSID() != null && !info.getSSID().equals(""))
    					{
    						// No repost here: displayNetworks takes over once an SSID appears.
    						displayNetworks();
    					}
    					else if (numConfiguredNetworks < 1)
    					{
    						// do something with whatever we have available
    						noNetworkFound();
    					}
    					else
    					{
    						// Retries every 1 s until 5 s have passed since startTime, which is
    						// about five attempts.
    						wifiHandler.postDelayed(this, ATTEMPT_WIFI_CONNECT_INTERVAL_MILLIS);
        				}
    				}
    				else
    				{
    					// do something with whatever we have available
						noNetworkFound();
    				}
    			}
    		}
    		catch (Exception e)
    		{
    			
    		}
        }
    }
}
