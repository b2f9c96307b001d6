/*
 * Builds a black vertical screen of a 44dp header above a frame that fills the rest and holds a
 * list; getFrame lets callers stack other views over the list.
 */
package meridian.layout;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import meridian.view.HeaderView;

public class SearchLayout extends LinearLayout
{
	private HeaderView header;
	private FrameLayout frame;
	private ListView list;

	public SearchLayout( Context context )
	{
		super( context );

		LayoutHelper h = new LayoutHelper( context );

		this.setLayoutParams( h.getLinLayParamsWithDP( h.fill(), h.fill(), 0 ) );
		this.setOrientation( LinearLayout.VERTICAL );
		header = new HeaderView( context, null );
		header.setLayoutParams( h.getLinLayParamsWithDP( h.fill(), 44, 0 ) );

		frame = new FrameLayout( context );
		// Height 0 with weight 1 gives the frame all space left below the header.
		frame.setLayoutParams( h.getLinLayParamsWithDP( h.fill(), 0, 1 ) );

		list = new ListView( context );
		list.setLayoutParams( h.getFrameParamsWithDP( h.fill(), h.fill() ) );
		list.setDrawSelectorOnTop( false );
		// The platform list id lets list-based hosts locate this list.
		list.setId( android.R.id.list );	
		
		setBackgroundColor( 0xFF000000 );

		addView( header );
		frame.addView( list );
		addView( frame );
	}

	public HeaderView getHeader()
	{
		return header;
	}

	public ListView getList()
	{
		return list;
	}
	
	public FrameLayout getFrame()
	{
		return frame;
	}

}
