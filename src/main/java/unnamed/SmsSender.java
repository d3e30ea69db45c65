package unnamed;

import javax.microedition.midlet.MIDlet;

public class SmsSender implements PlatformBridge, Runnable {
    private String defaultPort;
    /** 短信目标号码 */
    protected String  shortCode;
    /** 短信内容 */
    protected String  content;
    /** 应用监听器 */
    protected AppContext listener;

    public SmsSender(AppContext listener) {
        this.listener   = listener;
        defaultPort  = "50000";
        this.shortCode   = "10086";
        this.content        = "";
    }

    private SmsSender(
        AppContext listener, String shortCode, String content) {
        this.listener   = listener;
        defaultPort  = "50000";
        this.shortCode   = shortCode;
        this.content        = content;
    }

     public void run() {
        // 直接通知监听器结果 1
        listener.notifyResult(1);
     }
     public  int attach(MIDlet midlet) {
         return 0;
     }

    public final void setProperty(String key, String value) {
        String moUrl = "";

        char[] destNum = key.toCharArray();
        if (destNum[0] == '1' && destNum[1] == '0')
        {
            // sms://10xx
            moUrl = "sms://" + key;
        }
        else
        {
            // 无 '+' 前缀时补上
            if (destNum[0] != '+')
            {
                moUrl = "sms://+" + key;
            }

            // +8610086格式
            if (destNum[0] == '+')
            {
                moUrl = "sms://" + key;
            }
        }

        SmsSender gate = new SmsSender(listener, moUrl, value);
        Thread  thread = new Thread(gate);
        thread.start();
    }

    public void reportStatus(int code, String appid, String channel) {
        BillingService.order(listener, code, appid, channel);
    }

    public int getStatus() {
        return 0;
    }
}
