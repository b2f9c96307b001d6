/*
 * Parses the stream into a DOM with external DTD loading off, indexes elements by id, then walks
 * the tree carrying the inherited Style and accumulated Matrix down to each element. Each drawable
 * shape becomes a SerializablePath baked into root coordinates, and add files it once for its fill
 * and once for its stroke into a PathGroup chosen by group name and paint key. groups, names and
 * keys are parallel lists that grow together, and names and limits are completed only after the
 * walk.
 */
package meridian.util.svgparse;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns an SVG document into PathGroups: one group for each <g id> (split further only where the
 * paint of its shapes changes), in document order. A fill of url(#name) names the texture
 * mr_texture_<name>; a filter holding feDropShadow becomes the paint's shadow layer. The document's
 * viewBox (or its width and height) gives the limits, in the units the paths are in.
 */
public class SVGParser {

	/** Scale of the texture tiles; copied into every group parsed. */
	public static float textureScale = 1.0f;

	private final Map<String, Element> ids = new HashMap<String, Element>();
	private final ArrayList<PathGroup> groups = new ArrayList<PathGroup>();
	private final ArrayList<String> names = new ArrayList<String>();
	/**
	 * keys[i] is the paint key of groups[i] and names[i] its group name; add appends to all three
	 * together.
	 */
	private final ArrayList<String> keys = new ArrayList<String>();

	/**
	 * Parses and closes the stream. Returns null for a null stream.
	 */
	public static SVG getSVGFromInputStream(InputStream in) throws Exception {
		if (in == null)
			return null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			try {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				// Not every parser knows this feature; those load no DTD anyway.
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Element root = builder.parse(in).getDocumentElement();
			// Parse errors, including bad path data, propagate to the caller; the stream is still
			// closed below.
			return new SVGParser().parse(root);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	private SVG parse(Element root) {
		collectIds(root);
		Matrix matrix = new Matrix();
		RectF limits = new RectF();
		// Example: viewBox 10 20 100 50 shifts content by -10,-20 and gives limits 0,0,100,50;
		// width and height are then ignored.
		float[] viewBox = numbers(root.getAttribute("viewBox"));
		if (viewBox.length == 4) {
			limits.set(0, 0, viewBox[2], viewBox[3]);
			matrix.setTranslate(-viewBox[0], -viewBox[1]);
		} else {
			limits.set(0, 0, length(root.getAttribute("width")), length(root.getAttribute("height")));
		}
		Style style = new Style();
		walk(root, style, matrix, "");
		for (int i = 0; i < groups.size(); i++) {
			// Last, because setName builds the texture shader from the paint and textureScale.
			groups.get(i).setName(names.get(i));
		}
		if (limits.isEmpty()) {
			for (PathGroup g : groups)
				limits.union(g.bounds);
		}
		return new SVG(groups, limits);
	}

	private void collectIds(Element e) {
		String id = e.getAttribute("id");
		if (id.length() > 0)
			ids.put(id, e);
		for (Element child : children(e))
			collectIds(child);
	}

	private void walk(Element e, Style parent, Matrix parentMatrix, String groupName) {
		// Style comes first, so display:none or visibility:hidden drops the element and its whole
		// subtree before any transform work.
		Style style = parent.child(e);
		if (style.hidden)
			return;
		Matrix matrix = new Matrix(parentMatrix);
		// The copy keeps siblings from sharing a transform; preConcat applies the element's own
		// transform before its ancestors'.
		matrix.preConcat(transform(e.getAttribute("transform")));
		String tag = tag(e);
		if (tag.equals("g") || tag.equals("svg") || tag.equals("a")) {
			// Only a g with an id starts a new group name; nested groups without one, svg and a
			// keep the name they inherited.
			if (tag.equals("g") && e.getAttribute("id").length() > 0)
				groupName = e.getAttribute("id");
			for (Element child : children(e))
				walk(child, style, matrix, groupName);
			return;
		}
		SerializablePath path = shape(e, tag);
		if (path == null)
			return;
		if (!matrix.isIdentity())
			path.transform(matrix);
		// mapRadius gives the mean scale of a unit radius: under scale(2) a stroke-width of 3
		// becomes 6.
		float scale = matrix.mapRadius(1f);
		// A shape with both fill and stroke is added twice, fill first, so its stroke lands in a
		// later group.
		if (style.fill != null)
			add(groupName, path, style, style.fill, style.fillOpacity, Paint.Style.FILL, 0);
		if (style.stroke != null && style.strokeWidth > 0)
			add(groupName, path, style, style.stroke, style.strokeOpacity, Paint.Style.STROKE, style.strokeWidth * scale);
	}

	/**
	 * Adds the path to the last group of this name when its paint matches, else to a new group.
	 */
	private void add(String name, SerializablePath path, Style style, String paint, float opacity, Paint.Style paintStyle, float width) {
		// Example: fill-opacity 0.5 under an accumulated opacity of 0.5 gives 0.25, so alpha is
		// round(63.75) = 64; products outside 0..1 are clamped.
		int alpha = Math.round(255 * Math.max(0, Math.min(1, opacity * style.opacity)));
		String texture = null;
		int color = Color.BLACK;
		// For url(#wood) red the texture is wood and red becomes the colour; with nothing after
		// the parenthesis the colour is gray.
		if (paint.startsWith("url(")) {
			int end = paint.indexOf(')');
			texture = paint.substring(paint.indexOf('#') + 1, end < 0 ? paint.length() : end).trim();
			String fallback = end < 0 ? "" : paint.substring(end + 1).trim();
			color = fallback.length() > 0 ? color(fallback, Color.GRAY) : Color.GRAY;
		} else {
			color = color(paint, Color.BLACK);
		}
		String key = name + "|" + paintStyle + "|" + color + "|" + alpha + "|" + width + "|" + texture + "|" + style.filter;
		int last = names.lastIndexOf(name);
		PathGroup group;
		// Only the most recent group is reused, so red, blue, red shapes under one g make three
		// groups in draw order.
		if (last >= 0 && last == groups.size() - 1 && keys.get(last).equals(key)) {
			group = groups.get(last);
		} else {
			group = new PathGroup();
			group.textureScale = textureScale;
			group.parentIndex = names.indexOf(name) < 0 ? groups.size() : names.indexOf(name);
			SerializablePaint p = group.basePaint;
			p.setAntiAlias(true);
			p.setStyle(paintStyle);
			p.setColor(color);
			p.setAlpha(alpha);
			p.setStrokeWidth(width);
			p.setStrokeCap(style.cap);
			p.setStrokeJoin(style.join);
			p.bitmapShaderHack = texture;
			shadow(p, style.filter);
			groups.add(group);
			names.add(name);
			keys.add(key);
		}
		group.addPath(path);
	}

	/**
	 * filter="url(#id)" whose filter holds an feDropShadow (dx, dy, stdDeviation, flood-color).
	 */
	private void shadow(SerializablePaint p, String filter) {
		if (filter == null || !filter.startsWith("url(") || filter.indexOf(')') < 0)
			return;
		// url(#glow) looks up the element with id glow; an unknown id leaves the paint without a
		// shadow.
		Element f = ids.get(filter.substring(filter.indexOf('#') + 1, filter.indexOf(')')).trim());
		if (f == null)
			return;
		for (Element child : children(f)) {
			if (tag(child).equals("feDropShadow")) {
				// Reading flood-color through Style.child accepts it as an attribute or in a style
				// declaration; black when absent.
				String flood = new Style().child(child).flood;
				// stdDeviation becomes the blur radius and dx, dy the offset, each 2 when missing;
				// a later feDropShadow child replaces an earlier layer.
				p.setShadowLayer(floatAttr(child, "stdDeviation", 2), floatAttr(child, "dx", 2), floatAttr(child, "dy", 2),
						color(flood == null ? "black" : flood, Color.BLACK) & 0xFFFFFF);
			}
		}
	}

	private SerializablePath shape(Element e, String tag) {
		SerializablePath path = new SerializablePath();
		if (tag.equals("path")) {
			// A malformed number in d throws out of the whole parse, not just this shape.
			new PathData(e.getAttribute("d"), path).parse();
		} else if (tag.equals("rect")) {
			float x = floatAttr(e, "x", 0), y = floatAttr(e, "y", 0);
			float w = floatAttr(e, "width", 0), h = floatAttr(e, "height", 0);
			// -1 marks an absent radius: one given radius is copied to the other, and none gives
			// square corners. Clamping to half the side turns rx=30 on a 40x100 rect into 20 and
			// 30.
			float rx = floatAttr(e, "rx", -1), ry = floatAttr(e, "ry", -1);
			if (w <= 0 || h <= 0)
				return null;
			if (rx < 0)
				rx = ry;
			if (ry < 0)
				ry = rx;
			RectF r = new RectF(x, y, x + w, y + h);
			if (rx > 0)
				path.addRoundRect(r, Math.min(rx, w / 2), Math.min(ry, h / 2), Path.Direction.CW);
			else
				path.addRect(r, Path.Direction.CW);
		} else if (tag.equals("circle")) {
			float r = floatAttr(e, "r", 0);
			if (r <= 0)
				return null;
			path.addCircle(floatAttr(e, "cx", 0), floatAttr(e, "cy", 0), r, Path.Direction.CW);
		} else if (tag.equals("ellipse")) {
			float cx = floatAttr(e, "cx", 0), cy = floatAttr(e, "cy", 0);
			float rx = floatAttr(e, "rx", 0), ry = floatAttr(e, "ry", 0);
			if (rx <= 0 || ry <= 0)
				return null;
			path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
		} else if (tag.equals("polygon") || tag.equals("polyline")) {
			float[] p = numbers(e.getAttribute("points"));
			// At least one point pair is needed; a trailing odd number is dropped by the i + 1
			// bound below.
			if (p.length < 4)
				return null;
			path.moveTo(p[0], p[1]);
			for (int i = 2; i + 1 < p.length; i += 2)
				path.lineTo(p[i], p[i + 1]);
			if (tag.equals("polygon"))
				path.close();
		} else if (tag.equals("line")) {
			path.moveTo(floatAttr(e, "x1", 0), floatAttr(e, "y1", 0));
			path.lineTo(floatAttr(e, "x2", 0), floatAttr(e, "y2", 0));
		} else {
			// defs, pattern, filter, text and the like draw nothing here.
			return null;
		}
		return path;
	}

	/** The painting properties in force on an element, inherited from its parents. */
	private static class Style {
		String fill = "black";
		String stroke = null;
		float strokeWidth = 1;
		float fillOpacity = 1;
		float strokeOpacity = 1;
		float opacity = 1;
		Paint.Cap cap = Paint.Cap.BUTT;
		Paint.Join join = Paint.Join.MITER;
		String filter = null;
		String flood = null;
		boolean hidden = false;

		/**
		 * Copies the inherited properties, then applies this element's own; flood and hidden are
		 * not inherited, but a hidden parent is never walked into anyway.
		 */
		Style child(Element e) {
			Style s = new Style();
			s.fill = fill;
			s.stroke = stroke;
			s.strokeWidth = strokeWidth;
			s.fillOpacity = fillOpacity;
			s.strokeOpacity = strokeOpacity;
			s.opacity = opacity;
			s.cap = cap;
			s.join = join;
			s.filter = filter;
			Map<String, String> a = new HashMap<String, String>();
			NamedNodeMap attrs = e.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
				a.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue().trim());
			// Declarations in style are put after the attributes, so style="fill:red" overrides
			// fill="blue" on the same element.
			String css = a.get("style");
			if (css != null) {
				for (String decl : css.split(";")) {
					int colon = decl.indexOf(':');
					if (colon > 0)
						a.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
				}
			}
			// opacity multiplies into the inherited value (0.5 inside 0.5 gives 0.25), while
			// fill-opacity and stroke-opacity replace theirs; none clears fill, stroke and filter.
			for (Map.Entry<String, String> entry : a.entrySet()) {
				String k = entry.getKey(), v = entry.getValue();
				if (k.equals("fill"))
					s.fill = v.equals("none") ? null : v;
				else if (k.equals("stroke"))
					s.stroke = v.equals("none") ? null : v;
				else if (k.equals("stroke-width"))
					s.strokeWidth = length(v);
				else if (k.equals("fill-opacity"))
					s.fillOpacity = length(v);
				else if (k.equals("stroke-opacity"))
					s.strokeOpacity = length(v);
				else if (k.equals("opacity"))
					s.opacity *= length(v);
				else if (k.equals("stroke-linecap"))
					s.cap = v.equals("round") ? Paint.Cap.ROUND : v.equals("square") ? Paint.Cap.SQUARE : Paint.Cap.BUTT;
				else if (k.equals("stroke-linejoin"))
					s.join = v.equals("round") ? Paint.Join.ROUND : v.equals("bevel") ? Paint.Join.BEVEL : Paint.Join.MITER;
				else if (k.equals("filter"))
					s.filter = v.equals("none") ? null : v;
				else if (k.equals("flood-color"))
					s.flood = v;
				else if ((k.equals("display") && v.equals("none")) || (k.equals("visibility") && v.equals("hidden")))
					s.hidden = true;
			}
			return s;
		}
	}

	/** The d attribute: M L H V C S Q T A Z, absolute and relative, written as absolute calls. */
	private static class PathData {
		private final String d;
		private final SerializablePath path;
		private int pos = 0;
		/**
		 * x, y is the current point, startX, startY the subpath start that Z returns to, and
		 * ctrlX, ctrlY the last control point that S and T reflect.
		 */
		private float x, y, startX, startY, ctrlX, ctrlY;

		PathData(String d, SerializablePath path) {
			this.d = d;
			this.path = path;
		}

		/**
		 * Reads one segment per pass; prev keeps the last command so S and T know whether to
		 * reflect.
		 */
		void parse() {
			char cmd = 0, prev = 0;
			while (true) {
				skipSeparators();
				if (pos >= d.length())
					break;
				char c = d.charAt(pos);
				if (Character.isLetter(c)) {
					cmd = c;
					pos++;
				} else if (cmd == 0 || cmd == 'Z' || cmd == 'z') {
					// Numbers with no command before them, or after a close, end parsing and keep
					// what was drawn.
					break;
				} else if (cmd == 'M') {
					// Numbers after a moveto repeat as lineto, so M10 10 20 20 gives moveTo(10,10)
					// then lineTo(20,20).
					cmd = 'L';
				} else if (cmd == 'm') {
					cmd = 'l';
				}
				boolean rel = Character.isLowerCase(cmd);
				// Relative commands add the current point: from (10,10), l5 0 ends at (15,10).
				float ox = rel ? x : 0, oy = rel ? y : 0;
				switch (Character.toUpperCase(cmd)) {
				case 'M':
					x = ox + number();
					y = oy + number();
					startX = x;
					startY = y;
					path.moveTo(x, y);
					break;
				case 'L':
					x = ox + number();
					y = oy + number();
					path.lineTo(x, y);
					break;
				case 'H':
					x = ox + number();
					path.lineTo(x, y);
					break;
				case 'V':
					y = oy + number();
					path.lineTo(x, y);
					break;
				case 'C': {
					float x1 = ox + number(), y1 = oy + number();
					float x2 = ox + number(), y2 = oy + number();
					cubic(x1, y1, x2, y2, ox + number(), oy + number());
					break;
				}
				case 'S': {
					// After a curve whose second control was (8,2), ending at (10,0), the first
					// control is (12,-2); after any other command it is the current point.
					boolean smooth = "CcSs".indexOf(prev) >= 0;
					float x1 = smooth ? 2 * x - ctrlX : x, y1 = smooth ? 2 * y - ctrlY : y;
					float x2 = ox + number(), y2 = oy + number();
					cubic(x1, y1, x2, y2, ox + number(), oy + number());
					break;
				}
				case 'Q': {
					float x1 = ox + number(), y1 = oy + number();
					quad(x1, y1, ox + number(), oy + number());
					break;
				}
				case 'T': {
					boolean smooth = "QqTt".indexOf(prev) >= 0;
					quad(smooth ? 2 * x - ctrlX : x, smooth ? 2 * y - ctrlY : y, ox + number(), oy + number());
					break;
				}
				case 'A': {
					// Radii and rotation are never offset; only the endpoint is relative.
					float rx = number(), ry = number(), angle = number();
					boolean large = flag(), sweep = flag();
					arc(rx, ry, angle, large, sweep, ox + number(), oy + number());
					break;
				}
				case 'Z':
					path.close();
					x = startX;
					y = startY;
					break;
				default:
					return;
				}
				prev = cmd;
			}
		}

		private void cubic(float x1, float y1, float x2, float y2, float x3, float y3) {
			path.cubicTo(x1, y1, x2, y2, x3, y3);
			ctrlX = x2;
			ctrlY = y2;
			x = x3;
			y = y3;
		}

		private void quad(float x1, float y1, float x2, float y2) {
			path.quadTo(x1, y1, x2, y2);
			ctrlX = x1;
			ctrlY = y1;
			x = x2;
			y = y2;
		}

		/** An elliptical arc as cubic curves of at most 90 degrees each (SVG's endpoint form). */
		private void arc(float rx, float ry, float angle, boolean large, boolean sweep, float x2, float y2) {
			double x1 = x, y1 = y;
			rx = Math.abs(rx);
			ry = Math.abs(ry);
			// A zero radius degrades to a straight line, and matching endpoints give only a
			// zero-length line.
			if (rx == 0 || ry == 0 || (x1 == x2 && y1 == y2)) {
				path.lineTo(x2, y2);
				x = x2;
				y = y2;
				return;
			}
			double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
			double dx = (x1 - x2) / 2, dy = (y1 - y2) / 2;
			double x1p = cos * dx + sin * dy, y1p = -sin * dx + cos * dy;
			double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
			// Radii too small to join the endpoints are scaled up just enough: rx=ry=1 from (0,0)
			// to (4,0) gives lambda 4 and radii 2.
			if (lambda > 1) {
				rx *= Math.sqrt(lambda);
				ry *= Math.sqrt(lambda);
			}
			double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
			double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
			// large == sweep picks the negative root of the two possible centres; max(0, ...)
			// absorbs rounding below zero. In the example num is 0, so the centre is the midpoint
			// (2,0).
			double coef = Math.sqrt(Math.max(0, num / den)) * (large == sweep ? -1 : 1);
			double cxp = coef * rx * y1p / ry, cyp = -coef * ry * x1p / rx;
			double cx = cos * cxp - sin * cyp + (x1 + x2) / 2, cy = sin * cxp + cos * cyp + (y1 + y2) / 2;
			double theta = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
			// delta is forced to the sweep direction; in the example theta is pi and delta is -pi,
			// kept as is for sweep 0.
			double delta = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - theta;
			if (sweep && delta < 0)
				delta += 2 * Math.PI;
			else if (!sweep && delta > 0)
				delta -= 2 * Math.PI;
			// The 1e-9 keeps exact multiples of 90 degrees from gaining a segment; the example's
			// -pi gives 2.
			int segments = (int)Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-9);
			// k is the handle length that makes each cubic hug its arc, about 0.552 for a quarter
			// turn.
			double step = delta / segments, k = 4.0 / 3.0 * Math.tan(step / 4);
			for (int i = 0; i < segments; i++) {
				double a1 = theta + i * step, a2 = a1 + step;
				double e1x = Math.cos(a1), e1y = Math.sin(a1), e2x = Math.cos(a2), e2y = Math.sin(a2);
				double[] p = {
						e1x - k * e1y, e1y + k * e1x,
						e2x + k * e2y, e2y - k * e2x,
						e2x, e2y };
				float[] q = new float[6];
				for (int j = 0; j < 6; j += 2) {
					double px = p[j] * rx, py = p[j + 1] * ry;
					q[j] = (float)(cos * px - sin * py + cx);
					q[j + 1] = (float)(sin * px + cos * py + cy);
				}
				// The last endpoint is set exactly so rounding never leaves a gap before the next
				// segment.
				if (i == segments - 1) {
					q[4] = x2;
					q[5] = y2;
				}
				path.cubicTo(q[0], q[1], q[2], q[3], q[4], q[5]);
			}
			x = x2;
			y = y2;
		}

		private void skipSeparators() {
			while (pos < d.length() && (Character.isWhitespace(d.charAt(pos)) || d.charAt(pos) == ','))
				pos++;
		}

		private boolean flag() {
			skipSeparators();
			// A flag is exactly one character, so the compact form 0 11 20 20 splits into large 1,
			// sweep 1 and endpoint 20 20.
			return pos < d.length() && d.charAt(pos++) == '1';
		}

		/**
		 * Optional sign, digits with at most one dot, then an exponent; a second dot or a sign
		 * starts the next number, so 0.5.5 reads as 0.5 and .5.
		 */
		private float number() {
			skipSeparators();
			int start = pos;
			if (pos < d.length() && (d.charAt(pos) == '-' || d.charAt(pos) == '+'))
				pos++;
			boolean dot = false;
			while (pos < d.length()) {
				char c = d.charAt(pos);
				if (Character.isDigit(c)) {
					pos++;
				} else if (c == '.' && !dot) {
					dot = true;
					pos++;
				} else if ((c == 'e' || c == 'E') && pos + 1 < d.length() && "+-0123456789".indexOf(d.charAt(pos + 1)) >= 0) {
					// The exponent is taken only when a sign or digit follows e, so in 1em the e
					// is left for the caller.
					pos += 2;
					while (pos < d.length() && Character.isDigit(d.charAt(pos)))
						pos++;
					break;
				} else {
					break;
				}
			}
			if (start == pos)
				throw new IllegalArgumentException("Bad path data at " + pos + ": " + d);
			return Float.parseFloat(d.substring(start, pos));
		}
	}

	/** A transform list: matrix, translate, scale, rotate, skewX, skewY, applied in written order. */
	private static Matrix transform(String s) {
		Matrix m = new Matrix();
		int pos = 0;
		while (true) {
			int open = s.indexOf('(', pos);
			int close = s.indexOf(')', open + 1);
			if (open < 0 || close < 0)
				break;
			String name = s.substring(pos, open).replace(",", " ").trim();
			float[] v = numbers(s.substring(open + 1, close));
			Matrix t = new Matrix();
			if (name.equals("matrix") && v.length == 6) {
				// SVG's a b c d e f fill Android's row-major matrix as [a c e; b d f; 0 0 1].
				t.setValues(new float[] { v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1 });
			} else if (name.equals("translate") && v.length > 0) {
				t.setTranslate(v[0], v.length > 1 ? v[1] : 0);
			} else if (name.equals("scale") && v.length > 0) {
				t.setScale(v[0], v.length > 1 ? v[1] : v[0]);
			} else if (name.equals("rotate") && v.length > 0) {
				if (v.length == 3)
					t.setRotate(v[0], v[1], v[2]);
				else
					t.setRotate(v[0]);
			} else if (name.equals("skewX") && v.length > 0) {
				t.setSkew((float)Math.tan(Math.toRadians(v[0])), 0);
			} else if (name.equals("skewY") && v.length > 0) {
				t.setSkew(0, (float)Math.tan(Math.toRadians(v[0])));
			}
			// preConcat keeps written order: for translate(10,0) scale(2), point (1,0) is scaled
			// to (2,0), then moved to (12,0). Unknown names or wrong counts add the identity.
			m.preConcat(t);
			pos = close + 1;
		}
		return m;
	}

	/** #rgb, #rrggbb, rgb(r,g,b) (numbers or percentages) or a colour name. */
	private static int color(String s, int otherwise) {
		s = s.trim();
		try {
			if (s.startsWith("#") && s.length() == 4) {
				return Color.parseColor(new String(new char[] { '#', s.charAt(1), s.charAt(1), s.charAt(2), s.charAt(2), s.charAt(3), s.charAt(3) }));
			}
			if (s.startsWith("rgb(")) {
				String[] parts = s.substring(4, s.indexOf(')')).split(",");
				int[] c = new int[3];
				for (int i = 0; i < 3; i++) {
					String p = parts[i].trim();
					// Percentages scale to 0..255, so 20% gives 51.
					c[i] = p.endsWith("%") ? Math.round(2.55f * Float.parseFloat(p.substring(0, p.length() - 1))) : Integer.parseInt(p);
				}
				return Color.rgb(c[0], c[1], c[2]);
			}
			return Color.parseColor(s);
		} catch (RuntimeException e) {
			// Anything these forms and Color.parseColor reject, such as too few rgb parts or an
			// unknown name, yields otherwise.
			return otherwise;
		}
	}

	private static float floatAttr(Element e, String name, float otherwise) {
		String v = e.getAttribute(name);
		return v.length() == 0 ? otherwise : length(v);
	}

	/** A number with any unit (px, pt, %...) dropped; 0 when there is none. */
	private static float length(String s) {
		float[] v = numbers(s);
		return v.length > 0 ? v[0] : 0;
	}

	private static float[] numbers(String s) {
		ArrayList<Float> list = new ArrayList<Float>();
		PathData scanner = new PathData(s, null);
		try {
			while (true) {
				scanner.skipSeparators();
				if (scanner.pos >= s.length())
					break;
				char c = s.charAt(scanner.pos);
				// Any character that cannot start a number is skipped, so units, percent signs and
				// letters act as separators: 10px 20% gives [10, 20].
				if (!Character.isDigit(c) && c != '-' && c != '+' && c != '.') {
					scanner.pos++;
					continue;
				}
				list.add(scanner.number());
			}
		} catch (IllegalArgumentException e) {
			// A lone sign or dot ends the list.
		}
		float[] v = new float[list.size()];
		for (int i = 0; i < v.length; i++)
			v[i] = list.get(i);
		return v;
	}

	private static String tag(Element e) {
		String name = e.getNodeName();
		// svg:rect gives rect; a name without a colon is returned whole, since indexOf gives -1.
		return name.substring(name.indexOf(':') + 1);
	}

	private static ArrayList<Element> children(Element e) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				list.add((Element)nodes.item(i));
		}
		return list;
	}
}
