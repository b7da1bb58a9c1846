/*
 * Plays the MIDlet end to end with key presses and painted frames, checking BattleCanvas's state
 * numbers, private menu fields and stored records. All tests share one running game and depend on
 * each other: NAME_ASCENDING runs them in name order from j01 to j99, and each starts on the
 * screen the previous one left. Renaming or reordering tests, or running one alone, therefore
 * changes what it sees. Several tests set positions, hp, mp or exp directly to force an outcome
 * within a bounded number of frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of the game, in the order a player meets them, on the MIDlet that Main starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends GameDriver {
    static BattleCanvas c;

    @BeforeClass
    public static void startMidlet() throws Exception {
        c = start();
    }

    /**
     * The state is a static of BattleCanvas, so the condition does not depend on any canvas
     * instance.
     */
    static Condition state(final int state) {
        return new Condition() {
            public boolean holds() {
                return BattleCanvas.state == state;
            }
        };
    }

    @Test
    public void j01_startUpShowsLogosTitleThenMenu() throws Exception {
        // After two frames and three FIRE presses, the game must reach state 13 within 50 frames
        // and still be there ten frames later, so it leaves only on a key; FIRE then leads to
        // state 3 within 12 frames.
        assertEquals(0, BattleCanvas.state);
        frames(2);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        frames(1);
        assertTrue(until(state(13), 50));
        frames(10);
        assertEquals(13, BattleCanvas.state);
        key(FIRE);
        assertTrue(until(state(3), 12));
    }

    @Test
    public void j02_mainMenuSkipsContinueWithoutSave() throws Exception {
        // From index 0, DOWN lands on 2 and UP goes back to 0, so index 1 is passed over in both
        // directions.
        key(DOWN);
        assertEquals(2, ((Byte) get(c, "menuIndex")).intValue());
        key(UP);
        assertEquals(0, ((Byte) get(c, "menuIndex")).intValue());
    }

    @Test
    public void j06_helpAndAboutPagesScroll() throws Exception {
        // j02 left the menu on index 0, so DOWN moves to 2 and FIRE opens state 8, whose page
        // scrolls one line per key. RIGHT_SOFT returns to state 3.
        key(DOWN);
        key(FIRE);
        assertEquals(8, BattleCanvas.state);
        frames(5);
        key(DOWN);
        key(DOWN);
        assertEquals(2, ((Byte) get(c, "pageScroll")).intValue());
        key(UP);
        assertEquals(1, ((Byte) get(c, "pageScroll")).intValue());
        press(RIGHT_SOFT);
        assertEquals(3, BattleCanvas.state);
        // Two more DOWN presses and FIRE open menuMode 3, a page of 44 lines; RIGHT_SOFT leaves
        // it.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        frames(3);
        assertEquals(3, ((Byte) get(c, "menuMode")).intValue());
        assertEquals(44, ((String[]) get(c, "pageLines")).length);
        press(RIGHT_SOFT);
    }

    @Test
    public void j07_settingsToggleAndAreStored() throws Exception {
        // UP from the entry j06 left selected, then FIRE, opens menuMode 2. Each FIRE there
        // toggles the selected option and writes it to a record at once, which the static
        // readRecord reads back.
        key(UP);
        key(FIRE);
        assertEquals(2, ((Byte) get(c, "menuMode")).intValue());
        boolean muted = MidiPlayer.muted;
        key(FIRE);
        assertEquals(!muted, MidiPlayer.muted);
        assertEquals(MidiPlayer.muted ? "1" : "0", call(BattleCanvas.class, "readRecord", new Object[] {"sound", "close"}));
        key(DOWN);
        key(FIRE);
        // Turning directionStyle off stores "1".
        assertFalse(BattleCanvas.directionStyle);
        assertEquals("1", call(BattleCanvas.class, "readRecord", new Object[] {"ctrl", "value"}));
        // Both options are toggled back, so the stored settings end as they began and later jobs
        // run with the original sound and control settings.
        key(FIRE);
        key(UP);
        key(FIRE);
        assertEquals(muted, MidiPlayer.muted);
        // What the start-up load reads back.
        BattleCanvas.directionStyle = false;
        MidiPlayer.muted = !muted;
        // loadStep(0) is invoked directly; it puts back both stored values and leaves the game in
        // state 3.
        call(c, "loadStep", new Object[] {new Byte((byte) 0)});
        frames(1);
        assertTrue(BattleCanvas.directionStyle);
        assertEquals(muted, MidiPlayer.muted);
        assertEquals(3, BattleCanvas.state);
    }

    @Test
    public void j08_exitAsksAndCanBeCancelled() throws Exception {
        // Six DOWN presses and FIRE give state 7, and RIGHT_SOFT cancels back to state 3.
        keys(DOWN, 6);
        key(FIRE);
        assertEquals(7, BattleCanvas.state);
        press(RIGHT_SOFT);
        assertEquals(3, BattleCanvas.state);
    }

    @Test
    public void j10_newGamePlaysLevelZeroScriptIntoLevelOne() throws Exception {
        // Six UP presses return to the first entry, and with no save yet FIRE starts state 4 at
        // level index 0. FIRE is pressed until the script runs, then until the level index reaches
        // 1, at most 20 and 300 presses with four frames each.
        keys(UP, 6);
        key(FIRE);
        frames(1);
        assertEquals(4, BattleCanvas.state);
        assertEquals(0, c.levelIndex);
        assertTrue(pressUntil(FIRE, SCRIPT_RUNNING, 20));
        assertTrue(pressUntil(FIRE, new Condition() {
            public boolean holds() {
                return c.levelIndex == 1;
            }
        }, 300));
        // The stored record reads "0" once level 1 is reached; j12 depends on this save existing.
        assertEquals("0", call(BattleCanvas.class, "readRecord", new Object[] {"rms", "record"}));
    }

    static Condition turnOf(final int kind) {
        return new Condition() {
            public boolean holds() {
                // As in playerTurn, nextState 0 with no script running means the selected unit
                // waits for a command; the kind picks which unit that must be.
                return c.nextState == 0 && !BattleCanvas.scriptRunning && c.selectedUnit.kind == kind;
            }
        };
    }

    @Test
    public void j11_pauseMenuExitsBattleToTitle() throws Exception {
        // The level 1 script is played out first. LEFT_SOFT pauses, and RIGHT then FIRE open state
        // 8 with menuMode 0, where five frames must print nothing to System.err.
        assertTrue(pressUntil(FIRE, SCRIPT_RUNNING, 20));
        assertTrue(pressUntil(FIRE, SCRIPT_DONE, 300));
        assertTrue(playerTurn());
        press(LEFT_SOFT);
        assertTrue(BattleCanvas.paused);
        key(RIGHT);
        key(FIRE);
        assertEquals(8, BattleCanvas.state);
        assertEquals(0, ((Byte) get(c, "menuMode")).intValue());
        assertEquals("", errors(5));
        // RIGHT_SOFT goes back to state 2. Three RIGHT presses and FIRE reach state 7, and a
        // confirming FIRE returns to state 3.
        press(RIGHT_SOFT);
        assertEquals(2, BattleCanvas.state);
        keys(RIGHT, 3);
        key(FIRE);
        assertEquals(7, BattleCanvas.state);
        key(FIRE);
        frames(1);
        assertEquals(3, BattleCanvas.state);
    }

    @Test
    public void j12_newGameOverASaveAsksFirst() throws Exception {
        // Now that a save exists, FIRE on the first entry asks first in state 9 instead of
        // starting, and RIGHT_SOFT declines.
        key(FIRE);
        assertEquals(9, BattleCanvas.state);
        press(RIGHT_SOFT);
        assertEquals(3, BattleCanvas.state);
    }

    @Test
    public void j13_continueLoadsSavedLevelAndStats() throws Exception {
        // Writing exp 9 into store "-2" before continuing shows that Continue takes the hero's
        // stats from that store: the hero returns on level index 1 with exp 9 and level 1.
        RecordStore store = new RecordStore();
        store.open("-2");
        store.put("exp", "9");
        store.close();
        key(DOWN);
        key(FIRE);
        frames(1);
        assertEquals(4, BattleCanvas.state);
        assertEquals(1, c.levelIndex);
        assertEquals(9, hero().exp);
        assertEquals(1, hero().level);
        playLevel(1);
        assertTrue(playerTurn());
    }

    @Test
    public void j14_moveWalksAndUndoReturns() throws Exception {
        Unit hero = hero();
        // DOWN enters nextState 6 with a cursor. Two UP presses move the cursor, and FIRE walks
        // the hero there, waiting up to 100 frames for nextState 1.
        int col = hero.col, row = hero.row;
        assertEquals("", errors(3));
        key(DOWN);
        assertEquals(6, c.nextState);
        key(UP);
        key(UP);
        final int targetCol = c.cursorCol, targetRow = c.cursorRow;
        key(FIRE);
        assertTrue(until(new Condition() {
            public boolean holds() {
                return c.nextState == 1;
            }
        }, 100));
        assertEquals(targetCol, hero.col);
        assertEquals(targetRow, hero.row);
        // DOWN in nextState 1 undoes the move, putting the hero back on its starting cell with
        // nextState 0.
        key(DOWN);
        assertEquals(0, c.nextState);
        assertEquals(col, hero.col);
        assertEquals(row, hero.row);
    }

    @Test
    public void j15_endingThePhaseLetsEnemiesAct() throws Exception {
        Unit hero = hero();
        Unit enemy = unit(-7);
        // With the enemy four rows away, its turn must either bring it closer or cost the hero hp.
        // RIGHT ends the phase with nextState 18, and play must return to the hero within 600
        // frames.
        place(enemy, hero.col, hero.row + 4);
        int enemyRow = enemy.row;
        key(RIGHT);
        assertEquals(18, c.nextState);
        assertTrue(until(turnOf(-2), 600));
        assertTrue(enemy.row < enemyRow || hero.hp < Unit.hpTable[hero.level]);
    }

    @Test
    public void j16_killingAnEnemyGivesExpAndMp() throws Exception {
        Unit hero = hero();
        Unit enemy = unit(-6);
        // With the enemy behind the hero at 1 hp, UP UP selects it in state 7 and FIRE kills it.
        // The wait skips states 8 and 20; afterwards the enemy is gone, exp equals the first
        // expDisplayTable entry, and mp has grown by the first mpDisplayTable entry.
        behindHero(enemy);
        enemy.hp = 1;
        hero.exp = 0;
        int mp = hero.mp;
        key(UP);
        key(UP);
        assertEquals(7, c.nextState);
        assertEquals(enemy.col, c.cursorCol);
        key(FIRE);
        assertTrue(until(new Condition() {
            public boolean holds() {
                return c.nextState != 8 && c.nextState != 20;
            }
        }, 300));
        assertFalse(c.battleMap.enemies.contains(enemy));
        assertEquals(Unit.expDisplayTable[0], hero.exp);
        assertEquals(mp + Unit.mpDisplayTable[0], hero.mp);
        assertTrue(until(turnOf(-2), 600));
    }

    @Test
    public void j17_levelUpRaisesStatsThenVictory() throws Exception {
        Unit hero = hero();
        Unit enemy = unit(-7);
        behindHero(enemy);
        enemy.hp = 1;
        // exp is one short of expTable for the current level, so the kill levels the hero up. The
        // stat tables are indexed by the new level: at level 1, expTable[0] is the threshold and
        // hp and attack come from entry 2.
        hero.exp = (byte) (Unit.expTable[hero.level - 1] - 1);
        final int level = hero.level;
        key(UP);
        key(UP);
        key(FIRE);
        assertTrue(until(new Condition() {
            public boolean holds() {
                return BattleCanvas.viewState == 6;
            }
        }, 300));
        assertEquals(level + 1, hero.level);
        assertTrue(until(state(6), 100));
        assertEquals(Unit.hpTable[level + 1], hero.hp);
        assertEquals(Unit.attackTable[level + 1], hero.attack);
    }

    @Test
    public void j18_victoryLoadsNextLevelAndSaves() throws Exception {
        // FIRE in state 6 moves the level index from 1 to 2 and stores "2".
        key(FIRE);
        frames(1);
        assertEquals(2, c.levelIndex);
        assertEquals("2", call(BattleCanvas.class, "readRecord", new Object[] {"rms", "plan"}));
    }

    @Test
    public void j19_restPassesOnAndATrapCostsTenMp() throws Exception {
        // On level 2, LEFT passes the hero's turn to the unit of kind -3. With mp 20, UP then LEFT
        // opens nextState -2, and DOWN moves the cursor to an open cell. FIRE lays that unit's
        // trapType there, costs 10 mp and ends in nextState 18.
        playLevel(2);
        assertTrue(until(turnOf(-2), 600));
        key(LEFT);
        assertTrue(turnOf(-3).holds());
        Unit setter = unit(-3);
        setter.mp = 20;
        key(UP);
        key(LEFT);
        assertEquals(-2, c.nextState);
        key(DOWN);
        int col = c.cursorCol, row = c.cursorRow;
        assertFalse(c.battleMap.isBlocked(col, row, true));
        key(FIRE);
        assertEquals(setter.trapType, c.battleMap.cellFlags[col][row]);
        assertEquals(10, setter.mp);
        assertEquals(18, c.nextState);
    }

    @Test
    public void j20_petBeeHealsAnAlly() throws Exception {
        assertTrue(until(turnOf(-2), 600));
        key(LEFT);
        Unit owner = unit(-3);
        // The hero is placed two rows above the owner at 5 hp, and the cursor of nextState -3
        // lands on it. FIRE spends 10 mp and runs nextState 14, and the hero must end with 21 hp
        // more.
        place(hero(), owner.col, owner.row - 2);
        hero().hp = 5;
        owner.mp = 20;
        key(UP);
        key(RIGHT);
        assertEquals(-3, c.nextState);
        assertEquals(hero().col, c.cursorCol);
        key(FIRE);
        assertEquals(14, c.nextState);
        assertEquals(10, owner.mp);
        assertTrue(until(new Condition() {
            public boolean holds() {
                return c.nextState != 14;
            }
        }, 300));
        assertEquals(5 + 21, hero().hp);
    }

    @Test
    public void j21_petPandaHurtsAnEnemy() throws Exception {
        assertTrue(until(turnOf(-2), 600));
        Unit hero = hero();
        // petIndex 1 selects another pet. The target is whichever unit the cursor lands on, read
        // through unitAt, and it loses 5 hp per hero level, so 10 at level 2.
        hero.petIndex = 1;
        hero.mp = 20;
        key(UP);
        key(RIGHT);
        assertEquals(-3, c.nextState);
        final Unit enemy = (Unit) call(c, "unitAt", new Object[] {new Byte((byte) c.cursorCol), new Byte((byte) c.cursorRow)});
        enemy.hp = 50;
        key(FIRE);
        assertTrue(until(new Condition() {
            public boolean holds() {
                return c.nextState != 14;
            }
        }, 300));
        assertEquals(50 - hero.level * 5, enemy.hp);
    }

    @Test
    public void j22_theMasterTakesHisOwnTurn() throws Exception {
        // Level 3 reaches nextState 21 with the unit of kind -5 selected within 200 frames, and
        // play then returns to the hero.
        playLevel(3);
        assertTrue(until(new Condition() {
            public boolean holds() {
                return c.nextState == 21;
            }
        }, 200));
        assertEquals(-5, c.selectedUnit.kind);
        assertTrue(until(turnOf(-2), 600));
    }

    @Test
    public void j23_leavingTheScreenPausesPlay() throws Exception {
        // Showing the canvas and hiding it again makes the game pause itself, and RIGHT_SOFT
        // resumes it; the canvas stays hidden, so the tests still do all the painting.
        show();
        hide();
        assertTrue(BattleCanvas.paused);
        press(RIGHT_SOFT);
        assertFalse(BattleCanvas.paused);
    }

    @Test
    public void j24_defeatOffersARestartFromTheSave() throws Exception {
        // On level 1 again, the hero has 1 hp with enemy -6 behind it. Ending the phase must reach
        // state 5 within 600 frames, and FIRE then restarts level index 1 in state 4 with the hero
        // above 1 hp.
        playLevel(1);
        assertTrue(playerTurn());
        Unit hero = hero();
        hero.hp = 1;
        behindHero(unit(-6));
        key(RIGHT);
        assertTrue(until(state(5), 600));
        frames(10);
        key(FIRE);
        frames(1);
        assertEquals(4, BattleCanvas.state);
        assertEquals(1, c.levelIndex);
        assertTrue(hero().hp > 1);
    }

    @Test
    public void j25_endingTextReturnsToTitle() throws Exception {
        // playLevel(9) sets the level index to 8, so FIRE in state 6 moves it to 9, which must
        // reach state 12 within 50 frames; FIRE ten frames later returns to state 3.
        playLevel(9);
        assertTrue(until(state(12), 50));
        frames(10);
        key(FIRE);
        frames(1);
        assertEquals(3, BattleCanvas.state);
    }

    @Test
    public void j26_soundGoesThroughPlayersUnlessMuted() throws Exception {
        final Vector calls = new Vector();
        // A dynamic Proxy replaces the first effect Player and records each method name; int
        // methods return PREFETCHED and all others return null.
        c.effectSound.players[0] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.addElement(method.getName());
                return method.getReturnType() == int.class ? new Integer(Player.PREFETCHED) : null;
            }
        });
        MidiPlayer.muted = false;
        // Opening menuMode 2 plays a sound through the proxy. Muting must then call nothing, and
        // unmuting must call start again.
        keys(DOWN, 3);
        key(FIRE);
        assertEquals(2, ((Byte) get(c, "menuMode")).intValue());
        assertTrue(calls.contains("start"));
        calls.removeAllElements();
        key(FIRE);
        assertTrue(MidiPlayer.muted);
        assertEquals(0, calls.size());
        key(FIRE);
        assertFalse(MidiPlayer.muted);
        assertTrue(calls.contains("start"));
        press(RIGHT_SOFT);
    }

    @Test
    public void j27_theOtherStoryScriptsPlayIntoTheirBattles() throws Exception {
        // Levels 4 to 8 are each loaded through playLevel and, once the script ends, must reach
        // nextState 0 or 21 within 200 frames.
        for (int level = 4; level <= 8; level++) {
            playLevel(level);
            assertEquals(level, c.levelIndex);
            assertFalse(BattleCanvas.scriptRunning);
            assertTrue(until(new Condition() {
                public boolean holds() {
                    return c.nextState == 0 || c.nextState == 21;
                }
            }, 200));
        }
        // LEFT_SOFT, RIGHT and FIRE open a screen whose menuSel moves right to 1 and wraps left
        // past 0 to the last party member, so with 4 members it goes 1, 0, 3.
        press(LEFT_SOFT);
        key(RIGHT);
        key(FIRE);
        key(RIGHT);
        assertEquals(1, ((Byte) get(c, "menuSel")).intValue());
        key(LEFT);
        key(LEFT);
        assertEquals(c.battleMap.party.size() - 1, ((Byte) get(c, "menuSel")).intValue());
        press(RIGHT_SOFT);
        // RIGHT_SOFT closes it, and three RIGHT presses with two FIRE presses quit to state 3, as
        // in j11.
        keys(RIGHT, 3);
        key(FIRE);
        key(FIRE);
        frames(1);
        assertEquals(3, BattleCanvas.state);
    }

    @Test
    public void j99_exitEndsTheMidlet() throws Exception {
        // Sorts last under NAME_ASCENDING, so nothing runs after the game shuts down. Six DOWN
        // presses, FIRE and a confirming FIRE leave effectSound and mainSound null.
        keys(DOWN, 6);
        key(FIRE);
        key(FIRE);
        assertEquals(null, c.effectSound);
        assertEquals(null, c.mainSound);
    }
}
