package unnamed;

// The game screen's frame around the ranking scenes (RankCanvas)
public interface MenuBar {
    // background of the scene
    void paintStatus();

    // left soft key button
    void paintBanner();

    // right soft key button
    void paintBar();

    void setSoundEnabled(boolean enabled);

    void showLoading();

    void goToScene(int state);

    // tab bar with the given tab selected
    void paintHelp(int index);

    void showMain();

    void startMenu();

    void showGame();
}
