/*
 * Renders a very large image as a grid of bitmap tiles at several zoom bands, keeping rendered
 * tiles in a byte-limited LRU cache and compositing them onto a SurfaceView. initialize and
 * buildQuickAccessVars split the gesture detector's scale range into LevelOfDetail grids. Their
 * tile indexes are laid end to end in one integer key space, with -1 reserved for a whole-image
 * background tile. Once the surface exists and a base size is set, startLoopers runs two threads.
 * run picks unrendered tiles near the screen center in a spiral and hands them to up to four
 * DrawTileTask workers, which render copies and put them into the cache from onPostExecute.
 * DrawThread applies gesture motion and calls drawScreen to paint whatever is cached; subclasses
 * set sizes in onInitialize and supply content through the drawRect and onDraw hooks.
 */
package meridian.tiledview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.LinkedBlockingQueue;

import meridian.util.Dev;
import meridian.util.LruCache;

/**
 * An abstract view that displays very large images or maps by rendering them
 * into cached tiles at several levels of detail.
 * <p>
 * There are 3 main components to this class:
 * <ol>
 * <li>{@link #initialize()} together with {@link #reInitialize(boolean)},
 * which set up the image sizing and the levels of detail</li>
 * <li>{@link #run()} which is ran as part of a looper thread, this decides
 * which tiles need to be drawn</li>
 * <li>{@link #drawScreen()} which grabs the drawn tiles and draws them to the
 * surface canvas</li>
 * </ol>
 * Tile content is drawn in {@link #drawRect(RectF, Canvas)} and
 * {@link #drawRect(RectF, float, Canvas)}. Content that should not be cached is
 * drawn in {@link #onDraw(Canvas, float, RectF)}. After changing the levels of
 * detail, tile size or cache size call {@link #reInitialize(boolean)}.
 */
