/*
 * Reports success, or failure with a status code, for an item id.
 */
package com.melritia.libuic8.util;

public interface IUploadOpListener {
     void onSucces(int itemid);
     void onFailed(int itemid, int status);


}
