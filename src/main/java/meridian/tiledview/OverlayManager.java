package meridian.tiledview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import meridian.MeridianSDKOverlayLayoutParams;
import meridian.MeridianSDKOverlayLayoutParams.CenterMode;
import meridian.MeridianSDKOverlayManager;
import meridian.model.Placemark;
import meridian.util.AABBDynamicCollisionTree;
import meridian.util.AABBDynamicCollisionTree.AABBComparator;

/**
 * Manages the overlays of a map view, both custom overlays and internal system overlays.<br /><br />
 * Only custom overlays are retrievable, and any manipulation of currently placed overlays should only be attempted on
 * the copy received from {@link OverlayManager#getCurrentOverlays()}.
 */
public class OverlayManager implements MeridianSDKOverlayManager
{
	private AABBDynamicCollisionTree collisionTree = new AABBDynamicCollisionTree();

	private AABBComparator CollisionTest = new AABBComparator()
	{
		@Override
		public boolean intersects(RectF aabb, int proxyId)
		{
			CollisionNode node = (CollisionNode) collisionTree.userData(proxyId);

			return RectF.intersects(aabb, node.rect);
		}
	};

	private ArrayList<View>									overlayViews        = new ArrayList<View>();
	private ArrayList<View>									primaryViews        = new ArrayList<View>();
	private ArrayList<View>									customOverlayViews  = new ArrayList<View>();
	
	private TreeSet<CollisionNode>							sortedCollisionSet  = new TreeSet<CollisionNode>(new Comparator<CollisionNode>()
	{
		@Override
		public int compare(CollisionNode lhs, CollisionNode rhs)
		{
			// The comparator never returns 0, so no two nodes ever compare equal and the TreeSet
			// keeps every node, even with equal weights; higher weight sorts first. Equal weights
			// give no stable order, and contains or remove on this set will not find an element by
			// equality.
			return lhs.placemark.weight > rhs.placemark.weight ? -1 : 1;
		}
		
	});

	private PointF											baseSize            = new PointF();

	private Paint											bitmapPaint         = new Paint(Paint.FILTER_BITMAP_FLAG);

	private RectF											scratch             = new RectF();
	private RectF											scratch2            = new RectF();
	private Matrix											scratchMatrix       = new Matrix();

	private boolean											disableSystemOverlays = false;

	public boolean useCollision = false;
	
	/**
	 * Creates the manager with a base size. Overlays are measured with this size as an upper bound, and overlays whose
	 * layout params request the full parent dimension are laid out at this size.
	 * 
	 * @param size - the base size of an overlay in each dimension, may be null.
	 */
	public OverlayManager(PointF size)
	{
		if(size != null)
		{
			baseSize.set(size.x, size.y);
		}
	}

