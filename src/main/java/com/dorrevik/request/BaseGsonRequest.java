/*
 * Abstract Volley request that stores the form parameters given at construction and returns them
 * from getParams; subclasses get their parser from createGson, which writes null fields out
 * instead of skipping them.
 */
package com.dorrevik.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

/**
 * 基于gson的请求基类
 */
public abstract class BaseGsonRequest<T> extends Request<T> {

    protected Map<String, String> mParams;

    
    public BaseGsonRequest(int method, String url,
    	Map<String, String> params, Response.ErrorListener listener) {
        super(method, url, listener);
        mParams = params;
    }
    protected Gson createGson(){
    	GsonBuilder gsonBuilder = new GsonBuilder();
    	gsonBuilder.serializeNulls();
    	return gsonBuilder.create();
    }
    @Override
    public Map<String, String> getParams() {
        return mParams;
    }
}
