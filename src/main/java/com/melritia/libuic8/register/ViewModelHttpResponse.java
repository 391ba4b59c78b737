/*
 * Base view model that creates one network repository when constructed and exposes that
 * repository's success and error response LiveData. Subclasses share this wiring.
 */
package com.melritia.libuic8.register;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.melritia.libcentric8.server.C8ResponseData;

public abstract class ViewModelHttpResponse extends ViewModel {
    NetworkRepository repository;
    public ViewModelHttpResponse() {
        this.repository=buildNetworlRepository();
    }

    public MutableLiveData<C8ResponseData> getHttpLiveData() {
        return repository.getC8ResponseLiveData();
    }

    public MutableLiveData<C8ResponseData> getHttpLiveDataError() {
        return repository.getResponseErrorMutableLiveData();
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialised.
     */
    public NetworkRepository buildNetworlRepository (){
        return new NetworkRepository();
    }


}
