/*
 * Builds a black full-screen vertical stack of a header, a hidden help text and a list, handing
 * each out through getters so the caller fills and toggles them.
 */
package meridian.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import meridian.view.HeaderView;

public class FindLocationLayout extends LinearLayout
{

	private HeaderView header;
	private ListView listView;
	private TextView textView;

	public FindLocationLayout( Context context )
	{
		super( context );
		
		LayoutHelper h = new LayoutHelper( context );
		
		setLayoutParams( h.getFrameParamsWithDP( h.fill(), h.fill() ) );
		setOrientation( LinearLayout.VERTICAL );
		setBackgroundColor( 0xFF000000 );
				
		header = new HeaderView( context, null );
		header.setLayoutParams( h.getLinLayParamsWithDP( h.fill(), h.wrap(), 0 ) );
		
		addView( header );
		
		textView = new TextView( context );
		LinearLayout.LayoutParams lp = h.getLinLayParamsWithDP( h.fill(), h.wrap(), 0 );
		// The 40dp top margin pushes the help text well below the header when it is shown.
		lp.setMargins(0, h.convertDPToPix( 40 ), 0, 0);
		
		textView.setLayoutParams( lp );
		int pad = h.convertDPToPix( 7 );
		textView.setPadding( pad, pad, pad, pad );
		textView.setGravity( Gravity.CENTER );
		textView.setTextColor( 0xFFFFFFFF );
		textView.setTypeface( Typeface.DEFAULT_BOLD );
		textView.setTextSize( 13 );
		textView.setLineSpacing( h.convertSpToPix( 2 ), 1 );
		textView.setSingleLine( false );
		// Starts hidden, so it takes no space until a caller makes the view from getSearchHelp
		// visible.
		textView.setVisibility( View.GONE );
		addView( textView );

		listView = new ListView( context );
		listView.setLayoutParams( h.getLinLayParamsWithDP( h.fill(), h.fill(), 0 ) );
		// The platform list id lets list-based hosts find this view by id.
		listView.setId( android.R.id.list );	
		
		addView( listView );
	}

	public TextView getSearchHelp()
	{
		return textView;
	}

	public ListView getList()
	{
		return listView;
	}
	
	public HeaderView getHeader()
	{
		return header;
	}
}
