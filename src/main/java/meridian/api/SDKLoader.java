/*
 * Tracks a batch of asynchronous map and placemark requests made through APIHelper for one App,
 * and adds each parsed result to that App. Each load method builds a request string and records it
 * in a shared set of pending calls. It then hands asyncCall a listener that parses the JSON
 * response and, on success or failure, removes that string from the set. When the set becomes
 * empty, the optional SDKLoadListener is told and any thread blocked in waitForCompletion is
 * woken, so callers start their loads first and wait afterwards.
 */
package meridian.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import meridian.MeridianSDK;
import meridian.model.App;
import meridian.model.MapInfo;
import meridian.model.Placemark;
import meridian.util.Coll;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class to make the process of bulk loading map or placemark data a bit easier.
 */
public class SDKLoader {
  
  /**
   * Fired each time the pending-call set empties; which method fires depends only on whether the
   * call that finished last succeeded or failed.
   */
  public interface SDKLoadListener {
    public void loadCompleted();
    public void loadCompletedWithErrors(Collection<SDKLoadError> errors);
  }
      
  /**
   * Supplies the info id every request is scoped to, and receives every loaded map and placemark.
   */
  private App loadedApp;
  /**
   * Request strings still awaiting a response, guarded by this loader's monitor; an empty set is
   * the completion condition.
   */
  private HashSet<String> calls;
  /**
   * Errors gathered since the last waitForCompletion, which copies and then clears them.
   */
  private ArrayList<SDKLoadError> errors = new ArrayList<SDKLoadError>();
  private SDKLoadListener listener;
  private APIHelper api;
  
  /**
   * Holds the request string so signalError can remove exactly that call from the pending set.
   */
  public class SDKLoadError extends Exception {
    private static final long serialVersionUID = 4237211895104590250L;
    public String message = null;
    public String call = null;
    public MeridianSDK.MeridianSDKLoadError error;
    
    @SuppressWarnings("unused")
    private SDKLoadError() {
      message = null;
      call = null;
      error = null;
    }
    
    private SDKLoadError(String message, String call, MeridianSDK.MeridianSDKLoadError error) {
      super(message);
      this.message = message;
      this.call = call;
      this.error = error;
    }
  };
  
  public SDKLoader(APIHelper api, App app) {
    this(api, app, null);
  }
  
  public SDKLoader(APIHelper api, App app, SDKLoadListener listener) {
    loadedApp = app;
    calls = new HashSet<String>();
    this.listener = listener;
    this.api = api;
  }
  
  /**
   * A set with two or more ids is replaced by null, so one request loads every map; exactly one id
   * goes through loadMap, and null or empty also loads all maps. For example, {a, b} with routing
   * set yields "maps?id=<app id>&include_routing=true".
   */
  public void loadMaps(Set<String> mapIds, boolean routing) {
    if (mapIds != null && mapIds.size() > 1) {
      //More than one map id: load all maps instead
      mapIds = null;
    }
    if (mapIds != null && mapIds.size() > 0) {
      for (String mapId: mapIds) {
        loadMap(mapId, routing);
      }
    } else {
      String part = String.format(Locale.US, "maps?id=%s", loadedApp.info.id);
      if (routing) {
        part += "&include_routing=true";
      }
  
      final String call = part;
      // Recorded before asyncCall, so a callback that runs before asyncCall returns still finds
      // the string to remove.
      addCall(call);
      try {
        api.asyncCall(call,
                      new APIHelper.APIResponseListener<List<MapInfo>>() {
          public List<MapInfo> processAPIResponse(APIHelper.APIResponse response)
              throws APIHelper.APIUnexpectedResultException {
            // The all-maps response must be a JSON array; a null parse and any JSONException from
            // building a MapInfo are both reported as an unexpected result.
            JSONArray json = response.toJSONArray();
            if (json == null) throw new APIHelper.APIUnexpectedResultException();
            
            try {
              ArrayList<MapInfo> maps = new ArrayList<MapInfo>();
              for (JSONObject o : meridian.util.Json.objects(json)) {
                maps.add(new MapInfo(o));
              }
              return maps;
            } catch (JSONException e) {
              e.printStackTrace();
              throw new APIHelper.APIUnexpectedResultException();
            }
          }
      
      	  public boolean useCacheResponse(APIHelper.APIResponse response, List<MapInfo> cache) {
            // Strict bound: a cache exactly MAX_MAP_CAHE_AGE old is rejected, unlike the inclusive
            // placemark check.
            return (response.getAge() < MapInfo.MAX_MAP_CAHE_AGE);
          }
      
      	  public boolean apiResponse(APIHelper.APIResponse response, List<MapInfo> result) {
      	    boolean success = true; 
      	    if (response.didSucceed()) {
              // Only this all-maps path sets the flag; loadMap adds a single map without it.
              loadedApp.hasLoadedAllMaps = true;
      		  loadedApp.addMaps(result);
              signalCompletion(call);
      	    } else {
              // signalError both removes the call from the pending set and records the error, so a
              // failure still counts toward completion.
              signalError(new SDKLoadError(
                  response.getError().getLocalizedMessage(),
                  call,
                  MeridianSDK.MeridianSDKLoadError.ERROR_LOADING_ALL_MAPS));
                  
      	      success = false;
      	    }
                      
      	    return success;
          }
             
        });
      } catch (APIHelper.APIDuplicateCallsError e) {
        /* if there is already a call - we don't care */
        signalCompletion(call);
      }
    }
  }

