/*
 * Drives the player character each tick from the key state. think first handles warp arrival,
 * leaving a climb area and grabbing a rope, then passes control to swing, ledge pull-up, climb or
 * control for walking, jumping, attacking and pushing. Physics reuses Actor.updatePhysics with the
 * gravity bit cleared while standing on a platform. nearestLeft, nearestRight and onPlatform are
 * cleared at the end of every think, so whatever sets them must do so before the next one. recover
 * gives a short window in which further damage is ignored.
 */
import javax.microedition.lcdui.Graphics;

public class Player extends Actor
{
   /**
    * Speeds are in 1/256 px per tick: walking and climbing move 2 px a tick and a jump starts at 6
    * px a tick upward.
    */
   public static final int WALK = 512;
   public static final int JUMP = 1536;
   public static final int CLIMB = 512;
   public static final int DAMAGE = 10;
   public static byte[] playerData = CGame.readResource("/player.txt");
   public boolean onRope;
   public boolean ropeDetached;
   public boolean ropeMode;
   public int ropeId;
   public int ropeLength;
   public int ropeAnchorX;
   public int ropeAnchorY;
   public int ropeOffset;
   public int ropeAngle;
   public int ropeFine;
   public int ropeSpeed;
   public boolean climbing;
   public int climbType;
   public int climbDir;
   public int climbX;
   public int climbY;
   public int climbLeft;
   public int climbTop;
   public int climbRight;
   public int climbBottom;
   public int zoneFlags;
   public int lockX;
   public int lockY;
   public int statusFlags;
   public Actor nearestLeft;
   public Actor nearestRight;
   public boolean warping;
   public boolean warpFlag;
   public int warpX;
   public int warpTargetX;
   public int warpTargetY;
   public boolean onPlatform;
   public boolean grounded;
   public Actor pushTarget;
   public int recover;

   public void refreshState()
   {
      super.refreshState();
      statusFlags = props[2];
      // Health restarts at 100 each time the record is applied.
      stats[0] = 100;
      onRope = false;
      ropeDetached = true;
      climbing = false;
      warping = false;
      onPlatform = false;
      zoneFlags = 0;
      pushTarget = null;
      recover = 0;
      // Sets the extraFlags gravity bit 0x02000000 that updatePhysics checks.
      setFlag(0x42000000);
   }

   public byte[][] getAnimData()
   {
      // The player's frames come only from player.txt; the second data entry is left empty.
      return new byte[][] {playerData, new byte[0]};
   }

   public void render(Graphics g)
   {
      // Screen position is the pixel position less the camera, mirrored when the facing bit is
      // set.
      CGame.sprites[spriteIndex].draw(g, anim, frame, (posX >> 8) - CGame.cameraX, (posY >> 8) - CGame.cameraY, hasFlag(0x80000001));
   }

   public void think()
   {
      int dir = 0;
      if (Input.isKeyDown(4) == true)
         dir = -1;
      else if (Input.isKeyDown(8) == true)
         dir = 1;
      if (recover > 0)
         recover--;
      // The warp state holds until its anim finishes, then moves to the target, changes the game
      // state and gives control back.
      if (state == 45)
      {
         if (hasFlag(0x44000000) == true)
         {
            posX = warpTargetX;
            posY = warpTargetY;
            warping = false;
            CGame.changeState(4);
            CGame.setControlEnabled(true);
            enter(0);
         }
         return;
      }
      // Climbing ends as soon as the body box leaves the climb area; a player still on the ladder
      // drops into the fall state 6.
      if (climbing == true)
      {
         getBox(1, rectA);
         rectB[0] = climbLeft >> 8;
         rectB[1] = climbTop >> 8;
         rectB[2] = climbRight >> 8;
         rectB[3] = climbBottom >> 8;
         if (MathUtil.intersects(rectA, rectB) == false)
         {
            climbing = false;
            if (state == 20)
               enter(6);
         }
      }
      if (onRope == true && state != 24)
      {
         // For 15 ticks after leaving the rope, touching it again is ignored so the player does
         // not snap straight back on.
         if (prevState == 24 && ticks < 15)
            onRope = false;
         else
         {
            enter(24);
            ropeDetached = false;
            // The swing starts hanging straight down (angle 64 in 1/256 steps), with the walking
            // speed turned into swing speed.
            ropeFine = 64 << 8;
            ropeSpeed = -velX / 2;
         }
      }
      if (state == 24)
         swing(dir);
      else if (climbing == true && climbType == 3 && (state == 5 || state == 6))
      {
         // a ledge pulls the player up onto its top
         posX = climbX;
         posY = climbY;
         resetMotion();
         climbing = false;
         enter(0);
      }
      else if (state == 20 || (climbing == true && state != 10 && (Input.isKeyDown(1) == true || Input.isKeyDown(2) == true)))
         climb(dir);
      else
         control(dir);
      // These links are rebuilt from outside each tick, so clearing them stops a stale target from
      // being hit or stood on.
      nearestLeft = null;
      nearestRight = null;
      onPlatform = false;
   }

   private void enter(int s)
   {
      // Re-entering the current state does nothing, so calling this every tick does not restart
      // the anim.
      if (state != s)
      {
         setState(s);
         setAnimation(PlayerAnims.table[s][0]);
      }
   }

