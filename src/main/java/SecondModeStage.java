/*
 * Runs a column-catching game on the stage framework: enter builds sprites and geometry through
 * initGame and loadLevel, then update dispatches on stageState, where 1 waits for the intro
 * banner, 2 plays and 3 lets the outcome run out. Falling items live in parallel fixed-size arrays
 * indexed by slot, with fallState marking a slot free, falling or exploding; spawn fills a free
 * slot, updateFalling moves the items, and catchItem, landItem and explode change the counters and
 * slot states. Once lives, target or time decide the level, endLevel fills the result fields and
 * shows the outcome, and finishLevel then either loads the next level (gameType 4) or closes the
 * level. render draws the field, items and truck, and drawHud draws the time, progress and score
 * through the shared glyph buffer.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Mode 1: supply drop. Crates fall from the sky in columns; the truck at the bottom moves one column
 * per left / right press (held keys repeat) and catches what falls into it. Goods score points, a good
 * crate that hits the ground costs a life, a caught bomb costs a life. The level is won when enough
 * goods are caught and lost when the lives or (not in gameType 1) the time run out.
 *
 * Level fields (StageScreen.item*, index levelIndex):
 *   itemType        background key (selectType)
 *   itemTarget      goods to catch to win
 *   itemLives       lives
 *   itemSpeed       fall speed in pixels per second
 *   itemDelay       ms between two drops (plus up to a quarter more at random)
 *   itemTime        time limit in seconds (gameType 1: none; gameType 4: 2 x level 0's for the whole run)
 *   itemBombChance  % of the drops that are bombs (sprites 34, 35)
 *   itemBonusChance % of the drops that are a bonus (sprite 17: a life back and 50 points)
 *   itemColumns     columns (2..6)
 *   itemStep        most columns between two drops in a row (keeps every level catchable)
 *   itemGoodKinds   kinds of goods in play (1..4: sprites 12, 14, 15, 16 worth 10, 20, 30, 50)
 *   itemComboCall   combo that calls the air squadron (sprite 36), which blows up the falling bombs; 0 never
 *   itemIntro       intro text (MainMenu.itemIntros index) or -1
 * The other item fields are not used.
 * Sprites: 11 truck (seq 0 still, 1 catch, 2 hit), 2 clock, 41 life icon (frame 0 full, 1 empty),
 * 13 seq 2 explosion, 36 squadron.
 * Hints (labels): 25 start (moving), 26 first good drop, 27 first bomb, 28 first bonus, 29 first life
 * lost, 30 start (when there is a clock), 31 ten seconds left, 32 half the goods caught.
 * Result rows (labels): 1 goods caught, 12 goods dropped, 39 bombs caught, 14 best combo.
 */
public final class SecondModeStage extends StageScreen {

    /**
     * Both tables are indexed by kind: 0..3 are goods, 4 is the bonus, and 5 and 6 are the two
     * bombs, so every kind >= BOMB is treated as a bomb.
     */
    private static final int[] KIND_SPRITES = { 12, 14, 15, 16, 17, 34, 35 };
    private static final int[] KIND_POINTS = { 10, 20, 30, 50, 50, 0, 0 };
    private static final int BONUS = 4;
    private static final int BOMB = 5;
    /**
     * Number of item slots; spawn skips a drop when every slot is busy, so at most eight items
     * fall or explode at once.
     */
    private static final int MAX_FALLING = 8;
    private static final int MAX_LIVES = 9;
    /**
     * Glyph alphabet handed to drawGlyphs; every char put into the glyph buffer must appear here.
     */
    private static final String DIGITS = "0123456789/%:+";

    private Sprite player;
    private Sprite clock;
    private Sprite lifeIcon;
    private Sprite blast;
    private Sprite squadron;
    private Sprite[] kindSprites = new Sprite[KIND_SPRITES.length];

    /**
     * Per-level settings, copied from the item tables by loadLevel after clamping.
     */
    private int columns;
    private int columnWidth;
    private int columnLeft;
    private int step;
    private int speed;
    private int delay;
    private int bombChance;
    private int bonusChance;
    private int goodKinds;
    private int target;
    private int comboCall;

