import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * BombingLevel -- the bombing mission screen.
 *
 * The player's plane moves between fixed X positions near the bottom of the screen and drops
 * bombs on the enemies, pickups, bombers and planes above. Enemies fire back and cost fuel; the
 * level ends when the fuel runs out or all enemies are destroyed.
 */
public final class BombingLevel extends StageScreen {

    // Sprite IDs for enemy types indexed by enemyType
    private static final byte[] ENEMY_SPRITE_IDS = { 18, 22, 23, 23, 23, 28 };

    // Animation frame at which each enemy type releases its shot, indexed by enemyType
    private final byte[] ENEMY_SHOT_FRAMES = { 7, 10, 10, 10, 10, 12 };

    private int stateStart; // Time the current screen state started (used for the intro delay)

    // -- Player plane --
    private short playerX; // Player plane screen X position
    private short playerY; // Player plane screen Y position (constant, near screen bottom)
    private boolean shooting; // True while the bomb-release animation sequence is running
    private boolean rowChanged; // True when a new target position was just requested
    private boolean atStop; // True when the plane has arrived at the target position
    private Sprite player; // Player plane sprite wrapper

    // -- Enemies (up to 4 per mission, all parallel arrays indexed by 0..enemyCount-1) --
    private byte enemyCount; // Total number of enemy slots active this mission

    /** Enemy type code: indexes ENEMY_SPRITE_IDS; type 5 faces and shoots the other way. */
    private byte[] enemyType = new byte[4];

    /** Remaining hit-points before the enemy is destroyed. */
    private byte[] enemyHp = new byte[4];

    /** Milliseconds the enemy waits at its position before deciding to attack or move. */
    private int[] enemyWaitTime = new int[4];

    /** Milliseconds the enemy waits after attacking before moving on. */
    private int[] enemyMoveDelay = new int[4];

    /** Probability (0-100) that the enemy attacks instead of moving on. */
    private byte[] enemyAttackChance = new byte[4];

    /** Horizontal speed in pixels/tick. */
    private byte[] enemySpeed = new byte[4];

    /** Damage of the shots this enemy fires. */
    private byte[] enemyShotDamage = new byte[4];

    // Starting hit points, used to scale the enemy health bars
    private byte[] enemyMaxHp = new byte[4];

    // Behaviour state of each enemy
    private byte[] enemyState = new byte[4];

    /** Per-enemy Sprite objects (one slot per enemy, parallel with above config arrays). */
    private Sprite[] enemySprites = new Sprite[4];

    /** Current screen X of each enemy. */
    private short[] enemyX = new short[4];

    /** Screen Y of each enemy (the Y of the slot it occupies). */
    private short[] enemyY = new short[4];

    /** Index into rowX of the X position each enemy drives toward. */
    private byte[] enemyTargetRow = new byte[4];

    /** Time at which the enemy's current wait started. */
    private int[] enemyStateTime = new int[4];

    /** Slot index (into columnY / columnUsed) occupied by each enemy. */
    private byte[] enemyColumn = new byte[4];

    /** True after the enemy has been hit (prevents double-counting until it re-enters). */
    private boolean[] enemyHit = new boolean[4];

    // -- Decoration objects placed from the level tables --
    private byte decorCount; // Number of decoration objects this mission
    private byte[] decorFrame = new byte[4]; // Frame index of each object
    private short[] decorX = new short[4]; // X position of each object (scaled to screen width)
    private short[] decorY = new short[4]; // Y position of each object (scaled to screen height)

    private Sprite decorSprite; // Sprite sheet for the decoration objects

    // -- Bomber (slow-moving plane that crosses the screen and carries a bonus) --
    private Sprite bomber;
    private boolean bomberActive; // True while the bomber is crossing the screen

    private short bomberX; // Current bomber screen X position
    private short bomberY; // Bomber Y (the Y of the slot it entered)

    private byte bomberDx; // Horizontal velocity (pixels/tick, negative = right-to-left)
    private byte bomberChance; // Probability (0-1000) per free slot and tick that a bomber spawns
    private byte bomberColumn; // Slot where the bomber entered (marks columnUsed = 7)
    private byte bomberTargetRow; // Index into rowX of the X where the bomber stops
    private int bomberTimer; // Time until which the bomber stays stopped
    private boolean bomberPaused; // True while the bomber is stopped

    private boolean bomberTargetReached; // True once the bomber has made its stop

    private int[] iconX; // X of each active-bonus icon

    // -- Bonus pickup (one active at a time) --
    private Sprite pickup;
    private byte pickupChance; // Probability (0-1000) per tick that a pickup spawns
    private byte pickupType; // Pickup type passed to applyBonus; -1 = none
    private short pickupX; // Pickup X
    private short pickupY; // Pickup Y
    private int pickupExpireTime; // Time at which the pickup disappears

    // -- Enemy plane crossing the screen --
    private Sprite redPlaneSprite;

    private Sprite navyPlaneSprite;
    private Sprite movingPlane; // Whichever of the two plane sprites is currently active
    private byte planeChance; // Probability (0-1000) per free slot and tick that a plane spawns
    private byte planeKind; // 8 = redPlaneSprite in use, 9 = navyPlaneSprite in use
    private short planeX; // Plane X (moves horizontally across screen)
    private short planeY; // Plane Y (the Y of the slot it entered)
    private byte planeDx; // Horizontal velocity (pixels/tick)
    private boolean planeActive; // True while the plane is crossing the screen
    private byte planeColumn; // Slot where the plane entered (marks columnUsed = 8)
    private byte planeTargetRow; // Index into rowX of the X where the plane stops
    private boolean planeTargetReached; // True once the plane has made its stop, or once the fuel ran out
    private int planeResumeTime; // Time at which the stopped plane flies on

    // -- Fuel gauge --
    private byte fuel; // Remaining fuel

    private byte fuelMax; // Fuel at the start of a run (set only on the first level setup)

    // -- Player position --
    private byte targetRow; // Index into rowX of the position the player is heading toward

    private byte currentRow; // Index into rowX of the position the player last stopped at

    // -- Player state machine values --
    // States: 0=flying, 6=hit by an enemy shot, 7=leaving the screen, 8=all enemies destroyed, 9=out of fuel
    private byte playerState;

    private boolean levelWon; // True once all enemies have been destroyed
    private boolean moving; // True while the player is actively sliding toward targetRow

    private short aimY; // Y the next bomb is aimed at
    private byte previousState; // Saved state to restore after the hit animation finishes

    private byte previousAnim; // Saved sprite sequence ID to restore after the hit animation finishes

    /** Number of player bombs currently in the air. */
    private byte shotsInAir;

    private byte stateTimer; // Ticks spent in state 8 or 9 before the plane leaves

    // -- Cheat/extra state --
    private boolean godMode; // Cheat: hits cost no fuel

    private byte maxShots; // Maximum number of player bombs in the air at once
    private int score;
    private int playerHitCount; // Number of times the player was hit this mission
    private int cheatTime; // Time until which the cheat notice is shown
    private byte blinkCounter; // Blink counter for the cheat notice
    private int comboShownUntil; // Time until which the combo counter is shown
    private short aimMarkerY; // Y of the aim marker

    private boolean aimMarkerShown; // True while the aim marker should be drawn
    private boolean freeFuelActive; // Bonus 1: hits cost no fuel
    private boolean doubleDamageActive; // Bonus 5: the player drops double-damage bombs
    private boolean enemiesFrozen; // Bonus 3: enemies do not move or attack
    private boolean multiShotActive; // Bonus 4: more bombs may be in the air at once
    private int freeFuelUntil; // Time until which the free-fuel bonus is active
    private int doubleDamageUntil; // Time until which the double-damage bonus is active
    private int freezeUntil; // Time until which the freeze bonus is active
    private int multiShotUntil; // Time until which the multi-shot bonus is active

    // -- Projectile pool (16 slots) --
    /**
     * Per-slot state byte:
     * -1 = free
     * 0 = player bomb
     * 1 = enemy shot
     * 2 = double-damage player bomb
     * 3 = shot of a type 5 enemy
     * 4 = airstrike bomb
     * 50-57 = small explosion (slot freed after 57)
     * 80-85 = large explosion (slot freed after 85)
     */
    private byte[] projectileState = new byte[16];

    /**
     * Fixed-point pixels << 10 per tick, set so the longer axis moves 10 pixels a tick.
     */
    private int[] projectileDx = new int[16]; // Horizontal velocity in fixed-point
    private int[] projectileDy = new int[16]; // Vertical velocity in fixed-point
    /**
     * Starts at +4 and turns to -4 once the projectile passes projectileMidY.
     */
    private int[] projectileClimb = new int[16]; // Per-tick change of the height above the ground
    private int[] projectileX = new int[16]; // Current X position in fixed-point (pixels << 10)
    private int[] projectileY = new int[16]; // Current Y position in fixed-point (pixels << 10)
    /**
     * Kept in whole pixels, unlike projectileX and projectileY, and never below 0.
     */
    private int[] projectileHeight = new int[16]; // Height above the ground shadow -- subtracted during draw
    private int[] projectileMidY = new int[16]; // Y at which the projectile starts to descend (halfway to target)
    private int[] projectileTargetX = new int[16]; // Target X coordinate (pixels, screen-space)
    private int[] projectileTargetY = new int[16]; // Target Y coordinate (pixels, screen-space)
    private byte[] projectileFuelCost = new byte[16]; // Fuel deducted if this shot hits the player
    // -- Level layout --
    private byte columnCount; // Number of vertical slots (Y positions)
    private byte rowCount; // Number of horizontal positions (X positions)
    private short[] columnY = new short[5]; // Y of each vertical slot
    private short[] rowX = new short[5]; // X of each horizontal position
    /** Slot ownership: -1 = free; otherwise the enemy type; 7 = bomber; 8 = plane. */
    private byte[] columnUsed = new byte[5];

    private Sprite bombSprite; // Bomb, enemy shot and small explosion sprite
    private Sprite explosionSprite; // Type 5 shot, airstrike bomb and large explosion sprite
    private int fuelBarWidth; // Width of a HUD bar
    private int fuelBarY; // Y just below the HUD bars
    private Sprite hudSprite; // HUD icons (fuel, enemies)
    private Sprite aimMarker; // Aim marker sprite
    private Sprite airStrikeSprite; // Airstrike squadron sprite
    private short airStrikeX; // Current X of the airstrike squadron sprite
    private short airStrikeY; // Y of the airstrike squadron sprite
    private byte airStrikeColumn; // Slot the airstrike bombs are aimed at
    private byte airStrikeSpeed; // Horizontal speed: +8 = left-to-right, -8 = right-to-left
    private boolean airStrikeActive; // True while the flyover pass is running

    public int levelLoads = 0; // Number of level setups since the screen was entered

    private Sprite groundSprite; // Ground strip tiled across the bottom

    private Sprite bonusIcons; // Icons of the active bonuses

    // -- Score tracking --
    private int comboCount; // Hits in a row; -1 after a miss

    private int bestCombo; // Longest run of hits this mission

    private int missCount; // Bombs that missed this mission

    private int targetHitCount; // Successful hits this mission

    // -- Hint flags, shown after each update by showEventHints --
    private boolean freeFuelPickupSpawned;
    private boolean fuelPickupSpawned;

    private boolean planeBombed;
    private boolean bomberSpawned;

    private boolean playerWasHit;

    private boolean enemyBombed;

    // =========================================================================
    // LIFECYCLE
    // =========================================================================

    public final void reset() {
        super.reset();
        SoundManager.play(3);
    }

