/*
 * Checks battle rules by calling BattleCanvas's private methods and fields through GameDriver's
 * reflection helpers, painting into the off-screen Graphics g. setUpCanvas starts the MIDlet once,
 * loads its images, gives the canvas a MidiPlayer built from an empty name list and the
 * DirectGraphics for g. Before every test, loadMap rebuilds the level 1 TileMap and fetches the
 * hero (kind -2) and an enemy (kind -7), so no test sees another's moves or hp. Tests move units
 * with place and behindHero and drive stepTurn one frame at a time, bounding each loop at 200
 * frames so that a stuck state fails an assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

import com.nokia.mid.ui.DirectUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the MIDlet's canvas with the real level 1 map (before the jobs
 * run; the canvas is not shown meanwhile).
 */
public class BattleRulesTest extends GameDriver {
    static BattleCanvas c;
    Unit hero;
    Unit enemy;

    @BeforeClass
    public static void setUpCanvas() throws Exception {
        c = start();
        call(c, "loadImages", new Object[0]);
        // Built from an empty name list; the canvas needs an effectSound before any test runs turn
        // steps.
        c.effectSound = new MidiPlayer(new String[0]);
        BattleCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
    }

    @AfterClass
    public static void tearDown() {
        // The canvas is a static in GameDriver and is shared with later test classes in the same
        // JVM, so the map and sound this class set are dropped.
        c.battleMap = null;
        c.effectSound = null;
    }

