package meridian.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import meridian.util.ColorTools;
import meridian.util.Dev;

/**
 * Draws a placemark as a gradient-filled rounded bubble holding an icon, a title, or both. The
 * layout rects are only set in onMeasure, so nothing useful is drawn before the first measure
 * pass.
 */
public class BubblePlacemarkView extends View  {
    //Type for the way this view is displayed.
    public enum PlacemarkBubbleType {
        ICON_NO_TEXT,
        ICON_AND_TEXT,
        TEXT_NO_ICON,
        NONE
    }

    //Box color constants
    private static final int DARK_OVERLAY = 0xff707070;
    private static final int LIGHT_OVERLAY = 0xff949494;
    private static final int BORDER_OVERLAY = 0xff3d3d3d;
    private static final float WRAP_MAX = 30;
    private static final int TEXT_WIDTH_BUFFER = 12;
    private static final int TEXT_HEIGHT_BUFFER = 10;
    private static final int ICON_BUFFER = 4;
    private static final int FONT_SIZE = 9;
    private static final int BORDER_WIDTH = 1;
    private static final float BUFFER_FACTOR = 0.3f;

    //Working variables
    private String title = null;
    private Drawable icon = null;
    private int tint = 0x000000; //Defaults to black
    private int maxWidth = 0;
    private int maxHeight = 0;
    private RectF iconRect = new RectF();  //A rect that shows only the icon
    private RectF textRect = new RectF(); //A rect that shows only the text
    private TextPaint textPaint = new TextPaint(); //The Paint for the text
    private Paint borderPaint = new Paint(); //Paint for the border
    private Paint gradiantPaint = new Paint(); //For the gradiant

    //Reused variables to avoid unnecessary overhead
    Rect roundRect = new Rect();
    RectF floatRect = new RectF();

    //Public properties
    /**
     * Create a new BubblePlacemarkView with no title nor icon.
     * @param ctx A Context object to use when creating the View.
     */
    public BubblePlacemarkView(Context ctx){
        this(ctx, null);   
    }

    /**
     * Create a new BubblePlacemarkView with no icon and the default tint of black
     * @param ctx A Context object to use when creating the View.
     * @param title The title of the Bubble
     */
    public BubblePlacemarkView(Context ctx, String title) {
        this(ctx, title, null, 0x000000);
    }

    /**
     * Create a new BubblePlacemarkView with no icon with a custom tint.
     * @param ctx A Context object to use when creating the View.
     * @param title The title of the Bubble
     * @param tint The color to use for the bubble, this tint is blended with the default bubble colors.
     */
    public BubblePlacemarkView(Context ctx, String title, int tint) {
        this(ctx, title, null, tint);
    }

    /**
     * Creates a new BubblePlaceMarkView from the Title and Icon.
     * @param ctx A Context object to use when creating the View.
     * @param title The title of the placemark.
     * @param icon The icon of the placemark.
     */
    public BubblePlacemarkView(Context ctx, String title, Drawable icon, int tint){
        super(ctx);
        // An empty title is stored as null so that getMode treats it the same as no title.
        this.title = (title == null || title.length() <= 0) ? null : title;
        setFontSize(Dev.sp(FONT_SIZE));
        setFontColor(0xffffffff);
        this.icon = icon;
        // setTint runs after the icon is assigned, and it also sets the bold typeface, so every
        // constructor path gets the bold font.
        setTint(tint);
        rebuild();
    }

    /**
     * Sets the size of the font.
     * @param size The new size for the font.
     */
    public void setFontSize(float size){
        textPaint.setTextSize(size);
        rebuild();
    }

    /**
     * Sets the new font color.
     * @param color The new Color for the text.
     */
    public void setFontColor(int color){
        textPaint.setColor(color);
    }

    /**
     * Sets a new title for the bubble drawable
     * @param title A string to use for the new title.
     */
    public void setTitle(String title){
        // Unlike the constructor, this keeps an empty string as a title, so getMode reports text
        // and onMeasure measures a zero-width string. A null title switches the bubble to
        // icon-only or NONE.
        this.title = title;
        rebuild();
    }

    public void setIcon(Drawable icon){
        this.icon = icon;
        rebuild();
    }