    /** Called when this stage becomes active. */
    public final void enter() {
        StageScreen.textTop = 4 + StageScreen.titleHeight;
        StageScreen.bannerBottomY = BaseScreen.screenHeight;
        super.enter();
        setupLevel();
    }

    /** Draw one frame. */
    public final void render() {
        drawScene();
    }

    /**
     * Per-frame update.
     * State 7: intro; state 8: gameplay; state 9: end dialog.
     */
    public final void update() {
        switch (StageScreen.stageState) {
            case 7:
                updateIntro();
                break;
            case 8:
                updatePlaying();
                break;
            case 9:
                player.update();
                // State 9 only animates the plane until the outcome display is finished.
                if (isFinished(StageScreen.stageStateTime))
                    closeLevel(StageScreen.stageOutcome);
                break;
            default:
                break;
        }
        super.update();
    }

    /**
     * Sets up the current level: sprites (first setup only), enemies, decorations,
     * slot layout and the player.
     */
    private void setupLevel() {
        // levelLoads is 0 only on the first setup after entering. Later setups, which continue in
        // game type 4, keep sprites, score, statistics and fuel.
        if (levelLoads == 0) {
            StageScreen.showIntro(2);
        }
        if (MainMenu.gameType == 1) {
            StageScreen.shownHints = 0;
        }
        StageScreen.stageState = 7;
        stateStart = BaseCanvas.time;
        StageScreen.selectType(StageScreen.scriptType[StageScreen.levelIndex]);
        BaseCanvas.lastKey = 0;
        BaseCanvas.keyDown = 0;
        BaseCanvas.action = 0;
        if (levelLoads == 0) {
            loadSprites(-1);
            player = StageScreen.getSprite(19);
            player.setSequence(0, false);
            bombSprite = StageScreen.getSprite(21);
            bombSprite.setFrame(0, 0);
            explosionSprite = StageScreen.getSprite(13);
            bomber = StageScreen.getSprite(24);
            pickup = StageScreen.getSprite(26);
            redPlaneSprite = StageScreen.getSprite(20);
            navyPlaneSprite = StageScreen.getSprite(25);
            aimMarker = StageScreen.getSprite(27);
            aimMarker.setSequence(0, false);
            airStrikeSprite = StageScreen.getSprite(36);
            airStrikeActive = false;
            hudSprite = StageScreen.getSprite(29);
            bonusIcons = StageScreen.getSprite(30);
            groundSprite = StageScreen.getSprite(31);
            decorSprite = StageScreen.getSprite(32);
            score = 0;
            comboCount = -1;
            bestCombo = 0;
            missCount = 0;
            targetHitCount = 0;
            playerHitCount = 0;
            iconX = new int[4];
            bonusIcons.setFrame(0, 0);
            int iconWidth = bonusIcons.getWidth();
            int i = 4;
            while (--i >= 0) {
                bonusIcons.setFrame(0, i);
                int frameWidth = bonusIcons.getWidth();
                // icons are laid out from the right edge unless the skip key is the left soft key
                if (GMIDlet.keyCodes[12] != GMIDlet.keyCodes[0]) {
                    // Icons sit in cells iconWidth wide (the width of frame 0), centred in their
                    // cell. Example: screen 240, cell 16, icon 12 wide: icon 1 is at 240 - 16 - 16
                    // + 2 = 210 from the right, or at 18 from the left.
                    iconX[i] = BaseScreen.screenWidth - i * iconWidth - iconWidth + (iconWidth - frameWidth >> 1);
                    continue;
                }
                iconX[i] = i * iconWidth + (iconWidth - frameWidth >> 1);
            }
            freeFuelPickupSpawned = false;
            fuelPickupSpawned = false;
            planeBombed = false;
            bomberSpawned = false;
            playerWasHit = false;
            enemyBombed = false;
        }
        enemyCount = StageScreen.scriptEnemyCount[StageScreen.levelIndex];
        decorCount = StageScreen.scriptDecorCount[StageScreen.levelIndex];
        for (int i = 0; i < enemyCount; i++) {
            initEnemy(i);
        }
        for (int i = 0; i < decorCount; i++) {
            initDecor(i);
        }
        playerState = 0;
        if (levelLoads == 0) {
            // fuelMax is set only on the first setup, so fuel carries over into the following
            // levels.
            fuelMax = StageScreen.scriptFuel[StageScreen.levelIndex];
            fuel = fuelMax;
        }
        maxShots = 2;
        shotsInAir = 0;
        columnCount = StageScreen.scriptColumns[StageScreen.levelIndex];
        rowCount = StageScreen.scriptRows[StageScreen.levelIndex];
        fuelBarY = hudSprite.getHeight() + 3;
        // vertical slots are spread evenly between the HUD and the player
        int slotHeight = (BaseScreen.screenHeight - player.getHeight() - 30
                - (0 + fuelBarY + player.getHeight() + 20)) / columnCount;
        // The slots fill the height between the HUD and the player, lowest slot first, each
        // slotHeight apart. Example: height 320, player 20 high, fuelBarY 15, 4 slots: slotHeight
        // = (270 - 55) / 4 = 53, giving Y 85, 138, 191 and 244.
        columnY[columnCount - 1] = (short) (BaseScreen.screenHeight - player.getHeight() - 30 - (slotHeight >> 1));
        for (int i = columnCount - 2; i >= 0; i--) {
            columnY[i] = (short) (columnY[i + 1] - slotHeight);
        }
        // Positions are centred in equal columns: width 240 with 3 positions gives rowX 40, 120,
        // 200.
        int slotWidth = BaseScreen.screenWidth / rowCount;
        rowX[0] = (short) (slotWidth >> 1);
        for (int i = 1; i < rowCount; i++) {
            rowX[i] = (short) (rowX[i - 1] + slotWidth);
        }
        // All five slots are cleared, including those beyond columnCount.
        for (int i = 0; i < 5; i++) {
            columnUsed[i] = -1;
        }
        // The plane starts fully off the left edge and flies in when startPlaying runs.
        playerX = (short) (-player.getWidth() - 20);
        playerY = (short) (BaseScreen.screenHeight - 12);
        // currentRow 1 needs at least two positions.
        currentRow = 1;
        targetRow = currentRow;
        moving = false;
        shooting = false;
        levelWon = false;
        fuelBarWidth = hudSprite.getWidth();
        for (int i = 0; i < 16; i++) {
            projectileState[i] = -1;
        }
        bomberChance = StageScreen.scriptBomberChance[StageScreen.levelIndex];
        bomberActive = false;
        pickupChance = StageScreen.scriptPickupChance[StageScreen.levelIndex];
        pickup.active = false;
        planeChance = StageScreen.scriptPlaneChance[StageScreen.levelIndex];
        planeActive = false;
        pickupType = -1;
        freeFuelActive = false;
        doubleDamageActive = false;
        enemiesFrozen = false;
        levelLoads++;
        cheatTime = BaseCanvas.time;
        comboShownUntil = BaseCanvas.time;
        BaseCanvas.levelResult = 0;
        Sprite.commit();
    }

    /** Intro state: starts the gameplay once the intro delay has passed. */
    private void updateIntro() {
        if (isBannerDone(stateStart)) {
            stateStart = BaseCanvas.time;
            startPlaying();
        }
    }

    /**
     * Ends the level. In menu state 4 with fuel left the next level is set up instead,
     * otherwise the result statistics are filled in.
     */
    private void endLevel(int state, int result, String message) {
        StageScreen.initText();
        // Game type 4 goes on to the next level while fuel is left, wrapping round the level
        // table. Only the enemy sprite groups are unloaded; initEnemy loads the ones the next
        // level needs.
        if (MainMenu.gameType == 4 && fuel > 0) {
            StageScreen.levelIndex = (StageScreen.levelIndex + 1) % StageScreen.scriptType.length;
            unloadSprites(false);
            Sprite.commit();
            if (BaseScreen.demoMode) {
                super.showOutcome(state, result, message);
                return;
            }
            setupLevel();
            return;
        }
        // The running combo may be the longest, so it is counted before adding 10 points per hit
        // of the best combo.
        if (comboCount > bestCombo) {
            bestCombo = comboCount;
        }
        score += bestCombo * 10;
        StageScreen.resultScore = score;
        StageScreen.resultRows = 4;
        StageScreen.resultLabels[0] = MainMenu.labels[14];
        StageScreen.resultLabels[1] = MainMenu.labels[40];
        StageScreen.resultLabels[2] = MainMenu.labels[12];
        StageScreen.resultLabels[3] = MainMenu.labels[39];
        StageScreen.resultValues[0] = bestCombo;
        StageScreen.resultValues[1] = targetHitCount;
        StageScreen.resultValues[2] = missCount;
        StageScreen.resultValues[3] = playerHitCount;
        StageScreen.resultMedal = 3;
        // Medal 3 by default. More than a quarter of fuelMax left gives 2, more than half gives 1,
        // and more than half with no hits taken gives 0. Example: fuelMax 40 needs more than 10
        // and more than 20 fuel.
        if (fuel > fuelMax >> 2) {
            StageScreen.resultMedal = 2;
            if (fuel > fuelMax >> 1) {
                StageScreen.resultMedal = 1;
                if (playerHitCount == 0) {
                    StageScreen.resultMedal = 0;
                }
            }
        }
        super.showOutcome(state, result, message);
    }

    public final void exit() {
        unloadSprites(true);
        Sprite.commit();
    }

    /** Switches from the intro to the gameplay; the plane flies in to the middle position. */
    private void startPlaying() {
        BaseCanvas.action = 0;
        StageScreen.stageState = 8;
        stateStart = BaseCanvas.time;
        player.active = true;
        player.direction = 1;
        player.setSequence(1, false);
        // The plane flies in to the middle position; rowCount 3 gives position 1.
        targetRow = (byte) (rowCount / 2);
        rowChanged = true;
        atStop = false;
    }

    /** Copies the level table data of enemy index and creates its sprite. */
    private void initEnemy(int index) {
        enemyType[index] = StageScreen.scriptEnemyType[StageScreen.levelIndex][index];

        enemyHp[index] = StageScreen.scriptEnemyHp[StageScreen.levelIndex][index];

        // Table values are in tenths of a second: 15 becomes 1500 ms.
        enemyWaitTime[index] = StageScreen.scriptEnemyWait[StageScreen.levelIndex][index] * 100;

        enemyMoveDelay[index] = StageScreen.scriptEnemyMoveDelay[StageScreen.levelIndex][index] * 100;

        enemyAttackChance[index] = StageScreen.scriptEnemyAttackChance[StageScreen.levelIndex][index];

        enemySpeed[index] = StageScreen.scriptEnemySpeed[StageScreen.levelIndex][index];
        enemyShotDamage[index] = StageScreen.scriptEnemyDamage[StageScreen.levelIndex][index];
        enemyMaxHp[index] = enemyHp[index];
        enemySpeed[index] = StageScreen.scriptEnemySpeed[StageScreen.levelIndex][index];
        enemyState[index] = 0;

        // The sprite group must be loaded before getSprite below. Each enemy then gets its own
        // Sprite copy, so its animation and direction stay separate.
        loadSprites(ENEMY_SPRITE_IDS[enemyType[index]]);

        Sprite sprite;
        (sprite = new Sprite(StageScreen.getSprite(ENEMY_SPRITE_IDS[enemyType[index]]))).setSequence(0, false);
        sprite.direction = -1;
        sprite.update();
        sprite.active = false;
        enemySprites[index] = sprite;
    }

