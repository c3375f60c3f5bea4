/*
 * Builds and schedules HTTP requests to the web service and turns their replies into callbacks on
 * the UI thread. Each request carries common parameters (an api=rest flag, app version, GMT
 * offset, client time and a fresh request id) merged with the caller's parameters, plus an
 * optional form-encoded body. The response handler parses the JSON, checks the first element of
 * its results array for an error object, and reports either an exception or the full response with
 * server and client times through NirvanaWebRequestHandler.
 */
package com.zaltanex.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obnovia.appcorekit.utils.DateUtils;
import com.obnovia.appcorekit.web.CKHttpWebRequest;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class NirvanaWebService_Standard {
    /**
     * Builds the parameters sent with every request; requestid is regenerated per call, and
     * clienttime is the device clock in whole seconds.
     */
    static HashMap<String, String> createCommonRequestParameters (Context context) {
        HashMap<String, String> commonRequestParameters = new HashMap<>();
        commonRequestParameters.put("api", "rest");
        commonRequestParameters.put("appversion", "509");
        commonRequestParameters.put("appid", "YOUR_APP_ID");

        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            String versionName = info.versionName;
            // The fixed appversion set above stays only if the package lookup fails; otherwise the
            // installed versionName replaces it.
            commonRequestParameters.put("appversion", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        commonRequestParameters.put("gmtoffset", ""+DateUtils.getGmtOffset());
        commonRequestParameters.put("clienttime", ""+ (new Date().getTime() / 1000));
        commonRequestParameters.put("requestid", UUID.randomUUID().toString());
        return commonRequestParameters;
    }
    /**
     * Returns an exception only when the result has an "error" object with both "message" and
     * "code"; any missing part makes it return null, which the caller reads as success.
     */
    static NirvanaWebServiceException handleError (JSONObject results) {
        NirvanaWebServiceException exception = null;
        JSONObject errorObject = null;
        try {
            errorObject = results.getJSONObject("error");
            if (errorObject != null) {
                String errorMessage = errorObject.getString("message");
                int errorCode = errorObject.getInt("code");
                exception = new NirvanaWebServiceException(errorCode, errorMessage);
            }
        } catch (JSONException e) {}
        return exception;
    }

    protected interface NirvanaWebRequestHandler {
        void onCompletion (Date serverTime, Date clientTime, Long serverOffset, JSONObject jsonObject);
        void onProgress (float progress);
        void onError (Exception error);
    }
    /**
     * context must be an Activity, because callbacks are posted through a cast to Activity.
     * dataToUpload is encoded with the platform default charset.
     */
    protected static CKHttpWebRequest scheduleNirvanaWebRequest (final Context context, HashMap<String, String> parameters, String dataToUpload, final NirvanaWebRequestHandler handler) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        HashMap<String, String> commonRequestParameters = createCommonRequestParameters(context);
        {
            // Merged after the common set, so a caller parameter with the same name replaces the
            // common one.
            if (parameters != null)
                commonRequestParameters.putAll(parameters);
        }
        CKHttpWebRequest.Handler webServiceHandler = new CKHttpWebRequest.Handler() {
            @Override
            public void onProgress(float progress) {
                // Progress is forwarded directly, not posted to the UI thread like the other
                // callbacks.
                handler.onProgress(progress);
            }
            @Override
            public void onCompletion(byte[] data, final HttpURLConnection urlConnection, final Exception error) {
                if (error != null) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError(error);
                        }
                    });
                } else {
                    try {
                        // The response bytes are decoded with the platform default charset.
                        JSONObject responseJSONObject = new JSONObject(new String(data));

                        // Only the first element of results is checked for an error; an empty or
                        // absent results array raises JSONException and ends in onError.
                        final JSONObject firstResultInArray = responseJSONObject.getJSONArray("results").getJSONObject(0);
                        final NirvanaWebServiceException payloadError = handleError(firstResultInArray);
                        if (payloadError != null) {
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onError(payloadError);
                                }
                            });
                        } else {
                            JSONObject requestJSONObject = responseJSONObject.getJSONObject("request");
                            // Server and client times come from the response's "request" object,
                            // read with zero offset; a "0" or missing value gives null.
                            final Date serverDate = NirvanaWebService_JSON_To_Native.getValidDateFromTimestampInSeconds(requestJSONObject, "servertime", 0L);
                            final Date clientDate = NirvanaWebService_JSON_To_Native.getValidDateFromTimestampInSeconds(requestJSONObject, "clienttime", 0L);
                            final Long serverOffsetInSeconds = 0L;
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onCompletion(serverDate, clientDate, serverOffsetInSeconds, responseJSONObject);
                                }
                            });
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.onError(e);
                            }
                        });
                    }
                }
            }
        };
        // The base URL comes from the tasks.api.url system property, falling back to a built-in
        // default; a null dataToUpload sends no body.
        CKHttpWebRequest request = new CKHttpWebRequest(
                headers,
                System.getProperty("tasks.api.url", "https://api.tasks.example/"),
                commonRequestParameters,
                dataToUpload != null ? (dataToUpload.getBytes()) : null,
                webServiceHandler
        );
        return request.scheduleInDefaultManager();
    }
}