  /**
   * Requests one map as "map/<map id>?id=<app id>", with "&include_routing=true" appended when
   * routing is set, and adds the parsed MapInfo to the App.
   */
  public void loadMap(String mapId, boolean routing) {
    String part = String.format(Locale.US, "map/%s?id=%s", mapId, loadedApp.info.id);
    
    if (routing) {
      part += "&include_routing=true";
    }

    final String call = part;
    // If asyncCall throws a duplicate error, the call string is removed from the set at once, since
    // the already running call with the same string may belong to another loader.
    addCall(call);
    try {
      api.asyncCall(call,
                    new APIHelper.APIResponseListener<meridian.model.MapInfo>() {
        public meridian.model.MapInfo processAPIResponse(APIHelper.APIResponse response)
            throws APIHelper.APIUnexpectedResultException {
          // A single-map response must be a JSON object rather than an array.
          JSONObject json = response.toJSONObject();
          if (json == null) throw new APIHelper.APIUnexpectedResultException();
          
          try {
            meridian.model.MapInfo res = new meridian.model.MapInfo(json);
            return res;
          } catch (JSONException e) {
            e.printStackTrace();
            throw new APIHelper.APIUnexpectedResultException();
          }
        }
    
        public boolean useCacheResponse(APIHelper.APIResponse response, meridian.model.MapInfo cache) {
          return (response.getAge() < meridian.model.MapInfo.MAX_MAP_CAHE_AGE);
        }
    
        public boolean apiResponse(APIHelper.APIResponse response, meridian.model.MapInfo result) {
          boolean success;
          if (response.didSucceed()) {
            loadedApp.addMap(result);
            signalCompletion(call);
            success = true;
          } else {
            signalError(new SDKLoadError(
                response.getError().getLocalizedMessage(),
                call,
                MeridianSDK.MeridianSDKLoadError.ERROR_LOADING_MAP));
            success = false;
          }
                    
          return success;
        }
           
      });
    } catch (APIHelper.APIDuplicateCallsError e) {
      /* if there is already a call - we don't care */
      signalCompletion(call);
    }
  }

  public void loadPlacemark(String placemarkId) {
    // A one-element set sends loadPlacemarks down its "placemarks/<id>" path.
    HashSet<String> ids = new HashSet<String>();
    ids.add(placemarkId);
    loadPlacemarks(ids);
  }
  
