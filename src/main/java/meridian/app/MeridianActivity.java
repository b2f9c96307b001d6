/*
 * Shows a themed screen whose button opens PlacesActivity to pick a location. Holding that button
 * for three seconds opens a dialog for a whitelist code, which is sent as devices/whitelist_ip,
 * and the server's message is shown as a toast. The activity finishes when the meridian.AppClosed
 * broadcast arrives, which MeridianApplication.loadApp sends before starting a newly chosen app.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import meridian.api.APIHelper;
import meridian.model.App;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.ViewServer;

import org.json.JSONObject;

public class MeridianActivity extends Activity {
	private MeridianLayout layout;
	/**
	 * Holds the activity so the inner listeners can build dialogs and layouts.
	 */
	private Context context;
	private Runnable whitelistRunnable;
	private Handler whitelistHandler;
	/**
	 * Hold time in milliseconds before the whitelist prompt appears.
	 */
	private static final long TRIGGER_MILLIS = 3000;
	private APIHelper api;
	
	public static Intent createIntent(Context context) {
		return new Intent(context, MeridianActivity.class);
	}	
	
	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Dev.DEBUG) {
			ViewServer.get(this).addWindow(this);
		}
		
		api = new APIHelper(this);
		this.context = this;
		layout = new MeridianLayout(this);
		setContentView(layout);
		whitelistHandler = new Handler();

		Button selectLocationButton = this.layout.getSelectLocationButton();
		selectLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectLocation(v);
			}
		});
		
		// holding the button down for a while opens the whitelist code prompt
		selectLocationButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// DOWN schedules the prompt 3 s later and UP cancels it; returning false lets
					// the normal click still run. whitelistRunnable is assigned below but read
					// only on a touch, after onCreate has finished.
					whitelistHandler.postDelayed(whitelistRunnable, TRIGGER_MILLIS);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					whitelistHandler.removeCallbacks(whitelistRunnable);
				}
				return false;
			}
		});
		
		whitelistRunnable = new Runnable() {		
				@Override
				public void run() {
					LayoutInflater inflater = LayoutInflater.from(context);
					final View dialogView = inflater.inflate(R.layout.whitelist_prompt, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.whitelist_code_prompt);
					builder.setView(dialogView);
					
					builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
		                     @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	   TextView view = (TextView) dialogView.findViewById(R.id.app_id);
		            	   String code = view.getText().toString();
		            	   // The typed code is passed as entered, including an empty one.
		            	   doWhiteListCallWith(code);
		                     }
		              })
		
		           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                     public void onClick(DialogInterface dialog, int id) {
		                          dialog.cancel();
		                     }
		             });        

					AlertDialog dialog = builder.create();
					dialog.show();
				}
			};
		
		// listen for the app closing to know when we should close
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("meridian.AppClosed");
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(appClosedReceiver, intentFilter);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (Dev.DEBUG) {
			ViewServer.get(this).removeWindow(this);
		}
		
		api.release();
		unregisterReceiver(appClosedReceiver);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		
		if (Dev.DEBUG) {
			ViewServer.get(this).setFocusedWindow(this);
		}
		
		// A tracking prefix of "abc" gives the page "/abc/meridian".
		String page = String.format("/%s/meridian", App.getCurrent().info.trackingPrefix());
	    AnalyticsHelper.trackPage(page);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Whenever this callback runs, the screen is locked to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void selectLocation(View view) {
		startActivity(PlacesActivity.createIntent(this));
	}
	
	private void doWhiteListCallWith(String whitelistCode) {
		// Locale.US keeps formatting independent of the device locale; the request string also
		// serves as the key for isActive, so a code already being sent isn't sent twice.
		String request = String.format(Locale.US, "devices/whitelist_ip?code=%s", whitelistCode);
		
		if (!api.isActive(request)) {
			try {
				this.api.asyncCall(request, new APIHelper.APIResponseListener<String>() {
					@Override
					public String processAPIResponse(APIHelper.APIResponse response) throws APIHelper.APIUnexpectedResultException {
						JSONObject json = response.toJSONObject();
						if (json == null) {
							throw new APIHelper.APIUnexpectedResultException();
						}
						
						// optString yields an empty string when there is no message, which the
						// listener treats as nothing to show.
						return json.optString("message");
					}

					@Override
					public boolean useCacheResponse(APIHelper.APIResponse response, String result) {
						// Never reuses a cached answer, so every submit reaches the server.
						return false;
					}

					@Override
					public boolean apiResponse(APIHelper.APIResponse response, String result) {
						// A failed request can show two toasts: the generic error and then any
						// server message.
						if (!response.didSucceed()) {
							Toast.makeText(MeridianActivity.this.getApplicationContext(), R.string.whitelist_request_error, Toast.LENGTH_LONG).show();
						}
						
						// Handle message
						if (result != null && result.length() > 0) {
							Toast.makeText(MeridianActivity.this.getApplicationContext(), result, Toast.LENGTH_LONG).show();
						}
						return false;
					}
					
				});
			} catch (APIHelper.APIDuplicateCallsError e) {
			}
		}
	}

	private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes this screen when another app is being loaded.
			finish();
		}
	};
}
