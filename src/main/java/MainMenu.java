/*
 * Runs the game's menu layer. It builds the root, pause, mode, career, options, statistics, medal
 * and dialog panels, and reacts to their commands through onCommand and to focus changes through
 * onFocusMoved. Career progress for each of the four modes lives in static arrays indexed by
 * selectedMode, and it is saved and loaded through writeProgress and readProgress. buildRootMenu
 * must run before anything else, because it calls initScreen and creates every element that
 * onCommand compares by identity. Starting a level sets gameType and StageScreen.levelIndex;
 * createStage then picks the stage class for the mode, and onLevelDone updates progress and chains
 * the stats panel and the medal panel.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends BaseScreen {
    /**
     * Caption indices for the two states of the hints toggle, selected by its index 0 or 1.
     */
    private static final int[] offOnLabels = {
        8, 7
    };

    /**
     * One caption per sound level, picked by the level number. Entry 0 stays null until
     * loadStrings fills it from strings[8]; the other entries are bar strings that grow with the
     * level.
     */
    private String[] soundLevelLabels;

    /**
     * Indices into labels for the two states of the music repeat toggle; buildRootMenu points that
     * toggle's labels at the labels array.
     */
    private static final int[] musicRepeatLabels = {
        16, 17
    };

    private UiElement modeButton0;
    private UiElement modeButton1;
    private UiElement modeButton2;
    private UiElement modeButton3;
    private UiElement exitButton;
    private UiElement helpButton;
    private UiElement aboutButton;
    private UiElement statisticsButton;
    private UiElement restartButton;
    private UiElement menuKey;
    private UiElement backKey;
    private UiElement backToPauseKey;
    private MenuPanel modeMenu;
    private UiElement practiceButton;
    private UiElement quickGameButton;
    private UiElement careerButton;
    private UiElement endlessButton;
    private MenuPanel careerMenu;
    private UiElement newCareerButton;
    private UiElement newCareerYesKey;
    private UiElement continueCareerButton;
    private UiElement careerStatsButton;
    private UiElement backToCareerMenuKey;
    private UiElement continueToCareerMenuKey;
    private UiElement quitLevelButton;
    private UiElement resumeButton;
    private UiElement quitLevelYesKey;
    private UiElement exitYesKey;
    private UiElement linkYesKey;
    private UiElement optionsButton;
    private UiElement optionsBackKey;
    private UiElement soundSelector;
    private UiElement musicRepeatToggle;
    private UiElement keyToggle;
    private UiElement languageSelector;
    private UiElement hintsToggle;
    private UiElement continueToMedalKey;
    private UiElement platformLinkButton;
    private UiElement bonusLinkButton;
    private UiElement continueToBonusKey;
    private UiElement careerDoneKey;
    private UiElement demoLinkKey;
    /**
     * Set by any option edit and cleared on entering the options panel. It decides whether
     * saveSettings runs when that panel is left.
     */
    private boolean settingsChanged;
    /**
     * True once a career is completed while linkUrl exists, or once the matching code is typed. It
     * is persisted with the progress and decides whether bonusLinkButton sits in the root menu.
     */
    private boolean bonusUnlocked;
    public static String[] labels;
    public static String[] modeTexts;
    public static String[] unitIntros;
    public static String[] itemIntros;
    public static String[] scriptIntros;
    /**
     * Mode index from 0 to 3, used to index every per-mode array below; mode 3 is the mixed mode
     * that createStage maps onto the other three.
     */
    public static int selectedMode;
    /**
     * Set by onCommand: 1 practice, 2 quick game, 3 career, 4 endless. Only 3 advances career
     * progress in onLevelDone.
     */
    public static int gameType;
    /**
     * Sound level restored when sound is switched back on from a panel flagged 0x2000. It is read
     * from saved state and raised to at least 1 before use.
     */
    private int savedSoundLevel = 1;
    /**
     * Per-mode hint counters copied to and from StageScreen.shownHints; practice runs never write
     * them back.
     */
    public static int[] shownHints = new int[4];
    /**
     * Per-mode index of the next career stage. Reaching countStages(mode) means the career is
     * complete.
     */
    public static int[] careerLevel = new int[4];
    /**
     * Per-mode flag, 0 or 1, set after the first career level ends, whether it was won or lost.
     */
    public static int[] careerStarted = new int[4];
    public static int[] careerScore = new int[4];
    /**
     * Per-mode medal tallies packed one byte per medal rank, rank r occupying bits 8r to 8r+7;
     * onLevelDone adds 1 << 8*rank.
     */
    public static int[] medalCounts = new int[4];
    /**
     * Per-mode packed block-medal counters; see updateBlockMedals for the layout.
     */
    public static int[] blockMedals = new int[4];

    private Image headerImage;
    private Sprite focusSprite;
    private Sprite mascotSprite;
    private Sprite medalSprite;
    private Sprite statsSprite;
    private int menuX;
    /**
     * Half of the focus sprite's extent to the right of its origin, computed in initScreen and
     * used to indent menu content.
     */
    private int focusMargin;
    /**
     * Mascot position, chosen so its current frame sits flush with the bottom-right screen corner.
     */
    private int mascotX;
    private int mascotY;
    /**
     * URL opened when the link dialog's left key is chosen; set just before that dialog is shown.
     */
    private String pendingUrl;
    /**
     * Value of StageScreen.hintsEnabled before the mode or career menu forced it on; onHide
     * restores it.
     */
    private boolean savedHintsEnabled;

    /**
     * Sprite set currently loaded. It starts at 0, meaning nothing is loaded yet, which makes the
     * first loadSpriteSet call load the menu groups.
     */
    private int loadedSpriteSet;
    private MenuPanel statsPanel;
    private MenuPanel medalPanel;
    private MenuPanel modeStatsPanel;
    private MenuPanel linkDialog;

    /**
     * Hints option 32 defaults to on and sound starts disabled until a sound level is chosen.
     */
    public MainMenu() {
        GMIDlet.setOption(32, 1);
        SoundManager.enabled = false;
        soundLevelLabels = new String[]{null, "//", "////", "//////"};
    }

    /**
     * The order matters: all four modes are reset before loadProgress, so missing data or a save
     * with a wrong version byte leaves every counter at zero. The first loadSpriteSet call moves
     * from set 0 and loads the menu sprite groups before the sprites below are fetched.
     */
    private void initScreen() {
        resetProgress(0);
        resetProgress(1);
        resetProgress(2);
        resetProgress(3);
        loadProgress();
        loadSpriteSet(1, true);
        headerImage = GMIDlet.images[0];
        statsSprite = StageScreen.getSprite(42);
        statsSprite.setSequence(0, false);
        focusSprite = StageScreen.getSprite(0);
        focusSprite.fixed = true;
        focusSprite.loop = true;
        focusSprite.setSequence(0, false);
        // focusMargin is half of width minus left. For example, width 20 with left 8 gives 6.
        focusMargin = focusSprite.getWidth() - focusSprite.getLeft();
        focusMargin /= 2;
        mascotSprite = StageScreen.getSprite(1);
        // Setting sequence to -1 guarantees that updateMascot(0) sees a change and positions the
        // mascot.
        mascotSprite.sequence = -1;
        updateMascot(0);
        // Panel content starts two margins right of the centred header's left edge. For example, a
        // 176 px screen, a 160 px header and margin 6 give 12 + 8 = 20.
        menuX = focusMargin * 2 + (screenWidth - headerImage.getWidth()) / 2;
        StageScreen.initTitle();
        StageScreen.loadBackground(0);
    }

    /**
     * item % 3 picks the mascot animation. Math.max maps a negative item such as -1 to sequence 0.
     * The frame, position and sequence are reset only when the sequence actually changes, so
     * calling this on every paint does not restart the animation.
     */
    private void updateMascot(int item) {
        int sequence = Math.max(0, item % 3);
        if (mascotSprite.sequence != sequence) {
            mascotSprite.mode = 1;
            mascotSprite.setFrame(sequence, 0);
            mascotX = screenWidth - mascotSprite.getWidth();
            mascotY = screenHeight - mascotSprite.getHeight();
            mascotSprite.setSequence(sequence, false);
        }
    }

    /**
     * Digits arrive one per byte, first digit highest, and digits gives their count. Any code
     * returns true except a non-9-prefixed code whose length is not 2.
     */
    public final boolean onCodeTyped(int code, int digits) {
        // top byte 9: jump straight to the stage given by two decimal digits
        if((code >>> digits * 8 - 8) == 9) {
            int stageDigits;
            // The low bytes hold two digits that form a 1-based stage number. For example, with
            // digits 3 and code 0x090102, the remainder is 0x0102, giving 1*10 + 2 - 1 = index 11,
            // which is then clamped to the mode's last stage.
            int index = MathUtil.clamp(((stageDigits = code & (1 << digits * 8 - 8) - 1) >> 8 & 0xff) * 10 + (stageDigits & 0xff) - 1, 0, countStages(selectedMode) - 1);
            careerLevel[selectedMode] = index;
            return true;
        }
        if(digits != 2)
            return false;
        switch(code) {
        case 265:
        case 513:
        case 514:
        case 515:
        case 516:
        case 519:
        case 1030:
        case 1284:
        case 1286:
        case 1800:
        case 2056:
            // These codes are passed to the running stage only while state is 4; otherwise they
            // are swallowed.
            if(state == 4)
                activeStage.onCode(code);
            break;

        case 1285:
            setOverlay(true, true);
            MathUtil.reset();
            break;

        case 1289:
            // Jumps the selected mode's career to its last stage.
            careerLevel[selectedMode] = countStages(selectedMode) - 1;
            break;

        case 1799:
            // Unlocks the bonus link only once, and only when a link URL is configured.
            if(!bonusUnlocked && linkUrl != null) {
                bonusUnlocked = true;
                unlockBonus();
            }
            break;
        }
        return true;
    }

    /**
     * Demo builds have a single stage. The mixed mode counts as long as the longest of the three
     * lists, so createStage must clamp its index. Any mode outside 0 to 3 yields 0.
     */
    public static final int countStages(int mode) {
        if(demoMode)
            return 1;
        int count = 0;
        switch(mode) {
        case 0:
            count = StageScreen.unitType.length;
            break;

        case 1:
            count = StageScreen.itemType.length;
            break;

        case 2:
            count = StageScreen.scriptType.length;
            break;

        case 3:
            count = Math.max(StageScreen.unitType.length, Math.max(StageScreen.itemType.length, StageScreen.scriptType.length));
            break;
        }
        return count;
    }

    /**
     * Commands are matched by element identity in a fixed order, and most branches return at once.
     * Practice, quick game and endless do not return, so the checks after them still run.
     */
    public final void onCommand(UiElement uiElement, MenuPanel menuPanel) {
        int soundOn = 0;
        if(uiElement == null)
            return;
        // Flag 0x1000 marks the language panel from buildLanguagePanel. Each entry's choiceValue
        // is its language index, and the choice is saved and the texts rebuilt before moving on to
        // the start panel.
        if((menuPanel.flags & 0x1000) != 0) {
            currentLanguage = uiElement.choiceValue;
            saveSettings();
            reloadTexts();
            layoutPanels();
            setPanel(buildStartPanel());
            return;
        }
        // Panels flagged 0x2000 are answered as sound on or off. Any positive choiceValue turns
        // sound on at savedSoundLevel, raised to at least 1.
        if((menuPanel.flags & 0x2000) != 0) {
            if(uiElement.choiceValue > 0)
                soundOn = 1;
            if(soundOn != 0) {
                savedSoundLevel = Math.max(1, savedSoundLevel);
                setSoundLevel(savedSoundLevel);
            } else {
                setSoundLevel(0);
            }
            return;
        }
        if(uiElement == continueToMedalKey) {
            setPanel(medalPanel);
            return;
        }
        if(uiElement == restartButton) {
            // Endless restarts from the first stage; other types replay the current levelIndex.
            if(gameType == 4)
                StageScreen.levelIndex = 0;
            startStage();
            return;
        }
        if(uiElement == practiceButton) {
            gameType = 1;
            StageScreen.levelIndex = Math.min(careerLevel[selectedMode], countStages(selectedMode) - 1);
            StageScreen.shownHints = shownHints[selectedMode];
            startStage();
        }
        if(uiElement == quickGameButton) {
            gameType = 2;
            // Quick game picks a random stage up to the furthest one reached in the career, capped
            // at the mode's last stage; demo builds always use stage 0.
            StageScreen.levelIndex = MathUtil.randomRange(0, Math.min(careerLevel[selectedMode], countStages(selectedMode) - 1));
            if(demoMode)
                StageScreen.levelIndex = 0;
            StageScreen.shownHints = shownHints[selectedMode];
            startStage();
        }
        if(uiElement == endlessButton) {
            gameType = 4;
            StageScreen.levelIndex = 0;
            StageScreen.shownHints = shownHints[selectedMode];
            startStage();
        }
        if(uiElement == careerButton) {
            gameType = 3;
            rebuildCareerMenu();
            setPanel(careerMenu);
            return;
        }
        if(uiElement == careerStatsButton) {
            buildCareerStats();
            statsPanel.leftSoftKey = null;
            statsPanel.rightSoftKey = backToCareerMenuKey;
            setPanel(statsPanel);
            return;
        }
        // With no career started, "new career" needs no confirmation and behaves like its yes key.
        if(uiElement == newCareerButton && careerStarted[selectedMode] == 0)
            uiElement = newCareerYesKey;
        if(uiElement == newCareerYesKey) {
            resetProgress(selectedMode);
            rebuildCareerMenu();
            // Modes 0 to 2 show their intro text modeTexts[mode*2] with continue as the left key.
            // The mixed mode skips the intro and falls through to start the stage.
            if(selectedMode != 3) {
                setPanel(newPopup(continueCareerButton, null, modeTexts[selectedMode * 2]));
                return;
            }
            uiElement = continueCareerButton;
        }
        if(uiElement == continueCareerButton) {
            gameType = 3;
            StageScreen.shownHints = shownHints[selectedMode];
            StageScreen.levelIndex = careerLevel[selectedMode];
            startStage();
            return;
        }
        if(uiElement == newCareerButton) {
            setPanel(newPopup(newCareerYesKey, careerMenu, strings[42]));
            return;
        }
        if(uiElement == modeButton0) {
            selectedMode = 0;
            setPanel(modeMenu);
            return;
        }
        if(uiElement == modeButton1) {
            selectedMode = 1;
            setPanel(modeMenu);
            return;
        }
        if(uiElement == modeButton2) {
            selectedMode = 2;
            setPanel(modeMenu);
            return;
        }
        if(uiElement == modeButton3) {
            selectedMode = 3;
            rebuildCareerMenu();
            setPanel(careerMenu);
            return;
        }
        if(uiElement == careerDoneKey) {
            setPanel(buildCareerDoneDialog());
            return;
        }
        if(uiElement == continueToBonusKey) {
            setPanel(buildBonusNotice());
            return;
        }
        if(uiElement == bonusLinkButton) {
            pendingUrl = linkUrl;
            linkDialog = newPopup(linkYesKey, rootPanel, labels[6]);
            setPanel(linkDialog);
            return;
        }
        if(uiElement == platformLinkButton) {
            pendingUrl = platformUrl;
            linkDialog = newPopup(linkYesKey, rootPanel, strings[25]);
            setPanel(linkDialog);
            return;
        }
        // Confirming the link dialog asks the platform to open pendingUrl, ignores any failure,
        // and then closes the application.
        if(menuPanel == linkDialog && uiElement == linkDialog.leftSoftKey) {
            try {
                GMIDlet.instance.platformRequest(pendingUrl);
            }
            catch(Exception e) { }
            GMIDlet.instance.destroyApp(true);
            return;
        }
        if(uiElement == statisticsButton) {
            buildModeStats();
            setPanel(modeStatsPanel);
            return;
        }
        if(uiElement == resumeButton) {
            resume();
            return;
        }
        if(uiElement == aboutButton) {
            // The same about and help buttons appear in both root and pause menus. The back key
            // returns to the pause menu when opened from there.
            setPanel(buildAboutText(null, menuPanel != pauseMenu ? backKey : backToPauseKey));
            return;
        }
        if(uiElement == helpButton) {
            setPanel(buildHelpText(null, menuPanel != pauseMenu ? backKey : backToPauseKey));
            return;
        }
        if(uiElement == exitButton) {
            setPanel(newPopup(exitYesKey, rootPanel, strings[33]));
            return;
        }
        if(uiElement == exitYesKey) {
            quit();
            return;
        }
        if(uiElement == quitLevelButton) {
            setPanel(newPopup(quitLevelYesKey, pauseMenu, strings[11]));
            return;
        }
        if(uiElement == quitLevelYesKey) {
            // Result 3 marks a quit, which makes onLevelDone return straight to the root panel.
            BaseCanvas.levelResult = 3;
            onLevelDone();
            return;
        }
        if(uiElement == optionsButton) {
            settingsChanged = false;
            setPanel(buildOptionsPanel());
            return;
        }
        if(uiElement == soundSelector) {
            settingsChanged = true;
            setSoundLevel(soundSelector.index);
            return;
        }
        if(uiElement == musicRepeatToggle) {
            settingsChanged = true;
            setMusicOnce(musicRepeatToggle.index);
            return;
        }
        if(uiElement == keyToggle) {
            GMIDlet.setOption(4, keyToggle.index);
            return;
        }
        if(uiElement == languageSelector) {
            settingsChanged = true;
            currentLanguage = (byte)languageSelector.index;
            reloadTexts();
            layoutPanels();
            return;
        }
        if(uiElement == hintsToggle) {
            settingsChanged = true;
            GMIDlet.setOption(32, hintsToggle.index);
            boolean enabled = GMIDlet.getOptionState(32) == 1;
            // Switching hints from off to on clears every mode's shown-hint counter so the hints
            // appear again.
            if(!StageScreen.hintsEnabled && enabled) {
                for(int j = 0; j < 4; j++)
                    shownHints[j] = 0;

                StageScreen.shownHints = 0;
            }
            StageScreen.hintsEnabled = enabled;
            StageScreen.initText();
            return;
        }
        // Settings are written only if something changed while the panel was open. optionsBackKey
        // is rebuilt each time buildOptionsPanel runs.
        if(uiElement == optionsBackKey) {
            if(settingsChanged)
                saveSettings();
            optionsBackKey = null;
            if(languageSelector != null)
                languageSelector.top = 0;
        }
    }

    /**
     * On panels flagged 0x200 the focused item is drawn 4 px further left and the previously
     * focused one is moved back. When old and next are the same element, as onShow passes them,
     * the shifts cancel.
     */
    public final void onFocusMoved(MenuPanel menuPanel, UiElement old, UiElement next) {
        if((menuPanel.flags & 0x200) != 0) {
            if(old != null)
                old.left += 4;
            if(next != null)
                next.left -= 4;
        }
        // In the mode menu, each focused button replaces the description text. Endless shows a
        // different text in mode 2.
        if(menuPanel == modeMenu) {
            StageScreen.initText();
            if(next == practiceButton) {
                StageScreen.addText(labels[41]);
                return;
            }
            if(next == quickGameButton) {
                StageScreen.addText(labels[19]);
                return;
            }
            if(next == endlessButton) {
                if(selectedMode == 2)
                    StageScreen.addText(labels[21]);
                else
                    StageScreen.addText(labels[18]);
                return;
            }
            if(next == careerButton)
                StageScreen.addText(labels[20]);
        }
    }

    /**
     * Arrows are cut from image 1, using half its width as both offsets. For example, with a
     * 176x208 screen and a 16 px image: x = 84, downY = 208 - 2 - 8 = 198, upY = 198 - 10 = 188,
     * and the side arrows sit at y = 100. Nothing is drawn when no direction is requested.
     */
    public static final void drawScrollArrows(MenuPanel menuPanel, boolean down, boolean up, boolean left, boolean right) {
        if(!down && !up && !left && !right)
            return;
        int halfWidth = GMIDlet.getImageWidth(1) >> 1;
        int halfSize = GMIDlet.getImageWidth(1) >> 1;
        int x = (screenWidth - halfWidth) / 2;
        int downY = (screenHeight - 2) - halfSize;
        if(down)
            GMIDlet.drawImageRegion(1, x, downY, 1, 2, 0, 1);
        int upY = downY - (2 + halfSize);
        if(up)
            GMIDlet.drawImageRegion(1, x, upY, 1, 2, 0, 0);
        int sideY = (screenHeight - halfSize) / 2;
        if(left)
            GMIDlet.drawImageRegion(1, 0, sideY, 2, 1, 0, 0);
        int rightX = screenWidth - halfWidth;
        if(right)
            GMIDlet.drawImageRegion(1, rightX, sideY, 2, 1, 1, 0);
    }

    /**
     * Option 64 stores the repeat setting and maps to SoundManager.mode 4 or 0. Menu music, track
     * 0, restarts only on menus, with no active stage, and only when sound is enabled; an
     * unchanged value does nothing.
     */
    private void setMusicOnce(int once) {
        if(once == GMIDlet.getOptionState(64))
            return;
        GMIDlet.setOption(64, once);
        SoundManager.mode = once != 0 ? 4 : 0;
        if(SoundManager.enabled && activeStage == null)
            SoundManager.play(0);
    }

    /**
     * Menu music starts only on a transition from disabled to enabled while no stage is running,
     * so changing between non-zero levels does not restart it.
     */
    private void setSoundLevel(int level) {
        boolean wasEnabled = SoundManager.enabled;
        SoundManager.setLevel(level);
        if(!wasEnabled && SoundManager.enabled && activeStage == null)
            SoundManager.play(0);
    }

    private void resetProgress(int mode) {
        shownHints[mode] = 0;
        careerLevel[mode] = 0;
        careerStarted[mode] = 0;
        careerScore[mode] = 0;
        medalCounts[mode] = 0;
        blockMedals[mode] = 0;
    }

    /**
     * The menu is rebuilt from scratch. Continue appears only for a started career that has not
     * passed the mode's last stage.
     */
    private void rebuildCareerMenu() {
        careerMenu.items.removeAllElements();
        int started = careerStarted[selectedMode];
        int count = countStages(selectedMode);
        if(started != 0 && careerLevel[selectedMode] < count)
            careerMenu.add(continueCareerButton);
        careerMenu.add(newCareerButton);
        careerMenu.add(careerStatsButton);
        careerMenu.layout();
    }

    public final MenuPanel buildStartPanel() {
        return buildSoundPanel(rootPanel, 6);
    }

    /**
     * initScreen runs first, so saved progress and sprites are ready before bonusUnlocked and the
     * layout values are used. Flag 1 reserves and draws the header, 0x200 enables the focus shift,
     * and 0x4000 enables the mascot in paintBackground.
     */
    public final MenuPanel buildRootMenu() {
        initScreen();
        MenuPanel menuPanel = newPanel();
        menuPanel.flags |= 0x4201;
        modeButton0 = newButton(0, 0);
        modeButton1 = newButton(1, 0);
        modeButton2 = newButton(2, 0);
        modeButton3 = newButton(3, 0);
        optionsButton = newButton(18, 1);
        statisticsButton = newButton(32, 1);
        helpButton = newButton(2, 1);
        aboutButton = newButton(3, 1);
        exitButton = newButton(1, 2);
        modeButton0.labels = labels;
        modeButton1.labels = labels;
        modeButton2.labels = labels;
        modeButton3.labels = labels;
        soundSelector = new UiElement(0, -1, soundLevelLabels);
        soundSelector.captionIndex = 21;
        musicRepeatToggle = new UiElement(0, musicRepeatLabels, null);
        musicRepeatToggle.captionIndex = 15;
        musicRepeatToggle.labels = labels;
        // The language selector exists only when there is more than one language; with a single
        // language it stays null and buildOptionsPanel skips it.
        if(languageCount > 1) {
            int[] languageStates = new int[languageCount];
            for(int i = 0; i < languageCount; i++)
                languageStates[i] = 0;

            languageSelector = new UiElement(0, languageStates, null);
            languageSelector.captionIndex = 19;
        }
        hintsToggle = new UiElement(0, offOnLabels, null);
        hintsToggle.captionIndex = 23;
        resumeButton = new UiElement(0, 14);
        quitLevelButton = new UiElement(0, 4);
        quitLevelYesKey = new UiElement(0, 9, menuPanel);
        exitYesKey = new UiElement(0, 9, menuPanel);
        linkYesKey = new UiElement(0, 9, menuPanel);
        menuKey = new UiElement(3, 17, menuPanel);
        backKey = new UiElement(3, 5, menuPanel);
        restartButton = new UiElement(0, 37);
        menuPanel.add(modeButton0);
        menuPanel.add(modeButton1);
        menuPanel.add(modeButton2);
        menuPanel.add(modeButton3);
        menuPanel.add(newImageItem(0, Graphics.LEFT));
        menuPanel.add(statisticsButton);
        menuPanel.add(optionsButton);
        menuPanel.add(helpButton);
        menuPanel.add(aboutButton);
        menuPanel.add(newImageItem(1, Graphics.LEFT));
        // The platform link is added only when a platform URL exists. The bonus link joins the
        // root menu now only if already unlocked; otherwise unlockBonus inserts it later before
        // the exit button.
        if(platformUrl != null) {
            platformLinkButton = newButton(24, 2);
            menuPanel.add(platformLinkButton);
        }
        if(linkUrl != null) {
            bonusLinkButton = newButton(5, 2);
            bonusLinkButton.labels = labels;
            if(bonusUnlocked)
                menuPanel.add(bonusLinkButton);
            else
                continueToBonusKey = newButton(31, 1);
        }
        menuPanel.add(exitButton);
        menuPanel.layout();
        // The pause menu reuses optionsButton and helpButton, so onCommand tells the two menus
        // apart through the menuPanel argument.
        pauseMenu = newPanel();
        pauseMenu.flags |= 0x201;
        pauseMenu.add(resumeButton);
        pauseMenu.add(restartButton);
        pauseMenu.add(optionsButton);
        pauseMenu.add(helpButton);
        pauseMenu.add(quitLevelButton);
        pauseMenu.layout();
        backToPauseKey = new UiElement(3, 5, pauseMenu);
        practiceButton = newButton(26, 1);
        quickGameButton = newButton(29, 1);
        careerButton = newButton(30, 1);
        endlessButton = newButton(27, 1);
        modeMenu = newPanel();
        modeMenu.flags |= 0x4200;
        modeMenu.flags |= 1;
        modeMenu.rightSoftKey = new UiElement(3, 5, menuPanel);
        modeMenu.add(quickGameButton);
        modeMenu.add(careerButton);
        modeMenu.add(endlessButton);
        modeMenu.layout();
        // The stats panel replaces the default flags with 16, so neither the header nor the focus
        // sprite is drawn on it.
        statsPanel = new MenuPanel(screenWidth - 4, screenHeight, -1, -1);
        statsPanel.contentX = 0;
        statsPanel.itemGap = 4;
        statsPanel.flags = 16;
        statsPanel.anchor = Graphics.TOP | Graphics.HCENTER;
        statsPanel.listener = this;
        continueToMedalKey = newButton(31, 1);
        medalPanel = new MenuPanel(screenWidth - 4, screenHeight, -1, -1);
        medalPanel.contentX = 0;
        medalPanel.itemGap = 16;
        medalPanel.flags = 16;
        medalPanel.anchor = Graphics.TOP | Graphics.HCENTER;
        medalPanel.listener = this;
        modeStatsPanel = new MenuPanel(screenWidth - 4, screenHeight, -1, -1);
        modeStatsPanel.flags |= 0x4010;
        modeStatsPanel.contentX = 0;
        modeStatsPanel.itemGap = 4;
        modeStatsPanel.anchor = Graphics.TOP | Graphics.HCENTER;
        modeStatsPanel.listener = this;
        modeStatsPanel.rightSoftKey = backKey;
        careerMenu = newPanel();
        careerMenu.flags |= 0x4000;
        careerMenu.flags |= 1;
        careerMenu.rightSoftKey = menuKey;
        careerMenu.listener = this;
        continueCareerButton = newButton(31, 1);
        newCareerButton = newButton(28, 1);
        newCareerYesKey = newButton(9, 1);
        careerStatsButton = newButton(32, 1);
        backToCareerMenuKey = new UiElement(3, 5, careerMenu);
        continueToCareerMenuKey = new UiElement(3, 31, careerMenu);
        careerDoneKey = newButton(31, 1);
        return menuPanel;
    }

    /**
     * Flag 32, the same bit as 0x20, makes paintForeground draw the animated focus sprite on the
     * focused item.
     */
    private MenuPanel newPanel() {
        MenuPanel menuPanel = new MenuPanel(screenWidth, screenHeight, -1, -1);
        menuPanel.contentX = menuX;
        menuPanel.anchor = Graphics.TOP | Graphics.LEFT;
        menuPanel.flags = 32;
        menuPanel.listener = this;
        return menuPanel;
    }

    /**
     * The focused font is always the normal font index plus 3.
     */
    private static UiElement newButton(int label, int font) {
        UiElement uiElement = new UiElement(0, label);
        uiElement.focusedFont = (byte)(3 + font);
        uiElement.currentFont = (byte)font;
        return uiElement;
    }

    private UiElement newImageItem(int kind, int anchor) {
        // Kind 0 uses image 3 and kind 1 or more uses image 4. A left anchor puts the item at x 0;
        // any other anchor centres it by the image width.
        int imageIndex = 3 + Math.min(1, kind);
        byte frames[] = {
            (byte)imageIndex, 0
        };
        UiElement uiElement = new UiElement(4, 0, frames);
        uiElement.selectable = false;
        uiElement.top = 0;
        if(anchor == Graphics.LEFT) {
            uiElement.left = 0;
        } else {
            int width = GMIDlet.images[imageIndex].getWidth();
            uiElement.left = (short)((screenWidth - width) / 2);
        }
        return uiElement;
    }

    /**
     * Each language gets a flag image named "/lp__" plus its code, or its code as text when the
     * image is missing. A language whose entry throws is left out. choiceValue carries the
     * language index read by onCommand.
     */
    public final MenuPanel buildLanguagePanel() {
        MenuPanel panel;
        (panel = new MenuPanel(screenWidth - 4, screenHeight, -1, -1)).flags |= 0x1220;
        panel.anchor = Graphics.TOP | Graphics.LEFT;
        panel.itemGap = 8;
        panel.contentX = screenWidth / 8;
        for(int i = 0; i < languageCodes.length; i++)
            try {
                UiElement item;
                Image image;
                if((image = loadImage(new StringBuffer().append("/lp__").append(languageCodes[i]).toString())) != null) {
                    item = panel.addImage(0, image, 0);
                } else {
                    item = panel.addText(0, languageCodes[i], 0);
                }
                item.choiceValue = (byte)i;
            }
            catch(Exception e) {
            }

        panel.leftSoftKey = new UiElement(4, null, loadImage("lpok"));
        panel.listener = this;
        panel.layout();
        return panel;
    }

    /**
     * A "no" key is added only when a target panel is given. Flag 1 gives the popup the header.
     */
    private MenuPanel newPopup(UiElement leftSoftKey, MenuPanel noTarget, String text) {
        UiElement noKey = null;
        if(noTarget != null)
            noKey = new UiElement(3, 10, noTarget);
        MenuPanel popup = newDialog(text, leftSoftKey, noKey);
        popup.flags |= 1;
        return popup;
    }

    private MenuPanel newDialog(String text, UiElement leftSoftKey, UiElement rightSoftKey) {
        MenuPanel menuPanel;
        (menuPanel = new MenuPanel(screenWidth - 8, screenHeight, -1, -1)).contentX = screenWidth >> 1;
        menuPanel.anchor = Graphics.TOP | Graphics.HCENTER;
        menuPanel.addText(2, text, 6);
        menuPanel.leftSoftKey = leftSoftKey;
        menuPanel.rightSoftKey = rightSoftKey;
        menuPanel.layout();
        menuPanel.listener = this;
        return menuPanel;
    }

    /**
     * Each key/value row spans the screen width minus the margin on both sides, and sits 3 px
     * below the previous item.
     */
    private UiElement addRow(MenuPanel menuPanel, String key, String value, int margin) {
        int width = screenWidth - margin * 2;
        UiElement uiElement = new UiElement(7, key, value, width);
        uiElement.normalFont = 0;
        uiElement.left = (short)margin;
        uiElement.top = 3;
        menuPanel.add(uiElement);
        return uiElement;
    }

    /**
     * Titles are centred on half the panel width in font 1.
     */
    private UiElement addTitle(MenuPanel menuPanel, String text) {
        UiElement uiElement;
        (uiElement = new UiElement(1, null, text)).normalFont = 1;
        uiElement.left = (short)(menuPanel.panelWidth / 2);
        uiElement.top = 0;
        menuPanel.add(uiElement);
        return uiElement;
    }

    /**
     * Each control is set to the current setting before display. The language selector appears
     * only from the main menu, with no stage running. The back key returns to whichever menu
     * opened the options.
     */
    private MenuPanel buildOptionsPanel() {
        MenuPanel menuPanel;
        (menuPanel = newPanel()).flags |= 1;
        soundSelector.setIndex(SoundManager.getLevel());
        menuPanel.add(soundSelector);
        musicRepeatToggle.setIndex(GMIDlet.getOptionState(64));
        menuPanel.add(musicRepeatToggle);
        if(activeStage == null && languageCount > 1) {
            languageSelector.setIndex(currentLanguage);
            menuPanel.add(languageSelector);
            menuPanel.flags |= 0x40;
        }
        hintsToggle.setIndex(GMIDlet.getOptionState(32));
        menuPanel.add(hintsToggle);
        if(activeStage == null)
            optionsBackKey = new UiElement(3, 5, rootPanel);
        else
            optionsBackKey = new UiElement(3, 5, pauseMenu);
        menuPanel.rightSoftKey = optionsBackKey;
        menuPanel.listener = this;
        menuPanel.layout();
        return menuPanel;
    }

    private MenuPanel buildCareerDoneDialog() {
        return newDialog(modeTexts[1 + selectedMode * 2], null, menuKey);
    }

    private MenuPanel buildBonusNotice() {
        return newDialog(labels[4], null, menuKey);
    }

    /**
     * Must read in the same order writeState writes: the base state, then one byte of sound level.
     * SoundManager.mode is resynced from option 64 afterwards.
     */
    public final void readState(DataInputStream stream)
        throws Exception
    {
        super.readState(stream);
        savedSoundLevel = stream.readByte();
        SoundManager.mode = GMIDlet.getOptionState(64) != 0 ? 4 : 0;
    }

    public final void writeState(DataOutputStream stream)
        throws Exception
    {
        super.writeState(stream);
        stream.writeByte(SoundManager.getLevel());
    }

    /**
     * Only data tagged with version byte 14 is read; anything else keeps the values reset in
     * initScreen. Each mode takes an int, an unsigned short and four ints, 22 bytes, so a full
     * record is 1 + 1 + 88 = 90 bytes. The bonus stays locked without a link URL or in demo
     * builds.
     */
    public final void readProgress(DataInputStream stream)
        throws Exception
    {
        if(demoMode)
            return;
        if(stream.readUnsignedByte() != 14) {
            return;
        } else {
            bonusUnlocked = stream.readBoolean() && linkUrl != null;
            bonusUnlocked = bonusUnlocked && !demoMode;
            for(int j = 0; j < 4; j++) {
                shownHints[j] = stream.readInt();
                careerLevel[j] = stream.readUnsignedShort();
                careerStarted[j] = stream.readInt();
                careerScore[j] = stream.readInt();
                medalCounts[j] = stream.readInt();
                blockMedals[j] = stream.readInt();
            }

            return;
        }
    }

    /**
     * Field order must match readProgress exactly. careerLevel is written as a 16-bit short.
     */
    public final void writeProgress(DataOutputStream stream)
        throws Exception
    {
        stream.writeByte(14);
        stream.writeBoolean(bonusUnlocked);
        for(int i = 0; i < 4; i++) {
            stream.writeInt(shownHints[i]);
            stream.writeShort(careerLevel[i]);
            stream.writeInt(careerStarted[i]);
            stream.writeInt(careerScore[i]);
            stream.writeInt(medalCounts[i]);
            stream.writeInt(blockMedals[i]);
        }

    }

    /**
     * The string arrays must be read in the order the resource stores them. linkDialog is dropped
     * so it is rebuilt with text in the new language.
     */
    public final void loadStrings(DataInputStream stream)
        throws Exception
    {
        super.loadStrings(stream);
        modeTexts = loadStringArray(modeTexts, stream);
        labels = loadStringArray(labels, stream);
        unitIntros = loadStringArray(unitIntros, stream);
        itemIntros = loadStringArray(itemIntros, stream);
        scriptIntros = loadStringArray(scriptIntros, stream);
        linkDialog = null;
        soundLevelLabels[0] = strings[8];
        if(soundLevelLabels.length == 2)
            soundLevelLabels[1] = strings[7];
    }

    public final void readLevels(DataInputStream stream)
        throws Exception
    {
        StageScreen.loadStageData(stream);
    }

    /**
     * While the mode or career menu is shown, hints are forced on so the description text can be
     * drawn at row 11. The focused mode button's text is refreshed at once.
     */
    public final void onShow(MenuPanel menuPanel) {
        super.onShow(menuPanel);
        if(menuPanel == modeMenu || menuPanel == careerMenu) {
            savedHintsEnabled = StageScreen.hintsEnabled;
            StageScreen.hintsEnabled = true;
            StageScreen.initText();
            StageScreen.textTop = 11;
            if(menuPanel == modeMenu && modeMenu.focused != null)
                onFocusMoved(modeMenu, modeMenu.focused, modeMenu.focused);
            if(menuPanel == careerMenu && selectedMode == 3)
                StageScreen.addText(labels[41]);
        }
    }

    /**
     * Restores the hint setting saved by onShow. Leaving the medal panel releases the medal sprite
     * layer loaded by prepareMedalPanel.
     */
    public final void onHide(MenuPanel menuPanel) {
        if(menuPanel == modeMenu || menuPanel == careerMenu) {
            StageScreen.hintsEnabled = savedHintsEnabled;
            StageScreen.initText();
        }
        if(menuPanel == medalPanel)
            Sprite.unloadLayer(37, medalSprite.sequence);
    }

    /**
     * Returns the y where panel content starts: 0 for the splash, 4 for panels flagged 8,
     * otherwise 5 plus the header height when flag 1 is set. The mode and career menus reserve
     * header space but do not draw it.
     */
    public final int paintBackground(MenuPanel menuPanel, boolean repaint) {
        if(menuPanel == splashPanel)
            return 0;
        StageScreen.drawBackground();
        int flags = menuPanel.flags;
        if((flags & 8) != 0)
            return 4;
        int top = 5;
        if((flags & 1) != 0) {
            int headerWidth = headerImage.getWidth();
            top += headerImage.getHeight();
            Graphics graphics;
            (graphics = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
            if(menuPanel != modeMenu && menuPanel != careerMenu)
                graphics.drawImage(headerImage, (screenWidth - headerWidth) / 2, 0, 0);
        }
        if((flags & 0x4000) != 0 && displayMode != 5)
            if(menuPanel == modeStatsPanel) {
                int x = -statsSprite.getLeft();
                int y = -statsSprite.getTop();
                statsSprite.update();
                statsSprite.paintAt(x, y);
            } else if(menuPanel == rootPanel && rootPanel.selectedIndex < 3) {
                updateMascot(rootPanel.selectedIndex);
                mascotSprite.update();
                mascotSprite.paintAt(mascotX, mascotY);
            }
        return top;
    }

    public final void paintForeground(MenuPanel menuPanel) {
        if(menuPanel == null)
            return;
        if(menuPanel == splashPanel) {
            paintSplash();
            return;
        }
        super.paintForeground(menuPanel);
        if((menuPanel.flags & 0x20) != 0 && menuPanel.focused != null) {
            UiElement uiElement;
            // The element stores its x doubled, so halving it gives the centre x; y is the
            // element's vertical middle, one pixel up.
            short twiceX = (uiElement = menuPanel.focused).twiceScreenX;
            int y = uiElement.screenY - 1;
            int height = uiElement.layoutHeight;
            focusSprite.update();
            focusSprite.paintAt(twiceX / 2, y + height / 2);
        }
        if(menuPanel == modeMenu || menuPanel == careerMenu)
            StageScreen.drawText();
        if(menuPanel == statsPanel && medalSprite != null) {
            medalSprite.update();
            return;
        }
    }

    /**
     * Fills the screen white and writes strings[16] in font 6 along the bottom-left edge.
     */
    private void paintSplash() {
        Graphics graphics;
        (graphics = GMIDlet.graphics).setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        TextRenderer.drawText(6, strings[16], 0, screenHeight - TextRenderer.getFontHeight(6), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lists the 1-based stage number and score, then one row per result entry. Kind 0 prints an
     * integer and kind 1 a formatted time; any other kind becomes a separator image, and rows
     * without a name are skipped. Career runs add the total career score.
     */
    private void buildResultStats() {
        statsPanel.items.removeAllElements();
        addRow(statsPanel, strings[39], Integer.toString(StageScreen.levelIndex + 1), 5);
        addRow(statsPanel, strings[36], Integer.toString(StageScreen.resultScore), 5);
        int rowCount = StageScreen.resultRows;
        int kinds[] = StageScreen.resultKinds;
        int values[] = StageScreen.resultValues;
        String names[] = StageScreen.resultLabels;
        for(int j = 0; j < rowCount; j++) {
            int value = values[j];
            String text = null;
            switch(kinds[j]) {
            case 0:
                text = Integer.toString(value);
                break;

            case 1:
                text = MathUtil.formatTime(value);
                break;
            }
            if(text == null)
                statsPanel.add(newImageItem(0, Graphics.HCENTER));
            else if(names[j] != null)
                addRow(statsPanel, names[j], text, 5);
        }

        if(gameType == 3)
            addRow(statsPanel, strings[41], Integer.toString(careerScore[selectedMode]), 5);
        statsPanel.layout();
    }

    /**
     * The medal panel is used only for a won level whose medal is not 3, unless forced on career
     * completion. The sprite set is switched without committing so that layer 37 is added and
     * everything is committed in one step.
     */
    private boolean prepareMedalPanel(boolean force) {
        medalPanel.items.removeAllElements();
        if(!force && (BaseCanvas.levelResult != 1 || StageScreen.resultMedal == 3))
            return false;
        fillMedalPanel(medalPanel);
        loadSpriteSet(1, false);
        Sprite.loadLayer(37, medalSprite.sequence);
        Sprite.commit();
        return true;
    }

    private void buildCareerStats() {
        statsPanel.items.removeAllElements();
        addTitle(statsPanel, strings[32]);
        addRow(statsPanel, strings[39], Integer.toString(careerLevel[selectedMode]), 5);
        addRow(statsPanel, strings[41], Integer.toString(careerScore[selectedMode]), 5);
        int medals = medalCounts[selectedMode];
        // Byte 0 is shown with modeTexts[11], byte 8 with [10] and byte 16 with [9], matching the
        // medal rank.
        int gold = medals >> 0 & 0xff;
        int silver = medals >> 8 & 0xff;
        int bronze = medals >> 16 & 0xff;
        addRow(statsPanel, modeTexts[11], Integer.toString(gold), 5);
        addRow(statsPanel, modeTexts[10], Integer.toString(silver), 5);
        addRow(statsPanel, modeTexts[9], Integer.toString(bronze), 5);
        statsPanel.layout();
    }

    /**
     * For careers, careerLevel has already been advanced. Completing the mode shows the career
     * medal (award 2). A level that is a multiple of 5 shows the block medal (award 1). Otherwise
     * the last stage's medal is shown. For example, a block total of 7 gives (7 + 2) / 5 = 1.
     */
    private void fillMedalPanel(MenuPanel menuPanel) {
        Vector vector;
        (vector = menuPanel.items).removeAllElements();
        int rank = StageScreen.resultMedal;
        int award = 0;
        if(gameType == 3) {
            int level = careerLevel[selectedMode];
            int counters = blockMedals[selectedMode];
            int lastMedal = counters & 0xff;
            int blockMedal = counters >> 8 & 0xff;
            int blockMedalTotal = counters >> 24 & 0xff;
            int careerMedal = (blockMedalTotal + 2) / 5;
            rank = lastMedal;
            award = 0;
            if(level >= countStages(selectedMode)) {
                rank = careerMedal;
                award = 2;
            } else if(level > 0 && level % 5 == 0) {
                rank = blockMedal;
                award = 1;
            }
        }
        // The rank is clamped to 0 to 2 so it always selects a sprite variant and one of the three
        // medal texts.
        int shownRank = MathUtil.clamp(rank, 0, 2);
        medalSprite = StageScreen.getSprite(37);
        UiElement uiElement;
        (uiElement = new UiElement(6, null, medalSprite)).left = (short)(menuPanel.panelWidth / 2);
        uiElement.top = 0;
        menuPanel.add(uiElement);
        medalSprite.setSequence(award, false);
        medalSprite.variant = shownRank;
        medalSprite.update();
        int line = vector.size();
        if(award != 2) {
            switch(shownRank) {
            case 0:
                menuPanel.addText(2, modeTexts[8], 6);
                break;

            case 1:
                menuPanel.addText(2, modeTexts[7], 6);
                break;

            case 2:
                menuPanel.addText(2, modeTexts[6], 6);
                break;
            }
        } else if(selectedMode != 3)
            menuPanel.addText(2, modeTexts[1 + selectedMode * 2], 6);
        else
            menuPanel.addText(2, labels[7], 6);
        int count;
        // The first text item below the sprite gets 13 px of spacing.
        if((count = vector.size()) > 1) {
            ((UiElement)vector.elementAt(1)).top = 13;
        }
        // line was taken after the sprite was added, so only the text items are centred and set to
        // font 6.
        for(; line < count; line++) {
            UiElement text;
            (text = (UiElement)vector.elementAt(line)).left = (short)(screenWidth >> 1);
            text.normalFont = 6;
        }

        menuPanel.contentX = -3;
        menuPanel.layout();
    }

    /**
     * Mixed mode picks the mode from levelIndex % 3 and clamps the index to that mode's last
     * stage. For example, index 7 becomes mode 1, capped at itemType.length - 1. Each mode then
     * loads its own sprite set.
     */
    public final StageScreen createStage() {
        StageScreen.hintsEnabled = GMIDlet.getOptionState(32) == 1;
        StageScreen stage = null;
        int mode;
        // the mixed mode cycles through the three other modes by stage number
        if((mode = selectedMode) == 3) {
            int last = countStages(mode = StageScreen.levelIndex % 3) - 1;
            StageScreen.levelIndex = Math.min(StageScreen.levelIndex, last);
        }
        switch(mode) {
        case 0:
            stage = new GameScreen();
            loadSpriteSet(2, true);
            break;

        case 1:
            stage = new SecondModeStage();
            loadSpriteSet(3, true);
            break;

        case 2:
            stage = new BombingLevel();
            loadSpriteSet(4, true);
            break;
        }
        return stage;
    }

    public final void onLevelDone() {
        // Practice runs do not carry their hint counter back to the mode.
        if(gameType != 1)
            shownHints[selectedMode] = StageScreen.shownHints;
        boolean progressChanged = false;
        boolean completed = false;
        boolean newlyUnlocked = false;
        if(gameType == 3) {
            boolean rebuild = false;
            if(BaseCanvas.levelResult == 1) {
                progressChanged = true;
                careerLevel[selectedMode]++;
                careerScore[selectedMode] += StageScreen.resultScore;
                // Each win adds one to the byte for its medal rank. For example, rank 2 adds
                // 0x10000.
                medalCounts[selectedMode] += 1 << 8 * StageScreen.resultMedal;
                updateBlockMedals();
                // Reaching the stage count completes the career. With a link URL this unlocks the
                // bonus; newlyUnlocked is true only the first time.
                if((completed = careerLevel[selectedMode] >= countStages(selectedMode)) && linkUrl != null) {
                    rebuild = true;
                    newlyUnlocked = !bonusUnlocked;
                    bonusUnlocked = true;
                }
            }
            // The first career level, won or lost, marks the career as started so the continue
            // entry can appear.
            if(careerStarted[selectedMode] == 0) {
                progressChanged = true;
                careerStarted[selectedMode] = 1;
                rebuild = true;
            }
            if(completed || rebuild)
                rebuildCareerMenu();
        }
        // Progress is updated before the base class handles the level end, and saved only when
        // something changed.
        super.onLevelDone();
        if(progressChanged)
            saveProgress();
        // Demo builds end every level in a dialog, offering the per-language demo link when one
        // exists.
        if(demoMode) {
            String url = demoUrls[currentLanguage];
            String message = demoMessages[currentLanguage];
            if(url != null) {
                if(demoLinkKey == null)
                    demoLinkKey = newButton(31, 0);
                pendingUrl = url;
                linkDialog = newDialog(message, demoLinkKey, backKey);
                linkDialog.flags |= 1;
                setPanel(linkDialog);
                return;
            }
            setPanel(newDialog(message, null, backKey));
            return;
        }
        if(BaseCanvas.levelResult == 3) {
            setPanel(rootPanel);
            return;
        }
        buildResultStats();
        statsPanel.leftSoftKey = restartButton;
        statsPanel.rightSoftKey = menuKey;
        // A won career level continues to the next stage. A completed one leads to the bonus
        // notice the first time, and to the career menu afterwards.
        if(gameType == 3 && BaseCanvas.levelResult == 1) {
            if(!completed) {
                statsPanel.leftSoftKey = continueCareerButton;
                statsPanel.rightSoftKey = menuKey;
            } else if(newlyUnlocked) {
                statsPanel.leftSoftKey = continueToBonusKey;
                statsPanel.rightSoftKey = null;
            } else {
                statsPanel.leftSoftKey = continueToCareerMenuKey;
                statsPanel.rightSoftKey = null;
            }
        }
        // When a medal is shown, the stats panel's keys move to the medal panel and the stats
        // panel gets only a continue key, so results come first and the medal second.
        if(prepareMedalPanel(completed)) {
            medalPanel.rightSoftKey = statsPanel.rightSoftKey;
            medalPanel.leftSoftKey = statsPanel.leftSoftKey;
            statsPanel.rightSoftKey = null;
            statsPanel.leftSoftKey = continueToMedalKey;
        }
        setPanel(statsPanel);
        if(newlyUnlocked && linkUrl != null)
            unlockBonus();
    }

    /**
     * Inserts the bonus link just above the exit button. If it is already present the method
     * returns without relaying out.
     */
    private void unlockBonus() {
        Vector vector;
        int count = (vector = rootPanel.items).size();
        for(int j = 0; j < count; j++) {
            UiElement uiElement;
            if((uiElement = (UiElement)vector.elementAt(j)) == bonusLinkButton)
                return;
            if(uiElement == exitButton) {
                bonusLinkButton.host = rootPanel;
                vector.insertElementAt(bonusLinkButton, j);
                break;
            }
        }

        rootPanel.layout();
    }

    // counters are packed a byte each: last result, block average, block sum, accumulated averages
    private void updateBlockMedals() {
        int level = careerLevel[selectedMode];
        int counters = blockMedals[selectedMode];
        int blockMedal = counters >> 8 & 0xff;
        int blockSum = counters >> 16 & 0xff;
        int blockMedalTotal = counters >> 24 & 0xff;
        int medal = StageScreen.resultMedal;
        blockSum += medal;
        if(level > 0 && level % 5 == 0) {
            blockMedal = (blockSum + 2) / 5;
            blockMedalTotal += blockMedal;
            blockSum = 0;
        }
        blockMedals[selectedMode] = medal | blockMedal << 8 | blockSum << 16 | blockMedalTotal << 24;
    }

    /**
     * Builds one page per mode, reusing the page vectors between calls. items is pointed at each
     * page while it is filled and set back to page 0 at the end.
     */
    private void buildModeStats() {
        Vector pages[] = modeStatsPanel.pages;
        if(pages == null) {
            pages = new Vector[4];
            modeStatsPanel.pages = pages;
            for(int i = 0; i < pages.length; i++)
                pages[i] = new Vector();

        } else {
            for(int j = 0; j < pages.length; j++)
                pages[j].removeAllElements();

        }
        // Titles are shifted right by half the stats sprite width so they clear the sprite drawn
        // at the panel's left.
        int titleX = (modeStatsPanel.panelWidth + statsSprite.getWidth()) / 2;
        int page = 0;
        for(int mode = 0; mode < 4; mode++) {
            modeStatsPanel.items = pages[page++];
            int medals = medalCounts[mode];
            int gold = medals >> 0 & 0xff;
            int silver = medals >> 8 & 0xff;
            int bronze = medals >> 16 & 0xff;
            UiElement title = addTitle(modeStatsPanel, labels[mode]);
            UiElement subtitle = addTitle(modeStatsPanel, strings[30]);
            title.left = (short)titleX;
            subtitle.left = (short)titleX;
            int margin = 10;
            addRow(modeStatsPanel, strings[39], Integer.toString(careerLevel[mode]), margin).top += 16;
            addRow(modeStatsPanel, strings[41], Integer.toString(careerScore[mode]), margin);
            addRow(modeStatsPanel, modeTexts[11], Integer.toString(gold), margin);
            addRow(modeStatsPanel, modeTexts[10], Integer.toString(silver), margin);
            addRow(modeStatsPanel, modeTexts[9], Integer.toString(bronze), margin);
        }

        modeStatsPanel.scrollTop = 0;
        modeStatsPanel.circular = false;
        modeStatsPanel.scrollable = true;
        modeStatsPanel.items = pages[0];
    }

    /**
     * The previous set's groups are unloaded before the new ones load. From set 0 the menu groups
     * are loaded instead, and returning to set 1 only unloads, so the menu groups stay resident.
     * Groups 2 and 13, shared by sets 2 and 3, are unloaded and then reloaded on a switch between
     * those two sets. commit=false lets a caller batch more loads before one commit.
     */
    private void loadSpriteSet(int set, boolean commit) {
        int previous = loadedSpriteSet;
        if(set == previous)
            return;
        loadedSpriteSet = set;
        switch(previous) {
        case 0:
            Sprite.loadGroup(0);
            Sprite.loadGroup(1);
            Sprite.loadGroup(42);
            Sprite.loadGroup(40);
            Sprite.loadGroup(38);
            break;

        case 2:
            Sprite.unloadGroup(2);
            Sprite.unloadGroup(3);
            Sprite.unloadGroup(4);
            Sprite.unloadGroup(6);
            Sprite.unloadGroup(10);
            Sprite.unloadGroup(33);
            Sprite.unloadGroup(13);
            break;

        case 3:
            Sprite.unloadGroup(2);
            Sprite.unloadGroup(11);
            Sprite.unloadGroup(36);
            Sprite.unloadGroup(34);
            Sprite.unloadGroup(12);
            Sprite.unloadGroup(13);
            Sprite.unloadGroup(14);
            Sprite.unloadGroup(15);
            Sprite.unloadGroup(16);
            Sprite.unloadGroup(17);
            Sprite.unloadGroup(35);
            Sprite.unloadGroup(41);
            break;
        }
        switch(set) {
        case 2:
            Sprite.loadGroup(2);
            Sprite.loadGroup(3);
            Sprite.loadGroup(4);
            Sprite.loadGroup(6);
            Sprite.loadGroup(10);
            Sprite.loadGroup(33);
            Sprite.loadGroup(13);
            break;

        case 3:
            Sprite.loadGroup(2);
            Sprite.loadGroup(11);
            Sprite.loadGroup(36);
            Sprite.loadGroup(34);
            Sprite.loadGroup(12);
            Sprite.loadGroup(13);
            Sprite.loadGroup(14);
            Sprite.loadGroup(15);
            Sprite.loadGroup(16);
            Sprite.loadGroup(17);
            Sprite.loadGroup(35);
            Sprite.loadGroup(41);
            break;
        }
        if(commit)
            Sprite.commit();
    }
}
