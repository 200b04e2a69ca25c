/*
 * Retrofit endpoint that GETs a URL supplied at call time and emits the parsed upload URL.
 */
package app.net;

import com.chat.base.net.entity.UploadFileUrl;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface UploadUrlApi {
    @GET
    Observable<UploadFileUrl> fetchUploadUrl(@Url String url);
}
