/*
 * Builds a vertical page textured by the app theme with a tinted 44dp header, a tab bar and a
 * transparent container for list content, added in that order. Callers fill the tab bar through
 * getTabBar and empty it with clearTabs.
 */
package meridian.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import meridian.model.App;
import meridian.view.HeaderView;
import meridian.view.TabBar;

public class TabbedListLayout extends LinearLayout
{
	private Context c;
	private HeaderView header;
	private View listContainer;
	private TabBar tabBar;
	

	@SuppressLint( "NewApi" )
	public TabbedListLayout( Context context )
	{
		super( context );

		c = context;
		
		// Same API 16 split as the other themed layouts; App.getCurrent() must be non-null here
		// and again for the header tint and the tab bar theme.
		if ( Build.VERSION.SDK_INT < 16 )
		{
			setBackgroundDrawable( App.getCurrent().theme.getPageTexture() );
		}
		else
		{
			setBackground( App.getCurrent().theme.getPageTexture() );
		}

		setOrientation( VERTICAL );

		LayoutHelper h = new LayoutHelper( c );
		LinearLayout.LayoutParams params = h.getLinLayParamsWithDP( h.fill(), 44, 0 );

		header = new HeaderView( c, null );
		header.setLayoutParams( params );
		header.setTint( App.getCurrent() );

		params = h.getLinLayParamsWithDP( h.fill(), h.wrap(), 0 );

		tabBar = new TabBar( context, App.getCurrent().theme );
		tabBar.setPadding( 10, 10, 10, 10 );
		tabBar.setLayoutParams( params );

		params = h.getLinLayParamsWithDP( h.fill(), h.fill(), 0 );
		listContainer = new FrameLayout( c );
		listContainer.setLayoutParams( params );
		// The container takes the platform list id so list content can be placed into it by id.
		listContainer.setId( android.R.id.list );
		listContainer.setBackgroundColor( Color.TRANSPARENT );

		addView( header );
		addView( tabBar );
		addView( listContainer );
	}

	public HeaderView getHeader()
	{
		return header;
	}

	public TabBar getTabBar()
	{
		return tabBar;
	}

	public void clearTabs()
	{
		tabBar.removeAllViews();
	}

}
