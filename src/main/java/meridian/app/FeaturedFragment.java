/*
 * Shows a featured home page built from the current App's "featured" JSON: a menu of link items,
 * optional promo buttons, a background image and a logo, arranged by a page style string. Data
 * comes in through setApp, which runs when the view is created if the app is already loaded, or
 * when a local "meridian.AppLoaded" broadcast arrives. If the fragment has no activity yet, setApp
 * defers itself to onStart. setApp rebuilds the item lists and wires clicks, then applyStyle picks
 * which FeaturedLayout overlays are visible. The background image is sized to the layout height,
 * so it is loaded again on each global layout pass.
 */
package meridian.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import meridian.activity.IntentBuilder;
import meridian.layout.LayoutHelper;
import meridian.model.App;
import meridian.model.ListInfo;
import meridian.model.ListItem;
import meridian.server.MeridianUri;
import meridian.util.Json;
import meridian.view.ListItemView;
import meridian.view.UriImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedFragment extends Fragment {

	/**
	 * IMAGE and PROMOS form the classic group, which uses shadows, and the three glass values form
	 * the glassy group, which uses gradients and a logo.
	 */
	private enum FeaturedStyle { IMAGE, PROMOS, GLASS, SMOKYGLASS, FROSTEDGLASS }
	/**
	 * The logo box size is in dp and goes to LayoutHelper, and MAX_LOGO_WIDTH is also passed when
	 * building the logo URI. MARGIN is the logo's side margin in dp.
	 */
	private static int MAX_LOGO_WIDTH = 300, MAX_LOGO_HEIGHT = 50, MARGIN = 10;

	private BroadcastReceiver appLoadedReceiver;
	private FeaturedLayout layout;
	private List<ListItem> items;
	private List<ListItem> promos;
	/**
	 * Stays null until a recognised style string is read, and null matches neither the classic nor
	 * the glassy checks.
	 */
	private FeaturedStyle style;
	/**
	 * Holds a deferred setApp call that is set while the fragment has no activity and run by
	 * onStart.
	 */
	private Runnable onStartRunnable;
	/**
	 * The "featured" object from the app stub, which stays null until setApp parses it and makes
	 * setBackgroundImage return early.
	 */
	private JSONObject pageDict;
	
	
	public FeaturedFragment() {
		super();
		appLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (App.getCurrent() != null && App.getCurrent().stub != null) {
					setApp(App.getCurrent());
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void onDestroy() {
		// Pairs with the registration in onCreateView, so the receiver stops calling setApp once
		// the fragment is gone.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appLoadedReceiver);
		super.onDestroy();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("meridian.AppLoaded");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(appLoadedReceiver, intentFilter);

		// layout
		layout = new FeaturedLayout(getActivity());
		// The height is only known after layout, and the background URI depends on it, so the
		// image is loaded from this listener.
		ViewTreeObserver observer = layout.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				setBackgroundImage();
			}
		});
		
		// data
		if (App.getCurrent() != null && App.getCurrent().stub != null) {
			setApp(App.getCurrent());
		}
		return layout;
	}
	
	private boolean classicStyle() {
		return style == FeaturedStyle.IMAGE || style == FeaturedStyle.PROMOS;
	}
	
	private boolean promoStyle() {
		return style == FeaturedStyle.PROMOS;
	}
	
	private boolean glassyStyle() {
		return style == FeaturedStyle.GLASS || style == FeaturedStyle.SMOKYGLASS
				|| style == FeaturedStyle.FROSTEDGLASS;
	}

	public void onStart() {
		super.onStart();
		// The runnable clears itself before calling setApp, so each deferral runs once.
		if (onStartRunnable != null) {
			this.getActivity().runOnUiThread(onStartRunnable);
		}
	}
	
	private void setApp(final App app) {
		if (getActivity() == null) {
			// not attached yet; retry once the fragment starts
			onStartRunnable = new Runnable() {
				@Override
				public void run() {
					onStartRunnable = null;
					setApp(app);
				}
			};
		} else {
			// Fresh lists on each call, so repeated broadcasts replace the items rather than
			// append to them.
			items = new ArrayList<ListItem>();
			promos = new ArrayList<ListItem>();
			try {
				// getJSONObject throws when "featured" is missing, leaving the lists empty and
				// pageDict and style at their previous values.
				pageDict = app.stub.getJSONObject("featured");
				JSONArray array = pageDict.optJSONArray("links");
				if (array != null) {
					for (JSONObject dict : Json.objects(array)) {
						this.items.add(new ListItem(dict));
					}
				}
				array = pageDict.optJSONArray("promos");
				if (array != null) {
					for (JSONObject dict : Json.objects(array)) {
						this.promos.add(new ListItem(dict));
					}
				}
				String styleString = pageDict.optString("style");
				// "home_style_1" picks PROMOS only when both promo buttons have an item. An unknown
				// or missing style leaves the previous style in place, which is null on the first
				// call.
				if (styleString.equals("home_style_1") && promos.size() > 1) {
					style = FeaturedStyle.PROMOS;
				} else if (styleString.equals("home_style_1")) {
					style = FeaturedStyle.IMAGE;
				} else if (styleString.equals("home_style_2")) {
					style = FeaturedStyle.SMOKYGLASS;
				} else if (styleString.equals("home_style_3")) {
					style = FeaturedStyle.GLASS;
				} else if (styleString.equals("home_style_4")) {
					style = FeaturedStyle.FROSTEDGLASS;
				}
			} catch (JSONException e) {
				// Even after a parse failure the controls are still wired and applyStyle runs with
				// whatever was parsed.
				e.printStackTrace();
			}
			
		    // setup the controls
			layout.getListView().setAdapter(new FeaturedMenuAdapter(getActivity()));
			layout.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row position indexes items directly, matching the adapter, which reads
					// the same list.
					ListItem item = items.get(position);
					startActivity(IntentBuilder.createIntentForListItem(getActivity(), item));
				}
			});

			View.OnClickListener promoListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast holds because this listener is only attached to the two
					// PromoButtons.
					ListItem item = ((FeaturedLayout.PromoButton)v).getListItem();
					startActivity(IntentBuilder.createIntentForListItem(getActivity(), item));
				}
			};
			layout.getPromoLeft().setOnClickListener(promoListener);
			layout.getPromoRight().setOnClickListener(promoListener);
			
			((BaseAdapter)layout.getListView().getAdapter()).notifyDataSetChanged();
			
			// Runs last because it reads items, style and pageDict, which are all set above.
			applyStyle();
		}
	}
	
	/**
	 * Shows or hides the shadows, gradients, logo and promos for the current style. For example,
	 * with 4 glassy items the bottom gradient becomes 4 × ROW_HEIGHT + 150 tall.
	 */
	public void applyStyle() {
		int menuHeight = ListItemView.ROW_HEIGHT * items.size();
		LayoutHelper h = new LayoutHelper(getActivity());
		if (glassyStyle()) {
			// setPadding takes pixels, so glass styles inset the menu by 15 px on each side.
			layout.getListView().setPadding(15, 0, 15, 0);
		} else {
			layout.getListView().setPadding(0, 0, 0, 0);
		}
		
		// background image
		if (layout.getHeight() > 0) {
			setBackgroundImage();
		}
		RelativeLayout.LayoutParams params = h.<RelativeLayout.LayoutParams> getRelativeLayoutParamsWithDP(h.fill(), h.fill());
		if (classicStyle()) {
			// Id 1 is the list view in FeaturedLayout, so classic styles keep the background above
			// the menu.
			params.addRule(RelativeLayout.ABOVE, 1);
		} else if (glassyStyle()) {
			params.height = h.fill();
		}
		layout.getBackgroundView().setLayoutParams(params);
		
		if (classicStyle()) {
			layout.getTopShadow().setVisibility(View.VISIBLE);
			layout.getBottomShadow().setVisibility(View.VISIBLE);
			layout.getTopGradient().setVisibility(View.GONE);
			layout.getBottomGradient().setVisibility(View.GONE);
			layout.getLogoView().setVisibility(View.GONE);
		} else if (glassyStyle()) {
			layout.getTopShadow().setVisibility(View.GONE);
			layout.getBottomShadow().setVisibility(View.GONE);
			layout.getTopGradient().setVisibility(View.VISIBLE);
			layout.getBottomGradient().setVisibility(View.VISIBLE);
			layout.getLogoView().setVisibility(View.VISIBLE);
			layout.getBottomGradient().getLayoutParams().height = menuHeight + 150;
			if (style == FeaturedStyle.SMOKYGLASS) {
				layout.getTopGradient().setImageResource(R.drawable.glass_top_gradient);
			} else if (style == FeaturedStyle.FROSTEDGLASS) {
				layout.getTopGradient().setImageResource(R.drawable.glass_top_gradient_white);
			} else {
				// Resource 0 clears the top gradient for plain GLASS.
				layout.getTopGradient().setImageResource(0);
			}
		}
		
		String logoImage = App.getCurrent().theme.logoURLString;
		// An empty logo string skips all logo placement.
		if (logoImage.length() > 0) {
			UriImageView iv = layout.getLogoView();
			Uri logoUri = MeridianUri.GAEImageUri(logoImage, MAX_LOGO_WIDTH);
			// A missing pageDict, a missing key or any value other than "right" or "center" all
			// fall back to left alignment.
			String align = pageDict != null ? pageDict.optString("logo_alignment", "left") : "left";
			params = h.<RelativeLayout.LayoutParams> getRelativeLayoutParamsWithDP(MAX_LOGO_WIDTH, MAX_LOGO_HEIGHT);
			// The margins are converted from dp: 10 dp on each side and 15 dp at the top.
			params.setMargins(h.convertDPToPix(MARGIN), h.convertDPToPix(15.0F), h.convertDPToPix(MARGIN), 0);
			if (align.equals("right")) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				iv.setScaleType(ImageView.ScaleType.FIT_END);
			} else if (align.equals("center")) {
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				iv.setScaleType(ImageView.ScaleType.FIT_START);
			}
			iv.setLayoutParams(params);
			iv.setImageURI(logoUri);
		}
		
		// Reads promos at indexes 0 and 1; PROMOS is chosen only when both exist.
		if (this.style == FeaturedStyle.PROMOS) {
			layout.getPromoLeft().setVisibility(View.VISIBLE);
			layout.getPromoRight().setVisibility(View.VISIBLE);
			layout.getPromoLeft().setListItem(promos.get(0));
			layout.getPromoRight().setListItem(promos.get(1));
			// In PROMOS style the theme's page texture replaces the photo, and setBackgroundImage
			// skips that style, so the texture is not overwritten.
			layout.getBackgroundView().setImageDrawable(App.getCurrent().theme.getPageTexture());
		} else {
			layout.getPromoLeft().setVisibility(View.GONE);
			layout.getPromoRight().setVisibility(View.GONE);
		}
	}
	
	public void setBackgroundImage() {
		// page data may not be loaded yet when the first layout pass happens
		if (pageDict == null) {
			return;
		}
		String backgroundImage = pageDict.optString("image");
		// A missing or empty "image" leaves the current background unchanged.
		if (backgroundImage.length() > 0 && !this.promoStyle()) {
			layout.getBackgroundView().setImageURI(MeridianUri.GAEImageUri(backgroundImage, layout.getHeight()));
		}
	}
	
	/**
	 * The adapter is backed by the items list, so its count follows items. The resource ids of 0
	 * are unused because getView builds each row itself.
	 */
	private class FeaturedMenuAdapter extends ArrayAdapter<ListItem> {
		public FeaturedMenuAdapter(Context context) {
			super(context, 0, 0, items);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new ListItemView(this.getContext());
			}
			ListItemView cell = (ListItemView) convertView;
			ListItem item = items.get(position);
			
			cell.setItem(item);
			// The style is re-read for every row, so rows redrawn after a style change pick up the
			// new look.
			cell.setStyle(FeaturedFragment.this.glassyStyle() ? ListInfo.Style.GLASS : ListInfo.Style.DEFAULT);
			// Marks only the final row, for example position 2 when there are 3 items.
			cell.isLast = position == items.size() - 1;

			return convertView;
		}
	}
}
