package meridian.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import meridian.MeridianSDKOverlayLayoutParams;
import meridian.tiledview.OverlayManager;
import meridian.util.FeatureCapability;
import meridian.util.MeridianResources;
import meridian.view.BubblePlacemarkView;
import meridian.view.MapViewListener;

public class PlacemarkGroup {

    private final static boolean GROUP_DEBUG = false;

    private static class FactorScale {

        public float length;
        private float center;

        /**
         * Creates a scale based on the min/max values of underlying scale. A scale is a more sensitive
         * numeric space for scaling than a linear 0->1 domain because a 10% change from 1->1.1 is different
         * than 0.9->1.0. This takes a scale and transforms it such that it can be treated as a value
         * on a number line.
         * @param minScale - The smallest scale value to be represented on this number line.
         * @param maxScale - The biggest scale value to be represented on this number line.
         */
        public FactorScale(float minScale, float maxScale) {
            float initialLocation;
            // Scales below 1 map to 2 - 1/s, so 0.5 becomes 0 and 0.25 becomes -2, and scales at
            // or above 1 stay as they are. The line is continuous at 1 and evenly spaced on both
            // sides.
            if (minScale < 1) {
                // Convert scales below 1 onto the line counting down from 1
                initialLocation = (float) (-1 / minScale + 2);
            } else {
                initialLocation = minScale;
            }

            if (maxScale < 1) {
                // Convert scales below 1 onto the line counting down from 1
                // then compute new length
                length = (float) (-1 / maxScale + 2) - initialLocation;
            } else {
                length = maxScale - initialLocation;
            }

            // New center is the point that represents scale 1 on this line.
            center = 1 - initialLocation;

        }

        /**
         * Get the location of this scale on this number line.
         * @param scale
         * @return The location of the provided scale
         */
        public float getFactor(float scale) {
            // The result is center plus the converted value minus 1, which equals the converted
            // value minus initialLocation. A scale equal to minScale therefore lands at 0.
            float value;

            // Convert to the line's numeric space if need be
            if (scale < 1) {
                value = (float) (-1 / scale + 2);
            } else {
                value = scale;
            }

            // Add the value to the new center (which is underlying scale of 1
            // converted to new number space)
            return center + value - 1;
        }

        /**
         * Returns the scale that the given factor represents.
         * @param factor - A factor created earlier.
         * @return The scale value for the factor.
         */
        public float getScale(float factor) {
            // getScale is the inverse of getFactor. A positive val maps to 1/(val+1), which is
            // always below 1, and any other val maps to 1 - val, which is at least 1.
            float val = center - factor;
            return val > 0 ? 1 / (val + 1) : -val + 1;
        }
    }

    /**
     * Build a bounds-only placemark group for this list of placemarks. The bounds are the union
     * of the placemarks' bounds, and the entity count is limited to
     * <code>FeatureCapability.overlayPlacemarkGroupMax()</code> at the end of construction.
     * @param placemarks a list of placemarks (both points and areas)
     */
    private PlacemarkGroup(List<Placemark> placemarks) {
        // Bounds must be built before processing, because proccessPlacemarks keeps only placemarks
        // whose bounds intersect this group's bounds when there is no root.
        buildBoundsFromPlacemarks(placemarks);
        proccessPlacemarks(placemarks);
        // The count limit is applied only after the whole tree has been built, and it recurses
        // into every subgroup.
        this.enforceEntityCountMax(FeatureCapability.overlayPlacemarkGroupMax());
    }

    public PlacemarkGroup(MapInfo map) {
    	// The map's own list is sorted in place, so the caller's list order changes.
    	this(sortedPlacemarks(map.getPlacemarks()));
    }

    public PlacemarkGroup(List<Placemark> placemarks, MapInfo map) {
    	// This works on a copy, so the caller's list is left untouched. Map ids are compared
    	// ignoring case.
    	this(trimPlacemarksToMap(placemarks, map));
    }

