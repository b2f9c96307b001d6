package meridian.tiledview;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Turns touch events into a pan, zoom and rotate transform, and reports taps to a listener. The
 * listener gets points in image coordinates. dampenAndApplyMotion must be called once per frame,
 * because momentum, edge bounce and the adjust* animations only move forward inside it.
 */
public class TransformGestureDetector
{
	private TransformGestureOptions options;

	//translation offset of the transform
	private PointF offset;
	//zoom scale, linear.
	private float zoomScale;
	//rotation of the content, in radians
	private float rotation;
	private Matrix transform;
	//this is the rectangle the screen intersects on the coordinate space of the image
	private RectF viewRect;
	//this is the rectangle that represents the screen bounds on it's own coordinate space
	private RectF screenRect;
	//this is the state values we will use to set and restore the session bounds
	//setup in the saveState() method and called in the restoreState() method
	//previous rotation applied
	private float savedRotation = 0;
	//percieved scale is used because it's needed to ensure the same
	//zoomed out state is restored from screen with different dimensions.
	private float savedPercievedScale = -1;
	//this isn't an accurate name, but it is the focus point of the current view(center)
	private PointF savedFocusPoint;
	//used to zoom to a particular fixed point
	//scale at the end of the animation/transform
	private float destinationScale = 0;
	//scale at the start of the animation/transform
	private float startScale = 0;
	//scale animation timing start and end
	private long scaleDestinationStart = 0, scaleDestinationEnd = 0;
	//used to pan to a particular fixed point
	//center at the end of the animation/transform
	private PointF destinationCenter;
	//center at the start of the animation/transform
	private PointF startCenter;
	private long centerDestinationStart = 0, centerDestinationEnd = 0;
	//used to rotate to a particular fixed degree in radians
	//rotation amount at the end of the animation/transform
	private float destinationRotation = 0;
	//rotation amount at the start of the animation/transform
	private float startRotation = 0;
	private long rotationDestinationStart = 0, rotationDestinationEnd = 0;

	//various fields related to touch input
	//the current enumerated mode of the screen
	private TouchMode mode;
	//the end of mult-touch mode.
	private long multiTouchModeEnd = 0;
	//used for storing touch point states
	//the average of all touch points
	private PointF touchCenter;
	//the copy of touchCenter taken from the last multi-touch reference points.
	private PointF multiTouchCenter;
	//the calculated distance of the two touchpoints relative to each other.
	private float touchDistance;
	//the relative rotation of the two touchpoints relative to each other.
	private float touchAngle;
	//identity of primary finger and secondary fingers during multi-touch mode
	private int pointerOneId,pointerTwoId;
	private PointF pointerCoordOne, pointerCoordTwo;
	//current velocity in pixels per second, decayed in dampenAndApplyMotion.
	private volatile float dx = 0, dy = 0;

	//bounce velocity used when the view hits the edge. This
	//will prevent horizontal and vertical drift while in edge
	//bounce mode.
	private float cx = 0, cy = 0;
	//used to signal when a bounce is disabled and needs to be
	//re-enabled.
	private boolean freezeBounce = false;
	//current multi-touch velocity
	//current rotation velocity
	private volatile float dz = 0, dr = 0;
	//event time of the last touch reference point
	private volatile long refTime = 0;

	private long tappedAtTime = 0;
	private long lastDoubleTap = 0;
	private PointF upPosition;
	private PointF downPosition;
	private PointF multiTouchdownPosition;
	private double multiTouchDownTotalOffset = 0;
	private volatile boolean waitingForTap = false;
	private volatile boolean isDoubleTap = false;

	private Handler handler;
	private MomentumMemory momentumMemory;
	private long lastDampeningMotion = 0;

	//cache the last matrix we fired, to prevent unnecessary
	//firing.
	private Matrix _lastTransform = new Matrix();

	//accumulated rotation and scale of a pinch, used to decide whether
	//the gesture rotates or only scales.
	private float rotationDelayRotationTotal, rotationDelayScaleTotal;
	private boolean rotationModeActive, scaleModeActive;

	private  TransformGestureListener listener;
	/**
	 * Ring buffer holding the most recent touch samples. With a capacity of 4, a fifth sample
	 * overwrites the oldest one.
	 */
	protected static class MomentumMemory
	{
		private int eventCount = 0;
		private final int eventMax;
		private TouchMomentum[] eventMemory;
		public MomentumMemory(int memory)
		{
			eventMax = memory;
			eventMemory = new TouchMomentum[eventMax];
		}
		public final void rememberEvent(TouchMomentum m)
		{
			eventMemory[eventCount] = m;
			// The index wraps around, so once the buffer is full the oldest slot is always the
			// next one written.
			eventCount = (++eventCount)%eventMax;
		}
		public final void forgetEvents()
		{
			for(int i=0;i<eventMemory.length;i++)
			{
				eventMemory[i] = null;
			}
			eventCount = 0;
		}
		/**
		 * Averages the center velocities of samples from the last second. It returns null unless
		 * more than 3 samples qualify, which with a capacity of 4 means every slot must be recent.
		 * A slow or short fling therefore adds no pan momentum.
		 */
		public final PointF getTouchVelocity()
		{
			int count = 0;
			PointF ret = new PointF();
			long time = SystemClock.uptimeMillis()-1000;
			for(int i=0;i<eventMemory.length;i++)
			{
				if(eventMemory[i]!=null)
				{
					if(eventMemory[i].refferenceTime>=time && eventMemory[i].centerDelta!=null)
					{
						count++;
						ret.set(ret.x+eventMemory[i].centerDelta.x,ret.y+eventMemory[i].centerDelta.y);
					}
				}
			}
			if(count > 0)
			{

				ret.set(ret.x/count,ret.y/count);
			}
			if(count <= 3)
			{
				ret = null;
			}
			return ret;
		}
		/**
		 * Scale and angle velocities need more than 2 recent samples, otherwise they return 0. The
		 * rule is looser than the one for pan velocity.
		 */
		public final float getScaleVelocity()
		{
			int count = 0;
			float ret = 0;
			long time = SystemClock.uptimeMillis()-1000;
			for(int i=0;i<eventMemory.length;i++)
			{
				if(eventMemory[i]!=null)
				{
					if(eventMemory[i].refferenceTime>=time)
					{
						count++;
						ret+= eventMemory[i].distanceDelta;
					}
				}
			}
			if(count > 2)
			{
				ret = ret/((float)count);
			}
			else
			{
				ret = 0;
			}
			return ret;
		}
		public final float getAngleVelocity()
		{
			int count = 0;
			float ret = 0;
			long time = SystemClock.uptimeMillis()-1000;
			for(int i=0;i<eventMemory.length;i++)
			{
				if(eventMemory[i]!=null)
				{
					if(eventMemory[i].refferenceTime>=time)
					{
						count++;
						ret+= eventMemory[i].angleDelta;
					}
				}
			}
			if(count > 2)
			{
				ret = ret/((float)count);
			}
			else
			{
				ret = 0;
			}
			return ret;
		}
		public static final class TouchMomentum
		{
			PointF centerDelta = new PointF();
			float distanceDelta;
			float angleDelta;
			long refferenceTime;
			/**
			 * The mode argument is accepted but not stored. The center delta is copied into this
			 * object's own PointF, so the caller can reuse its point.
			 */
			public TouchMomentum(PointF centerDelta,float distanceDelta,float angleDelta,TouchMode mode,long currentTime)
			{
				this.centerDelta.set(centerDelta);
				this.distanceDelta = distanceDelta;
				this.angleDelta = angleDelta;
				this.refferenceTime = currentTime;
			}
		}
	}
	/**
	 * A null options argument falls back to the defaults through setOptions. The Handler binds to
	 * the calling thread's looper, so construct this on the UI thread; the tap runnables are
	 * posted there.
	 */
	public TransformGestureDetector(TransformGestureListener listener,TransformGestureOptions options)
	{
		offset = new PointF();
		zoomScale = 1f;
		rotation = 0f;
		transform = new Matrix();
		screenRect = new RectF();
		viewRect = new RectF();
		savedFocusPoint = new PointF();
		destinationCenter = new PointF();
		startCenter = new PointF();
		mode = TouchMode.NONE;
		touchCenter = new PointF();
		multiTouchCenter = new PointF();
		pointerCoordOne = new PointF();
		pointerCoordTwo = new PointF();
		upPosition = new PointF();
		downPosition = new PointF();
		multiTouchdownPosition = new PointF();
		this.setOptions(options);
		this.listener = listener;
		handler = new Handler();
		// Matches the capacity the velocity getters are built around. Changing it changes how many
		// samples a fling needs.
		momentumMemory = new MomentumMemory(4);
	}
	public TransformGestureDetector(TransformGestureListener listener)
	{
		this(listener,null);
	}
	/*******************************************************************
	 * this section is the public interface of the class.
	 *
	 *******************************************************************
	 */