    /**
     * timeLimit and elapsed are in milliseconds.
     */
    private int timeLimit;
    private int elapsed;
    private int lives;
    private int startLives;
    /**
     * caughtLevel counts goods for the current level only and is reset by loadLevel, while caught,
     * dropped and bombs are reset only by initGame and so add up over a gameType 4 run.
     */
    private int caughtLevel;

    private int score;
    private int caught;
    private int dropped;
    private int bombs;
    private int combo;
    private int bestCombo;
    private int comboTime;

    /**
     * playerColumn is the column the truck is in for catching; playerX is the pixel x that slides
     * toward that column's centre.
     */
    private int playerColumn;
    private int playerX;
    private int lastMove;

    private int fieldTop;
    private int groundY;
    private int catchY;

    private int spawnTimer;
    private int lastColumn;

    /**
     * fallY is kept in thousandths of a pixel so speed (px/s) times dt (ms) can be added directly:
     * speed 60 and dt 50 add 3000, which is 3 pixels.
     */
    private int[] fallColumn = new int[MAX_FALLING];
    private int[] fallY = new int[MAX_FALLING];
    private int[] fallKind = new int[MAX_FALLING];
    // 0 free, 1 falling, 2 exploding
    private int[] fallState = new int[MAX_FALLING];
    /**
     * Milliseconds since the slot started exploding.
     */
    private int[] fallTimer = new int[MAX_FALLING];

    private boolean squadronOn;
    private int squadronX;
    private int squadronY;

    private int clockX;
    private int clockY;

    private boolean done;

    /**
     * Plays sound 2 after the base reset.
     */
    public final void reset() {
        super.reset();
        SoundManager.play(2);
    }

    /**
     * textTop must be set before initGame, which derives fieldTop from it.
     */
    public final void enter() {
        StageScreen.textTop = 4 + StageScreen.titleHeight;
        StageScreen.bannerBottomY = BaseScreen.screenHeight;
        super.enter();
        initGame();
    }

    /**
     * Fetches the sprites, fixes the field geometry, zeroes the run counters and loads the first
     * level, then waits in state 1 for the intro banner.
     */
    private void initGame() {
        player = StageScreen.getSprite(11);
        player.loop = false;
        player.setFrame(0, 0);
        clock = StageScreen.getSprite(2);
        clock.setFrame(0, 0);
        clockX = BaseScreen.screenWidth - clock.getRight();
        clockY = 0 - clock.getTop();
        lifeIcon = StageScreen.getSprite(41);
        blast = StageScreen.getSprite(13);
        squadron = StageScreen.getSprite(36);
        for (int i = 0; i < KIND_SPRITES.length; i++) {
            kindSprites[i] = StageScreen.getSprite(KIND_SPRITES[i]);
        }
        fieldTop = StageScreen.textTop + StageScreen.tickerHeight + 2;
        groundY = BaseScreen.screenHeight - GMIDlet.images[2].getHeight() - 4;
        catchY = groundY + player.getTop();
        score = 0;
        caught = 0;
        dropped = 0;
        bombs = 0;
        combo = 0;
        bestCombo = 0;
        done = false;
        // gameType 1 clears shownHints so every hint can appear again.
        if (MainMenu.gameType == 1) {
            StageScreen.shownHints = 0;
        }
        loadLevel(true);
        StageScreen.showIntro(1);
        StageScreen.stageState = 1;
    }

