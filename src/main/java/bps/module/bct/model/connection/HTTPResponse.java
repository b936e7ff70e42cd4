package bps.module.bct.model.connection;

/**
 * Status code and body of a reply read by HTTPRequest.
 */
public class HTTPResponse {
    private final int code;
    private final byte[] responseBytes;

    public HTTPResponse(int code, byte[] responseBytes) {
        this.code = code;
        this.responseBytes = responseBytes;
    }

    public int getCode() {
        return code;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }
}
