/*
 * Loads a staggered tile map, its object sprites and its actors from resource streams, then draws
 * it and scrolls its camera. loadAssets must run first: it reads the tile images, the per-type
 * flags and the sprite sheets that loadMap relies on. loadMap then reads one map from a multi-map
 * file, filling terrain, objectLayer and blocked, and places actors through loadActor into the
 * static actorRegistry and into the party or enemies vectors. paint draws a terrain pass, then an
 * object pass in row order that layers sprites, markers, cell flags, the cursor, the selection and
 * actors. update either steps the camera toward the target set by centerOn or updates every
 * registered actor. Rows are half a tile apart and odd rows sit half a tile to the right; the
 * direction helpers all follow that parity rule.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   private byte tileRows;
   private byte tileCols;
   /**
    * One entry per cell, indexed row * mapCols + col; true marks a cell that cannot be entered.
    * loadMap sets it from sprite masks, from empty terrain and from the tile-type flags.
    */
   public boolean[] blocked;
   private Image[] spriteImages;
   private byte[] spriteOffsetX;
   private byte[] spriteOffsetY;
   private byte[][] spriteMasks;
   /**
    * Sprite index placed on each cell, same row-major indexing as terrain; -128 means no object.
    */
   public byte[] objectLayer;
   /**
    * Per sprite, the pixel lift given to markers, cell flags, the selection and actors drawn on
    * that sprite's cell.
    */
   public byte[] spriteHeights;
   /**
    * Per sprite, how many down-left steps loadMap takes, after the forward steps, to reach the
    * origin of the sprite's blocking mask.
    */
   private byte[] spriteBackSteps;
   private byte[] spriteForwardSteps;
   private byte[] spriteRows;
   private byte[] spriteCols;
   public int viewHeight;
   public int viewWidth;
   /**
    * Pixel offset added to map coordinates when drawing; it becomes negative as the view moves
    * right or down the map.
    */
   public int cameraX;
   public int cameraY;
   /**
    * Keys are "col:row" strings; paint only tests whether a key is present, and only while
    * showMarkers is set.
    */
   public Hashtable markers;
   public Vector enemies;
   private boolean[] tileWalkable;
   /**
    * Maps a terrain tile type to an index in tileImages; drawTile skips values at or above
    * tileCount.
    */
   private byte[] tileIndices;
   private byte tileCount;
   BattleCanvas game;
   private Image[] tileImages;
   public Image background;
   public boolean clearBackground;
   public boolean scrolling;
   public boolean blankBackground;
   public boolean skipEdgeRows;
   public boolean shaking = false;
   public byte[] terrain;
   public byte mapRows;
   public byte mapCols;
   private byte scrollStepX;
   private byte scrollStepY;
   private int targetX;
   private int targetY;
   /**
    * Static, so every TileMap shares it; keys are the actor id as a decimal string, which is the
    * actor's placement order in the map file.
    */
   public static Hashtable actorRegistry = new Hashtable();
   /**
    * Built by indexActors from the previous registry, keyed by unit kind as a string such as "-5".
    */
   private Hashtable actorIndex;
   /**
    * Actor id occupying each cell, or -128 when the cell is empty; paint draws the id found here
    * and the blocking checks treat any other value as occupied.
    */
   public byte[] overlay;
   public Unit selection;
   public byte selectOffsetX;
   public byte selectOffsetY;
   public byte selectX;
   public byte selectY;
   public Vector party;
   public boolean showMarkers;
   public boolean showCursor;
   public byte tileHeight;
   public byte tileWidth;
   /**
    * Indexed [col][row], the reverse of the flat arrays; a nonzero value is drawn as that frame of
    * the game's trap sprite.
    */
   public byte[][] cellFlags;
   public boolean shakeFlip;
   /**
    * A shake lasts until shakeElapsed reaches shakeLength, which is shakeLength + 1 painted
    * frames.
    */
   private byte shakeLength;
   private byte shakeElapsed;


   /**
    * The sprite is attached before initLevel, and reposition runs only after col and row are set,
    * so it works from the final cell.
    */
   private Unit createActor(Animation anim, byte id, byte kind, int level, boolean trappable, int col, int row) {
      Unit unit = new Unit(this, id, kind);
      unit.sprite = anim;
      unit.initLevel((byte)level, trappable);
      unit.col = col;
      unit.row = row;
      unit.reposition();
      return unit;
   }

   // Keeps the party members of the previous map so their stats can be carried over.
   private void indexActors() {
      this.actorIndex = new Hashtable();
      Enumeration keys = actorRegistry.keys();

      while(keys.hasMoreElements()) {
         Unit unit = (Unit)actorRegistry.get(keys.nextElement());
         // These four kinds are exactly the ones loadActor creates as party members (types 3, 6,
         // 11 and 2), so only party members survive into actorIndex.
         if (unit.kind == -2 || unit.kind == -3 || unit.kind == -14 || unit.kind == -5) {
            this.actorIndex.put("" + unit.kind, unit);
         }
      }

      // The new map reuses ids from 0, so the old entries must go before loadActor registers the
      // new units under the same keys.
      actorRegistry.clear();
   }

   /**
    * Drops the tile and sprite images and releases every registered unit's animation; paint needs
    * loadAssets to fill the image arrays again.
    */
   public final void releaseResources() {
      this.tileImages = null;
      this.spriteImages = null;
      Enumeration keys = actorRegistry.keys();

      while(keys.hasMoreElements()) {
         ((Unit)actorRegistry.get(keys.nextElement())).sprite.release();
      }

   }

   /**
    * Draws one frame: background, then terrain rows, then a wider object pass in which later rows
    * overlap earlier ones to give depth. The one-frame flags are reset at the end, and the
    * viewport and graphics translation are restored.
    */
   public final void paint(Graphics g, DirectGraphics d) {
      // The frame is moved by 1 px to the right or left, alternating each paint, until the shake
      // counter runs out.
      if (this.shaking) {
         this.shakeFlip = !this.shakeFlip;
         g.translate(this.shakeFlip?1:-1, 0);
         if (this.shakeElapsed >= this.shakeLength) {
            this.shaking = false;
            this.shakeElapsed = 0;
         } else {
            ++this.shakeElapsed;
         }
      }

      // With blankBackground, neither terrain nor object sprites are drawn; the screen is cleared
      // to black only when clearBackground is also set, otherwise the previous contents stay.
      if (this.blankBackground) {
         if (this.clearBackground) {
            g.setColor(0);
            g.fillRect(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
         }
      } else {
         g.drawImage(this.background, 0, 0, 0);
      }

      try {
         // Rows are spaced half a tile apart, so this many fit in the view, plus two for partly
         // visible rows; e.g. tileHeight 32 and viewHeight 208 give 208 / 16 + 2 = 15.
         int rowCount = this.viewHeight / (this.tileHeight / 2) + 2;
         // Only a negative camera offset skips leading columns or rows; a positive offset means
         // the map starts inside the view, so drawing starts at 0.
         int firstCol = this.cameraX < 0?Math.abs(this.cameraX) / this.tileWidth:0;
         int firstRow = this.cameraY < 0?Math.abs(this.cameraY) / (this.tileHeight / 2):0;
         // The parity is taken from the first row before it may be moved up by one below.
         boolean evenFirstRow = firstRow % 2 == 0;
         boolean shiftedCol = false;
         int startX = firstCol * this.tileWidth + this.cameraX;
         int startY;
         // When the first row's top lies below minus half a row, one row above is added to fill
         // the gap; e.g. cameraY -40, tileHeight 32: firstRow 2, startY -8 > -16, so firstRow
         // becomes 1, startY -24 and rowCount grows by one.
         if ((startY = firstRow * (this.tileHeight / 2) + this.cameraY) > -(this.tileHeight / 2)) {
            --firstRow;
            ++rowCount;
            startY = firstRow * (this.tileHeight / 2) + this.cameraY;
         }

         // Even rows start at startX and odd rows half a tile further right, so each case checks
         // whether its own row start leaves a gap at the left edge; if so, one column more is
         // taken on the left.
         if (evenFirstRow && startX > -(this.tileWidth / 2)) {
            --firstCol;
            startX = firstCol * this.tileWidth + this.cameraX;
            shiftedCol = true;
         } else if (!evenFirstRow && startX + this.tileWidth / 2 > 0) {
            --firstCol;
            startX = firstCol * this.tileWidth + this.cameraX;
            shiftedCol = true;
         }

         g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
         int y = startY;
         int x;
         if (!this.blankBackground) {
            for(int row = firstRow; row < firstRow + rowCount; ++row) {
               x = row % 2 == 0?startX:startX + this.tileWidth / 2;

               // The terrain pass walks seven columns per row from firstCol, advancing x by one
               // tile width per column, skipped or not.
               for(int col = firstCol; col < firstCol + 7; ++col) {
                  // Cells off the map, or lying fully outside the screen horizontally, are passed
                  // over, but x still advances so later columns stay aligned.
                  if (row < 0 || col < 0 || row >= this.mapRows || col >= this.mapCols || x >= BattleCanvas.screenWidth || x <= -this.tileWidth) {
                     x += this.tileWidth;
                     continue;
                  }

                  // The extra left column added above is not drawn on even rows.
                  if (shiftedCol && row % 2 == 0 && col == firstCol) {
                     x += this.tileWidth;
                     continue;
                  }

                  // Drops rows near the top and bottom for this frame; e.g. rowCount 15 gives 15 /
                  // 6 = 2 and 15 / 7 * 6 = 12, so rows up to firstRow + 2 and from firstRow + 12
                  // are skipped.
                  if (this.skipEdgeRows && (row <= firstRow + rowCount / 6 || row >= firstRow + rowCount / 7 * 6)) {
                     x += this.tileWidth;
                     continue;
                  }

                  try {
                     byte tile;
                     // Negative terrain values mark empty cells, which get no tile.
                     if ((tile = this.terrain[row * this.mapCols + col]) >= 0) {
                        this.drawTile(g, x, y, tile);
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  x += this.tileWidth;
               }

               y += this.tileHeight / 2;
            }
         }

         // The object pass covers a wider area so that large sprites reaching into the view are drawn.
         firstCol += -2;
         // Together with the column and row changes, the start point moves up and left so that the
         // wider area lines up with the same cell grid.
         rowCount += 2;
         firstRow += -1;
         startX += -64;
         startY += -8;

         byte baseHeight;
         for(int row = firstRow; row < firstRow + rowCount; ++row) {
            x = row % 2 == 0?startX:startX + this.tileWidth / 2;

            // The object pass covers nine columns per row, two more than the terrain pass.
            for(int col = firstCol; col < firstCol + 9; ++col) {
               if (row < 0 || col < 0 || row >= this.mapRows || col >= this.mapCols) {
                  x += this.tileWidth;
                  continue;
               }

               byte sprite = this.objectLayer[row * this.mapCols + col];
               // In the two extra leftmost columns, only sprites spanning more than one cell are
               // drawn, since only those can reach into the view.
               if (!this.blankBackground && sprite >= 0 && (col >= firstCol + 2 || this.spriteCols[sprite] > 1 || this.spriteRows[sprite] > 1)) {
                  this.drawSprite(g, x, startY, sprite);
               }

               // Anything standing on an object is lifted by that object's height; cells without
               // one use 0.
               if (sprite >= 0) {
                  baseHeight = this.spriteHeights[sprite];
               } else {
                  baseHeight = 0;
               }

               // Cells more than 32 px left of the screen get no marker, flag, cursor, selection
               // or actor, but x still advances.
               if (x < -32) {
                  x += this.tileWidth;
               } else {
                  // Per cell, the order is marker, cell flag, cursor, selection, then actor, so
                  // the actor ends up on top.
                  if (this.showMarkers && this.markers.get("" + col + ":" + row) != null) {
                     g.drawImage(this.game.rectImage, x, sprite >= 0?startY - this.spriteHeights[sprite]:startY, 0);
                  }

                  byte flag;
                  if ((flag = this.cellFlags[col][row]) != 0) {
                     this.game.trapSprite.drawFrame(g, x + 5, startY + 2 - (sprite >= 0?this.spriteHeights[sprite]:0), 1, flag);
                  }

                  if (this.showCursor && col == this.game.cursorCol && row == this.game.cursorRow) {
                     this.game.drawCursor(g);
                  }

                  if (this.selection != null && this.selectX == col && this.selectY == row) {
                     this.selection.paint(g, this.selectOffsetX, this.selectOffsetY, baseHeight);
                  }

                  byte actorId;
                  // drawActor looks the id up in actorRegistry; an id with no unit draws nothing.
                  if ((actorId = this.overlay[row * this.mapCols + col]) != -128) {
                     this.drawActor(g, actorId, baseHeight);
                  }

                  x += this.tileWidth;
               }
            }

            startY += this.tileHeight / 2;
         }

         // These flags last for one frame; callers must set them again before each paint that
         // should show markers, the cursor or trimmed edge rows.
         this.showMarkers = false;
         this.showCursor = false;
         this.skipEdgeRows = false;
         g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Resets the view to the full screen each frame and undoes any translation, so the 1 px
      // shake offsets do not add up across frames.
      this.setViewport(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
      g.translate(-g.getTranslateX(), -g.getTranslateY());
   }
   private void drawSprite(Graphics g, int x, int y, int index) {
      // The per-sprite offsets shift the image so its anchor lands on the cell position passed in.
      g.drawImage(this.spriteImages[index], x - this.spriteOffsetX[index], y - this.spriteOffsetY[index], 0);
   }

   /**
    * Resolves a terrain tile type through tileIndices to a tile image; types that map at or beyond
    * tileCount are not drawn.
    */
   private void drawTile(Graphics g, int x, int y, int index) {
      byte tile;
      if ((tile = this.tileIndices[index]) < this.tileCount) {
         try {
            g.drawImage(this.tileImages[tile], x, y, 0);
         } catch (Exception e) {
            System.out.println(tile);
            e.printStackTrace();
         }

      }
   }

   private void drawActor(Graphics g, byte id, byte lift) {
      Unit unit;
      if ((unit = (Unit)actorRegistry.get("" + id)) != null) {
         unit.paint(g, 0, 0, lift);
      }

   }
   /**
    * Computes the pixel centre of the cell and sets the camera target so that centre lands
    * mid-view; e.g. tileWidth 32, tileHeight 32, col 3, row 5: pixelX = 96 + 16 + 16 = 128 (odd
    * row), pixelY = 80 + 16 = 96, and viewWidth 240 gives targetX -8.
    */
   public final void centerOn(byte col, byte row, boolean immediate) {
      int pixelX = col * this.tileWidth + this.tileWidth / 2;
      if (row % 2 != 0) {
         pixelX += this.tileWidth / 2;
      }
      if (immediate) {
         this.cameraX = -pixelX + this.viewWidth / 2;
      }
      int pixelY = row * (this.tileHeight / 2) + this.tileHeight / 2;
      if (immediate) {
         // The vertical target uses the full screen height, not viewHeight.
         this.cameraY = -pixelY + BattleCanvas.screenHeight / 2;
      }
      this.targetX = -pixelX + this.viewWidth / 2;
      this.targetY = -pixelY + BattleCanvas.screenHeight / 2;
      if (!immediate) {
         this.scrolling = true;
         // Each update moves the camera by a quarter of the distance, rounded toward zero; the
         // step is stored in a byte, so this holds only for distances whose quarter lies in
         // -128..127. A 10 px distance gives steps of 2 and arrives on the fifth update.
         this.scrollStepX = (byte) ((this.targetX - this.cameraX) / 4);
         this.scrollStepY = (byte) ((this.targetY - this.cameraY) / 4);
      }
   }
   /**
    * Returns 0 for the same direction, 2 for the opposite one and 1 for either side direction,
    * using the pairs from oppositeDirection.
    */
   public static byte relativeDirection(byte dir1, byte dir2) {
      if (dir1 == dir2) {
         return 0;
      }
      if (dir1 == TileMap.oppositeDirection(dir2)) {
         return 2;
      }
      return 1;
   }

   /**
    * Gives the display name for a unit kind; several enemy kinds share one name, and unknown kinds
    * get "***".
    */
   public static String characterNameOf(int id) {
      switch (id) {
         case -19:
            return "\u4fee\u7f57"; // "修罗"
         case -18:
         case -17:
         case -12:
         case -11:
            return "\u591c\u53c9"; // "夜叉"
         case -16:
         case -15:
         case -13:
         case -10:
            return "\u9053\u58eb"; // "道士"
         case -14:
            return "\u60c5\u6021"; // "情怡"
         case -9:
            return "\u65e0\u91cf\u57ce\u4e3b"; // "无量城主"
         case -8:
            return "\u90a3\u7f57"; // "那罗"
         case -7:
            return "\u5974\u5121"; // "奴儡"
         case -6:
            return "\u5974\u5080"; // "奴傀"
         case -5:
            return "\u5149\u660e"; // "光明"
         case -3:
            return "\u98de\u96ea"; // "飞雪"
         case -2:
            return "\u6b8b\u5251"; // "残剑"
         default:
            return "***";
      }
   }
   /**
    * Directions are 0 up-left, 1 down-right, 2 down-left and 3 up-right. Even rows are not
    * shifted, so their left neighbours are at col - 1. Shifted rows reach right at col + 1. An
    * unknown direction yields {0, 0}. The result is never null and may lie off the map.
    */
   private static byte[] stepCell(int col, int row, byte dir) {
      byte[] cell = new byte[2];
      boolean evenRow = row % 2 == 0;

      switch (dir) {
         case 0:
            cell[0] = (byte)(evenRow ? col - 1 : col);
            cell[1] = (byte)(row - 1);
            break;
         case 1:
            cell[0] = (byte)(evenRow ? col : col + 1);
            cell[1] = (byte)(row + 1);
            break;
         case 2:
            cell[0] = (byte)(evenRow ? col - 1 : col);
            cell[1] = (byte)(row + 1);
            break;
         case 3:
            cell[0] = (byte)(evenRow ? col : col + 1);
            cell[1] = (byte)(row - 1);
      }

      return cell;
   }
   /**
    * Uses the same neighbour rule as stepCell but returns null when the step would leave the map.
    * Only the coordinates that change for that row parity are checked; e.g. even row 4, col 0,
    * direction 0 gives null, while odd row 5, col 0 gives (0, 4). An unknown direction still
    * returns {0, 0}.
    */
   public final byte[] boundedStepCell(int col, int row, byte dir) {
  
      byte[] cell = new byte[2];
      boolean evenRow = row % 2 == 0;

      switch (dir) {
         case 0:
            if (evenRow) {
               if (col - 1 < 0 || row - 1 < 0)
                  return null;
            } else {
               if (row - 1 < 0)
                  return null;
            }

            cell[0] = (byte)(evenRow ? col - 1 : col);
            cell[1] = (byte)(row - 1);
            break;
         case 1:
            if (evenRow) {
               if (row + 1 >= this.mapRows)
                  return null;
            } else {
               if (col + 1 >= this.mapCols || row + 1 >= this.mapRows)
                  return null;
            }

            cell[0] = (byte)(evenRow ? col : col + 1);
            cell[1] = (byte)(row + 1);
            break;
         case 2:
            if (evenRow) {
               if (col - 1 < 0 || row + 1 >= this.mapRows)
                  return null;
            } else {
               if (row + 1 >= this.mapRows)
                  return null;
            }

            cell[0] = (byte)(evenRow ? col - 1 : col);
            cell[1] = (byte)(row + 1);
            break;
         case 3:
            if (evenRow) {
               if (row - 1 < 0)
                  return null;
            } else {
               if (col + 1 >= this.mapCols || row - 1 < 0)
                  return null;
            }

            cell[0] = (byte)(evenRow ? col : col + 1);
            cell[1] = (byte)(row - 1);
      }

      return cell;
   }
   /**
    * Scans the registry for a unit whose kind equals the argument and returns null when none
    * matches; with several such units, which one is found depends on Hashtable enumeration order.
    */
   public final Unit findActor(byte id) {
      Enumeration keys = actorRegistry.keys();

      Unit unit;
      do {
         if (!keys.hasMoreElements()) {
            return null;
         }

         Object key = keys.nextElement();
         unit = (Unit)actorRegistry.get(key);
      } while(unit.kind != id);

      return unit;
   }
   /**
    * Pairs up-left with down-right and down-left with up-right; unknown values give 0.
    */
   public static byte oppositeDirection(byte dir) {
      switch (dir) {
         case 0:
            return 1;
         case 1:
            return 0;
         case 2:
            return 3;
         case 3:
            return 2;
         default:
            return 0;
      }
   }
   /**
    * Picks the facing from one cell toward another: moving to a lower row gives 1 or 2, the same
    * or a higher row gives 3 or 0. For adjacent rows, the target row's parity decides whether an
    * equal column counts as right, matching stepCell; e.g. (3, 5) to (3, 6) gives 2, and (3, 5) to
    * (4, 6) gives 1.
    */
   public static byte turnDirection(byte fromCol, byte fromRow, byte toCol, byte toRow) {

      if (toRow > fromRow) {
         if (toRow - fromRow <= 1) {
            if (toRow % 2 == 0) {
               if (toCol > fromCol) {
                  return 1;
               } else {
                  return 2;
               }
            } else {
               if (toCol >= fromCol) {
                  return 1;
               } else {
                  return 2;
               }
            }
         } else if (toCol > fromCol) {
            return 1;
         } else {
            return 2;
         }
      } else if (fromRow - toRow <= 1) {
         if (toRow % 2 == 0) {
            if (toCol > fromCol) {
               return 3;
            } else {
               return 0;
            }
         } else {
            if (toCol >= fromCol) {
               return 3;
            } else {
               return 0;
            }
         }
      } else if (toCol > fromCol) {
         return 3;
      } else {
         return 0;
      }
   }

   /**
    * Creates the unit for one placed actor. Types 2, 3, 6 and 11 are party members and go into
    * party; all others go into enemies. Both kinds are registered under their id. With reinit, a
    * party member restores its own state through load instead of the defaults.
    */
   private void loadActor(byte id, int type, int col, int row, boolean reinit) {
      Unit enemy = null;
      Unit hero = null;
      Unit previous = null;
      switch(type) {
         case 0:
            enemy = this.createActor(new Animation("/res/w1.dat", this.game.loadImageResource("/res/w1.png", "/res/w2.cpt")), id, (byte)-7, 1, true, col, row);
            break;
         case 1:
            enemy = this.createActor(new Animation("/res/w1.dat", "/res/w1.png"), id, (byte)-6, 0, true, col, row);
            break;
         case 2:
            // A same-kind member kept from the previous map is looked up so its progress can be
            // copied below.
            if (this.actorIndex.get("-5") != null) {
               previous = (Unit)this.actorIndex.get("-5");
            }

            hero = this.createActor(new Animation("/res/gj.dat", "/res/gj.png"), id, (byte)-5, 2, false, col, row);
            if (reinit) {
               hero.load();
            } else if (this.game.levelIndex == 0) {
               hero.trapType = 1;
               hero.petIndex = 0;
            }

            // This kind is made berserk on every load, reinit included.
            hero.berserk = true;
            break;
         case 3:
            if (this.actorIndex.get("-2") != null) {
               previous = (Unit)this.actorIndex.get("-2");
            }

            hero = this.createActor(new Animation("/res/yg.dat", "/res/yg.png"), id, (byte)-2, 1, false, col, row);
            if (reinit) {
               hero.load();
            } else {
               hero.setLevel((byte)1);
               hero.trapType = 1;
            }

            // The type 3 member becomes the game's selected unit each time a map is loaded.
            this.game.selectedUnit = hero;
            break;
         case 4:
            enemy = this.createActor(new Animation("/res/hysh.dat", "/res/hysh.png"), id, (byte)-8, 1, true, col, row);
            enemy.setLevel((byte)5);
            break;
         case 5:
            enemy = this.createActor(new Animation("/res/enemy1.dat", "/res/enemy1.png"), id, (byte)-11, 2, true, col, row);
            break;
         case 6:
            if (this.actorIndex.get("-3") != null) {
               previous = (Unit)this.actorIndex.get("-3");
            }

            hero = this.createActor(new Animation("/res/xln.dat", "/res/xln.png"), id, (byte)-3, 1, false, col, row);
            if (reinit) {
               hero.load();
            } else {
               hero.setLevel((byte)1);
               hero.trapType = 2;
               hero.petIndex = 2;
            }
            break;
         case 7:
            enemy = this.createActor(new Animation("/res/enemy1.dat", this.game.loadImageResource("/res/enemy1.png", "/res/enemy2.cpt")), id, (byte)-12, 2, true, col, row);
            break;
         case 8:
            enemy = this.createActor(new Animation("/res/daoshi.dat", "/res/daoshi.png"), id, (byte)-9, 2, true, col, row);
            break;
         case 9:
            enemy = this.createActor(new Animation("/res/daoshi.dat", this.game.loadImageResource("/res/daoshi.png", "/res/daoshi1.cpt")), id, (byte)-10, 3, true, col, row);
            break;
         case 10:
            enemy = this.createActor(new Animation("/res/daoshi.dat", this.game.loadImageResource("/res/daoshi.png", "/res/daoshi2.cpt")), id, (byte)-13, 2, true, col, row);
            break;
         case 11:
            if (this.actorIndex.get("-14") != null) {
               previous = (Unit)this.actorIndex.get("-14");
            }

            hero = this.createActor(new Animation("/res/hr.dat", "/res/hr.png"), id, (byte)-14, 1, false, col, row);
            if (reinit) {
               hero.load();
            } else {
               hero.trapType = 3;
               hero.petIndex = 1;
               hero.setLevel((byte)1);
               hero.mp = 20;
            }
            break;
         case 12:
            enemy = this.createActor(new Animation("/res/daoshi.dat", "/res/daoshi.png"), id, (byte)-15, 2, true, col, row);
            break;
         case 13:
            enemy = this.createActor(new Animation("/res/daoshi.dat", "/res/daoshi.png"), id, (byte)-16, 2, true, col, row);
            break;
         case 14:
            enemy = this.createActor(new Animation("/res/enemy1.dat", "/res/enemy1.png"), id, (byte)-17, 0, true, col, row);
            break;
         case 15:
            enemy = this.createActor(new Animation("/res/enemy1.dat", "/res/enemy1.png"), id, (byte)-18, 0, true, col, row);
            break;
         case 16:
            // Any type outside 0..16 creates no unit, so that placement is neither registered nor
            // listed.
            enemy = this.createActor(new Animation("/res/boss.dat", "/res/boss.png"), id, (byte)-19, 7, true, col, row);
      }

      if (enemy != null) {
         actorRegistry.put("" + id, enemy);
         this.enemies.addElement(enemy);
      }

      if (hero != null) {
         // Carry the party member's progress over from the previous map.
         if (previous != null && !reinit && this.game.levelIndex > 0) {
            hero.level = previous.level;
            hero.setLevel(hero.level);
            hero.exp = previous.exp;
            hero.mp = previous.mp;
            hero.trapType = previous.trapType;
            hero.petIndex = previous.petIndex;
         }

         actorRegistry.put("" + id, hero);
         this.party.addElement(hero);
      }

   }

   /**
    * x is the column and y the row; both must already lie on the map, as no bounds check is made
    * here.
    */
   public final boolean isBlocked(int x, int y, boolean includeActors) {
      if (this.blocked[y * this.mapCols + x]) {
         return true;
      } else if (!includeActors) {
         return false;
      } else {
         return this.overlay[y * this.mapCols + x] != -128;
      }
   }
   /**
    * Returns true when the step is not possible: off the map, into a blocked cell, or, with
    * includeActors, into an occupied one.
    */
   public final boolean stepBlocked(int col, int row, byte dir, boolean includeActors) {
      byte[] cell;
      if ((cell = this.boundedStepCell(col,row,dir)) == null) {
         return true;
      } else if (this.blocked[cell[1] * this.mapCols + cell[0]]) {
         return true;
      } else if (!includeActors) {
         return false;
      } else {
         return this.overlay[cell[1] * this.mapCols + cell[0]] != -128;
      }
   }

   /**
    * One sprite record: an int length and that many image bytes, then back steps, forward steps, x
    * offset, y offset, columns, rows and height as single bytes, then a columns * rows mask in
    * row-major order. Reads must follow this file order.
    */
   private void loadSpriteSheet(DataInputStream in, int index) throws Exception {
      byte[] imageData = readBytes(in, in.readInt());
      this.spriteImages[index] = Image.createImage(imageData, 0, imageData.length);
      this.spriteBackSteps[index] = in.readByte();
      this.spriteForwardSteps[index] = in.readByte();
      this.spriteOffsetX[index] = in.readByte();
      this.spriteOffsetY[index] = in.readByte();
      this.spriteCols[index] = in.readByte();
      this.spriteRows[index] = in.readByte();
      this.spriteHeights[index] = in.readByte();
      this.spriteMasks[index] = readBytes(in, this.spriteCols[index] * this.spriteRows[index]);
   }

   /**
    * Reads length bytes into a new array, waiting for all of them.
    */
   public static final byte[] readBytes(DataInputStream in, int length) throws Exception {
      byte[] data = new byte[length];
      in.readFully(data, 0, length);
      return data;
   }

   /**
    * The file starts with a map count; each map holds a column byte, a row byte, columns * rows
    * terrain bytes, then an int object count with three byte arrays and an int actor count with
    * three byte arrays. Maps before levelIndex are skipped. loadAssets must already have run, as
    * the sprite tables and tile flags are used here.
    */
   public final void loadMap(String path, int levelIndex, boolean reinit) {
      try {
         this.markers = new Hashtable();

         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
         byte mapCount = in.readByte();

         for(int i = 0; i < mapCount; ++i) {
            this.mapCols = in.readByte();
            this.mapRows = in.readByte();
            if (i == levelIndex) {
               this.cellFlags = new byte[this.mapCols][];

               for(int column = 0; column < this.mapCols; ++column) {
                  this.cellFlags[column] = new byte[this.mapRows];
               }

               this.terrain = readBytes(in, this.mapCols * this.mapRows);
               this.objectLayer = new byte[this.mapCols * this.mapRows];
               for(int j = 0; j < this.objectLayer.length; ++j) {
                  this.objectLayer[j] = -128;
               }
               int objectCount = in.readInt();
               this.blocked = new boolean[this.mapCols * this.mapRows];
               if (objectCount > 0) {
                  byte[] spriteIndices = readBytes(in, objectCount);
                  byte[] xPositions = readBytes(in, objectCount);
                  byte[] yPositions = readBytes(in, objectCount);

                  for(int j = 0; j < objectCount; ++j) {
                     // The sprite is drawn at its placement cell, while its blocking mask starts
                     // from the cell reached by the steps below.
                     this.objectLayer[yPositions[j] * this.mapCols + xPositions[j]] = spriteIndices[j];
                     byte baseRow = yPositions[j];
                     byte baseCol = xPositions[j];

                     int step;
                     byte[] next;
                     // The mask origin is found by taking the sprite's forward steps down-right,
                     // then its back steps down-left.
                     for(step = 0; step < this.spriteForwardSteps[spriteIndices[j]]; ++step) {
                        if ((next = stepCell(baseCol, baseRow, (byte)1)) != null) {
                           baseCol = next[0];
                           baseRow = next[1];
                        }
                     }

                     for(step = 0; step < this.spriteBackSteps[spriteIndices[j]]; ++step) {

                        next = stepCell(baseCol, baseRow, (byte)2);
                        baseCol = next[0];
                        baseRow = next[1];
                     }

                     byte cols = this.spriteCols[spriteIndices[j]];
                     byte rows = this.spriteRows[spriteIndices[j]];
                     int rowStartCol = baseCol;

                     // Mark the cells covered by the sprite's mask as blocked.
                     for(int maskRow = 0; maskRow < rows; ++maskRow) {
                        int startRow = baseRow - maskRow;
                        int cellRow = startRow;
                        int cellCol = rowStartCol;

                        for(int maskCol = 0; maskCol < cols; ++maskCol) {
                           if (this.spriteMasks[spriteIndices[j]][maskRow * cols + maskCol] == 1 && cellCol >= 0 && cellCol < this.mapCols && cellRow >= 0 && cellRow < this.mapRows) {
                              this.blocked[cellRow * this.mapCols + cellCol] = true;
                           }

                           if (cellRow % 2 != 0) {
                              ++cellCol;
                           }

                           --cellRow;
                        }

                        if (startRow % 2 == 0) {
                           --rowStartCol;
                        }
                     }
                  }
                  if (23 * this.mapCols + 8 < this.blocked.length) System.out.println(this.blocked[23 * this.mapCols + 8]);
               }

               // Must run before the registry is refilled: it saves the previous party members by
               // kind and clears actorRegistry.
               this.indexActors();
               this.party = new Vector();
               this.enemies = new Vector();
               int actorCount = in.readInt();
               this.overlay = new byte[this.mapCols * this.mapRows];

               for(int j = 0; j < this.overlay.length; ++j) {
                  this.overlay[j] = -128;
               }

               if (actorCount > 0) {
                  byte[] actorTypes = readBytes(in, actorCount);
                  byte[] xPositions = readBytes(in, actorCount);
                  byte[] yPositions = readBytes(in, actorCount);

                  for(int j = 0; j < actorCount; ++j) {
                     // The placement index becomes the actor id, so ids run from 0 to actorCount -
                     // 1.
                     this.loadActor((byte)j, actorTypes[j], xPositions[j], yPositions[j], reinit);
                  }
               }

               // Final pass: an empty terrain cell without an object becomes blocked; a cell with
               // a known tile type and not already blocked by a mask takes that type's
               // tileWalkable value. E.g. terrain -1 with no object gives true.
               for(int j = 0; j < this.mapCols * this.mapRows; ++j) {
                  byte tile;
                  if ((tile = this.terrain[j]) < 0 && !this.blocked[j] && this.objectLayer[j] == -128) {
                     this.blocked[j] = true;
                  } else if (tile >= 0 && tile < this.tileWalkable.length && !this.blocked[j]) {
                     this.blocked[j] = this.tileWalkable[tile];
                  }
               }
               // Stops after the requested map, so later maps are never read.
               break;
            }

            // Skipping a map needs its terrain bytes and both record lists, each entry being three
            // bytes: index or type, x and y.
            in.skip(this.mapCols * this.mapRows);
            int entryCount;
            if ((entryCount = in.readInt()) > 0) {
               // every 3 Bytes
               in.skip(entryCount * 3);
            }

            if ((entryCount = in.readInt()) > 0) {
               // every 3 Bytes
               in.skip(entryCount * 3);
            }
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   /**
    * Reads the tile sheet and sprite data: an int length with the image bytes, tile width, height,
    * column and row bytes, the per-type tables, the sprite count with its records, and two
    * trailing bytes. Tiles are cut from the sheet row by row into tileImages.
    */
   public final void loadAssets(BattleCanvas game, String path) throws Exception {
      Image source = Image.createImage("/res/bg.png");
      // The background is copied into a new mutable image of the same size rather than kept as the
      // loaded image.
      this.background = Image.createImage(source.getWidth(), source.getHeight());
      this.background.getGraphics().drawImage(source, 0, 0, 0);
      this.game = game;
      
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
         int imageLength = in.readInt();
         int i;
         Image mapImg = Image.createImage(readBytes(in, imageLength), 0, imageLength);
         this.tileWidth = in.readByte();
         this.tileHeight = in.readByte();
         this.tileCols = in.readByte();
         this.tileRows = in.readByte();
         this.tileImages = new Image[this.tileCols * this.tileRows];
         // Held in a byte, so the sheet must have at most 127 tiles for the bound in drawTile to
         // hold.
         this.tileCount = (byte)(this.tileCols * this.tileRows);
         for(i = 0; i < this.tileRows; ++i) {
            for(int j = 0; j < this.tileCols; ++j) {
               this.tileImages[i * this.tileCols + j] = Image.createImage(mapImg, j * this.tileWidth, i * this.tileHeight, this.tileWidth, this.tileHeight, 0);
            }
         }
         
         byte tileTypeCount = in.readByte();
         this.tileWalkable = new boolean[tileTypeCount];
         game.repaint();
         this.tileIndices = readBytes(in, tileTypeCount);
         for(i = 0; i < tileTypeCount; ++i) {
            byte walkFlag = in.readByte();
            this.tileWalkable[i] = walkFlag == 1;
         }
         
         // A third per-type table is read only to move past it in the stream.
         readBytes(in, tileTypeCount);
         byte spriteCount = in.readByte();
         this.spriteImages = new Image[spriteCount];
         this.spriteBackSteps = new byte[spriteCount];
         this.spriteForwardSteps = new byte[spriteCount];
         this.spriteOffsetX = new byte[spriteCount];
         this.spriteOffsetY = new byte[spriteCount];
         this.spriteMasks = new byte[spriteCount][];
         this.spriteCols = new byte[spriteCount];
         this.spriteRows = new byte[spriteCount];
         this.spriteHeights = new byte[spriteCount];
         
         for(i = 0; i < spriteCount; ++i) {
            loadSpriteSheet(in, i);
         }
         System.out.println("read..res ok............");
         
         in.readByte();
         in.readByte();
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   /**
    * While the camera scrolls, actors are not updated. Each axis snaps to its target once the next
    * step would reach or pass it, or at once when its step is 0 (under 4 px to go). Movement ends
    * only when both axes have arrived.
    */
   public final void update() {
      if (this.scrolling) {
         boolean xDone = false;
         boolean yDone = false;
         // The sign of the step chooses the comparison direction, so the camera snaps whether it
         // moves left, right, up or down.
         if (this.scrollStepX >= 0) {
            if (this.scrollStepX == 0 || this.cameraX + this.scrollStepX >= this.targetX) {
               xDone = true;
               this.cameraX = this.targetX;
            } else {
               this.cameraX += this.scrollStepX;
            }
         } else if (this.cameraX + this.scrollStepX <= this.targetX) {
            xDone = true;
            this.cameraX = this.targetX;
         } else {
            this.cameraX += this.scrollStepX;
         }
         if (this.scrollStepY >= 0) {
            if (this.scrollStepY == 0 || this.cameraY + this.scrollStepY >= this.targetY) {
               yDone = true;
               this.cameraY = this.targetY;
            } else {
               this.cameraY += this.scrollStepY;
            }
         } else if (this.cameraY + this.scrollStepY <= this.targetY) {
            yDone = true;
            this.cameraY = this.targetY;
         } else {
            this.cameraY += this.scrollStepY;
         }
         if (xDone) {
            if (yDone) {
               this.scrolling = false;
            }
         }
      } else {
         // Actors advance only while the camera is still; they are visited in Hashtable order,
         // which is unspecified.
         Enumeration keys = actorRegistry.keys();

         while(keys.hasMoreElements()) {
            ((Unit)actorRegistry.get(keys.nextElement())).update();
         }
      }

   }

   /**
    * Only the width and height are stored; x and y are not kept. centerOn uses the width and paint
    * the height.
    */
   public final void setViewport(int x, int y, int width, int height) {
      this.viewWidth = width;
      this.viewHeight = height;
   }

}