  public void loadPlacemarks(final Set<String> placemarkIds) {
    String part = String.format(Locale.US, "placemarks?id=%s&related=true",
                                loadedApp.info.id);
    
	// Three request shapes: null or empty gives "placemarks?id=<app id>&related=true"; {p1, p2}
	// gives "placemarks?id=<app id>&ids=p1,p2&related=true"; {p1} alone gives
	// "placemarks/p1?id=<app id>" without the related flag.
	if (placemarkIds != null && placemarkIds.size() > 1) {
	  part = String.format(Locale.US, "placemarks?id=%s&ids=%s&related=true",
			               loadedApp.info.id, Coll.join(placemarkIds, ","));
	} else if (placemarkIds != null && placemarkIds.size() == 1) {
	  part = String.format(Locale.US, "placemarks/%s?id=%s",
				               placemarkIds.iterator().next(), loadedApp.info.id);		  
	}
	
    final String call = part;
    // While an identical request is running the whole load is skipped, and nothing is added to the
    // pending set for it.
    if (!api.isActive(call)) {
      addCall(call);
      try {
        api.asyncCall(call,
                      new APIHelper.APIResponseListener<List<Placemark>>() {
          public List<Placemark> processAPIResponse(APIHelper.APIResponse response)
    	      throws APIHelper.APIUnexpectedResultException {
            // Accepts a JSON array or, failing that, a single JSON object as returned by the
            // one-id path; only when both are null is the result unexpected.
            JSONArray json = response.toJSONArray();
            JSONObject jsonObject = null;
    	    if (json == null) {
    	      jsonObject = response.toJSONObject();
    	      if (jsonObject == null) {
    	        throw new APIHelper.APIUnexpectedResultException();
    	      }
    	    }
    	    response.clearError(); //If we made it this far, clear any errors
  
    	    try {
              ArrayList<Placemark> placemarks = new ArrayList<Placemark>();
              
              if (json != null) {
	      	      for (JSONObject o : meridian.util.Json.objects(json)) {
                    placemarks.add(new Placemark(o));
	      	      }
    	      } else {
    	    	placemarks.add(new Placemark(jsonObject));
    	      }
              return placemarks;
            } catch (JSONException e) {
              e.printStackTrace();
              throw new APIHelper.APIUnexpectedResultException();
            }
          }

    	  public boolean useCacheResponse(APIHelper.APIResponse response, List<Placemark> cache) {
    	    // Inclusive bound, so a cache exactly MAX_PLACEMARK_AGE old is still used.
    	    return (response.getAge() <= Placemark.MAX_PLACEMARK_AGE);
    	  }

    	  public boolean apiResponse(APIHelper.APIResponse response, List<Placemark> result) {
    	    boolean success = true; 
    	    if (response.didSucceed()) {
    	      // The all-placemarks flag is set only when no ids were requested, and the error kind
    	      // below follows the same split.
    	      if (placemarkIds == null || placemarkIds.size() <= 0) {
    	    	  loadedApp.hasLoadedAllPlacemarks = true;
    	      }
    	      loadedApp.addPlacemarks(result);
              signalCompletion(call);
    	    } else {
              signalError(new SDKLoadError(
                  response.getError().getLocalizedMessage(),
                  call,
                  ((placemarkIds != null && placemarkIds.size() > 0) ?
                      MeridianSDK.MeridianSDKLoadError.ERROR_LOADING_PLACEMARK :
                      MeridianSDK.MeridianSDKLoadError.ERROR_LOADING_ALL_PLACEMARKS)));
    	      success = false; 
    	    }

    	    return success;
          }
                
        });
      } catch (APIHelper.APIDuplicateCallsError e) { /* if there is already a call - we don't care */ }
    }
  }
  
  /**
   * This function will wait for all calls to be finished and return any errors that 
   * may fired while loading. 
   * @return the errors, or null if there were none
   */
  public synchronized List<SDKLoadError> waitForCompletion() {
    // Loops because wait can return on timeout, on notifyAll or spuriously, and the one-second
    // timeout rechecks the set even if a notification is missed. wait releases this monitor, so
    // the synchronized signal methods can run meanwhile.
    while (calls.size() > 0) {
      try {
        this.wait(1000);
      } catch (InterruptedException e) { /* Do Nothing */	}
    }
    // Each error is returned once because the list is copied and cleared; null rather than an
    // empty list means there were none.
    List<SDKLoadError> list = null;
    if (errors.size() > 0) {
      list = new ArrayList<SDKLoader.SDKLoadError>(errors);
      errors.clear();
    }
    return list;
  }
  
  private synchronized void addCall(final String call) {
    calls.add(call);
  }

  private synchronized void signalCompletion(String call) {
	  calls.remove(call);
	  // The listener runs while this monitor is held, and only then are waiting threads notified.
	  if (calls.size() <= 0) {
	    if(listener != null ) {
	    	listener.loadCompleted();
	    }
	    this.notifyAll();
	  }
  }

  private synchronized void signalError(SDKLoadError error) {
	  calls.remove(error.call);
	  errors.add(error);
	  if (calls.size() <= 0) {
	    if(listener != null ) {
	    	// The listener receives the live errors list, which waitForCompletion later clears.
	    	listener.loadCompletedWithErrors(errors);
	    }
	    this.notifyAll();
	  }
  }
}
