/*
 * Shows the colors of one style or material node as a scrollable list of cards. onCreate reads the
 * node that an earlier screen stored in the application's fragment data, then builds the toolbar
 * title and the RecyclerView. onResume and pull-to-refresh both call query, which sends a request
 * chosen by the node's type to the shared listenerSearch. On success the reply goes through
 * parseSearch into mapColor, and onSearchFinished copies it into feedsList and installs a new
 * adapter. setProgressStatus toggles the progress bar and the shared click block around each
 * request, and onActivityResult updates a single entry after a child screen returns OK.
 */
package com.melritia.libuic8.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melritia.libcentric8.R;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.register.NetworkRepository;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorActivity extends AppCompatActivity
{
    private static final String TAG = "ColorActivity";
    /**
     * TAG and TAG_REQUEST hold the same string, so the tag passed to disableSearch in onPause
     * matches the one the requests in query are sent with.
     */
    private static final String TAG_REQUEST = "ColorActivity";

    /**
     * Node whose colors are listed; read from application fragment data in onCreate, and its URL
     * and type decide the request in query.
     */
    IC8NodeImage nodeImage;
    /**
     * True when the node's type is "Material", compared without regard to case.
     */
    boolean isMaterialNode;

    // Toolbar
    Toolbar toolbar;

    // Swipe refresh
    SwipeRefreshLayout mRefresh;

    // Progress bar
    SmoothProgressBar mGoogleNow;

    // RecyclerAdapter
    private RecyclerAdapter recyclerAdapter;
    private RecyclerView recyclerView;
    /**
     * Rows shown by the adapter, in the order of mapColor; null until the first search that
     * returns active nodes.
     */
    private List<IC8NodeImage> feedsList;

    /**
     * Active result nodes keyed by URL, in server order; null when the last reply was not a
     * success.
     */
    Map<String, IC8NodeImage> mapColor;

    // Pull to refresh reloads the colors
    final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // A pull reruns the same request that onResume starts.
            ColorActivity.this.query();
        }
    };

    @Override
    public void onCreate(final Bundle bd_onCreate)
    {
        super.onCreate(bd_onCreate);
        setContentView(com.melritia.libuic8.R.layout.material_activity);
        this.getIntent();
        // **************************************************************************
        this.nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        final boolean isLoggedIn = PersistenceManager.getInstance().isLoggedIn();
        if(nodeImage == null || !isLoggedIn)
        {
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(ColorActivity.this);
            return;
        }
        this.isMaterialNode = nodeImage.getType().equalsIgnoreCase("Material");
        // **************************************************************************

        // Initializing Toolbar and setting it as the actionbar
        this.toolbar = (Toolbar) this.findViewById(com.melritia.libuic8.R.id.toolbar);
        this.setSupportActionBar(toolbar);
        final TextView mTitle = (TextView) this.toolbar.findViewById(com.melritia.libuic8.R.id.toolbar_title);
        // Title shows name and code on two lines, e.g. name Cotton and code C-12 put Cotton on the
        // first line and C-12 on the second if getNonEmptyName returns them as given; the action
        // bar's own title is hidden so only this TextView shows.
        String name = ActivityUtils.getNonEmptyName(nodeImage.getName());
        name += "\n"+ ActivityUtils.getNonEmptyName(nodeImage.getCode());
        mTitle.setText(name);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        // Set up Google Now
        this.mGoogleNow = (SmoothProgressBar) this.findViewById(com.melritia.libuic8.R.id.google_now);

        // Set up pull to refresh
        this.mRefresh = (SwipeRefreshLayout) this.findViewById(com.melritia.libuic8.R.id.swipeRefreshLayout);
        this.mRefresh.setOnRefreshListener(this.refreshListener);

        // Setup Recycler View
        final LinearLayoutManager lm = new LinearLayoutManager(this);
        this.recyclerView = (RecyclerView) this.findViewById(com.melritia.libuic8.R.id.recycler_view);
        this.recyclerView.setLayoutManager(lm);
        // feedsList is still null here, so the first adapter starts without rows; onSearchFinished
        // replaces it once data arrives.
        this.recyclerAdapter = new RecyclerAdapter(this, this.feedsList, true, this.nodeImage, true, true);
        this.recyclerView.setAdapter(this.recyclerAdapter);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu_onCreateOptionsMenu)
    {
        this.getMenuInflater().inflate(com.melritia.libuic8.R.menu.menu_empty, menu_onCreateOptionsMenu);
        return super.onCreateOptionsMenu(menu_onCreateOptionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item_onOptionsItemSelected)
    {
        // While a request runs, setProgressStatus has set the shared click block, so menu taps are
        // refused with a warning toast, logged as a popup, and returning true marks the event
        // handled.
        if (OnClickSafeListener.isBlocked())
        {
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(com.melritia.libuic8.R.string.warning_busy);
            final String sMsg = App.getApplication().getResources().getString(com.melritia.libuic8.R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(),
                    Toast.class.getSimpleName(), null, sMsg);
            return true;
        }
        final int id_onOptionsItemSelected = item_onOptionsItemSelected.getItemId();
        // The analytics event records the resource entry name of the item id, for instance
        // action_settings, not the numeric id.
        final String actId = this.getResources().getResourceEntryName(id_onOptionsItemSelected);
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), actId);

        // noinspection SimplifiableIfStatement
        if (id_onOptionsItemSelected == com.melritia.libuic8.R.id.action_settings)
        {
            // The settings item is consumed without any action.
            return true;
        }
        if(id_onOptionsItemSelected == android.R.id.home)
        {
            FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), "Back");
            // Up navigation acts like Back; the event still goes on to super below.
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item_onOptionsItemSelected);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Check the nodeImage
        if(this.nodeImage == null)
        {
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(ColorActivity.this);
            return;
        }

        this.query();
    }

    @Override
    protected void onPause()
    {
        // Pausing calls disableSearch with TAG, the same string the requests in query were tagged
        // with.
        super.onPause();

        // Disable
        NetworkRepository.disableSearch(TAG);
    }

    /**
     * Listener for search callback
     */
    ICustomCallbackSelectors listenerSearch = new DefaultHttpResponseListener(){
        @Override
        public void requestDidFinishWithResponse(final C8Response response)
        {
            // For debugging
            Log.d(TAG_REQUEST, "Search success");
            // Progress is turned off before parsing so a malformed reply still lifts the click
            // block; a JSONException only prints its trace and leaves the current list on screen.
            setProgressStatus(false);

            try
            {
                // Parse
                mapColor = ColorActivity.this.parseSearch(response);
                // Refresh
                ColorActivity.this.onSearchFinished();
            }
            catch (final JSONException jsonex)
            {
                jsonex.printStackTrace();
            }
        }
        @Override
        public void requestDidFailWithError(final C8Response response)
        {
            // For debugging
            Log.d(TAG_REQUEST, "Request failed");
            // A failure also ends progress, lets the default listener handle the response, then
            // shows the server's error string or the generic unknown-error text when there is
            // none.
            setProgressStatus(false);
            super.requestDidFailWithError(response);

            // Show error message
            String sError = (response.getErrorString() != null) ? response.getErrorString()
                    : App.getApplication().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            // Show error
            final String errorString = sError;
            showError(App.getApplication(), errorString);
        }
    };

    /**
     * Hides the keyboard, starts progress, then picks the request by node type, ignoring case:
     * Style and Material each call their own web service method with the node URL and
     * listenerSearch. Any other type, e.g. Season, sends nothing; progress stops at once and a
     * toast names the type.
     */
    void query()
    {
        // Hide keyboard
        ActivityUtils.hideKeyboard(this);
        // Start progress
        this.setProgressStatus(true);

        // Grab the url
        String strURL = this.nodeImage.getUrl();
        // Grab the type
        final String type = this.nodeImage.getType();
        // Server call
        if(type.equalsIgnoreCase("Style"))
        {
            C8WebService.getInstance().getStyleColorwayByAttribute(TAG_REQUEST, App.getApplication().getC8user(), strURL, this.listenerSearch);
        }
        else
        if(type.equalsIgnoreCase("Material"))
        {
            C8WebService.getInstance().getMaterialProductColorByAttribute(TAG_REQUEST, App.getApplication().getC8user(), strURL, this.listenerSearch);
        }
        else
        {
            this.setProgressStatus(false);
            Toast.makeText(this, App.getApplication().getString(com.melritia.libuic8.R.string.color_activity_type_error, type), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows or hides the progress bar, stops the refresh indicator and blocks clicks while busy
     */
    void setProgressStatus(final boolean status)
    {

        // INVISIBLE rather than GONE keeps the bar's space in the layout. The refresh spinner is
        // only switched off here, never on, while the click block follows status both ways.
        final int VISIBILITY = (status) ? View.VISIBLE : View.INVISIBLE;
        // null safe
        if (this.mGoogleNow != null) this.mGoogleNow.setVisibility(VISIBILITY);
        if (this.mRefresh != null && !status) this.mRefresh.setRefreshing(false);
        OnClickSafeListener.setBlock(status);
    }

    /**
     * Parse response from server
     *
     * @param theaResponse
     * @return Map<String, IC8NodeImage>
     * @throws JSONException
     */
    Map<String, IC8NodeImage> parseSearch(final C8Response theaResponse) throws JSONException
    {
        // Get the big JSON object
        JSONObject jsonObject_Search = theaResponse.getJsonObject();
        // Check the object
        if (jsonObject_Search == null || !theaResponse.isSuccessed())
        {
            // No JSON or an unsuccessful reply: toast the error and return null, which
            // onSearchFinished treats like an empty result.
            final String message = (theaResponse.getErrorString() != null) ? theaResponse.getErrorString()
                    : App.getApplication().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            // Show toast
            Toast.makeText(App.getApplication(), message, Toast.LENGTH_LONG).show();
            return null;
        }

        // The nodes needed to set the MaterialNode
        JSONArray jsonNodes = jsonObject_Search.getJSONObject("NODES").optJSONArray("Node");
        // NODES itself is required, since getJSONObject throws JSONException when it is absent,
        // while a missing Node array just counts as empty.
        if (jsonNodes == null)
        {
            // Fallback
            jsonNodes = new JSONArray();
        }
        final int JSON_NODES_LENGTH = jsonNodes.length();
        // Index of the plain nodes by their $URL, used by C8NodeImage.generate and by the season
        // lookup below; entries without $URL share one key, so only the last of them survives.
        final Map<String, JSONObject> mapNodes = new LinkedHashMap<String, JSONObject>(JSON_NODES_LENGTH);
        // Style colorway
        for (int i=0; i<JSON_NODES_LENGTH; i++)
        {
            final JSONObject subJSONObject = jsonNodes.getJSONObject(i);
            mapNodes.put(subJSONObject.optString("$URL"), subJSONObject);
        }
        // Create the struct just to avoid error
        JSONArray jsonResultNodes = jsonObject_Search.getJSONObject("NODES").optJSONArray("ResultNode");
        if (jsonResultNodes == null)
        {
            // Fallback
            jsonResultNodes = new JSONArray();
        }
        final int JSON_RESULTNODES_LENGTH = jsonResultNodes.length();
        // LinkedHashMap keeps the ResultNode order; a repeated URL overwrites the earlier node but
        // keeps its first position.
        final Map<String, IC8NodeImage> mapRESULTNodes = new LinkedHashMap<String, IC8NodeImage>(JSON_RESULTNODES_LENGTH);
        App.getApplication().getMapSeasons();
        // ResultNodes
        for (int i=0; i<JSON_RESULTNODES_LENGTH; i++)
        {
            final JSONObject subJSONObject = jsonResultNodes.getJSONObject(i);
            final IC8NodeImage mn = C8NodeImage.generate(subJSONObject, mapNodes, App.getApplication().getC8user().getFavorites());
            // Add the current season into the node
            String seasonUrl = subJSONObject.optString("MaterialOriginalSeason");
            // MaterialOriginalSeason holds a URL; when it matches an indexed node, that node
            // becomes the season, e.g. value s1 found in mapNodes sets parent season s1 and a
            // C8NodeImage built from that JSON. A missing or unmatched value leaves the season
            // unset.
            JSONObject jsonSeason = mapNodes.get(seasonUrl);
            if(jsonSeason != null)
            {
                mn.setParentSeason(seasonUrl);
                mn.setSeasonNode(new C8NodeImage(jsonSeason));
            }
            // Inactive nodes are dropped, so the map can be empty even when ResultNode is not.
            if (mn.isActive())
            {
                mapRESULTNodes.put(mn.getUrl(), mn);
            }
        }

        // return it!
        return mapRESULTNodes;
    }

    /**
     * onFinished will bind the image searched and create the cards with it
     */
    void onSearchFinished()
    {
        // A null or empty map keeps the previous adapter and rows, so a refresh that finds nothing
        // leaves the old list visible.
        if (this.mapColor != null && !this.mapColor.isEmpty())
        {
            final Iterator<String> iterator = this.mapColor.keySet().iterator();
            this.feedsList = new ArrayList<IC8NodeImage>();
            while (iterator.hasNext())
            {
                final String strURL = iterator.next();
                final IC8NodeImage pn = this.mapColor.get(strURL);
                this.feedsList.add(pn);
            }
            // A fresh adapter is built rather than updating the old one, so it holds exactly the
            // new feedsList.
            this.recyclerAdapter = new RecyclerAdapter(this, this.feedsList, true, this.nodeImage, true, true);
            this.recyclerView.setAdapter(this.recyclerAdapter);
        }
        else
        {
            Log.d(TAG, "Materials are empty");
        }

    }

    @Override
    public void onActivityResult(int requestCode_onActivityResult, int resultCode_onActivityResult, Intent intent_onActivityResult)
    {
        final String result = (Activity.RESULT_OK == resultCode_onActivityResult) ? "OK" : "Failed or Cancelled";
        Log.d(TAG, "onActivityResult. requestCode:"+requestCode_onActivityResult+" resultCode:"+result);
        super.onActivityResult(requestCode_onActivityResult, resultCode_onActivityResult, intent_onActivityResult);

        // On RESULT_OK the node is read back from the same fragment-data key and only that entry
        // is updated; onResume, which Android calls after this, still re-queries the whole list.
        if (Activity.RESULT_OK == resultCode_onActivityResult)
        {
            final IC8NodeImage node = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
            if(node != null)
            {
                // Update value
                this.updateScreen(node);
            }
        }
    }

    void updateScreen(final IC8NodeImage node)
    {
        Log.d(TAG, "Update screen");
        // Just update the current node
        this.recyclerAdapter.updateEntry(node);
    }

}
