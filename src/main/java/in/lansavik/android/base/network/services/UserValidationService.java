/*
 * Retrofit call that checks an email address with a GET to users/valid and emits the ValidUser
 * result.
 */
package in.lansavik.android.base.network.services;

import in.lansavik.android.base.model.login.ValidUser;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface UserValidationService {
  @GET("users/valid")
  Observable<ValidUser> validateUser(@Query("email") String email);
}
