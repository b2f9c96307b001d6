package meridian;

/**
 * A class for providing a theme to the SDK.
 *
 */
public interface MeridianSDKTheme {

	/**
	 * Colors are packed Android ints; each has a tinted counterpart.
	 */
	public int getPrimaryColor();

	public int getPrimaryColorTinted();

	public int getSecondaryColor();

	public int getSecondaryColorTinted();

}