    @Before
    public void loadMap() throws Exception {
        c.levelIndex = 1;
        // The registry is static, so it is emptied before each fresh load to keep anything
        // registered by an earlier test from carrying over.
        TileMap.actorRegistry.clear();
        c.battleMap = new TileMap();
        c.battleMap.loadAssets(c, "/res/level1.mpd");
        c.battleMap.loadMap("/res/level1.bin", 1, false);
        c.battleMap.setViewport(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
        hero = unit(-2);
        enemy = unit(-7);
        // The hero is the selected unit unless a test selects another one.
        c.selectedUnit = hero;
    }

    static Object run(String method, Object a) throws Exception {
        return call(c, method, new Object[] {a});
    }

    static Object run(String method, Object a, Object b) throws Exception {
        return call(c, method, new Object[] {a, b});
    }

    /**
     * Wraps an int as a Byte for reflective calls whose parameters are byte; values above 127 wrap
     * around, so 200 becomes -56.
     */
    static Byte b(int value) {
        return new Byte((byte) value);
    }

    /**
     * indexOfCell is static, so the class is passed as the target; the result is -1 when the cell
     * is not in the list, and also for a null list, as the move-area test shows.
     */
    static int index(byte[][] cells, int col, int row) throws Exception {
        return ((Integer) call(BattleCanvas.class, "indexOfCell", new Object[] {cells, b(col), b(row)})).intValue();
    }

    /**
     * Null slots are skipped, so the result is the number of cells actually stored.
     */
    static int count(byte[][] cells) {
        int n = 0;
        for (int i = 0; i < cells.length; i++) {
            n += cells[i] == null ? 0 : 1;
        }
        return n;
    }

    @Test
    public void objectMasksBlockTheirCells() {
        TileMap map = c.battleMap;
        // (11, 4) lies among blocked cells but is open, so a mask blocks only its own cells; with
        // the last argument true, the hero's own cell also counts as blocked.
        assertTrue(map.isBlocked(2, 2, false));
        assertTrue(map.isBlocked(11, 5, false));
        assertTrue(map.isBlocked(12, 4, false));
        assertTrue(map.isBlocked(11, 3, false));
        assertFalse(map.isBlocked(11, 4, false));
        assertFalse(map.isBlocked(6, 16, false));
        assertTrue(map.isBlocked(hero.col, hero.row, true));
        assertTrue(map.stepBlocked(0, 0, (byte) 0, false));
    }

    @Test
    public void moveAreaIsADiamondOfOpenCells() throws Exception {
        // From (4, 28) with a move of 5, twelve cells are reachable and each gets a marker. The
        // unit's own cell is left out, and (6, 28), two columns over, is out of reach, while (4,
        // 26), two rows up, is in reach.
        place(hero, 4, 28);
        run("buildMoveArea", hero, b(5));
        byte[][] cells = c.reachableCells;
        assertEquals(12, count(cells));
        assertEquals(12, c.battleMap.markers.size());
        assertEquals(-1, index(cells, 4, 28));
        assertTrue(index(cells, 4, 26) >= 0);
        assertTrue(index(cells, 5, 28) >= 0);
        assertEquals(-1, index(cells, 6, 28));
        assertEquals(-1, index(null, 4, 26));
    }

    @Test
    public void pathsStepBetweenNeighboursAroundObjects() throws Exception {
        place(hero, 11, 6);
        run("buildMoveArea", hero, b(7));
        assertTrue(index(c.reachableCells, 11, 5) >= 0);
        // (11, 5), which objectMasksBlockTheirCells shows is blocked, is still listed in
        // reachableCells but gets no marker; markers are keyed "col:row".
        assertNull(c.battleMap.markers.get("11:5"));
        // findPathWithRetry takes the target's index in reachableCells. The returned path leaves
        // out the start, so the walk begins at the hero's cell (11, 6) and must end on (11, 4).
        Vector path = (Vector) run("findPathWithRetry", new Integer(index(c.reachableCells, 11, 4)), b(7));
        assertNotNull(path);
        int col = 11, row = 6;
        for (int i = 0; i < path.size(); i++) {
            byte[] cell = (byte[]) path.elementAt(i);
            byte dir = TileMap.turnDirection((byte) col, (byte) row, cell[0], cell[1]);
            byte[] step = c.battleMap.boundedStepCell(col, row, dir);
            assertEquals(step[0], cell[0]);
            assertEquals(step[1], cell[1]);
            assertFalse(c.battleMap.isBlocked(cell[0], cell[1], false));
            col = cell[0];
            row = cell[1];
        }
        assertEquals(11, col);
        assertEquals(4, row);
    }

    @Test
    public void facingFollowsTheStaggeredRows() {
        // Rows are staggered, so the same column offset means different directions on even and odd
        // rows: from row 10, (5, 11) is direction 1 and (4, 11) is direction 2, while from row 11
        // direction 1 is (6, 12). Cells farther off, such as (3, 16) or (7, 10), still map to one
        // of the four directions.
        assertEquals(1, TileMap.turnDirection((byte) 5, (byte) 10, (byte) 5, (byte) 11));
        assertEquals(2, TileMap.turnDirection((byte) 5, (byte) 10, (byte) 4, (byte) 11));
        assertEquals(1, TileMap.turnDirection((byte) 5, (byte) 11, (byte) 6, (byte) 12));
        assertEquals(0, TileMap.turnDirection((byte) 5, (byte) 11, (byte) 5, (byte) 10));
        assertEquals(3, TileMap.turnDirection((byte) 5, (byte) 10, (byte) 7, (byte) 10));
        assertEquals(2, TileMap.turnDirection((byte) 5, (byte) 10, (byte) 3, (byte) 16));
        assertEquals(3, TileMap.turnDirection((byte) 5, (byte) 11, (byte) 7, (byte) 11));
        assertEquals(0, TileMap.relativeDirection((byte) 2, (byte) 2));
        assertEquals(2, TileMap.relativeDirection((byte) 2, (byte) 3));
        assertEquals(1, TileMap.relativeDirection((byte) 0, (byte) 3));
    }

    @Test
    public void damageDependsOnTheSideStruck() throws Exception {
        // The ternary swaps the first two cases, so the hero faces 1, 0, 2 and 3 in turn against
        // an attacker with attack 10 facing 1. Facing the same way as the attacker takes the full
        // 10, facing 0 takes 3, and facing 2 or 3 takes 5.
        enemy.attack = 10;
        enemy.direction = 1;
        int[] expected = {10, 3, 5, 5};
        for (int dir = 0; dir < 4; dir++) {
            hero.direction = (byte) (dir == 0 ? 1 : dir == 1 ? 0 : dir);
            assertEquals(expected[dir], ((Integer) call(BattleCanvas.class, "facingDamage", new Object[] {enemy, hero})).intValue());
        }
    }

    @Test
    public void aCriticalStrikeDoublesTheDamage() throws Exception {
        // The enemy stands behind the hero with 50 hp. defender, criticalStrike and actionPending
        // are set reflectively and the fade is started; the hero is then turned toward the enemy,
        // so facingDamage gives the damage of one normal hit from that side.
        behindHero(enemy);
        enemy.hp = 50;
        set(c, "defender", enemy);
        set(c, "criticalStrike", Boolean.TRUE);
        set(c, "actionPending", Boolean.TRUE);
        call(c, "startFade", new Object[] {Boolean.TRUE});
        hero.direction = TileMap.turnDirection((byte) hero.col, (byte) hero.row, (byte) enemy.col, (byte) enemy.row);
        int damage = ((Integer) call(BattleCanvas.class, "facingDamage", new Object[] {hero, enemy})).intValue();
        c.battleMap.centerOn((byte) hero.col, (byte) hero.row, true);
        // State 8 is stepped for at most 200 frames, until it changes. The enemy must then have
        // lost twice the single-hit damage; for example, a hit of 6 leaves 50 - 12 = 38.
        c.nextState = 8;
        for (int i = 0; i < 200 && c.nextState == 8; i++) {
            run("stepTurn", g, hero);
        }
        assertEquals(50 - 2 * damage, enemy.hp);
    }

    @Test
    public void enemiesStrikeWalkToASideApproachOrSleep() throws Exception {
        Vector party = c.battleMap.party;
        behindHero(enemy);
        // judgeTurn returns a Byte choice. Next to the target it returns 1. Three rows away it
        // returns 2, sets strikeOnArrival and leaves a path whose last cell steps into the hero's
        // column. Twelve rows away it returns 3 with a path but no strike. With an empty party it
        // returns -1.
        assertEquals(1, ((Byte) run("judgeTurn", enemy, party)).intValue());

        place(enemy, hero.col, hero.row + 3);
        assertEquals(2, ((Byte) run("judgeTurn", enemy, party)).intValue());
        assertTrue(((Boolean) get(c, "strikeOnArrival")).booleanValue());
        byte[] last = (byte[]) c.pathCells.lastElement();
        assertEquals(hero.col, ((byte[]) c.battleMap.boundedStepCell(last[0], last[1], TileMap.turnDirection(last[0], last[1], (byte) hero.col, (byte) hero.row)))[0]);

        place(enemy, hero.col, hero.row + 12);
        assertEquals(3, ((Byte) run("judgeTurn", enemy, party)).intValue());
        assertFalse(((Boolean) get(c, "strikeOnArrival")).booleanValue());
        assertNotNull(c.pathCells);

        assertEquals(-1, ((Byte) run("judgeTurn", enemy, new Vector())).intValue());

        // The target on the map edge: the side behind it lies off the map.
        place(hero, 0, 10);
        hero.direction = 1;
        place(enemy, 0, 13);
        // Even with the hero on column 0 facing 1, the enemy three rows down still chooses to walk
        // and strike.
        assertEquals(2, ((Byte) run("judgeTurn", enemy, party)).intValue());
    }

    @Test
    public void attacksReachOnlyTheZonesWhichStopAtTheMapEdge() throws Exception {
        behindHero(enemy);
        // With the enemy right behind the hero, findAttackTarget moves to state 7. Firing at a far
        // unit's cell then leaves the state at 7, so attacks reach only the zone cells.
        call(c, "findAttackTarget", new Object[0]);
        assertEquals(7, c.nextState);
        Unit far = unit(-6);
        c.cursorCol = far.col;
        c.cursorRow = far.row;
        run("attackAtCursor", Boolean.FALSE);
        assertEquals(7, c.nextState);

        // Map index 2 of the same file replaces the battle, and the unit of kind -3 attacks from
        // column 0; zones[0][1] stays null there, since that cell would lie off the map.
        c.battleMap.loadMap("/res/level1.bin", 2, false);
        c.selectedUnit = unit(-3);
        place(c.selectedUnit, 0, 10);
        call(c, "findAttackTarget", new Object[0]);
        assertNull(c.zones[0][1]);
    }

    @Test
    public void aFlashLastsTheFramesAskedFor() {
        // startFlash(15) keeps flashing through exactly 15 paints and clears on the 16th, so the
        // count is the number of frames painted.
        c.battleMap.centerOn((byte) hero.col, (byte) hero.row, true);
        hero.startFlash((byte) 15);
        for (int i = 0; i < 15; i++) {
            c.battleMap.paint(g, BattleCanvas.directGraphics);
        }
        assertTrue(hero.flashing);
        c.battleMap.paint(g, BattleCanvas.directGraphics);
        assertFalse(hero.flashing);
    }

    @Test
    public void smallMapsLoadAndHolesWithoutObjectsAreBlocked() throws Exception {
        // Two 9 x 4 maps: the first with one object, the second with none and a hole at 1,1.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The test writes a byte map count, then for each map a byte width, a byte height, width *
        // height terrain bytes, an int object count with three bytes per object, and an int 0.
        // terrain[10] is row 1, column 1 in a 9-wide grid, since 10 = 1 * 9 + 1.
        out.writeByte(2);
        for (int objects = 1; objects >= 0; objects--) {
            out.writeByte(9);
            out.writeByte(4);
            byte[] terrain = new byte[36];
            terrain[10] = -1;
            out.write(terrain);
            out.writeInt(objects);
            // The three object bytes are written only for the first map; 3 * 0 writes nothing for
            // the second.
            out.write(new byte[] {0, 4, 2}, 0, 3 * objects);
            out.writeInt(0);
        }
        // Written next to the compiled test class, so that loadMap finds it as the classpath
        // resource /small.bin.
        File file = new File(new File(getClass().getResource("/BattleRulesTest.class").toURI()).getParentFile(), "small.bin");
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes.toByteArray());
        stream.close();
        TileMap map = c.battleMap;
        for (int index = 0; index < 2; index++) {
            map.loadMap("/small.bin", index, false);
            assertEquals(36, map.overlay.length);
            // Element 22, which is 2 * 9 + 4, reads 0 in the map that has an object and -128 in
            // the map that has none; overlay always covers all 36 cells.
            assertEquals(index == 0 ? 0 : -128, map.objectLayer[2 * 9 + 4]);
        }
        // The map loaded last has no objects, yet its -1 terrain cell at (1, 1) is blocked.
        assertTrue(map.isBlocked(1, 1, false));

        // Two one-byte streams in sequence check that readBytes collects the second byte across
        // the stream boundary instead of stopping after the first piece.
        DataInputStream pieces = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(new byte[] {1}), new ByteArrayInputStream(new byte[] {2})));
        assertEquals(2, TileMap.readBytes(pieces, 2)[1]);
    }

    @Test
    public void aScrollThatStartsUnderFourPixelsShortEndsAndUnitsMoveAgain() {
        TileMap map = c.battleMap;
        // Centring at once, moving the camera by one pixel each way and then centring without the
        // immediate flag starts a one-pixel scroll. After 8 updates the scroll must be over, and
        // the enemy's one-step path must be done.
        map.centerOn((byte) enemy.col, (byte) enemy.row, true);
        map.cameraX -= 1;
        map.cameraY -= 1;
        map.centerOn((byte) enemy.col, (byte) enemy.row, false);
        Vector path = new Vector();
        path.addElement(map.boundedStepCell(enemy.col, enemy.row, (byte) 0));
        enemy.setPath(path);
        for (int i = 0; i < 8; i++) {
            map.update();
        }
        assertFalse(map.scrolling);
        assertFalse(enemy.moving);
    }

    @Test
    public void trapsHurtFreezeOrConfuseTheEnemyThatStepsOnThem() throws Exception {
        // Each effect from 1 to 3 reloads the map, writes the effect into the flags of the cell in
        // direction 0 from the enemy, and gives the enemy a one-step path onto that cell. Four
        // updates must then trigger it.
        for (int effect = 1; effect <= 3; effect++) {
            loadMap();
            byte[] cell = c.battleMap.boundedStepCell(enemy.col, enemy.row, (byte) 0);
            c.battleMap.cellFlags[cell[0]][cell[1]] = (byte) effect;
            Vector path = new Vector();
            path.addElement(cell);
            enemy.setPath(path);
            for (int i = 0; i < 4; i++) {
                enemy.update();
            }
            assertTrue(enemy.triggered);
            assertEquals(effect, enemy.trapEffect);
            c.activeUnit = enemy;
            c.battleMap.centerOn((byte) enemy.col, (byte) enemy.row, true);
            set(c, "turnIndex", b(c.battleMap.enemies.indexOf(enemy)));
            c.nextState = 12;
            int hp = enemy.hp;
            // States 12 and 15 are stepped for at most 200 frames. Afterwards the cell's flag is
            // cleared, and only effect 1 costs hp, 5 per level index, so 5 on level 1.
            for (int i = 0; i < 200 && (c.nextState == 12 || c.nextState == 15); i++) {
                run("stepTurn", g, c.selectedUnit);
            }
            assertEquals(0, c.battleMap.cellFlags[enemy.col][enemy.row]);
            assertEquals(effect == 1 ? hp - 5 * c.levelIndex : hp, enemy.hp);
            // The frozen enemy, next in turn, sleeps through it; the confused one turns on its side.
            assertEquals(new int[] {9, 24, 25}[effect - 1], c.nextState);
            assertEquals(effect == 3, enemy.stunned);
        }
    }

    @Test
    public void levelUpNeedsTheTableExp() throws Exception {
        for (int missing = 1; missing >= 0; missing--) {
            loadMap();
            BattleCanvas.viewState = 4;
            enemy.done = true;
            // exp is set so that the kill's expDisplayTable award falls short of expTable by
            // missing. With missing 1 the level stays and viewState returns to 4; with missing 0
            // the level rises and viewState becomes 6.
            hero.exp = (byte) (Unit.expTable[hero.level - 1] - Unit.expDisplayTable[enemy.level] - missing);
            int level = hero.level;
            set(c, "defender", enemy);
            set(c, "frameCounter", b(18));
            c.nextState = 20;
            run("stepTurn", g, hero);
            assertEquals(missing == 0 ? level + 1 : level, hero.level);
            assertEquals(missing == 0 ? 6 : 4, BattleCanvas.viewState);
        }
    }

    @Test
    public void savedUnitsLoadBackTheirStats() throws Exception {
        // The values are saved by the hero and loaded by another unit whose kind is set to -2, so
        // the loaded stats follow the kind, not the object.
        hero.exp = 7;
        hero.level = 8;
        hero.petIndex = 2;
        hero.save();
        Unit copy = unit(-6);
        copy.kind = -2;
        copy.load();
        assertEquals(7, copy.exp);
        assertEquals(8, copy.level);
        assertEquals(2, copy.petIndex);
        assertEquals(hero.hp, copy.hp);
        RecordStore store = new RecordStore();
        store.open("-99");
        // Store "-99" holds no hp key, so getInt returns the default, 5.
        assertEquals(5, RecordStore.getInt("hp", 5));
        store.close();
    }
}
