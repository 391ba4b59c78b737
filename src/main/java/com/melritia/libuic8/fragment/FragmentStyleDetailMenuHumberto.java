/*
 * Builds a horizontal RecyclerView menu of detail screens for one style node and refreshes that
 * node from the web service. The node is shared through App fragment data under
 * "com.melritia.libuic8.intent.image", so it survives recreation; initMenu fills an ordered map
 * from description to KlassBundle and hands it to RecycleAdapterMenuButtons. Each onResume calls
 * search(), whose listener swaps the node's Season, Category1, Category2 and Collection children
 * for the fetched ones and then calls onFinishRequest to activate the saved menu position.
 * onCreateView must run before initMenu, because initMenu uses recyclerView, and search needs a
 * non-null nodeImage.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.R;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.model.NodeFactory;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.activity.RecycleAdapterMenuButtons;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase creará un menú por medio del recyclerview.
 */
public class FragmentStyleDetailMenuHumberto extends FragmentBase {
    public static final String TAG = "FragmentStyleDetailMenu";
    public static final Integer  CODE_IMAGE = 100;
    /**
     * Key in App fragment data that keeps the last selected menu position across recreation;
     * onMainAction and onSaveInstanceState write it and initMenu reads it.
     */
    public static final String ARG_SELECTED_POS = "selected_pos_FragmentStyleDetailMenu";

    RecyclerView recyclerView;
    IC8NodeImage nodeImage;
    RecycleAdapterMenuButtons recycleAdapterMenu;
    /**
     * Menu entries in insertion order, which is the order the adapter shows them. It stays null
     * until initMenu runs, and onResume uses that to retry setup.
     */
    Map<String, KlassBundle> mapFragmentBase;

