package meridian.util.svgparse;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A RectF that serializes its four edges (RectF itself is not Serializable, so they are written by
 * hand in left, top, right, bottom order).
 */
public class SerializableRectF extends RectF implements Serializable {

	private static final long serialVersionUID = 1906415406213962263L;

	public SerializableRectF() {
		super();
	}

	/**
	 * Must write the edges in the same left, top, right, bottom order that readObject reads them,
	 * or deserialized rects come back with swapped edges.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeFloat(left);
		out.writeFloat(top);
		out.writeFloat(right);
		out.writeFloat(bottom);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		set(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
	}
}
