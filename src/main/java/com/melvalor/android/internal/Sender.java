/*
 * Builds HTTP requests for a config endpoint and an events endpoint, sends them on a background
 * task, and reports each outcome back through the main handler. A Request composes its URL from a
 * base Uri, path segments and query parameters, and gzips any JSON or raw body when it is
 * constructed. sendRequest opens the connection, applies timeouts from Config, and hands 2xx
 * bodies to a per-call parser; other status codes and thrown exceptions go to handleFailure. The
 * handle methods notify weakly held callbacks, then record an entry in the matching History and
 * run its hook. reset and updateConfig derive both endpoint Uris from Config, so they must run
 * before a send can use them.
 */
package com.melvalor.android.internal;

import android.net.Uri;

import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.NetworkingUtil;
import com.melvalor.android.internal.util.SafetyUtil;
import com.melvalor.android.internal.util.StringUtil;

import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Sender class is responsible for formatting messages and sending them
 * to the backend services.
 */
class Sender {
    public static String TAG = "Sender"; // for logging
    /**
     * Error bodies of this many bytes or more are still read, but they are not attached to the
     * Response or to the failure message.
     */
    private static final int MAX_ERROR_RESPONSE_BYTES = 10000;
    /**
     * Taken from DependencyManager on each reset; updateConfig reads endpoint settings from it and
     * sendRequest reads the timeouts.
     */
    private Config config;
    /**
     * Base Uri for config requests, set by updateConfig; when it is null, Request construction
     * fails with "Uri null" and no network call happens.
     */
    public Uri uriConfig;
    /**
     * Base Uri for event requests; a null value fails the same way as uriConfig.
     */
    public Uri uriEvents;
    /**
     * This class never assigns these two; when one is null, the handlers skip recording for that
     * request type.
     */
    public History<JSONObject> configHistory;
    public History<JSONArray> eventHistory;

    /**
     * Calling reset here loads Config and computes both endpoint Uris before any request can be
     * built.
     */
    public Sender() {
        reset();
    }

