package unnamed;

public final class StatusCode {
    public StatusCode(int j, int k, String s) {
        code = 0;
        label = null;
        code = j;
        label = s;
    }

    public int code;
    public String label;
}
