/*
 * Displays a placemark's thumbnail inside a pointer-shaped popup button and reports the
 * placemark's map position through AnnotationView. setDestination picks the image: the placemark's
 * remote image when it has a non-empty URI, otherwise a themed default built once in the
 * constructor from the generic icon, or nothing when useDefault is false. onDraw paints a light
 * grey backing and an outline limited to the padded thumbnail area, with the image drawn between
 * them.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import meridian.lib.R;
import meridian.model.AnnotationView;
import meridian.model.App;
import meridian.model.Placemark;
import meridian.model.Theme;
import meridian.server.MeridianUri;
import meridian.util.Dev;
import meridian.util.MeridianResources;

public class DestinationButton extends UriImageView implements AnnotationView {

    private Placemark destination;
    private PointF center;

    /**
     * Should a default image be generated and used if there is no image
     * for this destination?
     * <p>
     * Defaults to true.
     * </p>
     */
    public boolean useDefault = true;

    public Drawable defaultImage = null;
    private Paint outlinePaint;
    private Rect thumbRect;

    public DestinationButton(Context context, AttributeSet attrs) {

        super(context, attrs);
        setLayoutParams(new ViewGroup.LayoutParams(
                Dev.dp(73), Dev.dp(85)));
        setBackgroundResource(R.drawable.mr_popup_pointer_button);
        defaultImage = generateDefaultImage(MeridianResources.getBitmapForIcon(
                getContext(), "generic"), App.getCurrent().theme);
        // The thumbnail area is what the padding leaves: 73 - 8 - 8 = 57 dp wide and 85 - 8 - 22 =
        // 55 dp high.
        setPadding(
                Dev.dp(8), Dev.dp(8), Dev.dp(8), Dev.dp(22)
        );
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setFocusable(true);
        setClickable(true);

        if (center == null) {
            // The anchor sits at half the width and 101 dp down, which is 16 dp below the 85 dp
            // bottom edge.
            center = new PointF(Dev.dp(73) / 2, Dev.dp(101));
        }

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(Color.argb(0x32, 0, 0, 0));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(Dev.DENSITY);

        thumbRect = new Rect();
    }

    /* AnnotationView implementation */

    @Override
    public float getX() {
        // Map coordinates come straight from the placemark; with no destination set, both read as
        // 0.
        return destination != null ? destination.x : 0;
    }

    @Override
    public float getY() {
        return destination != null ? destination.y : 0;
    }

    @Override
    public float getCenterX() {
        return center.x;
    }

    @Override
    public float getCenterY() {
        return center.y;
    }

    public Placemark getDestination() {
        return destination;
    }

    public void setDestination(Placemark destination) {
        this.destination = destination;
        if (destination != null
                && destination.imageUri != null
                && destination.imageUri.length() > 0) {
            // useDefault matters only when the placemark has no usable image URI; the view's
            // current height is passed along with the path.
            setImageURI(MeridianUri.GAEImageUri(destination.imageUri, getHeight()));
        } else if (useDefault) {
            setImageDrawable(defaultImage);
        } else {
            setImageDrawable(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Right minus left and bottom minus top give the view's size, so the rect is in the view's
        // own coordinates wherever it sits in its parent.
        thumbRect.set(getPaddingLeft(), getPaddingTop(),
                getRight() - getLeft() - getPaddingRight(),
                getBottom() - getTop() - getPaddingBottom()
        );

        // Draw background color
        canvas.save();
        // The clip, undone by restore, keeps the grey fill and the image inside the thumbnail area
        // and also cuts off the outer half of the outline stroke.
        canvas.clipRect(thumbRect);
        canvas.drawColor(Color.LTGRAY);

        super.onDraw(canvas);

        // Draw outline of the thumbnail
        canvas.drawRect(thumbRect, outlinePaint);
        canvas.restore();
    }

    // Default image generation

    private Drawable generateDefaultImage(Bitmap mask, Theme theme) {
        int width = mask.getWidth();
        int height = mask.getHeight();
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // shadow becomes the returned image; bitmap is scratch space for the icon layers and is
        // recycled at the end.
        Bitmap shadow = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvasShadow = new Canvas(shadow);
        Canvas canvasBitmap = new Canvas(bitmap);

        // First draw the background color
        canvasShadow.drawColor(theme.titleColor);

        // Next draw the image first with a shadow
        paint.setShadowLayer(
                1,
                0.0f,
                2.0f,
                0xff000000);
        canvasBitmap.drawBitmap(mask, 0, 0, paint);

        // Copy the image and the shadow onto the background
        paint.setShadowLayer(
                0.0f,
                0.0f,
                0.0f,
                0x00000000);
        // The shadow layer is cleared first, so copying the icon and its shadow onto the
        // background does not add a second shadow.
        canvasShadow.drawBitmap(bitmap, 0, 0, paint);

        // Redraw the image without a shadow
        canvasBitmap.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        // The mask is redrawn before the xfermode is set, so it draws normally. The SRC_IN fill
        // that follows keeps the gradient only where the icon's pixels are, running diagonally
        // from primaryColor at the top left to secondaryColor at the bottom right.
        canvasBitmap.drawBitmap(mask, 0, 0, paint);

        // Fill in the icon with the theme gradient
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        LinearGradient gradient = new LinearGradient(
                0, 0, width, height, theme.primaryColor, theme.secondaryColor, Shader.TileMode.CLAMP);

        paint.setShader(gradient);
        paint.setAntiAlias(true);
        canvasBitmap.drawRect(0, 0, width, height, paint);

        // Finally, copy over the top of the background
        canvasShadow.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        bitmap.recycle();
        return new BitmapDrawable(getResources(), shadow);
    }
}
