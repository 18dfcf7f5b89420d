/*
 * Owns the game-wide state (unit type tables, skills, medals, unlock flags, map and level
 * progress) and runs the frame loop on its own thread. Key callbacks only record keys as numbered
 * slots in two KeyState objects. Each loop pass then hands pressed and released keys to the
 * current scene, updates the game, repaints, and pads the frame to at least 50 ms. Progress is
 * kept in one record of the "Mo" record store; saveGame and loadGame must write and read the
 * fields in the same order. loadSprites must run before loadGame or resetGame, because both use
 * the tables and KeyState it builds.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameCanvas extends FullCanvas implements Runnable {

    // ───── fields ─────
    public CachedImage skillLevelIcon;
    private CachedImage softKeyImage, headRoanImage, headOfficerImage;
    public CachedImage infoPanelImage, medalImage;
    public CachedImage medalLockedImage;
    public CachedImage barsImage, barsWideImage, barLightImage, barRemnantImage;

    public UnitType[] defenders;
    public UnitType[] attackers;
    public UnitType[] remnants;
    public UnitType[] ammos;
    public Vector medals;
    public KeyState unlockedTowers;
    public KeyState pressedKeys, releasedKeys;
    public Skill[] skills;
    public boolean[] mapUnlocked;
    public boolean[] modeUnlocked;

    public Scene currentScene;
    public Thread thread;
    public ResourceBundle systemInfo;
    public ResourceBundle buffInfo;
    public Font font;
    public long frameTime;
    /**
     * Durations in milliseconds of the last shown frame's four phases, in this order: pressed
     * keys, released keys, update, then repaint.
     */
    private long[] phaseTimes = new long[4];
    /**
     * Only messages[0] is drawn, by drawMessage, and a null entry means no message.
     */
    public StringBuffer[] messages = new StringBuffer[10];

    public boolean paused;
    private boolean initialized = true;
    public boolean soundOn = false;
    public int spareCounter = 0;
    public int spareValue = 0;
    // progress: map index and level within the map
    public int currentLevel, currentMap, stars;
    /**
     * Taken from BattleScreen's money in advanceLevel and kept across sessions by saveGame and
     * loadGame.
     */
    public int savedMoney;
    /**
     * Hold the raw code and mapped game action of the latest key event, whether it was a press or
     * a release.
     */
    public int keyCode, gameAction;
    public int mapCount;
    /**
     * Animation counters stepped once per unpaused update by advanceAnimation; drawBar uses them
     * as the horizontal shift of the light strip.
     */
    public int barLightOffset, barWideOffset, barRemnantOffset;

    private static GameCanvas instance;

    // ───── singleton & lifecycle ─────
    public static GameCanvas getInstance() {
        // The instance is created lazily here. The constructor also assigns instance, so
        // getInstance returns whichever canvas was built most recently.
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    public GameCanvas() {
        this.skills = new Skill[24];
        this.mapUnlocked = new boolean[3];
        this.modeUnlocked = new boolean[4];

        // Set before the splash scene loads and the thread starts, so getInstance returns this
        // object from here on and never builds a second canvas.
        instance = this;
        CachedImage.setUseDrawRegion(true);

        systemInfo = new ResourceBundle("/system.info");
        buffInfo = new ResourceBundle("/buff.info");

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The width of one CJK glyph. drawPausedScreen centres its Chinese lines with it: four
        // glyphs are offset by 2*fontSize, five by 5*fontSize/2.
        GameConfig.fontSize = font.charWidth('中');
        GameConfig.fontHeight = font.getHeight();

        // Screen size and layout values are fixed constants here and are not read from the device.
        GameConfig.screenWidth = 240;
        GameConfig.screenHeight = 320;
        GameConfig.mapLeft = 304;
        GameConfig.mapTop = 263;
        GameConfig.cellWidth = 262;
        GameConfig.talkPanelRestY = 266;
        GameConfig.frameCount = 284;
        GameConfig.talkPortraitY = 246;
        GameConfig.scrollY = 257;

        pressedKeys = new KeyState();
        releasedKeys = new KeyState();

        // The splash scene is the first current scene; it is loaded with null items before the
        // loop starts, so the first frame already has a scene.
        currentScene = SplashScreen.getInstance();
        currentScene.load(null);

        mapCount = systemInfo.getInt("map.sum");

        // The loop in run keeps going only while this field still refers to the running thread.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Each image is loaded only while its field is null, so repeated calls reuse the images
     * already held.
     */
    private void loadBarImages() {
        if (barsWideImage == null) {
            barsWideImage = CachedImage.load("barsWide.png", false);
        }
        if (barsImage == null) {
            barsImage = CachedImage.load("bars.png", false);
        }
        if (barLightImage == null) {
            barLightImage = CachedImage.load("barLight.png", false);
        }
        if (barRemnantImage == null) {
            barRemnantImage = CachedImage.load("barRemnant.png", false);
        }
    }

    public void loadImages() {
        if (softKeyImage == null) {
            softKeyImage = CachedImage.load("/softKey.png", true);
        }
        loadBarImages();
        // headOfficerImage has no check of its own; it is loaded together with headRoanImage under
        // that image's null check.
        if (headRoanImage == null) {
            headRoanImage = CachedImage.load("headRoan.png", false);
            headOfficerImage = CachedImage.load("headOfficer.png", false);
        }
        if (medalLockedImage == null) {
            medalLockedImage = CachedImage.load("medalLocked.png", false);
        }
        if (skillLevelIcon == null) {
            skillLevelIcon = CachedImage.load("iconSkillLevel.png", false);
        }
        // The buff icons are static fields of Buff, so they are shared by every Buff and loaded
        // only once.
        if (Buff.iconImage == null) {
            Buff.iconImage = CachedImage.load("iconBuff.png", false);
        }
        if (Buff.iconHighlightImage == null) {
            Buff.iconHighlightImage = CachedImage.load("iconBuffTime.png", false);
        }
    }

    /**
     * Map i is unlocked once currentMap reaches i, and its flag stops the message from being
     * queued again. Example: with currentMap 1, maps 0 and 1 are unlocked, each once. Only modes 0
     * and 1 are unlocked here, both on map 0 (at levels 1 and 4).
     */
    public void checkUnlocks() {
        for (int i = 0; i < 3; i++) {
            if (!mapUnlocked[i] && currentMap >= i) {
                mapUnlocked[i] = true;
                MapSelectScreen.getInstance().queueMessage(
                    getInstance().systemInfo.getString("lock.map" + i));
            }
        }
        if (!modeUnlocked[0] && currentMap == 0 && currentLevel == 1) {
            modeUnlocked[0] = true;
            MapSelectScreen.getInstance().queueMessage(
                getInstance().systemInfo.getString("lock.mode0"));
        }
        if (!modeUnlocked[1] && currentMap == 0 && currentLevel == 4) {
            modeUnlocked[1] = true;
            MapSelectScreen.getInstance().queueMessage(
                getInstance().systemInfo.getString("lock.mode1"));
        }
    }

    // ───── tower unlock ─────
    public void unlockTower(int i) {
        unlockedTowers.setKey(i, 1);
        MapSelectScreen.getInstance().queueMessage(
            getInstance().systemInfo.getString("lock.tower" + i));
        saveGame();
    }

    /**
     * Requires unlockedTowers to exist, which loadSprites or resetGame arranges.
     */
    public boolean isTowerUnlocked(int i) {
        return unlockedTowers.isPressed(i);
    }

    // ───── skills ─────
    private void loadSkills() {
        // Every Skill is built in the first loop before the second loop recalculates any cost.
        ResourceBundle rb = new ResourceBundle("/skill.info");
        for (int i = 0; i < skills.length; i++) {
            skills[i] = new Skill(i, rb);
        }
        for (int i = 0; i < skills.length; i++) {
            skills[i].recalculateCost();
        }
    }

    // ───── sprites ─────
    public void loadSprites() {
        // Skills are rebuilt from skill.info before the unit tables, on every call.
        loadSkills();
        ResourceBundle rb = new ResourceBundle("/sprite.info");

        String[] names = rb.getStringArray("defenders");
        defenders = new UnitType[names.length];
        for (int i = 0; i < defenders.length; i++) {
            defenders[i] = new UnitType(names[i], i, rb);
        }
        // Created only when absent, so tower unlocks already held survive a reload of the sprites.
        // When it is created, towers with openLevel 0 or less start unlocked.
        if (unlockedTowers == null) {
            unlockedTowers = new KeyState();
            for (int i = 0; i < defenders.length; i++) {
                if (defenders[i].openLevel <= 0) {
                    unlockedTowers.setKey(i, 1);
                }
            }
        }

        names = rb.getStringArray("attackers");
        attackers = new UnitType[names.length];
        for (int i = 0; i < attackers.length; i++) {
            attackers[i] = new UnitType(names[i], i, rb);
        }

        // The resource key is spelled "remnents" in sprite.info and must match it.
        names = rb.getStringArray("remnents");
        remnants = new UnitType[names.length];
        for (int i = 0; i < remnants.length; i++) {
            remnants[i] = new UnitType(names[i], i, rb);
        }

        names = rb.getStringArray("ammos");
        ammos = new UnitType[names.length];
        for (int i = 0; i < ammos.length; i++) {
            ammos[i] = new UnitType(names[i], i, rb);
        }

        ResourceBundle medalRb = new ResourceBundle("/medal.info");
        medals = new Vector();
        // Medals are read from medal0 upward until a name is missing, so the indices must run
        // unbroken from 0. With medal0, medal1 and medal3, only two medals are built.
        for (int i = 0; medalRb.getString("medal" + i + ".name") != null; i++) {
            medals.addElement(new Medal(i, medalRb));
        }
    }

    /**
     * Uses the four tables, so loadSprites must have run first.
     */
    public void releaseUnitSprites() {
        for (int i = 0; i < defenders.length; i++) {
            defenders[i].releaseSprites();
        }
        for (int i = 0; i < attackers.length; i++) {
            attackers[i].releaseSprites();
        }
        for (int i = 0; i < remnants.length; i++) {
            remnants[i].releaseSprites();
        }
        for (int i = 0; i < ammos.length; i++) {
            ammos[i].releaseSprites();
        }
    }

    /**
     * Tower prices and upgrade times, and the life of towers and castles, follow the current
     * skill levels. Called whenever those levels change: bought, loaded or cleared.
     */
    public void applySkills() {
        for (int i = 0; i < defenders.length; i++) {
            defenders[i].applyDefenderPrice();
            defenders[i].applyDefenderUpdate();
            defenders[i].applyLifeBonus();
        }
        for (int i = 0; i < remnants.length; i++) {
            remnants[i].applyLifeBonus();
        }
    }

    public void freeMemory() {
        System.gc();
    }

    // ───── screen event handlers ─────
    public void pauseGame() {
        // BattleScreen's own paused flag is set too. Music is stopped only when sound is on.
        paused = true;
        BattleScreen.getInstance().paused = true;
        if (soundOn) {
            currentScene.stopMusic();
        }
        repaint();
    }

    public void showNotify() {
    }

    /**
     * Leaving the screen pauses the game. showNotify does nothing, so play resumes only by key in
     * keyPressed.
     */
    public void hideNotify() {
        pauseGame();
    }

    public void paint(Graphics g) {
        long startTime = System.currentTimeMillis();
        // While paused, the pause screen replaces the scene; the message line is drawn on top in
        // both cases.
        if (paused) {
            drawPausedScreen(g);
        } else {
            currentScene.draw(g);
        }
        drawMessage(g);
        drawDebugOverlay(g, 4, 4, startTime);
    }

    private void drawDebugOverlay(Graphics g, int x, int y, long timestamp) {
    }

    private void drawPausedScreen(Graphics g) {
        int w = GameConfig.screenWidth;
        int h = GameConfig.screenHeight;
        // The pause screen resets the clip to the full screen and blacks it out before drawing the
        // two centred lines. The first line sits one line height plus 2 px above the middle.
        g.setClip(0, 0, w, h);
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        int startY = h / 2 - GameConfig.fontHeight;

        GfxUtil.drawWrappedText(g, "游戏暂停".toCharArray(), font,
            GameConfig.fontHeight, 0, 512,
            w / 2 - GameConfig.fontSize * 2, h / 2 - 2 - GameConfig.fontHeight,
            0, 0, 0, w, h, 0xffffff, false, false, 0);

        GfxUtil.drawWrappedText(g, "确认键恢复".toCharArray(), font,
            GameConfig.fontHeight, 0, 512,
            w / 2 - GameConfig.fontSize * 5 / 2, h / 2,
            0, 0, 0, w, h, 0xffffff, false, false, 0);
    }

    /**
     * The clip is the 32x32 bottom-right cell. softKeyImage is drawn shifted left so that one
     * 32-px column range falls into it: columns 32 to 63 here, 128 to 159 for the middle button
     * and 64 to 95 for the left one.
     */
    public void drawButtonRight(Graphics g) {
        g.setClip(GameConfig.screenWidth - 32, GameConfig.screenHeight - 32, 32, 32);
        softKeyImage.draw(g, GameConfig.screenWidth - 32 - 32, GameConfig.screenHeight - 32, 0);
    }

    public void drawButtonMiddle(Graphics g) {
        g.setClip(GameConfig.screenWidth - 32, GameConfig.screenHeight - 32, 32, 32);
        softKeyImage.draw(g, GameConfig.screenWidth - 32 - 128, GameConfig.screenHeight - 32, 0);
    }

    public void drawButtonLeft(Graphics g) {
        g.setClip(GameConfig.screenWidth - 32, GameConfig.screenHeight - 32, 32, 32);
        softKeyImage.draw(g, GameConfig.screenWidth - 32 - 64, GameConfig.screenHeight - 32, 0);
    }

    /**
     * Bottom-left cell. With hasSpare, columns 96 to 127 are drawn first, then columns 0 to 31 are
     * drawn over them in the same cell.
     */
    public void drawSideButtons(Graphics g, boolean hasSpare) {
        g.setClip(0, GameConfig.screenHeight - 32, 32, 32);
        if (hasSpare) {
            softKeyImage.draw(g, -96, GameConfig.screenHeight - 32, 0);
        }
        softKeyImage.draw(g, 0, GameConfig.screenHeight - 32, 0);
    }

    public void drawSpareLeft(Graphics g, boolean hasSpare) {
    }

    public void drawSpareRight(Graphics g, boolean hasSpare) {
    }

    // ───── message bar ─────
    private void drawMessage(Graphics g) {
        // Only the first entry is drawn, and only when it is not null.
        if (messages[0] != null) {
            GfxUtil.drawText(g, messages[0].toString(), font,
                GameConfig.fontHeight, 2, 42, 0);
        }
    }

    // ───── HP / progress bar ─────
    public void drawBar(Graphics g, int barX, int barY,
                        int current, int max, int row, int style,
                        int xOffset, int maxWidth) {
        CachedImage barImg;
        int frame;
        // Style 0 uses bars with barLightOffset, style 1 uses barsWide with barWideOffset, and any
        // other value uses barRemnant with barRemnantOffset.
        switch (style) {
        case 0: {
            barImg = barsImage;
            frame = barLightOffset;
            break;
        }
        case 1: {
            barImg = barsWideImage;
            frame = barWideOffset;
            break;
        }
        default: {
            barImg = barRemnantImage;
            frame = barRemnantOffset;
            break;
        }
        }

        // Each row of the bar image is 11 px tall. Drawing the image raised by row*11 while
        // keeping the region at barY shows just that row.
        int height = 11;
        int width;
        // A positive maxWidth sets the full bar width; zero or less uses the width of the bar
        // image.
        if (maxWidth > 0) {
            width = maxWidth;
        } else {
            width = barImg.getImage().getWidth();
        }

        // The fill width is current*width/max, so max must not be zero. Example: current 30, max
        // 120 and width 64 give a 16-px fill.
        barImg.drawClipped(g, barX, barY - row * height,
            0, 0, barX, barY,
            current * width / max, height);
        // The light strip is shifted right by the animation offset inside the same fill rectangle,
        // so it slides across the fill as the offset advances.
        barLightImage.drawClipped(g, barX + frame, barY,
            0, 0, barX, barY,
            current * width / max, height);
    }

    /**
     * Each counter wraps on its own: light at 32, wide at 78 and remnant at 111. The loop waits
     * until each frame lasts at least 50 ms, so the light cycle takes at least 1.6 s.
     */
    public void advanceAnimation() {
        barLightOffset++;
        if (barLightOffset >= 32) {
            barLightOffset = 0;
        }
        barWideOffset++;
        if (barWideOffset >= 78) {
            barWideOffset = 0;
        }
        barRemnantOffset++;
        if (barRemnantOffset >= 111) {
            barRemnantOffset = 0;
        }
    }

    private void updateGame() {
        // While paused nothing advances, and playMusic is not called either.
        if (!paused) {
            currentScene.update();
            Cursor.getInstance().update();
            advanceAnimation();
            currentScene.playMusic(soundOn);
        }
    }

    /**
     * The TransitionScene singleton becomes current and is loaded first, then given the previous
     * scene, the next scene and the items.
     */
    public void switchScene(Scene nextScene, Vector items) {
        Scene prev = currentScene;
        currentScene = TransitionScene.getInstance();
        currentScene.load(items);
        ((TransitionScene) currentScene).init(prev, nextScene, items);
    }

    // ───── input handlers ─────
    public void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        gameAction = getGameAction(keyCode);

        // While paused, only FIRE or KEY_NUM5 do anything, and they resume the game. No slot is
        // set, so keys pressed during the pause never reach the scene.
        if (paused) {
            switch (gameAction) {
            case FIRE: {
                resumeGame();
                break;
            }
            }
            switch (keyCode) {
            case KEY_NUM5: {
                resumeGame();
                break;
            }
            }
        } else {
            // Slots: 2 fire, 3 up, 4 down, 5 left, 6 right. Number keys 5, 2, 8, 4 and 6 below set
            // the same slots, so one key may set a slot twice, which changes nothing.
            switch (gameAction) {
            case UP: {
                pressedKeys.setKey(3, 1);
                break;
            }
            case DOWN: {
                pressedKeys.setKey(4, 1);
                break;
            }
            case RIGHT: {
                pressedKeys.setKey(6, 1);
                break;
            }
            case LEFT: {
                pressedKeys.setKey(5, 1);
                break;
            }
            case FIRE: {
                pressedKeys.setKey(2, 1);
                break;
            }
            }
            // The negative codes are the soft keys.
            switch (keyCode) {
            // Slot 0 is set by soft key -6 or star. Slot 1 is set by soft key -7 or pound.
            case -6: {
                logEvent("click Confirm");
                pressedKeys.setKey(0, 1);
                break;
            }
            case KEY_STAR: {
                pressedKeys.setKey(0, 1);
                break;
            }
            case -7:
            case KEY_POUND: {
                pressedKeys.setKey(1, 1);
                break;
            }
            case KEY_NUM6: {
                pressedKeys.setKey(6, 1);
                break;
            }
            case KEY_NUM8: {
                logEvent("click Down");
                pressedKeys.setKey(4, 1);
                break;
            }
            case KEY_NUM4: {
                pressedKeys.setKey(5, 1);
                break;
            }
            case KEY_NUM2: {
                pressedKeys.setKey(3, 1);
                break;
            }
            case KEY_NUM5: {
                pressedKeys.setKey(2, 1);
                break;
            }
            }
        }
    }

    /**
     * Releases are recorded even while paused. Star and pound set no release slot; only soft keys
     * -6 and -7 set slots 0 and 1.
     */
    public void keyReleased(int keyCode) {
        this.keyCode = keyCode;
        gameAction = getGameAction(keyCode);

        switch (gameAction) {
        case UP: {
            releasedKeys.setKey(3, 1);
            break;
        }
        case DOWN: {
            releasedKeys.setKey(4, 1);
            break;
        }
        case RIGHT: {
            releasedKeys.setKey(6, 1);
            break;
        }
        case LEFT: {
            releasedKeys.setKey(5, 1);
            break;
        }
        case FIRE: {
            releasedKeys.setKey(2, 1);
            break;
        }
        }
        switch (keyCode) {
        case -6: {
            releasedKeys.setKey(0, 1);
            break;
        }
        case -7: {
            releasedKeys.setKey(1, 1);
            break;
        }
        case KEY_NUM6: {
            releasedKeys.setKey(6, 1);
            break;
        }
        case KEY_NUM8: {
            releasedKeys.setKey(4, 1);
            break;
        }
        case KEY_NUM4: {
            releasedKeys.setKey(5, 1);
            break;
        }
        case KEY_NUM2: {
            releasedKeys.setKey(3, 1);
            break;
        }
        case KEY_NUM5: {
            releasedKeys.setKey(2, 1);
            break;
        }
        }
    }

    /**
     * The key state is cleared once the scene has seen a key in it, so each press is handled in
     * one frame only.
     */
    private void processPressed(KeyState keys) {
        currentScene.pressEvent(keys);
        if (!keys.isEmpty()) {
            keys.clear();
        }
    }

    /**
     * Runs after the pressed pass in each frame, and the same clearing rule applies to releases.
     */
    private void processReleased(KeyState keys) {
        currentScene.releaseEvent(keys);
        if (!keys.isEmpty()) {
            keys.clear();
        }
    }

    private void resumeGame() {
        // Music restarts before the pause flag is cleared.
        if (soundOn) {
            currentScene.startMusic();
        }
        paused = false;
        // The battle is unpaused only when its state is 1. Its lastFrameTime is reset to the
        // moment of resume.
        if (BattleScreen.getInstance().state == 1) {
            BattleScreen.getInstance().paused = false;
            BattleScreen.getInstance().lastFrameTime = System.currentTimeMillis();
        }
        // serviceRepaints makes the pause screen give way to the scene at once, without waiting
        // for the next loop pass.
        repaint();
        serviceRepaints();
    }

    public void logEvent(String msg) {
    }

    // ───── game loop ─────
    public void run() {
        // If an exit was requested before the thread started, no loop runs.
        if (gameMIDlet.exitRequested) {
            return;
        }
        Thread t = Thread.currentThread();
        try {
            // Setting thread to anything else ends the loop after the current pass.
            while (t == thread) {
                long frameStart = System.currentTimeMillis();
                long phaseStart = System.currentTimeMillis();
                // Input, update and drawing happen only while the canvas is shown. The timing and
                // exitIfRequested still run when it is hidden.
                if (isShown()) {
                    processPressed(pressedKeys);
                    phaseTimes[0] = System.currentTimeMillis() - phaseStart;

                    phaseStart = System.currentTimeMillis();
                    processReleased(releasedKeys);
                    phaseTimes[1] = System.currentTimeMillis() - phaseStart;

                    phaseStart = System.currentTimeMillis();
                    updateGame();
                    phaseTimes[2] = System.currentTimeMillis() - phaseStart;

                    phaseStart = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    phaseTimes[3] = System.currentTimeMillis() - phaseStart;

                }
                // frameTime counts the whole pass. Example: an 18-ms pass waits 32 ms, while a
                // 70-ms pass does not wait.
                frameTime = System.currentTimeMillis() - frameStart;
                if (frameTime < 50L) {
                    synchronized (this) {
                        wait(50L - frameTime);
                    }
                }
                // The exit check runs on every pass, including passes made while the canvas is
                // hidden.
                gameMIDlet.exitIfRequested();
            }
        } catch (InterruptedException e) {
        }
    }

    // ───── game progress ─────
    public boolean advanceLevel() {
        boolean finished = false;
        // The battle's money is stored before progress moves on, so the save below includes it.
        savedMoney = BattleScreen.getInstance().money;

        currentLevel++;
        // Five levels per map. Example: map 0 at level 4 moves to map 1 at level 0, which unlocks
        // tower 3.
        if (currentLevel >= 5) {
            currentMap++;
            currentLevel = 0;
        } else if (currentMap == 0 && currentLevel != 1) {
            // no-op
        }

        // Finishing map 2 wraps progress back to map 0 at level 1 and returns true. That state
        // also unlocks towers 0 to 2 below.
        if (currentMap >= 3) {
            finished = true;
            currentMap = 0;
            currentLevel = 1;
        }

        if (currentMap == 0 && currentLevel == 1) {
            // Each unlockTower call saves on its own, and the method saves once more at the end.
            unlockTower(0);
            unlockTower(1);
            unlockTower(2);
        }
        if (currentMap == 1 && currentLevel == 0) {
            unlockTower(3);
        }
        if (currentMap == 2 && currentLevel == 0) {
            unlockTower(4);
        }
        if (currentMap == 3 && currentLevel == 0) {
            unlockTower(5);
        }

        saveGame();
        return finished;
    }

    /**
     * Progress, tower unlocks, stars, skills, medals and unlock flags are rebuilt in memory only.
     * Nothing is saved here, and savedMoney is left unchanged.
     */
    public void resetGame() {
        currentMap = 0;
        currentLevel = 0;
        unlockedTowers = new KeyState();
        // Needs defenders, so loadSprites must have run first.
        for (int i = 0; i < defenders.length; i++) {
            if (defenders[i].openLevel <= 0) {
                unlockedTowers.setKey(i, 1);
            }
        }
        stars = 0;
        loadSkills();
        applySkills();
        Medal.resetStats();
        medals = new Vector();
        ResourceBundle rb = new ResourceBundle("/medal.info");
        for (int i = 0; rb.getString("medal" + i + ".name") != null; i++) {
            medals.addElement(new Medal(i, rb));
        }
        mapUnlocked = new boolean[3];
        modeUnlocked = new boolean[4];
        // Medal.stats is replaced with a new 3x2 array after resetStats.
        Medal.stats = new int[3][2];
    }

    // ───── RMS save / load ─────
    public void saveGame() {
        RecordStore store = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            // The store is created if missing.
            store = RecordStore.openRecordStore("Mo", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Record layout: map, level, tower bits as a long, stars, each skill, medal stats,
            // each medal level, savedMoney, three map flags, then four mode flags. loadGame reads
            // them in this order.
            dos.writeInt(currentMap);
            dos.writeInt(currentLevel);
            dos.writeLong(unlockedTowers.getBits());
            dos.writeInt(stars);

            for (int i = 0; i < skills.length; i++) {
                skills[i].save(dos);
            }
            Medal.saveStats(dos);
            for (int i = 0; i < medals.size(); i++) {
                ((Medal) medals.elementAt(i)).saveLevel(dos);
            }
            dos.writeInt(savedMoney);
            for (int i = 0; i < mapUnlocked.length; i++) {
                dos.writeBoolean(mapUnlocked[i]);
            }
            for (int i = 0; i < modeUnlocked.length; i++) {
                dos.writeBoolean(modeUnlocked[i]);
            }

            byte[] data = baos.toByteArray();
            // The game is kept in one record. The first save adds it, and a fresh store numbers it
            // 1; later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dos != null) {
                try { dos.close(); } catch (IOException e) {}
            }
            if (baos != null) {
                try { baos.close(); } catch (IOException e) {}
            }
            if (store != null) {
                try { store.closeRecordStore(); } catch (RecordStoreException e) {}
            }
        }
    }

    public void loadGame() {
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            // Opened without creating, so when no save exists the exception is caught and all
            // fields keep their values.
            store = RecordStore.openRecordStore("Mo", false);
            byte[] data = store.getRecord(1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            currentMap = dis.readInt();
            currentLevel = dis.readInt();
            // Needs unlockedTowers, skills and medals already built by loadSprites.
            unlockedTowers.setBits(dis.readLong());
            stars = dis.readInt();

            for (int i = 0; i < skills.length; i++) {
                skills[i].load(dis);
            }
            // Costs are recalculated and skills applied to the towers only after every skill level
            // has been read.
            for (int i = 0; i < skills.length; i++) {
                skills[i].recalculateCost();
            }
            applySkills();

            Medal.loadStats(dis);
            for (int i = 0; i < medals.size(); i++) {
                ((Medal) medals.elementAt(i)).loadLevel(dis);
            }
            savedMoney = dis.readInt();
            for (int i = 0; i < mapUnlocked.length; i++) {
                mapUnlocked[i] = dis.readBoolean();
            }
            for (int i = 0; i < modeUnlocked.length; i++) {
                modeUnlocked[i] = dis.readBoolean();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try { dis.close(); } catch (IOException e) {}
            }
            if (bais != null) {
                try { bais.close(); } catch (IOException e) {}
            }
            if (store != null) {
                try { store.closeRecordStore(); } catch (RecordStoreException e) {}
            }
        }
    }

    // ───── sprite drawing utility ─────
    public void drawImageRegion(Graphics g, CachedImage image, int transform,
                                int srcX, int srcY, int srcW, int srcH,
                                int destX, int destY, int clipX, int clipY,
                                int clipW, int clipH) {
        // The clip is set first, so it limits whichever draw call follows.
        g.setClip(clipX, clipY, clipW, clipH);
        // For transform 0, the drawRegion mode draws the region directly. Otherwise the whole image
        // is drawn shifted by (srcX, srcY), so the source region lands at dest and the clip cuts
        // away the rest.
        if (transform == 0) {
            if (CachedImage.useDrawRegion) {
                g.drawRegion(image.getImage(), srcX, srcY, srcW, srcH,
                    transform, destX, destY, 0);
            } else {
                g.drawImage(image.getImage(), destX - srcX, destY - srcY, 0);
            }
        } else {
            // Non-zero transforms always use drawRegion, whatever useDrawRegion holds.
            g.drawRegion(image.getImage(), srcX, srcY, srcW, srcH,
                transform, destX, destY, 0);
        }
    }
}
