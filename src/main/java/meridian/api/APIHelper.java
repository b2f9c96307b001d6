package meridian.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import meridian.lib.R;
import meridian.server.MeridianUri;
import meridian.util.Dev;
import meridian.util.Io;
import meridian.util.Net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for handling asynchronous or synchronous network calls, depending on the use case.
 * API helper ensures three things:<br>
 * <br>
 * 1. Avoids doing duplicate calls, since many Activities call the same API
 * at initial load.<br>
 * <br>
 * 2. Smartly pull from a data cache so an internet connectivity wait
 * isn't as long before responding with data on screen<br>
 * <br>
 * 3. Handles network issues such as: Security hijack, spotty networks
 */
public class APIHelper {
    /**
     * The number of milliseconds to wait for when the device is not connected to
     * a network before voiding the API call
     */
    protected static final int FAKE_WAIT_TIME = 3000;
    /**
     * Holds all the active tasks the APIHelper is managing.
     */
    private HashMap<String, APITask> tasks = new HashMap<String, APITask>(2);
    /**
     * Reference to the context passed to the APIHelper during initialization.
     */
    private Context context;
    /**
     * Holds a reference to our cache directory
     */
    private final File cacheDir;
    /**
     * Until the helper has been released, will always return {@code false}.
     * Once {@link #release()} has been called, {@code released} will
     * change to {@code true} and will never change back.
     */
    private boolean released = false;
    /**
     * Default Constructor
     *
     * @param context
     *            - the context to use for checking network connectivity
     */
    public APIHelper(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            printLog("APIHelper Initialized by "+((Activity) context).getLocalClassName());
        } else {
            printLog("APIHelper Initialized");
        }
        // build our data cache
        cacheDir = context.getDir("uri_data_cache", Context.MODE_PRIVATE);

    }

    /**
     * Perform a synchronous network call to the given {@code call} and handle the
     * result with the provided {@code listener}.
     *
     * @param call
     *            - encoded internal call to process
     * @param listener
     *            - A listener to respond w/ results when the data transfer
     *            completes
     * @return the result of {@link APISyncResponseListener#processAPIResponse(APIResponse)}
     * @throws IOException
     *            if the requested network connection cannot be established,
     *            or the network connection fails while processing the data transfer
     * @throws APIDuplicateCallsError
     *            if the given {@code call} already has a network call being made
     * @throws APIUnexpectedResultException
     *            if produced by {@link APISyncResponseListener#processAPIResponse(APIResponse)}
     */
    public <T> T synchronusCall(String call, APISyncResponseListener<T> listener) throws APIDuplicateCallsError, IOException {
        return synchronusCall(null, call, listener);
    }

    /**
     * Perform a synchronous network call to the given {@code call} and handle the
     * result with the provided {@code listener}. Uses the cache, if possible
     * with the given {@code cacheKey}
     *
     * @param cacheKey
     *            - the key to use as an identifier in the cache. If {@code null}
     *            is given, then the cache lookup will be done by the given {@code call}
     * @param call
     *            - encoded internal call to process
     * @param listener
     *            - A listener to respond w/ results when the data transfer
     *            completes
     * @return the result of {@link APISyncResponseListener#processAPIResponse(APIResponse)}
     * @throws IOException
     *            if the requested network connection cannot be established,
     *            or the network connection fails while processing the data transfer
     * @throws APIDuplicateCallsError
     *            if the given {@code call} already has a network call being made
     * @throws APIUnexpectedResultException
     *            if produced by {@link APISyncResponseListener#processAPIResponse(APIResponse)}
     */
    public <T> T synchronusCall(String cacheKey, String call, APISyncResponseListener<T> listener) throws APIDuplicateCallsError, IOException {
        if (released) {
            throw new RuntimeException("APIHelper used after being released!");
        }
        // check network connection
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = conMgr.getActiveNetworkInfo();
        // all cache key names include the language code to avoid locale conflicts
        // in the event a response uses the cached data to create localized objects
        if (cacheKey == null) {
            cacheKey = call;
        }
        cacheKey = cacheKey + Dev.getLanguageCode();
        // The key becomes the decimal hash of the key plus the language code, and fileForCall
        // hashes that string again, so different keys can share one cache file. If the language
        // code were "en", the key "ab" would become "aben" and then "2987146".
        cacheKey=String.valueOf(cacheKey.hashCode());
        // check if we're already in the middle of a call from this helper instance
        synchronized (this) {
            // The duplicate check and the registration of a marker task that never executes share
            // one lock, so two threads can't both start the same call. While the marker is held,
            // isActive(call) reports true, and cancel or clear only removes it without stopping
            // this thread. Duplicates are matched on the raw call string, not on the cache key.
            if (tasks.get(call) != null) {
                throw new APIDuplicateCallsError();
            }
            // hold onto the call, once we start processing lets make sure we can't do them again
            tasks.put(call, new APITask<T>(call, null, cacheKey));
        }
        // begin processing
        printLog("Call Started : " + call);
        // Without a connection the calling thread sleeps three seconds before the cache is read.
        // An interrupt ends the wait early, and catching it clears the interrupt flag.
        if (net == null || !net.isConnected()) {
            try {
                Thread.sleep(FAKE_WAIT_TIME);
            } catch (InterruptedException e) {
                // ignored
            }
        }
        // check the cache for a response
        APIResponse result = doCacheCall(cacheKey);
        // A cached response is returned only if it processes to a non-null value and the listener
        // accepts it; otherwise the network is still tried.
        if (result != null) {
            // use the listener to determine if we should use the old result
            try {
                // Processing runs before the acceptance check so useCacheResponse can judge both
                // the raw and the processed form.
                T processed = listener.processAPIResponse(result);
                if (processed != null && listener.useCacheResponse(result, processed)) {
                    // Every exit path must deregister the call first. Otherwise later calls with
                    // the same string throw APIDuplicateCallsError until clear() is called.
                    removeCompletedTask(call);
                    return processed;
                }
            } catch (APIUnexpectedResultException e) {
                // A cache entry that fails processing is deleted so it is not offered again, and
                // the call falls through to the network.
                discardCache(cacheKey);
                e.printStackTrace();
            }
        }
        // now we make the api call
        T processed;
        // This path never writes to the cache; only the asynchronous task stores responses.
        try {
            result = doAPICall(call, null);
        } catch (SSLException e) {
            if (Dev.DEBUG) {
                Log.w("SSL Error", "Error accessing network: " + e.getLocalizedMessage(), e);
            }
            e.printStackTrace();
            removeCompletedTask(call);
            // An SSL failure on a captive network is reported as APICaptiveNetworkError. Because
            // that class extends IOException, it fits the declared throws.
            if (Net.isCaptiveNetwork(context)) {
                throw new APICaptiveNetworkError();
            } else {
                throw e;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            removeCompletedTask(call);
            if (Net.isCaptiveNetwork(context)) {
                throw new APICaptiveNetworkError();
            } else {
                throw e;
            }
        } catch (IOException e) {
            // This catch must stay after the SSL and timeout catches, since both are IOException
            // subclasses and Java rejects a catch that can never be reached.
            removeCompletedTask(call);
            throw e;
        }
        try {
            // see if we can process the response correctly
            processed = listener.processAPIResponse(result);
        } catch (APIUnexpectedResultException e) {
            e.printStackTrace();
            removeCompletedTask(call);
            // A body the listener rejects is reported as a captive network when the network looks
            // captive. Otherwise it is rethrown, which is allowed because
            // APIUnexpectedResultException is an IOException.
            if (Net.isCaptiveNetwork(context)) {
                throw new APICaptiveNetworkError();
            } else {
                throw e;
            }
        }
        removeCompletedTask(call);
        return processed;
    }

    /**
     * Perform an asynchronous network call to the given {@code call} and handle the
     * result with the provided {@code listener}.
     *
     * @param call
     *            - the link to search for, ie. 'page/1'
     * @param listener
     *            - A listener to respond w/ results when the data transfer
     *            completes
     */
    public synchronized <T> void asyncCall(String call, APIResponseListener<T> listener)
            throws APIDuplicateCallsError {
        // Both overloads are synchronized; this nested call re-enters the same monitor.
        asyncCall(null, call, listener);
    }

    /**
     * Perform an asynchronous network call to the given {@code call} and handle the
     * result with the provided {@code listener}, and manage the results in the cache
     * using the given {@code cacheKey}.
     *
     * @param cacheKey
     *            - allows the caller to mark the request without having to provide the
     *            entire encoded url, should be unique per api call
     * @param call
     *            - the link to search for, ie. 'page/1'
     * @param listener
     *            - A listener to respond w/ results when the data transfer
     *            completes
     */
    @SuppressLint("NewApi")
    public synchronized <T> void asyncCall( String cacheKey,  String call, APIResponseListener<T> listener) throws APIDuplicateCallsError {
        if (released) {
            throw new RuntimeException("APIHelper used after being released!");
        }
        // check for multiple requests with the same link.
        if (tasks.get(call) != null) {
            // Unlike the synchronous path, this check and the registration below happen before any
            // work, all under the method's lock.
            throw new APIDuplicateCallsError();
        }
        // all cache key names include the language code to avoid locale conflicts
        // in the event a response uses the cached data to create localized objects
        if (cacheKey == null) {
            cacheKey = call;
        }
        cacheKey = cacheKey + Dev.getLanguageCode();
        cacheKey=String.valueOf(cacheKey.hashCode());
        // begin processing
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = conMgr.getActiveNetworkInfo();
        final APITask<T> task = new APITask<T>(call, listener, cacheKey);
        // The task is registered before it starts, so during a delayed start isActive(call) is
        // true and a repeat call is rejected.
        tasks.put(call, task);
        printLog("Call Started : " + call);
        Runnable delayedStart = new Runnable() {
            @Override
            public void run() {
                // From Honeycomb on, execute() runs tasks one at a time on a shared serial
                // executor; the thread pool lets several calls proceed in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        };
        if (net == null || !net.isConnected()) {
            // new Handler() binds to the calling thread's Looper, so without a connection this
            // method must be called from a Looper thread such as the main thread, or the
            // constructor throws.
            Handler handler = new Handler();
            handler.postDelayed(delayedStart, FAKE_WAIT_TIME );
        }
        else
        {
            delayedStart.run();
        }
    }

    /**
     * Cleans up the APIHelper object. Releases all memory and cancels any still
     * running tasks.
     */
    public synchronized void release() {
        // The flag is set before clearing, so any later synchronusCall or asyncCall throws. It is
        // never reset.
        released = true;
        clear();
    }

    /**
     * API calls may still be running in the background, this call will cancel
     * all the processing and reset the helper to a pristine state. APIHelper
     * can then be used again with no required warm-up time
     */
    public synchronized void clear() {
        // cancel(true) may interrupt a running background read. Because the map is cleared here,
        // the tasks' own later removeCompletedTask calls find nothing to remove.
        for (APITask task : tasks.values()) {
            task.cancel(true);
        }
        tasks.clear();
    }

    /**
     * Cancels an active API call within the APIHelper
     *
     * @param call
     */
    public synchronized void cancel(String call) {
        APITask task = tasks.get(call);
        if (task != null) {
            task.cancel(true);
            tasks.remove(call);
        }
    }

    /**
     * Determines the current active status of an API call task
     *
     * @param call
     *            - the link name of the API call to check for
     * @return {@code true} if the API task is currently calculating a response, false
     *         otherwise
     */
    public synchronized boolean isActive(String call) {
        APITask task = tasks.get(call);
        // Synchronous markers are never executed, so they stay PENDING and count as active for the
        // whole synchronous call.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Determines if the helper has been released or is still usable
     *
     * @return {@code true} if the APIHelper has already been released and should not be used;
     *         {@code false} if the helper can still be used to run API calls
     */
    public boolean isReleased() {
        return released;
    }

    /**
     * Removes a completed task from our list of tasks
     */
    private synchronized void removeCompletedTask(String call) {
        // Called from every completion and cancellation path; a missing entry is ignored.
        if (tasks.get(call) != null) {
            tasks.remove(call);
        }
    }

    /**
     * Serializable so a whole response can be written to the file cache. The parsed forms are
     * transient and are rebuilt lazily after reading back.
     */
    public static class APIResponse implements Serializable {
        /**
         * Cache files hold serialized instances, so changing this value or the field layout makes
         * existing files unreadable. doCacheCall then returns null and the entry acts as a miss.
         */
        private static final long serialVersionUID = -2123141689362762254L;
        /**
         * The HTTP status code returned by the API call
         */
        private int status;
        /**
         * The call made to the API to get this APIResponse
         */
        private String call;
        /**
         * The raw byte array data result of the API call
         */
        private byte[] result;
        /**
         * Cached string value of the result
         */
        private transient String _string;
        /**
         * Cache of the JSONObject value of the result
         */
        private transient JSONObject _jsonObject;
        /**
         * Cache of the JSONArray value of the result
         */
        private transient JSONArray _jsonArray;
        /**
         * If the APIHelper encountered an unexpected error during processing,
         * the error will be held here
         */
        private Exception error;
        /**
         * Holds the headers from the response
         */
        private HashMap<String, List<String>> headers;
        /**
         * Time API call was made
         */
        private long requestTime;

        /**
         * Default constructor for a successful API response
         *
         * @param status
         *            - the HTTP status of the API response
         * @param call
         *            - the call performed
         * @param headers
         *            - a map of headers from the request
         * @param result
         *            - the successful response
         */
        private APIResponse(int status, String call,Map<String, List<String>> headers, byte[] result) {
            this.status = status;
            // The time is stored with the object, so getAge on a response read from the cache
            // counts from the original fetch, not from the read.
            requestTime = System.currentTimeMillis();
            // Copied into a HashMap so the serialized field has a serializable map type.
            // HttpURLConnection header maps can include a null key for the status line.
            this.headers = new HashMap<String, List<String>>(headers);
            this.call = call;
            this.result = result;
        }

        /**
         * Default constructor for handling API errors
         *
         * @param error
         *            any unexpected error that occured while processing the API call
         */
        private APIResponse(Exception error, String call) {
            // default status value
            this.status = 404;
            // record when this response was created
            requestTime = System.currentTimeMillis();
            // call that lead to this result
            this.call = call;
            // hold on to the error for processing by another component, the main thread
            this.error = error;
        }

        /**
         * @return the raw byte array result
         */
        public byte[] toByteArray() {
            // Error responses carry no body or headers, so this returns null for them.
            return result;
        }

        /**
         * @return a ByteArrayInputstream to read the raw bytes of the result
         */
        public InputStream toInputStream() {
            return new ByteArrayInputStream(result);
        }

        /**
         * @return the JSONObject processed from the raw result's string value
         */
        public JSONObject toJSONObject() {
            // A parse failure returns null and stores nothing, so every later call parses again.
            if (_jsonObject != null) {
                return _jsonObject;
            }
            try {
                _jsonObject = new JSONObject(toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return _jsonObject;
        }

        /**
         * @return the JSONArray processed from the raw result's string value
         */
        public JSONArray toJSONArray() {
            if (_jsonArray != null) {
                return _jsonArray;
            }
            try {
                _jsonArray = new JSONArray(toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return _jsonArray;
        }

        /**
         * @return the result of the API call in it's string form
         */
        @Override
        public String toString() {
            if (_string != null) {
                return _string;
            }
            // An empty body yields "" without being stored in _string.
            if (result != null && result.length <= 0) {
                return "";
            }
            try {
                // The body is always decoded as UTF-8, whatever charset the response headers name.
                _string = new String(result, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return _string;
        }

        /**
         * @return the headers of the APIResponse
         */
        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        /**
         * @return the call that produced the APIResponse
         */
        public String getCall() {
            return call;
        }

        /**
         * @return {@code true} if the APIResponse is not carrying an error object
         */
        public boolean didSucceed() {
            // Only the error field decides success; an error response reports status 404
            // regardless of what the server sent.
            return (error == null);
        }

        /**
         * @return the APIResponse's error object
         */
        public Exception getError() {
            return error;
        }

        /**
         * @return the HTTP status code for the APIResponse
         */
        public int getStatusCode() {
            return status;
        }

        /**
         * @return the number of milliseconds ago the APIResponse was called
         */
        public long getAge() {
            return System.currentTimeMillis() - requestTime;
        }

        /**
         * Throws any {@link #error} that was caught during the API call. Does not
         * clear the error object.
         *
         * @throws APICaptiveNetworkError
         * @throws APIUnexpectedResultException
         * @throws MalformedURLException
         * @throws IOException
         * @throws Exception
         */
        public void throwError() throws APICaptiveNetworkError, APIUnexpectedResultException, MalformedURLException, IOException, Exception {
            // Throwing a null error raises NullPointerException, so call this only when
            // didSucceed() is false.
            throw error;
        }

        /**
         * Clears the given error object from the API response
         */
        public void clearError() {
            error = null;
        }
    }

    private static final String API_DEBUG_LOG_TAG = "ApiLogging";
    /**
     * Flag used to toggle the printing of debug data to the log for the APIHelper
     */
    private static final boolean API_DEBUG_LOGGING = Dev.DEBUG && false;

    /**
     * Prints the message to the debug log if {@link Dev#DEBUG} is "true"
     * and the {@link #API_DEBUG_LOGGING} flag is also "true"
     * 
     * @param data
     *            - the message data to add to the log stream
     */
    private static void printLog(String data) {
        // API_DEBUG_LOGGING is ANDed with false, so this always returns here until that constant
        // is changed.
        if (!Dev.DEBUG || !API_DEBUG_LOGGING) {
            return;
        }
        Log.d(API_DEBUG_LOG_TAG, data);
    }

    /**
     * Abstract interface to attempt to standardize how to handle errors and
     * results from the data transfers. Errors wrapped in this type hold a
     * reference to the call that caused the error to help make logging the
     * source easier
     *
     */
    public static interface APIResponseListener<T> {

        /**
         * Determines if the a {@link APIResponse} should be used if it is
         * contained in the cache. {@code cachedResult} particularly useful if
         * your application performs both expensive network calls as well as
         * expensive post-processing on the result after the network call is
         * made.
         *
         * @param cachedResult
         *            - the result from the data cache
         * @param processed
         *            - the processed version of {@code cachedResult}
         * @return {@code true} if the content from the cache is acceptable for
         *         use and no network call should be made; {@code false}
         *         otherwise
         */
        boolean useCacheResponse(APIResponse cachedResult, T processed);

        /**
         * Performs additional processing on a {@link APIResponse}. ie. JSON
         * parsing, hash code comparison, etc.
         * <p>
         * <b>IMPORTANT:</b> Any <b>expensive</b> processing of the
         * {@link APIResponse} data should be done in this method, it's only
         * called once.
         * <p>
         * <b>IMPORTANT:</b> When an {@link APIResponse} processes and throws a
         * {@link APIUnexpectedResultException}, the sender of the API call is
         * not always notified of the problem right away. There are times when
         * the APIHelper must notify the sender before knowing there is a
         * problem, ie. faking/skipping network calls while pulling from the data
         * cache. If you REALLY REALLY need or want to notify the endpoint
         * caller of a bad response, you may want to consider calling
         * {@link APIHelper#clear()}
         *
         * @param result
         *            - the response data from the server call
         * @return a processed object that represents the result
         * @throws APIUnexpectedResultException
         * @see APIResponse#toJSONObject()
         * @see APIResponse#toJSONArray()
         * @see APIResponse#toString()
         */
        T processAPIResponse(APIResponse result) throws APIUnexpectedResultException;

        /**
         * Handles the response received from an asynchronous data request. It's
         * important to make sure this method checks for {@code null} values to
         * allow immediate action if data was unable to be loaded from the web.
         * To help determine what state the application is in while the attempt
         * is being made, you should check the {@link APIHelper#isActive(String)}
         * before accessing the given result
         * <p>
         * Gets called **AFTER** {@code processAPIResponse} is performed on an
         * {@link APIResponse}, if applicable.
         *
         * @param result
         *            - a {@link APIResponse} object, may be {@code null} if
         *            server communication fails or an error occurs while
         *            transferring data
         * @param processed
         *            - the result of {@link #processAPIResponse(APIResponse)},
         *            only present in cases where {@code processAPIResponse} was
         *            called on the given {@code result}
         * @return {@link #useCacheResponse(APIResponse, Object)} if
         *         {@code result} was contained in the cache and was being
         *         returned by this method -- which was called twice, OR
         *         {@code true} if the {@code result} is acceptable for use when
         *         the app receives it from the network;{@code false} otherwise.
         *         <em> Note: if this method returns {@code true} you should not
         *         update the cache a second time
         */
        boolean apiResponse(APIResponse result, T processed);
    }

    /**
     * Synchronous version of {@link APIResponseListener}. Call interface for
     * synchronus network calls requested by {@link APIHelper}
     *
     *
     * @see APIResponseListener
     */
    public static interface APISyncResponseListener<T> {

        /**
         * Determines if the a {@link APIResponse} should be used if it is
         * contained in the cache. {@code cachedResult} particularly useful if
         * your application performs both expensive network calls as well as
         * expensive post-processing on the result after the network call is
         * made.
         *
         * @param cachedResult
         *            - the result from the data cache
         * @param processed
         *            - the processed version of {@code cachedResult}
         * @return {@code true} if the content from the cache is acceptable for
         *         use and no network call should be made; {@code false}
         *         otherwise
         */
        boolean useCacheResponse(APIResponse cachedResult, T processed);

        /**
         * Performs additional processing on a {@link APIResponse}. ie. JSON
         * parsing, hash code comparison, etc.
         * <p>
         * <b>NOTE</b> Any <b>expensive</b> processing of the {@link APIResponse}
         * data should be done in this method, it's only called once.
         * <p>
         * <b>IMPORTANT:</b> When an {@link APIResponse} processes and throws a
         * {@link APIUnexpectedResultException}, the sender of the API call is
         * not always notified of the problem right away. There are times when
         * the APIHelper must notify the sender before knowing there is a
         * problem, ie. faking/skipping network calls while pulling from the data
         * cache. If you REALLY REALLY need or want to notify the endpoint
         * caller of a bad response, you may want to consider using a
         * try/catch and throwing the exception out using the {@code throws}
         * signature for the enclosing method call, as in the following example:
         *
         * <pre>
         * {@code
         * try {
         *     result = helper.synchronusCall(link, new APISyncResponseListener<JSONObject>() {
         *         public JSONObject processAPIResponse(APIResponse retrieved) {
         *             // do intensive processing on the result
         *             JSONObject jsonObject = retrieved.toJSONObject();
         *             // throw an exception if there is a problem
         *             if(jsonObject == null ||
         *                 jsonObject.optString("reason", "NO_REASON").equals("Invalid signature")){
         *                 throw new APIUnexpectedResultException();
         *             }
         *             return jsonObject;
         *         }
         *         public boolean useCacheResponse(APIResponse cachedP, JSONObject processed) {
         *             if (cachedP.getAge() < (5L*60*1000)) {
         *                 return true;
         *             }
         *             return false;
         *         }
         *     });
         * } catch( APICaptiveNetworkError captive) { throw captive; }
         * catch ( APIUnexpectedResultException unexpected) {
         *     throw unexpected;
         * }
         * ...
         * }
         * </pre>
         *
         * @param result
         *            - the response data from the server call
         * @see APIResponse#toJSONObject()
         * @see APIResponse#toJSONArray()
         * @see APIResponse#toString()
         * @throws APIUnexpectedResultException
         */
        T processAPIResponse(APIResponse result) throws APIUnexpectedResultException;
    }

    /**
     * All API errors extend IOException so they pass through methods declared to throw
     * IOException. Catch these subclasses before IOException.
     */
    public static class APIException extends IOException {
        private static final long serialVersionUID = 3253933884587573313L;
    }

    public static class APIUnexpectedResultException extends APIException {
        private static final long serialVersionUID = 4780696505648313645L;
    }

    public static class APICaptiveNetworkError extends APIException {
        private static final long serialVersionUID = 7110002961173452421L;
    }

    public static class APIDuplicateCallsError extends APIException {
        private static final long serialVersionUID = 576160148274481412L;
    }

    /**
     * Any failure reading the file, including a class change that breaks deserialization, is
     * printed and treated as a cache miss.
     */
    private APIResponse doCacheCall( String call) {
        APIResponse result = null;
        File cacheFile = fileForCall(call);
        printLog("doCacheCall found ["+cacheFile.getPath()+"] ::: "+String.valueOf(cacheFile.exists()));
        if (cacheFile.exists()) {
            try {
                FileInputStream file = new FileInputStream( fileForCall(call));
                ObjectInputStream fromCache = new ObjectInputStream(file);
                result = (APIResponse) fromCache.readObject();
                fromCache.close();
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private void discardCache( String link) {
        // The result of delete is ignored; a file that can't be deleted stays and will be read
        // again.
        fileForCall(link).delete();
    }

    /**
     * Each write replaces the whole file. Write failures are only printed, so a failed write just
     * leaves no usable entry.
     */
    private void cacheCall( String link, APIResponse result) {
        File cacheFile = fileForCall(link);
        printLog("Caching call to file ["+cacheFile.getPath()+"]");
        try {
            if (!cacheFile.exists()) {
                cacheFile.createNewFile();
            }
            FileOutputStream file = new FileOutputStream(cacheFile);
            ObjectOutputStream toCache = new ObjectOutputStream(file);
            toCache.writeObject(result);
            toCache.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File fileForCall( String call) {
        // The file name is the hex form of the key's hashCode(): "abc" hashes to 96354 and is
        // stored as "17862". Negative hashes give eight digits, for example -1 becomes "ffffffff".
        return new File(cacheDir, Integer.toHexString(call.hashCode()));
    }

    /**
     * Task for processing network and caching calls all in a background thread
     */
    @SuppressLint("NewApi")
    private class APITask<T> extends AsyncTask<Object, Void, APIResponse> {

        /**
         * The full cached link (including hash and page info, etc.) that will
         * be or is currently being executed
         */
        private String call;
        /**
         * The responder to handle results from the API endpoint before returning
         * it's generic response
         */
        private APIResponseListener<T> listener;
        /**
         * {@code true} if the response was taken from the cache and no
         * network call was made.
         */
        private boolean usedCache = false;
        /**
         * Holds the available data for the API call made to the {@link #call}
         */
        private T processed;
        /**
         * The key that identifies the cached result for this call
         */
        private String cacheKey;

        /**
         * API throwaway task for doing work in a background thread
         *
         * @param call
         *            - the call to make to the network
         * @param listener
         *            - the responder to handle communication callbacks to/from
         *            the endpoint
         * @param cacheKey
         *            - the link used to identify the cache result of the data
         *            pulled off this call
         */
        @SuppressWarnings("unchecked")
        public APITask( String call, APIResponseListener<T> listener, String cacheKey) {

            this.call = call;
            this.listener = listener;
            // An empty or null key falls back to the call itself; the callers in this class always
            // pass the hashed key.
            this.cacheKey = cacheKey != null && cacheKey.length() > 0 ? cacheKey
                    : call;
        }

        /**
         * Uses the call provided to check the cache and process network calls
         *
         * @param params
         *            - the call and listener, used only when not given to the constructor
         */
        @Override
        @SuppressWarnings("unchecked")
        protected APIResponse doInBackground(Object... params) {
            // params are read only when the constructor was given nulls; asyncCall passes none.
            if (call == null) {
                call = (String) params[0];
            }
            if (listener == null) {
                listener = (APIResponseListener<T>) params[1];
            }
            APIResponse result = null;
            // A null result makes onPostExecute skip listener.apiResponse, so an empty call only
            // deregisters the task.
            if ((call == null || call.length() <= 0)) {
                // ABORT
                return result;
            }

            try {
                // check for a cache file
                result = doCacheCall(cacheKey);
                // see if the task has been canceled
                if (isCancelled()) {
                    return null;
                }
                // if the cached response is acceptable we're done
                if (result != null) {
                    try {
                        // processed keeps this cached value if the network call below then fails,
                        // so the listener may receive an error response together with processed
                        // data from the cache.
                        processed = listener.processAPIResponse(result);
                        // see if the task has been canceled
                        if (isCancelled()) {
                            return null;
                        }
                        if (processed != null && listener.useCacheResponse(result, processed)) {
                            usedCache = true;
                            // usedCache stops onPostExecute from writing the same response back to
                            // the cache.
                            return result;
                        }
                    } catch (APIUnexpectedResultException e) {
                        discardCache(cacheKey);
                        e.printStackTrace();
                    }
                }
                // Passing this task lets doAPICall stop between reads once cancelled; it then
                // returns null.
                result = doAPICall(call, this);
                // see if the task has been canceled
                if (isCancelled()) {
                    return null;
                }
            } catch (MalformedURLException e) {
                // should not happen, check error state
                e.printStackTrace();
                // Errors are returned inside the response rather than thrown, because they must
                // reach the listener on the main thread through onPostExecute.
                return new APIResponse(e, call);
            } catch (SSLException e) {
                if (Dev.DEBUG) {
                    Log.w("SSL Error", "Error accessing network: " + e.getLocalizedMessage(), e);
                }
                // if the net connection is a captive network, spoof this
                // exception as an captive network issue
                if (Net.isCaptiveNetwork(context)) {
                    // see if the task has been canceled
                    if (isCancelled()) {
                        return null;
                    }
                    // As in the synchronous path, SSL and timeout failures on a captive network
                    // become APICaptiveNetworkError.
                    return new APIResponse(new APICaptiveNetworkError(), call);
                } else
                    return new APIResponse(e, call);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                if (Net.isCaptiveNetwork(context)) {
                    // see if the task has been canceled
                    if (isCancelled()) {
                        return null;
                    }
                    return new APIResponse(new APICaptiveNetworkError(), call);
                } else
                    return new APIResponse(e, call);
            } catch (IOException e) {
                // deny or error of some kind
                e.printStackTrace();
                // users can check for this error
                return new APIResponse(e, call);
            }

            // see if the task has been canceled
            if (isCancelled()) {
                return null;
            }

            try {
                // see if we can process the response correctly
                processed = listener.processAPIResponse(result);
                // see if the task has been canceled
                if (isCancelled()) {
                    return null;
                }
            } catch (APIUnexpectedResultException e) {
                e.printStackTrace();
                // status will be spoofed as 404 and you can query the error
                if (Net.isCaptiveNetwork(context)) {
                    // see if the task has been canceled
                    if (isCancelled()) {
                        return null;
                    }
                    return new APIResponse(new APICaptiveNetworkError(), call);
                } else
                    return new APIResponse(e, call);
            }
            return result;
        }

        /**
         * Executes after {@link #doInBackground(Object...)} completes and calls {@code apiResponse()} for
         * {@link #listener} after caching data, if necessary
         *
         * @param result
         *            - the API data sent back from the server: data that is to
         *            be cached or was pulled directly from the cache
         */
        @Override
        protected void onPostExecute(APIResponse result) {
            boolean send = true;
            // The listener's return value decides caching. If apiResponse returns true for a
            // response that did not come from the cache, that response is written to disk, even
            // when it is an error response.
            if (isCancelled()) {
                // check for cancellation
                listener = null;
                send = false;
                removeCompletedTask(call);
            } else if (result != null && listener.apiResponse(result, processed)
                        && !usedCache) {
                // otherwise re-cache the result if it's new
                if(isCancelled()) {
                    // check for cancellation
                    listener = null;
                    send = false;
                    removeCompletedTask(call);
                } else {
                    // onPostExecute runs on the main thread, so this cache write is file I/O on
                    // that thread.
                    cacheCall(cacheKey, result);
                }
            }
            if (send) {
                removeCompletedTask(call);
                // Dropping the listener releases whatever it holds, such as an Activity, once the
                // task has reported.
                listener = null;
            }

        }

        /**
         * Newer platforms call the one-argument form and older ones the no-argument form; both
         * only deregister the call and drop the listener.
         */
        @Override
        protected void onCancelled(APIResponse apiResponse) {
            removeCompletedTask(call);
            listener = null;
        }

        @Override
        protected void onCancelled() {
            removeCompletedTask(call);
            listener = null;
        }
    }

    /**
     * Processes the {@code call} by executing a call to the given {@code link}.
     * The connect timeout is 10 seconds
     *
     * @param link
     *            - the encoded link to make to the server
     * @param task
     *            - the task executing the request
     * @return an APIResponse wrapper for the data processed from the
     *         network call to the encodedURL, or {@code null} if the task was cancelled
     * @throws IOException
     * @throws MalformedURLException
     */
    private APIResponse doAPICall(String link, AsyncTask<Object, Void, APIResponse> task) throws MalformedURLException, IOException {
        APIResponse result;
        URL newUrl = MeridianUri.createURL(link);

        Net.jankyDNSWarmUp(newUrl.getHost());

        String protocol = newUrl.getProtocol();
        // Only http and https are accepted, since the connection is cast to HttpURLConnection
        // next.
        if (!(protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))) {
            throw new IOException("URL requires http|https protocol.");
        }
        HttpURLConnection connection = (HttpURLConnection) newUrl.openConnection();
        result = null;
        if (task != null && task.isCancelled()) {
            connection.disconnect();
            return null;
        }
        // The same language code is part of the cache key, so each cached response matches the
        // language it was requested in.
        connection.setRequestProperty("Accept-Language", Dev.getLanguageCode());
        // The platform HTTP cache is bypassed, leaving the file cache in this class as the only
        // one.
        connection.setUseCaches(false);
        int timeout = 10 * 1000;
        // Only the connect timeout is set; body reads have no timeout of their own.
        connection.setConnectTimeout(timeout);
        InputStream is = null;
        // getResponseCode sends the request. For 400 and above the body comes from the error
        // stream, which may be null, hence the null check in the loop.
        int status = connection.getResponseCode();
        is = status >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
        if (task != null && task.isCancelled()) {
            connection.disconnect();
            return null;
        }
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        try {
            byte[] byteChunk = new byte[1024];
            int n;
            while (is != null && (n = is.read(byteChunk)) > 0) {
                if (task != null && task.isCancelled()) {
                    connection.disconnect();
                    return null;
                }
                bais.write(byteChunk, 0, n);
            }
            if (task != null && task.isCancelled()) {
                connection.disconnect();
                return null;
            }
        } finally {
            // close the wireless connection as soon as the server
            // has responded w/ everything we want
            if (is != null) {
                is.close();
            }
            // This runs on every exit, including the cancellation returns above.
            connection.disconnect();
        }
        // Only 2xx and 304 count as success; a 302 or a 404, for example, goes to the error
        // branch.
        if (status >= HttpURLConnection.HTTP_OK && (status < HttpURLConnection.HTTP_MULT_CHOICE || status == HttpURLConnection.HTTP_NOT_MODIFIED)) {
            bais.flush();
            result = new APIResponse(connection.getResponseCode(), link, connection.getHeaderFields(), bais.toByteArray());
            bais.close();
        } else {
            // Other statuses throw a generic localized message, except 403, where the body text
            // itself becomes the message.
            IOException exc = new IOException(context.getString(R.string.mr_server_communication_error));
            try {
                // task may have been cancelled during unblocked read
                if(task != null && task.isCancelled()) {
                    return null;
                } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                    exc = new IOException(bais.toString());
                }
                if(task != null && task.isCancelled()) {
                    return null;
                }
            } catch (Exception e) {

            }
            throw exc;
        }
        return result;
    }

}