    /**
     * Build a placemark group rooted at the given area placemark, processing the given
     * placemarks into it.
     * @param placemarks the placemarks to process, may be <code>null</code>
     * @param root the area placemark at the root of the group
     * @throws RuntimeException if <code>root</code> is not an area.
     */
    private PlacemarkGroup(List<Placemark> placemarks, Placemark root) {
        // A group is created by the root, which must be an area.
        if (!root.isArea()) {
        	throw new RuntimeException("Placemark " + root.id + " is not an area, it can not be the root of a group.");
        }
        this.placemark = root;
        // Every group that takes a placemark as its root raises that placemark's weight by 10%. A
        // placemark wrapped twice is boosted twice.
        this.placemark.weight *= 1.1;
        proccessPlacemarks(placemarks);
        this.enforceEntityCountMax(FeatureCapability.overlayPlacemarkGroupMax());
    }

    
    /** Create a group surrounding this placemark. */
    public PlacemarkGroup(Placemark placemark) {
    	// A null list makes proccessPlacemarks return early, so the group starts with only its
    	// root.
    	this(null, placemark);
    }
    
    private static List<Placemark> trimPlacemarksToMap(List<Placemark> placemarks, MapInfo map) {
        ArrayList<Placemark> ret = new ArrayList<Placemark>(placemarks);
        Iterator<Placemark> i = ret.iterator();
        while (i.hasNext()) {
        	// Remove those not in the given map.
        	if (!i.next().getMapId().equalsIgnoreCase(map.id)) i.remove();
        }
        return ret;
    };

    private static List<Placemark> sortedPlacemarks(List<Placemark> placemarks) {
    	// Sort placemarks to stabilize computations.
    	Collections.sort(placemarks, Placemark.COMPARE_BY_IDENTIFIER);
    	return placemarks;
    };

    public Placemark placemark = null;
    public ArrayList<PlacemarkGroup> subGroups = new ArrayList<PlacemarkGroup>();
    public ArrayList<Placemark> placemarks = new ArrayList<Placemark>();

    /**
     * A group built from a list keeps a freshly allocated union rect. A rooted group shares the
     * placemark's own RectF instance, so changes to either one affect both.
     */
    private RectF bounds = null; // Taken lazily from the root placemark when not built from a list.
    public RectF getBounds() {
        if ((bounds == null) && (placemark != null) && (placemark.bounds != null)) {
            bounds = placemark.bounds;
        }
        return bounds;
    }

    private float weight = -1;
    public float getWeight() {
    	// -1 works as the "not yet computed" marker. A bounds-only group keeps its own weight,
    	// which add() raises by 10% for each placemark it receives.
    	if (weight == -1 && placemark != null) {
    		weight = placemark.weight;
    	}
    	return weight;
    }

    private float area = -1;
    public float getArea() {
    	// A computed area of 0 or less is never cached, so it is recomputed on every call. A
    	// bounds-only group with null bounds throws here.
    	if (area > 0) {
    		return area;
    	} else if (placemark != null) {
    		area = placemark.area;
    	} else {
    		area = this.getBounds().width() * this.getBounds().height();
    	}
    	return area;
    }
    
    private int depth = -1;

    public int getDepth() {
        // add(PlacemarkGroup) clears this cache, but add(Placemark) does not. A leaf group has
        // depth 0 and each level above adds 1.
        if (depth >= 0) { // We've seen this group before and cached the value.
            return depth;
        }
        for (PlacemarkGroup g : subGroups) {
             int subDepth = g.getDepth();
             if (subDepth > depth) {
             	depth = subDepth;
             }
        }
        depth++; // Increment depth relative to children.
        return depth;
    }

    private HashMap<String,Drawable> tintedIcons;

   	public void prettyPrint() {
    	prettyPrint(0);
    }
    
    private void prettyPrint(int indent) {

    	char[] c = new char[indent];
    	for (int i=0; i<indent; i++) {
    		c[i] = ' ';
    	}
    	String buffer = new String(c);
    	
    	System.out.printf("%sPlacemarkGroup(name=%s, area=%f, depth=%d)\n", buffer,
    			(placemark != null ? (placemark.name != null && placemark.name.length() > 0 ? placemark.name : placemark.type) : "NULL"),
    			(placemark != null ? placemark.area : this.getBounds().width() * this.getBounds().height()), this.getDepth());
    	
    	indent += 2;
    	if (placemarks.size() > 0) {
    		System.out.printf("%s Placemarks:\n", buffer);
    		for (Placemark p : placemarks) {
    			p.prettyPrint(indent);
    		}
    	}
    	
    	if (subGroups.size() > 0) {
    		System.out.printf("%s SubGroups:\n", buffer);
    		for (PlacemarkGroup g : subGroups) {
    			g.prettyPrint(indent);
    		}
    	}
    }
    
