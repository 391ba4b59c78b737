/*
 * Holds one process-wide instance that stores the current C8User and logs that user in against the
 * server. authenticate stores the user and starts an AsyncTask. The task form-posts a SimpleLogin
 * request on a background thread, then, on the UI thread, writes the raw response and the
 * extracted session token back onto the same C8User. Callers learn the outcome only from that
 * user's fields: a null session token means the login failed.
 */
package com.melritia.libcentric8.account;

import android.os.AsyncTask;
import android.util.Log;

import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account Manager for Augmented Reality App
 * Internally works as a singleton synchronizing access to C8User fields across different activities and application actors
 *
 */
public class C8AccountManager {

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static C8AccountManager ourInstance = new C8AccountManager();
    public static final String C8_WEBSERVICE_URL_REQUEST_HANDLER = "csi-requesthandler/RequestHandler?";
    /**
     * The running login task; cleared when the task finishes or is cancelled.
     */
    private UserLoginTask mAuthTask = null;
    private C8User user=null;

    private C8AccountManager() {
    }

    public static C8AccountManager getInstance(){
        return ourInstance;
    }

    /**
     * Each call replaces the stored user and launches a new task. An earlier task keeps running
     * and still updates the user it was given.
     */
    public void authenticate(C8User user){
        this.user=user;
        mAuthTask = new UserLoginTask(this.user);
        mAuthTask.execute((Void) null);
    }

    public C8User getUser() {
        return user;
    }

    public void setUser(C8User user) {
        this.user = user;
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {

        private final C8User mUser;

        UserLoginTask(C8User user) {
            this.mUser = user;
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuffer response = new StringBuffer();
            HttpURLConnection con = null;
            BufferedReader in = null;
            try {
                // The endpoint is the server URL, a "/", then the request-handler path; for
                // example, server URL S gives "S/csi-requesthandler/RequestHandler?".
                URL url = new URL(this.mUser.getServerURL() + "/" + C8_WEBSERVICE_URL_REQUEST_HANDLER);
                con = C8Util.getInstance().openConnection(url);
                // The connect timeout is a fixed 3 s, while the read timeout follows the shared
                // Volley client setting.
                con.setConnectTimeout(3000);
                con.setReadTimeout(VolleyHttpClient.getTimeout());
                con.setRequestMethod("POST");

                //add request body

                StringBuffer parameters = new StringBuffer();

                parameters.append("OutputJSON=2&");
                parameters.append("Fmt.Attr.Info=ValueOnly&");
                parameters.append("Module=DataSource&");
                parameters.append("Operation=SimpleLogin&");

                // credentials are form-encoded so that '&', '=' or '+' can't alter the request
                parameters.append("LoginID=" + URLEncoder.encode(String.valueOf(this.mUser.getUserName()), "UTF-8") + "&");
                // String.valueOf turns a null user name or password into the text "null" rather
                // than throwing.
                parameters.append("Password=" + URLEncoder.encode(String.valueOf(this.mUser.getPassword()), "UTF-8"));

                // Sending the request for server
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(parameters.toString());
                wr.flush();
                wr.close();

                // getResponseCode sends the request and waits for the status. A status of 400 or
                // above makes getInputStream below throw, and the catch turns that into a null
                // result.
                int responseCode = con.getResponseCode();
                Log.v("LibCentric8", "\nSending 'POST' request to URL : " + mUser.getServerURL());
                Log.v("LibCentric8", "Response Code : " + responseCode);

                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                // the response holds the session token, so only its size is logged
                Log.v("LibCentric8", "Response length : " + response.length());
            }catch (Exception e){
                // Any failure, from a malformed URL to a network or encoding error, yields null,
                // which onPostExecute treats as a failed login.
                return null;
            } finally {
                // Runs on both paths, so the reader is closed and the connection released even
                // after an error; closing an already-closed reader again has no effect.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }
            return response.toString();
        }

        @Override
        protected void onPostExecute(final String response) {
            mAuthTask = null;
            Log.v("LibCentric8", "Response data received : " + (response != null));
            // The raw response, or null, is stored before parsing, so the user keeps it even when
            // no token is found.
            mUser.setServerResponse(response);

            String sessionToken = null;

            //Parsing the server JSON response and authentication token extraction
            if (response != null) {
                try {
                    JSONObject jsonData = new JSONObject(response);
                    String authResponse = jsonData.getString("Status");
                    // A token is taken only when Status equals "Successful", ignoring case, and
                    // NODES.ResultNode has at least one entry. It is the "$URL" field of the first
                    // entry. Any missing key throws JSONException, which leaves the token null.
                    if (authResponse.equalsIgnoreCase("Successful")) {
                        JSONArray jsonArray = jsonData.getJSONObject("NODES").getJSONArray("ResultNode");
                        if (jsonArray.length() > 0) {
                            JSONObject node = (JSONObject) jsonArray.get(0);
                            sessionToken = node.getString("$URL");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //if sessionToken is null, login fails
            mUser.setSessionToken(sessionToken);
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }

}
