/*
 * Lists the apps returned by the all-apps API call and opens the one the user taps. The activity
 * is its own response listener: onResume starts the request through apiRefresh, and
 * processAPIResponse parses the apps array. apiResponse then either refills the adapter's backing
 * list or shows a failure notice, prompting for a captive network when that is the error. A
 * loading view covers the frame only while the list is empty.
 */
package meridian.app;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import meridian.api.APIHelper;
import meridian.model.AppInfo;
import meridian.util.Dev;
import meridian.util.SettingsPromptHandler;
import meridian.util.ViewServer;
import meridian.view.InfoView;
import meridian.view.LoadingView;

import org.json.JSONException;
import org.json.JSONObject;

public class AllPlacesActivity extends ListActivity implements
		APIHelper.APIResponseListener<List<AppInfo>> {

	/**
	 * Fixed request string, also passed to isActive so the same request is not started twice.
	 */
	private static final String ALL_APPS_API_CALL = "apps/?security_by_obscurity=true";

    //This caches the results for two minutes
    private static final long ALL_APPS_REQUEST_TIMEOUT = 1000 * 60 * 2;

    private APIHelper api;
    /**
     * Backing list of the adapter, so it is changed in place and the adapter notified rather than
     * replaced.
     */
    private final List<AppInfo> infos = new ArrayList<AppInfo>();
    /**
     * Set only by the captive-network prompt and unregistered in onDestroy.
     */
    private BroadcastReceiver connectivityReciever = null;
	private FrameLayout frame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = new APIHelper(this);

		setContentView(R.layout.mr_list_framed);

		ArrayAdapter<AppInfo> adapter = new ArrayAdapter<AppInfo>(this,
				android.R.layout.simple_list_item_1, infos);

		setListAdapter(adapter);

		frame = (FrameLayout) findViewById(R.id.mr_frame);
		
        if (Dev.DEBUG) {
             ViewServer.get(this).addWindow(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
         if (Dev.DEBUG) {
              ViewServer.get(this).setFocusedWindow(this);
         }
        apiRefresh();
    }

	/**
	 * Runs on every resume and from the captive-network refresh; the loading view appears only
	 * while no apps are listed.
	 */
	private void apiRefresh() {
		//We haven't found any apps yet, show the loading screen
		if(infos==null || infos.size()==0) {
			LoadingView.showInView(frame, LoadingView.WHITE).getLabel().setText(R.string.all_places_loading);
		}

		//We have a request to try to get apps from and its not already running
		if (!api.isActive(ALL_APPS_API_CALL)) {
			try {
				api.asyncCall(ALL_APPS_API_CALL, this);
			} catch (APIHelper.APIDuplicateCallsError e) {
				e.printStackTrace();
			}
		}
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
         if (Dev.DEBUG) {
              ViewServer.get(this).removeWindow(this);
         }

         //Do not bother listening for connectivity anymore
         try {
        	if(connectivityReciever!=null) {
        		unregisterReceiver(connectivityReciever);
        	}
         } catch(IllegalArgumentException iae) { //We have already killed this
        	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
        	// registered; that case only drops the reference.
        	connectivityReciever = null;
         }
         
         api.release();
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes infos directly, because the adapter was built on that same list.
		AppInfo info = infos.get(position);
		((MeridianApplication) getApplication()).loadApp(getParent(), info);
	}

	/**
	 * Clears both overlays and then replaces the list contents; the stale-cache path posts this
	 * through runOnUiThread because it touches views.
	 */
	private void appSearchComplete(List<AppInfo> newInfos) {
		//Hide the loaing view
		LoadingView.hideInView(frame);
		//Hide any message showing
		InfoView.hideInView(frame);
		//Clear the information list and add all that we got
		infos.clear();
		infos.addAll(newInfos);
		//Fire event to inform the apdter data has changed
		((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * Called if we couldn't get any information for this place list
	 */
	private void appSearchFailed() {
		//We have nothing to display to the screen, show a notice
		if (infos == null || infos.isEmpty()) {
			// Shown only when nothing is listed, so a failed refresh leaves an earlier list
			// visible.
			InfoView.showInView(frame, InfoView.WHITE, getString(R.string.no_locations));
		}
	}

	@Override
	public List<AppInfo> processAPIResponse(APIHelper.APIResponse response)
			throws APIHelper.APIUnexpectedResultException {
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

		JSONObject json = response.toJSONObject();

		if (json == null)
			throw new APIHelper.APIUnexpectedResultException();

		try {
			// The response is an object whose "apps" field holds an array; a missing field or a
			// bad entry raises JSONException, which is reported as an unexpected result.
			for (JSONObject o : meridian.util.Json.objects(json
					.getJSONArray("apps"))) {
				apps.add(new AppInfo(getBaseContext().getApplicationContext(), o));
			}

			return apps;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new APIHelper.APIUnexpectedResultException();
		}
	}

    @Override
    public boolean useCacheResponse(APIHelper.APIResponse response, List<AppInfo> cache) {
        // An age below 120,000, which the constant's comment calls two minutes, accepts the cache.
        // Otherwise the stale list is still shown at once and false is returned.
        if (response.getAge() < ALL_APPS_REQUEST_TIMEOUT) {
            return true;
        } else {
            final List<AppInfo> chacheHolder = cache;
            runOnUiThread(new Runnable() {
                public void run() {
                    appSearchComplete(chacheHolder);
                }
            });

            return false;
        }
    }

    @Override
	public boolean apiResponse(APIHelper.APIResponse response,
			List<AppInfo> result) {
		boolean success;
		if (response.didSucceed()) {
			appSearchComplete(result);
			success = true;
		} else {
			try {
				// Rethrows the response's error so the catch clauses below choose the handling by
				// its type.
				response.throwError();
			} catch (APIHelper.APICaptiveNetworkError e) {
				// The prompt's refresh re-runs apiRefresh; when no receiver is returned, the
				// failure notice is shown instead.
				connectivityReciever =  SettingsPromptHandler.promptForCaptiveNetwork(this, new SettingsPromptHandler.SettingsPromptRefreshListener() {

					public void refresh() {
						apiRefresh();
					}

					public void canceled() {
					}

				});

				if (connectivityReciever == null) {
					appSearchFailed();
				}
			} catch (Exception e) {
				appSearchFailed();
				e.printStackTrace();
			}
			success = false;
		}

		return success;
	}
}