    /** Copies the level table data of decoration index, scaled from a 240x320 layout. */
    private void initDecor(int index) {
        decorFrame[index] = StageScreen.scriptDecorFrame[StageScreen.levelIndex][index];
        decorX[index] = StageScreen.scriptDecorX[StageScreen.levelIndex][index];
        decorY[index] = StageScreen.scriptDecorY[StageScreen.levelIndex][index];
        // Tables are laid out for 240x320: X 120 on a 176-wide screen becomes 88, and Y is also
        // moved up 10 pixels.
        decorX[index] = (short) (decorX[index] * BaseScreen.screenWidth / 240);
        decorY[index] = (short) (decorY[index] * BaseScreen.screenHeight / 320 - 10);
    }

    /** Gameplay update: input, player, enemies, bomber, pickup, plane, projectiles, airstrike. */
    private void updatePlaying() {
        handleInput();
        updatePlayer();
        for (int i = enemyCount; --i >= 0;)
            updateEnemy(i);
        updateBomber();
        updatePickup();
        updatePlane();
        updateProjectiles();
        updateAirStrike();
        showEventHints();
    }

    // =========================================================================
    // PLAYER
    // =========================================================================

    /** Player state machine: hit animation, leaving the screen, end states, movement and firing. */
    private void updatePlayer() {
        // Several paths give a bomb count back (miss, hit, full pool, interrupted release), so the
        // count is clamped at 0.
        if (shotsInAir < 0)
            shotsInAir = 0;
        // --- State 6: player just hit by a projectile ---
        if (playerState == 6) {
            if (!player.finished)
                return; // wait until the hit animation completes

            playerState = previousState;
            player.setSequence(previousAnim, false);
            // A hit during the bomb release cuts it short. Shooting ends, the plane goes idle, and
            // the count taken by fire() is given back.
            if (previousAnim == 2) {
                shotsInAir--;
                player.setSequence(0, false);
                shooting = false;
            }
        }

        // --- State 7: slide off screen, then end the level ---
        if (playerState == 7) {
            // Direction 3 is the leftward direction set by handleInput. The plane leaves at 8
            // pixels a tick.
            int slideDir = (player.direction == 3) ? -8 : 8;
            playerX += slideDir;
            // The result waits until the enemy plane has also left, so the level does not close
            // with the plane on screen.
            if ((playerX < -player.getWidth() ||
                    playerX > BaseScreen.screenWidth + player.getWidth()) &&
                    !planeActive) {
                if (!levelWon) {
                    endLevel(9, 2, BaseScreen.strings[35]);
                    return;
                }
                endLevel(9, 1, BaseScreen.strings[34]);
            }
            return;
        }

        // --- State 8 or 9: wait 32 ticks, then leave the screen ---
        if (playerState == 9 || playerState == 8) {
            // 32 ticks show the win or out-of-fuel animation before the plane leaves.
            stateTimer++;
            if (stateTimer >= 32) {
                playerState = 7;
                // The plane leaves through the nearer edge: right of the middle it flies right
                // (direction 1), otherwise left.
                player.direction = (playerX > BaseScreen.midX) ? 1 : 3;
                player.setSequence(1, false);
            }
            return;
        }

        // --- Fuel depleted: all enemies drive off ---
        if (fuel <= 0 && playerState != 9 && playerState != 7) {
            playerState = 9;
            player.setSequence(5, false);
            stateTimer = 0;

            enemiesFrozen = false;
            // Marking the plane's stop as made sends an active plane straight off instead of
            // stopping.
            planeTargetReached = true;

            for (int i = enemyCount; --i >= 0;) {
                enemyState[i] = 7;
                // Each enemy drives to the nearer edge. For ordinary enemies, direction 3 moves
                // left in state 7. Type 5 uses the opposite codes because its sprite faces the
                // other way.
                enemySprites[i].direction = (enemyX[i] < BaseScreen.screenWidth >> 1) ? 3 : 1;
                if (enemyType[i] == 5)
                    enemySprites[i].direction = (enemyX[i] < BaseScreen.screenWidth >> 1) ? 1 : 3;
                enemySprites[i].setSequence(1, false);
            }
            return;
        }

        // --- Check: are all enemies dead AND no projectiles in use? ---
        byte enemiesDestroyed = 0;
        for (int i = enemyCount; --i >= 0;)
            if (enemyHp[i] <= 0)
                enemiesDestroyed++;

        // The win waits until every projectile slot is free, explosions included, so the last
        // explosion finishes first.
        if (enemiesDestroyed == enemyCount) {
            int noProjectiles = 1;
            {
                int i = 16;
                while (--i >= 0)
                    if (projectileState[i] != -1)
                        noProjectiles = 0;
            }
            if (noProjectiles != 0) {
                playerState = 8;
                player.setSequence(4, false);
                stateTimer = 0;
                levelWon = true;
                enemiesFrozen = false;
                return;
            }
        }

        // --- Arrived: back to the idle animation ---
        if (atStop && !shooting && playerState != 8) {
            player.setSequence(0, false); // idle animation
            currentRow = targetRow;
            atStop = false;
        }

        // --- New target requested: start the flight animation ---
        if (playerX != rowX[targetRow] && rowChanged) {
            moving = true;
            player.setSequence(1, false); // flight animation
        }
        rowChanged = false;

        // --- Slide toward the target position and snap onto it ---
        if (playerX <= rowX[targetRow]) {
            // Both blocks run when playerX equals the target. Each steps 8 pixels and snaps back,
            // so a plane at rest stays put and keeps atStop set. The snap keeps the 8-pixel step
            // from overshooting when the spacing is not a multiple of 8.
            playerX += 8;
            if (playerX >= rowX[targetRow]) {
                playerX = rowX[targetRow];
                currentRow = targetRow;
                moving = false;
                atStop = true;
            }
        }
        if (playerX >= rowX[targetRow]) {
            playerX -= 8;
            if (playerX <= rowX[targetRow]) {
                playerX = rowX[targetRow];
                currentRow = targetRow;
                moving = false;
                atStop = true;
            }
        }

        // --- Shooting animation: bomb release at frame 2 ---
        if (shooting) {
            if (player.sequence != 2)
                player.setSequence(2, false);
            // The bomb leaves at frame 2 of the release animation, aimed 20 pixels above aimY.
            // Example: an enemy at Y 150 gets a bomb with target Y 130. With nothing to aim at,
            // aimY is 0, so the bomb flies past the screen top and counts as a miss.
            if (player.frame == 2) {
                int bulletType = 0;
                if (doubleDamageActive)
                    bulletType = 2; // double-damage bomb
                spawnProjectile((byte) bulletType, playerX, playerY, playerX, aimY - 20, (byte) 1);
            }
            if (player.finished) {
                shooting = false;
                player.setSequence(0, false); // return to idle
            }
        }
    }

    // =========================================================================
    // ENEMIES
    // =========================================================================

