/*
 * Runs a turn-based tactics game on a fixed 176 by 208 screen. run() requests a repaint about
 * every 30 ms and calls loadResources while state is 1; paint() draws whatever the static state
 * selects, and keyPressed() routes each key by the same state. In battle, a scripted scene is a
 * queue of string command codes and their operands. advanceAction pops one command at a time,
 * while stepScript and the script branch of handleBattleKey wait for the animation or confirm key
 * that command needs. Outside scenes, stepTurn and handleBattleKey drive a turn machine held in
 * nextState, handing turns through party with nextUnit and through enemies with nextUnitTurn;
 * moves use buildMoveArea and a greedy path search over a diamond of cells. Fades, slides, banners
 * and wipes are frame counters kept in fields and advanced by the draw calls themselves, so each
 * one progresses only while the screen that draws it is being painted.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Game canvas driven by run(). state picks the screen: 0 logos, 1 loading, 2 play (refined by
 * viewState), 3 main menu, 4 chapter text, 5 restart prompt, 6 result panel, 7 exit confirm, 8
 * info pages, 9 overwrite confirm, 12 closing text, 13 title. party are the units the player
 * commands; enemies take their turns automatically.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
  /**
   * Main menu entries in display order; keyPressed state 3 dispatches on menuIndex, and entry 1
   * (continue) is greyed and skipped while canContinue is false.
   */
  private static final String[] mainMenuItems = { "开始游戏", "继续游戏", "   帮助", "   设置", "   关于", "退出游戏" };
  /**
   * Pause strip entries; handlePauseKey maps index 0 to resume, 1 to 3 to info pages 0, 1 and 2
   * through enterMenu, and 4 to the exit confirm.
   */
  private static final String[] pauseMenuItems = { "返回游戏", "人物状态", "帮助信息", "系统设置", "退出战斗" };
  public Animation pandaAnim;
  public Animation beeAnim;
  public Animation diaoAnim;
  public Animation fireAnim;
  public Animation iceAnim;
  /**
   * Sub-state of a battle, read by stepTurn, handleBattleKey and drawScreen. -3, -2, 6 and 7 are
   * cursor modes (pet, trap, move, attack target), and 0, 1 and 4 are the ring menus. Most other
   * values wait on animations before handing the turn on.
   */
  public byte nextState;
  private byte bannerY;
  private String bannerText;
  private byte bannerTick;
  /**
   * true darkens towards black, false lightens from near black; drawFade reads it on every frame.
   */
  public static boolean fadeIn;
  /**
   * ARGB colour that drawFade fills with; only its top (alpha) byte changes, by 0x22 per frame.
   */
  public static int fadeAlpha;
  public static boolean fadeActive;
  /**
   * zones[d] holds the attack cells towards direction d, built by buildZones. A slot is null where
   * a line stopped at the map edge or at a blocked cell.
   */
  public byte[][][] zones;
  /**
   * One past the script index last queued by queueEvents; finishEventScript subtracts one to pick
   * what follows the scene.
   */
  public static byte storyIndex;
  private byte[] storySteps;
  /**
   * Frame count for the current wait; setBattleState, beginKill and the end of advanceAction reset
   * it.
   */
  private byte frameCounter;
  private boolean fromBattle;
  private static boolean fadeDone;
  public static byte state;
  public int cursorCol;
  public int cursorRow;
  /**
   * Move area from buildMoveArea: size*size slots holding {col,row}, null outside the diamond, off
   * the map, and on the unit's own cell. indexOfCell searches it and findPath decodes its indices.
   */
  public byte[][] reachableCells;
  private byte arrowTick;
  private boolean introStarted;
  /**
   * Start positions of the two title overlays. State 13 slides them apart by 10 px per frame, and
   * the main menu draws them where they stop.
   */
  private int cover1X = 73, cover2X = 18;
  /**
   * true is control scheme 1; false makes handleBattleKey rotate the direction keys. Stored as "0"
   * or "1" under ctrl/value.
   */
  public static boolean directionStyle = true;
  /**
   * Script command now running; stepScript and the script branch of handleBattleKey switch on it.
   */
  private byte eventCode;
  /**
   * Unit from enemies whose turn is running; states 9 to 15 and 24 to 25 act on it.
   */
  public Unit activeUnit;
  /**
   * Unit from party being commanded, and during scenes the actor named by the current command.
   */
  public Unit selectedUnit;
  /**
   * Unit whose status panel drawUnitStatus shows; null hides the panel.
   */
  public Unit focusUnit;
  private int[] logoDelays;
  public static DirectGraphics directGraphics;
  /**
   * true once lineText holds the end of the current dialog line, so the next confirm moves on to
   * the next line.
   */
  boolean lastLine;
  boolean hasSpeaker;
  private byte dialogIndex;
  private boolean dialogRunning;
  private byte dialogCount;
  /**
   * Characters per dialog chunk. drawDialogLine draws half this many per row, so one chunk fills
   * two rows.
   */
  byte charsPerLine;
  byte speakerId;
  String lineText;
  /**
   * Remaining scene commands, with each code string followed by its operand objects; queueEvents
   * fills it and advanceAction consumes it from the front.
   */
  private Vector eventQueue;
  private Object[] eventData;
  private String[] dialogLines;
  public Image cursorImage;
  public static Sprite deadImage;
  public Sprite arrowSprite;
  public Image panelImage;
  public Sprite puzzleSprite;
  public Image pointImage;
  public Sprite sleepSprite;
  public Sprite trapSprite;
  /**
   * When set, chooseStep records the neighbour it picks as the path's first step and clears the
   * flag; findPathWithRetry sets it before the first attempt.
   */
  private boolean recordFirstStep;
  private byte firstStepCol;
  private byte firstStepRow;
  public static boolean paused;
  public byte levelIndex;
  public static byte viewState;
  private boolean showBars;
  /**
   * Index of the first of the nine page lines shown in state 8.
   */
  private byte pageScroll;
  private byte pageLineCount;
  public boolean animating;
  /**
   * Frames of healing done so far; animateEffect stops the heal at 20.
   */
  public int healTick;
  public Image ratTipImage;
  public Image eatTipImage;
  public Sprite buttonSprite;
  public static Image cornerImage;
  private Image coverImage;
  private Image cover1Image;
  private Image cover2Image;
  private Sprite menuSprite;
  private Sprite menuRectSprite;
  public static Image shadowImage;
  public Sprite iconSprite;
  /**
   * Horizontal offset applied by drawPanel. focusOn sets it to 127 and each drawPanel call lowers
   * it by 40.
   */
  private static byte dialogSlide;
  /**
   * One-shot flag set when a fade-based action starts and cleared by the first frame that performs
   * it, so castSkill, trigger or a bee hit runs only once.
   */
  public boolean actionPending;
  private boolean bannerShowing;
  private boolean strikeOnArrival;
  /**
   * true while a scene plays; drawScreen then calls stepScript instead of stepTurn, and
   * handleBattleKey only takes confirm keys.
   */
  public static boolean scriptRunning;
  private boolean criticalStrike;
  public boolean healing;
  private boolean canContinue;
  private boolean unitDefeated;
  public static boolean vibraOn = true;
  /**
   * Set while keyPressed runs; a key arriving meanwhile is dropped.
   */
  private boolean keyBusy;
  /**
   * Filled width in pixels of the loading bar; loadTotal is the whole bar width.
   */
  public static int loadProgress;
  public static int loadTotal;
  /**
   * true while a load is pending; the repaint thread started by loadStep runs until loadResources
   * clears it.
   */
  public static boolean loading;
  /**
   * Chooses what loadResources loads and where afterLoad goes next.
   */
  private static byte loadMode;
  private Image[] logoImages;
  private byte logoIndex;
  private byte logoTimer;
  public TileMap battleMap;
  /**
   * Page shown in state 8: 0 unit status, 1 story and controls, 2 settings, 3 the about text from
   * main menu entry 4.
   */
  private byte menuMode;
  private byte menuIndex;
  /**
   * Pixel offset that draws ring-menu labels closer to the unit; drawChoiceMenu shrinks it each
   * frame.
   */
  private static byte textSlide;
  private byte menuSel;
  public Image rectImage;
  private boolean blinkOn;
  private byte blinkTimer;
  static Image numsImage;
  private byte footerTick;
  /**
   * Map cells {col,row} of the last path found, excluding the start cell; set as a side effect of
   * findPathWithRetry and walked with setPath.
   */
  public Vector pathCells;
  /**
   * The move-area diamond grown by one cell on every side, with all map cells kept; findPath and
   * chooseStep search in it.
   */
  public byte[][] ringCells;
  public boolean effectActive;
  public byte effectStep;
  public int effectX, effectY;
  private byte effectTick;
  public byte effectKind;
  public int flyX, flyY;
  private byte flickerTick;
  /**
   * savedState is the ring menu that the action submenu returns to. The saved cell, pixel
   * position, selection and facing below let state 1 undo a move.
   */
  public byte savedState;
  public boolean savedSelected;
  public byte prevState;
  public int savedPixelX, savedPixelY;
  public byte savedCol, savedRow;
  public byte savedDir;
  /**
   * Latched by the first accepted key on the chapter, restart and closing screens; with fadeDone
   * it keeps later keys from acting while the fade they started runs.
   */
  private boolean menuLatched;
  /**
   * How drawCursor draws the cursor: 0 and 3 the selection image, 1 a preview of the unit's trap.
   */
  public byte pointerMode;
  public byte attackRange;
  private Unit targetUnit;
  /**
   * Index of the next unit to act in party or in enemies, whichever side is taking turns.
   */
  private byte turnIndex;
  /**
   * Unit receiving the player's attack or pet effect, and the dying unit in states 19 and 20.
   */
  private Unit defender;
  private byte slideOffset;
  private boolean running;
  private String notice;
  public static int screenHeight, screenWidth;
  /**
   * Set for a retry so that chooseStep penalises the recorded first-step cell once.
   */
  private boolean avoidFirstStep;
  /**
   * Milliseconds run() sleeps between frames.
   */
  private byte frameDelay;
  MidiPlayer fightSound;
  MidiPlayer mainSound;
  MidiPlayer effectSound;
  private byte sleepTick;
  /**
   * wipeY is the inset of the tip panel drawn by slideIn; wipeCount counts the frames the tip has
   * been shown.
   */
  private int wipeY;
  private byte wipeCount;
  private boolean eventBusy;
  public byte trapKind;
  private String[] pageLines;

  public BattleCanvas() {
    arrowTick = 0;
    pageLines = null;
    // Script index for each levelIndex: levels 0 to 8 use scenes 0 to 8, and levels 9, 10 and 11
    // all use scene 10.
    storySteps = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 10, 10 };
    unitDefeated = false;
    slideOffset = 30;
    dialogLines = null;
    charsPerLine = 18;
    speakerId = 0;
    running = true;
    frameDelay = 30;
    logoIndex = 0;
    logoTimer = 0;
    // Fixed layout size; every screen position in this class is computed from these two values.
    screenWidth = 176;
    screenHeight = 208;
    try {
      this.logoImages = new Image[]{ 
              Image.createImage("/res/logo0.png"), Image.createImage("/res/logo1.png"), Image.createImage("/res/logo2.png")
      };
      // Frames each logo stays on screen, counted by paint in state 0.
      this.logoDelays = new int[] { 60, 110, 80 };
      state = 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns drawing to the battle layer with the selected unit's status shown; most scene commands
   * call it after choosing their actor.
   */
  private void resumeBattle() {
    viewState = 4;
    focusUnit = selectedUnit;
  }

  /**
   * Starts a phase change. Phases 17 and 18 show a tip panel through slideIn, whose wipe starts
   * from the values reset here, before the party or enemy side acts. turnIndex is reset so the
   * next side starts with its first unit.
   */
  private void setBattleState(byte phase) {
    this.turnIndex = 0;
    viewState = 4;
    this.wipeY = 20;
    this.wipeCount = 0;
    this.nextState = phase;
    this.frameCounter = 0;
    this.battleMap.setViewport(0, 0, screenWidth, screenHeight);
    this.focusUnit = null;
  }

  /**
   * drawBanner opens the box over three frames, shows the text on the next six and hides it after
   * nine frames in all; a new call restarts the count.
   */
  private void showBanner(String text) {
    this.bannerShowing = true;
    this.bannerTick = 0;
    this.bannerText = text;
    this.bannerY = 10;
  }

  private void startFade(boolean in) {
    fadeIn = in;
    // -301989888 is 0xEE000000. A fade out starts at the darkest translucent step, a fade in at
    // fully transparent. drawFade moves between the two in steps of 0x22.
    fadeAlpha = in ? 0 : -301989888;
    fadeActive = true;
    fadeDone = false;
  }

  /**
   * Accepts the attack only when a unit stands on the cursor cell and that cell lies in one of the
   * zones built by findAttackTarget. On an empty cell defender is null, the loop never runs and
   * the banner shows.
   */
  private void attackAtCursor(boolean allowCritical) {
    this.defender = unitAt((byte) this.cursorCol, (byte) this.cursorRow);
    for (int zone = 0; zone < 4 && this.defender != null; zone++) {
      if (indexOfCell(this.zones[zone], (byte) this.cursorCol, (byte) this.cursorRow) >= 0) {
        startAttack(allowCritical);
        return;
      }
    }
    showBanner("不能攻击!");
  }

  /**
   * Pet use at the cursor. The cell must be in reachableCells and hold a unit; a unit from party is
   * only found there when the pet is 2.
   */
  private void usePetAtCursor() {
    // Cleared first so that a heal left over from an earlier pet use cannot turn this use into a
    // heal.
    this.healing = false;
    if (indexOfCell(this.reachableCells, (byte) this.cursorCol, (byte) this.cursorRow) >= 0) {
      this.defender = unitAt((byte) this.cursorCol, (byte) this.cursorRow);
      if (this.defender != null) {
        // unitAt only returns a unit from party when the pet is 2, so only that pet heals; every
        // other target takes a hit.
        if (this.battleMap.party.contains(this.defender)) {
          this.healTick = 0;
          this.healing = true;
        }
        // State 14 waits for map scrolling, fades, then runs animateEffect; startEffect below
        // prepares the effect for petIndex.
        this.nextState = 14;
        // drawUnitStatus narrows the viewport for its panel, and the effect plays over the whole
        // screen.
        this.battleMap.setViewport(0, 0, screenWidth, screenHeight);
        this.defender.placeOnGrid(false);
        startEffect(this.selectedUnit.petIndex);
        // Each pet use costs 10 mp; handleBattleKey state 4 only opens this mode with at least 10.
        this.selectedUnit.mp -= 10;
        this.selectedUnit.startDefend();
      }
      else {
        showBanner("不能攻击!");
      }
      return;
    }
    showBanner("不能攻击!");
  }

  /**
   * Picks the first unit from enemies found in zone order 0..3, then in list order, and puts the
   * cursor on it.
   */
  private void findAttackTarget() {
    // buildZones also resets battleMap.markers, so only the zone cells are marked while the target
    // is chosen.
    buildZones(this.selectedUnit);
    boolean found = false;
    Unit unit = null;
    search:
    for (int zone = 0; zone < 4; zone++) {
      for (int i = 0; i < this.battleMap.enemies.size(); i++) {
        unit = (Unit) this.battleMap.enemies.elementAt(i);
        if (indexOfCell(this.zones[zone], (byte) unit.col, (byte) unit.row) >= 0) {
          found = true;
          break search;
        }
      }
    }
    if (found) {
      // State 7 shows the markers and cursor; a confirm then runs attackAtCursor(true), which may
      // start a critical strike.
      this.nextState = 7;
      this.cursorCol = unit.col;
      this.cursorRow = unit.row;
      focusOn(unit);
      return;
    }
    showBanner("没有敌人在攻击区域!");
  }

  /**
   * State 15 waits for the fade, runs trigger once through actionPending, then applyTrapEffect for
   * trapKind.
   */
  private void startTrapEffect(Unit unit) {
    this.nextState = 15;
    this.trapKind = unit.trapEffect;
    this.actionPending = true;
    startFade(true);
  }

  /**
   * zones[d] is built by buildZone with direction d, so the zone index equals the map direction it
   * points to.
   */
  private void buildZones(Unit unit) {
    byte col = (byte) unit.col;
    byte row = (byte) unit.row;
    byte variant = unit.variant;
    this.battleMap.markers = new Hashtable();
    this.zones = new byte[4][][];
    this.zones[0] = buildZone(col, row, (byte) 0, variant);
    this.zones[1] = buildZone(col, row, (byte) 1, variant);
    this.zones[2] = buildZone(col, row, (byte) 2, variant);
    this.zones[3] = buildZone(col, row, (byte) 3, variant);
  }

  /**
   * Lays a size-by-size diamond grid over the staggered map; it is centred on the unit when size
   * is odd. Cells within grid distance size/2 of the centre go into reachableCells, and unblocked
   * ones also get a marker. The unit's own cell stays null but puts the cursor on the unit.
   * ringCells then covers the same grid with a one-cell border, so move-area coordinates plus one
   * are ring coordinates.
   */
  private void buildMoveArea(Unit unit, byte size) {
    this.reachableCells = new byte[size * size][];
    this.battleMap.markers = new Hashtable();
    int startCol = unit.col;
    int topRow = unit.row + (size - 1);
    // minCol..maxCol is the band of k kept on the current line. It starts at the middle column,
    // widens by one per line up to the middle line, where it spans the whole line, then narrows
    // again. For size 5 the lines keep k = 2, 1..3, 0..4, 1..3, 2: 13 cells, the unit's included.
    int maxCol = size / 2;
    int minCol = size / 2;
    for (int line = 0; line < size; line++) {
      if (line == size / 2) {
        maxCol = size - 1;
        minCol = 0;
      }
      int row = topRow - line;
      int col = startCol;
      for (int k = 0; k < size; k++) {
        int index = (size - 1 - line) * size + k;
        if (col >= 0 && col < this.battleMap.mapCols && row >= 0 && row < this.battleMap.mapRows) {
          if (col == unit.col && row == unit.row) {
            this.cursorCol = col;
            this.cursorRow = row;
          } else if (line == size / 2 || k == size / 2 || k >= minCol && k <= maxCol) {
            this.reachableCells[index] = new byte[2];
            this.reachableCells[index][0] = (byte) col;
            this.reachableCells[index][1] = (byte) row;
            // Blocked cells still enter reachableCells and only lack a marker, so callers check
            // isBlocked again before using a cell.
            if (!this.battleMap.isBlocked(col, row, true)) {
              this.battleMap.markers.put("" + col + ":" + row, "0");
            }
          }
        }
        // Each k step goes to the previous row. From an odd row it also moves one column right,
        // because odd rows are drawn half a tile right (see drawCursor). Together these steps
        // follow one diagonal of the staggered grid.
        if (row % 2 != 0) {
          col++;
        }
        row--;
      }
      // Moving to the next line lowers the row by one and goes half a tile left; from an even row
      // that needs col-1, from an odd row the column stays.
      if ((topRow - line) % 2 == 0) {
        startCol--;
      }
      if (line >= size / 2) {
        maxCol--;
        minCol++;
      } else {
        maxCol++;
        minCol--;
      }
    }
    if (this.battleMap.markers.get("" + unit.col + ":" + unit.row) != null) {
      this.battleMap.markers.remove("" + unit.col + ":" + unit.row);
    }
    // Ring slots (line+1, k+1) hold the same map cells as move-area slots (line, k), which
    // findPath needs when it adds one to the goal's coordinates.
    int ringSize = size + 2;
    this.ringCells = new byte[ringSize * ringSize][];
    int ringCol = unit.col;
    int ringTop = unit.row + (ringSize - 1);
    for (int line = 0; line < ringSize; line++) {
      int row = ringTop - line;
      int col = ringCol;
      for (int k = 0; k < ringSize; k++) {
        int index = (ringSize - 1 - line) * ringSize + k;
        if (col >= 0 && col < this.battleMap.mapCols && row >= 0 && row < this.battleMap.mapRows) {
          this.ringCells[index] = new byte[2];
          this.ringCells[index][0] = (byte) col;
          this.ringCells[index][1] = (byte) row;
        }
        if (row % 2 != 0) {
          col++;
        }
        row--;
      }
      if ((ringTop - line) % 2 == 0) {
        ringCol--;
      }
    }
  }

  /**
   * Used when no attack side can be reached. For each target in order, it scans the half of the
   * move area that faces it for an open cell that a path reaches. The first success leaves
   * pathCells set for the walk that judgeTurn result 3 starts.
   */
  private boolean canReachTarget(Unit unit, Vector targets)
  {
    for (int i = 0; i < targets.size(); i++) {
      Unit target = (Unit) targets.elementAt(i);
      byte side = TileMap.turnDirection((byte) unit.col, (byte) unit.row, (byte) target.col, (byte) target.row);
      // For a 5-wide area (25 cells) half is 13: case 0 scans indices 0 to 12 and case 1 scans 24
      // down to 14.
      int half = this.reachableCells.length / 2 + 1;
      int k;
      switch (side) {
      case 0:
        for (k = 0; k < half; k++)
          if (isOpenCell(this.reachableCells[k]))
            return true;
        break;
      case 1:
        for (k = this.reachableCells.length - 1; k > half; k--)
          if (isOpenCell(this.reachableCells[k]))
            return true;
        break;
      case 2:
        // Cases 2 and 3 walk the grid column by column. The index starts on the last grid line and
        // drops by the grid width k; when it falls below k the walk moves to the next column, left
        // to right in case 2 and right to left in case 3. k is unit.range, the size that judgeTurn
        // passed to buildMoveArea.
        k = unit.range;
        int column = 0; int index = k * (k - 1);
        for (int step = 0; step < half; step++) {
          if (isOpenCell(this.reachableCells[index]))
            return true;
          index -= k;
          if (index < k) {
            column++;
            index = k * (k - 1) + column;
          }
        }
        break;
      case 3:
        k = unit.range;
        int offset = 0; int cell = k * k - 1;
        for (int step = 0; step < half; step++) {
          if (isOpenCell(this.reachableCells[cell]))
            return true;
          cell -= k;
          if (cell < k) {
            offset++;
            cell = k * k - 1 - offset;
          }
        }
        break;
      default:
        break;
      }

    }

    return false;
  }

  /**
   * Returns 1 if the attacker already stands on a side cell of target, 2 if a path reaches a free
   * side cell (pathCells set), and -1 if target is outside the move area or no side works. It
   * tries the side opposite target.direction first, then the two from directionPair, then
   * target.direction itself. On each side the "already there" test comes before the path search.
   */
  private byte attackMoveKind(Unit attacker, Unit target)
  {
    if (indexOfCell(this.reachableCells, (byte) target.col, (byte) target.row) > -1) {
      byte side = TileMap.oppositeDirection(target.direction);
      byte[] cell = this.battleMap.boundedStepCell(target.col, target.row, side);
      // The attacker already occupies this side cell, so it can attack without moving.
      if ((cell == null) || (cell[0] != attacker.col) || (cell[1] != attacker.row)) {
        if ((cell != null) && !this.battleMap.isBlocked(cell[0], cell[1], true) && tryAttackCell(cell, attacker, target)) {
          return 2;
        }
        // The first side failed; the two lateral sides come next, then the front.
        side = directionPair(target.direction)[0];
        cell = this.battleMap.boundedStepCell(target.col, target.row, side);
        if ((cell == null) || (cell[0] != attacker.col) || (cell[1] != attacker.row)) {
          if ((cell != null) && !this.battleMap.isBlocked(cell[0], cell[1], true) && tryAttackCell(cell, attacker, target)) {
            return 2;
          }
          side = directionPair(target.direction)[1];
          cell = this.battleMap.boundedStepCell(target.col, target.row, side);
          if ((cell == null) || (cell[0] != attacker.col) || (cell[1] != attacker.row)) {
            if ((cell != null) && !this.battleMap.isBlocked(cell[0], cell[1], true) && tryAttackCell(cell, attacker, target)) {
              return 2;
            }
            side = target.direction;
            cell = this.battleMap.boundedStepCell(target.col, target.row, side);
            if ((cell == null) || (cell[0] != attacker.col) || (cell[1] != attacker.row)) {
              if ((cell != null) && !this.battleMap.isBlocked(cell[0], cell[1], true) && tryAttackCell(cell, attacker, target)) {
                return 2;
              }
            }
            else {
              return 1;
            }
          }
          else {
            return 1;
          }
        }
        else {
          return 1;
        }
      }
      else {
          return 1;
      }
    }
    return -1;
  }

  /**
   * A true result leaves pathCells holding the path to this cell, which the caller then walks.
   */
  private boolean isOpenCell(byte[] cell)
  {
    if (cell != null) {
      if (this.battleMap.isBlocked(cell[0], cell[1], true))
        return false;
      int i;
      if ((i = indexOfCell(this.reachableCells, cell[0], cell[1])) > -1) {
        this.pathCells = findPathWithRetry(i, (byte) 7);
        if (this.pathCells != null)
          return true;
      }
    }
    return false;
  }

  private void setExitMode(boolean fromBattle)
  {
    this.fromBattle = fromBattle;
    state = 7;
  }

  /**
   * Linear search for the first slot holding {col,row}; null slots are skipped and a null array
   * gives -1.
   */
  private static int indexOfCell(byte[][] cells, byte col, byte row)
  {
    if (cells == null)
      return -1;
    int length = cells.length;
    int j = 0;
    do { byte[] cell;
      if (((cell = cells[j]) != null) && 
        (cell[0] == col) && (cell[1] == row)) {
        return j;
      }
        j++;
    }while (j < length);

    return -1;
  }

  /**
   * Distance to the goal, plus one when the mover is already level with the goal on one axis and
   * this step moves away along it. From (3,5) towards (3,2), the step to (3,6) costs 4+1 = 5,
   * while (2,5) costs 1+3 = 4.
   */
  private static int manhattanCost(byte col, byte row, byte goalCol, byte goalRow, byte fromCol, byte fromRow)
  {
    int cost = Math.abs(goalCol - col) + Math.abs(goalRow - row);
    if (fromCol == goalCol) {
      if ((fromRow > goalRow) && (row > fromRow))
        cost++;
      else if ((fromRow < goalRow) && (row < fromRow))
        cost++;
    }
    else if (fromRow == goalRow) {
      if ((fromCol > goalCol) && (col > fromCol))
        cost++;
      else if ((fromCol < goalCol) && (col < fromCol))
        cost++;
    }
    return cost;
  }

  /**
   * Loads the next chunk of the current dialog line into lineText. A leading "id:" selects the
   * speaking actor first.
   */
  private void nextDialogLine()
  {
    try
    {
      String str;
      if (this.dialogLines[this.dialogIndex].indexOf(":") != -1) {
        this.hasSpeaker = true;
      }
      else {
        this.hasSpeaker = false;
      }
      if (this.hasSpeaker) {
        this.hasSpeaker = false;
        str = this.dialogLines[this.dialogIndex];
        this.speakerId = Byte.parseByte(str.substring(0, str.indexOf(":")));
        this.selectedUnit.selected = false;
        this.selectedUnit = this.battleMap.findActor(this.speakerId);
        this.selectedUnit.placeOnGrid(false);
        // The speaker prefix is cut from the array element itself, so later chunks of the same
        // line keep speakerId. loadEventScript builds fresh arrays on each load, so a replayed
        // scene starts from the full text.
        this.dialogLines[this.dialogIndex] = this.dialogLines[this.dialogIndex].substring(this.dialogLines[this.dialogIndex].indexOf(":") + 1);
        if ((str = this.dialogLines[this.dialogIndex]).length() > this.charsPerLine) {
          this.lastLine = false;
          this.lineText = str.substring(0, this.charsPerLine);
          // The remainder is stored back so that the next confirm shows the following chunk. A
          // 30-character text gives an 18-character chunk, then a 12-character last chunk.
          this.dialogLines[this.dialogIndex] = this.dialogLines[this.dialogIndex].substring(this.charsPerLine);
        } else {
          this.lineText = str;
          this.lastLine = true;
        }
      }
      else if ((str = this.dialogLines[this.dialogIndex]).length() > this.charsPerLine) {
        this.lastLine = false;
        this.lineText = str.substring(0, this.charsPerLine);
        this.dialogLines[this.dialogIndex] = this.dialogLines[this.dialogIndex].substring(this.charsPerLine);
      }
      else {
        this.lineText = str;
        this.lastLine = true;
      }
    } catch (Exception e) {
      System.out.println(this.dialogLines[this.dialogIndex]);
      e.printStackTrace();
    }
  }

  /**
   * Per-frame step of the turn machine outside scripts, keyed by nextState. Most cases wait for
   * animation flags (moving, casting, hit, done, trapped) to clear. They then pass control
   * with nextUnit (next player unit from party) or nextUnitTurn (next unit from enemies). Cases
   * 0, 1 and 4 only draw; their keys are handled in handleBattleKey.
   */
  private void stepTurn(Graphics g, Unit unit)
          throws Exception {
    switch (this.nextState) {
      // -4 and 11 are idle: nothing is drawn or advanced until another call changes nextState.
      case -4:
        return;
      // Pet target cursor; keys are handled by handleBattleKey.
      case -3:
        showCursorMarkers();
        this.pointerMode = 3;
        return;
      // Trap placing cursor; drawCursor shows the trap preview in mode 1.
      case -2:
        showCursorMarkers();
        this.pointerMode = 1;
        return;
      // Ring menu labels in the order above, left, right, below, matching the UP, LEFT, RIGHT and
      // DOWN handling in handleBattleKey.
      case 0:
        drawChoiceMenu(g, this.selectedUnit, new String[] { "行", "休", "停", "移" });
        return;
      // Same menu after a move, with the bottom entry undoing the move.
      case 1:
        drawChoiceMenu(g, this.selectedUnit, new String[] { "行", "休", "停", "返" });
        return;
      case 2:
        // Once the walk ends, the unit snaps to its cell and the menu with the undo entry (state
        // 1) appears.
        if (!this.selectedUnit.moving) {
          this.selectedUnit.placeOnGrid(false);
          this.savedState = this.nextState;
          enterState((byte) 1);
          return;
        }
        this.battleMap.showCursor = true;
        return;
      // A null label hides the trap or pet entry for a unit without that skill.
      case 4:
        drawChoiceMenu(g, this.selectedUnit, new String[] { "攻", unit.trapType > -1 ? "陷" : null, unit.petIndex > -1 ? "宠" : null, "返" });
        return;
      case 6:
        showCursorMarkers();
        this.pointerMode = 0;
        return;
      case 7:
        this.battleMap.showMarkers = true;
        this.battleMap.showCursor = true;
        this.pointerMode = 0;
        return;
      // Resolves the player's attack. A critical strike waits for the darkening fade, casts once,
      // then waits for the cast and the hit reaction; a normal strike only waits.
      case 8:
        if (this.criticalStrike) {
          this.battleMap.clearBackground = true;
          this.animating = true;
          if (drawFade(g, 0, 0, screenWidth, screenHeight)) {
            if (this.actionPending) {
              this.actionPending = false;
              // castSkill runs on the first frame after the fade is complete; actionPending keeps
              // it to one call.
              this.selectedUnit.castSkill(true, this.defender, facingDamage(this.selectedUnit, this.defender));
            }
            this.animating = true;
            this.battleMap.paint(g, directGraphics);
            // Both the attacker's cast and the defender's hit reaction must end before a death or
            // the next unit.
            if ((!this.selectedUnit.casting) && (!this.defender.hit)) {
              if (this.defender.hp <= 0) beginKill(this.defender); else
                nextUnit();
              this.criticalStrike = false;
              this.battleMap.clearBackground = false;
              this.animating = false;
            }
          } else {
            this.battleMap.paint(g, directGraphics);
            this.battleMap.clearBackground = false;
          }
          this.focusUnit = null;
          return;
        }
        // Normal strike: castSkill already ran in startAttack, so only the end of the animations
        // is awaited.
        if ((!this.selectedUnit.casting) && (!this.defender.hit)) {
          if (this.defender.hp <= 0) beginKill(this.defender); else
            nextUnit();
          return;
        }
        break;
      case 9:
        // Turn of the unit taken from enemies, judged against party; see judgeTurn for the results.
        switch (judgeTurn(this.activeUnit, this.battleMap.party)) {
          case -1:
            this.targetUnit = null;
            this.nextState = 13;
            this.sleepTick = 0;
            break;
          case 1:
            strike(this.activeUnit, this.targetUnit);
            break;
          case 2:
          case 3:
            this.activeUnit.placeOnGrid(false);
            this.activeUnit.setPath(this.pathCells);
            this.nextState = 12;
            break;
          default:
            break;
        }
        return;
      case 10:
        // Result of an enemy strike from state 10: a dead target starts its death, a stunned
        // attacker shows the sleep icon over the target, and otherwise the next enemy acts.
        if ((!this.activeUnit.casting) && (!this.targetUnit.hit)) {
          if (this.targetUnit.hp <= 0) beginKill(this.targetUnit);
          else if (this.activeUnit.stunned) {
            this.activeUnit.stunned = false;
            this.nextState = 13;
            this.sleepTick = 0;
            this.activeUnit = this.targetUnit;
          }
          else {
            nextUnitTurn();
          }
          return;
        }
        break;
      case 11:
        return;
      // Enemy walk in progress; a trap sprung on the way interrupts it through state 15.
      case 12:
        if (this.activeUnit.triggered) {
          startTrapEffect(this.activeUnit);
          return;
        }
        // strikeOnArrival comes from judgeTurn: true only when the path ends on an attack side.
        if ((!this.activeUnit.moving) && (this.strikeOnArrival)) {
          strike(this.activeUnit, this.targetUnit);
          return;
        }
        if (!this.activeUnit.moving) {
          nextUnitTurn();
          return;
        }
        break;
      case 13:
      case 24: {
        // States 13 and 24 differ only in the sleep frame drawn. Both hold for 15 frames before
        // the next unit from enemies acts.
        int x = this.activeUnit.pixelX + this.battleMap.cameraX;
        int y = this.activeUnit.pixelY + this.battleMap.cameraY;
        this.sleepSprite.drawFrame(g, x - 5, y - 40, 1, this.nextState == 24 ? 2 : 1);
        this.sleepTick++;
        if (this.sleepTick >= 15) {
          nextUnitTurn();
          return;
        }
        break;
      }
      // Pet effect for the player: waits for the camera, fades, plays animateEffect, then a kill
      // or the next unit.
      case 14:
        if (this.battleMap.scrolling) return;
        this.battleMap.clearBackground = true;
        this.animating = true;
        if (drawFade(g, 0, 0, screenWidth, screenHeight)) {
          this.battleMap.paint(g, directGraphics);
          if (animateEffect(g, this.defender)) {
            this.battleMap.clearBackground = false;
            this.animating = false;
            this.selectedUnit.endMove();

            if (this.defender.hp <= 0) beginKill(this.defender); else
              nextUnit();
          }
        } else {
          this.battleMap.paint(g, directGraphics);
          this.battleMap.clearBackground = false;
        }
        this.focusUnit = null;
        return;
      // Trap sprung by the unit from enemies whose turn it is; trapKind was copied from its
      // trapEffect by startTrapEffect.
      case 15:
        this.battleMap.clearBackground = true;
        this.animating = true;
        if (drawFade(g, 0, 0, screenWidth, screenHeight))
        {
          if (this.actionPending) {
            this.actionPending = false;
            this.activeUnit.trigger((byte) (5 * this.levelIndex));
          }
          this.animating = true;
          this.battleMap.paint(g, directGraphics);
          if (applyTrapEffect(this.activeUnit)) {
            if (this.activeUnit.hp <= 0) { 
              this.unitDefeated = true; beginKill(this.activeUnit);
            } else if (this.activeUnit.trapEffect == 3) this.nextState = 25; else {
              nextUnitTurn();
            }
            this.battleMap.clearBackground = false;
            this.animating = false;
          }
        }
        else {
          this.battleMap.paint(g, directGraphics);
          this.battleMap.clearBackground = false;
        }
        this.focusUnit = null;
        return;
      // Phase tips: 17 leads to the party side, 18 to the enemies side.
      case 17:
        if (slideIn(g, (byte) 17)) {
          nextUnit();
          return;
        }
        break;
      case 18:
        if (slideIn(g, (byte) 18))
          nextUnitTurn();
        break;
      case 19:
        // The dying unit is still in party here, so size <= 1 means it was the last one. On frame
        // 10 the game switches to state 5, whose confirm reloads the level from the save.
        if (this.frameCounter == 10 && this.battleMap.party.size() <= 1) {
          showRestartPrompt();
        }
        if (this.frameCounter >= 18) {
          if (this.targetUnit.done) {
            this.targetUnit.remove();
            nextUnitTurn();
          }
          return;
        }
        this.frameCounter++;
        return;
      // Death of a unit from enemies: after 18 frames and the death animation, the selected unit
      // is rewarded and checked for a level up.
      case 20:
        if (this.frameCounter >= 18)
        {
          if (this.defender.done) {
            // The caps are tested before adding, so a value can pass them: exp 95 with a reward of
            // 20 becomes 115.
            if (this.selectedUnit.exp < 100)
              this.selectedUnit.exp += Unit.expDisplayTable[this.defender.level];
            if (this.selectedUnit.mp < 80)
              this.selectedUnit.mp += Unit.mpDisplayTable[this.defender.level];
            this.defender.remove();
            // expTable is indexed by level-1; a level up goes to the stat climb in view 6 instead
            // of the next turn.
            if (this.selectedUnit.exp >= Unit.expTable[(this.selectedUnit.level - 1)]) levelUp(this.selectedUnit);
            else if (this.battleMap.enemies.size() > 0) {
              // unitDefeated is set when a unit from enemies died to a trap in its own turn. Play
              // then continues with the next enemy turn rather than the next party turn.
              if (this.unitDefeated) nextUnitTurn(); else
                nextUnit();
              this.unitDefeated = false;
            }
            else showVictory();
          }
          return;
        }
        this.frameCounter++;
        return;
      case 21:
        // Automatic turn for a berserk player unit, judged against enemies. It uses state 23 for
        // walking and state 26 for the sleep icon.
        switch (judgeTurn(this.selectedUnit, this.battleMap.enemies)) {
          case -1:
            this.nextState = 26;
            this.sleepTick = 0;
            break;
          case 1:
            this.defender = this.targetUnit;
            startAttack(false);
            break;
          case 2:
          case 3:
            this.selectedUnit.placeOnGrid(false);
            this.selectedUnit.setPath(this.pathCells);
            this.nextState = 23;
            break;
          default:
            break;
        }
        return;
      case 23:
        if ((!this.selectedUnit.moving) && (this.strikeOnArrival)) {
          this.defender = this.targetUnit;
          startAttack(false);
          return;
        }
        if (!this.selectedUnit.moving) {
          nextUnit();
          return;
        }
        break;
      // Confused turn: the unit is judged against enemies, its own side. Nothing to do, or only a
      // walk, ends it with the sleep icon and clears stunned.
      case 25:
        switch (judgeTurn(this.activeUnit, this.battleMap.enemies)) {
          case -1:
          case 3:
            this.nextState = 13;
            this.sleepTick = 0;
            this.activeUnit.stunned = false;
            break;
          case 1:
            strike(this.activeUnit, this.targetUnit);
            break;
          case 2:
            this.activeUnit.placeOnGrid(false);
            this.activeUnit.setPath(this.pathCells);
            this.nextState = 12;
            break;
          default:
            break;
        }
        return;
      // Sleep icon over a berserk player unit with nothing to attack, held for 15 frames.
      case 26: {
        int x = this.selectedUnit.pixelX + this.battleMap.cameraX;
        int y = this.selectedUnit.pixelY + this.battleMap.cameraY;
        this.sleepSprite.drawFrame(g, x - 5, y - 40, 1, 1);
        this.sleepTick++;
        if (this.sleepTick >= 15) {
          nextUnit();
          return;
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Draws the phase-change tip panel opening around its middle, then holds the tip image. wipeY
   * goes 20, 12, 4, -4 and then stays 0. Once the image has been drawn on eleven frames (wipeCount
   * reaching 10) it returns true, and the caller hands on the turn.
   */
  private boolean slideIn(Graphics g, byte kind)
  {
    // Centred horizontally and placed three sevenths down: y is (208-25)/7*3 = 78 on this screen.
    int x = (screenWidth - 140) / 2;
    int y = (screenHeight - 25) / 7 * 3;
    g.setColor(0);
    g.fillRect(x + 2, y + this.wipeY + 2, 140, 25 - this.wipeY * 2);
    drawPanelBorder(g, x, y + this.wipeY, 140, 25 - this.wipeY * 2);
    if (this.wipeY > 0) {
      this.wipeY -= 8;
    } else {
      g.drawImage(kind == 17 ? this.ratTipImage : this.eatTipImage, x + (140 - this.ratTipImage.getWidth()) / 2, y + (25 - this.ratTipImage.getHeight()) / 2, 0);
      if (this.wipeCount < 10) {
        this.wipeCount++; this.wipeY = 0;
      } else {
        return true;
      }
    }
    return false;
  }

  /**
   * The box opens as bannerY goes 10, 6, 2, -2, growing 8 px taller per frame. The text appears on
   * the fourth frame, tick 3, and bannerShowing clears on tick 8.
   */
  private void drawBanner(Graphics g) {
    if (this.bannerShowing) {
      int width = screenWidth - 40;
      g.setColor(0);
      g.fillRect(2, 4 + this.bannerY, width, 30 - this.bannerY * 2);
      drawPanelBorder(g, 0, 2 + this.bannerY, width, 30 - this.bannerY * 2);
      if (this.bannerTick >= 8) this.bannerShowing = false;
      this.bannerTick++;
      if (this.bannerY > 0) this.bannerY -= 4; else {
        drawText(g, this.bannerText, 3, 9, 16777215, true); this.bannerY = 0;
      }
    }
  }

  // Fades a translucent rectangle in or out one step per frame; true once the fade is complete.
  private static boolean drawFade(Graphics g, int x, int y, int width, int height)
  {
    // A fade in draws alpha 0x00, 0x22 and so on up to 0xCC on seven frames, then fills solid
    // black and returns true on that frame and on every later one. A fade out draws 0xEE down to
    // 0x44 on six frames, then returns true without drawing. fadeDone reflects the true result for
    // the key handlers.
    if (fadeActive)
    {
      if (fadeIn) {
        if ((fadeAlpha & 0xFF000000) == -301989888) {
          g.setColor(0);
          g.fillRect(x, y, width, height);
          fadeDone = true;
          return true;
        }
        directGraphics.fillPolygon(new int[] { x, x + width, x + width, x }, 0, new int[] { y, y, y + height, y + height }, 0, 4, fadeAlpha);

        // Seven additions of 0x22000000 from 0 reach 0xEE000000. Passing into the sign bit does
        // not matter because only the top byte is compared.
        fadeAlpha += 570425344;
      }
      else
      {
        // Fade out stops at 0x22 without drawing that step, so the screen is left uncovered.
        if ((fadeAlpha & 0xFF000000) == 570425344) {
          fadeDone = true;
          return true;
        }
        directGraphics.fillPolygon(new int[] { x, x + width, x + width, x }, 0, new int[] { y, y, y + height, y + height }, 0, 4, fadeAlpha);

        fadeAlpha -= 570425344;
      }
    }
    return false;
  }

  /**
   * Per-frame step of a running scene: draws the letterbox bars, then waits on eventCode for what
   * the current command needs before advanceAction runs the next. Commands 0, 4, 6, 7, -2 and -106
   * advance on a confirm key in handleBattleKey instead.
   */
  private void stepScript(Graphics g)
          throws Exception
  {
    drawLetterbox(g, 40, true);
    switch (this.eventCode)
    {
      case -110:
        // -110 waits until the camera stops and the flashing started by the command ends.
        if (!this.battleMap.scrolling && !this.selectedUnit.flashing)
          advanceAction();
        break;
      case -109:
        this.focusUnit = null;
        if (!this.battleMap.scrolling) {
          // -109 turns the actor only after the camera has stopped scrolling to it.
          this.selectedUnit.direction = this.selectedUnit.pendingDirection;
          advanceAction();
        }
        break;
      case -106:
        drawNotice(g, this.notice);
        break;
      case -2:
        showCursorMarkers();
        this.pointerMode = 1;
        drawNotice(g, "在在移动范围里选择目标,放置陷阱.");
        break;
      case 2:
        // Command 2 waits only for selectedUnit to stop; other units moved by the same command may
        // still be walking.
        this.focusUnit = null;
        if (!this.selectedUnit.moving)
          advanceAction();
        break;
      case 6:
        showCursorMarkers();
        this.pointerMode = 0;
        drawNotice(g, "在在移动范围里选择移动的目标.");
        break;
      case 7:
        showCursorMarkers();
        this.pointerMode = 0;
        drawNotice(g, "在攻击范围里选择攻击目标.");
        break;
      case 8:
        if (!this.selectedUnit.casting && !this.targetUnit.hit)
          advanceAction();
        break;
      case 10:
        if (!this.activeUnit.casting && !this.targetUnit.hit)
          nextUnitTurn();
        break;
      case 14:
        // Pet demo: the same sequence as stepTurn case 14, with the fade kept inside the letterbox
        // (y 40 to screenHeight-40).
        if (this.battleMap.scrolling) return;
        this.battleMap.clearBackground = true;
        this.animating = true;
        if (drawFade(g, 0, 40, screenWidth, screenHeight - 80))
        {
          this.animating = true;
          this.battleMap.paint(g, directGraphics);
          if (animateEffect(g, this.targetUnit)) {
            this.battleMap.clearBackground = false;
            this.animating = false;
            this.selectedUnit.endMove();
            advanceAction();
          }
          break;
        }
        this.battleMap.paint(g, directGraphics);
        this.battleMap.clearBackground = false;
        break;
      case 15:
        this.battleMap.clearBackground = true;
        this.animating = true;
        if (drawFade(g, 0, 40, screenWidth, screenHeight - 80)) {
          if (this.actionPending) {
            // Trap demo on the named actor with a fixed trigger argument; advanceAction set
            // trapKind 1.
            this.selectedUnit.trigger((byte)-50);
            this.actionPending = false;
          }
          this.animating = true;
          this.battleMap.paint(g, directGraphics);
          if (applyTrapEffect(this.selectedUnit)) {
            advanceAction();
            this.battleMap.clearBackground = false;
            this.animating = false;
          }
          break;
        }
        this.battleMap.paint(g, directGraphics);
        this.battleMap.clearBackground = false;
        break;
      case 16:
        // frameCounter also rises at the end of this method, so it gains two per frame here and
        // the death wait lasts about eight frames.
        if (this.frameCounter >= 15) {
          if (this.selectedUnit.done) {
            this.selectedUnit.remove();
            advanceAction();
          }
          break;
        }
        this.frameCounter++;
        break;
      default:
        break;
    }
    this.frameCounter++;
  }

  private void showCursorMarkers()
  {
    this.battleMap.showMarkers = true;
    this.battleMap.showCursor = true;
  }

  /**
   * Turns the cursor cell into screen pixels: x = col*tileWidth and y = row*tileHeight/2, with odd
   * rows half a tile right, plus the camera offset. An object on the cell raises the cursor and
   * the bobbing pointer by that object's sprite height.
   */
  public final void drawCursor(Graphics g)
  {
    int x = this.cursorCol * this.battleMap.tileWidth + this.battleMap.cameraX;
    int y = this.cursorRow * this.battleMap.tileHeight / 2 + this.battleMap.cameraY;
    if (this.cursorRow % 2 != 0) {
      x += this.battleMap.tileWidth / 2;
    }
    y -= 3;
    byte lift = 0;
    switch (this.pointerMode) {
      case 0:
      case 3: {
        byte object;
        // objectLayer holds an object index of 0 or more, or a negative value for none; lift
        // carries the same height to the pointer drawn below.
        if ((object = this.battleMap.objectLayer[this.cursorRow * this.battleMap.mapCols + this.cursorCol]) >= 0)
          g.drawImage(this.cursorImage, x, object >= 0 ? y - this.battleMap.spriteHeights[object] : y, 0);
        else {
          g.drawImage(this.cursorImage, x, y, 0);
        }
        lift = object >= 0 ? this.battleMap.spriteHeights[object] : (byte) 0;
        break;
      }
      case 1: {
        x += 5;
        y += 2;
        byte object = this.battleMap.objectLayer[this.cursorRow * this.battleMap.mapCols + this.cursorCol];
        // The trap preview sits on top of an object only when the cell is not blocked; on a
        // blocked cell it is drawn at ground level.
        if (!this.battleMap.isBlocked(this.cursorCol, this.cursorRow, false))
          this.trapSprite.drawFrame(g, x, object >= 0 ? y - this.battleMap.spriteHeights[object] : y, 1, this.selectedUnit.trapType);
        else
          this.trapSprite.drawFrame(g, x, y, 1, this.selectedUnit.trapType);
        lift = object >= 0 ? this.battleMap.spriteHeights[object] : (byte) 0;
        x -= 5;
        break;
      }
      default:
        break;
    }

    y -= 2;
    // flickerTick runs 0 to 4, bobbing the pointer down by up to 4 px.
    g.drawImage(this.pointImage, x + 12, y - 25 - lift + this.flickerTick, 0);
    this.flickerTick++;
    if (this.flickerTick >= 5)
      this.flickerTick = 0;
  }

  /**
   * Draws the info pages of state 8 according to menuMode: 1 and 3 are scrolling text, 2 the
   * settings and 0 a party unit's status with its pet and trap.
   */
  private void drawPageView(Graphics g)
          throws Exception
  {
    drawPanel(g, directGraphics, 0, 0, screenWidth, screenHeight, true, new boolean[] { true, true, true, true });

    switch (this.menuMode) {
      case 1:
      case 3: {
        int x = (screenWidth - 150) / 2, y = (screenHeight - 170) / 2;
        drawPanelBorder(g, x, y, 150, 170);
        if (this.pageLines == null) {
          if (this.menuMode == 1)
            this.pageLines = new String[] { "          故 事 简 介", "", "      那极武士在大将军修", 
                    "罗的带领下，密谋第二次", "偷袭爱丝哥蒙首都王城。", 
                    "天空城城主光明偕同其弟", "子残剑，毅然踏上护国为", 
                    "民的英雄之路……", "", "          操 作 帮 助", "", "一.方向键和数字键盘2,", "    4,6,8,选择主角周围", "    图标,进行相应操作.", "二.确认:左软键,数字键5", "三.返回:右软键" };
          else {
            this.pageLines = new String[] { "           示例游戏", "     中国地区独家发行", "", "      示例游戏是示例网旗", "下知名手机游戏品牌示例", "网（Nasdaq:XXXX）是中国", "手机娱乐先锋门户和中国", "领先的2.5G无线增值服务", "提供商。", "", "           公司网站", "     www.publisher.example ", "           客服电话", "       010-00000000 ", "           客服邮箱", "   service@publisher.example", "", " 示例工作室（中国）倾情奉献", "", "      示例工作室（中国）是来", "自中国，美国，日本三方", "的游戏制作人共同发起，", "致力于国际化，高品质移", "动游戏的开发和发行。", "", "           公司网站", "       www.studio.example", "           客服邮箱", "     service@studio.example", "", "           制 作 组", "", "       监制: Alpha", "       策划: Bravo", "       剧本: Charlie", "       美术: Delta", "       音乐: Echo", "       程序: Foxtrot", "               Golf", "               Hotel", "       发行: India", "       测试: Juliet", "", "          版本: 1.0" };
          }

        }

        // pageLineCount bounds the scrolling in handleMenuKey.
        this.pageLineCount = (byte)this.pageLines.length;
        if (this.pageScroll > 0) {
          this.arrowSprite.drawFrame(g, x + 75 - 8, y + 170 - 10 - 2, 1, 3);
        }
        if (this.pageScroll + 9 < this.pageLineCount) {
          this.arrowSprite.drawFrame(g, x + 75 - 8, y + 170 - 2 - 2, 1, 2);
        }
        y += 17;
        // Nine lines are shown from pageScroll; handleMenuKey keeps pageScroll+9 within the line
        // count.
        for (int k = 0; k < 9; k++) {
          drawText(g, this.pageLines[(k + this.pageScroll)], x + 9, y, 16777215, true);
          y += 15;
        }
        drawButtonHints(g, null, "");
        return;
      }
      case 2: {
        drawPanelBorder(g, (screenWidth - 150)/2, (screenHeight - 170)/2, 150, 170);
        // Two settings rows 25 px apart; the selected one gets a filled highlight.
        int y = 50; int x = (screenWidth - 110) / 2;
        for (int item = 0; item < 2; item++) {
          if (item == this.menuSel) {
            g.setColor(16764006);
            g.fillRect(x, y, 110, 23);
          }
          g.setColor(16777215);
          switch (item) {
            case 0:
              drawText(g, "音      效 | " + (MidiPlayer.muted ? "关" : "开"), x + 10, y + 5, 16777215, true);
              break;
            case 1:
              drawText(g, "方向控制 | " + (directionStyle ? "方案1" : "方案2"), x + 10, y + 5, 16777215, true);
              break;
            default:
              break;
          }

          y += 25;
        }
        // With the control row selected, the key for each diagonal is shown for the current
        // scheme.
        if (this.menuSel == 1) {
          y += 10;
          drawText(g, "左上:" + (directionStyle ? "2" : "4"), x + 2, y + 4, 16777215, true);
          drawText(g, "右上:" + (directionStyle ? "6" : "2"), x + 70, y + 4, 16777215, true);
          drawText(g, "左下:" + (directionStyle ? "4" : "8"), x + 2, y + 17, 16777215, true);
          drawText(g, "右下:" + (directionStyle ? "8" : "6"), x + 70, y + 17, 16777215, true);
        }
        drawText(g, "按确认键更改设置方案", x - 2, screenHeight - 40, 16711680, true);
        drawButtonHints(g, "", "");
        break;
      }
      case 0: {
        // menuSel indexes party; the figures come from the actor that findActor returns for the
        // listed unit's kind.
        Unit listed = (Unit)this.battleMap.party.elementAt(this.menuSel);
        Unit unit = this.battleMap.findActor(listed.kind);
        drawPortrait(g, 60, 5, listed.kind);
        if (this.battleMap.party.size() > 1) {
          this.arrowSprite.drawFrame(g, 40 - this.arrowTick, 30, 1, 1);
          this.arrowSprite.drawFrame(g, 115 + this.arrowTick, 30, 1, 4);
        }
        // arrowTick runs 0 to 5, moving the two page arrows outwards.
        if (this.arrowTick >= 5)
          this.arrowTick = 0;
        else
          this.arrowTick++;
        int x = (screenWidth - 160) / 2;
        drawPanelBorder(g, x, 65, 160, 43);
        unit.drawSprite(g, x + 15, 100, (byte)2, true);
        drawText(g, "体力:" + unit.hp + " 法力:" + unit.mp + " 攻击:" + unit.attack, x + 30, 75, 16777215, true);

        drawText(g, "经验:" + unit.exp + " 等级:" + unit.level, x + 30, 90, 16777215, true);

        drawPanelBorder(g, x, 108, 160, 43);
        if (unit.petIndex >= 0) {
          drawPet(g, x + 25, 128, unit);
          drawText(g, "攻击力:10", x + 60, 116, 16777215, true);
          drawText(g, "法力消耗:10", x + 60, 130, 16777215, true);
        }
        drawPanelBorder(g, x, 151, 160, 43);
        if (unit.trapType >= 0) {
          unit.drawEffect(g, x + 30, 181, unit.trapType);
          String str = "";
          switch (unit.trapType) {
            case 1:
              str = "伤害10点体力"; break;
            case 2:
              str = "冻结一个回合"; break;
            case 3:
              str = "迷惑一个回合"; break;
            default:
              break;
          }

          drawText(g, "属性:" + str, x + 60, 159, 16777215, true);

          drawText(g, "法力消耗:10", x + 60, 173, 16777215, true);
        }
        drawButtonHints(g, null, "");
        return;
      }
      default:
        break;
    }
  }

  /**
   * Footer arrows. A non-empty left label shows a bobbing arrow at the bottom left. A right label
   * of "skip" shows a bobbing arrow at the bottom right, and any other non-empty right label a
   * still one. footerTick cycles 0 to 4 for the bob.
   */
  private void drawSkipHints(Graphics g, String left, String right) {
    int y = screenHeight - 12 - 5;
    if ((left != null) && (!left.equals(""))) {
      this.arrowSprite.drawFrame(g, 5, y + this.footerTick, 1, 2);
    }
    if ((right != null) && (right.equals("skip"))) {
      this.arrowSprite.drawFrame(g, screenWidth - 12 - 5, y + this.footerTick, 1, 2);
    }
    else if ((right != null) && (!right.equals(""))) {
      this.arrowSprite.drawFrame(g, screenWidth - 12 - 5, y, 1, 1);
    }
    this.footerTick++;
    if (this.footerTick >= 5)
      this.footerTick = 0;
  }

  /**
   * Draws up to four labels around the unit: labels[0] above, [1] left, [2] right and [3] below;
   * null labels are left out. Each label starts textSlide px towards the unit and moves outwards
   * as textSlide falls.
   */
  private void drawChoiceMenu(Graphics g, Unit unit, String[] labels)
  {
    int x = unit.pixelX + this.battleMap.cameraX - 20;
    int y = unit.pixelY + this.battleMap.cameraY - 30 - unit.yOffset;
    if (labels[0] != null)
      drawIconLabel(g, x + 10, y - 15 + textSlide, labels[0]);
    if (labels[1] != null)
      drawIconLabel(g, x - 17 + textSlide, y + 10, labels[1]);
    if (labels[2] != null)
      drawIconLabel(g, x + 36 - textSlide, y + 10, labels[2]);
    if (labels[3] != null)
      drawIconLabel(g, x + 10, y + 35 - textSlide, labels[3]);
    // textSlide drops by 10 per frame while above 4, then snaps to 0; from 24 the offsets are 24,
    // 14, 4, 0.
    if (textSlide > 4) {
      textSlide = (byte)(textSlide - 10);
    } else
      textSlide = 0;
  }

  /**
   * Dialog view: speaker portrait and name, then lineText at 9 characters per row, so an
   * 18-character chunk fills two rows.
   */
  private void drawDialogLine(Graphics g) {
    int y = screenHeight - 40;
    drawPortrait(g, 2, screenHeight - 60, this.speakerId);
    drawText(g, TileMap.characterNameOf(this.speakerId) + ":", 60, y - 10, 16776960, true);

    y += 7;
    drawWrappedText(g, this.lineText, 60, y - 3, (byte)(this.charsPerLine / 2), 16777215);

    drawSkipHints(g, null, "skip");
  }

  private void drawScreen(Graphics g)
          throws Exception
  {
    if (paused) {
      drawPauseMenu(g);
      return;
    }
    // viewState selects the layer within state 2. 0 is a plain fade, 1 free play with keys going
    // to handleKey, and 3 dialog. 4 is turns or script playback (scriptRunning), 6 the stat climb,
    // 13 the fade to the next level, and 14 the fade into a script.
    switch (viewState) {
      case 0:
        this.battleMap.paint(g, directGraphics);
        drawFade(g, 0, 0, screenWidth, screenHeight);
        break;
      case 1:
        this.battleMap.paint(g, directGraphics);
        this.battleMap.update();
        drawUnitStatus(g, directGraphics, true);
        break;
      case 3:
        this.battleMap.paint(g, directGraphics);
        drawLetterbox(g, 40, true);
        drawDialogLine(g);
        this.battleMap.update();
        break;
      case 4:
        // Effect animations (states 8, 14 and 15, and their scene versions) paint the map
        // themselves while animating is set, so it is not painted here as well.
        if (!this.animating) {
          this.battleMap.paint(g, directGraphics);
        }
        if (scriptRunning) {
          stepScript(g);
        } else {
          stepTurn(g, this.selectedUnit);
          drawUnitStatus(g, directGraphics, true);
          // Cursor modes show the button hints at the bottom.
          switch (this.nextState) {
            case -2:
            case 6:
            case 7:
            case 14:
              drawButtonHints(g, null, "");
              break;
            default:
              break;
          }
        }
        this.battleMap.update();
        break;
      case 6: {
        this.battleMap.paint(g, directGraphics);
        int x = (screenWidth - 140) / 2;
        int y = (screenHeight - 30) / 2;
        drawPanelBorder(g, x, y, 140, 30);
        drawText(g, "等级上升!", x + 10, y + 10, 16777215, true);
        drawLetterbox(g, 40, true);
        this.focusUnit = this.selectedUnit;
        drawUnitStatus(g, directGraphics, false);
        boolean hpDone = false; boolean attackDone = false;
        // Hp and attack each rise by one per frame towards the new level's table values; hp 40
        // climbing to 55 takes 15 frames. When both are done, the next unit or the victory screen
        // follows.
        if (this.selectedUnit.hp < Unit.hpTable[this.selectedUnit.level]) this.selectedUnit.hp++; else
          hpDone = true;
        if (this.selectedUnit.attack < Unit.attackTable[this.selectedUnit.level]) this.selectedUnit.attack++; else
          attackDone = true;
        if (hpDone && attackDone) {
          viewState = 4;
          if (this.battleMap.enemies.size() > 0) {
            nextUnit();
            break;
          }
          showVictory();
        }
        break;
      }
      case 13: {
        int top = this.showBars ? 40 : 0;
        if (this.showBars)
          drawLetterbox(g, 40, true);
        // The darkening fade covers the space between the bars when showBars is set; once
        // complete, nextLevel runs.
        if (drawFade(g, 0, top, screenWidth, screenHeight - top * 2)) {
          nextLevel();
        }
        break;
      }
      case 14:
        this.battleMap.paint(g, directGraphics);
        drawLetterbox(g, 40, true);
        if (drawFade(g, 0, 40, screenWidth, screenHeight - 80))
          startScript();
        break;
      default:
        break;
    }
    drawBanner(g);
  }

  /**
   * Only whether each label is null matters: a non-null label shows the left or right button icon,
   * and the text itself is not drawn.
   */
  private void drawButtonHints(Graphics g, String left, String right)
  {
    int y = screenHeight - 20;
    if (left != null) {
      this.buttonSprite.drawFrame(g, 7, y, 1, 1);
    }
    if (right != null)
      this.buttonSprite.drawFrame(g, screenWidth - 17 - 7, y, 1, 2);
  }

  /**
   * Draws a framed panel of nested coloured rectangles with optional corner pieces, shifted right
   * by dialogSlide. With full false the frame starts one pixel in and is two pixels narrower.
   * Returns true on the call where the slide finishes.
   */
  private static boolean drawPanel(Graphics g, DirectGraphics dg, int left, int top, int width, int height, boolean full, boolean[] corners)
  {
    int x = left + dialogSlide;
    int inset = full ? 0 : 1,
        shrink = full ? -1 : 1;
    g.setColor(99, 3, 44);
    g.drawRect(x + inset, top + inset, width - shrink - 2, height - inset - 1);
    g.drawRect(x + inset + 3, top + inset + 3, width - shrink - 8, height - inset - 7);
    g.setColor(214, 138, 70);
    g.drawRect(x + inset + 1, top + inset + 1, width - shrink - 4, height - inset - 3);
    g.setColor(241, 203, 121);
    g.drawRect(x + inset + 2, top + inset + 2, width - shrink - 6, height - inset - 5);
    g.setColor(6520734);
    g.fillRect(x + inset + 4, top + inset + 4, width - shrink - 10, height - inset - 9);
    g.setColor(27, 51, 123);
    g.drawRect(x + inset + 4, top + inset + 4, width - shrink - 10, height - inset - 9);
    // Corner flags are top-left, top-right, bottom-left and bottom-right. One corner image is
    // drawn as is at bottom left and with DirectGraphics 16384 (vertical flip), 180 (half turn)
    // and 8192 (horizontal flip) elsewhere. Right and bottom pieces sit 27 px in from the edge.
    if (corners[0])
      dg.drawImage(cornerImage, x, top, 0, 16384);
    if (corners[1])
      dg.drawImage(cornerImage, x + width - 27, top, 0, 180);
    if (corners[2])
      g.drawImage(cornerImage, x, top + height - 27, 0);
    if (corners[3])
      dg.drawImage(cornerImage, x + width - 27, top + height - 27, 0, 8192);
    // dialogSlide goes 127, 87, 47, 7, then 0 with a true result.
    if (dialogSlide - 40 > 0) {
      dialogSlide = (byte)(dialogSlide - 40);
    } else {
      dialogSlide = 0;
      return true;
    }
    return false;
  }

  private void drawLoading(Graphics g)
  {
    g.translate(0, 0);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    int x = (screenWidth - loadTotal) / 2; int y = screenHeight - 25;
    drawPanelBorder(g, x - 2, y - 2, loadTotal + 3, 11);

    drawText(g, "读取中......", x, y - 15, 16764006, false);
    g.setColor(3342336);
    g.fillRect(x + 2, y + 2, loadTotal - 4, 4);
    g.setColor(16764006);
    g.fillRect(x + 2, y + 2, loadProgress, 4); //亮黄 进度线
    // The bar creeps 4 px per frame while loading and stops short of full; loadResources sets it
    // to loadTotal-4 when the load is done.
    if (loadProgress < loadTotal - 6)
      loadProgress += 4;
  }

  /**
   * Cover art with both overlays where the title slide left them, then six entries 15 px apart;
   * the selected entry is framed.
   */
  private void drawMainMenu(Graphics g)
  {
    g.drawImage(coverImage, 0, 0, 0);
    g.drawImage(cover2Image, cover2X, 105, 0);
    g.drawImage(cover1Image, cover1X, 106, 0);

    int x = (screenWidth - 100) / 2; int y = 105;
    for (int k = 0; k < mainMenuItems.length; k++) {
      if (k == menuIndex) {
        drawPanelBorder(g, x + 10, y + 2, 80, 13);
      }
      // Continue is greyed while no save exists; keyPressed also skips it.
      drawText(g, mainMenuItems[k], x + 25, y + 3, k == 1 && !this.canContinue ? 13421772 : 16777215, true);

      y += 15;
    }
    drawButtonHints(g, "", null);
  }

  /**
   * Draws a non-negative decimal string with the digit strip numsImage, one 7 px glyph per digit.
   * For digit d the strip is drawn 7*d px to the left and clipped to one glyph, so only d's glyph
   * shows at the current x. With spacing 1, "25" puts glyph 2 at x and glyph 5 at x+7. A leading
   * minus draws nothing.
   */
  public static final void drawNumber(Graphics g, String digits, int x, int y, int spacing) {
    if (digits.startsWith("-")) {
      return;
    }
    // The outer loop ends with break, so it runs at most once, and it is skipped for "0", which
    // the block below draws at x.
    int cursor = x; int end = 1; for (int length = digits.length(); !digits.equals("0"); ) {
      for (int m = 0; m < length; m++) {
        int digit = Integer.parseInt(digits.substring(m, end));
        int imageX = cursor - 7 * digit;
        // The clip is the 7 by 10 glyph cell at cursor.
        g.setClip(imageX + 7 * digit, y, 7, 10);
        g.drawImage(numsImage, imageX, y, 0);
        end++; cursor += spacing + 7 - 1;
      }
      break;
    }
    if (digits.equals("0")) {
      g.setClip(x, y, 7, 10);
      g.drawImage(numsImage, x, y, 0);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  private void drawIconLabel(Graphics g, int x, int y, String label) {
    g.drawImage(this.panelImage, x, y, 0);
    drawText(g, label, x + 2, y + 2, 16777215, false);
  }

  /**
   * Pause strip: five icons 31 px apart. The selected icon is raised 2 px on the highlighted
   * frame, and its name is written underneath.
   */
  private void drawPauseMenu(Graphics g)
          throws Exception
  {
    g.setColor(0); g.fillRect(0, 0, screenWidth, screenHeight);
    g.setClip(0, 0, screenWidth, screenHeight);
    int x = 10; int y = screenHeight - 60 + 5;
    drawPanelBorder(g, 0, screenHeight - 60, screenWidth, 60);
    for (int k = 0; k < pauseMenuItems.length; k++) {
      if (k == menuIndex) {
        this.menuRectSprite.drawFrame(g, x, y - 2, 1, 2);
      } else {
        this.menuRectSprite.drawFrame(g, x, y, 1, 1);
      }
      this.menuSprite.drawFrame(g, x + 2, y + (k == menuIndex ? 0 : 2), 1, k + 1);

      x += 31;
    }
    drawText(g, pauseMenuItems[this.menuIndex], 60, screenHeight - 18, 16777215, true);
    drawButtonHints(g, "", "");
  }

  /**
   * Idle picture of the unit's pet for the status page: 0 diao, 1 panda, 2 bee, each with its own
   * offset.
   */
  private void drawPet(Graphics g, int x, int y, Unit unit) {
    if (unit.petIndex >= 0)
      switch (unit.petIndex) {
        case 0:
          this.diaoAnim.draw(g, x, y);
          return;
        case 1:
          this.pandaAnim.setAction(1);
          this.pandaAnim.draw(g, x - 5, y + 20);
          break;
        case 2:
          this.beeAnim.setAction(0);
          this.beeAnim.draw(g, x - 5, y + 10);
          return;
        default:
          break;
      }
  }

  /**
   * Plays one frame of the pet effect chosen by effectKind on target and returns true when it has
   * finished. Each kind hits once for selectedUnit.level*5 through takeHit, except a bee used on a
   * party unit, which heals instead.
   */
  private boolean animateEffect(Graphics g, Unit target)
  {
    switch (this.effectKind) {
      case 0:
        if (this.effectActive) {
          // Kind 0 dives 12 px left and 6 px down per frame from x 144 until x is at most
          // effectX+10 (98): 144, 132, 120, 108, then the hit at 96. It then climbs away at 4 px
          // per frame and ends when x is 0 or less and the target's hit reaction is over, about 24
          // frames later.
          if (this.flyX <= this.effectX + 10) {
            this.diaoAnim.setAction(1);
            this.diaoAnim.draw(g, this.flyX, this.flyY + 15);
            target.takeHit((byte)(this.selectedUnit.level * 5));
            this.effectActive = false;
            if (!scriptRunning)
              effectSound.play(2, 1);
          } else {
            this.diaoAnim.setAction(0);
            this.diaoAnim.draw(g, this.flyX, this.flyY + 15);
            this.flyX -= 12; this.flyY += 6;
          }
        } else {
          this.diaoAnim.setAction(2);
          this.diaoAnim.draw(g, this.flyX, this.flyY + 15);
          this.flyX -= 4; this.flyY -= 2;
        }
        if ((this.flyX <= 0) && (!target.hit)) {
          return true;
        }
        break;
      case 1:
        if (this.effectActive) {
          // Kind 1 plays the panda animation once (loopCount 1); when draw reports its end,
          // effectActive clears and the hit lands. On frame 8 the phone vibrates if vibraOn is
          // set.
          this.effectActive = (!this.pandaAnim.draw(g, this.effectX, this.effectY));
          if (this.pandaAnim.frame == 8 && vibraOn) {
            try {
              DeviceControl.startVibra(100, 1000L);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          if (!this.effectActive) {
            if (!scriptRunning)
              effectSound.play(2, 1);
            target.takeHit((byte)(this.selectedUnit.level * 5));
          }
          break;
        }
        this.pandaAnim.setAction(1);
        this.pandaAnim.draw(g, this.effectX, this.effectY);
        // The panda then leaves 4 px left and 2 px down per frame until x reaches 0: 22 frames
        // from x 88.
        if (this.effectX <= 0) return true;
        this.effectY += 2; this.effectX -= 4;
        break;
      case 2:
        if (this.effectActive) {
          this.beeAnim.setAction(0);
          this.beeAnim.draw(g, this.flyX, this.flyY);
          this.flyY += this.effectStep;
          // Kind 2 drops 3 px per frame from y 0 until it reaches 54, or 74 when healing.
          if (this.flyY >= (this.healing ? this.effectX + 20 : this.effectX))
            this.effectActive = false;
          break;
        }
        if (this.healing) {
          this.beeAnim.setAction(2);
          this.beeAnim.draw(g, this.flyX, this.flyY);
          // A player-side target gains one hp per frame for 21 frames (healTick 0..20) instead of
          // taking a hit.
          drawText(g, "" + this.defender.hp++, this.flyX, this.flyY, 16777215, false);
          if (this.healTick >= 20)
            return true;
          this.healTick++;
        } else {
          // The hit lands on effectTick 3; actionPending, set by startEffect, keeps it to one.
          if ((this.effectTick == 3) && (this.actionPending)) {
            if (!scriptRunning)
              effectSound.play(2, 1);
            this.actionPending = false;
            target.takeHit((byte)(this.selectedUnit.level * 5));
          }
          if (this.effectTick < 7) {
            this.beeAnim.setAction(1);
            this.beeAnim.draw(g, this.flyX, this.flyY);
          } else {
            this.beeAnim.setAction(0);
            this.beeAnim.draw(g, this.flyX, this.flyY);
          }

          // Done once effectTick has reached 20 and the target's hit reaction is over.
          if ((this.effectTick >= 20) && (!target.hit)) {
            return true;
          }
        }
        this.effectTick++;
        break;
      default:
        break;
    }


    return false;
  }

  /**
   * Picks the portrait frame for a speaker or unit id from iconSprite. Several ids share a frame,
   * and any id not listed uses the same frame as -2.
   */
  private void drawPortrait(Graphics g, int x, int y, int unitId) {
    switch (unitId) {
      case -19:
        this.iconSprite.drawFrame(g, x, y, 2, 6);
        break;
      case -18:
      case -17:
      case -11:
        this.iconSprite.drawFrame(g, x, y, 1, 5);
        break;
      case -16:
      case -15:
      case -10:
      case -9:
        this.iconSprite.drawFrame(g, x, y, 2, 2);
        break;
      case -14:
        this.iconSprite.drawFrame(g, x, y, 2, 5);
        break;
      case -13:
        this.iconSprite.drawFrame(g, x, y, 2, 3);
        break;
      case -12:
        this.iconSprite.drawFrame(g, x, y, 2, 1);
        break;
      case -8:
        this.iconSprite.drawFrame(g, x, y, 1, 6);
        break;
      case -7:
        this.iconSprite.drawFrame(g, x, y, 2, 4);
        break;
      case -6:
        this.iconSprite.drawFrame(g, x, y, 1, 4);
        break;
      case -5:
        this.iconSprite.drawFrame(g, x, y, 1, 3);
        break;
      case -3:
        this.iconSprite.drawFrame(g, x, y, 1, 2);
        break;
      case -2:
        this.iconSprite.drawFrame(g, x, y, 1, 1);
        break;
      default:
        this.iconSprite.drawFrame(g, x, y, 1, 1);
    }
  }

  /**
   * Bottom status panel for focusUnit: portrait, name, hp, exp, attack and level. Nothing is drawn
   * while focusUnit is null.
   */
  private void drawUnitStatus(Graphics g, DirectGraphics dg, boolean withPanel) {
    if (dg == null)
      dg = DirectUtils.getDirectGraphics(g);
    if (this.focusUnit == null)
      return;
    int y = screenHeight - 40;
    if (withPanel) {
      // With the panel, the map viewport shrinks by 40 px so the map stays above it; code that
      // needs the whole screen resets the viewport itself.
      this.battleMap.setViewport(0, 0, screenWidth, screenHeight - 40);
      // dialogSlide is zeroed so this panel is drawn in place rather than sliding in.
      dialogSlide = 0;
      drawPanel(g, dg, 0, y, screenWidth, 40, false, new boolean[] { false, true, true, false });
    }
    drawPortrait(g, 2, screenHeight - 60, this.focusUnit.kind);

    drawText(g, TileMap.characterNameOf(this.focusUnit.kind) + ":", 62, y - 10, 16776960, true);

    g.setColor(16777215); y += 5;
    // Negative hp is shown as 0, and the level is shown one higher than the stored value.
    drawText(g, "体力:" + (this.focusUnit.hp < 0 ? 0 : (int) this.focusUnit.hp), 68, y + 4, 16777215, false);

    drawText(g, "经验:" + this.focusUnit.exp, 113, y + 4, 16777215, false);

    y += 14;
    drawText(g, "攻击:" + this.focusUnit.attack, 68, y + 4, 16777215, false);

    drawText(g, "等级:" + (this.focusUnit.level + 1), 113, y + 4, 16777215, false);
  }

  /**
   * Breaks text into rows of lineLength characters, 16 px apart: 20 characters at 9 per row give
   * rows of 9, 9 and 2.
   */
  private void drawWrappedText(Graphics g, String text, int x, int y, byte lineLength, int color) {
    int lineX = x; int lineY = y;
    g.setColor(color);
    String str;
    for (str = text; str.length() > lineLength; str = str.substring(lineLength)) {
      drawText(g, str.substring(0, lineLength), lineX, lineY, 16777215, false);
      lineY += 16;
    }
    if (str.length() > 0)
      drawText(g, str, lineX, lineY, 16777215, false);
  }

  /**
   * With shadow, a black copy one pixel down and to the right is drawn first.
   */
  public static final void drawText(Graphics g, String text, int x, int y, int color, boolean shadow)
  {
    if (shadow) {
      g.setColor(0);
      g.drawString(text, x + 1, y + 1, 0);
    }
    g.setColor(color);
    g.drawString(text, x, y, 0);
  }

  /**
   * Scene notice in the bottom bar, 13 characters per row, with the bobbing skip arrow.
   */
  private void drawNotice(Graphics g, String text) {
    int y = screenHeight - 40;
    g.setColor(16776960);
    drawWrappedText(g, text, 10, y + 8, (byte)13, 16776960);

    drawSkipHints(g, null, "skip");
  }

  /**
   * Returns true once unit.trapped has cleared, after applying the lasting part of trapKind. Kind
   * 2 sets sleeping, so nextUnitTurn skips the unit's next turn; kind 3 sets stunned for the
   * confused turn of state 25. Kind 1 has no lasting part.
   */
  private boolean applyTrapEffect(Unit unit) {
    switch (this.trapKind) {
      case 1:
        if (!unit.trapped) return true;
        break;
      case 2:
        if (!unit.trapped) {
          unit.sleeping = true;
          return true;
        }
        break;
      case 3:
        if (!unit.trapped) {
          unit.stunned = true;
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Ends a scene; storyIndex-1 is the scene that just finished. The fight music stops and the
   * queue is dropped, and showBars makes the next level-end fade keep the letterbox bars.
   */
  private void finishEventScript()
  {
    scriptRunning = false;
    switch (storyIndex - 1)
    {
      // Scene 0 has no battle, so the game fades straight to the next level.
      case 0:
        fadeToNextLevel();
        break;
      case 1:
      case 2:
      case 3:
        startPlayerPhase();
        break;
      // Scene 10 ends the game with the closing text of state 12.
      case 10:
        showClosingText();
        break;
      default:
        startPlayerPhase();
    }

    if (this.fightSound != null) {
      this.fightSound.realizeTrack(0);
      this.fightSound.stop();
    }
    this.fightSound = null;
    this.eventData = null;
    this.eventQueue = null;
    this.showBars = true;
  }

  /**
   * Enemy-side attack: face the target, cast with facing damage, and wait in state 10.
   */
  private void strike(Unit attacker, Unit target)
  {
    attacker.direction = TileMap.turnDirection((byte) attacker.col, (byte) attacker.row, (byte) target.col, (byte) target.row);
    attacker.castSkill(false, target, facingDamage(attacker, target));
    this.nextState = 10;
  }

  /**
   * True when cell is in the move area and either the attacker already stands there, in which case
   * it strikes at once, or a path reaches it, which leaves pathCells set.
   */
  private boolean tryAttackCell(byte[] cell, Unit attacker, Unit target)
  {
    int i;
    if (cell == null) {
      return false;
    }
    if (((i = indexOfCell(this.reachableCells, cell[0], cell[1])) > -1) && (cell[0] == attacker.col) && (cell[1] == attacker.row)) {
      attacker.placeOnGrid(false);
      strike(attacker, target);
      return true;
    }
    if (i > -1) {
      this.pathCells = findPathWithRetry(i, (byte) 7);
      if (this.pathCells != null) return true;
      return false;
    }
    return false;
  }

  /**
   * Drops the level's map and reloads the cover images (load mode 5), ending in the main menu with
   * the first entry selected.
   */
  private void returnToTitle()
          throws Exception
  {
    this.battleMap.releaseResources();
    this.battleMap = null;
    this.menuIndex = 0;
    loadStep((byte) 5);
  }

  private static void drawPanelBorder(Graphics g, int x, int y, int width, int height) {
    g.setColor(214, 138, 70);
    g.fillRect(x, y, width, height);
    g.setColor(99, 3, 44);
    g.drawRect(x, y, width, height);
    g.drawRect(x + 3, y + 3, width - 6, height - 6);
    g.setColor(255, 218, 148);
    g.drawRect(x + 1, y + 1, width - 2, height - 2);
    g.drawRect(x + 2, y + 2, width - 4, height - 4);
    g.setColor(150, 88, 15);
    g.drawRect(x + 4, y + 4, width - 8, height - 8);
  }

  private void showClosingText()
  {
    state = 12;
    startFade(true);
  }

  private void fadeToNextLevel() {
    viewState = 13;
    startFade(true);
  }

  /**
   * Goes on through a new-level load, which also saves. showBars is cleared, so a level-end fade
   * covers the full screen until a scene sets it again.
   */
  private void nextLevel() throws Exception {
    this.levelIndex++;
    loadStep((byte) 2);
    this.showBars = false;
  }

  /**
   * Defeat: state 5 darkens the screen, then paint shows the restart question; effect track 9
   * plays.
   */
  private void showRestartPrompt() {
    state = 5;
    effectSound.play(9, 1);
    startFade(true);
  }

  private void showVictory() {
    state = 6;
    effectSound.play(8, 1);
    startFade(true);
  }

  /**
   * Builds one attack line from (col,row) in direction. Variant 0 gives a single slot, the
   * adjacent cell. Any other variant gives three slots: slot 0 stays null and slots 1 and 2 hold
   * the cells two and three steps away, so the adjacent cell is left out. A step off the map or
   * onto a blocked cell ends the line and leaves later slots null. Each cell found gets a marker.
   */
  private byte[][] buildZone(byte col, byte row, byte direction, byte variant) {
    int count = variant == 0 ? 1 : 3;
    byte[][] cells = new byte[count][];
    int start = variant == 0 ? 0 : 1;
    if (variant != 0) {
      byte[] first = this.battleMap.boundedStepCell(col, row, direction);
      if (first == null) return cells;
      col = first[0];
      row = first[1];
    }
    for (int j = start; j < count; j++) {
      byte fromCol;
      byte fromRow;
      if (j == start) {
        fromCol = col;
        fromRow = row;
      }
      else {
        fromCol = cells[(j - 1)][0];
        fromRow = cells[(j - 1)][1];
      }
      byte[] cell;
      if (((cell = this.battleMap.boundedStepCell(fromCol, fromRow, direction)) == null) || (this.battleMap.isBlocked(cell[0], cell[1], false)))
        break;
      cells[j] = cell;
      this.battleMap.markers.put("" + cell[0] + ":" + cell[1], "0");
    }

    return cells;
  }

  /**
   * Scores the four neighbours of (col,row) in ring coordinates and returns {mapCol, mapRow,
   * ringCol, ringRow} of the cheapest. Some neighbours cost 2*size: out of range, visited,
   * blocked, off the map, or the recorded cell once under avoidFirstStep. Any real cost is at most
   * 2*(size-1)+1, so those neighbours win only when all four have the penalty. steps[bestIndex] is
   * then null and the caller gives up. Ties go to the lowest direction index.
   */
  private byte[] chooseStep(byte col, byte row, byte goalCol, byte goalRow, byte size, Vector visited)
  {
    int[] costs = new int[4];
    byte[][] neighbours = new byte[4][];
    byte[][] steps = new byte[4][];
    for (int j = 0; j < 4; j++) {
      neighbours[j] = nextCell(col, row, (byte)j, size);
      if (neighbours[j] != null) {
        byte nextCol = neighbours[j][0];
        byte nextRow = neighbours[j][1];
        if ((this.avoidFirstStep) && (nextCol == this.firstStepCol) && (nextRow == this.firstStepRow)) {
          this.avoidFirstStep = false;
          costs[j] = (size + size);
        }
        else if (visited.contains("" + nextCol + nextRow)) {
          costs[j] = (size + size);
        }
        else {
          byte[] mapCell;
          try
          {
            // ringCells is indexed row*ringSize+col in ring coordinates; a null slot is off the
            // map and gets the penalty below.
            mapCell = this.ringCells[(nextRow * size + nextCol)];
          } catch (Exception e) {
            e.printStackTrace(); return null;
          }
          if ((mapCell != null) && (!this.battleMap.isBlocked(mapCell[0], mapCell[1], false))) {
            steps[j] = new byte[4];
            steps[j][0] = mapCell[0];
            steps[j][1] = mapCell[1];
            steps[j][2] = nextCol;
            steps[j][3] = nextRow;
            costs[j] = manhattanCost(nextCol, nextRow, goalCol, goalRow, col, row);
          }
          else
          {
            costs[j] = (size + size);
          }
        }
      }
      else costs[j] = (size + size);
    }

    int best = costs[0]; int bestIndex = 0;
    for (int i = 0; i < 4; i++) {
      if (costs[i] < best) {
        bestIndex = i;
        best = costs[i];
      }
    }
    // Only the first call of an attempt records its pick, so firstStepCol and firstStepRow name
    // the cell through which the walk left the start.
    if (this.recordFirstStep) {
      this.firstStepCol = neighbours[bestIndex][0];
      this.firstStepRow = neighbours[bestIndex][1];
      this.recordFirstStep = false;
    }
    return steps[bestIndex];
  }

  /**
   * Side cells tried after the back side: {2,3} for facings 0 and 1, {0,1} for facings 2 and 3.
   * Any other facing gives {0,0}.
   */
  private static byte[] directionPair(byte direction) {
    byte[] pair = new byte[2];
    switch (direction) {
      case 0:
      case 1:
        pair[0] = 2; pair[1] = 3; break;
      case 2:
      case 3:
        pair[0] = 0; pair[1] = 1; break;
      default:
        break;
    }

    return pair;
  }

  /**
   * Damage from the attacker's facing relative to the target's, through TileMap.relativeDirection:
   * result 0 gives full attack, 1 half, 2 a third and anything else 0. With attack 30 that is 30,
   * 15 or 10, by integer division.
   */
  private static int facingDamage(Unit attacker, Unit target) {
    switch (TileMap.relativeDirection(attacker.direction, target.direction)) {
      case 0:
        return attacker.attack;
      case 1:
        return attacker.attack / 2;
      case 2:
        return attacker.attack / 3;
      default:
        return 0;
    }
  }

  /**
   * Neighbour in ring coordinates: 0 is row-1, 1 row+1, 2 col-1 and 3 col+1, or null when it would
   * leave 0..size-1.
   */
  private static byte[] nextCell(byte col, byte row, byte direction, byte size) {
    switch (direction) {
      case 0:
        if (row > 0) {
          return new byte[] { col, (byte)(row - 1) };
        }
        break;
      case 1:
        if (row < size - 1) {
          return new byte[] { col, (byte)(row + 1) };
        }
        break;
      case 2:
        if (col % size > 0) {
          return new byte[] { (byte)(col - 1), row };
        }
        break;
      case 3:
        if (col % size < size - 1) {
          return new byte[] { (byte)(col + 1), row };
        }
        break;
      default:
        break;
    }

    return null;
  }

  /**
   * Used by the scene move command: builds a 9-wide area around the unit and looks (col,row) up in
   * it as the goal.
   */
  private Vector pathTo(Unit unit, byte col, byte row)
  {
    buildMoveArea(unit, (byte) 9);
    return findPathWithRetry(indexOfCell(this.reachableCells, col, row), (byte) 9);
  }

  /**
   * Opens the named store, reads key through RecordStore.get and closes the store; any exception
   * is printed and null returned.
   */
  private static String readRecord(String storeName, String key)
  {
    String str = null;
    try {
      RecordStore store = new RecordStore();
      store.open(storeName);
      str = RecordStore.get(key);
      store.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return str;
  }

  /**
   * Units from enemies come first. Units from party, except the selected one, are found only when
   * the selected unit's pet is 2.
   */
  private Unit unitAt(byte col, byte row) {
    for (int i = 0; i < this.battleMap.enemies.size(); i++) {
      Unit unit = (Unit) this.battleMap.enemies.elementAt(i);
      if (col == unit.col && row == unit.row) {
        return unit;
      }
    }
    if (this.selectedUnit.petIndex == 2) {
      for (int i = 0; i < this.battleMap.party.size(); i++) {
        Unit unit = (Unit) this.battleMap.party.elementAt(i);
        if (col == unit.col && row == unit.row && (col != this.selectedUnit.col || row != this.selectedUnit.row)) {
          return unit;
        }
      }
      return null;
    }
    return null;
  }

  /**
   * Only battle pauses when the canvas is hidden: paused makes drawScreen show the pause menu, and
   * the music stops. handlePauseKey restarts the fight music on resume.
   */
  public final void hideNotify()
  {
    if (state == 2) {
      paused = true;
      try {
        if (this.fightSound != null)
          this.fightSound.stop();
        if (this.mainSound != null)
          this.mainSound.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Dialog in view 3: hides the status panel and loads the first chunk of lines[0];
   * handleDialogKey moves through the rest.
   */
  private void startDialog(String[] lines) {
    focusOn(null);
    viewState = 3;
    this.dialogIndex = 0;
    this.dialogLines = lines;
    this.lastLine = false;
    this.dialogCount = (byte)this.dialogLines.length;
    this.dialogRunning = true;
    this.hasSpeaker = true;
    nextDialogLine();
  }

  /**
   * Fills eventData with the command list of one scene; queueEvents copies it into eventQueue.
   * Dialog lines take the "speakerId:text" form that nextDialogLine expects, and byte arrays are
   * cell targets or id lists. Each call builds new arrays, which matters because nextDialogLine
   * edits them.
   */
  private void loadEventScript(int script)
  {
    switch (script) {
      case 0:
        this.eventData = new Object[] { "-109", "-5", "1", 
                "-108", new String[] { "-5:残剑，奴傀，奴儡，我带你们来天空城，是希望你们安心学成武功，日后报效国家。希望你们刻苦努力，不要让我失望。" }, 
                "-110", new byte[] { -2 }, "-108", new String[] { "-2:光明大师，我们一定好好练习武艺。" }, "-110", new byte[] { -5 }, 
                "-108", new String[] { "-5:武学修为，首先讲的是人品，其次才是斗战技巧。" }, 
                "-109", "-7", "3", "-108", 
                new String[] { "-7:好的，我明白了。你呢?" }, "-109", "-2", 
                "2", "-108", new String[] { "-2:以你得智商都能明白,象我这种天才,你说呢?" }, 
                "-109", "-7", "2", "-108", new String[] { "-7:那你呢?", "-6:你好烦也......" }, 
                "-108", new String[] { "-5:下面我就传授你们一些基本的武功，你们先活动准备一下。", "-5:奴傀，奴儡你们过来。" }, 
                "2", "1", "-7", new byte[] { 6, 19, 1 }, "2", 
                "1", "-6", new byte[] { 5, 19, 1 }, 
                "-109", "-6", "3", 
                "-108", new String[] { "-5:战斗中最常用的招数就是普通攻击，这种方式不消耗内力，就象这样。看好了." }, 
                "8", "-5", "-7", 
                "-108", new String[] { "-7:好疼....", "-7:呜呜，我不玩了...." }, 
                "2", "1", "-7", new byte[] { 7, 21, 1 }, 
                "-109", "-7", "0", 
                "-108", new String[] { "-5:奴傀，你过来攻击我试试看。", "-6:那.......我失礼了。。。" }, 
                "8", "-6", "-5", "-108", 
                new String[] { "-5:做得不错，就是这样的。但是力道不够.", "-5:接下来我给你们演示技能的用法，注意我的施放动作。" }, 
                "-2", new byte[] { 6, 17 }, "-108", 
                new String[] { "-5:残剑你过来我旁边." }, "2", "1", "-2", 
                new byte[] { 6, 17, 1 }, "15", "-2", 
                "-108", new String[] { "-2:啊 ……好痛喔……", "-5:施放技能是需要内力的，如果内力不足，就不能施放技能。记住了吗？", "-7:弟子明白了。" }, 
                "-109", "-7", "2", "-108", 
                new String[] { "-7:你呢?", "-6:我怕你了." }, "-109", "-2", "2", 
                "-108", new String[] { "-5:说了多少遍了,要团结.唉...", "-5:好了不说这些了,最后我要教你们如何召唤宠物。", "-2:宠物？？？？光明大师你也养小猫小狗的吗？", "-5:这个……", 
                "-5:你们师母前两天在桃花林捉到那只熊猫后，就把以前她的小鸟送给我养了。", "-2:（汗！）", "-5:我召唤小鸟，你们认真看清楚。" }, "14", 
                "-5", "-7", 
                "-108", new String[] { "-2:啊……好厉害。", "-5:在主人危急的时候，宠物会毫不犹豫的挺身而出，保护主人。你们要好好对待自己的宠物喔。对了，召唤宠物也会消耗内力的，所以要注意。" }, 
                "-109", "-5", "0", 
                "-108", new String[] { "-5:好了，今天就先教到这儿，你们要好好练习。" }, 
                "-110", new byte[] { -2 }, "-108", 
                new String[] { "-2:多谢师傅指教.", "-6:受益匪浅..", "-7:开眼界了.呼呼...." } };
        return;
      case 1:
        this.eventData = new Object[] { "-108", 
                new String[] { "-2:这几天事务繁忙,真烦人,天天应酬,唉!好想清净清净......", "-2:该做点什么呢....." }, 
                "2", "1", "-6", new byte[] { 7, 20, 1 }, "-108", 
                new String[] { "-6:残剑，光明大师教的功夫，你练得怎么样了？", "-2:我还没有练熟，这两天正想着去捉个麻雀回来做宠物。", "-6:残剑，要不要和我们一起练习看看大家的武功有没有长进？", "-2:挑衅啊...", "-6:不敢,不敢.", "-2:我若不应，岂不是怕了你们！？走！", "-7:大清早吵嘛呢..", "-6:这家伙还睡觉呢.." }, 
                "-108", 
                new String[] { "-6:嗨,哥们,醒醒..要跟残剑过招了.", "-7:有没有搞错,成天打打杀杀,这叫什么日子...." }, 
                "2", "1", "-6", new byte[] { 6, 18, 1 } };
        return;
      case 2:
        this.eventData = new Object[] { "-109", "-2", "1", 
                "2", "1", "-2", new byte[] { 8, 25, 1 }, 
                "-108", new String[] { "-2:今天天气不错，过一会儿去海边钓鱼。" }, 
                "-109", "-12", "1", "8", 
                "-12", "-3", "8", 
                "-11", "-3", "8", 
                "-12", "-3", "8", 
                "-11", "-3", "2", 
                "3", "-3", 
                new byte[] { 10, 16, 1 }, "-11", 
                new byte[] { 10, 15, 0 }, "-12", 
                new byte[] { 10, 14, 0 }, "2", "2", 
                "-3", new byte[] { 8, 19, 1 }, 
                "-11", new byte[] { 9, 18, 0 }, 
                "2", "1", 
                "-3", new byte[] { 7, 23, 1 }, "-108", 
                new String[] { "-3:（喘气）呼……呼……" }, "-109", "-2", "0", 
                "-108", new String[] { "-2:在干吗，这么噪，想噪死人呀！" }, 
                "-109", "-3", "1", "-108", 
                new String[] { "-3:快逃......", "-2:你说什么？", "-3:我被夜叉追杀，别说了。快跑！" }, "2", 
                "1", "-11", 
                new byte[] { 7, 22, 1 }, "-109", "-11", 
                "1", "-108", new String[] { "-11:嘿嘿嘿，这下你跑不掉了吧？", "-2:你们人多欺负人少？", "-11:小子，你想做嫁娘？那我就顺便送你上路吧。" } };
        return;
      case 3:
        this.eventData = new Object[] { "-109", "-5", "1", 
                "-108", new String[] { "-2:天呀，怎么倒霉的总是我。", "-5:说啥玩意儿呢.", "-2:光明大师，前面有一个石碑，我去看看上面写得是什么。", "-5:等等……这里可是无量城，不要乱动别人的东西。" }, 
                "2", "1", "-2", 
                new byte[] { 11, 30, 1 }, "-108", 
                new String[] { "-2:（@#^&(^）无量城?这么怪的名字？" }, "-109", "-2", "0", 
                "-108", new String[] { "-5:怎么回事，谁这么大胆竟然把无量城的名字都改了。" }, 
                "2", "1", "-2", new byte[] { 10, 28, 1 }, 
                "-108", new String[] { "-2:光明大师，出了什么事吗？", "-5:原来那份密信是真的，先别问了，残剑跟我走。" }, "2", 
                "2", "-15", new byte[] { 8, 24, 1 }, "-13", 
                new byte[] { 7, 21, 0 }, "-108", 
                new String[] { "-15:你们是什么人，竟然敢涂改无量城，很大的胆子。", "-2:大叔你误会了......", "-15:小子还嘴硬，我可是亲眼看见的.", "-5:真不讲道理，残剑，你帮我保护好这只小鸟，你躲在一边看着。" }, 
                "-106", "残剑获取宠物神雕,在行动里面可以使用." };
        return;
      case 4:
        this.eventData = new Object[] { "2", "2", "-5", 
                new byte[] { 4, 17, 1 }, "-2", 
                new byte[] { 4, 16, 0 }, "2", "3", "-5", 
                new byte[] { 6, 21, 1 }, "-2", 
                new byte[] { 6, 20, 0 }, "-14", 
                new byte[] { 7, 20, 0 }, "-109", "-2", 
                "3", "-109", "-5", "3", 
                "-108", new String[] { "-5:情怡姑娘，你跑来干嘛？", "-14:我也不想来的，是我老爸叫我来的。", "-5:你你你。。。", "-14:这个时候我应该在天空城里正吃午饭的呢。" }, 
                "2", "3", "-13", new byte[] { 9, 27, 1 }, 
                "-16", new byte[] { 9, 29, 0 }, 
                "-15", new byte[] { 10, 29, 0 }, 
                "2", "3", "-13", new byte[] { 7, 23, 1 }, 
                "-16", new byte[] { 8, 26, 0 }, 
                "-15", new byte[] { 8, 27, 0 }, "-108", 
                new String[] { "-13:你们胆子好大，居然到无量城来挑战？", "-5:我们是来拜望无量城主的，但你们不分青红皂白，上来就打，实在不讲道理。", "-13:哼，原来是你们引来武士暗害无量城主的，太可恶了。" }, 
                "-108", new String[] { "-5:等等，谁暗害无量城主？", "-13:少废话，给我上。" } };
        return;
      case 5:
        this.eventData = new Object[] { "8", "-12", 
                "-9", "8", "-11", 
                "-9", "8", "-11", 
                "-9", "8", "-12", 
                "-9", "8", "-12", 
                "-9", "8", "-11", 
                "-9", "2", "1", 
                "-3", new byte[] { 5, 29, 0 }, 
                "-109", "-3", "0", 
                "-108", new String[] { "-3:住手.", "-3:你们为什么进攻无量城？" }, 
                "-109", "-8", "1", 
                "-108", new String[] { "-8:嘿嘿，无量城是中原武林的主力，我们只要攻占了无量城，就能攻占中原.", "-9:飞雪妹妹救我....", "-3:太可恶了.." }, 
                "-109", "-5", "3", 
                "-109", "-2", "2", 
                "-108", new String[] { "-5:无量城好像出事了,去看看.", "-2:我们一起？", "-5:天空城还有些事情要我去处理,你先去,多保重..", "-2:我靠,服了你..." }, "16", 
                "-5", "2", "1", 
                "-2", new byte[] { 10, 33, 1 }, "2", 
                "1", "-2", new byte[] { 8, 29, 1 }, 
                "2", "1", "-2", new byte[] { 7, 26, 1 }, 
                "2", "1", "-2", new byte[] { 6, 28, 1 }, 
                "-108", new String[] { "-2:飞雪,我来帮你.", "-8:又多一个送死的..哈哈.", "-9:替我报仇.." }, 
                "8", "-12", 
                "-9", "16", "-9", 
                "-108", new String[] { "-8:看到没有,这就是你们的下场." } };
        return;
      case 6:
        this.eventData = new Object[] { "-109", "-18", 
                "1", "-108", new String[] { "-18:该到你们露脸的时候了，我们的目标铲平王城。", "-18:最先攻入城中的人，重重有赏！！！", "-5:(心里想)我的天！这帮家伙要造反了....." }, 
                "-109", "-2", "2", 
                "-108", new String[] { "-2:飞雪妹妹，下午有空吗？" }, 
                "-109", "-3", 
                "3", "-108", new String[] { "-3:想干吗？", "-2:想约你去王城逛逛.....", "-3:(心里想)小样，又想泡我。", "-3:恩.....让我想想。", "-5:这帮家伙反了,我得告诉他们去。" }, "2", 
                "1", "-5", new byte[] { 7, 17, 1 }, 
                "-109", "-2", 
                "1", "-108", new String[] { "-2:咦？光明大师好，你是不是也要进城去啊？", "-5:进什么城啊，不好了！他们攻进城啦，你们两个先进去躲一躲，这儿有我。", "-2:我也要留在这。", "-5:唉！真是麻烦，跟着我小心点。" } };
        return;
      case 7:
        this.eventData = new Object[] { "2", "4", "-8", 
                new byte[] { 7, 21, 1 }, "-11", 
                new byte[] { 9, 23, 0 }, "-18", 
                new byte[] { 9, 24, 0 }, "-17", 
                new byte[] { 8, 25, 0 }, "-109", "-8", 
                "1", "-108", 
                new String[] { "-8:终于攻破城门了。听说修罗已经攻到皇宫了。", "-8:各位辛苦了,晚上好好犒劳你们.." }, "2", 
                "1", "-14", new byte[] { 7, 20, 1 }, 
                "-108", new String[] { "-14:怎么又是你这个笨蛋？", "-8:你又来了。上次无量城就是你们坏我好事，这次一定要好好教训你。" }, 
                "2", "2", "-3", 
                new byte[] { 5, 19, 0 }, "-2", 
                new byte[] { 5, 17, 0 }, "-108", 
                new String[] { "-2:大笨蛋我们又见面了。", "-3:情怡姐姐我们来了。" } };
        return;
      case 8:
        this.eventData = new Object[] { "-109", "-19", 
                "2", "-109", "-12", "3", "-109", 
                "-17", "3", "-109", "-18", 
                "3", "-108", new String[] { "-19:哈哈哈哈，王城终于被我攻破了。" }, 
                "2", "1", "-2", new byte[] { 10, 24, 0 }, 
                "2", "1", "-3", 
                new byte[] { 10, 25, 0 }, "-108", 
                new String[] { "-2:你就是修罗？" }, "-109", "-19", 
                "1", "-109", "-12", 
                "1", "-109", "-17", "1", 
                "-109", "-18", "1", 
                "-108", new String[] { "-19:正是。你们是谁？", "-2:我是维护世界和平的.", "-3:就是你派武士暗杀无量城主，太卑鄙了。" } };
        return;
      case 10:
        this.eventData = new Object[] { "-109", "-3", 
                "1", "-109", "-14", "1", 
                "-109", "-5", "0", 
                "-109", "-2", "3", 
                "-108", new String[] { "-2:终于，可以清净了。", "-3:江湖真险恶.", "-5:残剑,飞雪,你们已经长大了,你们都看到了,外面的世界很精彩,外面的世界也很无奈.", "-14:小样,还学会感慨了." }, "2", 
                "1", "-14", new byte[] { 4, 15, 0 }, 
                "-109", "-14", "1", 
                "-108", new String[] { "-14:我们该走了.", "-5:残剑,飞雪你们要勤练武功,为师还有事情要办.先走一步,后会有期.", "-2:(眼泪哗哗)大师保重.", "-3:大师保重.记得回来看我们." }, "2", 
                "2", "-5", new byte[] { 7, 20, 0 }, 
                "-14", new byte[] { 6, 19, 0 }, "2", 
                "1", "-2", new byte[] { 4, 14, 0 }, 
                "-109", "-2", "0", 
                "-108", new String[] { "-2:现在可以陪我去逛王城吗?", "-3:恩.......让我想想." } };
        break;
      default:
        break;
    }
  }

  /**
   * Key handler for view 4. During a scene only confirm keys matter, and only for commands that
   * wait for the player. Otherwise nextState selects cursor movement or one of the ring menus.
   */
  private void handleBattleKey(int keyCode, int action)
          throws Exception
  {
    if (scriptRunning) {
      // A confirm is FIRE or the right soft key.
      if ((action == FIRE) || (keyCode == -7)) {
        switch (this.eventCode) {
          case -106:
            // Closing the pet notice gives actor -2 pet 0 before the next command runs.
            this.battleMap.findActor((byte) -2).petIndex = 0;
            advanceAction();
            break;
          case -2:
            // Scene trap: the trap goes where the scene put the cursor, with no checks and no mp
            // cost.
            this.battleMap.cellFlags[this.cursorCol][this.cursorRow] = this.selectedUnit.trapType;
            advanceAction();
            return;
          case 0:
          case 4:
          case 6:
          case 7:
            advanceAction();
            return;
          default:
            break;
        }
      }
      return;
    }

    switch (this.nextState) {
      case -3:
      case -2:
      case 6:
      case 7:
        // Scheme 2 turns the keys a quarter: UP acts as RIGHT, LEFT as UP, RIGHT as DOWN and DOWN
        // as LEFT before the cursor steps.
        if (!directionStyle) {
          switch (action) {
            case UP:
              action = RIGHT; break;
            case LEFT:
              action = UP; break;
            case RIGHT:
              action = DOWN; break;
            case DOWN:
              action = LEFT; break;
            default:
              break;
          }

        }

        switch (action) {
          case UP: {
            byte[] cell;
            // UP, LEFT, RIGHT and DOWN step the cursor in map directions 0, 2, 3 and 1. At the map
            // edge boundedStepCell gives null and the cursor stays, but the camera still
            // recentres.
            if ((cell = this.battleMap.boundedStepCell(this.cursorCol, this.cursorRow, (byte) 0)) != null) {
              this.cursorCol = cell[0];
              this.cursorRow = cell[1];
            }
            this.battleMap.centerOn((byte)this.cursorCol, (byte)this.cursorRow, true);
            break;
          }
          case LEFT: {
            byte[] cell;
            if ((cell = this.battleMap.boundedStepCell(this.cursorCol, this.cursorRow, (byte) 2)) != null) {
              this.cursorCol = cell[0];
              this.cursorRow = cell[1];
            }
            this.battleMap.centerOn((byte)this.cursorCol, (byte)this.cursorRow, true);
            break;
          }
          case RIGHT: {
            byte[] cell;
            if ((cell = this.battleMap.boundedStepCell(this.cursorCol, this.cursorRow, (byte) 3)) != null) {
              this.cursorCol = cell[0];
              this.cursorRow = cell[1];
            }
            this.battleMap.centerOn((byte)this.cursorCol, (byte)this.cursorRow, true);
            break;
          }
          case DOWN: {
            byte[] cell;
            if ((cell = this.battleMap.boundedStepCell(this.cursorCol, this.cursorRow, (byte) 1)) != null) {
              this.cursorCol = cell[0];
              this.cursorRow = cell[1];
            }
            this.battleMap.centerOn((byte)this.cursorCol, (byte)this.cursorRow, true);
            break;
          }
          case FIRE:
            switch (this.nextState) {
              case -3:
                usePetAtCursor(); break;
              case -2:
                if (setTrap()) {
                  effectSound.play(0, 1); } break;
              case 6:
                if (moveUnit()) {
                  effectSound.play(0, 1); } break;
              case 7:
                attackAtCursor(true); break;
              default:
                break;
            }
            break;
          default:
            break;
        }

        // The right soft key cancels back to prevState, the phase that enterMove saved.
        if (keyCode == -7) {
          this.selectedUnit.placeOnGrid(false);
          enterState(this.prevState);
          return;
        }
        if (action != FIRE) {
          byte overlayId;
          // After a cursor move, the status panel follows the unit under the cursor; overlay -128
          // marks an empty cell and hides the panel.
          if ((overlayId = this.battleMap.overlay[(this.cursorRow * this.battleMap.mapCols + this.cursorCol)]) != -128) {
            focusOn((Unit)TileMap.actorRegistry.get("" + overlayId));
            return;
          }
          this.battleMap.setViewport(0, 0, screenWidth, screenHeight);
          this.focusUnit = null;
        }
        break;
      // State -1 only leads on to the action submenu, on DOWN.
      case -1:
        switch (action) {
          case DOWN:
            enterState((byte) 4);
            break;
          default:
            break;
        }
        return;
      case 0:
        switch (action) {
          // Menu 0: UP opens the action submenu, LEFT ends this unit's turn, RIGHT ends the whole
          // party phase, and DOWN starts choosing a cell to move to.
          case UP:
            this.savedState = this.nextState;
            enterState((byte) 4);
            break;
          case LEFT:
            nextUnit();
            break;
          case RIGHT:
            setBattleState((byte) 18);
            break;
          case DOWN:
            // The facing is saved so that state 1 can undo the move.
            this.savedDir = this.selectedUnit.direction;
            enterMove(this.selectedUnit, (byte) 6);
            break;
          default:
            break;
        }
        return;
      case 1:
        switch (action) {
          case UP:
            this.savedState = this.nextState;
            enterState((byte) 4);
            break;
          case LEFT:
            nextUnit();
            break;
          case RIGHT:
            setBattleState((byte) 18);
            break;
          case DOWN:
            // Undo: puts the unit back on its saved tile, cell, pixel position, selection and
            // facing, then returns to menu 0 so it can move again.
            this.selectedUnit.setTile(this.selectedUnit.savedTile);
            this.selectedUnit.col = this.savedCol;
            this.selectedUnit.row = this.savedRow;
            this.selectedUnit.pixelX = this.savedPixelX;
            this.selectedUnit.pixelY = this.savedPixelY;
            this.selectedUnit.selected = this.savedSelected;
            this.selectedUnit.placeOnMap(this.selectedUnit.unitId);
            this.selectedUnit.placeOnGrid(false);
            this.selectedUnit.direction = this.savedDir;
            enterState((byte) 0);
            break;
          default:
            break;
        }
        return;
      case 4:
        switch (action) {
          case UP:
            findAttackTarget();
            break;
          case LEFT:
            // Trap and pet each need 10 mp; for a unit without the skill the key does nothing.
            if (this.selectedUnit.trapType > -1) {
              if (this.selectedUnit.mp >= 10) {
                enterMove(this.selectedUnit, (byte) -2);
                break;
              }
              showBanner("您的法力不够!");
            }
            break;
          case RIGHT:
            if (this.selectedUnit.petIndex > -1) {
              if (this.selectedUnit.mp >= 10) {
                enterMove(this.selectedUnit, (byte) -3);
                break;
              }
              showBanner("您的法力不够!");
            }
            break;
          case DOWN:
            // Back returns to the ring menu that opened the submenu: 0, or 1 after a move.
            this.nextState = this.savedState;
            enterState(this.nextState);
            break;
          default:
            break;
        }
        return;
      case 5:
        switch (action) {
          case DOWN:
            enterState((byte) 4);
            break;
          default:
            break;
        }
        return;
      default:
        break;
    }
  }

  /**
   * Keys on the info pages; the right soft key returns to battle or to the main menu, depending on
   * fromBattle.
   */
  private void handleMenuKey(int keyCode, int action)
  {
    if (keyCode == -7) {
      // pageLines is cleared so the next visit builds the text for its own mode.
      this.pageLines = null;
      state = this.fromBattle ? (byte) 2 : (byte) 3;
      return;
    }
    switch (this.menuMode) {
      case 0:
        // Status page: LEFT and RIGHT cycle through party with wrap-around.
        if (action == LEFT) {
          if (this.menuSel > 0) this.menuSel--; else
            this.menuSel = (byte) (this.battleMap.party.size() - 1);
          return;
        }
        if (action == RIGHT) {
          if (this.menuSel < this.battleMap.party.size() - 1) this.menuSel++; else
            this.menuSel = 0;
          return;
        }
        break;
      case 1:
      case 3:
        if (action == UP) {
          if (this.pageScroll > 0) this.pageScroll--;
          return;
        }
        if (action == DOWN) {
          // Text pages scroll one line per key while nine lines fit, so pageScroll stays within 0
          // to lineCount-9.
          if (this.pageScroll + 9 < this.pageLineCount) this.pageScroll++;
          return;
        }
        break;
      case 2:
        if ((action != FIRE) && (keyCode != -6)) {
          if (action == UP) {
            if (this.menuSel > 0) this.menuSel--;
            return;
          }
          if ((action == DOWN) && (this.menuSel < 1)) this.menuSel++;
          break;
        }
        // Settings: FIRE or the left soft key changes the selected row.
        switch (this.menuSel) {
          case 0:
            toggleSound();
            if (MidiPlayer.muted) {
              if (this.fightSound != null) this.fightSound.stop();
              if (this.mainSound != null) this.mainSound.stop();
              break;
            }
            effectSound.play(0, 1);
            break;
          case 1:
            directionStyle = !directionStyle;
            // Scheme 1 is stored as "0" and scheme 2 as "1", matching what loadResources reads
            // back.
            saveRecord("ctrl", "value", directionStyle ? "0" : "1");
            break;
          default:
            break;
        }
        return;
      default:
        break;
    }
  }

  /**
   * FIRE or the right soft key shows the next chunk, then the next line. After the last line the
   * scene continues, or outside a scene the party phase starts.
   */
  private void handleDialogKey(int keyCode, int action)
          throws Exception
  {
    if ((action == FIRE) || (keyCode == -7)) {
      if (this.lastLine) {
        if (this.dialogIndex < this.dialogCount - 1) {
          this.dialogIndex++;
          nextDialogLine();
        }
        else {
          this.dialogRunning = false;
          if (scriptRunning) advanceAction(); else
            startPlayerPhase();
        }
        return;
      }
      nextDialogLine();
    }
  }

  private void handlePauseKey(int keyCode, int action)
  {
    if (keyCode == -7) {
      try {
        // The music is restarted only if it is not already playing.
        if (this.fightSound.players[0].getState() != Player.STARTED)
          this.fightSound.play(0, -1);
      } catch (Exception e) {
        e.printStackTrace();
      }
      paused = false;
      return;
    }

    // LEFT and RIGHT move along the five icons without wrapping.
    if ((action != FIRE) && (keyCode != -6)) {
      switch (action) {
        case LEFT:
          if (this.menuIndex > 0) {
            this.menuIndex--;
            return;
          }
          break;
        case RIGHT:
          if (this.menuIndex < pauseMenuItems.length - 1) this.menuIndex++;
          break;
        default:
          break;
      }
      return;
    }

    // Confirm: 0 resumes, 1 to 3 open the status, help and settings pages, and 4 asks whether to
    // leave the battle.
    switch (this.menuIndex) {
      case 0:
        try {
          if (this.fightSound.players[0].getState() != Player.STARTED)
            this.fightSound.play(0, -1);
        } catch (Exception e) {
          e.printStackTrace();
        }
        paused = false;
        break;
      case 1:
        enterMenu(true, (byte) 0);
        break;
      case 2:
        enterMenu(true, (byte) 1);
        break;
      case 3:
        enterMenu(true, (byte) 2);
        break;
      case 4:
        setExitMode(true);
        break;
      default:
        break;
    }
  }

  /**
   * Entry point for every key, routed by state. keyBusy drops keys that arrive while one is being
   * handled; exceptions are printed and the flag is still cleared at the end.
   */
  protected final void keyPressed(int keyCode)
  {
    if (this.keyBusy) return;
    this.keyBusy = true;
    // Key codes -6 and -7 are the Nokia left and right soft keys.
    int action = getGameAction(keyCode);
    try {
      switch (state) {
        case 0:
          // Any key skips the current logo.
          this.logoIndex++;
          this.logoTimer = 0;
          break;
        case 2:
          // The left soft key opens the pause menu from any battle view.
          if ((!paused) && (keyCode == -6)) {
            this.menuIndex = 0;
            paused = true;
            this.keyBusy = false;
            return;
          }
          if (paused) {
            handlePauseKey(keyCode, action);
            this.keyBusy = false;
            return;
          }
          switch (viewState) {
            case 1:
              // Free play (view 1): FIRE hands the turn on; any other key goes to the selected
              // unit.
              if (action == FIRE) {
                nextUnit();
                break;
              }
              this.selectedUnit.handleKey(keyCode, action);
              break;
            case 3:
              if (this.dialogRunning)
                handleDialogKey(keyCode, action);
              break;
            case 4:
              handleBattleKey(keyCode, action);
              break;
            default:
              break;
          }
          break;
        case 3:
          if ((action != FIRE) && (keyCode != -6)) {
            switch (action) {
              case UP:
                // Without a save, continue (entry 1) is skipped in both directions.
                if (this.menuIndex > 0) {
                  if ((!this.canContinue) && (this.menuIndex == 2)) this.menuIndex = 0; else
                    this.menuIndex--;
                }
                break;
              case DOWN:
                if (this.menuIndex < mainMenuItems.length - 1) {
                  if ((!this.canContinue) && (this.menuIndex == 0)) this.menuIndex = 2; else
                    this.menuIndex++;
                }
                break;
              default:
                break;
            }
            break;
          }
          switch (this.menuIndex) {
            case 0:
              // A new game over an existing save asks first, in state 9.
              if (this.canContinue) {
                state = 9;
                break;
              }
              startNewGame();
              break;
            case 1:
              if (this.canContinue) loadStep((byte) 4);
              break;
            case 2:
              enterMenu(false, (byte) 1);
              break;
            case 3:
              enterMenu(false, (byte) 2);
              break;
            case 4:
              enterMenu(false, (byte) 3);
              break;
            case 5:
              setExitMode(false);
              break;
            default:
              break;
          }
          effectSound.play(0, 1);
          break;
        case 4:
          // Chapter text accepts a confirm only after the opening fade (fadeDone) and only once.
          // It starts the darkening fade, and paint moves into the scene when that fade completes.
          if (keyCode != -6 && action != FIRE || (!fadeDone || this.menuLatched)) {
            break;
          }
          this.menuLatched = true;
          startFade(true);
          break;
        case 5:
          // Restart prompt: while the fade started by a latched key runs, keys are dropped.
          // Confirm reloads the level from the save (mode 4); the right soft key returns to the
          // title.
          if ((!fadeDone) && (this.menuLatched)) {
            this.keyBusy = false;
            return;
          }
          this.menuLatched = true;
          if ((keyCode != -6) && (action != FIRE)) {
            if (keyCode == -7) {
              returnToTitle();
            }
            break;
          }
          loadStep((byte) 4);
          break;
        case 6:
          // Victory: a confirm goes to the next level.
          if ((keyCode != -6) && (action != FIRE)) {
            break;
          }
          nextLevel();
          break;
        case 7:
          // Exit confirm: the right soft key returns to where it was opened. A confirm leaves the
          // battle for the title, or from the main menu ends the application.
          if (keyCode == -7) {
            state = this.fromBattle ? (byte) 2 : (byte) 3;
            break;
          }
          if ((keyCode != -6) && (action != FIRE)) {
            break;
          }
          if (this.fromBattle) {
            returnToTitle();
            break;
          }
          Main.instance.destroyApp(true);
          break;
        case 8:
          handleMenuKey(keyCode, action);
          break;
        case 9:
          if (keyCode == -7) {
            state = 3;
            break;
          }
          if ((keyCode != -6) && (action != FIRE)) {
            break;
          }
          startNewGame();
          break;
        case 11:
          state = 3;
          break;
        case 12:
          if ((!fadeDone) && (this.menuLatched)) {
            this.keyBusy = false;
            return;
          }
          this.menuLatched = true;
          if ((keyCode != -6) && (action != FIRE)) {
            break;
          }
          returnToTitle();
          break;
        case 13:
          // Title: the first key starts the cover slide in paint; later keys do nothing until the
          // menu appears.
          if (!this.introStarted) {
            effectSound.play(0, 1);
            this.introStarted = true;
          }
          break;
        default:
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.keyBusy = false;
  }

  protected final void keyReleased(int keyCode) {
    getGameAction(keyCode);
    if (this.selectedUnit != null)
      this.selectedUnit.reposition();
  }

  /**
   * Performs the load chosen by loadMode on the run() thread, then clears loading and lets
   * afterLoad pick the next state. Modes 0 and 6 are the first start (settings, shared images,
   * sound effects), 2 a new level that is then saved, 4 a level resumed from the saved plan, and 5
   * the cover images for the main menu.
   */
  private void loadResources()
          throws Exception
  {
    switch (loadMode) {
      case 0:
      case 6: {
        String record = readRecord("rms", "record");
        // A save exists when record is "0", the value saveProgress writes; this enables continue.
        this.canContinue = (record != null) && (record.equals("0"));
        String sound;
        // Sound on, vibration on and scheme 1 are the defaults when their records are missing;
        // only the value "1" switches each one.
        MidiPlayer.muted = ((sound = readRecord("sound", "close")) != null) && (sound.equals("1"));
        String vibra;
        vibraOn = ((vibra = readRecord("vibra", "close")) == null) || (!vibra.equals("1"));
        String ctrl;
        directionStyle = ((ctrl = readRecord("ctrl", "value")) == null) || (!ctrl.equals("1"));

        loadImages();
        this.coverImage = Image.createImage("/res/cover.png");
        this.cover1Image = Image.createImage("/res/cover1.png");
        this.cover2Image = Image.createImage("/res/cover2.png");
        this.effectSound = new MidiPlayer(new String[] { "/res/button1.mid", "/res/button2.mid", "/res/hit1.mid", "/res/pet1.mid", "/res/callup.mid", "/res/levelup.mid", "/res/up.mid", "/res/down.mid", "/res/actiontip1.mid", "/res/actiontip2.mid" });
        break;
      }
      case 2:
        // Level loads are skipped while paint has not yet set directGraphics.
        if (directGraphics == null)
          break;
        loadLevel(false);
        saveProgress();
        break;
      case 4:
        if (directGraphics == null)
          break;
        loadSettings();
        loadLevel(true);
        break;
      case 5:
        this.coverImage = Image.createImage("/res/cover.png");
        this.cover1Image = Image.createImage("/res/cover1.png");
        this.cover2Image = Image.createImage("/res/cover2.png");
        break;
      default:
        break;
    }

    // loading false ends loadStep's repaint thread; the bar is drawn nearly full for the last
    // frames.
    loading = false;
    loadProgress = loadTotal - 4;
    afterLoad();
  }

  /**
   * Copies the scene's commands into eventQueue, reusing the vector, and appends "-111", on which
   * advanceAction calls finishEventScript.
   */
  private void queueEvents(byte script)
  {
    if (this.eventQueue == null) this.eventQueue = new Vector(); else
      this.eventQueue.removeAllElements();
    loadEventScript(script);
    int length = this.eventData.length;
    for (int j = 0; j < length; j++) {
      this.eventQueue.addElement(this.eventData[j]);
    }
    this.eventQueue.addElement("-111");
    storyIndex = script;
    storyIndex = (byte)(storyIndex + 1);
  }

  /**
   * Chooses the screen after a load: the main menu for modes 0 and 5, the chapter text for a new
   * or resumed level, and the title screen for mode 6, the load that follows the logos.
   */
  private void afterLoad() {
    switch (loadMode) {
      case 0:
      case 5:
        state = 3;
        break;
      case 2:
        showChapterText();
        return;
      case 3:
        return;
      case 4:
        showChapterText();
        return;
      case 6:
        state = 13;
        return;
      default:
        break;
    }
  }

  /**
   * Loads the map, its section and the music for levelIndex, then queues that level's scene;
   * resume is passed on to loadMap.
   */
  private void loadLevel(boolean resume)
          throws Exception
  {
    this.eventBusy = false;
    // Levels 0 to 2 use map 1, 3 to 5 map 2, and 6 onward map 3, because group 4 from levels 9 to
    // 11 is capped at 3. The section is levelIndex%3 up to level 5 and levelIndex-6 after it, so
    // level 7 loads section 1 of level3.bin and level 9 section 3.
    int group = this.levelIndex / 3 > 3 ? 3 : this.levelIndex / 3 + 1;
    int mapIndex = group > 3 ? 3 : group;
    if (this.battleMap == null) this.battleMap = new TileMap();
    this.battleMap.releaseResources();
    this.battleMap.loadAssets(this, "/res/level" + mapIndex + ".mpd");

    this.battleMap.loadMap("/res/level" + mapIndex + ".bin", this.levelIndex > 5 ? this.levelIndex - 6 : this.levelIndex % 3, resume);

    this.battleMap.setViewport(0, 0, screenWidth, screenHeight);
    this.mainSound = null;
    // Level 9 plays final.mid instead of its map's track.
    this.fightSound = new MidiPlayer(new String[] { "/res/" + (this.levelIndex == 9 ? "final.mid" : "level" + mapIndex + ".mid") });

    this.mainSound = new MidiPlayer(new String[] { "/res/main.mid" });
    this.animating = false;
    this.battleMap.clearBackground = false;
    this.battleMap.skipEdgeRows = false;
    paused = false;
    queueEvents(this.storySteps[this.levelIndex]);
  }

  /**
   * Reads the saved level (plan, default 0) into levelIndex before a resumed level loads.
   */
  private void loadSettings()
  {
    try
    {
      RecordStore store = new RecordStore();
      store.open("rms");
      this.levelIndex = (byte)RecordStore.getInt("plan", 0);
      store.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Art shared by every level (menus, panels, pet and trap effects, cursor and portraits), loaded
   * once at the first start.
   */
  private void loadImages()
          throws Exception
  {
    this.menuSprite = new Sprite("/res/menu.png", 26, 26);
    numsImage = Image.createImage("/res/nums.png");
    deadImage = new Sprite("/res/dead.png", 15, 34);
    this.panelImage = Image.createImage("/res/omenu.png");
    this.menuRectSprite = new Sprite("/res/menu_rect.png", 30, 30);
    this.buttonSprite = new Sprite("/res/button.png", 17, 14);

    shadowImage = Image.createImage("/res/shadow.png");
    this.fireAnim = new Animation("/res/fire.dat", "/res/fire.png");
    this.fireAnim.setAction(0);
    this.iceAnim = new Animation("/res/ice.dat", "/res/ice.png");
    this.iceAnim.setAction(0);
    this.diaoAnim = new Animation("/res/diao.dat", "/res/diao.png");
    this.diaoAnim.setAction(0);
    this.beeAnim = new Animation("/res/bee.dat", "/res/bee.png");

    this.pandaAnim = new Animation("/res/panda.dat", "/res/panda.png");

    this.ratTipImage = Image.createImage("/res/rat_tip.png");
    this.eatTipImage = Image.createImage("/res/eat_tip.png");

    this.arrowSprite = new Sprite("/res/jiantou.png", 18, 18);
    this.sleepSprite = new Sprite("/res/sleep.png", 17, 20);
    this.puzzleSprite = new Sprite("/res/puzzle.png", 40, 40);
    this.trapSprite = new Sprite("/res/trap.png", 22, 12);
    cornerImage = Image.createImage("/res/corner1.png");
    this.iconSprite = new Sprite("/res/icon1.png", 67, 58);
    this.rectImage = Image.createImage("/res/rect.png");
    this.cursorImage = Image.createImage("/res/choice.png");
    this.pointImage = Image.createImage("/res/point1.png");
  }

  /**
   * Starts a walk to the cursor cell, which must be in the move area, unblocked and free of traps,
   * with a path to it. The position before the move is saved so state 1 can undo it; state 2 then
   * waits for the walk to end.
   */
  private boolean moveUnit() {
    int i;
    if ((i = indexOfCell(this.reachableCells, (byte) this.cursorCol, (byte) this.cursorRow)) < 0)
      return false;
    if ((!this.battleMap.isBlocked(this.cursorCol, this.cursorRow, true)) && (this.battleMap.cellFlags[this.cursorCol][this.cursorRow] == 0)) {
      this.pathCells = findPathWithRetry(i, (byte) 7);
      if (this.pathCells == null) {
        showBanner("不能移动!");
        return false;
      }
      // Saved only after the path is found, so a refused move leaves the previous undo data
      // untouched.
      this.savedCol = (byte) this.selectedUnit.col;
      this.savedRow = (byte) this.selectedUnit.row;
      this.savedPixelX = this.selectedUnit.pixelX;
      this.savedPixelY = this.selectedUnit.pixelY;
      this.savedSelected = this.selectedUnit.selected;
      this.selectedUnit.placeOnGrid(false);
      this.selectedUnit.setPath(this.pathCells);
      this.nextState = 2;
      return true;
    }
    showBanner("不能移动!");
    return false;
  }

  /**
   * Starts at level 0; the new-level load saves progress and replaces any earlier save.
   */
  private void startNewGame() throws Exception {
    this.levelIndex = 0;
    loadStep((byte) 2);
  }

  /**
   * Draws one frame for the current state. directGraphics is taken from each Graphics here, so it
   * is set for the drawing code and for loadResources, which waits for it. Exceptions are printed
   * and the rest of the frame is dropped.
   */
  public final void paint(Graphics g) {
    directGraphics = DirectUtils.getDirectGraphics(g);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    try {
      switch (state) {
        case 0: {
          // After the last logo, the logo images are released and the first load (mode 6) starts;
          // it ends on the title screen.
          if (this.logoIndex >= this.logoImages.length) {
            this.logoImages = null;
            loadStep((byte) 6);
            return;
          }
          g.setColor(16777215);
          g.fillRect(0, 0, screenWidth, screenHeight);
          int x = (screenWidth - this.logoImages[this.logoIndex].getWidth()) / 2;
          int y = (screenHeight - this.logoImages[this.logoIndex].getHeight()) / 2;

          g.drawImage(this.logoImages[this.logoIndex], x, y, 0);

          // Each logo holds for its logoDelays count of frames; a key in keyPressed skips to the
          // next one.
          if (this.logoTimer >= this.logoDelays[this.logoIndex]) {
            this.logoIndex++;
            this.logoTimer = 0;
            break;
          }
          this.logoTimer++;
          break;
        }
        case 1:
          directGraphics = DirectUtils.getDirectGraphics(g);
          drawLoading(g);
          break;
        case 2:
          drawScreen(g);
          break;
        case 3:
          drawMainMenu(g);
          break;
        case 4: {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          int y = 25;
          String[] lines;
          // Only levels 0, 1, 3 and 5 have chapter text; other levels go straight to their scene.
          switch (this.levelIndex) {
            case 0:
              lines = new String[] { "      公元末年，那极国武", "士入侵爱丝哥蒙国，一路", "烧杀抢略，无恶不作，爱", "丝哥蒙人民生活在水深火", "热之中。", "      前国王的护卫光明收", "养了王城保卫战中的遗孤", "（残剑），返回天空城，", "传其平生所学，潜心授徒,", "希望他能拯救国家……" };
              break;
            case 1:
              lines = new String[] { "", "", "", "", "     过了几天……" };
              break;
            case 3:
              lines = new String[] { "", "", "      当天同一时候，光明", "收到来自无量城城主的密", "信，邀请其到无量城共谋", "大事。光明遂携带残剑，", "前往无量城……" };
              break;
            case 5:
              lines = new String[] { "", "", "", "", "     光明和残剑来到无量", "城，发现……" };
              break;
            default:
              this.menuLatched = true;
              fadeIntoScript();
              return;
          }
          for (int k = 0; k < lines.length; k++) {
            drawText(g, lines[k], 20, y, 16777215, false);
            y += 16;
          }
          // The opening fade out reveals the text; drawFade is true then too, but menuLatched is
          // still false. After the confirm key starts the darkening fade, its completion moves
          // into the scene.
          if ((drawFade(g, 0, 0, screenWidth, screenHeight)) && (this.menuLatched)) {
            if (this.mainSound != null) this.mainSound.stop();
            fadeIntoScript();
          }

          drawSkipHints(g, "确定", null);
          break;
        }
        case 5: {
          drawLetterbox(g, 40, true);
          // The defeat panel appears only once the darkening fade has completed.
          if (drawFade(g, 0, 0, screenWidth, screenHeight)) {
            int x = (screenWidth - 100) / 2;
            int y = (screenHeight - 20) / 2;
            g.drawImage(this.eatTipImage, x + (100 - this.eatTipImage.getWidth()) / 2, y + (20 - this.eatTipImage.getHeight()) / 2, 0);
            drawPanelBorder(g, x, y + this.wipeY, 100, 20 - this.wipeY * 2);
            drawText(g, "战斗失败!", 60, y + 4, 16777215, true);
            drawText(g, "是否要重新开始战斗?", 35, screenHeight - 30, 16777215, true);
            drawButtonHints(g, "", "");
          }
          break;
        }
        case 6: {
          this.battleMap.paint(g, directGraphics);
          drawLetterbox(g, 40, true);
          int x = (screenWidth - 100) / 2;
          int y = (screenHeight - 20) / 2;
          g.drawImage(this.ratTipImage, x + (100 - this.ratTipImage.getWidth()) / 2, y + (20 - this.ratTipImage.getHeight()) / 2, 0);
          drawPanelBorder(g, x, y + this.wipeY, 100, 20 - this.wipeY * 2);
          drawText(g, "恭喜,战斗胜利!", x + 10, y + 4, 16777215, true);
          drawButtonHints(g, "确定", null);
          break;
        }
        case 7: {
          if (!this.fromBattle) {
            g.drawImage(this.coverImage, 0, 0, 0);
          }
          if (directGraphics == null) directGraphics = DirectUtils.getDirectGraphics(g);
          // 0xBB000000: black at alpha 0xBB over the battle or the cover.
          directGraphics.fillPolygon(new int[] { 0, screenWidth, screenWidth, 0 }, 0, new int[] { 0, 0, screenHeight, screenHeight }, 0, 4, -1157627904);

          drawText(g, "确定要" + (this.fromBattle ? "退出战斗?" : "退出游戏?"), 45, screenHeight - 120, 16777215, true);

          drawButtonHints(g, "", "");
          break;
        }
        case 8:
          drawPageView(g);
          break;
        case 9:
          g.drawImage(this.coverImage, 0, 0, 0);
          drawPanelBorder(g, 0, screenHeight - 60, screenWidth, 60);

          drawText(g, "     您的游戏记录将会被删除，", 10, screenHeight - 60 + 10, 16777215, true);

          drawText(g, "是否要继续？", 10, screenHeight - 60 + 24, 16777215, true);

          drawButtonHints(g, "", "");
          break;
        case 11:
          state = 3;
          break;
        case 12:
          if (drawFade(g, 0, 0, screenWidth, screenHeight)) {
            String[] lines = { "     感谢您对示例软件的", "支持,请支持正版,神雕Ⅱ", "即将推出,敬请期待.....", "", "   更多精彩游戏请访问", "     www.studio.example" };
            int y = 55;
            for (int i = 0; i < lines.length; i++) {
              drawText(g, lines[i], 25, y, 16777215, true);
              y += 15;
            }
            drawWrappedText(g, "", 20, 25, (byte)8, 16777215);
            drawButtonHints(g, "", null);
          }
          break;
        case 13:
          g.drawImage(this.coverImage, 0, 0, 0);
          g.drawImage(this.cover2Image, this.cover2X, 105, 0);
          g.drawImage(this.cover1Image, this.cover1X, 106, 0);
          if (!this.introStarted) {
            // The prompt blinks: blinkOn flips every 8 frames and the text shows while it is
            // false.
            if (!this.blinkOn) {
              drawText(g, "按任意键开始游戏！", 40, screenHeight - 20, 16777215, true);
            }
            if (this.blinkTimer >= 8) {
              this.blinkTimer = 0;  this.blinkOn = (!this.blinkOn);
            }
            this.blinkTimer++;
            break;
          }
          // After a key the overlays move 10 px apart per frame (cover1X 73, 63 … -7, -17), then
          // snap to 120 and -20 and the main menu takes over.
          if (this.cover1X - 10 > -20) {
            this.cover2X += 10; this.cover1X -= 10;
            break;
          }
          this.cover2X = 120; this.cover1X = -20; state = 3;
          break;
        default:
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    g.setColor(16777215);
  }

  /**
   * Sets the start of each pet effect for animateEffect. Kind 0 (diao) starts right of centre and
   * high up, kind 1 (panda) at the centre, and kind 2 (bee) at the top centre. The shared flags
   * are reset so the hit lands once, and the darkening fade starts behind the effect.
   */
  private void startEffect(byte kind) {
    switch (kind) {
      case 0:
        this.flyX = (screenWidth / 2 + 56); this.flyY = (screenHeight / 2 - 35 - 28);
        this.effectX = (screenWidth / 2);
        break;
      case 1:
        this.pandaAnim.setAction(0); this.pandaAnim.loopCount = 1;
        this.effectX = (screenWidth / 2); this.effectY = (screenHeight / 2 + 5);
        break;
      case 2:
        this.flyX = (screenWidth / 2); this.flyY = 0;
        // For the bee, effectX holds the height it drops to: 208/2-50 = 54 on this screen.
        this.effectX = (screenHeight / 2 - 50);
        break;
      default:
        break;
    }

    this.effectTick = 0;
    this.effectActive = true;
    this.actionPending = true;
    this.effectStep = 3;
    this.effectKind = kind;
    startFade(true);
  }

  // Reads an image resource and overwrites part of its bytes with a patch block before decoding.
  public final Image loadImageResource(String imagePath, String patchPath)
  {
    try
    {
      // The patch resource holds three ints (the image's total byte length, the offset to patch
      // and the patch length), then the patch bytes. The image resource is read for exactly that
      // total length, the range is overwritten, and the result is decoded; any failure returns
      // null.
      DataInputStream patchStream = new DataInputStream(getClass().getResourceAsStream(patchPath));
      int length = patchStream.readInt();
      int offset = patchStream.readInt();
      int patchLength = patchStream.readInt();
      byte[] patch = new byte[patchLength];
      patchStream.readFully(patch);
      patchStream.close();
      DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream(imagePath));
      byte[] data = new byte[length];
      imageStream.readFully(data);
      imageStream.close();
      for (int i = offset; i < offset + patchLength; i++) data[i] = patch[(i - offset)];

      return Image.createImage(data, 0, length);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Faces the defender, then makes a coin flip. With allowCritical, heads plays the fade version
   * in state 8 with castSkill(true, …). Otherwise castSkill(false, …) runs at once.
   */
  private void startAttack(boolean allowCritical)
  {
    this.selectedUnit.direction = TileMap.turnDirection((byte) this.selectedUnit.col, (byte) this.selectedUnit.row, (byte) this.defender.col, (byte) this.defender.row);

    // The coin comes from a Random seeded with the clock; only a player attack through
    // attackAtCursor allows the critical version.
    if ((Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 2 == 0) && (allowCritical)) {
      this.criticalStrike = true;
      this.actionPending = true;
      startFade(true);
    } else {
      this.selectedUnit.castSkill(false, this.defender, facingDamage(this.selectedUnit, this.defender));
    }

    this.nextState = 8;
  }

  /**
   * defender is reused for both sides. Units from party go to state 19 and units from enemies to
   * state 20.
   */
  private void beginKill(Unit unit) throws Exception
  {
    unit.placeOnGrid(false);
    unit.startDeath();
    this.nextState = (this.battleMap.party.contains(unit) ? (byte) 19 : (byte) 20);

    this.defender = unit;
    this.frameCounter = 0;
  }

  /**
   * Raises level by one and switches to the stat climb in view 6, where hp and attack count up to
   * the new level's table values.
   */
  private void levelUp(Unit unit)
  {
    viewState = 6;
    effectSound.play(5, 1);
    unit.level = (byte)(unit.level + 1);
  }

  /**
   * Decides an automatic turn. 1 means strike now. 2 means walk pathCells to an attack side and
   * strike on arrival (strikeOnArrival true). 3 means no attack side, but pathCells leads toward
   * a target (strikeOnArrival false, walk only). -1 means nothing is reachable. targetUnit ends as
   * the last target examined. reachableCells and ringCells are rebuilt for unit.range.
   */
  private byte judgeTurn(Unit unit, Vector targets)
  {
    // The camera centres on the acting unit, and the area is built with unit.range as its size,
    // which attackMoveKind and canReachTarget then read.
    this.battleMap.centerOn((byte)unit.col, (byte)unit.row, false);
    buildMoveArea(unit, unit.range);
    for (int j = 0; j < targets.size(); j++) {
      Unit target;
      if ((target = (Unit) targets.elementAt(j)) != unit)
      {
        byte kind = attackMoveKind(unit, target);
        this.targetUnit = target;
        switch (kind) {
          case 1:
            return 1;
          case 2:
            this.strikeOnArrival = true;
            return 2;
          default:
            break;
        }
      }
    }
    this.strikeOnArrival = false;
    if (canReachTarget(unit, targets))
      return 3;
    return -1;
  }

  /**
   * Restarts the letterbox slide from 40 px; drawLetterbox only uses it when called without
   * instant.
   */
  private void beginSlide()
  {
    this.slideOffset = 40;
  }

  // Draws the black letterbox bars at top and bottom, sliding them in over a few frames.
  private boolean drawLetterbox(Graphics g, int barHeight, boolean instant)
  {
    this.battleMap.skipEdgeRows = true;
    int bottom = screenHeight - barHeight;
    // instant sets slideOffset to 0, so the bars are drawn full height at once and true is
    // returned. Otherwise they grow 12 px per frame from the value beginSlide set.
    if (instant) this.slideOffset = 0;
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, barHeight - this.slideOffset);
    g.fillRect(0, bottom + this.slideOffset, screenWidth, barHeight - this.slideOffset);
    if (this.slideOffset > 0) {
      this.slideOffset -= 12;
      return false;
    }
    this.slideOffset = 0;
    return true;
  }

  /**
   * Frame loop: requests a repaint, performs a pending load while state is 1, then sleeps
   * frameDelay ms. A load runs inside this loop, so frames from here pause until it ends, while
   * loadStep's thread keeps requesting repaints for the loading bar.
   */
  public final void run()
  {
    while (this.running)
      synchronized (this) {
        try {
          repaint();
          switch (state) {
            case 1:
              loadResources();
              break;
            default:
              break;
          }
          Thread.sleep(this.frameDelay);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
  }

  /**
   * Marks a save as present and stores levelIndex under plan, which loadSettings reads for
   * continue and restart; each party unit then saves its own data. It runs after every new-level
   * load.
   */
  private void saveProgress()
  {
    try
    {
      RecordStore store = new RecordStore();
      store.open("rms");
      store.put("record", "0");
      this.canContinue = true;

      store.put("plan", "" + this.levelIndex);

      store.close();
      if (this.battleMap != null)
        for (int i = 0; i < this.battleMap.party.size(); i++)
          ((Unit)this.battleMap.party.elementAt(i)).save();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Writes one key into the named store; failures are printed and otherwise ignored.
   */
  private static void saveRecord(String storeName, String key, String value)
  {
    try
    {
      RecordStore store = new RecordStore();
      store.open(storeName);
      store.put(key, value);
      store.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Greedy walk in ring coordinates from the centre of the move area to the cell at index,
   * choosing the cheapest neighbour at each step. Returns the map cells to walk through, ending on
   * the goal, or null when a step finds no usable neighbour.
   */
  private Vector findPath(int index, byte size)
  {
    Vector visited = new Vector();
    Vector path = new Vector();
    // The start is the centre in ring coordinates, size/2+1 on both axes (4,4 for size 7). The
    // goal is column index%size and line index/size, each plus one for the ring's border: index 10
    // with size 7 gives (4,2).
    byte startCol = (byte)(size / 2 + 1);
    byte startRow = (byte)(size / 2 + 1);
    byte goalCol = (byte)(index % size + 1);
    byte goalRow = (byte)(index / size + 1);
    byte ringSize = (byte)(size + 2);
    path.addElement(this.ringCells[startRow * ringSize + startCol]);
    visited.addElement("" + startCol + startRow);
    byte col = startCol;
    byte row = startRow;
    byte[] goal = this.ringCells[goalRow * ringSize + goalCol];
    byte[] step;
    do {
      if ((step = chooseStep(col, row, goalCol, goalRow, ringSize, visited)) == null) return null;
      path.addElement(new byte[] { step[0], step[1] });
      visited.addElement("" + step[2] + step[3]);
      col = step[2];
      row = step[3];
    } while (step[0] != goal[0] || step[1] != goal[1]);

    // The first element is the start cell, dropped so that pathCells lists only cells to walk
    // into. Each step enters a cell not yet visited, so the walk ends within ringSize*ringSize
    // steps.
    path.removeElementAt(0);
    return path;
  }

  /**
   * The first attempt records the first step chooseStep picked. If that attempt dead-ends,
   * avoidFirstStep makes the retry penalise that cell once, so the walk starts in another
   * direction. There is only one retry; null is returned if it fails too.
   */
  private Vector findPathWithRetry(int index, byte size)
  {
    Vector path;
    this.recordFirstStep = true;
    if ((path = findPath(index, size)) == null) {
      this.avoidFirstStep = true;
      path = findPath(index, size);
    }
    return path;
  }

  /**
   * Places the selected unit's trap on the cursor cell if it is in the move area, unblocked and
   * without a trap (cellFlags 0). It costs 10 mp and ends the unit's turn; handleBattleKey state 4
   * only opens this mode with at least 10 mp.
   */
  private boolean setTrap()
  {
    if (indexOfCell(this.reachableCells, (byte) this.cursorCol, (byte) this.cursorRow) < 0) return false;
    if (!this.battleMap.isBlocked(this.cursorCol, this.cursorRow, true)) {
      if (this.battleMap.cellFlags[this.cursorCol][this.cursorRow] == 0) {
        this.battleMap.cellFlags[this.cursorCol][this.cursorRow] = this.selectedUnit.trapType;
        showBanner("陷阱设置成功!");
        this.selectedUnit.mp -= 10;
        nextUnit();
        return true;
      }
      showBanner("不能设置!");
      return false;
    }
    showBanner("不能设置!");
    return false;
  }

  /**
   * Opens an info page in state 8. fromBattle decides where the right soft key returns to, and
   * menuSel and pageScroll restart at the top.
   */
  private void enterMenu(boolean fromBattle, byte mode) {
    this.menuMode = mode;
    state = 8;
    this.fromBattle = fromBattle;
    this.menuSel = 0;
    this.pageScroll = 0;
  }

  /**
   * Switches the turn machine to phase and restarts the ring-menu slide from 24, with the selected
   * unit's status shown.
   */
  private void enterState(byte phase) {
    textSlide = 24;
    this.nextState = phase;
    this.focusUnit = this.selectedUnit;
  }

  public final void showNotify()
  {
    // MicroEmulator hides and shows the canvas again on setCurrent of the current one.
    if (Main.display.getCurrent() != this) Main.display.setCurrent(this);
  }

  /**
   * Sets the unit for the status panel and restarts the panel slide from 127.
   */
  private void focusOn(Unit unit) {
    this.focusUnit = unit;
    dialogSlide = 127;
  }

  /**
   * Starts the party's side after a scene or dialog: selects the first unit in party and shows the
   * phase tip (17), after which nextUnit begins again from turnIndex 0.
   */
  private void startPlayerPhase() {
    this.selectedUnit = ((Unit)this.battleMap.party.elementAt(0));
    viewState = 4;
    focusOn(this.selectedUnit);
    this.turnIndex = 0;
    setBattleState((byte) 17);
  }

  /**
   * Starts script playback: scriptRunning switches input and drawing to the script handlers, and
   * advanceAction runs the first command.
   */
  private void startScript() {
    state = 2;
    viewState = 4;
    beginSlide();
    scriptRunning = true;
    this.fightSound.play(0, -1);
    try
    {
      advanceAction();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * State 4 opens with a lightening fade that reveals the chapter text; the main theme starts only
   * at level 0.
   */
  private void showChapterText() {
    this.menuLatched = false;
    state = 4;
    startFade(false);
    if (this.levelIndex == 0) this.mainSound.play(0, -1);
  }

  /**
   * Mode -3 (pet) needs a target inside the area. That is a unit from enemies, or, with pet 2,
   * another unit from party, which then takes the cursor.
   */
  private void enterMove(Unit unit, byte mode) {
    this.attackRange = unit.range;
    buildMoveArea(unit, this.attackRange);
    if (mode == -3) {
      boolean found = false;
      for (int j = 0; j < this.battleMap.enemies.size(); j++) {
        Unit enemy = (Unit)this.battleMap.enemies.elementAt(j);
        if (indexOfCell(this.reachableCells, (byte) enemy.col, (byte) enemy.row) < 0) {
          continue;
        }
        found = true;
        this.cursorCol = enemy.col; this.cursorRow = enemy.row;
        focusOn(enemy);
        break;
      }
      if (this.selectedUnit.petIndex == 2) {
        for (int j = 0; j < this.battleMap.party.size(); j++) {
          Unit ally;
          if ((ally = (Unit)this.battleMap.party.elementAt(j)) == this.selectedUnit || indexOfCell(this.reachableCells, (byte) ally.col, (byte) ally.row) < 0)
          {
            continue;
          }
          this.cursorCol = ally.col; this.cursorRow = ally.row;
          focusOn(ally); found = true;
          break;
        }

      }

      if (!found) {
        showBanner("没有敌人在攻击区域!");
        return;
      }
    }
    // prevState keeps the phase to return to when the right soft key cancels the cursor mode.
    this.prevState = this.nextState;
    this.nextState = mode;
  }

  /**
   * Moves to battle view 14: a lightening fade reveals the map, and drawScreen then calls
   * startScript.
   */
  private void fadeIntoScript()
  {
    this.mainSound = null;
    state = 2;
    viewState = 14;
    startFade(false);
  }

  /**
   * Stops the music, switches to the loading screen and sets loadMode; run() picks the load up on
   * its next frame. The cover images are dropped and reloaded by loadResources when the mode needs
   * them.
   */
  private void loadStep(byte mode) throws Exception
  {
    if (this.mainSound != null) this.mainSound.stop();
    if (this.fightSound != null) this.fightSound.stop();
    state = 1;
    loadMode = mode;
    this.coverImage = null;
    this.cover1Image = null;
    this.cover2Image = null;
    loadProgress = 0;
    loadTotal = 150;
    // Keeps the loading bar moving: repaints every 20 ms until loadResources clears loading, then
    // repaints once more for the new state.
    new Thread() {
      private final BattleCanvas owner;

      {
        // loading is set in the initializer, before start(), so the thread's first check cannot
        // see a stale false.
        owner = BattleCanvas.this;
        BattleCanvas.loading = true;
      }

      public final void run()
      {
        while (true) {
          try {
            owner.repaint();
            if (!BattleCanvas.loading) break;
            Thread.sleep(20L);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        owner.repaint();
      }
    }
      .start();
  }

  /**
   * turnIndex walks enemies. Once past the end, the phase passes through state 17 to the party
   * side; setBattleState resets turnIndex. A frozen unit loses this turn and thaws.
   */
  private void nextUnitTurn()
  {
    // The previous actor is deselected before the next one is taken.
    if (this.activeUnit != null) this.activeUnit.selected = false;
    if (this.turnIndex >= this.battleMap.enemies.size()) {
      setBattleState((byte) 17);
      return;
    }
    this.activeUnit = ((Unit)this.battleMap.enemies.elementAt(this.turnIndex));
    this.activeUnit.placeOnGrid(false);
    focusOn(null);
    if (this.activeUnit.sleeping) {
      this.targetUnit = null;
      this.nextState = 24;
      this.activeUnit.sleeping = false;
      this.sleepTick = 0;
    } else {
      this.nextState = 9;
    }
    this.turnIndex++;
  }

  /**
   * Flips the mute flag and stores it as "1" (muted) or "0" under sound/close, the record
   * loadResources reads.
   */
  private static void toggleSound()
  {
    try {
      MidiPlayer.muted = (!MidiPlayer.muted);
      saveRecord("sound", "close", MidiPlayer.muted ? "1" : "0");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same walk over party. Past the end, the phase passes through state 18 to the enemies side.
   */
  private void nextUnit() {
    this.selectedUnit.selected = false;
    if (this.turnIndex >= this.battleMap.party.size()) {
      setBattleState((byte) 18);
      return;
    }
    this.selectedUnit = ((Unit)this.battleMap.party.elementAt(this.turnIndex));
    focusOn(this.selectedUnit);
    this.selectedUnit.placeOnGrid(false);
    // A berserk unit skips its menu and acts automatically in state 21.
    if (this.selectedUnit.berserk) {
      focusOn(null);
      this.nextState = 21;
    } else {
      enterState((byte) 0);
    }
    this.turnIndex++;
  }

  // Pops and runs the next command of the scripted event queue.
  private void advanceAction() throws Exception
  {
    // Nothing happens once the queue is empty; until the end marker "-111" runs, the queue is
    // never empty.
    if (this.eventQueue.size() <= 0) return;
    // eventBusy makes a call that arrives while a command is being set up return without popping
    // another one.
    if (this.eventBusy) return;
    this.eventBusy = true;
    viewState = 4;
    // Each command code is a String holding a byte; the operands that follow are Strings, byte
    // arrays or String arrays, depending on the code.
    byte code = Byte.parseByte((String)this.eventQueue.elementAt(0));
    this.eventCode = code;
    this.eventQueue.removeElementAt(0);
    switch (code)
    {
      case -111:
        finishEventScript();
        this.eventBusy = false;
        return;
      case -110: {
        // -110: the operand lists ids to flash; the first becomes selectedUnit, and stepScript
        // waits for the flashing to end.
        byte[] ids = (byte[])this.eventQueue.elementAt(0);
        this.selectedUnit.selected = false;
        for (int i = 0; i < ids.length; i++) {
          Unit unit = this.battleMap.findActor(ids[i]);
          if (i == 0) this.selectedUnit = unit;
          unit.startFlash((byte)15);
        }
        this.eventQueue.removeElementAt(0);
        resumeBattle();
        break;
      }
      case -109: {
        // -109: actor id, then facing; stepScript applies the facing after the camera stops
        // scrolling.
        byte id = Byte.parseByte((String)this.eventQueue.elementAt(0));
        this.eventQueue.removeElementAt(0);
        if (this.selectedUnit != null) this.selectedUnit.selected = false;
        this.selectedUnit = this.battleMap.findActor(id);
        this.selectedUnit.placeOnGrid(false);
        byte direction = Byte.parseByte((String)this.eventQueue.elementAt(0));
        this.selectedUnit.pendingDirection = direction;
        this.eventQueue.removeElementAt(0);
        resumeBattle();
        break;
      }
      case -108: {
        String[] lines = (String[])this.eventQueue.elementAt(0);
        this.eventQueue.removeElementAt(0);
        startDialog(lines);
        break;
      }
      case -106:
        resumeBattle();
        // -106: notice text, shown by stepScript until a confirm key.
        this.notice = ((String)this.eventQueue.elementAt(0));
        this.eventQueue.removeElementAt(0);
        break;
      case -2:
      case 6:
      case 7: {
        // -2, 6 and 7: the operand {col,row} places the cursor. A 9-wide area is built around the
        // selected actor so the markers show, and the player confirms.
        byte[] cell = (byte[])this.eventQueue.elementAt(0);
        buildMoveArea(this.selectedUnit, (byte) 9);
        this.cursorCol = cell[0];
        this.cursorRow = cell[1];
        resumeBattle();
        this.eventQueue.removeElementAt(0);
        break;
      }
      case 0:
      case 4: {
        // 0 and 4: actor id; textSlide 14 starts its ring menu sliding in.
        byte id = Byte.parseByte((String)this.eventQueue.elementAt(0));
        this.selectedUnit.selected = false;
        this.selectedUnit = this.battleMap.findActor(id);
        this.selectedUnit.placeOnGrid(false);
        resumeBattle();
        textSlide = 14;
        this.eventQueue.removeElementAt(0);
        break;
      }
      case 2: {
        // 2: a count, then for each mover an actor id and {col,row,flag}. Each mover gets a path
        // from pathTo, built over a 9-wide area around it. Flag 1 makes that mover selectedUnit;
        // with no flag set the last mover is used, and stepScript case 2 waits only for that unit.
        byte count = Byte.parseByte((String)this.eventQueue.elementAt(0));
        this.eventQueue.removeElementAt(0);
        boolean selected = false;
        Unit unit = null;
        for (int i = 0; i < count; i++) {
          byte id = Byte.parseByte((String)this.eventQueue.elementAt(0));
          this.eventQueue.removeElementAt(0);
          byte[] target = (byte[])this.eventQueue.elementAt(0);
          unit = this.battleMap.findActor(id);
          resumeBattle();
          if (target[2] == 1) {
            selected = true;
            this.selectedUnit = unit;
            unit.placeOnGrid(false);
          }
          unit.setPath(pathTo(unit, target[0], target[1]));
          this.eventQueue.removeElementAt(0);
        }
        if (!selected) this.selectedUnit = unit;
        this.focusUnit = null;
        break;
      }
      case 8: {
        byte id = Byte.parseByte((String)this.eventQueue.elementAt(0));
        this.eventQueue.removeElementAt(0);
        this.selectedUnit.selected = false;
        this.selectedUnit = this.battleMap.findActor(id);
        this.selectedUnit.placeOnGrid(false);
        resumeBattle();
        byte targetId = Byte.parseByte((String)this.eventQueue.elementAt(0));
        this.targetUnit = this.battleMap.findActor(targetId);
        // 8: a plain attack with fixed damage 20 by the first actor on the second.
        this.selectedUnit.castSkill(false, this.targetUnit, 20);
        this.selectedUnit.direction = TileMap.turnDirection((byte) this.selectedUnit.col, (byte) this.selectedUnit.row, (byte) this.targetUnit.col, (byte) this.targetUnit.row);
        this.eventQueue.removeElementAt(0);
        break;
      }
      case 14: {
        beginSlide();
        startFade(true);
        // 14: pet attack by the first actor on the second; stepScript case 14 plays the effect
        // after the fade.
        byte id = Byte.parseByte((String)this.eventQueue.elementAt(0));
        this.eventQueue.removeElementAt(0);
        this.selectedUnit.selected = false;
        this.selectedUnit = this.battleMap.findActor(id);
        byte targetId = Byte.parseByte((String)this.eventQueue.elementAt(0));
        this.targetUnit = this.battleMap.findActor(targetId);
        this.targetUnit.placeOnGrid(false);
        this.selectedUnit.startDefend();
        startEffect(this.selectedUnit.petIndex);
        resumeBattle();
        this.eventQueue.removeElementAt(0);
        break;
      }
      case 15: {
        beginSlide();
        startFade(true);
        byte id = Byte.parseByte((String)this.eventQueue.elementAt(0));
        this.selectedUnit.selected = false;
        this.selectedUnit = this.battleMap.findActor(id);
        this.selectedUnit.placeOnGrid(false);
        this.actionPending = true;
        // 15: the named actor springs trap kind 1 after the fade, in stepScript case 15.
        this.trapKind = 1;
        this.eventQueue.removeElementAt(0);
        break;
      }
      case 16: {
        byte id = Byte.parseByte((String)this.eventQueue.elementAt(0));
        this.selectedUnit.selected = false;
        this.selectedUnit = this.battleMap.findActor(id);
        this.selectedUnit.placeOnGrid(false);
        // 16: the named actor dies; stepScript case 16 removes it after its wait.
        this.selectedUnit.startDeath();
        this.eventQueue.removeElementAt(0);
        break;
      }
      case 17:
      case 18:
        resumeBattle();
        // 17 and 18: the phase tip of setBattleState, which then hands turns to that side.
        setBattleState(this.eventCode);
        break;
      default:
        break;
    }

    this.eventBusy = false;
    // eventCode and frameCounter are set for the wait that stepScript runs on this command.
    this.eventCode = code;
    this.frameCounter = 0;
  }
}
