/*
 * Holds one map's metadata parsed from a JSON object and exposes it through the MeridianSDKMap
 * getters. Related data (group, placemarks, overview) is looked up through the current App.
 * Optional JSON fields fall back to defaults, and the GPS and MSE transforms stay identity unless
 * a nine-value array is given. The Uri, Matrix and Bitmap fields are transient, so writeObject and
 * readObject carry them by hand in a fixed order: image URL, SVG URL, GPS values, MSE values, then
 * PNG bytes or null. Identity is the id alone, and equals and hashCode both use it.
 */
package meridian.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import meridian.MeridianSDKMap;
import meridian.MeridianSDKMapGroup;
import meridian.MeridianSDKPlacemark;
import meridian.util.Dev;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One map: a floor of a building or an outdoor overview, in map units of width x height.
 * Strings are never null ("" when absent) and gpsTransform is identity when the map has no GPS.
 */
public class MapInfo implements MeridianSDKMap, Serializable
{
	private static final long serialVersionUID = 4510826437159834522L;
	/**
	 * Milliseconds, like Placemark.MAX_PLACEMARK_AGE: 30 seconds in debug builds, 20 minutes otherwise.
	 */
	public static final long MAX_MAP_CAHE_AGE = (Dev.DEBUG) ? 30000L : 1200000L;

	/**
	 * Ascending by level, e.g. level -1 before 0 before 2; equal levels compare as 0, so their
	 * relative order is left to the sort.
	 */
	public static Comparator<MapInfo> COMPARE_BY_LEVEL = new Comparator<MapInfo>() {
		@Override
		public int compare(MapInfo m1, MapInfo m2) {
			return m1.level < m2.level ? -1 : (m1.level == m2.level ? 0 : 1);
		}
	};

	public String id = "";
	public String name = "";
	public String groupId = "";
	public int level = 0;
	public String levelLabel = "";
	public float zoomLevel = 0;
	public int width = 0;
	public int height = 0;
	public float unitsPerMeter = 1;
	public float north = 0;
	public boolean isDefault = false;
	public boolean isOutdoor = false;
	public String background = "";
	public double gpsMultiplier = 1;
	public String mseHierarchy = "";
	public String lcid = "";
	public transient Uri imageUri;
	public transient Uri svgUri;
	public transient Bitmap imageBitmap;
	public transient Matrix gpsTransform = new Matrix();
	public transient Matrix mseTransform = new Matrix();
	private transient PlacemarkGroup placemarkGroup;

	public MapInfo()
	{
	}

	public MapInfo(Bitmap bitmap)
	{
		imageBitmap = bitmap;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}

	public MapInfo(JSONObject o)
	throws JSONException
	{
		// Only id is required: getString throws JSONException when it is missing, while the other
		// fields default (optString gives "", optInt 0).
		id = o.getString("id");
		name = o.optString("name");
		groupId = o.optString("group_id");
		level = o.optInt("level");
		levelLabel = o.optString("level_label");
		zoomLevel = (float)o.optDouble("zoom_level", 0);
		width = o.optInt("width");
		height = o.optInt("height");
		unitsPerMeter = (float)o.optDouble("units_per_meter", 1);
		north = (float)o.optDouble("north", 0);
		isDefault = o.optBoolean("default");
		isOutdoor = o.optBoolean("outdoor");
		background = o.optString("background");
		gpsMultiplier = o.optDouble("gps_multiplier", 1);
		mseHierarchy = o.optString("mse_hierarchy");
		lcid = o.optString("lcid");
		imageUri = uriOrNull(o.optString("image_url"));
		svgUri = uriOrNull(o.optString("svg_url"));
		setValues(gpsTransform, o.optJSONArray("gps_transform"));
		setValues(mseTransform, o.optJSONArray("mse_transform"));
	}

	private static Uri uriOrNull(String s)
	{
		// An empty string, which optString returns for a missing key, gives null rather than an
		// empty Uri.
		return s.length() > 0 ? Uri.parse(s) : null;
	}

	private static void setValues(Matrix m, JSONArray values) throws JSONException
	{
		// Only a full 3x3 matrix of nine numbers replaces the values; a null array or any other
		// length leaves the matrix as it is, identity from the field initializer.
		if (values != null && values.length() == 9)
		{
			float[] v = new float[9];
			for (int i = 0; i < 9; i++)
			{
				v[i] = (float)values.getDouble(i);
			}
			m.setValues(v);
		}
	}

