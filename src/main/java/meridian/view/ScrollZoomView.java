package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * <p>
 * Simple scrolling layout with support for scaling. Panning with one pointer
 * and pinch-to-zoom with two pointers are supported.
 * </p>
 * <p>
 * The size of the content is set by calling
 * {@link #setContentWidth(float)} and {@link #setContentHeight(float)}.
 * </p>
 * <p>
 * If the scaled content is smaller than the panel, it is centered.
 * </p>
 * <p>
 * The child may call {@link #getLocationFromContent(float[])} to get the
 * display location of an item in content space.
 * </p>
 */
public class ScrollZoomView extends FrameLayout {
	public static boolean SUPERFUN_DEBUGGING = false;

	// constants
	private static final int INVALID_POINTER = -1;
	private static float ZOOM_STEP = 1.5f;

	// FIELDS --------------------------------------------------------------

	// listeners etc
	private ScrollZoomViewListener listener;

	// scale settings
	private float minZoom = 1.0f;
	private float maxZoom = 1.0f;
	private float zoom = 1.0f;

	// running scroll interpolator and transition
	private Scroller scroller;
	private float actualScrollX;
	private float actualScrollY;

	// intrinsic size of the panel content
	private float contentWidth;
	private float contentHeight;

	// touch state
	private VelocityTracker velocityTracker;
	private boolean isDragging;
	private boolean isInteracting;
	private MotionEvent lastEvent;
	private MotionEvent firstEvent;
	private int primaryPointerId = INVALID_POINTER;
	private int secondPointerId = INVALID_POINTER;

	// touch configuration
	private int touchSlop;
	private int minimumVelocity;
	private int maximumVelocity;

	// cached info
	private Matrix forwardMatrix = new Matrix();
	private Matrix reverseMatrix = new Matrix();
	private boolean wantsMatrixRebuild;

	// CONSTRUCTION --------------------------------------------------------

	public ScrollZoomView(Context context) {
		this(context, null, 0);
	}

	public ScrollZoomView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Shared by all constructors: creates the fling scroller and reads the platform touch slop and
	 * fling velocity limits, all scaled for the screen density.
	 */
	public ScrollZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		scroller = new Scroller(getContext());

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
	}

	// LISTENER ------------------------------------------------------------

	/**
	 * Listener
	 */
	public interface ScrollZoomViewListener {
		public void onScrollZoomViewScroll();

		public void onScrollZoomViewZoom();

		public void onScrollZoomViewClick();
	}

	/**
	 * @see ScrollZoomViewListener
	 */
	public ScrollZoomViewListener getScrollZoomViewListener() {
		return listener;
	}

	/**
	 * @see ScrollZoomViewListener
	 */
	public void setScrollZoomViewListener(ScrollZoomViewListener listener) {
		this.listener = listener;
	}

	// CONTENT SETUP -------------------------------------------------------

	/**
	 * Content width
	 */
	public float getContentWidth() {
		return contentWidth;
	}

	/**
	 * Set content width
	 */
	public void setContentWidth(float width) {
		contentWidth = width;
		wantsMatrixRebuild = true;
		requestLayout();
	}

	/**
	 * Content height
	 */
	public float getContentHeight() {
		return contentHeight;
	}

	/**
	 * Set content height
	 */
	public void setContentHeight(float height) {
		contentHeight = height;
		wantsMatrixRebuild = true;
		requestLayout();
	}

	// ZOOMING -------------------------------------------------------------

	/**
	 * Min zoom
	 */
	public float getMinZoom() {
		return minZoom;
	}

	/**
	 * Set min zoom
	 */
	public void setMinZoom(float scale) {
		// Negative values are raised to 0. Nothing keeps minZoom below maxZoom, and clampZoom
		// tests the minimum first, so the maximum wins when the two cross.
		minZoom = Math.max(scale, 0.0f);
		// Re-applies the current zoom so it moves into the new range and the scroll position is
		// clamped again.
		setZoom(zoom);
	}

	/**
	 * Max zoom
	 */
	public float getMaxZoom() {
		return maxZoom;
	}

	/**
	 * Set max zoom
	 */
	public void setMaxZoom(float scale) {
		maxZoom = Math.max(scale, 0.0f);
		setZoom(zoom);
	}

	/**
	 * Current zoom
	 */
	public float getZoom() {
		return zoom;
	}

	/**
	 * Set current zoom
	 */
	public void setZoom(float scale) {
		// Order matters: the scroll ranges depend on zoom, so zoom has to be stored before
		// actualScrollTo clamps the position.
		zoom = clampZoom(scale);
		actualScrollTo(actualScrollX, actualScrollY);
		wantsMatrixRebuild = true;
		invalidate();
		if (listener != null) listener.onScrollZoomViewZoom();
	}

	/**
	 * Clamp a zoom value to the min/max range
	 */
	private float clampZoom(float scale) {
		if (scale < minZoom) {
			scale = minZoom;
		} else if (scale > maxZoom) {
			scale = maxZoom;
		}
		return scale;
	}

	// LAYOUT --------------------------------------------------------------

	// ensure matrix is valid
	private void ensureMatrix() {
		if (wantsMatrixRebuild) {
			if (SUPERFUN_DEBUGGING) System.out.println("REBUILD MATRIX at " + getWidth());
			forwardMatrix.setScale(zoom, zoom);
			final float dx = Math.max(0.0f, (getWidth() - contentWidth * zoom) / 2f);
			final float dy = Math.max(0.0f, (getHeight() - contentHeight * zoom) / 2f);
			forwardMatrix.postTranslate(dx, dy);
			// reverseMatrix stays in step with forwardMatrix but is not read anywhere in this
			// class.
			forwardMatrix.invert(reverseMatrix);
			wantsMatrixRebuild = false;
		}
	}

	/**
	 * @see View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a real size change marks the matrix stale, because the centering offsets depend on
		// getWidth and getHeight.
		if (changed) {
			if (SUPERFUN_DEBUGGING) System.out.println("SCROLLVIEW LAYOUT at " + (right - left));
			wantsMatrixRebuild = true;
		}
	}

	// DRAWING -------------------------------------------------------------

	@Override
	protected void dispatchDraw(Canvas canvas) {
		ensureMatrix();
		canvas.save();
		canvas.concat(forwardMatrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	// TOUCHING ------------------------------------------------------------

	/**
	 * @see ScrollView#onTouchEvent(android.view.MotionEvent)
	 */
	@SuppressLint("NewApi")
	@Override
	public final boolean onTouchEvent(MotionEvent event) {

		// get velocity tracker
		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);

		// switch on action
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			isInteracting = true;
			isDragging = false;
			// Touching down stops a running fling so the finger takes over.
			if (!scroller.isFinished()) scroller.abortAnimation();
			primaryPointerId = event.getPointerId(0);
			if (firstEvent != null) firstEvent.recycle();
			// Kept to compare against touchSlop, so a short tap is not treated as a drag.
			firstEvent = MotionEvent.obtain(event);
		} else if (action == MotionEvent.ACTION_POINTER_1_DOWN && isInteracting) {
			// Only the first extra pointer is tracked. Further pointers are ignored until a
			// tracked one lifts.
			if (secondPointerId == INVALID_POINTER) {
				final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				secondPointerId = event.getPointerId(pointerIndex);
				// Two fingers count as a drag at once, so a pinch never reports a click.
				isDragging = true;
			}
		} else if (action == MotionEvent.ACTION_MOVE && isInteracting) {

			// update scroll and zoom
			float scrollX = getMoveX(event, primaryPointerId);
			float scrollY = getMoveY(event, primaryPointerId);
			if (secondPointerId != INVALID_POINTER) {
				// With two pointers, the pan is the average of both pointers' movement.
				scrollX = (scrollX + getMoveX(event, secondPointerId)) / 2f;
				scrollY = (scrollY + getMoveY(event, secondPointerId)) / 2f;
				final float dist = getDist(event);
				final float lastDist = getDist(lastEvent);
				// Below 10 px apart the distance ratio jumps around, so zoom is skipped.
				if (dist > 10) {
					final float factor = dist / lastDist;
					final float oldZoom = zoom;
					// Each step multiplies zoom by the change in finger spread. Example: 200 px
					// last time and 220 px now scales zoom by 1.1, then it is clamped.
					zoom = clampZoom(oldZoom * factor);
					final float zoomDeltaRatio = zoom / oldZoom;
					final float midX = getMidX(event) + actualScrollX;
					final float midY = getMidY(event) + actualScrollY;
					// Shifts scroll so the point under the pinch midpoint stays put. Example: mid
					// 300 at ratio 1.1 adds 30.
					final float deltaX = midX * zoomDeltaRatio - midX;
					final float deltaY = midY * zoomDeltaRatio - midY;
					scrollX += deltaX;
					scrollY += deltaY;
					wantsMatrixRebuild = true;
					invalidate();
				}
			}
			// Only the primary pointer (index 0) is checked against the slop, and only until the
			// first time it passes.
			if (!isDragging && (Math.abs(firstEvent.getX() - event.getX()) > touchSlop || Math.abs(firstEvent.getY() - event.getY()) > touchSlop)) isDragging = true;
			if (isDragging) actualScrollTo(actualScrollX + scrollX, actualScrollY + scrollY);
		} else if (action == MotionEvent.ACTION_POINTER_1_UP && isInteracting) {
			final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			// When the primary pointer lifts, the second pointer becomes primary. Any other
			// pointer still down, other than the one lifting, becomes the new second pointer.
			if (event.getPointerId(pointerIndex) == primaryPointerId) {
				primaryPointerId = secondPointerId;
				secondPointerId = -1;
				for (int i = 0; i < event.getPointerCount(); i++) {
					int id = event.getPointerId(i);
					if (id != primaryPointerId && i != pointerIndex) {
						if (primaryPointerId == INVALID_POINTER) {
							primaryPointerId = id;
							continue;
						}
						secondPointerId = id;
						break;
					}
				}
			} else if (event.getPointerId(pointerIndex) == secondPointerId) {
				secondPointerId = -1;
			}
		} else if (action == MotionEvent.ACTION_UP && isInteracting) {

			// fling if released fast enough
			velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
			final int initialVelocityX = (int) velocityTracker.getXVelocity(primaryPointerId);
			final int initialVelocityY = (int) velocityTracker.getYVelocity(primaryPointerId);
			if ((Math.abs(initialVelocityX) > minimumVelocity) || (Math.abs(initialVelocityY) > minimumVelocity)) fling(-initialVelocityX, -initialVelocityY);

			// alert listener if this was a tap
			if (listener != null && !isDragging) listener.onScrollZoomViewClick();

			// clear state
			secondPointerId = INVALID_POINTER;
			primaryPointerId = INVALID_POINTER;
			isDragging = false;
			isInteracting = false;
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
		} else if (action == MotionEvent.ACTION_CANCEL && isInteracting) {
			secondPointerId = INVALID_POINTER;
			primaryPointerId = INVALID_POINTER;
			isInteracting = false;
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
		}
		// MotionEvent instances are reused by the framework, so a private copy is kept.
		if (lastEvent != null) lastEvent.recycle();
		lastEvent = MotionEvent.obtain(event);
		return true;
	}

	// get amount to translate based on motion event and pointer
	private final float getMoveX(MotionEvent event, int pointerId) {
		final float oldX = lastEvent.getX(lastEvent.findPointerIndex(pointerId));
		final float newX = event.getX(event.findPointerIndex(pointerId));
		return oldX - newX;
	}

	// get amount to translate based on motion event and pointer
	private final float getMoveY(MotionEvent event, int pointerId) {
		final float oldY = lastEvent.getY(lastEvent.findPointerIndex(pointerId));
		final float newY = event.getY(event.findPointerIndex(pointerId));
		return oldY - newY;
	}

	// get x of center point
	private final float getMidX(MotionEvent event) {
		final float x1 = event.getX(event.findPointerIndex(primaryPointerId));
		final float x2 = event.getX(event.findPointerIndex(secondPointerId));
		return (x1 + x2) / 2f;
	}

	// get y of center point
	private final float getMidY(MotionEvent event) {
		final float y1 = event.getY(event.findPointerIndex(primaryPointerId));
		final float y2 = event.getY(event.findPointerIndex(secondPointerId));
		return (y1 + y2) / 2f;
	}

	// get pinch distance
	private final float getDist(MotionEvent event) {
		final int p1 = event.findPointerIndex(primaryPointerId);
		final int p2 = event.findPointerIndex(secondPointerId);
		final float x = event.getX(p1) - event.getX(p2);
		final float y = event.getY(p1) - event.getY(p2);
		return (float) Math.sqrt(x * x + y * y);
	}

	// SCROLLING -----------------------------------------------------------

	/**
	 * Scroll to a position, clamped to the scroll range
	 */
	public void actualScrollTo(float scrollX, float scrollY) {
		final int scrollRangeX = getScrollRangeX();
		final int scrollRangeY = getScrollRangeY();
		if (scrollX < 0) scrollX = 0;
		else if (scrollX > scrollRangeX) scrollX = scrollRangeX;
		if (scrollY < 0) scrollY = 0;
		else if (scrollY > scrollRangeY) scrollY = scrollRangeY;
		actualScrollX = scrollX;
		actualScrollY = scrollY;
		scrollTo((int) scrollX, (int) scrollY);
	}

	/**
	 * @see ScrollView#onScrollChanged(int, int, int, int)
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The matrix is marked stale on every scroll, though it does not include the scroll offset
		// itself.
		wantsMatrixRebuild = true;
		if (listener != null) listener.onScrollZoomViewScroll();
	}

	/**
	 * @see ScrollView#computeScroll()
	 */
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			final int oldX = getScrollX();
			final int oldY = getScrollY();
			// Only calls actualScrollTo when the position actually moved, which avoids redundant
			// listener callbacks.
			final int x = scroller.getCurrX();
			final int y = scroller.getCurrY();
			if (oldX != x || oldY != y) actualScrollTo(x, y);

			// Keep on drawing until the animation has finished.
			postInvalidate();
		}
	}

	/**
	 * fling
	 */
	public void fling(int velocityX, int velocityY) {
		scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, getScrollRangeX(), 0, getScrollRangeY());
		invalidate();
	}

	// scroll ranges
	private final int getScrollRangeX() {
		return Math.max(0, (int) (contentWidth * zoom) - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	// scroll ranges
	private final int getScrollRangeY() {
		return Math.max(0, (int) (contentHeight * zoom) - (getHeight() - getPaddingBottom() - getPaddingTop()));
	}

	// ZOOMING -------------------------------------------------------------

	/**
	 * Zoom in or out one step
	 */
	public void zoomIn(boolean zoomIn, boolean animated) {

		// remember initial state, apply new
		final float oldZoom = zoom;
		final float oldScrollX = actualScrollX;
		final float oldScrollY = actualScrollY;
		final float factor = zoomIn ? ZOOM_STEP : (1f / ZOOM_STEP);
		zoom = oldZoom * factor;
		zoom = clampZoom(zoom);
		final float zoomDeltaRatio = zoom / oldZoom;
		// getWidth() / 2 is integer division, so odd widths lose half a pixel.
		final float midX = getWidth() / 2 + actualScrollX;
		final float midY = getHeight() / 2 + actualScrollY;
		final float zoomDeltaX = midX * zoomDeltaRatio - midX;
		final float zoomDeltaY = midY * zoomDeltaRatio - midY;
		actualScrollTo(actualScrollX + zoomDeltaX, actualScrollY + zoomDeltaY);
		wantsMatrixRebuild = true;
		invalidate();
		if (animated) {

			// remember new state
			final float newZoom = zoom;
			final float newScrollX = actualScrollX;
			final float newScrollY = actualScrollY;

			// restore old state
			zoom = oldZoom;
			actualScrollTo(oldScrollX, oldScrollY);

			// clear and animate animation
			this.clearAnimation();
			ScrollZoomAnimation animation = new ScrollZoomAnimation();
			animation.startZoom = oldZoom;
			animation.endZoom = newZoom;
			animation.startX = oldScrollX;
			animation.endX = newScrollX;
			animation.startY = oldScrollY;
			animation.endY = newScrollY;
			animation.setDuration(333);
			this.startAnimation(animation);
		}
	}

	/**
	 * Convert a rectangle in content coordinates to local coordinates
	 */
	private RectF convertContentRect(RectF rect) {
		return new RectF(rect.left * zoom, rect.top * zoom, rect.right * zoom, rect.bottom * zoom);
	}

	/**
	 * Zoom and scroll to show a rectangle in content coordinates. Usage is
	 * similar to {@link android.view.View#requestRectangleOnScreen(android.graphics.Rect)}.
	 */
	public void scrollRectToVisible(RectF rect, boolean animated) {
		scrollRectToVisible(rect, animated, getWidth(), getHeight());
	}

	/**
	 * Zoom and scroll to show a rectangle in content coordinates. Usage is
	 * similar to {@link android.view.View#requestRectangleOnScreen(android.graphics.Rect)}.
	 */
	public void scrollRectToVisible(RectF rect, boolean animated, int width, int height) {

		// remember initial state, apply new
		final float oldZoom = zoom;
		final float oldScrollX = actualScrollX;
		final float oldScrollY = actualScrollY;
		// intersect changes the caller's rect.
		rect.intersect(0, 0, contentWidth, contentHeight);
		final float p1 = width / rect.width();
		final float p2 = height / rect.height();
		final float max = Math.min(p1, p2);
		// setZoom notifies the listener before the scroll is applied, and does so again on every
		// animation frame.
		setZoom(max);
		RectF zoomedRect = convertContentRect(rect);
		final float deltaX = (zoomedRect.width() - getWidth()) / 2f;
		final float deltaY = (zoomedRect.height() - getHeight()) / 2f;
		actualScrollTo(zoomedRect.left + deltaX, zoomedRect.top + deltaY);
		if (animated) {

			// remember new state
			final float newZoom = zoom;
			final float newScrollX = actualScrollX;
			final float newScrollY = actualScrollY;

			// restore old state
			zoom = oldZoom;
			actualScrollTo(oldScrollX, oldScrollY);

			// clear and animate animation
			this.clearAnimation();
			ScrollZoomAnimation animation = new ScrollZoomAnimation();
			animation.startZoom = oldZoom;
			animation.endZoom = newZoom;
			animation.startX = oldScrollX;
			animation.endX = newScrollX;
			animation.startY = oldScrollY;
			animation.endY = newScrollY;
			animation.setDuration(333);
			this.startAnimation(animation);
		}
	}

	/**
	 * Animation
	 */
	private class ScrollZoomAnimation extends Animation {
		float startZoom;
		float endZoom;
		float startX;
		float endX;
		float startY;
		float endY;

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			final float nZoom = startZoom + (endZoom - startZoom) * interpolatedTime;
			final float nX = startX + (endX - startX) * interpolatedTime;
			final float nY = startY + (endY - startY) * interpolatedTime;
			setZoom(nZoom);
			actualScrollTo(nX, nY);
		}
	}

	/**
	 * Converts a point in content coordinates to local display coordinates,
	 * in place.
	 * 
	 * @param point
	 *            x and y of the point to convert
	 */
	public void getLocationFromContent(float[] point) {
		ensureMatrix();
		forwardMatrix.mapPoints(point);
		// Scroll is subtracted here because forwardMatrix holds only the scale and centering.
		point[0] -= getScrollX();
		point[1] -= getScrollY();
	}
}
