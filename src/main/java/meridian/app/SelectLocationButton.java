/*
 * A styled button that picks its background, icon and text colors from the current app theme's
 * inner style, dark or light.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import meridian.model.App;
import meridian.model.Theme;

public class SelectLocationButton extends Button {
	
	public SelectLocationButton(Context context) {
		this(context, null);
	}
	
	@SuppressLint("NewApi")
	public SelectLocationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int bgId;
		int iconId;

		int textColor;
		int shadowColor;
		float shadowY = 1.0f;
		
		// The dark style pairs the light icon with white text and a black shadow offset upward;
		// the light style uses the dark icon, gray text and a white shadow below.
		if (App.getCurrent().theme.innerStyle == Theme.Style.DARK) {
			bgId = R.drawable.btn_select_location_dark;
			iconId = R.drawable.mr_header_icon_meridian_light;
			textColor = Color.WHITE;
			shadowColor = Color.BLACK;
			shadowY = -1.0f;
		} else {
			bgId = R.drawable.btn_select_location;
			iconId = R.drawable.mr_header_icon_meridian_dark;
			textColor = Color.rgb(85, 85, 85);
			shadowColor = Color.WHITE;
		}
		
		Drawable bg = getResources().getDrawable(bgId);
		// setBackground exists only from Jelly Bean onward, so older versions use
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(bg);
		} else {
			setBackground(bg);
		}
		Drawable icon = getResources().getDrawable(iconId);
		this.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		
		setText(R.string.select_location_button_text);
		setTextSize(16.0f);
		setTypeface(null, Typeface.BOLD);
		setTextColor(textColor);
		setShadowLayer(0.1f, 0.0f, shadowY, shadowColor);
		// Padding is given in pixels and is not scaled by density.
		setPadding(100, 10, 100, 10);
	}
}
