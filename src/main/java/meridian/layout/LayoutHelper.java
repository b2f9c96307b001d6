/*
 * Turns density-independent sizes into pixel layout parameters for linear, frame, relative and
 * plain view groups. Instance methods use the context given at construction, while the static
 * twins take a context on each call. Every size goes through the dp or sp conversion, which passes
 * negative values through, so fill() and wrap() can be mixed freely with dp numbers.
 */
package meridian.layout;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class LayoutHelper
{
	private Context context;

	public LayoutHelper( Context c )
	{
		context = c;
	}
	
	public LinearLayout.LayoutParams getLinLayParamsWithDP( float width, float height, float weight )
	{
		return new LinearLayout.LayoutParams( convertDPToPix( context, width ), convertDPToPix(context, height ), weight );
	}
	
	public FrameLayout.LayoutParams getFrameParamsWithDP( float width, float height )
	{
		return new FrameLayout.LayoutParams( convertDPToPix( context, width ), convertDPToPix(context, height ) );
	}
	
	public RelativeLayout.LayoutParams getRelativeLayoutParamsWithDP( float width, float height )
	{
		return new RelativeLayout.LayoutParams( convertDPToPix( context, width ), convertDPToPix( context, height )  );
	}
	
	public ViewGroup.MarginLayoutParams getMarginLayoutParamsWithDP( float width, float height, float left, float top, float right, float bottom )
	{
		// Width and height are first put in LinearLayout params and copied into margin params,
		// then each margin is converted from dp on its own.
		ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams( new LinearLayout.LayoutParams( convertDPToPix( width ), convertDPToPix( height ) ) );
		mlp.setMargins( convertDPToPix( left ), convertDPToPix( top ), convertDPToPix( right ), convertDPToPix( bottom ) );
		
		return mlp;
	}
	
	public ViewGroup.LayoutParams getViewGroupLayoutParamsWithDP( float width, float height )
	{
		return new ViewGroup.LayoutParams( convertDPToPix( width ), convertDPToPix( height ) );
	}
	
	public FrameLayout.LayoutParams setMarginsInDP( FrameLayout.LayoutParams params, int left, int top, int right, int bottom )
	{
		// Mutates the given params in place and returns the same object, so calls can be chained.
		params.setMargins( convertDPToPix( left ), convertDPToPix( top ), convertDPToPix( right ), convertDPToPix( bottom ) );
		return params;
	}
	
	public LinearLayout.LayoutParams setMarginsInDP( LinearLayout.LayoutParams params, int left, int top, int right, int bottom )
	{
		params.setMargins( convertDPToPix( left ), convertDPToPix( top ), convertDPToPix( right ), convertDPToPix( bottom ) );
		return params;
	}
	
	public int convertDPToPix( float dp )
	{
		// Negatives return unchanged, keeping FILL_PARENT (-1) and WRAP_CONTENT (-2); other values
		// are scaled by screen density and rounded half up, e.g. 44dp at density 1.5 gives 66.5,
		// stored as 66, and at density 2 gives 88.
		return ( dp < 0 ) ? (int) dp : (int) ( context.getResources().getDisplayMetrics().density * dp + 0.5f );
	}
	
	public int convertSpToPix( float sp )
	{
		// Uses scaledDensity, which follows the user's font size setting, so sp sizes grow with
		// it; negatives pass through as in convertDPToPix.
		return ( sp < 0 ) ? (int) sp : (int) ( context.getResources().getDisplayMetrics().scaledDensity * sp + 0.5f );
	}	
	
	//static methods
	public static LinearLayout.LayoutParams getLinLayParamsWithDP( Context c, float width, float height, float weight )
	{
		return new LinearLayout.LayoutParams( convertDPToPix( c, width ), convertDPToPix( c, height ), weight );
	}
	
	public static FrameLayout.LayoutParams getFrameParamsWithDP( Context c, float width, float height )
	{
		return new FrameLayout.LayoutParams( convertDPToPix( c, width ), convertDPToPix( c, height ) );
	}
	
	public static ViewGroup.MarginLayoutParams getMarginLayoutParamsWithDP( Context c, float width, float height, float left, float top, float right, float bottom )
	{
		ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams( new LinearLayout.LayoutParams( convertDPToPix( c, width ), convertDPToPix( c, height ) ) );
		mlp.setMargins( convertDPToPix( c, left ), convertDPToPix( c, top ), convertDPToPix( c, right ), convertDPToPix( c, bottom ) );
		
		return mlp;
	}
	
	public static ViewGroup.LayoutParams getViewGroupLayoutParamswithDP( Context c, float width, float height )
	{
		return new ViewGroup.LayoutParams( convertDPToPix( c, width ), convertDPToPix( c, height ) );
	}
	
	public int fill()
	{
		// FILL_PARENT is -1, which every converter here passes through untouched.
		return ViewGroup.LayoutParams.FILL_PARENT;
	}
	
	public int wrap()
	{
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}
	
	public static int convertDPToPix( Context c, float dp )
	{
		// A null context, like a negative size, returns the value unscaled instead of reading
		// display metrics.
		return ( dp < 0 || c == null  ) ? (int) dp : (int) ( c.getResources().getDisplayMetrics().density * dp + 0.5f );
	}
	
	public static FrameLayout.LayoutParams setMarginsInDP( Context c, FrameLayout.LayoutParams params, int left, int top, int right, int bottom )
	{
		params.setMargins( convertDPToPix( c, left ), convertDPToPix( c, top ), convertDPToPix( c, right ), convertDPToPix( c, bottom ) );
		return params;
	}
	
	public static LinearLayout.LayoutParams setMarginsInDP( Context c, LinearLayout.LayoutParams params, int left, int top, int right, int bottom )
	{
		params.setMargins( convertDPToPix( c, left ), convertDPToPix( c, top ), convertDPToPix( c, right ), convertDPToPix( c, bottom ) );
		return params;
	}	
		
	public static int convertSpToPix( Context c, float sp )
	{
		return ( sp < 0 || c == null ) ? (int) sp : (int) ( c.getResources().getDisplayMetrics().scaledDensity * sp );
	}	

}
