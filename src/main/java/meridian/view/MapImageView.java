/*
 * Image view that shows a map bitmap and, when steps are enabled, a separate composite bitmap with
 * the current route step drawn over it. setMap starts loading the map's image, and imageLoaded
 * either shows it directly or creates the composite; setStep and setTargetRect mark it dirty, and
 * onDraw repaints it only when dirty before the normal draw. Drawing goes through the nested
 * PathDrawing helper, whose paints and target rectangle are static and so shared by every
 * instance.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Toast;

import java.util.List;

import meridian.lib.R;
import meridian.model.MapInfo;
import meridian.routing.DirectionStep;
import meridian.routing.RoutingNode;
import meridian.util.Coll;

/**
 * View for displaying maps, including rendering direction steps superimposed on
 * top of a map.
 */
public class MapImageView extends UriImageView {
    /**
     * Raw map bitmap as delivered to imageLoaded; copied into mapAndStep when steps are shown.
     */
    private Bitmap mapImage;
    /**
     * Composite shown as this view's image when hasSteps is on; painting into it changes what is
     * displayed.
     */
    private Bitmap mapAndStep;
    /**
     * Set whenever step, target rect or composite changes; cleared by onDraw after repainting.
     */
    private boolean dirty;
    private DirectionStep step;
    private MapInfo map;
    /**
     * Read only inside imageLoaded, so it must be set before the image arrives to take effect.
     */
    private boolean hasSteps;

    public MapImageView(Context context) {
        this(context, null, 0);
    }

