/*
 * Callback contract for a request's success result, or its failure code and message.
 */
package app.net;

public interface SimpleCallback {
    void onSuccess(Object response);
    void onFailure(int code, String msg);
}
