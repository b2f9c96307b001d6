/*
 * Lets an implementer receive a callback when back is pressed in a child.
 */
package meridian.activity;

public interface WantsBackButton {
  public void backButtonPressedInChild();
}
