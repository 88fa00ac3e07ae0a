/*
 * Runs the per-tick behaviour of one actor class whose kind value selects among ropes, climb
 * areas, camera zones, triggers, hazards, switches, doors and spawners, pickups, pots, breakables,
 * pushable blocks and combat enemies. The game calls think, which returns unless CGame.gameState
 * is 4 and the actor is active, then hands off to one update method per kind. Most update methods
 * first load level attributes into the shared vars array on the tick that flag 1074266112 is set,
 * clear that flag, and act on later ticks. Nearly all of them read or write the global
 * CGame.player directly. Positions are 8.8 fixed point, so shifting by 8 converts to the whole
 * units used by rects, the view and the camera. render draws either the sprite or, for ropes, a
 * chain of segments built from the vars that updateRope filled in.
 */
import javax.microedition.lcdui.Graphics;

public class CombatAi extends Actor
{
   /**
    * Set once the enemy has seen the player; it chooses between the alert and stand states after a
    * turn and forces the turn toward the player.
    */
   private boolean engaged = false;
   /**
    * Set when the enemy loses sight of the player; from then on a walking enemy may turn around at
    * random.
    */
   private boolean cautious = false;
   /**
    * True while a type-0 melee combo plays its follow-up animation instead of its first one.
    */
   private boolean inFollowUp = false;
   /**
    * Records that the player was inside the hit test during the first part of a type-0 combo,
    * which decides between follow-up and recovery.
    */
   private boolean hitLanded = false;
   /**
    * Set whenever state 3 starts from states 11, 17, 18/19 or 20; state 3 then skips the per-type
    * combo logic and goes straight to state 4 on flag 1140850688.
    */
   private boolean actionPending = false;
   /**
    * Counts ticks before an inactive enemy wakes up; setup resets it to 0.
    */
   public int timer = 0;
   /**
    * Holds an animation index, not a state; state 3 passes it straight to setAnimation and steps
    * it through combos.
    */
   public int subState;
   /**
    * Each row belongs to an enemy type (vars[7]) and maps a state number to an animation. Rows 0
    * and 1 have 17 entries, so for types 0 and 1 only states 0 to 16 may be looked up; the shown
    * transitions into states 17 to 21 are gated on type 2 or type 3.
    */
   public static final int[][] stateAnims = {
   {3, 4, 3, 7, 9, 0, 16, 18, 6, 14, 3, 15, 4, 3, 3, 5, 3},
   {3, 4, 3, 8, 9, 0, 14, 20, 6, 12, 19, 13, 4, 17, 18, 5, 16},
   {3, 4, 3, 8, 3, 0, 15, 25, 7, 13, 20, 14, 4, 18, 19, 3, 17, 5, 21, 22, 23, 24},
   {3, 4, 3, 8, 3, 0, 15, 25, 7, 13, 20, 14, 4, 18, 19, 3, 17, 5, 21, 22, 23, 24}}; //type 3 plays type 2's anims (its state 21 plays 24)

   public void refreshState()
   {
      // Physics is set up only for actors that have property 2, and those also get bit 0x1000000
      // ORed into extraFlags.
      super.refreshState();
      if (hasProperty(2))
      {
         initPhysics();
         extraFlags |= 0x1000000;
      }
   }

   public void think()
   {
      // Nothing updates outside game state 4, and inactive actors stay frozen.
      if (CGame.gameState != 4)
         return;
      if (isInactive() == true)
         return;
      switch (kind)
      {
         case 1:
            updateDefault();
            break;
         case 2:
            updateBlock();
            break;
         case 4:
            updateClimbArea();
            break;
         case 5:
         case 6:
            updateDoorOrSpawner();
            break;
         case 7:
         case 8:
            updateSwitch();
            break;
         case 9:
         case 10:
            updateBreakable();
            break;
         case 11:
            updateCameraZone();
            break;
         case 12:
            updateTrigger();
            break;
         case 13:
            updatePickup();
            break;
         case 14:
         case 15:
         case 16:
         case 17:
            updateAi();
            break;
         case 19:
         case 20:
         case 21:
            // For kinds 19 to 21 the event is raised while in state 6 once flag 1140850688 is set.
            // This runs before updateAi, whose state-6 branch deactivates the actor on that same
            // flag, so the event gets its chance on that tick.
            if (state == 6)
               if (hasFlag(1140850688) == true)
                  CGame.eventTriggered = true;
            updateAi();
            break;
         case 22:
            updateRope();
            break;
         case 23:
            updateTimedTrap();
            break;
         case 24:
            updateMovingHazard();
            break;
         case 25:
            updateStaticHazard();
            break;
         case 26:
            updatePot();
            break;
      }
   }

   public void updateRope()
   {
      // Setup: vars[3] is the height of one segment taken from box 1, and vars[1] is the area
      // height divided by it, so it counts whole segments. For example, an area 96 high with
      // 8-high segments gives 12. vars[0] starts the swing angle at 64.
      if (hasFlag(1074266112) == true)
      {
         getBox(1, tmpRect);
         vars[3] = tmpRect[3] - tmpRect[1];
         loadAreaRect(id, tmpRect);
         vars[1] = (tmpRect[3] - tmpRect[1]) / vars[3];
         vars[0] = 64;
         clearFlag(1074266112);
      }
      Player player = CGame.player;
      // Flag -2147483392 is cleared only while the player is detached and not in state 24;
      // otherwise it is kept set.
      if (player.state != 24 && player.ropeDetached == true)
         clearFlag(-2147483392);
      else
         setFlag(-2147483392);
      // The player attaches only when not already on a rope, touching this one, and in state 5 or
      // 6.
      if (player.onRope == false)
         if (collidesWith(player) == true)
            if (player.state == 5 || player.state == 6)
            {
               player.onRope = true;
               player.ropeId = id;
               // Attribute 16398 selects the mode. At 0 the player hangs from the full length;
               // otherwise the player grabs at the nearest segment at or above where they touched.
               if (getAttribute(16398) == 1)
                  player.ropeMode = true;
               else
                  player.ropeMode = false;
               player.ropeLength = vars[1] * vars[3];
               player.ropeAnchorX = posX;
               player.ropeAnchorY = posY;
               // No offset is computed if the player is in state 24, or has left state 24 fewer
               // than 15 ticks ago; this stops the player re-grabbing right after letting go.
               if (player.state == 24)
                  return;
               else if (player.prevState == 24 && player.ticks < 15)
                  return;
               else if (getAttribute(16398) == 0)
                  player.ropeOffset = player.ropeLength;
               else
               {
                  player.getBox(1, tmpRect);
                  // The gap from the anchor to the player's box top is cut to whole segments by
                  // integer division. For example, a top of 130 with the anchor at 100 and
                  // segments of 8 gives 30 / 8 = 3, so the offset is 24.
                  vars[2] = (tmpRect[1] - (posY >> 8)) / vars[3];
                  player.ropeOffset = vars[2] * vars[3];
               }
            }
   }

