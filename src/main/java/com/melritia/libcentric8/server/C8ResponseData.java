/*
 * Serializable bundle of a response, an error message and the request's user data, held in final
 * fields.
 */
package com.melritia.libcentric8.server;

import java.io.Serializable;

public class C8ResponseData implements Serializable {

  public final C8Response   c8Response;
  public final String       error;
  public final IRequestInfo userData;

  public C8ResponseData(C8Response c8Response, String error,
      IRequestInfo userData) {
    this.c8Response = c8Response;
    this.error = error;
    this.userData = userData;
  }

}
