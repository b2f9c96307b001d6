/*
 * String constants for the app's custom permissions for push messaging and map reception.
 */
package meridian.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="meridian.app.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="meridian.app.permission.MAPS_RECEIVE";
  }
}
