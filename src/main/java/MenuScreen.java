/*
 * Runs the game's menu canvas. It first shows a splash with load progress, then list screens
 * (main, game, options, help, about, ranking, difficulty, track and player-name lists), a
 * multi-tap name editor, a best-score viewer and online score submission. keyPressed only stores
 * one key; about every 90 ms the RenderThread handles that key through handleKey, advances any
 * pending network exchange, animates the cursor, feeds typed letters into the name buffer and
 * repaints. showMenu swaps the current list, screen id and selection, and handlers move between
 * screens through it or by setting currentScreen directly. When a handler clears running, the
 * thread leaves its loop and hands control to the engine, the scores screen or shutdown according
 * to nextScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends GameCanvas {
    public Skoki3D midlet;
    private Display display;
    final int frameMillis;
    final int idleLimit;
    boolean running;
    boolean splashing;
    private RenderThread renderThread;
    private int nextScreen;
    final int firstRow;
    final int focusStep;
    final int altMode;
    final int lastMode;
    /**
     * Written by keyPressed on the event thread and cleared by the render thread once handleKey
     * finishes; volatile so each thread sees the other's write. While it is true, further presses
     * are dropped, so at most one key is handled per frame.
     */
    private volatile boolean keyPending;
    private int pressedKey;
    final int scrollMax;
    final int scrollMin;
    private boolean wrapMenu;
    /**
     * Pixel offset of the cursor brackets. On screens with a cursor the render thread swings it
     * between 2 and 6, adding blinkStep (+1 or -1) each frame.
     */
    private int blinkPhase;
    private int blinkStep;
    final int columnOffset;
    public Image topBanner;
    public Image bottomBanner;
    private Image splashImage;
    public int listTop;
    public final int menuCount;
    int lineHeight;
    final Font font;
    public String[] entries;
    public String[] mainMenu;
    public String[] gameMenu;
    public String[] optionsMenu;
    public String[] rankingMenu;
    public String[] helpText;
    public String[] aboutText;
    public String[] difficultyMenu;
    public String[] playerNames;
    public String[] trackNames;
    public String[] dialogText;
    public String[] confirmMenu;
    public boolean audioEnabled;
    /**
     * Entry 0 gates the first game-menu item: activateGame ignores a press on it while it is
     * false, and moveUp and moveDown jump past it. setStartChoice and loadState turn it on, and
     * starting a new game through nextScreen 2 turns it off.
     */
    public boolean[] gameMenuEnabled;
    public boolean[] optionsEnabled;
    /**
     * One flag per player-name row, also passed to showMenu as that list's enabled array, so rows
     * whose flag is false are drawn grey. Rows 0 and 8 start true, and editName never toggles
     * them.
     */
    public boolean[] nameLocked;
    public boolean[] difficultyChecked;
    /**
     * The enabled array of the list on show. It is the same array object the caller passed to
     * showMenu, so a write here changes optionsEnabled and the other arrays directly. It is null
     * for lists shown with greyInactive false, and drawItems reads it only when greyInactive is
     * true.
     */
    public boolean[] itemEnabled;
    public int pendingFlag;
    public String[] scoreNames;
    /**
     * Best score per slot, 0–8, with the holder's name at the same index in scoreNames.
     * recordScore and loadState write them; the render thread sends the submitIndex entry when
     * submitting.
     */
    public int[] scores;
    public int startChoice;
    final int defaultMode;
    final int defaultLevel;
    public int difficulty;
    /**
     * Cursor row within the visible window. Handlers form the entry index as scrollOffset +
     * selectedIndex.
     */
    int selectedIndex;
    int scrollOffset;
    int visibleCount;
    /**
     * Screen id: 0 main, 1 game, 2 options, 3 help, 4 about, 5 ranking menu, 6 difficulty, 7 track
     * choice, 8 player names, 9 name editing, 10 best-score viewer, 11 track choice for
     * submission, 13 result list, 14 request in progress, 17 rank reply. paint uses ids 0–12
     * directly as the title's text id.
     */
    int currentScreen;
    /**
     * Holds the selectedIndex in effect when showMenu last ran, not a screen id. returnToMain uses
     * it so that leaving help or about puts the cursor back on the row that opened them.
     */
    int previousScreen;
    int selectedTrack;
    static final int MAX_TEXT_SCREEN = 12;
    static final int FIRST_ROW_Y = 23;
    boolean greyInactive;
    static final int HIGHLIGHT_COLOR = 1356;
    static final int WHITE = 16777215;
    static final int ACCENT_COLOR = 1356;
    static final int TEXT_COLOR = 16777215;
    static final int SHADOW_COLOR = 65524;
    static final int SCROLL_LIMIT = 6;
    /**
     * Nine slots for the name being edited. A slot counts as empty only when it holds the
     * blankChar object itself, because every test compares references; a character copied from an
     * existing name, even '_', counts as filled. The cursor never goes past index 7 (length - 2).
     */
    private Character[] nameBuffer;
    private int cursorPos;
    /**
     * Parallel to groupDigits: the key at groupDigits[k] types the letters of letterGroups[k], so
     * KEY_NUM2 gives "abc" and KEY_NUM9 gives "wxyz".
     */
    private String[] letterGroups;
    private int[] groupDigits;
    /**
     * The letter key that filled the current slot. KEY_NUM0 stands for none, so the next letter
     * key starts a new character instead of cycling the current one.
     */
    private int lastDigit;
    private Character blankChar;
    private int groupIndex;
    private int letterIndex;
    private char[] nameChars;
    private char[] committedChars;
    private String originalName;
    long startTime;
    long nowTime;
    /**
     * Time of the last letter key. The render thread moves the cursor on after 1000 ms without
     * one.
     */
    long lastKeyTime;
    /**
     * keyQueued and pendingKey pass one key from handleNameInput to the render thread. KEY_NUM0
     * (48) there means delete; -1 and -4 mark a finished or cancelled edit.
     */
    boolean keyQueued;
    int pendingKey;
    private int blinkTick;
    String responseData;
    boolean responseReady;
    int rankValue;
    static final int MAX_ENTRIES = 25;
    /**
     * Network step run by the render thread: 17 sends the score, 15 waits for its reply, 13 asks
     * for the top list, 16 waits for it, and 0 is idle.
     */
    int pendingState;
    int submitIndex;
    /**
     * True when the last parsed reply succeeded. On screen 13 it switches drawing to numbered rows
     * with scroll arrows.
     */
    boolean isRanking;
    /**
     * Number of splash steps done, 0 to 10. paint shows it as tenths of the load.
     */
    private int loadProgress;
    static final int BLINK_MIN = 2;
    static final int VIEW_TOP = 22;
    static final int BACK_TEXT_ID = 40;
    static final int BLINK_MAX = 6;

    /**
     * Sets defaults, builds the player-name and best-score tables, then calls loadImages, which
     * also opens the main menu. The render thread starts only in startSession.
     */
    MenuScreen(Skoki3D midlet, Display display) {
        this.frameMillis = 90;
        this.idleLimit = 2000;
        this.running = false;
        this.splashing = true;
        this.firstRow = 0;
        this.focusStep = 1;
        this.altMode = 2;
        this.lastMode = 3;
        this.keyPending = false;
        this.pressedKey = 0;
        this.scrollMax = 6;
        this.scrollMin = 2;
        this.wrapMenu = true;
        this.blinkPhase = 2;
        this.blinkStep = 1;
        this.columnOffset = 50;
        this.topBanner = null;
        this.bottomBanner = null;
        this.splashImage = null;
        this.menuCount = 3;
        // MIDP constants: FACE_PROPORTIONAL (64), STYLE_PLAIN (0), SIZE_SMALL (8). lineHeight is
        // taken from this font in loadImages.
        this.font = Font.getFont(64, 0, 8);
        this.defaultMode = 0;
        this.defaultLevel = 1;
        this.difficulty = 0;
        this.greyInactive = false;
        this.nameBuffer = new Character[9];
        this.cursorPos = 0;
        this.letterGroups = new String[]{"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
        this.groupDigits = new int[]{KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9};
        this.lastDigit = KEY_NUM0;
        this.blankChar = new Character('_');
        this.groupIndex = 0;
        this.letterIndex = 0;
        this.nameChars = new char[this.nameBuffer.length];
        this.committedChars = new char[this.nameBuffer.length];
        this.keyQueued = false;
        this.pendingKey = -1;
        this.blinkTick = 0;
        this.responseReady = false;
        this.rankValue = 0;
        this.pendingState = 0;
        this.submitIndex = 0;
        this.isRanking = false;
        this.loadProgress = 0;
        this.midlet = midlet;
        this.display = display;
        // The first game-menu item starts disabled until setStartChoice or loadState enables it.
        this.gameMenuEnabled = new boolean[]{false, true, true, true, true};
        this.optionsEnabled = new boolean[]{true, true, true, true, true};
        // Row 0 starts as the chosen difficulty. Row 3 is the back item; it is kept true so that,
        // with greying on, it never shows as inactive.
        this.difficultyChecked = new boolean[]{true, false, false, true};
        this.playerNames = new String[9];
        this.nameLocked = new boolean[this.playerNames.length];

        // Fills only slots 0–7; the last slot holds the back label (text 40), so the back row sits
        // at the end of the name list.
        for (int i = 0; i < this.playerNames.length - 1; ++i) {
            this.playerNames[i] = (new StringBuffer()).append(GameUtil.getText(24)).append("_").append(i).toString();
            this.nameLocked[i] = false;
        }

        // Rows 0 and 8 are set locked, and editName refuses to toggle either of them.
        this.nameLocked[0] = true;
        this.nameLocked[this.playerNames.length - 1] = true;
        this.playerNames[this.playerNames.length - 1] = GameUtil.getText(40);
        this.scores = new int[9];
        this.scoreNames = new String[9];

        // Each best-score slot starts at 0 with the placeholder text 56 as holder.
        for (int i = 0; i < 9; ++i) {
            this.scores[i] = 0;
            this.scoreNames[i] = GameUtil.getText(56);
        }

        this.loadImages();
    }

    /**
     * Draws a down chevron centred at x 43 and an up chevron at x 25, level with the middle of the
     * bottom soft-key line. Each chevron is drawn twice, the second pair one pixel wider, to
     * thicken the strokes.
     */
    public void drawScrollArrows(Graphics graphics) {
        graphics.drawLine(40, screenHeight - 2 - this.lineHeight / 2 - 2, 43, screenHeight - 2 - this.lineHeight / 2 + 2);
        graphics.drawLine(46, screenHeight - 2 - this.lineHeight / 2 - 2, 43, screenHeight - 2 - this.lineHeight / 2 + 2);
        graphics.drawLine(39, screenHeight - 2 - this.lineHeight / 2 - 2, 43, screenHeight - 2 - this.lineHeight / 2 + 2);
        graphics.drawLine(47, screenHeight - 2 - this.lineHeight / 2 - 2, 43, screenHeight - 2 - this.lineHeight / 2 + 2);
        graphics.drawLine(22, screenHeight - 2 - this.lineHeight / 2 + 2, 25, screenHeight - 2 - this.lineHeight / 2 - 2);
        graphics.drawLine(28, screenHeight - 2 - this.lineHeight / 2 + 2, 25, screenHeight - 2 - this.lineHeight / 2 - 2);
        graphics.drawLine(21, screenHeight - 2 - this.lineHeight / 2 + 2, 25, screenHeight - 2 - this.lineHeight / 2 - 2);
        graphics.drawLine(29, screenHeight - 2 - this.lineHeight / 2 + 2, 25, screenHeight - 2 - this.lineHeight / 2 - 2);
    }

    /**
     * Anchors used here are MIDP Graphics flags: 20 TOP|LEFT, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT, 17
     * TOP|HCENTER, 24 TOP|RIGHT. Soft-key labels sit 12 px in from the bottom corners, and titles
     * are centred at y 2.
     */
    public void paint(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.setFont(this.font);
        if (this.splashing) {
            graphics.drawImage(this.splashImage, 0, 0, 20);
            graphics.setColor(16777215);
            // Shows text 21 with the load in tens, e.g. loadProgress 3 prints "30%".
            graphics.drawString((new StringBuffer()).append(GameUtil.getText(21)).append(" ").append(10 * this.loadProgress).append("%").toString(), 3, 1, 0);
        } else {
            graphics.setColor(26, 98, 167);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.topBanner, 0, 0, 20);
            // The bottom banner is anchored at its bottom-left corner on the screen's bottom edge.
            graphics.drawImage(this.bottomBanner, 0, screenHeight, 36);
            if (this.currentScreen == 9) {
                graphics.drawString(GameUtil.getText(58), 12, screenHeight - 2, 36);
                // The right label matches the test in handleNameInput's -4 branch: delete unless
                // the cursor is at 0 on an empty slot.
                if (this.cursorPos != 0 || this.nameBuffer[this.cursorPos] != this.blankChar) {
                    graphics.drawString(GameUtil.getText(57), screenWidth - 12, screenHeight - 2, 40);
                } else {
                    graphics.drawString(GameUtil.getText(59), screenWidth - 12, screenHeight - 2, 40);
                }

                graphics.setColor(0);
                graphics.drawString(GameUtil.getText(60), screenWidth / 2, 2, 17);
                this.drawItems(graphics);
            } else if (this.currentScreen == 10) {
                // Best-score viewer: only the back label on the right, and arrows hinting that
                // up/down change the track.
                graphics.drawString(GameUtil.getText(40), screenWidth - 12, screenHeight - 2, 40);
                this.drawScrollArrows(graphics);
                graphics.setColor(16777215);
                graphics.drawString(GameUtil.getText(62), 10, 23, 0);
                // Rows are spaced lineHeight + 6 apart from y 23: label 62 at row 0, the track
                // name at row 1, label 61 at row 2, the holder at row 3, and label 63 with the
                // score right-aligned at row 4.
                graphics.drawString(GameUtil.getText(61), 10, 23 + 2 * (this.lineHeight + 6), 0);
                graphics.drawString(GameUtil.getText(63), 10, 23 + 4 * (this.lineHeight + 6), 0);
                graphics.setColor(1356);
                graphics.drawString((new StringBuffer()).append("").append(this.trackNames[this.selectedTrack].replace('_', ' ')).toString(), 15, 23 + 1 * (this.lineHeight + 6), 0);
                graphics.drawString(this.scoreNames[this.selectedTrack], 15, 23 + 3 * (this.lineHeight + 6), 0);
                // scores are kept in half units
                if (this.scores[this.selectedTrack] % 2 == 0) {
                    graphics.drawString((new StringBuffer()).append("").append(this.scores[this.selectedTrack] / 2).toString(), screenWidth - 15, 23 + 4 * (this.lineHeight + 6), 24);
                } else {
                    // An odd value gets ".5" after the integer half, e.g. 37 prints as 18.5.
                    graphics.drawString((new StringBuffer()).append("").append(this.scores[this.selectedTrack] / 2).append(".5").toString(), screenWidth - 15, 23 + 4 * (this.lineHeight + 6), 24);
                }

                graphics.setColor(0);
                graphics.drawString(GameUtil.getText(5), screenWidth / 2, 2, 17);
            } else {
                // List screens with a cursor show left label 16; the non-wrapping rank reply
                // screen (17) shows label 69 instead, and other text screens show none.
                if (this.wrapMenu) {
                    graphics.drawString(GameUtil.getText(16), 12, screenHeight - 2, 36);
                } else if (this.currentScreen == 17) {
                    graphics.drawString(GameUtil.getText(69), 12, screenHeight - 2, 36);
                }

                // No back label on the main menu or while a request waits for its reply (states 15
                // and 16).
                if (this.currentScreen != 0 && this.pendingState != 16 && this.pendingState != 15) {
                    graphics.drawString(GameUtil.getText(40), screenWidth - 12, screenHeight - 2, 40);
                }

                graphics.setColor(0);
                // Screen ids 0–12 double as title text ids, so renumbering a screen changes its
                // title; higher ids all use text 11.
                if (this.currentScreen <= 12) {
                    graphics.drawString(GameUtil.getText(this.currentScreen), screenWidth / 2, 2, 17);
                } else {
                    graphics.drawString(GameUtil.getText(11), screenWidth / 2, 2, 17);
                }

                if (this.currentScreen == 13 && this.isRanking) {
                    this.drawScrollArrows(graphics);
                }

                this.drawItems(graphics);
            }
        }
    }

    /**
     * Draws the visibleCount rows from scrollOffset onward, lineHeight + 3 apart from listTop.
     * numberWidth is the width of "25.", wide enough for the largest rank the list parser keeps.
     */
    void drawItems(Graphics graphics) {
        int numberWidth = this.font.stringWidth("25.");

        for (int i = 0; i < this.visibleCount; ++i) {
            // Only lists shown with wrap on draw the cursor, centred on the selected row's middle.
            if (i == this.selectedIndex && this.wrapMenu) {
                this.drawCursor(graphics, this.listTop + i * (this.lineHeight + 3) + this.lineHeight / 2);
                graphics.setColor(16777215);
                if (this.greyInactive && !this.itemEnabled[i + this.scrollOffset]) {
                    graphics.setColor(1356);
                }
            } else {
                graphics.setColor(16777215);
                if (this.greyInactive && !this.itemEnabled[i + this.scrollOffset]) {
                    graphics.setColor(1356);
                }
            }

            if (this.currentScreen == 13 && this.isRanking) {
                // Rank numbers are right-aligned (anchor 24) just right of numberWidth, and names
                // start 3 px after them, so ranks 1. to 25. line up.
                graphics.drawString((new StringBuffer()).append(i + this.scrollOffset + 1).append(".").toString(), numberWidth + 3, this.listTop + i * (this.lineHeight + 3), 24);
                graphics.drawString(this.entries[i + this.scrollOffset], numberWidth + 6, this.listTop + i * (this.lineHeight + 3), 20);
            } else {
                graphics.drawString(this.entries[i + this.scrollOffset], screenWidth / 2, this.listTop + i * (this.lineHeight + 3), 17);
            }
        }

    }

    /**
     * Draws four small corner brackets around the row centred at y: left and right at 50 +
     * blinkPhase from the screen centre, above and below at blinkPhase, each arm 2 px long. As
     * blinkPhase runs 2 to 6 and back, the brackets pulse.
     */
    void drawCursor(Graphics graphics, int y) {
        int size = 2;
        graphics.setColor(65524);
        graphics.drawLine(screenWidth / 2 - 50 - this.blinkPhase, y - this.blinkPhase, screenWidth / 2 - 50 - this.blinkPhase, y - this.blinkPhase - size);
        graphics.drawLine(screenWidth / 2 - 50 - this.blinkPhase, y - this.blinkPhase - size, screenWidth / 2 - 50 - this.blinkPhase + size, y - this.blinkPhase - size);
        graphics.drawLine(screenWidth / 2 + 50 + this.blinkPhase, y - this.blinkPhase, screenWidth / 2 + 50 + this.blinkPhase, y - this.blinkPhase - size);
        graphics.drawLine(screenWidth / 2 + 50 + this.blinkPhase, y - this.blinkPhase - size, screenWidth / 2 + 50 + this.blinkPhase - size, y - this.blinkPhase - size);
        graphics.drawLine(screenWidth / 2 - 50 - this.blinkPhase, y + this.blinkPhase, screenWidth / 2 - 50 - this.blinkPhase, y + this.blinkPhase + size);
        graphics.drawLine(screenWidth / 2 - 50 - this.blinkPhase, y + this.blinkPhase + size, screenWidth / 2 - 50 - this.blinkPhase + size, y + this.blinkPhase + size);
        graphics.drawLine(screenWidth / 2 + 50 + this.blinkPhase, y + this.blinkPhase, screenWidth / 2 + 50 + this.blinkPhase, y + this.blinkPhase + size);
        graphics.drawLine(screenWidth / 2 + 50 + this.blinkPhase, y + this.blinkPhase + size, screenWidth / 2 + 50 + this.blinkPhase - size, y + this.blinkPhase + size);
    }

    /**
     * Splits m.png into two screen-wide images: the top half becomes the top banner, and drawing
     * the source at -height/2 puts its bottom half into the bottom banner. If any image fails to
     * load, the exception is swallowed and the failed images stay null.
     */
    void loadImages() {
        try {
            Image image = Image.createImage("/m.png");
            this.topBanner = Image.createImage(screenWidth, image.getHeight() / 2);
            this.topBanner.getGraphics().drawImage(image, 0, 0, 20);
            this.bottomBanner = Image.createImage(screenWidth, image.getHeight() / 2);
            this.bottomBanner.getGraphics().drawImage(image, 0, -image.getHeight() / 2, 20);
            image = null;
            this.splashImage = Image.createImage("/t.png");
        } catch (Exception e) {
        }

        // lineHeight must be set before the showMenu call at the end, because showMenu uses it to
        // centre the list.
        this.lineHeight = this.font.getHeight();
        this.mainMenu = new String[]{GameUtil.getText(1), GameUtil.getText(2), GameUtil.getText(3), GameUtil.getText(4), GameUtil.getText(15)};
        this.gameMenu = new String[]{GameUtil.getText(12), GameUtil.getText(7), GameUtil.getText(9), GameUtil.getText(5), GameUtil.getText(40)};
        this.optionsMenu = new String[]{GameUtil.getText(8), GameUtil.getText(6), GameUtil.getText(13), GameUtil.getText(14), GameUtil.getText(40)};
        this.rankingMenu = new String[]{GameUtil.getText(10), GameUtil.getText(11), GameUtil.getText(40)};
        this.difficultyMenu = new String[]{GameUtil.getText(18), GameUtil.getText(19), GameUtil.getText(20), GameUtil.getText(40)};
        this.confirmMenu = new String[]{GameUtil.getText(30)};
        // Help is 43 lines from text ids 70–112, and about is 6 lines from 41–46; both are shown
        // as scrolling text without a cursor.
        this.helpText = new String[43];

        int i;
        for (i = 0; i < 43; ++i) {
            this.helpText[i] = GameUtil.getText(70 + i);
        }

        this.aboutText = new String[6];

        for (i = 0; i < 6; ++i) {
            this.aboutText[i] = GameUtil.getText(41 + i);
        }

        // Nine track names from text ids 47–55, then the back label at index 9. Callers treat
        // length - 1 as back and length - 2 as the last real track.
        this.trackNames = new String[10];

        for (i = 0; i < 9; ++i) {
            this.trackNames[i] = GameUtil.getText(47 + i);
        }

        this.trackNames[9] = GameUtil.getText(40);
        this.showMenu(this.mainMenu, null, false, 0, 0, true);
    }

    /**
     * Drops the banners and all menu text arrays. The screen must not be painted or navigated
     * again until loadImages rebuilds them.
     */
    void releaseImages() {
        this.topBanner = null;
        this.bottomBanner = null;
        this.mainMenu = null;
        this.gameMenu = null;
        this.optionsMenu = null;
        this.rankingMenu = null;
        this.difficultyMenu = null;
        this.helpText = null;
        this.aboutText = null;
        this.dialogText = null;
        this.trackNames = null;
        this.confirmMenu = null;
    }

    /**
     * Runs on the event thread and only stores the key; handleKey does the work on the render
     * thread, so all menu state changes happen on one thread. Presses during the splash or before
     * the previous key is handled are dropped.
     */
    public void keyPressed(int keyCode) {
        if (!this.keyPending && !this.splashing) {
            this.pressedKey = keyCode;
            this.keyPending = true;
        }

    }

    /**
     * The action argument is always replaced: the name editor (9), the best-score viewer (10) and
     * the name list (8) read pressedKey themselves, and otherwise the soft keys become FIRE and
     * other keys go through mapGameAction.
     */
    public void handleKey(int action) {
        if (this.currentScreen == 9) {
            this.handleNameInput();
            this.keyPending = false;
            return;
        } else if (this.currentScreen == 10) {
            this.changeTrack();
            this.keyPending = false;
            return;
        } else if (this.currentScreen == 8) {
            this.editName();
            this.keyPending = false;
            return;
        } else if (this.pressedKey == KEY_SOFT_RIGHT && this.currentScreen != 0) {
            action = FIRE;
            this.selectedIndex = this.entries.length - 1 > 6 ? 6 : this.entries.length - 1;
            this.scrollOffset = this.entries.length - 1 > 6 ? this.entries.length - 1 - 6 : 0;
        } else if (this.pressedKey == KEY_SOFT_LEFT) {
            action = FIRE;
        } else {
            action = this.mapGameAction(this.pressedKey);
        }

        // Lists with a cursor move it; text screens scroll the window instead.
        if (action == UP) {
            if (this.wrapMenu) {
                this.moveUp();
            } else {
                this.scrollUp();
            }
        } else if (action == DOWN) {
            if (this.wrapMenu) {
                this.moveDown();
            } else {
                this.scrollDown();
            }
        } else if (action == FIRE) {
            switch (this.currentScreen) {
                case 0:
                    this.activateMain();
                    break;
                case 1:
                    this.activateGame();
                    break;
                case 2:
                    this.activateOptions();
                    break;
                // Help and about have no choices, so any fire returns to the main menu.
                case 3:
                case 4:
                    this.returnToMain();
                    break;
                case 5:
                    this.activateLevel();
                    break;
                case 6:
                    this.activateDifficulty();
                    break;
                case 7:
                    this.onTrackSelected();
                    break;
                case 8:
                    this.editName();
                    break;
                case 11:
                    this.submitScore();
                    break;
                // Leaving the result list returns to the ranking menu with row 1 selected and
                // drops the parsed reply.
                case 13:
                    this.showMenu(this.rankingMenu, null, false, 5, 1, true);
                    this.dialogText = null;
                    System.gc();
                    break;
                // From the rank reply, any fire except the right soft key asks for the top list of
                // the same track (submitIndex is unchanged); the response flag is cleared first so
                // an older reply is not taken for the new one.
                case 17:
                    if (this.pressedKey != KEY_SOFT_RIGHT) {
                        this.showMenu(this.confirmMenu, null, false, 14, 0, false);
                        this.setResponseReady(false);
                        this.pendingState = 13;
                    } else {
                        this.showMenu(this.rankingMenu, null, false, 5, 1, true);
                        this.dialogText = null;
                        System.gc();
                    }
            }
        }

        // Cleared last, so keyPressed accepts a new key only after this one has been handled.
        this.keyPending = false;
    }

    void handleNameInput() {
        this.mapGameAction(this.pendingKey);
        // Left soft key ends editing: it moves the cursor past a filled slot, turns blank slots
        // into spaces and trims. For example "bob" followed by six blanks becomes "bob", and a
        // name with nothing typed becomes text 25. The result goes into the focused row and
        // control returns to the name list.
        if (this.pressedKey == KEY_SOFT_LEFT) {
            if (this.nameBuffer[this.cursorPos] != this.blankChar && this.cursorPos < this.nameBuffer.length - 2) {
                ++this.cursorPos;
            }

            this.pendingKey = -1;

            for (int i = 0; i < this.nameBuffer.length; ++i) {
                this.nameChars[i] = this.nameBuffer[i].charValue();
            }

            String name = (new String(this.nameChars)).replace('_', ' ').trim();
            if (name.length() == 0) {
                name = GameUtil.getText(25);
            }

            this.entries[this.scrollOffset + this.selectedIndex] = name;
            this.currentScreen = 8;
        } else if (this.pressedKey == KEY_SOFT_RIGHT) {
            if (this.cursorPos != 0 || this.nameBuffer[this.cursorPos] != this.blankChar) {
                // delete the last character
                this.pendingKey = 48;
                this.keyQueued = true;
            } else {
                // Nothing left to delete, so the right key cancels: the row gets back the name it
                // had before editing, or text 25 if that was empty.
                if (this.nameBuffer[this.cursorPos] != this.blankChar && this.cursorPos < this.nameBuffer.length - 2) {
                    ++this.cursorPos;
                }

                this.pendingKey = -4;
                if (this.originalName.length() > 0) {
                    this.entries[this.scrollOffset + this.selectedIndex] = this.originalName;
                } else {
                    this.entries[this.scrollOffset + this.selectedIndex] = GameUtil.getText(25);
                }

                this.currentScreen = 8;
            }
        } else if (this.pressedKey == KEY_NUM2 || this.pressedKey == KEY_NUM3 || this.pressedKey == KEY_NUM4 || this.pressedKey == KEY_NUM5 || this.pressedKey == KEY_NUM6 || this.pressedKey == KEY_NUM7 || this.pressedKey == KEY_NUM8 || this.pressedKey == KEY_NUM9) {
            this.pendingKey = this.pressedKey;
            this.keyQueued = true;
        }

    }

    /**
     * Rows 0–3 open sub-screens; row 4 sets nextScreen 0 and stops the loop, which leads the
     * render thread to destroy the app.
     */
    void activateMain() {
        switch (this.selectedIndex) {
            case 0:
                this.showMenu(this.gameMenu, this.gameMenuEnabled, true, 1, 1, true);
                break;
            case 1:
                this.showMenu(this.optionsMenu, this.optionsEnabled, true, 2, 0, true);
                break;
            case 2:
                this.showMenu(this.helpText, null, false, 3, 0, false);
                break;
            case 3:
                this.showMenu(this.aboutText, null, false, 4, 0, false);
                break;
            case 4:
                this.nextScreen = 0;
                this.running = false;
        }

    }

    /**
     * Row 0 starts play only when enabled; row 2 sets nextScreen 2 and row 0 sets nextScreen 1,
     * and clearing running makes the render thread switch screens after its loop ends.
     */
    void activateGame() {
        switch (this.selectedIndex) {
            case 0:
                if (this.gameMenuEnabled[0]) {
                    this.nextScreen = 1;
                    this.running = false;
                }
                break;
            case 1:
                this.showMenu(this.trackNames, null, false, 7, 0, true);
                break;
            case 2:
                this.nextScreen = 2;
                this.running = false;
                break;
            case 3:
                this.showMenu(this.rankingMenu, null, false, 5, 0, true);
                break;
            case 4:
                this.showMenu(this.mainMenu, null, false, 0, 0, true);
        }

    }

    void activateOptions() {
        switch (this.selectedIndex) {
            case 0:
                this.showMenu(this.playerNames, this.nameLocked, true, 8, 0, true);
                break;
            case 1:
                this.showMenu(this.difficultyMenu, this.difficultyChecked, true, 6, 0, true);
                break;
            case 2:
                // On the options screen itemEnabled is the optionsEnabled array, so this toggle of
                // row 2 (sound) or row 3 (vibration) is also what saveState later writes. A short
                // sound or vibration confirms the new setting.
                this.itemEnabled[this.selectedIndex] = !this.itemEnabled[this.selectedIndex];
                GameUtil.soundEnabled = this.itemEnabled[this.selectedIndex];
                GameUtil.playSound(1);
                break;
            case 3:
                this.itemEnabled[this.selectedIndex] = !this.itemEnabled[this.selectedIndex];
                GameUtil.vibrationEnabled = this.itemEnabled[this.selectedIndex];
                GameUtil.vibrate(40, 300L);
                break;
            case 4:
                this.showMenu(this.mainMenu, null, false, 0, 1, true);
        }

    }

    /**
     * The back entry returns to the game menu; any other track sets nextScreen 3, and the render
     * thread later starts that track from scrollOffset + selectedIndex, which stay as chosen here.
     */
    void onTrackSelected() {
        if (this.scrollOffset + this.selectedIndex == this.trackNames.length - 1) {
            this.showMenu(this.gameMenu, this.gameMenuEnabled, true, 1, 1, true);
        } else {
            this.nextScreen = 3;
            this.running = false;
        }

    }

    /**
     * The back row on fire or left soft, or the right soft key on any row, returns to options.
     */
    void editName() {
        int index = this.scrollOffset + this.selectedIndex;
        int action = this.mapGameAction(this.pressedKey);
        if (index == this.playerNames.length - 1 && (action == FIRE || this.pressedKey == KEY_SOFT_LEFT) || this.pressedKey == KEY_SOFT_RIGHT) {
            this.showMenu(this.optionsMenu, this.optionsEnabled, true, 2, 0, true);
            return;
        }

        // Fire and left soft toggle the row's lock flag; key 5 and any other key that is not fire,
        // up or down open the row for editing, and up and down move the cursor.
        if (this.pressedKey != KEY_SOFT_LEFT && (this.pressedKey == KEY_NUM5 || action != FIRE)) {
            if (action == UP) {
                this.moveUp();
            } else if (action == DOWN) {
                this.moveDown();
            } else {
                // A name starting with '<' is treated as a placeholder and editing starts from
                // empty.
                if (this.entries[index].charAt(0) == '<') {
                    this.entries[index] = "";
                }

                // The cursor starts just after the name, capped at slot 7; a 3-letter name puts it
                // at 3, on the first blank.
                this.cursorPos = this.entries[index].length();
                if (this.cursorPos > this.nameBuffer.length - 2) {
                    this.cursorPos = this.nameBuffer.length - 2;
                }

                int i;
                for (i = 0; i < this.nameBuffer.length; ++i) {
                    this.nameBuffer[i] = this.blankChar;
                }

                for (i = 0; i < this.entries[index].length(); ++i) {
                    this.nameBuffer[i] = new Character(this.entries[index].charAt(i));
                }

                // The row now shows the buffer with '_' for blank slots, and originalName keeps
                // the old text for a cancel.
                for (i = 0; i < this.nameBuffer.length; ++i) {
                    this.committedChars[i] = this.nameBuffer[i].charValue();
                }

                String edited = new String(this.committedChars);
                this.originalName = this.entries[index];
                this.entries[index] = edited;
                this.currentScreen = 9;
            }
        } else if (index != this.playerNames.length - 1 && index != 0) {
            this.nameLocked[index] = !this.nameLocked[index];
        }

    }

    /**
     * Up or left steps to the previous track and down or right to the next, wrapping over tracks
     * 0–8 so the back entry at 9 is skipped: from 0, left goes to 8. Fire or right soft returns to
     * the ranking menu, and left soft does nothing.
     */
    void changeTrack() {
        int action = this.mapGameAction(this.pressedKey);
        if (this.pressedKey != KEY_SOFT_LEFT) {
            if (this.pressedKey != KEY_SOFT_RIGHT && action != FIRE) {
                if (action != LEFT && action != UP) {
                    if (action == RIGHT || action == DOWN) {
                        this.selectedTrack = this.selectedTrack == this.trackNames.length - 2 ? 0 : this.selectedTrack + 1;
                    }
                } else {
                    this.selectedTrack = this.selectedTrack == 0 ? this.trackNames.length - 2 : this.selectedTrack - 1;
                }
            } else {
                this.showMenu(this.rankingMenu, null, false, 5, 0, true);
            }

        }
    }

    /**
     * The synchronized methods share this screen's monitor, so the reply text and its ready flag
     * are written together; the render thread polls hasResponse each frame.
     */
    public synchronized void setResponse(String response) {
        this.responseData = new String(response);
        this.responseReady = true;
    }

    /**
     * Row 0 opens the best-score viewer at track 0, row 1 lists tracks for submission (screen 11),
     * and row 2 returns to the game menu on row 3.
     */
    void activateLevel() {
        switch (this.selectedIndex) {
            case 0:
                this.selectedTrack = 0;
                this.currentScreen = 10;
                break;
            case 1:
                this.showMenu(this.trackNames, null, false, 11, 0, true);
                break;
            case 2:
                this.showMenu(this.gameMenu, this.gameMenuEnabled, true, 1, 3, true);
        }

    }

    synchronized boolean hasResponse() {
        return this.responseReady;
    }

    synchronized void setResponseReady(boolean ready) {
        this.responseReady = ready;
    }

    /**
     * Parses the reply to a score submission. On success it shows the rank (screen 17), from which
     * a fire fetches the top list; on failure it shows the error lines on screen 13.
     */
    void showRankingResult(int track) {
        this.isRanking = this.parseResponse(true);
        this.showMenu(this.dialogText, null, false, this.isRanking ? 17 : 13, 1, false);
    }

    /**
     * Parses a top-list reply and shows it on screen 13; when parsing worked, isRanking makes the
     * rows numbered.
     */
    void showSubmitResult(int track) {
        this.isRanking = this.parseResponse(false);
        this.showMenu(this.dialogText, null, false, 13, 1, false);
    }

    boolean parseResponse(boolean infoReply) {
        if (infoReply) {
            if (this.responseData.substring(0, 3).equals("INF")) {
                try {
                    // Two '/' fields are skipped: "INF/a/12" first becomes "a/12", and 12 is
                    // parsed as the rank. A rank that does not parse is not understood.
                    this.responseData = this.responseData.substring(this.responseData.indexOf("/") + 1, this.responseData.length());
                    this.rankValue = Integer.parseInt(this.responseData.substring(this.responseData.indexOf("/") + 1, this.responseData.length()));
                } catch (Exception e) {
                    System.out.println(this.responseData);
                    this.dialogText = new String[]{GameUtil.getText(65), GameUtil.getText(66)};
                    return false;
                }

                this.dialogText = null;
                this.dialogText = new String[]{GameUtil.getText(67), "", GameUtil.getText(64), (new StringBuffer()).append(this.rankValue).append(" ").toString()};
                return true;
            } else {
                this.dialogText = null;
                this.dialogText = new String[]{GameUtil.getText(65), GameUtil.getText(66)};
                return false;
            }
        } else if (this.responseData == null) {
            this.dialogText = null;
            this.dialogText = new String[]{GameUtil.getText(65), GameUtil.getText(66)};
            return false;
        } else {
            String okPrefix = "GMRR-OK";
            String entryName = "";
            String entryScore = "";
            int count = 0;
            String rest = null;

            try {
                // reply format: GMRR-OK...=count=name=score=name=score=...
                if (this.responseData.substring(0, 7).equals(okPrefix)) {
                    this.dialogText = null;
                    // Skips everything up to the first '=', so the prefix may carry more text
                    // before it.
                    rest = this.responseData.substring(this.responseData.indexOf("=") + 1, this.responseData.length());
                    count = Integer.parseInt(rest.substring(0, rest.indexOf("=")));
                    // Capped at 25, the number of entries the list request asks for; dialogText
                    // has room for no more.
                    if (count > 25) {
                        count = 25;
                    }

                    // All 25 rows exist even when fewer come back; unfilled ones show the
                    // placeholder text 56.
                    this.dialogText = new String[25];

                    int i;
                    for (i = 0; i < 25; ++i) {
                        this.dialogText[i] = GameUtil.getText(56);
                    }

                    rest = rest.substring(rest.indexOf("=") + 1, rest.length());

                    for (i = 0; i < count; ++i) {
                        String name = rest.substring(0, rest.indexOf("="));
                        rest = rest.substring(rest.indexOf("=") + 1, rest.length());
                        String score = rest.substring(0, rest.indexOf("="));
                        rest = rest.substring(rest.indexOf("=") + 1, rest.length());
                        this.dialogText[i] = name;

                        // Pads each name with '_' to 9 characters and appends the score, so name
                        // "ann" with score "120" becomes "ann______120" and scores line up.
                        for (name = new String(); this.dialogText[i].length() < 9; this.dialogText[i] = (new StringBuffer()).append(this.dialogText[i]).append("_").toString()) {
                            ;
                        }

                        this.dialogText[i] = (new StringBuffer()).append(this.dialogText[i]).append(score).toString();
                    }
                } else {
                    this.dialogText = new String[]{GameUtil.getText(65), GameUtil.getText(66)};
                    return false;
                }

                return true;
            } catch (Exception e) {
                this.dialogText = null;
                this.dialogText = new String[]{GameUtil.getText(65), GameUtil.getText(66)};
                return false;
            }
        }
    }

    /**
     * The back entry returns to the ranking menu. Any other track shows the wait screen, clears
     * any earlier reply, records the track and sets state 17, so the render thread sends that
     * track's best score on its next frame.
     */
    void submitScore() {
        int index = this.scrollOffset + this.selectedIndex;
        if (index == this.trackNames.length - 1) {
            this.showMenu(this.rankingMenu, null, false, 5, 1, true);
        } else {
            this.showMenu(this.confirmMenu, null, false, 14, 0, false);
            this.setResponseReady(false);
            this.submitIndex = index;
            this.pendingState = 17;
        }

    }

    /**
     * Rows 0–2 act as radio buttons: all three are cleared and the chosen one set. Row 3, the back
     * item, keeps its true flag and returns to options.
     */
    void activateDifficulty() {
        switch (this.selectedIndex) {
            case 0:
            case 1:
            case 2:
                for (int i = 0; i <= 2; ++i) {
                    this.difficultyChecked[i] = false;
                }

                this.difficultyChecked[this.selectedIndex] = true;
                this.difficulty = this.selectedIndex;
                break;
            case 3:
                this.showMenu(this.optionsMenu, this.optionsEnabled, true, 2, 1, true);
        }

    }

    /**
     * Selects the main-menu row that opened help or about (see previousScreen).
     */
    void returnToMain() {
        this.showMenu(this.mainMenu, null, false, 0, this.previousScreen, true);
    }

    /**
     * Scrolls the window up one entry; at the top it jumps to the end. For the 43 help lines that
     * gives offset 37 and selectedIndex 5, the last visible row.
     */
    private void scrollUp() {
        if (this.scrollOffset > 0) {
            --this.scrollOffset;
        } else {
            this.scrollOffset = this.entries.length - this.visibleCount;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }

            this.selectedIndex = this.entries.length - this.visibleCount >= 0 ? this.visibleCount - 1 : this.entries.length - 1;
        }

    }

    /**
     * Scrolls down while entries remain below the window, otherwise wraps to the top with row 0
     * selected.
     */
    private void scrollDown() {
        if (this.scrollOffset + this.visibleCount < this.entries.length) {
            ++this.scrollOffset;
        } else {
            this.scrollOffset = 0;
            this.selectedIndex = 0;
        }

    }

    /**
     * Moves the cursor up, scrolling when it is already on the top row.
     */
    private void moveUp() {
        if (this.selectedIndex > 0) {
            --this.selectedIndex;
        } else {
            this.scrollUp();
        }

        // On the game menu with item 0 disabled, landing on row 0 jumps to the back item: moving
        // up from row 1 selects row 4.
        if (this.currentScreen == 1 && this.selectedIndex == 0) {
            this.selectedIndex = this.gameMenuEnabled[0] ? 0 : this.gameMenu.length - 1;
        }

    }

    /**
     * shown is the number of rows filled from scrollOffset: the whole window, or fewer near the
     * end.
     */
    private void moveDown() {
        int shown = this.entries.length - this.scrollOffset >= this.visibleCount ? this.visibleCount : this.entries.length - this.scrollOffset;
        if (this.selectedIndex < shown - 1) {
            ++this.selectedIndex;
        } else {
            this.scrollDown();
        }

        // Wrapping down onto a disabled item 0 moves on to row 1.
        if (this.currentScreen == 1 && this.selectedIndex == 0) {
            this.selectedIndex = this.gameMenuEnabled[0] ? 0 : 1;
        }

    }

    /**
     * A new thread is made on each call. running is set before the thread starts because the
     * thread's loop exits as soon as running is false.
     */
    public void startSession() {
        this.renderThread = null;
        this.running = true;
        this.renderThread = new RenderThread(this);
        this.renderThread.start();
        this.display.setCurrent(this);
    }

    /**
     * Takes the arrays by reference, so later edits to entries or itemEnabled change the caller's
     * arrays. enabled may be null only with greyInactive false, since drawItems then never reads
     * it. The window always restarts at offset 0.
     */
    public void showMenu(String[] items, boolean[] enabled, boolean greyInactive, int screen, int selected, boolean wrap) {
        this.previousScreen = this.selectedIndex;
        this.currentScreen = screen;
        this.wrapMenu = wrap;
        this.entries = items;
        this.itemEnabled = enabled;
        this.greyInactive = greyInactive;
        this.selectedIndex = selected;
        this.scrollOffset = 0;
        // At most 6 rows show at once. listTop centres the block with 3 px gaps, e.g. 5 rows of
        // lineHeight 12 start at (screenHeight - 60 - 12) / 2.
        this.visibleCount = this.entries.length > 6 ? 6 : this.entries.length;
        this.listTop = (screenHeight - this.visibleCount * this.lineHeight - (this.visibleCount - 1) * 3) / 2;
    }

    /**
     * Shows the game menu without greying, so item 0 is drawn normally.
     */
    public void showGameMenu(int selected) {
        this.showMenu(this.gameMenu, null, false, 1, selected, true);
    }

    /**
     * Enables the first game-menu item and stores which screen it opens when chosen: 0 the engine,
     * 1 the scores screen.
     */
    public void setStartChoice(int choice) {
        this.gameMenuEnabled[0] = true;
        this.startChoice = choice;
    }

    /**
     * In training mode the slot is scores.currentLevel and the holder is player 0; otherwise the
     * slot is currentLevelIndex and the holder is the current stage player's name.
     */
    public boolean recordScore(int score) {
        int level;
        String name;
        if (this.midlet.scores.training) {
            level = this.midlet.scores.currentLevel;
            name = new String(this.playerNames[0]);
        } else {
            level = this.midlet.scores.currentLevelIndex;
            name = this.midlet.scores.stageData.names[this.midlet.scores.stageData.index];
        }

        // Only a strictly higher score replaces the record, so a tie keeps the earlier holder. The
        // result tells the caller whether a new best was set.
        if (score > this.scores[level]) {
            this.scores[level] = score;
            this.scoreNames[level] = name;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the record written by saveState, field by field in the same order: 8 names each with a
     * length byte, its chars and a lock flag; a score count byte; that many ints; that many holder
     * names; a continue flag; the difficulty byte; and sound and vibration flags. A missing record
     * or any read error gives false, possibly after some fields were already replaced.
     */
    public boolean loadState() {
        byte[] data = this.midlet.readRecord("skoki3dl");
        if (data != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            try {
                int j;
                for (int i = 0; i < this.playerNames.length - 1; ++i) {
                    byte length = in.readByte();
                    char[] chars = new char[length];

                    for (j = 0; j < length; ++j) {
                        chars[j] = in.readChar();
                    }

                    this.nameLocked[i] = in.readBoolean();
                    this.playerNames[i] = null;
                    this.playerNames[i] = new String(chars);
                    chars = null;
                }

                // The count comes from the record and must not exceed the 9 slots.
                byte count = in.readByte();

                for (j = 0; j < count; ++j) {
                    this.scores[j] = in.readInt();
                }

                for (int i = 0; i < count; ++i) {
                    byte length = in.readByte();
                    char[] chars = new char[length];

                    for (j = 0; j < length; ++j) {
                        chars[j] = in.readChar();
                    }

                    this.scoreNames[i] = null;
                    this.scoreNames[i] = new String(chars);
                    chars = null;
                }

                // A saved game that can be continued enables the first game-menu item and sends it
                // to the scores screen.
                if (in.readBoolean()) {
                    this.gameMenuEnabled[0] = true;
                    this.startChoice = 1;
                }

                // Clears the default row 0 mark before setting the loaded difficulty, so exactly
                // one of rows 0–2 is marked.
                this.difficulty = in.readByte();
                this.difficultyChecked[0] = false;
                this.difficultyChecked[this.difficulty] = true;
                GameUtil.soundEnabled = this.optionsEnabled[2] = in.readBoolean();
                GameUtil.vibrationEnabled = this.optionsEnabled[3] = in.readBoolean();
                GameUtil.idle();
                in = null;
                bytes = null;
                data = null;
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes the layout loadState expects. Name lengths go out in one byte each, and the
     * back-label slot is not saved. Any stream error is printed and swallowed, so the caller gets
     * no sign of a partial write.
     */
    public void saveState(DataOutputStream out, boolean canContinue) {
        try {
            int i;
            for (i = 0; i < this.playerNames.length - 1; ++i) {
                out.writeByte(this.playerNames[i].length());
                out.writeChars(this.playerNames[i]);
                out.writeBoolean(this.nameLocked[i]);
            }

            out.writeByte(this.scores.length);

            for (i = 0; i < this.scores.length; ++i) {
                out.writeInt(this.scores[i]);
            }

            for (i = 0; i < this.scores.length; ++i) {
                out.writeByte(this.scoreNames[i].length());
                out.writeChars(this.scoreNames[i]);
            }

            // canContinue becomes the flag that loadState uses to enable the first game-menu item.
            if (!canContinue) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
            }

            out.writeByte(this.difficulty);
            out.writeBoolean(this.optionsEnabled[2]);
            out.writeBoolean(this.optionsEnabled[3]);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drives the menu. It runs the splash loading, then each frame network steps, key handling,
     * cursor animation and name entry, and at the end hands control to the next screen.
     */
    public static class RenderThread extends Thread {
        private long lastFrameTime;
        private long frameStart;
        private long frameElapsed;
        private int idleTicks;
        private final MenuScreen menu;

        public RenderThread(MenuScreen menu) {
            this.menu = menu;
            this.idleTicks = 0;
        }

        public synchronized void run() {
            // Starting 100 ms back makes the first frame sleep only 1 ms.
            this.lastFrameTime = System.currentTimeMillis() - 100L;
            this.menu.loadProgress = 0;

            while (this.menu.running) {
                if (this.menu.isShown()) {
                    this.frameStart = System.currentTimeMillis();
                    this.frameElapsed = this.frameStart - this.lastFrameTime;

                    try {
                        // Sleeps what remains of 90 ms after the time since the last wake-up: 30
                        // ms of work means a 60 ms sleep, and 89 ms or more means 1 ms.
                        Thread.sleep(90L - this.frameElapsed > 1L ? 90L - this.frameElapsed : 1L);
                    } catch (InterruptedException e) {
                    }

                    this.lastFrameTime = System.currentTimeMillis();
                    // Each splash frame paints the progress, then loads engine image batch
                    // loadProgress (0–9); after the tenth batch the splash ends and its image is
                    // released.
                    if (this.menu.splashing) {
                        this.menu.repaint();
                        this.menu.serviceRepaints();
                        if (this.menu.loadProgress <= 9) {
                            this.menu.midlet.engine.loadImages(this.menu.loadProgress);
                        }

                        ++this.menu.loadProgress;
                        if (this.menu.loadProgress >= 10) {
                            this.menu.splashing = false;
                            this.menu.splashImage = null;
                        }
                    } else {
                        // Plays sound 1 on the first frame after the splash or after the screen
                        // was hidden; idleTicks then stays at 1 so the sound does not repeat.
                        if (this.idleTicks++ == 0) {
                            GameUtil.playSound(1);
                        } else {
                            this.idleTicks = 1;
                        }

                        // Sends the chosen track's best score, written as half points, e.g. 245
                        // sends 122.5. The state moves to 15 right after the thread starts, so the
                        // request goes out only once.
                        if (this.menu.pendingState == 17) {
                            if (this.menu.scores[this.menu.submitIndex] % 2 == 0) {
                                new Thread(new RankingRequest(this.menu.midlet, true, (new StringBuffer()).append("PMAXX/R/").append(this.menu.scoreNames[this.menu.submitIndex]).append("/Skoki3D").append(this.menu.trackNames[this.menu.submitIndex]).append("/").append(this.menu.scores[this.menu.submitIndex] / 2).toString())).start();
                            } else {
                                new Thread(new RankingRequest(this.menu.midlet, true, (new StringBuffer()).append("PMAXX/R/").append(this.menu.scoreNames[this.menu.submitIndex]).append("/Skoki3D").append(this.menu.trackNames[this.menu.submitIndex]).append("/").append(this.menu.scores[this.menu.submitIndex] / 2).append(".5").toString())).start();
                            }

                            this.menu.pendingState = 15;
                        } else if (this.menu.pendingState == 13) {
                            new Thread(new RankingRequest(this.menu.midlet, true, (new StringBuffer()).append("GMRR/R/0/Skoki3D").append(this.menu.trackNames[this.menu.submitIndex]).append("/").append(25).append("/0/R").toString())).start();
                            this.menu.pendingState = 16;
                        } else if (this.menu.pendingState == 15) {
                            if (this.menu.hasResponse()) {
                                this.menu.showRankingResult(this.menu.submitIndex);
                                this.menu.pendingState = 0;
                            }
                        } else if (this.menu.pendingState == 16 && this.menu.hasResponse()) {
                            this.menu.showSubmitResult(this.menu.submitIndex);
                            this.menu.pendingState = 0;
                        }

                        // Keys are handled here, after the network step and before painting, so
                        // their effect shows in this frame.
                        if (this.menu.keyPending) {
                            this.menu.handleKey(this.menu.pressedKey);
                        }

                        // Reverses the bracket motion at 6 and at 2, so blinkPhase runs
                        // 2,3,…,6,5,…,2.
                        if (this.menu.wrapMenu) {
                            this.menu.blinkPhase += this.menu.blinkStep;
                            if (this.menu.blinkPhase == 6) {
                                this.menu.blinkStep = -1;
                            }

                            if (this.menu.blinkPhase == 2) {
                                this.menu.blinkStep = 1;
                            }
                        }

                        // multi-tap name entry
                        if (this.menu.currentScreen == 9) {
                            this.menu.nowTime = System.currentTimeMillis();
                            ++this.menu.blinkTick;
                            this.menu.blinkTick %= 6;
                            // After a second without a letter key, a filled slot is accepted and
                            // the cursor moves on. lastDigit is reset so pressing the same key
                            // again starts a new letter.
                            if (this.menu.nowTime - this.menu.lastKeyTime > 1000L && this.menu.nameBuffer[this.menu.cursorPos] != this.menu.blankChar && this.menu.cursorPos < this.menu.nameBuffer.length - 2) {
                                this.menu.lastDigit = KEY_NUM0;
                                ++this.menu.cursorPos;
                                this.menu.blinkTick = 0;
                            }

                            if (this.menu.keyQueued) {
                                this.menu.blinkTick = 0;
                                // Delete: from a filled slot it steps forward then back and blanks
                                // that slot; from a blank slot it blanks the one before. With
                                // "ab", cursor on 'b' clears 'b'; cursor on the blank after it
                                // also clears 'b'.
                                if (this.menu.pendingKey == KEY_NUM0) {
                                    this.menu.lastDigit = KEY_NUM0;
                                    if (this.menu.nameBuffer[this.menu.cursorPos] != this.menu.blankChar) {
                                        ++this.menu.cursorPos;
                                    }

                                    if (this.menu.cursorPos > 0) {
                                        --this.menu.cursorPos;
                                    }

                                    this.menu.nameBuffer[this.menu.cursorPos] = this.menu.blankChar;
                                } else {
                                    this.menu.lastKeyTime = System.currentTimeMillis();
                                    // The same key again cycles letters in its group: three
                                    // presses of 7 give p, then q, then r, and a fifth press wraps
                                    // back to p.
                                    if (this.menu.lastDigit == this.menu.pendingKey) {
                                        ++this.menu.letterIndex;
                                        if (this.menu.letterIndex == this.menu.letterGroups[this.menu.groupIndex].length()) {
                                            this.menu.letterIndex = 0;
                                        }

                                        this.menu.nameBuffer[this.menu.cursorPos] = new Character(this.menu.letterGroups[this.menu.groupIndex].charAt(this.menu.letterIndex));
                                    } else {
                                        // A new key first leaves a filled slot, unless the cursor
                                        // is already at slot 7, where the new letter overwrites
                                        // the last one.
                                        if (this.menu.nameBuffer[this.menu.cursorPos] != this.menu.blankChar && this.menu.cursorPos < this.menu.nameBuffer.length - 2) {
                                            ++this.menu.cursorPos;
                                        }

                                        this.menu.groupIndex = 0;
                                        while (this.menu.groupDigits[this.menu.groupIndex] != this.menu.pendingKey) {
                                            ++this.menu.groupIndex;
                                        }

                                        this.menu.letterIndex = 0;
                                        this.menu.nameBuffer[this.menu.cursorPos] = new Character(this.menu.letterGroups[this.menu.groupIndex].charAt(this.menu.letterIndex));
                                        this.menu.lastDigit = this.menu.pendingKey;
                                    }
                                }

                                this.menu.keyQueued = false;

                                // The focused row is rebuilt from the buffer after each change,
                                // showing blanks as '_'.
                                for (int i = 0; i < this.menu.nameBuffer.length; ++i) {
                                    this.menu.committedChars[i] = this.menu.nameBuffer[i].charValue();
                                }

                                String edited = new String(this.menu.committedChars);
                                this.menu.entries[this.menu.scrollOffset + this.menu.selectedIndex] = edited;
                            }
                        }

                        this.menu.repaint();
                        this.menu.serviceRepaints();
                    }
                } else {
                    // While another screen is shown, calls playSound(100), re-arms the welcome
                    // sound and polls every 300 ms without painting.
                    GameUtil.playSound(100);
                    this.idleTicks = 0;

                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // After the loop, one last paint, then control passes on by nextScreen: 1 resumes the
            // engine or scores screen per startChoice, 3 starts the chosen track, 2 starts with
            // the player names and lock flags, and 0 shuts the app down.
            this.menu.repaint();
            this.menu.serviceRepaints();
            System.gc();
            GameUtil.playSound(100);
            if (this.menu.nextScreen == 1) {
                if (this.menu.startChoice == 0) {
                    this.menu.midlet.engine.gameOver = false;
                    this.menu.midlet.engine.syncState();
                    this.menu.midlet.engine.startLoop();
                    this.menu.midlet.display.setCurrent(this.menu.midlet.engine);
                } else if (this.menu.startChoice == 1) {
                    this.menu.midlet.engine.gameOver = false;
                    this.menu.midlet.scores.markReady();
                    this.menu.midlet.scores.startUpdateLoop();
                    this.menu.midlet.display.setCurrent(this.menu.midlet.scores);
                }
            } else if (this.menu.nextScreen == 3) {
                this.menu.midlet.scores.start(true, this.menu.selectedIndex + this.menu.scrollOffset, null, null);
                this.menu.midlet.scores.startUpdateLoop();
                this.menu.midlet.display.setCurrent(this.menu.midlet.scores);
            } else if (this.menu.nextScreen == 2) {
                // Starting a new game disables the first game-menu item again.
                this.menu.gameMenuEnabled[0] = false;
                this.menu.midlet.scores.start(false, 0, this.menu.nameLocked, this.menu.playerNames);
                this.menu.midlet.scores.startUpdateLoop();
                this.menu.midlet.display.setCurrent(this.menu.midlet.scores);
            } else if (this.menu.nextScreen == 0) {
                this.menu.midlet.destroyApp(true);
                this.menu.midlet.notifyDestroyed();
            }
        }
    }
}
