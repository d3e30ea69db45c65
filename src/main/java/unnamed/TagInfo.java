package unnamed;

public final class TagInfo {
    public String kind;// 类型
    public String name;// 名称
    public int startOffset;// 开始偏移
    public int endOffset;// 结束偏移
    public String value;// 内容
    public int score;
    public int sex;
}
