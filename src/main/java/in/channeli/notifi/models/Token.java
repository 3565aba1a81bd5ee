package in.channeli.notifi.models;

/**
 * Icon starts at -1 and value starts non-null until the setters run.
 */
public class Token {

    String value = "";
    int icon = -1;

    public String getValue() {
        return value;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getIcon() {
        return icon;
    }
}