    /**
     * Recibe la respuesta de la búsqueda del estilo y actualiza sus nodos hijos.
     */
    ICustomCallbackSelectors listenerStyles = new DefaultHttpResponseListener(){
        @Override
        public void requestDidFinishWithResponse(C8Response httpResponse) {
            // The finally block below calls onFinishRequest on every path, including a
            // JSONException, so the menu always activates a position.
            Log.d(TAG, "Search success");
            try {
                Map<String, IC8Node> mapStyles = parseStyles(httpResponse);
                // A null map means parseStyles already reported a failed response, so the node's
                // children are left as they are. An empty map still clears all four child types
                // and adds nothing.
                if(mapStyles !=null) {
                    //Reemplaza los hijos del estilo por los nodos recibidos
                    nodeImage.removeChildsByType("Season");
                    nodeImage.removeChildsByType("Category1");
                    nodeImage.removeChildsByType("Category2");
                    nodeImage.removeChildsByType("Collection");
                    for (String key : mapStyles.keySet()) {
                        IC8Node node = mapStyles.get(key);
                        nodeImage.putChild(node);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }finally {
                onFinishRequest();
            }
        }

        @Override
        public void requestDidFailWithError(C8Response httpResponse) {
            super.requestDidFailWithError(httpResponse);
            // Falls back to the generic unknown-error string when the response carries no message.
            // onFinishRequest still runs, so a failed refresh still activates a menu position.
            String errorMsg = (httpResponse.getErrorString() != null) ? httpResponse.getErrorString() : App.getApplication().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            showError(App.getApplication(),  errorMsg);
            onFinishRequest();
        }
    };

    /**
     * Agrega un item al menu para un fragment.
     * @param description    descripción del item del menú
     * @param fragmentBaseClass clase del fragment que abrirá
     * @param param  parametros que necesita el fragment
     */
    void addMenuItem(String description, Class<? extends FragmentBase> fragmentBaseClass, Bundle param  ) {
        // A repeated description replaces the earlier entry's bundle but keeps that entry's place
        // in the LinkedHashMap order.
        KlassBundle klassBundle = new FragmentBaseKlassBundle(param, fragmentBaseClass);
        mapFragmentBase.put(description, klassBundle);
    }

    /**
     * Agrega un item al menú. Extiende a la clase para un activity.
     * @see #addMenuItem(String, Class, Bundle)
     * @param description descripción del item del menú
     * @param activityClass clase del activity que se abrirá
     * @param params Bundle de parametros que necesita el activy
     * @param requestCode código de regreso al activity
     */
    void addMenuItem(String description, Class<? extends FragmentActivity> activityClass, Bundle params, Integer requestCode ) {
        // Shares the map with the fragment variant, so activity and fragment entries appear in the
        // order they were added.
        KlassBundle klassBundle = new KlassBundle(params, activityClass, requestCode);
        mapFragmentBase.put(description, klassBundle);
    }


    public FragmentStyleDetailMenuHumberto() {
        // Required empty public constructor
    }

    public static FragmentStyleDetailMenuHumberto newInstance( ) {
        return new FragmentStyleDetailMenuHumberto();
    }

    /**
     * Regresa la referencia al recyclerview que contiene el menu
     * @return recyclerview del menú
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwrites nodeImage only when a stored node exists, so a node set earlier through
        // setNodeImage is not cleared.
        IC8NodeImage storedNode = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        if(storedNode!=null){
            nodeImage = storedNode;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG_REQUEST becomes the class name, which search passes to the web service with its
        // request.
        TAG_REQUEST = getClass().getName();
        View view = inflater.inflate(com.melritia.libuic8.R.layout.style_detail_menu_hum, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView = (RecyclerView) view.findViewById(com.melritia.libuic8.R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager );
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Reads the shared node again here, since the fragment can reach this point with the node
        // stored after onCreate. initMenu is skipped when no node is known, and onResume then
        // retries it.
        IC8NodeImage nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
        if(nodeImage!=null){
            this.nodeImage = nodeImage;
        }

        if(this.nodeImage!=null) {
            initMenu(this.nodeImage);
        }
        return view;
    }

    public void setNodeImage(IC8NodeImage nodeImage  ) {
        this.nodeImage = nodeImage;
    }

    /**
     * The metadata map is initialised before the feature check below, which uses the same
     * metadata_size_chart key.
     */
    public void initMenu(IC8NodeImage nodeImage){
        C8Util.initMetadataMap(App.getApplication().getString(com.melritia.libuic8.R.string.metadata_size_chart));
        setNodeImage(nodeImage);
        //Sin configuración del tipo de estilo se muestran ambas opciones
        boolean showSizeChart = true;
        boolean showReview = true;
        List<IC8Node> strListType = nodeImage.findChildren("StyleType");
        if(strListType.size()>0) {
            IC8Node styleType = strListType.get(0);
            List<IC8Node> styleTypeConfigurations = styleType.findChildren("StyleTypeConfiguration");
            if(styleTypeConfigurations.size() > 0 ){
                // When a configuration exists, both options start hidden and are shown only by an
                // explicit value. Boolean.parseBoolean treats "TRUE" or "true" as true and any
                // other text, such as "yes", as false. An empty or missing value keeps the option
                // hidden.
                C8ChangeNodeAttribute attrTdsMap = styleTypeConfigurations.get(0).getChangeAttributes().get("TDSMap");
                showSizeChart = false;
                showReview = false;
                String strShowSizeChart = attrTdsMap.getStringMapValue("SizeChart");
                if (!TextUtils.isEmpty(strShowSizeChart)) {
                    showSizeChart = Boolean.parseBoolean(strShowSizeChart);
                }
                String strShowReviews = attrTdsMap.getStringMapValue("ReviewStyle");
                if (!TextUtils.isEmpty(strShowReviews)) {
                    showReview = Boolean.parseBoolean(strShowReviews);
                }
            }else {
                Log.e(TAG, "!!!!!!!!!!!!!Error. StyleTypeConfiguration not discovered in Style discovery. Style URL:" + nodeImage.getUrl());
            }
        }else {
            Log.e(TAG, "!!!!!!!!!!!!!Error. StyleType not discovered in Style discovery. Style URL:" + nodeImage.getUrl());
        }

        // Recreated on each call, so a second initMenu builds a fresh list of four to six entries
        // rather than appending to the old one.
        mapFragmentBase = new LinkedHashMap<String, KlassBundle>(10);

        // The size chart entry needs both the app feature switch and the style-type flag.
        if(PersistenceManager.getInstance().isFeatureActive(App.getApplication().getString(com.melritia.libuic8.R.string.metadata_size_chart)) && showSizeChart){
            addMenuItem(C8WebService.getInstance().getLocalizedPlural("SizeChartReview"), FragmentSizeCharts.class, null);
        }
        if(showReview) {
            addMenuItem(C8WebService.getInstance().getLocalizedPlural("ReviewStyle"), FragmentReviews.class, null);
        }
        addMenuItem(C8WebService.getInstance().getLocalizedEntry("Style", "View", "Properties"), FragmentProperties.class, null);
        Bundle bundle = new Bundle();
        // The node is stored under the shared key before the images entry is added, alongside a
        // bundle flag that asks for colour to be hidden.
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
        bundle.putBoolean("com.melritia.libuic8.bundle.hidecolor", true);
        addMenuItem(C8WebService.getInstance().getLocalizedEntry("Document", "Attr", "Images"), FragmentDetailedImages.class, bundle);
        addMenuItem(C8WebService.getInstance().getLocalizedPlural("Document"), FragmentDocuments.class, null);
        addMenuItem(C8WebService.getInstance().getLocalizedPlural("Sample"), FragmentSamples.class, null);

        // The adapter is created and wired only once; later calls rebuild the map and leave the
        // existing adapter untouched.
        if(recycleAdapterMenu == null){
            recycleAdapterMenu = new RecycleAdapterMenuButtons(getActivityInterface(), mapFragmentBase);
            recyclerView.setAdapter(recycleAdapterMenu);
            recycleAdapterMenu.setNodeListener(this);
            //valida estado inicial del menú
            Object data = App.getApplication().getFragmentData(FragmentStyleDetailMenuHumberto.ARG_SELECTED_POS);
            // -1 means no selection; onFinishRequest turns any negative value into position 0.
            int selectedPos = -1;
            if( data != null && data instanceof Integer){
                selectedPos = (int ) data;
            }
            recycleAdapterMenu.setSelectedPos(selectedPos);
        }

    }

    @Override
    public void onMainAction(int position) {
        //Guarda la última selección del menú
        App.getApplication().addFragmentData(ARG_SELECTED_POS, position);
    }

    @Override
    public void onSaveInstanceState(Bundle  outState) {
        // State goes into App fragment data rather than outState, so onCreate, onCreateView and
        // onResume recover it from there.
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
        if(recycleAdapterMenu != null){
            App.getApplication().addFragmentData(FragmentStyleDetailMenuHumberto.ARG_SELECTED_POS, recycleAdapterMenu.getSelectedPos());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where onCreateView ran without a node and the node was stored later, so
        // the menu is built on resume instead.
        if(mapFragmentBase == null ){
            //Estados transitorios
            IC8NodeImage nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
            if(nodeImage!=null) {
                this.nodeImage = nodeImage;
                initMenu(nodeImage);
            }
        }
        // Runs on every resume, so each return to this screen re-fetches the style and
        // re-activates a menu position.
        search();
    }

    /**
     * Sends a one-element URL array with one fixed relation path. The results arrive in
     * listenerStyles.
     */
    void search(){
        String[] style = new String[1];
        style[0] = nodeImage.getUrl();
        C8WebService.getInstance().searchNodeByUrl(TAG_REQUEST, App.getApplication().getC8user(),
                style,
                null,
                new String[]{"Child:__Parent__/Child:__Parent__/Child:__Parent__"},
                null,
                listenerStyles );
    }

    /**
     * Invocado al finalizar el request http. Activa la posición seleccionada del menú, o la primera si no es válida.
     */
    void onFinishRequest(){
        //recibo la notificacion al finalizar la invocación de la transacción. activo posición
        int posSelected = 0;
        // Picks the saved position if it is non-negative and within range, else the first item.
        // With 6 items, a saved 2 stays 2, a saved -1 becomes 0, and a saved 7 becomes 0 because 7
        // >= 6. If some options are hidden, fewer items exist, so a position saved earlier can
        // fall out of range.
        if(recycleAdapterMenu.getSelectedPos() >=0){
            posSelected = recycleAdapterMenu.getSelectedPos();
        }
        if(posSelected >= recycleAdapterMenu.getItemCount()){
            posSelected = 0;
        }
        recycleAdapterMenu.activatePosition(posSelected);
    }


    /**
     * Parsea las respuestas JSON de un request de estilos, generando los objetos de tipo IC8Node.
     * Nota: si hay error en la transacción muestra un toast con el mensaje de error.
     * @param httpResponse respuesta del request
     * @return colección de nodos en memoria
     * @throws JSONException si un nodo de la respuesta no es un objeto JSON
     */
    Map<String, IC8Node> parseStyles(C8Response httpResponse ) throws JSONException  {
        // Parse attributes
        JSONObject json = httpResponse.getJsonObject();
        // Returns an empty map when "NODES" or its "Node" array is missing. Returns null only
        // after showing a toast for a failed or body-less response. Nodes are keyed by URL, so a
        // later node with a repeated URL replaces the earlier one.
        String errorMsg;
        if (json != null && httpResponse.isSuccessed()) {
            JSONObject jsonNodes = json.optJSONObject("NODES");
            if (jsonNodes == null) {
                return new LinkedHashMap<String, IC8Node>(0);
            }
            JSONArray nodes = jsonNodes.optJSONArray("Node");
            if (nodes == null) {
                return new LinkedHashMap<String, IC8Node>(0);
            }
            int nodesLength = nodes.length();
            Map<String, IC8Node> styles = new LinkedHashMap<String, IC8Node>(nodesLength);
            for (int i = 0; i < nodesLength; i++) {
                // getJSONObject throws JSONException when an array element is not an object. That
                // aborts the whole parse, and the listener then leaves the node's children
                // unchanged.
                JSONObject styleDetail = nodes.getJSONObject(i);
                IC8Node style =  NodeFactory.getInstance().generateNode(styleDetail);
                styles.put(style.getUrl(), style);
            }
            return styles;
        } else {
            errorMsg = (httpResponse.getErrorString() != null) ? httpResponse.getErrorString() : App.getApplication().getString(R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
            Toast.makeText(App.getApplication(), errorMsg, Toast.LENGTH_LONG).show();
            Log.e(TAG, errorMsg);
        }
        return null;
    }
}
