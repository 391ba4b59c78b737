/*
 * Sends node search, node creation and node update requests to the signed-in user's server as
 * form-encoded POSTs to its RequestHandler, each run on an AsyncTask. fetchNodes builds a Search
 * QueryByXML request. createNodes first asks NodeProcessor for one new URL per node, then in that
 * task's onPostExecute writes a CreateNode block per node and chains a SaveNodesTask. updateNodes
 * builds ChangeNode blocks on the caller's thread and hands them straight to SaveNodesTask. Every
 * task reads the server URL and session token from C8AccountManager's current user when it runs,
 * and all node and attribute values go into the XML through escapeXml.
 */
package com.melritia.libcentric8.node;

import android.os.AsyncTask;
import android.util.Log;

import com.melritia.libcentric8.account.C8AccountManager;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8Node;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeManager {

    /**
     * Created eagerly when the class loads; with the constructor private, getInstance returns this
     * same object on every call.
     */
    private static C8NodeManager ourInstance = new C8NodeManager();

    public static C8NodeManager getInstance() {
        return ourInstance;
    }

    private C8NodeManager() {
    }

    /**
     * String.valueOf turns a null value into the text "null". All five XML special characters are
     * escaped so a value cannot end the double-quoted attribute it is placed in. For example a<b &
     * "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    public static String escapeXml(Object value) {
        String text = String.valueOf(value);
        // Capacity starts at the input length; escaped entities only lengthen the text, so the
        // builder may still grow.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Returns before any request when both URL and type are null, or when there is no user or the
     * user has no session token. If only one of URL and type is given, the query filters by that
     * one alone. dependencyPaths must not be null (see the task). The call returns at once and the
     * request runs on a background thread.
     */
    public void fetchNodes(String URL, String type, String dependencyPaths){

        //check for insufficient parameters
        if((URL==null) && (type==null)){
            Log.v("LibCentric8", "Insufficient parameters");
            return;
        }

        Log.v("LibCentric8", "user object" + C8AccountManager.getInstance().getUser());
        //a logged in user with a session token is required
        if((C8AccountManager.getInstance().getUser()==null) || ((C8AccountManager.getInstance().getUser() !=null) && (C8AccountManager.getInstance().getUser().getSessionToken()==null))){
            Log.v("LibCentric8", "Invalid or missing auth token");
            return;
        }

        Log.v("LibCentric8", "Initiating search for" + type);
        // The task's constructor takes type before URL, the reverse of this method's parameter
        // order.
        final FetchNodesTask fetchNodesTask = new FetchNodesTask(type, URL, dependencyPaths);
        fetchNodesTask.execute((Void) null);
    }

    /**
     * Runs one search query off the main thread and parses its JSON reply on it; an AsyncTask
     * instance can be executed only once, so each fetchNodes call makes a new one.
     */
    public class FetchNodesTask extends AsyncTask<Void, Void, String> {

        private final String mType;
        private final String mURL;
        private final String mDependencyPaths;

        FetchNodesTask(String type, String URL, String dependencyPaths) {
            mType = type;
            mURL = URL;
            mDependencyPaths = dependencyPaths;
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuffer responseData = new StringBuffer();
            // The user is read again here, on the background thread; if it has become null by now,
            // the next line throws and the catch below turns that into a null result.
            C8User user = C8AccountManager.getInstance().getUser();
            HttpURLConnection con = null;

            try {
                // The trailing question mark leaves the query string empty; every parameter
                // travels in the POST body written below.
                URL url = new URL(user.getServerURL() + "/csi-requesthandler/RequestHandler?");

                con = C8Util.getInstance().openConnection(url);
                // The connect timeout is 3000 ms. Reads wait up to the app's request timeout.
                con.setConnectTimeout(3000);
                con.setReadTimeout(VolleyHttpClient.getTimeout());
                con.setRequestMethod("POST");

                StringBuffer bufferURLParameters = new StringBuffer();
                bufferURLParameters.append("OutputJSON=2&");
                bufferURLParameters.append("Fmt.Attr.Info=ValueOnly&");
                bufferURLParameters.append("Module=Search&");
                bufferURLParameters.append("Operation=QueryByXML&");
                // The session token goes in as stored, and its trailing & separates it from the
                // Qry.XML field appended below.
                bufferURLParameters.append("SessionURL=" + user.getSessionToken() + "&");

                StringBuffer xmlBuffer = new StringBuffer();
                xmlBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY>");
                String type = mType;
                // Each non-empty filter adds one EQ condition, so giving both type and URL yields
                // two conditions. For example type Style alone gives <QUERY><Node Parameter="Type"
                // Op="EQ" Value="Style"/></QUERY> after the XML header.
                if (type != null && type.length() > 0) {
                    xmlBuffer.append("<Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + escapeXml(mType) + "\"/>");
                }
                String nodeURL = mURL;
                if (nodeURL != null && nodeURL.length() > 0) {
                    xmlBuffer.append("<Node Parameter=\"URL\" Op=\"EQ\" Value=\"" + escapeXml(mURL) + "\"/>");
                }
                xmlBuffer.append("</QUERY>");
                // The whole XML is URL-encoded as one form value, so characters such as & and =
                // inside it cannot split the form into extra fields.
                bufferURLParameters.append("Qry.XML=" + URLEncoder.encode(xmlBuffer.toString(), "UTF-8"));

                // Dep.Path is sent only when non-empty and is appended as given. A null
                // dependencyPaths throws here, which the catch turns into a null result and so no
                // processing.
                if (mDependencyPaths.length() > 0) {
                    bufferURLParameters.append("&Dep.Path=" + mDependencyPaths);
                }

                String urlParameters = bufferURLParameters.toString();

                // setDoOutput must come before getOutputStream for the connection to send a body.
                // writeBytes keeps only the low byte of each char, so the body goes out as one
                // byte per character.
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                // Reading the response code is what completes the request; the log line after it
                // only reports the server address.
                int responseCode = con.getResponseCode();
                Log.v("LibCentric8", "\nSending 'POST' request to URL : " + user.getServerURL());
                Log.v("LibCentric8", "Response Code : " + responseCode);

                // HttpURLConnection throws an IOException from getInputStream when the status is
                // an error (400 or above), so such replies also end in a null result. Lines are
                // joined without separators, which JSON parsing tolerates.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    responseData.append(inputLine);
                }
                in.close();

                //print result
                Log.v("LibCentric8", responseData.toString());

            } catch (Exception e) {
                // Any failure, from a missing user to a network error, yields null, which
                // onPostExecute skips.
                return null;
            } finally {
                // disconnect sits in finally, so the connection is released on the null-return
                // path as well.
                if (con != null) {
                    con.disconnect();
                }
            }
            return responseData.toString();
        }

        /**
         * Runs on the main thread with doInBackground's result. A null result ends here; a missing
         * Status key or a non-JSON body raises JSONException, which is printed and otherwise
         * ignored.
         */
        @Override
        protected void onPostExecute(final String successResponse) {
            Log.v("LibCentric8", "Response data" + successResponse);
            try {
                if (successResponse == null) {
                    return;
                }
                JSONObject jsonObj = new JSONObject(successResponse);

                // Status is matched case-insensitively, so SUCCESSFUL also counts; any other
                // status does nothing.
                if (jsonObj.getString("Status").equalsIgnoreCase("Successful")) {
                    // A successful reply must hold a NODES object with ResultNode and Node both as
                    // JSON arrays; getJSONArray throws JSONException if either is absent or is a
                    // single object instead.
                    JSONObject nodesJsonResponse = jsonObj.getJSONObject("NODES");
                    JSONArray nodeArray = nodesJsonResponse.getJSONArray("ResultNode");

                    int resultCount = nodeArray.length();
                    //check NODE array
                    JSONArray nodeStrOrJSONArray = nodesJsonResponse.getJSONArray("Node");
                    int nodeCount = nodeStrOrJSONArray.length();



                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }





    /** Create Nodes.  An update xml block will be created for each node specified. **/
    public void createNodes(List<C8Node> nodes){

        //If no nodes, immediately return
        if(nodes.size()==0){
            return;
        }
        // The list is kept by reference, not copied; the task later sets each node's URL on these
        // same objects, so callers see the new URLs once the server replies. nodes must not be
        // null, since size() is called on it above.
        final CreateNodeURLsTask createNodeURLsTask = new CreateNodeURLsTask(nodes);
        createNodeURLsTask.execute((Void) null);
    }

    /**
     * Creates nodes in two requests: doInBackground asks the server for Count new node URLs, and
     * onPostExecute assigns them to the nodes and starts a SaveNodesTask with the CreateNode XML.
     */
    public class CreateNodeURLsTask extends AsyncTask<Void, Void, String> {

        private final List<C8Node> mNodes;

        CreateNodeURLsTask(List<C8Node> nodes) {
            mNodes = nodes;
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuffer responseData = new StringBuffer();
            C8User user = C8AccountManager.getInstance().getUser();
            HttpURLConnection con = null;

            try {
                URL url = new URL(user.getServerURL() + "/csi-requesthandler/RequestHandler?");

                con = C8Util.getInstance().openConnection(url);
                con.setConnectTimeout(3000);
                con.setReadTimeout(VolleyHttpClient.getTimeout());
                con.setRequestMethod("POST");

                StringBuffer bufferURLParameters = new StringBuffer();
                bufferURLParameters.append("OutputJSON=2&");
                bufferURLParameters.append("Fmt.Attr.Info=ValueOnly&");
                bufferURLParameters.append("Module=NodeProcessor&");
                bufferURLParameters.append("Operation=CreateNodeURL&");
                bufferURLParameters.append("SessionURL=" + user.getSessionToken() + "&");
                // Count is the number of nodes, so one URL is requested per node; with three nodes
                // this sends Count=3.
                bufferURLParameters.append("Count=" + new Integer(mNodes.size()).toString());

                String urlParameters = bufferURLParameters.toString();

                //Request one new URL for each node
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                int responseCode = con.getResponseCode();
                Log.v("LibCentric8", "\nSending 'POST' request to URL : " + user.getServerURL());
                Log.v("LibCentric8", "Response Code : " + responseCode);

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    responseData.append(inputLine);
                }
                in.close();

                //print result
                Log.v("LibCentric8", responseData.toString());

            } catch (Exception e) {
                return null;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return responseData.toString();
        }

        /**
         * Runs on the main thread. A null result or a non-successful Status stops here with no
         * nodes created; JSON errors are printed and ignored.
         */
        @Override
        protected void onPostExecute(final String successResponse) {
            Log.v("LibCentric8", "Response data" + successResponse);
            try {
                if (successResponse == null) {
                    return;
                }
                JSONObject jsonObj = new JSONObject(successResponse);

                if (jsonObj.getString("Status").equalsIgnoreCase("Successful")) {
                    JSONObject nodesJsonResponse = jsonObj.getJSONObject("URLS");
                    List<String> newNodeURLs = new ArrayList<String>();

                    //check NODE array...may be string or JSON Array
                    Object nodeStrOrJSONArray = nodesJsonResponse.get("URL");
                    if(nodeStrOrJSONArray instanceof JSONArray){
                        for(int i=0;i<((JSONArray)nodeStrOrJSONArray).length();i++){
                            String nodeURL = ((JSONArray) nodeStrOrJSONArray).getString(i);
                            newNodeURLs.add(nodeURL);
                        }
                    }else if(nodeStrOrJSONArray instanceof String){
                        newNodeURLs.add((String)nodeStrOrJSONArray);
                    }

                    StringBuffer xmlBuffer = new StringBuffer();
                    xmlBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
                    xmlBuffer.append("<NODES_OPERATIONS>");
                    int index = 0;
                    //Now iterate over nodes to geenrate update block for there newly assigned URLs
                    for(C8Node node : mNodes){
                        // URLs are matched to nodes by position: the first URL goes to the first
                        // node in list order, and so on, so the reply must hold at least one URL
                        // per node.
                        node.setUrl(newNodeURLs.get(index++));
                        // The CreateNode element names the node's new URL and its type, and wraps
                        // one ChangeAttribute per map entry followed by a ValidateNode for the
                        // same URL; the map keys serve only for lookup, and entries come out in
                        // the map's iteration order.
                        xmlBuffer.append("<CreateNode URL=\"" + escapeXml(node.getUrl()) + "\" Type=\"" +  escapeXml(node.getType())  + "\" >");
                        //For node, build the ChangeAttribute blocks
                        Map<String, C8ChangeNodeAttribute> changeAttributes = node.getChangeAttributes();
                        Iterator<String> iterator = changeAttributes.keySet().iterator();
                        while(iterator.hasNext()){
                            String key = iterator.next();
                            C8ChangeNodeAttribute changeAttribute = changeAttributes.get(key);
                            xmlBuffer.append("<ChangeAttribute Id=\"" + escapeXml(changeAttribute.getAttributeId()) + "\" Type=\"" + escapeXml(changeAttribute.getType()) + "\" Value=\"" + escapeXml(changeAttribute.getValue()) + "\">");
                            xmlBuffer.append("</ChangeAttribute>");
                        }
                        xmlBuffer.append("<ValidateNode URL=\"" + escapeXml(node.getUrl()) + "\" WithAttributes=\"true\"/>");
                        xmlBuffer.append("</CreateNode>");
                    }
                    xmlBuffer.append("</NODES_OPERATIONS>");

                    Log.v("LibCentric8", "Update Nodes XML is: " + xmlBuffer.toString());

                    //save
                    final SaveNodesTask saveNodesTask = new SaveNodesTask(xmlBuffer.toString());
                    saveNodesTask.execute((Void) null);

                }

            } catch (final JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {
        }
    }




    /** Update the specified nodes. **/
    public void updateNodes(List<C8Node> nodes){

        //If no nodes, immediately return
        if(nodes.size()==0){
            return;
        }

        // Unlike createNodes, the XML is built here on the caller's thread from each node's
        // existing URL; nodes must not be null. A node with a null URL gets the text null, as
        // escapeXml renders it. For example node C1 with attribute Name of type string set to A
        // yields <ChangeNode URL="C1"><ChangeAttribute Id="Name" Type="string"
        // Value="A"></ChangeAttribute><ValidateNode URL="C1" WithAttributes="true"/></ChangeNode>.
        StringBuffer xmlBuffer = new StringBuffer();
        xmlBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        xmlBuffer.append("<NODES_OPERATIONS>");
        for(C8Node node : nodes){
            xmlBuffer.append("<ChangeNode URL=\"" + escapeXml(node.getUrl()) + "\">");
            //For node, build the ChangeAttribute blocks
            Map<String, C8ChangeNodeAttribute> changeAttributes = node.getChangeAttributes();
            Iterator<String> iterator = changeAttributes.keySet().iterator();
            while(iterator.hasNext()){
                String key = iterator.next();
                C8ChangeNodeAttribute changeAttribute = changeAttributes.get(key);
                xmlBuffer.append("<ChangeAttribute Id=\"" + escapeXml(changeAttribute.getAttributeId()) + "\" Type=\"" + escapeXml(changeAttribute.getType()) + "\" Value=\"" + escapeXml(changeAttribute.getValue()) + "\">");
                xmlBuffer.append("</ChangeAttribute>");
            }
            xmlBuffer.append("<ValidateNode URL=\"" + escapeXml(node.getUrl()) + "\" WithAttributes=\"true\"/>");
            xmlBuffer.append("</ChangeNode>");
        }
        xmlBuffer.append("</NODES_OPERATIONS>");

        Log.v("LibCentric8", "Update Nodes XML is: " + xmlBuffer.toString());

        //save
        final SaveNodesTask saveNodesTask = new SaveNodesTask(xmlBuffer.toString());
        saveNodesTask.execute((Void) null);
    }

    /**
     * Posts an already built NODES_OPERATIONS document to NodeProcessor's Execute operation; both
     * createNodes and updateNodes end here.
     */
    public class SaveNodesTask extends AsyncTask<Void, Void, String> {

        private final String mUpdateXML;

        SaveNodesTask(String updateXML) {
            mUpdateXML = updateXML;
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuffer responseData = new StringBuffer();
            C8User user = C8AccountManager.getInstance().getUser();
            HttpURLConnection con = null;

            try {
                URL url = new URL(user.getServerURL() + "/csi-requesthandler/RequestHandler?");

                con = C8Util.getInstance().openConnection(url);
                con.setConnectTimeout(3000);
                con.setReadTimeout(VolleyHttpClient.getTimeout());
                con.setRequestMethod("POST");

                StringBuffer bufferURLParameters = new StringBuffer();
                bufferURLParameters.append("OutputJSON=2&");
                bufferURLParameters.append("Fmt.Attr.Info=ValueOnly&");
                bufferURLParameters.append("Module=NodeProcessor&");
                bufferURLParameters.append("Operation=Execute&");
                bufferURLParameters.append("SessionURL=" + user.getSessionToken() + "&");
                // The XML is URL-encoded as a single form value, so its quotes, angle brackets and
                // ampersands reach the server intact.
                bufferURLParameters.append("UpdatedNodes=" + URLEncoder.encode(mUpdateXML, "UTF-8"));

                String urlParameters = bufferURLParameters.toString();

                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                int responseCode = con.getResponseCode();
                Log.v("LibCentric8", "\nSending 'POST' request to URL : " + user.getServerURL());
                Log.v("LibCentric8", "Response Code : " + responseCode);

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    responseData.append(inputLine);
                }
                in.close();

                //print result
                Log.v("LibCentric8", responseData.toString());

            } catch (Exception e) {
                return null;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return responseData.toString();
        }

        /**
         * The reply is parsed only to read Status; a null result returns early and malformed JSON
         * is printed.
         */
        @Override
        protected void onPostExecute(final String successResponse) {
            Log.v("LibCentric8", "Response data" + successResponse);
            try {
                if (successResponse == null) {
                    return;
                }
                JSONObject jsonObj = new JSONObject(successResponse);

                if (jsonObj.getString("Status").equalsIgnoreCase("Successful")) {

                }else{

                }

            } catch (final JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {
        }
    }

}
