package meridian.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import meridian.lib.R;
import meridian.model.AnnotationView;

/**
 * An image view showing a location dot, sized to its drawable's intrinsic size, that keeps a
 * location in its own fields.
 */
public class TrackingDot extends ImageView implements AnnotationView {

	/**
	 * Half the layout width, divided as integers before widening, so a 25-pixel width gives 12.
	 */
	public float getCenterX() {
		return this.getLayoutParams().width / 2;
	}

	public float getCenterY() {
		return this.getLayoutParams().height / 2;
	}

	public float locationY;
	public float locationX;

	/**
	 * Returns the stored locationX rather than the on-screen position View.getX normally reports.
	 */
	public float getX() {
		return this.locationX;
	}

	public float getY() {
		return this.locationY;
	}

	public TrackingDot(Context context) {
		super(context);

		Drawable dotDrawable = this.getResources().getDrawable(R.drawable.mr_location_off);
		this.setLayoutParams(new ViewGroup.LayoutParams(dotDrawable.getIntrinsicWidth(), dotDrawable.getIntrinsicHeight()));
		this.setImageDrawable(dotDrawable);

		this.locationY = 0;
		this.locationX = 0;
	}
}
