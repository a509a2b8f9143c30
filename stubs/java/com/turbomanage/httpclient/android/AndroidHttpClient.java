// Stand-in for the basic HTTP client's Android part: each asynchronous request runs (with the
// client's retries) on a thread of its own, and the callback is called on that thread.
package com.turbomanage.httpclient.android;

import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;

import java.io.IOException;

public class AndroidHttpClient extends AsyncHttpClient {
    public AndroidHttpClient(String baseUrl) {
        super((client, callback) -> request -> new Thread(() -> {
            try {
                HttpResponse response = client.tryMany(request);
                if (response != null)
                    callback.onComplete(response);
                else
                    callback.onError(new IOException("no response"));
            } catch (Exception e) {
                callback.onError(e);
            }
        }).start(), baseUrl);
    }
}
