package in.channeli.notifi.models;

/**
 * Position starts at -1 and value starts non-null until the setters run.
 */
public class Token {

    String value = "";
    int position = -1;

    public String getValue() {
        return value;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getPosition() {
        return position;
    }
}
