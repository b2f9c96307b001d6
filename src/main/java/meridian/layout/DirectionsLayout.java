/*
 * Builds a vertical screen with a 44dp header above a fading view switcher that holds two map
 * pages: an image map with a caption overlay at index 0, and an SVG map with a caption stacked
 * over it at index 1. Callers flip pages through the switcher, change captions with the text
 * setters, and hide or show all overlays together with setControlsVisible.
 */
package meridian.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import meridian.lib.R;
import meridian.model.App;
import meridian.view.HeaderView;
import meridian.view.MapView;
import meridian.view.SVGMapView;

public class DirectionsLayout extends LinearLayout
{
	private HeaderView header;
	private ViewAnimator switcher;
	
	private SVGMapView svgMapView;
	private TextView svgTextView;
	
	private MapView imageMapView;
	private TextView imageTextView;
	
	public DirectionsLayout( Context context )
	{
		super( context );
		
		LayoutHelper h = new LayoutHelper( context );
		
		setBackgroundColor( 0x666666 );
		setOrientation( VERTICAL );
		
		header = new HeaderView( context, null );
		header.setLayoutParams( h.getLinLayParamsWithDP( h.fill(), 44, 0 ) );
		// The header tint is applied only when a current App exists, so the layout can be built
		// without one.
		if ( App.getCurrent() != null )
		{
			header.setTint( App.getCurrent() );
		}
		
		addView(header);
		
		switcher = new ViewAnimator( context );
		// Height 0 with weight 1 makes the switcher take all vertical space left under the header.
		switcher.setLayoutParams( h.getLinLayParamsWithDP( h.fill(), 0, 1 ) );
		// The first page shown appears without fading, and later page changes crossfade over 400
		// ms.
		switcher.setAnimateFirstView( false );
		AlphaAnimation in = new AlphaAnimation( 0, 1 );
		in.setDuration( 400 );
		switcher.setInAnimation( in );
		AlphaAnimation out = new AlphaAnimation( 1, 0 );
		out.setDuration( 400 );
		switcher.setOutAnimation( out );
		
		imageMapView = new MapView( context, null );
		imageMapView.setLayoutParams( h.getFrameParamsWithDP( h.fill(), h.fill() ) );
		imageTextView = genDefaultTextView();
		imageTextView.setLayoutParams( h.getLinLayParamsWithDP( h.fill(), h.wrap(), 0 ) );
		imageMapView.addView( imageTextView );

		// Add order fixes the child indices: the image map becomes child 0 and the SVG frame child
		// 1, which are the values the switcher ID getters return, so reordering these adds breaks
		// them.
		switcher.addView( imageMapView );
		
		FrameLayout l = new FrameLayout( context );
		l.setLayoutParams( h.getFrameParamsWithDP( h.fill(), h.fill() ) );
		
		svgTextView = genDefaultTextView();
		svgTextView.setHeight( h.convertDPToPix( 56 ) );
		svgTextView.setLayoutParams( h.getFrameParamsWithDP( h.fill(), h.wrap() ) );
		
		svgMapView = new SVGMapView( context, null );
		svgMapView.setLayoutParams( h.getFrameParamsWithDP( h.fill(), h.fill() ) );
		
		l.addView( svgMapView );
		// Added after the map so the caption draws on top of it in the frame.
		l.addView( svgTextView );
		
		switcher.addView( l );
		
		addView( switcher );
	}

	public int getImageSwitcherID()
	{
		return 0;
	}
	
	public int getSVGSwitcherID()
	{
		return 1;
	}
	
	/**
	 * Makes the shared caption style: 10dp side and 7dp vertical padding, a half-transparent black
	 * background, and bold white centered 13sp text of up to three lines, showing the default
	 * directions string until a setter replaces it.
	 */
	private TextView genDefaultTextView()
	{
		TextView t = new TextView( getContext() );

		LayoutHelper h = new LayoutHelper( getContext() );
		
		int lr = h.convertDPToPix( 10 );
		int tb = h.convertDPToPix( 7 );
		
		t.setPadding( lr, tb, lr, tb );
		t.setBackgroundColor( 0x80000000 );
		t.setEllipsize( TextUtils.TruncateAt.MARQUEE );
		t.setGravity( Gravity.CENTER );
		t.setLineSpacing( h.convertSpToPix( 2 ), 1 );
		t.setMaxLines( 3 );
		t.setMinHeight( h.convertSpToPix( 50 ) );
		t.setSingleLine( false );
		t.setText( R.string.mr_default_directions_text );
		t.setTextColor( 0xFFFFFFFF );
		t.setTextSize( 13 );
		t.setTypeface( Typeface.DEFAULT_BOLD );
		
		return t;
	}

	public HeaderView getHeader()
	{
		return header;
	}
	
	public ViewAnimator getSwitcher()
	{
		return switcher;
	}
	
	public SVGMapView getSVGMapView()
	{
		return svgMapView;
	}
	
	public MapView getImageMapView()
	{
		return imageMapView;
	}
	
	public void setImageMapText( String text )
	{
		imageTextView.setText( text );
	}
	
	public void setSVGMapText( String text )
	{
		svgTextView.setText( text );
		svgTextView.clearAnimation();  //reset the animation
	}
	
	public void setControlsVisible ( boolean visible )
	{
		// GONE rather than INVISIBLE, so the hidden header gives up its 44dp and the switcher
		// grows into it.
		int v = visible ? View.VISIBLE : View.GONE;
		
		svgTextView.setVisibility( v );
		imageTextView.setVisibility( v );
		header.setVisibility( v );
	}

}
