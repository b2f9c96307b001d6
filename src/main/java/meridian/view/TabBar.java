/*
 * Shows a row of segmented buttons, one per added title, and tracks which one is selected. Each
 * addTab discards and rebuilds every segment from the titles list, picking left, center or right
 * theme pieces by position, then reapplies the selection. A click on a segment stores its index,
 * tells the listener and refreshes each segment's selected state, which the state-list backgrounds
 * turn into the highlighted look.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import meridian.layout.LayoutHelper;
import meridian.model.Theme;

public class TabBar extends LinearLayout {
	private Context context;
	private Theme theme;

	/**
	 * Titles in display order; a title's position is the index its segment reports.
	 */
	private List<String> tabs;
	/**
	 * Starts at 0 and is not reset by rebuilds, so adding tabs keeps the same index selected.
	 */
	private int selectedIndex;
	private Listener listener;

	// construction --------------------------------------------------------

	public TabBar(Context context, Theme theme) {
		super(context);
		this.selectedIndex = 0;
		this.context = context;
		this.theme = theme;
		this.tabs = new ArrayList<String>();
	}

	public TabBar(Context context) {
		super(context);
	}

	// listeners -----------------------------------------------------------

	public interface Listener {
		public void tabBarSelectedIndexChanged(int index);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	// list handling ------------------------------------------------------

	public void addTab(String title) {
		tabs.add(title);
		rebuildTabs();
	}

	/**
	 * Only TabSegment children are touched; the segment whose index equals selectedIndex becomes
	 * selected and every other one is cleared.
	 */
	private void updateSelectionStates() {
		for (int i = 0; i < this.getChildCount(); i++) {
			View v = this.getChildAt(i);
			if (v instanceof TabSegment) {
				if (((TabSegment) v).getIndex() == selectedIndex) {
					v.setSelected(true);
				} else {
					v.setSelected(false);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void rebuildTabs() {
		// Segments are recreated from scratch, so earlier segment views are dropped on each added
		// tab.
		this.removeAllViews();
		int index = 0;
		for (String tab : tabs) {
			TabSegment s = new TabSegment(this.context, tab, index);
			s.setOnClickListener(tabListener);
			LayoutHelper helper = new LayoutHelper(this.context);
			LinearLayout.LayoutParams lp = helper.getLinLayParamsWithDP(helper.fill(), 36, 1);
			s.setLayoutParams(lp);

			Drawable bgDrawable;
			Drawable selDrawable;
			// Index 0 is tested first, so a lone tab gets the left pieces; two tabs get left and
			// right, and only tabs in between get center pieces.
			if (index == 0) {
				bgDrawable = this.theme.getLeftSegment();
				selDrawable = this.theme.getLeftSegmentSelected();
			} else if (index == tabs.size() - 1) {
				bgDrawable = this.theme.getRightSegment();
				selDrawable = this.theme.getRightSegmentSelected();
			} else {
				bgDrawable = this.theme.getCenterSegment();
				selDrawable = this.theme.getCenterSegmentSelected();
			}

			// States are matched in order and the first match wins, so pressed or selected
			// segments show the selected art, and EMPTY_STATE_SET, which matches any state, must
			// stay last as the fallback.
			StateListDrawable sbg = new StateListDrawable();
			sbg.addState(PRESSED_ENABLED_STATE_SET, selDrawable);
			sbg.addState(ENABLED_SELECTED_STATE_SET, selDrawable);
			sbg.addState(EMPTY_STATE_SET, bgDrawable);
			// setBackground exists only from API 16, so older devices use the older setter.
			if (Build.VERSION.SDK_INT < 16) {
				s.setBackgroundDrawable(sbg);
			} else {
				s.setBackground(sbg);
			}

			this.addView(s);

			index++;
		}

		updateSelectionStates();
	}

	// click handling ----------------------------------------------------

	private OnClickListener tabListener = new OnClickListener() {
		public void onClick(View v) {
			// The listener is told on every click, even when the already selected segment is
			// tapped again, and before the selected states are refreshed.
			selectedIndex = ((TabSegment) v).getIndex();
			if (listener != null) {
				listener.tabBarSelectedIndexChanged(selectedIndex);
			}
			updateSelectionStates();
		}
	};

	public class TabSegment extends Button {
		private int index;
		private Rect edgeRect;
		private Paint edgePaint;
		private int edgeWidth;

		public int getIndex() {
			return index;
		}

		public TabSegment(Context context, String title, int index) {
			super(context);

			this.setText(title);
			this.setTypeface(this.getTypeface(), Typeface.BOLD);
			this.setTextColor(0xffffffff);
			this.setShadowLayer(0.1f, 0, -1, 0x88000000);
			this.setTextSize(13);

			LayoutHelper helper = new LayoutHelper(TabBar.this.context);
			this.edgeWidth = helper.convertDPToPix(1);

			this.index = index;
			this.edgePaint = new Paint();
			this.edgePaint.setColor(0xff000000);
			this.edgeRect = new Rect();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Each segment after the first gets a black strip one dp wide down its left edge as a
			// divider; the first has none, so the bar has no outer line.
			if (this.index > 0) {
				edgeRect.set(0, 0, edgeWidth, this.getHeight());
				canvas.drawRect(edgeRect, edgePaint);
			}
		}
	}

}
