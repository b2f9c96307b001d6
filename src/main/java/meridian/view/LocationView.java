/*
 * Draws a circle across the view's width, outlined and then filled with paints shared by all
 * instances and built on the first draw; the outline width is 2 divided by scale, so a scaled view
 * keeps a steady stroke.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class LocationView extends View {
    static Paint strokePaint;
    static Paint fillPaint;
    static int STROKE_COLOR;
    static int FILL_COLOR;
    
    public float scale = 1.0f;
    
    static {
        STROKE_COLOR = Color.parseColor("#9900AAFF");
        FILL_COLOR = Color.parseColor("#3300AAFF");
    }
    
    public LocationView(Context context) {
        super(context);
    }
    
    public void setScale(float scale) {
        this.scale = scale;
        // Zero becomes 1 because onDraw divides by scale.
        if (this.scale == 0) this.scale = 1;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(STROKE_COLOR);
            strokePaint.setStyle(Paint.Style.STROKE);
            
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(FILL_COLOR);
            fillPaint.setStyle(Paint.Style.FILL);
        }
        
        // For example, scale 4 gives a 0.5 px stroke.
        strokePaint.setStrokeWidth(2 * (1 / scale));
        
        // Integer division: a 25 px wide view gets radius 12.
        float r = getWidth() / 2;
        canvas.drawCircle(r, r, r, strokePaint);
        canvas.drawCircle(r, r, r, fillPaint);
    }
}