	public static interface TransformGestureListener
	{
		public void onDown(float transformedX,float transformedY);
		public void onTap(float transformedX, float transformedY);
		public void onDoubleTap(float transformedX, float transformedY);
		public void onTwoFingerTap(float transformedX,float transformedY);
		public void onTransformChange(Matrix m);
	}
	public static class TransformGestureOptions
	{
		/*******************************************************************
		 * variables for configurable motion options
		 *
		 *******************************************************************/
		//duration of animated adjustments in milliseconds
		protected int zoomToDuration = 900;
		protected float maxScale = 2f, minScale = 0.5f;
		//determines how zoom scale should be handeled at it's limits
		//if bounce = false, zoom level will never exceed the limits,
		//otherwise it will bounce back at the limit
		protected boolean limitZoom = true, bounceZoom = false;
		//set's the limits for whether the user has panned away from the edges of the screen
		//(limiting the screen around the visible area) or can pan outside the edes of the 
		//screen(to make edges visible at zoom)
		protected boolean limitEdges = false, bounceEdges = true;
		//maximum amount the user can pan with a swipe motion.
		protected float maxVelocity = 3000, //pixels per second
		//threshold before the momentum will fall all the way to 0
		minVelocity = 10;
		//determines if zoom momentum is enabled, that is, keeps the image zooming
		//after a pinch motion
		protected boolean allowZoomMomentum = false;
		protected float maxScaleVelocity = 500,
		//threshold below which the zoom momentum falls to 0
		minScaleVelocity = 5;
		//for rotational velocity turn on
		protected boolean allowRotationMomentum = false;
		//in radians
		protected float maxRotationVelocity = (float)Math.PI, minRotationVelocity = (float)(Math.PI/9);
		/*******************************************************************
		 * end configurable options
		 * 
		 *******************************************************************
		 */

		/*******************************************************************
		 * variables for controlling tap mode
		 * 
		 *******************************************************************
		 */

		//the minimum amount of time to be considered a tap.
		protected long tapTimeMin = 20;
		//the maximum amount of time that can pass to still be considered a tap.
		protected long tapTimeMax = 200;
		protected long doubleTapDelayMax = 200;
		protected long doubleTapRepeatDelay = 1000;
		//used to controll whether rotations or scale motions taking precedence when panning
		//while 2 finger pinching
		protected boolean useRotationDelay = true;
		protected float rotationDelayAngleLimit = (float)Math.toRadians(10);
		protected float rotationDelayScaleLimit = 0.10f;
		/*******************************************************************
		 * end touch tap options
		 * 
		 *******************************************************************
		 */
		public static TransformGestureOptions OptionsFactory()
		{
			return new TransformGestureOptions();
		}
		public final TransformGestureOptions setMinScale(float min)
		{
			minScale = min;
			return this;
		}
		public final float getMinScale() { return minScale; }
		public final TransformGestureOptions setMaxScale(float max)
		{
			maxScale = max;
			return this;
		}
		public final float getMaxScale(){ return maxScale; }
	}
	public void setOptions(TransformGestureOptions options)
	{
		if(options!=null)
		{
			this.options = options;
		}
		else
		{
			this.options = TransformGestureOptions.OptionsFactory();
		}

	}

	public TransformGestureOptions getOptions()
	{
		return this.options;
	}

	//sets the area on the screen the transformation value represent
	//while using getters and setters like .set( get() ) will cause cause
	//the implementation to use a different reference than the class uses
	//so you should use .set(rect.left, rect.top, rect.right, rect.bottom)
	//if you want to set the field by value.
	public final void setViewRect(RectF rect)
	{
		// The rect is copied by value. Later changes to the caller's rect have no effect here.
		viewRect.set(rect);
	}
	//this will reset the rect object passed as a parameter to contain the current
	//viewRect values, if you pass it's own reference that accomplishes nothing
	//so basically don't.
	public final void getViewRect(RectF rect)
	{
		rect.set(viewRect);
	}

	//set's the area on the screen the transformation matrix will map values into
	public final void setScreenRect(RectF rect)
	{
		screenRect.set(rect);
	}
	//this will reset the rect object passed as a parameter to contain the current
	//screenRect values, if you pass it's own reference that accomplishes nothing
	public final void getScreenRect(RectF rect)
	{
		rect.set(screenRect);
	}
	public final float getCurrentScale()
	{
		return zoomScale;
	}

	public final PointF getCurrentOffset()
	{
		return new PointF(offset.x,offset.y);
	}
	public final float getCurrentRotation()
	{
		return rotation;
	}

