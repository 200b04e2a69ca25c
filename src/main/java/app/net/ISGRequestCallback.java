package app.net;

/**
 * Typed callback of WKBaseModel.request: the converted result, or the server's code and message.
 */
public interface ISGRequestCallback<T> {
    void onSuccess(T result);
    void onFailure(int code, String msg);
}