    /**
     * 
     * @return A dictionary representing the placemarks contained in this group, 
     * and those contained in all child groups.
     */
    public Dictionary<String,Placemark> getAllPlacemarks() {
    	Hashtable<String,Placemark> d = new Hashtable<String, Placemark>();
    	
    	for (Placemark p : placemarks) {
    		// Entries are keyed by id, so a later entry with the same id replaces an earlier one.
    		// Hashtable rejects null ids.
    		d.put(p.id, p);
    	}
    	
    	if (placemark != null) {
    		d.put(placemark.id, placemark);
    	}
    	
    	for (PlacemarkGroup g : subGroups) {
    		Dictionary<String,Placemark> gd = g.getAllPlacemarks();
    		Enumeration<Placemark> en = gd.elements();
    		while (en.hasMoreElements()) {
    			Placemark p = en.nextElement();
    			d.put(p.id, p);
    		}
    	}
    	
    	return d;
    }
    
    /**
     * Return the group belonging to this placemark, searching all of the
     * nested groups.
     * @param p
     * @return The group, or <code>null</code> if none holds the placemark.
     */
    public PlacemarkGroup getExistingGroupForPlacemark(Placemark p) {
    	PlacemarkGroup group = this;
    	
    	// Point Placemarks do not have their own group, just the area that
    	// contains them. This checks if the input is the placemark for this group,
    	// or within the placemark list for this group. If so, it returns this group.
    	if (placemark == null || p != placemark) {
    		if (!placemarks.contains(p)) {
    			group = null;
    			for (PlacemarkGroup g : subGroups) {
    				group = g.getExistingGroupForPlacemark(p);
    				if (group != null) {
    					break;
    				}
    			}
    		}
    	}
    	return group;
    }
    
    /** Add a placemark to this group, or to the subgroups that contain it. */
    private boolean add(Placemark newPlacemark) {

		if (placemark != null) {
			// Each add raises this group's weight by 10%, including for duplicates that end up
			// ignored. For example, a weight of 1 becomes 1.21 after two adds.
			placemark.weight *= 1.1f;
		} else {
			weight = weight != -1 ? weight * 1.1f : 1.1f;
		}

		boolean added = true;
    	if (newPlacemark.isArea()) {
    		PlacemarkGroup g = new PlacemarkGroup(newPlacemark);
    		// Area placemarks are always wrapped in their own group before being placed in the
    		// tree.
    		added = this.add(g);
    	}

    	// Only process if I'm not the actual point in question.
    	else if (!placemarks.contains(newPlacemark)) {
    		boolean noSubgroupMatch = true;
			Iterator<PlacemarkGroup> iter = subGroups.iterator();
			while (iter.hasNext()) {
				PlacemarkGroup g = iter.next();

				// Since this is a point, we are looking for the subgroups
				// whose bounds contain it.
				if (g.getBounds().contains(newPlacemark.x, newPlacemark.y)) {

					// If subgroup placemark (which is an area) is null, it's
					// a bounding box group.
					if (g.placemark == null) {
						// A point can be added to several overlapping subgroups, and it stays at
						// this level only when none of them takes it.
						g.add(newPlacemark);

						// a bounding box group that can hold a child
						noSubgroupMatch = false;
					} else {

						// Otherwise, our subgroup has for sure wrapped an area
						// placemark, so we need to check if our point falls inside
						// it.
						if (g.placemark.doesContain(newPlacemark.getPoint())){
							g.add(newPlacemark);

							// a placemark area group that contains the point
							noSubgroupMatch = false;
						}
					}
				}
			}
			
			// If there were no sub groups of me that contain the point, I contain
			// the point.
			if (noSubgroupMatch) {
				placemarks.add(newPlacemark);
			}
    	}
    	return added;
    }
    
