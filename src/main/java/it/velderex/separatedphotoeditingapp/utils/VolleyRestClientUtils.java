/*
 * Sends string GET and POST requests through the app's shared Volley queue and passes each
 * response body or VolleyError to a JsonHttpResponseHandler. API requests are addressed as scheme,
 * host, version segment API_VERSION and path, the host being BASE_URL, or BASE_URL_JOBS for the
 * shop search, unless a system property names another one. RequestParams.urlParams become the
 * query string of a GET and the form body of a POST. The shorter get and post overloads only fill
 * in defaults before calling the full ones, and cancelAllRequest works through the tag that only
 * get sets.
 */
package it.velderex.separatedphotoeditingapp.utils;

import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;

import java.util.Map;
import java.util.Set;

public class VolleyRestClientUtils {

    private static final String LOG_TAG = "RestClientUtils";
    /**
     * Every API request built in this class uses this version segment.
     */
    public static final String API_VERSION = "api-v75";
    public static final String API_VIDEO = "video";
    /**
     * Host names only, without scheme or slash; the scheme is picked per call and getHost may
     * replace either host through a system property.
     */
    public static final String BASE_URL = "api.snapstudio.example";
    public static final String BASE_URL_JOBS = "jobs.snapstudio.example";

    // Status
    public static final String STATUS_OK                    = "000";
    public static final String STATUS_SERVICE_NOT_AVAILABLE = "001";
    public static final String INCOMPLETE_PARAMETER         = "002";
    public static final String STATUS_RESOURCE_NOT_FOUND    = "003";
    public static final String STATUS_EMAIL_INVALID         = "004";
    public static final String EMAIL_USED                   = "005";
    public static final String SESSION_INVALID              = "006";

    public static final String STATUS_FOLLOW_SELF 			= "007";
    public static final String STATUS_ALREADY_FOLLOW		= "008";
    public static final String ALREADY_LIKE					= "009";

    public static final String STATUS_LIMIT_EXCEED          = "027";
    public static final String USERNAME_USED                = "015";
    public static final String STATUS_BLOCKED_USER          = "018";

    public static final String ERR_FILE_UPLOAD 	            = "010";
    public static final String NOT_ENOUGH_MC 	            = "012";
    public static final String STATUS_BOUGHT				= "013";

    // upload
    public static final String STATUS_UPLOADED				= "999";

    /**
     * Default shortcut with no auth, https and network info on; each shorter overload only fills
     * defaults and calls the full get.
     */
    public static void get(String url, String tag, final RequestParams params, final JsonHttpResponseHandler responseHandler){
        get(url, tag, params, false, true, true, responseHandler);
    }

    public static void get(String url, String tag, final RequestParams params, final boolean needAuth, final JsonHttpResponseHandler responseHandler)
    {
    	get(url, tag, params, needAuth, true, true, responseHandler);
    }

    public static void get(String url, String tag, final RequestParams params, final boolean needAuth, final boolean secure, final JsonHttpResponseHandler responseHandler)
    {
        get(url, tag, params, needAuth, secure, true, responseHandler);
    }

