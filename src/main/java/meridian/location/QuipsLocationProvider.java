package meridian.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.RectF;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import meridian.model.App;
import meridian.model.MapInfo;
import meridian.util.UserSettings;

/**
 * Provider that turns QuIPS locations (a map index in the location extras) into MeridianLocations
 * and can downsample or average them over a configurable period.
 */
@TargetApi(9)
public class QuipsLocationProvider  extends MeridianLocationProvider implements LocationListener
{
	/**
	 * Stamped on averaged locations from getAverage; translated single fixes set the same text
	 * directly.
	 */
	public static final String SOURCE_TYPE = "QUIPS";
	
	@Override
	public String getProviderType()
	{
		return "QUIPSProvider";
	}
	
	@Override
	public void shutdown() 
	{
		// Does nothing unless setup ran, so repeated shutdowns are harmless.
		if (updating)
		{
			// Remove all requested updates
			locationManager.removeUpdates(this);
			
			// change our status back
			updating = false;
			
			// kill our timer tasks
			startTime = null;
			
			// The timer and simLocations are only released here; the constructor leaves both null.
			if (null != timer)
			{
				timer.cancel();
				timer = null;
			}
			
			if (null != simLocations)
			{
				simLocations.clear();
				simLocations = null;
			}
		}
	}
	/**
	 * The updating flag keeps repeated calls from registering this listener twice with the
	 * location manager.
	 */
	@Override
	public void setup() 
	{
		// only if we are not already running query quips
		if (!updating)
		{
			// Set before the request so a reentrant call cannot register again.
			updating = true;
			
			// Get quips data
			Criteria reqCriteria = new Criteria();
			// get accurate data
			reqCriteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
			// don't mess the user's battery
			reqCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
			// use as many available providers as possible
			locationManager.requestLocationUpdates(0, 0, reqCriteria, this, null);
		}
	}
		
	private boolean updating;
		
	private Context context;

	///////////////////////////////////////////////////// QuIPS agnostic code

	private ArrayList<MeridianLocation> locationMemory;
	/**
	 * Only cancelled in shutdown; never assigned elsewhere in this class.
	 */
	private Timer timer;
	
	/**
	 * While downsampling, the time the current period ends; null until the first downsampled fix.
	 * It is also the lock object for locationMemory, so it must be non-null before any memory
	 * access.
	 */
	private Date startTime;
	
