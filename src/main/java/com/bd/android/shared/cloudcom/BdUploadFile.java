/*
 * Uploads a file as the body of an HTTP POST through a lazily created singleton Retrofit service,
 * whose OkHttp client adds client id, UUID, user-agent and optional benchmark headers to every
 * request. upload builds the call with createCall and runs it synchronously in executeWithRetry,
 * while RetrofitCallback is the asynchronous path that either retries one server or moves along a
 * list of servers. Both paths turn each outcome into a BdCloudCommResponse: toResponse carries the
 * HTTP code and body text, and buildErrorResponse maps exceptions to negative codes with a JSON
 * error body from errorToJson.
 */
package com.bd.android.shared.cloudcom;

import android.util.Log;

import com.bd.android.shared.Utils;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

class BdUploadFile {
    /**
     * Created on the first getInstance call; every later call returns the same object and so
     * shares its service and client.
     */
    private static BdUploadFile instance = null;
    /**
     * Incremented once per synchronous upload, and used only to tag the attempt log lines with a
     * query id.
     */
    private static int queryCounter;
    private static final String TAG = BdUploadFile.class.getSimpleName();
    private IFileUploadService uploadService = null;

    public static BdUploadFile getInstance() {
        if (instance == null) {
            instance = new BdUploadFile();
        }
        return instance;
    }

    /**
     * Delivers one BdCloudCommResponse to the caller's callback per upload chain. With a single
     * server it re-enqueues a clone of the same call on this same object and counts attempts. With
     * several servers it abandons the current server at its first failure and builds a fresh call
     * to the next one, so no server is retried.
     */
    private class RetrofitCallback implements Callback<ResponseBody> {
        private BdCloudComm.ResponseCallback callback;
        private boolean retryEnabled;
        private int serverIndex;
        private List<String> servers;
        private File file;
        private String fileName;
        /**
         * Counts tries in the single-server case; the count carries over between clones because
         * the same callback object is enqueued again.
         */
        int attempts = 0;

        RetrofitCallback(List<String> servers, int startServerIndex, File file, String fileName, BdCloudComm.ResponseCallback userCall,
                         boolean retry) {
            callback = userCall;
            retryEnabled = retry;
            serverIndex = startServerIndex;
            this.servers = servers;
            this.file = file;
            this.fileName = fileName;
        }

        @Override
        public void onResponse(Call<ResponseBody> retrofitCall, Response<ResponseBody> retrofitResponse) {
            if (retrofitResponse.isSuccessful()) {
                callback.onResponse(
                    BdUploadFile.this.toResponse(retrofitResponse));
            } else if (servers.size() == 1) {
                // With retry on, attempts values 0, 1 and 2 each re-enqueue, so the caller gets a
                // result after the fourth failing response; with retry off the first failure is
                // delivered.
                int maxRetries = retryEnabled ? 3 : 0;
                if (attempts < maxRetries) {
                    // A Retrofit call can run only once, so sending the same request again needs a
                    // clone.
                    retrofitCall.clone().enqueue(this);
                } else {
                    callback.onResponse(
                        BdUploadFile.this.toResponse(retrofitResponse));
                }
                attempts++;

            } else {
                // Moves to the next server in list order; the new callback carries index i, so its
                // own failure continues from there.
                int i = serverIndex + 1;
                if (i < servers.size()) {
                    Utils.logError("DISPATCH", " RetrofitCallback, Dispatch server, trying - " + servers.get(i));
                    Call<ResponseBody> call = BdUploadFile.this.createCall(servers.get(i), file, fileName);
                    call.enqueue(new RetrofitCallback(servers, i, file, fileName, callback, retryEnabled));
                } else {
                    callback.onResponse(
                        BdUploadFile.this.toResponse(retrofitResponse));
                }
            }

        }

        @Override
        public void onFailure(Call<ResponseBody> retrofitCall, Throwable t) {
            // Same policy as onResponse, but with no HTTP response the result is built from the
            // throwable.
            if (servers.size() == 1) {
                int maxRetries = retryEnabled ? 3 : 0;
                if (attempts < maxRetries) {
                    retrofitCall.clone().enqueue(this);
                } else {
                    callback.onResponse(
                        BdUploadFile.this.buildErrorResponse(t));
                }
                attempts++;
            } else {
                int i = serverIndex + 1;
                if (i < servers.size()) {
                    Utils.logError("DISPATCH", " RetrofitCallback, Dispatch server, trying - " + servers.get(i));
                    Call<ResponseBody> call = BdUploadFile.this.createCall(servers.get(i), file, fileName);
                    call.enqueue(new RetrofitCallback(servers, i, file, fileName, callback, retryEnabled));
                } else {
                    callback.onResponse(
                        BdUploadFile.this.buildErrorResponse(t));
                }
            }
        }

    }

    private BdUploadFile() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(30, TimeUnit.SECONDS);

