/*
 * Holds one named layer of map vector paths, together with its drawing paint, the union of the
 * paths' bounds and an optional repeating texture. Drawing goes through getPaintLevelForLevel,
 * which copies basePaint and adjusts it by zoom level, magnification and group name. The group
 * then strokes or fills only the paths whose bounds meet the visible rectangle. setName loads the
 * texture into basePaint's shader, so a textured group needs its name set before drawing. Custom
 * writeObject and readObject fix the stream layout, and cleanUp releases the texture bitmap.
 */
package meridian.util.svgparse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import meridian.model.App;
import meridian.util.Dev;
import meridian.util.MeridianResources;

public class PathGroup implements Serializable
{
	private static final long serialVersionUID = -8262606101816852880L;
	
	/**
	 * Scale applied to the texture shader's matrix in buildPaints; 1 keeps the bitmap at its own
	 * size.
	 */
	public float textureScale;
	public SerializablePaint basePaint;				/// The paint that will be used to draw paths that are specified with this information... subject to scale hack
	public ArrayList<SerializablePath> paths;	/// All the paths that will be drawn... attribute values added to the paint object for attribute linking
	/**
	 * Grows with each addPath; SVG uses it to skip the whole group when it misses the drawn
	 * rectangle.
	 */
	public SerializableRectF bounds;
	public boolean hidden;
	public int parentIndex;
	
	private Bitmap shaderBitmap;
	private BitmapShader bitmapShader;
	
	private String groupName;
		
	public PathGroup()
	{
		textureScale = 1.0f;
		basePaint = new SerializablePaint();	
		paths = new ArrayList<SerializablePath>();
		bounds = new SerializableRectF();
		hidden = false;
		parentIndex = 0;
	}

	public void drawRect(RectF r, int zoomLevel, float magnification, Canvas canvas) 
	{
		RectF tempRect = new RectF();
		// A null paint means the group is skipped at this level, as for interior walls at any
		// level above 0.
		Paint paintLevel = getPaintLevelForLevel(zoomLevel, magnification);
		if (paintLevel != null)
		{
			if (paintLevel.getShader() != null)
			{
				// Textured paints draw while holding basePaint's lock, so only one thread at a
				// time draws with this group's texture.
				synchronized (basePaint)
				{
					for (SerializablePath p : paths)
					{
						// Each path's bounds are recomputed on every draw and tested against r, so
						// paths entirely off the visible area are skipped.
						p.computeBounds(tempRect, false);
						if (RectF.intersects(r, tempRect))
						{				
							canvas.drawPath(p, paintLevel);
						}
					}
				}
			}
			else
			{
				paintLevel.setAntiAlias(true);
				for (SerializablePath p : paths)
				{
					p.computeBounds(tempRect, false);
					if (RectF.intersects(r, tempRect))
					{
						canvas.drawPath(p, paintLevel);
					}
				}
			}
		}
		// Yields after each group so that other threads get a turn during a long redraw.
		Thread.yield();
	}