   private void control(int dir)
   {
      if (state == 2 || state == 10 || state == 49)
      {
         // attack, hurt, lever: until the anim ends
         if (state == 2 && isAttackFrame() == true && frameTicks == 0)
         {
            Actor t = (getDirection() < 0) ? nearestLeft : nearestRight;
            if (t != null && hitTest(t) == true)
            {
               t.takeDamage(DAMAGE);
               t.setAnimation(0);
            }
         }
         if (hasFlag(0x44000000) == true)
            enter(0);
      }
      else if (grounded == true)
      {
         // grounded was set by the previous tick's physics.
         if (Input.isKeyDown(1) == true)
         {
            velY = -JUMP;
            enter(5);
         }
         else if (Input.isKeyDown(16384) == true)
            enter(2);
         else if (Input.isKeyDown(2) == true)
            enter(19);
         else
            enter((dir != 0) ? 1 : 0);
      }
      else if (state != 5)
         enter(6);
      // While jumping or falling without a key, the previous velX is kept, so the jump carries its
      // momentum.
      if (dir != 0 && (state == 1 || state == 5 || state == 6))
      {
         setDirection(dir);
         velX = dir * WALK;
      }
      else if (state != 5 && state != 6)
         velX = 0;
      // Standing on a platform turns gravity off and zeroes the fall speed, since the platform is
      // not in the solid list.
      if (onPlatform == true && velY >= 0)
      {
         clearFlag(0x42000000);
         velY = 0;
      }
      else
         setFlag(0x42000000);
      updatePhysics();
      grounded = onGround == true || (onPlatform == true && velY >= 0);
      if (killed == true)
         stats[0] = 0;
      if (pushTarget != null && velX != 0 && (pushTarget.posX - posX) * velX > 0)
      {
         // walking into the block pushes it as far as it moves
         getBox(1, rectA);
         pushTarget.getBox(1, rectB);
         if (MathUtil.intersects(rectA, rectB) == true)
         {
            // d is the overlap converted to fixed point. If the overlap is 3 px and the block can
            // move only 2, the player is pushed back 1 px.
            int d = ((velX > 0) ? rectA[2] - rectB[0] : rectA[0] - rectB[2]) << 8;
            int x = pushTarget.posX;
            pushTarget.move(d, 0);
            posX -= d - (pushTarget.posX - x);
         }
      }
   }

   private void climb(int dir)
   {
      enter(20);
      setDirection(climbDir);
      posX = climbX;
      resetMotion();
      if (Input.isKeyDown(1) == true)
         posY = Math.max(posY - CLIMB, climbTop + 256);
      if (Input.isKeyDown(2) == true)
         posY = Math.min(posY + CLIMB, climbBottom);
      if (dir != 0)
      {
         // steps off the ladder
         setDirection(dir);
         velX = dir * WALK;
         enter(6);
      }
   }

   private void swing(int dir)
   {
      // Holding right lowers the swing speed and holding left raises it, by 8 fine units a tick.
      ropeSpeed -= dir * 8;
      updateRopeAngle();
      if (ropeMode == true && Input.isKeyDown(1) == true)
         ropeOffset = Math.max(ropeOffset - 2, 8);
      if (ropeMode == true && Input.isKeyDown(2) == true)
         ropeOffset = Math.min(ropeOffset + 2, ropeLength);
      int x = posX;
      int y = posY;
      // Angle 64 puts the player straight below the anchor. Subtracting the body box top puts the
      // top of the body at the rope's end.
      posX = ropeAnchorX + MathUtil.projectX(ropeOffset << 8, ropeAngle);
      posY = ropeAnchorY + MathUtil.projectY(ropeOffset << 8, ropeAngle) - (box[1] << 8);
      // Velocity is this tick's displacement, so letting go keeps the swing's momentum.
      velX = posX - x;
      velY = posY - y;
      if (Input.isKeyDown(16384) == true)
      {
         onRope = false;
         ropeDetached = true;
         // Letting go also adds half a jump of upward speed.
         velY -= JUMP / 2;
         enter(5);
      }
   }

   // swings on the rope: gravity pulls the angle back to 64 (straight down)
   public void updateRopeAngle()
   {
      // The pull is proportional to cos(angle), which is zero at 64 and larger on shorter ropes.
      // With offset 51 and angle 32 it adds about 70 a tick, pushing the angle back toward 64.
      ropeSpeed += MathUtil.projectX(5200 / (ropeOffset + 1), ropeAngle);
      // The swing is clamped between angles 16 and 112, which is 48 steps either side of straight
      // down.
      ropeFine = Math.max(16 << 8, Math.min(ropeFine + ropeSpeed, 112 << 8));
      ropeAngle = ropeFine >> 8;
   }

   // 1: may push the block a, 2: may no longer push it
   public void setInteraction(int type, Actor a)
   {
      if (type == 1)
         pushTarget = a;
      else if (pushTarget == a)
         pushTarget = null;
   }

   // the body box is within d px of box (relative to x, y, fixed point)
   public boolean isNear(int x, int y, int[] b, int d)
   {
      getBox(1, rectA);
      rectB[0] = (x >> 8) + b[0] - d;
      rectB[1] = (y >> 8) + b[1] - d;
      rectB[2] = (x >> 8) + b[2] + d;
      rectB[3] = (y >> 8) + b[3] + d;
      return MathUtil.intersects(rectA, rectB);
   }

   // no second hit while recovering from one
   public boolean takeDamage(int n)
   {
      // A hit starts 30 ticks of recovery, and health never drops below 0.
      if (recover > 0)
         return false;
      stats[0] = (short) Math.max(stats[0] - n, 0);
      recover = 30;
      return true;
   }

   public void beginWarp()
   {
      // Only stops the player and marks the warp; the warp state 45 itself is entered elsewhere.
      warping = true;
      resetMotion();
   }
}
