/*
 * Sends comment edits to the web service through its shared singleton, tagging each request with
 * the current application user and the caller's update stamp. makeComment posts a new comment
 * under a parent URL and relays the outcome through its own anonymous result listener. setComment
 * instead builds an XML change operation for the Comment attribute and hands this repository to
 * opExecute as the callback target. Both methods escape the text with the inherited
 * getEscapedComment before it is sent.
 */
package com.melritia.libuic8.register;

import android.util.Log;

import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.operations.Change;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;

import java.util.Map;

public class NetworkRepositoryCommentsEditor extends NetworkRepository {

    private static final String TAG = "NRCommentsEditor";

    public NetworkRepositoryCommentsEditor(IOperationResult op) {
        super(op);
    }

    public NetworkRepositoryCommentsEditor(IOperationResult op, ICustomCallbackSelectors customCallback) {
        super(op, customCallback);
    }

    public NetworkRepositoryCommentsEditor(IRequestInfo userData) {
        super(userData);
    }

    public NetworkRepositoryCommentsEditor() {
    }

    /**
     * On success the returned request info is stored as user data and the request finishes with a
     * null response. On failure the error message is wrapped in a fresh C8Response, so listeners
     * get the inherited finish and fail paths either way. The two parsed-node callbacks are left
     * empty.
     */
    public void makeComment(String parentUrl, String comment, String updateStamp) {
        Log.i(TAG,"Making new comment:"+comment);
        C8WebService.getInstance().makeComment(parentUrl, App.getApplication().getC8user(), getEscapedComment(comment), updateStamp, new IOperationResult() {
            @Override
            public void onOpOk(IRequestInfo requestInfo) {
                Log.e(TAG, "Adding new comment success");
                // This runs before requestDidFinishWithResponse so the user data is already in
                // place when that call runs.
                setUserData(requestInfo);
                requestDidFinishWithResponse(null);
            }

            @Override
            public void onOpFailed(String errMsg) {
                C8Response response = new C8Response();
                response.setErrorString(errMsg);
                requestDidFailWithError(response);
            }

            @Override
            public void onOpParsedNodesOk(Map<String, IC8Node> id2nodes) {
            }

            @Override
            public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> id2nodes) {
            }
        });
    }

    /**
     * The unescaped text is kept in a RequestInfoWrapper as user data, while only the escaped form
     * goes into the XML. ReturnNodes=true is sent as an extra request pair.
     */
    public void setComment(String newComment, IC8Node node, String updateStamp) {
        Log.i(TAG,"Setting new comment");
        String escapedComment = getEscapedComment(newComment);
        Log.d(TAG,"Escaped Comment text:\n"+escapedComment);
        C8ChangeNodeAttribute attribute = new C8ChangeNodeAttribute("Comment", "string", escapedComment);
        String op = Change.getXmlChangeNode(node.getUrl(), attribute);
        // Wraps the change element in the NODES_OPERATIONS document, with the change markup passed
        // in for the ____PAR1____ placeholder.
        op = com.melritia.libcentric8.operations.Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>", op);
        Log.d(TAG,"Change Comment xml:\n"+op);
        VolleyHttpClient.Pair p = new VolleyHttpClient.Pair("ReturnNodes", "true");
        setUserData(new RequestInfoWrapper(newComment));
        C8WebService.getInstance().opExecute(updateStamp, App.getApplication().getC8user(), op, this, p);
    }
}
