/*
 * Builds a white full-screen frame with the splash image centre-cropped to fill it. Over its
 * bottom edge sits a translucent black band holding a small indeterminate spinner and two white,
 * centred lines of text made by text(). Everything is built in the constructor, and the view holds
 * no state of its own.
 */
package meridian.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import meridian.layout.LayoutHelper;

/**
 * Full-screen splash shown over the place browser while the first nearby places load: the splash
 * image, a spinner with the loading text, and the hint that a tap opens the browser at once.
 */
public class SplashLayout extends FrameLayout {

	public SplashLayout(Context context) {
		super(context);
		LayoutHelper lh = new LayoutHelper(context);
		setBackgroundColor(Color.WHITE);

		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.splash);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout bottom = new LinearLayout(context);
		bottom.setOrientation(LinearLayout.VERTICAL);
		bottom.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = lh.convertDPToPix(20);
		bottom.setPadding(pad, pad, pad, pad);
		// Alpha 153 of 255 is 60 % opacity, so the splash image shows through the band behind the
		// spinner and text.
		bottom.setBackgroundColor(Color.argb(153, 0, 0, 0));

		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setIndeterminate(true);
		bottom.addView(progress);
		bottom.addView(text(context, R.string.spash_loading, 16, Typeface.BOLD));
		bottom.addView(text(context, R.string.spash_cancel, 13, Typeface.NORMAL));

		addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	private static TextView text(Context context, int string, float size, int style) {
		TextView view = new TextView(context);
		view.setText(string);
		view.setTextSize(size);
		view.setTypeface(Typeface.DEFAULT, style);
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		// Raw pixels, unlike the dp padding of the band: 8 px above each line spaces it from the
		// view above it.
		view.setPadding(0, 8, 0, 0);
		return view;
	}
}
