package meridian.location;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import meridian.MeridianSDKLocation;
import meridian.MeridianSDKMap;
import meridian.model.App;
import meridian.model.MapInfo;

/**
 * Locations on a map in map coordinates. compareTo orders them so that the preferred location
 * sorts first.
 */
public class MeridianLocation implements Serializable, MeridianSDKLocation, Comparable<MeridianLocation>
{
	private static final long serialVersionUID = -1994850586868756700L;

	private static final int DEFAULT_MAX_COMPARE_AGE = 10 * 1000;
	private static final int MSE_MAX_COMPARE_AGE = (int) (8 * 1000);
	private static final int QUIPS_MAX_COMPARE_AGE = (int) (3 * 1000);

	private static final int MAX_SIGNIFICANT_ACCURACY = 30; //Accuracy difference, in meters, treated as significant.


	public String mapId = "";
	public String source = "";
	public RectF bounds;
	public Date timestamp;


	public MeridianLocation(String mapIdentifier, RectF theBounds, Date theDate)
	{
		mapId = mapIdentifier;
		bounds = theBounds;
		timestamp = theDate;
	}

	public MeridianLocation(String mapIdentifier, RectF theBounds, Date theDate, String source)
	{
		this(mapIdentifier, theBounds, theDate);
		this.source = source==null?"":source;
	}


    public static MeridianLocation fromLocation(Location location)
    {
        MeridianLocation meridianLoc = null;


        if (location != null
                && App.getCurrent() != null
                && App.getCurrent().maps != null)
        {
            double accuracy = location.getAccuracy();
            // Roughly metres per degree of latitude; 50 m of accuracy becomes about 0.00045
            // degrees.
            accuracy /= 111131.745; //Convert accuracy from meters to degrees
            MapInfo curMap = null;

            //Note, when there are multiple maps closely spaced together, we're currently picking the last one...
            for (MapInfo map : App.getCurrent().maps.values())
            {
                if (map.isOutdoor && !map.gpsTransform.isIdentity())
                {
                    PointF point = new PointF((float)(location.getLongitude() * map.gpsMultiplier), (float)(-location.getLatitude()));
                    RectF rect = new RectF(point.x, point.y, point.x, point.y);
                    rect.inset((float)-accuracy,(float)-accuracy);

                    float[] pts = new float[2];
                    pts[0]=point.x;pts[1]=point.y;

                    map.gpsTransform.mapPoints(pts);

                    RectF newRect = new RectF(rect);
                    map.gpsTransform.mapRect(newRect); //should be in map coordinates now!
                    RectF mapRect = new RectF(0, 0, map.width, map.height);

                    if (mapRect.contains(newRect))
                    {
                        // The overview map is taken only if no other map has matched. Any
                        // non-overview match replaces an earlier one.
                        if (curMap == null || map != MapInfo.overviewMap())
                        {
                            curMap = map;
                            meridianLoc = new MeridianLocation(map.id,
                                    newRect,
                                    new Date(location.getTime()));
                        }
                    }

                }
            }
        }

        return meridianLoc;
    }

	public Location toLocation()
	{
		MapInfo map = map();
		Location loc = null;

		if (map != null)
		{
			//Use the middle of the location bounds as the center point.
			//Assume it's a uniform circle and just use the larger radius to approximate.
			loc = new Location(source);
			float[] coords = new float[2];
			coords[0] = bounds.centerX();
			coords[1] = bounds.centerY();
			LocationHelper.mapXYToLatLng(coords, map);
			loc.setLatitude(coords[0]);
			loc.setLongitude(coords[1]);
			// Uses half the larger of the width or height of the bounds: 20 units at 10 units per
			// metre gives 1 m.
			loc.setAccuracy((float)Math.max(bounds.width(), bounds.height())/2f/map.unitsPerMeter);
		}

		return loc;
	}


	public MapInfo map()
	{
		return App.getCurrent() != null && App.getCurrent().maps != null ? App.getCurrent().maps.get(mapId) : null;
	}

	@Override
	public MeridianSDKMap getMap()
	{
		return map();
	}

	@Override
	public RectF getRect()
	{
		return bounds;
	}

	@Override
	public PointF getCoordinate()
	{
		return new PointF(bounds.centerX(), bounds.centerY());
	}

	@Override
	public long getLocationAge()
	{
		return System.currentTimeMillis() - timestamp.getTime();
	}

	public float getRelativeAccuracy()
	{
		float accuracy = Float.MAX_VALUE;

		if (bounds != null)
		{
			MapInfo m = map();

			if (m == null)
			{
				// With no map loaded, the size is in map units rather than metres.
				accuracy = Math.abs(Math.max(bounds.width(), bounds.height()));
			}
			else
			{
				accuracy = Math.max(bounds.width()/m.unitsPerMeter, bounds.height()/m.unitsPerMeter);
			}
		}

		return accuracy;
	}