   public void updateClimbArea()
   {
      if (hasFlag(1074266112) == true)
      {
         // An area with animation 3 has its own position snapped to one unit above the area's top
         // on the first tick.
         if (anim == 3)
         {
            loadAreaRect(id, tmpRect);
            posY = (tmpRect[1] - 1) << 8;
         }
         clearFlag(1074266112);
      }
      Player player = CGame.player;
      loadAreaRect(id, tmpRect);
      // For animation 3 the test rect reaches 2 units higher, so a player standing exactly on the
      // top edge still overlaps it.
      if (anim == 3)
         tmpRect[1] -= 2;
      player.getBox(1, tmpRect2);
      // A grab starts only when the player is not already climbing and the area is not animation
      // 4, or when the area is animation 4 and the player is in state 20.
      if ((player.climbing == false && anim != 4) || (anim == 4 && player.state == 20))
         if (MathUtil.intersects(tmpRect, tmpRect2) == true)
         {
            if (anim == 3)
               if (player.state == 5 || player.state == 6)
                  if (Math.abs(tmpRect[1] - tmpRect2[1]) > 50)
                     return;

            player.climbing = true;
            player.climbType = anim;
            player.climbDir = getDirection();
            player.climbX = posX;

            player.climbY = posY;
            // The area bounds are stored in fixed point, so the player's climbing code works in
            // the same units as posX and posY.
            player.climbLeft = tmpRect[0] << 8;
            player.climbTop = tmpRect[1] << 8;
            player.climbRight = tmpRect[2] << 8;
            player.climbBottom = tmpRect[3] << 8;
         }
   }

   public void updateCameraZone()
   {
      if (hasFlag(1074266112) == true)
      {
         // Attribute layout: vars[0] and vars[1] turn the horizontal and vertical lock on or off,
         // vars[2] and vars[3] are 4-bit values packed into zoneFlags, vars[5] makes the zone end
         // when its enemies are dead, and vars[6] to vars[9] are up to four linked actor ids,
         // where a negative id means none.
         vars[0] = getAttribute(16398);
         vars[1] = getAttribute(16399);
         vars[2] = getAttribute(16400);
         vars[3] = getAttribute(16401);
         vars[5] = getAttribute(16402);
         vars[6] = getAttribute(16403);
         vars[7] = getAttribute(16404);
         vars[8] = getAttribute(16405);
         vars[9] = getAttribute(16406);
         for (int i = 0; i < 4; i++)
         {
            if (vars[6 + i] >= 0)
            {
               // Each linked actor has flag -2147483646 cleared and flag 1073742848 set. updateAi
               // calls updateBlink while 1073742848 is set.
               Actor linked = getLinkedActor(vars[6 + i]);
               linked.clearFlag(-2147483646);
               linked.setFlag(1073742848);
            }
         }
         clearFlag(1074266112);
      }
      else if (vars[5] != 0)
      {
         // A linked actor that cannot be found counts as dead. Only stats[0] > 0 on some linked
         // actor keeps the zone alive.
         boolean enemiesDead = true;
         for (int i = 0; i < 4; i++)
            if (vars[6 + i] >= 0)
            {
               Actor other = getLinkedActor(vars[6 + i]);
               if (other != null)
               {
                  if (other.stats[0] > 0)
                  {
                     enemiesDead = false;
                     break;
                  }
               }
            }
         if (enemiesDead == true)
         {
            // When every linked enemy is gone, the zone shuts off and releases the player by
            // clearing zoneFlags and both lock switches.
            setActive(false);
            CGame.player.zoneFlags = 0;
            vars[0] = 0;
            vars[1] = 0;
         }
      }
      CGame.getAreaRect(id, tmpRect);
      CGame.player.getBox(1, tmpRect2);
      if (MathUtil.intersects(tmpRect, tmpRect2) == false)
      {
         // Leaving the zone clears zoneFlags only for zones without enemy links that lock at least
         // one axis. Zones that only pack vars[2] and vars[3] leave their bits in place.
         if (vars[5] == 0)
            if (vars[0] != 0 || vars[1] != 0)
               CGame.player.zoneFlags = 0;
      }
      else
      {
         if (vars[0] == 0 && vars[1] == 0)
            CGame.player.zoneFlags |= (vars[2] & 15) << 8 | (vars[3] & 15);
         else if (vars[0] != 0 && vars[1] != 0)
         {
            // Both axes locked sets bit 25 and pins both lock coordinates to this actor's position
            // in whole units. One axis sets bit 24 for X or bit 27 for Y.
            CGame.player.zoneFlags = CGame.player.zoneFlags | (1 << 25);
            CGame.player.lockX = posX >> 8;
            CGame.player.lockY = posY >> 8;
         }
         else if (vars[0] != 0)
         {
            CGame.player.zoneFlags = CGame.player.zoneFlags | (1 << 24);
            CGame.player.lockX = posX >> 8;
         }
         else if (vars[1] != 0)
         {
            CGame.player.zoneFlags = CGame.player.zoneFlags | (1 << 27);
            CGame.player.lockY = posY >> 8;
         }
         // The animation index is then ORed in from bit 24 upward, so it shares bits with the lock
         // markers set just above.
         CGame.player.zoneFlags = CGame.player.zoneFlags | (anim << 24);
      }
   }

   public void updateTrigger()
   {
      boolean inside = collidesWith(CGame.player);
      // Animation 10 is a one-shot event trigger and animation 9 is a one-shot checkpoint. Both
      // deactivate on first contact and return before the generic path below.
      if (anim == 10)
      {
         if (inside == true)
         {
            setActive(false);
            CGame.eventTriggered = true;
         }
         return;
      }
      if (inside == true && anim == 9)
      {
         CGame.player.setProperty((short) 8, posX >> 8);
         CGame.player.setProperty((short) 9, posY >> 8);
         // Property 2 keeps only the statusFlags bits that mask 805306623 allows before the
         // checkpoint is saved.
         CGame.player.setProperty((short) 2, CGame.player.statusFlags & 805306623);
         setActive(false);
         CGame.saveCheckpoint();
         return;
      }

      // While the player stays inside (flag -2147483640), each setting of flag 1140850688 adds the
      // elapsed time to ticks and is consumed.
      if (hasFlag(1140850688) == true)
      {
         if (hasFlag(-2147483640) == true)
         {
            ticks = ticks + getElapsed();
            clearFlag(1140850688);
         }
      }
      // Flag -2147483640 mirrors whether the player overlapped this trigger on this tick.
      if (inside == true)
         setFlag(-2147483640);
      else
         clearFlag(-2147483640);
   }

