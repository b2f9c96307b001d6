/*
 * Float getters for an annotation's center coordinates and its X and Y position.
 */
package meridian.model;

public interface AnnotationView {
	public float getCenterX();
	public float getCenterY();
	public float getX();
	public float getY();
}