    /**
     * Builds the address with getUrlWithQueryString, so params go into the query string; a null
     * params becomes an empty RequestParams because that method reads params.urlParams directly.
     */
    public static void get(String apiPath, String tag, final RequestParams params, final boolean needAuth, final boolean secure, final boolean needNetworkInfo, final JsonHttpResponseHandler responseHandler)
    {
        String scheme = secure ? "https" : "http";

        RequestParams requestParams = (params == null) ? new RequestParams() : params;

        final String url = getUrlWithQueryString(scheme, apiPath, requestParams);
        Log.i(LOG_TAG, "url:" + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The raw body string is handed over unparsed; any status code inside it
                        // is left to the handler to check against the constants above.
                        responseHandler.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(LOG_TAG, "error:" + error.getMessage());
                        responseHandler.onErrorResponse(error);
                    }
                });

        // One 10-second attempt: zero retries and backoff 0, so a slow server fails after 10 s
        // with a timeout error instead of being asked again.
        int DEFAULT_TIMEOUT_MS = 10000;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                DEFAULT_TIMEOUT_MS,
                0,
                0.0F));

        // The tag is what cancelAllRequest matches; a request cancelled this way reaches neither
        // listener.
        stringRequest.setTag(tag);

        VeldeRexApp.getInstance().getVolleyRequestQueue().add(stringRequest);
    }

    /**
     * Only the tagged GETs from get can be cancelled here; the requests from getExternalUrl, post
     * and postEksternal carry no tag.
     */
    public static void cancelAllRequest(String tag) {
        VeldeRexApp.getInstance().getVolleyRequestQueue().cancelAll(tag);
    }

    /**
     * Each entry of paths goes through appendPath, which percent-encodes it, so {"v1","a b"}
     * becomes /v1/a%20b and a slash inside an entry becomes %2F; query parameters follow from
     * urlParams in the map's iteration order.
     */
    public static void getExternalUrl(final String scheme, final String host, final String[] paths, RequestParams requestParams, final  JsonHttpResponseHandler responseHandler)
    {
        RequestParams params = (requestParams==null) ? new RequestParams() : requestParams;

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme)
                .authority(host);
        for (String path: paths) {
            builder.appendPath(path);
        }

        Set<String> urlParamKeys = params.urlParams.keySet();
        for (String key :
                urlParamKeys ) {
            builder.appendQueryParameter(key, params.urlParams.get(key));
        }

        String url = builder.build().toString();
        Log.i(LOG_TAG, "url:" + url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        responseHandler.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {

                    // Handles errors that occur due to Volley
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(LOG_TAG, "error:" + error.getMessage());
                        responseHandler.onErrorResponse(error);
                    }
                });
        // External calls get 30 s and no retry.
        int DEFAULT_TIMEOUT_MS = 30000;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                DEFAULT_TIMEOUT_MS,
                0,
                0.0F));

        VeldeRexApp.getInstance().getVolleyRequestQueue().add(stringRequest);
    }

    /**
     * For a ready-made address: no encoding, no tag, and the caller's own listeners receive the
     * body or the error.
     */
    public static void getExternalUrl(final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener)
    {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,listener, errorListener);
        int DEFAULT_TIMEOUT_MS = 30000;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                DEFAULT_TIMEOUT_MS,
                0,
                0.0F));

        VeldeRexApp.getInstance().getVolleyRequestQueue().add(stringRequest);
    }

    /**
     * Example: scheme "https", apiPath "user info.php" and urlParams {id=5} give scheme https, the
     * host from getHost("https", BASE_URL), path /api-v75/user%20info.php and query id=5; a null
     * apiPath returns null.
     */
    public static String getUrlWithQueryString(String scheme, String apiPath, RequestParams params){
        if(apiPath == null)
            return null;

        // the shop search is served by the jobs host
        boolean isJobs = false;
        // Only the exact string "shop_search.php" switches to BASE_URL_JOBS; a leading slash or a
        // query suffix keeps the API host, and the version segment is added for both.
        if(apiPath.equals("shop_search.php"))
            isJobs = true;
        // appendEncodedPath inserts the path as already encoded, so spaces are replaced here by
        // hand; other characters that need escaping pass through unchanged, and slashes keep
        // separating segments.
        apiPath = apiPath.replace(" ", "%20");

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme)
                .encodedAuthority(getHost(scheme, (!isJobs) ? BASE_URL : BASE_URL_JOBS))
                .appendPath(API_VERSION)
                .appendEncodedPath(apiPath);

        // params must be non-null; get substitutes an empty RequestParams before calling here.
        // Values are escaped by appendQueryParameter.
        Set<String> urlParamKeys = params.urlParams.keySet();
        for (String key :
                urlParamKeys ) {
            builder.appendQueryParameter(key, params.urlParams.get(key));
        }

        return builder.build().toString();
    }

    // The hosts are a setting: the system property "<scheme>.<host>" (e.g. "https.api.snapstudio.example")
    // names the host[:port] that serves that host's requests; unset, the host itself is used.
    private static String getHost(String scheme, String host) {
        return System.getProperty(scheme + "." + host, host);
    }

    public static void post(String url, final RequestParams params, final JsonHttpResponseHandler responseHandler)
    {
        post(url, params, false, true, responseHandler);
    }

    public static void post(String url, final RequestParams params,final boolean needAuth, final JsonHttpResponseHandler responseHandler)
    {
        post(url, params, needAuth, true, responseHandler);
    }

    public static void post(String apiPath, final RequestParams params, final boolean needAuth, final boolean secure, final JsonHttpResponseHandler responseHandler)
    {
        RequestParams requestParams = (params == null) ? new RequestParams() : params;

        String scheme = secure ? "https://" : "http://";
        // The address is joined by hand, so apiPath is used as given with no space replacement;
        // getHost gets the bare scheme so the same system property serves GET and POST.
        String url = scheme + getHost(secure ? "https" : "http", BASE_URL) + "/" + API_VERSION + "/" + apiPath;
        Log.i(VolleyRestClientUtils.class.getName(), url+"?"+requestParams.toString());

        // The form request is built and queued only when requestParams holds no file parameters.
        if(!(requestParams.getFileParams().size()>0)) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            responseHandler.onSuccess(response);
                        }
                    },
                    new Response.ErrorListener() {

                        // Handles errors that occur due to Volley
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i(LOG_TAG, "error:" + error.getMessage());
                            responseHandler.onErrorResponse(error);
                            error.printStackTrace();
                        }
                    }
            ) {
                // Passes the request parameters as the POST body

                @Override
                protected Map<String, String> getParams() {
                    // Volley form-encodes this map into the request body, so the parameters travel
                    // in the body and not in the address.
                    return requestParams.urlParams;
                }

            };

            // Default retry policy: one retry with backoff multiplier 1, so a timed-out POST is
            // sent again with a 60-second limit (30 + 30 × 1) and the server may receive it twice.
            int DEFAULT_TIMEOUT_MS = 30000;
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DEFAULT_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            VeldeRexApp.getInstance().getVolleyRequestQueue().add(stringRequest);
        }
    }

    /**
     * Posts to apiPath taken as a complete address, with no host, version or encoding added;
     * params go in the form body and there is one 30-second attempt with no retry.
     */
    public static void postEksternal(String apiPath, final RequestParams params, final JsonHttpResponseHandler responseHandler)
    {
        RequestParams requestParams = (params == null) ? new RequestParams() : params;

        String url = apiPath;
        Log.i(VolleyRestClientUtils.class.getName(), requestParams.toString());


        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        responseHandler.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {

                    // Handles errors that occur due to Volley
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(LOG_TAG, "error:" + error.getMessage());
                        responseHandler.onErrorResponse(error);
                        error.printStackTrace();
                    }
                }
        ) {
            // Passes the request parameters as the POST body

            @Override
            protected Map<String, String> getParams() {
                return requestParams.urlParams;
            }

        };

        int DEFAULT_TIMEOUT_MS = 30000;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                DEFAULT_TIMEOUT_MS,
                0,
                0.0F));

        VeldeRexApp.getInstance().getVolleyRequestQueue().add(stringRequest);
    }

    public static void loadImage(ImageView image, String picture){
    }

}
