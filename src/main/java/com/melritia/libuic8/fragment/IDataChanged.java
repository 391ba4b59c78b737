package com.melritia.libuic8.fragment;

import java.io.Serializable;

/**
 * Callback notified when data is changed or the change is cancelled.
 */

public interface IDataChanged extends Serializable {
    /**
     * Implementations must stay serializable, since this interface extends Serializable.
     */
    void onDataChanged();
    void onDataChangeCancelled();
}
