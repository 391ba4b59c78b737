package com.melritia.libcentric8.util;

import android.util.Log;

import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedData {
    private static final String TAG = "LocalizedData";
    private static final String HTTP_TAG = "com.melritia.libcentric8.util.LocalizedData";

    private static LocalizedData me;
    JSONObject types;
    LinkedHashMap<String, DataModel> mapModelChange;

    public static final String C8_7_2 = "7.2";
    public static final String C8_7_3 = "7.3";

    public final static class DataModel {
        public final String model;
        public final String group;
        public final String key;
        public final String modelOut;
        public final String groupOut;
        public final String keyOut;
        public final String version;

        public DataModel(String version, String model, String group, String key, String modelOut, String groupOut, String keyOut) {
            this.version = version;
            this.model = model;
            this.group = group;
            this.key = key;
            this.modelOut = modelOut;
            this.groupOut = groupOut;
            this.keyOut = keyOut;
        }

        public DataModel(String version, String model, String group, String key) {
            this.version = version;
            this.model = model;
            this.group = group;
            this.key = key;
            this.modelOut = null;
            this.groupOut = null;
            this.keyOut = null;
        }

        public String getKey() {
            return getKey(version);
        }

        public String getKey(String overrideVersion) {
            return overrideVersion + ":" + model + ":" + group + ":" + key;
        }
    }


    public static final LocalizedData getInstance() {
        if (me == null) {
            me = new LocalizedData();
        }
        return me;
    }

    private LocalizedData() {

    }

    public void onInitSyncedData() {
        types = PersistenceManager.getInstance().getLocalizedData();
        initModelChangeMap();
    }

    public JSONObject getAllTypes() {
        return types;
    }

    public void getLocalization(C8User user, final String language, final ICustomCallbackSelectors listener) {
        Log.d(TAG, "getLocalization. Language:" + language);
        if (PersistenceManager.getInstance().isRefreshed()) {
            Log.d(TAG, "getLocalization. isRefresh already.");
            onInitSyncedData();

            if (listener != null) {
                listener.requestDidFinishWithResponse(null);
            }
        } else {
            C8WebService.getInstance().getLocalization(HTTP_TAG, user, language, new DefaultHttpResponseListener() {
                @Override
                public void requestDidFinishWithResponse(C8Response response) {
                    types = response.getJsonObject();
                    PersistenceManager.getInstance().setLocalizedData(types);
                    initModelChangeMap();
                    try {
                        if (listener != null) {
                            listener.requestDidFinishWithResponse(response);
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "Failed parse localization data", t);
                        requestDidFailWithError(response);
                    }
                }

                @Override
                public void requestDidFailWithError(C8Response response) {
                    super.requestDidFailWithError(response);
                    if (listener != null) {
                        listener.requestDidFailWithError(response);
                    }
                }
            });
        }
    }

    public void parseServerData() throws Throwable {
        if (types == null) {
            return;
        }
        for (Iterator iterator = types.keys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            logModule(key);
        }
        return;
    }

    void logModule(final String moduleName) throws JSONException {
        Log.d(TAG, "------------------------------" + moduleName + "-------------------------");
        if (types == null) {
            Log.d(TAG, "------------------------------Localization is null-------------------------");
            return;
        }
        JSONObject jsonModule = types.getJSONObject(moduleName);
        if (jsonModule == null) {
            Log.d(TAG, "------------------------------Localization has no entry:" + moduleName);
            return;
        }
        Log.d(TAG, "JSON:" + jsonModule.toString(2));
    }

    void logPairs(JSONObject jsonObject) throws JSONException {
        for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            String val = jsonObject.getString(key);
            Log.d(TAG, "         " + key + ":" + val);
        }
    }

    public String getGroupValueDef(String moduleName, String groupName, String key, String def) {
        String res = getGroupValue(moduleName, groupName, key);
        if (res != null) return res;
        return def;
    }

    public String getGroupValue(String moduleName, String groupName, String key) {
        if (types == null) {
            onInitSyncedData();
            if (types == null) {
                return null;
            }
        }

        String version = getVersionForModelChange();
        DataModel dataModelReq = new DataModel(version, moduleName, groupName, key);

        DataModel dataModelOut = mapModelChange.get(dataModelReq.getKey());
        if (dataModelOut != null) {
            moduleName = dataModelOut.modelOut;
            groupName = dataModelOut.groupOut;
            key = dataModelOut.keyOut;
        }

        JSONObject types = this.types.optJSONObject(moduleName);
        if (types == null) {
            return null;
        }
        JSONObject groups = types.optJSONObject(groupName);
        if (groups == null) {
            return null;
        }
        return groups.optString(key, null);
    }

    public String getGroupValueDef(String groupName, String key, String def) {
        String res = getGroupValue(groupName, key);
        if (res != null) return res;
        return def;
    }

    public String getGroupValue(String groupName, String key) {
        if (types == null) {
            try {
                onInitSyncedData();
            } catch (Throwable t) {
            }
            if (types == null) {
                return null;
            }
        }

        JSONObject groups = types.optJSONObject(groupName);
        if (groups == null) {
            return null;
        }
        String res = groups.optString(key, null);
        if (res == null) {
            return res;
        }
        if (res.startsWith("${")) {
            res = res.substring(2, res.length() - 1);
        }
        res = res.replaceAll("[^\\u0000-\\uFFFF]", "");
        return res;
    }

    public String getEmptyModuleValuDef(final String key, final String def) {
        String val = getEmptyModuleValue(key);
        if (val != null) {
            return val;
        }
        return def;
    }

    public String getEmptyModuleValue(final String key) {
        return getGroupValue("", key);
    }

    private void initModelChangeMap() {
        mapModelChange = new LinkedHashMap<>();
        //For 7.3 version: Style.Attr.Active needs to be changed to BaseProduct.Attr.Active
        DataModel dataModel = new DataModel(C8_7_3, "Style", "Attr", "Active", "BaseProduct", "Attr", "Active");
        mapModelChange.put(dataModel.getKey(), dataModel);
    }

    private String getVersionForModelChange() {
        if (C8Util.c8isEqualOrLater(7, 3)) {
            return C8_7_3;
        }
        return C8Util.getProductRelease();
    }
}