	/**
	 * Hand-coded levels to alter rendering for different zooms.
	 */
	public synchronized Paint getPaintLevelForLevel (int zoomLevel, float magnification)
	{
		// Works on a copy, so changes made for one zoom level never alter basePaint itself.
		Paint p = new Paint(basePaint);
		if (bitmapShader != null)
		{
			p.setShader(bitmapShader);
		}
		// Clamps the zoom level to 0 through 7; for example, 12 acts as 7 and -1 as 0.
		int level = Math.max (Math.min (zoomLevel, 7), 0);
		
		// Scale shadowing by screen density, correcting for image downscaling.
		if (magnification < 1) {
			// Only downscaled drawing widens strokes and shadows. With density 2 and magnification
			// 0.5 the factor is 4, so a stroke of 1 becomes 4.
			p.setStrokeWidth(p.getStrokeWidth() * Dev.DENSITY / magnification);
			if (basePaint.shadowStore != null) {
				// The shadow radius gets an extra factor of 2. The color is rebuilt from the
				// stored RGB bits only, so the shadow is opaque whatever alpha shadowStoreColor
				// holds.
				p.setShadowLayer(
						2 * basePaint.shadowStore[0] * Dev.DENSITY / magnification,
						basePaint.shadowStore[1] * Dev.DENSITY / magnification,
						basePaint.shadowStore[2] * Dev.DENSITY / magnification,
						Color.rgb(
								basePaint.shadowStoreColor >> 16 & 0xFF,
								basePaint.shadowStoreColor >> 8 & 0xFF,
								basePaint.shadowStoreColor & 0xFF
						));
			}
		}
		
		// Name rules apply only to named groups; an unnamed group, or one with an empty name,
		// keeps its texture at every level.
		if (groupName != null && groupName.length () != 0)
		{
			if (groupName.compareTo ("floor") == 0 || groupName.compareTo ("floors") == 0 || groupName.startsWith ("base_"))
			{
				// Copying basePaint again discards the scaling above and restores basePaint's
				// texture shader. The switch keeps that texture at levels 0 and 1, but the check
				// after this chain clears it for level 1 as well.
				p.set(basePaint);
				p.clearShadowLayer();
				p.setStyle(Paint.Style.FILL);
				p.setAlpha(255);
				switch (level)
				{
					case 0:
					case 1:
						break;
					default:
					{
						p.setShader(null);
					}
					break;
				}
			}
			else if (groupName.compareTo ("concessions") == 0 || groupName.startsWith ("accent_"))
			{
				p.setStyle(Paint.Style.FILL);
				p.setAlpha(255);
				switch (level)
				{
					case 0:
					case 1:
						break;
					default:
					{
						p.clearShadowLayer();
						p.setShader(null);
					}
					break;
				}
			}
			else if (groupName.compareTo ("exterior-walls") == 0 || groupName.startsWith ("outline_"))
			{
				// Outlines are stroked. From level 3 their shadow is cleared, and from level 5
				// alpha is forced opaque and the texture is removed.
				p.setStyle(Paint.Style.STROKE);
				switch (level)
				{
					case 0:
						break;
					
					case 1:
						break;
					case 2:
						break;
						
					case 3:
					{
						p.clearShadowLayer();
					}
					break;

					case 4:
					{
						p.clearShadowLayer();
					}
					break;
					
					case 5:
					{
						p.clearShadowLayer();
						p.setAlpha(255);
						p.clearShadowLayer();
						p.setAlpha(255);
						p.setShader(null);
					}
					break;
					
					case 6:
					{
						p.clearShadowLayer();
						p.setAlpha(255);
						p.clearShadowLayer();
						p.setAlpha(255);
						p.setShader(null);
					}
					break;
					
					// Level 7 runs on into the default block, which applies the same settings
					// again.
					case 7:
					{
						p.clearShadowLayer();
						p.setAlpha(255);
						p.clearShadowLayer();
						p.setAlpha(255);
						p.setShader(null);
					}	
					
					default:
					{
						p.clearShadowLayer();
						p.setAlpha(255);
						p.setShader(null);
					}
					break;
				}
			}
			else if (groupName.compareTo ("streets") == 0 ||
					groupName.compareTo ("restrooms") == 0 ||
					groupName.compareTo ("stairs-elevators") == 0 ||
					groupName.compareTo ("inaccessible") == 0 ||
					groupName.compareTo ("walkways") == 0 ||
					groupName.compareTo ("grass") == 0 ||
					groupName.compareTo ("concrete") == 0 ||
					groupName.compareTo ("water") == 0 ||
					groupName.startsWith ("secondaryaccent_"))
			{
				// These ground-type groups keep their texture only at level 0 and lose their
				// shadow from level 6 on.
				p.setStyle(Paint.Style.FILL);
				switch (level)
				{
				case 0:
					break;
					
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					p.setShader(null);
					break;
					
				default:
				{
					p.clearShadowLayer();
					p.setShader(null);
				}
					break;
				}
			}
			else if (groupName.compareTo ("interior-walls") == 0 || groupName.startsWith ("secondaryoutline_"))
			{
				// Interior walls are stroked only at level 0; at every other level p becomes null
				// and the caller draws nothing.
				p.setStyle(Paint.Style.STROKE);
				switch (level)
				{
					case 0:
						break;
						
					case 1:
					{
						p.clearShadowLayer();
						p.setAlpha(255);
						p = null;
					}
					
					case 2:
						p = null;
						break;
						
					case 3:
						p = null;
						break;
						
					case 4:
						p = null;
						break;
						
					case 5:
						p = null;
						break;
						
					case 6:
						p = null;
						break;
						
					case 7:
						p = null;
						break;	
					
					default:
						p = null;
					break;
				}
			}
			// Whatever its type, a named group drawn above level 0 never keeps a texture shader.
			if (p != null && level > 0) {
				p.setShader (null);
			}
		}
		
		return p;
	}

