package unnamed;

// 排行榜界面（RankCanvas）外围的游戏画面
public interface MenuBar {
    // 场景背景
    void paintBackground();

    // 左软键按钮
    void paintLeftButton();

    // 右软键按钮
    void paintRightButton();

    void setPauseScreenEnabled(boolean enabled);

    void showChallengeMenu();

    /**
     * Moves to the scene numbered nextScene; the numbering belongs to the implementer.
     */
    void goToScene(int nextScene);

    // 页签栏，选中给定页签
    void paintTabs(int index);

    void showMain();

    void startChallenge();

    void showGame();
}