	//this method should be called when any change in the transform matrix occurs, it also fires
	//matrix changed events to register entities
	private Matrix updateMapToScreenMatrix()
	{
		//cancel if zoom outside of the bounds of the image.
		if(options.limitZoom)
		{
			// Only the final zoomScale is clamped here, while offset is left alone. Code that
			// changes scale around a pivot must clamp its own factor first, or the pivot will
			// drift.
			zoomScale = Math.max(Math.min(zoomScale, options.maxScale),options.minScale);
		}
		if(options.limitEdges)
		{

		}
		transform.setScale(zoomScale,zoomScale);
		transform.postRotate((float)(rotation*180f/Math.PI));
		transform.postTranslate(offset.x, offset.y);
		//notify listeners of the matrix change
		fireMatrixChanged(transform);

		return transform;
	}
	public Matrix getMapToScreenMatrix()
	{
		return transform;
	}

	//returns an inverted matrix for transforming screen coordinates to the coordinates of the image itself
	private Matrix getScreenToMapMatrix()
	{
		Matrix m = new Matrix();
		transform.invert(m);
		return m;
	}


	/**
	 * Records a zoom relative to the shorter screen side, so a new screen size can reproduce the
	 * same framing. Example: view width 2000, scale 0.5, screen 1000x1600 gives a saved value of
	 * 2000*0.5/1000 = 1.0. Restoring on a 500 wide screen then gives scale 500*1.0/2000 = 0.25.
	 */
	public void saveState()
	{
		savedRotation = getCurrentRotation();
		RectF vr = new RectF();
		RectF sr = new RectF();
		getViewRect(vr);
		getScreenRect(sr);
		if(sr.width()<=sr.height())
		{
			savedPercievedScale = (vr.width()*getCurrentScale())/sr.width();
		}
		else
		{
			savedPercievedScale = (vr.height()*getCurrentScale())/sr.height();
		}
		// The focus point is the image point under the screen center, taken through the inverse
		// transform.
		float[] focusPoint = new float[]
		{
				screenRect.centerX(),
				screenRect.centerY()
		};
		getScreenToMapMatrix().mapPoints(focusPoint);
		savedFocusPoint.set(focusPoint[0],focusPoint[1]);
	}
	/**
	 * Does nothing until saveState has run, and also when either rect has no area. The saved
	 * values are cleared afterwards, so a second call is a no op.
	 */
	public void restoreState()
	{
		if(savedPercievedScale<=0)
		{
			return;
		}
		RectF vr = new RectF();
		RectF sr = new RectF();
		getViewRect(vr);
		getScreenRect(sr);
		if(sr.width()<=0 || sr.height()<=0 || vr.width()<=0 || vr.height()<=0)
		{
			return;
		}
		// The order matters. Rotation and scale are applied first, so that adjustCenter maps the
		// focus point through the final transform. All three steps are immediate (not animated) so
		// they finish at once.
		adjustRotation((float)(savedRotation),false);
		if(sr.width()<=sr.height())
		{
			adjustScale((((float)sr.width())*savedPercievedScale)/vr.width(),false);
		}
		else
		{
			adjustScale((((float)sr.height())*savedPercievedScale)/vr.height(),false);
		}
		adjustCenter(savedFocusPoint,false);

		//reset the state to be ready for the next resized screen.
		savedPercievedScale = -1;
		savedRotation = 0;
		savedFocusPoint.set(0,0);
	}
	public void adjustScale(float amount)
	{
		adjustScale(amount,true);
	}
	public void adjustScale(float amount,boolean animate)
	{
		adjustScale(amount,animate?options.zoomToDuration:0);
	}
	/**
	 * The target is always clamped to the min and max scale, even when limitZoom is off. A target
	 * equal to the current scale is ignored and leaves any running scale animation in place. A
	 * duration of 0 or less applies the scale immediately; otherwise only the animation fields are
	 * set, and dampenAndApplyMotion steps them.
	 */
	public void adjustScale(float newScale,int duration)
	{
		newScale = (float)Math.max(Math.min(newScale, options.maxScale),options.minScale);
		if(this.zoomScale != newScale)
		{
			if(duration<=0)
			{
				destinationScale = 0;
				startScale = 0;
				scaleDestinationStart = 0;
				scaleDestinationEnd = 0;
				this.zoomScale = newScale;
				updateMapToScreenMatrix();
			}
			else
			{
				startScale = zoomScale;
				destinationScale = newScale;
				// Animation timing uses wall clock time, while momentum uses uptime. The two
				// clocks are never mixed in a single calculation.
				scaleDestinationStart = System.currentTimeMillis();
				scaleDestinationEnd = scaleDestinationStart+duration;
			}
		}
	}
	public void adjustCenter(PointF newCenter)
	{
		adjustCenter(newCenter,true);
	}
	public void adjustCenter(PointF newCenter, boolean animate)
	{
		adjustCenter(newCenter,animate?options.zoomToDuration:0);
	}
	/**
	 * newCenter is an image point that ends up at the screen center. A null value is ignored. The
	 * immediate path maps the point to the screen and shifts offset by its distance from the
	 * center.
	 */
	public void adjustCenter(PointF newCenter, int duration)
	{
		if(newCenter != null)
		{
			if(duration<=0)
			{
				destinationCenter.x = 0;
				destinationCenter.y = 0;
				startCenter.x = 0;
				startCenter.y = 0;
				centerDestinationStart = 0;
				centerDestinationEnd = 0;
				float[] inputCoordinates = new float[2];
				//using post translate
				inputCoordinates[0] = newCenter.x;
				inputCoordinates[1] = newCenter.y;
				transform.mapPoints(inputCoordinates);
				offset.x += -inputCoordinates[0] + screenRect.centerX();
				offset.y += -inputCoordinates[1] + screenRect.centerY();
				updateMapToScreenMatrix();
			}
			else
			{
				// When animated, the start point is the image point now at the screen center. Each
				// frame eases between that point and the target in image coordinates.
				float[] currentOnMap = new float[]{
						screenRect.centerX(),
						screenRect.centerY()
				};
				getScreenToMapMatrix().mapPoints(currentOnMap);
				destinationCenter.x = newCenter.x;
				destinationCenter.y = newCenter.y;
				startCenter.x = currentOnMap[0];
				startCenter.y = currentOnMap[1];
				centerDestinationStart = System.currentTimeMillis();
				centerDestinationEnd = centerDestinationStart+duration;
			}
		}
	}
	public void adjustRotation(float radiansFromZero)
	{
		adjustRotation(radiansFromZero,true);
	}
	public void adjustRotation(float radiansFromZero, boolean animate)
	{
		adjustRotation(radiansFromZero,animate?options.zoomToDuration:0);
	}
	/**
	 * Both the current and the target angle are folded into [0, 2π) before they are compared. For
	 * example, -π/2 becomes 3π/2.
	 */
	public void adjustRotation(float newRotation, int duration)
	{
		//some how constrain roations between 0 and 2pi
		if(Math.abs(rotation)>Math.PI*2)
		{
			rotation = (float)(rotation%(Math.PI*2));
		}
		if(rotation<0)
		{
			rotation = (float)(rotation + (Math.PI*2));
		}

		if(Math.abs(newRotation)>Math.PI*2)
		{
			newRotation = (float)(newRotation%(Math.PI*2));
		}
		if(newRotation<0)
		{
			newRotation = (float)(newRotation + (Math.PI*2));
		}

		if(newRotation != rotation && newRotation != rotation)
		{
			if(duration<=0)
			{
				this.destinationRotation = 0;
				startRotation = 0;
				rotationDestinationStart = 0;
				rotationDestinationEnd = 0;
				this.rotation = newRotation;
				updateMapToScreenMatrix();
			}
			else
			{
				this.startRotation = this.rotation;
				// When the two angles are more than π apart, the animation starts from the target
				// itself. The eased angle then stays fixed, and the jump happens at the end of the
				// animation rather than as a long turn.
				if(Math.abs(rotation - newRotation)>Math.PI)
				{
					this.startRotation = newRotation;
				}
				destinationRotation = newRotation;
				rotationDestinationStart = System.currentTimeMillis();
				rotationDestinationEnd = rotationDestinationStart+duration;
			}
		}
	}
	/**
	 * Quadratic ease out. t is the elapsed time, b the start value, c the total change and d the
	 * duration. Example: at t = d/2 the result is b + 0.75c.
	 */
	private float easeOutInteroperate(long t,float b,float c,long d)
	{
		float td = (float)t/(float)d;	
		return -c*td*(td-2)+b;
	};
	private float easeInInteroperate(long t,float b,float c,long d)
	{
		float td = (float)t/(float)d;
		return c*td*td + b;
	};
	/**
	 * Quadratic ease in and out, split at the halfway point: at d/2 the result is b + c/2.
	 */
	private float easeInOutInteroperate(long t,float b,float c,long d)
	{
		float td = (float)t / (float)(d/2f);
		if(td<1)
		{
			return c/2f*td*td + b;
		}
		td--;
		return -c/2f*((td)*(td-2) - 1) + b;
	};

