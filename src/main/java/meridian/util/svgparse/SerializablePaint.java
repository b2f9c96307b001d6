/*
 * Extends the platform Paint so it can pass through Java serialization. The filter objects
 * themselves are never written, so the dedicated shadow, color filter, transfer mode and mask
 * filter setters record their arguments in plain fields. writeObject emits color, flags, the
 * optional shadow, and stroke and text settings. For each of the three filter kinds it then writes
 * an int type code followed by only that kind's arguments, and finally bitmapShaderHack.
 * readObject reads the same sequence and calls the same recording setters, so a restored paint
 * holds the fields needed to be written again.
 */
package meridian.util.svgparse;

import android.graphics.AvoidXfermode;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.EmbossMaskFilter;
import android.graphics.LightingColorFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PixelXorXfermode;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rasterizer;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import meridian.util.Dev;

public class SerializablePaint extends Paint implements Serializable {
	
	private static final long serialVersionUID = 4493490401484837067L;
	
	/**
	 * Kept alongside the shader and serialized as a string, while the shader itself is never
	 * written, so after reading only this value comes back.
	 */
	String bitmapShaderHack;
	
	/**
	 * True when a bitmapShaderHack value is held but no shader is set, which is the state right
	 * after readObject because it restores the string but not the shader.
	 */
	public boolean needsToLoadShaderHack() {
		if(bitmapShaderHack != null && getShader() == null)
			return true;
		return false;
	}
	
	/**
	 * Unscaled radius, dx and dy as passed to setShadowLayer; null means no shadow layer, which
	 * writeObject marks with a false flag.
	 */
	public float[] shadowStore = null;
	public int shadowStoreColor = 0;
	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		// The platform receives scaled values while the fields keep the originals, so replaying
		// them in readObject scales once, not twice: with Dev.DENSITY 2 and radius 3 the paint
		// gets 12 and shadowStore keeps 3. Color.rgb drops the alpha byte, so the shadow color is
		// fully opaque.
		super.setShadowLayer(radius * 2f * Dev.DENSITY, dx * Dev.DENSITY, dy * Dev.DENSITY, Color.rgb((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF));
		if(shadowStore == null)
			shadowStore = new float[3];
		shadowStore[0] = radius;
		shadowStore[1] = dx;
		shadowStore[2] = dy;
		shadowStoreColor = color;
	}
	
	@Override
	public void clearShadowLayer() {
		super.clearShadowLayer();
		shadowStore = null;
	}
	
