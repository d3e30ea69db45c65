/*
 * Holds a result code and a message; the constructor stores resultCode and msg but keeps nothing
 * of subCode.
 */
package unnamed;

public final class StatusCode {
    public StatusCode(int resultCode, int subCode, String msg) {
        code = 0;
        label = null;
        code = resultCode;
        label = msg;
    }

    public int code;
    public String label;
}