   /**
    * Damage is dealt only on frames where isAttackFrame is true and the hit test passes; then the
    * target gets flag 1082130432 before applyDamage and onAttackHit.
    */
   public void attackTarget(Player t)
   {
      if (isAttackFrame() == true)
         if (hitTest(t) == true)
         {
            t.setFlag(1082130432);
            applyDamage(t);
            onAttackHit();
         }
   }

   /**
    * Offers this actor as the player's nearest actor on its side. The side is picked by comparing
    * box centres, and the slot is kept if its current actor is at least as close to the player.
    */
   public void registerNearest()
   {
      Player player = CGame.player;
      boolean onLeft;
      // (box[2] + box[0]) << 7 is the box midpoint in fixed point, since half the sum times 256
      // equals the sum times 128. For example, a box from 0 to 20 adds 2560, which is 10 whole
      // units.
      if ((posX + ((box[2] + box[0]) << 7)) < (player.posX + ((player.box[2] + player.box[0]) << 7)))
         onLeft = true;
      else
         onLeft = false;
      Actor nearest;
      if (onLeft == true)
         nearest = player.nearestLeft;
      else
         nearest = player.nearestRight;
      if (nearest != null)
         if (MathUtil.distance(player.posX - nearest.posX, player.posY - nearest.posY) <= MathUtil.distance(player.posX - posX, player.posY - posY))
            return;
      if (onLeft == true)
         player.nearestLeft = this;
      else
         player.nearestRight = this;
   }

   public void updateBlock()
   {
      if (hasFlag(1074266112) == true)
      {
         clearFlag(1074266112);
         // vars[0] is the id of a plate actor this block presses, and vars[1] is the id of an
         // actor it crushes while falling.
         vars[0] = getAttribute(16398);
         vars[1] = getAttribute(16399);
         resetMotion();
         setState(0);
      }
      else
      {
         if (hasProperty(2) == true)
            updatePhysics();
         switch (state)
         {
            case 0:
               getOffsetBox(1, tmpRect2);
               // Actor.onGround is a static shared by all actors, so this branch sees whatever
               // value the last physics update left there.
               if (Actor.onGround == false)
               {
                  setState(2);
                  setAnimation(2);
                  // On the ground, the player gets interaction 1 within 16 units of the offset box
                  // and interaction 2 otherwise; a falling block always reports 2.
                  CGame.player.setInteraction(2, this);
               }
               else
               {
                  if (CGame.player.isNear(posX, posY, tmpRect2, 16) == true)
                     CGame.player.setInteraction(1, this);
                  else
                     CGame.player.setInteraction(2, this);
               }
               if (vars[0] > 0)
               {
                  // The linked plate shows animation 1 while the block overlaps it and drops back
                  // to 0 when the block leaves.
                  Actor linked = findActor(vars[0], true);
                  getBox(1, tmpRect);
                  linked.getBox(1, tmpRect2);
                  if (MathUtil.intersects(tmpRect, tmpRect2) == true)
                  {
                     if (linked.anim == 0)
                        linked.setAnimation(1);
                  }
                  else
                     linked.setAnimation(0);
               }
               break;
            case 2:
               if (vars[1] > 0)
               {
                  Actor linked = findActor(vars[1], true);
                  getBox(1, tmpRect);
                  linked.getBox(1, tmpRect2);
                  if (MathUtil.intersects(tmpRect, tmpRect2) == true)
                  {
                     // Landing on the crush target zeroes its health and sets 1074790400. updateAi
                     // treats that flag as a hit and, with stats[0] at 0, moves the actor into
                     // state 6.
                     linked.stats[0] = 0;
                     linked.setFlag(1074790400);
                  }
               }
               if (Actor.onGround == true)
               {
                  setState(0);
                  setAnimation(0);
               }
               break;
            case 3:
               if (hasFlag(1140850688) == true)
                  setActive(false);
               break;
         }
      }
   }

   public void updateTimedTrap()
   {
      if (hasFlag(1074266112) == true)
      {
         clearFlag(1074266112);
         // vars[0] is the idle wait in ticks and vars[1] the damage dealt per tick while the trap
         // is in animation 1.
         vars[0] = getAttribute(16398);
         vars[1] = getAttribute(16399);
      }
      else
      {
         if (anim == 0)
            if (ticks > vars[0])
            {
               setAnimation(1);
               ticks = 0;
            }
         if (anim == 1)
         {
            if (hasFlag(1140850688) == true)
            {
               setAnimation(0);
               ticks = 0;
            }
            Player player = CGame.player;
            getBox(2, tmpRect);
            player.getBox(1, tmpRect2);
            // In the active animation the player is hurt on every overlapping tick. State 10 is
            // forced only when takeDamage returns true.
            if (MathUtil.intersects(tmpRect, tmpRect2) == true)
               if (player.takeDamage(vars[1]) == true)
               {
                  player.setState(10);
                  player.setAnimation(PlayerAnims.table[10][0]);
               }
         }
         ticks++;
      }
   }

   public void updateMovingHazard()
   {
      if (hasFlag(1074266112) == true)
      {
         clearFlag(1074266112);
         vars[0] = getAttribute(16398);
         vars[1] = getAttribute(16399);
      }
      else
      {
         // Animations 0 and 1 alternate every vars[0] ticks, and so do 2 and 3. Each switch resets
         // ticks, so each phase lasts the same time.
         if (anim == 0)
            if (ticks > vars[0])
            {
               setAnimation(1);
               ticks = 0;
            }
         if (anim == 1)
            if (ticks > vars[0])
            {
               setAnimation(0);
               ticks = 0;
            }
         if (anim == 2)
            if (ticks > vars[0])
            {
               setAnimation(3);
               ticks = 0;
            }
         if (anim == 3)
            if (ticks > vars[0])
            {
               setAnimation(2);
               ticks = 0;
            }
         Player player = CGame.player;
         getBox(2, tmpRect);
         player.getBox(1, tmpRect2);
         if (MathUtil.intersects(tmpRect, tmpRect2) == true)
            if (ticks % 10 == 0 || ticks == 0)
               if (player.takeDamage(vars[1]) == true)
               {
                  // The reaction depends on the player's previous state. From 0 the normal hit
                  // animation is used; from 19 the third entry of row 19 is used; any other
                  // previous state takes damage without a state change.
                  if (player.prevState == 0)
                  {
                     player.setState(10);
                     player.setAnimation(PlayerAnims.table[10][0]);
                  }
                  else if (player.prevState == 19)
                  {
                     player.setState(10);
                     player.setAnimation(PlayerAnims.table[19][2]);
                  }
               }
         // The hazard moves by its own velocity every tick after the hit test, so the test uses
         // last tick's position.
         posX += velX;
         posY += velY;
         ticks++;
      }
   }

