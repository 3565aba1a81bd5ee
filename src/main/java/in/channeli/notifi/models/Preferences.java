package in.channeli.notifi.models;

/**
 * Plain holder with no Gson annotations. Strings start null and enabled starts false until the
 * setters run; nothing here checks the input.
 */
public class Preferences {

    private String title;
    private String body;
    private String subtitle;
    private boolean enabled;
    private String label;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {

        return enabled;
    }

    public String getTitle() {

        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {

        return body;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
