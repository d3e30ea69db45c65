package unnamed;

/**
 * A plain holder with no behaviour. Fields start as null or 0.
 */
public final class TagInfo {
    public String dataValue;// 挑战数据
    public String uid;// 用户ID
    public int startOffset;// 开始偏移
    public int endOffset;// 结束偏移
    public String nickName;// 昵称
    public int score;
    public int sex;
}