    /**
     * Reads the level at StageScreen.levelIndex and clamps its values; with 4 columns, for
     * example, step is forced into 1..3. first tells a new run from a following level of a
     * gameType 4 run.
     */
    private void loadLevel(boolean first) {
        int level = StageScreen.levelIndex;
        StageScreen.selectType(StageScreen.itemType[level]);
        columns = MathUtil.clamp(StageScreen.itemColumns[level], 2, 6);
        step = MathUtil.clamp(StageScreen.itemStep[level], 1, columns - 1);
        speed = Math.max(10, StageScreen.itemSpeed[level]);
        delay = Math.max(300, StageScreen.itemDelay[level]);
        bombChance = StageScreen.itemBombChance[level];
        bonusChance = StageScreen.itemBonusChance[level];
        goodKinds = MathUtil.clamp(StageScreen.itemGoodKinds[level], 1, 4);
        target = Math.max(1, StageScreen.itemTarget[level]);
        comboCall = StageScreen.itemComboCall[level];
        if (MainMenu.gameType == 4) {
            // one clock and one set of lives for the whole run, a life back for each cleared level
            if (first) {
                // For example itemTime[0] = 60 gives 120000 ms for the whole run.
                timeLimit = 2 * StageScreen.itemTime[0] * 1000;
                elapsed = 0;
                startLives = MathUtil.clamp(StageScreen.itemLives[0], 1, MAX_LIVES);
                lives = startLives;
            } else {
                lives = Math.min(MAX_LIVES, lives + 1);
            }
        } else {
            timeLimit = StageScreen.itemTime[level] * 1000;
            if (MainMenu.gameType == 1) {
                // gameType 1 skips every time check in updatePlaying and drawHud, so this limit is
                // never reached.
                timeLimit = 1073741823;
            }
            elapsed = 0;
            startLives = MathUtil.clamp(StageScreen.itemLives[level], 1, MAX_LIVES);
            lives = startLives;
        }
        // Columns share the screen width evenly and the leftover pixels are split on both sides:
        // 176 wide with 6 columns gives 29 px columns and a 1 px left margin.
        columnWidth = BaseScreen.screenWidth / columns;
        columnLeft = (BaseScreen.screenWidth - columnWidth * columns) / 2;
        caughtLevel = 0;
        playerColumn = columns / 2;
        playerX = columnX(playerColumn);
        lastColumn = playerColumn;
        // First drop comes 600 ms after play starts.
        spawnTimer = 600;
        // Clearing every slot drops items and explosions left over from the previous level.
        for (int i = 0; i < MAX_FALLING; i++) {
            fallState[i] = 0;
        }
        squadronOn = false;
        player.setFrame(0, 0);
    }

    /**
     * Pixel x of the centre of a column; items, truck and squadron hits all use it.
     */
    private int columnX(int column) {
        return columnLeft + column * columnWidth + columnWidth / 2;
    }

    /**
     * Clears any pending action so a press made during the banner does not move the truck, and
     * resets lastMove so held-key repeat starts fresh.
     */
    private void startPlaying() {
        BaseCanvas.action = 0;
        lastMove = BaseCanvas.time;
        StageScreen.stageState = 2;
        StageScreen.showTextOnceById(25, 25);
        if (MainMenu.gameType != 1) {
            StageScreen.showTextOnceById(25, 30);
        }
    }

    public final void update() {
        // Capping dt at 100 ms bounds how far an item moves in one frame (speed 200 gives at most
        // 20 px), so a long pause cannot carry an item past the catch zone unseen.
        int dt = MathUtil.clamp(BaseCanvas.deltaTime, 0, 100);
        switch (StageScreen.stageState) {
            case 1:
                if (isBannerDone(0)) {
                    startPlaying();
                }
                break;
            case 2:
                updatePlaying(dt);
                break;
            // After the outcome, items stay frozen while explosions, truck slide and squadron
            // finish; done stops finishLevel from running again on later frames.
            case 3:
                updateFalling(dt, false);
                if (!done && isFinished(StageScreen.stageStateTime)) {
                    finishLevel();
                }
                break;
        }
        super.update();
    }

    /**
     * Action 2 moves left and 3 right, only while playing; the action is cleared so it is handled
     * once.
     */
    public final void onKey(int key) {
        super.onKey(key);
        if (StageScreen.stageState != 2) {
            return;
        }
        switch (BaseCanvas.action) {
            case 2:
                move(-1);
                BaseCanvas.action = 0;
                break;
            case 3:
                move(1);
                BaseCanvas.action = 0;
                break;
        }
    }

