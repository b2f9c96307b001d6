package meridian;

import android.view.ViewGroup;

/**
 * Positions an overlay view at map point x,y; the width and height go to ViewGroup.LayoutParams.
 */
public class MeridianSDKOverlayLayoutParams extends ViewGroup.LayoutParams {
    
    public enum CenterMode {
        NONE,
        CENTER,
        CENTER_TOP,
        CENTER_BOTTOM,
        /**
         * CENTER_POINT centers the view on the point; the other modes are only named here.
         */
        CENTER_POINT, // center the view on the point.
    }
    
    public enum ScaleMode {
        /**
         * Picks the zoom scale that overlay scaling starts from; only meaningful when scale is
         * true.
         */
        FROM_NATURAL,
        FROM_MIN,
        FROM_MAX,
    }
    
	public float x = 0.f, y = 0.f;
	/**
	 * Zoom-scale limits for showing the view; the default 0 is what every short constructor
	 * passes.
	 */
	public float hideBelow = 0.f;
	public float hideAbove = 0.f;
    public CenterMode cmode;
    public boolean scale = true; // Whether to scale the view with the zoom level
    public boolean rotate = true;
    public ScaleMode smode = ScaleMode.FROM_NATURAL; // Starting at which scale to base the scaling

    // How to center the views around the point
    public float centerX=0.f,centerY = 0.f;
	
	/**
	 * Links the overlay back to its placemark so tap handling can find it; null when unset.
	 */
	public MeridianSDKPlacemark associatedPlacemark = null;
    
    /**
     * Passes 0 for both hide limits, the same as the field defaults.
     */
    public MeridianSDKOverlayLayoutParams(int x, int y, int width, int height,
                                          CenterMode centerMode, boolean doScale, boolean doRotate, ScaleMode scaleMode) {
        this(x, y, width, height, centerMode, doScale, doRotate, scaleMode,0.f,0.f);
    }

    public MeridianSDKOverlayLayoutParams(int x, int y, int width, int height,
                                          CenterMode centerMode, boolean doScale, boolean doRotate) {
        this(x, y, width, height, centerMode, doScale, doRotate, ScaleMode.FROM_NATURAL,0.f,0.f);
    }

	/**
	 * Argument order is hideAbove then hideBelow, the reverse of the field declarations; swapping
	 * them when calling mixes up the limits.
	 */
	public MeridianSDKOverlayLayoutParams(int x, int y, int width, int height,
			CenterMode centerMode, boolean doScale, boolean doRotate, ScaleMode scaleMode,
			float hideAboveZoomScale, float hideBelowZoomScale) {
		super(width, height);
		// The int x,y become float fields, so sub-unit positions must be set on the fields
		// directly.
		this.x = x;
		this.y = y;
		this.cmode = centerMode;
		this.scale = doScale;
		this.rotate = doRotate;
		this.smode = scaleMode;
        this.hideBelow = hideBelowZoomScale;
		this.hideAbove = hideAboveZoomScale;
	}

	/** Resets how the view will be centered around the converted x,y point.  Values are from 0.0 - 1.0, 0.0 being
     *  left (top) and 1.0 being right (bottom).
     *  <p>Example:  setCenter(0.5f, 0.5f) will center the view both horizontally and vertically around
     *  the target point, while setCenter(0.0f, 0.0f) will have the view's top-left corner around this target
     *  point.
     */
	public void setCenter(float newCenterX, float newCenterY) {
		centerX = newCenterX;
		centerY = newCenterY;
	}

	public void setPlacemark(MeridianSDKPlacemark m) {
		associatedPlacemark = m;
	}
	
	public MeridianSDKPlacemark getPlacemark() {
		return associatedPlacemark;
	}
	
	
}
