package unnamed;

public class StringHolder {
    private final String v;

    public StringHolder(String val) {
        this.v = val;
    }

    public String getV() {
        return v;
    }
}
