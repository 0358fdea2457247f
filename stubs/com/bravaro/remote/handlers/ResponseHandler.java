// Stand-in for the vendor SDK's ResponseHandler: a chainable callback; by default each call is passed on to `next`.
package com.bravaro.remote.handlers;

public class ResponseHandler {
    final ResponseHandler next;

    public ResponseHandler() {
        this(null);
    }

    public ResponseHandler(ResponseHandler next) {
        this.next = next;
    }

    public void onSuccess(String response) {
        if (next != null) next.onSuccess(response);
    }

    public void onFailure(int errorCode, Throwable reason) {
        if (next != null) next.onFailure(errorCode, reason);
    }
}
