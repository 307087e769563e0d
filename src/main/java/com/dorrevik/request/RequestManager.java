/*
 * Keeps one process-wide Volley queue, created on first use with a disk cache under the app cache
 * directory and an HttpURLConnection stack, and started at once. startRequest is the entry point.
 * The synchronized getter makes concurrent first calls share a single queue.
 */
package com.dorrevik.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class RequestManager {
	private static RequestQueue sRequestQueue; 
	
	private static synchronized RequestQueue getRequestQueue(Context context){
		if (sRequestQueue == null) {
			File cacheDir = new File(context.getApplicationContext().getCacheDir(), ".shellHttp");
			sRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
			sRequestQueue.start();
		}
		return sRequestQueue;
	}
	
	public static final void startRequest(Context ctx,Request<?> request) {
        RequestQueue queue = getRequestQueue(ctx);
        queue.add(request);
    }
}