    private boolean add(PlacemarkGroup group) {    	
    	
    	// Reset the cached depth, since a child is being added.
    	depth = -1;
    	
    	boolean added = true;
		boolean noSubgroupMatch = true;
		boolean possibleSubGroup = true;
		
		// check to make sure we dont duplicate groups
		for (PlacemarkGroup g : subGroups) {
			
			// check for the same placemark
			if (g.placemark == group.placemark) {
				
				// if the group has a placemark, no need to check bounds, otherwise check bounds
				if (g.placemark != null || group.getBounds().equals(g.getBounds())) {
					// return immediately
					return true;
				}
			}
		}
		
		// This is a n^2 bounding box intersection check over the subgroups.
		Iterator<PlacemarkGroup> iter = subGroups.iterator();
		while (iter.hasNext()) {
			PlacemarkGroup g = iter.next();

			// possibleSubGroup turns false once the new group has adopted a sibling. From then on
			// the new group can no longer be moved under another sibling at this level, because it
			// is now a parent of that level's nodes.
			if (Placemark.intersectsShared(g.getBounds(), group.getBounds())) {
				if (g.placemark == null) {
					// Subgroup placemark is null = it's a bounding box group
					// Only add our group here if it hasn't taken any subgroup as its child.
					if (possibleSubGroup && g.getBounds().contains(group.getBounds())) {
						g.add(group);
						noSubgroupMatch = false;
					}
					else if (group.placemark != null && group.placemark.doesContain(g.getBounds())) {

						// Reparent this node to the new group
						iter.remove();
						// iter.remove() must come before the recursive add to avoid a
						// ConcurrentModificationException, and so that the node is no longer a
						// child here.
						group.add(g);
						possibleSubGroup = false;
					}
					else if (group.placemark == null && group.getBounds().contains(g.getBounds())) {
						
						// Reparent this node to the new group
						iter.remove();
						group.add(g);
						possibleSubGroup = false;
					}
					else {

						// We did nothing, so just populate the new group with all of the placemarks & groups in this container
						// that intersect the passed in PlacemarkGroup's new boundary, and then let others decide on their own
						// fate in this collection.
						g.populateGroup(group);
					}
				} else {
					// Subgroup wraps an area placemark.
					if (possibleSubGroup && (group.placemark != null && g.placemark.doesContainArea(group.placemark.areaPoints)
							|| group.placemark == null && g.placemark.doesContain(group.getBounds()))) {
						g.add(group);
						noSubgroupMatch = false;
					} else if (group.placemark != null && group.placemark.doesContainArea(g.placemark.areaPoints)) {

						// Reparent this node to the new group
						iter.remove();
						group.add(g);
						possibleSubGroup = false;
					}
					else if (group.placemark == null && g.placemark.doesContain(group.getBounds())) {

						// Reparent this node to the new group
						iter.remove();
						group.add(g);
						possibleSubGroup = false;
					}
					else {

						// We did nothing, so just populate the new group with all of the placemarks & groups in this container
						// that intersect the passed in PlacemarkGroup's new boundary, and then let others decide on their own
						// fate in this collection.
						g.populateGroup(group);
					}
				}
			}
		}
		
		// We're not a sub group of anyone, so add ourselves relative to everyone
		// else at this level.
		if (noSubgroupMatch) {
			subGroups.add(group);
			
			// Offer our placemarks to the new subgroup.
			for (Placemark p : placemarks) {
				// The new group gets a copy of this level's points, but the points also stay here.
				group.add(p);
			}
		}
		
    	return added;
    }
    