    /**
     * Enemy state machine:
     * 0 = off screen, 1 = driving to a position, 2 = waiting, 3 = starting an attack,
     * 4 = attacking, 5 = waiting after an attack, 6 = hit, 7 = leaving the screen,
     * 10 = picking a new position, 11 = type 5 attacking after a hit.
     */
    private void updateEnemy(int index) {
        // While frozen, enemies neither move nor attack. The exception is the ending level: then
        // the freeze is lifted so they can drive off.
        if (enemiesFrozen) {
            if (playerState != 9 && playerState != 8) {
                return;
            }
            enemiesFrozen = false;
        }
        int now = BaseCanvas.time;
        Sprite sprite = enemySprites[index];
        int nextRow = -1;
        switch (enemyState[index]) {
            case 0: {
                // No enemy enters once the fuel is out.
                if (fuel <= 0) {
                    return;
                }
                int slot;
                // Destroyed enemies (hp 0 or less) never come back.
                if (enemyHp[index] > 0 && (slot = MathUtil.randomRange(0, 100)) < 100) {
                    enemyState[index] = 1;
                    enemyX[index] = (short) (BaseScreen.screenWidth + enemySprites[index].getWidth() + 10);
                    enemyHit[index] = false;
                    boolean searching = false;
                    // Makes sure a free slot exists before the random search below, which would
                    // otherwise loop forever. For type 5, slot 0 does not count.
                    for (int i = 0; i < columnCount; i++) {
                        if (columnUsed[i] == -1 && (enemyType[index] != 5 || i != 0)) {
                            searching = true;
                        }
                    }
                    if (!searching) {
                        enemyState[index] = 0;
                        return;
                    }
                    // type 5 never takes the first slot
                    while (searching) {
                        slot = MathUtil.randomRange(0, columnCount - 1);
                        if ((enemyType[index] == 5 && slot != 0 || enemyType[index] != 5) && columnUsed[slot] == -1) {
                            searching = false;
                        }
                    }
                    // The slot is held under the enemy type until the enemy leaves the screen in
                    // state 7.
                    columnUsed[slot] = enemyType[index];
                    enemyColumn[index] = (byte) slot;
                    enemyY[index] = columnY[slot];
                    // Entering from the right means facing left: direction 3 for ordinary enemies,
                    // 1 for type 5, whose sprite faces the other way.
                    enemySprites[index].direction = 3;
                    if (enemyType[index] == 5) {
                        enemySprites[index].direction = 1;
                    }
                    // Half of the enemies come in from the left, with the direction codes swapped
                    // the same way.
                    if (MathUtil.randomRange(0, 100) < 50) {
                        enemyX[index] = (short) (-enemySprites[index].getWidth() - 10);
                        enemySprites[index].direction = 1;
                        if (enemyType[index] == 5) {
                            enemySprites[index].direction = 3;
                        }
                    }
                    enemyTargetRow[index] = (byte) MathUtil.randomRange(0, rowCount - 1);
                    enemySprites[index].active = true;
                    enemySprites[index].setSequence(1, false);
                    return;
                }
                break;
            }
            case 1:
                if (enemyX[index] != rowX[enemyTargetRow[index]]) {
                    if (enemyX[index] < rowX[enemyTargetRow[index]]) {
                        enemyX[index] += enemySpeed[index];
                        if (enemyX[index] >= rowX[enemyTargetRow[index]]) {
                            enemyX[index] = rowX[enemyTargetRow[index]];
                            enemyStateTime[index] = BaseCanvas.time;
                            enemySprites[index].setSequence(0, false);
                            enemyState[index] = 2;
                        }
                    }
                    if (enemyX[index] > rowX[enemyTargetRow[index]]) {
                        enemyX[index] -= enemySpeed[index];
                        if (enemyX[index] <= rowX[enemyTargetRow[index]]) {
                            enemyX[index] = rowX[enemyTargetRow[index]];
                            enemyStateTime[index] = BaseCanvas.time;
                            enemySprites[index].setSequence(0, false);
                            enemyState[index] = 2;
                            return;
                        }
                    }
                }
                break;
            case 2:
                // Waits enemyWaitTime, then attacks with enemyAttackChance percent or else picks a
                // new position.
                if (enemyStateTime[index] + enemyWaitTime[index] <= now) {
                    if (MathUtil.randomRange(0, 100) < enemyAttackChance[index]) {
                        enemyState[index] = 3;
                        return;
                    }
                    enemyState[index] = 10;
                    return;
                }
                break;
            case 3:
                // An enemy that is not on screen does not start an attack.
                if (!sprite.active) {
                    return;
                }
                if (enemyType[index] == 5) {
                    enemySprites[index].direction = playerX < enemyX[index] ? 1 : 3;
                }
                enemySprites[index].setSequence(2, false);
                enemyState[index] = 4;
                return;
            case 4:
                if (enemyType[index] != 5) {
                    // The shot leaves when the attack animation reaches the frame from
                    // ENEMY_SHOT_FRAMES. It is aimed at the player's current position, with the
                    // enemy's shot damage as its fuel cost.
                    if (enemySprites[index].frame == ENEMY_SHOT_FRAMES[enemyType[index]]) {
                        spawnProjectile((byte) 1, enemyX[index], enemyY[index], playerX, playerY, enemyShotDamage[index]);
                    }
                    if (enemySprites[index].finished) {
                        enemyState[index] = 5;
                        enemySprites[index].setSequence(0, false);
                        enemyStateTime[index] = BaseCanvas.time;
                    }
                }
                // Type 5 fires the large shot (kind 3).
                if (enemyType[index] == 5) {
                    if (enemySprites[index].frame == ENEMY_SHOT_FRAMES[enemyType[index]]) {
                        spawnProjectile((byte) 3, enemyX[index], enemyY[index], playerX, playerY, enemyShotDamage[index]);
                    }
                    if (enemySprites[index].finished) {
                        enemyState[index] = 5;
                        enemySprites[index].setSequence(0, false);
                        enemyStateTime[index] = BaseCanvas.time;
                        return;
                    }
                }
                break;
            case 5:
                if (enemyStateTime[index] + enemyMoveDelay[index] <= now) {
                    enemyState[index] = 1;
                    boolean searching = true;
                    // Retries until the new position differs from the current target, so rowCount
                    // must be at least 2.
                    while (searching) {
                        if ((nextRow = MathUtil.randomRange(0, rowCount - 1)) != enemyTargetRow[index]) {
                            searching = false;
                        }
                    }
                    enemyTargetRow[index] = (byte) nextRow;
                    enemySprites[index].direction = 3;
                    if (enemyType[index] == 5) {
                        enemySprites[index].direction = 1;
                    }
                    if (rowX[enemyTargetRow[index]] > enemyX[index]) {
                        enemySprites[index].direction = 1;
                        if (enemyType[index] == 5) {
                            enemySprites[index].direction = 3;
                        }
                    }
                    enemySprites[index].setSequence(1, false);
                    return;
                }
                break;
            case 6:
                // After its hit animation, a type 5 enemy that survives fires back at once (state
                // 11); a destroyed one drives off.
                if (enemyType[index] == 5 && enemySprites[index].finished) {
                    if (enemyHp[index] > 0) {
                        // type 5 fires back after being hit
                        enemySprites[index].direction = playerX < enemyX[index] ? 1 : 3;
                        enemySprites[index].setSequence(2, false);
                        enemyState[index] = 11;
                    } else {
                        enemyState[index] = 7;
                        enemySprites[index].direction = enemyX[index] < BaseScreen.screenWidth >> 1 ? 1 : 3;
                        enemySprites[index].setSequence(1, false);
                    }
                }
                if (enemyType[index] != 5 && enemySprites[index].finished) {
                    enemyState[index] = 7;
                    // Destroyed or not, an ordinary enemy drives off after a hit. It re-enters
                    // later in state 0 if it has hp left.
                    enemySprites[index].direction = enemyX[index] < BaseScreen.screenWidth >> 1 ? 3 : 1;
                    enemySprites[index].setSequence(1, false);
                    return;
                }
                break;
            case 7:
                // Once fully off screen, a leaving enemy frees its slot and goes back to state 0.
                if (enemyType[index] == 5) {
                    if (enemySprites[index].direction == 3) {
                        enemyX[index] += enemySpeed[index];
                        if (enemyX[index] > BaseScreen.screenWidth + enemySprites[index].getWidth()) {
                            enemyState[index] = 0;
                            columnUsed[enemyColumn[index]] = -1;
                            enemySprites[index].active = false;
                        }
                    }
                    if (enemySprites[index].direction == 1) {
                        enemyX[index] -= enemySpeed[index];
                        if (enemyX[index] < -enemySprites[index].getWidth()) {
                            enemyState[index] = 0;
                            columnUsed[enemyColumn[index]] = -1;
                            enemySprites[index].active = false;
                            return;
                        }
                    }
                    break;
                }
                if (enemySprites[index].direction == 3) {
                    enemyX[index] -= enemySpeed[index];
                    if (enemyX[index] < -enemySprites[index].getWidth()) {
                        enemyState[index] = 0;
                        columnUsed[enemyColumn[index]] = -1;
                        enemySprites[index].active = false;
                    }
                }
                if (enemySprites[index].direction == 1) {
                    enemyX[index] += enemySpeed[index];
                    if (enemyX[index] > BaseScreen.screenWidth + enemySprites[index].getWidth()) {
                        enemyState[index] = 0;
                        columnUsed[enemyColumn[index]] = -1;
                        enemySprites[index].active = false;
                    }
                }
                break;
            case 10: {
                enemyState[index] = 1;
                boolean searching = true;
                while (searching) {
                    if ((nextRow = MathUtil.randomRange(0, rowCount - 1)) != enemyTargetRow[index]) {
                        searching = false;
                    }
                }
                enemyTargetRow[index] = (byte) nextRow;
                enemySprites[index].direction = 3;
                if (enemyType[index] == 5) {
                    enemySprites[index].direction = 1;
                }
                if (rowX[enemyTargetRow[index]] > enemyX[index]) {
                    enemySprites[index].direction = 1;
                    if (enemyType[index] == 5) {
                        enemySprites[index].direction = 3;
                    }
                }
                enemySprites[index].setSequence(1, false);
                return;
            }
            case 11:
                if (enemySprites[index].frame == ENEMY_SHOT_FRAMES[enemyType[index]]) {
                    spawnProjectile((byte) 3, enemyX[index], enemyY[index], playerX, playerY, enemyShotDamage[index]);
                }
                // After firing back, enemyHit is cleared so the enemy can be hit again.
                if (enemySprites[index].finished && enemyHp[index] > 0) {
                    enemyState[index] = 10;
                    enemyHit[index] = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /** Reads the pending action: 1 = fire, 2 = move left, 3 = move right. */
    private void handleInput() {
        if (StageScreen.stageState == 9) {
            return;
        }
        if (playerState == 7) {
            return;
        }
        // Fire clears the action, so one press releases one bomb. The move actions stay set and
        // repeat every tick while keyDown is set. Because currentRow changes only on arrival,
        // repeats before arrival ask for the same position.
        if (BaseCanvas.keyDown != 0) {
            switch (BaseCanvas.action) {
                case 1:
                    // Bombs are released only from a stop, never while sliding.
                    if (!shooting && !moving) {
                        fire();
                    }
                    BaseCanvas.action = 0;
                    break;
                case 2:
                    if (!shooting && targetRow > 0) {
                        targetRow = (byte) (currentRow - 1);
                        if (targetRow < 0) {
                            targetRow = 0;
                        }
                        // If the plane is still right of currentRow's X, the nearest position to
                        // the left is currentRow itself. Example: rowX {40,120,200}, currentRow 1
                        // and playerX 150 give target 0 + 1 = 1, back to 120.
                        if (playerX > rowX[currentRow]) {
                            targetRow++;
                        }
                        player.direction = 3;
                        // While the plane is already moving, the flight animation is running, so
                        // only a move from rest requests it.
                        if (!moving) {
                            rowChanged = true;
                        }
                        atStop = false;
                    }
                    break;
                case 3:
                    if (!shooting && targetRow < rowCount - 1) {
                        targetRow = (byte) (currentRow + 1);
                        if (targetRow > rowCount - 1) {
                            targetRow = (byte) (rowCount - 1);
                        }
                        // Mirror of the left case: a plane still left of currentRow's X steps back
                        // to currentRow.
                        if (playerX < rowX[currentRow]) {
                            targetRow--;
                        }
                        player.direction = 1;
                        if (!moving) {
                            rowChanged = true;
                        }
                        atStop = false;
                    }
                    break;
                default:
                    break;
            }
        }
        BaseCanvas.lastKey = 0;
    }

    /**
     * Moves the bomber across the screen with one stop, or spawns a new one
     * in a free slot. The bomber's kind decides the bonus it carries.
     */
    private void updateBomber() {
        if (bomberActive) {
            // hit animation finished
            if (bomber.sequence == 2 && bomber.finished) {
                bomber.setSequence(0, false);
                bomberPaused = false;
            }
            // stop time over
            if (bomberPaused && BaseCanvas.time > bomberTimer) {
                if (bomber.sequence == 2) {
                    if (bomber.finished) {
                        bomberPaused = false;
                        bomber.setSequence(0, false);
                    }
                } else {
                    bomberPaused = false;
                    bomber.setSequence(0, false);
                }
            }

            if (!bomberPaused) {
                bomberX += bomberDx; // move horizontally
            }

            // stop for 5 seconds on reaching the target position
            if (bomber.direction == 3 && bomberX > rowX[bomberTargetRow] && !bomberTargetReached) {
                // For the bomber, direction 3 moves right (dx +4) and 1 moves left, the reverse of
                // the enemy plane. It stops once, for 5 seconds, on passing bomberTargetRow.
                bomberX = rowX[bomberTargetRow];
                bomberTimer = BaseCanvas.time + 5000;
                bomber.setSequence(1, false);
                bomberTargetReached = true;
                bomberPaused = true;
            }

            if (bomber.direction == 1 && bomberX < rowX[bomberTargetRow] && !bomberTargetReached) {
                bomberX = rowX[bomberTargetRow];
                bomberTimer = BaseCanvas.time + 5000;
                bomber.setSequence(1, false);
                bomberTargetReached = true;
                bomberPaused = true;
            }
            // off-screen cleanup

            if (bomberX < -(bomber.getWidth() << 1) || bomberX > BaseScreen.screenWidth + (bomber.getWidth() << 1)) {
                // The bomber is removed only beyond two widths off screen, so its spawn point one
                // width outside does not remove it at once.
                bomberActive = false;
                columnUsed[bomberColumn] = -1;
                return;
            }
        } else {
            // spawn only while there is fuel and enemies are left
            if (fuel <= 0 || levelWon)
                return;
            // Each free slot gets its own roll per tick, out of 1000, so more free slots make a
            // bomber likelier.
            for (int col = 0; col < columnCount; col++) {
                if (columnUsed[col] != -1)
                    continue;
                int roll = MathUtil.randomRange(0, 1000);
                if (roll < bomberChance) {
                    // Once a bomber has spawned this tick, the remaining slots are skipped.
                    if (bomberActive)
                        continue;
                    // Each kind needs a second roll against its own level chance: 1 airstrike, 2
                    // freeze, 3 multi-shot, 4 double damage. When bombed, kinds 1 to 4 become
                    // bonuses 2 to 5. A failed second roll ends the search for this tick.
                    int type = MathUtil.randomRange(1, 4);
                    int chance = MathUtil.randomRange(0, 100);
                    if (type == 1 && chance >= StageScreen.scriptAirStrikeChance[StageScreen.levelIndex])
                        return;
                    if (type == 4 && chance >= StageScreen.scriptDoubleDamageChance[StageScreen.levelIndex])
                        return;
                    if (type == 3 && chance >= StageScreen.scriptMultiShotChance[StageScreen.levelIndex])
                        return;
                    if (type == 2 && chance >= StageScreen.scriptFreezeChance[StageScreen.levelIndex])
                        return;
                    bomberSpawned = true;
                    bomberColumn = (byte) col;
                    bomberActive = true;
                    columnUsed[col] = 7; // reserve slot for the bomber
                    bomberY = columnY[col];
                    bomber.direction = 3; // default: left-to-right
                    bomberX = (short) -bomber.getWidth();
                    bomberDx = 4;
                    int rollDir = MathUtil.randomRange(0, 100);
                    if (rollDir < 50) {
                        bomber.direction = 1; // flip to right-to-left
                        bomberX = (short) (BaseScreen.screenWidth + bomber.getWidth());
                        bomberDx = -4;
                    }
                    // The lower bound 1 keeps the stop off the first position.
                    bomberTargetRow = (byte) MathUtil.randomRange(1, rowCount - 2);
                    bomber.kind = type;
                    bomberTimer = BaseCanvas.time;
                    bomberPaused = false;
                    bomberTargetReached = false;
                    bomber.setSequence(0, false);
                }

            }
        }
    }

    /** Expires or spawns the bonus pickup and ends timed bonuses. */
    private void updatePickup() {
        // --- Active pickup: check expiry ---
        if (pickupType != -1) {
            if (BaseCanvas.time > pickupExpireTime) {
                pickupType = -1;
                pickup.active = false;
            }
        } else {
            if (playerState != 9 && playerState != 8) {
                // One roll per tick, out of 1000, against pickupChance. No pickup spawns once the
                // level is ending.
                int roll = MathUtil.randomRange(0, 1000);
                if (roll < pickupChance) {
                    int type = MathUtil.randomRange(0, 1);
                    int chance = MathUtil.randomRange(0, 100);
                    int threshold = StageScreen.scriptFuelChance[StageScreen.levelIndex];
                    // Outside game type 4, fuel pickups are half as likely: a table value of 40
                    // becomes 20.
                    if (MainMenu.gameType != 4)
                        threshold >>= 1;

                    if (type == 0 && chance >= threshold)
                        return;

                    if (type == 1 && chance >= StageScreen.scriptFreeFuelChance[StageScreen.levelIndex])
                        return;

                    pickupType = (byte) type;
                    if (pickupType == 1)
                        freeFuelPickupSpawned = true;
                    if (pickupType == 0)
                        fuelPickupSpawned = true;

                    // The pickup never uses the last slot, and Math.max keeps the range valid with
                    // a single slot. Pickups do not reserve their slot in columnUsed.
                    int col = MathUtil.randomRange(0, Math.max(0, columnCount - 2));
                    pickup.active = true;
                    pickupY = columnY[col];
                    int row = MathUtil.randomRange(0, rowCount - 1);
                    pickupX = rowX[row];
                    pickupExpireTime = BaseCanvas.time + 7000;
                    pickup.setSequence(pickupType, false); // animate by type
                }
            }
        }
        {
            // Timed bonuses end here once their end time has passed, including those started by
            // cheat codes.
            int now = BaseCanvas.time;
            if (now > freeFuelUntil)
                freeFuelActive = false;
            if (now > freezeUntil)
                enemiesFrozen = false;
            if (now > doubleDamageUntil)
                doubleDamageActive = false;
            if (now > multiShotUntil) {
                maxShots = 2;
                multiShotActive = false;
            }
        }
    }

    /**
     * Applies a bonus:
     * 0 = fuel +10 (capped at fuelMax), 1 = hits cost no fuel for 10 s,
     * 2 = airstrike, 3 = freeze enemies for 5 s, 4 = four bombs at once for 5 s,
     * 5 = double-damage bombs for 10 s.
     */
    private void applyBonus(int type) {
        System.out.println("Enable bonus " + type);
        switch (type) {
            case 0:
                // fuel is a byte and += narrows the result. fuelMax must stay at 117 or less, so
                // the cap applies before the value wraps.
                fuel += 10;
                if (fuel > fuelMax) {
                    fuel = fuelMax;
                    return;
                }
                break;
            case 1:
                freeFuelUntil = BaseCanvas.time + 10000;
                freeFuelActive = true;
                return;
            case 2:
                airStrikeActive = true;
                int roll = MathUtil.randomRange(0, 100);
                // Half of the airstrikes fly in from the left (direction 1, +8 a tick), the rest
                // from the right.
                airStrikeSprite.direction = (roll < 50) ? 1 : 3;
                airStrikeSpeed = (roll < 50) ? (byte) 8 : (byte) -8;
                airStrikeX = (short) ((roll < 50) ? -airStrikeSprite.getWidth() : BaseScreen.screenWidth + airStrikeSprite.getWidth());
                airStrikeY = (short) (airStrikeSprite.getHeight() + 4);

                // Every bomb of one pass aims at this one slot.
                airStrikeColumn = (byte) MathUtil.randomRange(0, columnCount - 1);
                System.out.println("airstrike target = " + airStrikeColumn);
                airStrikeSprite.setSequence(3, false);
                break;
            case 3:
                // no freeze once the level is ending
                if (playerState != 8 && playerState != 9) {
                    enemiesFrozen = true;
                    freezeUntil = BaseCanvas.time + 5000;
                    return;
                }
                break;
            case 4:
                multiShotActive = true;
                // While active, up to four player bombs may be counted at once. updatePickup
                // restores 2 when the time is up.
                maxShots = 4;
                multiShotUntil = BaseCanvas.time + 5000;
                return;
            case 5:
                doubleDamageActive = true;
                doubleDamageUntil = BaseCanvas.time + 10000;
                return;
            default:
                break;
        }
    }

    /**
     * Moves the enemy plane across the screen with one 3 second stop,
     * or spawns a new one in a free slot.
     */
    private void updatePlane() {
        if (planeActive) {
            // The plane moves only in its fly sequence 1; the stop (0) and hit (2) sequences hold
            // it in place.
            if (movingPlane.sequence == 1)
                planeX += planeDx;
            // Spawning puts the plane exactly on this bound, and the strict comparisons keep it
            // alive on its first tick.
            if (planeX < -movingPlane.getWidth() ||
                    planeX > BaseScreen.screenWidth + movingPlane.getWidth()) {
                planeActive = false;
                columnUsed[planeColumn] = -1;
            }
            if (movingPlane.sequence == 2 && !movingPlane.finished)
                return; // wait for the hit animation
            if (movingPlane.sequence == 2 && movingPlane.finished)
                movingPlane.setSequence(1, false);
            if (!planeTargetReached) {
                // For the plane, direction 1 moves right (dx +4) and 3 moves left. It stops once,
                // for 3 seconds, on passing planeTargetRow.
                if ((movingPlane.direction == 1 && planeX >= rowX[planeTargetRow]) ||
                        (movingPlane.direction == 3 && planeX <= rowX[planeTargetRow])) {
                    planeResumeTime = BaseCanvas.time + 3000; // 3 sec
                    movingPlane.setSequence(0, false);
                    planeTargetReached = true;
                    return;
                }
            } else {
                // It resumes only once; after that the plane flies on until it leaves the screen.
                if (BaseCanvas.time >= planeResumeTime && movingPlane.sequence != 1) {
                    movingPlane.setSequence(1, false); // fly animation
                    return;
                }
            }
        } else {
            // spawn only while there is fuel and enemies are left
            if (fuel <= 0 || levelWon)
                return;
            // Slots are tried from the last to the first, one roll each per tick, out of 1000.
            for (int i = columnCount; --i >= 0;) {
                if (columnUsed[i] != -1)
                    continue;
                int roll = MathUtil.randomRange(0, 1000);
                if (roll < planeChance) {
                    if (planeActive)
                        continue;
                    planeColumn = (byte) i;
                    planeActive = true;
                    // Slot code 8 keeps enemies and the bomber out of this slot while the plane is
                    // active.
                    columnUsed[i] = 8;
                    planeY = columnY[i];
                    int rollKind = MathUtil.randomRange(0, 100);
                    movingPlane = (rollKind < 50) ? redPlaneSprite : navyPlaneSprite;
                    planeKind = (rollKind < 50) ? (byte) 8 : (byte) 9;
                    movingPlane.direction = 1; // default: approaching from left
                    planeX = (short) -movingPlane.getWidth();
                    planeDx = 4;
                    int rollDir = MathUtil.randomRange(0, 100);
                    if (rollDir < 50) {
                        movingPlane.direction = 3; // flip to right-to-left
                        planeX = (short) (BaseScreen.screenWidth + movingPlane.getWidth());
                        planeDx = -4;
                    }
                    int row = MathUtil.randomRange(0, rowCount - 1);
                    System.out.println("move to row = " + row);
                    planeTargetRow = (byte) row;
                    planeTargetReached = false;
                    movingPlane.setSequence(1, false); // fly animation
                }
            }
        }
    }

    /** Moves all projectiles, advances explosions and resolves hits. */
    private void updateProjectiles() {
        for (int i = 16; --i >= 0;) {
            if (projectileState[i] == -1)
                continue;

            // --- Explosion animations: slot freed after state 57 or 85 ---
            if (projectileState[i] >= 50) {
                // Small explosions run through states 50 to 57 (eight frames) and large ones
                // through 80 to 85 (six). The drawn frame is the state minus 50 or minus 80.
                projectileState[i]++;
                if (projectileState[i] == 58)
                    projectileState[i] = -1;
                if (projectileState[i] == 86)
                    projectileState[i] = -1;
                continue;
            }

            // --- Flying projectile: advance position in fixed-point ---
            if (projectileState[i] < 50) {

                projectileX[i] += projectileDx[i];
                projectileY[i] += projectileDy[i];
                projectileHeight[i] += projectileClimb[i];

                if (projectileHeight[i] < 0)
                    projectileHeight[i] = 0;

                // start descending after passing the midpoint
                if (projectileDy[i] < 0 && projectileY[i] < projectileMidY[i] && projectileClimb[i] > 0)
                    projectileClimb[i] = -projectileClimb[i];
                if (projectileDy[i] > 0 && projectileY[i] > projectileMidY[i] && projectileClimb[i] > 0)
                    projectileClimb[i] = -projectileClimb[i];

                // cx and cy are the shadow's pixel position; cyAir is where the projectile is
                // drawn, lifted by its height.
                int cx = projectileX[i] >> 10;
                int cy = projectileY[i] >> 10;
                int cyAir = (projectileY[i] >> 10) - projectileHeight[i];

                // player bomb left the screen: counts as a miss
                if ((cx < 0 || cy < 0 ||
                        cx > BaseScreen.screenWidth || cy > BaseScreen.screenHeight)
                        && projectileState[i] == 0) {
                    // Only plain player bombs (state 0) are removed at the screen edge. A bomb
                    // aimed at Y -20, because nothing was under the plane, leaves through the top
                    // and ends here. A double-damage bomb is not removed here; it bursts at its
                    // target instead.
                    projectileState[i] = -1;
                    shotsInAir--;

                    missCount++;
                    if (comboCount > bestCombo)
                        bestCombo = comboCount;
                    comboCount = -1;
                }
                // state before this tick's changes, used by the hit checks below
                byte prev = projectileState[i];

                // A bomb freed just above is done. From here on prev holds the flying kind,
                // because the target checks overwrite the state with 50 or 80 before the hit
                // checks read it.
                if (projectileState[i] == -1)
                    continue;

                // --- Target reached: explode; player bombs count as a miss ---
                if (projectileDy[i] < 0 && cy < projectileTargetY[i]) {
                    // Target checks come before the hit checks. A player bomb that reaches its aim
                    // point this tick therefore counts as a miss and ends the combo, even if it
                    // overlaps a target. Kinds 3 and 4 burst into the large explosion, the rest
                    // into the small one.
                    if (projectileDx[i] <= 0 && cx <= projectileTargetX[i]) {
                        if (projectileState[i] != 3 && projectileState[i] != 4)
                            projectileState[i] = 50;
                        else
                            projectileState[i] = 80;
                        if (prev == 0 || prev == 2) {
                            shotsInAir--;

                            missCount++;
                            if (comboCount > bestCombo)
                                bestCombo = comboCount;
                            comboCount = -1;
                        }
                        // The explosion is snapped onto the exact target point, so an overshoot
                        // within the last step is not drawn.
                        projectileX[i] = projectileTargetX[i] << 10;
                        projectileY[i] = projectileTargetY[i] << 10;
                    }
                    // On a vertical path dx is 0 and both X branches match. The < 50 guard stops
                    // the second branch from counting the same miss again.
                    if (projectileDx[i] >= 0 && cx >= projectileTargetX[i] && projectileState[i] < 50) {
                        if (projectileState[i] != 3 && projectileState[i] != 4)
                            projectileState[i] = 50;
                        else
                            projectileState[i] = 80;
                        if (prev == 0 || prev == 2) {
                            shotsInAir--;

                            missCount++;
                            if (comboCount > bestCombo)
                                bestCombo = comboCount;
                            comboCount = -1;
                        }
                        projectileX[i] = projectileTargetX[i] << 10;
                        projectileY[i] = projectileTargetY[i] << 10;
                    }
                }

                // Downward shots (enemy shots and airstrike bombs) use the same test with the Y
                // comparison reversed.
                if (projectileDy[i] > 0 && cy > projectileTargetY[i]) {
                    if (projectileDx[i] <= 0 && cx <= projectileTargetX[i]) {
                        if (projectileState[i] != 3 && projectileState[i] != 4)
                            projectileState[i] = 50;
                        else
                            projectileState[i] = 80;
                        if (prev == 0 || prev == 2) {
                            shotsInAir--;

                            missCount++;
                            if (comboCount > bestCombo)
                                bestCombo = comboCount;
                            comboCount = -1;
                        }
                        projectileX[i] = projectileTargetX[i] << 10;
                        projectileY[i] = projectileTargetY[i] << 10;
                    }
                    if (projectileDx[i] >= 0 && cx >= projectileTargetX[i] && projectileState[i] < 50) {
                        if (projectileState[i] != 3 && projectileState[i] != 4)
                            projectileState[i] = 50;
                        else
                            projectileState[i] = 80;
                        if (prev == 0 || prev == 2) {
                            shotsInAir--;

                            missCount++;
                            if (comboCount > bestCombo)
                                bestCombo = comboCount;
                            comboCount = -1;
                        }
                        projectileX[i] = projectileTargetX[i] << 10;
                        projectileY[i] = projectileTargetY[i] << 10;
                    }
                }

                // --- Enemy shot arrived: check the player ---
                if ((projectileState[i] == 50 || projectileState[i] == 80) &&
                        (prev == 1 || prev == 3)) {
                    // Only an enemy shot that burst this tick is tested against the player, at 10
                    // pixels above the impact point. A shot that lands elsewhere just plays its
                    // explosion.
                    boolean playerHit = Sprite.collides(bombSprite, cx, cy - 10, player, playerX, playerY);
                    if (playerHit) {
                        // previousState and previousAnim are saved only on the first hit. A second
                        // hit during the hit animation therefore does not save state 6 as the
                        // state to return to.
                        if (playerState != 6) {
                            previousState = playerState;
                            previousAnim = (byte) player.sequence;
                        }
                        playerState = 6;
                        // A hit always shows the small explosion, also for a type 5 shot.
                        projectileState[i] = 50;
                        // No fuel is lost in game type 1, in god mode, or while the free-fuel
                        // bonus runs. fuel may drop below 0; updatePlayer treats any value of 0 or
                        // less as empty.
                        if (MainMenu.gameType != 1 && !godMode && !freeFuelActive)
                            fuel -= projectileFuelCost[i];

                        player.setSequence(3, false); // hit animation
                        addScore(cx, cy, -10);
                        playerHitCount++;
                        playerWasHit = true;
                    }
                    continue;
                }

                // --- Collision: bomb vs enemies ---
                if (projectileState[i] < 50 && (prev == 0 || prev == 2 || prev == 4)) {
                    for (int j = enemyCount; --j >= 0;) {
                        boolean groundHit = Sprite.collides(bombSprite, cx, cy, enemySprites[j], enemyX[j], enemyY[j]);
                        boolean airHit = Sprite.collides(bombSprite, cx, cyAir, enemySprites[j], enemyX[j], enemyY[j]);
                        // The bomb hits only if both its shadow and its drawn body overlap the
                        // enemy, so it must be low in its arc. enemyHit blocks further hits until
                        // the enemy re-enters, or until a type 5 enemy finishes firing back.
                        if (groundHit && airHit && !enemyHit[j]) {
                            enemySprites[j].setSequence(3, false); // hit animation
                            enemyState[j] = 6;
                            // A double-damage bomb (kind 2) takes two points. hp may go below 0,
                            // which still counts as destroyed.
                            enemyHp[j]--;
                            if (prev == 2)
                                enemyHp[j]--; // double damage

                            enemyHit[j] = true;

                            if (prev == 4)
                                projectileState[i] = 80;
                            else
                                projectileState[i] = 50;

                            // Airstrike bombs damage enemies but add no score or combo, and they
                            // were never counted in shotsInAir. This continue moves on to the next
                            // enemy, so one airstrike bomb can damage several.
                            if (prev != 0 && prev != 2)
                                continue;

                            // player bomb: score and combo
                            shotsInAir--;
                            addScore(cx, cy, 10);
                            targetHitCount++;
                            comboCount++;
                            enemyBombed = true;
                            comboShownUntil = BaseCanvas.time + 2000; // 2 sec display
                            if (comboCount > 0)
                                StageScreen.showTextOnceMask(MainMenu.labels[42], 1073741824);
                        }
                    }

                    // Airstrike bombs only hurt enemies; the pickup, the plane and the bomber
                    // ignore them.
                    if (prev != 4) {
                        // --- Collision: bomb vs bonus pickup ---
                        if (pickup.active && Sprite.collides(bombSprite, cx, cy, pickup, pickupX, pickupY)) {
                            pickup.active = false;
                            pickupX = -100;
                            pickupY = -100;
                            projectileState[i] = 50;
                            applyBonus(pickupType);
                            pickupType = -1;
                            shotsInAir--;
                            addScore(cx, cy, 25);
                            targetHitCount++;
                            comboCount++;
                            comboShownUntil = BaseCanvas.time + 2000;
                            if (comboCount > 0)
                                StageScreen.showTextOnceMask(MainMenu.labels[42], 1073741824);
                            continue;
                        }

                        // --- Collision: bomb vs enemy plane ---
                        if (planeActive) {
                            boolean planeGroundHit = Sprite.collides(bombSprite, cx, cy, movingPlane, planeX, planeY);
                            boolean planeAirHit = Sprite.collides(bombSprite, cx, cyAir, movingPlane, planeX, planeY);
                            if (planeGroundHit && planeAirHit) {
                                shotsInAir--;
                                movingPlane.setSequence(2, false); // hit animation
                                projectileState[i] = 50;
                                addScore(cx, cy, -40);
                                targetHitCount++;
                                comboCount++;
                                comboShownUntil = BaseCanvas.time + 2000;
                                planeBombed = true;
                                // Bombing the enemy plane is penalised: 40 points and 4 fuel are
                                // lost, and the current combo ends after being kept in bestCombo.
                                fuel -= 4; // hitting the plane costs 4 fuel
                                if (comboCount > bestCombo)
                                    bestCombo = comboCount;
                                comboCount = -1;
                                if (comboCount > 0)
                                    StageScreen.showTextOnceMask(MainMenu.labels[42], 1073741824);
                                continue;
                            }
                        }

                        // --- Collision: bomb vs bomber's bonus ---
                        boolean bomberGroundHit = Sprite.collides(bombSprite, cx, cy, bomber, bomberX, bomberY);
                        boolean bomberAirHit = Sprite.collides(bombSprite, cx, cyAir, bomber, bomberX, bomberY);
                        if (bomberGroundHit && bomberAirHit) {
                            // bomber kinds 1-4 give bonuses 2-5; kind 0 carries nothing any more
                            int bonusKind;

                            if ((bonusKind = bomber.kind + 2 - 1) < 2)
                                continue;
                            {
                                // The kind is cleared before the bonus is applied, so later bombs
                                // cannot collect it again. fire() and updateAim also stop aiming
                                // at this bomber.
                                bomber.kind = 0;
                                applyBonus(bonusKind);
                                projectileState[i] = 50;
                                shotsInAir--;
                                addScore(cx, cy, 50);
                                targetHitCount++;
                                comboCount++;
                                comboShownUntil = BaseCanvas.time + 2000;
                                if (comboCount > 0)
                                    StageScreen.showTextOnceMask(MainMenu.labels[42], 1073741824);
                            }
                            continue;
                        }

                        // --- Collision: bomb vs bomber body ---
                        if (cx >= bomberX + bomber.getLeft() &&
                                cx <= bomberX + bomber.getRight() &&
                                cy >= bomberY + bomber.getTop() &&
                                cy <= bomberY + bomber.getBottom() &&
                                bomber.sequence != 2) {
                            // This is a box test on the bomb's shadow position only. It is skipped
                            // while the hit animation plays, so one animation counts one hit. The
                            // hit also holds the bomber still until the animation ends.
                            bomber.setSequence(2, false); // hit animation
                            bomberPaused = true;
                            projectileState[i] = 50;
                            System.out.println("pluto je zasazen ale bonus ne");
                            shotsInAir--;
                            addScore(cx, cy, 30);
                            targetHitCount++;
                            comboCount++;
                            comboShownUntil = BaseCanvas.time + 2000;
                            if (comboCount > 0)
                                StageScreen.showTextOnceMask(MainMenu.labels[42], 1073741824);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a projectile from the source to the target in fixed-point (pixels << 10).
     * It moves 10 pixels a tick along its longer axis and arcs up until the midpoint.
     */
    private final void spawnProjectile(byte kind, int sourceX, int sourceY,
            int targetX, int targetY, byte fuelCost) {
        // find a free slot (-1 = free)
        byte idx = findFreeProjectileSlot();
        // When all 16 slots are busy the shot is dropped. A player bomb also gives back the count
        // that fire() added.
        if (idx < 0) {
            if (kind == 0 || kind == 2)
                shotsInAir--;
            return;
        }
        projectileState[idx] = kind;
        projectileX[idx] = sourceX << 10; // convert pixels to fixed-point (x1024)
        projectileY[idx] = sourceY << 10;
        projectileTargetX[idx] = targetX;
        projectileTargetY[idx] = targetY;
        projectileFuelCost[idx] = fuelCost;
        projectileHeight[idx] = 0; // height starts at 0
        // dx and dy here are the fixed-point distances divided by 10, and the larger one sets the
        // step length. Example: from (100,300) to (100,100) the Y distance is 204800, so dy is
        // 20480, dx is 0 and steps is 20480.
        int dx = ((projectileTargetX[idx] << 10) - projectileX[idx]) / 10;
        int dy = ((projectileTargetY[idx] << 10) - projectileY[idx]) / 10;
        if (dx < 0)
            dx = -dx;
        if (dy < 0)
            dy = -dy;
        // Source and target must differ on at least one axis. Equal points give steps 0, and the
        // divisions below would throw.
        int steps = (dx < dy) ? dy : dx;
        // Shifting the fixed-point distance left once more and dividing by steps gives 10 pixels a
        // tick along the longer axis. In the example, (-204800 << 10) / 20480 = -10240, which is
        // -10 pixels a tick, so the bomb arrives after 20 ticks. The double shift needs pixel
        // distances below 2048 to stay inside an int. projectileMidY below is halfway between
        // source and target in Y.
        projectileDx[idx] = ((projectileTargetX[idx] << 10) - projectileX[idx] << 10) / steps;
        projectileDy[idx] = ((projectileTargetY[idx] << 10) - projectileY[idx] << 10) / steps;
        // midpoint between source and target
        projectileMidY[idx] = (projectileDy[idx] < 0)
                ? projectileY[idx] - (projectileY[idx] - (projectileTargetY[idx] << 10) >> 1)
                : projectileY[idx] + ((projectileTargetY[idx] << 10) - projectileY[idx] >> 1);

        // airstrike bombs do not arc
        if (kind == 4) {
            // With midY 0, a downward airstrike bomb is past the midpoint at once. Its climb turns
            // negative after the first tick, and its height is back to 0 on the next.
            projectileMidY[idx] = 0;
            projectileHeight[idx] = 0;
        }
        // Height rises 4 pixels a tick until the projectile passes projectileMidY, then falls 4 a
        // tick. In the 20-tick example the peak is about 40 pixels.
        projectileClimb[idx] = 4;
    }

    /** Starts the bomb-release animation and picks the Y the bomb is aimed at. */
    private final void fire() {
        // No release while maxShots bombs are counted: 2 normally, 4 with multi-shot.
        if (shotsInAir >= maxShots) {
            return;
        }
        shooting = true;
        player.direction = -1;
        player.setSequence(2, false);
        int bestIndex = -1;
        short bestY = 0;
        int i = enemyCount;
        // Picks the enemy with the largest Y, the one nearest the player, among those within one
        // sprite width of the plane and not yet hit. Later checks override it in order: the pickup
        // if it is at or below that enemy, then a bomber still carrying a bonus, then the enemy
        // plane.
        while (--i >= 0) {
            if (enemyX[i] >= playerX - enemySprites[i].getWidth() && enemyX[i] <= playerX + enemySprites[i].getWidth()
                    && enemyY[i] > bestY && !enemyHit[i]) {
                bestIndex = i;
                bestY = enemyY[i];
            }
        }
        if (bestIndex >= 0) {
            aimY = enemyY[bestIndex];
        } else {
            aimY = 0;
        }
        if (pickup.active && pickupX >= playerX - pickup.getWidth() && pickupX <= playerX + pickup.getWidth()
                && pickupY >= bestY) {
            // 20 is added because the bomb is aimed 20 pixels above aimY, so it comes down at the
            // pickup's Y.
            aimY = (short) (pickupY + 20);
        }
        if (playerX >= bomberX + bomber.getLeft() && playerX <= bomberX + bomber.getRight() && bomberY > 0
                && bomber.kind > 0) {
            aimY = bomberY;
        }
        if (planeActive && planeX >= playerX - movingPlane.getWidth() && planeX <= playerX + movingPlane.getWidth()) {
            aimY = planeY;
        }
        // Counted when the release starts; spawnProjectile or the hit handling give it back if no
        // bomb flies.
        shotsInAir++;
    }

    /**
     * Finds where a bomb dropped now would be aimed and shows the aim marker there.
     * Checked in order (last match wins): the lowest unhit enemy, the pickup,
     * the bomber's bonus and the enemy plane.
     */
    private final void updateAim() {
        // Called from drawScene every frame. It follows the same rules as fire(), so the marker
        // shows where the next bomb goes.
        if (shotsInAir >= maxShots) {
            aimMarkerShown = false;
            return;
        }

        // --- Enemies: lowest unhit enemy under the plane ---
        int bestIndex = -1;
        short bestY = 0;
        for (int i = enemyCount; --i >= 0;) {
            if (enemyX[i] >= playerX - enemySprites[i].getWidth() &&
                    enemyX[i] <= playerX + enemySprites[i].getWidth()) {
                if (enemyY[i] > bestY && !enemyHit[i]) {
                    bestIndex = i;
                    bestY = enemyY[i];
                }
            }
        }
        if (bestIndex >= 0) {
            aimMarkerY = enemyY[bestIndex];
            aimMarkerShown = true;
        } else {
            aimMarkerShown = false;
        }

        // --- Bonus pickup ---
        if (pickup.active &&
                pickupX >= playerX - pickup.getWidth() &&
                pickupX <= playerX + pickup.getWidth() &&
                pickupY >= bestY) {
            aimMarkerY = (short) (pickupY + 20);
            aimMarkerShown = true;
        }

        // --- Bomber that still carries a bonus ---
        if (playerX >= bomberX + bomber.getLeft() &&
                playerX <= bomberX + bomber.getRight() &&
                bomberY > 0 && bomber.kind > 0) {
            aimMarkerY = bomberY;
            aimMarkerShown = true;
        }

        // --- Enemy plane ---
        if (planeActive) {
            // planeKind picks the same sprite that movingPlane holds.
            Sprite planeSprite = (planeKind == 8) ? redPlaneSprite : navyPlaneSprite;
            if (planeX >= playerX - planeSprite.getWidth() &&
                    planeX <= playerX + planeSprite.getWidth()) {
                aimMarkerY = planeY;
                aimMarkerShown = true;
            }
        }
    }

    /**
     * Moves the airstrike squadron across the screen; while passing over each
     * horizontal position it drops a bomb on the targeted slot.
     */
    private void updateAirStrike() {
        if (!airStrikeActive)
            return;

        airStrikeX += airStrikeSpeed;

        // off-screen: end the flyover
        if (airStrikeX < -airStrikeSprite.getWidth() ||
                airStrikeX > BaseScreen.screenWidth + airStrikeSprite.getWidth()) {
            // Deactivating here does not stop this tick's drops below.
            airStrikeActive = false;
        }

        for (int row = rowCount; --row >= 0;) {
            int leadPx = 8;
            // A bomb drops whenever the squadron's X lies strictly within 6 pixels of a position,
            // which is 11 values. At 8 pixels a tick the squadron is there on one or two ticks, so
            // each position gets one or two bombs, each in its own projectile slot.
            if (airStrikeX > rowX[row] - leadPx + 2 &&
                    airStrikeX < rowX[row] + leadPx - 2) {
                spawnProjectile((byte) 4, airStrikeX, airStrikeY,
                        rowX[row], columnY[airStrikeColumn], (byte) 4);
            }
        }
    }

    // =========================================================================
    // DRAWING
    // =========================================================================

    /**
     * Draws one frame: background, ground, HUD, all objects sorted by Y, projectiles,
     * airstrike, aim marker, player, combo counter, cheat notice and bonus icons.
     */
    private void drawScene() {
        StageScreen.drawBackground();
        drawGround();
        drawLevelHud();
        Graphics g = GMIDlet.graphics;
        int screenWidth = BaseScreen.screenWidth;
        int screenHeight = BaseScreen.screenHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        // slots in drawn: enemies first, then bomber, pickup, plane and decorations
        byte bomberSlot = enemyCount;
        int pickupSlot = enemyCount + 1;
        int planeSlot = enemyCount + 2;
        int decorStart = enemyCount + 3;
        // One flag per drawable: enemies 0 to enemyCount-1, then bomber, pickup and plane, then
        // the decorations.
        boolean[] drawn = new boolean[enemyCount + 3 + decorCount];
        int remaining = enemyCount + 3 + decorCount;
        // Objects are drawn from the smallest Y up, so lower objects overlap higher ones.
        while (--remaining >= 0) {
            // pick the undrawn object with the smallest Y
            short minY = 1000;
            int next = -1;
            int e = enemyCount;
            while (--e >= 0) {
                if (enemyY[e] < minY && !drawn[e]) {
                    next = e;
                    minY = enemyY[e];
                }
            }
            if (bomberActive && bomberY < minY && !drawn[bomberSlot]) {
                minY = bomberY;
                next = bomberSlot;
            }
            if (pickupType > -1 && pickupY < minY && !drawn[pickupSlot]) {
                minY = pickupY;
                next = pickupSlot;
            }
            if (planeActive && planeY < minY && !drawn[planeSlot]) {
                minY = planeY;
                next = planeSlot;
            }
            int d = decorCount;
            while (--d >= 0) {
                if (decorY[d] < minY && !drawn[decorStart + d]) {
                    next = decorStart + d;
                    minY = decorY[d];
                }
            }
            // Stops when nothing undrawn lies above Y 1000. Inactive bomber, pickup or plane slots
            // are never picked, so they end the loop this way.
            if (next == -1) {
                break;
            }
            drawn[next] = true;
            if (next < enemyCount) {
                Sprite sprite = enemySprites[next];
                // Types 2, 3 and 4 share one sprite group; variant picks the look as the type
                // minus 2.
                if (enemyType[next] >= 2) {
                    sprite.variant = enemyType[next] - 2;
                }
                // Animations advance while drawing, so a freeze also halts the enemies' animation.
                if (!enemiesFrozen) {
                    sprite.update();
                }
                sprite.paintAt(enemyX[next], enemyY[next]);
                continue;
            }
            if (next == bomberSlot) {
                bomber.update();
                bomber.paintAt(bomberX, bomberY);
                continue;
            }
            if (next == pickupSlot) {
                pickup.update();
                pickup.paintAt(pickupX, pickupY);
                continue;
            }
            if (next == planeSlot) {
                movingPlane.update();
                movingPlane.paintAt(planeX, planeY);
                continue;
            }
            if (next >= decorStart) {
                int decor = next - decorStart;
                decorSprite.setFrame(0, decorFrame[decor]);
                decorSprite.paintAt(decorX[decor], decorY[decor]);
            }
        }
        int slot = 16;
        while (--slot >= 0) {
            if (projectileState[slot] != -1) {
                Sprite sprite = null;
                int sequence = 0;
                int shadowSequence = 1;
                if (projectileState[slot] < 50) {
                    if (projectileState[slot] == 0 || projectileState[slot] == 1) {
                        sprite = bombSprite;
                    }
                    if (projectileState[slot] == 2) {
                        sprite = bombSprite;
                        sequence = 3;
                    }
                    if (projectileState[slot] == 3 || projectileState[slot] == 4) {
                        sprite = explosionSprite;
                        shadowSequence = 4;
                    }
                    // ground shadow, except for airstrike bombs
                    if (projectileState[slot] != 4) {
                        // The shadow is drawn at the ground position, and the body is drawn lifted
                        // by its height above it.
                        sprite.setFrame(shadowSequence, 0);
                        sprite.paintAt(projectileX[slot] >> 10, projectileY[slot] >> 10);
                    }
                    sprite.setFrame(sequence, 0);
                    sprite.paintAt(projectileX[slot] >> 10, (projectileY[slot] >> 10) - projectileHeight[slot]);
                    continue;
                }
                int frame = 0;
                int y = projectileY[slot] >> 10;
                if (projectileState[slot] < 80) {
                    sprite = bombSprite;
                    sequence = 2;
                    frame = projectileState[slot] - 50;
                }
                if (projectileState[slot] >= 80) {
                    sprite = explosionSprite;
                    sequence = 2;
                    frame = projectileState[slot] - 80;
                    // Large explosions are drawn 15 pixels above the impact point.
                    y = (projectileY[slot] >> 10) - 15;
                }
                sprite.setFrame(sequence, frame);
                sprite.paintAt(projectileX[slot] >> 10, y);
            }
        }
        if (airStrikeActive) {
            airStrikeSprite.update();
            airStrikeSprite.paintAt(airStrikeX, airStrikeY);
        }
        // The aim marker is recomputed each frame from the current positions.
        updateAim();
        if (aimMarkerShown) {
            aimMarker.update();
            aimMarker.paintAt(playerX, aimMarkerY - 12);
        }
        player.update();
        player.paintAt(playerX, playerY);
        g.setClip(0, 0, screenWidth, screenHeight);
        StageScreen.drawPoints();
        if (comboCount > 0 && BaseCanvas.time < comboShownUntil) {
            int digitWidth = TextRenderer.charWidth(11, '0');
            int labelWidth = TextRenderer.textWidth(11, MainMenu.labels[13]);
            int x = (screenWidth - labelWidth - 2 * digitWidth) / 2;
            TextRenderer.drawText(11, MainMenu.labels[13], x, BaseScreen.midX + 20, 0);
            TextRenderer.drawNumber(11, comboCount, x + (labelWidth + digitWidth), BaseScreen.midX + 20, 0);
        }
        if (BaseCanvas.time < cheatTime) {
            // blinkCounter cycles 1, 2, 3, 0, and the notice shows on 0 and 1: half of the frames.
            if (++blinkCounter > 3) {
                blinkCounter = 0;
            }
            if (blinkCounter < 2) {
                TextRenderer.drawText(0, "CHEATER!", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBonusIcons();
    }

    /** Tiles the ground strip along the bottom, from right to left. */
    private void drawGround() {
        int screenWidth = BaseScreen.screenWidth;
        int screenHeight = BaseScreen.screenHeight;
        int groundW = groundSprite.getWidth();
        int groundH = groundSprite.getHeight();
        for (int x = screenWidth; x > -groundW; x -= groundW) {
            groundSprite.paintAt(x, screenHeight - groundH);
        }
    }

    /** Draws the icons of the active timed bonuses along the bottom. */
    private final void drawBonusIcons() {
        boolean show;
        int bonusType;
        int screenHeight = BaseScreen.screenHeight;
        for (int slot = 0; slot < 4; slot++) {
            show = false;
            bonusType = -1;
            // Icon slots, which also index iconX: 0 free fuel, 1 double damage, 2 freeze, 3
            // multi-shot. These numbers differ from the applyBonus codes.
            switch (slot) {
                case 0:
                    show = freeFuelActive;
                    bonusType = 0;
                    break;
                case 1:
                    show = doubleDamageActive;
                    bonusType = 1;
                    break;
                case 2:
                    show = enemiesFrozen;
                    bonusType = 2;
                    break;
                case 3:
                    show = multiShotActive;
                    bonusType = 3;
                    break;
                default:
                    break;
            }
            if (show) {
                int x = iconX[bonusType];
                bonusIcons.setFrame(0, bonusType);
                bonusIcons.paintAt(x, screenHeight - 3 - bonusIcons.getHeight());
            }
        }
    }

    public final void drawHud() {
    }

    /** Draws the top HUD: fuel bar, enemy health bars and the score. */
    private void drawLevelHud() {
        // The HUD is left out while a banner is shown.
        if (StageScreen.bannerState != 0)
            return;

        drawTitle(0);
        Graphics g = GMIDlet.graphics;
        int screenWidth = BaseScreen.screenWidth;
        int screenHeight = BaseScreen.screenHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        hudSprite.setFrame(0, 0);
        hudSprite.paintAt(5, 0);

        // fuel bar
        g.setColor(251634177);
        // Fixed-point width per fuel unit. Example: a 40-pixel bar and fuelMax 30 give a step of
        // 1365, and 15 fuel draws 15 * 1365 >> 10 = 19 pixels. fuelMax must not be 0.
        int fuelStep = (fuelBarWidth << 10) / fuelMax;
        int fuelWidth = fuel * fuelStep >> 10;
        g.fillRect(6, 0 + fuelBarY - 4, fuelWidth, 4);
        g.setColor(1052688);
        g.drawRect(5, 0 + fuelBarY - 4, fuelBarWidth, 4);
        int x = 5 + (fuelBarWidth + 2);
        hudSprite.setFrame(0, 13);
        hudSprite.paintAt(x, 0);
        x += fuelBarWidth + 2;

        // enemy icons and health bars
        for (int i = 0; i < enemyCount; i++) {
            // Two frames per enemy type, alive then destroyed: type 0 uses 1 and 2, type 5 uses 11
            // and 12. Frame 13 is the icon after the fuel bar.
            int frame = (enemyType[i] << 1) + 1;
            if (enemyHp[i] <= 0) {
                frame++;
            }
            hudSprite.setFrame(0, frame);
            hudSprite.paintAt(x, 0);
            if (enemyHp[i] > 0) {
                g.setColor(251634177);
                // Same scaling as the fuel bar, against the enemy's starting hit points.
                int hpStep = (fuelBarWidth << 10) / enemyMaxHp[i];
                int hpWidth = enemyHp[i] * hpStep >> 10;
                g.fillRect(x + 1, 0 + fuelBarY - 4, hpWidth, 4);
            }
            g.setColor(1052688);
            if (enemyHp[i] <= 0) {
                g.setColor(8421504);
            }
            g.drawRect(x, 0 + fuelBarY - 4, fuelBarWidth, 4);
            x += fuelBarWidth + 2;
        }

        // Hits on the player and bombing the enemy plane subtract points, so the score is kept at
        // 0 or more here.
        if (score < 0)
            score = 0;

        int length = MathUtil.formatNumber(score, 10, StageScreen.GLYPHS, 0);

        Image digits;

        StageScreen.drawGlyphs(digits = GMIDlet.images[6], "0123456789/%:+", StageScreen.GLYPHS, length, screenWidth - 2, StageScreen.titleImage.getHeight() - digits.getHeight() >> 1, Graphics.RIGHT);

        g.setClip(0, 0, screenWidth, screenHeight);

        super.drawHud();

    }

    /** Find the first free slot from the end. */
    private byte findFreeProjectileSlot() {
        byte idx = -1;
        // Searches from slot 15 down and returns -1 when all 16 slots are in use.
        for (int i = 16; --i >= 0;) {
            if (projectileState[i] == -1) {
                idx = (byte) i;
                break;
            }
        }
        return idx;
    }

    /** Add points to score and show counter at impact site. */
    private final void addScore(int x, int y, int points) {
        score += points;
        StageScreen.showPoints(x, y, points);
    }

    /** Shows the hint texts for events that have happened. */
    private final void showEventHints() {
        if (fuelPickupSpawned)
            StageScreen.showTextOnceById(33, 33);
        if (freeFuelPickupSpawned)
            StageScreen.showTextOnceById(33, 36);
        if (bomberSpawned)
            StageScreen.showTextOnceById(33, 38);
        if (planeBombed)
            StageScreen.showTextOnceById(33, 37);
        if (playerWasHit)
            StageScreen.showTextOnceById(33, 34);
        if (enemyBombed)
            StageScreen.showTextOnceById(33, 35);
    }

    private void unloadSprites(boolean all) {
        // The enemy groups are always unloaded; the shared groups only when all is true.
        Sprite.unloadGroup(18);
        Sprite.unloadGroup(22);
        Sprite.unloadGroup(23);
        Sprite.unloadGroup(28);
        if (all) {
            Sprite.unloadGroup(19);
            Sprite.unloadGroup(20);
            Sprite.unloadGroup(21);
            Sprite.unloadGroup(24);
            Sprite.unloadGroup(25);
            Sprite.unloadGroup(26);
            Sprite.unloadGroup(27);
            Sprite.unloadGroup(29);
            Sprite.unloadGroup(36);
            Sprite.unloadGroup(30);
            Sprite.unloadGroup(31);
            Sprite.unloadGroup(32);
            Sprite.unloadGroup(13);
        }
    }

    private void loadSprites(int group) {
        // -1 loads every shared group; any other value loads that one enemy group.
        if (group == -1) {
            // all sprites of the level screen
            Sprite.loadGroup(19);
            Sprite.loadGroup(20);
            Sprite.loadGroup(21);
            Sprite.loadGroup(24);
            Sprite.loadGroup(25);
            Sprite.loadGroup(26);
            Sprite.loadGroup(27);
            Sprite.loadGroup(29);
            Sprite.loadGroup(36);
            Sprite.loadGroup(30);
            Sprite.loadGroup(31);
            Sprite.loadGroup(32);
            Sprite.loadGroup(13);
            return;
        }
        Sprite.loadGroup(group);
    }

    /** Cheat codes; all but the last show the cheat notice for 3 seconds. */
    public final void onCode(int code) {
        switch (code) {
            case 265:
                // extra score
                score += 10000;
                cheatTime = BaseCanvas.time + 3000; // 3 sec text display
                return;
            case 513:
                // toggle free fuel for 4 minutes
                if (!freeFuelActive) {
                    freeFuelActive = true;
                    freeFuelUntil = BaseCanvas.time + 240000;
                } else {
                    freeFuelActive = false;
                }
                cheatTime = BaseCanvas.time + 3000;
                return;
            case 514:
                // toggle double-damage bombs for 4 minutes
                if (!doubleDamageActive) {
                    doubleDamageActive = true;
                    doubleDamageUntil = BaseCanvas.time + 240000;
                } else {
                    doubleDamageActive = false;
                }
                cheatTime = BaseCanvas.time + 3000;
                return;
            case 515:
                // toggle frozen enemies for 4 minutes
                if (!enemiesFrozen) {
                    enemiesFrozen = true;
                    freezeUntil = BaseCanvas.time + 240000;
                } else {
                    enemiesFrozen = false;
                }
                cheatTime = BaseCanvas.time + 3000;
                return;
            case 516:
                // toggle multi-shot for 4 minutes
                if (!multiShotActive) {
                    multiShotActive = true;
                    maxShots = 4;
                    multiShotUntil = BaseCanvas.time + 240000;
                } else {
                    multiShotActive = false;
                    maxShots = 2;
                }
                cheatTime = BaseCanvas.time + 3000;
                return;
            case 519:
                // airstrike
                if (!airStrikeActive) {
                    applyBonus(2);
                }
                cheatTime = BaseCanvas.time + 3000;
                return;
            case 1030:
                // toggle god mode
                if (!godMode) {
                    godMode = true;
                } else {
                    godMode = false;
                }
                System.out.println("God Mode = " + godMode);
                cheatTime = BaseCanvas.time + 3000;
                return;
            case 1286:
                // destroy all enemies
                for (int i = enemyCount; --i >= 0;) {
                    // With hp at 0 the win check then waits only for the projectile slots to be
                    // free, while the enemies drive to the nearer edge.
                    enemyHp[i] = 0;
                    enemyState[i] = 7;
                    enemySprites[i].direction = (enemyX[i] < BaseScreen.screenWidth >> 1) ? 3 : 1;
                    if (enemyType[i] == 5)
                        enemySprites[i].direction = (enemyX[i] < BaseScreen.screenWidth >> 1) ? 1 : 3;
                    enemySprites[i].setSequence(1, false);
                    cheatTime = BaseCanvas.time + 3000;
                }
                return;
            case 1800:
                // turn all enemies into type 5
                for (int i = 0; i < enemyCount; i++) {
                    // The new sprite copy keeps the running sequence, so the enemy's state machine
                    // carries on.
                    int seq = enemySprites[i].sequence;
                    enemySprites[i] = new Sprite(StageScreen.getSprite(28));
                    enemyType[i] = 5;
                    enemySprites[i].setSequence(seq, false);
                    cheatTime = BaseCanvas.time + 3000;
                }
                break;
            case 2056:
                // show all hint texts again
                StageScreen.initText();
                StageScreen.shownHints = 0;
                StageScreen.showTextOnceById(33, 33);
                StageScreen.showTextOnceById(33, 34);
                StageScreen.showTextOnceById(33, 35);
                StageScreen.showTextOnceById(33, 36);
                StageScreen.showTextOnceById(33, 37);
                StageScreen.showTextOnceById(33, 38);
                StageScreen.showTextOnceMask(MainMenu.labels[42], 1073741824);
                break;
            default:
                break;
        }
    }
}
