/*
 * Callback contract for a request's success result, or its failure code, message and raw response.
 */
package app.net;

public interface ResponseCallback {
    void onSuccess(Object response);
    void onFailure(int code, String msg, String originResponse);
}