    /**
     * Add the current container's placemarks and the intersecting groups to the passed in PlacemarkGroup.
     * @param group The PlacemarkGroup we want to impart all of our placemarks and special children on.
     */
    private boolean populateGroup(PlacemarkGroup group) {

    	for (Placemark p : placemarks) {
    		group.add(p);
    	}
    	
    	Iterator<PlacemarkGroup> iter = subGroups.iterator();
		while (iter.hasNext()) {
			PlacemarkGroup g = iter.next();

			if (Placemark.intersectsShared(g.getBounds(), group.getBounds())) {
				if (g.placemark == null) {
					
					// Subgroup placemark is null = it's a bounding box group
					// If the new group contains it, add it there as well.
					// Otherwise just recurse.
					if (group.placemark != null && group.placemark.doesContain(g.getBounds())) {
						group.add(g);
					}
					else if (group.placemark == null && group.getBounds().contains(g.getBounds())) {
						group.add(g);
					}
					else {
						g.populateGroup(group);
					}

				} else {

					if (group.placemark != null && group.placemark.doesContainArea(g.placemark.areaPoints)) {
						group.add(g);
					}
					else if (group.placemark == null && group.getBounds().contains(g.getBounds())) {
						group.add(g);
					}
					else {
						g.populateGroup(group);
					}
				}
			}
		}

		return true;
    }
    
    /**
     * Add placemarks to this group: first the areas (largest first), then the points.
     * <p>
     * With a root placemark, only placemarks whose bounds intersect the root are considered.
     * Without one, all placemarks whose bounds intersect the group's bounds are processed.
     * @param placemarks A list of the placemarks to be processed, may be <code>null</code>.
     */
    private void proccessPlacemarks(List<Placemark> placemarks) {
    	if (placemarks == null) {
    		return;
    	}
        
    	// The processing order must be to add all of the areas and then all
    	// of the points.
        ArrayList<Placemark> areas = new ArrayList<Placemark>();
        ArrayList<Placemark> points = new ArrayList<Placemark>();

        // Parent may be null here if user is creating root group for a map.
        if (placemark != null) {
            for (Placemark p : placemarks) {
                if (placemark.doBoundsIntersect(p)) {
                    if (p.isArea()) {
                        // Take the area if its perimeter doesn't cross ours and its first point lies outside ours.
                        if (!placemark.doPerimetersIntersect(p) && !placemark.doesContain(p.areaPoints.get(0))) {
                            areas.add(p);
                        }
                    }
                    else if (placemark.doesContain(p.getPoint())) {
                        points.add(p);
                    }
                }
            }
        }

        // No parent, process all placemarks in this list.
        else {
        	for (Placemark p: placemarks) {
        		if (Placemark.intersectsShared(this.getBounds(), p.bounds)) {
        			if (p.isArea()) {
        				areas.add(p);
        			}
        			else {
        				points.add(p);
        			}
        		}
        	}
        }

        // Add the ones with the biggest area first
        Collections.sort(areas, Placemark.COMPARE_BY_AREA_DESCENDING);

        // Attempt to add the areas
        for (Placemark p : areas) {
            this.add(p);
        }

        // Now add the points, in no particular order
        for (Placemark p : points) {
            this.add(p);
        }
    }

    // Keeps the heaviest placemarks at this level so that the subgroups plus placemarks stay
    // within maxCount, and moves the rest into a new bounds-only subgroup. Then recurses
    // into all subgroups.
    private void enforceEntityCountMax(int maxCount) {
        // The limit allows maxCount+1 entries. Culling only happens when there are fewer than
        // maxCount+1 subgroups, so keep = maxCount - subgroups is never negative.
        if (subGroups.size() + placemarks.size() > (maxCount + 1)) {

            // Only culled if the subgroups alone don't already exceed the limit.
            if (subGroups.size() < (maxCount + 1)) {

                // Sort from highest to lowest to yield top n elements.
                Collections.sort(placemarks, Placemark.COMPARE_BY_WEIGHT_DESCENDING);

                int keep = maxCount  - subGroups.size();

                // This is a view of the old list. The new group copies it before placemarks is
                // reassigned, so the tail survives.
                List<Placemark> placemarksToMove = placemarks.subList(keep, placemarks.size());

                // Keep the retained elements.
                placemarks = new ArrayList<Placemark>(placemarks.subList(0, keep));

                // Create a new group from our tail elements.
                PlacemarkGroup group = new PlacemarkGroup(placemarksToMove);
                // The new group gets this group's bounds instance, which replaces the union rect
                // it built for itself.
                group.bounds = this.bounds;
                subGroups.add(group);
            }
        }

        // Call this method recursively, including on the new group.
        for (PlacemarkGroup g : subGroups) {
    		g.enforceEntityCountMax(maxCount);
        }
    }

