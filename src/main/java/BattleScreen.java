/*
 * Runs one battle on a tile map as a singleton scene. load reads the mode from its argument vector
 * and builds everything from the shared config: the money, map, castle, unit lists and either a
 * wave schedule or an insane-mode spawn stream. start plays a short intro; after it, update runs
 * every frame through the timers, camera, units, spawning and the panels, and the integer state
 * picks which panel shows and which handler pressEvent calls. Spawn schedules use elapsedTime
 * minus buildPhaseTime, so the tutorial build phase freezes them. draw paints ground, depth-sorted
 * units, effects and UI in fixed layers, and unload releases images, sprites and lists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Battle scene: map and cursor, building and upgrading defenders, attacker waves,
 * tutorial dialogs and the win/lose panels.
 */
public class BattleScreen extends Scene {

    /**
     * Single shared scene. load resets the per-battle fields but keeps images that are still
     * non-null, so assets loaded in one battle can be reused in the next unless unload released
     * them.
     */
    private static BattleScreen instance;
    public Vector initArgs;     // {Boolean campaignMode, Integer mapIndex/mapId, Integer levelIndex/subMode}
    /**
     * Counts buildings added through addBuilding, including prebuilt ones; load resets it to 0.
     */
    private int buildCount = 0;
    public boolean campaignMode;
    /**
     * Campaign map and level numbers, used to form config keys of the form
     * "e<mapIndex>.l<levelIndex>..."; unload resets both to 0.
     */
    public int mapIndex;
    public int levelIndex;
    /**
     * Map number used for the map, tile and castle config keys, the endless-mode key prefix and
     * the per-mode best scores in Medal.stats.
     */
    public int mapId;
    private int subMode;        // 0 = waves, 1 = insane
    public TileMap tileMap;
    public int mapOffsetX;
    public int mapOffsetY;
    private CachedImage spCloudImage;
    private int cloudX;
    private int cloudY;
    private Sprite cursorInSprite;
    private Sprite cursorOutSprite;
    private Sprite arrowSprite;
    /**
     * Cursor cell in 32 px building cells, not 16 px tiles; the cursor's pixel position is the
     * cell times 32.
     */
    private int cursorCol;
    private int cursorRow;
    private int cursorPixelX;   // drawn cursor position, moves towards the target
    private int cursorPixelY;
    /**
     * Pixel position the drawn cursor is moving towards; updateCamera recomputes it each frame
     * from cursorCol and cursorRow.
     */
    private int targetPixelX;
    private int targetPixelY;
    private CachedImage downArrowImage;
    private CachedImage topBarImage;
    private CachedImage sciNumImage;
    /**
     * Frame counter that runs from 0 to 111 and then wraps to 0.
     */
    private int animFrame;
    /**
     * While true, elapsedTime stops and enemies, projectiles, castle, buildings, clouds and
     * effects are not updated; start, menus, dialogs and the resume animation set it, and resume
     * clears it.
     */
    public boolean paused = false;
    public boolean inBuildPhase = false;
    /**
     * Milliseconds played while not paused; wave and spawn schedules compare against elapsedTime
     * minus buildPhaseTime.
     */
    public long elapsedTime;
    public long lastFrameTime;
    public long buildPhaseTime;     // time spent in the tutorial build phase
    public long buildPhaseTick;
    // 0=start animation 1=playing 2=build menu 3=upgrade menu 4=tutorial notice 5=tutorial dialog
    // 6=win panel 7=win confirm 8=lose panel 9=lose confirm 10=menu 11=resume animation
    public int state;
    private static final String[] modeNames = {"pass", "rebirth", "money", "david", "sideWinder", "hutchison"};
    private CachedImage buildIconImage;
    private Sprite buildingBackSprite;
    /**
     * Left edge of the build icon column; it slides towards panelTargetX and the column is hidden
     * while it equals the screen width.
     */
    private int panelX;
    private int panelTargetX;
    /**
     * Top of the first build icon; icons are 32 px high and stacked 34 px apart, ending 62 px
     * above the bottom. With 6 defenders on a 320 px screen this is 320 - 62 - 204 = 54.
     */
    private int panelBaseY;
    /**
     * Index into GameCanvas defenders for the build menu; up and down keys wrap it around.
     */
    private int selectedIndex;
    private long selectionChangeTime;  // when the selection last changed
    private boolean showBuildInfo;  // true after hovering a building for a second
    /**
     * Placed defenders; draw and updateBuildings use the list index, and removal happens when a
     * building reaches state 8.
     */
    public BuildingList buildingList;
    /**
     * Live attackers; updateEnemies removes an attacker once its state becomes 8.
     */
    public Vector enemies;
    public Castle castle;
    public Vector projectiles;
    private Sprite pauseSprite;
    public int difficulty;
    public Sprite attackEffectSprite;
    public Sprite attackEffectSprite2;
    /**
     * Building on the cursor cell, or null on an empty cell; it is looked up again when the cursor
     * moves or the game resumes, and cleared when that building is removed.
     */
    private Building selectedBuilding;
    private CachedImage priceTagImage;
    private CachedImage numPriceImage;
    private CachedImage updateBackImage;
    private CachedImage buttonUpdateImage;
    /**
     * Row in the upgrade menu: 0 is power, 1 is fire speed, 2 is range, the same order as
     * upgradeAvailable and the drawn price list.
     */
    private int upgradeRow;
    /**
     * For the selected building, one flag per upgrade row, set while that level is still below 2.
     */
    private boolean[] upgradeAvailable;
    private int upgradeCursorX;
    private int upgradeCursorY;
    private CachedImage updatedStarImage;
    /**
     * Vertical pixel offset of the bright band in range circles; it grows 8 px per frame and wraps
     * at the map height.
     */
    private int sweepY;
    public MessageBox messageBox;
    /**
     * Current funds; building deducts the defender's discountedPrice, and it is compared with
     * prices to grey out icons and buttons.
     */
    public int money;
    private String[] subModeNames;
    private CachedImage talkFrameImage;
    /**
     * Y of the dialog text panel; screenHeight + 20 counts as hidden, and reaching it releases the
     * dialog and its frame image.
     */
    private int talkPanelY;
    private int portraitX;
    private Sprite talkNoticeSprite;
    /**
     * X of the incoming-talk notice; -64 is its hidden position, and it is drawn while it is right
     * of that or while state is 4.
     */
    private int talkNoticeX;
    /**
     * Tutorial talk id; it picks the dialog and the "t<id>..." keys in tutorialInfo for highlights
     * and build requirements.
     */
    private int talkId;
    /**
     * Set by start; update does nothing until then, so load alone shows a still scene.
     */
    private boolean started;
    private Sprite battleStartSprite;
    private SpriteGroup scenery;
    private CachedImage winImage;
    private CachedImage loseImage;
    private int winPanelX;
    private int losePanelX;
    /**
     * Shown in the top bar in insane mode; there, campaign mode compares it with enemySum for the
     * win, and endless mode stores it as the best score.
     */
    public int score;
    private CachedImage slashImage;
    /**
     * Current highlight ellipse as {centre x, centre y, x radius, y radius}; it is drawn only
     * while the centre x is non-zero.
     */
    private int[] highlightCircle = new int[4];
    /**
     * Ellipse the highlight moves towards, read from the current dialog step; all zeros when the
     * step has none.
     */
    private int[] targetCircle = new int[4];
    private ResourceBundle tutorialInfo;
    private int[] pendingBuilds;  // tutorial: {talk id, then type, col, row per building}
    private Sprite buildPosSprite;
    /**
     * Tower unlock bits saved when talk 1 starts its build sequence, and restored when the build
     * phase that leads to talk 5 finishes.
     */
    private long savedUnlocks;
    /**
     * Base time for a new wave schedule; resume(true) sets it to elapsedTime.
     */
    private long waveBaseTime;
    /**
     * Delay from the base time to the first wave, read from "<prefix>.prepareTime".
     */
    private long prepareTime;
    /**
     * Parallel to attackerNames: the spawn count (insane mode) or wave index (unconfigured waves)
     * at which that attacker type becomes available.
     */
    private int[] attackerUnlockAt;
    private String[] attackerNames;
    /**
     * A single effect player shared by every WaveSpawner; starting a wave rewinds it, so
     * overlapping waves restart the same animation.
     */
    private Sprite attackEffectPlayer;
    /**
     * Gap between wave start times and gap between attackers inside one wave, both in ms from
     * "<prefix>.waveIntervalTime".
     */
    private long waveInterval;
    private long attackerInterval;
    private CachedImage waveIconImage;
    private CachedImage waveIconDirImage;
    private CachedImage waveIconNumImage;
    private CachedImage waveIconTypeImage;
    private long elapsedWaveTime;
    private int baseAttackerNum;
    private long elapsedWaveStart;
    /**
     * Number of waves started so far; shown in the top bar, and the tutorial checks it before
     * allowing building or upgrades.
     */
    private int waveCount;
    /**
     * Waves not yet finished spawning, ordered by start time; a wave is removed once all its
     * attackers are out.
     */
    private Vector waveSpawners;
    /**
     * Current gap between insane-mode spawns; it starts at initialSpawnInterval and drops by
     * spawnIntervalStep every spawnSpeedupPeriod ms, down to minSpawnInterval.
     */
    private int currentSpawnInterval;
    private int spawnSpeedupPeriod = 4000;
    private int initialSpawnInterval = 4000;
    private int spawnIntervalStep = 50;
    private int minSpawnInterval = 500;
    private long lastSpawnTime;
    private long lastSpeedupTime;
    private int enemiesSpawned;
    /**
     * Insane mode waits until the wave clock reaches this many ms before it spawns anything.
     */
    private int spawnStartDelay = 2000;
    /**
     * Attacker level numbers that insane mode may spawn, grown by addSpawnType as unlock counts
     * are reached.
     */
    private int[] spawnTypes;
    /**
     * Insane-mode attacker total; -1 means no limit, so spawning goes on and no win is checked.
     */
    private int enemySum;
    private CachedImage insanePanelImage;
    private CachedImage numInsaneImage;
    private CachedImage numCuteImage;

    private BattleScreen() {}

    /**
     * Creates the scene on first use and returns the same object afterwards.
     */
    public static BattleScreen getInstance() {
        if (instance == null) {
            instance = new BattleScreen();
        }
        return instance;
    }

    // edge: 0=top, 1=bottom, 3=left, otherwise right
    private int randomEdgeX(int edge) {
        switch (edge) {
            case 0:
                // narrow band on the first level
                if (mapIndex == 0 && levelIndex == 0) {
                    return GfxUtil.randomInt(tileMap.mapPixelWidth * 2 / 5, tileMap.mapPixelWidth * 3 / 5);
                }
                return GfxUtil.randomInt(tileMap.mapPixelWidth / 10, tileMap.mapPixelWidth * 9 / 10);
            case 1:
                return GfxUtil.randomInt(tileMap.mapPixelWidth / 10, tileMap.mapPixelWidth * 9 / 10);
            case 3:
                return -20;
            default:
                return tileMap.mapPixelWidth + 20;
        }
    }

    /**
     * Pairs with randomEdgeX: top and bottom give 20 px beyond the map, and the sides give a
     * random y in the middle third of the height.
     */
    private int randomEdgeY(int edge) {
        switch (edge) {
            case 0:
                return -20;
            case 1:
                return tileMap.mapPixelHeight + 20;
            case 3:
                return GfxUtil.randomInt(tileMap.mapPixelHeight / 3, tileMap.mapPixelHeight * 2 / 3);
            default:
                return GfxUtil.randomInt(tileMap.mapPixelHeight / 3, tileMap.mapPixelHeight * 2 / 3);
        }
    }

