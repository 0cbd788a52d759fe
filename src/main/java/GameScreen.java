import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends GameCanvas {

   // Competition table behind the status view and the result lists; stays null while
   // training is set.
   public StageData stageData = null;

   // Chosen by start() or read by loadState(). When true no StageData is kept and the
   // status view shows the first player on the currentLevel track.
   boolean training = false;

   // Keeps the update thread looping; cleared so the thread exits and runs the pending
   // action (pendingResult, pendingMenu or pendingLevelEnd).
   boolean running = false;
   boolean firstRun = true;

   // Shows the last jump's points and distance; the next key press closes it.
   boolean showInfo = false;

   // Shows the result list with distance and points of each row.
   boolean showDistanceList = false;

   // Set when the competition is over; with showRankList clear, paint shows the closing
   // text and the next key press leaves the screen.
   boolean showEnd = false;

   // Shows the result list with the rank of each row.
   boolean showRankList = false;

   // Track index used while training is set; saved and restored with the game.
   int currentLevel = 1;


   public GameScreen(Skoki3D game) {
      this.game = game;
      this.lineHeight = Font.getFont(64, 0, 8).getHeight();
   }

   // Prepares a new session: stores the mode and track, clears all view flags and builds
   // the stage table only when training is false.
   public void start(boolean training, int characterIndex, boolean[] cpuFlags, String[] namePool) {
      this.game.screen.audioEnabled = true;
      this.game.screen.gameMenuEnabled[0] = true;
      this.currentLevel = characterIndex;
      this.training = training;
      this.showEnd = false;
      this.showRankList = false;
      this.showDistanceList = false;
      this.showInfo = false;
      stageData = null;
      if (!training) {
         int capacity = 8;
         stageData = new StageData(cpuFlags, capacity, namePool, this.game);
         // saveState writes the last result, so a cup saved before its first jump has one.
         this.currentPosition = new Position(0, 0);
         this.currentRow = stageData.index;
         this.currentLevelIndex = stageData.level;
         this.round = stageData.mode;
      }
      this.nextState = 10;
   }

   // Re-enables the menu flags without rebuilding the stage table.
   public void markReady() {
      this.game.screen.audioEnabled = true;
      this.game.screen.gameMenuEnabled[0] = true;
      this.nextState = 10;
   }

   // Copies the current row, level and mode from stageData; starts the jump when the
   // jumper whose turn it is takes part, otherwise applies an empty result.
   public void startNextLevel() {
      selectedIndex = currentRow = stageData.index;
      this.currentLevelIndex = stageData.level;
      this.round = stageData.mode;
      // running is cleared so the update thread ends its loop and runs pendingLevelEnd;
      // needRefresh is handled in that same frame first.
      if (this.stageData.currentTakesPart()) {
         this.pendingLevelEnd = true;
         this.needRefresh = true;
         this.running = false;
      } else {
         applyResult(new Position(0, 0), false);
      }
   }

   // Shows the scores screen directly while training is set; otherwise records the
   // result first.
   public void showScreen(Position runResult) {
      if (this.training) {
         this.nextState = 10;
         this.game.scores.reset();
         this.game.display.setCurrent(this.game.scores);
      } else {
         applyResult(runResult, true);
      }
   }

   // Records a result in stageData, sets the result list views from the returned code
   // and shows the scores screen. Any code other than -5, -3, -2 and -1 leaves the view
   // flags as they are.
   private void applyResult(Position earned, boolean entering) {
      this.currentPosition = earned;
      // A table at index 0 with a mode set is reset before the engine's stage table is loaded. The
      // load only runs at index 0, so a fresh round always starts from the loaded table.
      if (this.stageData.index == 0 && this.stageData.mode != StageData.MODE_NONE) {
         this.stageData.reset();
      }
      if (this.stageData.index == 0) {
         this.stageData.load(this.game.engine.stageTable);
      }
      switch (this.stageData.process(this.currentPosition)) {
         default:
            break;
         // -5 sets all three flags so the views follow each other. paint shows the distance list
         // first, and closing it in handleKey switches to the rank list. Closing that leaves only
         // showEnd, so paint shows the closing text, and the next key leaves the screen.
         case -5:
            this.stageData.sort(StageData.ROW_COUNT, false);
            this.stageData.finish();
            this.showEnd = true;
            this.showRankList = true;
            this.showDistanceList = true;
            break;
         case -3:
            this.stageData.prepare();
            this.stageData.sort(StageData.ROW_COUNT, false);
            this.stageData.dropLast(this.cutAfterQualifications);
            this.showDistanceList = true;
            this.showEnd = false;
            this.showRankList = false;
            break;
         case -2:
            this.stageData.prepare();
            this.stageData.sort(StageData.ROW_COUNT - this.cutAfterQualifications, false);
            this.stageData.dropLast(this.cutAfterFirstRound);
            this.showDistanceList = true;
            this.showEnd = false;
            this.showRankList = false;
            break;
         case -1:
            this.stageData.sort(StageData.ROW_COUNT - this.cutAfterFirstRound, false);
            this.stageData.finish();
            this.showRankList = true;
            this.showDistanceList = true;
            this.showEnd = false;
            break;
      }
      // Set after the switch because paint checks showInfo before the lists. The jump info is seen
      // first and the lists follow on the next key.
      this.showInfo = entering;
      this.nextState = 10;
      this.game.scores.reset();
      this.game.display.setCurrent(this.game.scores);
   }

   // Reads the saved record "skoki3dlB"; returns false when it is missing or unreadable.
   public boolean loadState() {
      byte[] blob = this.game.readRecord("skoki3dlB");
      if (blob == null) {
         return false;
      }
      ByteArrayInputStream bin = new ByteArrayInputStream(blob);
      DataInputStream in = new DataInputStream(bin);
      this.showEnd = false;
      // Cleared before reading so that a save with training true leaves stageData null, as the
      // rest of the class expects in that mode. On an exception the method returns false with the
      // fields read so far already assigned.
      this.stageData = null;
      try {
         this.training = in.readBoolean();
         if (this.training) {
            this.currentLevel = in.readInt();
            return true;
         }
         this.stageData = new StageData();
         this.currentPosition = new Position();
         this.currentPosition.distance = in.readInt();
         this.currentPosition.points = in.readInt();
         this.stageData.index = this.currentRow = in.readInt();
         this.stageData.mode = this.round = in.readInt();
         this.stageData.level = this.currentLevelIndex = in.readInt();
         this.stageData.count = in.readInt();
         this.stageData.total = in.readInt();
         this.showEnd = in.readBoolean();
         this.showInfo = in.readBoolean();
         this.showDistanceList = in.readBoolean();
         this.showRankList = in.readBoolean();
         // names gets exactly count entries, the number saveState wrote.
         this.stageData.names = new String[this.stageData.count];
         for (int i = 0; i < this.stageData.count; i++) {
            int len = in.readInt();
            char[] arr = new char[len];
            for (int j = 0; j < len; j++) {
               arr[j] = in.readChar();
            }
            this.stageData.names[i] = new String(arr);
         }
         // ROW_COUNT is static, so reading it here changes the row count for every StageData and
         // for the list scrolling and drawing in this class, not just for this table.
         StageData.ROW_COUNT = in.readInt();
         this.stageData.rows = new StageRow[StageData.ROW_COUNT];
         for (int i = 0; i < StageData.ROW_COUNT; i++) {
            // Each row is created with an empty name, then filled from the stream in the order
            // saveState wrote it.
            this.stageData.rows[i] = new StageRow("", false);
            this.stageData.rows[i].cupPoints = in.readShort();
            this.stageData.rows[i].distance = in.readShort();
            this.stageData.rows[i].score = in.readShort();
            this.stageData.rows[i].valid = in.readBoolean();
            this.stageData.rows[i].recorded = in.readBoolean();
            int len = in.readInt();
            char[] arr = new char[len];
            for (int j = 0; j < len; j++) {
               arr[j] = in.readChar();
            }
            this.stageData.rows[i].name = new String(arr);
         }
         return true;
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }

   // Writes the state read back by loadState; the stage table and last result are only
   // written while training is false, otherwise only the track index follows the flag.
   public void saveState(DataOutputStream out) {
      // When training is false, currentPosition and stageData must be set and names must hold at
      // least count entries.
      try {
         out.writeBoolean(this.training);
         if (this.training) {
            out.writeInt(this.currentLevel);
            return;
         }
         // From here on the write order must match loadState field by field. Inserting, removing
         // or reordering a value shifts every later read and makes existing saves unreadable.
         out.writeInt(this.currentPosition.distance);
         out.writeInt(this.currentPosition.points);
         out.writeInt(this.stageData.index);
         out.writeInt(this.stageData.mode);
         out.writeInt(this.stageData.level);
         out.writeInt(this.stageData.count);
         out.writeInt(this.stageData.total);
         out.writeBoolean(this.showEnd);
         out.writeBoolean(this.showInfo);
         out.writeBoolean(this.showDistanceList);
         out.writeBoolean(this.showRankList);
         for (int j = 0; j < this.stageData.count; j++) {
            // Each string is stored as its int length followed by writeChars, two bytes per char.
            // loadState reads it back with readInt and a readChar loop.
            out.writeInt(this.stageData.names[j].length());
            out.writeChars(this.stageData.names[j]);
         }
         out.writeInt(StageData.ROW_COUNT);
         for (int j = 0; j < StageData.ROW_COUNT; j++) {
            out.writeShort(this.stageData.rows[j].cupPoints);
            out.writeShort(this.stageData.rows[j].distance);
            out.writeShort(this.stageData.rows[j].score);
            out.writeBoolean(this.stageData.rows[j].valid);
            out.writeBoolean(this.stageData.rows[j].recorded);
            out.writeInt(this.stageData.rows[j].name.length());
            out.writeChars(this.stageData.rows[j].name);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   int currentRow;
   int currentLevelIndex;
   int round;
   boolean pendingResult = false;
   boolean pendingMenu = false;
   boolean pendingLevelEnd = false;
   int resultCode;
   boolean needRefresh = false;
   int pendingKey = 0;
   volatile boolean keyQueued = false;
   Skoki3D game;
   private UpdateThread updater;

   Position lastPosition = null;
   Position currentPosition = null;

   protected void showNotify() {
   }

   /**
    * A running update thread keeps its reference and idles in 300 ms sleeps while the screen is
    * hidden; only a stopped one is dropped.
    */
   protected void hideNotify() {
      if (!this.running) {
         this.updater = null;
      }
   }

   // Starts the update loop after a jump; a turn passed from the loop itself keeps the one running.
   public void reset() {
      if (!this.running) {
         startUpdateLoop();
      }
   }

   public void startUpdateLoop() {
      this.updater = null;
      // running is set before start so the new thread does not see false and exit at once.
      this.running = true;
      this.updater = new UpdateThread(this);
      this.updater.start();
   }

   // Queues one key press; the update thread handles it on its next frame.
   public void keyPressed(int key) {
      // Only the first press is kept until handleKey clears keyQueued, so presses arriving before
      // the next frame are dropped. Every path through handleKey clears the flag.
      if (!this.keyQueued) {
         this.pendingKey = key;
         this.keyQueued = true;
      }
   }

   // Handles a queued key on the update thread: leaves the finished competition, goes
   // back on -4, closes the info view, starts the next jump, or scrolls and closes the
   // result lists.
   protected void handleKey(int key) {
      this.lastKey = mapGameAction(key);
      // The closing text is checked before -4, so on that view every key, -4 included, leaves with
      // result code 1.
      if (this.showEnd && !this.showRankList) {
         this.game.screen.audioEnabled = false;
         this.game.screen.gameMenuEnabled[0] = false;
         this.resultCode = 1;
         this.pendingResult = true;
         this.running = false;
         this.showEnd = false;
         this.keyQueued = false;
         return;
      } else if (key == KEY_SOFT_RIGHT) {
         this.game.screen.setStartChoice(1);
         this.resultCode = 0;
         this.pendingResult = true;
         this.running = false;
         this.keyQueued = false;
         return;
      } else {
         if (this.showInfo) {
            this.showInfo = false;
            this.nextState = 10;
            this.keyQueued = false;
            return;
         }
         if (!this.showDistanceList && !this.showRankList) {
            if (this.lastKey == FIRE || key == KEY_SOFT_LEFT) {
               if (this.training) {
                  this.pendingMenu = true;
                  this.needRefresh = true;
                  this.running = false;
               } else {
                  startNextLevel();
               }
            }
            this.keyQueued = false;
            return;
         }
         if (this.lastKey == UP) {
            if (this.scrollOffset > 0) {
               this.scrollOffset--;
            }
         } else if (this.lastKey == DOWN) {
            // The list draws visibleRows - 1 rows from scrollOffset. With visibleRows 4 and
            // ROW_COUNT 10, the offset stops at 7, where rows 7 to 9 are the last ones shown.
            if (this.scrollOffset + this.visibleRows - 1 < StageData.ROW_COUNT) {
               this.scrollOffset++;
            }
         } else {
            // Any other key closes the current list. The distance list leads to the rank list when
            // showRankList is set, and the rank list closes to the status view. Distances are then
            // cleared on all rows.
            this.scrollOffset = 0;
            if (this.showDistanceList) {
               this.showDistanceList = false;
               if (this.showRankList) {
                  this.stageData.sort(StageData.ROW_COUNT, true);
               } else {
                  this.stageData.sort(StageData.ROW_COUNT, false);
               }
            } else if (this.showRankList) {
               this.showRankList = false;
               this.stageData.sort(StageData.ROW_COUNT, false);
            }
            for (int i = 0; i < StageData.ROW_COUNT; i++) {
               this.stageData.rows[i].distance = 0;
            }
         }
         if (this.stageData.currentTakesPart()) {
            this.nextState = 10;
         }
         this.keyQueued = false;
      }
   }

   private int lastKey;
   private long lastTime;
   private long currentTime;
   private long elapsedTime;
   private int nextState = 1;
   private int lineHeight = 2;

   // Scrollable result-list metrics: visibleRows - 1 rows are drawn starting at
   // scrollOffset.
   byte scrollOffset = 0;
   byte visibleRows = 4;
   byte rowSpacing = 10;
   int selectedIndex = 0;
   byte cutAfterQualifications = 5;
   byte cutAfterFirstRound = 10;
   public static final int MAX_ROWS = 10;

   public static final byte ITEM_SIZE = 22;       // 0x16
   public static final byte ITEM_SPACING = 22;    // 0x16
   public static final byte MIN_STEP = 2;         // 0x02
   public static final byte PANEL_HEIGHT = 70;    // 0x46
   public static final byte HEADER_HEIGHT = 30;   // 0x1E
   public static final byte MAX_STEP = 2;         // 0x02
   public static final byte FOOTER_MARGIN = 20;   // 0x14
   public static final byte TEXT_LEFT = 27;       // 0x1B
   public static final byte TEXT_TOP = 27;        // 0x1B
   public static final int BACKGROUND_COLOR = 0xFF0022DD;

   public static class UpdateThread extends Thread {
      private final GameScreen owner;

      public UpdateThread(GameScreen gs) {
         this.owner = gs;
      }

      public void run() {
         this.owner.lastTime = System.currentTimeMillis();
         while (this.owner.running) {
            if (this.owner.isShown()) {
               this.owner.currentTime = System.currentTimeMillis();
               this.owner.elapsedTime = this.owner.currentTime - this.owner.lastTime;
               if (this.owner.elapsedTime < 100L) {
                  try {
                     if (this.owner.game.screen.optionsEnabled[2]) {
                        GameUtil.musicEnabled = true;
                        GameUtil.idle();
                     }
                     // Sleeps out the rest of a 100 ms frame, at least 1 ms; for example, 30 ms of
                     // work gives a 70 ms sleep. When a frame took 100 ms or more, no sleep
                     // happens.
                     sleep(100L - this.owner.elapsedTime > 1L ? 100L - this.owner.elapsedTime : 1L);
                  } catch (InterruptedException e) {
                  }
               }
               if (this.owner.keyQueued) {
                  this.owner.handleKey(this.owner.pendingKey);
               }
               // stageData is null while training is set, so the copy is only done in the other
               // mode.
               if (!this.owner.training) {
                  this.owner.currentRow = this.owner.stageData.index;
                  this.owner.currentLevelIndex = this.owner.stageData.level;
                  this.owner.round = this.owner.stageData.mode;
               }
               // This runs in the same frame as handleKey. A refresh requested together with
               // running = false (startNextLevel, or the menu path in handleKey) therefore still
               // resets the engine before the loop exits and the pending action runs.
               if (this.owner.needRefresh) {
                  this.owner.needRefresh = false;
                  this.owner.game.engine.resetPhysics();
                  this.owner.game.engine.resetRound();
                  if (this.owner.training) {
                     this.owner.game.engine.setLevel(this.owner.currentLevel);
                  } else {
                     this.owner.game.engine.setLevel(this.owner.currentLevelIndex);
                  }
               }
               // Skips drawing once handleKey has cleared running, so no frame is drawn after the
               // exit is decided.
               if (this.owner.running) {
                  this.owner.repaint();
                  this.owner.serviceRepaints();
               }
               this.owner.lastTime = System.currentTimeMillis();
            } else {
               try {
                  sleep(300L);
               } catch (Exception e2) {
               }
            }
         }
         // Only one pending action runs per exit, checked in the order result, menu, level end. A
         // flag that is not reached stays set.
         if (this.owner.pendingResult) {
            this.owner.pendingResult = false;
            this.owner.game.screen.showGameMenu(this.owner.resultCode);
            this.owner.game.screen.startSession();
         } else if (this.owner.pendingMenu) {
            this.owner.pendingMenu = false;
            this.owner.game.engine.startLoop();
            this.owner.game.display.setCurrent(this.owner.game.engine);
         } else if (this.owner.pendingLevelEnd) {
            this.owner.pendingLevelEnd = false;
            this.owner.game.engine.startLoop();
            this.owner.game.display.setCurrent(this.owner.game.engine);
         }
      }
   }

   public void paint(Graphics g) {
      // Proportional face (64), plain style (0), small size (8): the same font that sets
      // lineHeight in the constructor.
      Font smallFont = Font.getFont(64, 0, 8);
      g.setFont(smallFont);
      g.setColor(26, 98, 167);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(this.game.screen.topBanner, 0, 0, 20);
      g.drawImage(this.game.screen.bottomBanner, 0, screenHeight, 36);
      if (this.showEnd && !this.showRankList) {
         // 16777215 is 0xFFFFFF. Anchor 17 centres text horizontally at its top, while 36 and 40
         // anchor bottom-left and bottom-right.
         g.setColor(16777215);
         g.drawString(GameUtil.getText(36), screenWidth / 2, (screenHeight / 2) - ((this.lineHeight + 3) * 2), 17);
         g.drawString(GameUtil.getText(37), screenWidth / 2, (screenHeight / 2) - (this.lineHeight + 3), 17);
      } else if (this.showInfo) {
         g.setColor(16777215);
         g.drawString("" + this.stageData.names[this.selectedIndex], screenWidth / 2, 30, 17);
         g.setColor(0);
         // Points are kept in tenths: 1234 is shown as "123.4".
         StringBuffer pointsText = new StringBuffer().append("").append(this.currentPosition.points / 10).append(".");
         g.drawString(pointsText.append(this.currentPosition.points % 10).append(" ").append(GameUtil.getText(35)).toString(), screenWidth / 2, 30 + this.lineHeight + 9, 17);
         g.setColor(16777215);
         // Distance is kept in half metres: 235 is shown as "117.5 m" and 234 as "117 m".
         if (this.currentPosition.distance % 2 == 0) {
            StringBuffer sb = new StringBuffer().append("").append(this.currentPosition.distance / 2).append(" ");
            g.drawString(sb.append("m").toString(), screenWidth / 2, 30 + ((this.lineHeight + 9) * 2), 17);
         } else {
            StringBuffer sb = new StringBuffer().append("").append(this.currentPosition.distance / 2).append(".5 ");
            g.drawString(sb.append("m").toString(), screenWidth / 2, 30 + ((this.lineHeight + 9) * 2), 17);
         }
         g.setColor(26, 98, 167);
         g.drawString(GameUtil.getText(69), 12, screenHeight - 2, 36);
         g.drawString(GameUtil.getText(40), screenWidth - 12, screenHeight - 2, 40);
      } else if (this.showDistanceList) {
         g.setColor(0);
         drawItemList(g, false);
      } else if (this.showRankList) {
         g.setColor(0);
         drawItemList(g, true);
      } else {
         // While the jumper whose turn it is does not take part, paint raises needRefresh on each
         // status frame, so the update thread resets and restarts the engine round each time.
         if (!this.training && !this.stageData.currentTakesPart()) {
            this.needRefresh = true;
            g.setColor(0);
            g.drawString(GameUtil.getText(38), screenWidth / 2, 30 + (this.lineHeight * 3) + 27, 17);
         }
         drawStatus(g);
      }
   }

   // Draws the visible part of the result list; byRank selects the rank column instead of
   // distance and points.
   public final void drawItemList(Graphics g, boolean byRank) {
      int top = 21;
      g.setColor(0);
      if (byRank) {
         g.drawString(GameUtil.getText(34), screenWidth / 2, 2, 17);
      } else {
         g.drawString(GameUtil.getText(29), screenWidth / 2, 2, 17);
      }
      g.setColor(16777215);
      // Reads rows[i + scrollOffset], so ROW_COUNT must be at least scrollOffset + visibleRows - 1
      // while a list is shown.
      for (int i = 0; i < visibleRows - 1; i++) {
         if (i > StageData.ROW_COUNT) {
            g.drawString("ZA DALEKO PANOWIE", 10, (i * 2) * (this.lineHeight + 3), 0);
         } else {
            g.drawString("" + (i + scrollOffset + 1), 10, top + (i * 2) * (this.lineHeight + 3), 0);
            g.drawString("" + this.stageData.rows[i + scrollOffset].name, screenWidth / 4 - 5, top + (i * 2) * (this.lineHeight + 3), 20);
            if (!byRank) {
               if (this.stageData.rows[i + scrollOffset].recorded) {
                  // Row distance uses the same half-metre format as distance in the info view, and
                  // score uses the same tenths format as points.
                  if (this.stageData.rows[i + scrollOffset].distance % 2 == 0) {
                     g.drawString("" + (this.stageData.rows[i + scrollOffset].distance / 2), screenWidth - 12, top + (i * 2) * (this.lineHeight + 3), 24);
                  } else {
                     g.drawString("" + (this.stageData.rows[i + scrollOffset].distance / 2) + ".5", screenWidth - 12, top + (i * 2) * (this.lineHeight + 3), 24);
                  }
                  StringBuffer sb = new StringBuffer().append("").append(this.stageData.rows[i + scrollOffset].score / 10).append(".");
                  g.drawString(sb.append(this.stageData.rows[i + scrollOffset].score % 10).toString(), screenWidth - 12, top + (i * 2) * (this.lineHeight + 3) + this.lineHeight, 24);
               } else {
                  g.drawString(GameUtil.getText(39), screenWidth - 20, top + (i * 2) * (this.lineHeight + 3), 24);
               }
            } else {
               g.drawString("" + this.stageData.rows[i + scrollOffset].cupPoints, screenWidth - 30, top + (i * 2) * (this.lineHeight + 3), 0);
            }
         }
      }
      g.setColor(26, 98, 167);
      g.drawString(GameUtil.getText(69), 12, screenHeight - 2, 36);
      g.drawString(GameUtil.getText(40), screenWidth - 12, screenHeight - 2, 40);
   }

   // Draws the entrant, track and round before a jump, or the first player and the
   // currentLevel track while training is set.
   public final void drawStatus(Graphics g) {
      String roundLabel = null;
      g.setColor(16777215);
      if (!this.training) {
         String trackName = this.game.screen.trackNames[this.currentLevelIndex].replace('_', ' ');
         g.drawString(trackName, screenWidth / 2, 30 + this.lineHeight + 9, 17);
         g.drawString("" + this.stageData.names[this.currentRow], screenWidth / 2, 30, 17);
         // 11184776 is 0xAAAA88.
         g.setColor(11184776);
         // Only modes 1 to 3 have a label.
         if (this.round == 1) {
            roundLabel = GameUtil.getText(26);
         } else if (this.round == 2) {
            roundLabel = GameUtil.getText(27);
         } else if (this.round == 3) {
            roundLabel = GameUtil.getText(28);
         }
         g.drawString("" + roundLabel, screenWidth / 2, 30 + (this.lineHeight * 2) + 18, 17);
      } else {
         String trackName = this.game.screen.trackNames[this.currentLevel].replace('_', ' ');
         g.drawString(trackName, screenWidth / 2, 30 + this.lineHeight + 9, 17);
         g.drawString("" + this.game.screen.playerNames[0], screenWidth / 2, 30, 17);
         g.setColor(11184776);
         g.drawString(GameUtil.getText(7), screenWidth / 2, 30 + (this.lineHeight * 2) + 18, 17);
      }
      g.setColor(26, 98, 167);
      g.drawString(GameUtil.getText(17), 12, screenHeight - 2, 36);
      g.drawString(GameUtil.getText(40), screenWidth - 12, screenHeight - 2, 40);
   }
}