    private void buildBoundsFromPlacemarks(List<Placemark> placemarks) {
    	Iterator<Placemark> i = placemarks.iterator();
        while (i.hasNext()) {
            RectF r = i.next().bounds;
            if ((bounds == null) && (r != null)) {
                bounds = new RectF(r);
            } else if ((bounds != null) && (r != null)) {
                unionOfRects(bounds, r);
            }
        }
    }

    private void unionOfRects(RectF union, RectF additive) {
        union.left = Math.min(union.left, additive.left);
        union.top = Math.min(union.top, additive.top);
        union.right = Math.max(union.right, additive.right);
        union.bottom = Math.max(union.bottom, additive.bottom);
    }

    /**
     * Add this placemark group to the overlay manager so we can see it.
     * @param m The overlay manager to add the group to.
     * @param maxScale The largest displayed scale we want to see something.
     * @param minScale The smallest (zoomed out) scale we want to see something.
     */
    public void addToOverlayManager(final OverlayManager m, final Context c,
    	final RectF portalRect, float maxScale, float minScale, final View.OnClickListener clickListener, final MapViewListener listener) {

        // Turn the collision system on so we can manually control what
        // shows up when for the passed in group.
        m.useCollision = true;

        final FactorScale scale = new FactorScale(minScale, maxScale);
        Hashtable<String, MeridianSDKOverlayLayoutParams> options = new Hashtable<String, MeridianSDKOverlayLayoutParams>(
                placemarks.size() + subGroups.size() + 1);
        // The portal area is the square of (longest portal side / minScale). Area ratios are
        // measured against this value.
        proccessGroup(this, options, 0, scale.length, (float) Math.pow(Math.max(portalRect.width(), portalRect.height()) / minScale, 2), scale);

        for (Map.Entry<String, MeridianSDKOverlayLayoutParams> e : options.entrySet()) {
            MeridianSDKOverlayLayoutParams o = e.getValue();

            // Only options with an associated placemark are rendered.
            if (o.associatedPlacemark != null) {
            	
            	Placemark p = (Placemark) o.associatedPlacemark;

            	// Hide on map logic is implemented here rather than in the group creation.
            	if (!p.hideOnMap) {
            		Drawable i = tintedIconForPlacemarkType(c, p.type);

					// Every bubble uses the same theme tint no matter what type the placemark is.
					int tint = App.getCurrent().theme.secondaryColor;
	            	String s = p.name != null ? p.name : p.type;
	            	View v = new BubblePlacemarkView(c, s, i, tint);

	            	o.width = ViewGroup.LayoutParams.WRAP_CONTENT;
	            	o.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	            	o.scale = false;
	            	v.setOnClickListener(clickListener);

	            	if (listener != null) {
	            		View view = listener.overlayForPlacemark(p, v, o);
	            		if (view != null) v = view;
	            	}
	                m.addSystemOverlay(v, o);
            	}
            }
        }
    }