    /**
     * Resets the slide-in panels to their off-screen positions and reads the arguments: campaign
     * mode takes map and level numbers and reads mapId and subMode from config (a subMode of -1
     * means waves), while endless mode takes mapId and subMode directly. The init calls then run
     * in a needed order: loadLevel needs subModeNames, and castle, buildings and effects need
     * tileMap from loadMap. The initial rain or other effect is chosen by mapId.
     */
    public void load(Vector args) {
        started = false;
        inBuildPhase = false;
        talkPanelY = GameConfig.screenHeight + 20;
        portraitX = GameConfig.screenWidth + 102;
        talkNoticeX = -64;
        panelX = GameConfig.screenWidth;
        panelTargetX = GameConfig.screenWidth;
        // One 34 px slot per defender, with 60 + 2 px left free at the bottom.
        panelBaseY = GameConfig.screenHeight - 60 - 2 - 34 * GameCanvas.getInstance().defenders.length;
        score = 0;
        waveCount = 0;
        buildCount = 0;
        Cursor.getInstance().reset();
        attackEffectSprite = new Sprite("/attackEffect.sprite", "/attackEffect.png", false);
        attackEffectSprite2 = new Sprite("/attackEffect.sprite", "/attackEffect.png", false);
        attackEffectPlayer = new Sprite(attackEffectSprite.getAnimation(), false);
        attackEffectPlayer.setActive(false);
        pauseSprite = new Sprite("/pause.sprite", "/pause.png", false);
        // Names per subMode used inside endless config keys; they must be read before loadLevel
        // builds those keys.
        subModeNames = GameCanvas.getInstance().systemInfo.getStringArray("subMode");
        int msgY = GameConfig.screenHeight - 60 - GameConfig.fontHeight * 2 - 2;
        messageBox = new MessageBox(5, 2, msgY, 120, 10, GameCanvas.getInstance().font, GameConfig.fontHeight, 0xFFFFFF, 0x000000, 2000L, true, 0);
        initArgs = args;
        campaignMode = ((Boolean) args.elementAt(0)).booleanValue();
        if (campaignMode) {
            mapIndex = ((Integer) args.elementAt(1)).intValue();
            levelIndex = ((Integer) args.elementAt(2)).intValue();
            // In campaign mode the map, and below it the sub mode, come from config rather than
            // from the arguments.
            mapId = GameCanvas.getInstance().systemInfo.getInt("e" + mapIndex + ".map");
            subMode = GameCanvas.getInstance().systemInfo.getInt("e" + mapIndex + ".l" + levelIndex + ".subMode");
            if (subMode == -1) {
                subMode = 0;
            }
        } else {
            mapId = ((Integer) args.elementAt(1)).intValue();
            subMode = ((Integer) args.elementAt(2)).intValue();
        }
        loadLevel();
        computeMoney();
        loadMap();
        initCastle();
        initBuildings();
        initEnemies();
        initProjectiles();
        loadDownImage();
        spCloudImage = CachedImage.load("spCloud.png", false);
        tutorialInfo = new ResourceBundle("/tut.info");
        if (winImage == null) {
            winImage = CachedImage.load("win.png", false);
        }
        if (loseImage == null) {
            loseImage = CachedImage.load("lose.png", false);
        }
        scenery = new SpriteGroup();
        battleStartSprite = new Sprite("/battleStart.sprite", "/fight.png", false);
        battleStartSprite.setActive(false);
        battleStartSprite.setFrame(0);
        switch (mapId) {
            case 0:
                // Effects.start is given the full map size here and for mapId 2, but the screen
                // size for mapId 1; other maps start no effect.
                Effects.start(10, tileMap, 60, true, true, 0, 0, tileMap.mapPixelWidth * 3 / 2, 0, 0, 0, tileMap.mapPixelWidth, tileMap.mapPixelHeight);
                break;
            case 1:
                Effects.start(2, tileMap, 180, true, false, 0, 0, GameConfig.screenWidth * 3 / 2, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                break;
            case 2:
                Effects.start(5, tileMap, 180, true, true, 0, 0, tileMap.mapPixelWidth * 3 / 2, 0, 0, 0, tileMap.mapPixelWidth, tileMap.mapPixelHeight);
                break;
            default:
                break;
        }
        // Images that are still loaded from an earlier battle are kept.
        loadImages();
        startMusic();
        visible = true;
    }

    /**
     * No-op: locked towers and missing money call it, but it shows nothing.
     */
    public void showHint(int hint, int mode) {}

    /**
     * Creates the battle music player once and plays it only when sound is switched on; stopMusic
     * releases it, so the next call creates a new one.
     */
    public void startMusic() {
        if (sound == null) {
            sound = new SoundPlayer("/battle.mid", "audio/midi", true, true);
        }
        if (GameCanvas.getInstance().soundOn) {
            sound.play();
        }
        super.startMusic();
    }

    public void stopMusic() {
        if (sound != null) {
            sound.release();
            sound = null;
        }
        super.stopMusic();
    }

    /**
     * Each asset loads only when its field is null, so calling this again after a battle reuses
     * whatever unload did not release.
     */
    private void loadImages() {
        if (buttonUpdateImage == null) buttonUpdateImage = CachedImage.load("buttonUpdate.png", false);
        if (updateBackImage == null) updateBackImage = CachedImage.load("uiUpdateBack.png", false);
        if (buildIconImage == null) buildIconImage = CachedImage.load("uiIconBuild.png", false);
        if (waveIconTypeImage == null) waveIconTypeImage = CachedImage.load("waveIconType.png", false);
        if (waveIconNumImage == null) waveIconNumImage = CachedImage.load("waveIconNum.png", false);
        if (priceTagImage == null) priceTagImage = CachedImage.load("priceTag.png", false);
        if (numPriceImage == null) numPriceImage = CachedImage.load("numPrice.png", false);
        if (updatedStarImage == null) updatedStarImage = CachedImage.load("updatedStar.png", false);
        if (talkFrameImage == null) talkFrameImage = CachedImage.load("/talkFrame.png", false);
        if (topBarImage == null) topBarImage = CachedImage.load("uiUp.png", false);
        if (GameCanvas.getInstance().barLightImage == null)
            GameCanvas.getInstance().barLightImage = CachedImage.load("barLight.png", false);
        if (sciNumImage == null) sciNumImage = CachedImage.load("numSci.png", false);
        if (waveIconImage == null) waveIconImage = CachedImage.load("waveIcon.png", false);
        if (waveIconDirImage == null) waveIconDirImage = CachedImage.load("waveIconDir.png", false);
        if (talkNoticeSprite == null) talkNoticeSprite = new Sprite("/talkIncome.sprite", "/talkIncome.png", false);
        if (buildingBackSprite == null) buildingBackSprite = new Sprite("/uiBuildingBack.sprite", "/uiBuildingBack.png", false);
        if (cursorOutSprite == null) cursorOutSprite = new Sprite("/cursorOut.sprite", "/cursorOut.png", false);
        if (cursorInSprite == null) cursorInSprite = new Sprite("/cursorIn.sprite", "/cursorIn.png", false);
        if (numInsaneImage == null) numInsaneImage = CachedImage.load("numInsane.png", false);
    }

    /**
     * Resets both clocks and the frame stamp so the first updateTimers after this sees a small
     * delta, then pauses on the intro animation (state 0).
     */
    public void start() {
        started = true;
        elapsedTime = 0L;
        lastFrameTime = System.currentTimeMillis();
        buildPhaseTime = 0L;
        buildPhaseTick = 0L;
        showStartAnim();
    }

    private void showStartAnim() {
        paused = true;
        state = 0;
    }

    /**
     * Campaign levels read keys under "e<map>.l<level>", endless games under "endless<mapId>.<sub
     * mode name>".
     */
    private void loadLevel() {
        if (campaignMode) {
            loadWaveSet("e" + mapIndex + ".l" + levelIndex);
        } else {
            loadWaveSet("endless" + mapId + "." + subModeNames[subMode]);
        }
    }

    /**
     * The ".newAttacker" array alternates an unlock count and an attacker name, so
     * {"0","a","5","b"} gives unlock counts {0,5} and names {a,b}; an odd last entry is ignored.
     * Sub mode 0 then builds the wave schedule and sub mode 1 the insane spawner; other values
     * build neither.
     */
    private void loadWaveSet(String prefix) {
        String[] monsters = GameCanvas.getInstance().systemInfo.getStringArray(prefix + ".newAttacker");
        attackerUnlockAt = new int[monsters.length / 2];
        attackerNames = new String[monsters.length / 2];
        for (int i = 0; i < attackerNames.length; i++) {
            attackerUnlockAt[i] = Integer.parseInt(monsters[i * 2]);
            attackerNames[i] = monsters[i * 2 + 1];
        }
        prepareTime = GameCanvas.getInstance().systemInfo.getInt(prefix + ".prepareTime");
        switch (subMode) {
            case 0:
                initWaves(prefix);
                break;
            case 1:
                initInsane(prefix);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the insane-mode counters and seeds spawnTypes with every type whose unlock count is
     * 0.
     */
    private void initInsane(String prefix) {
        if (insanePanelImage == null) {
            insanePanelImage = CachedImage.load("insanePanel.png", false);
        }
        lastSpawnTime = 0L;
        lastSpeedupTime = 0L;
        spawnTypes = null;
        enemiesSpawned = 0;
        enemySum = GameCanvas.getInstance().systemInfo.getInt(prefix + ".enemySum");
        addSpawnType();
    }

    // Adds the attacker types that become available after the current number of spawns.
    private void addSpawnType() {
        for (int i = 0; i < attackerUnlockAt.length; i++) {
            if (enemiesSpawned == attackerUnlockAt[i]) {
                if (spawnTypes == null) {
                    spawnTypes = new int[1];
                }
                int[] tmp = new int[spawnTypes.length + 1];
                System.arraycopy(spawnTypes, 0, tmp, 0, spawnTypes.length);
                for (int j = 0; j < GameCanvas.getInstance().attackers.length; j++) {
                    if (attackerNames[i].equals(GameCanvas.getInstance().attackers[j].name)) {
                        tmp[tmp.length - 1] = GameCanvas.getInstance().attackers[j].level;
                        spawnTypes = tmp;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds 10 WaveSpawners, the Vector's initial capacity. The first starts at waveBaseTime +
     * prepareTime and each later one waveInterval after the previous one; with a base of 0,
     * prepareTime 5000 and an interval of 20000 they start at 5000, 25000, 45000 and so on.
     */
    private void initWaves(String prefix) {
        baseAttackerNum = GameCanvas.getInstance().systemInfo.getInt(prefix + ".baseAttackerNum");
        int[] intervals = GameCanvas.getInstance().systemInfo.getIntArray(prefix + ".waveIntervalTime");
        waveInterval = intervals[0];
        attackerInterval = intervals[1];
        elapsedWaveTime = 0L;
        waveCount = 0;
        waveSpawners = new Vector(10);
        long baseTime = waveBaseTime;
        for (int i = 0; i < waveSpawners.capacity(); i++) {
            if (i == 0) {
                baseTime += prepareTime;
            } else {
                baseTime += waveInterval;
            }
            waveSpawners.addElement(new WaveSpawner(baseTime, i));
        }
    }

    /** One wave of attackers, spawned one after another from its start time on. */
    private class WaveSpawner {
        public int index;
        public int level;
        public long startTime;
        public int[] attackerTypes;
        public int spawnIndex;          // 0 = waiting, then 1-based index of the next attacker
        public boolean[] allowedEdges;       // edges the attackers may come from
        public int talkId;
        public int talkDelay;
        public boolean talkDone;
        public int[][] buildPlacements; // {type, col, row} per building
        public int buildDelay;
        public boolean buildDone;

        /**
         * Reads "...wave<index>" from config. A first entry of "-1" means unconfigured; otherwise
         * the entry holds four edge flags, a count, a level and attacker names. It then resolves
         * the names to attacker levels, draws a random type for each attacker, and reads the
         * optional "...Talk" and "...Build" entries.
         */
        public WaveSpawner(long startTime, int index) {
            this.startTime = startTime;
            this.index = index;
            spawnIndex = 0;
            Vector names = new Vector();
            StringBuffer buffer = new StringBuffer();
            boolean configured = true;
            String[] parts;
            if (campaignMode) {
                parts = GameCanvas.getInstance().systemInfo.getStringArray(
                        "e" + mapIndex + ".l" + levelIndex + ".wave" + index);
            } else {
                parts = GameCanvas.getInstance().systemInfo.getStringArray(
                        "endless" + mapId + "." + subModeNames[subMode] + ".wave" + index);
            }
            if (parts[0].equals("-1")) {
                configured = false;
            }
            int count;
            if (configured) {
                // four edge flags, attacker count, level, then attacker names
                allowedEdges = new boolean[4];
                int idx = 0;
                for (int i = 0; i < allowedEdges.length; i++) {
                    // Only the exact text "false" clears a flag; any other text enables that edge.
                    if (parts[idx].equals("false")) {
                        allowedEdges[i] = false;
                    } else {
                        allowedEdges[i] = true;
                    }
                    idx++;
                }
                count = Integer.parseInt(parts[idx]);
                // A count of 0 falls back to the level's baseAttackerNum.
                if (count == 0) {
                    count = baseAttackerNum;
                }
                idx++;
                level = Integer.parseInt(parts[idx]);
                // A level of 0 is derived. In campaign mode it is mapIndex * 5 + levelIndex + 2
                // per Medal.winCount, so map 1, level 2 with one win gives 9. In endless mode it
                // is index * 1.5 rounded down, so wave 5 gives 7.
                if (level == 0) {
                    if (campaignMode) {
                        level = mapIndex * 5 + levelIndex;
                        level += Medal.winCount * 2;
                    } else {
                        level = index + index / 2;
                    }
                }
                idx++;
                for (int i = idx; i < parts.length; i++) {
                    names.addElement(parts[i]);
                    buffer.append(parts[i]);
                    buffer.append(" ");
                }
            } else {
                // no configuration: every attacker unlocked by this wave number, from the top
                allowedEdges = new boolean[]{true, false, false, false};
                count = baseAttackerNum;
                level = index;
                for (int i = 0; i < attackerNames.length; i++) {
                    if (attackerUnlockAt[i] <= index) {
                        names.addElement(attackerNames[i]);
                        buffer.append(attackerNames[i]);
                        buffer.append(" ");
                    }
                }
            }
            // Stores each attacker's level plus 1, so 0 can mark a name that is not yet resolved;
            // the pick loop below subtracts the 1 again.
            int[] typeIds = new int[names.size()];
            StringBuffer idBuffer = new StringBuffer();
            for (int i = 0; i < GameCanvas.getInstance().attackers.length; i++) {
                for (int j = 0; j < typeIds.length; j++) {
                    if (typeIds[j] == 0 && ((String) names.elementAt(j)).equals(GameCanvas.getInstance().attackers[i].name)) {
                        typeIds[j] = GameCanvas.getInstance().attackers[i].level + 1;
                        idBuffer.append(typeIds[j]);
                        idBuffer.append(" ");
                    }
                }
            }
            // Each attacker slot gets a uniformly random type from the resolved list, so the mix
            // changes each time the wave is built.
            attackerTypes = new int[count];
            StringBuffer typeBuffer = new StringBuffer();
            for (int i = 0; i < attackerTypes.length; i++) {
                int pick = GfxUtil.randomInt(0, typeIds.length - 1);
                attackerTypes[i] = typeIds[pick] - 1;
                typeBuffer.append(attackerTypes[i]);
                typeBuffer.append(" ");
            }
            int[] talk;
            if (campaignMode) {
                talk = GameCanvas.getInstance().systemInfo.getIntArray(
                        "e" + mapIndex + ".l" + levelIndex + ".wave" + index + "Talk");
            } else {
                talk = GameCanvas.getInstance().systemInfo.getIntArray(
                        "endless" + mapId + "." + subModeNames[subMode] + ".wave" + index + "Talk");
            }
            // A Talk entry of two or more ints is {talk id, delay in ms after the wave start};
            // otherwise talkId stays 0 and updateWaves never queues a talk.
            if (talk.length > 1) {
                talkId = talk[0];
                talkDelay = talk[1];
            }
            talkDone = false;
            int[] build;
            if (campaignMode) {
                build = GameCanvas.getInstance().systemInfo.getIntArray(
                        "e" + mapIndex + ".l" + levelIndex + ".wave" + index + "Build");
            } else {
                build = GameCanvas.getInstance().systemInfo.getIntArray(
                        "endless" + mapId + "." + subModeNames[subMode] + ".wave" + index + "Build");
            }
            // A Build entry is {delay, then type, col, row per building}; (length - 1) / 3 gives
            // the count, so 7 ints place 2 buildings. Without one, buildPlacements stays null and
            // updateWaves skips the prebuild.
            if (build.length > 1) {
                buildDelay = build[0];
                buildPlacements = new int[(build.length - 1) / 3][3];
                int idx = 1;
                for (int i = 0; i < buildPlacements.length; i++) {
                    for (int j = 0; j < buildPlacements[i].length; j++) {
                        buildPlacements[i][j] = build[idx];
                        idx++;
                    }
                }
                buildDone = false;
            }
        }

        /**
         * Marks the wave started by setting the next attacker to the first, counts it in waveCount
         * and replays the shared attack effect from frame 0.
         */
        public void start() {
            waveCount++;
            spawnIndex = 1;
            attackEffectPlayer.setActive(true);
            attackEffectPlayer.setFrame(0);
        }

        /**
         * Steps the shared effect to its last frame and then deactivates it. At most one attacker
         * spawns per call: attacker k (1-based) is due when the wave clock reaches startTime + (k
         * - 1) * attackerInterval, so with startTime 5000 and an interval of 800 the third
         * attacker is due at 6600.
         */
        public void tick() {
            if (spawnIndex > 0 && attackEffectPlayer.getFrame() < attackEffectPlayer.getFrameCount() - 1) {
                attackEffectPlayer.update();
            } else if (attackEffectPlayer.getFrame() >= attackEffectPlayer.getFrameCount() - 1) {
                attackEffectPlayer.setActive(false);
            }
            if (spawnIndex > 0 && spawnIndex <= attackerTypes.length
                    && elapsedTime - buildPhaseTime >= startTime + (spawnIndex - 1) * attackerInterval) {
                int edge;
                // Draws edges until it hits one whose flag is set. This needs at least one flag
                // set in allowedEdges; with none, the loop never ends.
                do {
                    edge = GfxUtil.randomInt(0, 3);
                } while (!allowedEdges[edge]);
                int x = randomEdgeX(edge);
                int y = randomEdgeY(edge);
                // The attacker type is used as an index into GameCanvas attackers, and the wave
                // level is passed to the attacker.
                enemies.addElement(new Attacker(0, 0, GameCanvas.getInstance().attackers[attackerTypes[spawnIndex - 1]], level, x, y));
                spawnIndex++;
            }
        }
    }

    /**
     * For example, a configured start money of 300 with the first skill learned and eff0 20 gives
     * 300 * 120 / 100 = 360; integer division drops any fraction.
     */
    private void computeMoney() {
        // start money is raised by the bonus of the first skill
        int percent;
        if (GameCanvas.getInstance().skills[0].level > 0) {
            percent = 100 + GameCanvas.getInstance().skills[0].eff0;
        } else {
            percent = 100;
        }
        if (campaignMode) {
            money = GameCanvas.getInstance().systemInfo.getInt("e" + mapIndex + ".l" + levelIndex + ".money") * percent / 100;
        } else {
            money = GameCanvas.getInstance().systemInfo.getInt("endless" + mapId + "." + subModeNames[subMode] + ".money") * percent / 100;
        }
    }

    private void initProjectiles() {
        projectiles = new Vector();
    }

    private void initEnemies() {
        enemies = new Vector();
    }

    private void initBuildings() {
        buildingList = new BuildingList(8);
    }

    /**
     * The ".remnant" config gives the two image names (prefixed with "/"), then an int passed
     * third to Castle, then the defender type.
     */
    private void initCastle() {
        String[] params = GameCanvas.getInstance().systemInfo.getStringArray("map" + mapId + ".remnant");
        int defenderType = Integer.parseInt(params[3]);
        castle = new Castle(0, GameCanvas.getInstance().remnants[mapId], Integer.parseInt(params[2]), defenderType,
                "/" + params[0],
                "/" + params[1]);
    }

    /**
     * Returns to play (state 1), releasing the defender charts loaded for the build info. It
     * recreates any missing cursor sprites and re-selects the building under the cursor, because
     * menus may have built, upgraded or closed. Only a true argument moves waveBaseTime to the
     * current elapsedTime.
     */
    public void resume(boolean resetWaveTime) {
        for (int i = 0; i < GameCanvas.getInstance().defenders.length; i++) {
            GameCanvas.getInstance().defenders[i].releaseChart();
        }
        paused = false;
        state = 1;
        if (cursorOutSprite == null) cursorOutSprite = new Sprite("/cursorOut.sprite", "/cursorOut.png", false);
        if (cursorInSprite == null) cursorInSprite = new Sprite("/cursorIn.sprite", "/cursorIn.png", false);
        if (arrowSprite == null) arrowSprite = new Sprite("/jiantou.sprite", "/jiantou.png", false);
        selectedBuilding = findBuildingByTile(cursorCol, cursorRow);
        refreshUpgradeState();
        if (resetWaveTime) {
            waveBaseTime = elapsedTime;
        }
    }

    private void showMenu() {
        paused = true;
        state = 10;
        OptionsMenu.getInstance().enter();
    }

    /**
     * Pauses and slides in the talk notice from -64; the player confirms it in state 4 to open the
     * dialog itself.
     */
    private void queueTutorial(byte id) {
        paused = true;
        talkId = id;
        talkNoticeX = -64;
        state = 4;
    }

    /**
     * The win image starts at the right screen edge and updateWinPanel slides it in.
     */
    private void openWinPanel() {
        winPanelX = GameConfig.screenWidth;
        state = 6;
    }

    private void openWinConfirm() {
        state = 7;
    }

    private void openLosePanel() {
        losePanelX = GameConfig.screenWidth;
        state = 8;
    }

    private void openLoseConfirm() {
        state = 9;
    }

    /**
     * Before tutorial talk 29, money is raised to at least 500.
     */
    private void openTutorialDialog(byte id) {
        paused = true;
        state = 5;
        if (id == 29 && money < 500) {
            money = 500;
        }
        Dialog.getInstance().show(id, GameConfig.fontSize, GameConfig.fontHeight, 210, 52, true, true);
    }

    /**
     * Opens the build column with the first defender selected and its target just inside the right
     * edge; updateUI slides panelX there. The menu cursor points at the first icon's centre.
     */
    private void openBuildMenu() {
        paused = true;
        state = 2;
        selectedIndex = 0;
        panelTargetX = GameConfig.screenWidth - 2 - 32;
        showBuildInfo = false;
        // The back sprite is set up here only when it was released; an existing sprite keeps its
        // current action until the selection changes.
        if (buildingBackSprite == null) {
            buildingBackSprite = new Sprite("/uiBuildingBack.sprite", "/uiBuildingBack.png", false);
            buildingBackSprite.setActive(true);
            buildingBackSprite.setAction(selectedIndex);
        }
        Cursor.getInstance().moveTo(panelTargetX + 16, panelBaseY + 21);
        selectionChangeTime = System.currentTimeMillis();
    }

    /**
     * Centres on the upgrade background image and puts the menu cursor at its offset (153, 43),
     * the power row.
     */
    private void openUpgradeMenu() {
        paused = true;
        state = 3;
        upgradeRow = 0;
        if (updateBackImage == null) {
            updateBackImage = CachedImage.load("uiUpdateBack.png", false);
        }
        int bx = GameConfig.screenWidth / 2 - updateBackImage.getImage().getWidth() / 2;
        int by = GameConfig.screenHeight / 2 - updateBackImage.getImage().getHeight() / 2;
        upgradeCursorX = bx + 153;
        upgradeCursorY = by + 43;
        Cursor.getInstance().moveTo(upgradeCursorX, upgradeCursorY);
    }

    /**
     * Each stat can be raised while its level is below 2; fullyUpgraded is cleared as soon as one
     * stat can still rise and set when none can. Nothing happens while no building is selected.
     */
    private void refreshUpgradeState() {
        if (selectedBuilding != null) {
            upgradeAvailable = new boolean[]{
                selectedBuilding.powerLevel < 2,
                selectedBuilding.fireLevel < 2,
                selectedBuilding.radiusLevel < 2
            };
            selectedBuilding.fullyUpgraded = true;
            for (int i = 0; i < upgradeAvailable.length; i++) {
                if (upgradeAvailable[i]) {
                    selectedBuilding.fullyUpgraded = false;
                    return;
                }
            }
        }
    }

    private void loadDownImage() {
        downArrowImage = CachedImage.load("uiDown.png", false);
    }

    /**
     * Loads the two tile files named by the map's tile set. The camera starts at the map centre
     * snapped down to 16 px, then moved 6 tiles (96 px) lower; the map view is centred
     * horizontally. The cursor starts near the centre cell: a 640 px wide map has 20 cells, so
     * cursorCol is 9.
     */
    private void loadMap() {
        String[] tileFiles = GameCanvas.getInstance().systemInfo.getStringArray(
                "tile" + GameCanvas.getInstance().systemInfo.getString("map" + mapId + ".tile") + ".file");
        tileMap = new TileMap(GameCanvas.getInstance().systemInfo.getStringArray("map" + mapId + ".mapFile"),
                tileFiles[0], tileFiles[1], 16, 8, true);
        int viewW = GameConfig.screenWidth;
        int viewH = GameConfig.screenHeight;
        int fitX = (tileMap.mapPixelWidth / 2 - viewW / 2) / 16 * 16;
        int fitY = ((tileMap.mapPixelHeight / 2 - viewH / 2) / 16 + 6) * 16;
        tileMap.initCamera(fitX, fitY, viewW, viewH);
        mapOffsetX = (GameConfig.screenWidth - tileMap.viewWidth) / 2;
        mapOffsetY = 0;
        cursorCol = tileMap.mapPixelWidth / 32 / 2 - 1;
        cursorRow = tileMap.mapPixelHeight / 32 / 2 + 1;
        cursorPixelX = cursorCol * 32;
        cursorPixelY = cursorRow * 32;
        targetPixelX = cursorPixelX;
        targetPixelY = cursorPixelY;
        difficulty = GameCanvas.getInstance().systemInfo.getInt("map" + mapId + ".difficulty");
        cloudX = tileMap.mapPixelWidth;
        // The cloud starts at the right map edge at a random height, including up to 71 px above
        // the top.
        cloudY = GfxUtil.randomInt(-71, tileMap.mapPixelHeight);
    }

    /**
     * Layers are painted bottom to top: ground, range circles and cursor, shadows, projectiles
     * flagged to draw below units, then units sorted by row, then the castle, the other
     * projectiles, the cloud, the arrow, health bars, effects, messages and UI, so later layers
     * cover earlier ones.
     */
    public void draw(Graphics g) {
        long now = System.currentTimeMillis();
        int offsetY = 20;
        tileMap.drawBuffer(g, mapOffsetX, mapOffsetY);
        drawSelection(g);
        for (int i = 0; i < enemies.size(); i++) {
            ((Attacker) enemies.elementAt(i)).paintShadow(g);
        }
        for (int i = 0; i < buildingList.size(); i++) {
            ((Building) buildingList.get(i)).paintShadow(g);
        }
        for (int i = 0; i < projectiles.size(); i++) {
            ((Projectile) projectiles.elementAt(i)).paintShadow(g);
        }
        // Projectiles in state 2 whose owner type has ammoDrawnBelow are drawn here under the
        // units; the later projectile pass skips them.
        for (int i = 0; i < projectiles.size(); i++) {
            Projectile projectile = (Projectile) projectiles.elementAt(i);
            if (projectile.state == 2 && projectile.owner.type.ammoDrawnBelow) {
                projectile.draw(g);
            }
        }
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // enemies per 16px row, buildings per 32px row, so nearer units cover farther ones
        int lastRow = -1;
        // Per 16 px row, this draws scenery, then enemies whose y falls in that row, then, once
        // per pair of rows, the buildings on the matching 32 px grid row. A building on grid row 3
        // is drawn after the enemies with y from 96 to 111, so it covers them.
        for (int row = 0; row < tileMap.mapTileHeight; row++) {
            scenery.render(g, row);
            for (int i = 0; i < enemies.size(); i++) {
                Attacker enemy = (Attacker) enemies.elementAt(i);
                if (enemy.position.y / 16 == row) {
                    enemy.draw(g);
                }
            }
            int half = row / 2;
            if (half != lastRow) {
                for (int i = 0; i < buildingList.size(); i++) {
                    Building building = (Building) buildingList.get(i);
                    if (building.gridY == half) {
                        building.draw(g);
                        building.drawSmoke(g);
                    }
                }
                lastRow = half;
            }
        }
        castle.draw(g);
        // Projectiles without a target are hidden unless their owner type allows
        // ammoVisibleWithoutTarget.
        for (int i = 0; i < projectiles.size(); i++) {
            Projectile projectile = (Projectile) projectiles.elementAt(i);
            boolean visible = true;
            if (projectile.target == null && !projectile.owner.type.ammoVisibleWithoutTarget) {
                visible = false;
            }
            if (projectile.state == 2 && projectile.owner.type.ammoDrawnBelow) {
                visible = false;
            }
            if (visible) {
                projectile.draw(g);
            }
        }
        // Map positions are converted to screen positions by adding the map offset and subtracting
        // the camera; the arrow and cursor below use the same conversion plus 16 to reach a cell
        // centre.
        spCloudImage.drawClipped(g, mapOffsetX + cloudX - tileMap.cameraX, mapOffsetY + cloudY - tileMap.cameraY,
                0, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (arrowSprite != null) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            arrowSprite.draw(g, mapOffsetX + cursorPixelX - tileMap.cameraX + 16,
                    mapOffsetY + cursorPixelY - tileMap.cameraY + 16);
        }
        for (int i = 0; i < buildingList.size(); i++) {
            ((Building) buildingList.get(i)).paintBars(g);
        }
        for (int i = 0; i < enemies.size(); i++) {
            ((Attacker) enemies.elementAt(i)).paintBars(g);
        }
        castle.paintBars(g);
        Effects.draw(g);
        messageBox.draw(g, false, 0, 0);
        drawUI(g);
        drawTime(g, "bt", now, offsetY + GameConfig.fontHeight);
        drawFps(g, GameConfig.screenWidth - 40, 20);
    }

    private void drawFps(Graphics g, int x, int y) {}

    /**
     * Returns the current time and draws nothing.
     */
    private long drawTime(Graphics g, String label, long startTimestamp, int y) {
        return System.currentTimeMillis();
    }

    /**
     * The number is drawn 8 px right and 2 px below the tag's corner, using the numPrice digit
     * image.
     */
    private void drawPrice(Graphics g, int x, int y, int price) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        priceTagImage.draw(g, x, y, 0, 0);
        GfxUtil.drawNumber(g, numPriceImage.getImage(), price, 0, x + 8, y + 2, 1, 1, 0, false, null, 2);
    }

    /**
     * Draws a range ring: arcs at both radii, centred on straight up, since the arc begins at 90 -
     * arc / 2 (a 90 degree arc spans 45 to 135). Short ticks, each a fifth of the ring width long,
     * are drawn inward from rMax and outward from rMin; with radii 0 and 100 they are 20 px. Only
     * arcs of 360, 180 and 90 get tick or edge lines.
     */
    private void drawRangeCircle(Graphics g, int rMin, int rMax, int cx, int cy, int arc) {
        // second pass redraws a moving 30px band in bright red
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // Only map 0 sets the dark red for the first pass; on other maps the first pass
                // uses whatever colour the Graphics object already has.
                if (mapId == 0) {
                    g.setColor(0xAA0000);
                }
            } else {
                // The second pass clips to a 30 px band that moves down 8 px per frame
                // (updateSweep), drawing a sweeping bright stripe.
                g.setClip(0, mapOffsetY + sweepY - tileMap.cameraY, GameConfig.screenWidth, 30);
                g.setColor(0xFF0000);
            }
            int start = 90 - arc / 2;
            if (rMin > 0) {
                g.drawArc(cx - rMin, cy - rMin, rMin * 2, rMin * 2, start, arc);
            }
            if (rMax > 0) {
                g.drawArc(cx - rMax, cy - rMax, rMax * 2, rMax * 2, start, arc);
            }
            int step = (rMax - rMin) / 5;
            if (arc == 360) {
                if (rMin > 0) {
                    g.drawLine(cx, cy - rMin, cx, cy - rMin - step);
                }
                g.drawLine(cx, cy - rMax + step, cx, cy - rMax);
                if (rMin > 0) {
                    g.drawLine(cx + rMin + 1, cy, cx + rMin + step + 1, cy);
                }
                g.drawLine(cx + rMax - step + 1, cy, cx + rMax + 1, cy);
                if (rMin > 0) {
                    g.drawLine(cx, cy + rMin + 1, cx, cy + rMin + step + 1);
                }
                g.drawLine(cx, cy + rMax - step + 1, cx, cy + rMax + 1);
                if (rMin > 0) {
                    g.drawLine(cx - rMin, cy, cx - rMin - step, cy);
                }
                g.drawLine(cx - rMax + step, cy, cx - rMax, cy);
            } else if (arc == 180) {
                if (rMin > 0) {
                    g.drawLine(cx, cy - rMin, cx, cy - rMin - step);
                }
                g.drawLine(cx, cy - rMax + step, cx, cy - rMax);
                g.drawLine(cx + rMin + 1, cy, cx + rMax + 1, cy);
                g.drawLine(cx - rMin, cy, cx - rMax, cy);
            } else if (arc == 90) {
                if (rMin > 0) {
                    g.drawLine(cx, cy - rMin, cx, cy - rMin - step);
                }
                g.drawLine(cx, cy - rMax + step, cx, cy - rMax);
                // Treats MathUtil.sin as scaled by 16384, so these are the x and y offsets of the
                // two radii along a 45 degree line, giving the edges of the 90 degree arc.
                int xx1 = MathUtil.sin(45) * rMin / 16384;
                int xx2 = MathUtil.sin(45) * rMax / 16384;
                g.drawLine(cx + xx1 + 1, cy - xx1 + 1, cx + xx2 + 1, cy - xx2 + 1);
                g.drawLine(cx - xx1, cy - xx1, cx - xx2, cy - xx2);
            }
        }
    }

    /**
     * In the build menu it shows the range of the highlighted defender at its first range level
     * around the cursor cell, except index 4. The selected building's range at its current level
     * is drawn about its position, except for type level 4. The two cursor sprites are then drawn
     * clipped to the map view.
     */
    private void drawSelection(Graphics g) {
        switch (state) {
            case 2:
                if (selectedIndex != 4) {
                    drawRangeCircle(g, GameCanvas.getInstance().defenders[selectedIndex].radiusMinSteps[0],
                            GameCanvas.getInstance().defenders[selectedIndex].radiusMaxSteps[0],
                            mapOffsetX + cursorPixelX + 16 - tileMap.cameraX,
                            mapOffsetY + cursorPixelY + 16 - tileMap.cameraY,
                            GameCanvas.getInstance().defenders[selectedIndex].attackArc);
                }
                break;
            default:
                break;
        }
        if (selectedBuilding != null && selectedBuilding.type.level != 4) {
            drawRangeCircle(g, selectedBuilding.type.radiusMinSteps[selectedBuilding.radiusLevel],
                    selectedBuilding.type.radiusMaxSteps[selectedBuilding.radiusLevel],
                    mapOffsetX + selectedBuilding.position.x - tileMap.cameraX,
                    mapOffsetY + selectedBuilding.position.y - tileMap.cameraY,
                    selectedBuilding.type.attackArc);
        }
        if (cursorInSprite != null) {
            g.setClip(mapOffsetX, mapOffsetY, tileMap.viewWidth, tileMap.viewHeight);
            cursorInSprite.draw(g, mapOffsetX + cursorPixelX - tileMap.cameraX + 16,
                    mapOffsetY + cursorPixelY - tileMap.cameraY + 16);
        }
        if (cursorOutSprite != null) {
            g.setClip(mapOffsetX, mapOffsetY, tileMap.viewWidth, tileMap.viewHeight);
            cursorOutSprite.draw(g, mapOffsetX + cursorPixelX - tileMap.cameraX + 16,
                    mapOffsetY + cursorPixelY - tileMap.cameraY + 16);
        }
    }

    /**
     * For each defender, a 32x32 clip shows one cell of the icon sheet. The row is the defender
     * index, or the row after the last defender when the tower is locked; the sheet shifts 32 px
     * left, to the second column, when money is below the price. Prices are shown only for
     * unlocked towers.
     */
    private void drawBuildPanel(Graphics g) {
        if (buildIconImage != null && panelX < GameConfig.screenWidth) {
            int numDefenders = GameCanvas.getInstance().defenders.length;
            for (int i = 0; i < numDefenders; i++) {
                int iy = panelBaseY + i * 34;
                g.setClip(panelX, iy, 32, 32);
                int xOffset = money >= GameCanvas.getInstance().defenders[i].discountedPrice ? 0 : -32;
                int yPick;
                boolean iconAvailable;
                if (!GameCanvas.getInstance().unlockedTowers.isPressed(i)) {
                    yPick = -(32 * numDefenders);
                    iconAvailable = false;
                } else {
                    yPick = -i * 32;
                    iconAvailable = true;
                }
                buildIconImage.draw(g, panelX + xOffset, iy + yPick, 0, 0);
                if (iconAvailable) {
                    drawPrice(g, panelX + 12, iy + 24, GameCanvas.getInstance().defenders[i].discountedPrice);
                }
            }
            if (showBuildInfo) {
                drawOverlays(g);
            }
        }
    }

    private void drawOverlays(Graphics g) {
        drawBuildingInfo(g);
        drawEmptyLayer(g);
    }

    private void drawEmptyLayer(Graphics g) {}

    /**
     * The info card hangs 82 px left of the icon column. It shows the highlighted defender's name,
     * its stat bars at level 0 and its chart image; resume releases those charts again.
     */
    private void drawBuildingInfo(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        int x = panelX - 3 - 79;
        int y = panelBaseY + 101;
        buildingBackSprite.draw(g, x, y);
        int top = y - 94;
        int left = x - 84;
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        GameCanvas.getInstance().defenders[selectedIndex].getNameImage().draw(g, x, top + 16, Graphics.HCENTER | Graphics.TOP, 0);
        drawStatBars(g, GameCanvas.getInstance().defenders[selectedIndex], 0, 0, 0, 1, left + 59, top + 35, 0, 0, 15, false, 0);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        GameCanvas.getInstance().defenders[selectedIndex].getChartImage().draw(g, left + 22, top + 81, 0, 0);
    }

    /**
     * Each bar shows the stat minus UnitType's global minimum, measured against UnitType's global
     * maximum. A zero bar width falls back to 28, or 78 for type 1. The upgrade row also passes
     * the next level's value as a preview, and (level + 1) modulo the array length makes the last
     * level preview the first.
     */
    private void drawStatBars(Graphics g, UnitType defender, int powerLevel, int speedLevel, int rangeLevel,
            int type, int baseX, int baseY, int barWidth, int stepX, int stepY,
            boolean showUpgrade, int upgradeIndex) {
        int[] bases = {
            defender.power[powerLevel] - UnitType.powerMin,
            defender.shoot[speedLevel] - UnitType.shootMin,
            defender.radiusMaxSteps[rangeLevel] - UnitType.radiusMin
        };
        int[] maxes = {UnitType.powerMax, UnitType.shootMax, UnitType.radiusMax};
        int width;
        if (barWidth != 0) {
            width = barWidth;
        } else if (type != 1) {
            width = 28;
        } else {
            width = 78;
        }
        for (int i = 0; i < 3; i++) {
            if (showUpgrade && i == upgradeIndex) {
                int nextVal;
                switch (i) {
                    case 0:
                        nextVal = defender.power[(powerLevel + 1) % defender.power.length] - UnitType.powerMin;
                        break;
                    case 1:
                        nextVal = defender.shoot[(speedLevel + 1) % defender.shoot.length] - UnitType.shootMin;
                        break;
                    default:
                        nextVal = defender.radiusMaxSteps[(rangeLevel + 1) % defender.radiusMaxSteps.length] - UnitType.radiusMin;
                        break;
                }
                GameCanvas.getInstance().drawBar(g, baseX + stepX * i, baseY + stepY * i, bases[i], maxes[i], i, type, nextVal, width);
            } else {
                GameCanvas.getInstance().drawBar(g, baseX + stepX * i, baseY + stepY * i, bases[i], maxes[i], i, type, 0, width);
            }
        }
    }

    /**
     * Panels are drawn in this order so that the menu cursor, the resume animation and the options
     * menu end up above the result and dialog panels.
     */
    private void drawUI(Graphics g) {
        drawBuildPos(g);
        drawTopBar(g);
        drawMinimapFrame(g);
        // The soft-key hints appear only in free play; the build phase shows the right-side hint
        // instead of the left one.
        if (state == 1) {
            GameCanvas.getInstance().drawButtonLeft(g);
            if (inBuildPhase) {
                GameCanvas.getInstance().drawSpareRight(g, true);
            } else {
                GameCanvas.getInstance().drawSpareLeft(g, true);
            }
        }
        drawBuildPanel(g);
        drawUpgrade(g);
        drawTalk(g);
        drawTalkNotice(g);
        drawHighlight(g);
        drawStartAnim(g);
        drawWinTitle(g);
        drawConfirmWin(g);
        drawLoseTitle(g);
        drawConfirmLose(g);
        Cursor.getInstance().draw(g);
        drawPauseSprite(g);
        OptionsMenu.getInstance().render(g);
        if (state == 12) {
            drawStage12(g);
        }
        if (state == 13) {
            drawStage13(g);
        }
    }

    private void drawHighlight(Graphics g) {
        if (highlightCircle[0] != 0) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setColor(0xFFFFFF);
            g.drawArc(highlightCircle[0] - highlightCircle[2], highlightCircle[1] - highlightCircle[3],
                    highlightCircle[2] * 2, highlightCircle[3] * 2, 0, 360);
        }
    }

    /**
     * Marks every cell in the current tutorial build list that has no building yet; pendingBuilds
     * holds the talk id first, then a type, col and row for each building.
     */
    private void drawBuildPos(Graphics g) {
        if (pendingBuilds != null && pendingBuilds[0] != -1) {
            if (buildPosSprite == null) {
                buildPosSprite = new Sprite("/buildPos.sprite", "/buildPos.png", false);
            }
            for (int i = 0; i < pendingBuilds.length / 3; i++) {
                int gx = pendingBuilds[2 + i * 3];
                int gy = pendingBuilds[3 + i * 3];
                if (findBuildingAt(gx, gy) == null) {
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    buildPosSprite.draw(g, mapOffsetX + gx * 32 + 16 - tileMap.cameraX,
                            mapOffsetY + gy * 32 + 16 - tileMap.cameraY);
                }
            }
        }
    }

    private void drawStage13(Graphics g) {}

    private void drawStage12(Graphics g) {}

    private void drawPauseSprite(Graphics g) {
        if (state == 11) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            pauseSprite.draw(g, 8, 22);
        }
    }

    private void drawWinTitle(Graphics g) {
        if (state == 6) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            winImage.draw(g, winPanelX, 65, 0);
        }
    }

    private void drawConfirmWin(Graphics g) {
        if (state == 7) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            winImage.draw(g, winPanelX, 65, 0);
            // Fixed prompt shown under the win image while waiting for the confirm key.
            String text = "确认键返回城内";
            GfxUtil.drawWrappedText(g, text.toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight, 0, GameConfig.screenWidth,
                    GameConfig.screenWidth / 2 - GameCanvas.getInstance().font.stringWidth(text) / 2,
                    GameConfig.screenHeight / 2 + 24, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight,
                    0xA3E1C3, true, true, 0);
        }
    }

    private void drawLoseTitle(Graphics g) {
        if (state == 8) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            loseImage.draw(g, losePanelX, 65, 0);
        }
    }