public abstract class TiledView extends SurfaceView implements SurfaceHolder.Callback, Runnable,
        TransformGestureDetector.TransformGestureListener {
    private static final boolean ALLOW_TILED_VIEW_DEBUG = false;

    private static final String TILED_VIEW_DEBUG_TAG = "TiledView";

    /**
     * Shared by every tile draw; the filter flag smooths tile bitmaps when the current zoom
     * differs from the scale a tile was rendered at.
     */
    private static final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private SurfaceHolder surfaceHolder = null;
    
    /**
     * Keyed by tile index from the combined index space and weighed in bytes by sizeOf, so
     * unrendered placeholders (memSize 0) take no room. Built anew by each initialize that has a
     * non-empty base size; until then it is null, which clearCache and invalidateIndex check for.
     */
    LruCache<Integer, CacheTile> cache;

    /**
     * Volatile because the UI thread clears it in stopLoopers while both looper threads poll it as
     * their loop condition.
     */
    private volatile boolean running = false;

    /**
     * False only while initialize is running, which is the window in which the protected setters
     * accept changes.
     */
    private volatile boolean initialized = false;

    /**
     * Background color of the view.
     */
    private int color = 0;

    /**
     * Size of the image in the tile set.
     */
    private PointF baseSize = new PointF(getWidth(), getHeight());

    /**
     * Total number of levels of detail this view should have.
     */
    private int levelsOfDetail = 10;

    /**
     * Size of the tiles this view should have.
     */
    private int tileSize = 128;

    /**
     * Max number of bytes to store in the map cache.
     */
    private int cacheSize = 1024 * 1024 * 6;

    /**
     * Whether or not the screen should handle touch events.
     */
    protected boolean shouldHandleTouchEvents = true;

    /**
     * The scale distance between two levels of detail for scales below 1.
     */
    private float lowerScaleStep = 0f;

    /**
     * Number of levels of detail for scale < 1
     */
    private int lowerLevelsOfDetail = 0;

    /**
     * The scale distance between two levels of detail for scales of 1 and
     * above.
     */
    private float upperScaleStep = 0f;

    /**
     * Number of levels of detail for scale >= 1.
     */
    private int upperLevelsOfDetail = 0;

    /**
     * The threads for this view. The draw thread draws the screen, the loop
     * thread decides which tiles need to be drawn.
     */
    private Thread drawThread, loopThread;

    /**
     * Whether or not a canvas can be made from the surface holder.
     */
    private boolean canGetCanvas = false;

    /**
     * Whether or not the loopers should start AFTER the canvas is created.
     */
    private boolean shouldStartOnCreate = false;

    /**
     * Overlay view found under the finger by onDown; onTap clicks it in preference to searching
     * again, and every onDown replaces it, with null when nothing was hit.
     */
    private View lastDownedView;

    /**
     * Reused by drawScreen on the draw thread to collect at most 30 tiles per frame; run declares
     * a local queue with the same name, which shadows this array there.
     */
    private CacheTile[] tilesToDraw = new CacheTile[30];

    /**
     * Array of the levels of detail for this tile set.
     */
    private LevelOfDetail[] levels;

    /**
     * Rectangle describing the clipable area of the canvas, entire surface.
     */
    private RectF screenRect;

    /**
     * Rectangle describing the base size of the tiled image.
     */
    private RectF tiledImageRect;
    
    /**
     * Refilled for each level in drawScreen because getIndexesForRect maps its argument in place.
     */
    private RectF scratch = new RectF();

    /**
     * Holder for the touch options.
     */
    private TransformGestureDetector.TransformGestureOptions touchOptions;

    /**
     * Touch handler for this image.
     */
    private TransformGestureDetector touchHandler;

    /**
     * Manages the overlays drawn on top of the tiles.
     */
    private OverlayManager overlayManager;
    
    /**
     * During one drawScreen pass, the visible image area in whole image units that the collected
     * tiles have not yet covered.
     */
    private Region screen = new Region();
    
    /**
     * Cache key of the single whole-image tile; it lies below every level's range, which starts at
     * 0, so getLevelOfDetailForIndex never claims it.
     */
    static final int BACKGROUND_INDEX = -1;

    public TiledView(Context context) {
        this(context, null);
    }

    public TiledView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TiledView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        // The detector is handed this view, which implements its listener interface, so onDown,
        // onTap, onDoubleTap and similar callbacks come back here.
        touchHandler = new TransformGestureDetector(this);
        touchOptions = touchHandler.getOptions();
        overlayManager = new OverlayManager();

        // Runs inside the superclass constructor, so a subclass's onInitialize runs before the
        // subclass's own field initializers. The view has not been laid out and reports a 0 size,
        // so buildQuickAccessVars returns early; the levels are built later when surfaceChanged
        // calls reInitialize.
        initialize();

        surfaceHolder = getHolder();

        if (surfaceHolder != null) {
            // Registers surfaceCreated, surfaceChanged and surfaceDestroyed, which drive
            // canGetCanvas and the starting and stopping of the threads.
            surfaceHolder.addCallback(this);
        }

    }

    /**
     * Initialize the view. Sets up the touch handler, the levels of detail and
     * the tile cache, unless the base size is still empty.
     */
    private void initialize() {
        printLog("Initializing");

        // Cleared so the protected setters accept values while onInitialize runs.
        initialized = false;

        onInitialize();
        // Set before the size check, so an empty base size still locks the setters until the next
        // reInitialize.
        initialized = true;
        // With no base size there is nothing to tile: the overlay manager, detector rects, levels
        // and cache are left as they were (on the first call the cache stays null).
        if (baseSize.x <= 0f || baseSize.y <= 0f) {
            printLog("empty view cancel initializing");
            return;
        }

        overlayManager.setBaseSize(baseSize);

        // The detector receives the image bounds and the view bounds, from which it builds the
        // map-to-screen matrix that drawScreen installs and the index lookups invert.
        touchHandler.setViewRect(new RectF(0, 0, baseSize.x, baseSize.y));
        touchHandler.setScreenRect(new RectF(0, 0, getWidth(), getHeight()));

        // Rebuilds the level table from the current min and max scale; skipped inside while the
        // view has no size.
        buildQuickAccessVars();

        // Evicts the old cache's tiles before the reference is replaced below.
        clearCache();

        Dev.memlog("MapCache created with limit=%fmb", cacheSize / 1048576.0f);
        printLog("Cache Created with size : " + (cacheSize / (1024 * 1024)) + " mb.");
        // The byte limit is cacheSize; the default 1024 * 1024 * 6 = 6291456 bytes holds 96
        // rendered 128x128 ARGB_8888 tiles at 65536 bytes each.
        cache = new LruCache<Integer, CacheTile>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted,
                                        Integer key,
                                        CacheTile oldValue,
                                        CacheTile newValue) {

                Dev.memlog("MapCache evicted a tile size=%f (%fmb)",
                           oldValue.getApproximateByteCount() / 1048576.0f,
                           size() / 1048576.0f);

                // Each tile handed to this hook has its bitmap recycled; CacheTile.draw and
                // cleanUp share the tile's lock, so a recycle cannot run in the middle of a draw,
                // and afterwards draw returns false.
                oldValue.cleanUp();

            }

            @Override
            protected CacheTile create(Integer key) {
                // Builds an empty placeholder for a missing key: it has geometry but no bitmap, so
                // isClean stays true until a DrawTileTask renders a copy and puts it back under
                // the same key.
                CacheTile ret;
                if (key == BACKGROUND_INDEX) {
                    // The background tile spans the whole base size and starts its own render at
                    // once, because run only queues tiles from the level being filled.
                    ret = new CacheTile(0.0f, 0.0f, baseSize.x, baseSize.y, key, BACKGROUND_INDEX);
                    new DrawTileTask().execute(ret);
                } else {
                    // An index outside every level's range, or a lookup before levels exist,
                    // produces a null tile.
                    final LevelOfDetail l = getLevelOfDetailForIndex(key);
                    if (l == null) {
                        ret = null;
                    } else {
                        RectF tileRect = l.getRectForIndex(key);
                        if (tileRect == null) {
                            ret = null;
                        } else {
                            // Position and size come from the level's grid in image units, so
                            // tiles of finer levels cover smaller image areas; detailLevel keeps
                            // the level number that DrawTileTask uses to pick drawScale.
                            ret = new CacheTile(tileRect.left,
                                                tileRect.top,
                                                tileRect.width(),
                                                tileRect.height(),
                                                key,
                                                l.level);

                        }
                    }

                }
                return ret;
            }

            @Override
            protected int sizeOf(Integer key, CacheTile value) {
                // Tiles are weighed by their rendered bitmap bytes; a placeholder weighs 0.
                return value.getApproximateByteCount();
            }

        };
    }

    /**
     * Re initialize the view.
     */
    public final void reInitialize() {
        reInitialize(false);
    }

    /**
     * Re initialize the view.
     * 
     * @param redraw whether the loopers should be started afterwards
     */
    public final void reInitialize(boolean redraw) {

        printLog("re Initialize (restart : " + redraw + ")");

        // Both threads are joined first so neither reads levels or the cache while they are
        // rebuilt.
        stopLoopers();

        // tiledImageRect is non-null only after an earlier level build, so zoom, center and
        // rotation are saved only when there is a view state to keep.
        if (tiledImageRect != null) {
            touchHandler.saveState();
        }

        // initialize calls onInitialize again, so a subclass may change base size, tile size,
        // level count or cache size during this call.
        initialize();

        if (tiledImageRect != null) {
            // Applied after the new levels and rects exist, so the saved state lands on the
            // rebuilt setup.
            touchHandler.restoreState();
        }

        if (redraw) {
            // startLoopers may still defer if the surface cannot give a canvas yet.
            startLoopers();
        }

    }

    /**
     * Called on initialization of this view.
     */
    protected void onInitialize() {}

    public void startLoopers() {
        // Stopping first keeps a second pair of threads from running alongside the first.
        stopLoopers();

        // Needs both a drawable surface and a non-empty base size; otherwise shouldStartOnCreate
        // is set and surfaceCreated starts the threads later.
        if (canGetCanvas && baseSize.x > 0f && baseSize.y > 0f) {
            printLog("Starting Loopers");

            // Set before the threads start so their while loops do not exit on the first check.
            running = true;
            loopThread = new Thread(this);
            loopThread.start();

            drawThread = new Thread(new DrawThread());
            drawThread.start();

            shouldStartOnCreate = false;

            // Posted, so onStartedLooping runs later on the UI thread rather than inside this
            // call.
            post(new Runnable() {
                public void run() {
                    onStartedLooping();
                }
            });
        } else {
            shouldStartOnCreate = true;
        }
    }

    public void stopLoopers() {

        printLog("Stoping Loopers");

        // running is cleared before each join so the thread's loop ends; the tile loop can take up
        // to its 350 ms sleep to notice.
        if (loopThread != null) {
            try {
                running = false;
                // An interrupted join leaves the thread reference set.
                loopThread.join();
                loopThread = null;
            } catch (InterruptedException e) {}
        }

        if (drawThread != null) {
            try {
                running = false;
                drawThread.join();
                drawThread = null;
            } catch (InterruptedException e) {}
        }

        // Called on every stop, including when no thread was running, such as the stopLoopers call
        // at the start of startLoopers.
        onStoppedLooping();

    }

    /**
     * Whether or not the view is currently looping. True if the draw thread is
     * alive.
     * 
     * @return true if view is looping, false otherwise.
     */
    public final boolean isLooping() {
        // Checks only the draw thread; the tile loop thread is started and stopped together with
        // it.
        return drawThread != null && drawThread.isAlive();
    }

    protected void onStartedLooping() {}

    protected void onStoppedLooping() {}

    /**
     * Called for each tile that is drawn, after {@link #drawRect(RectF, Canvas)}.
     * The canvas is already scaled by the drawScale, which is -1 for the
     * background tile.
     * 
     * @param canvas
     * @param drawScale
     * @param boundingRect
     */
    protected void drawRect(RectF boundingRect, float drawScale, Canvas canvas) {}

    /**
     * Called for each tile that is drawn, before
     * {@link #drawRect(RectF, float, Canvas)}. The canvas is already scaled and
     * translated to the tile.
     * 
     * @param canvas
     */
    protected void drawRect(RectF boundingRect, Canvas canvas) {}

    /**
     * Build the quick access vars that this instance of the map uses. You can't
     * change the image size after this has initialized.
     */
    private void buildQuickAccessVars() {
        // Without a view size neither the minimum scale nor the screen rect can be computed, so
        // levels keep their previous value (null on the first call).
        if (getWidth() <= 0 || getHeight() <= 0) { return; }

        clearCache();

        if (screenRect == null) {
            screenRect = new RectF();
        }
        // Surface frame in pixels; drawScreen and the index lookups map it into image units with
        // the inverse view matrix.
        screenRect.set(surfaceHolder.getSurfaceFrame());

        if (tiledImageRect == null) {
            tiledImageRect = new RectF();
        }
        tiledImageRect.set(0, 0, baseSize.x, baseSize.y);

        float minScale = touchOptions.getMinScale();
        float maxScale = touchOptions.getMaxScale();

        if (minScale <= 0) {
            // With no minimum scale set, it is chosen so the image fills the view on its larger
            // side. Note that getHeight() is the view height.
            minScale = Math.max(getWidth() / baseSize.x, getHeight() / baseSize.y);
            // Stored back, so from now on minScale is positive and later rebuilds reuse it instead
            // of recomputing it for a new view size. Example: a 1080x1920 view over a 4000x2000
            // image gives max(0.27, 0.96) = 0.96.
            touchOptions.setMinScale(minScale);
        }

        // Ranges count zoom multiples away from scale 1: minScale 0.5 gives a lower range of 2 - 1
        // = 1, and maxScale 4 gives an upper range of 3.
        float lowerScaleRange = minScale >= 1f ? 0 : (1f / minScale) - 1f;
        float upperScaleRange = maxScale >= 1f ? maxScale - 1f : 0;

        // Levels are shared out in proportion to each range, each share rounded up. Example:
        // levelsOfDetail 10 with ranges 1 and 3 gives ceil(2.5) = 3 lower and ceil(7.5) = 8 upper
        // levels, 11 in all. If both ranges are 0 the division is NaN, which casts to 0, so no
        // levels are built.
        lowerLevelsOfDetail = (int) Math.ceil((levelsOfDetail * lowerScaleRange)
                / (lowerScaleRange + upperScaleRange));
        upperLevelsOfDetail = (int) Math.ceil((levelsOfDetail * upperScaleRange)
                / (lowerScaleRange + upperScaleRange));

        // Each level covers an equal slice of its side; in the example the lower step is 0.5 / 3 ≈
        // 0.167 and the upper step is 3 / 8 = 0.375.
        lowerScaleStep = lowerLevelsOfDetail > 0 ? (1f - minScale) / lowerLevelsOfDetail : 0;
        upperScaleStep = upperLevelsOfDetail > 0 ? (maxScale - 1f) / upperLevelsOfDetail : 0;

        // Lower levels come first, so levels[0] serves the smallest scale and the array index
        // grows with zoom.
        levels = new LevelOfDetail[lowerLevelsOfDetail + upperLevelsOfDetail];

        int levelsIndex = 0;
        // start accumulates tile counts so each level's indexes follow the previous level's
        // without overlap, beginning at 0.
        int start = 0;
        for (int i = 0; i < lowerLevelsOfDetail; i++) {
            // Lower level i spans minScale + step * i to minScale + step * (i + 1), so the last
            // lower level ends at scale 1.
            final LevelOfDetail l = new LevelOfDetail(baseSize,
                                                      minScale + (lowerScaleStep * i),
                                                      minScale + (lowerScaleStep * (i + 1)),
                                                      start,
                                                      tileSize,
                                                      levelsIndex);
            levels[levelsIndex] = l;
            start += l.count;
            levelsIndex++;
        }
        for (int i = 0; i < upperLevelsOfDetail; i++) {
            // Upper level i spans 1 + step * i to 1 + step * (i + 1), so the last one ends at
            // maxScale.
            final LevelOfDetail l = new LevelOfDetail(baseSize,
                                                      1.0f + (upperScaleStep * i),
                                                      1.0f + (upperScaleStep * (i + 1)),
                                                      start,
                                                      tileSize,
                                                      levelsIndex);
            levels[levelsIndex] = l;
            start += l.count;
            levelsIndex++;
        }

    }

    /**
     * Gets the screen rectangle in the tiled image coordinate system, relative
     * to the current zoom and screen location.
     * 
     * @return a new rectangle in tiled image coordinates
     */
    private RectF getScreenRectInTiledImage() {

        // mapRect returns the axis-aligned bounds of the mapped corners, so under rotation the
        // result covers more than the visible area.
        RectF ret = new RectF(screenRect);
        getViewToTiledImageMatrix().mapRect(ret);
        return ret;

    }

    private int getScreenCenterIndex() {
        // The center of those bounds is the screen center in image units, since an affine map
        // keeps a rectangle's center at the center of its bounds.
        RectF screenCenterPoint = getScreenRectInTiledImage();
        // Needs built levels, because getLevelOfDetailForZoomScale returns null otherwise; run
        // calls this only after that check.
        return calcIndexForPoint(screenCenterPoint.centerX(),
                                 screenCenterPoint.centerY(),
                                 getLevelOfDetailForZoomScale(getCurrentScale()).level);
    }

    /**
     * Get the level of detail for the given zoom scale. Returns null if the
     * levels of detail have not been built.
     * 
     * @param zoomScale
     * @return the matching level of detail, or null
     */
    private LevelOfDetail getLevelOfDetailForZoomScale(float zoomScale) {

        if (levels == null || levels.length == 0) { return null; }

        // Scales at or beyond either end of the range clamp to the first or last level.
        if (zoomScale <= touchOptions.getMinScale()) {
            return levels[0];
        }

        if (zoomScale >= touchOptions.getMaxScale()) {
            return levels[lowerLevelsOfDetail + upperLevelsOfDetail - 1];
        }

        // Below 1 the level is the number of lower steps above minScale. Example: minScale 0.5,
        // step 0.167, zoom 0.75 gives floor(0.25 / 0.167) = 1, so levels[1]; with an upper step of
        // 0.375 and 3 lower levels, zoom 2 gives floor(1 / 0.375) + 3 = 5.
        if (zoomScale < 1.0f) {
            return levels[(int) Math.floor((zoomScale - touchOptions.getMinScale()) / lowerScaleStep)];
        }

        // At scale 1 and above the step count is added after the lower levels, so a scale just
        // over 1 maps to the first upper level. Math.max keeps the index from going below 0.
        return levels[Math.max(0,
                               (int) Math.floor((zoomScale - 1.0f) / upperScaleStep)
                                       + lowerLevelsOfDetail)];

    }

    private LevelOfDetail getLevelOfDetailForIndex(int index) {

        // Levels are stored in increasing startIndex, so the first level whose range end passes
        // index owns it; negative indexes, including BACKGROUND_INDEX, give null.
        if (levels == null || levels.length <= 0 || index < 0) { return null; }

        for (LevelOfDetail l : levels) {
            if (l.startIndex + l.count > index) { return l; }
        }
        return null;

    }

    private int calcIndexForPoint(float x, float y, int levelOfDetail) {

        // Returns -1 for a level number outside the table; otherwise the level clamps the point
        // into its grid.
        return levels == null
               || levels.length <= levelOfDetail
               || levelOfDetail < 0 ? -1
                : levels[levelOfDetail].getIndexForPoint(new PointF(x, y));

    }

    /**
     * Get the indexes for the point at each level of detail.
     * 
     * @param x
     * @param y
     * @return one index per level of detail, or null if there are no levels
     */
    private int[] calcIndexForPoint(float x, float y) {
        int[] ret = null;
        if (levels != null && levels.length > 0) {
            // One index per level, in level order; the level grids clamp, so each entry is an
            // index of its level.
            ret = new int[levels.length];

            for (int i = 0; i < ret.length; i++) {
                ret[i] = levels[i].getIndexForPoint(new PointF(x, y));
            }
        }
        return ret;
    }

    private int[] calcIndexesForRect(RectF rect, int levelOfDetail) {
        int[] ret = null;

        // A negative levelOfDetail selects every level.
        if (levels == null || levels.length <= levelOfDetail) {

            ret = null;

        } else if (levelOfDetail < 0) {

            ret = null;
            int[][] indexesCollection = new int[levels.length][];

            int totalCount = 0;
            for (int i = 0; i < levels.length; i++) {
                // each level maps the rectangle in place, so give it a copy
                indexesCollection[i] = levels[i].getIndexesForRect(new RectF(rect));
                totalCount += indexesCollection[i].length;
            }

            // Concatenated in level order, so tiles of lower zoom come first.
            ret = new int[totalCount];

            int index = 0;
            for (int i = 0; i < levels.length; i++) {
                for (int k = 0; k < indexesCollection[i].length; k++) {
                    ret[index] = indexesCollection[i][k];
                    index++;
                }
            }

        } else {

            // In this branch the level maps the caller's rect in place.
            ret = levels[levelOfDetail].getIndexesForRect(rect);

        }

        return ret;
    }

    private int getApproxNumTilesOnScreenForLevel(LevelOfDetail level) {
        // Copied because mapRect overwrites; the result counts the grid cells spanned by the
        // screen bounds at this level, and run uses it as the spiral batch size.
        RectF numTilesRect = new RectF(screenRect);
        getViewToTiledImageMatrix().mapRect(numTilesRect);
        return level.getNumIndexesInRect(numTilesRect);
    }

    private RectF calcRectForIndexes(int[] indexes) {
        RectF ret = null;

        if (levels != null && levels.length > 0 && indexes != null && indexes.length > 0) {
            ret = new RectF();

            for (int i = 0; i < indexes.length; i++) {
                int index = indexes[i];
                for (int k = 0; k < levels.length; k++) {
                    LevelOfDetail l = levels[k];
                    if (l.startIndex <= index && l.startIndex + l.count > index) {
                        // Each index is checked against every level, and union grows ret over each
                        // matching tile rect.
                        ret.union(l.getRectForIndex(index));
                    }
                }
            }
        }

        return ret;
    }

    private CacheTile getTileAtIndex(int index, boolean create) {
        return cache.get(Integer.valueOf(index), create);
    }
    
    private CacheTile getTileAtIndex(int index) {
        return cache.get(Integer.valueOf(index));
    }

    private CacheTile[] getTilesAtIndexes(int[] indexes) {
        CacheTile[] ret = null;

        if (indexes != null && indexes.length > 0) {
            ret = new CacheTile[indexes.length];

            int retCount = 0;
            for (int i : indexes) {
                // Null lookups are skipped and the array is trimmed to the hits; an input with no
                // hits gives null rather than an empty array.
                CacheTile tmp = getTileAtIndex(i);

                if (tmp == null) {
                    continue;
                }

                ret[retCount] = tmp;
                retCount++;
            }
            if (retCount <= 0) {
                ret = null;
            } else if (retCount != ret.length) {
                CacheTile[] tmp = new CacheTile[retCount];
                System.arraycopy(ret, 0, tmp, 0, retCount);
                ret = tmp;
            }
        }

        return ret;
    }

    private CacheTile getTileAtPoint(float x, float y, int levelOfDetail) {

        CacheTile ret = null;
        if (levelOfDetail >= 0 && levels != null && levels.length > levelOfDetail) {
            int index = levels[levelOfDetail].getIndexForPoint(new PointF(x, y));

            if (index < 0) {
                ret = null;
            } else {
                ret = getTileAtIndex(index);
            }
        }
        return ret;
    }

    private CacheTile[] getTilesAtPoint(float x, float y) {
        CacheTile[] ret = null;

        if (levels != null && levels.length > 0) {
            ret = new CacheTile[levels.length];

            int retCount = 0;
            for (LevelOfDetail l : levels) {
                int index = l.getIndexForPoint(new PointF(x, y));
                if (index < 0) {
                    continue;
                }

                // A slot is used for each level that yields an index, and a null cache result is
                // stored as it is.
                ret[retCount] = getTileAtIndex(index);
                retCount++;
            }

            if (retCount <= 0) {
                ret = null;
            } else if (retCount != ret.length) {
                CacheTile[] tmp = new CacheTile[retCount];
                System.arraycopy(ret, 0, tmp, 0, retCount);
                ret = tmp;
            }
        }

        return ret;
    }

    private CacheTile[] getTilesInRect(RectF rect, int levelOfDetail) {
        CacheTile[] ret;

        // Returns null for a level number outside the table.
        if (levels == null || levels.length <= levelOfDetail || levelOfDetail < 0) {

            ret = null;

        } else {

            int[] indexes = levels[levelOfDetail].getIndexesForRect(rect);
            ret = getTilesAtIndexes(indexes);

        }

        return ret;
    }

    private void saveTileToCache(CacheTile tile) {

        Dev.memlog("MapCache putting tile size=%fmb (%fmb)",
                   tile.getApproximateByteCount() / 1048576.0f,
                   (float) cache.size() / 1048576.0f);

        // Keyed by the tile's index, so putting a rendered copy replaces the placeholder stored
        // under the same key.
        cache.put(tile.index, tile);
    }

    private void saveTilesToCache(CacheTile[] tiles) {
        if (tiles == null || tiles.length <= 0) { return; }

        for (CacheTile t : tiles) {
            saveTileToCache(t);
        }
    }

    public final void invalidateRect(RectF rect) {
        // Removes every level's tiles that overlap rect, so drawScreen stops painting them until
        // they are rendered again.
        invalidateIndexes(calcIndexesForRect(rect, -1));
    }

    private void invalidateIndexes(int[] indexes) {
        if (indexes == null) { return; }

        for (int idx : indexes) {
            invalidateIndex(idx);
        }
    }

    private void invalidateIndex(int index) {
        // Negative indexes are ignored, so BACKGROUND_INDEX is never removed here, and calls
        // before the cache exists do nothing.
        if (index >= 0 && cache != null) {
            cache.remove(index);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only stores the color, without calling the superclass; it fills each frame in drawScreen
        // and the surface in surfaceCreated and surfaceChanged.
        this.color = color;
    }

    protected final void setBaseSize(PointF baseSize) {
        // Takes effect only during initialize, that is from onInitialize; at other times the call
        // is ignored. The given PointF itself is stored, not a copy.
        if (!initialized) {
            this.baseSize = baseSize;
        }
    }

    public final PointF getBaseSize() {
        return baseSize;
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public final TransformGestureDetector.TransformGestureOptions getTouchOptions() {
        return touchOptions;
    }

    public final float getCurrentScale() {
        return touchHandler.getCurrentScale();
    }

    public final float getCurrentRotation() {
        return touchHandler.getCurrentRotation();
    }

    public final int getLevelsOfDetail() {
        return levelsOfDetail;
    }

    /**
     * Set number of levels of detail before the view is initialized.
     * 
     * @param levelsOfDetail
     */
    protected final void setLevelsOfDetail(int levelsOfDetail) {
        // Ignored outside onInitialize; a new count is used by the buildQuickAccessVars of the
        // same initialize.
        if (!initialized) {
            this.levelsOfDetail = levelsOfDetail;
        }
    }

    public final int getTileSize() {
        return tileSize;
    }

    /**
     * Set the tile size before the view is initialized.
     * 
     * @param tileSize
     */
    protected final void setTileSize(int tileSize) {
        // Ignored outside onInitialize; the tile size sets each level's adjustedTileSize and each
        // rendered bitmap's pixel size.
        if (!initialized) {
            this.tileSize = tileSize;
        }
    }

    public final int getCacheSize() {
        // Reports the cache's current size as sizeOf counts it, in bytes, not the configured limit
        // cacheSize.
        return this.cache.size();
    }

    /**
     * Set the cache size for this view. This must be set before the view is
     * initialized.
     * 
     * @param size
     */
    protected final void setCacheSize(int size) {
        // Ignored outside onInitialize; the value becomes the byte limit of the cache built later
        // in the same initialize.
        if (!initialized) {
            this.cacheSize = size;
        }
    }

    /**
     * Removes every tile from the cache.
     */
    public void clearCache() {
        // Does nothing when there is no cache or it is already empty.
        if (cache != null && cache.size() > 0) {

            Dev.memlog("MapCache clearing (%fmb)", cache.size() / 1048576.0f);

            cache.evictAll();
            Dev.memlog("MapCache cleared (%fmb)", cache.size() / 1048576.0f);

            printLog("Cache Cleared");

            // Only a request to the VM to collect, made after many bitmaps were released.
            System.gc();
        }
    }

    public void resetZoom() {
        if (tiledImageRect != null) {
            // Zooms out to minScale, recenters on the image center and clears rotation; guarded
            // because tiledImageRect is set only once levels have been built.
            touchHandler.adjustScale(touchOptions.getMinScale(), false);
            touchHandler.adjustCenter(new PointF(tiledImageRect.centerX(), tiledImageRect.centerY()),
                                      false);
            touchHandler.adjustRotation(0.0f, false);
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Acts only before the first build or when the surface size differs from the last
        // screenRect, so format-only changes do nothing.
        if (screenRect == null
                || (int) screenRect.width() != width
                || (int) screenRect.height() != height) {
            // Fills the surface with the background color before the rebuild.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(color, PorterDuff.Mode.SRC);
                holder.unlockCanvasAndPost(canvas);
                // A rebuild needs both a laid-out view and a base size; the threads are restarted
                // if they were running or a start was deferred.
                if (getWidth() > 0 && getHeight() > 0 && baseSize.x > 0f && baseSize.y > 0f) {
                    reInitialize(isLooping() || shouldStartOnCreate);
                }

            }
        }
    }

    public final void surfaceCreated(SurfaceHolder holder) {
        // Paints the background and marks the surface drawable; a start deferred by startLoopers
        // is carried out here.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(color, PorterDuff.Mode.SRC);
            holder.unlockCanvasAndPost(canvas);
            canGetCanvas = true;
            if (shouldStartOnCreate) {
                startLoopers();
                shouldStartOnCreate = false;
            }
        }
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before stopping so later startLoopers calls defer until the next surfaceCreated;
        // stopLoopers joins both threads before this method returns.
        canGetCanvas = false;
        stopLoopers();
    }

    public void adjustScale(float scale) {
        touchHandler.adjustScale(scale);
    }

    public void adjustScale(float scale, boolean smooth) {
        touchHandler.adjustScale(scale, smooth);
    }

    public void adjustScale(float scale, int duration) {
        touchHandler.adjustScale(scale, duration);
    }

    public void adjustCenter(PointF c) {
        touchHandler.adjustCenter(c);
    }

    public void adjustCenter(PointF c, boolean smooth) {
        touchHandler.adjustCenter(c, smooth);
    }

    public void adjustCenter(PointF c, int duration) {
        touchHandler.adjustCenter(c, duration);
    }

    public void adjustRotation(float r) {
        touchHandler.adjustRotation(r);
    }

    public void adjustRotation(float r, boolean smooth) {
        touchHandler.adjustRotation(r, smooth);
    }

    public void adjustRotation(float r, int duration) {
        touchHandler.adjustRotation(r, duration);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to View's handling when the detector does not consume the event;
        // shouldHandleTouchEvents is passed on for the detector to consult.
        return touchHandler.onTouchEvent(event, shouldHandleTouchEvents) ? true
                : super.onTouchEvent(event);
    }

    public void onDown(float x, float y) {
        // Records the overlay under the down point so a later tap goes to it even if the finger
        // lifts elsewhere.
        View v = overlayManager.getFirstOverlayAtPoint(x,
                                                       y,
                                                       getCurrentScale(),
                                                       touchOptions.getMinScale(),
                                                       touchOptions.getMaxScale(),
                                                       getCurrentRotation());
        lastDownedView = v != null ? v : null;
    }

    public void onTap(float x, float y) {

        // An overlay hit at the down point wins; otherwise the tap point is searched, and only a
        // miss there reports a map tap.
        if (lastDownedView != null) {

            // The subclass hook runs before the view's own click handling.
            onViewTapped(lastDownedView);
            lastDownedView.performClick();

        } else {

            View v = overlayManager.getFirstOverlayAtPoint(x,
                                                           y,
                                                           getCurrentScale(),
                                                           touchOptions.getMinScale(),
                                                           touchOptions.getMaxScale(),
                                                           getCurrentRotation());

            if (v != null) {

                onViewTapped(v);
                v.performClick();

            } else {

                onMapTapped(x, y);

            }
        }
    }

    public void onTwoFingerTap(float x, float y) {
        if (shouldHandleTouchEvents) {
            // Two-finger tap zooms out to 0.6 times the current scale, centering on the tap point
            // over a duration of 800.
            adjustScale(getCurrentScale() * .6f, 800);
            adjustCenter(new PointF(x, y), 800);
        }
    }

    public void onMapTapped(float x, float y) {}

    public void onViewTapped(View v) {}

    public void onDoubleTap(float x, float y) {
        if (shouldHandleTouchEvents) {
            // Double tap zooms in to 1.6 times the current scale, centering on the tap point over
            // a duration of 800.
            adjustScale(getCurrentScale() * 1.6f, 800);
            adjustCenter(new PointF(x, y), 800);
        }
    }

    public void onTransformChange(Matrix t) {}

    public final Matrix getTiledImageToViewMatrix() {
        // Returns the detector's matrix, which maps image units to surface pixels and is the one
        // drawScreen installs on the canvas.
        return touchHandler.getMapToScreenMatrix();
    }

    private Matrix getViewToTiledImageMatrix() {
        // Builds a new inverse on each call, mapping surface pixels to image units.
        Matrix ret = new Matrix();
        touchHandler.getMapToScreenMatrix().invert(ret);
        return ret;
    }

    private final class DrawThread implements Runnable {

        public void run() {
            // Each pass advances any gesture motion and then paints one frame; yield only offers
            // the CPU to other threads, and there is no sleep between frames.
            while (running) {
                touchHandler.dampenAndApplyMotion();
                drawScreen();
                Thread.yield();
            }
        }
    }

    public final void run() {
        // drawingLevel remembers the level being filled so a zoom into another band can be
        // detected; drawTileQueue holds up to four render tasks in flight.
        LevelOfDetail drawingLevel = null;
        DrawTileTask[] drawTileQueue = new DrawTileTask[4];

        // Local queue of tiles waiting to render, separate from the tilesToDraw field used by
        // drawScreen.
        LinkedBlockingQueue<CacheTile> tilesToDraw = new LinkedBlockingQueue<CacheTile>();

        while (running) {

            /*
             * make sure level of detail data is ready.
             */

            LevelOfDetail newDrawingLevel = getLevelOfDetailForZoomScale(touchHandler.getCurrentScale());

            // Levels are missing until both the view and the base size are known; check again
            // after 200 ms.
            if (newDrawingLevel == null) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {}
                continue;
            }

            // On a change of band, pending work for the old level is dropped and unfinished tasks
            // are cancelled, so render time goes to the new level.
            if (drawingLevel == null || drawingLevel.level != newDrawingLevel.level) {
                drawingLevel = newDrawingLevel;
                tilesToDraw.clear();

                for (int i = 0; i < drawTileQueue.length; i++) {
                    if (drawTileQueue[i] != null
                            && drawTileQueue[i].getStatus() != AsyncTask.Status.FINISHED) {
                        drawTileQueue[i].cancel(true);
                        drawTileQueue[i] = null;
                    }
                }
            }

            // When the screen center moves to another tile, the spiral restarts from the new
            // center and the queue is refilled around it.
            final int newIndexToDrawFrom = getScreenCenterIndex();
            if (newIndexToDrawFrom != drawingLevel.getCurrentCenterIndex()) {
                drawingLevel.setCenter(newIndexToDrawFrom);
                tilesToDraw.clear();
            }

            /*
             * make sure tiles that need drawing are in the tilesToDraw list.
             */

            if (tilesToDraw.isEmpty()) {

                // The queue is refilled only once drained, with a spiral batch about one screen of
                // tiles in size.
                final int avgNumTilesOnScreen = getApproxNumTilesOnScreenForLevel(drawingLevel);
                // Resets the spiral so each refill starts at the center cell. Example: center (5,
                // 3) yields cells (5, 3), (6, 3), (6, 4), (5, 4), (4, 4), (4, 3), (4, 2) in that
                // order.
                drawingLevel.currentCount = 0;
                int[] nextIndexes = drawingLevel.getNextIndex(avgNumTilesOnScreen);

                if (nextIndexes != null) {

                    for (CacheTile tile : getTilesAtIndexes(nextIndexes)) {
                        // Only clean tiles, those with no bitmap yet, are queued; rendered ones
                        // are skipped.
                        if (tile != null && tile.isClean()) {
                            tilesToDraw.offer(tile);
                        }
                    }

                }

                // Tiles within the screen bounds are added too, reaching any the spiral batch
                // missed; contains keeps a tile from being queued twice.
                final int[] undrawnIndexes = drawingLevel.getIndexesForRect(getScreenRectInTiledImage());

                if (undrawnIndexes != null) {

                    final CacheTile[] undrawnTiles = getTilesAtIndexes(undrawnIndexes);

                    if (undrawnTiles != null && undrawnTiles.length > 0) {
                        for (CacheTile tile : undrawnTiles) {
                            if (tile != null && tile.isClean() && !tilesToDraw.contains(tile)) {
                                tilesToDraw.offer(tile);
                            }
                        }
                    }

                }
            }

            /*
             * hand queued tiles to the free draw tasks until the queue runs
             * empty, then sleep before the next pass.
             */

            for (int i = 0; i < drawTileQueue.length; i++) {
                // A slot is free when it never held a task or its task has finished; one tile is
                // taken per free slot until the queue runs dry.
                if (drawTileQueue[i] == null
                        || drawTileQueue[i].getStatus() == AsyncTask.Status.FINISHED) {
                    CacheTile t = tilesToDraw.poll();

                    if (t == null) {
                        break;
                    }
                    // From API 11 execute runs tasks one after another, so the thread pool
                    // executor is chosen to render up to four tiles at once.
                    if (Build.VERSION.SDK_INT >= 11) {
                        drawTileQueue[i] = (DrawTileTask) new DrawTileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                                               t);
                    } else {
                        drawTileQueue[i] = (DrawTileTask) new DrawTileTask().execute(t);
                    }
                }
            }

            try {
                // Sleeps 350 ms between passes, which also bounds how long the join in stopLoopers
                // waits.
                Thread.sleep(350);
            } catch (InterruptedException e) {
                /*
                 * don't support interrupting at this point
                 */
            }
        }
    }

    /**
     * Renders one tile on a worker thread into a fresh copy of the placeholder, so drawScreen
     * never sees a half-drawn bitmap; onPostExecute, on the UI thread, puts the copy into the
     * cache under the same index.
     */
    private final class DrawTileTask extends AsyncTask<CacheTile, Void, CacheTile> {

        @Override
        protected CacheTile doInBackground(CacheTile... toDraw) {
            CacheTile ret;

            // Exactly one non-null tile is accepted; anything else returns null.
            if (toDraw == null || toDraw.length != 1 || toDraw[0] == null) {

                ret = null;

            } else {

                ret = new CacheTile(toDraw[0]);

                // A negative detail level marks the background tile.
                if (ret.detailLevel < 0) {

                    // Chosen so the bitmap's longer side is 600 pixels. Example: base 3000x1500
                    // gives scale 5, a 600x300 bitmap and a canvas shrunk by 0.2, so drawRect
                    // still works in image units.
                    final float scale = Math.max(baseSize.x, baseSize.y) / 600.0f;

                    final Bitmap appBg = Bitmap.createBitmap((int) (baseSize.x / scale),
                                                             (int) (baseSize.y / scale),
                                                             Bitmap.Config.ARGB_8888);
                    final Canvas appCanvas = new Canvas(appBg);
                    appCanvas.scale(1f / scale, 1f / scale);
                    drawRect(ret.tileRect, appCanvas);
                    // The background is drawn with drawScale -1 so the second hook can tell it
                    // apart.
                    drawRect(ret.tileRect, -1f, appCanvas);
                    ret.setBitmap(appBg);

                } else {

                    // Each tile bitmap is tileSize pixels square; scaling by drawScale and
                    // translating by the tile's image position maps its adjustedTileSize image
                    // units onto exactly tileSize pixels. Example: 85.33 units at drawScale 1.5
                    // fill 128 pixels.
                    LevelOfDetail l = levels[ret.detailLevel];
                    Bitmap bm = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bm);

                    canvas.scale(l.drawScale, l.drawScale);
                    canvas.translate(-ret.x, -ret.y);

                    drawRect(ret.tileRect, canvas);
                    drawRect(ret.tileRect, l.drawScale, canvas);

                    ret.setBitmap(bm);
                    // A task cancelled during rendering recycles its bitmap before returning, and
                    // onCancelled then finds a clean tile and does nothing more.
                    if (isCancelled()) {
                        ret.cleanUp();
                    }

                }
            }

            return ret;
        }

        @Override
        protected void onCancelled(CacheTile task) {
            // Recycles bitmaps of tiles whose task was cancelled after the check above, or of a
            // cancelled background render, which has no such check.
            if (task != null && !task.isClean()) {
                task.cleanUp();
            }
        }

        @Override
        protected void onPostExecute(CacheTile toSave) {
            // Runs on the UI thread; replacing the placeholder makes the tile non-clean, so
            // drawScreen starts painting it and run stops queueing it.
            saveTileToCache(toSave);
        }

    }

    /**
     * Draw thread only. Collects tiles from the current level toward coarser levels until the
     * visible area is covered, then paints them coarsest first so finer tiles end up on top,
     * followed by onDraw content and overlays.
     */
    @SuppressLint("WrongCall")
    private void drawScreen() {
        if (surfaceHolder == null) { return; }

        final float drawScale = touchHandler.getCurrentScale();
        final float drawRotation = touchHandler.getCurrentRotation();
        final float minScale = touchOptions.getMinScale();
        final float maxScale = touchOptions.getMaxScale();

        final LevelOfDetail levelToDrawFrom = getLevelOfDetailForZoomScale(drawScale);
        // No frame is drawn before levels exist.
        if (levelToDrawFrom == null) { return; }

        final Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas == null) { return; }

        // SRC replaces every pixel, alpha included, with the background color.
        canvas.drawColor(color, PorterDuff.Mode.SRC);
        canvas.save();
        // From here the canvas works in image units: tiles draw at their image rect and the matrix
        // maps them to screen pixels.
        canvas.setMatrix(getTiledImageToViewMatrix());

        // Drops the previous frame's references.
        for (int i = 0; i < tilesToDraw.length; i++) {
            tilesToDraw[i] = null;
        }
        
        int numTilesToDraw = 0;
        
        // The visible bounds are clipped to the image, then truncated to whole units for the
        // coverage region.
        RectF tmp = getScreenRectInTiledImage();
        tmp.intersect(tiledImageRect);
        screen.set((int) tmp.left, (int) tmp.top, (int) tmp.right, (int) tmp.bottom);

        // Walks from the current level down to level 0; coarser tiles only fill area that finer
        // tiles left uncovered.
        for (int i = levelToDrawFrom.level; i >= 0; i--) {
            
            // get tiles at indexes that are not drawn
            
            scratch.set(tmp);
            
            final int[] indexes = levels[i].getIndexesForRect(scratch);
                        
            indexesLoop:
            for (int k : indexes) {

                // get the cached tile at the index

                CacheTile tmpTile = this.getTileAtIndex(k, false);
                
                // continue if the cached tile is not currently drawn

                if (tmpTile == null || tmpTile.isClean()) {
                    continue indexesLoop;
                }
                
                // add the tile to the tiles to draw

                tilesToDraw[numTilesToDraw] = tmpTile;
                // After the tile is counted, its rounded rect is subtracted from the uncovered
                // region; Region.op returns false once nothing remains.
                numTilesToDraw++;
                
                // since  added a tile, check if the screen was empty after subtracting the tile
                
                if (!screen.op(tmpTile.roundedTileRect, Region.Op.DIFFERENCE)) {
                    // since the screen is empty, break out of all loops
                    break;
                }
                
                // make sure we haven't used up all our tile draw slots

                if (numTilesToDraw >= tilesToDraw.length) {
                    // reached max num tiles to draw, should break out of all loops
                    break;
                }
                
            }
            
            // break out of all loops if their are the two breaks from above that 
            // have executed (we don't need to draw the background)
            
            if (screen.isEmpty()
                    || numTilesToDraw >= tilesToDraw.length) {
                // The inner breaks only leave the index loop; this test carries the stop out of
                // the level loop.
                break;
            }
                        
        }
        
        // The background tile is added last, and so painted first, only while some area is still
        // uncovered and a slot is free.
        if(!screen.isEmpty() && numTilesToDraw < tilesToDraw.length) {                 
            CacheTile background = getTileAtIndex(BACKGROUND_INDEX);
            if(background != null && !background.isClean()) {
                tilesToDraw[numTilesToDraw] = background;
                numTilesToDraw++;
            }
        }
        
        if(numTilesToDraw > 0) {
            // Reverse order paints the latest-added, coarsest tiles first. Example: with level 3
            // covering half the screen and level 2 the rest, level 2 tiles are painted, then level
            // 3 tiles over them.
            for(int i = numTilesToDraw - 1; i >= 0; i--) {
                tilesToDraw[i].draw(canvas, bitmapPaint);
            }
        }

        // Uncached subclass content is drawn in image units, after the tiles and before the
        // overlays.
        onDraw(canvas, drawScale, getScreenRectInTiledImage());

        overlayManager.drawOverlaysToCanvas(canvas, drawScale, maxScale, minScale, drawRotation);

        // restore undoes the setMatrix done after save above, before the frame is posted.
        canvas.restore();
        surfaceHolder.unlockCanvasAndPost(canvas);

    }
    
    /**
     * One zoom band's tile grid. Image coordinates divided by adjustedTileSize give grid cells,
     * numbered row by row from startIndex; the grid also keeps a spiral cursor (center,
     * currentCount) that run uses to pick tiles nearest the screen center first.
     */
    private final class LevelOfDetail {

        PointF baseSize;
        /**
         * minScale to maxScale is the band of view scales this level serves; drawScale is its
         * midpoint and adjustedTileSize the image span of one tileSize-pixel tile.
         */
        float minScale, maxScale, drawScale, adjustedTileSize;
        Matrix mapToLevelOfDetailGrid;
        /**
         * level is the position in levels; currentCount is how many spiral steps have been taken
         * from center.
         */
        int cols, rows, startIndex, count, level, currentCount;
        Point center = new Point();

        public LevelOfDetail(PointF imageSize,
                             float minScale,
                             float maxScale,
                             int index,
                             int tileSize,
                             int levelIndex) {

            this.baseSize = new PointF(imageSize.x, imageSize.y);
            this.minScale = minScale;
            this.maxScale = maxScale;
            this.level = levelIndex;
            // Example: band 1 to 2 with tileSize 128 gives drawScale 1.5 and adjustedTileSize 128
            // / 1.5 ≈ 85.33 image units per tile.
            this.drawScale = (minScale + maxScale) / 2.0f;
            this.adjustedTileSize = tileSize / this.drawScale;
            

            this.mapToLevelOfDetailGrid = new Matrix();
            // Maps image units to grid units by dividing by adjustedTileSize.
            this.mapToLevelOfDetailGrid.setRectToRect(new RectF(0,
                                                                0,
                                                                this.adjustedTileSize,
                                                                this.adjustedTileSize),
                                                      new RectF(0, 0, 1, 1),
                                                      Matrix.ScaleToFit.FILL);

            float[] rc = { imageSize.x, imageSize.y };
            this.mapToLevelOfDetailGrid.mapPoints(rc);
            // Partial cells round up, so the grid covers the whole image. Example: a 1000x600
            // image with 85.33-unit tiles gives ceil(11.72) = 12 columns and ceil(7.03) = 8 rows,
            // 96 tiles.
            this.cols = (int) Math.ceil(rc[0]);
            this.rows = (int) Math.ceil(rc[1]);

            this.startIndex = index;
            this.count = this.rows * this.cols;

            rc[0] = imageSize.x / 2.0f;
            rc[1] = imageSize.y / 2.0f;

            this.mapToLevelOfDetailGrid.mapPoints(rc);
            // The spiral starts at the cell holding the image center, (5, 3) in that example.
            this.center.set((int) rc[0], (int) rc[1]);
            
            this.currentCount = 0;

        }
        
        public int getCurrentCenterIndex() {
            // run compares this with the screen's center index to notice movement.
            return getIndexOfRowCol(center);
        }

        public int getIndexForPoint(PointF point) {
            float[] rowCol = new float[] { point.x, point.y };
            this.mapToLevelOfDetailGrid.mapPoints(rowCol);

            // Points off the image clamp to the nearest edge cell, so the result is always an
            // index of this level.
            rowCol[0] = rowCol[0] < 0 ? 0 : rowCol[0] >= this.cols ? this.cols - 1 : rowCol[0];
            rowCol[1] = rowCol[1] < 0 ? 0 : rowCol[1] >= this.rows ? this.rows - 1 : rowCol[1];

            // Example with 12 columns of 85.33-unit tiles: image point (300, 200) maps to cell
            // (3.5, 2.34), so the index is 2 * 12 + 3 = 27 past startIndex.
            int ret = ((int) rowCol[1] * this.cols) + (int) rowCol[0] + this.startIndex;

            return ret;

        }

        public RectF getRectForIndex(int index) {
            // The index is made relative to this level; the rect is the full cell in image units,
            // with no range check, and the last row or column can reach past the image edge.
            index -= this.startIndex;

            float left = (index % this.cols) * this.adjustedTileSize;
            float top = (index / this.cols) * this.adjustedTileSize;

            return new RectF(left,
                             top,
                             left + this.adjustedTileSize,
                             top + this.adjustedTileSize);

        }
        
        public RectF getRectForPoint(PointF point) {
            return getRectForIndex(getIndexForPoint(point));
        }

        public int[] getIndexesForRect(RectF rect) {
            int[] ret = null;

            // Empty rects give null, not an empty array.
            if (rect.width() <= 0 || rect.height() <= 0) { return null; }

            // The argument is overwritten with its grid-unit version clipped to the grid, which is
            // then rounded outward to whole cells.
            mapToLevelOfDetailGrid.mapRect(rect);
            rect.intersect(0, 0, this.cols, this.rows);

            Rect area = new Rect();
            rect.roundOut(area);

            // Cells are listed row by row from the area's top-left through right and bottom
            // inclusive. Example with 10 columns: mapped rect (2.3, 1.2, 3.7, 1.9) rounds out to
            // (2, 1, 4, 2), start is 12, count 3 * 2 = 6, skip 7, giving 12, 13, 14, 22, 23, 24
            // plus startIndex.
            int start = (area.top * this.cols) + area.left + this.startIndex;
            int count = (area.width() + 1) * (area.height() + 1);

            if (count > 0) {
                ret = new int[count];

                int retCount = 0;
                // skip moves start from just past a row's rightmost cell to the next row's
                // leftmost cell.
                int skip = this.cols - area.width() - 1;
                for (int r = area.top; r <= area.bottom; r++) {
                    for (int c = area.left; c <= area.right; c++) {
                        ret[retCount] = start;
                        retCount++;
                        start++;
                    }
                    start += skip;
                }
            }

            return ret;
        }

        public int getNumIndexesInRect(RectF rect) {
            if (rect.width() <= 0 || rect.height() <= 0) { return 0; }

            // Counts the cells between the corner cells, inclusive. Example: corners in cells (2,
            // 1) and (5, 4) give 4 * 4 = 16.
            Point topLeftP = getRowColOfPoint(new PointF(rect.left, rect.top));
            if (topLeftP == null) {
                // Fallback for a corner whose index does not map back to a cell.
                topLeftP = new Point(0, 0);
            }

            Point bottomRightP = getRowColOfPoint(new PointF(rect.right, rect.bottom));
            if (bottomRightP == null) {
                bottomRightP = new Point(cols, rows);
            }

            return (bottomRightP.x - topLeftP.x + 1) * (bottomRightP.y - topLeftP.y + 1);
        }

        public RectF getRectForIndexes(int[] indexes) {
            RectF ret = null;

            if (indexes == null || indexes.length <= 0) {

                ret = null;

            } else {

                // Bounds of all listed cells, or null for a null or empty list.
                ret = getRectForIndex(indexes[0]);
                for (int i = 1; i < indexes.length; i++) {
                    ret.union(getRectForIndex(indexes[i]));
                }

            }

            return ret;
        }

        public RectF getRectForRect(RectF rect) {
            // getIndexesForRect overwrites rect.
            return getRectForIndexes(getIndexesForRect(rect));
        }

        public int getNextIndex() {
            // One spiral step; -1 when that cell lies off the grid.
            int[] ret = getNextIndex(1);
            if (ret == null || ret.length <= 0) {
                return -1;
            } else {
                return ret[0];
            }
        }

        public int[] getNextIndex(int count) {

            // Examines spiral positions currentCount through currentCount + count - 1 around
            // center; positions off the grid are dropped but still use up a step, so a batch near
            // the image edge returns fewer indexes.
            final int[] ret = new int[count];
            Point tmp;
            int tmpIdx;

            int retIdx = 0;
            for (int i = this.currentCount; i < this.currentCount + count; i++) {
                tmp = getSpiralOffsetForCount(i);
                tmp.offset(this.center.x, this.center.y);
                tmpIdx = getIndexOfRowCol(tmp);
                if (tmpIdx >= 0) {
                    ret[retIdx] = tmpIdx;
                    retIdx++;
                }
            }

            this.currentCount += count;

            // null when every position was off the grid; otherwise the array is trimmed to the
            // hits.
            if (retIdx <= 0) {
                return null;
            } else if (ret.length == retIdx) {
                return ret;
            } else {
                int[] tmpRet = new int[retIdx];
                System.arraycopy(ret, 0, tmpRet, 0, retIdx);
                return tmpRet;
            }

        }

        private Point getSpiralOffsetForCount(int count) {
            // Closed form for the count-th cell of a square spiral around (0, 0). Traced: counts 0
            // to 6 give (0, 0), (1, 0), (1, 1), (0, 1), (-1, 1), (-1, 0), (-1, -1), so the
            // sequence winds outward from the center.
            int ring = (int) Math.floor(Math.sqrt(count) + 0.5);
            int offset = Math.abs((ring * ring) - count) - ring;

            int xOffset = (int) (((ring * ring) + offset - count - (ring % 2)) * 0.5
                    * Math.pow(-1, ring));

            int yOffset = (int) (((-offset) + (ring * ring) - count - (ring % 2)) * 0.5
                    * Math.pow(-1, ring));

            return new Point(xOffset, yOffset);
        }

        public void setCenter(int index) {
            // An index outside this level leaves center unchanged; the spiral count restarts
            // either way.
            Point tmp = getRowColOfIndex(index);
            if (tmp != null) {
                this.center.set(tmp.x, tmp.y);
            }
            currentCount = 0;
        }
        
        public void setCenter(PointF pointInTiledImage) {
            setCenter(getIndexForPoint(pointInTiledImage));
        }

        private Point getRowColOfIndex(int index) {
            // x is the column and y the row within this level.
            return index >= this.startIndex && index <= this.startIndex + this.count
                    ? new Point((index - this.startIndex) % this.cols,
                                (index - this.startIndex) / this.cols)
                    : null;
        }

        private int getIndexOfRowCol(Point point) {
            // -1 for cells off the grid, which is how getNextIndex drops spiral positions.
            return point.x >= this.cols
                    || point.x < 0
                    || point.y >= this.rows
                    || point.y < 0 ? -1
                    : (point.y * this.cols) + point.x + this.startIndex;
        }

        private Point getRowColOfPoint(PointF point) {
            return getRowColOfIndex(getIndexForPoint(point));
        }

    }

    /**
     * One tile's image-unit geometry and, once rendered, its bitmap; without a bitmap it is a
     * placeholder and isClean is true. The draw thread reads the bitmap while the UI and worker
     * threads set, recycle or measure it, so bitmap and memSize are only touched in synchronized
     * methods.
     */
    private final class CacheTile {

        /**
         * Position and size in image units; tileRect repeats them, and roundedTileRect is its
         * outward rounding used for coverage in drawScreen.
         */
        public float x = 0.0f, y = 0.0f, width = 0.0f, height = 0.0f;
        /**
         * detailLevel is the level number, or BACKGROUND_INDEX for the whole-image tile; index is
         * the cache key.
         */
        public int detailLevel = 0, index = -1;
        public RectF tileRect;
        public Rect roundedTileRect;
        private Bitmap bitmap = null;
        /**
         * Bitmap bytes, 0 until setBitmap is given a bitmap; read by sizeOf.
         */
        private int memSize = 0;

        public CacheTile(CacheTile other) {
            // Copies geometry and keys only; the copy starts with no bitmap, so a draw task can
            // render into it while the placeholder stays in the cache.
            this(other.x,
                 other.y,
                 other.width,
                 other.height,
                 other.index,
                 other.detailLevel);
        }

        public CacheTile(float x,
                         float y,
                         float width,
                         float height,
                         int index,
                         int detailLevel,
                         Bitmap b) {

            this.x = x;
            this.y = y;
            this.index = index;
            this.width = width;
            this.height = height;
            this.tileRect = new RectF(x, y, x + width, y + height);
            this.roundedTileRect = new Rect();
            tileRect.roundOut(roundedTileRect);
            this.detailLevel = detailLevel;
            this.bitmap = b;
        }
        
        public CacheTile(float x,
                        float y,
                        float width,
                        float height,
                        int index,
                        int detailLevel) {
            
            this(x, y, width, height, index, detailLevel, null);

       }

        @SuppressLint("NewApi")
        public synchronized void setBitmap(Bitmap b) {
            this.bitmap = b;
            if (this.bitmap != null) {
                // getByteCount exists from API 12, so older versions compute row bytes times
                // height; a 128x128 ARGB_8888 tile gives 512 * 128 = 65536 either way.
                memSize = Build.VERSION.SDK_INT < 12 ? b.getRowBytes() * b.getHeight() : b.getByteCount(); 
            }
        }

        public synchronized void cleanUp() {
            // Recycles at most once and drops the reference, after which the tile reads as clean
            // and draw returns false.
            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }
            this.bitmap = null;
        }

        public synchronized boolean isClean() {
            return this.bitmap == null;
        }

        /**
         * Stretches the whole bitmap onto the tile's image rect, so a tileSize-pixel tile or the
         * reduced background fills its area under the canvas matrix; returns false when there is
         * no bitmap.
         */
        public synchronized boolean draw(Canvas c, Paint p) {
            if (this.bitmap == null) {
                return false;
            }

            c.drawBitmap(this.bitmap, null, new RectF(this.x, this.y, this.x + this.width, this.y
                    + this.height), p);

            return true;
        }
        
        public synchronized int getApproximateByteCount() {
            return this.memSize;
        }

    }

    /**
     * The body is empty, so log calls have no effect.
     */
    private void printLog(String toPrint) {}

    /**
     * Called after the tiles are drawn, to draw content that is not cached.
     * The canvas uses the tiled image coordinate system.
     * 
     * @param canvas
     * @param currentMapScale
     * @param screenRect the screen rectangle in tiled image coordinates
     */
    protected void onDraw(Canvas canvas, float currentMapScale, RectF screenRect) {}

}
