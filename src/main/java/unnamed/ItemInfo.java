package unnamed;

/**
 * Plain holder with public fields, returned by GameHost.getOpponent.
 */
public final class ItemInfo {
  public String uid;

  public String nickName;

  public int score;
}
