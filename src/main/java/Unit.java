/*
 * Models one battle unit on a staggered tile grid: its level-based stats, grid cell, pixel
 * position and a frame-driven state machine selected by mode and, in mode 2, by action. Entry
 * points such as takeHit, castSkill, setPath, trigger and startFlash switch the state. update
 * advances movement once per tick, and paint draws the pose for the current state while also
 * advancing most animation counters, so both must keep being called for a state to finish. While
 * on the map the unit writes its id into the shared overlay and keeps the value it covered,
 * restoring it when it leaves a cell. Stats persist through a record store named after kind.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Unit {
    public byte attack;
    public byte exp;
    public byte hp = 0;
    public byte level;
    public byte mp = 0;
    /**
     * Sub-state read only while mode is 2: 2 follows the path from setPath, 4 is the plain attack,
     * 5 the hit reaction, 6 the trap stun and 7 the skill attack.
     */
    public byte action;
    public Animation sprite;
    public boolean casting;
    public byte frame;
    public byte variant;
    private byte timer;
    public boolean hitShown;
    private byte textOffset;
    public byte pendingDirection;
    private byte frameCount;
    public byte trapEffect;
    private byte damage;
    public boolean done;
    public boolean placed;
    public boolean sleeping;
    public boolean hit;
    public boolean berserk;
    public boolean stunned;
    public boolean trapped;
    private boolean trappable;
    public byte yOffset;
    private TileMap map;
    public boolean moving;
    /**
     * Toggled on every third call of drawSprite with animate true and of update; the death blink
     * draws the unit only on calls where it is true.
     */
    private boolean flip;
    private int animTicks;
    private Vector path;
    public byte petIndex;
    public boolean selected;
    /**
     * Overlay value this unit covered when it entered its cell; Byte.MIN_VALUE stands for no other
     * marker, which placeOnMap tests and setTile writes back on leaving.
     */
    public byte savedTile;
    private byte savedMode;
    private byte savedAction;
    public boolean flashing;
    private byte prevMode;
    private byte duration;
    private byte counter;
    private byte effectFrame;
    private byte effectTick;
    public int targetX;
    public int targetY;
    public byte range;
    public int pixelX;
    public int pixelY;
    public int power;
    public Unit target;
    public byte kind;
    public int col;
    public int row;
    public boolean hitPending;
    /**
     * Top-level state: 0 draws the base pose, 1 lets walk move by keys, 2 runs the current action,
     * 3 the death sequence, 4 drawFlash and 5 the pose set by startDefend.
     */
    public byte mode;
    public byte stepCount;
    /**
     * True while no key direction is pending; setDirection clears it and walk sets it again when
     * the next cell is blocked.
     */
    public boolean idle;
    private byte blinkTick;
    public boolean triggered;
    public byte trapType;
    public byte unitId;
    public byte direction;

    /**
     * The four stat tables are indexed by level, so level has to stay within 0 to 9 wherever they
     * are read; the two display tables below have 12 entries.
     */
    public static final byte[] hpTable = new byte[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 99};

    public static final byte[] mpTable = new byte[]{2, 4, 8, 12, 16, 20, 24, 28, 32, 40};
    /**
     * These two feed only the text that rises over a dying enemy in paint.
     */
    public static final byte[] mpDisplayTable = new byte[]{2, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static final byte[] expDisplayTable = new byte[]{3, 5, 7, 10, 10, 10, 10, 10, 10, 10, 10, 10};

    public static final byte[] attackTable = new byte[]{3, 7, 10, 13, 17, 20, 23, 27, 30, 33};
    public static final byte[] expTable = new byte[]{10, 20, 40, 80, 120, 80, 99, 120, 120, 120};

    public Unit(TileMap game, byte id, byte type) {
        this.attack = 0;
        this.level = 0;
        this.exp = 0;
        // A new unit starts at column 5, row 23, facing direction 0, until it is placed elsewhere.
        this.col = 5;
        this.row = 23;
        this.stepCount = 0;
        this.idle = true;
        this.direction = 0;
        this.range = 7;
        this.textOffset = 0;
        this.savedTile = Byte.MIN_VALUE;
        this.trapType = -1;
        this.petIndex = -1;
        this.map = game;
        this.unitId = id;
        this.kind = type;
        this.mode = 0;
        // Only kind -3 gets a non-default variant.
        switch (type) {
            case -3: {
                this.variant = 1;
            }
        }
    }

    /**
     * prevMode is kept so endMove can return to it; the sound is skipped while a script runs.
     */
    public final void startDefend() {
        this.counter = 0;
        this.prevMode = this.mode;
        this.mode = 5;
        if (!BattleCanvas.scriptRunning) {
            this.map.game.effectSound.play(4, 1);
        }
    }

    /**
     * Resetting timer and textOffset restarts the death sequence that paint steps through, one
     * stage per painted frame.
     */
    public final void startDeath() throws Exception {
        this.mode = 3;
        this.timer = 0;
        this.textOffset = 0;
    }

    public final void remove() {
        // The covered tile is restored before the lists are touched, while col and row still point
        // at the unit's cell.
        this.setTile(this.savedTile);
        TileMap.actorRegistry.remove("" + this.unitId);
        this.map.party.removeElement(this);
        this.map.enemies.removeElement(this);
    }

    public final void paint(Graphics graphics, int x, int y, byte shadow) {
        // Screen position is the pixel position plus the map camera plus the caller's offset,
        // raised by shadow pixels; that amount is kept in yOffset.
        int drawX = this.pixelX + this.map.cameraX + x;
        int drawY = this.pixelY + this.map.cameraY + y - shadow;
        this.yOffset = shadow;
        if (this.mode != 3) {
            graphics.drawImage(BattleCanvas.shadowImage, drawX - 8, drawY - 3, 0);
        }
        switch (this.mode) {
            case 0: {
                this.drawSprite(graphics, drawX, drawY, this.direction, true);
                break;
            }
            case 1: {
                this.drawIdle(graphics, drawX, drawY);
                break;
            }
            case 5: {
                this.drawHit(graphics, drawX, drawY);
                break;
            }
            case 2: {
                switch (this.action) {
                    case 5: {
                        this.drawHitReaction(graphics, drawX, drawY, true);
                        break;
                    }
                    case 2: {
                        this.drawIdle(graphics, drawX, drawY);
                        break;
                    }
                    case 4: {
                        this.drawAttack(graphics, drawX, drawY);
                        break;
                    }
                    case 7: {
                        this.drawSkill(graphics, drawX, drawY);
                        break;
                    }
                    case 6: {
                        this.drawStun(graphics, drawX, drawY);
                        break;
                    }
                }
                break;
            }
            case 4: {
                this.drawFlash(graphics, drawX, drawY);
                break;
            }
            case 3: {
                // Death timeline by timer: 0 to 5 blink through flip, 6 and 7 show the dead frame,
                // and from 8 on the reward text rises or the unit is marked done at once. timer
                // keeps counting after done is set.
                if (this.timer <= 5) {
                    if (this.flip) {
                        this.drawSprite(graphics, drawX, drawY, this.direction, false);
                    }
                    this.flip = !this.flip;
                } else if (this.timer <= 6) {
                    BattleCanvas.deadImage.drawFrame(graphics, drawX - 8, drawY - 32, 1, 1);
                } else if (this.timer <= 7) {
                    BattleCanvas.deadImage.drawFrame(graphics, drawX - 8, drawY - 32, 1, 1);
                } else if (this.timer >= 8) {
                    if (!BattleCanvas.scriptRunning && this.map.enemies.contains(this)) {
                        BattleCanvas.drawText(graphics, "\u7ecf\u9a8c " + expDisplayTable[this.level], drawX - 7, drawY - 17 - this.textOffset, 0xFFFF00, true);
                        BattleCanvas.drawText(graphics, "\u6cd5\u529b " + mpDisplayTable[this.level], drawX - 7, drawY - this.textOffset, 0xFFFF00, true);
                        // textOffset grows by 2 per frame, 2, 4 up to 16, so done is set on the
                        // eighth frame of the text stage.
                        this.textOffset+=2;
                        if (this.textOffset >= 15) {
                            this.done = true;
                        }
                    } else {
                        this.done = true;
                    }
                }
                ++this.timer;
                break;
            }
        }
        // Status marks are drawn above the unit in every mode, with sleep and stun using different
        // frames of the same sprite.
        if (this.sleeping) {
            this.map.game.sleepSprite.drawFrame(graphics, drawX - 5, drawY - 45, 1, 2);
        }
        if (this.stunned) {
            this.map.game.sleepSprite.drawFrame(graphics, drawX - 10, drawY - 45, 1, 3);
        }
    }

    private void drawAttack(Graphics graphics, int x, int y) {
        this.sprite.frameStep = 1;
        // Directions 0 and 3 share one action, as do 2 and 1, the second of each pair mirrored;
        // drawSprite, drawIdle, drawHit and drawHitReaction follow the same pairing.
        switch (this.direction) {
            case 0: {
                this.sprite.setAction(5);
                this.sprite.draw(graphics, x, y);
                break;
            }
            case 1: {
                this.sprite.setAction(4);
                this.sprite.drawFlipped(graphics, x, y);
                break;
            }
            case 3: {
                this.sprite.setAction(5);
                this.sprite.drawFlipped(graphics, x, y);
                break;
            }
            case 2: {
                this.sprite.setAction(4);
                this.sprite.draw(graphics, x, y);
                break;
            }
        }
        // Damage lands on frame 1 only, so the target's hit reaction starts before this swing
        // ends.
        if (this.frame == 1) {
            this.target.takeHit((byte) this.power);
            if (!BattleCanvas.scriptRunning) {
                this.map.game.effectSound.play(2, 1);
            }
        }
        // Frames 0 to 4 play, five painted frames; at frame 4 the unit returns to mode 1 and frame
        // stays at 4.
        if (this.frame >= 4) {
            this.casting = false;
            this.mode = 1;
            return;
        }
        ++this.frame;
    }

    private void drawSkill(Graphics graphics, int x, int y) {
        this.sprite.frameStep = 1;
        // Skill timeline: the screen flashes white on frames 9 and 10, damage and sound land on
        // frame 13, and the unit returns to mode 1 at frame 20. The fill is drawn before the
        // sprite, so the sprite stays visible over it.
        if (this.frame == 13) {
            this.target.takeHit((byte) this.power);
        } else if (this.frame >= 9 && this.frame <= 10) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
        }
        switch (this.direction) {
            case 0: {
                this.sprite.setAction(9);
                this.sprite.draw(graphics, x, y);
                break;
            }
            case 1: {
                this.sprite.setAction(8);
                this.sprite.drawFlipped(graphics, x, y);
                break;
            }
            case 3: {
                this.sprite.setAction(9);
                this.sprite.drawFlipped(graphics, x, y);
                break;
            }
            case 2: {
                this.sprite.setAction(8);
                this.sprite.draw(graphics, x, y);
                break;
            }
        }
        if (!BattleCanvas.scriptRunning) {
            switch (this.frame) {
                case 13: {
                    this.map.game.effectSound.play(7, 1);
                    break;
                }
            }
        }
        if (this.frame >= 20) {
            this.casting = false;
            this.mode = 1;
            return;
        }
        ++this.frame;
    }

    private void drawHit(Graphics graphics, int x, int y) {
        this.sprite.frameStep = -1;
        try {
            switch (this.direction) {
                case 2: {
                    this.sprite.setAction(10);
                    this.sprite.draw(graphics, x, y);
                    break;
                }
                case 0: {
                    this.sprite.setAction(11);
                    this.sprite.draw(graphics, x, y);
                    break;
                }
                case 1: {
                    this.sprite.setAction(10);
                    this.sprite.drawFlipped(graphics, x, y);
                    break;
                }
                case 3: {
                    this.sprite.setAction(11);
                    this.sprite.drawFlipped(graphics, x, y);
                    break;
                }
            }
        }
        catch (Exception ex) {
            // If the hit pose cannot be drawn, the base pose is drawn instead so the unit does not
            // vanish.
            ex.printStackTrace();
            this.drawSprite(graphics, x, y, this.direction, false);
        }
    }

    private void drawHitReaction(Graphics graphics, int x, int y, boolean restore) {
        this.sprite.frameStep = 1;
        // The hit pose shows for frameCount 0 to 2, three frames, and the base pose after that.
        if (this.frameCount <= 2) {
            switch (this.direction) {
                case 2: {
                    this.sprite.setAction(6);
                    this.sprite.draw(graphics, x, y);
                    break;
                }
                case 0: {
                    this.sprite.setAction(7);
                    this.sprite.draw(graphics, x, y);
                    break;
                }
                case 1: {
                    this.sprite.setAction(6);
                    this.sprite.drawFlipped(graphics, x, y);
                    break;
                }
                case 3: {
                    this.sprite.setAction(7);
                    this.sprite.drawFlipped(graphics, x, y);
                    break;
                }
            }
        } else {
            this.drawSprite(graphics, x, y, this.direction, true);
        }
        if (this.hitPending && !this.hitShown) {
            this.hitShown = true;
        }
        // The damage number climbs one pixel per frame for 11 frames; Math.abs shows a negative
        // damage value without its sign.
        if (this.animTicks <= 10) {
            BattleCanvas.drawText(graphics, "" + Math.abs(this.damage), x - 5, y - this.animTicks - 30, 0, false);
        }
        // After 10 frames the mode and action saved by takeHit come back; trigger's stun relies on
        // this to resume action 6.
        if (restore && this.frameCount >= 10) {
            this.action = this.savedAction;
            this.mode = this.savedMode;
            this.hit = false;
            this.hitShown = false;
        }
        ++this.frameCount;
        ++this.animTicks;
        // hitPending lasts one painted frame after takeHit.
        this.hitPending = false;
    }

    /**
     * frameCount also advances inside drawHitReaction. With effect 1 it therefore grows by 2 per
     * frame and reaches 30 sooner.
     */
    private void drawStun(Graphics graphics, int x, int y) {
        if (this.trapEffect == 1) {
            this.drawHitReaction(graphics, x, y, false);
        } else {
            this.drawSprite(graphics, x, y, this.direction, true);
        }
        this.drawEffect(graphics, x - 5, y, this.trapEffect);
        ++this.frameCount;
        if (this.frameCount >= 30) {
            this.mode = 0;
            this.trapped = false;
        }
    }

    /**
     * Alternates the hit pose and the plain sprite each frame until counter reaches duration, then
     * returns to the mode saved by startFlash.
     */
    private void drawFlash(Graphics graphics, int x, int y) {
        if (this.counter % 2 == 0) {
            this.drawHit(graphics, x, y);
        } else {
            this.drawSprite(graphics, x, y, this.direction, false);
        }
        if (this.counter >= this.duration) {
            this.mode = this.prevMode;
            this.flashing = false;
        }
        ++this.counter;
    }

    public final void drawSprite(Graphics graphics, int x, int y, byte dir, boolean animate) {
        switch (dir) {
            case 2: {
                this.sprite.setAction(0);
                this.sprite.draw(graphics, x, y);
                break;
            }
            case 0: {
                this.sprite.setAction(1);
                this.sprite.draw(graphics, x, y);
                break;
            }
            case 1: {
                this.sprite.setAction(0);
                this.sprite.drawFlipped(graphics, x, y);
                break;
            }
            case 3: {
                this.sprite.setAction(1);
                this.sprite.drawFlipped(graphics, x, y);
                break;
            }
        }
        // With animate, flip toggles every third call: blinkTick counts 0, 1, 2 and then resets.
        if (animate) {
            if (this.blinkTick >= 2) {
                this.blinkTick = 0;
                this.flip = !this.flip;
            } else {
                ++this.blinkTick;
            }
        }
    }

    public final void drawEffect(Graphics graphics, int x, int y, byte effect) {
        switch (effect) {
            case 1: {
                this.map.game.fireAnim.draw(graphics, x, y);
                break;
            }
            case 3: {
                // Effect 3 draws sprite frames 1 to 3 and holds each for three calls: effectTick
                // counts 0, 1, 2, and the frame advances on the third, wrapping after 2.
                this.map.game.puzzleSprite.drawFrame(graphics, x - 20, y - 30, 1, this.effectFrame + 1);
                if (this.effectTick >= 2) {
                    if (this.effectFrame >= 2) {
                        this.effectFrame = 0;
                    } else {
                        ++this.effectFrame;
                    }
                    this.effectTick = 0;
                    break;
                }
                ++this.effectTick;
                break;
            }
            case 2: {
                this.map.game.iceAnim.draw(graphics, x, y);
                break;
            }
            default: {
                this.map.game.fireAnim.draw(graphics, x, y);
            }
        }
    }

    private void drawIdle(Graphics graphics, int x, int y) {
        switch (this.direction) {
            case 2: {
                this.sprite.setAction(2);
                this.sprite.draw(graphics, x, y);
                return;
            }
            case 0: {
                this.sprite.setAction(3);
                this.sprite.draw(graphics, x, y);
                return;
            }
            case 1: {
                this.sprite.setAction(2);
                this.sprite.drawFlipped(graphics, x, y);
                return;
            }
            case 3: {
                this.sprite.setAction(3);
                this.sprite.drawFlipped(graphics, x, y);
                return;
            }
        }
    }

    public final void placeOnGrid(boolean snap) {
        this.placed = true;
        this.map.centerOn((byte)this.col, (byte)this.row, false);
        // Target is the centre of a cell on a staggered grid whose rows sit half a tile apart. For
        // example, with tileWidth 32 and tileHeight 16, col 5 and row 23: targetX = 160 + 16 + 16
        // = 192 and targetY = 184 + 8 = 192.
        this.targetX = this.col * this.map.tileWidth + this.map.tileWidth / 2;
        this.targetY = this.row * (this.map.tileHeight / 2) + this.map.tileHeight / 2;
        // odd rows are shifted by half a tile
        if (this.row % 2 != 0) {
            this.targetX += this.map.tileWidth / 2;
        }
        // Without snap only the target changes, and pixelX and pixelY keep their old values.
        if (snap) {
            this.pixelX = this.targetX;
            this.pixelY = this.targetY;
        }
    }

    /**
     * Saves mode and action so drawHitReaction can restore them after the hit reaction. hp uses
     * byte arithmetic with no floor and may go negative. While a script runs, hp is left unchanged.
     */
    public final void takeHit(byte damage) {
        this.hit = true;
        this.savedMode = this.mode;
        this.savedAction = this.action;
        this.damage = damage;
        this.animTicks = 0;
        this.mode = 2;
        this.action = 5;
        this.hitPending = true;
        this.frameCount = 0;
        if (!BattleCanvas.scriptRunning) {
            this.hp -= damage;
        }
    }

    /**
     * Unlike placeOnGrid, this writes the unit's id into the overlay and always snaps, but leaves
     * the camera and placed untouched.
     */
    public final void reposition() {
        this.targetX = this.col * this.map.tileWidth + this.map.tileWidth / 2;
        this.targetY = this.row * (this.map.tileHeight / 2) + this.map.tileHeight / 2;
        if (this.row % 2 != 0) {
            this.targetX += this.map.tileWidth / 2;
        }
        this.placeOnMap(this.unitId);
        this.pixelX = this.targetX;
        this.pixelY = this.targetY;
    }

    /**
     * Keys count only in modes 0 and 1; keyCode is ignored, and action must be a Canvas game
     * action.
     */
    public final void handleKey(int keyCode, int action) {
        switch (this.mode) {
            case 0:
            case 1: {
                this.setDirection(action);
                break;
            }
        }
    }

    /**
     * Once idle is true, walk stops at the end of the current cell.
     */
    public final void resetTurn() {
        this.idle = true;
    }

    /**
     * Input is accepted only between steps. Game actions LEFT, UP, RIGHT and DOWN map to directions
     * 2, 0, 3 and 1. Any other action still sets mode 1 but leaves idle true, so walk drops back to
     * mode 0.
     */
    private void setDirection(int action) {
        if (!this.idle || this.stepCount != 0) {
            return;
        }
        this.mode = 1;
        switch (action) {
            case Canvas.LEFT: {
                this.idle = false;
                this.direction = 2;
                break;
            }
            case Canvas.UP: {
                this.idle = false;
                this.direction = 0;
                break;
            }
            case Canvas.RIGHT: {
                this.idle = false;
                this.direction = 3;
                break;
            }
            case Canvas.DOWN: {
                this.idle = false;
                this.direction = 1;
                break;
            }
        }
    }

    /**
     * Moves the pixel position one sub-step of dx and dy in the facing direction and, at the
     * sub-step where the cell changes, moves the overlay marker to the new col and row. Direction
     * 0 moves up-left on screen, 3 up-right, 1 down-right and 2 down-left.
     */
    private void step(boolean canPlace, byte step, byte lastStep, byte dx, byte dy) {
        switch (this.direction) {
            case 0: {
                // While placed, the camera moves by the opposite amount, so the unit's screen
                // position stays fixed and the map scrolls under it.
                if (this.placed) {
                    this.map.cameraY += dy;
                    this.map.cameraX += dx;
                }
                this.pixelX -= dx;
                this.pixelY -= dy;
                // Upward moves change cell on the last sub-step and downward moves on the first,
                // so going down the unit holds the new cell for the whole step.
                if (step != lastStep) {
                    return;
                }
                if (canPlace) {
                    this.setTile(this.savedTile);
                    // Staggered rows: going up-left from an even row the neighbour is col - 1,
                    // while from an odd row col stays the same; the other directions mirror this.
                    this.col = this.row % 2 == 0 ? this.col - 1 : this.col;
                    --this.row;
                    this.placeOnMap(this.unitId);
                    return;
                }
                return;
            }
            case 3: {
                if (this.placed) {
                    this.map.cameraY += dy;
                    this.map.cameraX -= dx;
                }
                this.pixelY -= dy;
                this.pixelX += dx;
                if (step == lastStep && canPlace) {
                    this.setTile(this.savedTile);
                    this.col = this.row % 2 == 0 ? this.col : this.col + 1;
                    --this.row;
                    this.placeOnMap(this.unitId);
                    return;
                }
                return;
            }
            case 1: {
                if (this.placed) {
                    this.map.cameraY -= dy;
                    this.map.cameraX -= dx;
                }
                this.pixelY += dy;
                this.pixelX += dx;
                if (step != 0) {
                    return;
                }
                if (canPlace) {
                    this.setTile(this.savedTile);
                    this.col = this.row % 2 == 0 ? this.col : this.col + 1;
                    ++this.row;
                    this.placeOnMap(this.unitId);
                    return;
                }
                return;
            }
            case 2: {
                if (this.placed) {
                    this.map.cameraY -= dy;
                    this.map.cameraX += dx;
                }
                this.pixelY += dy;
                this.pixelX -= dx;
                if (step != 0) {
                    return;
                }
                if (canPlace) {
                    this.setTile(this.savedTile);
                    this.col = this.row % 2 == 0 ? this.col - 1 : this.col;
                    ++this.row;
                    this.placeOnMap(this.unitId);
                    return;
                }
                return;
            }
        }
    }

    /**
     * A true result from stepBlocked at the start of a step ends the walk and sets idle, so
     * setDirection accepts input again.
     */
    private void walk() {
        if (this.idle && this.stepCount == 0) {
            this.mode = 0;
            return;
        }
        // stepBlocked is honoured only at a cell boundary; a step already begun finishes.
        boolean stepBlocked = this.map.stepBlocked(this.col, this.row, this.direction, true);
        if (stepBlocked && this.stepCount == 0) {
            this.mode = 0;
            this.idle = true;
            return;
        }
        // Sub-steps per cell are tileHeight/4. With tileHeight 16, step is 3, and four calls of 4
        // by 2 pixels cover 16 by 8, the half-tile offset between rows in placeOnGrid when
        // tileWidth is 32.
        byte step = (byte)(this.map.tileHeight / 4 - 1);
        this.step(true, this.stepCount, step, (byte)4, (byte)2);
        if (this.stepCount >= step) {
            this.stepCount = 0;
            return;
        }
        ++this.stepCount;
    }

    public final void startFlash(byte duration) {
        this.flashing = true;
        this.counter = 0;
        this.prevMode = this.mode;
        this.mode = 4;
        this.duration = duration;
    }

    public final void load() {
        try {
            // Each kind opens its own store, named by the kind value.
            RecordStore rs = new RecordStore();
            rs.open("" + this.kind);
            // The defaults for the later keys come from the tables at the level just read, so
            // level must be read first.
            this.level = (byte)RecordStore.getInt("level", 1);
            this.hp = (byte)RecordStore.getInt("hp", hpTable[this.level]);
            this.mp = (byte)RecordStore.getInt("mp", mpTable[this.level]);
            this.attack = (byte)RecordStore.getInt("at", attackTable[this.level]);
            this.exp = (byte)RecordStore.getInt("exp", expTable[this.level]);
            this.trapType = (byte)RecordStore.getInt("trap", -1);
            this.petIndex = (byte)RecordStore.getInt("pet", -1);
            rs.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void update() {
        switch (this.mode) {
            case 1: {
                this.walk();
                break;
            }
            case 2: {
                switch (this.action) {
                    case 2: {
                        // An empty path ends the move and hands control back to walk in mode 1.
                        int pathLen = this.path.size();
                        if (pathLen <= 0) {
                            this.mode = 1;
                            this.moving = false;
                            return;
                        }
                        // Facing is chosen once per cell, toward path element 0, which is a byte
                        // pair of col and row.
                        if (this.stepCount == 0) {
                            byte[] cell = (byte[])this.path.elementAt(0);
                            this.direction = TileMap.turnDirection((byte)this.col, (byte)this.row, cell[0], cell[1]);
                        }
                        byte cellFlag = 0;
                        // Path moves use a fixed four sub-steps per cell, stepCount 0 to 3,
                        // independent of tileHeight.
                        this.step(true, this.stepCount, (byte)3, (byte)4, (byte)2);
                        if (this.stepCount >= 3) {
                            // Only trappable units check cellFlags. A nonzero flag halts
                            // the unit in mode 0 with the effect stored, and the cell is still
                            // dropped from the path.
                            if (this.trappable && (cellFlag = this.map.cellFlags[this.col][this.row]) != 0) {
                                this.triggered = true;
                                this.trapEffect = cellFlag;
                                this.mode = 0;
                            }
                            this.path.removeElementAt(0);
                            this.stepCount = 0;
                            break;
                        }
                        ++this.stepCount;
                        break;
                    }
                }
                break;
            }
        }
        // flip toggles every third update whatever the mode.
        if (this.blinkTick >= 2) {
            this.blinkTick = 0;
            this.flip = !this.flip;
        } else {
            ++this.blinkTick;
        }
    }

    public final void save() {
        try {
            RecordStore rs = new RecordStore();
            rs.open("" + this.kind);
            // Values are stored as decimal strings under the same keys load reads.
            rs.put("hp", "" + this.hp);
            rs.put("mp", "" + this.mp);
            rs.put("at", "" + this.attack);
            rs.put("exp", "" + this.exp);
            rs.put("level", "" + this.level);
            rs.put("trap", "" + this.trapType);
            rs.put("pet", "" + this.petIndex);
            rs.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void setTile(byte tile) {
        // overlay is a row-major array with mapCols entries per row.
        this.map.overlay[this.row * this.map.mapCols + this.col] = tile;
    }

    public final void setLevel(byte level) {
        // exp is left as it was; only hp, mp and attack follow the new level.
        this.hp = hpTable[level];
        this.mp = mpTable[level];
        this.attack = attackTable[level];
        this.level = level;
    }

    public final void initLevel(byte level, boolean trappable) {
        this.trappable = trappable;
        this.setLevel(level);
    }

    public final void placeOnMap(byte marker) {
        // The covered value is saved before the marker is written so setTile can put it back. If
        // another unit's id was there, that unit becomes map.selection, found by its id string in
        // actorRegistry.
        this.savedTile = this.map.overlay[this.row * this.map.mapCols + this.col];
        if (this.savedTile != Byte.MIN_VALUE) {
            this.map.selection = (Unit)TileMap.actorRegistry.get("" + this.savedTile);
            this.map.selectX = (byte)this.col;
            this.map.selectY = (byte)this.row;
            // The selection offset is 5 pixels for directions 0 and 1 and -5 for 2 and 3.
            this.map.selectOffsetX = this.direction == 0 || this.direction == 1 ? (byte)5 : (byte)-5;
            this.map.selectOffsetY = -3;
        } else {
            this.map.selection = null;
        }
        this.map.overlay[this.row * this.map.mapCols + this.col] = marker;
    }

    public final void castSkill(boolean critical, Unit target, int power) {
        this.target = target;
        // A critical cast doubles power and plays the skill animation, action 7; otherwise it
        // plays action 4 at normal power. Damage is applied later from paint, cast to byte.
        this.power = (critical ? power * 2 : power);
        this.casting = true;
        this.action = critical ? (byte)7 : (byte)4;
        this.mode = 2;
        this.frame = 0;
    }

    public final void setPath(Vector path) {
        // The vector is kept, not copied, and update removes cells from its front as they are
        // reached, so the caller's vector empties too.
        this.path = path;
        this.mode = 2;
        this.action = 2;
        this.moving = true;
        this.stepCount = 0;
    }

    /**
     * Stops the effect track played last and restores the mode saved by startDefend or
     * startFlash.
     */
    public final void endMove() {
        this.map.game.effectSound.stop();
        this.mode = this.prevMode;
    }

    public final void trigger(byte damage) {
        // The trap flag is cleared first so the cell does not fire again.
        this.map.cellFlags[this.col][this.row] = 0;
        this.hit = true;
        this.damage = damage;
        this.animTicks = 0;
        this.mode = 2;
        this.action = 6;
        this.frameCount = 0;
        this.trapped = true;
        this.effectTick = 0;
        this.triggered = false;
        // With effect 1, takeHit saves mode 2 and action 6 and then switches to action 5: the unit
        // shows the hit reaction for ten frames, returns to the stun and loses hp. Other effects
        // stun without reducing hp.
        if (this.trapEffect == 1) {
            this.takeHit(damage);
        }
    }
}