	/*****************************************************************************************
	 * This section contains code for anything related to touch events like event
	 * listeners filters, etc. but not any calculation helpers.
	 * *********************************************************************************************
	 */

	//process a touch event when the event comes in on the view.
	public boolean onTouchEvent(MotionEvent e, boolean allowAdjustment)
	{
		//get the index of the pointing event affected.
		int actionIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		switch(e.getAction() & MotionEvent.ACTION_MASK)
		{
		//user touched the screen. depending on how many pointers are in motionEvent
		//3 states can be expressed 
		//1. no fingers down prior
		//2. any fingers down prior
		//3. about to enter zoom/multi touch mode
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			switch(e.getPointerCount())
			{
			//process the amount ofmotion and start the drag/move velocity calculation and preprocess by getting calibration
			//points for the move calculation relative to the view offset.
			case 1: //determine if single finger scroll/move mode or zoom mode
				mode = TouchMode.ONE_FINGER;

				// A second down within doubleTapDelayMax of the last recognized tap marks the
				// pending tap as a double tap. The runnable posted at that tap's release reads
				// this flag.
				if(tappedAtTime > 0 && tappedAtTime > (e.getEventTime()-options.doubleTapDelayMax))
				{
					isDoubleTap = true;
				}
				else
				{
					isDoubleTap = false;
				}
				downPosition.set(e.getX(actionIndex),e.getY(actionIndex));
				float[] downPoint = new float[]
						{
						downPosition.x,downPosition.y
						};
				this.getScreenToMapMatrix().mapPoints(downPoint);
				fireOnDownAt(downPoint[0],downPoint[1]);
				// A new touch cancels pan momentum. When a second finger goes down, zoom and
				// rotation momentum are cancelled as well.
				dropMomentum(mode);
				buildTouchReferenceWithModeAndIds(mode,e,new int[]{e.getPointerId(actionIndex)});
				break;
			case 2:
				// Before switching modes, the one finger drag is applied up to this event, so no
				// movement is lost.
				if(allowAdjustment)
				{
					processTouchMove(e); 
				}
				mode = TouchMode.MULTI_FINGER;
				multiTouchdownPosition.set(e.getX(actionIndex),e.getY(actionIndex));
				dropMomentum(mode);
				// The first finger keeps its id, and the finger that just went down becomes
				// pointer two.
				buildTouchReferenceWithModeAndIds(mode,e,new int[]{pointerOneId,e.getPointerId(actionIndex)});
				break;
			// Third and later fingers only continue the current gesture; they never become tracked
			// pointers.
			default: 
				if(allowAdjustment)
				{
					processTouchMove(e); 
				}
				break;
			}
			break;
			//user lifted a finger, in single finger mode this is the end of the scroll/move
			//session, so the application will have to reset any scroll/move data preprocessing fields 
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			switch(mode)
			{
			case ONE_FINGER:
			{
				// A tap means a touch lasting between tapTimeMin and tapTimeMax, either with under
				// 10 px of movement, or released within tapTimeMax of a two finger phase that
				// moved under 20 px on average.
				long downTime = e.getEventTime() - e.getDownTime();
				float xPos = e.getX(e.findPointerIndex(pointerOneId));
				float yPos = e.getY(e.findPointerIndex(pointerOneId));
				double movement = Math.sqrt(Math.pow(xPos - downPosition.x,2)+Math.pow(yPos - downPosition.y,2));
				tappedAtTime = 0;
				//a tap is either a short touch with little movement, or the end of a short
				//two finger touch with little movement
				if(downTime>options.tapTimeMin && downTime < options.tapTimeMax
						&& (movement < 10 || (e.getEventTime()-multiTouchModeEnd < options.tapTimeMax && multiTouchDownTotalOffset < 20)))
				{
					tappedAtTime = e.getEventTime();
					if(e.getEventTime()-multiTouchModeEnd < options.tapTimeMax)
					{
						// After a two finger tap, the reported position is the last midpoint of
						// the two fingers rather than the remaining finger.
						upPosition.set(multiTouchCenter);
					}
					else
					{
						upPosition.set(xPos,yPos);
					}
					// Only one runnable is ever pending. When a double tap is detected, the
					// runnable posted by the first tap reports it.
					if(!waitingForTap)
					{
						waitingForTap = true;
						final long lastTime = e.getEventTime();
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								float[] position = new float[]{upPosition.x,upPosition.y};
								getScreenToMapMatrix().mapPoints(position);
								if(!isDoubleTap)
								{
									if(lastTime-multiTouchModeEnd<options.tapTimeMax)
									{
										fireTwoFingerSingleTapOnTiledImageAt(position[0],position[1]);
									}
									else
									{
										fireSingleTapOnTiledImageAt(position[0],position[1]);
									}
								}
								else
								{
									// A double tap is suppressed if the previous one was within
									// doubleTapRepeatDelay. lastDoubleTap is updated either way,
									// so a rapid series of taps fires only once.
									if(lastDoubleTap+options.doubleTapRepeatDelay<lastTime)
									{
										fireDoubleTapOnTiledImageAt(position[0],position[1]);
									}
									lastDoubleTap = lastTime;
								}
								tappedAtTime = 0;
								waitingForTap = false;
							}
						},options.doubleTapDelayMax);
					}

				}
				if(allowAdjustment)
				{
					// Passing true turns the recorded samples into momentum instead of moving the
					// view.
					processTouchMove(e,true);
				}
				mode = TouchMode.NONE;
				buildTouchReferenceWithModeAndIds(mode,e,null);
				break;
			}
			case MULTI_FINGER: 
				//two fingers up means one finger is now up, so if the finger up is the finger remaining
				//on the screen, then the finger that is up isn't what we should be reading, but those values
				//will be ignored. also if the finger remaining on the screen then the 2nd finger must have
				//already been lifted off the screen, so either ways we just want to use the index of the pointer
				//remaing on the screen.
				if(e.findPointerIndex(pointerOneId) == actionIndex || e.findPointerIndex(pointerTwoId) == actionIndex)
				{
					rotationModeActive = false;
					scaleModeActive = false;
					rotationDelayRotationTotal = 0;
					rotationDelayScaleTotal = 0;
					if(allowAdjustment)
					{
						processTouchMove(e,true);
					}
					multiTouchModeEnd = e.getEventTime();
					float xPos = e.getX(e.findPointerIndex(pointerOneId));
					float yPos = e.getY(e.findPointerIndex(pointerOneId));
					float xPos2 = e.getX(e.findPointerIndex(pointerTwoId));
					float yPos2 = e.getY(e.findPointerIndex(pointerTwoId));
					double pointerOneOffset = Math.sqrt(Math.pow(xPos - downPosition.x,2)+Math.pow(yPos - downPosition.y,2));
					double pointerTwoOffset = Math.sqrt(Math.pow(xPos2 - multiTouchdownPosition.x,2)+Math.pow(yPos2 - multiTouchdownPosition.y,2));
					multiTouchDownTotalOffset = (pointerOneOffset+pointerTwoOffset)/2.0;
					mode = TouchMode.ONE_FINGER;
					// The finger that stays down becomes the only tracked pointer.
					buildTouchReferenceWithModeAndIds(mode,e,new int[]{e.getPointerId(actionIndex)==pointerOneId?pointerTwoId:pointerOneId});
				}
				break;
			}
			break;
			//this is what gets evented when even 1 or all fingers are moved.
		case MotionEvent.ACTION_MOVE:
			//given the current mode process the movement to zoom, drag move etc.
			if(allowAdjustment)
			{
				processTouchMove(e); 
			}
			//reset the reference touch points for the next movement.
			buildTouchReferenceWithModeAndIds(mode,e,new int[]{pointerOneId,pointerTwoId});
			break;
			//event is cancelled, return to no-touch mode.
		case MotionEvent.ACTION_CANCEL:
			//given the current mode process the movement to zoom, drag move etc.
			if(allowAdjustment)
			{
				processTouchMove(e);
			}
			mode = TouchMode.NONE;
			buildTouchReferenceWithModeAndIds(mode,e,null);
			break;
		}
		return true;
	}
	//this method is used to reset/set the multi touch params.
	private void buildTouchReferenceWithModeAndIds(TouchMode touchMode, MotionEvent e, int[] ids)
	{
		switch(touchMode)
		{
		case NONE:
			break;
			//in single finger mode the 2nd id is cleared to -1
		case ONE_FINGER:
			int index = e.findPointerIndex(ids[0]);
			pointerOneId = ids[0];
			pointerCoordOne.set(e.getX(index),e.getY(index));
			touchCenter.set(pointerCoordOne);
			refTime = e.getEventTime();
			pointerTwoId = -1;
			break;
		case MULTI_FINGER:
			pointerOneId = ids[0];
			pointerTwoId = ids[1];
			int index1 = e.findPointerIndex(pointerOneId);
			int index2 = e.findPointerIndex(pointerTwoId);
			pointerCoordOne.set(e.getX(index1),e.getY(index1));
			pointerCoordTwo.set(e.getX(index2),e.getY(index2));
			//find the x and y coordinates of the center of the two points and set that as the
			//touchCenter.
			touchCenter.set((pointerCoordTwo.x + pointerCoordOne.x)/2f,(pointerCoordTwo.y + pointerCoordOne.y)/2f);
			multiTouchCenter.set(touchCenter);
			//find the distance between the two points using 2d coordinate geometry and set that as the touchdistance
			touchDistance = (float) Math.sqrt(Math.pow(pointerCoordTwo.x-pointerCoordOne.x, 2) + Math.pow(pointerCoordTwo.y-pointerCoordOne.y,  2));
			//get the relative angle of pointerCoordTwo to pointerCoordOne
			touchAngle = (float)Math.atan2(pointerCoordTwo.y-pointerCoordOne.y, pointerCoordTwo.x-pointerCoordOne.x);
			refTime = e.getEventTime();
			break;
		}
	}
	/**
	 * The fall through is intentional. NONE and MULTI_FINGER clear zoom and rotation velocity as
	 * well as pan velocity, while ONE_FINGER clears only pan velocity.
	 */
	private void dropMomentum(TouchMode mode)
	{
		switch(mode)
		{
		case NONE:			
		case MULTI_FINGER:
			dr = 0;
			dz = 0;
		case ONE_FINGER:
			dx = 0;
			dy = 0;
			break;
		}
	}
	private void processTouchMove(MotionEvent e)
	{
		processTouchMove(e, false);
	}
	private void processTouchMove(MotionEvent e, boolean asMomentum)
	{
		//here we process any preparations for future momentum movements or processing fields to get
		//information required for processing the currect movements
		float numSeconds = 0;
		// No sample is recorded without an earlier reference time, or when no time has passed.
		// This avoids dividing by zero.
		if(this.refTime>0)
		{
			numSeconds = (float)(e.getEventTime() - refTime)/1000f;
		}
		if(numSeconds > 0)
		{
			//this is the code where information that could be used for momentum is
			//gathered, we'll put that into a data structure and process later.
			int i1=e.findPointerIndex(pointerOneId);
			int i2=e.findPointerIndex(pointerTwoId);
			//if two fingers are down retreive both
			if(i1 != -1 && i2 != -1)
			{
				PointF p1 = new PointF(e.getX(i1),e.getY(i1));
				PointF p2 = new PointF(e.getX(i2),e.getY(i2));
				PointF c = new PointF((p2.x + p1.x)/2f,(p2.y + p1.y)/2f);
				// Velocity is the reference minus the current position, so it points opposite to
				// the finger movement. dampenAndApplyMotion subtracts it from offset, which keeps
				// the content moving the way the finger went.
				c.set((touchCenter.x - c.x)/numSeconds,(touchCenter.y - c.y)/numSeconds);
				float d = (float) Math.sqrt(Math.pow(p2.x-p1.x, 2) + Math.pow(p2.y-p1.y,  2));
				d = (d - touchDistance)/numSeconds;
				float a = (float)Math.atan2(p2.y-p1.y, p2.x-p1.x);
				a = (a - touchAngle)/numSeconds;
				momentumMemory.rememberEvent(new MomentumMemory.TouchMomentum(c,d,a,mode,e.getEventTime()));
			}
			//if one finger down retrieve that one
			else if(i1 != -1)
			{
				PointF c = new PointF(e.getX(i1),e.getY(i1));
				c.set((touchCenter.x - c.x)/numSeconds,(touchCenter.y - c.y)/numSeconds);
				momentumMemory.rememberEvent(new MomentumMemory.TouchMomentum(c,0,0,mode,e.getEventTime()));
			}
		}
		//here we apply the data processing for zoom, offset, rotation etc with the new information provided.
		//after we have the new processing value of these fields, applying them to the matrices.
		int i;
		switch(mode)
		{
		case MULTI_FINGER:
			i = e.findPointerIndex(pointerOneId);
			int i2 = e.findPointerIndex(pointerTwoId);
			// The pointer indices are -1 when an id is missing from this event, and getX then
			// throws. The event is skipped instead of breaking the gesture.
			try
			{
				//catches out of range pointer indices
				pointerCoordOne.set(e.getX(i),e.getY(i));
				pointerCoordTwo.set(e.getX(i2),e.getY(i2));
			}
			catch(Exception ecxk)
			{
				ecxk.printStackTrace();
				return;
			}
			//if we are applying the final calculated velocity set the sub-mode fields velocity to that
			if(asMomentum)
			{
				PointF dc = this.momentumMemory.getTouchVelocity();
				if(dc!=null)
				{
					this.dx += dc.x;
					this.dy += dc.y;
				}
				this.dz += this.momentumMemory.getScaleVelocity();
				this.dr += this.momentumMemory.getAngleVelocity();
				this.momentumMemory.forgetEvents();
			}
			else
			{
				dx=0;
				dy=0;
				dr=0;
				dz=0;
				float ncx = (pointerCoordTwo.x + pointerCoordOne.x)/2f;
				float ncy = (pointerCoordTwo.y + pointerCoordOne.y)/2f;
				float xdif = ncx-touchCenter.x;
				float ydif = ncy-touchCenter.y;
				float nd = (float) Math.sqrt(Math.pow(pointerCoordTwo.x-pointerCoordOne.x, 2) + Math.pow(pointerCoordTwo.y-pointerCoordOne.y,  2));
				float zoomDiff = (nd/touchDistance);
				//if rotation delay enabled and rotation delay not already triggered.
				if(options.useRotationDelay && !rotationModeActive)
				{
					//normalize differences to scale 
					rotationDelayScaleTotal += zoomDiff<1?-((1/zoomDiff)-1):(zoomDiff-1);
					if(Math.abs(rotationDelayScaleTotal)>options.rotationDelayScaleLimit)
					{
						scaleModeActive = true;
					}
				}
				//rotation needs to be caught up:
				float rotDiff = (float)Math.atan2(pointerCoordTwo.y-pointerCoordOne.y, pointerCoordTwo.x-pointerCoordOne.x);
				rotDiff = rotDiff - touchAngle;
				//if rotation delay enabled and scale delay has not already been triggered
				if(options.useRotationDelay && !scaleModeActive)
				{
					rotationDelayRotationTotal += rotDiff;
					if(Math.abs(rotationDelayRotationTotal)>this.options.rotationDelayAngleLimit)
					{
						rotationModeActive = true;
					}
				}
				//don't allow rotation prior to the rotation delay if it is enabled
				Matrix m = new Matrix();
				//constrain zoom within the limits here
				if(options.limitZoom)
				{
					// The per event factor is clamped, so the pivot stays correct at the limit.
					// Example: at scale 1.8 with a maximum of 2, a factor of 1.25 becomes 2/1.8 ≈
					// 1.11.
					float result = zoomDiff * zoomScale;
					if(result > options.maxScale)
					{
						zoomDiff = options.maxScale/zoomScale;
					}
					else if(result < options.minScale)
					{
						zoomDiff = options.minScale/zoomScale;
					}
				}
				m.setScale(zoomDiff,zoomDiff,ncx,ncy);
				if(!options.useRotationDelay || (options.useRotationDelay && rotationModeActive))
				{
					m.postRotate((float) (rotDiff * 180f / Math.PI),ncx,ncy);
				}
				m.postTranslate(xdif, ydif);
				float[] dif = new float[2];
				dif[0]=offset.x;
				dif[1]=offset.y;
				// Passing offset through the pinch matrix moves the translation as well. The image
				// point under the pinch center stays under the fingers while scaling and rotating.
				m.mapPoints(dif);
				zoomScale *= zoomDiff;
				//constrain by rotation here
				if(!options.useRotationDelay || (options.useRotationDelay && rotationModeActive))
				{
					this.rotation += rotDiff;
				}
				offset.x=dif[0];
				offset.y=dif[1];
			}
			break;
		case ONE_FINGER:
			i = e.findPointerIndex(pointerOneId);
			pointerCoordOne.set(e.getX(i),e.getY(i));
			//if we are applying the final calculated velocity set the sub-mode fields velocity to that
			if(asMomentum)
			{
				PointF dc = this.momentumMemory.getTouchVelocity();
				if(dc!=null)
				{
					dx += dc.x;
					dy += dc.y;
				}
				this.momentumMemory.forgetEvents();
			}
			else
			{
				dx = 0;
				dy = 0;
				offset.x += pointerCoordOne.x - touchCenter.x;
				offset.y += pointerCoordOne.y - touchCenter.y;
			}
			break;
		case NONE:
			break;
		}
		//update the matrices to apply to things draw on the canvas.
		this.updateMapToScreenMatrix();
	}
	/**
	 * Call once per frame. The elapsed time is taken from the previous call, or from the last
	 * touch reference on the first call after a reset.
	 */
	public void dampenAndApplyMotion()
	{
		//sync with refference time for compat
		if(this.lastDampeningMotion == 0)
		{
			this.lastDampeningMotion = this.refTime > 0 ? this.refTime : SystemClock.uptimeMillis();
		}
		//time elapsed since the last step.
		float seconds = (float)((SystemClock.uptimeMillis()-lastDampeningMotion))/1000f;
		float[] a = new float[2];
		Matrix m = new Matrix();
		//used to modify deltas
		float zoomDiff = 1;
		float rotationDiff = 0;
		// The fall through is intentional. NONE applies bounce and pan momentum, then zoom and
		// rotation momentum, then animations. ONE_FINGER skips only the pan part. MULTI_FINGER
		// sits after default, so during a pinch it only resets timing, and momentum and animations
		// wait.
		switch(mode)
		{
		case NONE: //code that deals with edge bounce has to go here as a function that will force an offset position
			//determine if offset has exceeded bounds, if it has record the 
			//delta from the current position and compute the amount of velocity needed
			//to offset the motion while accounting for the residual
			float v = (float) Math.sqrt((dx*dx)+(dy*dy));
			if(options.bounceEdges && !this.freezeBounce)
			{
				//verify the motion is synced to the current offset, (for instance user released as the image hit the edge
				//so we need to verify it goes in the right direction.
				m.set(transform);
				RectF mapOnScreen = new RectF(viewRect);
				m.mapRect(mapOnScreen);
				float cv = (float) Math.sqrt((cx*cx)+(cy*cy));
				RectF compRect = new RectF(screenRect);
				// Insetting by 40% on each side leaves the middle 20% of the screen. The content
				// counts as in bounds while it covers that area.
				compRect.inset(compRect.width()*0.4f,compRect.height()*0.4f);
				if(mapOnScreen.contains(compRect))
				{
					// Inside the bounds, a bounce slower than 4 × minVelocity is passed to normal
					// momentum, which then comes to rest. A faster bounce is slowed down first.
					if(cv<options.minVelocity*4)
					{
						dx += cx;
						dy += cy;
						cx = 0;
						cy = 0;
					}
					else
					{
						double ncv = cv - Math.min(options.maxVelocity*0.8f*seconds, cv);
						cx *= ncv/cv;
						cy *= ncv/cv;
					}
				}
				else
				{
					// The unit vector from the screen center to the content center. Subtracting it
					// from offset pulls the content back toward the center. It is NaN when the two
					// centers coincide, which is handled below.
					a[0] = mapOnScreen.centerX()-screenRect.centerX();
					a[1] = mapOnScreen.centerY()-screenRect.centerY();
					float a1M = (float)Math.sqrt((a[0]*a[0])+(a[1]*a[1]));
					a[0] /= a1M;
					a[1] /= a1M;
					boolean reset = false;
					if(cx != 0 || cy != 0)
					{
						// The cardinal directions are 0 up, 1 right, 2 down, 3 left. If the pull
						// direction has changed since the bounce started, the bounce freezes until
						// the next touch.
						int newCardinalDirection, oldCardinalDirection;
						if(Math.abs(a[0])>Math.abs(a[1]))
						{
							newCardinalDirection = a[0]>0?1:3;
						}
						else
						{
							newCardinalDirection = a[1]>0?2:0;
						}
						if(Math.abs(cx)>Math.abs(cy))
						{
							oldCardinalDirection = cx>0?1:3;
						}
						else
						{
							oldCardinalDirection = cy>0?2:0;
						}
						if(newCardinalDirection != oldCardinalDirection)
						{
							reset = true;
						}
					}
					if(reset)
					{
						this.freezeBounce = true;
						cx = 0;
						cy = 0;
						//don't do anything, we need to wait for it to hit center 
						//or an abort state before we continue.
					}
					else
					{
						if(Float.isNaN(a[0]))
						{
							a[0] = 0;
							a[1] = 0;
						}
						// The bounce keeps the fling speed but is capped at maxVelocity/4. With no
						// fling, it uses the cap.
						if(v>0 && v < options.maxVelocity/4f)
						{
							cx = a[0]*v;
							cy = a[1]*v;
						}
						else
						{
							cx = a[0]*options.maxVelocity/4f;
							cy = a[1]*options.maxVelocity/4f;
						}
					}
					//here we handle the residual velocity
					dx = 0;
					dy = 0;
				}
			}
			//normal non-bounce velocity(linear)
			if(dx!=0 || dy!=0)
			{
				v = (float)Math.sqrt(dx*dx+dy*dy);
				if(v>options.maxVelocity)
				{
					dx = dx*options.maxVelocity/v;
					dy = dy*options.maxVelocity/v;
					v = options.maxVelocity;
				}
				else if(v<options.minVelocity)
				{
					dx=0;
					dy=0;
					v=0;
				}
				if(v>0)
				{
					//decay linearly by 80% of the maximum velocity per second
					double nv = v - Math.min(options.maxVelocity*0.8f*seconds, v);
					dx *= nv/v;
					dy *= nv/v;
				}
			}

			//here we actually apply the changes to the offset
			offset.x -= (dx*seconds)+(cx*seconds);
			offset.y -= (dy*seconds)+(cy*seconds);
		case ONE_FINGER:
			// Zoom and rotation momentum pivot about the last touch center.
			float ncx = this.touchCenter.x;
			float ncy = this.touchCenter.y;
			rotationDiff = 0;
			zoomDiff = 1;
			if(mode == TouchMode.ONE_FINGER)
			{
				this.freezeBounce = false;
			}
			//unlike offset, this is an exceptable way to get smooth
			//incremental steps for animation.
			if(options.allowZoomMomentum)
			{
				if(dz!=0)
				{
					float max = options.maxScaleVelocity/2f;
					float min = options.minScaleVelocity/2f;
					if(Math.abs(dz)>max)
					{
						dz = dz>0?max:-max;
					}
					else if(Math.abs(dz)<min)
					{
						dz = 0;
					}
					if(Math.abs(dz)>0)
					{
						//decay linearly by 80% of the maximum velocity per second
						float vz = Math.abs(dz);
						dz *= (vz - Math.min(max*0.8f*seconds, vz))/vz;
					}
					// Turns the zoom velocity into a per frame factor. Example: dz 100 over 0.016
					// s gives (1.6 + 200)/200 = 1.008.
					zoomDiff = Math.abs((dz*seconds + 200)/200);
				}
				//bounce zoom pushes the zoom back towards the allowed range
				//when it is outside the limits
				if(options.bounceZoom)
				{
					if(zoomScale < options.minScale || zoomScale > options.maxScale)
					{
						if(Math.abs(dz)>0)
						{
							// Outside the zoom limits, velocity is forced to ±600 toward the
							// range. At 0.016 s per frame that is a factor of about 1.048 or
							// 0.952.
							dz = (zoomScale < options.minScale? 300 : -300)*200/100;
						}
						else
						{
							dz = (zoomScale < options.minScale? 300 : -300)*200/100;
						}
						zoomDiff = Math.abs((dz*seconds + 200)/(200));
					}
				}
			}
			if(options.allowRotationMomentum)
			{
				if(dr!=0)
				{
					float max = options.maxRotationVelocity;
					float min = options.minRotationVelocity;
					if(Math.abs(dr)>max)
					{
						dr = dr>0?max:-max;
					}
					else if(Math.abs(dr)<min)
					{
						dr = 0;
					}
					if(Math.abs(dr)>0)
					{
						//decay linearly by 80% of the maximum velocity per second
						float vr = Math.abs(dr);
						dr *= (vr - Math.min(max*0.8f*seconds, vr))/vr;
					}
					rotationDiff = dr*seconds;
				}
			}
			if(options.limitZoom)
			{
				float result = zoomDiff * zoomScale;
				if(result > options.maxScale)
				{
					zoomDiff = options.maxScale/zoomScale;
				}
				else if(result < options.minScale)
				{
					zoomDiff = options.minScale/zoomScale;
				}
			}
			m.setScale(zoomDiff,zoomDiff,ncx,ncy);
			m.postRotate((float) (rotationDiff * 180f / Math.PI),ncx,ncy);
			a[0]=offset.x;
			a[1]=offset.y;
			m.mapPoints(a);
			zoomScale *= zoomDiff;
			rotation += rotationDiff;
			offset.x=a[0];
			offset.y=a[1];
		default: //process the zoom, rotation and center animations
			this.lastDampeningMotion = SystemClock.uptimeMillis();
			//update buffer matrix for zoom center
			this.updateMapToScreenMatrix();
			//compute thes scale changes for this step in the animation
			long currentTime = System.currentTimeMillis();
			zoomDiff = 1;
			// A start time of 0 means no scale animation is running. Past the end, the exact
			// factor to reach the target is applied once, and the animation stops.
			if(this.scaleDestinationStart!=0 && currentTime>this.scaleDestinationEnd)
			{
				zoomDiff = this.destinationScale/this.zoomScale;
				this.scaleDestinationStart = 0;
			}
			else if(this.scaleDestinationStart!=0 && currentTime<this.scaleDestinationEnd)
			{
				//interpolate a new scale destination.
				zoomDiff = this.easeOutInteroperate(currentTime-this.scaleDestinationStart,
						this.startScale,this.destinationScale-this.startScale,this.scaleDestinationEnd-this.scaleDestinationStart);
				// The eased value is an absolute scale, so it is divided by the current scale to
				// get this frame's factor.
				zoomDiff = zoomDiff/this.zoomScale;
				//update the scale diff value to use to transform the matrix.
			}
			rotationDiff = 0;
			if(this.rotationDestinationStart!=0 && currentTime>this.rotationDestinationEnd)
			{
				//relative roatation
				rotationDiff = this.destinationRotation - rotation;
				this.rotationDestinationStart = 0;
			}
			else if(this.rotationDestinationStart!=0 && currentTime<this.rotationDestinationEnd)
			{
				//interpolate, convert to relative
				rotationDiff = this.easeOutInteroperate(currentTime-this.rotationDestinationStart,
						this.startRotation,this.destinationRotation-this.startRotation,this.rotationDestinationEnd-this.rotationDestinationStart);
				rotationDiff = rotationDiff - this.rotation;
			}
			//compute the new offsets
			if(this.centerDestinationStart!=0 && currentTime>this.centerDestinationEnd)
			{
				//the animation is over, move the destination center to the screen center
				//and reset the centerDestination start for the next animation.
				float[] inputCoordinates0 = new float[2];
				inputCoordinates0[0] = this.destinationCenter.x;
				inputCoordinates0[1] = this.destinationCenter.y;
				// Center steps use the transform from updateMapToScreenMatrix above. The scale and
				// rotation steps for this frame are applied after them, about the screen center.
				this.transform.mapPoints(inputCoordinates0);

				offset.x += -inputCoordinates0[0]+screenRect.centerX();
				offset.y += -inputCoordinates0[1]+screenRect.centerY();
				this.centerDestinationStart = 0;
			}
			else if(this.centerDestinationStart!=0 && currentTime<this.centerDestinationEnd)
			{
				//not done but we'll interpolate.
				float newXOffset = this.easeOutInteroperate(currentTime-this.centerDestinationStart,
						startCenter.x,this.destinationCenter.x-this.startCenter.x,this.centerDestinationEnd-this.centerDestinationStart);
				float newYOffset = this.easeOutInteroperate(currentTime-this.centerDestinationStart,
						startCenter.y,this.destinationCenter.y-this.startCenter.y,this.centerDestinationEnd-this.centerDestinationStart);
				float[] inputCoordinates = new float[2];
				inputCoordinates[0] = newXOffset;
				inputCoordinates[1] = newYOffset;
				this.transform.mapPoints(inputCoordinates);
				offset.x += -inputCoordinates[0]+screenRect.centerX();
				offset.y += -inputCoordinates[1]+screenRect.centerY();
			}
			//rotations rotate around the middle of the screen, but center/pan destinations use
			//the current transformation matrix and the screen center, wherever the transformed screen center
			//is.
			m.setScale(zoomDiff,zoomDiff,screenRect.centerX(),screenRect.centerY());
			m.postRotate((float) (rotationDiff * 180f / Math.PI),screenRect.centerX(),screenRect.centerY());
			a[0]=offset.x;
			a[1]=offset.y;
			m.mapPoints(a);
			zoomScale *= zoomDiff;
			rotation += rotationDiff;
			offset.x=a[0];
			offset.y=a[1];
			this.updateMapToScreenMatrix();
			break;
		case MULTI_FINGER:
			// Clearing the timestamp makes the next call after the pinch resync to refTime, so the
			// time spent pinching is not counted as one huge frame.
			this.lastDampeningMotion = 0;
			this.freezeBounce = false;
			break;
		}
	}
	protected final void fireDoubleTapOnTiledImageAt(float x, float y)
	{
		if(listener!=null)
		{
			listener.onDoubleTap(x,y);
		}
	}
	protected final void fireSingleTapOnTiledImageAt(float x, float y)
	{
		if(listener!=null)
		{
			listener.onTap(x,y);
		}
	}
	protected final void fireTwoFingerSingleTapOnTiledImageAt(float x,float y)
	{
		if(listener!=null)
		{
			listener.onTwoFingerTap(x, y);
		}
	}
	protected final void fireOnDownAt(float x, float y)
	{
		if(listener!=null)
		{
			listener.onDown(x, y);
		}
	}
	/**
	 * Only changes are reported. The matrix passed to the listener is the live transform, not a
	 * copy.
	 */
	protected final void fireMatrixChanged(Matrix m)
	{
		if(!_lastTransform.equals(m))
		{
			_lastTransform.set(m);
			if(listener!=null)
			{
				listener.onTransformChange(m);
			}
		}
	}
	private enum TouchMode 
	{
		NONE,MULTI_FINGER,ONE_FINGER
	}
}
