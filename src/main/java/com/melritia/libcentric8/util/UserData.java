/*
 * Request info wrapping a string given at construction, handed back only as an Object.
 */
package com.melritia.libcentric8.util;

import com.melritia.libcentric8.server.IRequestInfo;

public class UserData implements IRequestInfo {

    final Object userData;

    public UserData(String userData) {
        this.userData = userData;
    }

    public Object getUserData(){
        return userData;
    }
}