        // Runs on every request this client sends, so each upload carries these headers without
        // callers adding them; header() replaces any value of the same name already on the
        // request.
        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain interceptorChain) throws IOException {
                Request originalRequest = interceptorChain.request();
                BdCloudCommSettings config = BdCloudCommSettings.peekInstance();

                Request.Builder requestBuilder = originalRequest.newBuilder();

                // No client id is set until an account provides one; OkHttp refuses a null value.
                String clientId = config.getClientId();
                if (clientId != null) {
                    requestBuilder.header("X-Nimbus-ClientId", clientId);
                }
                requestBuilder.header("X-Nimbus-UUID", config.getClientUuid());

                String userAgent = CloudCommUtils.userAgent(config.getContext());
                if (userAgent != null) {
                    requestBuilder.header("User-Agent", userAgent);
                }
                // The benchmark header is added only when logging is on and the request has none,
                // so a value set by the caller is kept.
                if (Utils.isLoggingEnabled()
                    && originalRequest.header("x-benchmark") == null) {
                    requestBuilder.header("x-benchmark", "true");
                }

                requestBuilder.method(originalRequest.method(), originalRequest.body());
                return interceptorChain.proceed(requestBuilder.build());
            }
        });

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // Retrofit needs a base URL at build time; each uploadFile call passes a full URL through
        // @Url, which replaces it, and only a relative URL would resolve against this one.
        retrofitBuilder.baseUrl(CloudCommUtils.withTrailingSlash("http://www.this.is.fake.base.url/"));
        retrofitBuilder.client(clientBuilder.build());

        uploadService = retrofitBuilder.build().create(IFileUploadService.class);

        if (Utils.isLoggingEnabled()) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            clientBuilder.addInterceptor(loggingInterceptor);
        }
    }

    /**
     * Order matters: the host, timeout and handshake types are IOException subclasses and must be
     * tested before the IOException branch, which would otherwise give them -101.
     * InvalidParameterException is a RuntimeException, so both of those branches give -106, and
     * any other throwable, such as an Error, gets -101.
     */
    private BdCloudCommResponse buildErrorResponse(Throwable t) {
        if (t instanceof UnknownHostException) {
            return new BdCloudCommResponse(-102, errorToJson(t));
        } else if (t instanceof SocketTimeoutException) {
            return new BdCloudCommResponse(-103, errorToJson(t));
        } else if (t instanceof ConnectTimeoutException) {
            return new BdCloudCommResponse(-104, errorToJson(t));
        } else if (t instanceof SSLHandshakeException) {
            return new BdCloudCommResponse(-105, errorToJson(t));
        } else if (t instanceof IOException) {
            return new BdCloudCommResponse(-101, errorToJson(t));
        } else if (t instanceof InvalidParameterException) {
            return new BdCloudCommResponse(-106, errorToJson(t));
        } else if (t instanceof RuntimeException) {
            return new BdCloudCommResponse(-106, errorToJson(t));
        } else {
            return new BdCloudCommResponse(-101, errorToJson(t));
        }
    }

    /**
     * Blocks the calling thread until the call and any retries finish; a null mimeType becomes
     * application/octet-stream in createCall.
     */
    BdCloudCommResponse upload(String url, File file, String mimeType, boolean retry) {
        return executeWithRetry(createCall(url, file, mimeType), retry);
    }

    private Call<ResponseBody> createCall(String url, File file, String mimeType) {
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        // The body reads the file when the request is written, so the file must still exist when
        // the call runs, retries included.
        RequestBody requestBody = RequestBody.create(MediaType.parse(mimeType), file);
        return uploadService.uploadFile(url, requestBody);
    }

    /**
     * With retry on, the loop makes up to three attempts (attemptCount 1, 2, 3) and stops at the
     * first successful response; with retry off it makes one. An unsuccessful HTTP response and a
     * thrown exception both count as failures, and the result of the last attempt is returned.
     */
    private BdCloudCommResponse executeWithRetry(Call<ResponseBody> call, boolean retry) {
        // synchronous execution with retries
        int queryId = queryCounter++;
        BdCloudCommResponse res = null;
        int attemptCount = 0;

        int maxRetries = retry ? 3 : 0;

        do {
            BdCloudCommLogger.log(Log.DEBUG, TAG, "attempt #" + (++attemptCount) + " for query(" + queryId + ")");
            try {
                Response<ResponseBody> retrofitRes = call.execute();
                // Converted before the success test, so a failing last attempt still returns its
                // HTTP code and error body.
                res = toResponse(retrofitRes);
                if (retrofitRes.isSuccessful()) {
                    break;
                }
            } catch (Exception e) {
                res = buildErrorResponse(e);
            }
            // Every further attempt needs a fresh clone because a call cannot be executed twice.
            call = call.clone();
        } while (maxRetries > attemptCount);
        return res;
    }

    /**
     * Reads the whole body, or error body, into a string, which consumes it; if reading fails, the
     * result is -107 with a JSON error instead of the HTTP code.
     */
    private BdCloudCommResponse toResponse(Response<ResponseBody> retrofitRes) {
        BdCloudCommResponse res;
        try {
            if (retrofitRes.isSuccessful()) {
                res = new BdCloudCommResponse(retrofitRes.code(), retrofitRes.body().string());
            } else {
                res = new BdCloudCommResponse(retrofitRes.code(), retrofitRes.errorBody().string());
            }
        } catch (IOException e) {
            res = new BdCloudCommResponse(-107, errorToJson(e));
        }
        return res;
    }

    /**
     * Wraps the throwable's toString in {"error":{"message":...}}, e.g. an UnknownHostException
     * with message "h" gives {"error":{"message":"java.net.UnknownHostException: h"}}; a null
     * throwable gives UNKNOWN ERROR.
     */
    private String errorToJson(Throwable e) {
        JSONObject root = new JSONObject();
        JSONObject error = new JSONObject();
        String errMsg = "UNKNOWN ERROR";
        if (e != null) {
            errMsg = e.toString();
        }
        // A failed put is ignored and the partly built object is returned.
        try {
            error.put("message", errMsg);
            root.put("error", error);
        } catch (JSONException ex) {
        }
        return root.toString();
    }

}