   public void updateStaticHazard()
   {
      if (hasFlag(1074266112) == true)
      {
         clearFlag(1074266112);
         vars[0] = getAttribute(16398);
         vars[1] = getAttribute(16399);
      }
      else
      {
         Player player = CGame.player;
         getBox(2, tmpRect);
         player.getBox(1, tmpRect2);
         // Same 10-tick damage cadence as the moving hazard, but the hazard stays in place and
         // always forces hit state 10.
         if (MathUtil.intersects(tmpRect, tmpRect2) == true)
            if (ticks % 10 == 0 || ticks == 0)
               if (player.takeDamage(vars[1]) == true)
               {
                  player.setState(10);
                  player.setAnimation(PlayerAnims.table[10][0]);
               }
         ticks++;
      }
   }

   public void updateSwitch()
   {
      if (hasFlag(1074266112) == true)
      {
         clearFlag(1074266112);
         vars[0] = getAttribute(16398);
      }
      else
      {
         Player player = CGame.player;
         if (anim == 0)
         {
            // Only kind 8 reacts to key 16384. It puts the player in state 49 and starts the
            // switch sequence; kind 7 stays at animation 0 here.
            if (kind == 8 && collidesWith(player) == true && Input.isKeyDown(16384) == true)
            {
               player.setState(49);
               player.setAnimation(PlayerAnims.table[49][0]);
               findActor(vars[0], true).setAnimation(0);
               setAnimation(1);
            }
            else
               findActor(vars[0], true).setAnimation(0);
         }
         if (anim == 1)
         {
            // The linked actor follows the switch: animation 1 while switching, then animation 2
            // for good.
            findActor(vars[0], true).setAnimation(1);
            setAnimation(2);
         }
         if (anim == 2)
            findActor(vars[0], true).setAnimation(2);
      }
   }

