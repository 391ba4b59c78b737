/*
 * Asks C8WebService for the collections of a node type on behalf of the current user. The
 * constructors only pass through to NetworkRepository's, so results reach its LiveData or
 * listenerCustom unless another listener is given.
 */
package com.melritia.libuic8.register;

import android.util.Log;

import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;

public class NetworkRepositoryCollections extends NetworkRepository {
    public NetworkRepositoryCollections(){
        super();
    }
    public NetworkRepositoryCollections(IOperationResult opListener){
        super(opListener);
    }
    public NetworkRepositoryCollections(IOperationResult opListener, ICustomCallbackSelectors listenerCustom){
        super(opListener, listenerCustom);
    }
    public NetworkRepositoryCollections(IRequestInfo userData) {
        super(userData);
    }

    public void getCollections(String nodeType,  ICustomCallbackSelectors listener) {
        // The node type is used as the log tag, so these entries are filtered by type rather than
        // by class.
        Log.d(nodeType, "getCollections start");
        C8WebService.getInstance().getCollections(nodeType, App.getApplication().getC8user(), listener);

    }

    public void getCollections(String nodeType) {
        // Passing this sends the results through the inherited callbacks into this repository's
        // LiveData or custom listener.
        getCollections(nodeType,this);
    }

}