    /**
     * Can be called from the caller's thread or the background send task, so all work is posted to
     * the main handler. The response is null when the failure happened before any HTTP status was
     * read. The failure callback runs first, then the History entry is added, then the hook runs.
     */
    private void handleFailure(final Request request,
                               @Nullable final Response response,
                               final Exception exception) {

        SafetyUtil.runAsyncOnHandler(SafetyUtil.sMainHandler, new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                SafetyUtil.assertOnMain();
                // The callback is held weakly so a request does not keep its owner alive; if the
                // owner was collected, the notification is skipped and the failure is still
                // recorded.
                WeakReference<FailureCallback> weakFailureCallback = request.weakFailureCallback;
                FailureCallback failureCallback = weakFailureCallback != null ?
                        weakFailureCallback.get() : null;

                if (failureCallback != null) {
                    failureCallback.onSendFailure(Sender.this, request.uuid, response, exception);
                }

                Runnable postCallbackHook = null;
                // Any type other than EVENTS is counted as config, so config requests and unknown
                // types share configHistory.
                if (Request.Type.EVENTS.equals(request.type)) {
                    if (eventHistory != null) {
                        // increment fail, accumulate in history
                        eventHistory.failCount++;
                        eventHistory.results.add(new History.Entry<JSONArray>(request, response, null, exception));
                        if (eventHistory.postCallbackHook != null) {
                            postCallbackHook = eventHistory.postCallbackHook.get();
                        }
                    }
                } else {
                    if (configHistory != null) {
                        // increment fail, accumulate in history
                        configHistory.failCount++;
                        configHistory.results.add(new History.Entry<JSONObject>(request, response, null, exception));
                        if (configHistory.postCallbackHook != null) {
                            postCallbackHook = configHistory.postCallbackHook.get();
                        }
                    }
                }

                // The hook runs after the entry and counter are updated, so it can read
                // getLastResult and see this outcome.
                if (postCallbackHook != null) {
                    postCallbackHook.run();
                }
            }
        });
    }

    /**
     * Reports a parsed config body on the main handler. The callback runs first, then the entry is
     * added to configHistory with the object as output, then the hook runs.
     */
    private void handleSuccessJson(
            @Nullable final WeakReference<SuccessJsonCallback> weakSuccessCallback,
            final Request request, final Response response,
            final JSONObject jsonObject) {

        SafetyUtil.runAsyncOnHandler(SafetyUtil.sMainHandler, new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                SafetyUtil.assertOnMain();
                SuccessJsonCallback successCallback =
                        weakSuccessCallback != null ? weakSuccessCallback.get() : null;

                if (successCallback != null) {
                    successCallback.onSendSuccessJson(Sender.this, request.uuid, response,
                            jsonObject);
                }

                Runnable postCallbackHook = null;
                // An EVENTS request arriving here is logged as an assertion and is not recorded,
                // although the success callback above has already run.
                if (Request.Type.EVENTS.equals(request.type)) {
                    // this is handled by a callback that expects JSONArray input
                    SafetyUtil.assertFail(Logger.ERROR, "Event success expects JSONArray but " +
                                    "received JSONObject", null, false);
                } else {
                    if (configHistory != null) {
                        // increment success, accumulate in history
                        configHistory.successCount++;
                        configHistory.results.add(new History.Entry<JSONObject>(request, response, jsonObject, null));
                        if (configHistory.postCallbackHook != null) {
                            postCallbackHook = configHistory.postCallbackHook.get();
                        }
                    }
                }

                if (postCallbackHook != null) {
                    postCallbackHook.run();
                }
            }
        });
    }

    /**
     * Mirrors handleSuccessJson for event requests, recording the array in eventHistory. The array
     * may be null when the response body was empty.
     */
    private void handleSuccessJsonArray(
            @Nullable final WeakReference<SuccessJsonArrayCallback> weakSuccessCallback,
            final Request request, final Response response,
            final JSONArray jsonArray) {

        SafetyUtil.runAsyncOnHandler(SafetyUtil.sMainHandler, new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                SafetyUtil.assertOnMain();
                SuccessJsonArrayCallback successCallback =
                        weakSuccessCallback != null ? weakSuccessCallback.get() : null;

                if (successCallback != null) {
                    successCallback.onSendSuccessJsonArray(Sender.this, request.uuid, response,
                            jsonArray);
                }

                Runnable postCallbackHook = null;
                // A config request arriving here is only logged; nothing is recorded and no hook
                // runs.
                if (Request.Type.EVENTS.equals(request.type)) {
                    if (eventHistory != null) {
                        // increment success, accumulate in history
                        eventHistory.successCount++;
                        eventHistory.results.add(new History.Entry<JSONArray>(request, response, jsonArray, null));
                        if (eventHistory.postCallbackHook != null) {
                            postCallbackHook = eventHistory.postCallbackHook.get();
                        }
                    }
                } else {
                    // this is handled by a callback that expects JSONObject input
                    SafetyUtil.assertFail(Logger.ERROR, "Config success expects JSONObject but " +
                                    "received JSONArray", null, false);
                }

                if (postCallbackHook != null) {
                    postCallbackHook.run();
                }
            }
        });
    }

    /**
     * Builds the connection on the caller's thread, then does all blocking I/O in a background
     * runnable. On a 2xx answer the response data is passed to processResponseBlock, which parses
     * it and must itself call a handle method. Every other path ends in handleFailure.
     */
    private void sendRequest(final Request request,
                             final InternalProcessResponseCallback processResponseBlock) {

        final HttpURLConnection conn = connectionForRequest(request);
        if (conn == null) {
            // The reason stored by connectionForRequest, such as a null URL, is chained as the
            // cause.
            Exception exception = new Exception("Could not create connection", request.exception);
            SafetyUtil.assertFail(Logger.ERROR,
                    new StringBuilder().append("Sender exception: ")
                            .append(exception.getMessage()).append(" ")
                            .append(request.exception == null ? "" :
                                    request.exception.toString()).toString(),
                    exception, false);
            handleFailure(request, null, exception);
            return;
        }

        // Missing or non-positive settings fall back to the defaults. For example, a setting of
        // 2.5 seconds becomes 2500 ms, and a null setting becomes 15000 ms.
        Double connectTimeout = config.doubleForKey("connectTimeout");
        if (connectTimeout == null || connectTimeout <= 0) {
            connectTimeout = 15.0;
        }

        final int connectTimeoutMillis = (int)(connectTimeout * 1000);

        Double readTimeout = config.doubleForKey("readTimeout");
        if (readTimeout == null || readTimeout <= 0) {
            readTimeout = 30.0;
        }
        final int readTimeoutMillis = (int)(readTimeout * 1000);

        // We will use a background task since we are doing blocking IO.
        SafetyUtil.SafeRunnable sendRunnable = new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                InputStream is = null;
                OutputStream os = null;
                Response response = null;
                try {
                    // Headers from the Request, including Content-Type and Content-Encoding set
                    // during body creation, must be applied before the connection is opened.
                    for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    conn.setDoInput(true);
                    // connection timeout
                    conn.setConnectTimeout(connectTimeoutMillis);
                    // read timeout
                    conn.setReadTimeout(readTimeoutMillis);
                    // use no caching
                    conn.setUseCaches(false);

                    Logger.log(Logger.DEBUG, TAG, null, "request : ",
                            request.url == null ? "null" : request.url.toString());

                    // A non-empty body selects POST in fixed-length streaming mode, so exactly
                    // postBody.length bytes are declared and written. A null or empty body selects
                    // GET.
                    if (request.postBody != null && request.postBody.length > 0) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setFixedLengthStreamingMode(request.postBody.length);
                        os = new BufferedOutputStream(conn.getOutputStream());
                        os.write(request.postBody);
                        os.flush();
                    } else {
                        conn.setRequestMethod("GET");
                        conn.connect();
                    }

                    // Reading the status code completes the exchange; the code, message and
                    // headers are captured before the body is read.
                    response = new Response(conn.getResponseCode(),
                            conn.getResponseMessage(), conn.getHeaderFields());
                    Logger.log(Logger.DEBUG, TAG, null, "response code : " + response.code,
                            response.message);

                    // Only 200 to 299 count as success. A 304 sent in answer to If-Modified-Since
                    // therefore takes the failure path, with response.code set to 304.
                    if (response.code >= 200 && response.code < 300) {
                        String contentEncoding = conn.getContentEncoding();
                        is = conn.getInputStream();
                        // The body is unzipped only when the server declares gzip in
                        // Content-Encoding.
                        if ("gzip".equalsIgnoreCase(contentEncoding)) {
                            // wrap gzip stream
                            is = new GZIPInputStream(is, 8192);
                        }
                        response.data = NetworkingUtil.byteArrayFromInputStream(is, 0);
                        // processResponseBlock runs on this background thread. Any exception it
                        // throws is caught below and reported as a failure.
                        processResponseBlock.processResponse(response);
                    } else {
                        // For example, a 404 "Not Found" with a short body B produces the message
                        // "Send failed: 404 Not Found B".
                        String errorString = new StringBuilder()
                                .append("Send failed: ")
                                .append(response.code)
                                .append(" ")
                                .append(response.message)
                                .toString();
                        is = conn.getErrorStream();
                        byte[] errorBytes = NetworkingUtil.byteArrayFromInputStream(is, 0);
                        if (errorBytes.length > 0 &&
                                errorBytes.length < MAX_ERROR_RESPONSE_BYTES) {
                            response.errorString = new String(errorBytes,
                                    Constants.CHARSET_UTF_8);
                            errorString += " " + response.errorString;
                        }
                        RuntimeException exception = new RuntimeException(errorString);
                        handleFailure(request, response, exception);
                    }
                } catch (Exception e) {
                    // Catches I/O errors, timeouts and parser exceptions. The response is still
                    // null if the failure happened before the status code was read.
                    handleFailure(request, response, e);
                } finally {
                    // The streams are closed and the connection released on every path, including
                    // after a failure.
                    SafetyUtil.closeSafely(is, true);
                    SafetyUtil.closeSafely(os, true);
                    conn.disconnect();
                }
            }
        };
        // When the task cannot be scheduled, the failure is reported right away with no response,
        // so the caller's failure callback still fires.
        boolean success = SafetyUtil.runInBackground(sendRunnable);
        if (!success) {
            // could not start background task, report the failure
            RejectedExecutionException exception = new RejectedExecutionException(
                    "Request runnable rejected");
            SafetyUtil.assertFail(Logger.ERROR, "Sender exception",
                    exception, true);
            handleFailure(request, null, exception);
        }
    }

    /**
     * Returns null instead of throwing: a null URL or a failed openConnection is stored in
     * request.exception, which sendRequest chains into its failure.
     */
    @Nullable
    public HttpURLConnection connectionForRequest(Request request) {
        if (request.url == null) {
            request.exception = new Exception("Request URL is null");
            return null;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (request.url.openConnection());
        } catch (Exception e) {
            request.exception = e;
        }
        return conn;
    }

    /**
     * Requests config from uriConfig with the optional path segments appended. The request UUID is
     * returned even when construction fails, so the caller can match it against the callbacks,
     * which arrive later on the main handler.
     */
    public UUID requestConfigWithParams(@Nullable ArrayList<String> paths,
                                        @Nullable Long lastModifiedMillis,
                                        final WeakReference<SuccessJsonCallback> successBlock,
                                        @Nullable WeakReference<FailureCallback> failureBlock) {
        final Request request = new Request (Request.Type.CONFIG, uriConfig, paths, null,
                null, null, null, null, failureBlock);
        // A URL composition error stops here and is reported with no network attempt.
        if (request.exception != null) {
            handleFailure(request, null, request.exception);
        } else {
            // When a last-modified time is given it is sent as an HTTP date, letting the server
            // answer 304; that answer is reported through the failure path.
            if (lastModifiedMillis != null) {
                // set If-Modified-Since header
                String lastModifiedHttp = NetworkingUtil.
                        httpDateStringFromMillis(lastModifiedMillis);
                request.headers.put("If-Modified-Since", lastModifiedHttp);
            }
            sendRequest(request, new InternalProcessResponseCallback() {
                @Override
                public void processResponse(Response response) {
                    // An empty 2xx body, such as a 204, is reported as success with an empty
                    // JSONObject. Unparsable text is reported as an InvalidObjectException
                    // wrapping the parse error.
                    JSONObject jsonObject = new JSONObject();
                    if (response.data != null && response.data.length > 0) {
                        try {
                            String jsonString = new String(response.data,
                                    Constants.CHARSET_UTF_8);
                            jsonObject = new JSONObject(jsonString);
                        } catch (Exception e) {
                            Exception exception = new InvalidObjectException(
                                    "Could not deserialize config response");
                            exception.initCause(e);
                            handleFailure(request, response, exception);
                            return;
                        }
                    }
                    handleSuccessJson(successBlock, request, response, jsonObject);
                }
            });
        }
        return request.uuid;
    }

    /**
     * Clears both histories' results and counters but keeps their hooks, then reloads Config and
     * recomputes both endpoint Uris.
     */
    public void reset() {
        if (configHistory != null) {
            configHistory.reset();
        }
        if (eventHistory != null) {
            eventHistory.reset();
        }
        // init config
        config = DependencyManager.getConfig();
        updateConfig();
    }

    /**
     * Sends an event array as a gzipped JSON POST to uriEvents and returns the request UUID.
     */
    public UUID sendEvents(JSONArray eventArray,
                           @Nullable String clientTimeZone,
                           @Nullable WeakReference<SuccessJsonArrayCallback> successBlock,
                           @Nullable WeakReference<FailureCallback> failureBlock) {

        Map<String, String> queryParameters = new HashMap<>();
        // The send time in epoch milliseconds is added as a query parameter. The time zone is
        // added only when it is a valid string.
        long clientSendTimestamp = System.currentTimeMillis();
        queryParameters.put("clientSendTimestamp", String.valueOf(clientSendTimestamp));
        if (StringUtil.isValid(clientTimeZone)) {
            queryParameters.put("clientTimeZone", clientTimeZone);
        }

        final Request request = new Request(Request.Type.EVENTS, uriEvents,
                null, queryParameters, eventArray, null, null, null, failureBlock);
        if (request.exception != null) {
            handleFailure(request, null, request.exception);
        } else {
            sendRequest(request, new InternalProcessResponseCallback() {
                @Override
                public void processResponse(Response response) {
                    // An empty 2xx body is reported as success with a null array, unlike the
                    // config path, which substitutes an empty object.
                    JSONArray jsonArray = null;
                    if (response.data != null && response.data.length > 0) {
                        try {
                            String jsonString = new String(response.data,
                                    Constants.CHARSET_UTF_8);
                            jsonArray = new JSONArray(jsonString);
                        } catch (Exception e) {
                            Exception exception = new InvalidObjectException(
                                    "Could not deserialize event response");
                            exception.initCause(e);
                            handleFailure(request, response, exception);
                            return;
                        }
                    }
                    handleSuccessJsonArray(successBlock, request, response, jsonArray);
                }
            });
        }

        return request.uuid;
    }

    /**
     * Derives uriConfig and uriEvents from Config. Each endpoint uses its explicit URL setting
     * when Uri.parse accepts it, and the default URL is built only when that parse throws. Both
     * defaults need account, dataset and domain to be valid strings; otherwise that Uri is set to
     * null.
     */
    public void updateConfig() {
        final String account = config.objectForKey(String.class, "account", false);
        final String dataset = config.objectForKey(String.class, "dataset", false);
        final Integer port = config.objectForKey(Integer.class, "port", false);
        String domain = config.objectForKey(String.class, "domain", false);
        final String protocol = config.objectForKey(String.class,
                "protocol", false);
        final Boolean useCdn = config.objectForKey(Boolean.class, "useCDN", false);

        // A missing domain is derived from the account. A null account becomes the literal text
        // "null" in front of the suffix, so the domain check below would still pass.
        if (!StringUtil.isValid(domain)) {
            // default domain when not provided
            domain = account + ".sdk-host.example";
        }

        String configUrlStr = config.objectForKey(String.class,
                "urlConfig", false);

        try {
            uriConfig = Uri.parse(configUrlStr);
        } catch (Exception e) {
            if (StringUtil.isValid(configUrlStr)) {
                Logger.log(Logger.WARN, TAG, e,
                        "Falling back to default URL for config, issue getting Uri from ",
                        configUrlStr);
            }
            // fallback to default
            boolean hasMetadata = StringUtil.isValid(account) && StringUtil.isValid(dataset)
                    && StringUtil.isValid(domain);
            if (hasMetadata) {
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme(protocol);
                // The config default uses the fixed CDN host unless useCDN is explicitly false; a
                // null useCDN keeps the CDN host. The events default always uses the domain.
                String host = "cdn.sdk-host.example";
                // the domain is only used when the CDN is explicitly disabled
                if (useCdn != null && !useCdn) {
                    host = domain;
                }
                // The authority is the host, a colon and the port as read from Config, for example
                // host:443. It is set encoded, so no escaping is applied.
                uriBuilder.encodedAuthority((host + ":" + port));
                uriBuilder.appendPath("api").appendPath("dataset").appendPath(dataset)
                        .appendPath("appConfig");
                uriBuilder.appendQueryParameter("_ak", account);
                // The string form is taken before build so the error log can show what failed.
                String testUri = uriBuilder.toString();
                try {
                    uriConfig = uriBuilder.build();

                } catch (Exception buildException) {
                    uriConfig = null;
                    Logger.log(Logger.ERROR, TAG, buildException, "Could not build URL for retrieving config: issue with ", testUri);
                }
            } else {
                // app config URL not defined, unable to properly construct default
                uriConfig = null;
                // The warning is skipped when the client configuration layer is empty.
                if (!config.hasEmptyLayer(Config.ConfigurationLayer.CLIENT)) {
                    // no silent warnings
                    Logger.log(Logger.WARN, TAG, e,
                            "Could not build URL for retrieving config: account, dataset or domain invalid");
                }
            }
        }

        String eventsUrlStr = config.objectForKey(String.class, "urlEvents",
                false);
        try {
            uriEvents = Uri.parse(eventsUrlStr);
        } catch (Exception e) {
            if (StringUtil.isValid(eventsUrlStr)) {
                Logger.log(Logger.WARN, TAG, e,
                        "Falling back to default URL for events, issue with ", eventsUrlStr);
            }
            // fallback to default
            boolean hasMetadata = StringUtil.isValid(account) && StringUtil.isValid(dataset)
                    && StringUtil.isValid(domain);
            if (hasMetadata) {
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme(protocol);
                uriBuilder.encodedAuthority((domain + ":" + port));
                uriBuilder.appendPath("mr").appendPath("dataset").appendPath(dataset);
                uriBuilder.appendQueryParameter("_ak", account);
                String testUri = uriBuilder.toString();
                try {
                    uriEvents = uriBuilder.build();
                } catch (Exception buildException) {
                    uriEvents = null;
                    Logger.log(Logger.ERROR, TAG, buildException, "Could not build URL for sending events, issue with ", testUri);
                }
            } else {
                // Event URL not defined, unable to properly construct
                uriEvents = null;
                // As with config, the warning is skipped when the client configuration layer is
                // empty.
                if (!config.hasEmptyLayer(Config.ConfigurationLayer.CLIENT)) {
                    // no silent warnings
                    Logger.log(Logger.WARN, TAG, e,
                            "Could not build URL for sending events: account, dataset or domain invalid");
                }
            }
        }
    }

    /**
     * Per-call parser passed to sendRequest. It runs on the background thread for 2xx answers
     * only, with response.data already read and unzipped.
     */
    public interface InternalProcessResponseCallback {
        void processResponse(Response response);
    }

    /**
     * Invoked on the main handler. The response is null when the failure came before any HTTP
     * status, such as a build error, a connection error or a rejected task.
     */
    public interface FailureCallback {
        void onSendFailure(Object sender, UUID uuid,
                           @Nullable Response response,
                           Exception exception);
    }

    /**
     * Invoked on the main handler for event sends; the array may be null when the body was empty.
     */
    public interface SuccessJsonArrayCallback {
        void onSendSuccessJsonArray(Object sender, UUID uuid, Response response,
                                    JSONArray jsonArray);
    }

    /**
     * Invoked on the main handler for config requests; an empty body arrives as an empty object.
     */
    public interface SuccessJsonCallback {
        void onSendSuccessJson(Object sender, UUID uuid, Response response,
                               JSONObject jsonObject);
    }

    /**
     * Log of request outcomes for one request type. Within this class, the handlers append entries
     * and bump counters only in runnables posted to the main handler. The counters are volatile so
     * other threads can read them.
     */
    public static class History<T> {
        public final List<Entry<T>> results = new ArrayList<>();
        public volatile int successCount = 0;
        public volatile int failCount = 0;
        /**
         * Run after each recorded entry. It is held weakly, so a hook whose owner was collected is
         * skipped.
         */
        private volatile WeakReference<Runnable> postCallbackHook;

        /**
         * Leaves postCallbackHook in place, so a hook survives Sender.reset.
         */
        private void reset() {
            results.clear();
            successCount = 0;
            failCount = 0;
        }

        /**
         * One outcome: output is set only for successes and exception only for failures. The
         * response may be null in either case, for example a failure before any status was read.
         */
        public static class Entry<T> {
            public final Request request;
            @Nullable
            public final Response response;
            @Nullable
            public final T output;
            @Nullable
            public final Exception exception;

            public Entry(Request request, @Nullable Response response,
                         @Nullable T output, @Nullable Exception exception) {
                this.request = request;
                this.response = response;
                this.output = output;
                this.exception = exception;
            }
        }

        @Nullable
        public Entry<T> getLastResult() {
            // Returns the most recently added entry, or null when nothing has been recorded since
            // the last reset.
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    /**
     * Everything is composed in the constructor. Errors are stored in exception instead of being
     * thrown, so callers must check exception before sending. When it is set, url or postBody may
     * be null.
     */
    public static class Request {
        public final String type;
        /**
         * Random per request. It is returned to callers, passed to callbacks, and reused as the
         * multipart boundary.
         */
        public final UUID uuid = UUID.randomUUID();
        public final Map<String, String> headers = new HashMap<>();
        @Nullable
        public final URL url;
        @Nullable
        public byte[] postBody;
        @Nullable
        public Exception exception;
        @Nullable
        public final WeakReference<FailureCallback> weakFailureCallback;

        /**
         * Composes the URL first and stops at the first error; then builds the gzipped body and
         * its headers. Only the first error is kept in exception, and every error is also logged
         * as an assertion.
         */
        private Request(
                String type,
                @Nullable Uri uri,
                @Nullable List<String> paths,
                @Nullable Map<String, String> queryParameters,
                @Nullable JSONArray jsonArray,
                @Nullable JSONObject jsonObject,
                @Nullable byte[] postData,
                @Nullable String postDataMimeType,
                @Nullable WeakReference<FailureCallback> failureCallback) {

            this.type = type;
            this.weakFailureCallback = failureCallback;

            // Set before composition so the error log can show at least the base Uri if a later
            // step throws.
            String uriString = uri == null ? null : uri.toString();
            URL composedUrl;
            // compose url from uri, paths, query parameters
            try {
                // add paths
                if (paths != null && uri != null) {
                    Uri.Builder builder = uri.buildUpon();
                    for (String path : paths) {
                        builder.appendPath(path);
                    }
                    uri = builder.build();
                }
                // add query parameters
                if (queryParameters != null) {
                    uri = NetworkingUtil.addQueryParams(queryParameters, uri);
                }
                // A null Uri is turned into an exception here, so the catch below handles a
                // missing base and a malformed URL the same way, leaving url null.
                if (uri == null) {
                    throw new NullPointerException("Uri null");
                } else {
                    uriString = uri.toString();
                    composedUrl = new URL(uriString);
                }
            } catch (Exception e) {
                composedUrl = null;
                if (this.exception == null) {
                    this.exception = e;
                }
                SafetyUtil.assertFail(Logger.ERROR, new StringBuilder()
                        .append("Sender issue with ").append(type).append(" url: ").append(uriString)
                        .append(" paths: ").append(paths == null ? "null" : paths.toString())
                        .append(" queries: ").append(queryParameters != null ?
                                queryParameters.toString() : "null").toString(), e, false);
            }
            url = composedUrl;

            // quit now for errors
            if (exception != null) {
                return;
            }

            // create post body from JSON, raw data, or both as multipart
            postBody = null;
            // A body is built only when JSON or raw data is supplied. Otherwise postBody stays
            // null and sendRequest issues a GET.
            if (jsonArray != null || jsonObject != null || postData != null) {
                // Raw data and its MIME type must come as a pair. Data without a valid type, or a
                // valid type without data, is rejected.
                if (postData != null ^ StringUtil.isValid(postDataMimeType)) {
                    RuntimeException exception = new RuntimeException("Unable to send request, " +
                            "postData and postDataMimeType must exist as pair.");
                    if (this.exception == null) {
                        this.exception = exception;
                    }
                    SafetyUtil.assertFail(Logger.ERROR,
                            "Sender exception", exception, true);
                    return;
                }

                String jsonString = null;
                if (jsonArray != null) {
                    // JSONArray payload
                    jsonString = jsonArray.toString();
                    if (jsonString == null) {
                        RuntimeException exception = new RuntimeException("Unable to send " +
                                "request, could not serialize JSON");
                        if (this.exception == null) {
                            this.exception = exception;
                        }
                        SafetyUtil.assertFail(Logger.ERROR,
                                "Sender exception", exception, true);
                        return;
                    }
                }
                // When both an array and an object are given, the object's text replaces the
                // array's, so only the object is sent.
                if (jsonObject != null) {
                    // JSONObject payload
                    jsonString = jsonObject.toString();
                    if (jsonString == null) {
                        RuntimeException exception = new RuntimeException("Unable to send " +
                                "request, could not serialize JSON");
                        if (this.exception == null) {
                            this.exception = exception;
                        }
                        SafetyUtil.assertFail(Logger.ERROR,
                                "Sender exception", exception, true);
                        return;
                    }
                }

                // create gzip data
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                GZIPOutputStream gzipOutputStream = null;
                try {
                    gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                    // JSON together with raw data becomes multipart form data. The JSON goes in a
                    // part named "meta", followed by one data part, each opened with "--" plus the
                    // boundary and CRLF, and the body ends with the boundary plus "--".
                    if (jsonString != null && postData != null) {
                        String boundary = uuid.toString();
                        String mimeType = "multipart/form-data; boundary=" + boundary;
                        headers.put("Content-Type", mimeType);
                        String startBoundary = "--" + boundary + "\r\n";
                        gzipOutputStream.write(startBoundary.getBytes(Constants.CHARSET_UTF_8));
                        String metaHeader = "Content-Disposition: form-data; name=\"meta\"\r\n";
                        gzipOutputStream.write(metaHeader.getBytes(Constants.CHARSET_UTF_8));
                        gzipOutputStream.write("Content-Type: application/json\r\n\r\n"
                                .getBytes(Constants.CHARSET_UTF_8));
                        gzipOutputStream.write(jsonString.getBytes(Constants.CHARSET_UTF_8));
                        gzipOutputStream.write("\r\n".getBytes(Constants.CHARSET_UTF_8));
                        String postDataName = "undefined";
                        // find the type of the file from the part in the mime-type pattern
                        // e.g. type/subtype
                        int slashIdx = postDataMimeType.indexOf('/');
                        if (slashIdx > 0) {
                            postDataName = postDataMimeType.substring(0, slashIdx);
                        }
                        String dataHeader = "--" + boundary + "\r\n";
                        gzipOutputStream.write(dataHeader.getBytes(Constants.CHARSET_UTF_8));
                        dataHeader = "Content-Disposition: form-data; name=\"" + postDataName +
                                "\"; size=" + String.valueOf(postData.length) + "\r\n";
                        gzipOutputStream.write(dataHeader.getBytes(Constants.CHARSET_UTF_8));
                        dataHeader = "Content-Type: " + postDataMimeType + "\r\n\r\n";
                        gzipOutputStream.write(dataHeader.getBytes(Constants.CHARSET_UTF_8));
                        gzipOutputStream.write(postData);
                        gzipOutputStream.write("\r\n".getBytes(Constants.CHARSET_UTF_8));
                        String endBoundary = "--" + boundary + "--\r\n";
                        gzipOutputStream.write(endBoundary.getBytes(Constants.CHARSET_UTF_8));
                    } else if (jsonString != null) {
                        headers.put("Content-Type",
                                "application/json;charset=utf-8");
                        gzipOutputStream.write(jsonString.getBytes(Constants.CHARSET_UTF_8));
                    } else {
                        headers.put("Content-Type",
                                postDataMimeType);
                        gzipOutputStream.write(postData);
                    }

                    gzipOutputStream.flush();
                    // Closing finishes the gzip trailer. It must happen before toByteArray, or the
                    // captured bytes would be an incomplete gzip stream.
                    gzipOutputStream.close();
                    postBody = byteArrayOutputStream.toByteArray();
                    // Content-Encoding is set only after compression succeeds; after a failure,
                    // postBody and this header are both absent.
                    headers.put("Content-Encoding",
                            "gzip");
                } catch (Exception e) {
                    if (this.exception == null) {
                        this.exception = e;
                    }
                    SafetyUtil.assertFail(Logger.ERROR,
                            "Sender exception, unable to create request", e, true);
                } finally {
                    // Closes the gzip stream if an exception skipped the close above.
                    SafetyUtil.closeSafely(gzipOutputStream, true);
                }
            }
        }

        /**
         * Source-only annotation grouping the allowed type strings; Request.type holds one of
         * them, and the handlers route on EVENTS.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {
            String CONFIG = "config";
            String EVENTS = "events";
        }
    }

    /**
     * HTTP result of one send. data is set only for 2xx answers, and errorString only for non-2xx
     * answers whose error body was non-empty and under the size limit.
     */
    public static class Response {
        public final int code;
        public final String message;
        public final Map<String, List<String>> headers;
        public byte[] data;
        public String errorString;

        private Response(int code, String message, Map<String, List<String>> headers) {
            this.code = code;
            this.message = message;
            this.headers = headers;
        }
    }
}