	/**
	 * The outdoor overview of the current app; the default map when the app has no outdoor map.
	 */
	public static MapInfo overviewMap()
	{
		App app = App.getCurrent();
		if (app == null)
		{
			return null;
		}
		// The first outdoor map in the app's iteration order wins; the default map is the
		// fallback.
		for (MapInfo m : app.maps.values())
		{
			if (m.isOutdoor)
			{
				return m;
			}
		}
		return app.defaultMap();
	}

	public boolean hasSVG()
	{
		return svgUri != null;
	}

	public boolean hasGroup()
	{
		return groupId.length() > 0;
	}

	public MapGroup group()
	{
		App app = App.getCurrent();
		return app == null ? null : app.mapGroups.get(groupId);
	}

	/**
	 * A new rectangle each call; callers may move it.
	 */
	@Override
	public RectF rect()
	{
		return new RectF(0, 0, width, height);
	}

	public List<Placemark> getPlacemarks()
	{
		App app = App.getCurrent();
		return app == null ? new ArrayList<Placemark>() : app.getPlacemarksForMapId(id);
	}

	/**
	 * Built on the first call and cached; synchronized so concurrent callers share one instance.
	 */
	public synchronized PlacemarkGroup getPlacemarkGroup()
	{
		if (placemarkGroup == null)
		{
			placemarkGroup = new PlacemarkGroup(this);
		}
		return placemarkGroup;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	@Override
	public String getLevelLabel()
	{
		return levelLabel;
	}

	@Override
	public float getUnitsPerMeter()
	{
		return unitsPerMeter;
	}

	@Override
	public boolean isDefault()
	{
		return isDefault;
	}

	@Override
	public boolean isOutdoors()
	{
		return isOutdoor;
	}

	@Override
	public MeridianSDKMapGroup getMapGroup()
	{
		return group();
	}

	@Override
	public float getNorth()
	{
		return north;
	}

	@Override
	public List<MeridianSDKPlacemark> getPlacemarksOnMap()
	{
		// Leaves out placemarks flagged hideOnMap and builds a new list on each call.
		List<MeridianSDKPlacemark> list = new ArrayList<MeridianSDKPlacemark>();
		for (Placemark p : getPlacemarks())
		{
			if (!p.hideOnMap)
			{
				list.add(p);
			}
		}
		return list;
	}

	/**
	 * Maps are the same map when their ids match; the directions screen replaces instances by id.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof MapInfo && ((MapInfo)o).id.equals(id);
	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}

	private void writeObject(ObjectOutputStream oos)
	throws IOException
	{
		oos.defaultWriteObject();
		oos.writeObject(imageUri == null ? "" : imageUri.toString());
		oos.writeObject(svgUri == null ? "" : svgUri.toString());
		float[] v = new float[9];
		gpsTransform.getValues(v);
		// The clone matters: v is refilled with the MSE values next, and writing the same array
		// object twice would store only a back-reference, so the MSE matrix would read back with
		// the GPS values.
		oos.writeObject(v.clone());
		mseTransform.getValues(v);
		oos.writeObject(v);
		byte[] png = null;
		if (imageBitmap != null)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// PNG is lossless, so the quality of 100 is ignored and the bitmap reads back pixel
			// for pixel; null is written when there is no bitmap.
			imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			png = bytes.toByteArray();
		}
		oos.writeObject(png);
	}

	private void readObject(ObjectInputStream ois)
	throws ClassNotFoundException, IOException
	{
		ois.defaultReadObject();
		// Reads back in the order writeObject wrote; "" becomes a null Uri through uriOrNull.
		imageUri = uriOrNull((String)ois.readObject());
		svgUri = uriOrNull((String)ois.readObject());
		// New matrices are needed because deserialization skips the initializers of transient
		// fields, which would otherwise be null.
		gpsTransform = new Matrix();
		gpsTransform.setValues((float[])ois.readObject());
		mseTransform = new Matrix();
		mseTransform.setValues((float[])ois.readObject());
		byte[] png = (byte[])ois.readObject();
		if (png != null)
		{
			imageBitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		}
	}
}
