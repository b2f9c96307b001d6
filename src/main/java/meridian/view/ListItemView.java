/*
 * Draws one list row on a canvas, without child views: background, optional square thumbnail,
 * title and right label, then a style-specific second block, a disclosure icon and divider lines.
 * The paints and some scratch rects are static and shared by every row. The style sets the row
 * height, setItem takes the title, description and thumbnail URI from a data source, and
 * prepareForReuse clears the per-item fields when a list recycles the row. The thumbnail comes
 * from the app image cache. When an image is missing, onDraw starts a load, and imageLoaded
 * triggers the redraw that finds the cached bitmap.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import meridian.layout.LayoutHelper;
import meridian.lib.R;
import meridian.model.App;
import meridian.model.ListInfo;
import meridian.model.ListItem;
import meridian.model.ListItemDataSource;
import meridian.model.Theme;
import meridian.server.MeridianUri;
import meridian.util.ColorTools;
import meridian.util.Dev;
import meridian.util.ImageCache;

public class ListItemView extends View implements ImageCache.Listener {    
    /**
     * Row heights are in dp. setStyle converts them to pixels for the layout params.
     */
    public static int ROW_HEIGHT = 44;
    public static int ROW_HEIGHT_FLIGHT = 55;
    public static int ROW_HEIGHT_FAT = 85;

    private static int MARGIN = 8;
        
    /**
     * These static paints and rects are shared by all rows. The paints are created in
     * createPaints.
     */
    private static Paint topDividerPaint;
    private static Rect topEdge;
    private static Paint bottomDividerPaint;
    private static Rect bottomEdge;
    
    private static Rect thumbRect;
    private static Rect thumbRightEdge;
    private static Rect thumbBottomEdge;
    private static Paint thumbEdgePaint;
    
    private static TextPaint subtitlePaint;
    private static TextPaint titlePaint;
    private static Paint glassDisclosurePaint;
    private static Bitmap glassHighlight;

    /**
     * The directions icon is decoded once, by the first row constructed, and then shared.
     */
    private static Bitmap directionsDisclosureMask;
    
    protected Rect frame;
    protected LayoutHelper lh;
    
    public boolean drawThumb = false;
    public String rightLabel;
    public boolean isLast = false;
    private Context context;
    private String title = "";
    public String subtitle;
    public String description;
    public ListInfo.DisclosureStyle disclosureStyle;
    private ListItemDataSource item;
    private ListInfo.Style listStyle;
    private RectF descRect;
    private StaticLayout descLayout;
    private Uri thumbUri;
    
    public ListItemView(Context c) {
        super(c);
        
        this.context = c;
        lh = new LayoutHelper(c);
        
        frame = new Rect();

        topEdge = new Rect();
        bottomEdge = new Rect();
        
        thumbRect = new Rect();
        thumbRightEdge = new Rect();
        thumbBottomEdge = new Rect();
        
        if(directionsDisclosureMask == null) {
            directionsDisclosureMask = BitmapFactory.decodeResource(c.getResources(), R.drawable.mr_disclosure_directions);
        }
        
        // Starts every row at the DEFAULT height, 44 dp.
        setStyle(ListInfo.Style.DEFAULT);
    }
        
    public void setItem(ListItemDataSource item) {
        // Any pending thumbnail load for the previous item is cancelled before its URI is
        // replaced.
        App.getImageCache(getContext()).cancelLoadForUri(thumbUri);
        this.item = item;
        title = item.getTitle();
        // The description is replaced only when none is set or it is equal to the item's. In those
        // cases descLayout is cleared so the text layout is built again.
        if(description == null || description.equals(item.getDescription())) {
            descLayout = null;
            description = item.getDescription();
        }
        // A null or empty URL means no thumbnail. Otherwise the URI asks for an image of the row
        // height: 85 for FAT and 44 for every other style, FLIGHTS included.
        if(item.getImageURL() == null || item.getImageURL().length() <= 0) {
            thumbUri = null;
        } else {
            int h = listStyle == ListInfo.Style.FAT ? ROW_HEIGHT_FAT : ROW_HEIGHT; 
            thumbUri = MeridianUri.GAEImageUri(item.getImageURL(), h, true);
        }
    }
    
    public void setStyle(ListInfo.Style listStyle) {
    	this.listStyle = listStyle;
    	int rowHeight;
    	if (listStyle == ListInfo.Style.FAT) {
    		rowHeight = ROW_HEIGHT_FAT;
    	} else if (listStyle == ListInfo.Style.FLIGHTS) {
    		rowHeight = ROW_HEIGHT_FLIGHT;
    	} else {
    		rowHeight = ROW_HEIGHT;
    	}
    	// For example, FLIGHTS gives a 55 dp row, converted to pixels for a full-width AbsListView
    	// item.
    	setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, lh.convertDPToPix(rowHeight)));
    }
    
    public void prepareForReuse() {
        // Clears the per-item state so a recycled row draws nothing from its previous item.
        title = "";
        subtitle = null;
        item = null;
        thumbUri = null;
        listStyle = ListInfo.Style.DEFAULT;
        isLast = false;
        drawThumb = false;
        description = null;
    }
    
    public void imageLoaded(Bitmap image) {
        // The bitmap argument is not kept. onDraw fetches it from the cache on the redraw.
        invalidate();
    }
    
    public void imageLoadFailed(Uri uri) {
        
    }
    
    /**
     * The shared paints are created once, when the first row lays out its text or draws, with
     * sizes scaled by screen density.
     */
    private static void createPaints() {
        // All shared paints are created together, so the single null check on titlePaint covers
        // them all.
        if(titlePaint == null) {
            titlePaint = new TextPaint();
            titlePaint.setStyle(Paint.Style.FILL);
            titlePaint.setTextSize(16 * Dev.DENSITY);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);

            subtitlePaint = new TextPaint();
            subtitlePaint.setStyle(Paint.Style.FILL);
            subtitlePaint.setTextSize(13 * Dev.DENSITY);

            topDividerPaint = new Paint();
            bottomDividerPaint = new Paint();

            thumbEdgePaint = new Paint();
            thumbEdgePaint.setColor(ColorTools.gray(0, .15f));
            
            glassDisclosurePaint = new Paint();
            glassDisclosurePaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
        
        frame.set(0, 0, w, h);
        // The thumbnail is a square whose side equals the row height. These are 1 dp edge lines
        // along its right and bottom sides.
        thumbRightEdge.set(h - lh.convertDPToPix(1), 0, h, h);
        thumbBottomEdge.set(0, h - lh.convertDPToPix(1), h, h);
        if(listStyle == ListInfo.Style.FAT && item != null && item.getDescription() != null) {
            createPaints();
            Theme t = App.getCurrent().theme;
            // Text width = row width minus the 85dp thumbnail, the disclosure mask width and 16dp
            // of margins. Skipped when there is no item or no description.
            int width = w - lh.convertDPToPix(ROW_HEIGHT_FAT) - t.listDisclosureMask.getWidth() - lh.convertDPToPix(MARGIN * 2);
            // Line spacing is 1.2 times normal, with no extra spacing and no font padding.
            descLayout = new StaticLayout(stripHTML(item.getDescription()), subtitlePaint, width, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
        }
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        
        // redraw to reflect the pressed state
        invalidate();
    }
    
    /**
     * Drawing order matters: background first, then thumbnail, text, disclosure and dividers, each
     * painted over the one before.
     */
    protected void onDraw(Canvas canvas) {    
    	super.onDraw(canvas);

    	Theme t = App.getCurrent().theme;
    	boolean isDarkStyle = t.innerStyle == Theme.Style.DARK;
        boolean isGlassStyle = listStyle == ListInfo.Style.GLASS;
        boolean isFatStyle = listStyle == ListInfo.Style.FAT;
        boolean isFlightStyle = listStyle == ListInfo.Style.FLIGHTS;
        boolean hasSubtitle = (subtitle != null);
        boolean isSelected = isPressed();

        // Glass rows start their text at the left edge, and other styles inset it by MARGIN.
        float titleX = isGlassStyle ? 0 : MARGIN;
        // Baseline positions and the later shifts of 12, 6, 32, 25 and 10 are all in dp.
        float titleY = lh.convertDPToPix(isFatStyle ? 20f : 28f);
        // For example, a plain row has its baseline at 28 dp. With a subtitle it is at 16 dp, and
        // the subtitle is then at 16 + 25 = 41 dp. A flight row has its title at 22 dp and its
        // detail line at 22 + 32 = 54 dp, inside a 55 dp row.
        if(hasSubtitle) {
            titleY -= lh.convertDPToPix(12);
        } else if(isFlightStyle) {
            titleY -= lh.convertDPToPix(6);
        }

        int textColor;
        int shadowColor;
        // Text and shadow colours depend on three things: glass style, the theme's dark inner
        // style, and whether the row is pressed.
        if(isGlassStyle) {
            textColor = ColorTools.gray(1, .9f);
            shadowColor = Color.BLACK;
        } else if(isDarkStyle) {
            textColor = Color.WHITE;
            shadowColor = ColorTools.gray(0, isSelected ? 0 : 1);
        } else {
            textColor = isSelected ? Color.WHITE : t.secondaryColor;
            shadowColor = ColorTools.gray(isSelected ? 0 : 1, isSelected ? 0 : 1);
        }        
        
        createPaints();

        // An unpressed glass row paints no background, so what lies behind the list shows through.
        // The glass highlight is decoded once, on the first press.
        if(isGlassStyle) {
            if(isSelected) {
                if(glassHighlight == null) {
                    glassHighlight = BitmapFactory.decodeResource(context.getResources(), R.drawable.mr_glass_cell_highlight);
                }
                canvas.drawBitmap(glassHighlight, null, frame, null);
            } 
        } else if(isSelected) {
            canvas.drawBitmap(t.listSelectedBackground, null, frame, null);
        } else {
            canvas.drawPaint(t.listBackgroundPaint);            
        }
        
        // The rect is reset on every draw, so the dividers start at x = 0 whenever no thumbnail is
        // actually painted.
        thumbRect.set(0,0,0,0);
        if(drawThumb) {
            // The title moves right by the row height whenever thumbnails are on, even before the
            // image arrives, so the text doesn't jump when the image loads.
            titleX += (float)getHeight();
            if(thumbUri != null) {
                Bitmap b = App.getImageCache(getContext()).cachedImageForUri(thumbUri);
                if(b != null && !b.isRecycled()) {
                    thumbRect.set(0,0,getHeight(),getHeight());
                    canvas.drawBitmap(b, null, thumbRect, null);
                    canvas.drawRect(thumbRightEdge, thumbEdgePaint);
                    canvas.drawRect(thumbBottomEdge, thumbEdgePaint);
                } else {
                    // On a cache miss or a recycled bitmap, a load starts with this row as the
                    // listener.
                    App.getImageCache(getContext()).loadImageForUri(thumbUri, this);
                }
            }
        }
        
        titlePaint.setTextAlign(Paint.Align.LEFT);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setColor(textColor);
        titlePaint.setShadowLayer(1, 0, isDarkStyle ? -1 : 1, shadowColor);

        // The title gets the width between its x position and the disclosure area, and
        // TextUtils.ellipsize cuts off overflow at the end.
        float totalWidth = (getWidth() - titleX - disclosureMargin());
        String finalTitle = (String) TextUtils.ellipsize(title, titlePaint, totalWidth, TextUtils.TruncateAt.END);

        canvas.drawText(finalTitle, titleX, titleY, titlePaint);

        if (rightLabel != null) {
          // The right label is drawn in regular weight, right-aligned against the disclosure area
          // on the title's baseline.
          titlePaint.setTextAlign(Paint.Align.RIGHT);
          titlePaint.setTypeface(Typeface.DEFAULT);
          canvas.drawText(rightLabel, frame.width() - disclosureMargin(), titleY, titlePaint);
        }

        subtitlePaint.setColor(textColor);
        subtitlePaint.setTextAlign(Paint.Align.LEFT);
        subtitlePaint.setTypeface(Typeface.DEFAULT);
        
        if(isFlightStyle) {
            titleY += lh.convertDPToPix(32);
            // The flight, status and location attributes are read only when the item's class is
            // exactly ListItem.
            if(item.getClass().equals(ListItem.class)) {
                ListItem li = (ListItem)item;
                String flight = li.attributes.optString("flight", null);
                String status = li.attributes.optString("status", null);
                String location = li.attributes.optString("location", null);
                float locationX = 0;
                
                if(flight != null) {
                    
                    canvas.drawText(flight, titleX, titleY, subtitlePaint);
                }                
                
                // From here the text is right-aligned. Location sits at the edge next to the
                // disclosure area, and status sits to its left.
                subtitlePaint.setTextAlign(Paint.Align.RIGHT);
                
                if(location != null) {
                    if (status != null) {
                        // The "at" prefix is added only when a status will be drawn before the
                        // location.
                        location = String.format("at %s", location);
                    }
                    // locationX is the location's width plus a 3 px gap. For example, a 90 px
                    // location puts the status's right edge 93 px further left.
                    locationX = subtitlePaint.measureText(location) + 3;
                    canvas.drawText(location, frame.width() - disclosureMargin(), titleY, subtitlePaint);
                }
                
                if(status != null) {
                    subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
                    // "On Time" must match exactly, while the other two only need to be contained
                    // in the status. Any other status keeps the row's text colour in bold.
                    if(status.equals("On Time")) {
                        subtitlePaint.setColor(Color.parseColor("#30963c"));
                    } else if(status.contains("Delayed")) {
                        subtitlePaint.setColor(Color.parseColor("#d99c1a"));
                    } else if(status.contains("Canceled")) {
                        subtitlePaint.setColor(Color.parseColor("#d94434"));
                    }
                    canvas.drawText(status, frame.width() - locationX - disclosureMargin(), titleY, subtitlePaint);
                }
                
            } 
            
        } else if(hasSubtitle) {
            titleY += lh.convertDPToPix(25);
            canvas.drawText(subtitle, titleX, titleY, subtitlePaint);
            
        } else if(isFatStyle) {
            titleY += lh.convertDPToPix(10);
            // The translate lets the layout draw at its own origin. The restore undoes both the
            // translate and the clip below.
            canvas.save();
            canvas.translate(titleX, titleY);
            // The layout is built here when onSizeChanged didn't build it, for example after
            // setItem cleared it. Here the canvas width stands in for the row width.
            if(descLayout == null && description != null && description.length() > 0) {
                int descWidth = canvas.getWidth() - lh.convertDPToPix(ROW_HEIGHT_FAT) - t.listDisclosureMask.getWidth() - lh.convertDPToPix(MARGIN * 2);
                descLayout = new StaticLayout(stripHTML(item.getDescription()), subtitlePaint, descWidth, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
            }
            if(descLayout != null) {
                if(descRect == null) {
                    // The clip is created once and kept. It is three lines high: font spacing ×
                    // 1.2 × 3, so a 50 px font spacing gives 180 px, and any further lines are cut
                    // off.
                    descRect = new RectF(0, 0, descLayout.getWidth(), subtitlePaint.getFontSpacing() * descLayout.getSpacingMultiplier() * (float)3);
                }
                canvas.clipRect(descRect);
                descLayout.draw(canvas);
            }
                        
            canvas.restore();
            
        }

        // The disclosure icon is drawn for any style other than NONE, including a null style.
        if(disclosureStyle != ListInfo.DisclosureStyle.NONE) {
            Paint disclosurePaint = isGlassStyle ? glassDisclosurePaint : isSelected ? t.listSelectedDisclosurePaint : t.listDisclosurePaint;
            // The DIRECTIONS icon is scaled into the rect sized from the theme's disclosure mask.
            Bitmap disclosureMask = disclosureStyle == ListInfo.DisclosureStyle.DIRECTIONS ? directionsDisclosureMask : t.listDisclosureMask;
            canvas.drawBitmap(disclosureMask, null, disclosureRect(), disclosurePaint);                
        }

        // Dividers start at the thumbnail's right edge, so they never cross the image.
        topEdge.set(thumbRect.right, 0, getWidth(), lh.convertDPToPix(1));
        bottomEdge.set(thumbRect.right, getHeight() - lh.convertDPToPix(1), getWidth(), getHeight());
 
        // Glass rows draw only a bottom divider, and none on the last row. Pressed non-glass rows
        // draw no dividers.
        if(isGlassStyle) {
            bottomDividerPaint.setColor(ColorTools.gray(1, .4f));
            if(!isLast)
                canvas.drawRect(bottomEdge, bottomDividerPaint);
            
        } else if(!isSelected) {
            topDividerPaint.setColor(ColorTools.gray(1, isDarkStyle ? .15f : 1));
            bottomDividerPaint.setColor(ColorTools.gray(0, isDarkStyle ? .25f : 0.075f)); 

            canvas.drawRect(topEdge, topDividerPaint);
            canvas.drawRect(bottomEdge, bottomDividerPaint);
        } 
        
    }
    
    private String stripHTML(String s) {
        // Html.fromHtml parses the markup, and toString drops the styling, leaving plain text with
        // entities resolved.
        s = Html.fromHtml(s).toString();
        return s;
    }
    
    private float disclosureMargin() {
        Theme t = App.getCurrent().theme;
        // The space reserved on the right is the mask width plus 2 × MARGIN.
        return t.listDisclosureMask.getWidth() + MARGIN * 2;
    }
    
    private RectF disclosureRect() {
        Theme t = App.getCurrent().theme;
        Bitmap b = t.listDisclosureMask;
        boolean isGlassStyle = listStyle == ListInfo.Style.GLASS;
        // Glass rows put the icon flush with the right edge. Other styles inset it by 10 px.
        int rightInset = isGlassStyle ? 0 : 10;
        float x1 = getWidth() - rightInset - b.getWidth();
        // Centres the icon vertically. The integer division happens before the float conversion.
        // For example, a 320×88 row with a 20×30 mask gives x1 = 290 and y1 = 29, so the rect is
        // (290, 29) to (310, 59).
        float y1 = (getHeight() - b.getHeight()) / 2;
        float x2 = x1 + b.getWidth();
        float y2 = y1 + b.getHeight();
        return new RectF(x1,y1,x2,y2);
    }

}
