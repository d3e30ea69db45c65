package unnamed;

// Hears the result of a payment request: 1 sent/paid, -1 failed
public interface AppContext {
    void notifyResult(int result);
}