   public void updateAi()
   {
      if (hasFlag(1074266112) == true)
      {
         clearFlag(1074266112);
         // Attribute use, as read by the code below: stats[0] health; vars[2] patrol distance from
         // home; vars[3] sight range; vars[4] close attack range; vars[14] longer attack range;
         // vars[16] range checked after state 11; vars[15] retreat distance; vars[1] ranged attack
         // allowed when 1; vars[6] animated turn when 1; vars[7] type row in stateAnims.
         timer = 0;
         stats[0] = getAttribute(16400);
         vars[0] = getAttribute(16398);
         vars[2] = getAttribute(16401);
         vars[3] = getAttribute(16402);
         vars[4] = getAttribute(16404);
         vars[1] = getAttribute(16399);
         vars[6] = getAttribute(16408);
         vars[5] = getAttribute(16407);
         vars[14] = getAttribute(16405);
         vars[7] = getAttribute(16409);
         vars[16] = getAttribute(16406);
         vars[15] = getAttribute(16403);
         // Wake-up settings are read only for an actor that is not yet active (flag -2147483640
         // clear). vars[8] picks the wake mode, vars[9] and vars[10] are tick thresholds, vars[11]
         // and vars[12] are entry and landing animations, and vars[13] the entry variant.
         if (hasFlag(-2147483640) == false)
         {
            vars[8] = getAttribute(16411);
            vars[9] = getAttribute(16412);
            vars[10] = getAttribute(16413);
            vars[11] = getAttribute(16414);
            vars[12] = getAttribute(16415);
            vars[13] = getAttribute(16410);
         }
         // An actor whose animation is already 21 goes straight into state 24. fireProjectile
         // passes the same 21 when it spawns one, so spawned projectiles start here.
         if (anim == 21)
         {
            setState(24);
            setAnimation(21);
         }
         else if (hasFlag(-2147483640) == true)
         {
            if (vars[7] == 3)
            {
               setState(18);
               setAnimation(stateAnim(18));
            }
            else
               setState(0);
            setAnimation(stateAnim(0));
            resetMotion();
         }
      }
      if (hasFlag(-2147483640) == false)
      {
         // Mode 0 wakes after vars[9] ticks into entry state 22 with animation vars[11]. Variant 0
         // also sets 1107296256, the flag set when entering the falling states; variant 1 resets
         // motion. Mode 1 just activates once timer reaches vars[10].
         switch (vars[8])
         {
            case 0:
               if (timer >= vars[9])
               {
                  setFlag(-2147483640);
                  setState(22);
                  setAnimation(vars[11]);
                  switch (vars[13])
                  {
                     case 0:
                        setFlag(1107296256);
                        break;
                     case 1:
                        resetMotion();
                        break;
                  }
               }
               timer++;
               break;
            case 1:
               if (timer >= vars[10])
               {
                  setFlag(-2147483640);
               }
               break;
         }
      }
      else if (hasFlag(-2147483640) == true)
      {
         if (hasFlag(1073742848) == true)
            updateBlink();
         // Order matters: the actor registers itself, moves and runs physics first, so the
         // onGround, blocked and ground-ahead statics read below describe its new position.
         registerNearest();
         updateVelocity();
         updatePhysics();
         // A global kill switches to state 6 with the airborne dying animation, while a normal hit
         // picks that animation from onGround.
         if (Actor.killed == true && state != 6)
         {
            setState(6);
            engaged = false;
            setAnimation(stateAnim(6) + 1);
         }
         else if (hasFlag(1074790400) == true) //took damage
         {
            clearFlag(1074790400);
            if (stats[0] <= 0) //health
            {
               setState(6);
               engaged = false;
               if (Actor.onGround == true)
                  setAnimation(stateAnim(6));
               else
                  setAnimation(stateAnim(6) + 1);
            }
            else
               setState(5);
         }
         // Any state other than 7, 13, 14, 24 and 6 starts falling as soon as the actor leaves the
         // ground. Type 3 never falls.
         if (vars[7] != 3 && state != 7 && state != 13 && state != 14 && state != 24 && state != 6 && Actor.onGround == false)
         {
            setFlag(1107296256);
            setState(7);
            setAnimation(stateAnim(7));
         }
         Player player = CGame.player;
         // An engaged, grounded actor whose flag 1140850688 is set and which faces away from the
         // player turns to face them and enters state 15. The turn animation plays only when
         // vars[6] is 1.
         if (engaged == true && hasFlag(1140850688) == true && Actor.onGround == true && state != 24)
         {
            if (isFacing(player) == false)
            {
               faceActor(player);
               setState(15);
               if (vars[6] == 1)
                  setAnimation(stateAnim(15));
            }
         }
         switch (state)
         {
            case 0: //stand
               if (canSeeTarget(vars[3]) == true)
               {
                  engaged = true;
                  setState(2);
                  setAnimation(stateAnim(2));
               }
               else if (MathUtil.random(0, 100) < 60)
               {
                  setState(1);
                  setAnimation(stateAnim(1));
               }
               break;
            case 1: //walk
               // While within vars[2] of home in its walking direction, the enemy keeps walking.
               // It turns when blocked or at a ledge, and once cautious it also turns at random
               // about 20% of the time.
               if (isNearHome(vars[2]) == true)
               {
                  if (canSeeTarget(vars[3]) == true)
                  {
                     engaged = true;
                     setState(2);
                     setAnimation(stateAnim(2));
                  }
                  if (Actor.blockedAhead == false && Actor.groundAhead == true)
                  {
                     if (cautious == true)
                        if (MathUtil.random(0, 100) < 20)
                        {
                           turnAround();
                           setState(15);
                           setAnimation(stateAnim(15));
                        }
                  }
                  else
                  {
                     setAnimation(stateAnim(15));
                     turnAround();
                     setState(15);
                  }
                  break;
               }
               // Having walked past the patrol distance, the enemy turns and heads back toward
               // home.
               turnAround();
               setState(15);
               setAnimation(stateAnim(15));
               break;
            case 2: //alert
               if (canSeeTarget(vars[3]) == false)
               {
                  engaged = false;
                  cautious = true;
                  setState(0);
                  setAnimation(stateAnim(0));
                  // Returning here skips the attack choice, so a lost target costs one tick of
                  // standing.
                  return;
               }
               chooseAttack();
               break;
            case 3: //attack
               attackTarget(player);
               // Attacks started by states 11, 17, 18/19 or 20 set actionPending; they skip the
               // per-type logic below and go to state 4 once flag 1140850688 is set.
               if (actionPending == true)
               {
                  if (hasFlag(1140850688) == true)
                  {
                     actionPending = false;
                     setState(4);
                     setAnimation(stateAnim(4));
                  }
                  break;
               }
               switch (vars[7])
               {
                  case 0:
                     // Type 0 combo: any tick of the first part that hits marks hitLanded. At the
                     // end it plays subState + 1 as follow-up, or skips to recovery at subState +
                     // 2. For example, subState 7 goes to 8 on a hit and to 9 on a miss.
                     if (hitTest(player) == true)
                        hitLanded = true;
                     if (inFollowUp == false)
                     {
                        if (hasFlag(1140850688) == true)
                        {
                           inFollowUp = true;
                           if (hitLanded == true)
                           {
                              hitLanded = false;
                              setAnimation(subState + 1);
                           }
                           else
                           {
                              inFollowUp = false;
                              setState(4);
                              setAnimation(subState + 2);
                           }
                        }
                     }
                     else
                     {
                        if (hasFlag(1140850688) == true)
                        {
                           inFollowUp = false;
                           setState(4);
                           setAnimation(subState + 2);
                        }
                     }
                     break;
                  case 1:
                     // Type 1 steps its animation through 7, 8 and 9, firing on the attack frames
                     // of 8. The animation for 10 (the close-range choice) returns to state 4 on
                     // its own.
                     switch (subState)
                     {
                        case 7:
                           if (hasFlag(1140850688) == true)
                           {
                              subState++;
                              setAnimation(subState);
                           }
                           break;
                        case 8:
                           if (isAttackFrame() == true)
                              fireProjectile();
                           if (hasFlag(1140850688) == true)
                           {
                              subState++;
                              setAnimation(subState);
                           }
                           break;
                        case 9:
                           if (hasFlag(1140850688) == true)
                           {
                              setState(4);
                              setAnimation(stateAnim(4));
                           }
                           break;
                        case 10:
                           if (hasFlag(1140850688) == true)
                           {
                              inFollowUp = false;
                              setState(4);
                              setAnimation(stateAnim(4));
                           }
                           break;
                     }
                     break;
                  case 2:
                     if (hasFlag(1140850688) == true)
                     {
                        setState(4);
                        setAnimation(stateAnim(4));
                     }
                     break;
               }
               break;
            case 4:
               // After attacking, an enemy with a retreat distance usually backs off (about 80%)
               // while the player is within vars[15], and usually re-alerts (about 60%) when
               // farther. A failed melee attempt here leaves it in state 4, so it rolls again next
               // tick.
               if (vars[15] > 0)
               {
                  if (isOutOfRange(vars[15]) == true)
                  {
                     if (MathUtil.random(0, 100) < 60)
                     {
                        setState(2);
                        setAnimation(stateAnim(2));
                        break;
                     }
                     tryMeleeAttack();
                     break;
                  }
                  if (MathUtil.random(0, 100) < 80)
                  {
                     setState(8);
                     setAnimation(stateAnim(8));
                     break;
                  }
                  tryMeleeAttack();
                  break;
               }
               // Without a retreat distance, the enemy backs off about 40% of the time, then tries
               // melee about 20% of the time, and otherwise returns to alert.
               if (MathUtil.random(0, 100) < 40)
               {
                  setState(8);
                  setAnimation(stateAnim(8));
                  break;
               }
               if (MathUtil.random(0, 100) < 20)
               {
                  if (tryMeleeAttack() == true)
                     return;
                  setState(2);
                  setAnimation(stateAnim(2));
                  break;
               }
               setState(2);
               setAnimation(stateAnim(2));
               break;
            case 5:
               if (Actor.onGround == false)
               {
                  setFlag(1107296256);
                  setState(7);
                  setAnimation(stateAnim(7));
               }
               if (hasFlag(1140850688) == true)
               {
                  // A hit that ends in animation 2 sends the actor through state 9, which then
                  // leads to state 11, setting 1073742336 on the way, rather than rolling a
                  // reaction.
                  if (anim == 2)
                  {
                     setFlag(1073742336);
                     setState(9);
                     setAnimation(stateAnim(9));
                     break;
                  }
                  if (MathUtil.random(0, 100) < 40)
                  {
                     setState(8);
                     setAnimation(stateAnim(8));
                     break;
                  }
                  if (MathUtil.random(0, 100) < 70)
                  {
                     if (tryMeleeAttack() == true)
                        return;
                     setState(2);
                     setAnimation(stateAnim(2));
                     break;
                  }
                  setState(2);
                  setAnimation(stateAnim(2));
                  break;
               }
               break;
            case 6: //dying
               if (hasFlag(1140850688) == true)
                  setActive(false);
               break;
            case 7: //falling
               if (Actor.onGround == true)
               {
                  setFlag(1073742336);
                  setState(9);
                  clearFlag(1107296256);
                  // Landing moves home to the landing spot, so patrol distances are measured from
                  // where the enemy came down.
                  homeX = posX;
                  homeY = posY;
                  setAnimation(stateAnim(9));
               }
               break;
            case 8:
               // Backing off continues while there is ground behind and nothing in the way, and
               // the enemy is within patrol distance. When any of these fails, it tries to attack
               // or advances in state 12.
               if (Actor.groundBehind == true && Actor.blockedBehind == false)
               {
                  if (isNearHome(vars[2]) == true)
                  {
                     if (hasFlag(1140850688) == true)
                        if (MathUtil.random(0, 100) < 60)
                        {
                           setState(2);
                           setAnimation(stateAnim(2));
                           break;
                        }
                     break;
                  }
               }
               if (tryMeleeAttack() == true)
                  return;
               if (tryRangedAttack() == true)
                  return;
               setState(12);
               setAnimation(stateAnim(12));
               break;
            case 9:
               if (hasFlag(1140850688) == true)
               {
                  setState(11);
                  setAnimation(stateAnim(11));
                  break;
               }
               break;
            case 10:
               if (hasFlag(1140850688) == true)
               {
                  setState(2);
                  setAnimation(stateAnim(2));
               }
               break;
            case 11:
               if (hasFlag(1140850688) == true)
               {
                  clearFlag(1073742336);
                  // Leaving state 11 clears 1073742336, then attacks with a type-specific
                  // animation if the player is within vars[16], and otherwise goes back to alert.
                  if (canSeeTarget(vars[16]) == false)
                  {
                     setState(2);
                     setAnimation(stateAnim(2));
                  }
                  else
                  {
                     setState(3);
                     switch (vars[7])
                     {
                        case 0:
                           subState = 13;
                           break;
                        case 1:
                           subState = 11;
                           break;
                        case 2:
                           subState = 12;
                           break;
                     }
                     actionPending = true;
                     setAnimation(subState);
                  }
               }
               break;
            case 12:
               if (tryMeleeAttack() == true)
                  return;
               if (tryRangedAttack() == true)
                  return;
               // An advancing enemy keeps going until it reaches a ledge or wall. There it returns
               // to alert with about 20% chance per tick.
               if (Actor.groundAhead == true && Actor.blockedAhead == false)
                  break;
               if (MathUtil.random(0, 100) < 20)
               {
                  setState(2);
                  setAnimation(stateAnim(2));
               }
               break;
            case 13:
               // State 13 ends on flag 1140850688 or on a collision. It then falls through state
               // 14 and recovers via state 10 to alert.
               if (hasFlag(1140850688) == true || Actor.collided == true)
               {
                  setState(14);
                  setFlag(1107296256);
                  setAnimation(stateAnim(14));
               }
               break;
            case 14:
               if (Actor.onGround == true)
               {
                  clearFlag(1107296256);
                  setState(10);
                  setAnimation(stateAnim(10));
               }
               break;
            case 15:
               // With vars[6] = 1 the turn waits for flag 1140850688; otherwise the turn state
               // resolves on the same tick it is handled.
               if (vars[6] == 1)
               {
                  if (hasFlag(1140850688) == true)
                     if (engaged == true)
                     {
                        setState(2);
                        setAnimation(stateAnim(2));
                     }
                     else
                     {
                        setState(0);
                        setAnimation(stateAnim(0));
                     }
                  break;
               }
               if (engaged == true)
               {
                  setState(2);
                  setAnimation(stateAnim(2));
               }
               else
               {
                  setState(0);
                  setAnimation(stateAnim(0));
               }
               break;
            case 16:
               if (hasFlag(1140850688) == true)
               {
                  setState(13);
                  setAnimation(stateAnim(13));
               }
               break;
            case 17:
               // Type 2 only: while in state 17 the enemy attacks when the player is within
               // vars[4] and gives up at a ledge or wall.
               if (canSeeTarget(vars[4]) == true)
               {
                  setState(3);
                  subState = 11;
                  actionPending = true;
                  setAnimation(subState);
               }
               else if (Actor.groundAhead == false || Actor.blockedAhead == true)
               {
                  setState(2);
                  setAnimation(stateAnim(2));
               }
               break;
            case 18:
            case 19:
               // Type 3 cycle: close sight fires animation 24 in state 21, which returns to state
               // 18. Sight within vars[3] only marks it engaged in state 19.
               if (canSeeTarget(vars[4]) == true)
               {
                  setState(21);
                  subState = 24;
                  actionPending = true;
                  setAnimation(subState);
               }
               else if (canSeeTarget(vars[3]) == true)
               {
                  engaged = true;
                  setState(19);
                  setAnimation(stateAnim(19));
               }
               break;
            case 20:
               if (hasFlag(1140850688) == true)
               {
                  setState(21);
                  subState = 24;
                  actionPending = true;
                  setAnimation(subState);
               }
               break;
            case 21:
               if (hasFlag(1140850688) == true)
               {
                  setState(18);
                  setAnimation(stateAnim(18));
               }
               break;
            case 22:
               // Entry variant 0 drops until grounded, plays landing animation vars[12] in state
               // 23, then engages. Variant 1 engages on flag 1140850688 in state 22. Both reset
               // home to where they end up.
               switch (vars[13])
               {
                  case 0:
                     if (Actor.onGround == true)
                     {
                        clearFlag(1107296256);
                        setState(23);
                        setAnimation(vars[12]);
                     }
                     break;
                  case 1:
                     if (hasFlag(1140850688) == true)
                     {
                        engaged = true;
                        homeX = posX;
                        homeY = posY;
                        setState(2);
                        setAnimation(stateAnim(2));
                     }
                     break;
               }
               break;
            case 23:
               switch (vars[13])
               {
                  case 0:
                     if (hasFlag(1140850688) == true)
                     {
                        engaged = true;
                        homeX = posX;
                        homeY = posY;
                        setState(2);
                        setAnimation(stateAnim(2));
                     }
                     break;
               }
               break;
            case 24:
               // A projectile moves only horizontally and is removed after it hits, when it is
               // more than 10 units outside the view, or when it is blocked.
               posX += velX;
               attackTarget(player);
               if (hitTest(player) == false && isOnScreen(10) == true)
                  if (Actor.blockedAhead == false)
                     break;
               setActive(false);
               break;
         }
      }
   }

