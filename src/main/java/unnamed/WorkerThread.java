package unnamed;

/** The network thread: serves its owner's queue until the owner stops. */
final class WorkerThread extends Thread {
    private MessageOwner owner;

    WorkerThread(MessageOwner owner) {
        this.owner = owner;
    }

    public void run() {
        HttpRequest request;
        while ((request = owner.take()) != null) {
            try {
                owner.process(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
