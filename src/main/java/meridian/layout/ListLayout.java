/*
 * Builds a vertical page with the app theme's texture as background, a tinted 44dp header, and
 * below it a frame holding a list with no divider or selector highlight. The frame is exposed so
 * callers can layer extra views over the list.
 */
package meridian.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import meridian.model.App;
import meridian.view.HeaderView;

public class ListLayout extends LinearLayout
{
	
	private HeaderView header;
	private ListView listView;
	private FrameLayout frame;

	@SuppressLint( "NewApi" )
	public ListLayout( Context context )
	{
		super( context );

		// setBackground exists only from API 16, so older versions use setBackgroundDrawable; both
		// paths need App.getCurrent() to be non-null.
		if ( Build.VERSION.SDK_INT < 16 )
		{
			setBackgroundDrawable( App.getCurrent().theme.getPageTexture() );
		}
		else
		{
			setBackground( App.getCurrent().theme.getPageTexture() );
		}

		setOrientation( VERTICAL );

		LayoutHelper h = new LayoutHelper( context );

		LinearLayout.LayoutParams params = h.getLinLayParamsWithDP( h.fill(), 44, 0 );

		header = new HeaderView( context, null );
		header.setLayoutParams( params );
		header.setTint( App.getCurrent() );

		params = h.getLinLayParamsWithDP( h.fill(), h.fill(), 0 );
		frame = new FrameLayout( context );
		frame.setLayoutParams( params );

		params = h.getLinLayParamsWithDP( h.fill(), h.fill(), 0 );

		listView = new ListView( context );
		// A transparent selector and zero-height dividers leave the look of each row to the row
		// views.
		listView.setSelector( android.R.color.transparent );
		listView.setLayoutParams( params );
		listView.setDividerHeight( 0 );

		addView( header );
		addView( frame );
		frame.addView( listView );
	}

	public HeaderView getHeader()
	{
		return header;
	}

	public ListView getListView()
	{
		return listView;
	}
	
	public FrameLayout getFrame()
	{
		return frame;
	}
	
}
