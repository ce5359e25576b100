package org.elmetra.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 对AsyncHttpClient进行简单的封装，添加了一些业务逻辑,比如超时、重试次数
 *
 */
public final class AsyncHttp {
    /**
     * 客户端的连接限制
     */
    private static final int MAX_CONNECTIONS = 5;
    /**
     * 连接的超时时间
     */
    private static final int MAX_CONNECTION_TIMEOUT = 1 * 60 * 1000;
    /**
     * 获取数据的重试次数
     */
    private static final int MAX_RETRIESCOUNT = 3;
    /**
     * 重试前的等待时间
     */
    private static final int RETRY_SLEEP_TIME = 1500;
    /**
     * AsyncHttp的唯一实例
     */
    private static AsyncHttp msInstance = null;
    /**
     * AsyncHttpClient
     */
    private AsyncHttpClient mAsyncClient = null;
    /**
     * loopj's ResponderHandler holds its callback only weakly: each callback is held here under its
     * Context until cancelRequest, so that none is collected before its answer reaches the main thread.
     */
    private final Map<Context, List<AsyncHttpResponseHandler>> mHandlers = new WeakHashMap<Context, List<AsyncHttpResponseHandler>>();

    /**
     * One shared client: each request may wait up to 60 000 ms (1 × 60 × 1000) and is retried up
     * to 3 times, 1 500 ms apart, with at most 5 connections at once.
     */
    private AsyncHttp() {
        mAsyncClient = new AsyncHttpClient();
        mAsyncClient.setTimeout(MAX_CONNECTION_TIMEOUT);
        mAsyncClient.setMaxConnections(MAX_CONNECTIONS);
        mAsyncClient.setMaxRetriesAndTimeout(MAX_RETRIESCOUNT, RETRY_SLEEP_TIME);
    }

    /**
     * 获取实例
     *
     * @return AsyncHttp
     */
    public synchronized static AsyncHttp getInstance() {
        // The method is synchronized, so concurrent first calls still build only one client.
        if (msInstance == null) {
            msInstance = new AsyncHttp();
        }
        return msInstance;
    }

    /**
     * 取消与该Context关联的请求
     */
    public void cancelRequest(Context tContext, boolean mayInterrupt) {
        // Cancels only requests that were started with this same Context through doGet.
        mAsyncClient.cancelRequests(tContext, mayInterrupt);
        synchronized (mHandlers) {
            mHandlers.remove(tContext);
        }
    }

    private void hold(Context context, AsyncHttpResponseHandler callback) {
        synchronized (mHandlers) {
            if (!mHandlers.containsKey(context)) {
                mHandlers.put(context, new ArrayList<AsyncHttpResponseHandler>());
            }
            mHandlers.get(context).add(callback);
        }
    }

    /**
     * 用get方式，发起异步的网络请求
     */
    public RequestHandle doGet(Context context, String requestUrl, RequestParams requestParams, AsyncHttpResponseHandler callback) {
        hold(context, callback);
        return mAsyncClient.get(context, requestUrl, requestParams, callback);
    }

    /**
     * 用get方式，发起异步的网络请求
     *
     * @param requestArgs 请求参数
     */
    public RequestHandle doGet(Context context, String requestUrl, Map<String, String> requestArgs, AsyncHttpResponseHandler callback) {
        // Convenience overload that wraps the plain string map in RequestParams and then issues
        // the same GET.
        RequestParams requestParams = new RequestParams(requestArgs);
        return doGet(context, requestUrl, requestParams, callback);
    }
}