    public MapImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel and has no alpha channel.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        setBitmapOptions(bitmapOptions);
    }

    public void setHasSteps(boolean hasSteps) {
        this.hasSteps = hasSteps;
    }

    public MapInfo getMap() {
        return map;
    }

    public void setMap(MapInfo map) {
        // Compared by reference: passing the same MapInfo again reloads nothing.
        if (this.map != map) {
            this.map = map;
            mapImage = null;
            // A URI takes precedence over a ready bitmap; with neither, the map only triggers a
            // redraw.
            if (map != null && map.imageUri != null) {
                setImageURI(map.imageUri);
            } else if (map != null && map.imageBitmap != null) {
                imageLoaded(map.imageBitmap);
            }
            invalidateAll();
        }
    }

    @Override
    public void imageLoaded(Bitmap image) {
        mapImage = image;
        if (image == null) {
            Toast.makeText(getContext(), R.string.mr_image_view_could_not_load, Toast.LENGTH_LONG).show();
        }

        if (hasSteps) {
            // Create a new bitmap using the mapImage + direction steps if
            // possible
            if (map == null || (map.imageUri == null && map.imageBitmap == null)) {
                // The displayed bitmap is detached before recycling, so the view never draws a
                // recycled one.
                setImageBitmap(null);
                if (mapAndStep != null) mapAndStep.recycle();
                mapAndStep = null;
            } else {
                setImageBitmap(null);
                if (mapAndStep != null) mapAndStep.recycle();
                mapAndStep = null;
                try {
                    System.out.println("EXPENSIVE BITMAP CREATION");
                    System.gc();
                    // Sized from map.width and map.height, not from the loaded image.
                    mapAndStep = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.RGB_565);
                } catch (Exception e) {
                    // On failure mapAndStep stays null, the view shows no image and
                    // renderMapAndStep skips drawing.
                    System.out.println("Couldn't create bitmap! " + e);
                }
                setImageBitmap(mapAndStep);
            }

            dirty = true;
        } else {
            // Without steps the loaded bitmap is shown as is.
            setImageBitmap(image);
        }
    }

    public DirectionStep getStep() {
        return step;
    }

    public void setStep(DirectionStep step) {
        this.step = step;
        this.dirty = true;
        invalidateAll();
    }

    public void setTargetRect(RectF rect) {
        // Copied into a static field, so one target rectangle is drawn on every MapImageView.
        PathDrawing.targetRect = new RectF(rect);
        this.dirty = true;
        invalidateAll();
    }

    private void invalidateAll() {
        // A rectangle of ±10000 px marks any view up to that size dirty in full.
        invalidate(-10000, -10000, 10000, 10000);
    }

    public void cleanUp() {
        // The drawable is cleared first so the view holds no bitmap that is recycled next.
        setImageDrawable(null);
        if (mapImage != null) mapImage.recycle();
        if (mapAndStep != null) mapAndStep.recycle();
    }

    private void renderMapAndStep() {
        if (mapAndStep != null) {
            Canvas canvas = new Canvas(mapAndStep);
            if (mapImage != null) {
                canvas.drawBitmap(mapImage, 0, 0, null);
            } else if (map.background.length() > 0) {
                canvas.drawColor(Color.parseColor(map.background));
            }

            if (step != null) {
                PathDrawing.drawPath(step, canvas);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rendering only when dirty lets repeated draws reuse the composite.
        if (dirty) {
            renderMapAndStep();
            dirty = false;
        }
        super.onDraw(canvas);
    }

    /**
     * Path-drawing code in MapImageView
     */
    private static class PathDrawing {
        /**
         * Created on the first drawPath and reused by all views.
         */
        static Paint outlinePaint;
        static Paint dimmedPaint;
        static Paint brightPaint;
        static int PATH_DIMMED_COLOR;
        static int PATH_BRIGHT_COLOR;
        static int PATH_OUTLINE_COLOR;
        static RectF targetRect;

        static {
            // colors for the wayfinding display
            PATH_DIMMED_COLOR = Color.parseColor("#aaaaaa");
            PATH_BRIGHT_COLOR = Color.parseColor("#0084ff");
            PATH_OUTLINE_COLOR = Color.parseColor("#7fffffff");
        }

        /**
         * Layering order: every node set in the map gets an outline stroke then a dimmed stroke on
         * top, then the current step's arrowhead and line in bright paint.
         */
        static void drawPath(DirectionStep step, Canvas canvas) {
            if (outlinePaint == null) {
                outlinePaint = new Paint();
                outlinePaint.setColor(PATH_OUTLINE_COLOR);
                outlinePaint.setStrokeWidth(11.3f);
                outlinePaint.setAntiAlias(true);
                outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

                dimmedPaint = new Paint();
                dimmedPaint.setColor(PATH_DIMMED_COLOR);
                dimmedPaint.setStrokeWidth(8);
                dimmedPaint.setAntiAlias(true);
                dimmedPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                brightPaint = new Paint();
                brightPaint.setColor(PATH_BRIGHT_COLOR);
                brightPaint.setStrokeWidth(8);
                brightPaint.setAntiAlias(true);
                brightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }

            List<RoutingNode> fromsFroms = step.nodesInStep();

            // draw dimmed path on the entire map
            for (List<RoutingNode> nodes : step.nodeSetsInMap()) {
                // The outline is 11.3 px wide against 8 px for the dimmed line, leaving a rim of
                // about 1.65 px on each side.
                strokeNodes(canvas, nodes, outlinePaint);
                strokeNodes(canvas, nodes, dimmedPaint);
            }

            drawArrowhead(canvas, fromsFroms, outlinePaint);
            drawArrowhead(canvas, fromsFroms, brightPaint);
            strokeNodes(canvas, fromsFroms, brightPaint);

            // The rectangle is outlined in grey with a 3 px stroke and a Paint created on each
            // call.
            if (targetRect != null) {
                Paint targetRectPaint = new Paint();
                targetRectPaint.setStrokeWidth(3);
                targetRectPaint.setStyle(Paint.Style.STROKE);
                int grey = 0xff888888;
                targetRectPaint.setColor(grey);
                canvas.drawRect(targetRect, targetRectPaint);
            }
        }

        /**
         * Joins consecutive nodes with lines: 3 nodes give 2 segments, while 0 or 1 nodes draw
         * nothing.
         */
        static void strokeNodes(Canvas canvas, List<RoutingNode> nodes, Paint paint) {
            // Reset on every call because drawArrowhead switches the same shared paints to butt
            // caps and mitre joins.
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            RoutingNode last = null;
            for (RoutingNode node : nodes) {
                if (last != null) {
                    canvas.drawLine(last.x, last.y, node.x, node.y, paint);
                }
                last = node;
            }
        }

        /**
         * Draw an arrowhead at the end of a path.
         * 
         * @param canvas
         *            Canvas to draw on.
         * @param wholePath
         *            The points of the path; the arrow points at the last one.
         * @param paint
         *            Paint object
         */
        static void drawArrowhead(Canvas canvas, List<RoutingNode> wholePath, Paint paint) {
            final int arrowWidth = 9;
            final int arrowHeight = 5;

            // At least two nodes are needed to get a direction.
            if (wholePath.size() < 2) return;

            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.MITER);

            RoutingNode lastNode = Coll.last(wholePath);

            RoutingNode penultimateNode = wholePath.get(wholePath.size() - 2);
            PointF startPoint = penultimateNode.point();
            PointF endPoint = lastNode.point();

            // Determine the angle of the line.
            float angle = (float)Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x);

            // We iterate toward the line's origin by the width of the
            // line, at an angle of the line, to find the base for the
            // arrow.
            angle = (float)(angle + Math.PI);

            // The arrow's tip sits on the last node.
            float topLinePxBackX = endPoint.x;
            float topLinePxBackY = endPoint.y;

            // Now the arrow itself: arrowWidth back along the line
            float arrowEndX = (float)(topLinePxBackX + Math.cos(angle) * arrowWidth);
            // Example: from (0,0) to (10,0) the angle is 0, flipped to π, so the base centre is
            // (1,0).
            float arrowEndY = (float)(topLinePxBackY + Math.sin(angle) * arrowWidth);

            angle = (float)(angle + Math.PI / 2); // 90 degrees to the right -- these angles stack

            // In that example the angle becomes 3π/2, giving corners (1,-5) and (1,5) around the
            // tip (10,0).
            float arrowLeftX = (float)(arrowEndX + Math.cos(angle) * arrowHeight);
            float arrowLeftY = (float)(arrowEndY + Math.sin(angle) * arrowHeight);

            float arrowRightX = (float)(arrowEndX - Math.cos(angle) * arrowHeight);
            float arrowRightY = (float)(arrowEndY - Math.sin(angle) * arrowHeight);

            // Draw arrows and line
            Path arrowPath = new Path();
            arrowPath.moveTo(arrowLeftX, arrowLeftY); // top of arrow
            arrowPath.lineTo(topLinePxBackX, topLinePxBackY); // back to the
            // line
            arrowPath.lineTo(arrowRightX, arrowRightY); // around bottom of
            // arrow
            arrowPath.close(); // connect the last point to first again
            // Drawn with fill-and-stroke paints, so the triangle is solid.
            canvas.drawPath(arrowPath, paint);
        }
    }

}
