/*
 * Carries the API's JSON reply: a SUCCESS or FAILED status and, when set, a message. Subclasses
 * such as TestCallbackResponse add their own payload fields to it.
 */
package bps.module.bct.controller.api;

/**
 * JSON answer of the API: a status and, on failure, the message key.
 */
public class Response {
    public enum Status {
        SUCCESS, FAILED
    }

    private Status status;
    private String message;

    /**
     * Leaves both fields null so that subclasses and JSON binding can fill them through the
     * setters.
     */
    protected Response() {
    }

    public Response(Status status) {
        this.status = status;
    }

    public Response(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
