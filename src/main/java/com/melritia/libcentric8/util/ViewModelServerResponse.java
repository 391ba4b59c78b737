/*
 * Android ViewModel holding one LiveData of C8Response, so a server reply set on it outlives
 * configuration changes and reaches every observer.
 */
package com.melritia.libcentric8.util;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.melritia.libcentric8.server.C8Response;

public class ViewModelServerResponse extends AndroidViewModel {

   private final MutableLiveData<C8Response> serverResponse = new MutableLiveData<>();

    public ViewModelServerResponse(Application application) {
        super(application);
    }

    public MutableLiveData<C8Response> getServerResponse() {
        return serverResponse;
    }

}
