/*
 * Holds one graph edge's endpoint pair, direction constant, and preferred and accessible flags.
 */
package meridian.routing;

public class RoutingSegment {
    public static final int DIRECTION_BOTH = 0;
    public static final int DIRECTION_AB = 1;
    public static final int DIRECTION_BA = 2;

    public int a;
    public int b;
    public int direction;
    public float forcedDistance;

    public boolean preferred;
    public boolean accessible;
}
