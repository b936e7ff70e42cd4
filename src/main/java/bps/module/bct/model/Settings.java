/*
 * Wraps an API key value; KEY is the settings name under which ApiController looks up the stored
 * key.
 */
package bps.module.bct.model;

public class Settings {
    public final static String KEY="API_KEY";

    private String apiKey;

    public Settings(String apiKey) {
        this.apiKey = apiKey;
    }

    public Settings() {

    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
