/*
 * Builds the featured page's views in code: a bottom-anchored list with id 1, a full-size
 * background image, shadow and gradient overlays, a logo and two promo buttons, each exposed by a
 * getter so the fragment can style it. Children are added in drawing order, background first and
 * list last, so later views draw on top. onLayout centres the promo buttons vertically in the
 * space above the list and recomputes only when the bounds or the list height change. PromoButton
 * keeps the ListItem it shows and reloads its image only when the URL differs.
 */
package meridian.app;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import meridian.layout.LayoutHelper;
import meridian.model.ListItem;
import meridian.view.UriImageButton;
import meridian.view.UriImageView;

public class FeaturedLayout extends RelativeLayout {

	/**
	 * The promo size is in dp for LayoutHelper, while MARGIN is used unconverted as pixel margins
	 * in onLayout.
	 */
	private static int PROMO_WIDTH = 146, PROMO_HEIGHT = 109, MARGIN = 10;
	
	private LayoutHelper h;
	private ListView listView;
	private UriImageView backgroundView;
	private View listHeader;
	private UriImageView logoView;
	private PromoButton promoLeft;
	private PromoButton promoRight;
	private ImageView topShadow;
	private ImageView bottomShadow;
	private ImageView topGradient;
	private ImageView bottomGradient;
	private ImageView topBevel;
	/**
	 * Starts at -1, which no real height equals, so the first layout always places the promos.
	 */
	private int lastMenuHeight = -1;
	
	public FeaturedLayout(Context context) {
		super(context);
		h = new LayoutHelper(context);
		RelativeLayout.LayoutParams params;

		// list view
		params = h.<RelativeLayout.LayoutParams> getRelativeLayoutParamsWithDP(h.fill(), h.wrap());
		// The list wraps its content and sits at the bottom, and the space above it forms the
		// header area for the promos.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		listView = new ListView(context);
		listView.setSelector(android.R.color.transparent);
		listView.setLayoutParams(params);
		listView.setDividerHeight(0);
		// Id 1 is the anchor for the ABOVE rules used here and in FeaturedFragment.
		listView.setId(1);
		
		// The logo gets its layout params and alignment from FeaturedFragment.applyStyle.
		logoView = new UriImageView(context);
		logoView.setScaleType(ImageView.ScaleType.FIT_START);
		
		// glassy view
		topGradient = new ImageView(context);
		topGradient.setImageResource(R.drawable.glass_top_gradient);
		topGradient.setScaleType(ImageView.ScaleType.FIT_XY);
		params = h.<RelativeLayout.LayoutParams> getRelativeLayoutParamsWithDP(h.fill(), h.wrap());
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		topGradient.setLayoutParams(params);
		
		bottomGradient = new ImageView(context);
		bottomGradient.setImageResource(R.drawable.glass_bottom_gradient);
		bottomGradient.setScaleType(ImageView.ScaleType.FIT_XY);
		params = h.<RelativeLayout.LayoutParams> getRelativeLayoutParamsWithDP(h.fill(), h.wrap());
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		bottomGradient.setLayoutParams(params);
		
		topBevel = new ImageView(context);
		topBevel.setImageResource(R.drawable.glass_top_bevel);
		
		// regular view
		topShadow = new ImageView(context);
		topShadow.setImageResource(R.drawable.featured_top_shadow);
		topShadow.setScaleType(ImageView.ScaleType.FIT_XY);
		params = h.<RelativeLayout.LayoutParams> getRelativeLayoutParamsWithDP(h.fill(), h.wrap());
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		topShadow.setLayoutParams(params);
		
		bottomShadow = new ImageView(context);
		bottomShadow.setImageResource(R.drawable.featured_bottom_shadow);
		bottomShadow.setScaleType(ImageView.ScaleType.FIT_XY);
		params = h.<RelativeLayout.LayoutParams> getRelativeLayoutParamsWithDP(h.fill(), h.wrap());
		// Keeps the bottom shadow sitting directly on top of the menu.
		params.addRule(RelativeLayout.ABOVE, 1);
		bottomShadow.setLayoutParams(params);
		
		// image view
		backgroundView = new UriImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		params = h.<RelativeLayout.LayoutParams> getRelativeLayoutParamsWithDP(h.fill(), h.fill());
		backgroundView.setLayoutParams(params);
		// Added first, so every other child draws over the background.
		this.addView(backgroundView);
		
		// promo buttons
		promoLeft = new PromoButton(context);
		promoRight = new PromoButton(context);
		
		this.addView(topGradient);
		this.addView(bottomGradient);
		this.addView(topShadow);
		this.addView(bottomShadow);

		this.addView(logoView);
		this.addView(promoLeft);
		this.addView(promoRight);
		this.addView(listView);

	}
	
	public ListView getListView() {
		return listView;
	}

	public View getListHeader() {
		return listHeader;
	}
	
	public UriImageView getBackgroundView() {
		return backgroundView;
	}

	public UriImageView getLogoView() {
		return logoView;
	}

	public PromoButton getPromoLeft() {
		return promoLeft;
	}
	
	public PromoButton getPromoRight() {
		return promoRight;
	}

	public ImageView getTopShadow() {
		return topShadow;
	}

	public ImageView getBottomShadow() {
		return bottomShadow;
	}
	
	public ImageView getTopGradient() {
		return topGradient;
	}
	
	public ImageView getBottomGradient() {
		return bottomGradient;
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Recomputes promo positions when this view's bounds or the list height change.
		if (changed || this.listView.getHeight() != lastMenuHeight) {
			int totalHeight = this.getHeight();
			int menuHeight = this.listView.getHeight();
			lastMenuHeight = menuHeight;
			// Example: with a total of 800 px, a list of 300 px and a promo height of 218 px,
			// headerHeight is 500 and promoY is 250 − 109 = 141.
			int headerHeight = totalHeight - menuHeight;

			// center the promo buttons vertically in the area above the menu
			int promoY = Math.round(headerHeight / 2 - h.convertDPToPix(PROMO_HEIGHT) / 2);
			RelativeLayout.LayoutParams params = h.getRelativeLayoutParamsWithDP(PROMO_WIDTH, PROMO_HEIGHT);
			params = h.<RelativeLayout.LayoutParams> getRelativeLayoutParamsWithDP(PROMO_WIDTH, PROMO_HEIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Setting the params here takes effect on the next layout pass, which lastMenuHeight
			// then skips unless something changes again.
			params.setMargins(MARGIN, promoY, 0, 0);
			promoLeft.setLayoutParams(params);
			params = h.<RelativeLayout.LayoutParams> getRelativeLayoutParamsWithDP(PROMO_WIDTH, PROMO_HEIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, promoY, MARGIN, 0);
			promoRight.setLayoutParams(params);
		}
	}
	
	public class PromoButton extends UriImageButton {
		private ListItem listItem;
		
		public PromoButton(Context context) {
			super(context);
		}
		
		/**
		 * An item without an image URL is ignored and the previous item stays in place. The image
		 * reloads only when the URL differs from the stored item's URL.
		 */
		public void setListItem(ListItem newItem) {
			if (newItem.imageURL != null) {
				if (listItem == null || !listItem.imageURL.equals(newItem.imageURL)) {
					setImageURI(Uri.parse(newItem.imageURL));	
				}
				listItem = newItem;
			}
		}
		
		public ListItem getListItem() {
			return listItem;
		}
	}
}
