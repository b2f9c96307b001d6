/*
 * Builds one horizontal search result row: a 60dp image, a text column with title, subtitle and
 * decorator, and a 20dp disclosure icon at the end. Nothing is filled in here; callers set images
 * and text through the getters.
 */
package meridian.layout;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import meridian.view.DecoratorView;
import meridian.view.UriImageView;

public class SearchResultLayout extends LinearLayout
{
	private UriImageView image;
	private TextView title;
	private TextView subTitle;
	private DecoratorView decorator;
	private ImageView disclosure;

	public SearchResultLayout( Context context )
	{
		super( context );

		LayoutHelper h = new LayoutHelper( context );

		int pad = h.convertDPToPix( 5 );
		setPadding( pad, pad, pad, pad );
		setOrientation( HORIZONTAL );

		image = new UriImageView( context );
		image.setLayoutParams( h.getLinLayParamsWithDP( 60, 60, 0 ) );

		LinearLayout l = new LinearLayout( context );
		// Weight 1 lets the text column take the width left by the image and disclosure icon, and
		// the 10dp right margin keeps text off the icon.
		LinearLayout.LayoutParams lp = h.getLinLayParamsWithDP( h.fill(), h.wrap(), 1 );
		lp.setMargins( 0, 0, h.convertDPToPix( 10 ), 0 );
		
		l.setLayoutParams( lp );
		// A 42dp minimum with centered gravity keeps short text vertically centered in a row of
		// steady height.
		l.setMinimumHeight( h.convertDPToPix( 42 ) );
		l.setGravity( Gravity.CENTER );
		l.setOrientation( VERTICAL );

		title = new TextView( context );
		title.setLayoutParams( h.getLinLayParamsWithDP( h.fill(), h.wrap(), 1 ) );
		title.setGravity( Gravity.CENTER_VERTICAL );
		title.setTextSize( 18 );
		title.setTextColor( 0xFFFFFFFF );
		// Title and subtitle each stay on one line and fade at the edge instead of wrapping.
		title.setLines( 1 );
		title.setSingleLine( true );
		title.setEllipsize( TextUtils.TruncateAt.MARQUEE );
		title.setHorizontalFadingEdgeEnabled( true );

		subTitle = new TextView( context );
		subTitle.setLayoutParams( h.getLinLayParamsWithDP( h.fill(), h.wrap(), 1 ) );
		subTitle.setTextSize( 14 );
		subTitle.setTextColor( 0xFFFFFFFF );
		subTitle.setLines( 1 );
		subTitle.setSingleLine( true );
		subTitle.setEllipsize( TextUtils.TruncateAt.MARQUEE );
		subTitle.setHorizontalFadingEdgeEnabled( true );

		decorator = new DecoratorView( context, null );
		LinearLayout.LayoutParams lp2  = h.getLinLayParamsWithDP( h.wrap(), h.wrap(), 0 );
		// The decorator keeps its own size and sits left-aligned 2sp below the subtitle.
		lp2.gravity = Gravity.LEFT;
		lp2.setMargins( 0, h.convertSpToPix( 2 ), 0, 0 );
		decorator.setLayoutParams( lp2 );
		
		disclosure = new ImageView( context );
		LinearLayout.LayoutParams lp3 = h.getLinLayParamsWithDP( 20, 20, 0 );
		int lr = h.convertDPToPix( 8 );
		lp3.setMargins( lr, 0, lr, 0 );		
		// Centered vertically in the row with 8dp of space on each side.
		lp3.gravity = Gravity.CENTER;
		disclosure.setLayoutParams( lp3 );

		addView( image );

		l.addView( title );
		l.addView( subTitle );
		l.addView( decorator );

		addView( l );
		addView( disclosure );
	}

	public UriImageView getImage()
	{
		return image;
	}

	public TextView getSubTitle()
	{
		return subTitle;
	}

	public TextView getTitle()
	{
		return title;
	}

	public DecoratorView getDecorator()
	{
		return decorator;
	}
	
	public ImageView getDisclosure()
	{
		return disclosure;
	}
}
