package com.dorrevik.request;

import android.content.Context;

import com.dorrevik.android.volley.Request;
import com.dorrevik.android.volley.RequestQueue;
import com.dorrevik.android.volley.toolbox.Volley;

public class RequestManager {
	private static RequestQueue sRequestQueue; 
	
	/**
	 * One queue is shared and created on first use. It holds the application context, so no
	 * Activity is kept alive by the static field.
	 */
	private static synchronized RequestQueue getRequestQueue(Context context){
		if (sRequestQueue == null) {
			sRequestQueue = Volley.newRequestQueue(context.getApplicationContext(),null,".shellHttp");
		}
		return sRequestQueue;
	}
	
	public static final void startRequest(Context ctx,Request<?> request) {
        RequestQueue queue = getRequestQueue(ctx);
        queue.add(request);
    }
}
