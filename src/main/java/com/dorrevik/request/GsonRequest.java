/*
 * Volley request that parses a JSON response into a caller-given Type with Gson and passes
 * parameters and responses through DatabaseUtil encryption when useEncrypt is set. The constructor
 * merges the query of a POST URL into mParams and then builds mEncryptParams once, so parameters
 * must be complete when the request is constructed. For GET, getUrl appends mParams to the URL
 * and, when encrypting, replaces the whole query with one encrypted data parameter; for other
 * methods it strips the query and the body comes from getParams. parseNetworkResponse decrypts
 * before parsing, and deliverResponse hands the result to the optional listener.
 */
package com.dorrevik.request;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorrevik.db.DatabaseUtil;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 基于gson的请求，支持加密
 */
public class GsonRequest<T> extends BaseGsonRequest<T> {

    /**
     * Body sent when encrypting: one data entry holding the encrypted form string, or null when
     * mParams was null or empty.
     */
    private Map<String, String> mEncryptParams;
    private boolean useEncrypt;
    private Type mType;

    private Response.Listener<T> mResponseListener;
    
    public GsonRequest(int method, String url, 
    		Response.Listener<T> listener, Response.ErrorListener errorListener,
    		Map<String, String> params, Type type) {
    	
        super(method, url, params, errorListener);
        mType = type;
        mResponseListener = listener;
        
        // shouldUseEncrypt returns true for any URL, so the encryption branches run for every
        // instance as written.
        useEncrypt = shouldUseEncrypt(url);
        
        if (useEncrypt) {
        	//在api版本大于等于11，如果请求方式为POST同时请求地址中存在参数，需要手动获取参数
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Request.Method.POST  == method) {
        		Uri uri = Uri.parse(url);
        		String query = uri.getQuery();
        		if (!TextUtils.isEmpty(query)) {
        			if(mParams == null) {
        				mParams= new HashMap<String, String>();
        			}
        			Set<String> paramNames = uri.getQueryParameterNames();
        			for (String name : paramNames) {
        				mParams.put(name, uri.getQueryParameter(name));
						
					}
        		}
        	}
        	
        	// Must run after the query merge so the merged values are encrypted too.
        	mEncryptParams = makeEncryptParams();
        }
    }
    
    /**
     * http请求参数
     */
    private Map<String, String> makeEncryptParams() {
    	if (mParams == null || mParams.isEmpty()) {
    		return null;
    	}
    	// Builds a form string such as {a:"1", b:null} -> "a=1&b=&", keeping the trailing
    	// ampersand, in the map's iteration order.
    	StringBuilder sb = new StringBuilder();
    	final String paramsEncoding = getParamsEncoding();
    	try {
    		for (Map.Entry<String, String> entry : mParams.entrySet()) {
    			sb.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                sb.append('=');
                String value = entry.getValue();
                // Null or empty values become "" so URLEncoder.encode never receives null.
                if(TextUtils.isEmpty(value)){
                    value="";
                }
                sb.append(URLEncoder.encode(value, paramsEncoding));
                sb.append('&');
    		}
    	}catch (UnsupportedEncodingException uee) {
    		// Turns the checked exception into an unchecked one, since Volley's request setup
    		// gives no checked path for it.
    		throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
    	}

        // The whole encrypted form string travels as the single field "data", which Volley then
        // form-encodes as the body.
        String encryptStr = DatabaseUtil.encryptBody(sb.toString());
        Map<String , String> params = new HashMap<String, String>();
        params.put("data", encryptStr);
        return params;
    }
    
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String charsetName;
        String responseText;
        try {
        	// Uses the charset from the Content-Type header, or Volley's default when the header
        	// names none.
        	charsetName = HttpHeaderParser.parseCharset(response.headers);
        	responseText = new String(response.data,charsetName);
        } catch(UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default decoding.
            responseText = new String(response.data);
        }

        //是否使用加密
        if (useEncrypt) {
        	// Decryption must come before parsing, because the body is not JSON until decrypted.
        	responseText = DatabaseUtil.decryptBody(responseText);
        }
        
        try {
        	// Only JsonSyntaxException becomes a ParseError; other exceptions from Gson propagate.
        	// The cache headers decide how Volley caches the entry.
        	T t = createGson().fromJson(responseText, mType);
        	return Response.success(t,HttpHeaderParser.parseCacheHeaders(response));
        }catch(JsonSyntaxException jsone) {
            jsone.printStackTrace();
            return Response.error(new ParseError(jsone));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // With no listener the parsed result is dropped.
        if(mResponseListener != null) {
        	mResponseListener.onResponse(response);
        }
    }

    /**
     * 请求路径
     */
    @Override
    public String getUrl() {
        // Rebuilt from the base URL on each call, so repeated calls never append the parameters
        // twice.
        String url = super.getUrl();
        if (getMethod() == Method.GET) {
        	Uri uri = Uri.parse(url);
        	Uri.Builder builder = uri.buildUpon();
        	if (mParams != null && !mParams.isEmpty()) {
        		Set<String > keySet = mParams.keySet();
        		for (String key : keySet) {
					builder.appendQueryParameter(key, mParams.get(key));
				}	
        	}
        	url = builder.toString();
        	if (!useEncrypt) {
        		return url;
        	}
        	uri =  Uri.parse(url);
        	String query = uri.getQuery();
        	// With no query at all the URL is returned unchanged and nothing is encrypted.
        	if (TextUtils.isEmpty(query)) {
        		return url;
        	}
        	
        	builder = uri.buildUpon();
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		builder = builder.clearQuery();
        	} else {
        		builder = builder.query(null); //低版本没有clearQuery()，用query(null)清除参数
        	}
        	builder.appendQueryParameter("data", DatabaseUtil.encryptBody(query));
        	return builder.toString();
        }
        
        if(!useEncrypt) {
        	return url;
        }
        
        // For non-GET requests the query is removed, because its values were copied into mParams
        // in the constructor and go encrypted in the body.
        Uri uri = Uri.parse(url);
    	String query = uri.getQuery();
    	if (TextUtils.isEmpty(query)) {
    		return url;
    	}
    	
    	Uri.Builder builder = uri.buildUpon();
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		builder = builder.clearQuery();
    	} else {
    		builder = builder.query(null); //低版本没有clearQuery()，用query(null)清除参数
    	}
    	url =  builder.toString();

    	return url;
    }
    
    @Override
    public String getCacheKey() {
    	// POST URLs have their query stripped, so the plain mParams are appended to keep POSTs
    	// with different parameters under different cache keys.
    	if (getMethod() == Request.Method.POST && mParams != null && !mParams.isEmpty()) {
    		Uri.Builder builder = Uri.parse(getUrl()).buildUpon();
    		Set<String> keys = mParams.keySet();
    		for (String key : keys) {
    			builder.appendQueryParameter(key, mParams.get(key));
    		}
    		return builder.toString();
    	}
		return getUrl();
	}
    
    @Override
    public Map<String, String> getParams() {
    	// A null mEncryptParams means no form body is sent.
    	return useEncrypt ? mEncryptParams : mParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Each call returns a new map holding only this header; no headers from the superclass are
        // added.
        Map<String, String> params = new HashMap<String, String>();
        params.put("SDK_VERSION", "1200");
        return params;
    }
    
    /**
     * Returns true for any URL.
     */
    private boolean shouldUseEncrypt(String url) {
        return true;
    }
}