    /**
     * Gets a white, shadowed version of the icon denoted by type, falling back to the
     * "generic" icon. This method caches the results once acquired.
     * @param c
     * @param type
     * @return The drawable of the icon (may be null)
     */
    private Drawable tintedIconForPlacemarkType(Context c, String type) {

    	// Auto allocating map.
    	if (tintedIcons == null) {
    		tintedIcons = new HashMap<String, Drawable>();
    	}

    	Drawable icon = tintedIcons.get(type);
    	if (icon == null) {
    		Bitmap mask = MeridianResources.getBitmapForIcon2(c, type);
    		if (mask == null) {
    			mask = MeridianResources.getBitmapForIcon2(c, "generic");
    		}

    		if (mask != null) {
	    		Bitmap b = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
	    		Bitmap t = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);

	    		Canvas bottom = new Canvas(b);
	    		Canvas top = new Canvas(t);

	    		// Draw a translucent white copy of the mask, offset down by one pixel, as a shadow.
	    		Paint alphaPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	    		// 0xA6 is an alpha of 166 out of 255, which is about 65% opacity for the shadow.
	    		alphaPaint.setAlpha(0xA6);
	    		Paint opaquePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	    		bottom.drawBitmap(mask, 0, 1, alphaPaint);
	    		// SRC_IN keeps the mask's alpha but replaces its colour with white.
	    		bottom.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);

	    		// Draw an opaque white copy of the mask
	    		top.drawBitmap(mask, 0, 0, opaquePaint);
	    		top.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
	    		
	    		// Put the opaque copy on top of the shadow
	    		bottom.drawBitmap(t, 0, 0, opaquePaint);

	    		icon = new BitmapDrawable(c.getResources(), b);
	    		// The mask has already been drawn into b, so recycling it here is fine. If it came
	    		// from a shared cache, reloading it may be needed.
	    		mask.recycle();
	    		t.recycle();
	    		// Only successful results are cached. A missing icon is looked up again on every
	    		// call.
	    		tintedIcons.put(type, icon);
    		}
    	}
    	return icon;
    }

    // Create an overlay param for the group's area placemark, its point placemarks and, recursively,
    // its subgroups, setting the scales between which each one is shown.
    private void proccessGroup(PlacemarkGroup group, Hashtable<String, MeridianSDKOverlayLayoutParams> options,
    	float upperBound, final float lowerBound, final float portalArea, final FactorScale scale) {

    	Placemark p = group.placemark;
    	float minFactor = upperBound;
    	float maxFactor = lowerBound;

    	if (p != null) {
    		// Locate the area, relative to the portal area, on the scale line.
    		maxFactor = scale.getFactor((float) (p.area / portalArea));
    		// A negative factor means the area falls below minScale on the line. It is then pinned
    		// to 95% of the line length.
    		if (maxFactor < 0) {
    			maxFactor = scale.length * 0.95f;
    		}

    		// An empty group uses the lower bound.
    		if (group.placemarks.size() + group.subGroups.size() <= 0) {
    			maxFactor = lowerBound;
    		}

    		MeridianSDKOverlayLayoutParams option = options.get(p.id);
    		if (option == null) {
    			option = new MeridianSDKOverlayLayoutParams(
                    Math.round(p.x), Math.round(p.y),
                    0, 0,
                    MeridianSDKOverlayLayoutParams.CenterMode.CENTER, false, false);
    			option.associatedPlacemark = p;
    			options.put(p.id, option);
    		}

    		// Just reset them, we're overwriting a group<->layout association
    		// and we assume the group was created correctly.
			option.hideAbove = scale.getScale(maxFactor);
			// Each overwrite keeps the last value written. A placemark reached from several groups
			// keeps the bounds from its last visit.
			option.hideBelow = scale.getScale(minFactor);
    	}

    	// The contents of an area group start at 95% of the area's factor, capped.
    	if (p != null) {
    		// Contents start at 95% of the area's own factor, capped at 95% of the line length.
    		// For example, a factor of 4 gives 3.8.
    		minFactor = maxFactor * 0.95f;
    		if (minFactor > 0.95f * scale.length) {
    			minFactor = 0.95f * scale.length;
    		}
    	}
    	maxFactor = lowerBound;
    	for (Placemark sp : group.placemarks) {
    		MeridianSDKOverlayLayoutParams option = options.get(sp.id);
    		if (option == null) {
    			option = new MeridianSDKOverlayLayoutParams(
                    Math.round(sp.x), Math.round(sp.y),
                    0, 0,
                    MeridianSDKOverlayLayoutParams.CenterMode.CENTER, true, false);
        		option.associatedPlacemark = sp;
    			options.put(sp.id, option);
    		}
			option.hideAbove = scale.getScale(maxFactor);
			option.hideBelow = scale.getScale(minFactor);
    	}

    	// Now do the subgroups. Area subgroups start where this group's contents start,
    	// bounds-only subgroups at 95% of the lower bound.
    	for (PlacemarkGroup g : group.subGroups) {
    		// An area subgroup starts where this group's contents start. A bounds-only subgroup
    		// starts at 95% of the lower bound.
    		proccessGroup(g, options, g.placemark != null ? minFactor : maxFactor * 0.95f, maxFactor, portalArea, scale);
    	}
    }
}
