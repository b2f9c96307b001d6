package meridian.model;

import android.location.Location;

class LocUtil {

  public static Location fromLatLon(double lat, double lon) {
    Location l = new Location("");
    l.setLatitude(lat);
    l.setLongitude(lon);
    return l;
  }
  
  /**
   * Takes flat x,y pairs and sums straight segment lengths; fewer than two points give 0. Example:
   * (0,0),(3,4) gives 5.
   */
  public static float distOfPointPath(int...points) {
    if (points.length <= 3)
      return 0;
    float dist = 0;
    
    // Calculate the length of a series of points.
    // Note: this version assumes a series and not a grid, so it skips points
    //    0 1
    // ->[] []->
    int i = 4; 
    // A trailing odd value is ignored since steps go two at a time.
    while (i <= points.length) {
      int xdist = points[i-2] - points[i-4];
      int ydist = points[i-1] - points[i-3];
      dist = (float)(dist + Math.sqrt(xdist * xdist + ydist * ydist));

      i+=2;
    }
    
    return dist;
  }
}
