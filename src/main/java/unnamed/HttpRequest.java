package unnamed;

/**
 * The static URLs are replaced by GameHost from the "_server" setting or the MboxServerUrl
 * property.
 */
public final class HttpRequest {
    /**
     * API基础URL
     */
    public static String apiBaseUrl =
        "http://service.example/";
    /**
     * 游戏服务URL
     */
    public static String sngameUrl =
        "http://play.example/app/";
    /**
     * 游戏服务器备用URL
     */
    public static String sngameBackupUrl =
        "http://play.example/app/";
    /**
     * 请求重试次数(默认5次)
     */
    private int retryCount = 5;
    /**
     * HTTP请求URL
     */
    private String url;
    private byte[] body;
    private RequestListener callback;
    private String method;
    private String errorMessage = "";
    /**
     * 最后请求时间
     */
    public long lastRequestTime = 0L;
    /**
     * HttpRequest 构造函数
     */
    public HttpRequest(String url, byte[] body, RequestListener callback) {
        // The constructor keeps the caller's array. getBody and setBody work on copies.
        this.url = url;
        this.body = body;
        this.callback = callback;
        // Requests default to GET.
        this.method = "GET";
    }
    public final void setUrl(String url) {
        this.url = url;
    }
    public final String getMethod() {
        return method;
    }
    public final void setMethod(String method) {
        this.method = method;
    }
    public final String getUrl() {
        return url;
    }
    public final RequestListener getCallback() {
        return callback;
    }
    /**
     * Returns a fresh copy, or null when there is no body.
     */
    public final byte[] getBody() {
        byte[] copy = null;
        if(body != null) {
            copy = new byte[body.length];
            System.arraycopy(body, 0, copy, 0, copy.length);
        }
        return copy;
    }
    /**
     * Stores a copy, so later changes by the caller do not affect the request. Null clears the
     * body.
     */
    public final void setBody(byte[] body) {
        this.body = null;
        if(body != null) {
            this.body = new byte[body.length];
            System.arraycopy(body, 0, this.body, 0, this.body.length);
        }
    }
    public final String getErrorMessage() {
        return errorMessage;
    }
    /**
     * 设置错误信息
     */
    public final void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    /**
     * 获取请求重试次数
     */
    public final int getRetryCount() {
        return retryCount;
    }
}
