// Stand-in for the vendor SDK's BinaryResponseHandler: a ResponseHandler that receives raw bytes on HTTP 200.
package com.bravaro.remote.handlers;

public class BinaryResponseHandler extends ResponseHandler {

    public BinaryResponseHandler() {
        super();
    }

    public BinaryResponseHandler(ResponseHandler next) {
        super(next);
    }

    public void onSuccessBinary(byte[] data) {
        if (next instanceof BinaryResponseHandler) ((BinaryResponseHandler) next).onSuccessBinary(data);
    }
}
