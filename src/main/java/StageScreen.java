/*
 * Loads a stage's data from a binary stream into parallel static arrays, and draws the overlays
 * that every stage screen shares. The stream is read in a fixed order: background keys, frame
 * point grids, units, items and scripts. Each frame, update draws the fading grade word, the
 * scrolling hint ticker, the corner HUD image and the banner, in that order, so later layers paint
 * over earlier ones. The banner is a state machine. showBanner or showOutcome arms it, tickBanner
 * advances it by time, sprite sequences or key presses, and drawBanner paints it. Because
 * bannerSprite is dereferenced there, initBanner must run before any of these three.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class StageScreen extends BaseCanvas {

    public static final char[] GLYPHS = new char[32];

    public static int currentStage;

    /**
     * Row selected in the unit, item and script intro tables by showIntro; it is also shown to the
     * player as levelIndex + 1.
     */
    public static int levelIndex;

    /**
     * Parallel arrays of equal length. selectType searches bgKeys and passes the matching position
     * to loadBackground, which turns the two index values into "/bg" image paths.
     */
    public static int[] bgKeys;
    public static int[] bgTopIndex;
    public static int[] bgBottomIndex;

    /**
     * One entry per frame from loadStageData; each gridPoints entry holds at least 9 x,y pairs,
     * already scaled and stretched when it was read.
     */
    public static short[][] frameShapes;
    public static short[][] gridPoints;

    /**
     * Parallel per-unit tables, all sized from the unit count and filled position by position by
     * readUnit.
     */
    public static int[] unitType;
    public static byte[] unitCellMax;
    public static byte[] unitSpawnDelay;
    public static byte[] unitDecoyPenalty;
    public static byte[] unitSpawnChance;
    public static byte[] unitMaxSpawn;
    public static byte[] unitExtraChance;
    public static byte[] unitKind;
    public static short[] unitReactionTime;
    public static short[][] unitThresholds;
    public static byte[] unitBoard;
    public static short[] unitTimeLimit;
    public static byte[] unitPairChance;
    public static byte[] unitHammerChance;
    public static byte[] unitMaxPopups;
    public static byte[] unitPerfectBonus;
    public static byte[] unitIntro;

    /**
     * Parallel per-item tables, sized from the item count and filled by readItem.
     */
    public static int[] itemType;
    public static short[][] itemFrames;
    public static short[][] itemBoxes;
    public static short[][] itemHitBoxes;
    public static short[] itemX;
    public static short[] itemY;
    public static int[] itemTarget;
    public static int[] itemLives;
    public static int[] itemBombChance;
    public static int[] itemBonusChance;
    public static int[] itemComboCall;
    public static int[] itemTimer;
    public static int[] itemColumns;
    public static int[] itemSpeed;
    public static int[] itemDamage;
    public static int[] itemTime;
    public static int[] itemDelay;
    public static int[] itemSlot;
    public static int[] itemSound;
    public static int[] itemGoodKinds;
    public static int[] itemStep;
    public static int[] itemIcon;
    public static int[] itemGroupId;
    public static int[] itemLimit;
    public static byte[] itemIntro;

    /**
     * Parallel per-script tables. The two-level enemy and decor arrays are indexed first by
     * script, then by enemy or decor entry.
     */
    public static int[] scriptType;
    public static byte[] scriptColumns;
    public static byte[] scriptRows;
    public static byte[] scriptBomberChance;
    public static byte[] scriptPlaneChance;
    public static byte[] scriptPickupChance;
    public static byte[] scriptFuel;
    public static byte[] scriptFuelChance;
    public static byte[] scriptFreeFuelChance;
    public static byte[] scriptDoubleDamageChance;
    public static byte[] scriptFreezeChance;
    public static byte[] scriptAirStrikeChance;
    public static byte[] scriptMultiShotChance;
    public static byte[] scriptIntro;
    public static byte[] scriptEnemyCount;
    public static byte[][] scriptEnemyType;
    public static byte[][] scriptEnemyHp;
    public static byte[][] scriptEnemyWait;
    public static byte[][] scriptEnemyMoveDelay;
    public static byte[][] scriptEnemyAttackChance;
    public static byte[][] scriptEnemySpeed;
    public static byte[][] scriptEnemyDamage;
    public static byte[] scriptDecorCount;
    public static byte[][] scriptDecorFrame;
    public static short[][] scriptDecorX;
    public static short[][] scriptDecorY;

    public static int resultMedal;
    public static int resultScore;
    public static int resultRows;
    public static int[] resultKinds = new int[10];
    public static int[] resultValues = new int[10];
    public static String[] resultLabels = new String[10];
    /**
     * Set together by showOutcome; stageStateTime holds BaseCanvas.time at that moment.
     */
    public static int stageState;
    public static int stageStateTime;
    public static int stageOutcome;

    /**
     * reset sets every bit by assigning -1, and update clears bit 0 at the end of each frame's
     * overlays.
     */
    public static int frameFlags;

    /**
     * Filled by showGrade. update draws the grade while BaseCanvas.time - gradeStartTime stays at
     * or below gradeDuration.
     */
    public static boolean gradeShown;
    public static String gradeText;
    public static int gradeStartTime;
    public static int gradeDuration;
    public static byte gradeSpacing;
    // Top Y of the grade word
    public static int gradeY = 250;

    /**
     * Font index in the range 7 to 10, used by drawGrade and for the temporary charSpacing
     * override.
     */
    public static int gradeFont;

    /**
     * Five floating-score slots. An age of -1 marks a free slot; any other age counts the frames
     * since showPoints filled it.
     */
    private static byte[] slotAge = new byte[5];
    private static short[] slotX = new short[5];
    private static short[] slotY = new short[5];
    private static int[] slotPoints = new int[5];

    /**
     * When 1, updateSlots frees score slots at age 10 instead of 40.
     */
    public static byte phase = 0;
    /**
     * Bitmask of hints already queued, shared by showTextOnceById and showTextOnceMask so each bit
     * triggers its text at most once.
     */
    public static int shownHints;

    public static boolean hintsEnabled = true;

    /**
     * The ticker is a 16-entry ring buffer. lineHead is the oldest entry, lineCount the number
     * pending, and lineScrollX the screen x of the head entry, which moves left by scrollStep per
     * drawn frame.
     */
    private static int scrollStep;
    private static int[] lineWidths = new int[16];
    private static String[] lineTexts = new String[16];
    private static int lineHead;
    private static int lineCount;
    private static int lineScrollX;

    /**
     * tickerHeight comes from image 5 in initText; textTop is the ticker's top y; bannerBottomY is
     * the y the banner sprite's bottom sits on in initBanner.
     */
    public static int tickerHeight;
    public static int textTop;
    public static int bannerBottomY;

    /**
     * Starts at -1 so the first loadBackground call always loads images.
     */
    private static int bgCurrent = -1;
    private static Image bgTopImage;
    private static Image bgBottomImage;
    /**
     * Filled by loadTitle; titleImage is frame 0 of sprite 38, and digitWidth is one cell of the
     * 14-glyph digit strip.
     */
    public static Sprite titleSprite;
    public static Image titleImage;
    public static int titleHeight;
    public static int digitWidth;
    public static int digitHeight;
    /**
     * Banner states: 0 gone, 1 sliding in or waiting (static), 3 waiting for the open sequence, 5
     * holding, 4 waiting for the close sequence, 2 sliding out. update calls drawBanner whenever
     * this is not 0.
     */
    public static int bannerState = -1;

    public static Sprite bannerSprite;
    private static String[] bannerLines;
    private static int bannerX;
    private static int bannerY;
    private static int bannerStartX;
    private static int bannerExitX;
    private static int bannerCenterX;
    private static int bannerTimestamp;
    private static int bannerHold;

    /**
     * Rounded text panel geometry. The panel's bottom edge is textPanelY, so it grows upward as
     * textPanelHeight increases with more lines.
     */
    private static int textPanelX;
    private static int textPanelY;
    private static int textPanelWidth;
    private static int textPanelHeight;

    /**
     * 0 means the sprite slides in and is painted; 1 means a static popup, where the sprite is
     * never painted and only the text panel shows.
     */
    private static byte bannerSubState = 0;

    /**
     * Each entry empties the ticker and score slots and rebuilds banner geometry from sprite 40,
     * after the base class has done its own entry work.
     */
    public void enter() {
        super.enter();
        initText();
        initBanner(40);
    }

    public void onKey(int key) {
        super.onKey(key);
    }

    public static final void initTitle() {
        loadTitle();
    }

    /**
     * Each section starts with a signed short count and replaces all of its arrays wholesale. The
     * stream has no section markers, so any change to a reader's field order shifts every later
     * read.
     */
    public static final void loadStageData(DataInputStream stream) throws Exception {
        int keyCount = stream.readShort();
        bgKeys = new int[keyCount];
        bgTopIndex = new int[keyCount];
        bgBottomIndex = new int[keyCount];
        for (int i = 0; i < keyCount; i++) {
            bgKeys[i] = stream.readInt();
            bgTopIndex[i] = stream.readUnsignedByte();
            bgBottomIndex[i] = stream.readUnsignedByte();
        }

        int frameCount = stream.readShort();
        frameShapes = new short[frameCount][];
        gridPoints = new short[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            short[] frameShape = MathUtil.readShortArray(stream);
            short[] points = MathUtil.readShortArray(stream);

            // Scale the points from 240x320 to 176x220
            for (int b = 0; b < 9; b++) {
                // Integer division truncates. For example, x 120 becomes 120*176/240 = 88 and y
                // 160 becomes 160*220/320 = 110.
                points[2*b + 0] = (short) (points[2*b + 0] * 176 / 240);
                points[2*b + 1] = (short) (points[2*b + 1] * 220 / 320);
            }

            // Stretch the points horizontally to 135% around point 4
            {
                // Pair 4 (entries 8 and 9) is the centre of the 3x3 grid and stays fixed while the
                // others move.
                short refCx = points[8];
                short refCy = points[9];
                
                for (int b = 0; b < 9; b++) {
                    short ox = points[2*b + 0];
                    short oy = points[2*b + 1];
                    // Example: with refCx 88 and ox 48, nx = 88 + (-40)*135/100 = 88 - 54 = 34, so
                    // points move away from the centre by 35% more.
                    int nx = refCx + (ox - refCx) * 135 / 100;
                    // The factor 100/100 leaves y unchanged; only x is stretched.
                    int ny = refCy + (oy - refCy) * 100 / 100;
                    points[2*b + 0] = (short) nx;
                    points[2*b + 1] = (short) ny;
                }
            }

            frameShapes[i] = frameShape;
            gridPoints[i] = points;
        }

        // Every unit array is allocated before the loop, because readUnit writes into them by
        // index.
        int unitCount = stream.readShort();
        unitType = new int[unitCount];
        unitCellMax = new byte[unitCount];
        unitSpawnDelay = new byte[unitCount];
        unitDecoyPenalty = new byte[unitCount];
        unitSpawnChance  = new byte[unitCount];
        unitMaxSpawn  = new byte[unitCount];
        unitExtraChance  = new byte[unitCount];
        unitKind  = new byte[unitCount];
        unitReactionTime = new short[unitCount];
        unitThresholds = new short[unitCount][];
        unitBoard  = new byte[unitCount];
        unitTimeLimit  = new short[unitCount];
        unitPairChance  = new byte[unitCount];
        unitHammerChance = new byte[unitCount];
        unitMaxPopups = new byte[unitCount];
        unitPerfectBonus  = new byte[unitCount];
        unitIntro = new byte[unitCount];
        for (int i = 0; i < unitCount; i++) {
            readUnit(stream, i);
        }

        int itemCount = stream.readShort();
        itemType = new int[itemCount];
        itemFrames = new short[itemCount][];
        itemBoxes = new short[itemCount][];
        itemHitBoxes = new short[itemCount][];
        itemX = new short[itemCount];
        itemY = new short[itemCount];
        itemTarget = new int[itemCount];
        itemLives = new int[itemCount];
        itemBombChance = new int[itemCount];
        itemBonusChance = new int[itemCount];
        itemComboCall = new int[itemCount];
        itemTimer = new int[itemCount];
        itemColumns = new int[itemCount];
        itemSpeed = new int[itemCount];
        itemDamage = new int[itemCount];
        itemTime = new int[itemCount];
        itemDelay = new int[itemCount];
        itemSlot = new int[itemCount];
        itemSound = new int[itemCount];
        itemGoodKinds = new int[itemCount];
        itemStep = new int[itemCount];
        itemIcon = new int[itemCount];
        itemGroupId = new int[itemCount];
        itemLimit = new int[itemCount];
        itemIntro = new byte[itemCount];
        for (int i = 0; i < itemCount; i++) {
            readItem(stream, i);
        }

        int scriptCount = stream.readShort();
        scriptType = new int[scriptCount];
        scriptColumns = new byte[scriptCount];
        scriptRows = new byte[scriptCount];
        scriptBomberChance = new byte[scriptCount];
        scriptPlaneChance = new byte[scriptCount];
        scriptPickupChance = new byte[scriptCount];
        scriptFuel = new byte[scriptCount];
        scriptFuelChance = new byte[scriptCount];
        scriptFreeFuelChance = new byte[scriptCount];
        scriptDoubleDamageChance = new byte[scriptCount];
        scriptFreezeChance = new byte[scriptCount];
        scriptAirStrikeChance = new byte[scriptCount];
        scriptMultiShotChance = new byte[scriptCount];
        scriptIntro = new byte[scriptCount];
        scriptEnemyCount = new byte[scriptCount];
        scriptEnemyType = new byte[scriptCount][];
        scriptEnemyHp = new byte[scriptCount][];
        scriptEnemyWait = new byte[scriptCount][];
        scriptEnemyMoveDelay = new byte[scriptCount][];
        scriptEnemyAttackChance = new byte[scriptCount][];
        scriptEnemySpeed = new byte[scriptCount][];
        scriptEnemyDamage = new byte[scriptCount][];
        scriptDecorCount = new byte[scriptCount];
        scriptDecorFrame = new byte[scriptCount][];
        scriptDecorX = new short[scriptCount][];
        scriptDecorY = new short[scriptCount][];
        for(int i = 0; i < scriptCount; i++) {
            readScript(stream, i);
        }
    }

    /**
     * Fields come in stream order; the two bytes after the type are read and discarded only to
     * keep later fields aligned. Unsigned values are stored through narrowing casts: a time limit
     * above 32767 or a chance above 127 is stored as a negative number, so readers must mask with
     * 0xFFFF or 0xFF to get the stream value back.
     */
    private static void readUnit(DataInputStream stream, int index) throws Exception {
        int type = stream.readUnsignedByte();
        stream.readByte();
        stream.readByte();
        byte cellMax = stream.readByte();
        byte spawnDelay = stream.readByte();
        byte decoyPenalty = stream.readByte();
        byte spawnChance = stream.readByte();
        byte maxSpawn = stream.readByte();
        byte extraChance = stream.readByte();
        byte kind = stream.readByte();
        short reactionTime = stream.readShort();
        short[] thresholds = MathUtil.readShortArray(stream);
        byte board = stream.readByte();
        int timeLimit = stream.readUnsignedShort();
        int pairChance = stream.readUnsignedByte();
        int hammerChance = stream.readUnsignedByte();
        int maxPopups = stream.readUnsignedByte();
        int perfectBonus = stream.readUnsignedByte();
        byte intro = stream.readByte();
        unitType[index] = type;
        unitCellMax[index] = cellMax;
        unitSpawnDelay[index] = spawnDelay;
        unitDecoyPenalty[index] = decoyPenalty;
        unitSpawnChance[index] = spawnChance;
        unitMaxSpawn[index] = maxSpawn;
        unitExtraChance[index] = extraChance;
        unitKind[index] = kind;
        unitReactionTime[index] = reactionTime;
        unitThresholds[index] = thresholds;
        unitBoard[index] = board;
        unitTimeLimit[index] = (short) timeLimit;
        unitPairChance[index] = (byte) pairChance;
        unitHammerChance[index] = (byte) hammerChance;
        unitMaxPopups[index] = (byte) maxPopups;
        unitPerfectBonus[index] = (byte) perfectBonus;
        unitIntro[index] = intro;
    }

    /**
     * The stream order differs from the assignment order below. For example, comboCall and timer
     * are read near the end, after groupId, so edits must follow the reads, not the stores. x and
     * y are unsigned shorts narrowed to short.
     */
    private static void readItem(DataInputStream stream, int index) throws Exception {
        int type = stream.readUnsignedByte();
        short[] frames = MathUtil.readShortArray(stream);
        short[] boxes = MathUtil.readShortArray(stream);
        int x = stream.readUnsignedShort();
        int y = stream.readUnsignedShort();
        int target = stream.readUnsignedByte();
        int lives = stream.readUnsignedByte();
        int bombChance = stream.readUnsignedByte();
        int bonusChance = stream.readUnsignedByte();
        int columns = stream.readUnsignedByte();
        int speed = stream.readUnsignedByte();
        short[] hitBoxes = MathUtil.readShortArray(stream);
        int damage = stream.readUnsignedByte();
        int time = stream.readUnsignedShort();
        int delay = stream.readUnsignedShort();
        int slot = stream.readUnsignedByte();
        int sound = stream.readUnsignedByte();
        int goodKinds = stream.readUnsignedByte();
        int step = stream.readUnsignedByte();
        int icon = stream.readUnsignedByte();
        int groupId = stream.readUnsignedByte();
        int comboCall = stream.readUnsignedByte();
        int timer = stream.readUnsignedByte();
        int limit = stream.readUnsignedByte();
        byte intro = stream.readByte();
        itemType[index] = type;
        itemFrames[index] = frames;
        itemBoxes[index] = boxes;
        itemHitBoxes[index] = hitBoxes;
        itemX[index] = (short) x;
        itemY[index] = (short) y;
        itemTarget[index] = target;
        itemLives[index] = lives;
        itemBombChance[index] = bombChance;
        itemBonusChance[index] = bonusChance;
        itemComboCall[index] = comboCall;
        itemTimer[index] = timer;
        itemColumns[index] = columns;
        itemSpeed[index] = speed;
        itemDamage[index] = damage;
        itemTime[index] = time;
        itemDelay[index] = delay;
        itemSlot[index] = slot;
        itemSound[index] = sound;
        itemGoodKinds[index] = goodKinds;
        itemStep[index] = step;
        itemIcon[index] = icon;
        itemGroupId[index] = groupId;
        itemLimit[index] = limit;
        itemIntro[index] = intro;
    }

    /**
     * Counts are read as shorts and size the arrays in full, but scriptEnemyCount and
     * scriptDecorCount keep only the low byte, so counts above 127 differ from the array lengths.
     * A negative count makes the array allocation throw NegativeArraySizeException.
     */
    private static void readScript(DataInputStream stream, int index) throws Exception {
        scriptType[index] = stream.readUnsignedByte();
        scriptColumns[index] = stream.readByte();
        scriptRows[index] = stream.readByte();
        scriptBomberChance[index] = stream.readByte();
        scriptPlaneChance[index] = stream.readByte();
        scriptPickupChance[index] = stream.readByte();
        scriptFuel[index] = stream.readByte();
        scriptFuelChance[index] = stream.readByte();
        scriptFreeFuelChance[index] = stream.readByte();
        scriptDoubleDamageChance[index] = stream.readByte();
        scriptFreezeChance[index] = stream.readByte();
        scriptAirStrikeChance[index] = stream.readByte();
        scriptMultiShotChance[index] = stream.readByte();
        scriptIntro[index] = stream.readByte();
        short enemyCount = stream.readShort();
        scriptEnemyCount[index] = (byte) enemyCount;
        scriptEnemyType[index] = new byte[enemyCount];
        scriptEnemyHp[index] = new byte[enemyCount];
        scriptEnemyWait[index] = new byte[enemyCount];
        scriptEnemyMoveDelay[index] = new byte[enemyCount];
        scriptEnemyAttackChance[index] = new byte[enemyCount];
        scriptEnemySpeed[index] = new byte[enemyCount];
        scriptEnemyDamage[index] = new byte[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            scriptEnemyType[index][i] = stream.readByte();
            scriptEnemyHp[index][i] = stream.readByte();
            scriptEnemyWait[index][i] = stream.readByte();
            scriptEnemyMoveDelay[index][i] = stream.readByte();
            scriptEnemyAttackChance[index][i] = stream.readByte();
            scriptEnemySpeed[index][i] = stream.readByte();
            scriptEnemyDamage[index][i] = stream.readByte();
        }

        short decorCount = stream.readShort();
        scriptDecorCount[index] = (byte) decorCount;
        scriptDecorFrame[index] = new byte[decorCount];
        scriptDecorX[index] = new short[decorCount];
        scriptDecorY[index] = new short[decorCount];
        for (int i = 0; i < decorCount; i++) {
            scriptDecorFrame[index][i] = stream.readByte();
            scriptDecorX[index][i] = stream.readShort();
            scriptDecorY[index][i] = stream.readShort();
        }
    }

    /**
     * Setting frameFlags to -1 turns on every flag bit after the base reset.
     */
    public void reset() {
        super.reset();
        frameFlags = -1;
    }

    /**
     * Records the stage state with the current canvas time. With a message, the banner is armed in
     * static mode with the sprite hidden, so tickBanner keeps it hidden for one second before the
     * text panel holds. A null message leaves the banner as it was.
     */
    public final void showOutcome(int state, int outcome, String message) {
        stageStateTime = BaseCanvas.time;
        stageState = state;
        stageOutcome = outcome;
        if (message != null) {
            // Static popup without the sliding banner
            bannerSubState = 1;
            bannerSprite.visible = false;
            showBanner(null, message);
        }
    }

    /**
     * startTime is ignored; the result is true once the banner has ended or was skipped by a key.
     */
    public final boolean isFinished(int startTime) {
        return tickBanner();
    }

    /**
     * The grade expires before drawing, so its last drawn frame is the one where elapsed time
     * equals gradeDuration. The banner is drawn last so it covers the ticker and HUD.
     */
    public void update() {
        if (gradeShown) {
            if (BaseCanvas.time - gradeStartTime > gradeDuration) {
                gradeShown = false;
            } else {
                drawGrade();
            }
        }

        if (hintsEnabled) {
            drawText();
        }

        drawHud();

        frameFlags &= ~1;
        if (bannerState != 0) {
            drawBanner();
        }
    }

    /**
     * Draws image 2 at the bottom-left corner, or flush with the right edge when key code entries
     * 11 and 1 are equal.
     */
    public void drawHud() {
        Graphics gfx = GMIDlet.graphics;
        int cw = BaseScreen.screenWidth;
        int ch = BaseScreen.screenHeight;
        gfx.setClip(0, 0, cw, ch);
        int imgIdx, x;
        x = 0;
        imgIdx = 2;
        if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
            x = cw - GMIDlet.getImageWidth(imgIdx);
        }
        GMIDlet.drawImageAt(imgIdx, x, ch, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * If all five slots are busy, the score is dropped without notice. Age 0 starts a new rise
     * animation.
     */
    public static final void showPoints(int x, int y, int points) {
        byte slot;
        if ((slot = findFreeSlot()) > -1) {
            slotX[slot] = (short) x;
            slotY[slot] = (short) y;
            slotPoints[slot] = points;
            slotAge[slot] = 0;
        }
    }

    /**
     * Scans from index 4 down to 0, so the highest free index is chosen; returns -1 when none is
     * free.
     */
    private static byte findFreeSlot() {
        byte slot = -1;
        int i = 5;
        while (--i >= 0) {
            if (slotAge[i] == -1) {
                slot = (byte) i;
                break;
            }
        }

        return slot;
    }

    /**
     * The age is incremented before the checks. Ages 1 to 19 move up 2 px per frame (38 px in
     * total), ages 20 to 39 hold still, and age 40 frees the slot. In phase 1 the slot is freed at
     * age 10, after 20 px of rise.
     */
    private static void updateSlots() {
        int i = 5;
        while (--i >= 0) {
            if (slotAge[i] >= 0) {
                if (++slotAge[i] < 20) {
                    slotY[i] -= 2;
                } else if (slotAge[i] >= 40) {
                    slotAge[i] = -1;
                }

                if (phase == 1 && slotAge[i] >= 10) {
                    slotAge[i] = -1;
                }
            }
        }
    }

    /**
     * The slots advance once per call, so the animation speed follows the call rate; scores are
     * drawn with font 11, centred on the slot x.
     */
    public static final void drawPoints() {
        updateSlots();

        int i = 5;
        while (--i >= 0) {
            if (slotAge[i] >= 0) {
                TextRenderer.drawNumber(11, slotPoints[i], slotX[i], slotY[i], Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    private static void clearSlots() {
        int i = 5;
        while (--i >= 0) {
            slotAge[i] = -1;
        }
    }

    /**
     * The ticker starts empty, with the first entry entering at the right screen edge and moving 8
     * px per frame.
     */
    public static final void initText() {
        lineHead = 0;
        lineCount = 0;
        lineScrollX = BaseScreen.screenWidth;
        scrollStep = 8;
        tickerHeight = GMIDlet.getImageHeight(5);
        clearSlots();
    }

    /**
     * The shift binds after the subtraction, so the mask is 1 << (id - base). For example, id =
     * base + 3 gives mask 8. Java uses only the low 5 bits of the shift, so offsets past 31 reuse
     * lower bits.
     */
    public static final void showTextOnceById(int base, int id) {
        int mask = 1 << id - base;
        if (hintsEnabled && (shownHints & mask) == 0) {
            shownHints |= mask;
            addText(MainMenu.labels[id]);
        }
    }

    /**
     * If the mask has several bits, the text is queued only when none of them is set, and then all
     * of them are set.
     */
    public static final void showTextOnceMask(String text, int mask) {
        if (hintsEnabled && (shownHints & mask) == 0) {
            shownHints |= mask;
            addText(text);
        }
    }

    /**
     * Text is dropped when hints are off or all 16 ring slots are in use. Each entry's width
     * includes a gap of four 'A' widths after its text.
     */
    public static final void addText(String text) {
        if (!hintsEnabled) {
            return;
        }

        if (lineCount == 16) {
            return;
        }

        if (lineCount > 0) {
            // Pad the last entry so the new one starts off the right screen edge
            int x = lineScrollX;
            int lines = lineTexts.length;
            for (int i = 0; i < lineCount; i++) {
                int idx = (lineHead + i) % lines;
                x += lineWidths[idx];
            }
            int lastWidth = Math.max(0, BaseScreen.screenWidth - x);
            int lastIdx = (lineHead + lineCount - 1) % 16;
            lineWidths[lastIdx] += lastWidth;
        }

        int tail = (lineHead + lineCount) % 16;
        lineWidths[tail] = TextRenderer.textWidth(6, text) + 4 * TextRenderer.charWidth(6, 'A');
        lineTexts[tail] = text;
        lineCount++;
    }

    /**
     * First drops entries that have scrolled fully off the left edge, then finds the entries that
     * reach the right edge, tiles image 5 as the ticker background, draws the text and scrolls 8
     * px left.
     */
    public static final void drawText() {
        if (lineCount == 0) {
            return;
        }
        Graphics g;
        (g = GMIDlet.graphics).setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

        int left = 0;
        int right = BaseScreen.screenWidth;
        int x = left + lineScrollX;
        // Centres the font vertically in the ticker strip, then shifts the text down by 4 px.
        int textY = textTop + (tickerHeight - TextRenderer.getFontHeight(6)) / 2 + 4;
        int lines = lineCount;
        int lineIndex = lineHead;
        int total = lineTexts.length;

        // Drop entries that have scrolled fully off the left edge
        int start = 0;
        // lineIndex is a copy of lineHead from before dropping, and start counts the dropped
        // entries, so lineIndex + start still points at the new head.
        for (start = 0; start < lines;
                ++start) {
            int idx = (lineIndex + start) % total;
            int width = lineWidths[idx];
            if (x + width > 0) {
                break;
            }
            x += width;
            lineHead = (lineHead + 1) % total;
            -- lineCount;
            // The next entry begins where the dropped one ended, so the new head keeps its screen
            // position.
            lineScrollX = x;
            if (lineCount == 0) {
                lineScrollX = (right - left);
                return;
            }
        }

        int endX = 0;
        int idx = start;
        endX = x;
        for (; idx < lines; idx++) {
            int entry = (lineIndex + idx) % total;
            endX += lineWidths[entry];
            if (endX >= (right - left)) {
                // Drawing stops after the first entry whose end reaches the right edge, because
                // later entries would be off screen.
                lines = idx + 1;
                break;
            }
        }

        BaseScreen.drawTiled(
                0,
                textTop,
                BaseScreen.screenWidth,
                tickerHeight,
                GMIDlet.images[5]);

        idx = start;
        while (idx < lines) {
            int entry = (lineIndex + idx) % total;
            String text = lineTexts[entry];
            int width = lineWidths[entry];
            TextRenderer.drawText(6, text, x, textY, Graphics.TOP | Graphics.LEFT);
            x += width;
            ++idx;
        }

        // The scroll is applied after drawing, so the shift shows on the next frame.
        lineScrollX -= scrollStep;
    }

    /**
     * Example: grade 2 uses font 9 and label 10; grade 5 uses font 10, the cap, and label 13.
     * Spacing starts wide and tightens in drawGrade.
     */
    public static final void showGrade(int grade, int duration) {
        int font = 7 + grade;
        if (font > 10) {
            font = 10;
        }
        gradeFont = font;
        gradeText = MainMenu.labels[8 + grade];
        gradeShown = true;
        gradeStartTime = BaseCanvas.time;
        gradeDuration = duration;
        gradeSpacing = 50;
    }

    /**
     * Spacing drops by 10 per drawn frame, from 50 to 40, 30, 20, 10 and then clamps at 1, so the
     * word closes up within five frames. charSpacing is a shared table, so the old value is put
     * back right after drawing.
     */
    private void drawGrade() {
        Graphics g;
        (g = GMIDlet.graphics).setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

        byte oldSpacing = TextRenderer.charSpacing[gradeFont];
        gradeSpacing -= 10;
        if (gradeSpacing < 1) {
            gradeSpacing = 1;
        }
        TextRenderer.charSpacing[gradeFont] = gradeSpacing;
        TextRenderer.drawText(gradeFont, gradeText, BaseScreen.screenWidth >> 1, gradeY, Graphics.TOP | Graphics.HCENTER);
        TextRenderer.charSpacing[gradeFont] = oldSpacing;
    }

    /**
     * Reloads only when the index changes. Both references are cleared first, so the old images
     * can be collected before the new ones load.
     */
    public static final void loadBackground(int index) {
        if (bgCurrent != index) {
            bgCurrent = index;
            bgTopImage = null;
            bgBottomImage = null;
            bgTopImage = BaseScreen.loadImage("/bg" + bgTopIndex[index]);
            bgBottomImage = BaseScreen.loadImage("/bg" + bgBottomIndex[index]);
        }
    }

    /**
     * Uses the first matching key; if no key matches, the current background stays.
     */
    public static final void selectType(int type) {
        for (int i = 0; i < bgKeys.length; i++) {
            if (bgKeys[i] == type) {
                loadBackground(i);
                return;
            }
        }
    }

    /**
     * The top image is tiled across the screen at y 0, at least once because of the do-while. If
     * it already covers the full height, the bottom row is skipped.
     */
    public static final void drawBackground() {
        Graphics g;
        int w, h, x, y;

        g = GMIDlet.graphics;
        int clipW = BaseScreen.screenWidth;
        int clipH = BaseScreen.screenHeight;
        g.setClip(0, 0, clipW, clipH);

        x = 0;
        y = 0;

        if (bgTopImage != null) {
            w = bgTopImage.getWidth();
            h = bgTopImage.getHeight();
            do {
                g.drawImage(bgTopImage, x, y, 0);
                x += w;
            } while (x < clipW);
            y += h;
            if (y >= clipH) {
                return;
            }
        }

        if (bgBottomImage != null) {
            w = bgBottomImage.getWidth();
            h = bgBottomImage.getHeight();
            x = 0;
            // The bottom row starts 10 px above the end of the top image, so the two overlap. It
            // reads bgTopImage, which loadBackground always loads together with the bottom image.
            y = bgTopImage.getHeight() - 10;
            do {
                g.drawImage(bgBottomImage, x, y, 0);
                x += w;
            } while (x < clipW);
        }
    }

    /**
     * Returns the shared sprite from Sprite.sprites, marked visible and active, rather than a new
     * object.
     */
    public static final Sprite getSprite(int index) {
        Sprite sprite;
        (sprite = Sprite.sprites[index]).visible = true;
        sprite.active = true;
        return sprite;
    }

    public void onCode(int code) {
    }

    /**
     * Mode 0, 1 or 2 selects the unit, item or script intro table. An entry of -1 switches to
     * static mode with only the stage title line. Game type 4 always uses mode text 12 with an
     * empty title. Example: levelIndex 2 gives strings[39] followed by " 3".
     */
    public static final void showIntro(int mode) {
        BaseCanvas.selectedMode = 0;
        gradeShown = false;
        byte index;
        String[] texts;
        byte[] intros;
        switch (mode) {
            case 0:
                texts = MainMenu.unitIntros;
                intros = unitIntro;
                break;
            case 1:
                texts = MainMenu.itemIntros;
                intros = itemIntro;
                break;
            case 2:
                texts = MainMenu.scriptIntros;
                intros = scriptIntro;
                break;
            default:
                throw new IllegalStateException();
        }
        bannerSubState = 0; // Reset to default slide-in mode
        index = intros[levelIndex];
        if (index == -1) {
            bannerSubState = 1; // No extra text, use static mode
            texts = MainMenu.modeTexts;
        }
        if (MainMenu.gameType == 4) {
            texts = MainMenu.modeTexts;
            index = 12;
        }
        StringBuffer sb;
        (sb = new StringBuffer(BaseScreen.strings[39])).append(' ');
        sb.append(levelIndex + 1);
        String top = sb.toString();
        if (MainMenu.gameType == 4) {
            top = "";
        }

        String levelText = null;
        // When index is -1, levelText stays null, and showBanner then shows only the title line.
        if (index != -1) {
            sb.setLength(0);
            sb.append(' ');
            sb.append(texts[index]);
            levelText = sb.toString();
        }
        showBanner(top, levelText);
    }

    /**
     * Same as isFinished; startTime is ignored.
     */
    public final boolean isBannerDone(int startTime) {
        return tickBanner();
    }

    /**
     * The digit strip is split into 14 equal cells, one per character of "0123456789/%:+".
     */
    private static void loadTitle() {
        titleSprite = getSprite(38);
        titleSprite.setFrame(0, 0);
        titleImage = titleSprite.getFrameImage(0);
        titleHeight = titleImage.getHeight();
        Image digits;
        digitWidth = (digits = GMIDlet.images[6]).getWidth() / "0123456789/%:+".length();
        digitHeight = digits.getHeight();
    }

    /**
     * Draws a three-slice title bar: the left slice at x 0, the right slice anchored to the right
     * screen edge, and the middle filled from the source columns between leftWidth and
     * rightOffset. Example: screen 176, image 60 wide, leftWidth 20, rightOffset 40 puts a 20 px
     * right slice at x 156 and fills a 136 px middle.
     */
    public final void drawTitle(int y) {
        int fullWidth = titleImage.getWidth();
        int fullHeight = titleImage.getHeight();
        int leftWidth = titleSprite.getWidth();
        int rightOffset = titleSprite.getLeft();
        Graphics g = GMIDlet.graphics;
        int screenW = BaseScreen.screenWidth;
        g.setClip(0, 0, screenW, BaseScreen.screenHeight);
        int rightX = screenW - (fullWidth - rightOffset);
        int rightWidth = fullWidth - rightOffset;
        BaseScreen.drawRegion(g, titleImage, 0, 0, leftWidth, fullHeight, 0, y);
        BaseScreen.drawRegion(g, titleImage, rightOffset, 0, rightWidth, fullHeight, rightX, y);
        // Fill the middle by repeating the centre slice of the image
        int midX = leftWidth;
        int midWidth = screenW - (leftWidth + rightWidth);
        int srcWidth = rightOffset - leftWidth;
        BaseScreen.drawRegionAt(midX, y, midX, y, midWidth, fullHeight, titleImage, leftWidth, 0, srcWidth, fullHeight);
    }

    /**
     * Glyph cells are equal-width slices of a horizontal strip, each image width / alphabet length
     * wide. align is compared by equality, so combined anchors such as TOP|HCENTER draw
     * left-aligned. Returns the x just past the last glyph.
     */
    public static final int drawGlyphs(Image image, String alphabet, char[] text, int length, int x, int y, int align) {
        int total = alphabet.length();
        int glyphW = image.getWidth() / total;
        int glyphH = image.getHeight();
        int totalWidth = length * glyphW;
        switch (align) {
            case Graphics.HCENTER:
                x -= totalWidth / 2;
                break;
            case Graphics.RIGHT:
                x -= totalWidth;
                break;
        }
        Graphics g;
        g = GMIDlet.graphics;
        for (int i = 0; i < length; i++) {
            int srcX = alphabet.indexOf(text[i]) * glyphW;
            BaseScreen.drawRegion(g, image, srcX, 0, glyphW, glyphH, x, y);
            x += glyphW;
        }
        return x;
    }

    /**
     * Frame 0 sets the measurements, then frame 3 is selected. Example: a 176 px screen gives a
     * 149 px panel (85*176/100 truncated) at x 13, and textPanelY ends up equal to bannerBottomY.
     */
    public static final void initBanner(int spriteId) {
        bannerSprite = getSprite(spriteId);
        bannerSprite.setFrame(0, 0);
        bannerY = bannerBottomY - bannerSprite.getHeight();
        bannerStartX = BaseScreen.screenWidth - bannerSprite.getWidth();
        bannerExitX = 0 - bannerSprite.getLeft();
        bannerCenterX = BaseScreen.screenWidth / 2 - bannerSprite.getWidth();
        bannerSprite.setFrame(3, 0);
        // Text panel spans 85% of the screen width, centered
        textPanelWidth = 85 * BaseScreen.screenWidth / 100;
        textPanelX = (BaseScreen.screenWidth - textPanelWidth) / 2;
        textPanelY = bannerY + bannerSprite.getHeight();
        // Reset to slide-in mode
        bannerSubState = 0;
    }

    /**
     * Clears both key fields first, so a key still held from earlier does not skip the new banner
     * at once. With no bottom text, the only line is topText; otherwise topText, if any, comes
     * first, followed by the wrapped text.
     */
    public static final void showBanner(String topText, String bottomText) {
        BaseCanvas.lastKey = 0;
        BaseScreen.heldKey = 0;
        bannerState = 1;
        bannerSprite.setSequence(1, false);
        bannerSprite.sequence = 1;
        bannerX = bannerStartX;
        bannerTimestamp = (int) System.currentTimeMillis();

        if (bottomText == null) {
            bannerLines = new String[] { topText };
        } else {
            Vector vector = new Vector();
            if (topText != null) {
                vector.addElement(topText);
            }
            bannerLines = MenuPanel.wrapLines(vector, bottomText, textPanelWidth, 6);
        }

        // Show for at least 5 s, 2 s per line
        bannerHold = Math.max(5000, 2000 * bannerLines.length);
        int fontH = TextRenderer.getFontHeight(6);
        textPanelHeight = fontH * bannerLines.length + 12;
    }

    /**
     * Any of the three skip keys, held or last pressed, ends the banner at once and clears the
     * keys. Otherwise the banner advances one step per call. Returns true only when the state is
     * 0.
     */
    public static final boolean tickBanner() {
        if (bannerState == 0)
            return true;

        int curKey, lastKey;
        curKey = BaseScreen.heldKey;
        lastKey = BaseCanvas.lastKey;
        boolean curSoft = (curKey == GMIDlet.keyCodes[12]) || (curKey == GMIDlet.keyCodes[3])
                || (curKey == '5');
        boolean lastSoft = (lastKey == GMIDlet.keyCodes[12]) || (lastKey == GMIDlet.keyCodes[3])
                || (lastKey == '5');
        if (!curSoft && !lastSoft) {
            switch (bannerState) {
                case 1:
                    // Special mode: No slide animation, just pop up / static mode
                    if (bannerSubState == 1) {
                        bannerSprite.visible = false;
                        int now = (int) System.currentTimeMillis();
                        int elapsed = now - bannerTimestamp;
                        if (elapsed > 1000) {
                            bannerSprite.visible = true;
                            bannerState = 5;
                            bannerTimestamp = (int) System.currentTimeMillis();
                        }
                        return false;
                    }

                    // Moves 6 px per call toward bannerCenterX and clamps there. Example: from x
                    // 100 to a centre of 40 takes 10 calls, after which the open sequence starts.
                    bannerX = Math.max(bannerCenterX, bannerX - 6);
                    if (bannerX == bannerCenterX) {
                        bannerState = 3;
                        bannerSprite.setSequence(2, false);
                    }
                    break;
                case 2:
                    bannerX -= 6;
                    if (bannerX < bannerExitX) {
                        bannerState = 0;
                    }
                    break;
                case 3:
                    // Waits for the open sequence to finish, then starts the hold timer with
                    // sequence 3, which also makes drawBanner show the text panel.
                    if (bannerSprite.finished) {
                        bannerState = 5;
                        bannerSprite.setSequence(3, false);
                        bannerTimestamp = (int) System.currentTimeMillis();
                    }
                    break;
                case 4:
                    if (bannerSprite.finished) {
                        bannerState = 2;
                        bannerSprite.setSequence(1, false);
                    }
                    break;
                case 5:
                    int now = (int) System.currentTimeMillis();
                    int elapsed = now - bannerTimestamp;
                    if (elapsed > bannerHold) {
                        bannerState = 4;
                        // In static mode the banner ends straight after the hold, with no close
                        // animation or slide-out.
                        if (bannerSubState == 1) bannerState = 0; // Disappear directly for special mode
                        bannerSprite.setSequence(4, false);
                    }
                    break;
            }

            if (bannerState != 0) {
                // The sprite animation advances only while the banner is still active, so a
                // finished banner's sprite stays on its last frame.
                bannerSprite.update();
            }

            if (bannerState == 0) {
                return true;
            }
        } else {
            BaseCanvas.lastKey = 0;
            BaseScreen.heldKey = 0;
            bannerState = 0;
            return true;
        }
        return false;
    }

    /**
     * The text panel appears during the hold phase (sequence 3) or in static mode. The soft-key
     * image and the strings[40] label are drawn whenever the sprite is visible.
     */
    public static final void drawBanner() {
        if (bannerSprite != null && bannerSprite.visible) {
            if (bannerSubState == 0) {
                bannerSprite.paintAt(bannerX, bannerY);
            }
            if (bannerSprite.sequence == 3 || bannerSubState == 1) {
                int px = textPanelX;
                int py = textPanelY - textPanelHeight;
                int pw = textPanelWidth;
                int ph = textPanelHeight;
                py += 2;

                Graphics g;
                (g = GMIDlet.graphics).setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

                // Example: a 149 by 48 panel gives corner 12 and adjust 16, so the rectangle is
                // 173 by 64, starting 12 px left of and 8 px above the panel. The arc sizes equal
                // the panel size, so the ends are fully rounded.
                int corner = Math.min(pw, ph) / 4;
                int adjust = corner + 4;
                g.setColor(0xFFFFFF);
                g.fillRoundRect(px - corner, py - (adjust >> 1), pw + 2 * corner, ph + adjust, pw, ph);
                g.setColor(0x0);
                g.drawRoundRect(px - corner, py - (adjust >> 1), pw + 2 * corner, ph + adjust, pw, ph);

                int cx = px + pw / 2;
                // Lines start 6 px below the panel top and are spaced one font height apart, so
                // textPanelHeight's extra 12 px leaves room above and below the text.
                int cy = py + 6;
                int linesCount = bannerLines.length;
                int fontH = TextRenderer.getFontHeight(6);
                for (int i = 0; i < linesCount; i++) {
                    TextRenderer.drawText(6, bannerLines[i], cx, cy, Graphics.TOP | Graphics.HCENTER);
                    cy += fontH;
                }
            }

            if (BaseScreen.overlayImage != null) {
                int imgIdx = 2;
                int x = 0;
                // Placed the same way as in drawHud, at the right edge when key code entries 11
                // and 1 are equal.
                if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
                    x = BaseScreen.screenWidth - GMIDlet.getImageWidth(imgIdx);
                }
                GMIDlet.drawImageAt(imgIdx, x, BaseScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

            int indicatorY = BaseScreen.screenHeight - 1;
            // The label goes to the bottom-left when key code entries 12 and 0 are equal;
            // otherwise it goes to the bottom-right.
            if (GMIDlet.keyCodes[12] == GMIDlet.keyCodes[0]) {
                TextRenderer.drawText(0, BaseScreen.strings[40], 0, indicatorY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                TextRenderer.drawText(0, BaseScreen.strings[40], BaseScreen.screenWidth, indicatorY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
}
