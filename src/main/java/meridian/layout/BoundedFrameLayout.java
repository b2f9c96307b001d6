/*
 * A frame layout that caps its measured width and height at optional maximums; the setters store
 * the caps and onMeasure applies them before normal frame measurement.
 */
package meridian.layout;

import android.content.Context;
import android.widget.FrameLayout;

public class BoundedFrameLayout extends FrameLayout
{
	private int mWidthBound = -1;
	private int mHeightBound = -1;

	public BoundedFrameLayout(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		//respect width bounds
		int size = MeasureSpec.getSize(widthMeasureSpec);
		// Only a positive bound smaller than the offered size shrinks the spec, and the mode is
		// kept, e.g. bound 300 with AT_MOST 500 becomes AT_MOST 300, while UNSPECIFIED with size 0
		// is left untouched.
		if (mWidthBound > 0 && mWidthBound < size) {
			int mode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidthBound, mode);
		}

		//respect height bounds
		size = MeasureSpec.getSize(heightMeasureSpec);
		if(mHeightBound > 0 && mHeightBound < size) {
			int mode = MeasureSpec.getMode(heightMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeightBound, mode);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setMaxWidth(int maxWidth)
	{
		this.mWidthBound = (maxWidth <= 0) ? -1 : maxWidth;
	}

	public void setMaxHeight(int maxHeight)
	{
		this.mHeightBound = (maxHeight <= 0) ? -1 : maxHeight;

	}

}
