package unnamed;

// 排行榜界面（RankCanvas）外围的游戏画面
public interface MenuBar {
    // 场景背景
    void paintStatus();

    // 左软键按钮
    void paintBanner();

    // 右软键按钮
    void paintBar();

    void setSoundEnabled(boolean enabled);

    void showLoading();

    void goToScene(int nextScene);

    // 页签栏，选中给定页签
    void paintHelp(int index);

    void showMain();

    void startMenu();

    void showGame();
}