   public boolean isOnScreen(int margin)
   {
      // The margin is in whole units and is shifted into fixed point before comparing, so the view
      // rect is taken in whole units.
      if (posX >= ((CGame.viewRect[0] - margin) << 8))
         if (posX <= ((CGame.viewRect[2] + margin) << 8))
            if (posY >= ((CGame.viewRect[1] - margin) << 8))
               if (posY <= ((CGame.viewRect[3] + margin) << 8))
                  return true;
      return false;
   }

   private int stateAnim(int s)
   {
      // vars[7] must be 0 to 3, and s must fit that row's length.
      return stateAnims[vars[7]][s];
   }

   private boolean tryRangedAttack()
   {
      // Ranged attacks need vars[1] == 1 and then start about 30% of the time, via state 16 to
      // state 13.
      if (vars[1] == 1 && MathUtil.random(0, 100) < 30)
      {
         setState(16);
         setAnimation(stateAnim(16));
         return true;
      }
      return false;
   }

   private boolean tryMeleeAttack()
   {
      // About 20% of calls fail outright, so enemies do not attack on every chance they get.
      if (MathUtil.random(0, 100) < 20)
         return false;
      if (canSeeTarget(vars[4]) == true)
      {
         setState(3);
         switch (vars[7])
         {
            case 0:
               subState = 7;
               break;
            case 1:
               subState = 10;
               break;
            case 2:
               // Type 2 at close range uses animation 10 when the player faces the same way, for
               // example from behind, and 8 otherwise.
               if (CGame.player.getDirection() == getDirection()) //player faces the same way
                  subState = 10;
               else
                  subState = 8;
               break;
         }
         setAnimation(subState);
         return true;
      }
      else if (canSeeTarget(vars[14]) == true)
      {
         setState(3);
         switch (vars[7])
         {
            case 0:
               subState = 10;
               break;
            case 1:
               subState = 7;
               break;
            case 2:
               subState = 9;
               break;
         }
         setAnimation(subState);
         return true;
      }
      else
         return false;
   }