	/**
	 * Type code: 0 none, 1 PorterDuff (colorFilterColor and colorFilterMode), 2 matrix (20 floats
	 * in colorFilterColors), 3 lighting (mul and add kept as floats in colorFilterColors);
	 * writeObject branches on it.
	 */
	private int colorFilterType = 0;
	private int colorFilterColor = 0;
	private PorterDuff.Mode colorFilterMode = null;
	private float[] colorFilterColors = null;
	@Override
	public ColorFilter setColorFilter(ColorFilter filter) {
		// Only a null filter clears the record; a non-null filter passed here is applied but
		// leaves the recorded type and values as they were.
		if(filter == null) {
			colorFilterType = 0;
			colorFilterColors = null;
		}
		return super.setColorFilter(filter);
	}
	public ColorFilter setPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
		colorFilterType = 1;
		colorFilterColor = color;
		colorFilterMode = mode;
		return super.setColorFilter(new PorterDuffColorFilter(color, mode));
	}
	public ColorFilter setMatrixColorFilter(float[] f) {
		ColorFilter f2 = null;
		// Arrays that are null or not exactly 20 long are ignored: nothing is recorded or set and
		// null is returned.
		if(f != null && f.length == 20) {
			colorFilterType = 2;
			colorFilterColors = f;
			f2 =  super.setColorFilter(new ColorMatrixColorFilter(f));
		}
		return f2;
	}
	public ColorFilter setLightingColorFilter(int mul, int add) {
		colorFilterType = 3;
		// mul and add are stored as floats so writeObject can share one float loop with the matrix
		// case; readObject casts them back to int.
		colorFilterColors = new float[2];
		colorFilterColors[0] = mul;
		colorFilterColors[1] = add;
		return super.setColorFilter(new LightingColorFilter(mul, add));
	}
	
	/**
	 * The typeface, path effect, rasterizer and shader overrides only delegate, and writeObject
	 * writes none of these settings.
	 */
	@Override
	public Typeface setTypeface(Typeface typeface) {
		return super.setTypeface(typeface);
	}
	
	/**
	 * Type code: 0 none, 1 PorterDuff (xferPDM), 2 pixel XOR (xferStoreInt1 as color), 3 avoid
	 * (xferStoreInt1 color, xferStoreInt2 tolerance, xferAXM mode).
	 */
	private int xferType = 0;
	private int xferStoreInt1 = 0;
	private int xferStoreInt2 = 0;
	private PorterDuff.Mode xferPDM = null;
	private AvoidXfermode.Mode xferAXM = null;
	@Override
	public Xfermode setXfermode(Xfermode xfermode) {
		// Null clears every stored transfer-mode field; a non-null mode passed here is applied but
		// not recorded.
		if(xfermode == null) {
			xferType = 0;
			xferStoreInt1 = 0;
			xferStoreInt2 = 0;
			xferPDM = null;
			xferAXM = null;
		}
		
		return super.setXfermode(xfermode);
	}
	public Xfermode setPorterDuffXfermode(PorterDuff.Mode mode) {
		xferType = 1;
		xferPDM = mode;
		return super.setXfermode(new PorterDuffXfermode(mode));
	}
	public Xfermode setPixelXorXfermode(int opColor) {
		xferType = 2;
		xferStoreInt1 = opColor;
		return super.setXfermode(new PixelXorXfermode(opColor));
	}
	public Xfermode setAvoidXfermode(int opColor, int tolerance, AvoidXfermode.Mode mode) {
		xferType = 3;
		xferStoreInt1 = opColor;
		xferStoreInt2 = tolerance;
		xferAXM = mode;
		return super.setXfermode(new AvoidXfermode(opColor, tolerance, mode));
	}
	
	/**
	 * Type code: 0 none, 1 blur (maskFilterRadius and maskBlurType), 2 emboss (direction, ambient,
	 * specular, radius).
	 */
	private int maskFilterType = 0;
	private float maskFilterRadius = 0;
	private float maskFilterAmbient = 0;
	private float maskFilterSpecular = 0;
	private float[] maskFilterDirection = null;
	private BlurMaskFilter.Blur maskBlurType = null;
	@Override
	public MaskFilter setMaskFilter(MaskFilter maskfilter) {
		if(maskfilter == null) {
			maskFilterType = 0;
			maskBlurType = null;
			maskFilterRadius = 0;
			maskFilterAmbient = 0;
			maskFilterSpecular = 0;
			maskFilterDirection = null;
		}
		return super.setMaskFilter(maskfilter);
	}
	public MaskFilter setBlurMaskFilter(float radius, BlurMaskFilter.Blur style) {
		maskFilterType = 1;
		maskFilterRadius = radius;
		maskBlurType = style;
		return super.setMaskFilter(new BlurMaskFilter(radius, style));
	}
	public MaskFilter setEmbossMaskFilter(float[] direction, float ambient, float specular, float blurRadius) {
		maskFilterType = 2;
		maskFilterRadius = blurRadius;
		maskFilterAmbient = ambient;
		maskFilterSpecular = specular;
		// readObject rebuilds direction from exactly three floats, so the array stored here is
		// expected to hold three.
		maskFilterDirection = direction;
		return super.setMaskFilter(new EmbossMaskFilter(direction, ambient, specular, blurRadius));
	}
	
	@Override
	public PathEffect setPathEffect(PathEffect effect) {
		return super.setPathEffect(effect);
	}
	
	@Override
	public Rasterizer setRasterizer(Rasterizer rasterizer) {
		return super.setRasterizer(rasterizer);
	}
	
	@Override
	public Shader setShader(Shader shader) {
		return super.setShader(shader);
	}
	
	/**
	 * This write order is the stream format, and readObject must read the same fields in the same
	 * order. Each filter block is an int type code followed only by that type's arguments; for
	 * example, a blur mask writes 1, then the radius, then the Blur enum.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(this.getColor());
		out.writeInt(this.getFlags());
		// A boolean precedes the optional shadow block so the reader knows whether three floats
		// and a color follow.
		if(shadowStore != null) {
			out.writeBoolean(true);
			for(float f : shadowStore)
				out.writeFloat(f);
			out.writeInt(shadowStoreColor);
		}
		else
			out.writeBoolean(false);
		out.writeObject(this.getStrokeCap());
		out.writeObject(this.getStrokeJoin());
		out.writeFloat(this.getStrokeMiter());
		out.writeFloat(this.getStrokeWidth());
		out.writeObject(this.getStyle());
		out.writeObject(this.getTextAlign());
		out.writeFloat(this.getTextScaleX());
		out.writeFloat(this.getTextSize());
		out.writeFloat(this.getTextSkewX());
		
		out.writeInt(colorFilterType);
		switch(colorFilterType) {
		case 1:
			out.writeInt(colorFilterColor);
			out.writeObject(colorFilterMode);
			break;
		case 2:
		case 3:
			// Types 2 and 3 write the whole array with no length, 20 floats for a matrix and 2 for
			// lighting; the reader derives the count from the type code.
			for(float f : colorFilterColors)
				out.writeFloat(f);
			break;
		}
		
		out.writeInt(xferType);
		switch(xferType) {
		case 1:
			out.writeObject(xferPDM);
			break;
		case 2:
			out.writeInt(xferStoreInt1);
			break;
		case 3:
			out.writeInt(xferStoreInt1);
			out.writeInt(xferStoreInt2);
			out.writeObject(xferAXM);
			break;
		}
		
		out.writeInt(maskFilterType);
		switch(maskFilterType) {
		case 1:
			out.writeFloat(maskFilterRadius);
			out.writeObject(maskBlurType);
			break;
		case 2:
			for(float f : maskFilterDirection)
				out.writeFloat(f);
			out.writeFloat(maskFilterAmbient);
			out.writeFloat(maskFilterSpecular);
			out.writeFloat(maskFilterRadius);
			break;
		}
		
		// Only this string is written for the shader; see needsToLoadShaderHack.
		out.writeObject(bitmapShaderHack);
	}
	/**
	 * Java evaluates method arguments left to right, so nested read calls consume the stream in
	 * the order writeObject produced it.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		this.setColor(in.readInt());
		this.setFlags(in.readInt());
		if(in.readBoolean()) {
			// setShadowLayer receives the unscaled stored values, so it applies the density
			// scaling once and refills shadowStore.
			this.setShadowLayer(in.readFloat(), in.readFloat(), in.readFloat(), in.readInt());
		}
		this.setStrokeCap((Paint.Cap)in.readObject());
		this.setStrokeJoin((Paint.Join)in.readObject());
		this.setStrokeMiter(in.readFloat());
		this.setStrokeWidth(in.readFloat());
		this.setStyle((Paint.Style) in.readObject());
		this.setTextAlign((Paint.Align) in.readObject());
		this.setTextScaleX(in.readFloat());
		this.setTextSize(in.readFloat());
		this.setTextSkewX(in.readFloat());
		
		// Each case calls the same recording setter used at build time, so the type fields are
		// refilled for a later writeObject; a code matching no case leaves the filter as it is.
		int type = in.readInt();
		switch(type) {
		case 0:
			this.setColorFilter(null);
			break;
		case 1:
			this.setPorterDuffColorFilter(in.readInt(), (PorterDuff.Mode)in.readObject());
			break;
		case 2:
			float[] f = new float[20];
			for(int i = 0; i < 20; i++)
				f[i] = in.readFloat();
			this.setMatrixColorFilter(f);
			break;
		case 3:
			this.setLightingColorFilter((int)in.readFloat(), (int)in.readFloat());
			break;
		}
		
		type = in.readInt();
		switch(type) {
		case 0:
			this.setXfermode(null);
			break;
		case 1:
			this.setPorterDuffXfermode((PorterDuff.Mode)in.readObject());
			break;
		case 2:
			this.setPixelXorXfermode(in.readInt());
			break;
		case 3:
			this.setAvoidXfermode(in.readInt(), in.readInt(), (AvoidXfermode.Mode)in.readObject());
			break;
		}
		
		type = in.readInt();
		switch(type) {
		case 0:
			this.setMaskFilter(null);
			break;
		case 1:
			this.setBlurMaskFilter(in.readFloat(), (BlurMaskFilter.Blur)in.readObject());
			break;
		case 2:
			// Array elements and arguments are evaluated left to right: three direction floats,
			// then ambient, specular and blur radius, matching the write order.
			this.setEmbossMaskFilter(new float[] {in.readFloat(), in.readFloat(), in.readFloat()},
					in.readFloat(),
					in.readFloat(),
					in.readFloat());
			break;
		}
		
		bitmapShaderHack = (String)in.readObject();
	}
}
