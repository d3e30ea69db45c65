package unnamed;

/** The player's own record (struct id 7). */
public final class UserInfo {
    public String uid;
    public int age;
    public String dataKey;
    public String dataValue;
    public String nickName;
    public int score;
    public int sex;
    public int status;
}
