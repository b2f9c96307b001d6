/*
 * Read-only view of a loaded app: identifier, theme, default map, and keyed maps and placemarks.
 */
package meridian;

import java.util.Map;

public interface MeridianSDKApp
{
    public String getIdentifier();

    public  MeridianSDKTheme getTheme();

    public MeridianSDKMap getDefaultMap();

    public Map<String, MeridianSDKMap> getMaps();

    public Map<String, MeridianSDKPlacemark> getPlacemarks();
}
