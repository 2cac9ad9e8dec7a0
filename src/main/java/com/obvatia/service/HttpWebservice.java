/*
 * Implements the account web service by posting URL-encoded form commands to one configured
 * endpoint and turning the pipe-separated text replies into ServiceResult bundles. Each command
 * method follows the same path: it builds name/value pairs holding a command field and the
 * credentials, then schedules an abort on the main looper. It executes the post through a static
 * pooled client that is built lazily and shared by all instances, and reads the whole body as a
 * string. A reply whose first field is OK becomes result keys, and other replies go to
 * handleError, which fills RESULT_CAUSE and resultCode. An IOException rebuilds the pool through
 * resetConnection, and ping also keeps its reply fields in instance state for
 * getConferenceBoxNumber.
 */
package com.obvatia.service;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.csipsimple.utils.Log;
import com.obvatia.entity.CallTariff;
import com.obvatia.entity.ObvatiaPhone;
import com.obvatia.ui.ObvatiaConstants;
import com.obvatia.utils.PushNotificationUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP client and its connection manager are static, so every instance shares one pool and a
 * reset from any instance replaces it for all; the only per-instance state is the set of ping
 * fields and the debug counter.
 */
public class HttpWebservice implements Webservice {
    /**
     * Paging threshold for getHistory: a reply of more than 15 lines, for example 16, sets
     * fetchmore in the result.
     */
    private static final int MAX_HISTORY_COUNT = 15;
    protected static final String TAG = HttpWebservice.class.getSimpleName();
    /**
     * Bound to the main looper, so the abort runnables from setTimeoutHandler run on the UI thread
     * while the blocking execute waits on the calling thread.
     */
    private static final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until getHttpClient first runs; replaced with a new client each time resetConnection
     * runs.
     */
    private static DefaultHttpClient _httpClient;

    /**
     * Backs _httpClient and allows it to be used from several threads at once; a new one is
     * created on every reset.
     */
    private static ThreadSafeClientConnManager manager;

    /**
     * All command methods post to this single URL; the literal is only the argument handed to
     * ConfigurationManager.serverUrl, whose return value is what gets used.
     */
    final String WEB_SERVICE_URL = com.obvatia.utils.ConfigurationManager.serverUrl("https://www.voip-service.example/myaccount/serverconnect.php");

    // data received from server for P2P v2
    private String serverIP = null;
    /**
     * Written by ping from the second field of a successful reply and kept until the next
     * successful ping; null before any has succeeded.
     */
    private String conferenceBoxNumber = null;
    /**
     * Fourth field of a successful ping reply, stored next to serverIP.
     */
    private String codec = null;
    /**
     * Last field of a ping reply that took the general error branch, kept after the call returns.
     */
    private String serverResponse = null;
    
    // DEBUG counter for number of getHistory calls
    private int count = 1;

    /*
     * call to get access to the conference box number for P2P v2
     */

    public String getConferenceBoxNumber() {
        // Meaningful only after ping on this same instance returned SUCCESS, because only that
        // branch writes the field.
        return conferenceBoxNumber;
    }

    public HttpWebservice() {

    }

