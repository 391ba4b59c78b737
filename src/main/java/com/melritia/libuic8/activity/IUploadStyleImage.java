/*
 * Declares a callback that uploads a local image file path, with a flag saying whether to also add
 * it to the database.
 */
package com.melritia.libuic8.activity;

public interface IUploadStyleImage {
    void upload(String localPath, boolean addToDb);
}
