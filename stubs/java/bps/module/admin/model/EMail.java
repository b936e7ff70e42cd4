// Stand-in for the platform's admin module (bps.module.admin), which cannot be had here.
package bps.module.admin.model;

/**
 * A mail to send: addresses (separated by ';'), subject and body.
 */
public class EMail {
    private final String to;
    private final String subject;
    private final String body;
    private boolean useTemplate = true;
    private String contentType = "text/html";

    public EMail(String to, String subject, String body) {
        this.to = to;
        this.subject = subject;
        this.body = body;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public boolean isUseTemplate() {
        return useTemplate;
    }

    public void setUseTemplate(boolean useTemplate) {
        this.useTemplate = useTemplate;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