	/**
	 * Builds the pool on the first call. Later calls return the same client until an I/O failure
	 * path calls resetConnection, after which the new client is returned.
	 */
	protected static DefaultHttpClient getHttpClient() {
		if (HttpWebservice._httpClient == null )
			setupHttpConnPool();
		return _httpClient;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Logs on, sending the token plus fixed version and device fields. A reply like OK|x|12.50
	 * gives BALANCE_VALUE 12.50 and RESULT_SUCCESS true. A reply like OK|x, with only two fields,
	 * lands in the catch and quotes x in the cause. A reply with a first field other than OK and
	 * at least one pipe goes to handleError.
	 */
	@Override
	public ServiceResult doLogon( String username, String password, String token) {
		HttpPost httpPost;
		ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (4);
    	postParameters.add( new BasicNameValuePair("command", "logon"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair("token", token));
        postParameters.add(new BasicNameValuePair("version", "2.0"));
        postParameters.add(new BasicNameValuePair("device", "android"));

        try {
	        httpPost = new HttpPost(this.WEB_SERVICE_URL);
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
	        formEntity.isStreaming();
	        
	        httpPost.setEntity(formEntity);

	        // Thirty seconds is the longest value passed here; the actual abort time is decided
	        // inside setTimeoutHandler.
	        setTimeoutHandler(httpPost, 30000);

	        HttpResponse httpResponse = getHttpClient().execute(httpPost);

	        // EntityUtils reads the body to its end and closes the stream, which hands the pooled
	        // connection back for the next request.
	        response = EntityUtils.toString(httpResponse.getEntity());

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	// Only the IOException branch rebuilds the pool. UnsupportedEncodingException and
	    	// ClientProtocolException are IOException subclasses, but they are caught earlier, so
	    	// they only log and leave response null.
	    	resetConnection();
	    	e.printStackTrace();
	    }

	    // A null response (any caught exception) and an empty body both end as a connection error
	    // with the same message.
	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString("RESULT_CAUSE", "Logon failed. Check your internet connection.");
		}
	    else {
	        // The pipe is escaped because split takes a regex, and a bare | would match between
	        // every character.
	        arr = response.split("\\|");

	        if (arr.length > 1) {
	            if ( arr[0].trim().equals("OK") ) {
	                try {
	                    // The balance is the third field and is kept as text; for OK|x|12.50 this
	                    // is 12.50.
	                    String balance = arr[2].trim();
	                    ret.resultData.putString("BALANCE_VALUE", balance);
	                    ret.resultData.putBoolean("RESULT_SUCCESS", true);
	                }
	                catch(NumberFormatException | ArrayIndexOutOfBoundsException e) {
	                	// Only a two-field reply such as OK|x reaches here, so the message quotes
	                	// x.
	                	ret.resultData.putString("RESULT_CAUSE", "Balance was not a number: [" + arr[1] + "]" );
	                }
	            } else {
	                this.handleError(response, arr, ret);
	            }
	        }
	    }
		return ret;
	}

	/**
	 * Turns an error reply into the result and sets resultCode itself, so any code the caller set
	 * just before is replaced. "ERR|1|text" gives -1 and "ERR|<other>|text" gives -3, both with
	 * the third field as RESULT_CAUSE. Any other first field, or an ERR reply of fewer than three
	 * fields, gives -3 with the whole text passed in as the cause.
	 */
	private void handleError( String response, String[] arr, ServiceResult result ) {
		if ( arr.length > 0) {
			if ( arr.length > 2 && arr[0].trim().equals("ERR") ) {
				// Compared without trimming, so a code written as " 1" takes the other branch and
				// yields ERROR_OTHER.
				if ( arr[1].equals("1") ) {
					result.resultCode = ServiceResult.ERROR_FAILED_AUTHENTICATION;
					result.resultData.putString("RESULT_CAUSE", arr[2]);

				}  else {
					result.resultCode = ServiceResult.ERROR_OTHER;
					result.resultData.putString("RESULT_CAUSE", arr[2]);
				}

			} else {
				result.resultCode = ServiceResult.ERROR_OTHER;
				result.resultData.putString("RESULT_CAUSE", response);
			}

		} else {
			result.resultCode = ServiceResult.ERROR_CONNECTION;
			result.resultData.putString("RESULT_CAUSE", "Server result was not in the expected format: " + response);
		}
	}

    /**
     * Builds the shared client with HTTP/1.1 and a UTF-8 content charset, plain sockets on port 80
     * and TLS on 443. It is called from getHttpClient on first use and from resetConnection after
     * I/O errors, and each call overwrites both static fields.
     */
    private static void setupHttpConnPool() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");

        // With expect-continue off, the form body is sent at once instead of after waiting for a
        // 100 Continue reply.
        params.setBooleanParameter("http.protocol.expect-continue", false);

        // Allows at most 10 pooled connections per host route; an eleventh concurrent request to
        // the same host waits until one is released.
        params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean( 10 ));

        final SchemeRegistry supportedSchemes = new SchemeRegistry();

