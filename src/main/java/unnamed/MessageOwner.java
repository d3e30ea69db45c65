package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** The network worker: takes requests off the queue and posts them over HTTP. */
final class MessageOwner {
    MessageQueue queue;
    volatile boolean running;
    WorkerThread thread;
    // set when the request in progress is no longer wanted
    volatile boolean cleared;
    private volatile HttpConnection current;

    MessageOwner(MessageQueue queue) {
        this.queue = queue;
    }

    /** Waits for the next request; null once the worker stops. */
    HttpRequest take() {
        synchronized (queue.lock) {
            while (running && queue.queue.size() == 0) {
                try {
                    queue.lock.wait();
                } catch (InterruptedException e) {
                }
            }
            if (!running) {
                return null;
            }
            HttpRequest request = (HttpRequest) queue.queue.elementAt(0);
            queue.queue.removeElementAt(0);
            cleared = false;
            return request;
        }
    }

    /** Sends the request, retrying, and hands the reply or the error to its listener. */
    void process(HttpRequest request) {
        byte[] reply = null;
        String error = null;
        // Stops at the first success or once cleared, and error keeps only the last failure. With
        // a retry count of 0 both stay null, so onError gets a null message.
        for (int i = 0; i < request.getRetryCount() && !cleared; i++) {
            try {
                request.lastRequestTime = System.currentTimeMillis();
                reply = post(request);
                break;
            } catch (Exception e) {
                RequestDispatcher.logTag("net", request.getUrl() + " " + e.toString());
                error = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25, \u8bf7\u91cd\u8bd5!";
            }
        }
        // A cancelled request gets no callback at all.
        if (cleared) {
            return;
        }
        if (reply != null) {
            request.setBody(reply);
            request.getCallback().onResponse(request);
        } else {
            request.setErrorMessage(error);
            request.getCallback().onError(request);
        }
    }

    private byte[] post(HttpRequest request) throws IOException {
        HttpConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            conn = (HttpConnection) Connector.open(request.getUrl(), Connector.READ_WRITE, true);
            // Published so close on another thread can break a blocked read or write.
            current = conn;
            // a cancel that came before current was set could not close it
            if (cleared) {
                throw new IOException("cancelled");
            }
            conn.setRequestMethod(request.getMethod());
            conn.setRequestProperty("User-Agent", queue.app.getUserAgent());
            byte[] body = request.getBody();
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("Content-Length", String.valueOf(body.length));
                out = conn.openOutputStream();
                out.write(body);
                out.close();
                out = null;
            }
            int status = conn.getResponseCode();
            // Non-200 replies throw, so process retries them like a network failure.
            if (status != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            in = conn.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                data.write(buffer, 0, n);
            }
            return data.toByteArray();
        } finally {
            current = null;
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /** Drops the request in progress and breaks its connection. */
    void close() {
        // Set before reading current, so post's later check catches a cancel that finds no
        // connection yet.
        cleared = true;
        // Read once, because post may null current between the check and the close.
        HttpConnection conn = current;
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
    }
}