	public OverlayManager()
	{
		this(null);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void addOverlay(View view)
	{
		addOverlay(view, view.getLayoutParams());
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void addOverlay(View view, LayoutParams lp)
	{
		customOverlayViews.add(view);
		addSystemOverlay(view, lp);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void clearOverlays()
	{
		for (View v : customOverlayViews)
		{
			v.destroyDrawingCache();
			// Also removes the custom overlays from the full list so they stop drawing; system
			// overlays remain.
			overlayViews.remove(v);
		}
		customOverlayViews.clear();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void removeOverlayAtIndex(int i)
	{
		if (i < 0 || i >= customOverlayViews.size())
		{
			return;
		}

		// The view is removed from the full overlay list as well, so it stops drawing.
		View v = customOverlayViews.remove(i);
		overlayViews.remove(v);
		primaryViews.remove(v);
		v.destroyDrawingCache();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void removeOverlay(View view)
	{
		if(view != null && overlayViews.remove(view))
		{
			view.destroyDrawingCache();
		}
		
		customOverlayViews.remove(view);
		primaryViews.remove(view);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getCount()
	{
		return customOverlayViews != null ? customOverlayViews.size() : 0;
	}

	/**
	 * @inheritDoc
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<View> getCurrentOverlays()
	{
		// A shallow copy: changing the returned list does not change the managed overlays, but the
		// views are shared.
		return (ArrayList<View>) customOverlayViews.clone();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void allowSystemOverlays(boolean useSystemOverlays)
	{
		disableSystemOverlays = !useSystemOverlays;
	}

	// --------------------------------------
	// MeridianSDK special functions
	// --------------------------------------

	/**
	 * Will return the list of all overlays currently placed. This should not be used for manipulating overlays, only
	 * meant for viewing current overlays.
	 * 
	 * @return ArrayList list of all overlays
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<View> getAllCurrentOverlays()
	{
		return (ArrayList<View>) overlayViews.clone();
	}

	/**
	 * Adds a system overlay. System overlays can be cleared through {@link #clearSystemOverlays()} and
	 * {@link #clearSystemOverlaysExcept(View...)}.<br /><br />
	 * 
	 * @param view - the view to add as a system overlay.
	 */
	public void addSystemOverlay(View view)
	{
		addSystemOverlay(view, view.getLayoutParams());
	}

	/**
	 * Adds a system overlay. System overlays can be cleared through {@link #clearSystemOverlays()} and
	 * {@link #clearSystemOverlaysExcept(View...)}.<br /><br />
	 * 
	 * @param view - the view to add as a system overlay.
	 * @param lp - the overlay parameters.
	 */
	public void addSystemOverlay(View view, LayoutParams lp)
	{
		addSystemOverlay(view, lp, false);
	}

	/**
	 * Adds a system overlay. System overlays can be cleared through {@link #clearSystemOverlays()} and
	 * {@link #clearSystemOverlaysExcept(View...)}.<br /><br />
	 * 
	 * @param view - the view to add as a system overlay.
	 * @param lp - the overlay parameters.
	 * @param isprimary - forces the overlay to always draw on top, ignoring overlay collision rejection.
	 */
	public synchronized void addSystemOverlay(View view, LayoutParams lp, boolean isprimary)
	{
		// AT_MOST lets a view be smaller than the base size; with a base size of zero every
		// wrap-content view measures to zero.
		int wSpec = MeasureSpec.makeMeasureSpec((int) baseSize.x, MeasureSpec.AT_MOST);
		int hSpec = MeasureSpec.makeMeasureSpec((int) baseSize.y, MeasureSpec.AT_MOST);

		if (lp == null)
		{
			lp = generateDefaultLayoutParams();
		}

		// Layout params of any other type are replaced, keeping only width and height, with
		// position at the origin and center mode CENTER.
		if (!checkLayoutParams(lp))
		{
			lp = generateLayoutParams(lp);
		}

		view.measure(wSpec, hSpec);
		MeridianSDKOverlayLayoutParams mlp = (MeridianSDKOverlayLayoutParams) lp;
		view.setLayoutParams(mlp);

		int wPos = mlp.width;

		// Match-parent sizes are resolved to the base size, wrap-content sizes to the measured
		// size; any explicit size is used as given.
		if (wPos == LayoutParams.FILL_PARENT || wPos == LayoutParams.MATCH_PARENT)
		{
			wPos = (int) baseSize.x;
		}

		if (wPos == LayoutParams.WRAP_CONTENT)
		{
			wPos = view.getMeasuredWidth();
		}

		int hPos = mlp.height;

		if (hPos == LayoutParams.FILL_PARENT || hPos == LayoutParams.MATCH_PARENT)
		{
			hPos = (int) baseSize.y;
		}

		if (hPos == LayoutParams.WRAP_CONTENT)
		{
			hPos = view.getMeasuredHeight();
		}

		view.layout(0, 0, wPos, hPos);
		// Drawing uses the view's drawing cache bitmap, so caching must be on before the view can
		// appear.
		view.setDrawingCacheEnabled(true);
		
		overlayViews.add(view);
		
		if(isprimary)
			primaryViews.add(view);
	}

	/**
	 * Removes all overlays, including system overlays.
	 */
	public synchronized void clearAllOverlays()
	{
		for (View v : overlayViews)
		{
			v.destroyDrawingCache();
		}

		primaryViews.clear();
		overlayViews.clear();
		customOverlayViews.clear();
	}

	/**
	 * Removes all system overlays.
	 */
	public synchronized void clearSystemOverlays()
	{
		Iterator<View> iter = overlayViews.iterator();

		while (iter.hasNext())
		{
			View v = iter.next();

			// Custom overlays live in both lists; only views that are not also custom are removed.
			if (!customOverlayViews.contains(v))
			{
				v.destroyDrawingCache();
				iter.remove();
			}
		}

		primaryViews.clear();
	}

	/**
	 * Removes all system overlays except for the ones provided.
	 * 
	 * @param views array list of views to leave behind when removing overlays
	 */
	public synchronized void clearSystemOverlaysExcept(View... views)
	{
		Iterator<View> iter = overlayViews.iterator();

		while (iter.hasNext())
		{
			View v = iter.next();

			if (!customOverlayViews.contains(v))
			{
				boolean contains = false;

				for (View e : views)
				{
					if (e == v)
					{
						contains = true;
						break;
					}
				}

				if (!contains)
				{
					v.destroyDrawingCache();
					iter.remove();
				}
			}
		}
		
		// Primary views not named in the arguments lose primary status, including custom ones.
		Iterator<View> iter2 = primaryViews.iterator();

		while (iter2.hasNext())
		{
			View v = iter2.next();

			boolean contains = false;

			for (View e : views)
			{
				if (e == v)
				{
					contains = true;
					break;
				}
			}

			if (!contains)
			{
				iter2.remove();
			}
		}
	}

	// --------------------------------------
	// Base overlay size
	// --------------------------------------

	/**
	 * Retrieve the base size of an overlay. This size is used on default views before the dimensions of a view have
	 * been adjusted by the custom overlay layout params.
	 * 
	 * @return PointF - the base size of an overlay
	 */
	public PointF getBaseSize()
	{
		return baseSize;
	}

	/**
	 * Override the base size of an overlay. This size will be used on all default views before changing overlay layout
	 * parameters.
	 * 
	 * @param size - the new class base size of an overlay
	 */
	void setBaseSize(PointF size)
	{
		baseSize.set(size.x, size.y);
	}

	// --------------------------------------
	// Rendering functions
	// --------------------------------------

	void drawOverlaysToCanvas(Canvas canvas, float currentScale, float maxScale, float minScale, float rotation)
	{
		// Cleared at the start of each frame, since nodes are rebuilt from the overlay list on
		// every draw.
		if (useCollision) sortedCollisionSet.clear();
		
		if (overlayViews != null && overlayViews.size() > 0)
		{
			try
			{
				// Iterating over an array snapshot keeps a concurrent add or remove on the list
				// from throwing during the loop.
				Object[] array = overlayViews.toArray();

				for (Object o : array)
				{
					View view = (View) o;

					if (view == null) continue;

					if (disableSystemOverlays)
					{
						if (!customOverlayViews.contains(view)) continue;
					}
					
					// Primary views are skipped here and drawn in the last pass, so they paint
					// over everything else.
					if(primaryViews.contains(view)) continue;

					MeridianSDKOverlayLayoutParams lp = (MeridianSDKOverlayLayoutParams) view.getLayoutParams();

					// The 5% margins widen the visible band slightly: with hideAbove at 2, the
					// overlay stays visible up to a scale of about 2.105.
					if (lp.hideAbove > 0 && currentScale * 0.95 > lp.hideAbove) continue;
					if (lp.hideBelow > 0 && currentScale * 1.05 < lp.hideBelow) continue;

					if (useCollision && lp.associatedPlacemark != null)
					{
						sortedCollisionSet.add(new CollisionNode(view, lp, (Placemark) lp.associatedPlacemark));
					}
					else
					{
						scratch.set(lp.x, lp.y, lp.x + view.getWidth(), lp.y + view.getHeight());

						float px = 0;
						float py = 0;

						// Without scale the rectangle and center point are divided by the current
						// scale so the overlay keeps a constant on-screen size; at scale 2 a 40 px
						// view covers 20 map units.
						if (!lp.scale)
						{
							scratch.set(scratch.left, scratch.top, scratch.left + scratch.width() / currentScale,
									scratch.top + scratch.height() / currentScale);

							px = lp.centerX / currentScale;
							py = lp.centerY / currentScale;
						}
						else
						{
							switch (lp.smode)
							{
								// With FROM_MAX the size is fixed in map units so the overlay
								// shows at its natural size when the map is at maxScale; FROM_MIN
								// does the same for minScale.
								case FROM_MAX:
									scratch.set(scratch.left, scratch.top, scratch.left + scratch.width() / maxScale,
											scratch.top + scratch.height() / maxScale);
									break;
								case FROM_MIN:
									scratch.set(scratch.left, scratch.top, scratch.left + scratch.width() / minScale,
											scratch.top + scratch.height() / minScale);
									break;
								default:
									break;
							}
						}

						canvas.save();

						switch (lp.cmode)
						{
							case CENTER:
								// Center
								scratch.offset(-scratch.width() / 2f, -scratch.height() / 2f);
								if (!lp.rotate)
								{
									// The rotation is given in radians and converted to degrees;
									// rotating by its negative cancels the map rotation so the
									// overlay stays upright when rotate is false.
									canvas.rotate((float) (((-rotation) * 180) / Math.PI), scratch.centerX(),
											scratch.centerY());
								}
								break;

							case CENTER_BOTTOM:
								//Center bottom
								scratch.offset(-scratch.width() / 2f, -scratch.height());
								if (!lp.rotate)
								{
									canvas.rotate((float) (((-rotation) * 180) / Math.PI), scratch.centerX(), scratch.bottom);
								}
								break;

							case CENTER_TOP:
								//Center top
								scratch.offset(-scratch.width() / 2f, 0f);
								if (!lp.rotate)
								{
									canvas.rotate((float) (((-rotation) * 180) / Math.PI), scratch.centerX(), scratch.top);
								}
								break;

							case CENTER_POINT:
								// Custom center point
								scratch.offset(-px, -py);
								if (!lp.rotate)
								{
									canvas.rotate((float) (((-rotation) * 180) / Math.PI), scratch.left + px, scratch.top + py);
								}
								break;

							default:
								break;
						}

						// Off-screen rectangles are tested after the rotation is applied to the
						// canvas, so the check uses the rotated clip.
						if (!canvas.quickReject(scratch, Canvas.EdgeType.BW))
						{
							Bitmap b = view.getDrawingCache();

							if (b != null && !b.isRecycled())
							{
								canvas.drawBitmap(b, null, scratch, bitmapPaint);
							}
						}

						canvas.restore();
					}
				}
				
				// Every proxy from the previous frame is released before the collision pass, so
				// collisions are judged only against what this frame draws.
				collisionTree.releaseAllProxies();
				
				Iterator<CollisionNode> collisionIterator = sortedCollisionSet.iterator();
				
				while(collisionIterator.hasNext())
				{
					CollisionNode node = collisionIterator.next();
					
					View view = node.view;
					MeridianSDKOverlayLayoutParams lp = node.layoutParams;
					
					scratch.set(lp.x, lp.y, lp.x + view.getWidth(), lp.y + view.getHeight());

					float px = 0;
					float py = 0;

					if (!lp.scale)
					{
						scratch.set(scratch.left, scratch.top, scratch.left + scratch.width() / currentScale,
								scratch.top + scratch.height() / currentScale);

						px = lp.centerX / currentScale;
						py = lp.centerY / currentScale;
					}
					else
					{
						switch (lp.smode)
						{
							case FROM_MAX:
								scratch.set(scratch.left, scratch.top, scratch.left + scratch.width() / maxScale,
										scratch.top + scratch.height() / maxScale);
								break;
							case FROM_MIN:
								scratch.set(scratch.left, scratch.top, scratch.left + scratch.width() / minScale,
										scratch.top + scratch.height() / minScale);
								break;
							default:
								break;
						}
					}

					canvas.save();
					// Reset so an overlay with rotate set, or with a center mode that sets no
					// rotation, is not tested with the rotation left from the previous node.
					scratchMatrix.reset();

					switch (lp.cmode)
					{
						case CENTER:
							// Center
							scratch.offset(-scratch.width() / 2f, -scratch.height() / 2f);
							if (!lp.rotate)
							{
								canvas.rotate((float) (((-rotation) * 180) / Math.PI), scratch.centerX(),
										scratch.centerY());

								scratchMatrix.setRotate((float) (((-rotation) * 180) / Math.PI), scratch.centerX(),
										scratch.centerY());
							}
							break;

						case CENTER_BOTTOM:
							//Center bottom
							scratch.offset(-scratch.width() / 2f, -scratch.height());
							if (!lp.rotate)
							{
								canvas.rotate((float) (((-rotation) * 180) / Math.PI), scratch.centerX(), scratch.bottom);
								scratchMatrix.setRotate((float) (((-rotation) * 180) / Math.PI), scratch.centerX(),
										scratch.bottom);
							}
							break;

						case CENTER_TOP:
							//Center top
							scratch.offset(-scratch.width() / 2f, 0f);
							if (!lp.rotate)
							{
								canvas.rotate((float) (((-rotation) * 180) / Math.PI), scratch.centerX(), scratch.top);
								scratchMatrix.setRotate((float) (((-rotation) * 180) / Math.PI), scratch.centerX(),
										scratch.top);
							}
							break;

						case CENTER_POINT:
							// Custom center point
							scratch.offset(-px, -py);
							if (!lp.rotate)
							{
								canvas.rotate((float) (((-rotation) * 180) / Math.PI), scratch.left + px,
										scratch.top + py);
								scratchMatrix.setRotate((float) (((-rotation) * 180) / Math.PI), scratch.left + px,
										scratch.top + py);
							}
							break;

						default:
							break;
					}

					if(!canvas.quickReject(scratch, Canvas.EdgeType.BW))
					{
						// The collision rectangle is the drawn rectangle mapped through the same
						// rotation as the canvas, so the axis-aligned bounds of a rotated overlay
						// are tested, not its unrotated rectangle.
						scratch2.set(scratch);
						scratchMatrix.mapRect(scratch2);
						node.rect.set(scratch2);
						
						// Nodes are visited highest weight first, so a rectangle that overlaps any
						// rectangle already claimed this frame is skipped and the heavier overlay
						// wins the space.
						if(!collisionTree.query(CollisionTest, scratch2))
						{
							collisionTree.claimProxy(node.rect, node);
							
							Bitmap b = view.getDrawingCache();

							if (b != null && !b.isRecycled())
							{
								canvas.drawBitmap(b, null, scratch, bitmapPaint);
							}
						}
					}

					canvas.restore();
				}
				
				// Primary views are drawn directly, ignoring collision rejection, so they paint
				// over everything else.
				array = primaryViews.toArray();

				for (Object o : array)
				{
					View view = (View) o;

					if (view == null) continue;

					if (disableSystemOverlays)
					{
						if (!customOverlayViews.contains(view)) continue;
					}

					MeridianSDKOverlayLayoutParams lp = (MeridianSDKOverlayLayoutParams) view.getLayoutParams();

					if (lp.hideAbove > 0 && currentScale * 0.95 > lp.hideAbove) continue;
					if (lp.hideBelow > 0 && currentScale * 1.05 < lp.hideBelow) continue;

					{
						scratch.set(lp.x, lp.y, lp.x + view.getWidth(), lp.y + view.getHeight());

						float px = 0;
						float py = 0;

						if (!lp.scale)
						{
							scratch.set(scratch.left, scratch.top, scratch.left + scratch.width() / currentScale,
									scratch.top + scratch.height() / currentScale);

							px = lp.centerX / currentScale;
							py = lp.centerY / currentScale;
						}
						else
						{
							switch (lp.smode)
							{
								case FROM_MAX:
									scratch.set(scratch.left, scratch.top, scratch.left + scratch.width() / maxScale,
											scratch.top + scratch.height() / maxScale);
									break;
								case FROM_MIN:
									scratch.set(scratch.left, scratch.top, scratch.left + scratch.width() / minScale,
											scratch.top + scratch.height() / minScale);
									break;
								default:
									break;
							}
						}

						canvas.save();

						switch (lp.cmode)
						{
							case CENTER:
								// Center
								scratch.offset(-scratch.width() / 2f, -scratch.height() / 2f);
								if (!lp.rotate)
								{
									canvas.rotate((float) (((-rotation) * 180) / Math.PI), scratch.centerX(),
											scratch.centerY());
								}
								break;

							case CENTER_BOTTOM:
								//Center bottom
								scratch.offset(-scratch.width() / 2f, -scratch.height());
								if (!lp.rotate)
								{
									canvas.rotate((float) (((-rotation) * 180) / Math.PI), scratch.centerX(), scratch.bottom);
								}
								break;

							case CENTER_TOP:
								//Center top
								scratch.offset(-scratch.width() / 2f, 0f);
								if (!lp.rotate)
								{
									canvas.rotate((float) (((-rotation) * 180) / Math.PI), scratch.centerX(), scratch.top);
								}
								break;

							case CENTER_POINT:
								// Custom center point
								scratch.offset(-px, -py);
								if (!lp.rotate)
								{
									canvas.rotate((float) (((-rotation) * 180) / Math.PI), scratch.left + px, scratch.top + py);
								}
								break;

							default:
								break;
						}

						if (!canvas.quickReject(scratch, Canvas.EdgeType.BW))
						{
							Bitmap b = view.getDrawingCache();

							if (b != null && !b.isRecycled())
							{
								canvas.drawBitmap(b, null, scratch, bitmapPaint);
							}
						}

						canvas.restore();
					}
				}
			}
			catch (Exception ex)
			{
				// Any exception in a frame is printed and the rest of that frame is dropped rather
				// than failing the draw call.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the first overlay in insertion order whose rotated bounds contain the point, using
	 * the same hide bands, scaling and anchoring as drawing; hidden system overlays and collision
	 * rejection are not considered.
	 */
	View getFirstOverlayAtPoint(float x, float y, float currentScale, float minScale, float maxScale, float rotation)
	{
		RectF scratch = new RectF();
		Matrix matrix = new Matrix();
		
		if (overlayViews != null && overlayViews.size() > 0)
		{
			Object[] array = overlayViews.toArray();

			for (Object o : array)
			{
				if (o instanceof View)
				{
					View view = (View) o;

					MeridianSDKOverlayLayoutParams lp = (MeridianSDKOverlayLayoutParams) view.getLayoutParams();

					if (lp.hideAbove > 0 && 0.95f * currentScale > lp.hideAbove) continue;
					if (lp.hideBelow > 0 && currentScale * 1.05 < lp.hideBelow) continue;

					scratch.set(lp.x, lp.y, lp.x + view.getWidth(), lp.y + view.getHeight());

					float px = 0;
					float py = 0;

					if (!lp.scale)
					{
						scratch.set(scratch.left, scratch.top, scratch.left + scratch.width() / currentScale,
								scratch.top + scratch.height() / currentScale);

						px = lp.centerX / currentScale;
						py = lp.centerY / currentScale;
					}
					else
					{
						switch (lp.smode)
						{
							case FROM_MAX:
								scratch.set(scratch.left, scratch.top, scratch.left + scratch.width() / maxScale,
										scratch.top + scratch.height() / maxScale);
								break;
							case FROM_MIN:
								scratch.set(scratch.left, scratch.top, scratch.left + scratch.width() / minScale,
										scratch.top + scratch.height() / minScale);
								break;
							default:
								break;
						}
					}

					matrix.reset();

					switch (lp.cmode)
					{
						case CENTER:
							// Center
							scratch.offset(-scratch.width() / 2f, -scratch.height() / 2f);
							if (!lp.rotate)
							{
								matrix.setRotate((float) (((-rotation) * 180f) / Math.PI), scratch.centerX(),
										scratch.centerY());
							}
							break;

						case CENTER_BOTTOM:
							//Center bottom
							scratch.offset(-scratch.width() / 2f, -scratch.height());
							if (!lp.rotate)
							{
								matrix.setRotate((float) (((-rotation) * 180f) / Math.PI), scratch.centerX(), scratch.bottom);
							}
							break;

						case CENTER_TOP:
							//Center top
							scratch.offset(-scratch.width() / 2f, 0f);
							if (!lp.rotate)
							{
								matrix.setRotate((float) (((-rotation) * 180f) / Math.PI), scratch.centerX(), scratch.top);
							}
							break;

						case CENTER_POINT:
							// Custom center point
							scratch.offset(-px, -py);
							if (!lp.rotate)
							{
								matrix.setRotate((float) (((-rotation) * 180f) / Math.PI), scratch.left + px,
										scratch.top + py);
							}
							break;

						default:
							break;
					}

					// The matrix is reset for each view, so a view with rotate set is tested
					// without rotation.
					matrix.mapRect(scratch);

					if (scratch.contains(x, y)) { return view; }
				}
			}
		}

		return null;
	}

	// --------------------------------------
	// LayoutParams generation
	// --------------------------------------

	private class CollisionNode
	{
		MeridianSDKOverlayLayoutParams layoutParams;
		RectF rect = new RectF();
		Placemark placemark;
		View view;
		
		public CollisionNode(View view, MeridianSDKOverlayLayoutParams lp, Placemark pm)
		{
			layoutParams = lp;
			this.view = view;
			placemark = pm;
		}
	}
	
	private MeridianSDKOverlayLayoutParams generateDefaultLayoutParams()
	{
		return new MeridianSDKOverlayLayoutParams(0, 0, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				CenterMode.CENTER, true, false);
	}

	private MeridianSDKOverlayLayoutParams generateLayoutParams(LayoutParams p)
	{
		return new MeridianSDKOverlayLayoutParams(0, 0, p.width, p.height, CenterMode.CENTER, true, false);
	}

	private boolean checkLayoutParams(LayoutParams p)
	{
		return p instanceof MeridianSDKOverlayLayoutParams;
	}
}