    private void move(int direction) {
        // Clamping keeps the truck inside the columns; lastMove restarts the 200 ms repeat wait.
        playerColumn = MathUtil.clamp(playerColumn + direction, 0, columns - 1);
        lastMove = BaseCanvas.time;
    }

    /**
     * Steps one playing frame in order: clock, held-key repeat, spawning, movement and catches,
     * then the end checks.
     */
    private void updatePlaying(int dt) {
        elapsed += dt;
        // held keys repeat the move
        if (BaseCanvas.time - lastMove >= 200) {
            // Bits 2 and 3 of keyDown are left and right; left wins when both are held.
            if ((BaseCanvas.keyDown & (1 << 2)) != 0) {
                move(-1);
            } else if ((BaseCanvas.keyDown & (1 << 3)) != 0) {
                move(1);
            }
        }
        spawnTimer -= dt;
        if (spawnTimer <= 0) {
            spawn();
            // Adding to the remaining (zero or negative) timer keeps overshoot; delay 800 gives
            // the next drop 800 to 1000 ms later.
            spawnTimer += delay + MathUtil.randomRange(0, delay / 4);
        }
        updateFalling(dt, true);
        // Lives are checked first, so a frame that reaches the target and loses the last life
        // counts as a loss.
        if (lives <= 0) {
            endLevel(2);
        } else if (caughtLevel >= target) {
            endLevel(1);
        } else if (MainMenu.gameType != 1 && elapsed >= timeLimit) {
            endLevel(2);
        } else if (MainMenu.gameType != 1 && timeLimit - elapsed < 10000) {
            StageScreen.showTextOnceById(25, 31);
        }
    }

    /**
     * Puts a new item into the first free slot, choosing its column and kind at random.
     */
    private void spawn() {
        int slot = -1;
        for (int i = 0; i < MAX_FALLING; i++) {
            if (fallState[i] == 0) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            return;
        }
        // Random walk from the last column: last 1, step 2 and 4 columns give 1 + (-2..2), clamped
        // to 0..3, so the next item is never more than step columns away.
        int column = MathUtil.clamp(lastColumn + MathUtil.randomRange(-step, step), 0, columns - 1);
        lastColumn = column;
        int kind;
        // roll is 0..99: with bombChance 20 and bonusChance 10, rolls 0..19 drop a bomb, 20..29 a
        // bonus and the rest goods.
        int roll = MathUtil.randomRange(0, 99);
        if (roll < bombChance) {
            kind = BOMB + MathUtil.randomRange(0, 1);
            StageScreen.showTextOnceById(25, 27);
        } else if (roll < bombChance + bonusChance) {
            kind = BONUS;
            StageScreen.showTextOnceById(25, 28);
        } else {
            kind = MathUtil.randomRange(0, goodKinds - 1);
            StageScreen.showTextOnceById(25, 26);
        }
        fallColumn[slot] = column;
        fallKind[slot] = kind;
        // Items start at fieldTop, stored in thousandths of a pixel.
        fallY[slot] = fieldTop * 1000;
        fallTimer[slot] = 0;
        fallState[slot] = 1;
    }

