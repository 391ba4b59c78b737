/*
 * Keeps fragment data in two in-memory maps and mirrors the Serializable one to PersistenceManager
 * on a background thread. Adding or clearing one Serializable entry updates mapData at once and
 * posts a task to a single lowest-priority HandlerThread, which writes the value or drops the key
 * and rewrites the stored key set from a snapshot of mapData. The plain-object map is never
 * stored. restorePersistance reads the stored key set back and reloads each value into mapData,
 * and lockData keeps it from interleaving with the background writes.
 */
package com.melritia.libcentric8.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PersistanceSerializableAsync implements IPersistanceSerializable {

    private static final String TAG = "PersistanceAsync";

    /**
     * Serializable values that are mirrored to storage; the synchronized wrapper lets background
     * tasks copy its keys while callers change it.
     */
    Map<String, Serializable> mapData = Collections.synchronizedMap(new HashMap<>(10));
    /**
     * Arbitrary objects kept only in memory; restorePersistance never refills this map.
     */
    Map<String, Object> mapDataObjects = Collections.synchronizedMap(new HashMap<>(10));

    /**
     * Held by every background storage task and by restorePersistance, so a key-set write never
     * runs during a restore.
     */
    Object lockData = new Object();

    @Override
    public void addFragmentData(final String key, final Serializable data) {
        mapData.put(key, data);
        Log.d(TAG, "addFragmentData for key:" + key);
        persistData(key, data);
    }

    @Override
    public Serializable getFragmentData(String key) {
        Log.i(TAG, "getFragmentData for key:" + key);
        return mapData.get(key);
    }

    @Override
    public void addFragmentDataObject(final String key, final Object object) {
        Log.i(TAG, "addFragmentDataObject for key:" + key);
        mapDataObjects.put(key, object);
    }

    @Override
    public Object getFragmentDataObject(final String key) {
        Log.i(TAG, "getFragmentDataObject for key:" + key);
        return mapDataObjects.get(key);
    }

    @Override
    public Serializable getFragmentData(final String key, final Serializable defaultValue) {
        Log.i(TAG, "getFragmentData with default for key:" + key);
        final Serializable value = getFragmentData(key);
        return (value != null) ? value : defaultValue;
    }

    @Override
    public Serializable getFragmentDataAndRemove(String key) {
        Log.i(TAG, "getFragmentDataAndRemove for key:" + key);
        final Serializable serializable = mapData.remove(key);
        if(serializable != null) {
            clearFragmentDataEntry(key);
        }
        return serializable;
    }

    @Override
    public Object getFragmentDataObjectAndRemove(String key) {
        Log.i(TAG, "getFragmentDataObjectAndRemove for key:" + key);
        final Object object = mapDataObjects.remove(key);
        if(object != null) {
            clearFragmentDataObjectEntry(key);
        }
        return object;
    }

    @Override
    public void clearFragmentDataEntry(final String key) {
        Log.i(TAG, "clearFragmentDataEntry for key:" + key);
        mapData.remove(key);
        removePersistData(key);

    }

    @Override
    public void clearFragmentDataObjectEntry(final String key) {
        Log.i(TAG, "clearFragmentDataObjectEntry for key:" + key);
        mapDataObjects.remove(key);
    }

    @Override
    public void clearFragmentDataAll() {
        Log.i(TAG, "clearFragmentDataAll");
        mapData.clear();
        mapDataObjects.clear();
        PersistenceManager.getInstance().setStringSet("com.melritia.libcentric8.util.serializable.key", null);
    }

    @Override
    public Set<String> getKeySet() {
        return mapData.keySet();
    }

    @Override
    public void restorePersistance() {
        Log.i(TAG, "restorePersistance");
        String serverHost = PersistenceManager.getInstance().getServerHost();
        if (serverHost == null) {
            Log.i(TAG, "restorePersistance. No host defined");
            return;
        }

        Log.i(TAG, "restorePersistance from host:" + serverHost);
        Set<String> keys = PersistenceManager.getInstance().getStringSet("com.melritia.libcentric8.util.serializable.key");
        if (keys != null) {
            synchronized (lockData) {
                for (String key : keys) {
                    Serializable serializable = PersistenceManager.getInstance().getSerializable(key);
                    if (serializable != null) {
                        Log.i(TAG, "restorePersistance for key:" + key);
                        mapData.put(key, serializable);
                    }
                }
            }
        }
    }

    Handler handler;
    HandlerThread handlerThread;

    /**
     * Creates the thread lazily, and again after it has quit or died, and binds the handler to its
     * looper; with one thread, posted tasks run one at a time in post order.
     */
    void startHandlerThread() {
        if (handlerThread == null || !handlerThread.isAlive()) {
            Log.i(TAG, "Starting Handler thread");
            handlerThread = new HandlerThread("PersistanceSerializableAsync", Process.THREAD_PRIORITY_LOWEST);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * Nulling handlerThread makes the next persistData or removePersistData start a fresh thread
     * and handler.
     */
    void stopHandlerThreat() {
        if (handlerThread != null && handlerThread.isAlive()) {
            try {
                Log.d(TAG, "Quitting Handler thread");
                handlerThread.quit();
            } catch (Throwable t) {
                Log.e(TAG, "Problem Stopping Handler thread", t);
            }
        }
        handlerThread = null;
    }

    /**
     * The key set is copied when the task runs, not when it is posted: if "a" is added and then
     * cleared before the task runs, its value is written but "a" is left out of the stored key
     * set. Errors are logged and swallowed.
     */
    protected void persistData(final String key, final Serializable data) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lockData) {
                    try {
                        PersistenceManager.getInstance().setSerializable(key, data);
                        Set<String> set = snapshotKeys();
                        PersistenceManager.getInstance().setStringSet("com.melritia.libcentric8.util.serializable.key", set);
                        Log.i(TAG, "Finished persistData. Key:" + key);
                    } catch (Throwable t) {
                        Log.e(TAG, "!!!!!!!!!!Error failed to save serializable data fr key " + key, t);
                    }
                }
            }
        };
        startHandlerThread();
        handler.post(runnable);
    }

    /**
     * Only the stored key set changes here; the stored value is left as it is. If the key was
     * added back before this task runs it is still dropped, and the persistData task queued by
     * that add, running later, puts it back.
     */
    protected void removePersistData(final String key) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                synchronized (lockData) {
                    // A copy of the key set is used, so removing from it leaves the map untouched.
                    Set<String> set = snapshotKeys();
                    set.remove(key);
                    PersistenceManager.getInstance().setStringSet("com.melritia.libcentric8.util.serializable.key", set);
                    Log.i(TAG, "Finished removeData. Key:" + key);
                }
            }
        };

        startHandlerThread();
        handler.post(runnable);
    }

    /**
     * Copies the keys while holding the map's own lock, which iterating a synchronized map's view
     * requires, so the copy can be changed or stored freely.
     */
    private Set<String> snapshotKeys() {
        synchronized (mapData) {
            return new HashSet<>(mapData.keySet());
        }
    }
}
