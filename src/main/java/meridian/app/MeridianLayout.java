/*
 * Builds the MeridianActivity screen in code: a panel holding the logo and explanatory text,
 * followed by the select-location button, which the activity reaches through the getter. The
 * background comes from the current App's theme, and a dark inner style gives white text, any
 * other style black.
 */
package meridian.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import meridian.layout.LayoutHelper;
import meridian.model.App;
import meridian.model.Theme;
import meridian.view.PanelView;

public class MeridianLayout extends LinearLayout {
	private SelectLocationButton selectLocationButton;
	
	public MeridianLayout(Context context) {
		super(context);
		
		LayoutHelper lay = new LayoutHelper(context);
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundDrawable(App.getCurrent().theme.getPageTexture());
		
		PanelView view = new PanelView(context);
		LayoutParams prams = lay.getLinLayParamsWithDP(lay.fill(), lay.wrap(), 0);
		// Margins here are in pixels, while heights passed to getLinLayParamsWithDP are treated as
		// dp.
		prams.setMargins(5, 30, 5, 30);
		view.setLayoutParams(prams);
		
		final Drawable logo;
		// Used only for the text color; the logo is the same for every theme.
		boolean isInnerDark = App.getCurrent().theme.innerStyle == Theme.Style.DARK;

		logo = getResources().getDrawable(R.drawable.meridian_logo);

		ImageView imageView = new ImageView(context);
		TextView textView = new TextView(context);

		// set the target image
		imageView.setImageDrawable(logo);			
		
		// set the text
		prams.setMargins(0, 20, 0, 20);
		textView.setLayoutParams(prams);
		textView.setLineSpacing(0, 1.2f);
		textView.setTextColor(isInnerDark ? Color.WHITE : Color.BLACK);
		textView.setText(R.string.meridian_tab_copy);	
		
		selectLocationButton = new SelectLocationButton(context);
		// Fresh params give the button full width and a fixed 58 dp height.
		prams = lay.getLinLayParamsWithDP(lay.fill(), 58, 0);
		prams.setMargins(15, 30, 15, 30);
		selectLocationButton.setLayoutParams(prams);
		
		view.addView(imageView);
		view.addView(textView);
		
		this.addView(view);
		this.addView(selectLocationButton);
	}
	
	public SelectLocationButton getSelectLocationButton() {
		return selectLocationButton;
	}
}