    /**
     * Sets a colorize tint for the image
     * @param tint the color to be applied. 0x00 color means that black will be applied.
     */
    public void setTint(int tint){
        // A tint of 0 (fully transparent black) is replaced with opaque Color.BLACK, so the
        // overlay math always blends against an opaque color.
        this.tint = (tint == 0x00) ? Color.BLACK : tint;
        borderPaint.setColor(ColorTools.overlayColorwithColor(BORDER_OVERLAY, this.tint));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(BORDER_WIDTH);
        // The shadow uses the same blended color as the stroke, offset one pixel down.
        borderPaint.setShadowLayer(BORDER_WIDTH, 0, 1, ColorTools.overlayColorwithColor(BORDER_OVERLAY, this.tint));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    //Implementation

    private void rebuild(){
        // maxWidth and maxHeight start at 0, so this call does nothing to the rects until a
        // non-zero size has been stored; the view is measured and drawn again for the new content.
        rebuild(maxWidth, maxHeight);
        requestLayout();
        invalidate();
    }

    /**
     * Rebuilds the view using the new dimensions
     * @param width The new Width
     * @param height The new Height
     */
    private void rebuild(int width, int height) {
        // A zero width or height leaves the stored size and the rects unchanged.
        if (width != 0 && height != 0) {
            maxWidth = width;
            maxHeight = height;
            switch (getMode()) {
                case ICON_AND_TEXT:
                    break;
                //Else just fall out and the rects will be left untouched.
            }
        }
    }

    /**
     * Gets the current mode of the Placemark Drawable
     * @return PlacemarkBubbleType representing the mode.
     */
    private PlacemarkBubbleType getMode(){
        // The icon and title null checks decide which rects onMeasure fills and which parts onDraw
        // paints.
        if (icon == null && title == null)
            return PlacemarkBubbleType.NONE;
        else if (icon != null && title != null)
            return PlacemarkBubbleType.ICON_AND_TEXT;
        else if (icon != null)
            return PlacemarkBubbleType.ICON_NO_TEXT;
        return PlacemarkBubbleType.TEXT_NO_ICON;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        switch (getMode()) {
            case ICON_AND_TEXT:
                drawBorderedRect(iconRect, canvas);
                drawBorderedRect(textRect, canvas);
                drawIcon(iconRect, canvas);
                drawText(textRect, canvas);
                break;
            case ICON_NO_TEXT:
                drawBorderedRect(iconRect, canvas);
                drawIcon(iconRect, canvas);
                break;
            case TEXT_NO_ICON:
                drawBorderedRect(textRect, canvas);
                drawText(textRect, canvas);
                break;
            default:
                break;
        }
    }

    private void drawBorderedRect(RectF rect, Canvas canvas) {
        int dark;
        int light;
        //Create the gradiant
        light = ColorTools.overlayColorwithColor(LIGHT_OVERLAY, tint);
        dark = ColorTools.overlayColorwithColor(DARK_OVERLAY, tint);
        // A new shader is built on every draw because the gradient spans this rect's top to
        // bottom, and the icon and text rects differ.
        gradiantPaint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom, light, dark, Shader.TileMode.CLAMP));
        //draw the fill
        //Convert to a rect first.
        rect.round(roundRect);
        floatRect.set(roundRect);
        canvas.drawRoundRect(floatRect, 5, 5, gradiantPaint);
        //draw the border
        floatRect.inset(BORDER_WIDTH, BORDER_WIDTH);
        canvas.drawRoundRect(floatRect, 5, 5, borderPaint);
    }

    private void drawText(RectF rect, Canvas canvas){
        // The 6 px offset is half of TEXT_WIDTH_BUFFER. Subtracting ascent, which is negative,
        // moves the baseline down so the glyph tops sit 6 px below the rect top.
        canvas.drawText(title, rect.left + 6f, rect.top + 6f - textPaint.ascent(), textPaint);
    }

    private void drawIcon(RectF rect, Canvas canvas){
        // This reuses roundRect, so the icon and border helpers must not be interleaved on one
        // rect.
        rect.round(roundRect);
        roundRect.inset(ICON_BUFFER, ICON_BUFFER);
        icon.setBounds(roundRect);
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int perferedHeight = 0;
        int perferedWidth = 0;
        final double scale = 1.5;
        int finalIconHeight = 0;
        int finalIconWidth = 0;
        if (icon != null){
            // Icons are drawn at 1.5 times their intrinsic size, rounded up. For example, a 20 px
            // icon gets 30 px.
            finalIconHeight = (int) Math.ceil(icon.getIntrinsicHeight() * scale);
            finalIconWidth = (int) Math.ceil(icon.getIntrinsicWidth() * scale);
        }
        switch (getMode()) {
            case ICON_AND_TEXT:
                // The width fits the wider of the padded icon and the text plus both stroke widths
                // plus the side buffer.
                perferedWidth = (int) Math.ceil(Math.max(finalIconWidth + ICON_BUFFER, textPaint.measureText(title) + borderPaint.getStrokeWidth() * 2f + TEXT_WIDTH_BUFFER));
                // The text box starts below the icon plus a gap of 20% of the icon height plus
                // ICON_BUFFER. For example, a 30 px icon puts the text at 30 + 6 + 4 = 40.
                float iconTopPosition = finalIconHeight + finalIconHeight * 0.2f + ICON_BUFFER;
                perferedHeight = (int) Math.ceil(iconTopPosition - textPaint.ascent() + TEXT_HEIGHT_BUFFER + (borderPaint.getStrokeWidth() * 2f));
                //The text
                textRect.set(0, iconTopPosition, (float)perferedWidth, perferedHeight); // Sets the text to span across the entire width
                // Integer division, so an odd leftover width shifts the icon half a pixel to the
                // left.
                int iconPos = ((perferedWidth - finalIconWidth) / 2);
                iconRect.set(iconPos, 0, iconPos + finalIconWidth, finalIconHeight); //Center the icon
                break;
            case ICON_NO_TEXT:
                perferedWidth = (int) Math.ceil(finalIconWidth + (borderPaint.getStrokeWidth() * 0.5d) + ICON_BUFFER);
                perferedHeight = (int) Math.ceil(finalIconHeight + (borderPaint.getStrokeWidth() * 0.5d) + ICON_BUFFER);
                iconRect.set(0, 0, perferedWidth, perferedHeight);
                textRect.set(0, 0, 0, 0); //Make sure we don't have a rect that would try to draw.
                break;
            case TEXT_NO_ICON:
                // The buffers hold the 6 px that drawText puts before the text and the same after.
                perferedWidth = (int) Math.ceil(textPaint.measureText(title) + (borderPaint.getStrokeWidth() * 2.5d) + TEXT_WIDTH_BUFFER);
                perferedHeight = (int) Math.ceil(-textPaint.ascent() + (borderPaint.getStrokeWidth() * 2.5d) + TEXT_HEIGHT_BUFFER);
                textRect.set(0, 0, perferedWidth, perferedHeight);
                iconRect.set(0, 0, 0, 0); //Ensure it doesn't draw.
                break;
            default:
                break;
        }
        // Each side gets 2 px beyond the bubble. The measure specs are ignored, so parent
        // constraints are never applied.
        setMeasuredDimension(perferedWidth + 2, perferedHeight + 2); //Add 2 pixels of margin.
    }
}