    // moves the truck, the falling items, the explosions and the squadron; catches only while playing
    private void updateFalling(int dt, boolean playing) {
        // The truck slides dt * 2 / 3 + 1 px per frame toward its column (dt 30 gives 21 px),
        // clamped so it stops on the centre.
        int targetX = columnX(playerColumn);
        int slide = dt * 2 / 3 + 1;
        if (playerX < targetX) {
            playerX = Math.min(targetX, playerX + slide);
        } else if (playerX > targetX) {
            playerX = Math.max(targetX, playerX - slide);
        }
        for (int i = 0; i < MAX_FALLING; i++) {
            if (fallState[i] == 1) {
                // Outside play falling items freeze in place.
                if (!playing) {
                    continue;
                }
                fallY[i] += speed * dt;
                int y = fallY[i] / 1000;
                // Catching tests playerColumn, not playerX, so an item counts as caught as soon as
                // the truck's column is chosen, even while it still slides.
                if (y >= catchY && y <= groundY && fallColumn[i] == playerColumn) {
                    catchItem(i);
                } else if (y > groundY) {
                    landItem(i);
                }
            } else if (fallState[i] == 2) {
                fallTimer[i] += dt;
                // An explosion shows 80 ms per frame of blast sequence 2, then frees its slot.
                if (fallTimer[i] / 80 >= blast.getFrameCount(2)) {
                    fallState[i] = 0;
                }
            }
        }
        if (squadronOn) {
            int oldX = squadronX;
            // The squadron flies right at dt * 3 / 16 + 1 px per frame.
            squadronX += dt * 3 / 16 + 1;
            for (int i = 0; i < MAX_FALLING; i++) {
                int x = columnX(fallColumn[i]);
                // A bomb is hit when the squadron crosses its column centre during this frame
                // (oldX < x <= squadronX), so each bomb is hit at most once per flight.
                if (fallState[i] == 1 && fallKind[i] >= BOMB && oldX < x && squadronX >= x) {
                    explode(i);
                    score += 5;
                    StageScreen.showPoints(x, fallY[i] / 1000, 5);
                }
            }
            // The flight ends once the squadron's left edge is past the screen.
            if (squadronX + squadron.getLeft() > BaseScreen.screenWidth) {
                squadronOn = false;
            }
        }
    }

    /**
     * Bombs explode at the truck and cost a life; goods and bonus free the slot, score their
     * points and extend the combo.
     */
    private void catchItem(int slot) {
        int kind = fallKind[slot];
        int x = columnX(fallColumn[slot]);
        if (kind >= BOMB) {
            bombs++;
            fallY[slot] = catchY * 1000;
            explode(slot);
            loseLife();
            return;
        }
        fallState[slot] = 0;
        // The bonus gives a life back (up to MAX_LIVES) but does not count toward the target.
        if (kind == BONUS) {
            lives = Math.min(MAX_LIVES, lives + 1);
        } else {
            caught++;
            caughtLevel++;
            if (2 * caughtLevel >= target) {
                StageScreen.showTextOnceById(25, 32);
            }
        }
        int points = KIND_POINTS[kind];
        score += points;
        StageScreen.showPoints(x, catchY, points);
        combo++;
        bestCombo = Math.max(bestCombo, combo);
        comboTime = BaseCanvas.time;
        if (combo > 1) {
            StageScreen.showTextOnceMask(MainMenu.labels[42], 1073741824);
        }
        // The squadron comes on every comboCall-th catch in a row, never while it already flies;
        // comboCall 5 calls it at combos 5, 10 and so on.
        if (comboCall > 0 && combo % comboCall == 0 && !squadronOn) {
            squadronOn = true;
            squadron.direction = 1;
            squadron.setSequence(3, false);
            squadronX = 0 - squadron.getRight();
            squadronY = fieldTop - squadron.getTop();
        }
        player.setSequence(1, false);
    }

    /**
     * Handles an item that passed the ground: bombs explode there, a lost bonus costs nothing,
     * lost goods cost a life.
     */
    private void landItem(int slot) {
        int kind = fallKind[slot];
        if (kind >= BOMB) {
            // a bomb that falls beside the truck goes off harmlessly
            fallY[slot] = groundY * 1000;
            explode(slot);
            return;
        }
        fallState[slot] = 0;
        if (kind != BONUS) {
            dropped++;
            loseLife();
        }
    }

    private void explode(int slot) {
        fallState[slot] = 2;
        fallTimer[slot] = 0;
    }

    /**
     * Losing a life also breaks the combo; updatePlaying ends the level once lives reach zero.
     */
    private void loseLife() {
        lives--;
        combo = 0;
        player.setSequence(2, false);
        StageScreen.showTextOnceById(25, 29);
    }

