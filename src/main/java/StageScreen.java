import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class StageScreen extends BaseCanvas {

    public static final char[] GLYPHS = new char[32];

    public static int currentStage;

    public static int pageIndex;

    public static int[] bgKeys;
    public static int[] bgIndexA;
    public static int[] bgIndexB;

    public static short[][] frameShapes;
    public static short[][] frameBoxes;

    public static int[] unitType;
    public static byte[] unitRank;
    public static byte[] unitGroup;
    public static byte[] unitSpeed;
    public static byte[] unitRange;
    public static byte[] unitCost;
    public static byte[] unitSize;
    public static byte[] unitKind;
    public static short[] unitSprite;
    public static short[][] unitFrames;
    public static byte[] unitFlags;
    public static short[] unitPower;
    public static byte[] unitArmor;
    public static byte[] unitAttack;
    public static byte[] unitDefense;
    public static byte[] unitHealth;
    public static byte[] unitCategory;

    public static int[] itemType;
    public static short[][] itemFrames;
    public static short[][] itemBoxes;
    public static short[][] itemHitBoxes;
    public static short[] itemX;
    public static short[] itemY;
    public static int[] itemPrice;
    public static int[] itemValue;
    public static int[] itemWeight;
    public static int[] itemDuration;
    public static int[] itemCooldown;
    public static int[] itemTimer;
    public static int[] itemReach;
    public static int[] itemSpeed;
    public static int[] itemDamage;
    public static int[] itemTime;
    public static int[] itemDelay;
    public static int[] itemSlot;
    public static int[] itemSound;
    public static int[] itemLevel;
    public static int[] itemStep;
    public static int[] itemIcon;
    public static int[] itemGroupId;
    public static int[] itemLimit;
    public static byte[] itemKindFlags;

    public static int[] scriptOps;
    public static byte[] scriptOp;
    public static byte[] scriptArg1;
    public static byte[] scriptArg2;
    public static byte[] scriptArg3;
    public static byte[] scriptArg4;
    public static byte[] scriptArg5;
    public static byte[] scriptArg6;
    public static byte[] scriptArg7;
    public static byte[] scriptArg8;
    public static byte[] scriptArg9;
    public static byte[] scriptArg10;
    public static byte[] scriptArg11;
    public static byte[] scriptArg12;
    public static byte[] scriptLength;
    public static byte[][] scriptCodeA;
    public static byte[][] scriptCodeB;
    public static byte[][] scriptCodeC;
    public static byte[][] scriptCodeD;
    public static byte[][] scriptCodeE;
    public static byte[][] scriptCodeF;
    public static byte[][] scriptCodeG;
    public static byte[] scriptCount;
    public static byte[][] scriptTable;
    public static short[][] scriptPosX;
    public static short[][] scriptPosY;

    public static int textLimit;
    public static int textLineCount;
    public static int textSpacing;
    public static int[] textWidths = new int[10];
    public static int[] textOffsets = new int[10];
    public static String[] textLines = new String[10];
    public static int dialogX;
    public static int dialogStartTick;
    public static int dialogY;

    public static int startButton;

    public static boolean dialogActive;
    public static String dialogSpeaker;
    public static int dialogStartTime;
    public static int dialogDuration;
    public static byte dialogTimer;
    // Baseline Y of the dialog speaker text
    public static int textAreaY = 250;

    public static int dialogPortrait;

    private static byte[] slotActive = new byte[5];
    private static short[] slotX = new short[5];
    private static short[] slotY = new short[5];
    private static int[] slotParam = new int[5];

    public static byte phase = 0;
    public static int shownMask;

    public static boolean enabled = true;

    private static int lineGap;
    private static int[] lineWidths = new int[16];
    private static String[] lineTexts = new String[16];
    private static int lineHead;
    private static int lineCount;
    private static int lineBaseY;

    public static int fontHeight;
    public static int textTop;
    public static int screenOffset;

    private static int bgCurrent = -1;
    private static Image bgTopImage;
    private static Image bgBottomImage;
    public static Sprite titleSprite;
    public static Image titleImage;
    public static int titleHeight;
    public static int digitWidth;
    public static int digitHeight;
    public static int bannerState = -1;

    public static Sprite bannerSprite;
    private static String[] bannerLines;
    private static int bannerX;
    private static int bannerStartX;
    private static int bannerEndX;
    private static int bannerExitX;
    private static int bannerCenterX;
    private static int bannerTimestamp;
    private static int bannerHold;

    private static int textPanelX;
    private static int textPanelY;
    private static int textPanelWidth;
    private static int textPanelHeight;

    private static byte bannerSubState = 0;

    public void enter() {
        super.enter();
        initText();
        initBanner(40);
    }

    public void onSize(int size) {
        super.onSize(size);
    }

    public static final void initTitle() {
        loadTitle();
    }

    public static final void loadStageData(DataInputStream stream) throws Exception {
        int keyCount = stream.readShort();
        bgKeys = new int[keyCount];
        bgIndexA = new int[keyCount];
        bgIndexB = new int[keyCount];
        for (int i = 0; i < keyCount; i++) {
            bgKeys[i] = stream.readInt();
            bgIndexA[i] = stream.readUnsignedByte();
            bgIndexB[i] = stream.readUnsignedByte();
        }

        int frameCount = stream.readShort();
        frameShapes = new short[frameCount][];
        frameBoxes = new short[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            short[] frameShape = MathUtil.readShortArray(stream);
            short[] boxes = MathUtil.readShortArray(stream);

            // 1. Scale the points from 240x320 to 176x220
            for (int b = 0; b < 9; b++) {
                boxes[2*b + 0] = (short) (boxes[2*b + 0] * 176 / 240);
                boxes[2*b + 1] = (short) (boxes[2*b + 1] * 220 / 320);
            }

            // 2. Stretch the points horizontally to 135% around point 4
            {
                short origNamePosX = 0;
                short refCx = boxes[8];
                short refCy = boxes[9];
                
                for (int b = 0; b < 9; b++) {
                    short ox = boxes[2*b + 0];
                    short oy = boxes[2*b + 1];
                    int nx = refCx + (ox - refCx) * 135 / 100;
                    int ny = refCy + (oy - refCy) * 100 / 100;
                    boxes[2*b + 0] = (short) nx;
                    boxes[2*b + 1] = (short) ny;
                }
            }

            frameShapes[i] = frameShape;
            frameBoxes[i] = boxes;
        }

        int unitCount = stream.readShort();
        unitType = new int[unitCount];
        unitRank = new byte[unitCount];
        unitGroup = new byte[unitCount];
        unitSpeed = new byte[unitCount];
        unitRange  = new byte[unitCount];
        unitCost  = new byte[unitCount];
        unitSize  = new byte[unitCount];
        unitKind  = new byte[unitCount];
        unitSprite = new short[unitCount];
        unitFrames = new short[unitCount][];
        unitFlags  = new byte[unitCount];
        unitPower  = new short[unitCount];
        unitArmor  = new byte[unitCount];
        unitAttack = new byte[unitCount];
        unitDefense = new byte[unitCount];
        unitHealth  = new byte[unitCount];
        unitCategory = new byte[unitCount];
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
        itemPrice = new int[itemCount];
        itemValue = new int[itemCount];
        itemWeight = new int[itemCount];
        itemDuration = new int[itemCount];
        itemCooldown = new int[itemCount];
        itemTimer = new int[itemCount];
        itemReach = new int[itemCount];
        itemSpeed = new int[itemCount];
        itemDamage = new int[itemCount];
        itemTime = new int[itemCount];
        itemDelay = new int[itemCount];
        itemSlot = new int[itemCount];
        itemSound = new int[itemCount];
        itemLevel = new int[itemCount];
        itemStep = new int[itemCount];
        itemIcon = new int[itemCount];
        itemGroupId = new int[itemCount];
        itemLimit = new int[itemCount];
        itemKindFlags = new byte[itemCount];
        for (int i = 0; i < itemCount; i++) {
            readItem(stream, i);
        }

        int scriptCount0 = stream.readShort();
        scriptOps = new int[scriptCount0];
        scriptOp = new byte[scriptCount0];
        scriptArg1 = new byte[scriptCount0];
        scriptArg2 = new byte[scriptCount0];
        scriptArg3 = new byte[scriptCount0];
        scriptArg4 = new byte[scriptCount0];
        scriptArg5 = new byte[scriptCount0];
        scriptArg6 = new byte[scriptCount0];
        scriptArg7 = new byte[scriptCount0];
        scriptArg8 = new byte[scriptCount0];
        scriptArg9 = new byte[scriptCount0];
        scriptArg10 = new byte[scriptCount0];
        scriptArg11 = new byte[scriptCount0];
        scriptArg12 = new byte[scriptCount0];
        scriptLength = new byte[scriptCount0];
        scriptCodeA = new byte[scriptCount0][];
        scriptCodeB = new byte[scriptCount0][];
        scriptCodeC = new byte[scriptCount0][];
        scriptCodeD = new byte[scriptCount0][];
        scriptCodeE = new byte[scriptCount0][];
        scriptCodeF = new byte[scriptCount0][];
        scriptCodeG = new byte[scriptCount0][];
        scriptCount = new byte[scriptCount0];
        scriptTable = new byte[scriptCount0][];
        scriptPosX = new short[scriptCount0][];
        scriptPosY = new short[scriptCount0][];
        for(int i = 0; i < scriptCount0; i++) {
            readScript(stream, i);
        }
    }

    private static void readUnit(DataInputStream stream, int index) throws Exception {
        int type = stream.readUnsignedByte();
        stream.readByte();
        stream.readByte();
        byte rank = stream.readByte();
        byte group = stream.readByte();
        byte speed = stream.readByte();
        byte range = stream.readByte();
        byte cost = stream.readByte();
        byte size = stream.readByte();
        byte kind = stream.readByte();
        short sprite = stream.readShort();
        short[] frames = MathUtil.readShortArray(stream);
        byte flags = stream.readByte();
        int power = stream.readUnsignedShort();
        int armor = stream.readUnsignedByte();
        int attack = stream.readUnsignedByte();
        int defense = stream.readUnsignedByte();
        int health = stream.readUnsignedByte();
        byte category = stream.readByte();
        unitType[index] = type;
        unitRank[index] = rank;
        unitGroup[index] = group;
        unitSpeed[index] = speed;
        unitRange[index] = range;
        unitCost[index] = cost;
        unitSize[index] = size;
        unitKind[index] = kind;
        unitSprite[index] = sprite;
        unitFrames[index] = frames;
        unitFlags[index] = flags;
        unitPower[index] = (short) power;
        unitArmor[index] = (byte) armor;
        unitAttack[index] = (byte) attack;
        unitDefense[index] = (byte) defense;
        unitHealth[index] = (byte) health;
        unitCategory[index] = category;
    }

    private static void readItem(DataInputStream stream, int index) throws Exception {
        int type = stream.readUnsignedByte();
        short[] frames = MathUtil.readShortArray(stream);
        short[] boxes = MathUtil.readShortArray(stream);
        int x = stream.readUnsignedShort();
        int y = stream.readUnsignedShort();
        int price = stream.readUnsignedByte();
        int value = stream.readUnsignedByte();
        int weight = stream.readUnsignedByte();
        int duration = stream.readUnsignedByte();
        int reach = stream.readUnsignedByte();
        int speed = stream.readUnsignedByte();
        short[] hitBoxes = MathUtil.readShortArray(stream);
        int damage = stream.readUnsignedByte();
        int time = stream.readUnsignedShort();
        int delay = stream.readUnsignedShort();
        int slot = stream.readUnsignedByte();
        int sound = stream.readUnsignedByte();
        int level = stream.readUnsignedByte();
        int step = stream.readUnsignedByte();
        int icon = stream.readUnsignedByte();
        int groupId = stream.readUnsignedByte();
        int cooldown = stream.readUnsignedByte();
        int timer = stream.readUnsignedByte();
        int limit = stream.readUnsignedByte();
        byte kindFlags = stream.readByte();
        itemType[index] = type;
        itemFrames[index] = frames;
        itemBoxes[index] = boxes;
        itemHitBoxes[index] = hitBoxes;
        itemX[index] = (short) x;
        itemY[index] = (short) y;
        itemPrice[index] = price;
        itemValue[index] = value;
        itemWeight[index] = weight;
        itemDuration[index] = duration;
        itemCooldown[index] = cooldown;
        itemTimer[index] = timer;
        itemReach[index] = reach;
        itemSpeed[index] = speed;
        itemDamage[index] = damage;
        itemTime[index] = time;
        itemDelay[index] = delay;
        itemSlot[index] = slot;
        itemSound[index] = sound;
        itemLevel[index] = level;
        itemStep[index] = step;
        itemIcon[index] = icon;
        itemGroupId[index] = groupId;
        itemLimit[index] = limit;
        itemKindFlags[index] = kindFlags;
    }

    private static void readScript(DataInputStream stream, int index) throws Exception {
        int op = stream.readUnsignedByte();
        scriptOps[index] = op;
        scriptOp[index] = stream.readByte();
        scriptArg1[index] = stream.readByte();
        scriptArg2[index] = stream.readByte();
        scriptArg3[index] = stream.readByte();
        scriptArg4[index] = stream.readByte();
        scriptArg5[index] = stream.readByte();
        scriptArg6[index] = stream.readByte();
        scriptArg7[index] = stream.readByte();
        scriptArg8[index] = stream.readByte();
        scriptArg9[index] = stream.readByte();
        scriptArg10[index] = stream.readByte();
        scriptArg11[index] = stream.readByte();
        scriptArg12[index] = stream.readByte();
        short codeLength = stream.readShort();
        scriptLength[index] = (byte) codeLength;
        scriptCodeA[index] = new byte[codeLength];
        scriptCodeB[index] = new byte[codeLength];
        scriptCodeC[index] = new byte[codeLength];
        scriptCodeD[index] = new byte[codeLength];
        scriptCodeE[index] = new byte[codeLength];
        scriptCodeF[index] = new byte[codeLength];
        scriptCodeG[index] = new byte[codeLength];
        for (int i = 0; i < codeLength; i++) {
            scriptCodeA[index][i] = stream.readByte();
            scriptCodeB[index][i] = stream.readByte();
            scriptCodeC[index][i] = stream.readByte();
            scriptCodeD[index][i] = stream.readByte();
            scriptCodeE[index][i] = stream.readByte();
            scriptCodeF[index][i] = stream.readByte();
            scriptCodeG[index][i] = stream.readByte();
        }

        short tableLength = stream.readShort();
        scriptCount[index] = (byte) tableLength;
        scriptTable[index] = new byte[tableLength];
        scriptPosX[index] = new short[tableLength];
        scriptPosY[index] = new short[tableLength];
        for (int i = 0; i < tableLength; i++) {
            scriptTable[index][i] = stream.readByte();
            scriptPosX[index][i] = stream.readShort();
            scriptPosY[index][i] = stream.readShort();
        }
    }

    public void reset() {
        super.reset();
        startButton = -1;
    }

    public final void showDialog(int x, int y, String text) {
        dialogStartTick = BaseCanvas.time;
        dialogX = x;
        dialogY = y;
        if (text != null) {
            // Static popup without the sliding banner
            bannerSubState = 1;
            bannerSprite.visible = false;
            showBanner(null, text);
        }
    }

    public final boolean isFinished(int index) {
        return this.tickBanner();
    }

    public void update() {
        if (dialogActive) {
            int i;
            if ((i = BaseCanvas.time - dialogStartTime) > dialogDuration) {
                dialogActive = false;
            } else {
                drawDialog();
            }
        }

        if (enabled) {
            drawText();
        }

        drawHud();

        startButton &= ~1;
        if (bannerState != 0) {
            drawBanner();
        }
    }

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
        GMIDlet.drawImageAt(imgIdx, x, ch, 36);
    }

    public static final void spawnSlot(int x, int y, int param) {
        byte slot;
        if ((slot = findFreeSlot()) > -1) {
            slotX[slot] = (short) x;
            slotY[slot] = (short) y;
            slotParam[slot] = param;
            slotActive[slot] = 0;
        }
    }

    private static byte findFreeSlot() {
        byte slot = -1;
        int i = 5;
        while (--i >= 0) {
            if (slotActive[i] == -1) {
                slot = (byte) i;
                break;
            }
        }

        return slot;
    }

    private static void updateSlots() {
        int i = 5;
        while (--i >= 0) {
            if (slotActive[i] >= 0) {
                if (++slotActive[i] < 20) {
                    slotY[i] -= 2;
                } else if (slotActive[i] >= 40) {
                    slotActive[i] = -1;
                }

                if (phase == 1 && slotActive[i] >= 10) {
                    slotActive[i] = -1;
                }
            }
        }
    }

    public static final void drawSlots() {
        updateSlots();

        int i = 5;
        while (--i >= 0) {
            if (slotActive[i] >= 0) {
                TextRenderer.drawNumber(11, slotParam[i], slotX[i], slotY[i], 17);
            }
        }

    }

    private static void clearSlots() {
        int i = 5;
        while (--i >= 0) {
            slotActive[i] = -1;
        }
    }

    public static final void initText() {
        lineHead = 0;
        lineCount = 0;
        lineBaseY = BaseScreen.screenWidth;
        lineGap = 8;
        fontHeight = GMIDlet.getImageHeight(5);
        clearSlots();
    }

    public static final void showTextOnceById(int base, int id) {
        int mask = 1 << id - base;
        if (enabled && (shownMask & mask) == 0) {
            shownMask |= mask;
            addText(MainMenu.labels[id]);
        }
    }

    public static final void showTextOnceMask(String text, int mask) {
        if (enabled && (shownMask & mask) == 0) {
            shownMask |= mask;
            addText(text);
        }
    }

    public static final void addText(String text) {
        if (!enabled) {
            return;
        }

        if (lineCount == 16) {
            return;
        }

        if (lineCount > 0) {
            // Pad the last entry so the new one starts off the right screen edge
            int y = lineBaseY;
            int lines = lineTexts.length;
            for (int i = 0; i < lineCount; i++) {
                int idx = (lineHead + i) % lines;
                y += lineWidths[idx];
            }
            int lastWidth = Math.max(0, BaseScreen.screenWidth - y);
            int lastIdx = (lineHead + lineCount - 1) % 16;
            lineWidths[lastIdx] += lastWidth;
        }

        int tail = (lineHead + lineCount) % 16;
        lineWidths[tail] = TextRenderer.textWidth(6, text) + 4 * TextRenderer.charWidth(6, 'A');
        lineTexts[tail] = text;
        lineCount++;
    }

    public static final void drawText() {
        if (lineCount == 0) {
            return;
        }
        Graphics g;
        (g = GMIDlet.graphics).setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

        int left = 0;
        int top = 0;
        int right = BaseScreen.screenWidth;
        int baseWidth = left + lineBaseY;
        int textBaseY = textTop + (fontHeight - TextRenderer.getFontHeight(6)) / 2 + 4;
        int lines = lineCount;
        int lineIndex = lineHead;
        int total = lineTexts.length;

        // Drop entries that have scrolled fully off the left edge
        int start = 0;
        for (start = 0; start < lines;
                ++start) {
            int idx = (lineIndex + start) % total;
            int width = lineWidths[idx];
            if (baseWidth + width > 0) {
                break;
            }
            baseWidth += width;
            lineHead = (lineHead + 1) % total;
            -- lineCount;
            lineBaseY = baseWidth;
            if (lineCount == 0) {
                lineBaseY = (right - left);
                return;
            }
        }

        int total2width = 0;
        int idx = start;
        total2width = baseWidth;
        for (; idx < lines; idx++) {
            int i2 = (lineIndex + idx) % total;
            total2width += lineWidths[i2];
            if (total2width >= (right - left)) {
                lines = idx + 1;
                break;
            }
        }

        BaseScreen.drawTiled(
                0,
                textTop,
                BaseScreen.screenWidth,
                fontHeight,
                GMIDlet.images[5]);

        idx = start;
        while (idx < lines) {
            int i2 = (lineIndex + idx) % total;
            String text = lineTexts[i2];
            int width = lineWidths[i2];
            TextRenderer.drawText(6, text, baseWidth, textBaseY, 20);
            baseWidth += width;
            ++idx;
        }

        lineBaseY -= lineGap;
    }

    public static final void startDialog(int index, int duration) {
        int portrait = 7 + index;
        if (portrait > 10) {
            portrait = 10;
        }
        dialogPortrait = portrait;
        dialogSpeaker = MainMenu.labels[8 + index];
        dialogActive = true;
        dialogStartTime = BaseCanvas.time;
        dialogDuration = duration;
        dialogTimer = 50;
    }

    private void drawDialog() {
        Graphics g;
        (g = GMIDlet.graphics).setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

        byte oldScale = TextRenderer.charSpacing[dialogPortrait];
        dialogTimer -= 10;
        if (dialogTimer < 1) {
            dialogTimer = 1;
        }
        TextRenderer.charSpacing[dialogPortrait] = dialogTimer;
        TextRenderer.drawText(dialogPortrait, dialogSpeaker, BaseScreen.screenWidth >> 1, textAreaY, 17);
        TextRenderer.charSpacing[dialogPortrait] = oldScale;
    }

    public static final void loadBackground(int index) {
        if (bgCurrent != index) {
            bgCurrent = index;
            bgTopImage = null;
            bgBottomImage = null;
            bgTopImage = BaseScreen.loadImage("/bg" + bgIndexA[index]);
            bgBottomImage = BaseScreen.loadImage("/bg" + bgIndexB[index]);
        }
    }

    public static final void selectType(int type) {
        for (int i = 0; i < bgKeys.length; i++) {
            if (bgKeys[i] == type) {
                loadBackground(i);
                return;
            }
        }
    }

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
            y = bgTopImage.getHeight() - 10;
            do {
                g.drawImage(bgBottomImage, x, y, 0);
                x += w;
            } while (x < clipW);
        }
    }

    public static final Sprite getSprite(int index) {
        Sprite sprite;
        (sprite = Sprite.sprites[index]).visible = true;
        sprite.active = true;
        return sprite;
    }

    public void onSelect(int index) {
    }

    public static final void showStatus(int category) {
        BaseCanvas.selectedMode = 0;
        dialogActive = false;
        byte index;
        String[] texts;
        byte[] levels;
        switch (category) {
            case 0:
                texts = MainMenu.extraTexts;
                levels = unitCategory;
                break;
            case 1:
                texts = MainMenu.descriptions;
                levels = itemKindFlags;
                break;
            case 2:
                texts = MainMenu.tips;
                levels = scriptArg12;
                break;
            default:
                throw new IllegalStateException();
        }
        bannerSubState = 0; // Reset to default slide-in mode
        index = levels[pageIndex];
        if (index == -1) {
            bannerSubState = 1; // No extra text, use static mode
            texts = MainMenu.modeNames;
        }
        if (MainMenu.menuState == 4) {
            texts = MainMenu.modeNames;
            index = 12;
        }
        StringBuffer sb;
        (sb = new StringBuffer(BaseScreen.strings[39])).append(' ');
        sb.append(pageIndex + 1);
        String top = sb.toString();
        if (MainMenu.menuState == 4) {
            top = "";
        }

        String levelText = null;
        if (index != -1) {
            sb.setLength(0);
            sb.append(' ');
            sb.append(texts[index]);
            levelText = sb.toString();
        }
        showBanner(top, levelText);
    }

    public final boolean isBannerDone(int index) {
        return this.tickBanner();
    }

    private static void loadTitle() {
        titleSprite = getSprite(38);
        titleSprite.setFrame(0, 0);
        titleImage = titleSprite.getFrameImage(0);
        titleHeight = titleImage.getHeight();
        Image digits;
        digitWidth = (digits = GMIDlet.images[6]).getWidth() / "0123456789/%:+".length();
        digitHeight = digits.getHeight();
    }

    public final void drawTitle(int y) {
        int fullWidth = titleImage.getWidth();
        int fullHeight = titleImage.getHeight();
        int leftW = titleSprite.getWidth();
        int rightOffset = titleSprite.getLeft();
        Graphics g = GMIDlet.graphics;
        int screenW = BaseScreen.screenWidth;
        g.setClip(0, 0, screenW, BaseScreen.screenHeight);
        int sx = 0;
        int sy = 0;
        int leftWidth = leftW;
        int rightX = screenW - (fullWidth - rightOffset);
        int rightWidth = fullWidth - rightOffset;
        BaseScreen.drawRegion(g, titleImage, 0, sy, leftWidth, fullHeight, 0, y);
        BaseScreen.drawRegion(g, titleImage, rightOffset, sy, rightWidth, fullHeight, rightX, y);
        // Fill the middle by repeating the centre slice of the image
        int midX = sx + leftWidth;
        int midWidth = screenW - (leftWidth + rightWidth);
        int midHeight = fullHeight;
        int srcX = leftW;
        int srcY = 0;
        int srcWidth = rightOffset - leftW;
        int srcHeight = fullHeight;
        BaseScreen.drawRegionAt(midX, y, midX, y, midWidth, midHeight, titleImage, srcX, srcY, srcWidth, srcHeight);
    }

    public static final int drawGlyphs(Image image, String alphabet, char[] text, int length, int x, int y, int align) {
        int total = alphabet.length();
        int glyphW = image.getWidth() / total;
        int glyphH = image.getHeight();
        int totalWidth = length * glyphW;
        switch (align) {
            case 1:
                x -= totalWidth / 2;
                break;
            case 8:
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

    public static final void initBanner(int spriteId) {
        bannerSprite = getSprite(spriteId);
        bannerSprite.setFrame(0, 0);
        bannerStartX = screenOffset - bannerSprite.getHeight();
        bannerEndX = BaseScreen.screenWidth - bannerSprite.getWidth();
        bannerExitX = 0 - bannerSprite.getLeft();
        bannerCenterX = BaseScreen.screenWidth / 2 - bannerSprite.getWidth();
        bannerSprite.setFrame(3, 0);
        // Text panel spans 85% of the screen width, centered
        textPanelWidth = 85 * BaseScreen.screenWidth / 100;
        textPanelX = (BaseScreen.screenWidth - textPanelWidth) / 2;
        textPanelY = bannerStartX + bannerSprite.getHeight();
        // Reset to slide-in mode
        bannerSubState = 0;
    }

    public static final void showBanner(String topText, String bottomText) {
        BaseCanvas.lastKey = 0;
        BaseScreen.heldKey = 0;
        bannerState = 1;
        bannerSprite.setSequence(1, false);
        bannerSprite.sequence = 1;
        bannerX = bannerEndX;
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

    public static final boolean tickBanner() {
        if (bannerState == 0)
            return true;

        int curKey, lastKey;
        curKey = BaseScreen.heldKey;
        lastKey = BaseCanvas.lastKey;
        boolean curSoft = (curKey == GMIDlet.keyCodes[12]) || (curKey == GMIDlet.keyCodes[3])
                || (curKey == 53);
        boolean lastSoft = (lastKey == GMIDlet.keyCodes[12]) || (lastKey == GMIDlet.keyCodes[3])
                || (lastKey == 53);
        if (!curSoft && !lastSoft) {
            switch (bannerState) {
                case 1:
                    // Special mode: No slide animation, just pop up / static mode
                    if (bannerSubState == 1) {
                        bannerSprite.visible = false;
                        int wt = (int) System.currentTimeMillis();
                        int elapsed = wt - bannerTimestamp;
                        if (elapsed > 1000) {
                            bannerSprite.visible = true;
                            bannerState = 5;
                            bannerTimestamp = (int) System.currentTimeMillis();
                        }
                        return false;
                    }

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
                    int wt = (int) System.currentTimeMillis();
                    int elapsed = wt - bannerTimestamp;
                    if (elapsed > bannerHold) {
                        bannerState = 4;
                        if (bannerSubState == 1) bannerState = 0; // Disappear directly for special mode
                        bannerSprite.setSequence(4, false);
                    }
                    break;
            }

            if (bannerState != 0) {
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

    public static final void drawBanner() {
        Sprite bannerSprite;
        if ((bannerSprite = StageScreen.bannerSprite) != null && bannerSprite.visible) {
            if (bannerSubState == 0) {
                bannerSprite.paintAt(bannerX, bannerStartX);
            }
            if (bannerSprite.sequence == 3 || bannerSubState == 1) {
                int px = textPanelX;
                int py = textPanelY - textPanelHeight;
                int pw = textPanelWidth;
                int ph = textPanelHeight;
                py += 2;

                Graphics g;
                (g = GMIDlet.graphics).setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

                int corner = Math.min(pw, ph) / 4;
                int adjust = corner + 4;
                g.setColor(0xFFFFFF);
                g.fillRoundRect(px - corner, py - (adjust >> 1), pw + 2 * corner, ph + adjust, pw, ph);
                g.setColor(0x0);
                g.drawRoundRect(px - corner, py - (adjust >> 1), pw + 2 * corner, ph + adjust, pw, ph);

                int cx = px + pw / 2;
                int cy = py + 6;
                int linesCount = bannerLines.length;
                int fontH = TextRenderer.getFontHeight(6);
                for (int i = 0; i < linesCount; i++) {
                    TextRenderer.drawText(6, bannerLines[i], cx, cy, 17);
                    cy += fontH;
                }
            }

            if (BaseScreen.overlayImage != null) {
                int imgIdx = 2;
                int x = 0;
                if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
                    x = BaseScreen.screenWidth - GMIDlet.getImageWidth(imgIdx);
                }
                GMIDlet.drawImageAt(imgIdx, x, BaseScreen.screenHeight, 36);
            }

            int indicatorY = BaseScreen.screenHeight - 1;
            if (GMIDlet.keyCodes[12] == GMIDlet.keyCodes[0]) {
                TextRenderer.drawText(0, BaseScreen.strings[40], 0, indicatorY, 36);
            } else {
                int sw = BaseScreen.screenWidth;
                TextRenderer.drawText(0, BaseScreen.strings[40], sw, indicatorY, 40);
            }
        }
    }
}
