package meridian.view;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import meridian.model.MapInfo;
import meridian.routing.DirectionStep;
import meridian.routing.RoutingNode;
import meridian.tiledview.TiledView;
import meridian.tiledview.TransformGestureDetector;
import meridian.util.Coll;
import meridian.util.Net;
import meridian.util.svgparse.SVG;
import meridian.util.svgparse.SVGParser;

/**
 * Class that asynchronously downloads and renders an SVG map.
 *
 * @see TiledView
 */
public class SVGMap extends TiledView {	

  private static final String SVG_MAP_LOG = "SVG_LOG";
  
  private volatile DownloadTask downloader;
  private volatile DeserializeTask deserializer;
  private volatile ParseTask parser;
  private SVG svg = null;
  private MapInfo map = null;
  private DirectionStep step;
  
  private static final int tileSize = 256;  
  private static final double
  hillConstA = 16.780422613013727,
  hillConstB = 1.9435905331723622,
  hillConstC = 335.17233412322355;
  private SVGMapResponder responder = null;
  
  public SVGMap(Context context) {
    this(context, null, 0);
  }

  public SVGMap(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SVGMap(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);    
  }  
  
  /**
   * Sets the base size, the map scale limits, the maximum tile data cache size and the tile size.
   */  
  @Override
  protected void onInitialize() {
    
    // Initialize SVG Map stuff
    if (svg != null) {
      // The base size is the SVG's own extent. It stays 0x0 until an SVG is set, and setSVG
      // re-initializes to pick it up.
      setBaseSize(new PointF(svg.limits.width(), svg.limits.height()));
    }
    else {
      setBaseSize(new PointF(0,0));
    }
        
    TransformGestureDetector.TransformGestureOptions options = getTouchOptions();    
    
    // The scale limits depend on the view size and map, so they are recomputed on every
    // initialize.
    options.setMaxScale(genMaxScale());
    options.setMinScale(genMinScale());
    
    int heapMax = ((ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    
    // getMemoryClass is in megabytes, and a quarter of it is converted to bytes. A 64 MB class
    // gives 16 * 1024 * 1024 = 16777216 bytes of tile cache.
    int cacheSize = (int)(heapMax * 0.25f * 1024f * 1024f);    
    setCacheSize(cacheSize);
    
    setTileSize(tileSize);
  }
  
  /**
   * Calls the SVG's drawRect() function with the appropriate level to render the tile.
   */
  @Override
  protected void drawRect(RectF rect, float scale, Canvas canvas) {	  
    
    // Draw the SVG Map    
    if (svg != null) {
      // A scale of -1 marks a full render. Integer.MAX_VALUE as the level includes every level,
      // drawn at unit scale.
      if (scale == -1) {
        // Render at unit scale with every level.
        svg.drawRect(rect, Integer.MAX_VALUE, 1f, canvas);
      }
      else {
        // For normal rendering.
        svg.drawRect(rect, getLevelForScale(scale), scale, canvas);

      }
    }    
  }
  
  protected void onDraw(Canvas canvas, float scale, RectF mapViewBounds) {
    // Draw the path of the current direction step over the map.
    if (step != null)	{
      PathDrawing.drawPath(step, canvas, scale, mapViewBounds);
    }    
  }
  
  /**
   * Helper class so the code for drawing the path doesn't pollute the entire class.
   *
   */
  private static class PathDrawing {

    static Paint outlinePaint;
    static Paint dimmedPaint;
    static Paint brightPaint;
    static RectF targetRect;

    static int
    PATH_DIMMED_COLOR = Color.parseColor("#aaaaaa"),
    PATH_BRIGHT_COLOR = Color.parseColor("#0084ff"),
    PATH_OUTLINE_COLOR = Color.parseColor("#7fffffff");   

    final static Path tempPath = new Path();

    private static void strokeNodes(Canvas canvas, List<RoutingNode> nodes, Paint paint, RectF scaledDrawingRect) {      

      // The path is shared across calls, so it must be rewound before each use. Otherwise segments
      // from the previous section or paint would be drawn again.
      tempPath.rewind();      

      paint.setStrokeCap(Cap.ROUND);
      paint.setStrokeJoin(Join.ROUND);
      paint.setStyle(Style.STROKE);

      // Only segments touching the drawing rect are drawn; others just move the pen.
      RoutingNode lastNode = null;
      for (RoutingNode node: nodes) {
        // Tests the segment's bounding box against the drawing rect. A segment outside it moves
        // the pen instead, so the next visible segment still starts from the right point. The
        // first node always becomes a moveTo.
        if (lastNode != null && scaledDrawingRect.intersects(
            Math.min(lastNode.x, node.x),
            Math.min(lastNode.y, node.y),
            Math.max(lastNode.x, node.x),
            Math.max(lastNode.y, node.y)))
        {
          tempPath.lineTo(node.x, node.y);
        } 
        else {
          tempPath.moveTo(node.x, node.y);
        }
        lastNode = node;
      }      

      canvas.drawPath(tempPath, paint);
    }

    private static void drawArrowhead(Canvas canvas, List<RoutingNode> nodes, float mapScale, Paint paint, RectF scaledDrawingRect) { 

      // An arrow needs a direction, so a step with fewer than two nodes gets no arrowhead.
      if (nodes.size() < 2) return;

      paint.setStrokeCap(Cap.BUTT);
      paint.setStrokeJoin(Join.MITER);

      RoutingNode last = Coll.last(nodes);
      RoutingNode nextToLast = nodes.get(nodes.size()-2);

      // The sizes are in screen pixels and are divided by the map scale, so the arrowhead is
      // always 9 px long and 10 px wide on screen.
      float
      pixSize = 9.0f,
      halfWidth = 5.0f,
      unitSize = pixSize / mapScale,
      unitHalfWidth = halfWidth / mapScale;

      float
      angle = (float) Math.atan2(last.y - nextToLast.y, last.x - nextToLast.x);

      // Turning the direction of the last segment by pi points back from the tip, so (x1, y1) is
      // the base center, 9 px behind the last node.
      angle += Math.PI;
      float
      x1 = last.x + unitSize * (float)Math.cos(angle),
      y1 = last.y + unitSize * (float)Math.sin(angle);

      // A further quarter turn gives the perpendicular, and the two base corners lie half the
      // width on either side of the base center.
      angle += Math.PI / 2;
      float  
      x2 = x1 + unitHalfWidth * (float)Math.cos(angle),
      y2 = y1 + unitHalfWidth * (float)Math.sin(angle),

      x3 = x1 - unitHalfWidth * (float)Math.cos(angle),
      y3 = y1 - unitHalfWidth * (float)Math.sin(angle);

      Path arrowhead = new Path();
      arrowhead.moveTo(x2, y2);
      arrowhead.lineTo(last.x, last.y);
      arrowhead.lineTo(x3, y3);
      arrowhead.close();

      RectF bounds = new RectF();
      arrowhead.computeBounds(bounds, false);
      // Drawn only when its bounds overlap the drawing rect; the path is built either way.
      if (RectF.intersects(scaledDrawingRect, bounds))
        canvas.drawPath(arrowhead, paint);
    }

    static void drawPath(DirectionStep step, Canvas canvas, float scale, RectF scaledDrawingRect) { 

      // The paints are created once on first use and then reused. Only the stroke widths change
      // per call.
      if (outlinePaint == null) {
        outlinePaint = new Paint();
        outlinePaint.setColor(PATH_OUTLINE_COLOR);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Style.FILL_AND_STROKE);

        dimmedPaint = new Paint();
        dimmedPaint.setColor(PATH_DIMMED_COLOR);
        dimmedPaint.setAntiAlias(true);
        dimmedPaint.setStyle(Style.FILL_AND_STROKE);

        brightPaint = new Paint();
        brightPaint.setColor(PATH_BRIGHT_COLOR);
        brightPaint.setAntiAlias(true);
        brightPaint.setStyle(Style.FILL_AND_STROKE);
      }      

      // Line widths stay constant on screen regardless of scale.
      outlinePaint.setStrokeWidth(11.3f/scale);
      dimmedPaint.setStrokeWidth(8.0f/scale);
      brightPaint.setStrokeWidth(8.0f/scale);            

      List<RoutingNode> nodesInStep = step.nodesInStep();

      List<List<RoutingNode>> pathSections = step.nodeSetsInMap();
      // Order matters: each section's outline goes down first, then the dimmed line covers its
      // middle. The current step is drawn last so it sits on top of all sections.
      for (List<RoutingNode> set: pathSections) {
        strokeNodes(canvas, set, outlinePaint, scaledDrawingRect);
        strokeNodes(canvas, set, dimmedPaint, scaledDrawingRect);
      }     

      // Arrowheads come before the bright line of the step, so the line covers the arrowhead's
      // outline where they meet.
      drawArrowhead(canvas, nodesInStep, scale, outlinePaint, scaledDrawingRect);
      drawArrowhead(canvas, nodesInStep, scale, brightPaint, scaledDrawingRect);
      strokeNodes(canvas, nodesInStep, brightPaint, scaledDrawingRect);

      if (targetRect != null) {
        Paint targetRectPaint = new Paint();
        targetRectPaint.setStrokeWidth(3.0f);
        targetRectPaint.setStyle(Style.STROKE);        
        targetRectPaint.setColor(Color.GRAY);        
        canvas.drawRect(targetRect, targetRectPaint);
      }
    }
  }

  /**
   * Resets the zoom if the map is entirely off-screen, then notifies the responder that looping started.
   */
  protected void onStartedLooping() {
    if (svg != null) {

      RectF drawingRect = new RectF(0, 0, svg.limits.width(), svg.limits.height());      
      RectF viewRect = new RectF(0, 0, this.getWidth(), this.getHeight());      

      /*
       * RectF.intersects only returns true for rectangles overlapping in non-negative area. Tangent rectangles don't
       * count. In most other cases though, this should still be true.
       */      

      Matrix imageToView = getTiledImageToViewMatrix();

      imageToView.mapRect(drawingRect);

      // If the mapped SVG bounds share no positive area with the view, the map is off-screen and
      // the zoom is reset. A rectangle that only touches the view's edge also triggers the reset.
      if (!drawingRect.intersects(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom))
        resetZoom();
    }

    signalLoopingChanged(true);
  }  

  protected void onStoppedLooping() {
    signalLoopingChanged(false);
  }

  @Override
  public void onMapTapped(float x, float y) {
    signalMapTapped(x, y);
  }
  @Override
  public void onViewTapped(View tappedView) {
    signalViewTapped(tappedView);
  }
  @Override
  public void onTransformChange(Matrix m) {
    signalViewChanged(m);
  }

  public void triggerLowMemory() {
    // Re-initializes to drop tile data. The argument is true only when an SVG is loaded.
    reInitialize(svg != null);
  }

  private synchronized void setSVG(SVG svg) {
    // The old SVG is recycled only when it is being replaced by a different object. Setting the
    // same one again keeps it alive.
    if (this.svg != null && this.svg != svg)
      this.svg.recycle();

    this.svg = svg;

    // Setting null keeps the current view state. There is no re-initialize or zoom reset.
    if (svg != null) {
      // The zoom is reset before the loopers start, so no frame is drawn at the old map's zoom
      // while the reset runs.
      reInitialize(false);
      this.resetZoom();
      startLoopers();
    }
  }
  
  private synchronized SVG getSVG() {
    return svg;
  }

  /*
   * Returns the minimum zoom scale for this map. The minimum zoom scale is the scale the map needs to be in order
   * to fit in completely on one axis, ie, we need notches on the band at top and bottom or on the left and right.
   */
  private float genMinScale() {
  	
  	float result;
  	
    // A missing map or zero dimensions would divide by zero below, so a fixed minimum of 0.5 is
    // used instead.
    if (map == null || map.width == 0 || map.height == 0) {

        result = 0.5f;
    
    }
    else {
    	    	
    	int screenDimensionSmall = Math.min(getWidth(), getHeight());
    	double mapDiag = Math.sqrt(Math.pow(map.width, 2) + Math.pow(map.height, 2));
    	/*
    	 * Take the current size of the screen and divide it by the diagonal map length. To fit maps with odd aspect
    	 * ratios (ie very wide or tall) we take the length of the diagonal.
    	 */
    	double minZoomScale = screenDimensionSmall / mapDiag;    	    	
    	
    	if (minZoomScale == 0) minZoomScale = 1;
    	
    	// Round to a power of two.
    	if (minZoomScale > 1) {
    		// Rounds up to the next power of two, then scales by 0.999 so the result stays just
    		// below it. For example, 3.0 becomes 4 * 0.999 = 3.996.
    		minZoomScale = Math.pow(2, Math.ceil(Math.log(minZoomScale) / Math.log(2))) * 0.999;
    	}
    	else {
    		// Halves from 1 until the value is at or below minZoomScale, so 0.3 becomes 0.25. The
    		// result of this rounding is not what gets returned; the frame-based value below is.
    		float tempScale = 1.0f;
	    	while (tempScale > minZoomScale) {
	    		tempScale /= 2.0f;
	    	}
	    	minZoomScale = tempScale;
    	}	    
    	
		PointF mapSize = new PointF(map.width, map.height);
		PointF viewSize = new PointF(getWidth(), getHeight());
    	PointF frameSize;
    	
    	if (mapSize.equals(viewSize)) { // map == view?!
    		frameSize = mapSize;
    	}
    	else {
    		// Picks which axis limits the fit. With a 2000x1000 map on a 800x1200 view, mapRatio
    		// is 2 and screenRatio is about 0.67, so the frame is 800x400 and the scale is
    		// 800/2000 - 0.001 = 0.399.
    		float mapRatio = mapSize.x / mapSize.y;
    		float screenRatio = viewSize.x / viewSize.y;
    		if (mapRatio > screenRatio) { // map is frame
    			frameSize = new PointF(viewSize.x, viewSize.x / mapRatio);
    		}
    		else { // screen is frame
    			frameSize = new PointF(viewSize.y * mapRatio, viewSize.y);
    		}
    	}

        // The 0.001 keeps the minimum just under the exact fit scale.
        result = (float) (frameSize.x / map.width - 0.001);
    
    }
    
  	return result;  	     
  }

  /*
   * Returns the maximum zoom scale for this map, based on the map's size in meters.
   */
  private float genMaxScale() {
  	
  	float result;
  	
  	// Without usable map dimensions the maximum scale falls back to 1.
  	if (map == null || map.width == 0 || map.height == 0) {
  		
        result = 1;
    
    }
    else {

      int mapSizeX = map.width, mapSizeY = map.height;       

      // Special Helper Calculation
      float viewMax = (float) Math.sqrt(getWidth()*getWidth() + getHeight()*getHeight());
      
      // Determine minimum number of meters that correspond to max zoom
      double minMeters = 11.0 + (Math.sqrt(mapSizeX*mapSizeX + mapSizeY*mapSizeY)/map.unitsPerMeter) * 45.0 / 759.0;

      // Indoor maps are clamped to 15..60 meters; outdoor maps keep the unclamped value.
      if (!map.isOutdoor) {
        // zone size always between 15 and 60 meters
        double minZoneSize = Math.min(minMeters, 60.0f);
        minZoneSize = Math.max(minZoneSize, 15.0f);
        minMeters = minZoneSize;
      }            

      // The view diagonal in pixels spread over minMeters worth of map units. For example, a 1000
      // px diagonal with 2 units per meter and 50 meters gives 10.
      double maxZoomScale = viewMax / (map.unitsPerMeter * minMeters);

      // Make absolutely sure the zoom scale isn't ever zero!
      if (maxZoomScale == 0) {
        maxZoomScale = 1;
      }            

      // Round to a power of two.
      if (maxZoomScale > 1) {

        double temp = maxZoomScale;

        temp = Math.log(temp) / Math.log(2);
        temp = Math.pow(2, Math.ceil(temp));

        maxZoomScale = 0.999 * temp;
      }
      else {
        float tempScale = 1.0f;
        while (tempScale > maxZoomScale) {
          tempScale = tempScale / 2;
        }
        maxZoomScale = tempScale;
      }
      
      result = (float) maxZoomScale;
            
    }
    
    return result;
  }

  /**
   * Sets whether or not the view consumes MotionEvents by returning true in it's onTouch. A view consumes
   * MotionEvents by returning true in onTouch.
   * @param shouldHandle - <code>false</code> to prevent the View from consuming MotionEvents in future
   * onTouch's, <code>true</code> otherwise.
   */
  public void setShouldHandleTouch(boolean shouldHandle) {
    this.shouldHandleTouchEvents = shouldHandle;
  }

  public void setMap(MapInfo mapInfo) {
	    
    // A new load starts only for a non-null map that has an SVG and whose id differs from the
    // current one, ignoring case. Setting the same map again does nothing.
    if ( (mapInfo != null) &&
    	 ( (this.map == null) || !mapInfo.id.equalsIgnoreCase(this.map.id) ) &&
    	 mapInfo.hasSVG()) {
    	
  	  // If another map was still being downloaded by the system, cancel download
      if (downloader != null)
        downloader.cancel(true);  
      // All pending tasks are cancelled and cleared before this.map changes. Each task's
      // onPostExecute checks isCancelled, so a cancelled task never installs a stale SVG.
      this.downloader = null;
      
      // Cancel any previous map parsing
      if (deserializer != null)
      	deserializer.cancel(true);
      this.deserializer = null;
      
      if (parser != null)
      	parser.cancel(true);
      this.parser = null;
      
      Log.d("Meridian Testing", String.format("Setting map: %s", mapInfo.id));
      
      this.map = mapInfo;
      
      signalStartMapLoading();
      
      /*
       * Look for a previously parsed copy of this map in the cache. The file name is the hex hash of the SVG URI's
       * encoded path and query.
       */
      File[] files;
      File currentFile = null;
          
      File cacheDir = new File(this.getContext().getCacheDir(), "parsed_svgs");
      if (!cacheDir.exists())
      	cacheDir.mkdirs();      	

      files = cacheDir.listFiles();
      
      // The cache key must match the one ParseTask writes under. Both hash the encoded path plus
      // query and use the hex form.
      String pathToSVG = mapInfo.svgUri.getEncodedPath() + mapInfo.svgUri.getEncodedQuery();
      String fileName = Integer.toHexString(pathToSVG.hashCode());

      for (File f : files) {
      	if (f.getName().compareTo(fileName) == 0) {
      		currentFile = f;      		
      		break;
      	}
      }
      
      if (currentFile != null) {
      	
      	// A cache hit counts as a finished download before deserializing starts.
      	signalDownloadComplete(true);
      	deserializer = (DeserializeTask) new DeserializeTask().execute(currentFile);
      	
      } else {                

          // With no cached copy, the map is downloaded, parsed, and then written to the cache by
          // ParseTask.
          downloader = (DownloadTask) new DownloadTask().execute(mapInfo.svgUri);
      }
      
    }
    
  }
	
	/**
	 * A simple delegate dealing with Map Fragment Events.
	 *
	 */
	public interface SVGMapResponder {
		/**
		 * Called when the map has been completely downloaded, or has been found in storage.
		 * 
		 * @param success <code>true</code> if the map was downloaded successfully.
		 */
		public void onMapDownloadComplete(boolean success);
		/**
		 * Called when the map has successfully been deserialized from storage and if the map has been
		 * parsed. This message is essentially equivalent to onMapLoaded if the map is in storage.
		 * 
		 * @param success <code>true</code> if data was successfully read from storage
		 */
		public void onMapCacheloadComplete(boolean success);
		/**
		 * Called when the map is starting to load.
		 */
		public void onMapLoading();
		/**
		 * Called when the map has been parsed and can be rendered.
		 * 
		 * @param success <code>true</code> if the map was loaded successfully.
		 */
		public void onMapLoaded(boolean success);
		/**
     * Called when the map starts or stops moving.
     */
		public void onLoopingChanged(boolean started);
    /**
     * Called when the map is rotated, scaled, or translated.
     */
		public void onMapMatrixChanged(Matrix matrix);
		/**
		 * Called when the map is tapped.
		 * 
		 * @param x A value corresponding to the map's x-axis
		 * @param y A corresponding to the map's y-axis
		 */
		public void onMapTapped(float x, float y);
		/**
		 * Called when a view on the map is tapped.
		 */
		public void onViewTapped(View v);
	}
	
	/**
	 * Set a delegate to respond to Map Fragment Events.
	 * @param responder A SVGMapResponder to receive map events.
	 */
	public void setResponder(SVGMapResponder responder) {
		this.responder = responder;
	}
	
	private void signalDownloadComplete(boolean done) {
		if (responder != null)
			responder.onMapDownloadComplete(done);
	}
	
	private void signalCacheloadComplete(boolean done) {
		if (responder != null)
			responder.onMapCacheloadComplete(done);
	}
	
	private void signalStartMapLoading() {
		if (responder != null)
			responder.onMapLoading();
	}
	
	private void signalMapLoaded(boolean done) {
		if (responder != null)
			responder.onMapLoaded(done);
	}
	
	private void signalMapTapped(float x, float y) {
		if (responder != null)
			responder.onMapTapped(x, y);
	}
	
	private void signalViewTapped(View v) {
		if (responder != null)
			responder.onViewTapped(v);
	}
	
	private void signalLoopingChanged(boolean started) {
	  if (responder != null)
	    responder.onLoopingChanged(started);
	}
	
  private void signalViewChanged(Matrix m) {
    if (responder != null)
      responder.onMapMatrixChanged(m);
  }  

  private int getLevelForScale(float scale) {

  	int levelForScale;
  	
  	if (map == null) {
  		levelForScale = 1;
  	}
  	else {

  		// The level comes from the diagonal of one tile in map units. At scale 1 a 256 px tile is
  		// 256 units, its half-diagonal is sqrt(2)*256 ≈ 362, and krizsize ≈ 724. At scale 2 these
  		// values halve, so krizsize ≈ 362.
  		float idealTileSize = 256.0f / scale;
  		double diggy = 2 * Math.pow(idealTileSize, 2);

  		double distanceToCorner = Math.sqrt(diggy);
  		double krizsize = distanceToCorner * 2;
  		levelForScale = (int) Math.floor(hill2d(krizsize / map.unitsPerMeter));

  		// Level 1 is treated as level 0.
  		if (levelForScale == 1) {
  			levelForScale = 0;
  		}
  	
  	}
  	
  	return levelForScale;
	}
  
  private double hill2d(double x) {

    // This is a saturating curve. It is 0 at x = 0, returns hillConstA / 2 ≈ 8.39 at x =
    // hillConstC, and approaches hillConstA as x grows. This means the level is never above 16
    // after flooring.
    double y = (hillConstA * Math.pow(x, hillConstB)) / (Math.pow(hillConstC, hillConstB) + Math.pow(x, hillConstB));

    return y;    
  } 
  
  public void zoomIn(float factor) {
    // Multiplies the current scale by the factor over 800 ms. Zooming out therefore needs a factor
    // below 1.
    adjustScale(getCurrentScale() * factor, 800);
  }

  public void zoomOut(float factor) {
    adjustScale(getCurrentScale() * factor, 800);
  }
  
  public void zoomToRect(RectF rect) {
    zoomToRect(rect, true);
  }
  
  public void zoomToRect(RectF rect, boolean animated) {
    zoomToRect(rect, getCurrentRotation(), animated);
  }

  public void zoomToRect(RectF rect, float rotation) {
    zoomToRect(rect, rotation, true);
  }
 
  public void zoomToRect(RectF rect, float rotation, boolean animated) {
    // An animated zoom lasts 1000 ms; without animation the duration is 0.
    zoomToRect(rect, rotation, animated ? 1000 : 0);
  }
  
  public void zoomToRect(RectF mapRect, float rotation, int animationDuration) {

    float[] p1 = {mapRect.left, mapRect.top, mapRect.right, mapRect.bottom};
    p1[0] = p1[2] - p1[0];    // width
    p1[1] = p1[3] - p1[1];    // height
    p1[2] = (float)Math.sqrt(p1[0]*p1[0] + p1[1]*p1[1]);    // diag
    // Fits the rect's diagonal into 90% of the smaller view side. A 300x400 rect (diagonal 500) on
    // an 1000x800 view gives 0.9 * 800 / 500 = 1.44.
    p1[3] = (0.9f * Math.min(getWidth(), getHeight())) / p1[2];

    adjustCenter(new PointF(mapRect.centerX(), mapRect.centerY()), animationDuration);
    adjustScale(p1[3], animationDuration);
    adjustRotation(rotation, animationDuration);          

  }
  
  public synchronized void setStep(DirectionStep step) {
  	this.step = step;
  }
  
  public synchronized DirectionStep getStep() {
  	return this.step;
  }

  private class ParseTask extends AsyncTask<InputStream, Void, SVG> {

    private final MapInfo parseMap = map;

		@Override
		protected SVG doInBackground(InputStream... streams) {
	        
	        SVG svg = null;
	        
	        if (streams != null && streams.length > 0) {
	                    
	            try {
	            	// The parser reads this static value. It must be set before parsing, and it
	            	// follows the current map's maximum scale.
	            	SVGParser.textureScale = 1.0f / genMaxScale();
	            	svg = SVGParser.getSVGFromInputStream(streams[0]);
	            }
	            catch (Exception e) {
	              Log.e(SVG_MAP_LOG, "Parse Error: " + e.getLocalizedMessage());
	              e.printStackTrace();
	            }
	            
	            if (svg != null) {
	              
	              File cacheDir = new File(SVGMap.this.getContext().getCacheDir(), "parsed_svgs");
	              if (!cacheDir.exists())
	              	cacheDir.mkdirs();
	              
	              // Uses the map that was current when this task was created, so the file is named
	              // after the map being parsed.
	              String pathToSVG = parseMap.svgUri.getEncodedPath() + parseMap.svgUri.getEncodedQuery();
	              String fileName = Integer.toHexString(pathToSVG.hashCode());
	              
	              File parsedSVG = new File(cacheDir, fileName);
	              
	              try {
	            	  if (!parsedSVG.exists())
	            		  parsedSVG.createNewFile();
	            	  
	                FileOutputStream fstream = new FileOutputStream(parsedSVG);
	                ObjectOutputStream oos = new ObjectOutputStream(fstream);
	                oos.writeObject(svg);
	                oos.close();
	                
	            	}
	            	catch(Exception e) {
	            		Log.e(SVG_MAP_LOG, "Error serializing, " + e.getLocalizedMessage());
	            		e.printStackTrace();
	            		// A failed write can leave a partial file, which is deleted so a later
	            		// setMap does not find and deserialize it.
	            		if (parsedSVG.exists())
	            			parsedSVG.delete();
	            	}	              	                
	            }
	        }
	        return svg;
		}

		@Override
  	protected void onPostExecute(SVG svg) {

			if (!isCancelled()) {
	  		
	  		if (svg != null) {
		      
	  			Log.d("Meridian Testing", String.format("Setting svg for map: %s", map == null ? "null" : map.id));
	  			
	    	  // The parser reference is cleared only on success. A null result still reports
	    	  // onMapLoaded(false).
	    	  parser = null;
	    	  setSVG(svg);
		      
	    	}
	  		
	  		signalMapLoaded(svg != null);
			}
  	}
  }

	private class DeserializeTask extends AsyncTask<File, Void, SVG> {

		@Override
		protected SVG doInBackground(File... files) {
			
			SVG result = null;
			
			if (files != null && files.length > 0) {
				
				ObjectInputStream is = null;
				try {
					
					FileInputStream fstream = new FileInputStream(files[0]);
					is = new ObjectInputStream(fstream);
					result =  (SVG) is.readObject();
                    
          } catch (Exception e) {
          	
          	// The cached copy is unusable: drop it and download the map again.
          	Log.e(SVG_MAP_LOG, "Failed to deserialize: " + e.getLocalizedMessage());
          	e.printStackTrace();
          	if (files[0].exists())
          		files[0].delete();

            // When the cached copy is unreadable, the map is downloaded again from the background
            // thread. A null result then yields no callbacks here; the new download reports
            // instead.
            downloader = (DownloadTask) new DownloadTask().execute(map.svgUri);
            
          } finally {
          	
            if (is != null)
            	try {
            		is.close();
            	} catch (IOException ignored) {
            	
            	}        
          }
				
			}
			
			return result;
		}
		
  	@Override
  	protected void onPostExecute(SVG svg) {

  		if (!isCancelled()) {
  		
  			if (svg != null) {

  				Log.d("Meridian Testing", String.format("Setting svg for map: %s", map == null ? "null" : map.id));
  				setSVG(svg);
  				signalCacheloadComplete(true);
  				signalMapLoaded(true);

  				// The deserializer reference is cleared only when an SVG was read.
  				deserializer = null;
  			}
  			
  		}
		}  	
	}

  private class DownloadTask extends AsyncTask<Uri, Void, InputStream> {

	    @Override
	    protected InputStream doInBackground(Uri... uris) {
	        
	        InputStream in = null;
	        
	        // Net.getStream blocks, which is why it runs in doInBackground.
	        if (uris != null && uris.length > 0 ) {

          in = Net.getStream(uris[0], true); // SYNCHRONOUS!
	        }

	        return in;
	    }
	    
	    @Override
	    protected void onPostExecute(InputStream in) {
	    	
	    	if (!isCancelled()) {
	    		
	        signalDownloadComplete(in != null);
	        
	        // Parsing starts even with a null stream. ParseTask then returns null, which ends in
	        // onMapLoaded(false).
	        parser = (ParseTask) new ParseTask().execute(in);
	    	};
	    	
	    }
	}
}