    private void drawConfirmLose(Graphics g) {
        if (state == 9) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            loseImage.draw(g, losePanelX, 65, 0);
            String text = "确认键返回城内";
            GfxUtil.drawWrappedText(g, text.toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight, 0, GameConfig.screenWidth,
                    GameConfig.screenWidth / 2 - GameCanvas.getInstance().font.stringWidth(text) / 2,
                    GameConfig.screenHeight / 2 + 24, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight,
                    0xE4B3C2, true, true, 0);
        }
    }

    /**
     * The intro sprite is drawn only while active; updateStartAnim activates it on the first frame
     * of state 0 and releases it afterwards.
     */
    private void drawStartAnim(Graphics g) {
        if (state == 0 && battleStartSprite.isActive()) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            battleStartSprite.draw(g, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2);
        }
    }

    /**
     * The notice keeps being drawn while it slides back out after state 4 ends.
     */
    private void drawTalkNotice(Graphics g) {
        if (state == 4 || talkNoticeX > -64) {
            if (talkNoticeSprite == null) {
                talkNoticeSprite = new Sprite("/talkIncome.sprite", "/talkIncome.png", false);
            }
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            talkNoticeSprite.draw(g, talkNoticeX, GameConfig.screenHeight / 2);
        }
    }

    /**
     * The portrait and dialog text are drawn while state is 5, and afterwards until updateDialog
     * has slid the panel below the screen.
     */
    private void drawTalk(Graphics g) {
        if (state == 5 || talkPanelY < GameConfig.screenHeight) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            Dialog.getInstance().drawPortrait(g, portraitX, GameConfig.talkPortraitY);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            talkFrameImage.draw(g, 0, talkPanelY - 20, 0, 0);
            Dialog.getInstance().draw(g, 16, talkPanelY, GameCanvas.getInstance().font, 0xFFFFFF, false, 0);
        }
    }

    /**
     * Shows castle health as a bar, then the wave counter (with a total in campaign mode, a plain
     * count in endless mode) or the insane-mode score, then money and stars at fixed x positions.
     */
    private void drawTopBar(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        int x = 0;
        topBarImage.draw(g, x, 0, 0, 0);
        GameCanvas.getInstance().drawBar(g, x + 19, 4, castle.health, castle.maxHealth, 0, 2, 0, 43);
        if (numCuteImage == null) {
            numCuteImage = CachedImage.load("numCute.png", false);
        }
        int waveX = 87;
        if (subMode == 0) {
            if (campaignMode) {
                if (slashImage == null) {
                    slashImage = CachedImage.load("slash.png", false);
                }
                GfxUtil.drawCounter(g, numCuteImage, 3, waveCount, 0, 10, 0, 0, waveX, 3, -1, slashImage);
            } else {
                GfxUtil.drawNumber(g, numCuteImage.getImage(), waveCount, 0, waveX, 3, -1, 3, 0, false, null, 0);
            }
        } else {
            GfxUtil.drawNumber(g, numCuteImage.getImage(), score, 0, waveX, 3, -1, 3, 0, false, null, 0);
        }
        int moneyX = 147;
        int starX = 207;
        GfxUtil.drawNumber(g, numCuteImage.getImage(), money, 0, x + moneyX, 3, -1, 3, 1, false, null, 0);
        GfxUtil.drawNumber(g, numCuteImage.getImage(), GameCanvas.getInstance().stars, 0, x + starX, 3, -1, 3, 2, false, null, 0);
    }

    private void drawMinimapFrame(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        drawMinimap(g);
    }

    /**
     * Draws the three stat bars at the building's current levels and previews the next level on
     * the selected row. The button for each upgradable stat shows the affordable frame 18 px to
     * its left when money covers the price; the price tag appears only for the selected row.
     * Prices are indexed by current level, so a stat at level 1 shows the second price.
     */
    private void drawUpgrade(Graphics g) {
        if (state == 3) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            updateBackImage.draw(g, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
            int startX = GameConfig.screenWidth / 2 - updateBackImage.getImage().getWidth() / 2;
            int startY = GameConfig.screenHeight / 2 - updateBackImage.getImage().getHeight() / 2;
            drawStatBars(g, selectedBuilding.type, selectedBuilding.powerLevel, selectedBuilding.fireLevel,
                    selectedBuilding.radiusLevel, 1, startX + 57, startY + 37, 0, 0, 45, true, upgradeRow);
            // current power, speed and range levels
            int[] levels = {selectedBuilding.powerLevel, selectedBuilding.fireLevel, selectedBuilding.radiusLevel};
            int[] prices = {
                selectedBuilding.type.pricePowerSteps[levels[0]],
                selectedBuilding.type.priceShootSpeedSteps[levels[1]],
                selectedBuilding.type.priceRadiusSteps[levels[2]]
            };
            int offset = 141;
            int diff = 30;
            int rowStep = 45;
            for (int i = 0; i < 3; i++) {
                if (upgradeAvailable[i]) {
                    int affordable;
                    if (money >= prices[i]) {
                        affordable = 1;
                    } else {
                        affordable = 0;
                    }
                    g.setClip(startX + offset, startY + diff + i * rowStep, 18, 18);
                    buttonUpdateImage.draw(g, startX + offset - affordable * 18, startY + diff + i * rowStep, 0, 0);
                }
            }
            if (upgradeAvailable[upgradeRow]) {
                drawPrice(g, startX + offset - 2, startY + diff - 12 + upgradeRow * rowStep, prices[upgradeRow]);
            }
        }
    }

    /**
     * The minimap is a fixed 48x64 box at (180, 249), and map pixels are scaled by 48 /
     * mapPixelWidth and 64 / mapPixelHeight. On a 480 px wide map, a camera x of 120 maps to 12 px
     * into the box. It shows the view as a white outline, the castle in yellow, buildings in green
     * and enemies in red.
     */
    private void drawMinimap(Graphics g) {
        g.setClip(180, 249, 48, 64);
        g.setColor(0xFFFFFF);
        g.drawRect(180 + tileMap.cameraX * 48 / tileMap.mapPixelWidth, 249 + tileMap.cameraY * 64 / tileMap.mapPixelHeight,
                tileMap.viewWidth * 48 / tileMap.mapPixelWidth - 1, tileMap.viewHeight * 64 / tileMap.mapPixelHeight - 1);
        g.setColor(0xFFFF00);
        g.fillRect(180 + (castle.position.x - castle.type.width / 2) * 48 / tileMap.mapPixelWidth,
                249 + (castle.position.y - castle.type.height / 2) * 64 / tileMap.mapPixelHeight,
                castle.type.width * 48 / tileMap.mapPixelWidth - 1, castle.type.height * 64 / tileMap.mapPixelHeight - 1);
        g.setColor(0x00FF00);
        for (int i = 0; i < buildingList.size(); i++) {
            Actor building = (Building) buildingList.get(i);
            g.fillRect(180 + (building.position.x - 16) * 48 / tileMap.mapPixelWidth,
                    249 + (building.position.y - 16) * 64 / tileMap.mapPixelHeight, 3, 3);
        }
        g.setColor(0xFF0000);
        for (int i = 0; i < enemies.size(); i++) {
            Actor enemy = (Attacker) enemies.elementAt(i);
            g.fillRect(180 + (enemy.position.x - 16) * 48 / tileMap.mapPixelWidth,
                    249 + (enemy.position.y - 16) * 64 / tileMap.mapPixelHeight, 2, 2);
        }
    }

    /**
     * Runs only after start. Timers go first so this frame's elapsed time is counted before units
     * move; spawning is skipped during the tutorial build phase. Each panel's update checks state
     * itself, so only the current panel advances.
     */
    public void update() {
        if (started) {
            if (!paused && !inBuildPhase) {
                scenery.update();
            }
            messageBox.update();
            updateTimers();
            tileMap.update();
            updateCamera();
            updateUI();
            updateBuildings();
            updateCastle();
            updateEnemies();
            updateProjectiles();
            updateSweep();
            updateAnimFrame();
            if (!inBuildPhase) {
                updateSpawning();
            }
            updateTalkNotice();
            updateDialog();
            updateStartAnim();
            updateWinPanel();
            updateConfirmWin();
            updateLosePanel();
            updateConfirmLose();
            updatePendingBuild();
            if (!paused && !inBuildPhase) {
                Effects.update(tileMap);
            }
            if (cursorInSprite != null) {
                cursorInSprite.update();
            }
            if (cursorOutSprite != null) {
                cursorOutSprite.update();
            }
            if (arrowSprite != null) {
                arrowSprite.update();
            }
            updatePauseSprite();
            OptionsMenu.getInstance().update();
            if (state == 12) {
                updateEmptyFinal();
            }
            updateClouds();
        }
    }

    /**
     * Moves the cloud 1 px left per unpaused frame; once it is 166 px past the left edge it
     * returns to the right at a new random height.
     */
    private void updateClouds() {
        if (!paused && !inBuildPhase) {
            cloudX--;
            if (cloudX <= -166) {
                cloudX = tileMap.mapPixelWidth;
                cloudY = GfxUtil.randomInt(-71, tileMap.mapPixelHeight);
            }
        }
    }

    // Tutorial: once all required buildings are finished, continue with the next talk.
    private void updatePendingBuild() {
        // A cell counts as built only when a building stands there and its state is not 0, the
        // state in which upgrading is refused with the "log.building" message.
        if (pendingBuilds != null && pendingBuilds[0] != -1) {
            if (buildPosSprite != null) {
                buildPosSprite.update();
            }
            boolean allBuilt = true;
            for (int i = 0; i < pendingBuilds.length / 3; i++) {
                Building building = findBuildingAt(pendingBuilds[2 + i * 3], pendingBuilds[3 + i * 3]);
                if (building == null || building.state == 0) {
                    allBuilt = false;
                    break;
                }
            }
            if (allBuilt) {
                inBuildPhase = false;
                // Restores the unlock bits saved when talk 1 began its build sequence.
                if (pendingBuilds[0] == 5) {
                    GameCanvas.getInstance().unlockedTowers.setBits(savedUnlocks);
                }
                queueTutorial((byte) pendingBuilds[0]);
                pendingBuilds = null;
            }
        }
    }

    /**
     * When the resume animation reaches its last frame, play continues without resetting the wave
     * base time.
     */
    private void updatePauseSprite() {
        if (state == 11) {
            pauseSprite.update();
            if (pauseSprite.getFrame() >= pauseSprite.getFrameCount() - 1) {
                resume(false);
            }
        }
    }

    /**
     * Runs only while this scene is the current one, so the intro does not play during a scene
     * switch. The first frame activates the sprite; when its last frame is reached, the animation
     * is released and resume(true) restarts the wave base time.
     */
    private void updateStartAnim() {
        if (state == 0 && GameCanvas.getInstance().currentScene == this) {
            if (!battleStartSprite.isActive()) {
                battleStartSprite.setActive(true);
            } else {
                battleStartSprite.update();
                if (battleStartSprite.getFrame() >= battleStartSprite.getFrameCount() - 1) {
                    battleStartSprite.getAnimation().release();
                    battleStartSprite = null;
                    resume(true);
                }
            }
        }
    }

    /**
     * The win panel slides until its x equals screenWidth / 2 - 77 exactly, then the confirm state
     * takes over and accepts the key.
     */
    private void updateWinPanel() {
        if (state == 6) {
            winPanelX = GfxUtil.approach(winPanelX, GameConfig.screenWidth / 2 - 77, 3);
            if (winPanelX == GameConfig.screenWidth / 2 - 77) {
                openWinConfirm();
            }
        }
    }

    private void updateConfirmWin() {
        if (state == 7) {}
    }

    private void updateLosePanel() {
        if (state == 8) {
            losePanelX = GfxUtil.approach(losePanelX, GameConfig.screenWidth / 2 - 77, 3);
            if (losePanelX == GameConfig.screenWidth / 2 - 77) {
                openLoseConfirm();
            }
        }
    }

    private void updateConfirmLose() {
        if (state == 9) {}
    }

    /**
     * The notice slides to the screen centre while state is 4 and back out to -64 otherwise;
     * handleTalkInput accepts the key only once it sits exactly at the centre.
     */
    private void updateTalkNotice() {
        if (state == 4) {
            if (talkNoticeSprite != null) {
                talkNoticeSprite.update();
            }
            talkNoticeX = GfxUtil.approach(talkNoticeX, GameConfig.screenWidth / 2, 3);
        } else {
            talkNoticeX = GfxUtil.approach(talkNoticeX, -64, 3);
        }
    }

    /**
     * Reads "t<talkId>.s<step>.circle1" for the current dialog step; a first value of -1 makes the
     * target all zeros, which shrinks the circle and hides it. Each of the four values moves
     * towards its target separately.
     */
    private void updateHighlight() {
        int step = Dialog.getInstance().index;
        int[] circle = tutorialInfo.getIntArray("t" + talkId + ".s" + step + ".circle1");
        if (circle[0] != -1) {
            targetCircle = circle;
        } else {
            targetCircle = new int[]{0, 0, 0, 0};
        }
        highlightCircle[0] = GfxUtil.approach(highlightCircle[0], targetCircle[0], 3);
        highlightCircle[1] = GfxUtil.approach(highlightCircle[1], targetCircle[1], 3);
        highlightCircle[2] = GfxUtil.approach(highlightCircle[2], targetCircle[2], 3);
        highlightCircle[3] = GfxUtil.approach(highlightCircle[3], targetCircle[3], 3);
        // some tutorial steps move the dialog panel down so it doesn't hide the highlight
        boolean panelDown = false;
        if (talkId == 1 && (Dialog.getInstance().index == 4 || Dialog.getInstance().index == 9 || Dialog.getInstance().index == 10)) {
            panelDown = true;
        }
        if (talkId == 3 && Dialog.getInstance().index == 1) {
            panelDown = true;
        }
        if (talkId == 4 && Dialog.getInstance().index == 1) {
            panelDown = true;
        }
        if (panelDown) {
            talkPanelY = GfxUtil.approach(talkPanelY, 199, 3);
        } else {
            talkPanelY = GfxUtil.approach(talkPanelY, GameConfig.talkPanelRestY, 3);
        }
    }

    /**
     * When the dialog finishes, the talk's build requirements are set up. If the tutorial castle
     * has fallen, the level is advanced and map selection opens with argument 8; otherwise the
     * pause animation leads back to play. Outside state 5 the panel and portrait slide off, and
     * the dialog and frame image are released once hidden.
     */
    private void updateDialog() {
        if (state == 5) {
            portraitX = GfxUtil.approach(portraitX, GameConfig.screenWidth, 3);
            updateHighlight();
            Dialog.getInstance().update();
            if (Dialog.getInstance().isFinished()) {
                startBuildSequence();
                if (campaignMode && mapIndex == 0 && levelIndex == 0 && castle.health <= 0) {
                    GameCanvas.getInstance().advanceLevel();
                    Vector args = new Vector(1);
                    args.addElement(new Integer(8));
                    GameCanvas.getInstance().switchScene(MapSelectScreen.getInstance(), args);
                    Dialog.getInstance().release(true);
                } else {
                    playResumeAnim();
                }
            }
        } else {
            talkPanelY = GfxUtil.approach(talkPanelY, GameConfig.screenHeight + 20, 3);
            portraitX = GfxUtil.approach(portraitX, GameConfig.screenWidth + 102, 3);
            if (talkPanelY >= GameConfig.screenHeight + 20) {
                Dialog.getInstance().release(true);
                if (talkFrameImage != null) {
                    talkFrameImage = CachedImage.releaseImage(talkFrameImage);
                }
            }
        }
    }

    // Tutorial: unlock only the towers that have to be built next.
    private void startBuildSequence() {
        // Reads "t<talkId>.build"; a first value of -1 means no building is required. Otherwise
        // all six tower keys are cleared and only the listed types are enabled, with the types at
        // indices 1, 4, 7 and so on. A list of length 7 enables two types.
        pendingBuilds = tutorialInfo.getIntArray("t" + talkId + ".build");
        if (talkId == 1) {
            savedUnlocks = GameCanvas.getInstance().unlockedTowers.getBits();
        }
        if (pendingBuilds[0] != -1) {
            inBuildPhase = true;
            for (int i = 0; i < 6; i++) {
                GameCanvas.getInstance().unlockedTowers.setKey(i, 0);
            }
            for (int i = 0; i < pendingBuilds.length / 3; i++) {
                GameCanvas.getInstance().unlockedTowers.setKey(pendingBuilds[1 + i * 3], 1);
            }
        } else {
            pendingBuilds = null;
        }
    }

    /**
     * State 11 plays the pause sprite from frame 0; updatePauseSprite then resumes play.
     */
    private void playResumeAnim() {
        paused = true;
        state = 11;
        pauseSprite.setFrame(0);
    }

    /**
     * In campaign mode, wave mode is won once every spawner has been removed and no enemies
     * remain, and insane mode once score reaches enemySum. Endless games have no win check here.
     * The lose check needs state 1, so it cannot re-open over a panel that is already showing.
     */
    private void updateSpawning() {
        switch (subMode) {
            case 0:
                updateWaves();
                break;
            case 1:
                spawnInsane();
                break;
            default:
                break;
        }
        if (campaignMode && state == 1) {
            switch (subMode) {
                case 0:
                    if (waveSpawners.size() == 0 && enemies.size() == 0) {
                        openWinPanel();
                    }
                    break;
                case 1:
                    if (enemySum != -1 && score >= enemySum) {
                        openWinPanel();
                    }
                    break;
                default:
                    break;
            }
        }
        // the first level is the tutorial and cannot be lost
        if (state == 1 && (!campaignMode || mapIndex != 0 || levelIndex != 0) && castle.health <= 0) {
            openLosePanel();
        }
    }

    /**
     * Nothing spawns before the wave clock reaches spawnStartDelay. Until the first spawn, the
     * interval is reset to initialSpawnInterval and lastSpawnTime stays 0, so the first attacker
     * comes at a wave clock of 4000 ms. Spawns come only from edge 0, the top.
     */
    private void spawnInsane() {
        if (state == 1 && elapsedTime - buildPhaseTime >= spawnStartDelay) {
            if (lastSpawnTime == 0L) {
                lastSpawnTime = elapsedTime - buildPhaseTime;
                currentSpawnInterval = initialSpawnInterval;
                lastSpawnTime = 0L;
            }
            int level;
            if (campaignMode) {
                level = mapIndex * 5 + levelIndex + Medal.winCount * 2;
            } else {
                // In endless insane mode the level rises with score: a score of 40 gives 10 + 5 =
                // 15.
                level = score / 4 + score / 8;
            }
            if (elapsedTime - buildPhaseTime >= lastSpawnTime + currentSpawnInterval && (enemiesSpawned < enemySum || enemySum == -1)) {
                int edge = 0;
                int typeIndex = spawnTypes[GfxUtil.randomInt(0, spawnTypes.length - 1)];
                enemies.addElement(new Attacker(0, 0, GameCanvas.getInstance().attackers[typeIndex], level, randomEdgeX(edge), randomEdgeY(edge)));
                addSpawnType();
                lastSpawnTime = elapsedTime - buildPhaseTime;
                enemiesSpawned++;
            }
            if (lastSpeedupTime == 0L) {
                lastSpeedupTime = elapsedTime - buildPhaseTime;
            }
            // spawn faster over time, down to the minimum interval
            if (currentSpawnInterval > minSpawnInterval && elapsedTime - buildPhaseTime >= lastSpeedupTime + spawnSpeedupPeriod) {
                // With the defaults, every 4000 ms takes 50 ms off the interval, so going from
                // 4000 to the 500 ms minimum takes 70 steps, about 280 seconds.
                currentSpawnInterval -= spawnIntervalStep;
                if (currentSpawnInterval < minSpawnInterval) {
                    currentSpawnInterval = minSpawnInterval;
                }
                lastSpeedupTime = elapsedTime - buildPhaseTime;
            }
        }
    }

    /**
     * For each pending wave in start order it ticks spawning, places prebuilt buildings once the
     * build delay has passed and queues the wave talk once the talk delay has passed. It starts
     * the wave at its start time and removes it after its last attacker. Endless mode then appends
     * a wave one waveInterval after the last pending one, so the schedule never runs out.
     */
    private void updateWaves() {
        if (state == 1) {
            for (int i = 0; i < waveSpawners.size(); i++) {
                WaveSpawner spawner = (WaveSpawner) waveSpawners.elementAt(i);
                spawner.tick();
                if (spawner.buildPlacements != null && elapsedTime - buildPhaseTime >= spawner.startTime + spawner.buildDelay
                        && !spawner.buildDone) {
                    for (int j = 0; j < spawner.buildPlacements.length; j++) {
                        int bx = spawner.buildPlacements[j][1];
                        int by = spawner.buildPlacements[j][2];
                        addBuilding(GameCanvas.getInstance().defenders[spawner.buildPlacements[j][0]], bx, by, true);
                    }
                    spawner.buildDone = true;
                }
                if (elapsedTime - buildPhaseTime >= spawner.startTime + spawner.talkDelay && spawner.talkId > 0 && !spawner.talkDone) {
                    queueTutorial((byte) spawner.talkId);
                    spawner.talkDone = true;
                }
                if (spawner.spawnIndex == 0 && elapsedTime - buildPhaseTime >= spawner.startTime) {
                    spawner.start();
                }
                if (spawner.spawnIndex > spawner.attackerTypes.length) {
                    waveSpawners.removeElement(spawner);
                    // endless: append the next wave after the last one
                    if (!campaignMode) {
                        WaveSpawner last = (WaveSpawner) waveSpawners.lastElement();
                        long nextTime = last.startTime + waveInterval;
                        int nextIndex = last.index + 1;
                        waveSpawners.addElement(new WaveSpawner(nextTime, nextIndex));
                    }
                }
            }
            // On the tutorial level a fallen castle opens talk 7 instead of the lose panel.
            if (campaignMode && mapIndex == 0 && levelIndex == 0 && castle.health <= 0) {
                queueTutorial((byte) 7);
            }
        }
    }

    private void updateAnimFrame() {
        animFrame++;
        if (animFrame > 111) {
            animFrame = 0;
        }
    }

    private void updateSweep() {
        sweepY += 8;
        if (sweepY >= tileMap.mapPixelHeight) {
            sweepY = 0;
        }
    }

    /**
     * Splits the frame time into two clocks. elapsedTime runs whenever the game isn't paused.
     * buildPhaseTime grows only during the tutorial build phase. Schedules compare elapsedTime -
     * buildPhaseTime, so waves freeze while the player builds. Example: 3000 ms unpaused, 1000 of them
     * in the build phase, gives a wave clock of 2000.
     */
    private void updateTimers() {
        long dt = System.currentTimeMillis() - lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        if (!paused) {
            elapsedTime += dt;
        }
        if (inBuildPhase && !paused) {
            // The first frame of a build phase has no previous stamp, so it only sets buildPhaseTick
            // and adds 0.
            if (buildPhaseTick == 0L) {
                buildPhaseTick = System.currentTimeMillis();
            }
            long elapsed = System.currentTimeMillis() - buildPhaseTick;
            buildPhaseTick = System.currentTimeMillis();
            buildPhaseTime += elapsed;
        } else {
            buildPhaseTick = 0L;
        }
    }

    /**
     * Iterates by index and steps back after a removal so the element that moves into the freed
     * slot is not skipped; updateEnemies and updateBuildings do the same.
     */
    private void updateProjectiles() {
        if (!paused && !inBuildPhase) {
            for (int i = 0; i < projectiles.size(); i++) {
                Projectile projectile = (Projectile) projectiles.elementAt(i);
                projectile.update();
                if (projectile.state == 8) {
                    projectiles.removeElementAt(i--);
                    projectile = null;
                }
            }
        }
    }

    private void updateCastle() {
        if (!paused && !inBuildPhase) {
            castle.update();
        }
    }

    private void updateEnemies() {
        if (!paused && !inBuildPhase) {
            for (int i = 0; i < enemies.size(); i++) {
                Attacker enemy = (Attacker) enemies.elementAt(i);
                enemy.update();
                if (enemy.state == 8) {
                    enemies.removeElementAt(i--);
                    enemy = null;
                }
            }
        }
    }

    /**
     * Buildings keep updating during the build phase, so tutorial buildings can finish while waves
     * are frozen; only pause stops them.
     */
    private void updateBuildings() {
        if (!paused) {
            for (int i = 0; i < buildingList.size(); i++) {
                Building building = (Building) buildingList.get(i);
                building.update();
                if (building.state == 8) {
                    buildingList.remove(i--);
                    if (selectedBuilding == building) {
                        selectedBuilding = null;
                    }
                    building = null;
                }
            }
        }
    }

    /**
     * The build panel moves towards its target each frame. In the build menu the info card is
     * shown only after the hovered tower has been unlocked and unchanged for more than one second.
     */
    private void updateUI() {
        panelX = GfxUtil.approach(panelX, panelTargetX, 2);
        if (buildingBackSprite != null && showBuildInfo) {
            buildingBackSprite.update();
        }
        switch (state) {
            case 2:
                // Building info is shown only after the selection has stayed on an unlocked tower
                // for more than a second. Every selection change resets selectionChangeTime.
                if (GameCanvas.getInstance().unlockedTowers.isPressed(selectedIndex) && System.currentTimeMillis() - selectionChangeTime > 1000L) {
                    showBuildInfo = true;
                    break;
                }
                showBuildInfo = false;
                break;
            default:
                break;
        }
    }

    // Moves the drawn cursor towards the selected cell and scrolls the map when it nears an edge.
    private void updateCamera() {
        targetPixelX = cursorCol * 32;
        targetPixelY = cursorRow * 32;
        int step = 16;
        if (cursorPixelX < targetPixelX) {
            cursorPixelX += step;
            if (tileMap.cameraX < tileMap.mapPixelWidth - tileMap.viewWidth && cursorPixelX - tileMap.cameraX > tileMap.viewWidth - 64) {
                tileMap.subTileX += step;
                tileMap.cameraX += step;
            }
        }
        if (cursorPixelX > targetPixelX) {
            cursorPixelX -= step;
            if (tileMap.cameraX > 0 && cursorPixelX - tileMap.cameraX < 32) {
                tileMap.subTileX -= step;
                tileMap.cameraX -= step;
            }
        }
        if (cursorPixelY < targetPixelY) {
            cursorPixelY += step;
            if (tileMap.cameraY < tileMap.mapPixelHeight - tileMap.viewHeight && cursorPixelY - tileMap.cameraY > tileMap.viewHeight - 64) {
                tileMap.subTileY += step;
                tileMap.cameraY += step;
            }
        }
        if (cursorPixelY > targetPixelY) {
            cursorPixelY -= step;
            if (tileMap.cameraY > 0 && cursorPixelY - tileMap.cameraY < 32) {
                tileMap.subTileY -= step;
                tileMap.cameraY -= step;
            }
        }
    }

    /**
     * Sends each key event to the handler for the current state; the intro, the panel slide-ins,
     * resume and any unlisted state ignore keys.
     */
    public void pressEvent(KeyState keys) {
        switch (state) {
            case 1:
                handleMapInput(keys);
                break;
            case 2:
                handleBuildMenuInput(keys);
                break;
            case 3:
                handleUpgradeMenuInput(keys);
                break;
            case 4:
                handleTalkInput(keys);
                break;
            case 5:
                handleDialogInput(keys);
                break;
            case 7:
                handleWinInput(keys);
                break;
            case 9:
                handleLoseInput(keys);
                break;
            case 10:
                handleOptionsMenuInput(keys);
                break;
            case 12:
                handleEmptyInput(keys);
                break;
            case 13:
                handleResultInput(keys);
                break;
            default:
                break;
        }
    }

    /**
     * Key 0 refills the castle and resumes; key 1 opens the lose panel.
     */
    private void handleResultInput(KeyState keys) {
        if (keys.isPressed(0)) {
            castle.health = castle.maxHealth;
            resume(false);
        } else if (keys.isPressed(1)) {
            openLosePanel();
        }
    }

    private void handleEmptyInput(KeyState keys) {}

    private void updateEmptyFinal() {}

    /**
     * Only key 2 continues. It adds the bonus stars of the sixth skill and records medal stats. In
     * campaign mode it either shows the game-over scene or opens map selection with the level's
     * win talk id (when one is configured); endless mode opens map selection without arguments.
     */
    private void handleWinInput(KeyState keys) {
        if (keys.isPressed(2)) {
            Vector args = null;
            if (GameCanvas.getInstance().skills[5].level > 0) {
                GameCanvas.getInstance().stars += GameCanvas.getInstance().skills[5].eff0;
            }
            recordStats();
            if (campaignMode) {
                // When advanceLevel returns true, the game-over scene is shown instead of map
                // selection.
                if (GameCanvas.getInstance().advanceLevel()) {
                    Vector overArgs = new Vector();
                    overArgs.addElement(new Integer(0));
                    GameCanvas.getInstance().switchScene(GameOverScene.getInstance(), overArgs);
                    return;
                }
                int winDialog = GameCanvas.getInstance().systemInfo.getInt("e" + mapIndex + ".l" + levelIndex + ".winTalk");
                if (winDialog != -1) {
                    args = new Vector();
                    args.addElement(new Integer(winDialog));
                }
            }
            GameCanvas.getInstance().switchScene(MapSelectScreen.getInstance(), args);
        }
    }

    public void refresh() {
        saveBestScore();
    }

    /**
     * Counts medals for the finished battle. A full-health castle adds to hitCount, and finishing
     * campaign map 2, level 4 adds to winCount, which raises later attacker levels. Every building
     * at level 2 in all stats adds to coinCount, and no building upgraded at all adds to
     * stageCount. An empty building list meets both of the last two.
     */
    private void recordStats() {
        if (castle.health >= castle.maxHealth) {
            Medal.hitCount++;
        }
        if (mapIndex == 2 && levelIndex == 4) {
            Medal.winCount++;
        }
        boolean allFull = true;
        for (int i = 0; i < buildingList.size(); i++) {
            Building building = (Building) buildingList.get(i);
            if (building != null) {
                if (building.powerLevel < 2) {
                    allFull = false;
                    break;
                }
                if (building.radiusLevel < 2) {
                    allFull = false;
                    break;
                }
                if (building.fireLevel < 2) {
                    allFull = false;
                    break;
                }
            }
        }
        if (allFull) {
            Medal.coinCount++;
        }
        boolean noneUpgraded = true;
        for (int i = 0; i < buildingList.size(); i++) {
            Building building = (Building) buildingList.get(i);
            if (building != null) {
                if (building.powerLevel > 0) {
                    noneUpgraded = false;
                    break;
                }
                if (building.radiusLevel > 0) {
                    noneUpgraded = false;
                    break;
                }
                if (building.fireLevel > 0) {
                    noneUpgraded = false;
                    break;
                }
            }
        }
        if (noneUpgraded) {
            Medal.stageCount++;
        }
    }

    /**
     * Only endless games record a best result: wave mode stores the index of the first pending
     * wave, and insane mode stores the score, each only when it beats the stored value for this
     * map and sub mode.
     */
    public void saveBestScore() {
        if (!campaignMode) {
            if (subMode == 0) {
                WaveSpawner waveSpawner = (WaveSpawner) waveSpawners.firstElement();
                if (waveSpawner != null) {
                    int wave = waveSpawner.index;
                    if (wave > Medal.stats[mapId][subMode]) {
                        Medal.stats[mapId][subMode] = wave;
                    }
                }
            } else if (subMode == 1 && score > Medal.stats[mapId][subMode]) {
                Medal.stats[mapId][subMode] = score;
            }
        }
    }

    private void saveResult() {
        saveBestScore();
    }

    private void handleLoseInput(KeyState keys) {
        if (keys.isPressed(2)) {
            saveResult();
            GameCanvas.getInstance().switchScene(MapSelectScreen.getInstance(), null);
        }
    }

    private void handleOptionsMenuInput(KeyState keys) {
        OptionsMenu.getInstance().handleKey(keys);
    }

    /**
     * The notice opens the dialog only with key 2 and only after it has fully slid to the screen
     * centre.
     */
    private void handleTalkInput(KeyState keys) {
        if (talkNoticeX == GameConfig.screenWidth / 2 && keys.isPressed(2)) {
            openTutorialDialog((byte) talkId);
        }
    }

    /**
     * Passes the dialog's own key numbers (4 and 2) along with the key state.
     */
    private void handleDialogInput(KeyState keys) {
        Dialog.getInstance().handleInput(keys, 4, 2);
    }

    /**
     * Linear search over buildings by grid cell; it returns the first match or null.
     */
    private Building findBuildingAt(int col, int row) {
        for (int i = 0; i < buildingList.size(); i++) {
            Building building = (Building) buildingList.get(i);
            if (building.gridX == col && building.gridY == row) {
                return building;
            }
        }
        return null;
    }

    /**
     * A cell is refused when it lies inside the castle's rectangle, measured in 32 px cells. It is
     * also refused when any of its four 16 px tiles is not buildable in layer 0 or is taken by
     * scenery; cell (3, 2), for example, checks tiles x 6 to 7 and y 4 to 5.
     */
    private boolean canBuildAt(int col, int row) {
        boolean canBuild = true;
        int castleW = castle.type.width / 32;
        if (MathUtil.inRect(col, row, castle.tileX, castle.tileY, castleW, castle.type.height / 32)) {
            canBuild = false;
        }
        // a building covers 2x2 tiles
        int blockSize = 2;
        for (int i = 0; i < blockSize; i++) {
            for (int j = 0; j < blockSize; j++) {
                // A building cell covers 2x2 tiles. All four must be buildable and free in
                // scenery, and none may lie inside the castle's tile rectangle.
                if (!tileMap.tiles[tileMap.getTile(0, col * blockSize + i, row * blockSize + j)].isBuildable()) {
                    canBuild = false;
                    break;
                }
                if (scenery.isOccupied(mapId, col * blockSize + i, row * blockSize + j)) {
                    canBuild = false;
                    break;
                }
            }
        }
        return canBuild;
    }

    /**
     * Keys 3 and 4 move the selection with wrap-around; key 1 closes the menu; key 2 builds on the
     * cursor cell when the tower is unlocked and affordable, then closes. Any selection change
     * moves the pointer to that icon 34 px lower per index and restarts the one-second timer for
     * the info card.
     */
    private void handleBuildMenuInput(KeyState keys) {
        boolean selectionChanged = false;
        if (keys.isPressed(3)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = GameCanvas.getInstance().defenders.length - 1;
            }
            selectionChanged = true;
        } else if (keys.isPressed(4)) {
            selectedIndex++;
            if (selectedIndex >= GameCanvas.getInstance().defenders.length) {
                selectedIndex = 0;
            }
            selectionChanged = true;
        } else if (keys.isPressed(1)) {
            panelTargetX = GameConfig.screenWidth;
            Cursor.getInstance().hide();
            showBuildInfo = false;
            resume(false);
        } else if (keys.isPressed(2)) {
            boolean canBuild = true;
            if (!GameCanvas.getInstance().isTowerUnlocked(selectedIndex)) {
                canBuild = false;
                messageBox.show(GameCanvas.getInstance().systemInfo.getString("log.locked"));
                switch (selectedIndex) {
                    case 3:
                        showHint(3, 2);
                        break;
                    case 4:
                        showHint(4, 2);
                        break;
                    case 5:
                        showHint(5, 2);
                        break;
                    default:
                        break;
                }
            } else if (money < GameCanvas.getInstance().defenders[selectedIndex].discountedPrice) {
                canBuild = false;
                messageBox.show(GameCanvas.getInstance().systemInfo.getString("log.noMoney"));
                showHint(2, 2);
            }
            if (canBuild) {
                addBuilding(GameCanvas.getInstance().defenders[selectedIndex], cursorCol, cursorRow, false);
                panelTargetX = GameConfig.screenWidth;
                Cursor.getInstance().hide();
                showBuildInfo = false;
                resume(false);
            }
        }
        if (selectionChanged) {
            if (buildingBackSprite != null) {
                buildingBackSprite.setAction(selectedIndex);
            }
            selectionChangeTime = System.currentTimeMillis();
            Cursor.getInstance().moveTo(panelTargetX + 16, panelBaseY + 21 + selectedIndex * 34);
        }
    }

    /**
     * Keys 3 and 4 cycle the three rows; key 1 closes the menu; key 2 upgrades the selected stat
     * and refreshes the availability flags, so a stat that reaches level 2 loses its button at
     * once.
     */
    private void handleUpgradeMenuInput(KeyState keys) {
        int scrollStep = 43;
        if (keys.isPressed(3)) {
            upgradeRow--;
            if (upgradeRow < 0) {
                upgradeRow = 2;
            }
            Cursor.getInstance().moveTo(upgradeCursorX, upgradeCursorY + upgradeRow * scrollStep);
        } else if (keys.isPressed(4)) {
            upgradeRow++;
            if (upgradeRow > 2) {
                upgradeRow = 0;
            }
            Cursor.getInstance().moveTo(upgradeCursorX, upgradeCursorY + upgradeRow * scrollStep);
        } else if (keys.isPressed(1)) {
            Cursor.getInstance().hide();
            resume(false);
        } else if (keys.isPressed(2)) {
            selectedBuilding.upgrade(upgradeRow);
            refreshUpgradeState();
        }
    }

    private Building findBuildingByTile(int col, int row) {
        for (int i = 0; i < buildingList.size(); i++) {
            Building building = (Building) buildingList.get(i);
            if (col == building.gridX && row == building.gridY) {
                return building;
            }
        }
        return null;
    }

    /**
     * Player builds pay the defender's discounted price here; the caller has already checked the
     * funds. Prebuilt buildings are free and are skipped when the cell is taken, returning null. A
     * new building gets the current list size as its id and starts in state 0.
     */
    public Building addBuilding(UnitType defender, int col, int row, boolean isPrebuilt) {
        GameCanvas.getInstance().logEvent("b1");
        if (!isPrebuilt) {
            money -= defender.discountedPrice;
        }
        if (isPrebuilt && findBuildingByTile(col, row) != null) {
            return null;
        }
        Building newBuilding = new Building(buildingList.size(), 0, defender, col, row);
        GameCanvas.getInstance().logEvent("b18");
        buildingList.add(newBuilding);
        GameCanvas.getInstance().logEvent("b19");
        buildCount++;
        return newBuilding;
    }

    /**
     * Keys 3 to 6 move the cursor one cell within the map bounds. Key 2 tries to open the upgrade
     * menu for the building under the cursor, or the build menu on an empty cell, after the state,
     * type and tutorial checks; each refusal shows its message. Key 1 opens the options menu. A
     * moved cursor re-selects the building under it.
     */
    private void handleMapInput(KeyState keys) {
        boolean cursorMoved = false;
        if (keys.isPressed(3)) {
            if (cursorRow > 0) {
                cursorRow--;
                cursorMoved = true;
            }
        } else if (keys.isPressed(4)) {
            if (cursorRow < tileMap.mapPixelHeight / 32 - 1) {
                cursorRow++;
                cursorMoved = true;
            }
        } else if (keys.isPressed(5)) {
            if (cursorCol > 0) {
                cursorCol--;
                cursorMoved = true;
            }
        } else if (keys.isPressed(6)) {
            if (cursorCol < tileMap.mapPixelWidth / 32 - 1) {
                cursorCol++;
                cursorMoved = true;
            }
        } else if (keys.isPressed(2)) {
            if (selectedBuilding != null) {
                boolean canUpgrade = true;
                // State 0 refuses upgrading, as do states 6, 4, 5 and 8; each is reported with its
                // own message.
                if (selectedBuilding.state == 0) {
                    canUpgrade = false;
                    messageBox.show(GameCanvas.getInstance().systemInfo.getString("log.building"));
                }
                if (selectedBuilding.state == 6) {
                    canUpgrade = false;
                    messageBox.show(GameCanvas.getInstance().systemInfo.getString("log.updating"));
                }
                if (selectedBuilding.state == 4 || selectedBuilding.state == 5 || selectedBuilding.state == 8) {
                    canUpgrade = false;
                    messageBox.show(GameCanvas.getInstance().systemInfo.getString("log.dead"));
                }
                if (selectedBuilding.type.level == 4) {
                    canUpgrade = false;
                    messageBox.show(GameCanvas.getInstance().systemInfo.getString("log.defenderDeerHorn"));
                }
                if (selectedBuilding.type.level == 5) {
                    canUpgrade = false;
                    messageBox.show(GameCanvas.getInstance().systemInfo.getString("log.defenderMusic"));
                }
                if (campaignMode && mapIndex == 0 && levelIndex == 0 && waveCount < 6) {
                    canUpgrade = false;
                    messageBox.show(tutorialInfo.getString("log.noUpdate"));
                }
                if (canUpgrade) {
                    openUpgradeMenu();
                }
            } else {
                boolean canBuild = false;
                if (canBuildAt(cursorCol, cursorRow)) {
                    canBuild = true;
                } else {
                    messageBox.show(GameCanvas.getInstance().systemInfo.getString("log.noBuild"));
                }
                // On the tutorial level, building is allowed only while a build list is active or
                // after six waves.
                if (campaignMode && mapIndex == 0 && levelIndex == 0 && waveCount <= 6 && pendingBuilds == null) {
                    canBuild = false;
                    messageBox.show(tutorialInfo.getString("log.wrongTime"));
                }
                // tutorial: only the marked cells may be built on
                if (pendingBuilds != null && pendingBuilds[0] != -1) {
                    canBuild = false;
                    for (int i = 0; i < pendingBuilds.length / 3; i++) {
                        if (cursorCol == pendingBuilds[2 + i * 3] && cursorRow == pendingBuilds[3 + i * 3]) {
                            canBuild = true;
                            break;
                        }
                    }
                    if (!canBuild) {
                        messageBox.show(tutorialInfo.getString("log.wrongPlace"));
                    }
                }
                if (canBuild) {
                    openBuildMenu();
                }
            }
        } else if (keys.isPressed(1)) {
            showMenu();
        } else if (keys.isPressed(0)) {
        }
        if (cursorMoved) {
            selectedBuilding = findBuildingByTile(cursorCol, cursorRow);
            refreshUpgradeState();
        }
    }

    public void releaseEvent(KeyState keys) {}

    /**
     * Releases map, images, the building back sprite and unit sprites, and empties the enemy and
     * projectile lists, which leaves them null. The building list keeps its entries until load
     * creates a new one. The campaign fields are reset so the next load starts clean.
     */
    public void unload() {
        tileMap.clear();
        selectedBuilding = null;
        spCloudImage = CachedImage.releaseImage(spCloudImage);
        if (buildingBackSprite != null) {
            buildingBackSprite.getAnimation().release();
            buildingBackSprite = null;
        }
        for (int i = 0; i < enemies.size(); i++) {
            Actor actor = (Actor) enemies.elementAt(i);
            if (actor.mainSprite != null) {
                actor.mainSprite.release();
                actor.mainSprite = null;
            }
        }
        enemies.removeAllElements();
        enemies = null;
        for (int i = 0; i < buildingList.size(); i++) {
            Actor actor = (Actor) buildingList.get(i);
            if (actor.mainSprite != null) {
                actor.mainSprite.release();
                actor.mainSprite = null;
            }
        }
        for (int i = 0; i < projectiles.size(); i++) {
            Actor actor = (Actor) projectiles.elementAt(i);
            if (actor.mainSprite != null) {
                actor.mainSprite.release();
                actor.mainSprite = null;
            }
        }
        projectiles.removeAllElements();
        projectiles = null;
        castle.mainSprite.release();
        GameCanvas.getInstance().releaseUnitSprites();
        if (winImage != null) {
            winImage = CachedImage.releaseImage(winImage);
        }
        if (loseImage != null) {
            loseImage = CachedImage.releaseImage(loseImage);
        }
        buildIconImage = CachedImage.releaseImage(buildIconImage);
        CachedImage.clear();
        stopMusic();
        campaignMode = false;
        mapIndex = 0;
        levelIndex = 0;
        visible = false;
        GameCanvas.getInstance().freeMemory();
    }
}
