/*
 * Builds a visual theme from either a JSON object or an XML device element, deriving primary,
 * secondary and title colors plus light or dark styles, and then prebuilds the paints and bitmaps
 * used for list rows. Getters for segments, grouped cells, bars, section headers, cell icons and
 * the page texture decode bundled resources, recolor them with the theme colors, and cache the
 * result on first call. Every resource lookup goes through getContext, which falls back from the
 * stored application context to the current App and then to a reflective lookup. Static helpers
 * composite ARGB colors so tinted colors can be computed without drawing.
 */
package meridian.model;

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
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.StateSet;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import meridian.MeridianSDKTheme;
import meridian.lib.R;
import meridian.util.ColorTools;
import meridian.util.Dev;
import meridian.util.Fs;
import meridian.util.Geom;
import meridian.util.ImageCache;
import meridian.util.Json;
import meridian.util.Xml;
import meridian.view.Tinting;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class Theme implements MeridianSDKTheme {

	/**
	 * Source JSON, used only by equals; it stays null for themes built from XML or by
	 * meridianTheme.
	 */
	public JSONObject themeJSON;

	private Context c;

	public int primaryColor;
	public int secondaryColor;
	public int titleColor;
	public Style outerStyle;
	public Style innerStyle;

	public String imageURLString;

	public String logoURLString;

	/**
	 * Filled only by the XML constructor: colors by key, and image keys mapped to resource paths
	 * that getBitmap resolves.
	 */
	final Map<String,Integer> colors = new HashMap<String,Integer>();
	final Map<String,String> images = new HashMap<String,String>();

	/**
	 * Shared default theme, created lazily by meridianTheme(Context).
	 */
	private static Theme meridianTheme;

	/**
	 * Each drawable is built on the first call to its getter and then reused, so it keeps the
	 * colors the theme had at that moment.
	 */
	private Drawable leftSegment, rightSegment, centerSegment, groupedCellBackground, cellIconDirections, cellIconPhone;
	private Drawable leftSegmentSelected, rightSegmentSelected, centerSegmentSelected, groupedCellBackgroundSelected;
	private Drawable listSectionHeader;
	private Paint listSectionHeaderPaint;
	private Drawable barBackground;
	private Drawable pageTexture;
	/**
	 * Built by createListResources from secondaryColor and innerStyle.
	 */
	public Paint listBackgroundPaint;
	public Bitmap listSelectedBackground;
	public Bitmap listDisclosureMask;
	public Paint listDisclosurePaint;
	public Paint listSelectedDisclosurePaint;

	public static enum Style {
		LIGHT,
		DARK
	}

	public Theme() {}

	/**
	 * primary_color and secondary_color must be present and parseable: optString gives an empty
	 * string for a missing key, and Color.parseColor rejects that with an
	 * IllegalArgumentException.
	 */
	public Theme(Context c, JSONObject themeJSON) throws JSONException {
		this.c = c.getApplicationContext();

		this.themeJSON = themeJSON;
		this.primaryColor = Color.parseColor(themeJSON.optString("primary_color"));
		this.secondaryColor = Color.parseColor(themeJSON.optString("secondary_color"));
		String titleColorString = themeJSON.optString("title_color");
		if (titleColorString.length() > 0) {
			this.titleColor = Color.parseColor(themeJSON.optString("title_color"));
		} else {
			this.titleColor = Color.WHITE;
		}

		// Brightness is the RGB average over 255, with integer division before the float step. For
		// example #596C7C gives (89+108+124)/3 = 107, and 107/255 ≈ 0.42, which is not above 0.65,
		// so the outer style is DARK.
		if (primaryColor != 0) {
			this.outerStyle = (Color.red(this.primaryColor) + Color.green(this.primaryColor) + Color.blue(this.primaryColor)) / 3 / 255f > 0.65 ? Style.LIGHT : Style.DARK;
		} else {
			// A primary color of 0 (transparent black) cannot be judged by brightness, so the
			// explicit outer_style key decides; any value other than "dark" means LIGHT.
			if (themeJSON.optString("outer_style").equals("dark")) {
				this.outerStyle = Style.DARK;
			} else {
				this.outerStyle = Style.LIGHT;
			}
		}

		if (themeJSON.optString("inner_style").equals("dark")) {
			this.innerStyle = Style.DARK;
		} else {
			this.innerStyle = Style.LIGHT;
		}

		this.imageURLString = themeJSON.optString("image_url");
		this.logoURLString = themeJSON.optString("logo_url");

		// Must run after the colors and innerStyle are assigned, because it reads them.
		createListResources();
	}

	/**
	 * innerStyle is never assigned here, so it stays null and isDark and createListResources treat
	 * the theme as light.
	 */
	public Theme(Context c, Element device) {
		this.c = c.getApplicationContext();

		// Colors & Assets
		for (Element prop : Xml.children(device)) {
			if (prop.getNodeName().equals("color")) {
				this.colors.put(prop.getAttribute("key"), Color.parseColor(prop.getAttribute("value")));
			} else if (prop.getNodeName().equals("image")) {
				this.images.put(prop.getAttribute("key"), prop.getAttribute("path"));
			}
		}

		// Primary falls back from "primary" to "header_background_tint" and then to gray;
		// secondary defaults to the resolved primary.
		if (this.colors.containsKey("primary")) {
			this.primaryColor = this.colors.get("primary");
		} else if (this.colors.containsKey("header_background_tint")) {
			this.primaryColor = this.colors.get("header_background_tint");
		} else {
			this.primaryColor = Color.GRAY;
		}

		// When primary is 0, outerStyle is left null.
		if (this.primaryColor != 0) {
			this.outerStyle = (Color.red(this.primaryColor) + Color.green(this.primaryColor) + Color.blue(this.primaryColor)) / 3 / 255f > 0.65 ? Style.LIGHT : Style.DARK;
		}

		if (this.colors.containsKey("secondary")) {
			this.secondaryColor = this.colors.get("secondary");
		} else {
			this.secondaryColor = this.primaryColor;
		}

		if (this.colors.containsKey("titles")) {
			this.titleColor = this.colors.get("titles");
		} else if (this.colors.containsKey("header_title")) {
			this.titleColor = this.colors.get("header_title");
		} else {
			this.titleColor = Color.WHITE;
		}

		createListResources();
	}

	/**
	 * Only the first call creates the instance, but every call rebuilds its list paints and
	 * bitmaps.
	 */
	public static Theme meridianTheme(Context c) {
		if (Theme.meridianTheme == null) {
			Theme.meridianTheme = new Theme();
			Theme.meridianTheme.c = c.getApplicationContext();
			Theme.meridianTheme.primaryColor = Color.parseColor("#596C7C");
			Theme.meridianTheme.secondaryColor = Color.parseColor("#596C7C");
			Theme.meridianTheme.innerStyle = Style.LIGHT;
			Theme.meridianTheme.outerStyle = Style.DARK;

		}
		Theme.meridianTheme.createListResources();
		return Theme.meridianTheme;
	}

	/**
	 * Resolution order: the cached field, then the current App's context, then
	 * AutoLaunchActivity.getInstance().getApplicationContext() via reflection. Each hit is stored
	 * in the field; a reflective failure is printed and null is returned.
	 */
	private Context getContext() {
		if (this.c != null) {
			return this.c;
		} else {
			this.c = App.getCurrent().context;
			if (this.c != null) {
				return this.c;
			}

			// Fall back to the auto-launch activity's application context, looked up reflectively
			try {
				Class al = Class.forName("meridian.app.AutoLaunchActivity");
				Method getInstance = al.getDeclaredMethod("getInstance");
				Object i = getInstance.invoke(null);

				Method getC = al.getMethod("getApplicationContext");
				this.c = (Context) getC.invoke(i);
				return this.c;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	private void createListResources() {
		// Dark themes draw list rows in the secondary color under a 60% black overlay (alpha 153).
		// Light themes draw white with the secondary color at alpha 13 (about 5%) on top, using
		// SRC_ATOP so only painted pixels change.
		boolean dark = innerStyle == Style.DARK;

		int backgroundColor = dark ? secondaryColor : Color.WHITE;

		this.listBackgroundPaint = new Paint();
		this.listBackgroundPaint.setColor(backgroundColor);

		if (dark) {
			this.listBackgroundPaint.setColorFilter(new PorterDuffColorFilter(Color.argb(153, 0, 0, 0), PorterDuff.Mode.SRC_ATOP));
		} else {
			this.listBackgroundPaint.setColorFilter(new PorterDuffColorFilter(Color.argb(13, Color.red(secondaryColor), Color.green(secondaryColor), Color.blue(secondaryColor)), PorterDuff.Mode.SRC_ATOP));
		}

		Bitmap selectedCell = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.mr_list_item_selected);
		// Selected-row background and the light-theme disclosure arrow take the secondary color;
		// the selected-state arrow is always white.
		this.listSelectedBackground = Tinting.tint(selectedCell, secondaryColor);

		this.listDisclosureMask = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.mr_disclosure_indicator);
		this.listDisclosurePaint = new Paint();
		this.listSelectedDisclosurePaint = new Paint();
		if (dark) {
			this.listDisclosurePaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
		} else {
			this.listDisclosurePaint.setColorFilter(new PorterDuffColorFilter(secondaryColor, PorterDuff.Mode.SRC_ATOP));
		}
		this.listSelectedDisclosurePaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
	}

	public Drawable getLeftSegment() {
		if (this.leftSegment == null) {
			// Segment nine-patches are tinted with the secondary color, while grouped cells use
			// the primary color.
			this.leftSegment = tintedNinePatch(R.drawable.mr_segment_left, this.secondaryColor);
		}
		return this.leftSegment;
	}

	public Drawable getLeftSegmentSelected() {
		if (this.leftSegmentSelected == null) {
			this.leftSegmentSelected = tintedNinePatch(R.drawable.mr_segment_left_selected, this.secondaryColor);
		}
		return this.leftSegmentSelected;
	}

	public Drawable getRightSegment() {
		if (this.rightSegment == null) {
			this.rightSegment = tintedNinePatch(R.drawable.mr_segment_right, this.secondaryColor);
		}
		return this.rightSegment;
	}

	public Drawable getRightSegmentSelected() {
		if (this.rightSegmentSelected == null) {
			this.rightSegmentSelected = tintedNinePatch(R.drawable.mr_segment_right_selected, this.secondaryColor);
		}
		return this.rightSegmentSelected;
	}

	public Drawable getCenterSegment() {
		if (this.centerSegment == null) {
			this.centerSegment = tintedNinePatch(R.drawable.mr_segment_center, this.secondaryColor);
		}
		return this.centerSegment;
	}

	public Drawable getCenterSegmentSelected() {
		if (this.centerSegmentSelected == null) {
			this.centerSegmentSelected = tintedNinePatch(R.drawable.mr_segment_center_selected, this.secondaryColor);
		}
		return this.centerSegmentSelected;
	}

	public Drawable getListSectionHeaderImage() {
		if (this.listSectionHeader == null) {
			// The cast holds because tintedDrawable always returns a BitmapDrawable; REPEAT tiles
			// the header image in both directions.
			this.listSectionHeader = tintedDrawable(R.drawable.mr_list_header, this.secondaryColor);
			((BitmapDrawable) this.listSectionHeader).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		return this.listSectionHeader;
	}

	public Drawable getBarBackground() {
		if (this.barBackground == null) {
			this.barBackground = tintedDrawable(R.drawable.mr_bar_background, this.secondaryColor);
		}
		return this.barBackground;
	}

	public Drawable getGroupedCellBackground() {
		if (this.groupedCellBackground == null) {
			this.groupedCellBackground = tintedNinePatch(R.drawable.mr_grouped_cell, this.primaryColor);
		}
		return this.groupedCellBackground;
	}

	public Drawable getGroupedCellBackgroundSelected() {
		if (this.groupedCellBackgroundSelected == null) {
			this.groupedCellBackgroundSelected = tintedNinePatch(R.drawable.mr_grouped_cell_selected, this.primaryColor);
		}
		return this.groupedCellBackgroundSelected;
	}

	public Drawable getCellIconDirections() {
		if (this.cellIconDirections == null) {
			// Icons show the primary color normally and turn white while pressed.
			this.cellIconDirections = iconStateListForResource(R.drawable.mr_cell_icon_directions);
		}
		return this.cellIconDirections;
	}

	public Drawable getCellIconPhone() {
		if (this.cellIconPhone == null) {
			this.cellIconPhone = iconStateListForResource(R.drawable.mr_cell_icon_phone);
		}
		return this.cellIconPhone;
	}

	private Drawable iconStateListForResource(int resourceId) {
		Bitmap imageLeft = imageFromMask(resourceId, this.primaryColor);
		Bitmap imageSelected = imageFromMask(resourceId, Color.WHITE);

		BitmapDrawable iconLeft = new BitmapDrawable(this.getContext().getResources(), imageLeft);
		BitmapDrawable iconSelected = new BitmapDrawable(this.getContext().getResources(), imageSelected);

		StateListDrawable stateList = new StateListDrawable();
		// StateListDrawable picks the first matching entry and WILD_CARD matches every state, so
		// the pressed entry must be added first.
		stateList.addState(new int[] {android.R.attr.state_pressed}, iconSelected);
		stateList.addState(StateSet.WILD_CARD, iconLeft);
		return stateList;
	}

	/**
	 * SRC_ATOP paints the overlay color only where the mask has alpha, keeping its shape. The
	 * decoded mask is recycled once it has been copied into the new ARGB bitmap.
	 */
	private Bitmap imageFromMask(int maskId, int overlay) {
		Bitmap mask = BitmapFactory.decodeResource(this.getContext().getResources(), maskId);

		Bitmap image = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);

		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(overlay, PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(mask, 0, 0, paint);

		mask.recycle();
		return image;
	}

	public Paint getListSectionHeaderPaint() {
		if (this.listSectionHeaderPaint == null) {
			this.listSectionHeaderPaint = new Paint();
			this.listSectionHeaderPaint.setStyle(Paint.Style.FILL);
			// 15 units scaled by display density, bold white text with a half-opaque black shadow
			// one unit below.
			this.listSectionHeaderPaint.setTextSize(15 * Dev.DENSITY);
			this.listSectionHeaderPaint.setTypeface(Typeface.DEFAULT_BOLD);
			this.listSectionHeaderPaint.setColor(Color.WHITE);
			this.listSectionHeaderPaint.setShadowLayer(1, 0, 1, Color.argb(127, 0, 0, 0));
		}
		return this.listSectionHeaderPaint;
	}

	public boolean isDark() {
		return this.innerStyle == Style.DARK;
	}

	private Drawable tintedDrawable(int resourceId, int color) {
		Bitmap untinted = BitmapFactory.decodeResource(this.getContext().getResources(), resourceId);
		Bitmap tinted = Tinting.tint(untinted, color);
		return new BitmapDrawable(this.getContext().getResources(), tinted);
	}

	/**
	 * The nine-patch chunk is read from the decoded bitmap and passed explicitly, so the drawable
	 * built on the tinted bitmap keeps the stretch regions; padding is an empty Rect.
	 */
	private Drawable tintedNinePatch(int resourceId, int color) {
		Bitmap untinted = BitmapFactory.decodeResource(this.getContext().getResources(), resourceId);
		byte[] chunk = untinted.getNinePatchChunk();
		Bitmap tinted = Tinting.tint(untinted, color);
		return new NinePatchDrawable(this.getContext().getResources(), tinted, chunk, new Rect(), null);
	}

	private File getBitmap(String name) {
		String path = this.images.get(name);
		if (path == null) return null;

		App app = App.getCurrent();
		if (app == null) return null;

		File rel = app.getResourceFile(path);
		if (Dev.DENSITY > 1) {
			File retinaDirectory = rel.getParentFile();
			String filename = Fs.getNameWithoutExtension(rel);
			String extension = Fs.getExtension(rel);
			File hd = new File(retinaDirectory, filename + "@2x" + extension);
			if (hd.exists()) {
				return hd;
			}
		}
		return rel;
	}

	public File getLogo() {
		return getBitmap("logo");
	}

	public Drawable getPageTexture() {
		if (this.pageTexture == null) {
			// The texture is drawn over a solid fill of the secondary color into a new bitmap, so
			// transparent areas of the resource show the theme color; the result tiles in both
			// directions.
			int resource = this.innerStyle == Style.DARK ? R.drawable.mr_page_texture_dark : R.drawable.mr_page_texture_light;

			BitmapDrawable drawable = (BitmapDrawable)this.getContext().getResources().getDrawable(resource);
			Bitmap b = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			// This local canvas shadows the context field c.
			Canvas c = new Canvas(b);
			c.drawColor(this.secondaryColor);
			c.drawBitmap(drawable.getBitmap(), 0, 0, null);

			this.pageTexture = new BitmapDrawable(this.getContext().getResources(), b);
			((BitmapDrawable)this.pageTexture).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		return this.pageTexture;
	}

	@Override
	public boolean equals(Object object) {
		// Only objects of exactly class Theme are compared, by their JSON. Other objects, or a
		// JSONException from the comparison, fall through to identity equality.
		if (object != null && object.getClass().equals(Theme.class)) {
			Theme theme = (Theme)object;
			try {
				return Json.equal(this.themeJSON, theme.themeJSON);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return super.equals(object);
	}

	/**
	 * logoPin is cached per theme; the two paints are static and shared by all themes, with the
	 * fill color reset on each draw.
	 */
	private Bitmap logoPin;
	private static Paint logoTilePaint;
	private static Paint logoTileShadowPaint;
	public void drawPlaceLogoTile(Canvas canvas, RectF bounds, ImageCache.Listener cacheListener) {
		RectF rect = new RectF(bounds);
		// The tile is inset 5 pixels with its shadow offset 3 pixels down. For a height of 130,
		// the logo box is round(78) and the corner radius is round(10).
		rect.inset(5, 5);

		float logoHeight = Math.round(bounds.height() * 0.6f);
		float radius = Math.round(bounds.height() / 13.0f);

		if (logoTilePaint == null) {
			logoTilePaint = new Paint();
			logoTilePaint.setAntiAlias(true);

			logoTileShadowPaint = new Paint();
			logoTileShadowPaint.setColor(ColorTools.gray(0, 0.1f));
		}

		RectF shadowRect = new RectF(rect);
		shadowRect.offset(0, 3);
		canvas.drawRoundRect(shadowRect, radius, radius, logoTileShadowPaint);

		logoTilePaint.setColor(this.primaryColor);
		canvas.drawRoundRect(rect, radius, radius, logoTilePaint);

		boolean defaultLogo = true;
		// A cached logo is sized through Geom.resize against a square box and centred in the tile.
		// If the logo is not cached yet, a load is requested with the caller's listener and the
		// default pin is drawn for this pass.
		if (this.logoURLString != null && this.logoURLString.length() > 0) {
			Uri logoURL = Uri.parse(this.logoURLString);
			Bitmap logo = App.getImageCache(this.getContext()).cachedImageForUri(logoURL);
			if (logo != null) {
				defaultLogo = false;

				RectF logoRect = new RectF(0, 0, logo.getWidth(), logo.getHeight());
				RectF boxRect = new RectF(0, 0, logoHeight, logoHeight);

				Geom.resize(logoRect, boxRect, false);

				canvas.drawBitmap(logo, null, Geom.rectCenteredInRect(rect, logoRect.width(), logoRect.height()), null);

			} else {
				App.getImageCache(this.getContext()).loadImageForUri(logoURL, cacheListener);
			}
		}

		if (defaultLogo) {
			if (logoPin == null) {
				logoPin = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.mr_default_place_logo);
			}
			// The pin is centred on the shadow rect, 3 pixels lower than the tile.
			canvas.drawBitmap(logoPin, null, Geom.rectCenteredInRect(shadowRect, logoPin.getWidth(), logoPin.getHeight()), null);
		}
	}

	@Override
	public int getPrimaryColor() {
		return this.primaryColor;
	}

	@Override
	public int getPrimaryColorTinted() {
		return tintColor(this.primaryColor);
	}

	@Override
	public int getSecondaryColor() {
		return this.secondaryColor;
	}

	@Override
	public int getSecondaryColorTinted() {
		return tintColor(this.secondaryColor);
	}

	/**
	 * Dark themes composite the color at alpha 178 (about 70%) over one fixed base color; light
	 * themes use alpha 51 (20%) over another.
	 */
	public int tintColor(int c) {
		if (this.isDark()) {
			return addColors(setAlpha(c, 178), -15066598);
		} else {
			return addColors(setAlpha(c, 51), -657931);
		}
	}

	/**
	 * Source-over compositing of a onto b, with straight alpha. For example, a = 0x80FF0000 over
	 * opaque white gives outA = 1, red = 255 and green = 255·0.498 ≈ 127. If both colors are fully
	 * transparent, outA is 0, each channel divides to NaN, and the int cast turns it into 0.
	 */
	public static int addColors(int a, int b) {
		float srcA = (a >>> 24) / 255f;
		float dstA = (b >>> 24) / 255f;
		float outA = srcA + (1 - srcA) * dstA;

		int[] out = new int[4];
		out[3] = (int) (outA * 255);

		// Index 0 shifts by 16 (red), 1 by 8 (green) and 2 by 0 (blue), matching the argument
		// order of Color.argb.
		for (int i = 0; i < 3; i++) {
			out[i] = (int)((((a >> (16 - (8 * i))) & 0xFF) * srcA + ( (((b >> (16 - (8 * i))) & 0xFF) * dstA * (1 - srcA)) )) / outA);
		}

        return Color.argb(out[3], out[0], out[1], out[2]);
	}

    /**
     * Keeps the low 24 RGB bits and replaces the top byte. For example, setAlpha(0xFF596C7C, 51)
     * gives 0x33596C7C; alpha bits above 8 shift out of the int.
     */
    public static int setAlpha(int color, int alpha) {
    	int mask = 0xFFFFFF;
        return (color & mask) | ((alpha << 24) & ~mask);
    }

}
