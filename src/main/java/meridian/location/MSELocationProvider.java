/*
 * Polls a location server over SOAP for this device's Wi-Fi position and hands each result to the
 * base provider's signalLocation. setup sends a login request on a background task, and a returned
 * session id starts updateLocation. After that, every location reply, null reply or failure posts
 * the next poll LOCATION_DELAY later on updateHandler, so polling repeats until shutdown. setup
 * also registers a receiver that keeps Wi-Fi scans going, using the static isBlocked flag shared
 * by all instances. shutdown drops pending runnables and sets wasShutdown, which callbacks of
 * requests still in flight check before acting.
 */
package meridian.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import meridian.model.App;
import meridian.model.MapInfo;
import meridian.util.UserSettings;
import meridian.util.Xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MSELocationProvider extends MeridianLocationProvider
{

	/**
	 * Written into each produced location's source field; MeridianLocation.compareTo checks for
	 * this exact string when ranking readings from different sources.
	 */
	public final static String SOURCE_TYPE = "MSE";
	/**
	 * Milliseconds between location polls, and before a login retry.
	 */
	private final static long LOCATION_DELAY = 5000;
	/**
	 * Milliseconds before retrying or repeating a Wi-Fi scan.
	 */
	private final static long SCAN_DELAY = 2000;

	//Maximum age of a usable location.
	private final static int FRESHNESS = 5 * 60;

	//Upper bound for the reported confidence radius.
	private final static int MAX_CONFIDENCE = 70;
	
	/**
	 * Static, so shared by every instance: set when a scan is started and cleared by any
	 * scan-results broadcast, so startScan starts no second scan while one is pending.
	 */
	private static boolean isBlocked = false;
	
	private static boolean MSE_DEBUG = false;
	
	private String serverAddress = "";
	private String session = "";
	private String username = "";
	private String password = "";

	/**
	 * Lowercased device Wi-Fi MAC, sent as the station address in every location request; it stays
	 * null if the system reports none.
	 */
	private String wifiMacAddress = "";
	
	private Handler loginHandler;
	private Runnable loginRunnable;
	private Handler updateHandler;
	private Runnable updateRunnable;
	private Runnable scanRunnable;

	/**
	 * Set by shutdown and cleared by setup; the runnables and task callbacks check it, because a
	 * request already running when shutdown is called still finishes.
	 */
	private boolean wasShutdown = false;
	
	private BroadcastReceiver _brodcastListener = null;
	
	private Context _context;
	private WifiManager _wifiMan;
	
	/**
	 * Only stores settings and builds the runnables; nothing is sent until setup is called. The
	 * Handlers take no Looper argument, so they bind to the constructing thread's Looper, which
	 * must exist.
	 */
	public MSELocationProvider(final Context context, String address, String user, String pass)
	{
		serverAddress = address;
		username = user;
		password = pass;

		_context = context.getApplicationContext();
        _wifiMan = (WifiManager) _context.getSystemService(_context.WIFI_SERVICE);

		WifiInfo wifiInf = _wifiMan.getConnectionInfo();

		wifiMacAddress = wifiInf.getMacAddress();
		if (wifiMacAddress!=null)
		{
			wifiMacAddress = wifiMacAddress.toLowerCase(Locale.getDefault());
		}

		if (MSE_DEBUG)
		{
			wifiMacAddress = "02:00:00:00:00:01";
		}

		loginRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				setup();
			}
		};
		
		scanRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				startScan();
			}
		};

		updateRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				updateLocation();
			}
		};

		loginHandler = new Handler();
		updateHandler = new Handler();
	}
	
	protected void startScan()
	{
		if(!wasShutdown)
		{
			// When there is no WifiManager or a scan is still pending, the attempt is retried
			// later instead of starting a scan.
			if (_wifiMan!=null && !isBlocked)
			{
				_wifiMan.startScan();
				isBlocked = true;
			}
			else
			{
				runScanLater();
			}
		}
	}
	
	private void runScanLater()
	{
		// Posted on updateHandler so that shutdown's removeCallbacks cancels it; when the setting
		// disallows the loop, nothing more is scheduled and scanning stops.
		if (UserSettings.allowStartScanLoop(_context))
		{
			updateHandler.postDelayed(scanRunnable, SCAN_DELAY);
		}
	}
	
	@Override
	public String getProviderAssociation()
	{
		// Hashes the three strings joined without separators, so providers built with equal
		// settings share an association, as do splits such as "ab"+"c" and "a"+"bc".
		return Integer.toString((serverAddress+username+password).hashCode());
	}

	@Override
	public String getProviderType()
	{
		return "MSEProvider";
	}

	@Override
	public void shutdown()
	{
		// Pending login, poll and scan runnables are dropped; requests already in flight are
		// ignored through the wasShutdown checks in MSERequestTask.
		loginHandler.removeCallbacks(loginRunnable);
		updateHandler.removeCallbacks(updateRunnable);
		updateHandler.removeCallbacks(scanRunnable);

		if (_brodcastListener!=null)
		{
			_context.unregisterReceiver(_brodcastListener);
			_brodcastListener = null;
		}
		
		wasShutdown = true;
	}

	@Override
	public void setup()
	{
		if (MSE_DEBUG)
		{
			System.out.println("Attempting MSE login...");
		}

		// Cleared first so that this call, including its login retries through loginRunnable,
		// works after an earlier shutdown.
		wasShutdown = false;

		String body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><Login xmlns=\"http://cisco.com/mse/types\"><AesLogin userName=\"%s\" password=\"%s\" /></Login></soap:Body></soap:Envelope>";
		// Credentials are HTML-encoded so quotes and angle brackets cannot break out of the
		// attribute; a null value is formatted as the text "null".
		body = String.format(body, escapeXml(username), escapeXml(password));

		String urlString = String.format("%s/aaa/", serverAddress);

		LoginTask task = new LoginTask();
		task.execute(urlString, body);
		
		// The null check means the receiver is registered once, even though login retries call
		// setup again; shutdown unregisters it, so a later setup registers a new one.
		if (UserSettings.allowStartScanLoop(_context) && _brodcastListener == null)
		{
			_brodcastListener = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Any scan-results broadcast, whoever started the scan, unblocks scanning and
					// schedules the next scan SCAN_DELAY later.
					isBlocked = false;
					runScanLater();
				}
			};
			
			_context.registerReceiver(_brodcastListener, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

			startScan();
		}
	}

	//Escapes a value for use inside an XML attribute.
	private static String escapeXml(String value)
	{
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	//Reads a numeric attribute, giving 0 when it is missing or not a number.
	private static float floatAttribute(Element node, String name)
	{
		try
		{
			// DOM returns an empty string for a missing attribute, and Float.valueOf rejects that
			// with NumberFormatException.
			return Float.valueOf(node.getAttribute(name));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private void updateLocation()
	{
		if(!wasShutdown)
		{
			// Sends the session id from the last successful login together with the MAC address;
			// LocationTask handles the reply.
			String body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><GetStationLocation xmlns=\"http://cisco.com/mse/location\"><AesBusinessSession id=\"%s\" /><AesMobileStation macAddress=\"%s\" /></GetStationLocation></soap:Body></soap:Envelope>";
			body = String.format(body, session, wifiMacAddress);
	
			String urlString = String.format("%s/location/", serverAddress);
	
			LocationTask task = new LocationTask();
			task.execute(urlString, body);
		}
	}

	private void updateLocationLater()
	{
		// Uses the same handler as the scan loop, and shutdown removes it.
		updateHandler.postDelayed(updateRunnable, LOCATION_DELAY);
	}

	/*****************
	 * LoginTask
	 */
	private class LoginTask extends MSERequestTask
	{
		@Override
		public void onComplete(Document response)
		{
			if (response!=null)
			{
				Element doc = response.getDocumentElement();
	
				// A reply without this id leaves session null, which ends the chain: no error is
				// signalled and no retry is posted.
				session = Xml.valueWithPath(doc, "soap:Body.Session.AesBusinessSession@id");
	
				if (session!=null)
				{
					if (MSE_DEBUG)
					{
						System.out.println("Login success, session: " + session);
					}
	
					// Starts the polling chain; each LocationTask callback schedules the next
					// call.
					updateLocation();
				}
				else
				{
					if (MSE_DEBUG)
					{
						System.out.println("MSE login authentication failed! Giving up.");
					}
				}
			}
			else
			{
				if (MSE_DEBUG)
				{
					System.out.println("MSE Login got a null response");
				}

				onFailed();
			}
		}

		@Override
		public void onFailed()
		{
			if (MSE_DEBUG)
			{
				System.out.println("MSE login failed.");
			}
			
			// Reported with unAuth false, so the listener is not told that the credentials were
			// rejected.
			signalLocationError("MSE Provider failed to login.", false);
			// A timeout, and a null reply from any other failed call, retry the login; a reply
			// without a session does not.
			loginHandler.postDelayed(loginRunnable, LOCATION_DELAY);
		}
	}

	/*****************
	 * LocationTask
	 */
	private class LocationTask extends MSERequestTask
	{
		@Override
		public void onComplete(Document response)
		{
			if (response==null)
			{
				if (MSE_DEBUG)
				{
					System.out.println("MSE location got a null response");
				}
	
				// Network errors other than a timeout arrive here as null; polling resumes after
				// LOCATION_DELAY.
				updateLocationLater();
			}
			else
			{
				Element doc = response.getDocumentElement();
				// This path expects the reply's "SOAP-ENV" prefix, unlike the "soap" prefix the
				// login reply is read with.
				Element locationNode = Xml.descendantWithPath(doc, "SOAP-ENV:Body.Response.AesMobileStationLocation");

				if (locationNode==null)
				{
					if (MSE_DEBUG)
					{
						System.out.println("MSE location got no location response");
					}
	
					updateLocationLater();
				}
				else
				{
					float ciscoX = floatAttribute(locationNode, "x");
					float ciscoY = floatAttribute(locationNode, "y");
					String simpleHeirarchy = locationNode.getAttribute("simpleHierarchy");
					float confidence = floatAttribute(locationNode, "confidenceFactor");
					// Confidence acts as a half-width in server units and is capped; for example,
					// a factor of 100 becomes 70.
					if (confidence > MAX_CONFIDENCE) {
						confidence = MAX_CONFIDENCE;
					}
					Date now = new Date();
	
					//The age is not read from the response.
					float age = 0;
	
					if (MSE_DEBUG)
					{
						System.out.format("MSE Location %.1f/%.1f on %s %.1f\n", ciscoX, ciscoY, simpleHeirarchy, age);
					}

					//A position at or near 0,0 is treated as no location.
					if (ciscoX+ciscoY > 0.01)
					{
						MeridianLocation location = null;

						if (age < FRESHNESS)
						{
							// There is no break, so when several maps share the hierarchy, the
							// last one iterated is used.
							for (MapInfo map : App.getCurrent().maps.values())
							{
								if (map.mseHierarchy.equals(simpleHeirarchy))
								{
									// Builds a square around the point: x=10, y=20, confidence 5
									// gives left 5, top 15, right 15, bottom 25, which
									// mseTransform then maps into the map's own coordinates.
									RectF mseRect = new RectF(ciscoX-confidence, ciscoY-confidence, ciscoX+confidence, ciscoY+confidence);
									RectF bounds = new RectF();
									map.mseTransform.mapRect(bounds, mseRect);
									location = new MeridianLocation(map.id, bounds, now);
								}
							}
		
							if (location == null && MSE_DEBUG)
							{
								System.out.println("No map found.");
							}
						}
						else
						{
							if (MSE_DEBUG)
							{
								System.out.println("Not Fresh");
							}
						}

						if (location!=null)
						{
							location.source = SOURCE_TYPE;
						}

						// Called with null when no map matched; signalLocation then adds nothing
						// but still re-ranks the stored readings.
						signalLocation(location);
					}
					else
					{
						if (MSE_DEBUG)
						{
							System.out.println("MSE Provider recieved bad location.");
						}

						signalLocationError("MSE Provider recieved bad location.", false);
					}
					
					// Every parsed location reply, usable or not, schedules the next poll.
					updateLocationLater();
				}
			}
		}

		@Override
		public void onFailed()
		{
			if(!wasShutdown)
			{
				if (MSE_DEBUG)
				{
					System.out.println("MSE location failed.");
				}
	
				updateLocationLater();
			}
		}
	}

	/*****************
	 * MSERequestTask
	 */
	private class MSERequestTask extends AsyncTask<Object, Void, Document>
	{
		@Override
		protected Document doInBackground(Object... param)
		{
			Document response = null;
			// Arguments are positional, as both tasks pass them: the URL string first, then the
			// SOAP body.
			String URLString = (String) param[0];
			String body =  (String) param[1];
			HttpURLConnection connection = null;
			
			try
			{
				URL url = new URL(URLString);
				InputStream in;

				// Both branches send the same request; the https one only types the connection as
				// HttpsURLConnection.
				if (url.getProtocol().equals("https"))
				{
					HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
					connection = conn;

					// TIMEOUT_INTERVAL is in milliseconds and bounds both connecting and each
					// read, so a stalled server raises SocketTimeoutException.
					conn.setConnectTimeout(TIMEOUT_INTERVAL);
					conn.setReadTimeout(TIMEOUT_INTERVAL);
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					// getBytes encodes with the platform default charset.
					out.write(body.getBytes());
					out.close();
					in = conn.getInputStream();
				}
				else
				{
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					connection = conn;
					conn.setConnectTimeout(TIMEOUT_INTERVAL);
					conn.setReadTimeout(TIMEOUT_INTERVAL);
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes());
					out.close();
					in = conn.getInputStream();
				}
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try
				{
					// Rejecting DOCTYPE declarations stops the reply from defining entities; if
					// the parser lacks this feature, entity references are left unexpanded
					// instead.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (ParserConfigurationException e)
				{
					factory.setExpandEntityReferences(false);
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				response = builder.parse(in);
				in.close();
			}
			catch (SocketTimeoutException e)
			{
				// Cancelling sends the result to onCancelled instead of onPostExecute, so a
				// timeout reaches onFailed, while any other error returns null to onComplete.
				cancel(false);
				
				if(MSE_DEBUG)
				{
					System.out.println("Connection to MSE server timed out.");
				}
			}
			catch (Exception e)
			{
				//Any other failure yields a null response.
			}
			finally
			{
				if (connection != null)
				{
					// Runs on every path, including exceptions, to release the connection.
					connection.disconnect();
				}
			}

			return response;
		}

		@Override
        protected final void onPostExecute(Document response)
        {
			// Final, so subclasses react only through onComplete and onFailed; results that arrive
			// after shutdown are dropped.
			if (!wasShutdown)
			{
				onComplete(response);
			}
        }

		@Override
		protected final void onCancelled()
		{
			if (!wasShutdown)
			{
				onFailed();
			}
		}

		
		/**
		 * Does nothing by default; each task overrides it.
		 */
		protected void onComplete(Document response)
		{
			
		}
		
		protected void onFailed()
		{
			
		}
	}

	/**
	 * Milliseconds, shared by the connect and read timeouts.
	 */
	private final static int TIMEOUT_INTERVAL = 5000;
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier()
	{
		public boolean verify(String hostname, SSLSession session)
		{
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
	

	/*******************************************
	 * Installs a default SSL socket factory that accepts every certificate.
	 */
	private static void trustAllHosts()
	{
		// Create a trust manager that does not validate certificate chains
		
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager()
		{
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[] {};
			}
			
			public void checkClientTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {}

			public void checkServerTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {}
		} };

		// Install the all-trusting trust manager
		
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