   private void chooseAttack()
   {
      if (tryMeleeAttack() == true)
         return;
      if (tryRangedAttack() == true)
         return;
      // Type 2 may also enter state 17 about 60% of the time before falling back to advancing in
      // state 12.
      if (vars[7] == 2)
         if (MathUtil.random(0, 100) < 60)
         {
            setState(17);
            setAnimation(stateAnim(17));
            return;
         }
      setState(12);
      setAnimation(stateAnim(12));
   }

   private void fireProjectile()
   {
      getBox(2, tmpRect);
      // The projectile spawns at the bottom-left corner of box 2, converted to fixed point, and is
      // flipped when the direction is -1.
      Actor.spawnEffect(kind, 21, tmpRect[0] << 8, tmpRect[3] << 8, getDirection() == -1);
   }

   private boolean isOutOfRange(int range)
   {
      return !canSeeTarget(range);
   }

   public void updateDoorOrSpawner()
   {
      if (hasFlag(1074266112) == true)
      {
         // Layout: vars[0] nonzero makes a door, vars[1] nonzero a spawner, vars[2] the spawn wait
         // base, vars[3] to vars[5] up to three spawn ids with negative meaning none, vars[6] the
         // warp target link, and vars[7] > 0 sets warpFlag.
         vars[0] = getAttribute(16398);
         vars[1] = getAttribute(16399);
         vars[2] = getAttribute(16400);
         vars[3] = getAttribute(16401);
         vars[4] = getAttribute(16402);
         vars[5] = getAttribute(16403);
         vars[6] = getAttribute(16404);
         vars[7] = getAttribute(16405);
         if (kind == 5)
            stats[0] = 1;
         // vars[9] is increased once per non-negative spawn id, so it is the count of valid
         // entries in vars[3] to vars[5].
         for (int i = 0; i < 3; i++)
            if (vars[3 + i] >= 0)
               vars[9]++;
         clearFlag(1074266112);
         return;
      }
      System.out.println("CGame.systemVariates[19] " + CGame.systemVariates[19]);
      Player player = CGame.player;
      // ticks advances by elapsed time, not by one per call.
      ticks = ticks + getElapsed();
      if (anim == 6)
      {
         // A door in animation 6 switches to 5 on player contact and does nothing more that tick.
         if (vars[0] != 0)
            if (collidesWith(player) == true)
               setAnimation(5);
         return;
      }
      if (anim == 2)
      {
         if (vars[0] != 0)
         {
            if (isTouching(player) == true)
            {
               if (Input.isKeyDown(1) == true)
               {
                  player.warping = true;
                  if (vars[7] > 0)
                     player.warpFlag = true;
                  else
                     player.warpFlag = false;
                  player.warpX = posX;
                  // A negative link stops after warpX is stored. A link that cannot be found
                  // points the warp at the door itself and also stops without moving the player.
                  if (vars[6] < 0)
                     return;
                  else
                  {
                     Actor target = getLinkedActor(vars[6]);
                     if (target != null)
                     {
                        player.warpTargetX = target.posX;
                        player.warpTargetY = target.posY;
                     }
                     else
                     {
                        player.warpTargetX = posX;
                        player.warpTargetY = posY;
                        return;
                     }
                     // If the player is already in state 45, the warp is not restarted, so holding
                     // the key does not repeat it.
                     if (player.state == 45)
                        return;
                     player.posX = player.warpX;
                     player.setState(45);
                     player.setAnimation(PlayerAnims.table[45][0]);
                     player.setFlag(1107296256);
                     CGame.changeState(2);
                     player.beginWarp();
                     // The warp puts the player at the door's X, changes the game to state 2,
                     // starts the warp and turns off player control.
                     CGame.setControlEnabled(false);
                  }
               }
            }
         }
         else if (vars[1] != 0)
            if (vars[8] < vars[9])
               if (ticks < (vars[2] << 1) + vars[2])
                  return;
               else
               {
                  // Releases the first spawn entry found from index vars[8] on: it faces the
                  // player, is activated with flag -2147483640 (which updateAi uses to skip its
                  // own wake timer) and restarts its animation. Only one is released per wait.
                  for (int i = vars[8]; i < vars[9]; i++)
                  {
                     if (vars[3 + i] >= 0)
                     {
                        Actor spawned = findActor(vars[3 + i], true);
                        if (spawned != null)
                        {
                           spawned.faceActor(player);
                           spawned.setFlag(-2147483640);
                           spawned.setAnimation(spawned.anim);
                           ticks = 0;
                           vars[8]++;
                           return;
                        }
                     }
                  }
               }
      }
   }

   public void updatePickup()
   {
      if (hasFlag(1074266112) == true)
      {
         clearFlag(1074266112);
         return;
      }
      Player player = CGame.player;
      // Even animations are pickups still waiting; touching one plays the next odd animation, and
      // the odd one deactivates the pickup on flag 1140850688.
      if (anim % 2 == 0)
      {
         if (isTouching(player) == true)
         {
            if (anim == 0)
               CGame.player.stats[0] = (short) ((CGame.player.stats[0] + 50) > 100 ? 100 : (CGame.player.stats[0] + 50));
            if (anim == 2)
               CGame.player.stats[0] = (short) ((CGame.player.stats[0] + 10) > 100 ? 100 : (CGame.player.stats[0] + 10));
            if (anim == 4)
               CGame.player.stats[0] = 100;
            if (anim == 12)
               CGame.player.stats[1] = 90;
            setAnimation(anim + 1);
         }
      }
      else
      {
         if (hasFlag(1140850688) == true)
         {
            setActive(false);
            setFlag(-2147483520);
         }
      }
   }

