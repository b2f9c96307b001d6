/*
 * Shows one place's details: title, map snippet, address, and buttons to favorite it, launch its
 * app, view it on a map, get directions and call. onCreateView reads the delegate and place that
 * newInstance sets, so an instance from the empty constructor has neither. Buttons whose data is
 * missing are hidden, and the favorite button is also hidden when whitelabel.ORG_ID has
 * characters.
 */
package meridian.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import meridian.model.AppInfo;

public class PlaceDetailFragment extends Fragment {
    
    private AutoLaunchDelegate launchDelegate;
    private AppInfo place;
    private PlaceDetailLayout layout;
    
    public static PlaceDetailFragment newInstance(AutoLaunchDelegate delegate, AppInfo place) {
        PlaceDetailFragment fragment = new PlaceDetailFragment();
        fragment.launchDelegate = delegate;
        fragment.place = place;
        return fragment;
    }
    
    /**
     * Fragments need a public no-argument constructor so the framework can create them.
     */
    public PlaceDetailFragment() { }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new PlaceDetailLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Title
        layout.getTitleView().setText(place.name);
        
        // Map snippet
        layout.setMapCenter(place.latitude, place.longitude); 
        // Map Label
        layout.getAddressView().setText(place.address);
        
        layout.setTheme(place.theme);
        
        // Address subtext
        if (place.address != null && place.address.length() > 0) {
            layout.getAddressView().setText(place.address);
        } else {
            layout.getAddressView().setVisibility(View.GONE);
        }
        
        // Favorite button
        if (whitelabel.ORG_ID.length() > 0) {
            layout.getFaveButton().setVisibility(View.GONE);
        } else {
            // The selected state mirrors whether FavoritePlacesFragment reports this place as
            // favorited.
            layout.getFaveButton().setSelected(FavoritePlacesFragment.isPlaceFavorited(place, getActivity().getApplication()));
            layout.getFaveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click flips the selected state and stores the new value.
                    boolean faved = !layout.getFaveButton().isSelected();
                    layout.getFaveButton().setSelected(faved);
                    FavoritePlacesFragment.setFavorited(place, faved, getActivity().getApplication());
                }
            });
        }
        
        // App Launch button
        layout.getLaunchButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDelegate.launchAppFragment(place);
            }
        });
        
        // App Map button
        layout.getMapButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri cordsUri;
                // An address is searched as text through a geo URI centered on 0,0; otherwise the
                // coordinates are used, so latitude 40.5 and longitude -73.9 give geo:40.5,-73.9.
                if (place.address != null && place.address.length() > 0) {
                    cordsUri = Uri.parse("geo:0,0?q=" + Uri.encode(place.address));
                }
                else {
                    cordsUri = Uri.parse("geo:" + place.latitude + "," + place.longitude);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, cordsUri);
                startActivity(intent);
            }
        });
        
        // App Directions
        if ((place.address != null && place.address.length() > 0) ||
            (place.latitude != 0 && place.longitude != 0))
        {
            // Directions need an address or two nonzero coordinates; a place with no address and a
            // zero latitude or longitude has the button hidden.
            layout.getDirectionsButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri cordsUri;
                    if (place.address != null && place.address.length() > 0) {
                        // saddr is left empty, and daddr gets the encoded address or the
                        // latitude,longitude pair.
                        cordsUri = Uri.parse("http://maps.google.com/maps?" + "saddr=&daddr=" + Uri.encode(place.address));
                    } else {
                        cordsUri = Uri.parse("http://maps.google.com/maps?" + "saddr=&daddr=" + place.latitude + "," + place.longitude);
                    }
                    
                    Intent intent = new Intent(Intent.ACTION_VIEW, cordsUri);
                    startActivity(intent);
                }
            });
        }
        else {
            layout.getDirectionsButton().setVisibility(View.GONE);
        }
        
        // Phone number and button
        if (place.phone != null && place.phone.length() > 0) {
            // The button shows the number and dials it through a tel: URI.
            layout.getPhoneButton().setText(place.phone);
            layout.getPhoneButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + place.phone));
                    startActivity(intent);
                }
            });
        } else {
            layout.getPhoneButton().setVisibility(View.GONE);
        }
        
        return layout;
    }
    
}
