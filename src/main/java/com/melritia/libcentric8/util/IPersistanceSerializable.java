package com.melritia.libcentric8.util;

import java.io.Serializable;
import java.util.Set;

/**
 * Interface for objects (Fragment, Activity etc.) where data must be persisted.
 * Used to implement redraw UI state and data for the objects that could be removed from memory.
 */
public interface IPersistanceSerializable {
    public class PersistenceFactory {
        //Async mode.
        public static IPersistanceSerializable getPersistanceSerializable() {
            // Returns a new PersistanceSerializableAsync on every call; it is the only
            // implementation this factory hands out.
            return new PersistanceSerializableAsync();
        }

    }

    public static final String KEY_SERIALIZABLE_SET = "com.melritia.libcentric8.util.serializable.key";

    public void addFragmentData(final String key, final Serializable ser);

    /**
     * Paired with getFragmentDataObject, getFragmentDataObjectAndRemove and
     * clearFragmentDataObjectEntry, separate from the Serializable getters and clear method.
     */
    public void addFragmentDataObject(final String key, final Object obj);

    public void restorePersistance();

    public Serializable getFragmentData(final String key);

    public Serializable getFragmentData(final String key, final Serializable defVal);

    public Serializable getFragmentDataAndRemove(final String key);

    public Object getFragmentDataObject(final String key);

    public Object getFragmentDataObjectAndRemove(final String key);

    public Set<String> getKeySet();

    public void clearFragmentDataEntry(final String key);

    public void clearFragmentDataObjectEntry(final String key);

    public void clearFragmentDataAll();
}
