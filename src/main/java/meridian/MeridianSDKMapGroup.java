package meridian;

/**
 * Groups maps, for example floors of one building.
 */
public interface MeridianSDKMapGroup {
    
    /**
     * The identifier of this group.
     * @return string identifier
     */
	String getIdentifier();
    
    /**
     * A user-visible name for this group. Likely "Floors" or "Buildings".
     * @return string name
     */
	String getName();

}