    /**
     * outcome 1 is a win and 2 a loss; a won gameType 4 level moves levelIndex on, wrapping to 0
     * after the last level, and shows no message.
     */
    private void endLevel(int outcome) {
        StageScreen.initText();
        fillResult(outcome);
        String message = BaseScreen.strings[outcome == 1 ? 34 : 35];
        if (MainMenu.gameType == 4 && outcome == 1) {
            StageScreen.levelIndex = (StageScreen.levelIndex + 1) % StageScreen.itemType.length;
            message = null;
        }
        showOutcome(3, outcome, message);
    }

    /**
     * In gameType 4 a win outside demo mode carries straight on with score, counters and clock,
     * since loadLevel(false) keeps them.
     */
    private void finishLevel() {
        if (MainMenu.gameType == 4 && StageScreen.stageOutcome == 1 && !BaseScreen.demoMode) {
            loadLevel(false);
            startPlaying();
            return;
        }
        done = true;
        closeLevel(StageScreen.stageOutcome);
    }

    private void fillResult(int outcome) {
        // Each step of the best combo adds 10 to the result score.
        StageScreen.resultScore = score + 10 * bestCombo;
        StageScreen.resultRows = 4;
        StageScreen.resultLabels[0] = MainMenu.labels[1];
        StageScreen.resultValues[0] = caught;
        StageScreen.resultLabels[1] = MainMenu.labels[12];
        StageScreen.resultValues[1] = dropped;
        StageScreen.resultLabels[2] = MainMenu.labels[39];
        StageScreen.resultValues[2] = bombs;
        StageScreen.resultLabels[3] = MainMenu.labels[14];
        StageScreen.resultValues[3] = bestCombo;
        StageScreen.resultMedal = 3;
        // Medal 3 on a loss; on a win 2, then 1 when twice the lives lost is under startLives, and
        // 0 with nothing lost: 5 start lives and 2 lost give 4 < 5, so medal 1.
        if (outcome == 1) {
            int lost = dropped + bombs;
            StageScreen.resultMedal = 2;
            if (2 * lost < startLives) {
                StageScreen.resultMedal = 1;
                if (lost == 0) {
                    StageScreen.resultMedal = 0;
                }
            }
        }
    }

