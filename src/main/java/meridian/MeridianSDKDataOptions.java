/*
 * Holds builder-style choices for what is preloaded after an app loads: all maps, all placemarks,
 * or named ids of either. Setters return the same object so calls can be chained. The
 * package-private fields are read directly by the SDK's preload step, which may rewrite the map id
 * set.
 */
package meridian;

import java.util.HashSet;
import java.util.List;

public class MeridianSDKDataOptions
{
    boolean preloadAllMaps = false;
    boolean preloadAllPlacemarks = false;
    HashSet<String> preloadedMapIds = new HashSet<String>();
    HashSet<String> preloadedPlacemarkIds = new HashSet<String>();
    boolean preloadWasSuccessful = false;
    boolean preloadPortals;

    private MeridianSDKDataOptions()
    {}

    public static MeridianSDKDataOptions generateDefaultOptions()
    {
        return new MeridianSDKDataOptions();
    }

    /**
     * Preloads every map and placemark; the load form without options uses these.
     */
    public static MeridianSDKDataOptions generateLegacyOptions()
    {
        MeridianSDKDataOptions options = new MeridianSDKDataOptions();
        options.preloadAllMaps      = true;
        options.preloadAllPlacemarks= true;
        return options;
    }

    public MeridianSDKDataOptions preloadMaps(boolean preload)
    {
        preloadAllMaps = preload;
        return this;
    }

    public MeridianSDKDataOptions preloadPlacemarks(boolean preload)
    {
        preloadAllPlacemarks = preload;
        return this;
    }

    public MeridianSDKDataOptions addPreloadPlacemarkIds(List<String> placemarkIds)
    {
        // A null or empty list is ignored, and ids already present are stored once because the
        // sets drop duplicates.
        if( placemarkIds != null && placemarkIds.size() >= 1 )
        {
            preloadedPlacemarkIds.addAll(placemarkIds);
        }
        return this;
    }

    public MeridianSDKDataOptions addPreloadMapIds(List<String> mapIds)
    {
        if( mapIds != null && mapIds.size() >= 1)
        {
            preloadedMapIds.addAll(mapIds);
        }
        return this;
    }

    /**
     * True if either flag is on or either id set is non-empty. When false, the load sends
     * loadingFinished without preloading.
     */
    boolean needsToPreload()
    {
        return  preloadAllMaps ||
                preloadAllPlacemarks ||
                preloadedMapIds.size() > 0||
                preloadedPlacemarkIds.size() > 0;
    }
}
