/*
 * Extends the platform Path so it can be serialized by keeping a log of its geometry calls. Each
 * overridden method applies the call to the underlying path and records an Action plus its float
 * arguments through addAction, which appends to two lists. writeObject writes the flat value list
 * and then the action list. readObject reads both and replays them in order through doAction,
 * which pulls arguments with nextValue from a shared cursor. Direction, fill type and boolean
 * arguments travel as float codes via the toFloat converters and their inverses. The addPath
 * overloads only log an error, and neither record nor add geometry.
 */
package meridian.util.svgparse;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SerializablePath extends Path implements Serializable{

	private static final long serialVersionUID = -1538885810295902784L;
	
	/**
	 * One entry per recorded call, in call order. Entries are never removed, so reset and rewind
	 * are appended rather than clearing the history, and replaying everything reproduces the same
	 * final path.
	 */
	private ArrayList<Action> actions = new ArrayList<Action>();
	/**
	 * Flat list of all arguments, concatenated in action order with a fixed count per Action:
	 * moveTo(1,2) then lineTo(3,4) gives actions [MOVETO, LINETO] and values [1,2,3,4].
	 */
	private ArrayList<Float> values = new ArrayList<Float>();
	
	private int position = 0;			//used in doAction - makes sure we keep track of which values to use
	
	@Override
	public void addArc(RectF oval, float startAngle, float sweepAngle) {
		super.addArc(oval, startAngle, sweepAngle);
		addAction(Action.ADDARC, 
				oval.left, oval.top, oval.right, oval.bottom, startAngle, sweepAngle);
	}
	
	@Override
	public void addCircle(float x, float y, float radius, Direction dir) {
		super.addCircle(x, y, radius, dir);
		addAction(Action.ADDCIRCLE,
				x, y, radius, toFloat(dir));
	}
	
	@Override
	public void addOval(RectF oval, Direction dir) {
		super.addOval(oval, dir);
		addAction(Action.ADDOVAL,
				oval.left, oval.top, oval.right, oval.bottom, toFloat(dir));
	}
	
	@Override
	public void addPath(Path src, float dx, float dy) {
		Log.e("SerializablePath", "addPath not supported!");
	}
	
	@Override
	public void addPath(Path src, Matrix matrix) {
		Log.e("SerializablePath", "addPath not supported!");
	}
	
	@Override
	public void addPath(Path src) {
		Log.e("SerializablePath", "addPath not supported!");
	}
	
	@Override
	public void addRect(float left, float top, float right, float bottom,
			Direction dir) {
		super.addRect(left, top, right, bottom, dir);
		addAction(Action.ADDRECT,
				left, top, right, bottom, toFloat(dir));
	}
	
	@Override
	public void addRect(RectF rect, Direction dir) {
		super.addRect(rect, dir);
		addAction(Action.ADDRECT,
				rect.left, rect.top, rect.right, rect.bottom, toFloat(dir));
	}
	
	@Override
	public void addRoundRect(RectF rect, float rx, float ry, Direction dir) {
		super.addRoundRect(rect, rx, ry, dir);
		// Uniform rx and ry are expanded to all eight corner radii so both overloads record the
		// same 13-value ADDRRECT layout, which doAction replays through the radii form.
		addAction(Action.ADDRRECT,
				rect.left, rect.top, rect.right, rect.bottom, rx, ry, rx, ry, rx, ry, rx, ry, toFloat(dir));
	}
	
	@Override
	public void addRoundRect(RectF rect, float[] radii, Direction dir) {
		super.addRoundRect(rect, radii, dir);
		addAction(Action.ADDRRECT,
				rect.left, rect.top, rect.right, rect.bottom, radii[0], radii[1], radii[2], radii[3], radii[4], radii[5], radii[6], radii[7], toFloat(dir));
	}
	
	@Override
	public void arcTo(RectF oval, float startAngle, float sweepAngle,
			boolean forceMoveTo) {
		super.arcTo(oval, startAngle, sweepAngle, forceMoveTo);
		addAction(Action.ARCTO,
				oval.left, oval.top, oval.right, oval.bottom, startAngle, sweepAngle, toFloat(forceMoveTo));
	}
	
	@Override
	public void arcTo(RectF oval, float startAngle, float sweepAngle) {
		// Delegates to the four-argument overload, which does the recording, so the call is logged
		// once as ARCTO with forceMoveTo code 0.
		arcTo(oval, startAngle, sweepAngle, false);
	}
	
	@Override
	public void close() {
		super.close();
		addAction(Action.CLOSE);
	}
	
	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3,
			float y3) {
		addAction(Action.CUBICTO,
				x1, y1, x2, y2, x3, y3);
		super.cubicTo(x1, y1, x2, y2, x3, y3);
	}
	
	@Override
	public void lineTo(float x, float y) {
		addAction(Action.LINETO,
				x, y);
		super.lineTo(x, y);
	}
	
	@Override
	public void moveTo(float x, float y) {
		addAction(Action.MOVETO,
				x, y);
		super.moveTo(x, y);
	}
	
	@Override
	public void offset(float dx, float dy, Path dst) {
		// Only an in-place offset changes this path and gets recorded; with a destination path the
		// result goes to dst and nothing is logged here.
		if(dst == null) {
			offset(dx, dy);
		}
		else
			super.offset(dx, dy, dst);
	}
	
	@Override
	public void offset(float dx, float dy) {
		addAction(Action.OFFSET,
				dx, dy);
		super.offset(dx, dy);
	}
	
	@Override
	public void quadTo(float x1, float y1, float x2, float y2) {
		addAction(Action.QUADTO,
				x1, y1, x2, y2);
		super.quadTo(x1, y1, x2, y2);
	}
	
	@Override
	public void rCubicTo(float x1, float y1, float x2, float y2, float x3,
			float y3) {
		addAction(Action.RQUBICTO,
				x1, y1, x2, y2, x3, y3);
		super.rCubicTo(x1, y1, x2, y2, x3, y3);
	}
	
	@Override
	public void rLineTo(float dx, float dy) {
		addAction(Action.RLINETO,
				dx, dy);
		super.rLineTo(dx, dy);
	}
	
	@Override
	public void rMoveTo(float dx, float dy) {
		addAction(Action.RMOVETO,
				dx, dy);
		super.rMoveTo(dx, dy);
	}
	
	@Override
	public void rQuadTo(float dx1, float dy1, float dx2, float dy2) {
		addAction(Action.RQUADTO,
				dx1, dy1, dx2, dy2);
		super.rQuadTo(dx1, dy1, dx2, dy2);
	}
	
	@Override
	public void reset() {
		addAction(Action.RESET);
		super.reset();
	}
	
	@Override
	public void rewind() {
		// Recorded as RESET, so replay calls reset rather than rewind; both empty the path.
		addAction(Action.RESET);
		super.rewind();
	}
	
	@Override
	public void setFillType(FillType ft) {
		// The fill type is stored as a float code from toFloat(FillType).
		addAction(Action.SETFILL,
				toFloat(ft));
		super.setFillType(ft);
	}
	
	@Override
	public void setLastPoint(float dx, float dy) {
		addAction(Action.LASTPOINT,
				dx, dy);
		super.setLastPoint(dx, dy);
	}
	
	@Override
	public void toggleInverseFillType() {
		addAction(Action.TOGGLE);
		super.toggleInverseFillType();
	}
	
	@Override
	public void transform(Matrix matrix, Path dst) {
		if(dst == null)
			transform(matrix);
		else
			super.transform(matrix, dst);
	}
	
	@Override
	public void transform(Matrix matrix) {
		// The matrix is captured as its nine values in getValues order so doAction can rebuild it
		// with setValues.
		float[] values = new float[9];
		matrix.getValues(values);
		addAction(Action.TRANSFORM,
				values);
		super.transform(matrix);
	}
	
	
	
	
	
	
	
	
	
	
	
	/*********************************************************
	 * 
	 * Here begins non-deriving methods
	 * 
	 *********************************************************/
	
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Each list is written as a count followed by its elements; an empty or null list writes
		// only 0, which readObject reads as no entries.
		if(values != null && values.size() > 0) {
			out.writeInt(values.size());
			for(float i : values)
				out.writeFloat(i);
		}
		else {
			out.writeInt(0);
		}
		if(actions != null && actions.size() > 0) {
			out.writeInt(actions.size());
			for(Action i : actions)
				out.writeObject(i);
		}
		else {
			out.writeInt(0);
		}
	}
	
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int valCount = in.readInt();
		// Field initializers do not run for a deserialized Serializable object, so both lists
		// start null here and must be created before filling.
		if(values == null)
			values = new ArrayList<Float>();
		for(int i = 0; i < valCount; i++)
			values.add(in.readFloat());
		int actionCount = in.readInt();
		if(actions == null)
			actions = new ArrayList<Action>();
		for(int i = 0; i < actionCount; i++)
			actions.add((Action)in.readObject());
		
		// Replay starts the cursor at 0, and each doAction call advances it by exactly the number
		// of values its action recorded. The lists therefore line up only when read back as the
		// matched pair writeObject wrote.
		this.position = 0;
		for(Action action : actions)
			doAction(action);
	}
	
	/**
	 * Actions with no arguments, such as CLOSE, pass an empty varargs array and add no values.
	 */
	private void addAction(Action action, float... f) {
		actions.add(action);
		if(f != null) {
			for(float f2 : f) {
				values.add(f2);
			}
		}
	}
	
	
	
	/*********************************************************
	 * Enums
	 *********************************************************/
	private enum Action {
		//Methods derived from Path
		ADDARC, ADDCIRCLE, ADDOVAL,
		/**
		 * Values consumed per constant: ADDARC 6, ADDCIRCLE 4, ADDOVAL 5, ADDRECT 5, ADDRRECT 13,
		 * ARCTO 7, CUBICTO and RQUBICTO 6, QUADTO and RQUADTO 4, SETFILL 1, TRANSFORM 9, the other
		 * point and offset actions 2, and CLOSE, RESET and TOGGLE none.
		 */
		ADDRECT, ADDRRECT, ARCTO,
		CLOSE, CUBICTO, LINETO,
		MOVETO, OFFSET, QUADTO, 
		RQUBICTO, RLINETO, RMOVETO, 
		RQUADTO, RESET, SETFILL, 
		LASTPOINT, TOGGLE, TRANSFORM
	}
	
	
	
	
	
	
	
	
	
	
	
	
	

	/*********************************************************
	 * 
	 * Here lies ways to make methods that need enums accept floats
	 * 
	 *********************************************************/
	
	private Direction toDirection(float f) {
		// Code 1 maps to CCW; 0 and any other value fall back to CW.
		Direction dir;
		switch((int)f) {		case 0: dir = Direction.CW;
			break;
		case 1: dir = Direction.CCW;
			break;
		default: dir = Direction.CW;
			break;
		}
		return dir;
	}
	private boolean toBoolean(float f) {
		// Only exactly 1 counts as true, matching toFloat(boolean), which writes 1 or 0.
		if(f == 1)
			return true;
		return false;
	}
	private FillType toFillType(float f) {
		// Codes 0 to 3 mirror toFloat(FillType); any other code yields null.
		FillType fill;
		switch((int)f) {		case 0: fill = FillType.EVEN_ODD;
			break;
		case 1: fill = FillType.INVERSE_EVEN_ODD;
			break;
		case 2: fill = FillType.INVERSE_WINDING;
			break;
		case 3: fill = FillType.WINDING;
			break;
		default: fill = null;
			break;
		}
		return fill;
	}
	
	private float toFloat(FillType f) {
		float fill;
		switch(f) {
		case EVEN_ODD: fill = 0;
			break;
		case INVERSE_EVEN_ODD: fill = 1;
			break;
		case INVERSE_WINDING: fill = 2;
			break;
		case WINDING: fill = 3;
			break;
		default: fill = 0;
			break;
		}
		return fill;
	}
	private float toFloat(Direction dir) {
		float dirRet;
		switch(dir) {
		case CW: dirRet = 0;
		break;
		case CCW: dirRet = 1;
		break;
		default: dirRet = 0;
		}
		return dirRet;
	}
	private float toFloat(boolean b) {
		float f;
		if(b)
			f = 1;
		else
			f = 0;
		return f;
	}
	
	
	
	
	
	private float nextValue() {
		// Post-increment returns the current value and then advances the shared cursor, so
		// successive calls walk the values in recorded order.
		return values.get(position++);
	}
	
	
	private void doAction(Action action) {
		// Calls go to super, so replay applies geometry without appending to actions or values
		// again. Java's left-to-right argument evaluation makes each nextValue sequence match the
		// order addAction stored; for example, ADDOVAL reads left, top, right, bottom, then the
		// direction code.
		switch(action) {
		case ADDARC:
			super.addArc(new RectF(nextValue(), nextValue(), nextValue(), nextValue()), nextValue(), nextValue());
			break;
		case ADDCIRCLE:
			super.addCircle(nextValue(), nextValue(), nextValue(), toDirection(nextValue()));
			break;
		case ADDOVAL:
			super.addOval(new RectF(nextValue(), nextValue(), nextValue(), nextValue()), toDirection(nextValue()));
			break;
		case ADDRECT:
			super.addRect(nextValue(), nextValue(), nextValue(), nextValue(), toDirection(nextValue()));
			break;
		case ADDRRECT:
			super.addRoundRect(
					new RectF(nextValue(), nextValue(), nextValue(), nextValue()), 
					new float[] {
							nextValue(), nextValue(), nextValue(), nextValue(), nextValue(), nextValue(), nextValue(), nextValue()
					}, toDirection(nextValue()));
			break;
		case ARCTO:
			super.arcTo(new RectF(nextValue(), nextValue(), nextValue(), nextValue()), nextValue(), nextValue(), toBoolean(nextValue()));
			break;
		case CLOSE:
			super.close();
			break;
		case CUBICTO:
			super.cubicTo(nextValue(), nextValue(), nextValue(), nextValue(), nextValue(), nextValue());
			break;
		case LINETO:
			super.lineTo(nextValue(), nextValue());
			break;
		case MOVETO:
			super.moveTo(nextValue(), nextValue());
			break;
		case OFFSET:
			super.offset(nextValue(), nextValue());
			break;
		case QUADTO:
			super.quadTo(nextValue(), nextValue(), nextValue(), nextValue());
			break;
		case RQUBICTO:
			super.rCubicTo(nextValue(), nextValue(), nextValue(), nextValue(), nextValue(), nextValue());
			break;
		case RLINETO:
			super.rLineTo(nextValue(), nextValue());
			break;
		case RMOVETO:
			super.rMoveTo(nextValue(), nextValue());
			break;
		case RQUADTO:
			super.rQuadTo(nextValue(), nextValue(), nextValue(), nextValue());
			break;
		case RESET:
			super.reset();
			break;
		case SETFILL:
			super.setFillType(toFillType(nextValue()));
			break;
		case LASTPOINT:
			super.setLastPoint(nextValue(), nextValue());
			break;
		case TOGGLE:
			super.toggleInverseFillType();
			break;
		case TRANSFORM:
			// The nine values are restored in the order getValues produced them when the transform
			// was recorded.
			Matrix matrix = new Matrix();
			matrix.setValues(new float[]{
					nextValue(), nextValue(), nextValue(),
					nextValue(), nextValue(), nextValue(),
					nextValue(), nextValue(), nextValue()});
			super.transform(matrix);
			break;
		}
	}
	
	
}