        // Register the "http" protocol scheme, it is required
        // by the default operator to look up socket factories.
       	supportedSchemes.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));

       	// Default SSL socket factory with the browser compatible hostname verifier
       	final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
       	// The browser-compatible verifier lets a wildcard certificate match host names several
       	// subdomain levels below it, not only one.
       	sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
       	// Register the "https" protocol scheme.
       	supportedSchemes.register(new Scheme("https", sslSocketFactory, 443));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        manager = new ThreadSafeClientConnManager(params, supportedSchemes);
        // Both the manager and the client get the same params, so the protocol settings above also
        // apply to requests.
        _httpClient = new DefaultHttpClient(manager, params);
    }

    /**
     * Swaps in a fresh pool so the next request does not reuse a connection that just failed. A
     * thread that already holds the old client keeps using it until its call ends.
     */
    private static void resetConnection() {
    	_httpClient = null;
    	setupHttpConnPool();
    }

    /**
     * Posts a runnable that aborts the request sixty seconds of uptime after scheduling.
     * postAtTime is measured on the uptime clock, which is why SystemClock.uptimeMillis is the
     * base. The runnable is never removed, so it also fires for requests that finished long
     * before. Aborting a request still blocked in execute makes that call throw an IOException,
     * which the callers handle like any other I/O failure.
     */
    private static void setTimeoutHandler(final HttpRequestBase httpRequestBase, long delayMS) {
    	// use this UI handler to make sure our request is aborted after 60 seconds in any case
    	HttpWebservice.mUiHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
    			if( !httpRequestBase.isAborted() )
    				httpRequestBase.abort();
    			else
    				Log.d(TAG, "httpRequest was NOT aborted because it already finished??");
            }
        }, SystemClock.uptimeMillis() + 60000 );
    }

	/**
	 * Asks which of the given phones are registered. Matches are marked by setting isObvatia on
	 * the caller's own ObvatiaPhone objects, so the result is read from those objects and not from
	 * ret. This method only ever sets the flag to true and never clears it.
	 */
	@Override
	public ServiceResult checkbulk(String username, String password, Hashtable<String, ObvatiaPhone> phonesToCheck) {
        HttpPost httpPost;
        ServiceResult ret = new ServiceResult();
        ret.resultData.putBoolean("RESULT_SUCCESS", false);
        String response = null;
        StringBuilder sbToCheckBulk = new StringBuilder();

        for (ObvatiaPhone phoneNr: phonesToCheck.values() ){
            sbToCheckBulk.append( phoneNr.number + "," );
        }
        // Phones 123 and 456 give "123,456,", and the trailing comma is cut to "123,456". An empty
        // map gives an empty destination. The order of numbers follows the Hashtable's iteration
        // order.
        String checkBulkInput = sbToCheckBulk.toString();
        Log.e(TAG, "["+checkBulkInput+"]");
        if (!TextUtils.isEmpty(checkBulkInput))
        	checkBulkInput = checkBulkInput.substring(0, checkBulkInput.length()-1);
        else
        	checkBulkInput = "";

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (4);
        postParameters.add( new BasicNameValuePair("command", "checkbulk"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "destination", checkBulkInput));

        try {
            httpPost = new HttpPost(this.WEB_SERVICE_URL);
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
            formEntity.isStreaming();
            httpPost.setEntity(formEntity);

            setTimeoutHandler(httpPost, 20000);

            HttpResponse httpResponse = getHttpClient().execute(httpPost);
            response = EntityUtils.toString(httpResponse.getEntity());
            // Splits on LF or CRLF, one line per checked number; split drops trailing empty lines,
            // so a final newline adds no line.
            String[] responseLines = response.split("\\r?\\n");
            for (int i = 0; i < responseLines.length; i++) {
            	String[] responseArr = responseLines[i].split("\\|");
	            // A data line needs at least four fields, OK|number|flag|..., and flag 1 marks the
	            // number. The first line that fails this check goes to handleError with the whole
	            // reply and stops the loop, while marks from earlier lines stay in place.
	            if ( responseArr.length > 3 && responseArr[0].trim().equals("OK") ) {
	                // mark the phone if the server flags it as registered
	                if ( responseArr[2].trim().equals("1") ) {
		                for( ObvatiaPhone p : phonesToCheck.values() ) {
		                	// Exact, untrimmed string match against the reply's number field;
		                	// every phone sharing that number is marked.
		                	if( p.number.equals(responseArr[1])) {
		                		p.isObvatia = true;
		                	}
		                }
	                }
	            } else {
	                handleError(response, responseArr, ret);
	                break;
	            }
            }
		} catch (IOException e) {
			// Only IOException is caught here, which covers encoding and protocol errors, so an
			// IllegalStateException from execute reaches the caller.
			Log.e(TAG, "IOException during checkBulk");
	    	ret.resultData.putString("RESULT_CAUSE", "Server result was not in the expected format: " + response);
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			resetConnection();
		}

        return ret;
	}

	/**
	 * Fetches the balance. OK|12.50 gives BALANCE_VALUE 12.50 and RESULT_SUCCESS true; unlike
	 * doLogon, the balance here is the second field.
	 */
	@Override
	public ServiceResult checkBalance(String username, String password) {
		HttpPost httpPost;
		ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (4);
    	postParameters.add( new BasicNameValuePair("command", "checkbalance"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        try {
            httpPost = new HttpPost( this.WEB_SERVICE_URL );
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);


	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        response =  EntityUtils.toString( httpResponse.getEntity() );
		 } catch (UnsupportedEncodingException e2) {
		    	Log.e(TAG, "UnsupportedEncodingException");
		    } catch (ClientProtocolException e) {
		    	Log.e(TAG, "ClientProtocolException");
		    } catch(IllegalStateException ex) {
		    	Log.e(TAG, "IllegalStateException");
		    } catch (IOException e) {
		    	Log.e(TAG, "IOException");
		    	resetConnection();
		    }

	    if (TextUtils.isEmpty(response)) {
	    	ret.resultData.putString("RESULT_CAUSE", "Balance could not be retrieved, check log for details");
	    	ret.resultCode = ServiceResult.ERROR_CONNECTION;
	    }
	    else {
	        arr = response.split("\\|");

	        // Needs at least two fields and OK first; a bare OK goes to handleError, which records
	        // the whole text as the cause.
	        if ( arr.length > 1 && arr[0].trim().equals("OK") ) {
	            try {
	                String balance = arr[1].trim();
	                ret.resultData.putString("BALANCE_VALUE", balance);
	                ret.resultData.putBoolean("RESULT_SUCCESS", true);
	            }
	            catch(NumberFormatException e) {
	            	ret.resultData.putString("RESULT_CAUSE", "Balance was not a number: [" + arr[1] + "]" );
	            }
	        } else {
	            this.handleError(response, arr, ret);

	        }
	    }
		return ret;


	}

	/**
	 * Fetches history, passing lastId to the server, with one reply line per row. Rows become
	 * ContentValues under historyitems. fetchmore is set when the reply has more than
	 * MAX_HISTORY_COUNT lines. An OK status line stores the id of the last parsed row under
	 * lastId. historyitems and fetchmore are put on every path; after a failure they are empty and
	 * false.
	 */
	@Override
	public ServiceResult getHistory( String username, String password, String lastId) {
		HttpPost httpPost;
		ServiceResult ret = new ServiceResult();
		ArrayList<ContentValues> historyItems = new ArrayList<ContentValues>();
		boolean fetchmore = false;
		ret.resultData.putBoolean("RESULT_SUCCESS", false);
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (4);
    	postParameters.add( new BasicNameValuePair("command", "gethistory"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "id", lastId));

        String sResponse = null;
		try {
	        httpPost = new HttpPost(WEB_SERVICE_URL);
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );

	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 20000);

	        // DEBUG
	        Log.d(TAG, "gethistory count: " + count );
	        // Counts calls on this instance for the log line only; nothing else reads it.
	        count++;

	        HttpResponse httpResponse = getHttpClient().execute(httpPost);


	        sResponse = EntityUtils.toString(httpResponse.getEntity());

	        if ( TextUtils.isEmpty(sResponse) ) {
	        	ret.resultCode = ServiceResult.ERROR_CONNECTION;
	        	ret.resultData.putString("RESULT_CAUSE", "Get history failed. Check your internet connection.");
	        } else {
				String[] responseLines = sResponse.split("\\r?\\n");

				// The status line is counted too, so 15 rows plus an OK line (16 lines) already
				// sets fetchmore.
				if( responseLines.length > HttpWebservice.MAX_HISTORY_COUNT )
					fetchmore = true;
				else
					fetchmore = false;
			    // walk through the history lines and collect their values
				for (int i = 0; i < responseLines.length; i++) {
		            String[] responseArr = responseLines[i].split("\\|");
		            if ( responseArr.length >= 5) {
		            	// lastId advances with each row, so after rows 101 and 102 it is 102 when
		            	// the OK line arrives.
		            	lastId = responseArr[0];
		            	ContentValues initialValues = new ContentValues();
		            	initialValues.put("_id", responseArr[0]);
		            	initialValues.put("calltype", responseArr[1]);
		            	initialValues.put("timestamp", responseArr[2]);
		            	initialValues.put("duration", responseArr[3]);
		            	initialValues.put("destination", responseArr[4]);
		            	initialValues.put("username", username);

		            	// Only a reply with exactly six fields has its message read; a line with
		            	// seven or more fields is stored without msg.
		            	if (responseArr.length == 6){
		            		// URLDecoder turns %xx escapes and + signs back into text using the
		            		// platform default charset, and then every backslash is removed.
		            		String message = URLDecoder.decode(responseArr[5]).replace("\\","");
		            		initialValues.put("msg", message);
		            	}

		            	historyItems.add(initialValues);
		            	// SUCCESS is set only when a row parses, so a reply with just an OK line
		            	// leaves resultCode as constructed.
		            	ret.resultCode = ServiceResult.SUCCESS;

		            // less than 5 columns: status or error line
		            } else {
		            	// With no row before this line, the stored lastId is the value the caller
		            	// passed in.
		            	if( responseArr[0].trim().equals("OK") ) {
		            		ret.resultData.putString("lastId", lastId);
		            	} else {
		            		// Gets the whole reply, so a non-ERR line records all of it as the
		            		// cause. A later row in the same reply can still set resultCode back
		            		// to SUCCESS.
		            		handleError(sResponse, responseArr, ret);
		            	}
		            }
		    	}
	        }
		} catch (IOException e) {
			Log.e(TAG, "IOException during gethistory");
	    	// If reading the body failed, sResponse is still null and the cause ends in the text
	    	// null.
	    	ret.resultData.putString("RESULT_CAUSE", "Server result was not in the expected format: " + sResponse);
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			resetConnection();
		}

		ret.resultData.putParcelableArrayList("historyitems", historyItems);
		ret.resultData.putBoolean("fetchmore", fetchmore);

		return ret;

	}

	/**
	 * Sends a message to recipient. A reply whose first field is OK gives SUCCESS and nothing
	 * else; any other reply gets its code and cause from handleError.
	 */
	@Override
	public ServiceResult msg(String username, String password, String recipient, String message) {
		HttpPost httpPost;
    	ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (5);
    	postParameters.add( new BasicNameValuePair("command", "msg"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "destination", recipient));
        postParameters.add(new BasicNameValuePair( "message", message));
        try {
            httpPost = new HttpPost(this.WEB_SERVICE_URL);
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        response = EntityUtils.toString(httpResponse.getEntity());

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString("RESULT_CAUSE", "Failed to send message.");
		}
	    else {
	        arr = response.split("\\|");
	        if ( arr.length > 0) {
	            if ( arr[0].trim().equals("OK") ) {
	            	ret.resultCode = ServiceResult.SUCCESS;
	            } else {
	            	ret.resultCode = ServiceResult.ERROR_OTHER;
	                this.handleError(response, arr, ret);

	            }
	        }
	    }
		return ret;


	}

	@Override
	public ServiceResult createUser(String username, String password, String email) {
        HttpPost httpPost;
        ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (4);

    	postParameters.add( new BasicNameValuePair("command", "createuser"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "email", email));
        try {
            httpPost = new HttpPost( this.WEB_SERVICE_URL );
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        response =  EntityUtils.toString( httpResponse.getEntity() );

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString("RESULT_CAUSE", "Failed to create account");
		}
	    else {
	    	Log.d(TAG,"createuser: " + response);
	        arr = response.split("\\|");
	        if ( arr.length > 0) {
	            if ( arr[0].trim().equals("OK") ) {
	            	ret.resultCode = ServiceResult.SUCCESS;
	            } else {
	            	ret.resultCode = ServiceResult.ERROR_OTHER;
		            this.handleError(response, arr, ret);

	            }
	        }
	    }
		return ret;

	}

	/**
	 * Checks whether destination is registered. OK|x|1 gives SUCCESS with checkuser set to
	 * OBVATIA. Any other OK reply, such as OK|x|0 or a bare OK, gives SUCCESS with UNREGISTERED.
	 * Failures put no checkuser entry.
	 */
	@Override
	public ServiceResult checkUser(String username, String password,
			String destination) {
		HttpPost httpPost;
        ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ObvatiaConstants.UserStatus userStatus = ObvatiaConstants.UserStatus.UNREGISTERED;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (4);
    	postParameters.add( new BasicNameValuePair("command", "checkuser"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "destination", destination));
        try {
            httpPost = new HttpPost( this.WEB_SERVICE_URL );
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        response =  EntityUtils.toString( httpResponse.getEntity() );

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString("RESULT_CAUSE", "checkuser operation failed");
		}
	    else {
	        arr = response.split("\\|");
	        if ( arr.length > 0) {
	            if ( arr[0].trim().equals("OK") ) {
	            	ret.resultCode = ServiceResult.SUCCESS;
	            	if (arr.length > 2 && arr[2].equals("1"))
	            		userStatus = ObvatiaConstants.UserStatus.OBVATIA;
	            	ret.resultData.putSerializable("checkuser", userStatus);
	            } else {
	            	ret.resultCode = ServiceResult.ERROR_OTHER;
		            this.handleError(response, arr, ret);

	            }
	        }
	    }
		return ret;


	}

	/**
	 * Sends a verification code. Only the OK or error outcome is reported, and no field of an OK
	 * reply is kept.
	 */
	@Override
	public ServiceResult checkCode(String username, String password,
			String verifyCode) {
		HttpPost httpPost;
    	ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (4);

    	postParameters.add( new BasicNameValuePair("command", "checkcode"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "verifycode", verifyCode));
        try {
            httpPost = new HttpPost( this.WEB_SERVICE_URL );
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        response =  EntityUtils.toString( httpResponse.getEntity() );

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString("RESULT_CAUSE", "Check code error.");
		}
	    else {
	        arr = response.split("\\|");
	        if ( arr.length > 0) {
	            if ( arr[0].trim().equals("OK") ) {
	            	ret.resultCode = ServiceResult.SUCCESS;
	            } else {
	            	ret.resultCode = ServiceResult.ERROR_OTHER;
		            this.handleError(response, arr, ret);

	            }
	        }
	    }
		return ret;

}

	/**
	 * Deletes one entry by id; the id goes out as decimal text, so 42 becomes "42".
	 */
	@Override
	public boolean deleteHistory(final String username, final String password, final long id) {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (5);
		postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "id", id+""));
		// Only a success counts, and the cause is discarded.
		return deleteHistory(postParameters).resultCode == ServiceResult.SUCCESS;
	}

	/**
	 * Deletes by type using id 0. The type field is sent only for 1 or 2, so 0 or 3 sends no type
	 * field at all.
	 */
	@Override
	public boolean deleteHistory(final String username, final String password, final int type) {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (5);
		postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "id", "0"));
        if (type == 1 || type == 2)
        	postParameters.add(new BasicNameValuePair( "type", type+""));
		return deleteHistory(postParameters).resultCode == ServiceResult.SUCCESS;
	}

	/**
	 * Same as the type overload, with an extra destination field to narrow the deletion.
	 */
	@Override
	public boolean deleteHistory(final String username, final String password, final String destination, final int type) {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (5);
		postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "id", "0"));
        postParameters.add(new BasicNameValuePair( "destination", destination));
        if (type == 1 || type == 2)
        	postParameters.add(new BasicNameValuePair( "type", type+""));
		return deleteHistory(postParameters).resultCode == ServiceResult.SUCCESS;
	}

	/**
	 * Shared sender for the boolean overloads. It appends the command field to the list it is
	 * given, so the caller's list grows by one on each call and is not meant to be sent twice.
	 */
	@Override
	public ServiceResult deleteHistory(ArrayList<NameValuePair> postParameters) {
        HttpPost httpPost;
        ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
    	postParameters.add(new BasicNameValuePair("command", "deletehistory"));
        try {
	        httpPost = new HttpPost(this.WEB_SERVICE_URL);
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        response = EntityUtils.toString(httpResponse.getEntity());

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString("RESULT_CAUSE", "delete history operation failed");
		}
	    else {
	        arr = response.split("\\|");
	        if ( arr.length > 0) {
	            if ( arr[0].trim().equals("OK") ) {
	            	ret.resultCode = ServiceResult.SUCCESS;


	            } else {
	            	ret.resultCode = ServiceResult.ERROR_OTHER;
		            this.handleError(response, arr, ret);


	            }
	        }
	    }

		return ret;


	}

	/**
	 * Cancels a ping to destination. A timing mark is logged through PushNotificationUtils right
	 * after execute returns, before the body is read.
	 */
	@Override
	public ServiceResult cancelPing(String username, String password, String destination) {
		HttpPost httpPost;
    	ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (5);
    	postParameters.add( new BasicNameValuePair("command", "cancelping"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "destination", destination));
        try {
            httpPost = new HttpPost( this.WEB_SERVICE_URL );
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        PushNotificationUtils.logTime("CANCELPING");
	        response = EntityUtils.toString(httpResponse.getEntity());

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString("RESULT_CAUSE", "Cancel ping error");
		}
	    else {
	        arr = response.split("\\|");
	        if ( arr.length > 0) {
	            if ( arr[0].trim().equals("OK") ) {
	            	ret.resultCode = ServiceResult.SUCCESS;
	            } else {
	            	ret.resultCode = ServiceResult.ERROR_OTHER;
		            this.handleError(response, arr, ret);

	            }
	        }
	    }
		return ret;
	}

	/**
	 * Posts invitesms for destination; the result is SUCCESS for an OK reply, otherwise the code
	 * and cause from handleError.
	 */
	@Override
	public ServiceResult inviteSMS(String username, String password,
			String destination) {
		HttpPost httpPost;
    	ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (4);
    	postParameters.add( new BasicNameValuePair("command", "invitesms"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "destination", destination));

        try {
            httpPost = new HttpPost( this.WEB_SERVICE_URL );
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        response =  EntityUtils.toString( httpResponse.getEntity() );

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString("RESULT_CAUSE", "inviteSMS failed");
		}
	    else {
	        arr = response.split("\\|");
	        if ( arr.length > 0) {
	            if ( arr[0].trim().equals("OK") ) {
	            	ret.resultCode = ServiceResult.SUCCESS;
	            } else {
	            	ret.resultCode = ServiceResult.ERROR_OTHER;
		            this.handleError(response, arr, ret);

	            }
	        }
	    }
		return ret;
	}

	/**
	 * Gets a tariff before a call, and a reply must have exactly three fields. OK|a|b builds
	 * CallTariff(a, b). ERR|10|text builds a LOW_BALANCE tariff with text, and handleError then
	 * reports text as the cause. Codes 1 and 11 map to UNKNOWN_CREDENTIALS and
	 * DESTINATION_NOT_ALLOWED, and every other code maps to UNKNOWN_ERROR.
	 */
	@Override
	public ServiceResult precall(String username, String password, String destination) {
		HttpPost httpPost;
    	ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (4);
    	postParameters.add( new BasicNameValuePair("command", "precall"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "destination", destination));

        try {
            httpPost = new HttpPost( this.WEB_SERVICE_URL );
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        response =  EntityUtils.toString( httpResponse.getEntity() );

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
	    	// A failed request still carries a tariff, so readers of calltariff get an
	    	// UNKNOWN_ERROR entry with a connection hint instead of none.
	    	ObvatiaConstants.TariffError errorType = ObvatiaConstants.TariffError.UNKNOWN_ERROR;
	    	String errorMsg = "Please check if you have a working internet connection and try again later.";
	    	CallTariff tariff = new CallTariff(errorType, errorMsg);
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString( "RESULT_CAUSE", "precall failed");
			ret.resultData.putParcelable("calltariff", tariff);
		}
	    else {
	        arr = response.split("\\|");
	        // Replies with any other number of fields get neither a code nor a tariff, leaving ret
	        // as constructed.
	        if (arr.length == 3){
	            if ( arr[0].trim().equals("OK") ) {
	            	ret.resultCode = ServiceResult.SUCCESS;
	            	CallTariff tariff = new CallTariff(arr[1], arr[2]);
	    			ret.resultData.putParcelable("calltariff", tariff);
	            } else {
	            	ret.resultCode = ServiceResult.ERROR_OTHER;
	            	ObvatiaConstants.TariffError errorType;
	            	if (arr[1].equals("1")){
	            		errorType = ObvatiaConstants.TariffError.UNKNOWN_CREDENTIALS;
	            	} else if (arr[1].equals("10")){
	            		errorType = ObvatiaConstants.TariffError.LOW_BALANCE;
	            	} else if (arr[1].equals("11")){
	            		errorType = ObvatiaConstants.TariffError.DESTINATION_NOT_ALLOWED;
	            	} else {
	            		errorType = ObvatiaConstants.TariffError.UNKNOWN_ERROR;
	            	}
	    	    	CallTariff tariff = new CallTariff(errorType, arr[2]);
	    			ret.resultData.putParcelable("calltariff", tariff);

		            // For ERR|1|text handleError replaces ERROR_OTHER with the authentication
		            // error. When the first field is not ERR, the cause becomes the whole reply
		            // while the tariff keeps only the third field.
		            this.handleError(response, arr, ret);

	            }
	        }
	    }
		return ret;
	}

	/**
	 * Same request and reply handling as sms, sent with the pushsms command.
	 */
	@Override
	public ServiceResult pushSMS(String username, String password, String destination, String message) {
		HttpPost httpPost;
    	ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (5);
    	postParameters.add( new BasicNameValuePair("command", "pushsms"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "destination", destination));
        postParameters.add(new BasicNameValuePair( "message", message));

        try {
            httpPost = new HttpPost( this.WEB_SERVICE_URL );
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        response =  EntityUtils.toString( httpResponse.getEntity() );

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString( "RESULT_CAUSE", "push sms failed");
		}
	    else {
	        arr = response.split("\\|");
	        if ( arr.length > 0) {
	            if ( arr[0].trim().equals("OK") ) {
	            	ret.resultCode = ServiceResult.SUCCESS;
	            } else {
	            	ret.resultCode = ServiceResult.ERROR_OTHER;
		            this.handleError(response, arr, ret);

	            }
	        }
	    }
		return ret;

}


	@Override
	public ServiceResult refreshHistory(String username, String password) {
		return null;
	}

	/**
	 * Sends only the credentials; unlike cancelPing, no destination is named.
	 */
	@Override
	public ServiceResult rejectPing(String username, String password) {
		HttpPost httpPost;
    	ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (3);
    	postParameters.add( new BasicNameValuePair("command", "rejectping") );
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));

        try {
            httpPost = new HttpPost( this.WEB_SERVICE_URL );
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        response =  EntityUtils.toString( httpResponse.getEntity() );

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString( "RESULT_CAUSE", "Reject ping failed");
		}
	    else {
	        arr = response.split("\\|");
	        if ( arr.length > 0) {
	            if ( arr[0].trim().equals("OK") ) {
	            	ret.resultCode = ServiceResult.SUCCESS;
	            } else {
	            	ret.resultCode = ServiceResult.ERROR_OTHER;
		            this.handleError(response, arr, ret);

	            }
	        }
	    }
		return ret;

}

	/**
	 * Sends an SMS to destination; an OK reply gives SUCCESS, and anything else goes through
	 * handleError.
	 */
	@Override
	public ServiceResult sms(String username, String password, String destination, String message) {
		HttpPost httpPost;
    	ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (5);

    	postParameters.add( new BasicNameValuePair("command", "sms"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "destination", destination));
        postParameters.add(new BasicNameValuePair( "message", message));

        try {
            httpPost = new HttpPost(this.WEB_SERVICE_URL);
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
	        formEntity.isStreaming();

	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        response = EntityUtils.toString(httpResponse.getEntity());

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString("RESULT_CAUSE", "Failed to send SMS");
		}
	    else {
	        arr = response.split("\\|");
	        if ( arr.length > 0) {
	            if ( arr[0].trim().equals("OK") ) {
	            	ret.resultCode = ServiceResult.SUCCESS;
	            } else {
	            	ret.resultCode = ServiceResult.ERROR_OTHER;
		            this.handleError(response, arr, ret);

	            }
	        }
	    }
		return ret;
}

	/**
	 * Logs off with the credentials alone; the reply is read the same way as for sms.
	 */
	@Override
	public ServiceResult doLogoff( String username, String password) {
		HttpPost httpPost;
    	ServiceResult ret = new ServiceResult();
		String response = null;
		String[] arr;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (3);
		postParameters.add(new BasicNameValuePair("command", "logoff"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));

        try {
            httpPost = new HttpPost( this.WEB_SERVICE_URL );
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
	        formEntity.isStreaming();
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 5000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);
	        response =  EntityUtils.toString( httpResponse.getEntity() );

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString("RESULT_CAUSE", "Log off operation failed");
		}
	    else {
	        arr = response.split("\\|");
	        if ( arr.length > 0) {
	            if ( arr[0].trim().equals("OK") ) {
	            	ret.resultCode = ServiceResult.SUCCESS;
	            } else {
	            	ret.resultCode = ServiceResult.ERROR_OTHER;
		            this.handleError(response, arr, ret);


	            }
	        }
	    }
		return ret;
	}

	/**
	 * Sends ping for destination. A reply of OK with at least four fields stores box number,
	 * server IP and codec in this instance and returns them with PingStatus P2PV2. Every other
	 * reply returns ERROR_OTHER with PingStatus ERROR.
	 */
	@Override
	public ServiceResult ping( String username, String password, String destination, boolean isTest) {
		HttpPost httpPost;
    	ServiceResult ret = new ServiceResult();
		String response = null;
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair> (4);
    	postParameters.add( new BasicNameValuePair("command", "ping"));
        postParameters.add(new BasicNameValuePair("username", username ));
        postParameters.add(new BasicNameValuePair( "password", password));
        postParameters.add(new BasicNameValuePair( "destination", destination));

        try {
            httpPost = new HttpPost( this.WEB_SERVICE_URL );
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( postParameters );
	        httpPost.setEntity(formEntity);

	        setTimeoutHandler(httpPost, 15000);
	        HttpResponse httpResponse = getHttpClient().execute(httpPost);

	        // Timing mark taken after execute returns and before the body is read, matching
	        // cancelPing.
	        PushNotificationUtils.logTime("PING");
	        response =  EntityUtils.toString( httpResponse.getEntity() );

	    } catch (UnsupportedEncodingException e2) {
	    	Log.e(TAG, "UnsupportedEncodingException");
	    	e2.printStackTrace();
	    } catch (ClientProtocolException e) {
	    	Log.e(TAG, "ClientProtocolException");
	    	e.printStackTrace();
	    } catch(IllegalStateException ex) {
	    	Log.e(TAG, "IllegalStateException");
	    	ex.printStackTrace();
	    } catch (IOException e) {
	    	// Logs the exception's cause, which may be null, and then prints the full trace.
	    	Log.e(TAG, "IOException", e.getCause());
	    	e.printStackTrace();
	    	resetConnection();
	    }

	    if (TextUtils.isEmpty(response)) {
			ret.resultCode = ServiceResult.ERROR_CONNECTION;
			ret.resultData.putString("RESULT_CAUSE", "ping failed");
		} else {
	        // The whole reply is trimmed before splitting, so a trailing newline does not end up
	        // in the codec field.
	        String[] arr = response.trim().split("\\|");

	        if( arr.length >= 4 && arr[0].equals("OK") ) {
	        	conferenceBoxNumber = arr[1];
	        	serverIP = arr[2];
	        	codec = arr[3];
	            ret.resultCode = ServiceResult.SUCCESS;
	            ret.resultData.putSerializable("ping", ObvatiaConstants.PingStatus.P2PV2);
	            ret.resultData.putString("conferenceBoxNumber", conferenceBoxNumber);
	            ret.resultData.putString("serverIP", serverIP);
	            ret.resultData.putString("codec", codec);
	            
	        // this looks like a gateway timed out a normal ping
        	} else if (arr.length == 2 && !arr[0].equals("ERR")) {
        		// handleError gets the fixed text, and with only two fields it takes its fallback
        		// branch, so OK|x ends with the cause "Gateway timed out".
        		this.handleError("Gateway timed out", arr, ret);
        		ret.resultCode = ServiceResult.ERROR_OTHER;
	            ret.resultData.putSerializable("ping", ObvatiaConstants.PingStatus.ERROR);
	        
	        } else {
	        	// For ERR|x the cause becomes x through handleError's fallback; for ERR|3|text
	        	// handleError uses text instead.
	        	serverResponse = arr[arr.length-1];
	            this.handleError(serverResponse, arr, ret);
	            // Set after handleError, so even ERR|1|text ends as ERROR_OTHER and never as the
	            // authentication code.
	            ret.resultCode = ServiceResult.ERROR_OTHER;
	            ret.resultData.putSerializable("ping", ObvatiaConstants.PingStatus.ERROR);


	        }
	    }
		return ret;

	}

	/**
	 * Measures one round trip to the configured base URL in milliseconds. It returns 0 when the
	 * status is not 200 or the request throws, and also when a 200 arrives within the same
	 * millisecond, so 0 alone does not prove failure. No abort is scheduled here.
	 */
	@Override
	public long webPing() {
		long delay = 0;
    	long startTime = System.currentTimeMillis();
    	HttpPost httpPost;
    	HttpResponse httpResponse;
        try {
			httpPost = new HttpPost( com.obvatia.utils.ConfigurationManager.serverUrl("http://www.voip-service.example") );
		    httpResponse = getHttpClient().execute(httpPost);
		    // The delay covers connecting, sending and receiving the status line; reading the body
		    // comes afterwards and is not counted.
		    if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		    	delay = System.currentTimeMillis() - startTime;
		    // The body is read to its end so the pooled connection is released for the next request.
		    if (httpResponse.getEntity() != null)
		    	httpResponse.getEntity().consumeContent();
		} 
		catch (MalformedURLException e1) 
		{e1.printStackTrace();} 
		catch (IOException e) 
		{e.printStackTrace();}
		return delay;
	}

}