    public final void render() {
        StageScreen.drawBackground();
        Graphics g = GMIDlet.graphics;
        int width = BaseScreen.screenWidth;
        g.setClip(0, 0, width, BaseScreen.screenHeight);
        // column marks on the ground
        g.setColor(0xffffff);
        for (int c = 1; c < columns; c++) {
            g.fillRect(columnLeft + c * columnWidth - 1, groundY + 1, 2, 3);
        }
        // lives, right aligned under the ticker
        lifeIcon.setFrame(0, 0);
        int iconWidth = lifeIcon.getWidth() + 2;
        // Drawing max(lives, startLives) icons shows lives lost as empty frames and bonus lives
        // above the start as extra icons.
        int icons = Math.max(lives, startLives);
        for (int i = 0; i < icons; i++) {
            lifeIcon.setFrame(0, i < lives ? 0 : 1);
            lifeIcon.paintAt(width - 2 - (icons - i) * iconWidth, fieldTop + 2);
        }
        for (int i = 0; i < MAX_FALLING; i++) {
            int x = columnX(fallColumn[i]);
            int y = fallY[i] / 1000;
            if (fallState[i] == 1) {
                Sprite sprite = kindSprites[fallKind[i]];
                int frames = sprite.getFrameCount(0);
                // Items animate one frame per 200 ms, offset by slot so items of one kind do not
                // animate in step.
                sprite.setFrame(0, frames > 1 ? (BaseCanvas.time / 200 + i) % frames : 0);
                sprite.paintAt(x, y);
            } else if (fallState[i] == 2) {
                blast.setFrame(2, fallTimer[i] / 80);
                blast.paintAt(x, y - 8);
            }
        }
        // Catch and hit sequences play once, then the truck returns to its still frame.
        if (player.sequence != 0) {
            player.update();
            if (player.finished) {
                player.setFrame(0, 0);
            }
        }
        player.paintAt(playerX, groundY);
        if (squadronOn) {
            squadron.update();
            squadron.paintAt(squadronX, squadronY);
        }
        // The combo count shows for one second after the last catch, centred between fieldTop and
        // the catch line.
        if (StageScreen.stageState == 2 && combo > 1 && BaseCanvas.time - comboTime < 1000) {
            String label = MainMenu.labels[13];
            int labelWidth = TextRenderer.textWidth(11, label) + TextRenderer.charWidth(11, ' ');
            int x = (width - labelWidth - TextRenderer.textWidth(11, Integer.toString(combo))) / 2;
            int y = (fieldTop + catchY) / 2;
            TextRenderer.drawText(11, label, x, y, Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawNumber(11, combo, x + labelWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, width, BaseScreen.screenHeight);
        StageScreen.drawPoints();
    }

    public final void drawHud() {
        // Nothing is drawn while a banner is shown.
        if (StageScreen.bannerState != 0) {
            return;
        }
        Graphics g = GMIDlet.graphics;
        int width = BaseScreen.screenWidth;
        g.setClip(0, 0, width, BaseScreen.screenHeight);
        drawTitle(0);
        int y = StageScreen.titleHeight - StageScreen.digitHeight - 4;
        char[] glyphs = StageScreen.GLYPHS;
        if (MainMenu.gameType != 1) {
            // Remaining seconds round up, so 9001 ms left shows as 10.
            int seconds = Math.max(0, (timeLimit - elapsed + 999) / 1000);
            if (StageScreen.stageState == 2) {
                // the clock ticks, faster (sequence 1) in the last ten seconds
                int sequence = seconds < 10 ? 1 : 0;
                int frames = Math.max(1, clock.getFrameCount(sequence));
                clock.setFrame(sequence, BaseCanvas.time / 250 % frames);
            }
            // The time is four glyphs m:ss, with the minutes taken modulo 10.
            glyphs[0] = (char) ('0' + seconds / 60 % 10);
            glyphs[1] = ':';
            glyphs[2] = (char) ('0' + seconds % 60 / 10);
            glyphs[3] = (char) ('0' + seconds % 10);
            StageScreen.drawGlyphs(GMIDlet.images[8], DIGITS, glyphs, 4, clockX - 4, y, Graphics.RIGHT);
        }
        g.setClip(0, 0, width, BaseScreen.screenHeight);
        clock.paintAt(clockX, clockY);
        // caught / needed
        int n = MathUtil.formatNumber(caughtLevel, 10, glyphs, 0);
        glyphs[n++] = '/';
        n = MathUtil.formatNumber(target, 10, glyphs, n);
        StageScreen.drawGlyphs(GMIDlet.images[7], DIGITS, glyphs, n, width / 2, y, Graphics.HCENTER);
        n = MathUtil.formatNumber(score, 10, glyphs, 0);
        StageScreen.drawGlyphs(GMIDlet.images[6], DIGITS, glyphs, n, 2, y, Graphics.LEFT);
        super.drawHud();
    }

    /**
     * Code 265 adds 500 points, 1284 loses the level, 1286 sets the goods caught to the target so
     * the next frame wins, and 2056 shows every hint again.
     */
    public final void onCode(int code) {
        switch (code) {
            case 265:
                score += 500;
                StageScreen.showPoints(playerX, catchY, 500);
                return;
            case 1284:
                if (StageScreen.stageState == 2) {
                    endLevel(2);
                }
                return;
            case 1286:
                if (StageScreen.stageState == 2) {
                    caughtLevel = target;
                }
                return;
            case 2056:
                StageScreen.initText();
                StageScreen.shownHints = 0;
                for (int id = 25; id <= 32; id++) {
                    StageScreen.showTextOnceById(25, id);
                }
                StageScreen.showTextOnceMask(MainMenu.labels[42], 1073741824);
                return;
        }
    }
}
