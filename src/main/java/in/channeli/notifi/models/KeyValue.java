/*
 * Mutable string-to-Integer pair with no serialization mapping; value is boxed, so it may be null
 * until set.
 */
package in.channeli.notifi.models;

public class KeyValue {
    private String key;
    private Integer value;

    public String getKey() {
        return key;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getValue() {
        return value;
    }
}
