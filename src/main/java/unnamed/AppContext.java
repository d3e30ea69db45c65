package unnamed;

// 接收计费请求的结果：1 已发送/已支付，-1 失败
public interface AppContext {
    void notifyResult(int result);
}
