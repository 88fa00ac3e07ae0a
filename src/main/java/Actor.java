/*
 * Defines the shared base for game actors: state, animation, flags, fixed-point motion and
 * collision against the level. Positions and velocities are in 1/256 px; boxes and solids are in
 * whole pixels. refreshState builds an actor from its level record in props. Each tick, animate
 * advances the frame and copies its body box into box. updatePhysics moves the actor one axis at a
 * time through move and then fills the static ground and wall probes. Box, hit and overlap tests
 * all go through getBox and the two static scratch rects.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor
{
   /**
    * Both constants are in 1/256 px per tick: gravity adds half a pixel a tick to the fall speed,
    * which is capped at 8 px a tick.
    */
   public static final int GRAVITY = 128;
   public static final int MAX_FALL = 2048;
   public static int[] tmpRect = new int[4];
   public static int[] tmpRect2 = new int[4];
   /**
    * updatePhysics overwrites these results on every call, so they describe only the actor that
    * moved last and must be read straight after that call.
    */
   public static boolean onGround;
   public static boolean groundAhead;
   public static boolean groundBehind;
   public static boolean blockedAhead;
   public static boolean blockedBehind;
   public static boolean collided;
   public static boolean killed;
   public static byte[] baseData = CGame.readResource("/anims.txt");
   /**
    * Scratch rects shared by every collision method here and in Player; their contents are valid
    * only until the next such call.
    */
   static int[] rectA = new int[4];
   static int[] rectB = new int[4];

   public int id;
   public int kind;
   public int state;
   public int prevState;
   public int anim;
   public int frame;
   public int ticks;
   public int posX;
   public int posY;
   public int velX;
   public int velY;
   public int homeX;
   public int homeY;
   public int[] box = new int[4];
   /**
    * In the code shown, vars[0] is the walking speed read by updateVelocity and vars[5] is the
    * damage dealt by applyDamage.
    */
   public int[] vars = new int[17];
   /**
    * stats[0] is health, lowered by takeDamage.
    */
   public short[] stats = new short[2];
   public int spriteIndex;
   public int flags;
   public int extraFlags;
   public int[] props;
   public Sprite table;
   public int frameTicks;
   public int blinkTicks;
   public boolean active;

   public abstract void think();

   public abstract void render(Graphics g);

   public abstract byte[][] getAnimData();

   // (re)starts the actor from its level record
   public void refreshState()
   {
      // Record layout: 0 id, 1 kind, 2 property bits, 3 start anim, 4 sprite index, 5 flags, 6-7
      // velocity, 8-9 position in px (shifted here to 1/256 px), 10-13 area rect.
      id = props[0];
      kind = props[1];
      spriteIndex = props[4];
      flags = props[5];
      extraFlags = 0x80000;
      velX = props[6];
      velY = props[7];
      posX = props[8] << 8;
      posY = props[9] << 8;
      homeX = posX;
      homeY = posY;
      // An actor whose property bit 1 is set starts asleep until findActor wakes it.
      active = hasProperty(1) == false;
      state = 0;
      prevState = 0;
      ticks = 0;
      blinkTicks = 0;
      setAnimation(props[3]);
   }

   public boolean hasFlag(int f)
   {
      // The sign bit picks the word (negative means flags, otherwise extraFlags) and the top two
      // bits are then masked off. So 0x80000001 tests bit 1 of flags, and 0x44000000 tests bit
      // 0x04000000 of extraFlags.
      return (((f < 0) ? flags : extraFlags) & f & 0x3FFFFFFF) != 0;
   }

   public void setFlag(int f)
   {
      if (f < 0)
         flags |= f & 0x3FFFFFFF;
      else
         extraFlags |= f & 0x3FFFFFFF;
   }

   public void clearFlag(int f)
   {
      if (f < 0)
         flags &= ~(f & 0x3FFFFFFF);
      else
         extraFlags &= ~(f & 0x3FFFFFFF);
   }

   public short getAttribute(int a)
   {
      // Bit 0x4000 selects a record entry, for example 0x4005 reads props[5]; any other value
      // indexes the current box.
      if ((a & 0x4000) != 0)
         return (short) props[a & 0x3FFF];
      return (short) box[a];
   }

   public void setProperty(short i, int v)
   {
      props[i] = v;
   }

   public boolean hasProperty(int m)
   {
      return (props[2] & m) != 0;
   }

   public boolean isInactive()
   {
      return active == false;
   }

   public void setActive(boolean b)
   {
      active = b;
   }

   public void setState(int s)
   {
      prevState = state;
      state = s;
      ticks = 0;
   }

   public void setAnimation(int a)
   {
      anim = a;
      frame = 0;
      frameTicks = 0;
      // Clears the anim-finished bit that animate sets when a loop ends.
      clearFlag(0x44000000);
      // Column 0 of a frame row is its duration, so the body box is copied from columns 1 to 4.
      System.arraycopy(table.frames[anim][0], 1, box, 0, 4);
   }

   // the loop's frame step, once a tick
   public void animate()
   {
      int[][] f = table.frames[anim];
      // A frame stays shown for its duration in ticks. With a duration of 3, the third call
      // advances the frame and resets the count.
      if (++frameTicks < f[frame][0])
         return;
      frameTicks = 0;
      if (++frame >= f.length)
      {
         frame = 0;
         // Wrapping back to frame 0 marks the anim as finished. Callers wait for this bit to end
         // one-shot states such as attacks or warps.
         setFlag(0x44000000);
      }
      System.arraycopy(f[frame], 1, box, 0, 4);
   }

   public boolean isAttackFrame()
   {
      // A row longer than duration plus one box also carries an attack box.
      return table.frames[anim][frame].length > 5;
   }

   // ticks since the previous update: the loop runs every tick (it sleeps the rest of one, never skips one)
   public int getElapsed()
   {
      return 1;
   }

   // n 1: body box, 2: attack box, relative to the position, mirrored when facing left
   public void getOffsetBox(int n, int[] r)
   {
      int[] f = table.frames[anim][frame];
      // n 1 gives column 1 (body box) and n 2 gives column 5 (attack box); a frame that has no
      // such box yields an empty rect.
      int k = n * 4 - 3;
      if (k >= f.length)
      {
         r[0] = r[1] = r[2] = r[3] = 0;
         return;
      }
      // Mirroring swaps and negates the edges so left stays below right: body {-4, -16, 6, 0}
      // facing left becomes {-6, -16, 4, 0}.
      r[0] = (getDirection() < 0) ? -f[k + 2] : f[k];
      r[1] = f[k + 1];
      r[2] = (getDirection() < 0) ? -f[k] : f[k + 2];
      r[3] = f[k + 3];
   }

   public void getBox(int n, int[] r)
   {
      getOffsetBox(n, r);
      // Shifting by 8 drops the sub-pixel fraction to put the box in the same pixel space as the
      // solids.
      r[0] += posX >> 8;
      r[1] += posY >> 8;
      r[2] += posX >> 8;
      r[3] += posY >> 8;
   }

   public void loadAreaRect(int id, int[] r)
   {
      CGame.getAreaRect(id, r);
   }

   // a's body box meets this actor's area rect
   public boolean collidesWith(Actor a)
   {
      // The area rect in props 10-13 is already in absolute pixels, so it is used without adding
      // the position.
      System.arraycopy(props, 10, rectA, 0, 4);
      a.getBox(1, rectB);
      return MathUtil.intersects(rectA, rectB);
   }

   public boolean isTouching(Actor a)
   {
      getBox(1, rectA);
      a.getBox(1, rectB);
      return MathUtil.intersects(rectA, rectB);
   }

   public boolean hitTest(Actor a)
   {
      getBox(2, rectA);
      a.getBox(1, rectB);
      return MathUtil.intersects(rectA, rectB);
   }

   public int getDirection()
   {
      // Facing left is bit 1 of flags, the same bit spawnEffect sets in props[5] for a flipped
      // spawn.
      return (hasFlag(0x80000001) == true) ? -1 : 1;
   }

   public void setDirection(int d)
   {
      if (d < 0)
         setFlag(0x80000001);
      else
         clearFlag(0x80000001);
   }

   public void faceActor(Actor a)
   {
      // A zero difference faces right, because only negative values set the left bit.
      setDirection(a.posX - posX);
   }

   public boolean isFacing(Actor a)
   {
      // An actor at the same x counts as in front only when facing right.
      return (a.posX < posX) == (getDirection() < 0);
   }

   public void turnAround()
   {
      setDirection(-getDirection());
   }

   public Actor getLinkedActor(int id)
   {
      // A negative index means no live actor has that id.
      if (CGame.idToIndex[id] < 0)
         return null;
      return CGame.actors[CGame.idToIndex[id]];
   }

   // wake: an actor that starts inactive becomes active
   public Actor findActor(int id, boolean wake)
   {
      Actor a = getLinkedActor(id);
      if (wake == true && a != null && a.hasProperty(1) == true)
         a.setActive(true);
      return a;
   }

   // a CombatAi with the record of the level's first actor of that kind, in a free slot after the level's actors
   public static Actor spawnEffect(int kind, int anim, int x, int y, boolean flipped)
   {
      // Spawned actors go after the level's own slots. A null slot or an inactive actor's slot is
      // reused.
      int slot = CGame.levelCount;
      while (CGame.actors[slot] != null && CGame.actors[slot].isInactive() == false)
         slot++;
      int t = 0;
      // There must be a level actor of this kind in an earlier slot, since its record and frame
      // table are the template.
      while (CGame.actors[t].kind != kind)
         t++;
      CombatAi a = new CombatAi();
      a.props = new int[32];
      System.arraycopy(CGame.actors[t].props, 0, a.props, 0, 32);
      // Clearing property bit 1 makes the spawn active at once. Flag bit 1 is then rebuilt from
      // flipped so refreshState picks the right facing, and bit 8 is always set.
      a.props[2] &= ~1;
      a.props[3] = anim;
      a.props[5] = (a.props[5] & ~1) | 8 | ((flipped == true) ? 1 : 0);
      a.props[8] = x >> 8;
      a.props[9] = y >> 8;
      a.table = CGame.actors[t].table;
      a.refreshState();
      // Anim 21 flies off at 1024, which is 4 px a tick, in the facing direction.
      if (anim == 21)
         a.velX = a.getDirection() << 10;
      CGame.actors[slot] = a;
      return a;
   }

   public Actor spawnActor(int kind, int anim, boolean flipped, int x, int y)
   {
      return spawnEffect(kind, anim, x << 8, y << 8, flipped);
   }

   public boolean takeDamage(int n)
   {
      // Always reports a hit and sets extraFlags bit 0x00100000; Player overrides this with a
      // recovery window.
      stats[0] -= n;
      setFlag(0x40100000);
      return true;
   }

   // the attacker's damage (vars[5]) on the player
   public void applyDamage(Player p)
   {
      // Only a hit the player accepts switches it to the hurt state 10 and its anim.
      if (p.takeDamage(vars[5]) == true)
      {
         p.setState(10);
         p.setAnimation(PlayerAnims.table[10][0]);
      }
   }

   public void onAttackHit()
   {}

   // flickers the hidden flag for a short while, then shows the actor
   public void updateBlink()
   {
      blinkTicks++;
      // Bit 2 of the counter hides the actor on ticks 2-3, 6-7 and so on until tick 30, after
      // which it stays shown.
      if (blinkTicks < 30 && (blinkTicks & 2) != 0)
         setFlag(0x80000002);
      else
         clearFlag(0x80000002);
      if (blinkTicks >= 30)
         clearFlag(0x40000400);
   }

   // kind 1: scenery with physics falls and rests on the floor
   public void updateDefault()
   {
      if (hasFlag(0x41000000) == true)
         updatePhysics();
   }

   public void initPhysics()
   {
      resetMotion();
      homeX = posX;
      homeY = posY;
   }

   public void resetMotion()
   {
      velX = 0;
      velY = 0;
   }

   // enemies: velX from the state and the speed vars[0]
   public void updateVelocity()
   {
      // States 1 and 12 move forward, 8 backs off, 13 runs at double speed, 24 keeps its velocity
      // and every other state stands still.
      int v = getDirection() * vars[0];
      if (state == 1 || state == 12)
         velX = v;
      else if (state == 8)
         velX = -v;
      else if (state == 13)
         velX = v * 2;
      else if (state != 24)
         velX = 0;
   }

   public void updatePhysics()
   {
      // Either extraFlags bit 0x01000000 or bit 0x02000000 turns on gravity.
      if (hasFlag(0x41000000) == true || hasFlag(0x42000000) == true)
         velY = Math.min(velY + GRAVITY, MAX_FALL);
      // Moving x before y lets move tell which axis to push back along, since it looks at
      // whichever delta is non-zero.
      collided = move(velX, 0) == false;
      if (move(0, velY) == false)
         velY = 0;
      getBox(1, rectA);
      // The front and back probes are one-pixel columns just outside the box edges on each side of
      // the facing.
      int front = (getDirection() > 0) ? rectA[2] : rectA[0] - 1;
      int back = (getDirection() > 0) ? rectA[0] - 1 : rectA[2];
      // Ground is a one-pixel strip under the box. The blocked probes stop one row above the
      // bottom, so the floor itself does not count as a wall.
      onGround = solidAt(rectA[0], rectA[3], rectA[2], rectA[3] + 1);
      groundAhead = solidAt(front, rectA[3], front + 1, rectA[3] + 1);
      groundBehind = solidAt(back, rectA[3], back + 1, rectA[3] + 1);
      blockedAhead = solidAt(front, rectA[1], front + 1, rectA[3] - 1);
      blockedBehind = solidAt(back, rectA[1], back + 1, rectA[3] - 1);
      // An actor whose position drops below the level height is flagged as killed.
      killed = (posY >> 8) > CGame.levelHeight;
   }

   // moves by (dx, dy) (1/256 px) and out of any solid it enters; false when a solid stopped it
   public boolean move(int dx, int dy)
   {
      boolean free = true;
      // A zero move skips the solid scan and counts as free.
      if (dx == 0 && dy == 0)
         return true;
      posX += dx;
      posY += dy;
      for (int i = 0; i < CGame.solids.length; i += 4)
      {
         // The box is recomputed for each solid because a previous pushback may already have moved
         // the actor.
         getBox(1, rectA);
         System.arraycopy(CGame.solids, i, rectB, 0, 4);
         if (MathUtil.intersects(rectA, rectB) == true)
         {
            free = false;
            // Moving right into a solid whose left edge is 100, with the box right edge at 105 and
            // the position at 90 px, leaves the position at 85 px, whole pixels with no fraction.
            if (dx > 0)
               posX = ((posX >> 8) - rectA[2] + rectB[0]) << 8;
            else if (dx < 0)
               posX = ((posX >> 8) + rectB[2] - rectA[0]) << 8;
            else if (dy > 0)
               posY = ((posY >> 8) - rectA[3] + rectB[1]) << 8;
            else
               posY = ((posY >> 8) + rectB[3] - rectA[1]) << 8;
         }
      }
      return free;
   }

   public static boolean solidAt(int l, int t, int r, int b)
   {
      for (int i = 0; i < CGame.solids.length; i += 4)
         if (l < CGame.solids[i + 2] && CGame.solids[i] < r && t < CGame.solids[i + 3] && CGame.solids[i + 1] < b)
            return true;
      return false;
   }

   // no solid on the segment (px)
   public static boolean lineClear(int x0, int y0, int x1, int y1)
   {
      // Samples about every 4 px: from (0, 0) to (20, 0), n is 6, and seven one-pixel points are
      // tested.
      int n = (Math.abs(x1 - x0) + Math.abs(y1 - y0)) / 4 + 1;
      for (int i = 0; i <= n; i++)
      {
         int x = x0 + (x1 - x0) * i / n;
         int y = y0 + (y1 - y0) * i / n;
         if (solidAt(x, y, x + 1, y + 1) == true)
            return false;
      }
      return true;
   }
}
