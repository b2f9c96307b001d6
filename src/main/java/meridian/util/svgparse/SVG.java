/*
 * Holds the path groups of a parsed vector drawing along with its overall limits, and draws the
 * groups that overlap a requested rectangle. Custom writeObject and readObject keep a fixed stream
 * layout of the limits followed by the counted groups. recycle releases every group's texture and
 * empties the drawing.
 */
package meridian.util.svgparse;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SVG implements Serializable
{
	private static final long serialVersionUID = -3837304887520933309L;
	private ArrayList<PathGroup> groups;
	/**
	 * Transient, so it is never written and is null after deserialization.
	 */
	private transient Picture picture;
	public SerializableRectF limits = new SerializableRectF();

	public SVG(ArrayList<PathGroup> groups, RectF limits)
	{
		this.groups = groups;
		this.limits.set(limits);
	}
	
	public void drawRect(RectF r, int level, float magnification, Canvas canvas)
	{
		// Groups whose bounds miss r are skipped whole, and each remaining group then culls its
		// own paths.
		for (PathGroup g : groups)
		{
			if (RectF.intersects (r, g.bounds))
			{
				g.drawRect(r, level, magnification, canvas);
			}
		}
	}

	public Picture getPicture() 
	{
		if (picture == null) {
		}
		
		return picture;
	}

	public PictureDrawable createPictureDrawable()
	{
		// Wraps whatever picture currently holds, which may be null.
		PictureDrawable drawable = new PictureDrawable(picture);

		return drawable;
	}

	/**
	 * Writes the limits, then the group count, then each group, and readObject reads them back in
	 * that order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		if (limits != null) {
			out.writeObject(limits);
		} else {
			out.writeObject(new SerializableRectF());
		}
		if (groups != null && groups.size() > 0) {
			out.writeInt(groups.size());
			for (PathGroup i : groups) {
				out.writeObject(i);
			}
		} else {
			out.writeInt(0);
		}

	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {	
		limits = (SerializableRectF) in.readObject();
		
		// The constructor does not run on deserialization, so groups is null here and is created
		// before it is filled.
		if(groups == null) {
			groups = new ArrayList<PathGroup>();
		}
		int groupCount = in.readInt();
		for (int i = 0; i < groupCount; i++) {
			groups.add((PathGroup)(in.readObject()));
		}	
		
	}

	public void recycle ()
	{
		if (groups != null)
		{
			for (PathGroup g : groups)
			{
				g.cleanUp ();
			}
			groups.clear ();
		}
		
		// After recycle the list is empty, so drawRect draws nothing, and limits is null.
		limits = null;
		picture = null;
	}	
}
