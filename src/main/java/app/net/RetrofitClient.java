/*
 * Lazily builds one shared Retrofit from the configured base URL, the shared HTTP client, a custom
 * converter and an RxJava 3 adapter, and creates API interfaces from it.
 */
package app.net;

import com.chat.base.config.ApiBaseUrlHolder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

public class RetrofitClient {
    private volatile Retrofit retrofit;

    public static RetrofitClient getInstance() {
        return SingletonHolder.instance;
    }

    public  Object createService(Class<?> zClass) {
        return getRetrofit().create(zClass);
    }

    public  Retrofit getRetrofit() {
        // Double-checked locking on the volatile field builds only one Retrofit; the base URL is
        // read once, so later changes to it are not picked up.
        if (retrofit == null) {
            synchronized (RetrofitClient.class) {
                if (retrofit == null) retrofit = new Retrofit.Builder()
                        .baseUrl(ApiBaseUrlHolder.baseUrl)
                        .client(HttpClientManager.getInstance().getClient())
                        .addConverterFactory(ResponseConverter.Factory.create())
                        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                        .build();
            }
        }
        return retrofit;
    }
    private RetrofitClient() {}
  
    private  static abstract class SingletonHolder {
        private static final RetrofitClient  instance = new RetrofitClient();
    }
}
