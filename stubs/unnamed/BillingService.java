// Stand-in for the operator's SMS billing service behind SmsSender.reportStatus; not the real service.
// It takes each order and answers unpaid (-1); only a test's own call to setPaid may make it answer paid (1).
// The answer comes back as a later event of the MIDlet's display, after the key that sent the order is handled.
package unnamed;

import app.start.STA;

public final class BillingService implements Runnable {
    private static boolean paid;
    private AppContext listener;

    private BillingService(AppContext listener) {
        this.listener = listener;
    }

    public static void setPaid(boolean answer) {
        paid = answer;
    }

    static void order(AppContext listener, int count, String item, String channel) {
        STA.display.callSerially(new BillingService(listener));
    }

    public void run() {
        listener.notifyResult(paid ? 1 : -1);
    }
}
