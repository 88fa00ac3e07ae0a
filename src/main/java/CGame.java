/*
 * Runs a single game level on a MIDP Canvas. loadLevel parses level.txt into solid boxes, one
 * Player and an actors array. startLevel restores the saved checkpoint and resets the run, and a
 * thread calls tick and then paints about every 50 ms. tick lets every actor and then the player
 * think, restarts when the player's health (stats[0]) is gone, then animates and moves the camera.
 * All state is static and shared with the actor classes, so loadLevel must run before startLevel,
 * and startLevel before the first tick or paint.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class CGame extends Canvas implements Runnable
{
   /**
    * Target length of one frame; run sleeps for what is left after tick and painting, so a 35 ms
    * frame sleeps 15 ms.
    */
   public static final int TICK_MS = 50;
   public static final int STATE_COMPLETE = 5;
   /**
    * tick advances the world only in states 4 and 2; STATE_COMPLETE and any other value freeze it
    * while paint keeps drawing.
    */
   public static int gameState;
   /**
    * Once set, the next tick switches to STATE_COMPLETE; startLevel clears it.
    */
   public static boolean eventTriggered;
   public static boolean controlEnabled = true;
   public static Player player;
   /**
    * Level actors fill the indices below levelCount; the slots after it start null and take actors
    * created during play.
    */
   public static Actor[] actors;
   public static int levelCount;
   /**
    * Maps an actor id (props[0]) to its index in actors, -1 for ids no level actor has; ids must
    * be below 1024.
    */
   public static int[] idToIndex;
   /**
    * The camera's view as {left, top, right, bottom} in level pixels, rewritten by updateCamera.
    */
   public static int[] viewRect = new int[4];
   public static int cameraX;
   public static int cameraY;
   public static int width = 176;
   public static int height = 208;
   public static int levelWidth;
   public static int levelHeight;
   public static int[] solids;
   public static Sprite[] sprites = new Sprite[8];
   public static int[] systemVariates = new int[20];

   public CGame()
   {
      // The real screen size replaces the 176x208 defaults before the level is built, since
      // updateCamera uses it.
      width = getWidth();
      height = getHeight();
      loadLevel();
      startLevel();
   }

   public void start()
   {
      new Thread(this).start();
   }

   public void run()
   {
      while (true)
      {
         long t = System.currentTimeMillis();
         tick();
         repaint();
         serviceRepaints();
         t = TICK_MS - (System.currentTimeMillis() - t);
         try
         {
            // Sleeps at least 1 ms even when the frame overran, so the loop still yields.
            Thread.sleep((t > 0) ? t : 1);
         }
         catch (InterruptedException e)
         {}
      }
   }

   public static void changeState(int s)
   {
      gameState = s;
   }

   public static void setControlEnabled(boolean b)
   {
      controlEnabled = b;
   }

   public static void getAreaRect(int id, int[] r)
   {
      // Copies props[10..13] of the actor with that id into r; the id must belong to a level
      // actor.
      System.arraycopy(actors[idToIndex[id]].props, 10, r, 0, 4);
   }

   public static byte[] readResource(String name)
   {
      try
      {
         // A missing resource or a read error becomes a RuntimeException carrying the name.
         InputStream in = CGame.class.getResourceAsStream(name);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         for (int c = in.read(); c >= 0; c = in.read())
            out.write(c);
         in.close();
         return out.toByteArray();
      }
      catch (Exception e)
      {
         throw new RuntimeException(name + ": " + e);
      }
   }

   // the numbers of each line of a text table; '#' starts a comment, other characters separate
   public static int[][] parse(byte[] b)
   {
      // Each row needs at least a digit and a newline, hence half the byte count; unused slots
      // stay null and callers stop at the first null.
      int[][] rows = new int[b.length / 2 + 1][];
      int[] nums = new int[64];
      int n = 0;
      int r = 0;
      int value = 0;
      int sign = 1;
      boolean digits = false;
      boolean comment = false;
      for (int i = 0; i <= b.length; i++)
      {
         // A newline past the end flushes the last number and row when the text has no trailing
         // newline.
         int c = (i < b.length) ? b[i] : '\n';
         if (c >= '0' && c <= '9' && comment == false)
         {
            // For "-12" the '-' sets sign -1, value becomes 1 then 12, and -12 is stored at the
            // next non-digit.
            value = value * 10 + c - '0';
            digits = true;
            continue;
         }
         if (digits == true)
            nums[n++] = sign * value;
         digits = false;
         value = 0;
         // Only a '-' directly before the digits makes them negative; any other character resets
         // the sign, so "- 5" reads as 5.
         sign = (c == '-') ? -1 : 1;
         if (c == '#')
            comment = true;
         if (c == '\n')
         {
            // Blank and comment-only lines make no row.
            if (n > 0)
            {
               rows[r] = new int[n];
               System.arraycopy(nums, 0, rows[r++], 0, n);
            }
            n = 0;
            comment = false;
         }
      }
      return rows;
   }

   // level.txt: "size w h", "solid l t r b", and one "actor" record a line (kind 0 is the player)
   public static void loadLevel()
   {
      // Two passes: the first counts 4-number rows (solids) and longer rows (actor records) to
      // size the arrays, the second fills them.
      int[][] rows = parse(readResource("/level.txt"));
      int count = 0;
      int records = 0;
      for (int i = 0; rows[i] != null; i++)
         if (rows[i].length == 4)
            count++;
         else if (rows[i].length > 4)
            records++;
      solids = new int[count * 4];
      // 64 slots beyond the records are left for actors created during play.
      actors = new Actor[records + 64];
      idToIndex = new int[1024];
      levelCount = 0;
      count = 0;
      for (int i = 0; rows[i] != null; i++)
      {
         if (rows[i].length == 2)
         {
            levelWidth = rows[i][0];
            levelHeight = rows[i][1];
         }
         else if (rows[i].length == 4)
            System.arraycopy(rows[i], 0, solids, 4 * count++, 4);
         else
         {
            Actor a = (rows[i][1] == 0) ? new Player() : new CombatAi();
            // the frame table is parsed once for the player and once for all the others
            a.table = (a instanceof CombatAi && levelCount > 0) ? actors[0].table : new Sprite(a.getAnimData());
            // The record's numbers fill the start of props; the remaining entries stay zero.
            a.props = new int[32];
            System.arraycopy(rows[i], 0, a.props, 0, rows[i].length);
            if (a instanceof Player)
               player = (Player) a;
            else
               actors[levelCount++] = a;
         }
      }
      // idToIndex is filled only after every actor is read, from each actor's props[0]; the player
      // gets no entry.
      for (int i = 0; i < idToIndex.length; i++)
         idToIndex[i] = -1;
      for (int i = 0; i < levelCount; i++)
         idToIndex[actors[i].props[0]] = i;
   }

   // starts the level; the player stands at the saved checkpoint
   public static void startLevel()
   {
      try
      {
         // Opens the store, creating it if needed; record 1 holds the three ints in the order
         // saveCheckpoint writes them. Any failure is logged and leaves the player's props as they
         // were.
         RecordStore rs = RecordStore.openRecordStore("checkpoint", true);
         if (rs.getNumRecords() > 0)
         {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            player.props[8] = in.readInt();
            player.props[9] = in.readInt();
            player.props[2] = in.readInt();
         }
         rs.closeRecordStore();
      }
      catch (Exception e)
      {
         System.out.println("no checkpoint: " + e);
      }
      // Slots past levelCount are cleared, dropping actors created during the previous run, and
      // each level actor calls refreshState.
      for (int i = 0; i < actors.length; i++)
      {
         if (i >= levelCount)
            actors[i] = null;
         else
            actors[i].refreshState();
      }
      player.refreshState();
      // i = -1 takes the player; the first actor met with a given spriteIndex fills that sprites
      // slot, and a negative index fills none.
      for (int i = -1; i < levelCount; i++)
      {
         Actor a = (i < 0) ? player : actors[i];
         if (a.spriteIndex >= 0 && sprites[a.spriteIndex] == null)
            sprites[a.spriteIndex] = a.table;
      }
      // Restarting after death also clears a pending completion and re-enables controls.
      gameState = 4;
      eventTriggered = false;
      controlEnabled = true;
      updateCamera();
   }

   // the player's record entries 8, 9 and 2
   public static void saveCheckpoint()
   {
      try
      {
         // Record 1 is overwritten when the store already has a record, otherwise it is created.
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(out);
         data.writeInt(player.props[8]);
         data.writeInt(player.props[9]);
         data.writeInt(player.props[2]);
         byte[] d = out.toByteArray();
         RecordStore rs = RecordStore.openRecordStore("checkpoint", true);
         if (rs.getNumRecords() > 0)
            rs.setRecord(1, d, 0, d.length);
         else
            rs.addRecord(d, 0, d.length);
         rs.closeRecordStore();
      }
      catch (Exception e)
      {
         System.out.println("checkpoint not saved: " + e);
      }
   }

   public static void tick()
   {
      // A set event ends the level at the start of the next tick, before any actor acts.
      if (eventTriggered == true)
         gameState = STATE_COMPLETE;
      if (gameState != 4 && gameState != 2)
         return;
      // All actors, inactive ones included, think before any animates, and the player comes last
      // in each pass.
      for (int i = 0; i < actors.length; i++)
         if (actors[i] != null)
            actors[i].think();
      player.think();
      // On death startLevel already recentres the camera, so the rest of the tick is skipped.
      if (player.stats[0] <= 0)
      {
         startLevel();
         return;
      }
      for (int i = 0; i < actors.length; i++)
         if (actors[i] != null && actors[i].isInactive() == false)
            actors[i].animate();
      player.animate();
      updateCamera();
   }

   // follows the player within the level; zoneFlags: bit 24 locks x, 27 y, 25 both; bits 8-11, 0-3 shift
   public static void updateCamera()
   {
      int z = player.zoneFlags;
      // Positions are 24.8 fixed point, so >> 8 gives pixels. On a 176-wide screen, a player at x
      // 1000 with offset nibble 2 gives 1000 - 88 + 16 = 928.
      int x = (player.posX >> 8) - width / 2 + ((z >> 8) & 15) * 8;
      int y = (player.posY >> 8) - height * 2 / 3 + (z & 15) * 8;
      // 0x3000000 is bits 24 and 25 and 0xA000000 is bits 25 and 27, so bit 25 locks both axes
      // onto the lock point, which is centred both ways.
      if ((z & 0x3000000) != 0)
         x = player.lockX - width / 2;
      if ((z & 0xA000000) != 0)
         y = player.lockY - height / 2;
      // The max comes last, so a level narrower than the screen pins the camera at 0; a 3000-wide
      // level allows 0 to 2824 on a 176-wide screen.
      cameraX = Math.max(0, Math.min(x, levelWidth - width));
      cameraY = Math.max(0, Math.min(y, levelHeight - height));
      viewRect[0] = cameraX;
      viewRect[1] = cameraY;
      viewRect[2] = cameraX + width;
      viewRect[3] = cameraY + height;
   }

   protected void paint(Graphics g)
   {
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.setColor(0x806040);
      // Each solid is {left, top, right, bottom}; the width and height passed to fillRect are the
      // differences.
      for (int i = 0; i < solids.length; i += 4)
         g.fillRect(solids[i] - cameraX, solids[i + 1] - cameraY, solids[i + 2] - solids[i], solids[i + 3] - solids[i + 1]);
      for (int i = 0; i < actors.length; i++)
         if (actors[i] != null && actors[i].isInactive() == false && actors[i].hasFlag(0x80000002) == false)
         {
            g.setColor(0xFFFFFF);
            actors[i].render(g);
         }
      g.setColor(0x00C0FF);
      player.render(g);
      g.setColor(0xFFFFFF);
      g.drawString("HEALTH " + player.stats[0], 2, 2, Graphics.TOP | Graphics.LEFT);
      if (gameState == STATE_COMPLETE)
         g.drawString("LEVEL COMPLETE", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
   }

   protected void keyPressed(int keyCode)
   {
      // getGameAction's number indexes Input.masks; a key with no game action gives 0, whose mask
      // adds nothing.
      Input.keys |= Input.masks[getGameAction(keyCode)];
   }

   protected void keyReleased(int keyCode)
   {
      // Clearing only this key's bits leaves other held keys set.
      Input.keys &= ~Input.masks[getGameAction(keyCode)];
   }
}
