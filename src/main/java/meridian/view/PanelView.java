/*
 * Draws a vertical LinearLayout as a themed rounded panel behind its children, plus a second copy
 * of the same panel tilted two degrees so the two look like stacked sheets. The constructor builds
 * every paint once from the current theme's colors and style. onDraw then has drawPanel paint the
 * straight panel and the rotated one. The canvas is saved and restored around the rotation so it
 * does not carry over into child drawing.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.LinearLayout;

import meridian.model.App;
import meridian.model.Theme;

public class PanelView extends LinearLayout {

	private Paint fillPaint, whiteFillPaint, strokePaint, innerStrokePaint;

	public PanelView(Context context) {
		super(context);

		// ViewGroups skip onDraw by default; without this call the panel would never be painted.
		this.setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL); 
		
		setPadding(30, 40, 30, 40);
        // Lets children draw into the padding area instead of being clipped at it.
        setClipToPadding(false);
	
        Theme theme = App.getCurrent().theme;

        boolean dark = theme.innerStyle == Theme.Style.DARK;
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		if (dark) {
			fillPaint.setColor(0xff000000);
			// setColor also sets alpha, so the alpha override has to come after it.
			fillPaint.setAlpha(0x66);
		} else {
			fillPaint.setColor(theme.secondaryColor);
			fillPaint.setAlpha(0x0d);
		}

		
		whiteFillPaint = new Paint();
		whiteFillPaint.setAntiAlias(true);
		whiteFillPaint.setStyle(Paint.Style.FILL);
		whiteFillPaint.setColor(0xffffffff);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		if (dark) {
			strokePaint.setColor(0xff000000);
		} else {
			strokePaint.setColor(Color.argb(51, 0, 0, 0));
		}
		
		innerStrokePaint = new Paint();
		innerStrokePaint.setStyle(Paint.Style.STROKE);
		innerStrokePaint.setAntiAlias(true);
		innerStrokePaint.setColor(Color.parseColor("#61ffffff"));
		
	}
	

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Theme theme = App.getCurrent().theme;
        boolean dark = theme.innerStyle == Theme.Style.DARK;

        drawPanel(canvas, dark);
        canvas.save();
        // Rotates about the view's center; for a 200x100 view that is (100, 50).
        canvas.rotate(2f, getWidth()/2, getHeight()/2);
        drawPanel(canvas, dark);
        canvas.restore();
    }

	private void drawPanel(Canvas canvas, boolean dark) {
		RectF rect = new RectF(0, 0, getWidth(), getHeight());

        // For a 200x100 view the panel spans 15,15 to 185,85.
        rect.inset(15,15);
        
		if (!dark) {
			// In light style an opaque white base goes under the translucent fill, inset half a
			// pixel so it stays inside the stroke.
			RectF r2 = new RectF(rect);
			r2.inset(.5f,.5f);
			canvas.drawRoundRect(r2, 15, 15, whiteFillPaint);
		}

		canvas.drawRoundRect(rect, 15, 15, strokePaint);
		canvas.drawRoundRect(rect, 15, 15, fillPaint);

		if (dark) {
			// Dark style adds a faint white highlight 1.5 pixels inside the border, with the
			// corner radius reduced by one to follow the inset.
			rect.inset(1.5f,1.5f);
			canvas.drawRoundRect(rect, 14, 14, innerStrokePaint);
		}

	}

}
