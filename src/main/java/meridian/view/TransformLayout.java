/*
 * Draws its children rotated and scaled about the layout's center and maps touches back through
 * the inverse transform. The setters only mark the matrix stale; ensureMatrix rebuilds the forward
 * and inverse matrices on the next draw or getMatrix call.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TransformLayout extends FrameLayout {

	private Matrix forwardMatrix = new Matrix();
	private float rotation;
	private float scale = 1;
	private boolean wantsMatrixRebuild;

	private Camera camera = new Camera();
	private Matrix reverseMatrix = new Matrix();
	private float[] pointCache = new float[2];

	// construction --------------------------------------------------------

	public TransformLayout(Context context) {
		this(context, null, 0);
	}

	public TransformLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TransformLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// view methods --------------------------------------------------------
	
	/**
	 * Set the rotation of the child layout to the specified value. Arguments
	 * are in radians.
	 */
	public void setRotation(float angle) {
		// The angle arrives in radians and is stored negated and in degrees, the unit
		// Camera.rotateZ takes.
		this.rotation = -(float) Math.toDegrees(angle);
		wantsMatrixRebuild = true;
		invalidate();
	}

	public void setScale(float scale) {
		this.scale = scale;
		wantsMatrixRebuild = true;
		invalidate();
	}

	@Override
	public Matrix getMatrix() {
		ensureMatrix();
		return forwardMatrix;
	}

	// rebuild matrix as needed
	private void ensureMatrix() {
		if (wantsMatrixRebuild) {

			camera.save();
			camera.rotateZ(this.rotation);
			camera.getMatrix(forwardMatrix);
			camera.restore();
			// Center offsets come from the size at the moment the rebuild runs.
			int offsetX = this.getWidth() / 2;
			int offsetY = this.getHeight() / 2;
			forwardMatrix.postScale(scale, scale);
			// Pre and post translation make the center the fixed point: in a 200 by 100 layout
			// with scale 2 and no rotation, (150, 50) becomes (50, 0), then (100, 0), then (200,
			// 50), while (100, 50) stays put.
			forwardMatrix.preTranslate(-offsetX, -offsetY);
			forwardMatrix.postTranslate(offsetX, offsetY);

			forwardMatrix.invert(reverseMatrix);
			wantsMatrixRebuild = false;
		}
	}

	// use matrix to modify drawing of children
	@Override
	protected void dispatchDraw(Canvas canvas) {
		ensureMatrix();
		canvas.save();
		canvas.concat(forwardMatrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	// use inverse matrix to allow hit testing of children
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touches use the inverse from the last rebuild and go only to the first child; with no
		// children the mapped event goes to the normal FrameLayout dispatch.
		float[] pointCache = this.pointCache;
		pointCache[0] = event.getX();
		pointCache[1] = event.getY();
		reverseMatrix.mapPoints(pointCache);
		event.setLocation(pointCache[0], pointCache[1]);
		return getChildCount() > 0 ? getChildAt(0).dispatchTouchEvent(event) : super.dispatchTouchEvent(event);
	}
}
