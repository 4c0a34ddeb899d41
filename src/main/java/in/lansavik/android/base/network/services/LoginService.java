/*
 * Retrofit declarations for the two sign-in calls: each posts a JSON body with the app version
 * code as query parameter v and emits a BaseLoginResponse.
 */
package in.lansavik.android.base.network.services;

import in.lansavik.android.base.model.BaseLoginResponse;
import in.lansavik.android.base.model.ForgotPasswordRequest;
import in.lansavik.android.base.model.LoginRequest;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface LoginService {
  @POST("users/session")
  Observable<BaseLoginResponse> login(@Body LoginRequest request, @Query("v") int versionCode);

  /**
   * The leading slash makes Retrofit resolve this path from the host root, not under the base
   * URL's path as login does.
   */
  @POST("/users/generateOTP")
  Observable<BaseLoginResponse> forgot(@Body ForgotPasswordRequest request, @Query("v")int versionCode);

}
