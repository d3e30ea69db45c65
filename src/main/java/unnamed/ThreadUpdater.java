/*
 * When run, calls LoadingScreen.loadCurrent and then LoadingScreen.stopLoad, in that order.
 */
package unnamed;

public final class ThreadUpdater implements Runnable {

    public final void run() {
        LoadingScreen.loadCurrent();
        LoadingScreen.stopLoad();
    }
}
