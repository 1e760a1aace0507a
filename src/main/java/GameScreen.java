import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
  extends StageScreen
{
  private static final int[] COLORS = { 14614403, 16776845, 16766349, 16747917 };
  
  private static final int[] WEIGHTS = { 1, 5, 8, 12, 20, 30 };
  
  private short[] speedLevels;
  
  private int reactionTime;
  
  private int extraChance;
  
  private int spawnDelay;
  
  private int hitBonus;
  
  private int spawnChance;
  
  private int maxSpawn;
  
  private int cellMax;
  
  private int fullLevel;
  
  private int timeLimit;
  
  private int pairChance;
  
  private int bonusChance;
  
  private int maxPopups;
  
  private int penalty;
  
  private int score;
  
  private int lastSpawnTime;
  
  private int pressedMask;
  
  private Sprite gauge;
  
  private Sprite cellSprite;
  
  private Sprite backdrop;
  
  private Sprite[] popSprites = new Sprite[9];
  
  private int centerX;
  
  private int centerY;
  
  private short[] cellOffsets;
  
  private int gaugeLen;
  
  private int remainingLoad;
  
  private int startTime;
  
  private int pressStart;
  
  private int pressMask;
  
  private int waitUntil;
  
  private static int[] cellTarget = new int[9];
  
  private static int[] cellState = new int[9];
  
  private static int[] cellLevel = new int[9];
  
  private static byte[] cellGrade = new byte[9];
  
  private int scaleFactor;
  
  private int lastCell;
  
  private int timerY;
  
  private static short bestCombo;
  
  private static short currentCombo;
  
  private Sprite hitEffect;
  
  private Sprite hammerSprite;
  
  private int popupPhase;
  
  private int popupY;
  
  private int popupBaseY;
  
  private int popupHiddenY;
  
  private int popupMinY;
  
  private int popupMaxY;
  
  private int popupStep;
  
  private int swingProgress;
  
  private int hammerX;
  
  private int hammerY;
  
  private int hammerCell;
  
  private int hammerTargetX;
  
  private int hammerTargetY;
  
  private int hammerCellX;
  
  private int hammerCellY;
  
  private int hammerWidth;
  
  private int popupCount;
  
  private Sprite hudSprite;
  
  private Sprite clockSprite;
  
  private int clockX;
  
  private int clockY;
  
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
    this.textTop = (BaseScreen.screenHeight - GMIDlet.images[2].getHeight() - 2 - tickerHeight);
    this.bannerBottomY = BaseScreen.screenHeight;
    this.gradeY = (BaseScreen.screenHeight - 4 - TextRenderer.getFontHeight(7));
    this.timerY = (this.gradeY - 4 - TextRenderer.getFontHeight(11));
    screenMode = 1;
    super.enter();
    initGame();
  }
  
  public final void exit()
  {
    Sprite.unloadGroup(7 + unitBoard[levelIndex]);
  }
  
  public final void render()
  {
    paint();
  }
  
  public final void update()
  {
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
    if (stageState == 2)
    {
      int slot;
      // digit keys '1'..'9' hit a cell directly and record the reaction grade
      if ((key >= 49) && (key <= 57))
      {
        int elapsed;
        int now = (int)System.currentTimeMillis();
        elapsed = now - pressStart;
        int scaled = scaleFactor * elapsed >>> 8;
        int grade = gradeFor(scaled);
        cellGrade[(slot = key - 49)] = ((byte)grade);
        int m = 1 << slot;
        this.pressedMask |= m;
      }
      // directional keys, optionally combined with a held modifier for the corner cells
      switch (BaseCanvas.action)
      {
      case 1: 
        this.pressedMask |= 0x10;
        return;
      case 2: 
        this.pressedMask |= 0x8;
        if ((BaseCanvas.keyDown & 0x10) != 0) {
          this.pressedMask |= 0x1;
        }
        if ((BaseCanvas.keyDown & 0x20) != 0) {
          this.pressedMask |= 0x40;
        }
        return;
      case 3: 
        this.pressedMask |= 0x20;
        if ((BaseCanvas.keyDown & 0x10) != 0) {
          this.pressedMask |= 0x4;
        }
        if ((BaseCanvas.keyDown & 0x20) != 0) {
          this.pressedMask |= 0x100;
        }
        return;
      case 4: 
        this.pressedMask |= 0x2;
        if ((BaseCanvas.keyDown & 0x4) != 0) {
          this.pressedMask |= 0x1;
        }
        if ((BaseCanvas.keyDown & 0x8) != 0) {
          this.pressedMask |= 0x4;
        }
        return;
      case 5: 
        this.pressedMask |= 0x80;
        if ((BaseCanvas.keyDown & 0x4) != 0) {
          this.pressedMask |= 0x40;
        }
        if ((BaseCanvas.keyDown & 0x8) != 0) {
          this.pressedMask |= 0x100;
        }
        return;
      }
    }
  }
  
  private void initGame()
  {
    StageScreen.showIntro(0);
    this.stageState = 1;
    this.score = 0;
    this.lastSpawnTime = BaseCanvas.time;
    this.clockSprite = StageScreen.getSprite(2);
    this.clockSprite.setFrame(0, 0);
    this.clockX = (BaseScreen.screenWidth - this.clockSprite.getRight());
    this.clockY = (0 - this.clockSprite.getTop());
    this.hudSprite = StageScreen.getSprite(3);
    this.gauge = StageScreen.getSprite(6);
    this.cellSprite = StageScreen.getSprite(4);
    Sprite template = StageScreen.getSprite(10);
    for (int i = 0; i < 9; i++)
    {
      Sprite s = new Sprite(template);
      s.finished = true;
      s.visible = true;
      s.loop = true;
      this.popSprites[i] = s;
    }
    this.popupStep = 6;
    this.hitEffect = StageScreen.getSprite(33);
    this.hammerSprite = StageScreen.getSprite(13);
    this.hammerWidth = this.hammerSprite.getLeft();
    int hitW = this.hitEffect.getHeight();
    int hitRight = this.hitEffect.getRight();
    this.popupHiddenY = (-hitRight);
    this.popupMinY = this.popupHiddenY;
    this.popupMaxY = (1 * hitW);
    bestCombo = 0;
    StageScreen.resultMedal = 2;
    missCount = 0;
    for (int i = 0; i < 6; i++) {
      StageScreen.resultValues[i] = 0;
    }
    if (MainMenu.gameType == 4) {
      this.timeLimit = (2 * StageScreen.unitTimeLimit[0] * 1000);
    }
    loadLevel();
  }
  
  private void loadLevel()
  {
    StageScreen.selectType(StageScreen.unitType[StageScreen.levelIndex]);
    this.speedLevels = StageScreen.unitThresholds[StageScreen.levelIndex];
    this.reactionTime = StageScreen.unitReactionTime[StageScreen.levelIndex];
    this.extraChance = StageScreen.unitExtraChance[StageScreen.levelIndex];
    this.spawnDelay = (StageScreen.unitSpawnDelay[StageScreen.levelIndex] * 1000);
    this.hitBonus = (StageScreen.unitDecoyPenalty[StageScreen.levelIndex] * 1000);
    this.spawnChance = StageScreen.unitSpawnChance[StageScreen.levelIndex];
    this.maxSpawn = StageScreen.unitMaxSpawn[StageScreen.levelIndex];
    this.cellMax = StageScreen.unitCellMax[StageScreen.levelIndex];
    this.pairChance = StageScreen.unitPairChance[StageScreen.levelIndex];
    this.bonusChance = StageScreen.unitHammerChance[StageScreen.levelIndex];
    this.maxPopups = StageScreen.unitMaxPopups[StageScreen.levelIndex];
    this.penalty = (StageScreen.unitPerfectBonus[StageScreen.levelIndex] * 1000);
    if (MainMenu.gameType != 4)
    {
      this.timeLimit = (StageScreen.unitTimeLimit[StageScreen.levelIndex] * 1000);
      if (MainMenu.gameType == 1) {
        this.timeLimit = 1073741823;
      }
    }
    byte flags = StageScreen.unitBoard[StageScreen.levelIndex];
    Sprite.loadGroup(7 + flags);
    Sprite.commit();
    
    this.backdrop = StageScreen.getSprite(7 + flags);
    this.cellOffsets = StageScreen.gridPoints[flags];
    this.centerX = (BaseScreen.screenWidth / 2);
    this.centerY = 120;
    
    this.pressedMask = 0;
    this.pressMask = 0;
    this.startTime = BaseCanvas.time;
    for (int i = 0; i < cellLevel.length; i++)
    {
      cellTarget[i] = -1;
      cellState[i] = 0;
      cellLevel[i] = this.cellMax;
    }
    this.remainingLoad = (9 * this.cellMax);
    this.fullLevel = this.remainingLoad;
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
    if (isBannerDone(this.lastSpawnTime))
    {
      this.lastSpawnTime = BaseCanvas.time;
      startPlaying();
    }
  }
  
  private void startPlaying()
  {
    BaseCanvas.action = 0;
    this.stageState = 2;
  }
  
  private void updatePlaying()
  {
    boolean active = this.stageState == 2;
    if (active) {
      this.score += BaseCanvas.deltaTime;
    }
    if ((active) && (this.remainingLoad <= 0))
    {
      showResult(3, 1, BaseScreen.strings[34]);
      return;
    }
    int timeLeft = this.score;
    if ((active) && (timeLeft > this.timeLimit) && (MainMenu.gameType != 1))
    {
      showResult(3, 2, BaseScreen.strings[35]);
      return;
    }
    this.pressMask |= this.pressedMask;
    
    int elapsed = BaseCanvas.time - this.startTime;
    int i;
    int cell;
    int j;
    if (elapsed < this.waitUntil)
    {
      for (i = 0; i < 9; i++)
      {
        cell = cellTarget[i];
        int state = cellState[i];
        boolean pressed = (this.pressMask & 1 << cell) != 0;
        if ((pressed) && ((state & 4) != 0) && ((state & 0x10) == 0))
        {
          this.score += this.hitBonus;
          Sprite s = this.popSprites[i];
          s.setSequence(0, true);
          cellState[i] |= 16;
        }
      }
    }
    else if (active)
    {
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
        cellTarget[i] = -1;
        cellState[i] = 0;
        
        int s;
        if ((state & 8) != 0)
        {
          if (pressed)
          {
            hits++;
            adjustLevel(i, -1);
            cellState[i] |= 1;
            if ((s = cellGrade[cell]) > bestGrade)
            {
              bestGrade = s;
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
      if ((this.pressMask & (expectedMask ^ 0xFFFFFFFF)) != 0)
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
        this.score = Math.max(0, this.score - this.penalty);
        showBonus(this.penalty);
      }
      this.pressedMask = 0;
      this.pressMask = 0;
      if (this.remainingLoad > 0)
      {
        this.startTime = BaseCanvas.time;
        this.pressStart = ((int)System.currentTimeMillis());
        this.waitUntil = this.reactionTime;
        
        int spawnMask = pickCells();
        spawnCells(spawnMask);
      }
      j = MathUtil.randomRange(0, 99);
      if ((miss) && (this.popupPhase == 0) && (j < this.bonusChance))
      {
        this.popupPhase = 1;
        this.popupY = this.popupHiddenY;
        this.popupBaseY = BaseScreen.screenHeight;
        this.hitEffect.mode = 3;
        this.hitEffect.setSequence(1, false);
      }
    }
    switch (this.popupPhase)
    {
    case 1: 
      this.popupY = Math.min(this.popupY + this.popupStep, this.popupMaxY);
      if (this.popupY == this.popupMaxY)
      {
        this.popupPhase = 3;
        this.hitEffect.mode = 3;
        this.hitEffect.setSequence(2, false);
      }
      this.popupCount = 0;
      break;
    case 2: 
      this.popupY -= this.popupStep;
      if (this.popupY < this.popupMinY) {
        this.popupPhase = 0;
      }
      break;
    case 3: 
      if (this.hitEffect.frame == 6)
      {
        this.hammerCell = pickWeightedCell();
        this.swingProgress = 0;
        
        this.hammerTargetX = (this.popupY + this.hitEffect.getLeft() - this.hammerWidth);
        this.hammerTargetY = (this.popupBaseY + this.hitEffect.getTop());
        
        this.hammerCellX = (this.centerX + this.cellOffsets[(2 * this.hammerCell + 0)]);
        this.hammerCellY = (this.centerY + this.cellOffsets[(2 * this.hammerCell + 1)]);
        
        this.hammerSprite.setSequence(0, false);
        this.popupCount += 1;
      }
      if (this.hitEffect.finished) {
        if ((active) && (this.popupCount < this.maxPopups))
        {
          this.hitEffect.setSequence(2, false);
        }
        else
        {
          this.popupPhase = 2;
          this.hitEffect.mode = 1;
          this.hitEffect.setSequence(3, false);
        }
      }
      break;
    }
    boolean d = this.swingProgress != 256;
    if (d)
    {
      this.swingProgress = Math.min(256, this.swingProgress + 16 + 12);
      this.hammerX = MathUtil.lerp(this.hammerTargetX, this.hammerCellX, this.swingProgress);
      this.hammerY = MathUtil.lerp(this.hammerTargetY, this.hammerCellY, this.swingProgress);
      if ((active) && (this.swingProgress == 256))
      {
        this.hammerSprite.setSequence(2, false);
        adjustLevel(this.hammerCell, 1);
      }
    }
  }
  
  private void adjustLevel(int cell, int delta)
  {
    int old;
    int clamped = MathUtil.clamp((old = cellLevel[cell]) + delta, 0, this.cellMax);
    cellLevel[cell] = clamped;
    this.remainingLoad += clamped - old;
  }
  
  private int pickCells()
  {
    int cell = pickWeightedCell();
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
  
  private void spawnCells(int mask)
  {
    int elapsed;
    if ((elapsed = BaseCanvas.time - this.lastSpawnTime) < this.spawnDelay) {
      return;
    }
    int r;
    if ((r = MathUtil.randomRange(0, 99)) >= this.spawnChance) {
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
  
  public final void showResult(int kind, int outcome, String message)
  {
    StageScreen.initText();
    updateMedals(outcome);
    int flagId = 7 + StageScreen.unitBoard[StageScreen.levelIndex];
    Sprite.unloadGroup(flagId);
    if (((MainMenu.gameType == 4) || (MainMenu.gameType == 1)) && (outcome == 1))
    {
      if (MainMenu.gameType == 4)
      {
        int length = StageScreen.unitType.length;
        StageScreen.levelIndex = ((StageScreen.levelIndex + 1) % length);
        message = null;
      }
    }
    if (this.popupPhase != 0)
    {
      this.popupPhase = 2;
      this.hitEffect.mode = 1;
      this.hitEffect.setSequence(3, false);
      StageScreen.bannerSprite.visible = false;
    }
    super.showOutcome(kind, outcome, message);
  }
  
  private static void computeScore()
  {
    StageScreen.resultScore = (20 * StageScreen.resultValues[0] + 10 * StageScreen.resultValues[1] + 5 * StageScreen.resultValues[2] + 10 * bestCombo);
  }
  
  private static void updateMedals(int outcome)
  {
    computeScore();
    
    int count0 = StageScreen.resultValues[0];
    int count1 = StageScreen.resultValues[1];
    int count2 = StageScreen.resultValues[2];
    int count3 = StageScreen.resultValues[3];
    int count4 = StageScreen.resultValues[4];
    
    StageScreen.resultRows = 6;
    StageScreen.resultLabels[0] = MainMenu.labels[8];
    StageScreen.resultValues[0] = count0;
    StageScreen.resultLabels[1] = MainMenu.labels[9];
    StageScreen.resultValues[1] = count1;
    StageScreen.resultLabels[2] = MainMenu.labels[10];
    StageScreen.resultValues[2] = count2;
    StageScreen.resultLabels[3] = MainMenu.labels[11];
    StageScreen.resultValues[3] = count3;
    StageScreen.resultLabels[4] = MainMenu.labels[12];
    StageScreen.resultValues[4] = count4;
    StageScreen.resultLabels[5] = MainMenu.labels[14];
    StageScreen.resultValues[5] = bestCombo;
    
    StageScreen.resultMedal = 3;
    if ((outcome == 1) && (count4 == 0) && (missCount == 0))
    {
      StageScreen.resultMedal = 2;
      if ((count3 == 0) && (count2 == 0))
      {
        StageScreen.resultMedal = 1;
        if (count1 == 0) {
          StageScreen.resultMedal = 0;
        }
      }
    }
  }
  
  private void updateEnd()
  {
    updatePlaying();
    if (this.popupPhase != 0) {
      return;
    }
    StageScreen.bannerSprite.visible = true;
    if (!isFinished(StageScreen.stageStateTime)) {
      return;
    }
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
    
    drawHud3();
    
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
        backdrop.setFrame(1, i * 5 + (level - 1));
        backdrop.paintAt(this.centerX, this.centerY);
      }
    }
    int elapsed = BaseCanvas.time - this.startTime;
    
    int limitTime = this.reactionTime - 150;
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
      int displayFrame;
      if ((state & 8) != 0)
      {
        activeMask |= 1 << cell;
        // fade-in frames at the start, fade-out frames near the end of the window
        frame = 2;
        if (elapsed < 150) {
          frame = elapsed / 50;
        } else if (elapsed > limitTime) {
          frame = 3 + (elapsed - limitTime) / 50;
        }
        if (frame < 6)
        {
          displayFrame = cell;
          if (pressed)
          {
            displayFrame += 18;
            byte grade = cellGrade[cell];
            
            this.cellSprite.setFrame(displayFrame, 0);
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
            this.cellSprite.setFrame(displayFrame, frame);
            this.cellSprite.paintAt(px, py);
          }
        }
      }
      if ((!pressed) && ((state & 4) != 0))
      {
        frame = 2;
        if (elapsed < 150) {
          frame = elapsed / 50;
        } else if (elapsed > limitTime) {
          frame = 3 + (elapsed - limitTime) / 50;
        }
        if (frame < 6)
        {
          this.cellSprite.setFrame(cell + 9, frame);
          this.cellSprite.paintAt(px, py);
        }
      }
      Sprite s = this.popSprites[i];
      if (!s.finished) {
        s.update();
        s.paintAt(px, py);
      }
      if (((level > 0 ? 1 : 0) & ((state & 0x1) != 0 ? 1 : 0)) != 0)
      {
        this.gaugeLen = this.gauge.getFrameCount(0);
        if ((frame = elapsed / 50) < this.gaugeLen)
        {
          this.gauge.setFrame(0, frame);
          this.gauge.paintAt(px, py);
        }
      }
      if (((level < this.cellMax ? 1 : 0) & ((state & 0x2) != 0 ? 1 : 0)) != 0)
      {
        this.gaugeLen = this.gauge.getFrameCount(1);
        if ((frame = elapsed / 50) < this.gaugeLen)
        {
          this.gauge.setFrame(1, frame);
          this.gauge.paintAt(px, py);
        }
      }
    }
    // every lit cell was pressed: end the round early
    if ((activeMask != 0) && ((activeMask & this.pressMask) == activeMask)) {
      this.waitUntil = 0;
    }
    int sec;
    if ((this.stageState == 2) && (StageScreen.gradeShown) && (currentCombo > 0))
    {
      sec = TextRenderer.charWidth(11, '0');
      int labelWidth = TextRenderer.textWidth(11, MainMenu.labels[13]);
      int totalWidth = labelWidth + 2 * sec;
      int startX = (width - totalWidth) / 2;
      
      TextRenderer.drawText(11, MainMenu.labels[13], startX, this.timerY, 0);
      
      TextRenderer.drawNumber(11, currentCombo, startX + (labelWidth + sec), this.timerY, 0);
    }
    g.setClip(0, 0, width, height);
    StageScreen.drawPoints();
    if (this.popupPhase != 0)
    {
      g.setClip(0, 0, width, height);
      this.hitEffect.update();
      this.hitEffect.paintAt(this.popupY, this.popupBaseY);
      
      int swinging = this.swingProgress < 256 ? 1 : 0;
      int showHammer = ((this.hammerSprite.sequence == 2) && (!this.hammerSprite.finished) ? 1 : 0) | swinging;
      if (showHammer != 0)
      {
        this.hammerSprite.update();
        this.hammerSprite.paintAt(this.hammerX, this.hammerY);
      }
    }
  }
  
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
      int seconds = Math.max(0, (this.timeLimit - this.score) / 1000);
      if (this.stageState == 2)
      {
        int low;
        if ((low = seconds < 10 ? 1 : 0) != 0)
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
      StageScreen.GLYPHS[0] = ((char)(48 + minutes));
      StageScreen.GLYPHS[1] = ':';
      minutes = seconds % 60;
      StageScreen.GLYPHS[2] = ((char)(48 + minutes / 10));
      StageScreen.GLYPHS[3] = ((char)(48 + minutes % 10));
      int tx = this.clockX - 4;
      StageScreen.drawGlyphs(digitFont, digitChars, StageScreen.GLYPHS, 4, tx, y, 8);
    }
    g.setClip(0, 0, width, height);
    this.clockSprite.paintAt(this.clockX, this.clockY);
    
    int pct = 100 - 100 * this.remainingLoad / this.fullLevel;
    this.lastPercent = pct;
    
    int pos = MathUtil.formatNumber(pct, 10, StageScreen.GLYPHS, 0);
    StageScreen.GLYPHS[(pos++)] = '%';
    StageScreen.drawGlyphs(GMIDlet.images[7], digitChars, StageScreen.GLYPHS, pos, width / 2 + StageScreen.digitWidth, y, 8);
    
    computeScore();
    this.lastScore = StageScreen.resultScore;
    pos = MathUtil.formatNumber(StageScreen.resultScore, 10, StageScreen.GLYPHS, 0);
    Image numImg;
    StageScreen.drawGlyphs(numImg = GMIDlet.images[6], digitChars, StageScreen.GLYPHS, pos, 2, y, 4);
    if (this.bonusTimer > 0)
    {
      this.bonusTimer -= 1;
      Image bonusImg = GMIDlet.images[6];
      int bx = width;
      int by = StageScreen.titleHeight;
      int len = 0;
      StageScreen.GLYPHS[(len++)] = '+';
      int bonus;
      if ((bonus = this.bonusPoints) >= 10)
      {
        StageScreen.GLYPHS[(len++)] = ((char)(48 + this.bonusPoints / 10));
      }
      StageScreen.GLYPHS[(len++)] = ((char)(48 + this.bonusPoints % 10));
      StageScreen.drawGlyphs(bonusImg, digitChars, StageScreen.GLYPHS, len, bx, by, 8);
    }
    super.drawHud();
  }
  
  private void showBonus(int amount)
  {
    this.bonusPoints = (amount / 1000);
    this.bonusTimer = 10;
  }
  
  private void drawHud3()
  {
    int x = BaseScreen.screenWidth - this.hudSprite.getRight();
    int y = BaseScreen.screenHeight / 2;
    this.hudSprite.paintAt(x, y);
  }
  
  private int gradeFor(int time)
  {
    if (time < this.speedLevels[1]) {
      return 0;
    }
    if (time < this.speedLevels[2]) {
      return 1;
    }
    if (time < this.speedLevels[3]) {
      return 2;
    }
    return 3;
  }
  
  public final void onCode(int key)
  {
    switch (key)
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