	public QuipsLocationProvider(Context c) 
	{	
		updating = false;
		startTime = null;
		timer  = null;
		
		simLocations = null;
		
		// The application context is kept so the provider does not hold an activity alive.
		context = c.getApplicationContext();
		
		locationManager = (LocationManager)c.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);		
	}
	
	/**
	 * Fixes without a map index or without a usable map transform become null in fromLocation and
	 * are dropped here.
	 */
	public void onLocationChanged(Location location)
	{
		// First translate the quips data into meridian data
		MeridianLocation newLoc = fromLocation(location);
		
		// make sure we got a good location
		if (newLoc != null)
		{
			if (UserSettings.allowLocationProviderQUIPSDownsample(context))
			{
				long nowTime = new Date().getTime();
				// downsample period in seconds, 2 if the setting is missing or not a number
				long delay;
				try
				{
					// Example: a setting of "3" gives 3000 ms; a value that is not a number falls
					// back to 2000 ms.
					delay = Long.parseLong(UserSettings.getQUIPSDownsamplePeriod(context)) * 1000;
				}
				catch (NumberFormatException e)
				{
					delay = 2 * 1000;
				}
				
				// if we have never started start now
				if (null == startTime)
					startTime = new Date();
				
				// pass straight through when QUIPS averaging is disabled and the period has elapsed
				if ((!UserSettings.allowQUIPSAveraging(context) && startTime.getTime() < nowTime))
				{
					// At most one fix per period is passed on; fixes arriving before startTime are
					// discarded in this branch.
					signalLocation(newLoc);
					
					// Set the start time to the current time plus the period
					startTime = new Date (nowTime + delay);
				}
				else if (UserSettings.allowQUIPSAveraging(context))
				{
	        		// add the new location to the memory
	        		addToMemory(newLoc);
	        		
		        	// now check if the time period is done
		        	if (startTime.getTime() < nowTime)
		        	{
			        	// ask for data
						MeridianLocation aveDataLoc = getAverage();
						
						// erase the arraylist of previous locations
						clearMemory();
						
						// getAverage returns null only when no memory list has been created.
						if (aveDataLoc != null)
							// Send it on
							signalLocation(aveDataLoc);
						else
							// pass on the straight up location
							signalLocation(newLoc);
						
						// Set the start time to the current time plus the period
						startTime = new Date (nowTime + delay);
		        	}
				}
				
			}
			else
			{
				signalLocation(newLoc);
			}
		}
	}
	
	private void addToMemory(MeridianLocation newLoc) 
	{
		// startTime is replaced after each period, so this lock is on whichever Date is current,
		// not one fixed object.
		synchronized(startTime)
		{
			if (null == locationMemory)
			{
				locationMemory = new ArrayList<MeridianLocation>();
			}
			
			locationMemory.add(newLoc);
		}
	}
	
	private void removeFromMemory(MeridianLocation loc) 
	{
		if (null != locationMemory)
		{
			synchronized(startTime)
			{
				locationMemory.remove(loc);
			}
		}
	}
	
	/**
	 * Averages only the fixes on the most frequent map id; on a tie the HashMap iteration order
	 * decides. Example: centers (10,10) and (20,30) with 4x4 rects give center (15,20) and a 4x4
	 * rect from (13,18) to (17,22).
	 */
	private MeridianLocation getAverage() 
	{
		MeridianLocation res = null;
		
		// make sure we have data
		if (locationMemory == null)
		{
		}
		else
		{
			// Create variables to hold the average condition of the data points
			String mapID = "";
			float maxCoordX = 0;
			float maxCoordY = 0;
			int maxCount = 0;
			int count = 0;
			float width = 0;
			float height = 0;
			// Make sure we aren't interfered with
			synchronized(startTime)
			{
				// find the most common mapId
				HashMap<String, Integer> theMap = new HashMap<String, Integer>();
				for (MeridianLocation loc : locationMemory)
				{
					if (theMap.get(loc.mapId) != null)
					{ // map has it, append a value to it
						theMap.put(loc.mapId, theMap.get(loc.mapId) + 1);
					}
					else
					{ // otherwise put a value of 1
						theMap.put(loc.mapId, 1);
					}
				}
				
				// find the most common
				Iterator<Map.Entry<String, Integer>> iterator = theMap.entrySet().iterator();
			    while (iterator.hasNext()) 
			    {
			    	Map.Entry<String, Integer> e = iterator.next();
			        // Strict greater-than keeps the first entry found among equal counts.
			        if (e.getValue() > maxCount)
			        {
			        	mapID = e.getKey();
			        	maxCount = e.getValue();
			        }
			    }
			    count = 0;
			    // Now sum the points and sizes from that map
				for (MeridianLocation loc : locationMemory)
				{
					// If this is the map then average it
					if (loc.mapId.equals(mapID))
					{
						++count;
						maxCoordX += loc.getCoordinate().x;
						maxCoordY += loc.getCoordinate().y;
						width += loc.getRect().width();
						height += loc.getRect().height();
					}
				}
			}
			
			// Create the average file for sending
			maxCoordX /= (float)count;
			maxCoordY /= (float)count;
			width /= (float)count;
			height /= (float)count;
			// Create the new rectangle based on the average size
			RectF loc = new RectF(maxCoordX - width/2,
					maxCoordY - height/2,
					maxCoordX + width/2,
					maxCoordY + height/2);
			//Now create the new MeridianLocation to return;
			res = new MeridianLocation(mapID, loc, new Date(), SOURCE_TYPE);
		}
		
		return res;
	}
	
	private void clearMemory() 
	{
		if (null != locationMemory)
		{
			synchronized(startTime)
			{
				locationMemory.clear();
			}
		}
	}
	
	/**
	 * Returns the newest buffered fix while averaging; the buffer is emptied at each period end,
	 * after which the parent's value is used.
	 */
	@Override
	public Location getCurrentRawLocation() 
	{
		// Reads the list outside the startTime lock.
		if (locationMemory != null && locationMemory.size() > 0) {
			return locationMemory.get(locationMemory.size() -  1).toLocation();
		} else {
			return super.getCurrentRawLocation();
		}
	}
	
	public void onProviderDisabled(String provider) {}

	public void onProviderEnabled(String provider) {}

	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	
	///////////////////////////////////////////////////// QuIPS aware code
	// Interface access fields
	private static final boolean simulateQuips = false;

	private LocationManager locationManager;
	private ArrayList<Location> simLocations;
	
	
	// Internal translation subclass for facilotating converting the QuIPS data into our data
	public static class QuipsLocation extends Location
	{
		/**
		 * Package-private, unlike the other fields, which are private.
		 */
		boolean mIsIndoor;
		private float mFloorNum;
		private String mLciUUID;
		private String mLciName;
		private String mPresMapURL;
		
		public QuipsLocation(Location loc)
		{
			// Copies the base fields of the given location; the QuIPS fields start empty and are
			// set by translateAndSendLocation.
			super(loc);
			
			mIsIndoor= false;
			mFloorNum= 0;
			mLciUUID = new String("");
			mLciName = new String("");
			mPresMapURL = new String("");
		}

		public MeridianLocation fromLocation(Location location) {
			// TODO Do conversion

			return null;
		}

		public boolean getIsIndoor() {
			return mIsIndoor;
		}

		public void setIsIndoor(boolean mIsIndoor) {
			this.mIsIndoor = mIsIndoor;
		}

		public float getFloorNum() {
			return mFloorNum;
		}

		public void setFloorNum(float mFloorNum) {
			this.mFloorNum = mFloorNum;
		}

		public String getPresMapURL() {
			return mPresMapURL;
		}

		public void setPresMapURL(String mPresMapURL) {
			this.mPresMapURL = mPresMapURL;
		}

		public void setLciUUID(String lci_uuid) {
			this.mLciUUID = lci_uuid;
		}

		public String getLciUUID() {
			return mLciUUID;
		}

		public void setLciName(String lci_name) {
			this.mLciName = lci_name;
		}

		public String getLciName() {
			return mLciName;
		}
	}
	
	/**
	 * Returns null for a null location or one whose extras lack "mapIndex"; the other extras are
	 * optional.
	 */
	@TargetApi(9)
	private MeridianLocation fromLocation(Location location) 
	{
		MeridianLocation res = null;
		
		if (location != null)
		{
			debug("Location recieved, pulling out quips extras");
			
			boolean isIndoor = false;
			float floorNum = 0;
			String mapURL = null;
			String lciUUID = null;

			Bundle locExtraBundle = location.getExtras();
			if (locExtraBundle != null) {
				if(locExtraBundle.containsKey("isIndoor")){
					isIndoor = locExtraBundle.getBoolean(new String("isIndoor"));
					debug("QuIPS Basic: isIndoor found is : %b" , isIndoor);
				}
				if(locExtraBundle.containsKey("floorNumber")){
					floorNum = 	locExtraBundle.getFloat(new String("floorNumber"));
					debug("floorNumber found is : %f\n" , floorNum);
				}
				if(locExtraBundle.containsKey("mapIndex")){
					lciUUID = 	locExtraBundle.getString(new String("mapIndex"));
					debug("QuIPS Basic: LCIID found is : %s" , lciUUID);
				}
				if(locExtraBundle.containsKey("mapURL")){
					mapURL = 	locExtraBundle.getString(new String("mapURL"));
					debug("mapURL found is : %s\n" , mapURL);
				}
			}
			
			// If we found an UUID
			if (lciUUID != null)
			{
				debug("Got a full quips location, translating...");
				
				// Convert this location to a meridian location 
				res = translateAndSendLocation(location, lciUUID, isIndoor, floorNum, mapURL);
			}
			else
			{
				// Forget it, I'm going home.
				debug("No LCI-UUID to match with dropping out.");
			}
		}
		
		return res;
	}

	private MeridianLocation translateAndSendLocation(Location location, String lciString, boolean isIndoor, float floorNum, String mapURL) 
	{
		MeridianLocation res = null;
		
		// Take the original location and add the fields from the extras bundle
		QuipsLocation newQuipsLoc = new QuipsLocation(location);
		
		newQuipsLoc.setLciUUID(lciString);
		newQuipsLoc.setIsIndoor(isIndoor);
		newQuipsLoc.setFloorNum(floorNum);
		newQuipsLoc.setPresMapURL(mapURL);
		
		// The mapping goes from the QuIPS LCI UUID to a MapInfo id in the current app's maps.
		HashMap<String, String> mapData = App.getCurrent() != null ? App.getCurrent().getQuipsMapping() : null;
		
		if (null != mapData && mapData.size() > 0)
		{
			// use the lci data returned by quips to query the map data for a mapinfo id
			String mapInfoId = mapData.get(newQuipsLoc.getLciUUID());
			
			// no match in the map data
			if (null == mapInfoId)
			{
				debug("Map to map data lacks enty for: " + newQuipsLoc.getLciUUID());
			}
			else
			{
				// If our app is valid
				if (App.getCurrent() != null && App.getCurrent().maps != null)
				{
					// Get the map info 
					MapInfo mapInfo = App.getCurrent().maps.get(mapInfoId);
					
					// if the transform is valid
					if (mapInfo != null && mapInfo.gpsTransform != null && !mapInfo.gpsTransform.isIdentity())
					{
						// The quips data has latitude, longitude and accuracy
						// Convert lat/lng values to map units
						float[] coords = new float[2];
						// Latitude then longitude go into slots 0 and 1; latLngToMapXY overwrites
						// them in place with map x and y.
						coords[0] = (float)location.getLatitude();
						coords[1] = (float)location.getLongitude();
						LocationHelper.latLngToMapXY(coords, mapInfo);
						// Get accuracy in map pixels, and turn it into a bounds rect
						float accuracyPixels = (float)location.getAccuracy() * mapInfo.unitsPerMeter;
						RectF bounds = new RectF(coords[0], coords[1], coords[0], coords[1]);
						bounds.inset(-accuracyPixels, -accuracyPixels);
						// pass location into meridian
						res = new MeridianLocation(mapInfo.id, bounds, new Date(location.getTime()));
	
						debug("Translated successfully. (%f,%f)" , bounds.centerX() , bounds.centerY());
						
						// Finely set the source
						res.source = "QUIPS";
					}
					else
					{
						debug("No matching mapinfo for: " + newQuipsLoc.getLciUUID());
					}
				}
				else
				{
					debug("No matching mapinfo for: " + newQuipsLoc.getLciUUID());
				}
			}
		}
		else
		{
			debug("No map to map data.");
		}
		

		return res;
	}
	
	// Creates a pre-packed location at a specified latitude and longitude
	@TargetApi(9)
	private static Location simulatedLocation(double lat, double lng)
	{
		Location res = new Location("");
		Bundle loc_info = new Bundle();
		loc_info.putString("mapIndex", "9543e85e-aefb-bcfd-83d8-1e656d4ba999");
		res.setExtras(loc_info);
		res.setLatitude(lat);
		res.setLongitude(lng);
		res.setTime((new Date()).getTime());
		return res;
	}
	
	/**
	 * Forwards only when QuIPS debug logging is enabled in user settings.
	 */
	protected void debug(String debugLog) 
	{
		if (UserSettings.allowQUIPSdebugLogging(context))
		{
			super.debug(debugLog);
		}
	}
	
}
