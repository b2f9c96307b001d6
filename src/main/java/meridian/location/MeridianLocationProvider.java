/*
 * Base for location sources: it keeps the few best recent readings and reports the top one to a
 * single listener. Subclasses implement setup, shutdown and getProviderType, and push readings
 * through signalLocation and errors through signalLocationError. Collections.sort ranks the
 * readings with MeridianLocation's compareTo, so index 0 of priorLocations is the reading reported
 * and returned by getCurrentRawLocation.
 */
package meridian.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public abstract class MeridianLocationProvider
{
	/**
	 * After each signalLocation call, at most this many readings are held.
	 */
	private final static int NUM_LOCATIONS_TO_STORE = 4;

	/**
	 * Random for each instance, so unless a subclass overrides getProviderAssociation, each
	 * provider has its own association.
	 */
	private final String uuid = UUID.randomUUID().toString();

	private ArrayList<MeridianLocation> priorLocations = new ArrayList<>(NUM_LOCATIONS_TO_STORE);
	private LocationProviderListener delegate;

	public boolean enableLogging = false;

	public abstract void shutdown();
	public abstract void setup();
	public abstract String getProviderType();

	/**
	 * Get the association ID of this provider.
	 */
	public String getProviderAssociation()
	{
		return uuid;
	}

	public final void setListener(LocationProviderListener listener)
	{
		this.delegate = listener;
	}

	/**
	 * Let the layer know that a new location reading is available.
	 * @return true if the location actually changed.
	 */
	public final boolean signalLocation(MeridianLocation location)
	{
		boolean changed = false;

		// With four stored, index 3, the lowest-ranked after the last sort, is removed, so after
		// the new reading is added the list again holds four.
		while (priorLocations.size() >= NUM_LOCATIONS_TO_STORE)
		{
			priorLocations.remove(NUM_LOCATIONS_TO_STORE - 1);
		}

		MeridianLocation oldLastLocation = null;
		if (priorLocations.size()>0)
		{
			oldLastLocation = priorLocations.get(0);
		}

		if (location != null)
		{
			priorLocations.add(location);
		}

		// Sorted even when nothing was added, because readings age and their order can change.
		Collections.sort(priorLocations);

		//Must NOT call the delegate if a location has not been set!
		MeridianLocation newLastLocation = null;
		if (priorLocations.size()>0)
		{
			newLastLocation = priorLocations.get(0);

			// Compared by reference: the listener hears of a change only when a different object
			// heads the list, and never while the list is empty.
			if (newLastLocation != oldLastLocation &&  this.delegate != null)
			{
				this.delegate.onLocationChanged(this, newLastLocation);
			}
		}

		// Reports a change even when no listener is set.
		if (newLastLocation != oldLastLocation)
		{
			changed = true;
		}

		return changed;
	}

	public final void signalLocationError(String error, boolean unAuth)
	{
		if (this.delegate != null)
		{
			delegate.onLocationError(this, error, unAuth);
		}
	}

	public static interface LocationProviderListener
	{
		void onLocationChanged(MeridianLocationProvider provider, MeridianLocation location);

		void onLocationChanged(MeridianLocationProvider provider, MeridianLocation location, boolean isSwitchOver);

		/**
		 * Report an error from a location provider.
		 */
		void onLocationError(MeridianLocationProvider provider, String message, boolean unAuth);
	}

	public Location getCurrentRawLocation()
	{
		if (priorLocations.size()<=0)
		{
			return null;
		}
		else
		{
			// toLocation returns null when the reading's map is not loaded.
			return priorLocations.get(0).toLocation();
		}
	}

	protected void debug(String log)
	{
		if (enableLogging)
		{
			System.out.println(getProviderType() + "(" + getProviderAssociation() + "): " + log);
		}
	}

	protected void debug(String format, Object...args)
	{
		debug(String.format(Locale.getDefault(), format, args));
	}
}
