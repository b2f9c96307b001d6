/*
 * Models a named map point or polygon area, built from a placemarks JSON object, from a location
 * or map coordinates, or by resolving an SDK placemark against the placemarks loaded in App. The
 * JSON constructor reads the scalar fields first, then passes the comma-separated "area" string to
 * proccessArea, which fills areaPoints, area and bounds. The geometry checks (bounds overlap, edge
 * crossing, point-in-polygon) read areaPoints and bounds. meta, areaPoints and bounds are
 * transient, so writeObject appends them as three strings (meta, bounds, area) and readObject must
 * consume them in that same order. Several methods read shared state through App.getCurrent().
 */
package meridian.model;

import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import meridian.MeridianSDKPlacemark;
import meridian.lib.R;
import meridian.location.MeridianLocation;
import meridian.server.MeridianUri;
import meridian.util.Dev;
import meridian.util.Json;
import meridian.util.Net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Placemark 
	implements Serializable, Cloneable, MeridianSDKPlacemark, ListItemDataSource
{
	private static final long serialVersionUID = -39483203096639876L;
	/**
	 * Shorter value when Dev.DEBUG is set (30000 versus 1200000).
	 */
	public static final long MAX_PLACEMARK_AGE = (Dev.DEBUG) ? 30000L : 1200000L;	
	
	public String id = "";      
    public String type = "";        
    public String name = "";         
    public String keywords = "";     
    public String mapId = "";        
    public String relatedMapId = ""; 
    public MapInfo relatedMap = null;
    public String locationHint = "";    
    public String arrivalText = "";  
    public String imageUri = "";     
    /**
     * Transient; writeObject stores it as its JSON text, and readObject parses it back.
     */
    public transient JSONObject meta = null;
    public List<String> categories = null;
    public float x = 0;
    public float y = 0; 
    public int landmarkOrder = 0; 
    public boolean hideOnMap = false;
    /**
     * Transient; null or empty means the placemark is a point rather than an area (see isArea).
     */
    public transient ArrayList<PointF> areaPoints;
    public float area = 0;  
    /**
     * Transient; for a placemark without area points, the constructor sets a zero-size rectangle
     * at (x, y).
     */
    public transient RectF bounds;
    /**
     * The JSON constructor replaces any non-positive weight with 1.
     */
    public float weight = 1f;
    
    /**
     * Reused by getPoint, so every caller gets the same PointF instance. It is transient because
     * deserialization skips field initializers, so readObject recreates it.
     */
    private transient PointF pointHolder = new PointF();
    
    public static Comparator<Placemark> COMPARE_BY_IDENTIFIER = new Comparator<Placemark>() {
		@Override
		public int compare(Placemark p1, Placemark p2) {
			// Lexicographic order of ids; both ids must be non-null.
			return p1.id.compareTo(p2.id);
		}
	};
	

	public static Comparator<Placemark> COMPARE_BY_NAME= new Comparator<Placemark>() {
		@Override
		public int compare(Placemark p1, Placemark p2) {
			return p1.name.compareTo(p2.name);
		}
	};
	
	public static Comparator<Placemark> COMPARE_BY_LANDMARK_ORDER = new Comparator<Placemark>() {
		@Override
		public int compare(Placemark p1, Placemark p2) {
			// Ascending landmarkOrder.
			return p1.landmarkOrder - p2.landmarkOrder;
		}
	};

	public static Comparator<Placemark> COMPARE_BY_AREA_DESCENDING = new Comparator<Placemark>() {
		@Override
		public int compare(Placemark p1, Placemark p2) {
			// Larger areas sort first: with p1.area 5 and p2.area 3 the difference is positive, so
			// this returns -1.
			return (p1.area - p2.area) > 0 ? -1 : (p1.area == p2.area ? 0 : 1);
		}
	};
	
	public static Comparator<Placemark> COMPARE_BY_WEIGHT_DESCENDING = new Comparator<Placemark>() {
		@Override
		public int compare(Placemark p1, Placemark p2) {
			// Larger weights sort first, using the same sign logic as the area comparator.
			return (p1.weight - p2.weight) > 0 ? -1 : (p1.weight == p2.weight ? 0 : 1);
		}
	};
	
	public Placemark ()
	{
		// do nothing
	}
	
	public Placemark (String name)
	{
		this.name = name;
	}
	
	/**
	 * id, map_id, x and y are read with get* calls, so a missing one throws JSONException; the
	 * other keys fall back to opt* defaults.
	 */
	public Placemark(JSONObject o) 
	throws JSONException
	{
		id = o.getString("id");
		type = o.optString("type");
		name = o.optString("name");
		keywords = o.optString("keywords");
		mapId = o.getString("map_id");
		relatedMapId = o.optString("related_map_id");
		x = (float)o.getDouble("x");
		y = (float)o.getDouble("y");
		pointHolder.set(x, y);
		landmarkOrder = o.optInt("landmark_order");
		hideOnMap = o.optBoolean("hide_on_map");
		locationHint = o.optString("hint");
		arrivalText = o.optString("arrival_text");
		imageUri = o.optString("image");
		// Missing weight defaults to 1; a value such as -2 or 0 is then reset to 1 below.
		weight = (float)o.optDouble("weight", 1);
		
		if (weight <= 0)
		{
			weight = 1;
		}
		
		JSONObject mapData = o.optJSONObject("related_map");
		if (mapData != null)
		{
			this.relatedMap = new MapInfo(mapData);
		}
		
		// Runs after x and y are set, because the no-area branch of proccessArea builds bounds
		// from them.
		String areaString = o.optString("area");
		proccessArea(areaString);
		
		// meta arrives as a JSON-encoded string, and a malformed one makes the JSONException below
		// escape the constructor.
		String metaString = o.optString("meta");
		
		if (metaString.length() > 0)
		{
			meta = new JSONObject(metaString);
		}
		
		// After this constructor categories is never null (empty when absent); the other
		// constructors leave it null.
		categories = new ArrayList<String>();
		JSONArray catData = o.optJSONArray("categories");
		if (catData != null) 
		{
			for (String cat : Json.strings(catData)) 
			{
				categories.add(cat);
			}
		}
		
	}
	
	/**
	 * With no explicit hint, falls back to the name of the map for mapId, prefixed as "Group -
	 * Map" when the map has a group. Assumes App.getCurrent() is set and that map is loaded.
	 */
	public String locationHintOrDefault()
	{
		String ret = "";
		if (locationHint.length() > 0) 
		{
			ret = locationHint;
		}
		else 
		{			
			MapInfo m = App.getCurrent().maps.get(mapId);
			if (m.group() != null)
			{
				ret = String.format("%s - %s", m.group().name, m.name);
			}
			else
			{
				ret = m.name;
			}
			
		}
		
		return ret;
	}
	
	/**
	 * With no explicit text, formats the arrival string with the placemark name, e.g. "Gate 5"
	 * gives "Arrived at Gate 5." with the fallback format. An empty name is replaced by a default.
	 * The localized resource strings are used when an App context exists; otherwise the English
	 * literals are used.
	 */
	public String arrivalTextOrDefault()
	{
		String ret = "";
		if (arrivalText.length() > 0) 
		{
			ret = arrivalText;
		}
		else 
		{		
			String name = this.name;
			if (name.length() <= 0)
			{
				name = "your destination"; 
				
				if (App.getCurrent() != null && App.getCurrent().context != null)
				{
					name = (App.getCurrent().context.getString(R.string.mr_placemark_default_arrive_name));
				}
			}
			
			String arriveString = "Arrived at %s.";
			
			if (App.getCurrent() != null && App.getCurrent().context != null)
			{
				arriveString = App.getCurrent().context.getString(R.string.mr_placemark_default_arrive);
			}
			
			
			ret = String.format(arriveString, name);
		}
		
		return ret;
	}
	
	/**
	 * True only when a template is registered for this placemark's type and has a non-empty path.
	 */
	public boolean hasDetail()
	{
		TemplateDefinition def = App.getCurrent().templates.get(type);
		
		return (def != null && (def.getPath().length() > 0));
	}
	
	public boolean isArea()
	{
		return (areaPoints != null && areaPoints.size() > 0); 
	}
	
	// simple boolean shortcut
	public boolean doBoundsIntersect(Placemark placemark) 
	{
		// Both placemarks must have non-null bounds.
		return intersectsShared(bounds, placemark.bounds);
	}	
	
	/**
	 * Separating-axis test that assumes top <= bottom. Edges that only touch count as overlapping:
	 * (0,0,1,1) against (1,0,2,1) gives r.right 1 < r2.left 1 false, so the result is true.
	 */
	static public boolean intersectsShared(RectF r, RectF r2) 
	{
		return !(((r.top >  r2.bottom) || (r.bottom < r2.top)) ||
					((r.left > r2.right) || (r.right < r2.left)));
	} 
	
	/**
	 * Segment intersection in parametric form: alpha and beta (numerator over commonDenominator)
	 * must both lie in [0,1], and the sign branches check this without dividing. Tracing
	 * (0,0)-(2,0) against (1,-1)-(1,1): alphaNumerator 2, betaNumerator 2, denominator 4, so it
	 * returns true.
	 */
	static private boolean linesIntersect(float x1, float y1, float x2, float y2, 
										 float x3, float y3, float x4, float y4)
	{
			boolean intersect = true;
			
		    // Return false if either of the lines have zero length 
		    if (((x1 == x2) && (y1 == y2)) || ((x3 == x4) && (y3 == y4)))
		    {
		            return false;
		    }
		    
		    float ax = x2 - (float)x1; // X of first vector
		    float ay = y2 - (float)y1; // Y of first vector
		    float bx = x3 - (float)x4; // X of second vector
		    float by = y3 - (float)y4; // Y of second vector
		    float cx = x1 - (float)x3;
		    float cy = y1 - (float)y3;

		    float alphaNumerator = (by*cx - bx*cy);
		    float commonDenominator = (ay*bx - ax*by);
		    if (commonDenominator > 0)
		    {
		            if (alphaNumerator < 0 || alphaNumerator > commonDenominator) 
		            {
		                    return false;
		            }
		    }
		    else if (commonDenominator < 0) 
		    {
		            if (alphaNumerator > 0 || alphaNumerator < commonDenominator) 
		            {
		                    return false;
		            }
		    }
		    
		    float betaNumerator = ax*cy - ay*cx;
		    if (commonDenominator > 0) 
		    {
		            if (betaNumerator < 0 || betaNumerator > commonDenominator) 
		            {
		                    return false;
		            }
		    }
		    else if (commonDenominator < 0) 
		    {
		            if (betaNumerator > 0 || betaNumerator < commonDenominator)
		            {
		                    return false;
		            }
		    }
		    
		    // A zero denominator means parallel segments, which intersect only if they are
		    // collinear and overlap.
		    if (commonDenominator == 0)
		    {
		            // The lines are on the same axis.  Check for overlapping
		            intersect = false;
		            double test;
		            // Twice the signed area of the triangle (p1, p2, p3); zero means p3 lies on
		            // the line through p1 and p2.
		            test = x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2);
		            if (test == 0)
		            {
		                    // Overlap is taken as intersecting ranges on both the x and the y
		                    // axis.
		                    if ((((x1 >= x3) && (x1 <= x4)) || ((x1 <= x3) && (x1 >= x4)) ||
		                    		((x2 >= x3) && (x2 <= x4)) || ((x2 <= x3) && (x2 >= x4)) ||
		                    		((x3 >= x1) && (x3 <= x2)) || ((x3 <= x1) && (x3 >= x2)))
		                            &&
		                            (((y1 >= y3) && (y1 <= y4)) || ((y1 <= y3) && (y1 >= y4)) ||
		                            		((y2 >= y3) && (y2 <= y4)) || ((y2 <= y3) && (y2 >= y4)) ||
		                            		((y3 >= y1) && (y3 <= y2)) || ((y3 <= y1) && (y3 >= y2)))
		                            )
		                    {
		                    		intersect = true;
		                    }
		            }
		    }
		    
		    return intersect;
	}
	
	/**
	 * Returns null for a null location; otherwise builds an unnamed-id placemark at the centre of
	 * the location bounds, named with the localized current-location string when an App context
	 * exists.
	 */
	public static Placemark placemarkFrom(MeridianLocation currentLocation) 
	{
		Placemark p = null;
		
			if (currentLocation == null) {
				return null;
			}
			
			String name = "";
			
			if (App.getCurrent() != null && App.getCurrent().context != null)
			{ 
				name = App.getCurrent().context.getString(R.string.mr_placemark_current_location_name);
			}
			
			p = new Placemark(name);
			p.mapId = (currentLocation.mapId);
			p.x = (currentLocation.bounds.centerX());
			p.y = (currentLocation.bounds.centerY());
		
		return p;
	}

	/**
	 * Same as above but with explicit coordinates; returns null when mapId is null or empty.
	 */
	public static Placemark placemarkFrom(String mapId, float x, float y) 
	{
		Placemark p = null;
		
			if (mapId != null && mapId.length() > 0) {
				
				String name = "";
				
				if (App.getCurrent() != null && App.getCurrent().context != null)
				{ 
					 name = App.getCurrent().context.getString(R.string.mr_placemark_current_location_name);
				}
				
				p = new Placemark(name);
				p.mapId = mapId;
				p.x = x;
				p.y = y;
				
			} else {
				return null;
			}
		
		return p;
	}
	
	/**
	 * Resolves in this order: by id, then by name, then by point, then a new placemark on the SDK
	 * map. A non-empty id always returns at the id step, either with the loaded placemark or with
	 * a bare id-only placemark, so name and point are never tried. Returns null when no App
	 * exists, or when nothing matches and there is no map id.
	 */
	static public Placemark placemarkFromSDKObject (MeridianSDKPlacemark p) 
	{
		App app = App.getCurrent();
		
		if (app == null) { return null; }
			
		Placemark pl = null;
		
		if (p.getId() != null && p.getId().length() > 0)
		{
			for (Placemark t : app.placemarks.values())
			{
				if (p.getId().equals(t.id))
				{
					pl = t;
					break;
				} 
			}
			
			if (pl == null) 
			{
				pl = Placemark.placemarkFromId(p.getId());
			}
			
			return pl;
		}
		
		// lookups that find nothing fall through to the next criterion
		if (p.getName() != null && p.getName().length() > 0)
		{
			for (Placemark t : app.placemarks.values())
			{
				if (p.getName().equals(t.name))
				{
					pl = t;
					break;
				} 
			}
		}
		
		if (pl == null && p.getPoint() != null)
		{
			for (Placemark t : app.placemarks.values())
			{
				if (t.getPoint() == p.getPoint())
				{
					pl = t;
					break;
				} 
			}
		}
		
		if (pl == null && p.getMapId() != null && p.getMapId().length() > 0)
		{
			Placemark target = new Placemark();
			target.mapId = p.getMapId();
			// Reached only with a non-empty map id; p.getPoint() must then be non-null.
			target.x = p.getPoint().x;
			target.y = p.getPoint().y;
			
			pl = target;
		}
		
		return pl;
	}
	
	/**
	 * A placeholder that carries only the id; null for a null or empty id.
	 */
	public static Placemark placemarkFromId (String locationId) 
	{
		Placemark p = null;
		
		if (locationId != null && locationId.length() > 0) {
			p = new Placemark();
			p.id = locationId;
		} 
		
		return p;
	}
	
	/**
	 * Returns null when the fetch yields no body or when any JSON step fails, including one entry
	 * missing a required field. Otherwise it returns the placemarks in response order.
	 */
	public static List<Placemark> getPlacemarksForMap(MapInfo map)
	{
		String endPoint = String.format("placemarks?id=%s&map_id=%s&related=true", App.getCurrent().info.id, map.id);
		Uri uri = MeridianUri.create(endPoint);
		String json = Net.getString(uri, false);
		
		if (json == null) return null;
		
		try {
			
			// Parse the JSON response
			JSONArray items = new JSONArray(json);
			
			// Add each API object to the list
			List<Placemark> list = new ArrayList<Placemark>();
			for (JSONObject o: Json.objects(items)) {
				list.add(new Placemark(o));
			}
			
			// Return the list of Placemarks for the map
			return list;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static List<Placemark> getPlacemarksForFacilityCategory(String cat)
	{
		// Same null rules as getPlacemarksForMap; cat is inserted into the query as given.
		String endPoint = String.format("placemarks?id=%s&category=%s", App.getCurrent().info.id, cat);
		Uri uri = MeridianUri.create(endPoint);
		String json = Net.getString(uri, false);
		
		if (json == null) return null;
		
		try {
			
			// Parse the JSON response
			JSONArray items = new JSONArray(json);
			
			// Add each API object to the list
			List<Placemark> list = new ArrayList<Placemark>();
			for (JSONObject o: Json.objects(items)) {
				list.add(new Placemark(o));
			}
			
			// Return the list of Placemarks for the category
			return list;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Expects alternating x,y numbers; i and ++i consume one pair per loop, so an odd count throws
	 * ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException. "0,0,4,0,4,3"
	 * gives three points, area 6 and bounds (0,0,4,3).
	 */
	private void proccessArea(String areaString)
	{
		if (areaString != null && areaString.length() > 0)
		{	
			String[] pointVals = areaString.split(",");
			float x = 0; 
			float y = 0; 
			
			areaPoints = new ArrayList<PointF>(pointVals.length / 2);
			
			for (int i = 0; i < pointVals.length; i++) 
			{
				x = Float.valueOf(pointVals[i]);
				y = Float.valueOf(pointVals[++i]);
				areaPoints.add(new PointF(x,y));
			}
			
			area = poylgonArea(areaPoints);
			bounds = poylgonBounds(areaPoints);
		}
		else
		{
			areaPoints = null;
			area = 0;
			bounds = new RectF(this.x, this.y, this.x, this.y);
		}
	}
	
	/**
	 * Min/max scan over the vertices; needs at least one point because it starts from index 0.
	 */
	private static RectF poylgonBounds(ArrayList<PointF> areaPoints) 
	{
		PointF p = areaPoints.get(0);
		float top, left, right, bottom;
		left = right = p.x;
		top = bottom = p.y;
		PointF p2;
		
		for (int i = 1; i < areaPoints.size(); i++) 
		{
			p2 = areaPoints.get(i);
			
			if (left > p2.x)
			{
				left = p2.x; 
			}
			
			if (top > p2.y)
			{
				top = p2.y; 
			}
			
			if (right < p2.x)
			{
				right = p2.x; 
			}
			
			if (bottom < p2.y)
			{
				bottom = p2.y; 
			}
		}
		
		return new RectF(left, top, right, bottom);
	}

	/**
	 * Shoelace sum over each edge from vertex j to vertex i, halved, with the sign dropped. For
	 * (0,0),(4,0),(4,3) the terms are 12, 0 and -24, which sum to -12, so it returns 6.
	 */
	private static float poylgonArea(ArrayList<PointF> areaPoints) 
	{
		float area = 0;         // Accumulates area in the loop
		// Starting j at the last vertex closes the polygon with the edge back to the first vertex.
		int j = areaPoints.size()-1;  // The last vertex is the 'previous' one to the first

		for (int i=0; i < areaPoints.size(); i++)
		{
			PointF pi = areaPoints.get(i);
			PointF pj = areaPoints.get(j);
			
			area = area + (pj.x + pi.x) * (pj.y - pi.y);
		    j = i;  //j is previous vertex to i
		}
		
		if (area < 0) 
		{
			return -area * 0.5f;
		} 
		else 
		{
			return area * 0.5f;
		}
		
	}
	
	/**
	 * Both placemarks need non-null areaPoints.
	 */
	public boolean doPerimetersIntersect(Placemark placemark) 
	{
		return doesPerimeterIntersectArea(placemark.areaPoints); 
	}
		
	/**
	 * Tests every edge of this polygon against every edge of points, both closed by wrap-around,
	 * and stops at the first crossing. If either list is empty there are no edges, so it returns
	 * false.
	 */
	private boolean doesPerimeterIntersectArea(ArrayList<PointF> points) 
	{
		PointF pi, pj, pk, pl;
		pi = pj = pk = pl = null;
		
		int j = areaPoints.size()-1;  
		
		for (int i=0; i < areaPoints.size(); i++)
		{
			pi = areaPoints.get(i);
			pj = areaPoints.get(j);
			
			int l = points.size()-1;  
			
			for (int k=0; k < points.size(); k++)
			{
				pk = points.get(k);
				pl = points.get(l);
				
				if (linesIntersect(pi.x, pi.y, pj.x, pj.y, pk.x, pk.y, pl.x, pl.y))
				{
					return true;
				}
				
				l = k;  
			}
			
		    j = i;  //j is previous vertex to i
		}
		
		return false;
	}
	
	/**
	 * Ray-casting test that counts edge crossings to the left of p. The half-open y test keeps a
	 * shared vertex from being counted twice. For the square (0,0),(4,0),(4,4),(0,4) and p (1,1),
	 * only the edge at x=0 crosses, so the result is true.
	 */
	public boolean doesContain(PointF p)
	{
		boolean oddNodes = false;
		int j=areaPoints.size()-1;
		
		for (int i=0; i < areaPoints.size(); i++)   
		{
			PointF pi = areaPoints.get(i);
			PointF pj = areaPoints.get(j);
			
			if ((pi.y < p.y && pj.y >= p.y ||   pj.y < p.y && pi.y >= p.y) && (pi.x <= p.x || pj.x <= p.x))
			{
				oddNodes ^= pi.x + (p.y - pi.y) / (pj.y - pi.y) * (pj.x - pi.x) < p.x;
			}
			
			j=i; 
		}
		
		return oddNodes; 
	}

	public boolean doesContain(RectF r)
	{
		// The repeated top-left corner closes the outline explicitly, and the wrap-around edge
		// becomes zero-length, which linesIntersect rejects.
		ArrayList<PointF> points = new ArrayList<PointF>(4);
		points.add(new PointF(r.left, r.top));
		points.add(new PointF(r.right, r.top));
		points.add(new PointF(r.right, r.bottom));
		points.add(new PointF(r.left, r.bottom));
		points.add(new PointF(r.left, r.top));
		
		// If no edges cross and one corner is inside, the whole rectangle is inside. A corner
		// touching an edge counts as a crossing, so the result is then false.
		return !doesPerimeterIntersectArea(points) && doesContain(new PointF(r.left, r.top));
	}
	
	public boolean doesContainArea(ArrayList<PointF> a)
	{
		// Same reasoning as for the rectangle; a must be non-empty.
		return !doesPerimeterIntersectArea(a) && doesContain(a.get(0)); 
	}
	
	private void readObject(ObjectInputStream ois) 
	throws ClassNotFoundException, IOException 
	{      
		// Restores the non-transient fields, including x, y and area, before the transient ones
		// are rebuilt below.
		ois.defaultReadObject();
		
        
        String metaString = (String)ois.readObject();
        
        if (metaString.length() > 0)
    		{
    			try {
					// On a parse failure the message is printed and meta stays null.
					meta = new JSONObject(metaString);
				} catch (JSONException e) {
					// Lets be safe
					System.out.println("Error parsing placemark meta json: " + e.getMessage());
				}
    		}
       
        String boundsString = (String)ois.readObject();
        if (boundsString.length() > 0)
		{	
			String[] strings = boundsString.split(",");
			
			// bounds is set only when there are exactly four values, in writeObject's order: left,
			// top, right, bottom.
			if (strings.length == 4) 
			{
				bounds = new RectF();
				bounds.left = Float.valueOf(strings[0]);
				bounds.top = Float.valueOf(strings[1]);
				bounds.right = Float.valueOf(strings[2]);
				bounds.bottom = Float.valueOf(strings[3]);
			}

		}
        else
        {
        		// Empty bounds text falls back to a zero-size rectangle at the already-restored x
        		// and y.
        		bounds = new RectF(this.x, this.y, this.x, this.y);
        }
        
        String areaString = (String)ois.readObject();
        if (areaString.length() > 0)
        		{
			String[] strings = areaString.split(",");
			float x = 0; 
			float y = 0; 
			
			// Rebuilt only when area text exists; area itself was restored by defaultReadObject.
			areaPoints = new ArrayList<PointF>();
			
			for (int i = 0; i < strings.length; i++) 
			{
				x = Float.valueOf(strings[i]);
				y = Float.valueOf(strings[++i]);
				areaPoints.add(new PointF(x,y));
			}
        		}
        
        pointHolder = new PointF(this.x, this.y);
    }  
   
    /**
     * Allows us to customize how this Placemark gets written into a stream.
     * The transient meta, bounds and area are written as strings.
     * 
     * @param oos
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream oos) 
    	throws IOException 
    {                                                  
    	
        oos.defaultWriteObject();                   
        
        /*
         * Write the meta object, bounds and area as strings, or as an empty
         * string when absent.
         */
        
        if (meta != null)
        {
        	oos.writeObject(meta.toString()); 
        }
        else
        {
        	oos.writeObject(""); 
        }
        
        
        if (bounds != null)
        {
        	// Order must match the indexes readObject uses: left, top, right, bottom.
        	oos.writeObject(bounds.left + "," + bounds.top + "," + bounds.right + "," + bounds.bottom); 
        }
        else
        {
        	oos.writeObject(""); 
        }
        
        if (areaPoints != null && areaPoints.size() > 0)
        {
        	String wOut = "";
	        for (PointF p : areaPoints) 
	        {
				// Each point appends "x,y,", and the trailing comma is cut below; points (1,2) and
				// (3,4) become "1.0,2.0,3.0,4.0".
				wOut += p.x + "," + p.y + ",";
			}
	        
	        wOut = wOut.substring(0, wOut.length()-1);
        	oos.writeObject(wOut); 
        }
        else
        {
        	oos.writeObject(""); 
        }
        
    }  
	
	public void prettyPrint(int indent)
	{
		// A negative indent throws NegativeArraySizeException.
		char[] c = new char[indent];
		
		for (int i = 0; i < indent; i++) 
		{
			c[i] = ' ';
		}
		
		String extra = "";
		
		if (isArea()) 
		{
			extra += " area="+String.valueOf(area);
		}
		
		// Prints the type when the name is empty, and adds the area only for area placemarks.
		System.out.printf("%sPlacemark(name=%s%s)\n", 
			new String (c), ((name != null && name.length() > 0) ? name : type), extra);
		
	}
	
	/**
	 * Object.clone is shallow, so the copy shares categories, areaPoints, bounds, meta, relatedMap
	 * and pointHolder with the original. A getPoint call on either one overwrites the point
	 * returned by the other.
	 */
	public Placemark clone(String name) 
		{
		Placemark target = null;
		
		try 
		{
			target = (Placemark)clone();
			target.name = name;
		} 
		catch (CloneNotSupportedException e) 
		{
			// this should never happen
			e.printStackTrace();
		}
		
		return target;
	}

	@Override
	public boolean equals(Object o) 
	{
		boolean same = false;
		
		// Only an exact Placemark is compared field by field; null and other classes fall back to
		// identity.
		if (o == null || !o.getClass().equals(Placemark.class))
		{
			same = super.equals(o);
		}
		else
		{
			Placemark p = (Placemark)o;
			
			// keywords, relatedMapId, areaPoints and the other fields not listed are ignored; the
			// string fields must be non-null.
			same = this.id.equals(p.id) && this.type.equals(p.type) && 
					this.name.equals(p.name) && this.mapId.equals(p.mapId) && 
					this.x == p.x && this.y == p.y && this.landmarkOrder == p.landmarkOrder &&
					this.hideOnMap == p.hideOnMap && this.arrivalText.equals(p.arrivalText);
		}
		
		return same;
	}
	
	@Override
	public int hashCode() 
	{
		// Hashes the same nine fields equals compares, so equal placemarks hash equal.
		int h = (id != null ? id.hashCode() : 0);
		h = 31 * h + (type != null ? type.hashCode() : 0);
		h = 31 * h + (name != null ? name.hashCode() : 0);
		h = 31 * h + (mapId != null ? mapId.hashCode() : 0);
		// Maps both 0.0 and -0.0 to 0, since equals treats them as equal with ==.
		h = 31 * h + (x == 0f ? 0 : Float.floatToIntBits(x));
		h = 31 * h + (y == 0f ? 0 : Float.floatToIntBits(y));
		h = 31 * h + landmarkOrder;
		h = 31 * h + (hideOnMap ? 1 : 0);
		h = 31 * h + (arrivalText != null ? arrivalText.hashCode() : 0);
		return h;
	}
	
	@Override
	public String toString() 
	{
		return name;
	}

	@Override
	public PointF getPoint() 
	{
		// x and y are public and may have changed, so the holder is refreshed before it is
		// returned.
		pointHolder.set(x, y);
		return pointHolder;
	}

	@Override
	public String getId() 
	{
		return id;
	}

	@Override
	public String getType() 
	{
		return type;
	}


	@Override
	public String getName() 
	{
		return name;
	}

	@Override
	public boolean getHidden() 
	{
		return hideOnMap;
	}
	

	@Override
	public String getMapId() 
	{
		return mapId;
	}

	
	@Override
	public String getRelatedMapId() 
	{
		return relatedMapId;
	}

	@Override
	public String getTitle() 
	{
		return this.name;
	}

	@Override
	public String getDescription() 
	{
		return null;
	}

	@Override
	public String getImageURL() 
	{
		return null;
	}

}
