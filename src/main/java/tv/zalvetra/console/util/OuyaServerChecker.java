/*
 * Checks on a background thread whether a TCP connection to the gateway host on port 80 can be
 * opened, storing the outcome for getResult; it reads false until the task finishes and on any
 * failure.
 */
package tv.zalvetra.console.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class OuyaServerChecker extends AsyncTask<Void, Boolean, Void> {
	private boolean mResult = false;

	public boolean getResult()
	{
		return mResult;
	}
	
	private void setResult(boolean result)
	{
		mResult = result;
	}
		
	@Override
	protected Void doInBackground(Void... args) {
		Socket s = null;
		boolean result = false;
		try {
			 // Opening the connection alone sets true; nothing is sent.
			 s = new Socket("gateway.console-vendor.example", 80);
			if( s != null)
				result = true;
			
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		} finally { 
			if (s != null) {
	            try {
	                s.close();
	            } catch (IOException e) {
	            }
	        }
		}

		setResult(result);
		return null;
	}

}
