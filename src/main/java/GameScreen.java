/*
 * Runs a reaction game on a nine-cell board. Each round lights one or two cells and sometimes
 * decoys, and key presses collect in a bitmask where bit n is cell n. When the round window
 * closes, the presses are graded and scored, and each cell's load level goes down or up. update
 * dispatches on stageState to a banner wait, rounds of play, or an end phase that keeps animations
 * running before restarting or closing the level. paint draws the board and also sets roundLength
 * to zero once every lit cell is pressed, which ends the round early. The level is won when the
 * summed load reaches zero and lost when playTime passes timeLimit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
  extends StageScreen
{
  /**
   * Fill colours for a pressed cell, indexed by the grade from gradeFor, which is 0 to 3.
   */
  private static final int[] COLORS = { 14614403, 16776845, 16766349, 16747917 };
  
  /**
   * Pick weight per load level, so a cell level above 5 would run past the table; a level 5 cell
   * is picked 30 times as often as a level 0 cell.
   */
  private static final int[] WEIGHTS = { 1, 5, 8, 12, 20, 30 };
  
  /**
   * Per-level grade cut-offs in scaled milliseconds; gradeFor reads entries 1 to 3 only.
   */
  private short[] gradeThresholds;
  
  /**
   * Length of each round window in ms; paint also derives the start of the fade-out frames from
   * it.
   */
  private int reactionTime;
  
  private int extraChance;
  
  private int spawnDelay;
  
  /**
   * Ms added to playTime the first time each decoy is pressed during a round.
   */
  private int decoyPenalty;
  
  private int spawnChance;
  
  private int maxSpawn;
  
  /**
   * Top load level of a cell and the level all nine start at; fullLoad is nine times this, so it
   * must be above zero for the percentage in drawHud.
   */
  private int cellMax;
  
  private int fullLoad;
  
  private int timeLimit;
  
  private int pairChance;
  
  private int hammerChance;
  
  private int maxThrows;
  
  private int perfectBonus;
  
  /**
   * Ms of play summed from deltaTime, raised by decoy penalties and lowered by perfect bonuses in
   * game type 4.
   */
  private int playTime;
  
  private int playStartTime;
  
  /**
   * Cell bits set by onKey since the last update; merged into pressMask each update.
   */
  private int keyMask;
  
  private Sprite levelMarker;
  
  private Sprite cellSprite;
  
  private Sprite backdrop;
  
  private Sprite[] popSprites = new Sprite[9];
  
  private int centerX;
  
  private int centerY;
  
  /**
   * x,y offsets from centerX/centerY, with cell i at indices 2*i and 2*i+1.
   */
  private short[] cellOffsets;
  
  private int markerLength;
  
  /**
   * Kept equal to the sum of the nine cellLevel values by adjustLevel; reaching zero wins the
   * level.
   */
  private int remainingLoad;
  
  private int startTime;
  
  /**
   * Wall-clock ms at round start, used to time digit key presses.
   */
  private int pressStart;
  
  private int pressMask;
  
  /**
   * Starts at 0, so the first playing update opens a round at once; paint also sets it to 0 to
   * close a fully pressed round early.
   */
  private int roundLength;
  
  /**
   * Key bit each cell position expects, or -1 when idle; 1 << -1 is bit 31, which no key sets, so
   * idle cells never read as pressed.
   */
  private static int[] cellTarget = new int[9];
  
  /**
   * Per-cell flags: 8 lit, 4 decoy, 16 decoy already penalised, and 1 hit or 2 missed in the last
   * judged round.
   */
  private static int[] cellState = new int[9];
  
  private static int[] cellLevel = new int[9];
  
  private static byte[] cellGrade = new byte[9];
  
  /**
   * Factor out of 256 applied to reaction time: 256 with one lit cell, 200 when a second cell is
   * lit.
   */
  private int scaleFactor;
  
  private int lastCell;
  
  private int comboY;
  
  private static short bestCombo;
  
  /**
   * Consecutive grade-0 rounds minus one: it is -1 after any other graded round and 0 after the
   * first grade-0 round.
   */
  private static short currentCombo;
  
  private Sprite throwerSprite;
  
  private Sprite hammerSprite;
  
  /**
   * 0 hidden, 1 sliding in, 3 throwing, 2 sliding out.
   */
  private int popupPhase;
  
  private int popupX;
  
  private int popupY;
  
  private int popupHiddenX;
  
  private int popupMinX;
  
  private int popupMaxX;
  
  private int popupStep;
  
  /**
   * Flight progress out of 256; 256 means no hammer in flight.
   */
  private int swingProgress;
  
  private int hammerX;
  
  private int hammerY;
  
  private int hammerCell;
  
  private int hammerStartX;
  
  private int hammerStartY;
  
  private int hammerCellX;
  
  private int hammerCellY;
  
  private int hammerLeft;
  
  private int throwCount;
  
  private Sprite sideSprite;
  
  private Sprite clockSprite;
  
  private int clockX;
  
  private int clockY;
  
  /**
   * Counts presses on decoys or on cells that expected nothing.
   */
  private static int missCount;
  
  private int lastSeconds = -1;
  
  private int lastScore = -1;
  
  private int lastPercent = -1;
  
  private int bonusPoints;
  
  private int bonusTimer;
  
  public final void reset()
  {
    super.reset();
    SoundManager.play(1);
  }
  
  public final void enter()
  {
    // Text rows are placed from the bottom up, with comboY one font-11 line plus a 4 px gap above
    // gradeY.
    textTop = (BaseScreen.screenHeight - GMIDlet.images[2].getHeight() - 2 - tickerHeight);
    bannerBottomY = BaseScreen.screenHeight;
    gradeY = (BaseScreen.screenHeight - 4 - TextRenderer.getFontHeight(7));
    this.comboY = (gradeY - 4 - TextRenderer.getFontHeight(11));
    screenMode = 1;
    super.enter();
    initGame();
  }
  
  public final void exit()
  {
    // Frees the board sprite group that loadLevel loaded for the current level.
    Sprite.unloadGroup(7 + unitBoard[levelIndex]);
  }
  
  public final void render()
  {
    paint();
  }
  
  public final void update()
  {
    // 1 waits for the intro banner, 2 plays rounds and 3 runs the end phase; any other state only
    // reaches the base update.
    switch (stageState)
    {
    case 1: 
      updateWaiting();
      break;
    case 2: 
      updatePlaying();
      break;
    case 3: 
      updateEnd();
    }
    super.update();
  }
  
  public final void onKey(int key)
  {
    super.onKey(key);
    // Presses count only while playing, and each only adds a cell bit to keyMask for updatePlaying
    // to collect.
    if (stageState == 2)
    {
      int slot;
      // digit keys '1'..'9' hit a cell directly and record the reaction grade
      if ((key >= '1') && (key <= '9'))
      {
        int elapsed;
        int now = (int)System.currentTimeMillis();
        elapsed = now - pressStart;
        // The press time is scaled by scaleFactor before grading: 500 ms with factor 200 gives
        // 100000 >>> 8 = 390.
        int scaled = scaleFactor * elapsed >>> 8;
        int grade = gradeFor(scaled);
        // '1' maps to cell 0 and '9' to cell 8; a second press on the same cell overwrites its
        // stored grade.
        cellGrade[(slot = key - '1')] = ((byte)grade);
        this.keyMask |= 1 << slot;
      }
      // directional keys, optionally combined with a held modifier for the corner cells
      switch (BaseCanvas.action)
      {
      // Bit n stands for cell n, so 0x10 is cell 4 and 0x100 is cell 8.
      case 1: 
        this.keyMask |= 0x10;
        return;
      // Action 2 marks cell 3, plus cell 0 or cell 6 when held bit 0x10 or 0x20 is down; actions
      // 3, 4 and 5 do the same for cells 5, 1 and 7 with their own two extra cells. Directional
      // presses store no grade.
      case 2: 
        this.keyMask |= 0x8;
        if ((BaseCanvas.keyDown & 0x10) != 0) {
          this.keyMask |= 0x1;
        }
        if ((BaseCanvas.keyDown & 0x20) != 0) {
          this.keyMask |= 0x40;
        }
        return;
      case 3: 
        this.keyMask |= 0x20;
        if ((BaseCanvas.keyDown & 0x10) != 0) {
          this.keyMask |= 0x4;
        }
        if ((BaseCanvas.keyDown & 0x20) != 0) {
          this.keyMask |= 0x100;
        }
        return;
      case 4: 
        this.keyMask |= 0x2;
        if ((BaseCanvas.keyDown & 0x4) != 0) {
          this.keyMask |= 0x1;
        }
        if ((BaseCanvas.keyDown & 0x8) != 0) {
          this.keyMask |= 0x4;
        }
        return;
      case 5: 
        this.keyMask |= 0x80;
        if ((BaseCanvas.keyDown & 0x4) != 0) {
          this.keyMask |= 0x40;
        }
        if ((BaseCanvas.keyDown & 0x8) != 0) {
          this.keyMask |= 0x100;
        }
        return;
      }
    }
  }
  
  /**
   * Sets up what lasts for the whole game: sprites, thrower slide limits and result counters;
   * loadLevel then applies the per-level values.
   */
  private void initGame()
  {
    StageScreen.showIntro(0);
    stageState = 1;
    this.playTime = 0;
    this.playStartTime = BaseCanvas.time;
    this.clockSprite = StageScreen.getSprite(2);
    this.clockSprite.setFrame(0, 0);
    this.clockX = (BaseScreen.screenWidth - this.clockSprite.getRight());
    this.clockY = (0 - this.clockSprite.getTop());
    this.sideSprite = StageScreen.getSprite(3);
    this.levelMarker = StageScreen.getSprite(6);
    this.cellSprite = StageScreen.getSprite(4);
    Sprite template = StageScreen.getSprite(10);
    for (int i = 0; i < 9; i++)
    {
      // Each cell gets its own copy of the template so the animations run apart; finished starts
      // true, so nothing draws until a decoy press restarts it.
      Sprite popSprite = new Sprite(template);
      popSprite.finished = true;
      popSprite.visible = true;
      popSprite.loop = true;
      this.popSprites[i] = popSprite;
    }
    this.popupStep = 6;
    this.throwerSprite = StageScreen.getSprite(33);
    this.hammerSprite = StageScreen.getSprite(13);
    this.hammerLeft = this.hammerSprite.getLeft();
    int throwerHeight = this.throwerSprite.getHeight();
    int throwerRight = this.throwerSprite.getRight();
    this.popupHiddenX = (-throwerRight);
    this.popupMinX = this.popupHiddenX;
    this.popupMaxX = (1 * throwerHeight);
    bestCombo = 0;
    StageScreen.resultMedal = 2;
    missCount = 0;
    for (int i = 0; i < 6; i++) {
      StageScreen.resultValues[i] = 0;
    }
    if (MainMenu.gameType == 4) {
      // Game type 4 sets one time budget here, twice the first level's limit, and loadLevel leaves
      // it alone, so time carries across levels.
      this.timeLimit = (2 * StageScreen.unitTimeLimit[0] * 1000);
    }
    loadLevel();
  }
  
  /**
   * Copies the level's tuning from the StageScreen tables at levelIndex, loads its board sprites
   * and refills every cell; updateEnd also calls it to restart after a win.
   */
  private void loadLevel()
  {
    StageScreen.selectType(StageScreen.unitType[StageScreen.levelIndex]);
    this.gradeThresholds = StageScreen.unitThresholds[StageScreen.levelIndex];
    this.reactionTime = StageScreen.unitReactionTime[StageScreen.levelIndex];
    this.extraChance = StageScreen.unitExtraChance[StageScreen.levelIndex];
    this.spawnDelay = (StageScreen.unitSpawnDelay[StageScreen.levelIndex] * 1000);
    this.decoyPenalty = (StageScreen.unitDecoyPenalty[StageScreen.levelIndex] * 1000);
    this.spawnChance = StageScreen.unitSpawnChance[StageScreen.levelIndex];
    this.maxSpawn = StageScreen.unitMaxSpawn[StageScreen.levelIndex];
    this.cellMax = StageScreen.unitCellMax[StageScreen.levelIndex];
    this.pairChance = StageScreen.unitPairChance[StageScreen.levelIndex];
    this.hammerChance = StageScreen.unitHammerChance[StageScreen.levelIndex];
    this.maxThrows = StageScreen.unitMaxPopups[StageScreen.levelIndex];
    this.perfectBonus = (StageScreen.unitPerfectBonus[StageScreen.levelIndex] * 1000);
    if (MainMenu.gameType != 4)
    {
      this.timeLimit = (StageScreen.unitTimeLimit[StageScreen.levelIndex] * 1000);
      if (MainMenu.gameType == 1) {
        // Game type 1 gets an unreachable limit, and updatePlaying also skips its timeout check.
        this.timeLimit = 1073741823;
      }
    }
    byte board = StageScreen.unitBoard[StageScreen.levelIndex];
    Sprite.loadGroup(7 + board);
    // The group must be loaded and committed before getSprite reads the backdrop from it.
    Sprite.commit();
    
    this.backdrop = StageScreen.getSprite(7 + board);
    this.cellOffsets = StageScreen.gridPoints[board];
    this.centerX = (BaseScreen.screenWidth / 2);
    this.centerY = 120;
    
    this.keyMask = 0;
    this.pressMask = 0;
    this.startTime = BaseCanvas.time;
    for (int i = 0; i < cellLevel.length; i++)
    {
      cellTarget[i] = -1;
      cellState[i] = 0;
      cellLevel[i] = this.cellMax;
    }
    // Every cell starts full, so cellMax 3 gives a load of 27.
    this.remainingLoad = (9 * this.cellMax);
    this.fullLoad = this.remainingLoad;
    currentCombo = -1;
    StageScreen.gradeShown = false;
    this.clockSprite.setSequence(0, false);
    this.popupPhase = 0;
    this.swingProgress = 256;
    if (MainMenu.gameType == 1) {
      StageScreen.shownHints = 0;
    }
  }
  
  private void updateWaiting()
  {
    // Once the banner started at playStartTime is done, playStartTime moves to the real start, so
    // the decoy delay counts from there.
    if (isBannerDone(this.playStartTime))
    {
      this.playStartTime = BaseCanvas.time;
      startPlaying();
    }
  }
  
  private void startPlaying()
  {
    BaseCanvas.action = 0;
    stageState = 2;
  }
  
  /**
   * Runs in play and again from updateEnd, where active is false and only the thrower and hammer
   * move. It checks for a win and a timeout first. Then it either penalises decoy presses inside
   * the round window or, once the window closes, judges the round and opens the next.
   */
  private void updatePlaying()
  {
    boolean active = stageState == 2;
    if (active) {
      this.playTime += BaseCanvas.deltaTime;
    }
    if ((active) && (this.remainingLoad <= 0))
    {
      // Outcome 1 is a win with all load gone; outcome 2 below is a timeout.
      showResult(3, 1, BaseScreen.strings[34]);
      return;
    }
    if ((active) && (this.playTime > this.timeLimit) && (MainMenu.gameType != 1))
    {
      showResult(3, 2, BaseScreen.strings[35]);
      return;
    }
    // keyMask is only cleared when a round is judged, so presses stay in pressMask for the whole
    // round.
    this.pressMask |= this.keyMask;
    
    int elapsed = BaseCanvas.time - this.startTime;
    int i;
    int cell;
    int roll;
    if (elapsed < this.roundLength)
    {
      // Flag 0x10 makes a pressed decoy cost decoyPenalty only once per round, and its pop
      // animation restarts.
      for (i = 0; i < 9; i++)
      {
        cell = cellTarget[i];
        int state = cellState[i];
        boolean pressed = (this.pressMask & 1 << cell) != 0;
        if ((pressed) && ((state & 4) != 0) && ((state & 0x10) == 0))
        {
          this.playTime += this.decoyPenalty;
          this.popSprites[i].setSequence(0, true);
          cellState[i] |= 16;
        }
      }
    }
    else if (active)
    {
      // The round takes the numerically largest grade over its cells, and a missed lit cell or a
      // pressed decoy forces 4. bestCell is the hit cell holding the largest hit grade, and it
      // places the points popup.
      boolean miss = false;
      int bestGrade = -1;
      int bestCell = 0;
      
      int expectedMask = 0;
      int hits = 0;
      for (i = 0; i < 9; i++)
      {
        cell = cellTarget[i];
        int state = cellState[i];
        expectedMask |= 1 << cell;
        
        boolean pressed = (this.pressMask & 1 << cell) != 0;
        // Cells are cleared as they are judged; the hit and miss flags set next survive into the
        // following round for paint's level markers.
        cellTarget[i] = -1;
        cellState[i] = 0;
        
        int grade;
        if ((state & 8) != 0)
        {
          if (pressed)
          {
            hits++;
            adjustLevel(i, -1);
            cellState[i] |= 1;
            if ((grade = cellGrade[cell]) > bestGrade)
            {
              bestGrade = grade;
              bestCell = i;
            }
          }
          else
          {
            miss = true;
            adjustLevel(i, 1);
            cellState[i] |= 2;
            bestGrade = Math.max(bestGrade, 4);
          }
        }
        if (((state & 4) != 0) && (pressed))
        {
          miss = true;
          missCount += 1;
          StageScreen.resultValues[4] += 1;
          bestGrade = Math.max(bestGrade, 4);
        }
      }
      // One count is added per judged round for its grade; grade 0 scores 20, 1 scores 10, 2
      // scores 5, and 3 or 4 score nothing, as in computeScore.
      if (bestGrade > -1)
      {
        StageScreen.showGrade(bestGrade, 1000);
        StageScreen.resultValues[bestGrade] += 1;
        
        int px = this.centerX + this.cellOffsets[(2 * bestCell + 0)];
        int py = this.centerY + this.cellOffsets[(2 * bestCell + 1)];
        int points = 0;
        switch (bestGrade)
        {
        case 0: 
          points = 20;
          break;
        case 1: 
          points = 10;
          break;
        case 2: 
          points = 5;
        }
        if (points > 0) {
          StageScreen.showPoints(px, py, points);
        }
      }
      // a key pressed on a cell that expected nothing
      if ((this.pressMask & ~expectedMask) != 0)
      {
        miss = true;
        missCount += 1;
        StageScreen.resultValues[4] += 1;
      }
      if (hits > 0) {
        StageScreen.showTextOnceById(22, 23);
      }
      if (miss) {
        StageScreen.showTextOnceById(22, 24);
      }
      // Any grade above 0 saves the streak into bestCombo and ends it. Three grade-0 rounds in a
      // row leave currentCombo at 2, and the streak text first shows on the second.
      if (bestGrade >= 1)
      {
        bestCombo = (short)Math.max(bestCombo, currentCombo);
        currentCombo = -1;
      }
      else if ((bestGrade > -1) && (bestGrade < 1))
      {
        currentCombo += 1;
        bestCombo = (short)Math.max(bestCombo, currentCombo);
        if (currentCombo > 0) {
          StageScreen.showTextOnceMask(MainMenu.labels[42], 1073741824);
        }
      }
      if ((MainMenu.gameType == 4) && (bestGrade == 0))
      {
        // A grade-0 round in game type 4 takes perfectBonus off playTime, but playTime never drops
        // below zero.
        this.playTime = Math.max(0, this.playTime - this.perfectBonus);
        showBonus(this.perfectBonus);
      }
      this.keyMask = 0;
      this.pressMask = 0;
      // A new round opens only while load remains; with none left, the next update's win check
      // ends the level.
      if (this.remainingLoad > 0)
      {
        this.startTime = BaseCanvas.time;
        this.pressStart = ((int)System.currentTimeMillis());
        this.roundLength = this.reactionTime;
        
        int spawnMask = pickCells();
        spawnDecoys(spawnMask);
      }
      // The thrower can come in only after a missed round and only while it is hidden, with a roll
      // of 0..99 tested against hammerChance.
      roll = MathUtil.randomRange(0, 99);
      if ((miss) && (this.popupPhase == 0) && (roll < this.hammerChance))
      {
        this.popupPhase = 1;
        this.popupX = this.popupHiddenX;
        this.popupY = BaseScreen.screenHeight;
        this.throwerSprite.mode = 3;
        this.throwerSprite.setSequence(1, false);
      }
    }
    switch (this.popupPhase)
    {
    case 1: 
      // Moves popupStep px per update; from -40 to a maxX of 50 takes 15 updates. throwCount is
      // zeroed so throwing starts from none.
      this.popupX = Math.min(this.popupX + this.popupStep, this.popupMaxX);
      if (this.popupX == this.popupMaxX)
      {
        this.popupPhase = 3;
        this.throwerSprite.mode = 3;
        this.throwerSprite.setSequence(2, false);
      }
      this.throwCount = 0;
      break;
    case 2: 
      this.popupX -= this.popupStep;
      if (this.popupX < this.popupMinX) {
        this.popupPhase = 0;
      }
      break;
    case 3: 
      // Frame 6 of the throw sequence launches a hammer from a point offset from the thrower's
      // bounds toward a weighted pick of cell centre.
      if (this.throwerSprite.frame == 6)
      {
        this.hammerCell = pickWeightedCell();
        this.swingProgress = 0;
        
        this.hammerStartX = (this.popupX + this.throwerSprite.getLeft() - this.hammerLeft);
        this.hammerStartY = (this.popupY + this.throwerSprite.getTop());
        
        this.hammerCellX = (this.centerX + this.cellOffsets[(2 * this.hammerCell + 0)]);
        this.hammerCellY = (this.centerY + this.cellOffsets[(2 * this.hammerCell + 1)]);
        
        this.hammerSprite.setSequence(0, false);
        this.throwCount += 1;
      }
      // After each throw animation the thrower throws again until maxThrows, or leaves at once
      // when play has ended.
      if (this.throwerSprite.finished) {
        if ((active) && (this.throwCount < this.maxThrows))
        {
          this.throwerSprite.setSequence(2, false);
        }
        else
        {
          this.popupPhase = 2;
          this.throwerSprite.mode = 1;
          this.throwerSprite.setSequence(3, false);
        }
      }
      break;
    }
    if (this.swingProgress != 256)
    {
      // Progress rises by 28 per update, so 9 updates reach 252 and the tenth clamps to 256;
      // landing during play adds one load to the target cell.
      this.swingProgress = Math.min(256, this.swingProgress + 16 + 12);
      this.hammerX = MathUtil.lerp(this.hammerStartX, this.hammerCellX, this.swingProgress);
      this.hammerY = MathUtil.lerp(this.hammerStartY, this.hammerCellY, this.swingProgress);
      if ((active) && (this.swingProgress == 256))
      {
        this.hammerSprite.setSequence(2, false);
        adjustLevel(this.hammerCell, 1);
      }
    }
  }
  
  /**
   * Adds only the change actually made to remainingLoad, so a hit on an empty cell or a hammer on
   * a full one leaves the total unchanged.
   */
  private void adjustLevel(int cell, int delta)
  {
    int old;
    int clamped = MathUtil.clamp((old = cellLevel[cell]) + delta, 0, this.cellMax);
    cellLevel[cell] = clamped;
    this.remainingLoad += clamped - old;
  }
  
  /**
   * Returns a mask of the lit positions and target bits, which spawnDecoys keeps clear. With
   * pairChance percent, the lit cell expects a random key bit instead of its own, and that bit may
   * be its own.
   */
  private int pickCells()
  {
    int cell = pickWeightedCell();
    // Every cell has a positive weight, so the reroll away from lastCell ends; lastCell starts at
    // 0.
    while (cell == this.lastCell) {
      cell = pickWeightedCell();
    }
    this.lastCell = cell;
    
    this.scaleFactor = 256;
    int firstTarget = cell;
    int r = MathUtil.randomRange(0, 99);
    if (r < this.pairChance) {
      firstTarget = MathUtil.randomRange(0, 8);
    }
    cellTarget[cell] = firstTarget;
    cellState[cell] |= 8;
    
    int mask = 1 << cell | 1 << firstTarget;
    r = MathUtil.randomRange(0, 99);
    // optionally light a second cell, which also shortens the grading scale
    if (r < this.extraChance)
    {
      int extra;
      do
      {
        extra = MathUtil.randomRange(0, 8);
      } while ((1 << extra & mask) != 0);
      cellTarget[extra] = extra;
      cellState[extra] |= 8;
      mask |= 1 << extra;
      
      this.scaleFactor = 200;
    }
    StageScreen.showTextOnceById(22, 22);
    return mask;
  }
  
  /**
   * Decoys wait spawnDelay ms and need a spawnChance percent roll; then 1..maxSpawn weighted picks
   * outside mask are marked, and a repeat pick still uses up one count.
   */
  private void spawnDecoys(int mask)
  {
    if (BaseCanvas.time - this.playStartTime < this.spawnDelay) {
      return;
    }
    if (MathUtil.randomRange(0, 99) >= this.spawnChance) {
      return;
    }
    int count = MathUtil.randomRange(1, this.maxSpawn);
    while (count > 0)
    {
      int cell = pickWeightedCell();
      if ((1 << cell & mask) != 0) {
        continue;
      }
      cellTarget[cell] = cell;
      cellState[cell] |= 4;
      count--;
    }
  }
  
  /**
   * Roulette pick: with all nine cells at level 3 the total is 108 and r runs 0..107. r = 30
   * passes the sums 12 and 24, so cell 2 is returned. Any r left after cell 7 falls in cell 8.
   */
  private int pickWeightedCell()
  {
    int total = 0;
    for (int i = 0; i < 9; i++)
    {
      int level = cellLevel[i];
      int w = WEIGHTS[level];
      total += w;
    }
    int r = MathUtil.randomRange(0, total - 1);
    int acc = 0;
    for (int i = 0; i < 8; i++)
    {
      int level = cellLevel[i];
      int w = WEIGHTS[level];
      acc += w;
      if (r < acc) {
        return i;
      }
    }
    return 8;
  }
  
  /**
   * In game type 4 a win advances levelIndex with wrap-around and drops the message. The board
   * group is unloaded before levelIndex changes, so the group freed is the one that was loaded.
   */
  public final void showResult(int state, int outcome, String message)
  {
    StageScreen.initText();
    updateMedals(outcome);
    Sprite.unloadGroup(7 + StageScreen.unitBoard[StageScreen.levelIndex]);
    if (((MainMenu.gameType == 4) || (MainMenu.gameType == 1)) && (outcome == 1))
    {
      if (MainMenu.gameType == 4)
      {
        StageScreen.levelIndex = ((StageScreen.levelIndex + 1) % StageScreen.unitType.length);
        message = null;
      }
    }
    // A visible thrower is sent sliding out and the banner is hidden; updateEnd shows the banner
    // again once the thrower has gone.
    if (this.popupPhase != 0)
    {
      this.popupPhase = 2;
      this.throwerSprite.mode = 1;
      this.throwerSprite.setSequence(3, false);
      StageScreen.bannerSprite.visible = false;
    }
    super.showOutcome(state, outcome, message);
  }
  
  private static void computeScore()
  {
    // Same weights as the per-round points, plus 10 per step of the best streak.
    StageScreen.resultScore = (20 * StageScreen.resultValues[0] + 10 * StageScreen.resultValues[1] + 5 * StageScreen.resultValues[2] + 10 * bestCombo);
  }
  
  private static void updateMedals(int outcome)
  {
    computeScore();
    
    int perfectCount = StageScreen.resultValues[0];
    int goodCount = StageScreen.resultValues[1];
    int okCount = StageScreen.resultValues[2];
    int lateCount = StageScreen.resultValues[3];
    int missGradeCount = StageScreen.resultValues[4];
    
    StageScreen.resultRows = 6;
    StageScreen.resultLabels[0] = MainMenu.labels[8];
    StageScreen.resultValues[0] = perfectCount;
    StageScreen.resultLabels[1] = MainMenu.labels[9];
    StageScreen.resultValues[1] = goodCount;
    StageScreen.resultLabels[2] = MainMenu.labels[10];
    StageScreen.resultValues[2] = okCount;
    StageScreen.resultLabels[3] = MainMenu.labels[11];
    StageScreen.resultValues[3] = lateCount;
    StageScreen.resultLabels[4] = MainMenu.labels[12];
    StageScreen.resultValues[4] = missGradeCount;
    StageScreen.resultLabels[5] = MainMenu.labels[14];
    StageScreen.resultValues[5] = bestCombo;
    
    // Medal 3 unless the level was won with no misses of either kind. Then the medal is 2, or 1
    // with no grade 2 or 3 rounds, or 0 when every round was grade 0.
    StageScreen.resultMedal = 3;
    if ((outcome == 1) && (missGradeCount == 0) && (missCount == 0))
    {
      StageScreen.resultMedal = 2;
      if ((lateCount == 0) && (okCount == 0))
      {
        StageScreen.resultMedal = 1;
        if (goodCount == 0) {
          StageScreen.resultMedal = 0;
        }
      }
    }
  }
  
  private void updateEnd()
  {
    // stageState is no longer 2 here, so this only advances the thrower and hammer.
    updatePlaying();
    if (this.popupPhase != 0) {
      return;
    }
    StageScreen.bannerSprite.visible = true;
    if (!isFinished(StageScreen.stageStateTime)) {
      return;
    }
    // A win in game type 4 or 1 restarts play on the level loadLevel now reads, except in demo
    // mode; any other ending closes the level.
    boolean retry = ((MainMenu.gameType == 4) || (MainMenu.gameType == 1)) && (StageScreen.stageOutcome == 1);
    boolean autoRestart = (!BaseScreen.demoMode) && (retry);
    if (autoRestart)
    {
      loadLevel();
      startPlaying();
      return;
    }
    closeLevel(StageScreen.stageOutcome);
    
    updateMedals(StageScreen.stageOutcome);
  }
  
  private void paint()
  {
    StageScreen.drawBackground();
    
    drawSideDecoration();
    
    Graphics g = GMIDlet.graphics;
    int width = BaseScreen.screenWidth;
    int height = BaseScreen.screenHeight;
    g.setClip(0, 0, width, height);
    this.backdrop.setFrame(0, 0);
    
    this.backdrop.paintAt(this.centerX, this.centerY);
    for (int i = 0; i < 9; i++)
    {
      int level;
      if ((level = cellLevel[i]) > 0)
      {
        // Each cell owns five overlay frames for levels 1..5; cell 2 at level 3 uses frame 2*5+2 =
        // 12, and level 0 draws none.
        backdrop.setFrame(1, i * 5 + (level - 1));
        backdrop.paintAt(this.centerX, this.centerY);
      }
    }
    int elapsed = BaseCanvas.time - this.startTime;
    
    // With reactionTime 1000 the fade-out starts at 850, so elapsed 920 gives frame 3 + 70/50 = 4,
    // and frame 6 or above hides the cell.
    int fadeOutStart = this.reactionTime - 150;
    int activeMask = 0;
    
    for (int i = 0; i < 9; i++)
    {
      int px = this.centerX + this.cellOffsets[(2 * i + 0)];
      int py = this.centerY + this.cellOffsets[(2 * i + 1)];
      
      int cell = cellTarget[i];
      int state = cellState[i];
      int level = cellLevel[i];
      boolean pressed = (this.pressMask & 1 << cell) != 0;
      
      int frame;
      int sequence;
      if ((state & 8) != 0)
      {
        activeMask |= 1 << cell;
        // fade-in frames at the start, fade-out frames near the end of the window
        frame = 2;
        if (elapsed < 150) {
          frame = elapsed / 50;
        } else if (elapsed > fadeOutStart) {
          frame = 3 + (elapsed - fadeOutStart) / 50;
        }
        if (frame < 6)
        {
          // The sequence follows the target bit, not the position, so a paired cell shows its
          // target's sequence.
          sequence = cell;
          if (pressed)
          {
            // A pressed cell uses its sequence plus 18 at frame 0. It is drawn mirrored, then a
            // rectangle in its grade colour fills its bounds, then it is drawn unmirrored on top.
            sequence += 18;
            byte grade = cellGrade[cell];
            
            this.cellSprite.setFrame(sequence, 0);
            g.setClip(0, 0, width, height);
            g.setColor(COLORS[grade]);
            
            this.cellSprite.direction = -1;
            this.cellSprite.paintAt(px, py);
            g.fillRect(px + this.cellSprite.getLeft(), py + this.cellSprite.getTop(), px + this.cellSprite.getRight() - (px + this.cellSprite.getLeft()), py + this.cellSprite.getBottom() - (py + this.cellSprite.getTop()));
            this.cellSprite.direction = 1;
            this.cellSprite.paintAt(px, py);
          }
          else
          {
            this.cellSprite.setFrame(sequence, frame);
            this.cellSprite.paintAt(px, py);
          }
        }
      }
      if ((!pressed) && ((state & 4) != 0))
      {
        frame = 2;
        if (elapsed < 150) {
          frame = elapsed / 50;
        } else if (elapsed > fadeOutStart) {
          frame = 3 + (elapsed - fadeOutStart) / 50;
        }
        if (frame < 6)
        {
          // Decoys use sequences 9..17.
          this.cellSprite.setFrame(cell + 9, frame);
          this.cellSprite.paintAt(px, py);
        }
      }
      Sprite popSprite = this.popSprites[i];
      if (!popSprite.finished) {
        popSprite.update();
        popSprite.paintAt(px, py);
      }
      // The hit and miss flags come from the last judged round, so the markers animate at 50 ms
      // per frame from the next round's start. A hit marker shows only while the cell still has
      // load, and a miss marker only while the cell is below full.
      if (((level > 0 ? 1 : 0) & ((state & 0x1) != 0 ? 1 : 0)) != 0)
      {
        this.markerLength = this.levelMarker.getFrameCount(0);
        if ((frame = elapsed / 50) < this.markerLength)
        {
          this.levelMarker.setFrame(0, frame);
          this.levelMarker.paintAt(px, py);
        }
      }
      if (((level < this.cellMax ? 1 : 0) & ((state & 0x2) != 0 ? 1 : 0)) != 0)
      {
        this.markerLength = this.levelMarker.getFrameCount(1);
        if ((frame = elapsed / 50) < this.markerLength)
        {
          this.levelMarker.setFrame(1, frame);
          this.levelMarker.paintAt(px, py);
        }
      }
    }
    // every lit cell was pressed: end the round early
    if ((activeMask != 0) && ((activeMask & this.pressMask) == activeMask)) {
      this.roundLength = 0;
    }
    int zeroWidth;
    if ((stageState == 2) && (StageScreen.gradeShown) && (currentCombo > 0))
    {
      // The label plus two digit widths is centred, and the number starts one zero-width after the
      // label.
      zeroWidth = TextRenderer.charWidth(11, '0');
      int labelWidth = TextRenderer.textWidth(11, MainMenu.labels[13]);
      int totalWidth = labelWidth + 2 * zeroWidth;
      int startX = (width - totalWidth) / 2;
      
      TextRenderer.drawText(11, MainMenu.labels[13], startX, this.comboY, 0);
      
      TextRenderer.drawNumber(11, currentCombo, startX + (labelWidth + zeroWidth), this.comboY, 0);
    }
    g.setClip(0, 0, width, height);
    StageScreen.drawPoints();
    if (this.popupPhase != 0)
    {
      g.setClip(0, 0, width, height);
      this.throwerSprite.update();
      this.throwerSprite.paintAt(this.popupX, this.popupY);
      
      // The hammer draws while in flight or while its landing sequence 2 is still playing.
      int swinging = this.swingProgress < 256 ? 1 : 0;
      int showHammer = ((this.hammerSprite.sequence == 2) && (!this.hammerSprite.finished) ? 1 : 0) | swinging;
      if (showHammer != 0)
      {
        this.hammerSprite.update();
        this.hammerSprite.paintAt(this.hammerX, this.hammerY);
      }
    }
  }
  
  /**
   * Draws nothing while a banner runs. Otherwise it draws the timer, the clock, the cleared-load
   * percentage, the score recomputed every frame, and a short-lived bonus.
   */
  public final void drawHud()
  {
    if (bannerState != 0) {
      return;
    }
    int width = BaseScreen.screenWidth;
    int height = BaseScreen.screenHeight;
    
    Graphics g;
    (g = GMIDlet.graphics).setClip(0, 0, width, height);
    Image digitFont = GMIDlet.images[8];
    String digitChars = "0123456789/%:+";
    int y = 0 + StageScreen.titleHeight - StageScreen.digitHeight - 4;
    if (MainMenu.gameType != 1)
    {
      int seconds = Math.max(0, (this.timeLimit - this.playTime) / 1000);
      if (stageState == 2)
      {
        // The clock sprite switches to sequence 1 when under ten seconds remain.
        if (seconds < 10)
        {
          if (this.clockSprite.sequence != 1) {
            this.clockSprite.setSequence(1, false);
          }
        }
        else if (this.clockSprite.sequence != 0) {
          this.clockSprite.setSequence(0, false);
        }
        this.clockSprite.update();
      }
      drawTitle(0);
      this.lastSeconds = seconds;
      // remaining time as m:ss
      int minutes = seconds / 60 % 10;
      // Minutes keep one digit: 754 s gives 12 % 10 = 2 and shows 2:34.
      StageScreen.GLYPHS[0] = ((char)('0' + minutes));
      StageScreen.GLYPHS[1] = ':';
      minutes = seconds % 60;
      StageScreen.GLYPHS[2] = ((char)('0' + minutes / 10));
      StageScreen.GLYPHS[3] = ((char)('0' + minutes % 10));
      int tx = this.clockX - 4;
      StageScreen.drawGlyphs(digitFont, digitChars, StageScreen.GLYPHS, 4, tx, y, Graphics.RIGHT);
    }
    g.setClip(0, 0, width, height);
    this.clockSprite.paintAt(this.clockX, this.clockY);
    
    // Percent of load cleared: a full load of 27 with 9 left gives 100 - 900/27 = 100 - 33 = 67.
    int pct = 100 - 100 * this.remainingLoad / this.fullLoad;
    this.lastPercent = pct;
    
    int pos = MathUtil.formatNumber(pct, 10, StageScreen.GLYPHS, 0);
    StageScreen.GLYPHS[(pos++)] = '%';
    StageScreen.drawGlyphs(GMIDlet.images[7], digitChars, StageScreen.GLYPHS, pos, width / 2 + StageScreen.digitWidth, y, Graphics.RIGHT);
    
    computeScore();
    this.lastScore = StageScreen.resultScore;
    pos = MathUtil.formatNumber(StageScreen.resultScore, 10, StageScreen.GLYPHS, 0);
    StageScreen.drawGlyphs(GMIDlet.images[6], digitChars, StageScreen.GLYPHS, pos, 2, y, Graphics.LEFT);
    // The bonus shows for ten HUD draws, with at most two digits of whole seconds.
    if (this.bonusTimer > 0)
    {
      this.bonusTimer -= 1;
      Image bonusImg = GMIDlet.images[6];
      int len = 0;
      StageScreen.GLYPHS[(len++)] = '+';
      if (this.bonusPoints >= 10)
      {
        StageScreen.GLYPHS[(len++)] = ((char)('0' + this.bonusPoints / 10));
      }
      StageScreen.GLYPHS[(len++)] = ((char)('0' + this.bonusPoints % 10));
      StageScreen.drawGlyphs(bonusImg, digitChars, StageScreen.GLYPHS, len, width, StageScreen.titleHeight, Graphics.RIGHT);
    }
    super.drawHud();
  }
  
  private void showBonus(int amount)
  {
    this.bonusPoints = (amount / 1000);
    this.bonusTimer = 10;
  }
  
  private void drawSideDecoration()
  {
    int x = BaseScreen.screenWidth - this.sideSprite.getRight();
    int y = BaseScreen.screenHeight / 2;
    this.sideSprite.paintAt(x, y);
  }
  
  /**
   * Returns the first band the time falls under. With thresholds 200, 400 and 600 at indices 1..3,
   * a time of 390 gives 1 and 600 or more gives 3.
   */
  private int gradeFor(int time)
  {
    if (time < this.gradeThresholds[1]) {
      return 0;
    }
    if (time < this.gradeThresholds[2]) {
      return 1;
    }
    if (time < this.gradeThresholds[3]) {
      return 2;
    }
    return 3;
  }
  
  /**
   * 265 adds four grade-0 counts, 1284 ends the level as a timeout, 1286 empties every cell so the
   * next update wins, and 2056 resets hints and queues all four hint texts.
   */
  public final void onCode(int code)
  {
    switch (code)
    {
    case 265: 
      StageScreen.resultValues[0] += 4;
      
      return;
    case 1284: 
      showResult(3, 2, BaseScreen.strings[35]);
      return;
    case 1286: 
      for (int i = 0; i < cellLevel.length; i++) {
        cellLevel[i] = 0;
      }
      // Zeroed along with the levels so remainingLoad stays equal to their sum.
      this.remainingLoad = 0;
      return;
    case 2056: 
      StageScreen.initText();
      StageScreen.shownHints = 0;
      StageScreen.showTextOnceById(22, 22);
      StageScreen.showTextOnceById(22, 23);
      StageScreen.showTextOnceById(22, 24);
      StageScreen.showTextOnceMask(MainMenu.labels[42], 1073741824);
    }
  }
}
