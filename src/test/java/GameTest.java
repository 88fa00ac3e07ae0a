/*
 * Drives the shipped level through CGame's real loading and tick, checking each gameplay job and
 * then the rules they rest on. setUp points the emulator's record store at a fresh in-memory
 * store, so every test starts with no checkpoint. It also seeds the shared random source, clears
 * keys, loads and starts the level and runs one tick. Tests then place the player, hold keys in
 * Input.keys and step with run or until, reading actors by level id. Positions are 24.8 fixed
 * point, so << 8 and >> 8 convert pixels.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

// The shipped level, loaded by CGame and driven by its real tick, one job a test.
public class GameTest
{
   /**
    * The same bit values as Input.masks, written straight into Input.keys to hold keys.
    */
   static final int UP = 1;
   static final int DOWN = 2;
   static final int LEFT = 4;
   static final int RIGHT = 8;
   static final int FIRE = 16384;
   Player p;

   @Before
   public void setUp()
   {
      final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
      // The proxy answers only getRecordStoreManager, returning null for every other call, so
      // CGame's RecordStore calls work without a running MIDlet.
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
         new Class[] {MicroEmulator.class}, (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? store : null));
      // A fixed seed makes the random choices repeat from run to run.
      MathUtil.rnd.setSeed(1);
      Input.keys = 0;
      CGame.loadLevel();
      CGame.startLevel();
      p = CGame.player;
      CGame.tick();
   }

   static Actor actor(int id)
   {
      // An id no level actor has gives index -1 and fails here.
      return CGame.actors[CGame.idToIndex[id]];
   }

   static void run(int ticks)
   {
      for (int i = 0; i < ticks; i++)
         CGame.tick();
   }

   void place(int x, int y, int dir)
   {
      // The tick after moving lets the camera and zones react to the new spot before the test
      // reads them.
      p.posX = x << 8;
      p.posY = y << 8;
      p.setDirection(dir);
      CGame.tick();
   }

   // runs until the condition holds (at most max ticks); returns the ticks it took
   static int until(BooleanSupplier c, int max)
   {
      return until(c, max, () -> {});
   }

   // the same, with the keys set by each tick's input
   static int until(BooleanSupplier c, int max, Runnable input)
   {
      for (int i = 0; i < max; i++)
      {
         // The condition is checked before each tick, so 0 means it already held; fail throws, so
         // the return after it is never reached.
         if (c.getAsBoolean() == true)
            return i;
         // input runs before each tick, so the keys can follow the state just checked, as the rope
         // swing does.
         input.run();
         CGame.tick();
      }
      fail("not reached in " + max + " ticks");
      return max;
   }

   @Test
   public void sceneryWithPhysicsFallsAndRestsOnTheFloor()
   {
      // Actor 1 falls from its start and rests with y 200 after 40 ticks.
      run(40);
      assertEquals(200, actor(1).posY >> 8);
   }

   @Test
   public void blockIsPushedOffTheShelfCrushesTheGuardThenPressesThePlate()
   {
      Actor block = actor(12);
      // The block passes through state 2 and back to 0, ending at y 200 with guard 13 in state 6.
      place(1178, 172, 1);
      Input.keys = RIGHT;
      until(() -> block.state == 2, 60);
      until(() -> block.state == 0, 40);
      assertEquals(200, block.posY >> 8);
      assertEquals(6, actor(13).state);
      run(2);
      // Two ticks later actors 14 and 15 both show anim 2.
      assertEquals(2, actor(14).anim);
      assertEquals(2, actor(15).anim);
      Input.keys = 0;
      place(1400, 200, 1);
      block.posX = 1400 << 8;
      run(3);
      // Once player and block stand at x 1400, actor 15 returns to anim 0 within three ticks.
      assertEquals(0, actor(15).anim);
   }

   @Test
   public void blockStopsAtAWallAndHoldsThePlayer()
   {
      Actor block = actor(12);
      block.posX = 1000 << 8;
      block.posY = 200 << 8;
      place(1020, 200, -1);
      Input.keys = LEFT;
      run(60);
      // The block stops at 916 + 8, and the player pushing it stops a further 8 + 6 beyond, at
      // 938.
      assertEquals(916 + 8, block.posX >> 8);
      assertEquals(924 + 8 + 6, p.posX >> 8);
   }

   @Test
   public void ladderIsClimbedAndLeftOntoTheTop()
   {
      place(392, 200, 1);
      Input.keys = UP;
      // Climbing ends near y 101 in state 20; pressing right then leaves the ladder at y 120, no
      // longer climbing.
      until(() -> p.posY >> 8 <= 101, 80);
      assertEquals(20, p.state);
      Input.keys = RIGHT;
      run(30);
      assertEquals(120, p.posY >> 8);
      assertFalse(p.climbing);
   }

   @Test
   public void ledgePullsAJumpingPlayerOntoItsTop()
   {
      // Two ticks of UP start the jump; ten ticks later the ledge has put the player at 620, 140.
      place(590, 200, 1);
      Input.keys = UP;
      run(2);
      Input.keys = 0;
      run(10);
      assertEquals(620, p.posX >> 8);
      assertEquals(140, p.posY >> 8);
   }

   @Test
   public void doorWarpsThePlayerToItsTarget()
   {
      place(860, 200, 1);
      Input.keys = UP;
      CGame.tick();
      // While the door runs, state is 45 and gameState is 2, and isKeyDown reports nothing because
      // controls are off.
      assertEquals(45, p.state);
      assertEquals(2, CGame.gameState);
      assertFalse(Input.isKeyDown(UP));
      Input.keys = 0;
      until(() -> CGame.gameState == 4, 30);
      assertEquals(960, p.posX >> 8);
      assertEquals(0, p.state);
      // With its target id pointing at no actor, the door leaves the player and gameState as they
      // were.
      actor(9).props[20] = 1000; // a target id that no actor has
      actor(9).refreshState();
      CGame.tick();
      Input.keys = UP;
      CGame.tick();
      assertEquals(4, CGame.gameState);
      assertEquals(960, p.posX >> 8);
   }

   @Test
   public void spawnerWakesItsEnemiesOneByOne()
   {
      // Enemy 20 wakes between tick 50 and 70, enemy 21 only about 70 ticks after that.
      run(50);
      assertTrue(actor(20).isInactive());
      run(20);
      assertFalse(actor(20).isInactive());
      assertTrue(actor(20).hasFlag(0x80000008));
      assertTrue(actor(21).isInactive());
      run(70);
      assertFalse(actor(21).isInactive());
   }

   @Test
   public void leverPulledOpensTheGate()
   {
      // Gate 11 starts at anim 0; FIRE at the lever gives player state 49 and gate anim 2, and the
      // player later returns to state 0.
      assertEquals(0, actor(11).anim);
      place(1040, 200, 1);
      Input.keys = FIRE;
      CGame.tick();
      assertEquals(49, p.state);
      Input.keys = 0;
      run(3);
      assertEquals(2, actor(11).anim);
      until(() -> p.state == 0, 20);
   }

   @Test
   public void breakablePlatformHoldsThePlayerThenBreaksAfterHits()
   {
      // Platform 26 holds the player at y 200; attacks take it to anim 5, then anim 1, after which
      // the player drops below 210.
      place(2385, 200, 1);
      run(10);
      assertEquals(200, p.posY >> 8);
      Input.keys = FIRE;
      until(() -> actor(26).anim == 5, 10);
      until(() -> actor(26).anim == 1, 40);
      Input.keys = 0;
      until(() -> p.posY >> 8 > 210, 20);
   }

   @Test
   public void cameraZoneLocksAndArenaUnlocksWhenItsEnemiesAreDead()
   {
      // Outside any zone the camera follows; at 1520 bit 27 locks y on 130; at 1700 no zone
      // applies; at 2600 x stays locked on 2590 until enemies 28 and 29 die.
      place(1300, 200, 1);
      assertEquals(32, CGame.cameraY);
      place(1520, 200, 1);
      assertTrue((p.zoneFlags & (1 << 27)) != 0);
      assertEquals(130 - CGame.height / 2, CGame.cameraY);
      place(1700, 200, 1);
      assertEquals(0, p.zoneFlags);
      place(2600, 200, 1);
      assertEquals(2590 - CGame.width / 2, CGame.cameraX);
      actor(28).takeDamage(100);
      actor(29).takeDamage(100);
      run(2);
      assertTrue(actor(27).isInactive());
      assertEquals(0, p.zoneFlags);
      assertEquals(2600 - CGame.width / 2, CGame.cameraX);
   }

   @Test
   public void arenaEnemiesBlinkIn()
   {
      Actor a = actor(28);
      boolean hidden = false;
      // The flag is sampled before each of the first 10 ticks and must show at least once; 40
      // ticks later both flags are clear.
      for (int i = 0; i < 10; i++, CGame.tick())
         hidden |= a.hasFlag(0x80000002);
      assertTrue(hidden);
      run(40);
      assertFalse(a.hasFlag(0x80000002));
      assertFalse(a.hasFlag(0x40000400));
   }

   @Test
   public void checkpointIsSavedAndDeathOrANewStartReturnsThere()
   {
      // Touching actor 4 at x 240 makes it inactive; death at 1000 returns the player there at
      // health 100, and reloading still reads that spot from the store.
      place(240, 200, 1);
      assertTrue(actor(4).isInactive());
      place(1000, 200, 1);
      p.takeDamage(100);
      CGame.tick();
      assertEquals(240, p.posX >> 8);
      assertEquals(100, p.stats[0]);
      CGame.loadLevel();
      CGame.startLevel();
      assertEquals(240, CGame.player.posX >> 8);
   }

   @Test
   public void fallingIntoThePitKillsThePlayer()
   {
      place(1950, 200, 1);
      // The player, placed by the pit, must be back at x 40 within 60 ticks.
      until(() -> p.posX >> 8 == 40, 60);
   }

   @Test
   public void exitEndsTheLevel()
   {
      // One more tick after arriving is enough for gameState to read STATE_COMPLETE.
      place(2970, 200, 1);
      CGame.tick();
      assertEquals(CGame.STATE_COMPLETE, CGame.gameState);
   }

   @Test
   public void bossDeathEndsTheLevel()
   {
      // Killing boss 32 ends the level within 40 ticks and leaves it inactive.
      actor(32).takeDamage(100);
      until(() -> CGame.gameState == CGame.STATE_COMPLETE, 40);
      assertTrue(actor(32).isInactive());
   }

   @Test
   public void triggerIsOnWhileThePlayerIsInIt()
   {
      // Trigger 5 holds flag 0x80000008 only while the player is inside it.
      place(310, 200, 1);
      assertTrue(actor(5).hasFlag(0x80000008));
      place(200, 200, 1);
      assertFalse(actor(5).hasFlag(0x80000008));
   }

   @Test
   public void pickupsHealAndDisappear()
   {
      // Pickup 2 raises health from 50 to 60 and then goes inactive with flag 0x80000080; the
      // pickups at 2460 and 2720 give health 100 and stats[1] 90.
      p.stats[0] = 50;
      place(120, 200, 1);
      assertEquals(60, p.stats[0]);
      until(() -> actor(2).isInactive(), 20);
      assertTrue(actor(2).hasFlag(0x80000080));
      place(2460, 200, 1);
      assertEquals(100, p.stats[0]);
      place(2720, 200, 1);
      assertEquals(90, p.stats[1]);
   }

   @Test
   public void enemySeesAttacksAndHurtsThePlayerAndDiesFromItsHits()
   {
      // Enemy 17 at 1520 faces a player at 1545; once health drops the player is in state 10, and
      // holding FIRE then kills the enemy.
      Actor e = actor(17);
      e.posX = 1520 << 8;
      e.setDirection(1);
      place(1545, 200, -1);
      until(() -> p.stats[0] < 100, 300);
      assertEquals(10, p.state);
      Input.keys = FIRE;
      until(() -> e.isInactive(), 400);
      assertTrue(e.stats[0] <= 0);
   }

   @Test
   public void enemyOfType3WaitsInPlaceThenAttacks()
   {
      Actor e = actor(17);
      // props[25] = 3 with refreshState puts the enemy in state 18; with the player at 1575 it
      // reaches anim 24 in state 21.
      e.props[25] = 3;
      e.refreshState();
      CGame.tick();
      assertEquals(18, e.state);
      place(1575, 200, -1);
      until(() -> e.anim == 24, 100);
      assertEquals(21, e.state);
   }

   @Test
   public void rangedEnemyShootsAProjectileThatHurtsThePlayer()
   {
      // With enemy 17 off, the shot appears in the first free slot, actors[levelCount], moves
      // left, hurts the player and goes inactive within five ticks.
      actor(17).setActive(false);
      place(1600, 200, 1);
      until(() -> CGame.actors[CGame.levelCount] != null, 300);
      Actor shot = CGame.actors[CGame.levelCount];
      assertEquals(21, shot.anim);
      assertEquals(24, shot.state);
      assertTrue(shot.velX < 0);
      int x = shot.posX;
      CGame.tick();
      assertTrue(shot.posX < x);
      until(() -> p.stats[0] < 100, 30);
      until(() -> shot.isInactive(), 5);
   }

   @Test
   public void projectileStopsAtAWall()
   {
      // A projectile spawned at 940, 190 goes inactive within 10 ticks without passing x 916.
      Actor shot = Actor.spawnEffect(15, 21, 940 << 8, 190 << 8, true);
      until(() -> shot.isInactive(), 10);
      assertTrue(shot.posX >> 8 >= 916);
   }

   @Test
   public void ropeIsCaughtSwungAndLetGoAcrossThePit()
   {
      place(1890, 200, 1);
      // After catching rope 22 (state 24), the input picks RIGHT while ropeSpeed is negative and
      // LEFT otherwise, until the player is past 2010 with negative speed; FIRE | RIGHT then lets
      // go into state 5.
      Input.keys = UP | RIGHT;
      until(() -> p.state == 24, 40);
      assertEquals(22, p.ropeId);
      assertFalse(p.ropeDetached);
      until(() -> p.posX >> 8 > 2010 && p.ropeSpeed < 0, 400, () -> Input.keys = (p.ropeSpeed < 0) ? RIGHT : LEFT);
      Input.keys = FIRE | RIGHT;
      CGame.tick();
      assertEquals(5, p.state);
      assertTrue(p.ropeDetached);
      Input.keys = RIGHT;
      run(10);
      assertNotEquals(24, p.state);
      until(() -> p.grounded == true, 60);
      assertEquals(200, p.posY >> 8);
      assertTrue(p.posX >> 8 > 2000);
   }

   @Test
   public void timedTrapHurtsOnlyWhileActive()
   {
      // The trap leaves health at 100 for 30 ticks, then hits once for 10 and puts the player in
      // state 10.
      place(2100, 200, 1);
      run(30);
      assertEquals(100, p.stats[0]);
      until(() -> p.stats[0] == 90, 30);
      assertEquals(10, p.state);
   }

   @Test
   public void hazardsHurtThePlayerAndTheMovingOneMoves()
   {
      // Hazard 24 moves 16 fixed-point units, 1/16 pixel, a tick. At 2300 the first hit comes at
      // once, the next after more than 20 but at most 40 ticks.
      int x = actor(24).posX;
      run(10);
      assertEquals(x + 10 * 16, actor(24).posX);
      place(2300, 200, 1);
      assertEquals(90, p.stats[0]);
      run(20);
      assertEquals(90, p.stats[0]);
      run(20);
      assertEquals(80, p.stats[0]);
      p.posX = actor(24).posX;
      until(() -> p.stats[0] == 70, 80);
   }

   @Test
   public void potBrokenByThePlayerDropsAHealingPickup()
   {
      // Breaking pot 3 spawns a kind 13 drop at y 180 in the first free slot; standing on it
      // raises health from 40 to 90.
      place(145, 200, 1);
      Input.keys = FIRE;
      until(() -> actor(3).anim == 1, 10);
      Input.keys = 0;
      until(() -> actor(3).isInactive(), 20);
      Actor drop = CGame.actors[CGame.levelCount];
      assertEquals(13, drop.kind);
      assertEquals(0, drop.anim);
      assertEquals(180, drop.posY >> 8);
      p.stats[0] = 40;
      place(160, 200, 1);
      assertEquals(90, p.stats[0]);
   }

   /**
    * A Graphics that records each drawRect as "x,y,w,h/colour " and keeps the last colour set.
    */
   static class Recorder extends Graphics
   {
      StringBuffer rects = new StringBuffer();
      int color;

      public void setColor(int c)
      {
         color = c;
      }

      public void drawRect(int x, int y, int w, int h)
      {
         rects.append(x + "," + y + "," + w + "," + h + "/" + color + " ");
      }
   }

   @Test
   public void actorsDrawAtCameraPositionsAndTheRopeInSegments()
   {
      // The Recorder's colour starts at 0, so the pickup's one 16x8 box ends in "/0". Rope 22
      // draws five boxes, the last in 65280, and actor 4 draws nothing.
      Recorder g = new Recorder();
      actor(2).render(g);
      assertEquals((120 - 8 - CGame.cameraX) + "," + (200 - 8 - CGame.cameraY) + ",16,8/0 ", g.rects.toString());
      g = new Recorder();
      actor(22).render(g);
      String[] segments = g.rects.toString().split(" ");
      assertEquals(5, segments.length);
      assertTrue(segments[4].endsWith("/65280"));
      assertTrue(segments[4].startsWith((1950 - 8 - CGame.cameraX) + "," + (60 + 3 * 28 - 28 - CGame.cameraY)));
      g = new Recorder();
      actor(4).render(g);
      assertEquals("", g.rects.toString());
   }

   @Test
   public void enemyPatrolsWithoutWalkingThroughAWallOrOffALedge()
   {
      // With vars[2] = 200 and homes moved, neither enemy leaves y 200 or passes x 1908 and 924
      // over 400 ticks.
      Actor e = actor(17);
      e.posX = 1880 << 8;
      e.homeX = e.posX;
      e.vars[2] = 200;
      Actor f = actor(18);
      f.posX = 930 << 8;
      f.homeX = f.posX;
      f.vars[2] = 200;
      for (int i = 0; i < 400; i++, CGame.tick())
      {
         assertEquals(200, e.posY >> 8);
         assertTrue(e.posX >> 8 <= 1900 + 8);
         assertTrue(f.posX >> 8 >= 916 + 8);
      }
   }

   // the rules the jobs rest on

   @Test
   public void canSeeTargetNeedsFacingRangeHeightAndAClearLine()
   {
      // The player 50 ahead is seen with range 60 but not 40 or 0; facing away, the player 100
      // higher, or the wall between 880 and 940 each hide them.
      CombatAi e = (CombatAi) actor(17);
      e.posX = 1600 << 8;
      e.setDirection(1);
      p.posX = 1650 << 8;
      assertTrue(e.canSeeTarget(60));
      assertFalse(e.canSeeTarget(40));
      assertFalse(e.canSeeTarget(0));
      e.setDirection(-1);
      assertFalse(e.canSeeTarget(60));
      e.setDirection(1);
      p.posY = 100 << 8;
      assertFalse(e.canSeeTarget(60));
      e.posX = 880 << 8;
      p.posX = 940 << 8;
      p.posY = 200 << 8;
      assertFalse(e.canSeeTarget(100));
   }

   @Test
   public void isNearHomeHoldsWithinRangeOfHomeWhileMoving()
   {
      // 30 ahead of home within 40 holds and 50 ahead fails; moving back toward home holds, 50
      // behind moving away fails, and velX 0 fails.
      CombatAi e = (CombatAi) actor(17);
      e.homeX = 1600 << 8;
      e.posX = 1630 << 8;
      e.velX = 128;
      assertTrue(e.isNearHome(40));
      e.posX = 1650 << 8;
      assertFalse(e.isNearHome(40));
      e.velX = -128;
      assertTrue(e.isNearHome(40));
      e.posX = 1550 << 8;
      assertFalse(e.isNearHome(40));
      e.velX = 0;
      assertFalse(e.isNearHome(40));
   }

   @Test
   public void isOnScreenAllowsTheMarginAroundTheView()
   {
      // The margin widens the view: 10 past the right edge is on screen, 11 is not; 11 left of the
      // left edge fails, and with margin 0, one pixel above the top fails.
      CombatAi e = (CombatAi) actor(17);
      e.posY = 200 << 8;
      e.posX = (CGame.viewRect[2] + 10) << 8;
      assertTrue(e.isOnScreen(10));
      e.posX += 256;
      assertFalse(e.isOnScreen(10));
      e.posX = (CGame.viewRect[0] - 11) << 8;
      assertFalse(e.isOnScreen(10));
      e.posX = CGame.viewRect[0] << 8;
      e.posY = (CGame.viewRect[1] - 1) << 8;
      assertFalse(e.isOnScreen(0));
   }

   @Test
   public void flagsAddressTwoWordsAndAttributesTheRecordOrTheBox()
   {
      // The top bit picks the word, 0x80000000 flags and 0x40000000 extraFlags, and the low bits
      // are the mask, so 0x80000008 and 0x40000008 are independent.
      Actor a = actor(1);
      a.flags = 0;
      a.extraFlags = 0;
      a.setFlag(0x80000008);
      a.setFlag(0x41000000);
      assertEquals(8, a.flags);
      assertEquals(0x1000000, a.extraFlags);
      assertTrue(a.hasFlag(0x80000008));
      assertFalse(a.hasFlag(0x40000008));
      a.clearFlag(0x40000008);
      assertTrue(a.hasFlag(0x80000008));
      a.clearFlag(0x41000000);
      assertFalse(a.hasFlag(0x41000000));
      Actor d = actor(8);
      // Numbers from 16384 up read props: 16398 is props[14], masked to 16 bits so 0x12345 gives
      // 0x2345; small numbers read box entries.
      assertEquals(1, d.getAttribute(16398));
      assertEquals(9, d.getAttribute(16404));
      d.props[14] = 0x12345;
      assertEquals(0x2345, d.getAttribute(16398));
      assertEquals(d.box[3], d.getAttribute(3));
      assertEquals(-8, d.getAttribute(1));
   }
}
