/*
 * Supplies a branding banner: an ImageView showing the organization drawable, full width and 180
 * dp tall, center-cropped so it fills the area without distortion; LayoutHelper converts the
 * height to pixels.
 */
package meridian.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import meridian.layout.LayoutHelper;

public class OrgBrandingFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        LayoutHelper layoutHelper = new LayoutHelper(getActivity());
        ImageView imageView = new ImageView(this.getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutHelper.convertDPToPix(180)));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.organization);
        
        return imageView;
    }
    
}