   public void updatePot()
   {
      if (hasFlag(1074266112) == true)
      {
         clearFlag(1074266112);
         resetMotion();
         vars[1] = getAttribute(16398);
         stats[0] = 1;
      }
      else
      {
         updatePhysics();
         Actor player = CGame.player;
         // An intact pot (even animation) breaks when the player's box 2 overlaps its box 1.
         if (anim % 2 == 0)
         {
            player.getBox(2, tmpRect);
            getBox(1, tmpRect2);
            if (MathUtil.intersects(tmpRect, tmpRect2) == true)
               setAnimation(anim + 1);
         }
         else
         {
            if (hasFlag(1140850688) == true)
            {
               if (anim < 8)
               {
                  // Animations below 8 drop an actor 20 units above the pot, passing 13, the kind
                  // that think sends to updatePickup, with vars[1] as its second argument; a
                  // negative vars[1] drops nothing.
                  if (vars[1] >= 0)
                     spawnActor(13, vars[1], false, (posX >> 8), (posY >> 8) - 20);
               }
               setActive(false);
               setFlag(-2147483520);
            }
         }
      }
      }

      public void updateBreakable()
      {
         if (hasFlag(1074266112) == true)
         {
            stats[0] = getAttribute(16399);
            // The starting direction is saved so it can be put back each idle tick and after the
            // last hit.
            vars[0] = getDirection();
            clearFlag(1074266112);
         }
         else
         {
            Player player = CGame.player;
            if (anim == 0)
            {
               setDirection(vars[0]);
               if (collidesWith(player) == true)
               {
                  // Any contact marks the player as on a platform; only overlap with the player's
                  // box 2 starts the hit animation 5.
                  player.onPlatform = true;
                  getBox(1, tmpRect);
                  player.getBox(2, tmpRect2);
                  if (MathUtil.intersects(tmpRect, tmpRect2) == true)
                     setAnimation(5);
               }
            }
            if (anim == 5)
               if (hasFlag(1140850688) == true)
               {
                  setAnimation(0);
                  // Each finished hit takes 10 off stats[0]. With 30 health, the third hit reaches
                  // 0 and starts the breaking animations 1 then 2.
                  stats[0] = (short) (stats[0] - 10);
                  if (stats[0] <= 0)
                  {
                     setAnimation(1);
                     setDirection(vars[0]);
                  }
               }
            if (anim == 1)
               if (hasFlag(1140850688) == true)
                  setAnimation(2);
            if (anim == 2)
               if (ticks > 10)
               {
                  setActive(false);
                  setFlag(-2147483520);
               }
            ticks++;
         }
      }

      public void render(Graphics g)
      {
         if (spriteIndex < 0)
            return;
         // Kind 22 (ropes) is drawn segment by segment by renderPath; every other kind draws one
         // sprite frame relative to the camera.
         if (kind == 22)
            renderPath(g);
         else
         {
            Sprite s = CGame.sprites[spriteIndex];
            s.draw(g, anim, frame, (posX >> 8) - CGame.cameraX, (posY >> 8) - CGame.cameraY, hasFlag(-2147483647));
         }
         onRenderEnd();
      }

      public void renderPath(Graphics g)
      {
         // While the player swings on this rope in state 24, the angle and the number of bent
         // segments come from the player. While attached but not in state 24, only the angle is
         // refreshed; otherwise the rope hangs at angle 64.
         if (CGame.player.state == 24 && CGame.player.ropeId == id)
         {
            vars[0] = CGame.player.ropeAngle;
            vars[2] = CGame.player.ropeOffset / vars[3];
         }
         else if (CGame.player.ropeDetached == false && CGame.player.state != 24)
         {
            if (CGame.player.ropeId == id)
            {
               CGame.player.updateRopeAngle();
               vars[0] = CGame.player.ropeAngle;
            }
         }
         else
            vars[0] = 64;

         int nx;
         int ny;
         int mx = posX;
         int my = posY;
         Sprite s = CGame.sprites[spriteIndex];
         g.setColor(65280);
         // vars[1] + 1 pieces are drawn, each starting where the last ended. Piece 0 sits on the
         // anchor using animation 1, pieces up to vars[2] follow the angle, and the rest hang
         // straight down.
         for (int i = 0; i <= vars[1]; i++)
         {
            if (i == 0)
            {
               nx = mx;
               ny = my;
            }
            else if (i <= vars[2])
            {
               nx = mx + MathUtil.projectX(vars[3] << 8, vars[0]);
               ny = my + MathUtil.projectY(vars[3] << 8, vars[0]);
            }
            else
            {
               nx = mx;
               ny = my + (vars[3] << 8);
            }
            s.draw(g, (i == 0) ? 1 : 0, 0, (nx >> 8) - CGame.cameraX, (ny >> 8) - CGame.cameraY, hasFlag(-2147483647));
            mx = nx;
            my = ny;
         }
      }

      public void onRenderEnd()
      {}

      public byte[][] getAnimData()
      {
         return new byte[][] {Actor.baseData, new byte[0]};
      }

      public boolean canSeeTarget(int range)
      {
         // A range of 0 or less disables this check, which is how an unset range attribute turns
         // an attack off.
         if (range <= 0)
            return false;
         Actor target = CGame.player;
         int mx = posX >> 8;
         int my = posY >> 8;
         int tx = target.posX >> 8;
         int ty = target.posY >> 8;
         // The eye point is 30 units above the actor's position. The player must be on the side
         // chosen by flag -2147483647, less than 63 units apart vertically, and visible by a clear
         // line to either of two points on the target.
         my -= 30;
         if ((mx > tx) != hasFlag(-2147483647))
            return false;
         if (Math.abs(ty - my) >= 63)
            return false;
         if (Actor.lineClear(mx, my, tx, ty + target.getAttribute(3)) == false)
         {
            if (Actor.lineClear(mx, my, tx, ty + target.getAttribute(1)) == false)
               return false;
         }
         // For example, with range 80 an actor at x 100 sees a player at x 170, since the gap of
         // 70 is within range.
         if (Math.abs(mx - tx) <= range)
         {
            return true;
         }
         else
            return false;
      }

      public boolean isNearHome(int range)
      {
         // Only the direction of travel counts. Moving right it is near while posX is less than
         // homeX plus range; with zero velocity it always returns false.
         if (velX > 0)
         {
            if (posX < (homeX + (range << 8)))
               return true;
         }
         else if (velX < 0)
         {
            if (posX > (homeX - (range << 8)))
               return true;
         }
         return false;
      }

   }