	public RectF boundsOnMap(MapInfo map1)
	{
		MapInfo map0 = map();
		RectF rect = null;

		if(map0 != null && map1 != null)
		{
			if(map1.id.equals(map0.id))
			{
				rect = bounds;
			}
			else if(map1 == MapInfo.overviewMap() &&
					!map0.gpsTransform.isIdentity() &&
					!map1.gpsTransform.isIdentity())
			{
				//Transform coordinates to overview mapID
				rect = new RectF();
				Matrix matr = new Matrix();
				map0.gpsTransform.invert(matr);
				matr.mapRect(rect, bounds);

				//Scale to map1
				double scale = map1.gpsMultiplier / map0.gpsMultiplier;
				rect.left *= scale;
				rect.right *= scale;

				//Transform coordinates to map1
				map1.gpsTransform.mapRect(rect);
			}
			else
			{
				rect = new RectF();
			}
		}
		else
		{
			rect = new RectF();
		}

		return rect;
	}


	/**
	 * A negative result means this location is preferred and sorts ahead of another. Within 20 s
	 * of each other, QUIPS beats MSE, which beats other sources.
	 */
	@Override
	public int compareTo(MeridianLocation another)
	{
		int resolution = 1;

		if (another == null)
		{
			resolution = 1; //This is new or newer, always use.
		}
		else
		{
			// A positive value means this location is older than another.
			long timeDiff = getLocationAge() - another.getLocationAge();

			//Prefer Quips or MSE locations over each other depending on when they are
			if (Math.abs(timeDiff) <= DEFAULT_MAX_COMPARE_AGE*2 &&
					another.source != null && source != null &&
					!another.source.equals(source))
			{
				//If the other location is quips, then the new override, so prefer it.
				if (another.source.equals("QUIPS"))
				{
					return 1;
				}

				//If the current location is quips, they reverse
				if (source.equals("QUIPS"))
				{
					return -1;
				}

				//If the other location is MSE, then the new override, so prefer it.
				if (another.source.equals("MSE"))
				{
					return 1;
				}

				//If the current location is MSE, they reverse
				if (source.equals("MSE"))
				{
					return -1;
				}

			}

			// The window in which two readings count as simultaneous depends on this source: QUIPS
			// 3 s, MSE 8 s, otherwise 10 s.
			long maxCompareAge = source.equals("QUIPS") ? QUIPS_MAX_COMPARE_AGE : DEFAULT_MAX_COMPARE_AGE;
			maxCompareAge = source.equals("MSE") ? MSE_MAX_COMPARE_AGE : maxCompareAge;

			boolean oldOlder = timeDiff>maxCompareAge;
			boolean oldNewer = timeDiff<-maxCompareAge;
			boolean oldLittleNewer = timeDiff>0;

			if (oldOlder)
			{
				resolution = 1;
			}
			else if (oldNewer)
			{
				resolution = -1;
			}
			else
			{
			//Old = new
				if (mapId.equals(another.mapId))
				{
					float meterDiff =  getRelativeAccuracy() - another.getRelativeAccuracy ();

					boolean oldLittleMoreAccurate = meterDiff< 0;
					boolean oldFarMoreAccurate = meterDiff>MAX_SIGNIFICANT_ACCURACY;
					boolean oldFarLessAccurate = meterDiff<-MAX_SIGNIFICANT_ACCURACY;


					if (oldLittleMoreAccurate && oldLittleNewer)
					{
						resolution =  1;
					}

			//We got a new location on the same map, just use it.
					else if (oldLittleNewer && !oldFarLessAccurate)
					{
						resolution =  1;
					}
			//The new location is older, but a lot more accurate, so use it
					else if (!oldLittleNewer && oldFarMoreAccurate)
					{
						resolution =  1;
					}
					else
					{
						resolution = oldLittleNewer?1:-1;
					}
				}
			//If the location is onanother map, it's the same in terms of check, but we can't check for all those closely spaced map cases..
				else
				{
					resolution = oldLittleNewer?1:-1;
				}

			}
		}

		return resolution;
	}

	@Override
	public String toString()
	{
		return String.format(Locale.getDefault(), "Meridian Location(%s): %s (%.1f,%.1f), confidence: %.1f age: %d", source, map()==null?"NotLoaded":map().getName(),
				getCoordinate().x, getCoordinate().y, getRelativeAccuracy(), getLocationAge());
	}


	/**
	 * Methods used to serialize this object
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(mapId!=null?mapId:"");
		out.writeObject(source!=null?source:"");
		out.writeObject(timestamp!=null?timestamp:new Date());
		// Replaces a null bounds on the live object, not only in the stream.
		if(bounds==null)bounds = new RectF();
		out.writeFloat(bounds.left);
		out.writeFloat(bounds.top);
		out.writeFloat(bounds.right);
		out.writeFloat(bounds.bottom);
	}

	//Read saved values for this object
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Fields must be read in exactly the order writeObject writes them.
		mapId = (String) in.readObject();
		source = (String) in.readObject();
		timestamp = (Date) in.readObject();
		bounds = new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
	}
}
