/*
 * Builds and dispatches server requests through the VolleyHttpClient singleton: a JSON login POST,
 * a JSON search POST and a GET with query parameters for custom views. Each call bumps a shared
 * static counter, which becomes the request tag when the caller gives none. The tag is returned so
 * the caller can match it against the later callback. Results arrive asynchronously through the
 * ICustomCallbackSelectors listener, not through the return value.
 */
package com.melritia.libcentric8.server;

import android.util.Log;

import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.util.C8Constants;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphQlUtils {
  private static final String TAG        = "GraphQlUtils";
  /**
   * Shared by all requests and incremented on every call, even when a tag is supplied, so a
   * generated tag such as "7" means the seventh request since the class loaded.
   */
  private static  int tagId = 0;

  private static GraphQlUtils me         = null;

  private final static String JSON_LOGIN = "{\"grant_type\":\"password\",\"client_id\":\"portal\",\"client_secret\":\"CLIENT_SECRET_PLACEHOLDER\",\"username\":\"____PAR1____\",\"password\":\"____PAR2____\"}";

  private GraphQlUtils() {
  }

  /**
   * Lazy singleton; the instance holds no state of its own, since the counter is static.
   */
  public final static GraphQlUtils getInstance() {
    if (me == null) {
      me = new GraphQlUtils();
    }
    return me;
  }
  public String loginRequest(String tag, String username,
      String password, String url,
      ICustomCallbackSelectors listener) {
    tagId++;
    // Passes the username and password to C8Constants.getTemplate with the login template; if the
    // resulting text does not parse as JSON, nothing is sent and null is returned.
    String s = C8Constants.getTemplate(JSON_LOGIN, true, username, password);
    JSONObject jsonToSend;
    try {
      jsonToSend = new JSONObject(s);
    } catch (Throwable e) {
      Log.e(TAG, "Filed create JSON ", e);
      return null;
    }
    String currentTag = tag;
    if (currentTag == null) {
      currentTag = "" + tagId;
    }
    // method 1 = POST
    VolleyHttpClient.getInstance().sendJSON(1, currentTag, url, listener, null, jsonToSend, null);
    return currentTag;
  }

  public boolean isErrorArray(JSONArray arr) {
    return false;
  }

  public String getAllRequest(String tag,
      String url, String jsonSearch, String login,
      C8User user, ICustomCallbackSelectors listener) {
    tagId++;
    
    // The user's locale and the login string go into headers, while the search body must be valid
    // JSON text.
    Map<String,String> headers = new LinkedHashMap<String, String>(4);
    headers.put("Accept-Language", user.getUserLocale());
      headers.put("authorization", login);
     JSONObject jsonToSend = null;
    try {
      jsonToSend = new JSONObject(jsonSearch);
     } catch (Throwable e) {
       Log.e(TAG, "!!!!!!!!Error . Query is not json " + jsonSearch, e);
       // When a listener is present, a malformed query is reported as a failure with a null
       // response, and no request is sent.
       if (listener != null) {
         listener.requestDidFailWithError(null);
         return null;
       }
     }  
    String currentTag = tag;
    if (currentTag == null) {
      currentTag = "" + tagId;
    }
    // method 1 = POST
    VolleyHttpClient.getInstance().sendJSON(1, currentTag, url, listener, headers, jsonToSend, null);
    return currentTag;
  }

  public String  getCustomViews(String tag, 
      String url, String login,
      C8User user, ICustomCallbackSelectors listener,
      String rootNode, List<String> nodeIds) {
    tagId++;
    
    String currentTag = tag;
    if (currentTag == null) {
      currentTag = "" + tagId;
    }
    String[] path = new String[]{ rootNode, "result"};
     Map<String,String> params = new LinkedHashMap<String, String>(nodeIds.size() + 1);
     // Joins ids with commas and no spaces, so ["12","34"] becomes "12,34"; an empty list gives an
     // empty string.
     StringBuilder sb = new StringBuilder(128);
     int size = nodeIds.size();
     for (int i = 0; i < size; i ++) {
       sb.append(nodeIds.get(i));
       if (i != size - 1) {
         sb.append(',');
       }
     }
     params.put("nodeIds", sb.toString());
     params.put("locale", user.getUserLocale());
     
     // The locale travels both as a query parameter and as the Accept-Language header.
     Map<String,String> headers = new LinkedHashMap<String, String>(4);
     headers.put("Accept-Language", user.getUserLocale());
     headers.put("authorization", login);
     VolleyHttpClient.getInstance().sendGraphQLGet(currentTag, url, listener, params, headers, path);
     return currentTag;
      }
}