	/**
	 * Looks up the texture named by bitmapShaderHack and installs it on basePaint as a repeating,
	 * scaled shader. Any failure is printed and leaves the group untextured.
	 */
	private void buildPaints (Context ctx)
	{
		//TODO: Should alpha 1 paints be prevented from attempting to draw?
		//TODO: Should paints be generated for greyscale levels?
		if (basePaint != null && basePaint.bitmapShaderHack != null && basePaint.bitmapShaderHack.length () != 0)
		{
			try
			{
				shaderBitmap = MeridianResources.getBitmapForTexture (ctx, basePaint.bitmapShaderHack);
				if (shaderBitmap != null)
				{
					Matrix bitmapShaderMatrix = new Matrix ();
					// Uses textureScale as already set, which is why readObject reads the scale
					// before calling setName.
					bitmapShaderMatrix.setScale (textureScale, textureScale);
					bitmapShader = new BitmapShader (shaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					bitmapShader.setLocalMatrix (bitmapShaderMatrix);
					basePaint.setShader (bitmapShader);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void cleanUp ()
	{
		if (basePaint != null)
		{
			// Removing the shader from basePaint first keeps later paint copies from referring to
			// the recycled bitmap.
			basePaint.setShader (null);
		}
		if (bitmapShader != null)
		{
			bitmapShader = null;
		}
		if (shaderBitmap != null && ! shaderBitmap.isRecycled ())
		{
			// Recycling frees the bitmap's pixels, and the isRecycled check lets cleanUp run more
			// than once.
			shaderBitmap.recycle ();
		}
	}

	public void addPath(SerializablePath path)
	{
		paths.add(path);
		RectF tempBounds = new RectF();
		(path).computeBounds(tempBounds, false);
		// bounds starts empty, so the first union takes that path's bounds and each later union
		// widens them.
		bounds.union(tempBounds);
	}

	public String getName() 
	{
		return groupName;
	}

	public void setName(String strName) 
	{
		// Setting the name also reloads the texture through the current App's context, so that
		// context must be available.
		this.groupName = new String (strName);

		buildPaints(App.getCurrent().context);
	}
	
	private void writeObject(ObjectOutputStream out)
			throws IOException {
		// Null fields are written as empty defaults, so readObject always reads the same sequence:
		// paint, bounds, scale, hidden flag, name, parent index, path count, then each path.
		if (basePaint != null) {
			out.writeObject(basePaint);
		} else {
			out.writeObject(new SerializablePaint());
		}
		if (bounds != null) {
			out.writeObject(bounds);
		} else {
			out.writeObject(new SerializableRectF());
		}
		out.writeFloat(textureScale);
		out.writeBoolean(hidden);

		if (groupName != null) {
			out.writeObject(groupName);
		} else {
			// An absent name is written as "", which counts as unnamed in getPaintLevelForLevel
			// after reading.
			out.writeObject("");
		}
		out.writeInt(parentIndex);
		if (paths != null && paths.size() > 0) {
			out.writeInt(paths.size());
			for (SerializablePath i: paths) {
				out.writeObject(i);
			}
		} else {
			out.writeInt(0);
		}
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {		
		// Fields are read in exactly the order writeObject wrote them, and basePaint and
		// textureScale must be in place before setName builds the texture.
		basePaint = (SerializablePaint) in.readObject();
		bounds = (SerializableRectF) in.readObject();
		textureScale = in.readFloat();
		hidden = in.readBoolean();
		setName((String)in.readObject());
		parentIndex = in.readInt();

		// The constructor does not run during deserialization, so paths is null here and is
		// created before the paths are added.
		if(paths == null) {
			paths = new ArrayList<SerializablePath>();
		}
		int arraySize = in.readInt();
		for (int i = 0; i < arraySize; i++) {
			paths.add((SerializablePath)(in.readObject()));
		}

	}
	
}
