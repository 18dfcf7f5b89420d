/*
 * Draws a four-row options list from one background strip and sends each choice to saving, help,
 * sound settings or quitting to the main menu. A lazily created singleton keeps its state between
 * openings, and its background pixels are dropped when the screen finishes and reloaded on the
 * next draw. The quit row shows a message, and confirming that message with the row still selected
 * saves and switches scenes.
 */
import javax.microedition.lcdui.Graphics;

public class OptionsMenu extends InfoScreen {
    private CachedImage background;
    private static OptionsMenu instance;

    private OptionsMenu() {
        super(4);
        loadImages();
    }

    private void loadImages() {
        if (background == null) {
            background = CachedImage.load("/systemOptionBasement.png", false);
        }
    }

    public static InfoScreen getInstance() {
        if (instance == null) {
            instance = new OptionsMenu();
        }
        return instance;
    }

    public void renderContent(Graphics g, int y) {
        // Indexed up to itemCount, so the array needs at least that many entries.
        int[] offsets = GameConfig.optionRowOffsets;
        loadImages();
        for (int i = 0; i < itemCount; i++) {
            // Clips to one 61x16 cell per row; rows sit 15 apart, centred on y, so with four items
            // row 0 starts at y-30 and row 3 at y+15.
            g.setClip(curX + offsets[i] - 30, y - 15 * itemCount / 2 + i * 15, 61, 16);
            // The strip stacks one 16-pixel band per row, with highlighted versions 61 pixels to
            // the right; for selected row 2 the image is drawn 91 left of curX + offsets[2] and at
            // y-32, so its third band lands in the clipped cell at y.
            background.draw(g, curX + offsets[i] - 30 - (selectedIndex == i ? 61 : 0),
                    y - 15 * itemCount / 2 + i * 15 - i * 16, 0);
        }
    }

    public void onSelect() {
        switch (state) {
            case STATE_MENU:
                switch (selectedIndex) {
                    case 0:
                        GameCanvas.getInstance().saveGame();
                        showMessage(GameCanvas.getInstance().systemInfo.getString("sys.save"), true, false);
                        break;
                    case 1:
                        showHelp();
                        break;
                    case 2:
                        state = STATE_SOUND;
                        break;
                    case 3:
                        showMessage(GameCanvas.getInstance().systemInfo.getString("sys.quitToMenu"), true, true);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void onConfirm() {
        switch (state) {
            case STATE_MSG:
                // In STATE_MSG, index 0 returns to the list, and index 3 saves before leaving for
                // the main menu. The saveGame, reset, deactivate, switchScene order keeps the save
                // ahead of the scene change.
                switch (selectedIndex) {
                    case 0:
                        state = STATE_MENU;
                        return;
                    case 3:
                        // When quitting from battle, the battle screen is refreshed before the
                        // save.
                        if (GameCanvas.getInstance().currentScene == BattleScreen.getInstance()) BattleScreen.getInstance().refresh();
                        GameCanvas.getInstance().saveGame();
                        onBack();
                        resetPosition();
                        active = false;
                        GameCanvas.getInstance().switchScene(MenuScreen.getInstance(), null);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public void onBack() {
        getInstance().resetTarget();
        MapSelectScreen.getInstance().state = 0;
        if (GameCanvas.getInstance().currentScene == BattleScreen.getInstance()) BattleScreen.getInstance().resume(false);
    }

    public void onFinish() {
        super.onFinish();
        // releaseImage keeps the same CachedImage, so loadImages skips it and the next draw
        // reloads the pixels.
        background = CachedImage.releaseImage(background);
    }
}
