/*
 * Sends HTTP requests to the app's API through a Volley queue and reports each outcome through a
 * CallbackNetwork. initInstance must run once with a Context before getInstance returns a usable
 * broker. Each sendX helper funnels into send, which serializes the input with Gson, appends the
 * endpoint to a base URL, attaches the JSON as the body, and for GET also adds the input map as a
 * query string via toUrlEncode. Volley errors are sorted into server, network or other failures.
 */
package dk.lorlelia.app.model;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class NetworkBroker {

    private static final String ENDPOINT_CITIES = "getcity/";
    private static final String ENDPOINT_ESTATETYPES = "getestatetypes/";
    private static final String ENDPOINT_IMPORTANT_CITIES = "getimportantcities/";
    private static final String ENDPOINT_IMAGES = "getimageurls/";
    private static final String ENDPOINT_ADS = "getads/";
    private static final String API_V2 = "/v2/";
    private static final String API_V3 = "/v3/";
    /**
     * Full endpoint paths for send; each starts with a slash because send concatenates them to the
     * base URL without adding one.
     */
    public static final String GETCITIES = "/v2/getcity/Live_IH_App/";
    public static final String GETESTATETYPES = "/v3/getestatetypes/Live_IH_App/";
    public static final String GETIMPORTANTCITIES = "/v2/getimportantcities/Live_IH_App/";
    public static final String GETIMAGE = "/v2/getimageurls/Live_IH_App/";
    public static final String GETADS = "/v2/getads/";
    /**
     * Set only by initInstance; getInstance returns null until then.
     */
    private static NetworkBroker INSTANCE;
    private RequestQueue queue;
    private final Context context;

    /**
     * Each broker builds its own Volley queue from the given Context.
     */
    public NetworkBroker(Context c) {
        context = c;
        queue = Volley.newRequestQueue(c);
    }

    /**
     * The first call wins; later calls keep the existing broker and its Context.
     */
    public static void initInstance(Context c) {
        if (INSTANCE == null) {
            INSTANCE = new NetworkBroker(c);
        }
    }

    public static NetworkBroker getInstance() {
        return INSTANCE;
    }

    /**
     * Generic method for sending out a request to the server.
     *
     * @param requestType
     * @param endpoint
     * @param input
     * @param callback
     */
    public void send(int requestType, String endpoint, Object input, final CallbackNetwork callback) {
        Gson gson = new Gson();
        // Null input stays null, which later makes the request body empty.
        final String requestInput = null == input ? null : gson.toJson(input);
        Log.d(getClass().getName(), "Calling " + endpoint + " with:" + requestInput);

        // The base URL comes from the dk.lorlelia.app.api system property when it is set; the
        // endpoint is appended as is.
        String rootEndpoint = System.getProperty("dk.lorlelia.app.api", "https://api.example") + endpoint;

        // GET requests carry the input as url parameters
        if (requestType == Request.Method.GET) {
            // The cast and encoding succeed only for a Map input; for null or any other type the
            // exception is caught and the URL goes out without a query string. With a Map,
            // "/v2/getads/" and {"zip":"2100"} become ".../v2/getads/?zip=2100".
            try {
                rootEndpoint += "?" + toUrlEncode((Map<String, Object>) input);
            } catch (Exception e) {
            }
        }

        // The raw response text, not parsed JSON, is passed to callback.success.
        StringRequest jsonRequest = new StringRequest(requestType, rootEndpoint,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        callback.success(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(NetworkBroker.class.getName(), error != null && error.networkResponse != null ? new String(error.networkResponse.data) : "[empty response]");
                error.printStackTrace();

                /// error can either be:
                /// 500++	Server crash
                /// Timeout / No internet                       network failure
                /// anything else                               failure with status code (0 when unknown)
                if (error instanceof ServerError && ((ServerError) error).networkResponse.statusCode >= 500) {
                    callback.serverFailure();
                } else if (error instanceof NetworkError || error instanceof TimeoutError || error instanceof NoConnectionError) {
                    callback.networkFailure();
                } else {
                    // With no HTTP response the code is 0 and the message an empty string.
                    int statusCode = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
                    String message = new String(error != null && error.networkResponse != null ? error.networkResponse.data : "".getBytes());
                    callback.failure(statusCode, message);
                }
            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Every method, GET included, carries the JSON form of the input as its body, or
                // an empty body when the input is null.
                return (null == requestInput ? "" : requestInput).getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return new HashMap<>();
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        // 30 second timeout with one retry; Volley grows the timeout by the timeout times the
        // multiplier, so the retry waits 60 seconds.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // Returns at once; one of the callback methods runs later, on the main thread under
        // Volley's default delivery.
        queue.add(jsonRequest);
    }

    public void sendPost(String endpoint, Object input, CallbackNetwork callback) {
        send(Request.Method.POST, endpoint, input, callback);
    }

    public void sendPut(String endpoint, Object input, CallbackNetwork callback) {
        send(Request.Method.PUT, endpoint, input, callback);
    }

    public void sendGet(String endpoint, Object input, CallbackNetwork callback) {
        send(Request.Method.GET, endpoint, input, callback);
    }

    public void sendDelete(String endpoint, CallbackNetwork callback) {
        // DELETE passes no input, so its body is empty.
        send(Request.Method.DELETE, endpoint, null, callback);
    }

    /**
     * Convert a map to a url encoded string
     *
     * @param params
     * @return
     */
    public static String toUrlEncode(Map<String, Object> params)
            throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        // Keys are written unencoded and only values pass through URLEncoder. A null value yields
        // the bare key, so {"a":"x y","b":null} becomes "a=x+y&b", in the map's iteration order.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (null != entry.getValue()) {
                encodedParams.append(entry.getKey());
                encodedParams.append('=');
                // String.valueOf of the UTF-8 Charset gives its name, the form URLEncoder.encode
                // expects.
                encodedParams.append(URLEncoder.encode(entry.getValue().toString(),
                        String.valueOf(Charset.forName("UTF-8"))));
                encodedParams.append('&');
            } else {
                encodedParams.append(entry.getKey());
                encodedParams.append('&');
            }
        }
        // Drops the trailing '&'; params needs at least one entry for there to be one to remove.
        encodedParams.delete(encodedParams.length() - 1, encodedParams.length());
        return encodedParams.toString();
    }

}
