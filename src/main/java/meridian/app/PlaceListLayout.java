/*
 * Builds the screen used for place lists: a full-size ListView plus a centered empty-state panel
 * with an image, a bold title and a smaller message. Both children carry the framework ids
 * android.R.id.list and android.R.id.empty, which is how a ListFragment finds its list and shows
 * the panel only while the adapter is empty. The title and message are filled in afterwards
 * through the two setters, which look the panel up by that id.
 */
package meridian.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import meridian.layout.LayoutHelper;
import meridian.model.Theme;
import meridian.util.ColorTools;

public class PlaceListLayout extends LinearLayout {

	private ListView listView;

	public PlaceListLayout(Context context) {
		super(context);

		setBackgroundColor(Theme.meridianTheme(context).listBackgroundPaint.getColor());

		LayoutHelper lh = new LayoutHelper(context);

		listView = new ListView(context);
		listView.setId(android.R.id.list);
		// A divider height of zero removes the lines between rows.
		listView.setDividerHeight(0);
		LayoutParams listParams = lh.getLinLayParamsWithDP(lh.fill(), lh.fill(), 0);
		listView.setLayoutParams(listParams);

		EmptyListView emptyView = new EmptyListView(context);
		emptyView.setId(android.R.id.empty);
		LayoutParams emptyParams = lh.getLinLayParamsWithDP(lh.fill(), lh.wrap(), 0);
		emptyParams.gravity = Gravity.CENTER_VERTICAL;
		emptyView.setLayoutParams(emptyParams);

		addView(listView);
		addView(emptyView);
	}

	public ListView getListView() {
		return listView;
	}

	public void setEmptyTitle(String title) {
		// Relies on the constructor having added the empty panel under this id; the cast holds
		// because EmptyListView is the view given that id here.
		EmptyListView view = (EmptyListView) findViewById(android.R.id.empty);
		view.titleView.setText(title);
	}

	public void setEmptyMessage(String message) {
		EmptyListView view = (EmptyListView) findViewById(android.R.id.empty);
		view.messageView.setText(message);
	}

	/**
	 * Stacks the image, title and message vertically; the text views are public so the outer
	 * setters can write to them directly.
	 */
	private class EmptyListView extends LinearLayout {
		public TextView titleView;
		public TextView messageView;
		
		public EmptyListView(Context context) {
			super(context);
			setOrientation(VERTICAL);
			
			LayoutHelper lh = new LayoutHelper(context);
			
			ImageView image = new ImageView(context);
			image.setImageDrawable(getResources().getDrawable(R.drawable.empty_list));
			LayoutParams params = lh.getLinLayParamsWithDP(lh.fill(), lh.wrap(), 0);
			image.setLayoutParams(params);
			
			int textColor = ColorTools.gray(0.0f, 0.2f);
			int shadowColor = ColorTools.gray(1.0f, 1.0f);
			
			titleView = new TextView(context);
			titleView.setTextSize(18.0f);
			titleView.setTextColor(textColor);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			titleView.setShadowLayer(0.5f, 0.0f, 2.0f, shadowColor);
			titleView.setGravity(Gravity.CENTER);
			params = lh.getLinLayParamsWithDP(lh.fill(), lh.wrap(), 0);
			// setMargins takes pixels, so these gaps do not scale with screen density.
			params.setMargins(20, 15, 20, 0);
			titleView.setLayoutParams(params);
			
			messageView = new TextView(context);
			messageView.setTextSize(14.0f);
			messageView.setTextColor(textColor);
			messageView.setShadowLayer(0.5f, 0.0f, 2.0f, shadowColor);
			messageView.setGravity(Gravity.CENTER);
			params = lh.getLinLayParamsWithDP(lh.fill(), lh.wrap(), 0);
			params.setMargins(20, 30, 20, 0);
			messageView.setLayoutParams(params);
			
			addView(image);
			addView(titleView);
			addView(messageView);
		}
	}
}
