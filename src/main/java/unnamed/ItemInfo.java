package unnamed;

public final class ItemInfo {
  public String name;

  public String description;

  public int score;
}
