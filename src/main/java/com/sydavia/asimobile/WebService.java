/*
 * Runs one HTTP request per instance on a background thread and hands the response body to a
 * Listener on the main thread, tagged with the RequestCode given at construction. The HttpMethod
 * picks both the base URL and how parameters are sent: JSON and GET put them in the query string,
 * and POST sends them as a form body. Any failure, or a method with no branch, yields an empty
 * string instead of an error.
 */
package com.sydavia.asimobile;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebService extends AsyncTask<NameValuePair, Integer, String> {

    /**
     * One static client is shared by every instance, so all requests in the process go through the
     * same connection handling.
     */
    private static HttpClient sHttpClient = new DefaultHttpClient();

    public static final String TAG = "WebService";
    private String mWebServiceUrl;
    private String mEndPoint;
    private Listener mListener;
    private HttpMethod mMethod;
    private RequestCode mRequestCode;

    public interface Listener {
        void onData(String data, RequestCode requestCode);
    }

    public enum RequestCode {
        None,
        GCM_Register,
        GCM_Unregister,
        CheckConfigUpdate,
        GetConfig,
        UpdateAlertSettings,
        CheckScriptUpdate,
        GetScript,
        LogOpenedGCM
    }

    public enum HttpMethod {
        GET,
        POST,
        PUT,
        JSON
    }

    public WebService(Context context, String endPoint, Listener listener, HttpMethod method) {
        this(context, endPoint, listener, method, RequestCode.None);
    }

    public WebService(Context context, String endPoint, Listener listener, HttpMethod method, RequestCode code) {

        // Only JSON uses the JSON base URL; GET, POST and PUT all use the other one.
        if(method == HttpMethod.JSON)
            mWebServiceUrl = context.getString(R.string.sydavia_json_webservice_url);
        else
            mWebServiceUrl = context.getString(R.string.sydavia_webservice_url);

        mEndPoint = endPoint;
        mListener = listener;
        mMethod = method;
        mRequestCode = code;
    }

    @Override
    protected String doInBackground(NameValuePair... params) {

        String data = "";

        try {

            HttpUriRequest request = null;
            switch (mMethod) {
                case JSON:
                case GET:
                    // parameters go into the query string
                    Uri.Builder builder = Uri.parse(mWebServiceUrl + mEndPoint).buildUpon();
                    for (NameValuePair param : params) {
                        builder.appendQueryParameter(param.getName(), param.getValue());
                    }
                    String url = builder.build().toString();
                    request = new HttpGet(url);
                    break;

                case POST:
                    request = new HttpPost(mWebServiceUrl + mEndPoint);
                    ((HttpPost) request).setEntity(new UrlEncodedFormEntity(Arrays.asList(params), "UTF-8"));
                    break;
            }

            // PUT has no case above, so request stays null and the listener receives the empty
            // default.
            if (request != null) {
                HttpResponse httpResponse = sHttpClient.execute(request);
                data = EntityUtils.toString(httpResponse.getEntity());
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // Resets any partial result, so callers get either the full body or an empty string.
            data = "";
        }

        return data;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread after doInBackground, which lets listeners such as MainActivity
        // touch views directly.
        mListener.onData(result, mRequestCode);
    }
}
