/*
 * Simulates a rider on a board with position-based Verlet physics in 16.16 fixed point, where
 * 65536 is 1.0 and y grows downward because gravity is added to y. In normal play three points
 * move: board ends p1 and p2 and body point p3; after a crash, ragdoll mode adds eleven more body
 * and loose-board points, fourteen in all. step(input) applies controls and integrates,
 * satisfyConstraints() pulls linked points back toward their rest lengths, collide() resolves one
 * point against one track segment and can switch ragdoll mode on, and paint() draws the rider and
 * writes back pose points, tilt and speedKmh that step() and the crash spawn read later. reset()
 * places the rig on the track through RaceSession.heightAt, and the speed limits are static, so
 * setSlopeMode changes them for every rig.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PhysicsRig extends FixedMath {
   /**
    * Added to every y each integration step: 196200 * 65536 / 1000000 truncates to 12858, about
    * 0.196 units per step.
    */
   private static final long gravityStep = (196200L << 16) / 1000000L;
   /**
    * Rest length of the board between p1 and p2 (30.0); reset() also places each board end half of
    * it from p3.
    */
   private static final long rodLength = 30L << 16;
   /**
    * Squared rest lengths are kept because satisfyConstraints works on squared distances and
    * avoids a square root.
    */
   private static final long rodLengthSq;
   /**
    * 20.0 squared; the rest length of both board-end-to-p3 links in normal mode.
    */
   private static final long linkLengthSq;
   private static final long unitStep = 65536L;
   /**
    * Crouch range for targetHeight: 22.0 standing, 13.0 fully down, with midHeight set to 17.5 in
    * the static block.
    */
   public static final long restHeight = 22L << 16;
   public static final long minHeight = 13L << 16;
   private static final long midHeight;
   /**
    * Static, so shared by every rig: ±12.0 normally and ±6.0 in slope mode, assigned by
    * setSlopeMode and the static block.
    */
   private static long minSpeedLimit;
   private static long maxSpeedLimit;
   private long p1x;
   private long p1xPrev;
   private long p1y;
   private long p1yPrev;
   private long p2x;
   private long p2xPrev;
   private long p2y;
   private long p2yPrev;
   private long p3x;
   private long p3xPrev;
   private long p3y;
   private long p3yPrev;
   private long r1x;
   private long r1y;
   private long r1xPrev;
   private long r1yPrev;
   private long r2x;
   private long r2y;
   private long r2xPrev;
   private long r2yPrev;
   private long q1x;
   private long q1y;
   private long q1xPrev;
   private long q1yPrev;
   private long q2x;
   private long q2y;
   private long q2xPrev;
   private long q2yPrev;
   private long s1x;
   private long s1y;
   private long s1xPrev;
   private long s1yPrev;
   private long s2x;
   private long s2y;
   private long s2xPrev;
   private long s2yPrev;
   private long t1x;
   private long t1y;
   private long t1xPrev;
   private long t1yPrev;
   private long t2x;
   private long t2y;
   private long t2xPrev;
   private long t2yPrev;
   private long u1x;
   private long u1y;
   private long u1xPrev;
   private long u1yPrev;
   private long u2x;
   private long u2y;
   private long u2xPrev;
   private long u2yPrev;
   private long v1x;
   private long v1y;
   private long v1xPrev;
   private long v1yPrev;
   /**
    * Limb rest lengths for the ragdoll; paint() draws the normal pose with the same literal
    * lengths (10, 8, 10, 10, 21), so the spawned ragdoll starts near rest.
    */
   private long shinRestLength;
   private long thighRestLength;
   private long bodyRestLength;
   private long upperArmRestLength;
   private long forearmRestLength;
   /**
    * Velocity multiplier used by Verlet integration; step() sets it to 0.994 at the start of each
    * call and its branches may override it.
    */
   private long damping;
   /**
    * Crouch height between minHeight and restHeight; it drives the leg, body and arm angles in
    * paint() and the damping in the airborne ease branch of step().
    */
   public long targetHeight;
   public long speedKmh;
   /**
    * Per-step rotation of the board ends, grown by angularStep while a spin key is held and halved
    * otherwise.
    */
   private long spin;
   private static final long angularStep;
   /**
    * Reused output buffers for getPointsPacked: 3 entries in normal mode and 14 in ragdoll mode,
    * overwritten on each call.
    */
   private int[] packedPoints;
   private int[] packedPointsRagdoll;
   private RaceSession track;
   /**
    * Incremented by step() and set to startDelay (-5) by a normal-mode collide() hit, so a value
    * above 0 means more than five steps without ground contact.
    */
   public int stepCount;
   /**
    * Set on the first normal-mode hit of p3; after that a board-end hit in collide() turns on
    * ragdoll mode.
    */
   private boolean launched;
   /**
    * Counts ragdoll steps; above 70 step() respawns the rig.
    */
   private int ragdollTimer;
   /**
    * Pixel column taken from p3 at the crash, passed to reset() for the respawn.
    */
   private int startColumn;
   private boolean ragdollMode;
   /**
    * Clamped to the static speed limits and eased by facing in step(); paint() also adds it to the
    * vertical draw offset.
    */
   public long velocityX;
   /**
    * Either +1.0 or -1.0; the sign of the push that step() adds to velocityX.
    */
   public long facing;
   /**
    * Speed handed to reset() on respawn, chosen from the limits by the crash direction.
    */
   private long launchSpeed;
   private boolean stuck;
   public int bounceCount;
   /**
    * Arm wobble in paint(): a sawtooth between -3.0 and +3.0 while stuck, otherwise eased toward 0
    * by 0.5 per paint.
    */
   public long tilt;
   public int crashCount;
   public boolean grounded;
   public int turnState;
   /**
    * speedKmh at the moment the ragdoll spawned.
    */
   private long crashSpeed;
   /**
    * Value collide() writes into stepCount on a hit; step() compares against it to note the start
    * of a jump.
    */
   private int startDelay;
   private long topSpeed;
   /**
    * Jump statistics in whole pixels, measured on the centre x as weighted by getCenterXPixels.
    */
   private int jumpStartX;
   private int jumpLength;
   private int maxJumpLength;
   /**
    * Shared sprite from AlpineMain.playerModel; paint() changes its frame, rotation and position
    * for every limb it draws, so those settings do not survive between calls.
    */
   private AnimatedFrames skin;
   /**
    * Arm angle from the previous normal-mode paint(); a fast spin rotates the arm on from this
    * value.
    */
   private long lastArmAngle;
   /**
    * Added to damping at the end of the normal-mode branch of step().
    */
   public long dampingOffset;
   /**
    * p3y when stuck was last set; paint() derives the tilt wobble from how far p3 has moved since.
    */
   private long stuckStartY;
   public boolean handsOnBoard;
   public int tuckCount;
   public int brakeCount;
   public int groundCount;
   private boolean slopeMode;

   /**
    * Starts the board ends 20.0 apart although the rod rest length is 30.0, so constraint passes
    * stretch them; each prev x is one unit behind, giving every point an initial x velocity of
    * 1.0.
    */
   public PhysicsRig(RaceSession session) {
      this.p1x = 80L << 16;
      this.p1xPrev = this.p1x - 65536L;
      this.p1y = 100L << 16;
      this.p1yPrev = this.p1y;
      this.p2x = 100L << 16;
      this.p2xPrev = this.p2x - 65536L;
      this.p2y = 100L << 16;
      this.p2yPrev = this.p2y;
      this.p3x = 90L << 16;
      this.p3xPrev = this.p3x - 65536L;
      this.p3y = 80L << 16;
      this.p3yPrev = this.p3y;
      this.shinRestLength = 10L << 16;
      this.thighRestLength = 8L << 16;
      this.bodyRestLength = 10L << 16;
      this.upperArmRestLength = 10L << 16;
      this.forearmRestLength = 21L << 16;
      // 0.995; step() replaces it with 0.994 on its first call.
      this.damping = (9950L << 16) / 10000L;
      this.targetHeight = restHeight;
      this.speedKmh = 0L;
      this.spin = 0L;
      this.launched = false;
      this.ragdollTimer = 0;
      this.startColumn = 0;
      this.ragdollMode = false;
      this.velocityX = 0L;
      this.facing = 65536L;
      this.launchSpeed = 0L;
      this.stuck = false;
      this.bounceCount = 0;
      this.tilt = 0L;
      this.crashCount = 0;
      this.grounded = false;
      this.turnState = 0;
      this.crashSpeed = 0L;
      this.startDelay = -5;
      this.topSpeed = 0L;
      this.jumpStartX = 0;
      this.jumpLength = 0;
      this.maxJumpLength = 0;
      this.lastArmAngle = 0L;
      this.dampingOffset = 0L;
      this.handsOnBoard = false;
      this.tuckCount = 0;
      this.brakeCount = 0;
      this.groundCount = 0;
      this.slopeMode = false;
      this.packedPoints = new int[3];
      this.packedPointsRagdoll = new int[14];
      this.track = session;
      this.skin = AlpineMain.playerModel;
      // Both scale factors are 0.5 in 16.16.
      this.skin.setScale(32768L, 32768L);
   }

   /**
    * Writes the static limits, so the change applies to every rig; the chained assignment sets min
    * to -6.0 and max to +6.0 when enabled, ±12.0 otherwise.
    */
   public final void setSlopeMode(boolean enabled) {
      this.slopeMode = enabled;
      if(enabled) {
         maxSpeedLimit = -(minSpeedLimit = -393216L);
      } else {
         maxSpeedLimit = -(minSpeedLimit = -786432L);
      }
   }

   /**
    * Each entry holds pixel x in the upper 16 bits and pixel y in the lower 16; a point at (90,
    * 80) packs to 90 << 16 | 80 = 5898320. The entry order matches collide()'s pointIndex in each
    * mode (p1, p2, p3 normally; p1, p2, q1, q2, p3, s1, s2, t1, r1, r2, t2, u2, u1, v1 in
    * ragdoll), so index i of the array names the same point as pointIndex i.
    */
   public final int[] getPointsPacked() {
      if(!this.ragdollMode) {
         this.packedPoints[0] = toInt(this.p1x) << 16 | toInt(this.p1y);
         this.packedPoints[1] = toInt(this.p2x) << 16 | toInt(this.p2y);
         this.packedPoints[2] = toInt(this.p3x) << 16 | toInt(this.p3y);
         return this.packedPoints;
      } else {
         this.packedPointsRagdoll[0] = toInt(this.p1x) << 16 | toInt(this.p1y);
         this.packedPointsRagdoll[1] = toInt(this.p2x) << 16 | toInt(this.p2y);
         this.packedPointsRagdoll[2] = toInt(this.q1x) << 16 | toInt(this.q1y);
         this.packedPointsRagdoll[3] = toInt(this.q2x) << 16 | toInt(this.q2y);
         this.packedPointsRagdoll[4] = toInt(this.p3x) << 16 | toInt(this.p3y);
         this.packedPointsRagdoll[5] = toInt(this.s1x) << 16 | toInt(this.s1y);
         this.packedPointsRagdoll[6] = toInt(this.s2x) << 16 | toInt(this.s2y);
         this.packedPointsRagdoll[7] = toInt(this.t1x) << 16 | toInt(this.t1y);
         this.packedPointsRagdoll[8] = toInt(this.r1x) << 16 | toInt(this.r1y);
         this.packedPointsRagdoll[9] = toInt(this.r2x) << 16 | toInt(this.r2y);
         this.packedPointsRagdoll[10] = toInt(this.t2x) << 16 | toInt(this.t2y);
         this.packedPointsRagdoll[11] = toInt(this.u2x) << 16 | toInt(this.u2y);
         this.packedPointsRagdoll[12] = toInt(this.u1x) << 16 | toInt(this.u1y);
         this.packedPointsRagdoll[13] = toInt(this.v1x) << 16 | toInt(this.v1y);
         return this.packedPointsRagdoll;
      }
   }

   /**
    * In normal mode the board midpoint and p3 each carry half the weight: p1x 80, p2x 100, p3x 90
    * gives (90 + 90) / 2 = 90. In ragdoll mode the hip t1 is used.
    */
   public final int getCenterXPixels() {
      return !this.ragdollMode?toInt((this.p1x + this.p2x >> 1) + this.p3x >> 1):toInt(this.t1x);
   }

   public final long getCenterX() {
      return !this.ragdollMode?(this.p1x + this.p2x >> 1) + this.p3x >> 1:this.t1x;
   }

   public final long getCenterY() {
      return !this.ragdollMode?(this.p1y + this.p2y >> 1) + this.p3y >> 1:this.t1y;
   }

   public final int getCenterYPixels() {
      return !this.ragdollMode?toInt((this.p1y + this.p2y >> 1) + this.p3y >> 1):toInt(this.t1y);
   }

   /**
    * input is a bit mask: 1 flips facing, 4 and 8 spin or raise and lower the crouch, 32 and 64
    * set facing to -1.0 and +1.0.
    */
   public final void step(int input) {
      // Computed from positions before this frame's integration; jumpStartX records it at the last
      // ground contact.
      int centerX = toInt((this.p1x + this.p2x >> 1) + this.p3x >> 1);
      // stepCount equals startDelay only on the first step after a normal-mode collide() hit, so
      // jumpStartX is the centre at the last contact; later steps measure the distance from it.
      if(this.stepCount == this.startDelay) {
         this.jumpStartX = centerX;
         this.jumpLength = 0;
      } else if(!this.ragdollMode) {
         this.jumpLength = centerX - this.jumpStartX;
         if(this.jumpLength > this.maxJumpLength) {
            this.maxJumpLength = this.jumpLength;
         }
      }

      ++this.stepCount;
      // 0.994 is the default; brake, tuck, ease and ragdoll cases below replace it for this step.
      this.damping = (994L << 16) / 1000L;
      if(!this.ragdollMode) {
         // More than five steps since contact: air controls (spin and facing). Otherwise the
         // ground branch handles braking, tucking and velocityX.
         if(this.stepCount > 0) {
            long spinAbs = this.spin;
            if(this.spin < 0L) {
               spinAbs = -this.spin;
            }

            // While spinning faster than four angularSteps (524) the crouch returns toward
            // restHeight by 1.0 per step; otherwise it lowers by 0.25 per step to minHeight, or to
            // minHeight + 2.0 in slope mode.
            if(spinAbs > angularStep << 2) {
               if(this.targetHeight < restHeight) {
                  this.targetHeight += unitStep;
               } else if(this.targetHeight > restHeight) {
                  this.targetHeight -= unitStep;
               }
            } else if(this.slopeMode) {
               if(this.targetHeight > minHeight + 131072L) {
                  this.targetHeight -= unitStep >> 2;
               }
            } else if(this.targetHeight > minHeight) {
               this.targetHeight -= unitStep >> 2;
            }

            // A spin key first cancels spin in the opposite direction to zero, then builds by
            // angularStep per held step; with both keys held from spin 0, bit 4 adds 131 and bit 8
            // then zeroes it.
            if((input & 4) != 0) {
               if(this.spin < 0L) {
                  this.spin = 0L;
               } else {
                  this.spin += angularStep;
               }
            }

            if((input & 8) != 0) {
               if(this.spin > 0L) {
                  this.spin = 0L;
               } else {
                  this.spin -= angularStep;
               }
            }

            // With neither spin key held spin halves each step, e.g. 524, 262, 131, 65.
            if((input & 12) == 0) {
               this.spin >>= 1;
            }

            // Bit 1 is applied after bits 32 and 64, so pressing 1 and 32 together ends with
            // facing +1.0.
            if((input & 32) != 0) {
               this.facing = -65536L;
            }

            if((input & 64) != 0) {
               this.facing = 65536L;
            }

            if((input & 1) != 0) {
               this.facing = -this.facing;
            }
         } else {
            // Brake (bit 4) raises the crouch by 0.5 and uses damping 0.98; tuck (bit 8) lowers it
            // by 0.5 and uses 0.998. With both held, tuck's damping wins because it is assigned
            // later.
            ++this.groundCount;
            if((input & 4) != 0) {
               if(this.targetHeight < restHeight) {
                  this.targetHeight += unitStep >> 1;
               }

               this.damping = (980L << 16) / 1000L;
               ++this.brakeCount;
            }

            if((input & 8) != 0) {
               if(this.slopeMode) {
                  if(this.targetHeight > minHeight + 131072L) {
                     this.targetHeight -= unitStep >> 1;
                  }
               } else if(this.targetHeight > minHeight) {
                  this.targetHeight -= unitStep >> 1;
               }

               this.damping = (998L << 16) / 1000L;
               ++this.tuckCount;
            }

            this.spin >>= 1;
            // grounded is not set by the methods here other than reset(), which clears it.
            if(this.grounded) {
               // velocityX moves toward zero by 1.0 per step while grounded.
               if(this.velocityX > 0L) {
                  this.velocityX -= 65536L;
               } else if(this.velocityX < 0L) {
                  this.velocityX += 65536L;
               }

               if(this.slopeMode) {
                  if(this.targetHeight > minHeight + 131072L) {
                     this.targetHeight -= unitStep >> 1;
                  }
               } else if(this.targetHeight > minHeight) {
                  this.targetHeight -= unitStep >> 1;
               }
            } else {
               if((input & 1) != 0) {
                  this.facing = -this.facing;
               }

               if((input & 32) != 0) {
                  this.facing = -65536L;
               }

               if((input & 64) != 0) {
                  this.facing = 65536L;
               }

               // With no up or down key the crouch eases one eighth of the way toward midHeight
               // (toward 18.5 in slope mode): from 22.0 it becomes (154.0 + 17.5) / 8 = 21.4375.
               // Damping then follows the crouch linearly: 0.998 at minHeight, 0.994 at midHeight,
               // 0.990 at restHeight.
               if((input & 12) == 0) {
                  if(this.slopeMode) {
                     this.targetHeight = (this.targetHeight * 7L + midHeight + 65536L) >> 3;
                  } else {
                     this.targetHeight = (this.targetHeight * 7L + midHeight) >> 3;
                  }

                  long baseDamping = (994L << 16) / 1000L;
                  long extraDamping = (4L << 16) / 1000L;
                  this.damping = baseDamping + extraDamping * (midHeight - this.targetHeight) / (midHeight - minHeight);
               }

               // The cos argument grows from 0 at rest to 102946 at maxSpeedLimit; the push added
               // to velocityX is facing times (1.0 + that factor), then clamped.
               long speedFactor = cos(102946L * this.velocityX / maxSpeedLimit);
               this.velocityX += this.facing * (65536L + speedFactor) >> 16;
               if(this.velocityX < minSpeedLimit) {
                  this.velocityX = minSpeedLimit;
               } else if(this.velocityX > maxSpeedLimit) {
                  this.velocityX = maxSpeedLimit;
               }
            }

            // dampingOffset is added to damping after all the branches above, so an outside value
            // shifts every case.
            this.damping += this.dampingOffset;
         }
      } else {
         // Held at 200 for every ragdoll step.
         this.track.shakeTime = 200;
         if(this.velocityX > 0L) {
            this.velocityX -= 65536L;
         } else if(this.velocityX < 0L) {
            this.velocityX += 65536L;
         }

         ++this.ragdollTimer;
         // After 70 ragdoll frames the rig respawns at the column and speed recorded when it
         // crashed, except in phase 4. fullReset is false, so the statistics are kept.
         if(this.ragdollTimer > 70 && this.track.phase != 4) {
            this.reset(this.startColumn, this.launchSpeed, false);
            this.track.clearParticles();
         }

         // crashSpeed was captured at the moment of the crash. Once speedKmh exceeds it,
         // extra drag (0.98) is applied.
         if(this.speedKmh > this.crashSpeed) {
            this.damping = (980L << 16) / 1000L;
         }
      }

      // speedKmh is computed in paint(), so this check sees last frame's value. Holding
      // bit 8 while nearly still counts as stuck, and the crouch depth then follows bounceCount (0
      // gives midHeight; 6 gives minHeight).
      if(this.speedKmh < 20L << 16 && (input & 8) != 0) {
         if(!this.stuck) {
            this.stuckStartY = this.p3y;
            this.stuck = true;
         }

         // bounceCount 3 gives 17.5 - 4.5 * 3 / 6 = 15.25.
         this.targetHeight = midHeight - (midHeight - minHeight) * this.bounceCount / 6L;
      } else {
         this.stuck = false;
      }

      long delta;
      // Rotation applies only in normal mode with non-zero spin. Positions move but prev values
      // stay, so the turn becomes part of the implied velocity that the integration below carries
      // into later steps.
      if(!this.ragdollMode && this.spin != 0L) {
         // rotate the board ends around their midpoint
         long sinA = sin(-this.spin);
         long cosA = cos(-this.spin);
         long pivotX = this.p2x + this.p1x >> 1;
         long pivotY = this.p2y + this.p1y >> 1;
         long relX = this.p1x - pivotX;
         long relY = this.p1y - pivotY;
         this.p1x = (relX * cosA >> 16) - (relY * sinA >> 16) + pivotX;
         this.p1y = (relX * sinA >> 16) + (relY * cosA >> 16) + pivotY;
         relX = this.p2x - pivotX;
         relY = this.p2y - pivotY;
         this.p2x = (relX * cosA >> 16) - (relY * sinA >> 16) + pivotX;
         this.p2y = (relX * sinA >> 16) + (relY * cosA >> 16) + pivotY;
      } else if(this.ragdollMode) {
         // Verlet integration of the ragdoll points
         delta = this.q1x - this.q1xPrev;
         this.q1xPrev = this.q1x;
         this.q1x += delta * this.damping >> 16;
         delta = this.q1y - this.q1yPrev;
         this.q1yPrev = this.q1y;
         this.q1y += (delta * this.damping >> 16) + gravityStep;
         delta = this.q2x - this.q2xPrev;
         this.q2xPrev = this.q2x;
         this.q2x += delta * this.damping >> 16;
         delta = this.q2y - this.q2yPrev;
         this.q2yPrev = this.q2y;
         this.q2y += (delta * this.damping >> 16) + gravityStep;
         delta = this.r1x - this.r1xPrev;
         this.r1xPrev = this.r1x;
         this.r1x += delta * this.damping >> 16;
         delta = this.r1y - this.r1yPrev;
         this.r1yPrev = this.r1y;
         this.r1y += (delta * this.damping >> 16) + gravityStep;
         delta = this.r2x - this.r2xPrev;
         this.r2xPrev = this.r2x;
         this.r2x += delta * this.damping >> 16;
         delta = this.r2y - this.r2yPrev;
         this.r2yPrev = this.r2y;
         this.r2y += (delta * this.damping >> 16) + gravityStep;
         delta = this.s1x - this.s1xPrev;
         this.s1xPrev = this.s1x;
         this.s1x += delta * this.damping >> 16;
         delta = this.s1y - this.s1yPrev;
         this.s1yPrev = this.s1y;
         this.s1y += (delta * this.damping >> 16) + gravityStep;
         delta = this.s2x - this.s2xPrev;
         this.s2xPrev = this.s2x;
         this.s2x += delta * this.damping >> 16;
         delta = this.s2y - this.s2yPrev;
         this.s2yPrev = this.s2y;
         this.s2y += (delta * this.damping >> 16) + gravityStep;
         delta = this.t1x - this.t1xPrev;
         this.t1xPrev = this.t1x;
         this.t1x += delta * this.damping >> 16;
         delta = this.t1y - this.t1yPrev;
         this.t1yPrev = this.t1y;
         this.t1y += (delta * this.damping >> 16) + gravityStep;
         delta = this.t2x - this.t2xPrev;
         this.t2xPrev = this.t2x;
         this.t2x += delta * this.damping >> 16;
         delta = this.t2y - this.t2yPrev;
         this.t2yPrev = this.t2y;
         this.t2y += (delta * this.damping >> 16) + gravityStep;
         delta = this.u1x - this.u1xPrev;
         this.u1xPrev = this.u1x;
         this.u1x += delta * this.damping >> 16;
         delta = this.u1y - this.u1yPrev;
         this.u1yPrev = this.u1y;
         this.u1y += (delta * this.damping >> 16) + gravityStep;
         delta = this.u2x - this.u2xPrev;
         this.u2xPrev = this.u2x;
         this.u2x += delta * this.damping >> 16;
         delta = this.u2y - this.u2yPrev;
         this.u2yPrev = this.u2y;
         this.u2y += (delta * this.damping >> 16) + gravityStep;
         delta = this.v1x - this.v1xPrev;
         this.v1xPrev = this.v1x;
         this.v1x += delta * this.damping >> 16;
         delta = this.v1y - this.v1yPrev;
         this.v1yPrev = this.v1y;
         this.v1y += (delta * this.damping >> 16) + gravityStep;
      }

      // The three main points integrate in both modes, after any rotation above.
      delta = this.p1x - this.p1xPrev;
      this.p1xPrev = this.p1x;
      this.p1x += delta * this.damping >> 16;
      delta = this.p1y - this.p1yPrev;
      this.p1yPrev = this.p1y;
      this.p1y += (delta * this.damping >> 16) + gravityStep;
      delta = this.p2x - this.p2xPrev;
      this.p2xPrev = this.p2x;
      this.p2x += delta * this.damping >> 16;
      delta = this.p2y - this.p2yPrev;
      this.p2yPrev = this.p2y;
      this.p2y += (delta * this.damping >> 16) + gravityStep;
      delta = this.p3x - this.p3xPrev;
      this.p3xPrev = this.p3x;
      this.p3x += delta * this.damping >> 16;
      delta = this.p3y - this.p3yPrev;
      this.p3yPrev = this.p3y;
      this.p3y += (delta * this.damping >> 16) + gravityStep;
   }

   /**
    * Each link uses scale = rest² / (d² + rest²) - 0.5, which is 0 at the rest length, positive
    * when too close and negative when too far; both ends move by scale * d in opposite directions.
    * For rest 20 and d 30: 400 / 1300 - 0.5 = -0.192, each end moves 5.77, leaving about 18.5.
    * Repeated calls converge further, which is why reset() runs several passes.
    */
   public final void satisfyConstraints() {
      long dx;
      long dy;
      long scale;
      long offX;
      long offY;
      if(!this.ragdollMode) {
         // p1-p3 is corrected before p2-p3, so the second link starts from p3's already moved
         // position.
         dx = this.p1x - this.p3x;
         dy = this.p1y - this.p3y;
         scale = (linkLengthSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + linkLengthSq) - 32768L;
         offX = scale * dx >> 16;
         offY = scale * dy >> 16;
         this.p1x += offX;
         this.p1y += offY;
         this.p3x -= offX;
         this.p3y -= offY;
         dx = this.p2x - this.p3x;
         dy = this.p2y - this.p3y;
         scale = (linkLengthSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + linkLengthSq) - 32768L;
         offX = scale * dx >> 16;
         offY = scale * dy >> 16;
         this.p3x -= offX;
         this.p3y -= offY;
         this.p2x += offX;
         this.p2y += offY;
      } else {
         // r1x of zero is the spawn marker; reset() writes 0 into it, so each crash after a reset
         // spawns once.
         if(this.r1x == 0L) {
            // first ragdoll frame: spawn the body points from the board
            ++this.crashCount;
            Random random = new Random();
            this.q1x = this.p1x;
            this.q1y = this.p1y;
            // Random.nextInt() >> 12 lies within ±524288 (±8.0) and >> 16 within ±0.5, so q, u1
            // and v1 get large random kicks and r2 and s2 small ones. q1 and q2 copy the board
            // ends as a loose board.
            this.q1xPrev = this.p1xPrev + (random.nextInt() >> 12);
            this.q1yPrev = this.p1yPrev + (random.nextInt() >> 12);
            this.q2x = this.p2x;
            this.q2y = this.p2y;
            this.q2xPrev = this.p2xPrev + (random.nextInt() >> 12);
            this.q2yPrev = this.p2yPrev + (random.nextInt() >> 12);
            this.r1x = this.p2x + this.p1x >> 1;
            this.r1y = this.p2y + this.p1y >> 1;
            this.r1xPrev = this.p2xPrev + this.p1xPrev >> 1;
            this.r1yPrev = this.p2yPrev + this.p1yPrev >> 1;
            this.r2x = this.r1x;
            this.r2y = this.r1y;
            this.r2xPrev = this.r1xPrev + (random.nextInt() >> 16);
            this.r2yPrev = this.r1yPrev + (random.nextInt() >> 16);
            // moveX, moveY is prev minus current of the board midpoint, so prev = pos + move gives
            // t1, s1, t2 and u2 the board's velocity; their positions are the ones paint() last
            // wrote.
            long moveX = this.r1xPrev - this.r1x;
            long moveY = this.r1yPrev - this.r1y;
            this.t1xPrev = this.t1x + moveX;
            this.t1yPrev = this.t1y + moveY;
            this.s1xPrev = this.s1x + moveX;
            this.s1yPrev = this.s1y + moveY;
            // s2, u1 and v1 start as copies of s1, t2 and u2, so each pair splits into two limbs
            // only through the jitter.
            this.s2x = this.s1x;
            this.s2y = this.s1y;
            this.s2xPrev = this.s1xPrev + (random.nextInt() >> 16);
            this.s2yPrev = this.s1yPrev + (random.nextInt() >> 16);
            this.t2xPrev = this.t2x + moveX;
            this.t2yPrev = this.t2y + moveY;
            this.u1x = this.t2x;
            this.u1y = this.t2y;
            this.u1xPrev = this.t2xPrev + (random.nextInt() >> 12);
            this.u1yPrev = this.t2yPrev + (random.nextInt() >> 12);
            this.u2xPrev = this.u2x + moveX;
            this.u2yPrev = this.u2y + moveY;
            this.v1x = this.u2x;
            this.v1y = this.u2y;
            this.v1xPrev = this.u2xPrev + (random.nextInt() >> 12);
            this.v1yPrev = this.u2yPrev + (random.nextInt() >> 12);
            // GameProgress.getInstance() gates the vibration.
            if(GameProgress.getInstance().vibrationEnabled) {
               SoundPlayer.vibrate(100);
            }

            this.track.shakeTime = 100;
            // Records the speed at the crash; step() compares against it to add drag.
            this.crashSpeed = this.speedKmh;
         }

         // The hip-to-r constraint uses rest length shinRestLength + thighRestLength = 18.0.
         long rest = this.shinRestLength + this.thighRestLength;
         // rest * rest >> 16 keeps the square in 16.16: 18.0 gives 324.0.
         long restSq = rest * rest >> 16;
         dx = this.t1x - this.r1x;
         dy = this.t1y - this.r1y;
         scale = (restSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + restSq) - 32768L;
         offX = scale * dx >> 16;
         offY = scale * dy >> 16;
         this.t1x += offX;
         this.t1y += offY;
         this.r1x -= offX;
         this.r1y -= offY;
         dx = this.t1x - this.r2x;
         dy = this.t1y - this.r2y;
         scale = (restSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + restSq) - 32768L;
         offX = scale * dx >> 16;
         offY = scale * dy >> 16;
         this.t1x += offX;
         this.t1y += offY;
         this.r2x -= offX;
         this.r2y -= offY;
         // Hip to p3 at bodyRestLength 10.0, then both upper-arm points s1 and s2 to p3 at 10.0;
         // p3 is moved by all three.
         restSq = this.bodyRestLength * this.bodyRestLength >> 16;
         dx = this.t1x - this.p3x;
         dy = this.t1y - this.p3y;
         scale = (restSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + restSq) - 32768L;
         offX = scale * dx >> 16;
         offY = scale * dy >> 16;
         this.t1x += offX;
         this.t1y += offY;
         this.p3x -= offX;
         this.p3y -= offY;
         restSq = this.upperArmRestLength * this.upperArmRestLength >> 16;
         dx = this.s1x - this.p3x;
         dy = this.s1y - this.p3y;
         scale = (restSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + restSq) - 32768L;
         offX = scale * dx >> 16;
         offY = scale * dy >> 16;
         this.s1x += offX;
         this.s1y += offY;
         this.p3x -= offX;
         this.p3y -= offY;
         dx = this.s2x - this.p3x;
         dy = this.s2y - this.p3y;
         scale = (restSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + restSq) - 32768L;
         offX = scale * dx >> 16;
         offY = scale * dy >> 16;
         this.s2x += offX;
         this.s2y += offY;
         this.p3x -= offX;
         this.p3y -= offY;
         // The loose board q1-q2 keeps the same 30.0 rod length as p1-p2.
         dx = this.q1x - this.q2x;
         dy = this.q1y - this.q2y;
         scale = (rodLengthSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + rodLengthSq) - 32768L;
         offX = scale * dx >> 16;
         offY = scale * dy >> 16;
         this.q1x += offX;
         this.q1y += offY;
         this.q2x -= offX;
         this.q2y -= offY;
         // Forearms t2-u2 and u1-v1 use 21.0.
         restSq = this.forearmRestLength * this.forearmRestLength >> 16;
         dx = this.u2x - this.t2x;
         dy = this.u2y - this.t2y;
         scale = (restSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + restSq) - 32768L;
         offX = scale * dx >> 16;
         offY = scale * dy >> 16;
         this.u2x += offX;
         this.u2y += offY;
         this.t2x -= offX;
         this.t2y -= offY;
         dx = this.v1x - this.u1x;
         dy = this.v1y - this.u1y;
         scale = (restSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + restSq) - 32768L;
         offX = scale * dx >> 16;
         offY = scale * dy >> 16;
         this.v1x += offX;
         this.v1y += offY;
         this.u1x -= offX;
         this.u1y -= offY;
         // keep r1 and r2 at least a minimum distance away from p3
         long minDistSq = (this.bodyRestLength * this.bodyRestLength >> 16) + (this.shinRestLength * this.shinRestLength >> 16);
         dx = this.r1x - this.p3x;
         dy = this.r1y - this.p3y;
         if((dx * dx >> 16) + (dy * dy >> 16) < minDistSq) {
            scale = (minDistSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + minDistSq) - 32768L;
            this.r1x += scale * dx >> 16;
            this.r1y += scale * dy >> 16;
         }

         dx = this.r2x - this.p3x;
         dy = this.r2y - this.p3y;
         if((dx * dx >> 16) + (dy * dy >> 16) < minDistSq) {
            scale = (minDistSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + minDistSq) - 32768L;
            this.r2x += scale * dx >> 16;
            this.r2y += scale * dy >> 16;
         }
      }

      // The board rod is kept in both modes and is corrected last.
      dx = this.p1x - this.p2x;
      dy = this.p1y - this.p2y;
      scale = (rodLengthSq << 16) / ((dx * dx >> 16) + (dy * dy >> 16) + rodLengthSq) - 32768L;
      offX = scale * dx >> 16;
      offY = scale * dy >> 16;
      this.p1x += offX;
      this.p1y += offY;
      this.p2x -= offX;
      this.p2y -= offY;
      // mirror p3 back to the upper side of the board if it crossed it
      long crossA = this.p3x - this.p1x;
      long crossB = this.p2y - this.p1y;
      long crossC = this.p3y - this.p1y;
      long crossD = this.p2x - this.p1x;
      if((crossA * crossB >> 16) - (crossC * crossD >> 16) < 0L && !this.ragdollMode) {
         long midX = this.p2x + this.p1x >> 1;
         long midY = this.p2y + this.p1y >> 1;
         this.p3x = midX + (midX - this.p3x);
         this.p3y = midY + (midY - this.p3y);
      }
   }

   /**
    * Segment ends are in pixels. The hit test is normal · (start - point) ≥ 0 with normal (y2 -
    * y1, x1 - x2): for a level segment from left to right, a point with larger y than the segment
    * hits and one with smaller y does not. Returns true when the point was moved or a crash was
    * started.
    */
   public final boolean collide(int pointIndex, int startX, int startY, int endX, int endY, int flags) {
      if(this.ragdollMode) {
         long x1 = (long)startX << 16;
         long y1 = (long)startY << 16;
         long x2 = (long)endX << 16;
         long y2 = (long)endY << 16;
         long normalX = y2 - y1;
         long normalY = x1 - x2;
         long curX;
         long curY;
         long prevX;
         long prevY;
         switch(pointIndex) {
         case 0:
            curX = this.p1x;
            curY = this.p1y;
            prevX = this.p1xPrev;
            prevY = this.p1yPrev;
            break;
         case 1:
            curX = this.p2x;
            curY = this.p2y;
            prevX = this.p2xPrev;
            prevY = this.p2yPrev;
            break;
         case 2:
            curX = this.q1x;
            curY = this.q1y;
            prevX = this.q1xPrev;
            prevY = this.q1yPrev;
            break;
         case 3:
            curX = this.q2x;
            curY = this.q2y;
            prevX = this.q2xPrev;
            prevY = this.q2yPrev;
            break;
         case 4:
            curX = this.p3x;
            curY = this.p3y;
            prevX = this.p3xPrev;
            prevY = this.p3yPrev;
            break;
         case 5:
            curX = this.s1x;
            curY = this.s1y;
            prevX = this.s1xPrev;
            prevY = this.s1yPrev;
            break;
         case 6:
            curX = this.s2x;
            curY = this.s2y;
            prevX = this.s2xPrev;
            prevY = this.s2yPrev;
            break;
         case 7:
            curX = this.t1x;
            curY = this.t1y;
            prevX = this.t1xPrev;
            prevY = this.t1yPrev;
            break;
         case 8:
            curX = this.r1x;
            curY = this.r1y;
            prevX = this.r1xPrev;
            prevY = this.r1yPrev;
            break;
         case 9:
            curX = this.r2x;
            curY = this.r2y;
            prevX = this.r2xPrev;
            prevY = this.r2yPrev;
            break;
         case 10:
            curX = this.t2x;
            curY = this.t2y;
            prevX = this.t2xPrev;
            prevY = this.t2yPrev;
            break;
         case 11:
            curX = this.u2x;
            curY = this.u2y;
            prevX = this.u2xPrev;
            prevY = this.u2yPrev;
            break;
         case 12:
            curX = this.u1x;
            curY = this.u1y;
            prevX = this.u1xPrev;
            prevY = this.u1yPrev;
            break;
         case 13:
            curX = this.v1x;
            curY = this.v1y;
            prevX = this.v1xPrev;
            prevY = this.v1yPrev;
            break;
         default:
            return false;
         }

         // A point on the open side is left alone and reported as no hit.
         if((normalX * (x1 - curX) >> 16) + (normalY * (y1 - curY) >> 16) < 0L) {
            return false;
         }

         long edgeX = x2 - x1;
         long edgeY = y2 - y1;
         // The contact position is the start plus project() of the point's offset along the edge;
         // move is that position minus the previous position, the step the point takes while held
         // on the segment.
         long[] projected = project(curX - x1, curY - y1, edgeX, edgeY);
         long moveX = x1 + projected[0] - prevX;
         long moveY = y1 + projected[1] - prevY;
         long[] edgeDir = normalize(edgeX, edgeY);
         long moveLength;
         if((moveLength = sqrt(moveX * moveX + moveY * moveY >> 16)) != 0L) {
            // friction: scale the slide by how well it follows the edge
            long alignment;
            // When the absolute dot of edge direction and move direction is under 0.5 the move is
            // dropped and the point stays at its previous position; at 0.5 or above the move is
            // scaled by that dot.
            if((alignment = abs(dotProduct(edgeDir[0], edgeDir[1], (moveX << 16) / moveLength, (moveY << 16) / moveLength))) < 32768L) {
               alignment = 0L;
            }

            moveX = moveX * alignment >> 16;
            moveY = moveY * alignment >> 16;
         }

         long newX = prevX + moveX;
         long newY = prevY + moveY;
         long newPrevX;
         long newPrevY;
         // For a move with y ≥ 0, newPrev = prev + 2 × (move projected on the edge normal), so the
         // next implied velocity newX - newPrev is move minus twice its normal part. An upward
         // move keeps prev, leaving the velocity equal to move.
         if(moveY >= 0L) {
            long[] bounce = project(moveX, moveY, -edgeY, edgeX);
            newPrevX = prevX + (bounce[0] << 1);
            newPrevY = prevY + (bounce[1] << 1);
         } else {
            newPrevX = prevX;
            newPrevY = prevY;
         }

         switch(pointIndex) {
         // Points 0 to 3 take only the new position and keep their old prev values.
         case 0:
            this.p1x = newX;
            this.p1y = newY;
            break;
         case 1:
            this.p2x = newX;
            this.p2y = newY;
            break;
         case 2:
            this.q1x = newX;
            this.q1y = newY;
            break;
         case 3:
            this.q2x = newX;
            this.q2y = newY;
            break;
         case 4:
            this.p3x = newX;
            this.p3y = newY;
            this.p3xPrev = newPrevX;
            this.p3yPrev = newPrevY;
            if(GameProgress.getInstance().vibrationEnabled) {
               SoundPlayer.vibrate(250);
            }

            this.track.shakeTime = 100;
            // When p3 lies right of the hip, t1, r1 and r2 shift by a tenth of the hip-to-p3
            // vector turned sideways (-diffY, diffX).
            if(this.p3x > this.t1x) {
               long diffX = this.t1x - this.p3x;
               long diffY = this.t1y - this.p3y;
               this.t1x -= diffY / 10L;
               this.t1y += diffX / 10L;
               this.r1x -= diffY / 10L;
               this.r1y += diffX / 10L;
               this.r2x -= diffY / 10L;
               this.r2y += diffX / 10L;
            }

            this.track.spawnParticles(1, newX, newY);
            break;
         case 5:
            this.s1x = newX;
            this.s1y = newY;
            this.s1xPrev = newPrevX;
            this.s1yPrev = newPrevY;
            this.track.spawnParticles(1, newX, newY);
            break;
         case 6:
            this.s2x = newX;
            this.s2y = newY;
            this.s2xPrev = newPrevX;
            this.s2yPrev = newPrevY;
            this.track.spawnParticles(1, newX, newY);
            break;
         case 7:
            this.t1x = newX;
            this.t1y = newY;
            this.t1xPrev = newPrevX;
            this.t1yPrev = newPrevY;
            this.track.spawnParticles(1, newX, newY);
            break;
         case 8:
            this.r1x = newX;
            this.r1y = newY;
            this.r1xPrev = newPrevX;
            this.r1yPrev = newPrevY;
            // r1 emits particles only when it is right of the hip.
            if(this.r1x > this.t1x) {
               this.track.spawnParticles(1, newX, newY);
            }
            break;
         case 9:
            this.r2x = newX;
            this.r2y = newY;
            this.r2xPrev = newPrevX;
            this.r2yPrev = newPrevY;
            this.track.spawnParticles(1, newX, newY);
            break;
         case 10:
            this.t2x = newX;
            this.t2y = newY;
            this.t2xPrev = newPrevX;
            this.t2yPrev = newPrevY;
            break;
         case 11:
            this.u2x = newX;
            this.u2y = newY;
            this.u2xPrev = newPrevX;
            this.u2yPrev = newPrevY;
            break;
         case 12:
            this.u1x = newX;
            this.u1y = newY;
            this.u1xPrev = newPrevX;
            this.u1yPrev = newPrevY;
            break;
         case 13:
            this.v1x = newX;
            this.v1y = newY;
            this.v1xPrev = newPrevX;
            this.v1yPrev = newPrevY;
            break;
         default:
            break;
         }

         return true;
      }

      // Normal mode: only points 0 to 2 (p1, p2, p3) are handled; other indices report no hit.
      long x1 = (long)startX << 16;
      long y1 = (long)startY << 16;
      long x2 = (long)endX << 16;
      long y2 = (long)endY << 16;
      long normalX = y2 - y1;
      long normalY = x1 - x2;
      long curX;
      long curY;
      long prevX;
      long prevY;
      switch(pointIndex) {
      case 0:
         curX = this.p1x;
         curY = this.p1y;
         prevX = this.p1xPrev;
         prevY = this.p1yPrev;
         break;
      case 1:
         curX = this.p2x;
         curY = this.p2y;
         prevX = this.p2xPrev;
         prevY = this.p2yPrev;
         break;
      case 2:
         curX = this.p3x;
         curY = this.p3y;
         prevX = this.p3xPrev;
         prevY = this.p3yPrev;
         // Before the side test, a p3 whose previous x is left of the segment start on a segment
         // with flag bits 0x50000 and velocityX under 1.0, or bits 0xa0000 and velocityX above
         // -1.0, crashes at once: p3 returns to its previous position and launchSpeed and facing
         // are set from the matching side.
         if((flags & 0x50000) != 0 && this.p3xPrev < x1 && this.velocityX < 65536L) {
            this.ragdollMode = true;
            this.p3x = this.p3xPrev;
            this.p3y = this.p3yPrev;
            this.startColumn = toInt(this.p3x);
            this.launchSpeed = maxSpeedLimit;
            this.facing = 65536L;
            return true;
         }

         if((flags & 0xa0000) != 0 && this.p3xPrev < x1 && this.velocityX > -65536L) {
            this.ragdollMode = true;
            this.p3x = this.p3xPrev;
            this.p3y = this.p3yPrev;
            this.startColumn = toInt(this.p3x);
            this.launchSpeed = minSpeedLimit;
            this.facing = -65536L;
            return true;
         }
         break;
      default:
         return false;
      }

      if((normalX * (x1 - curX) >> 16) + (normalY * (y1 - curY) >> 16) < 0L) {
         return false;
      }

      // Marks ground contact for step(): controls use the ground branch for the next five steps
      // and the next step records jumpStartX.
      this.stepCount = this.startDelay;
      long edgeX = x2 - x1;
      long edgeY = y2 - y1;
      long[] projected = project(curX - x1, curY - y1, edgeX, edgeY);
      long moveX = x1 + projected[0] - prevX;
      long moveY = y1 + projected[1] - prevY;
      long[] edgeDir = normalize(edgeX, edgeY);
      long[] boardDir = normalize(this.p2x - this.p1x, this.p2y - this.p1y);
      // Angle between board and segment, from the absolute dot of the two normalized directions.
      long angle = acos(abs(edgeDir[0] * boardDir[0] + edgeDir[1] * boardDir[1] >> 16));
      // 1.0 when the board lies along the edge, smaller when it hits at an angle
      long alignment = 65536L - (angle << 16) / 102946L + (15L << 16) / 100L;
      switch(pointIndex) {
      case 0:
         if(alignment > 32768L) {
            this.p1x = this.p1xPrev + moveX;
            this.p1y = this.p1yPrev + moveY;
         } else {
            // On a tail crash p1 also moves one unit along the edge; on a nose crash p2 stays at
            // its previous position.
            this.p1x = this.p1xPrev + moveX + edgeDir[0];
            this.p1y = this.p1yPrev + moveY + edgeDir[1];
            this.startColumn = toInt(this.p3x);
            this.ragdollMode = true;
         }

         if(this.launched) {
            this.ragdollMode = true;
         }
         break;
      case 1:
         if(alignment > (7L << 16) / 10L) {
            this.p2x = this.p2xPrev + moveX;
            this.p2y = this.p2yPrev + moveY;
         } else {
            this.p2x = this.p2xPrev;
            this.p2y = this.p2yPrev;
            this.startColumn = toInt(this.p3x);
            this.ragdollMode = true;
         }

         if(this.launched) {
            this.ragdollMode = true;
         }
         break;
      case 2:
         // In this path the factor is (1.0 - alignment) / 2: alignment 0.35 gives 0.325 of the
         // move.
         long factor = this.ragdollMode ? 65536L : 65536L - alignment >> 1;
         this.p3x = this.p3xPrev + (moveX * factor >> 16);
         this.p3y = this.p3yPrev + (moveY * factor >> 16);
         // The first p3 contact sets up the respawn: column, facing from the sign of velocityX,
         // and the matching speed limit as launchSpeed.
         if(!this.launched) {
            this.startColumn = toInt(this.p3x);
            this.facing = this.velocityX > 0L ? 65536L : -65536L;
            this.launchSpeed = this.velocityX > 0L ? maxSpeedLimit : minSpeedLimit;
            this.launched = true;
            if(GameProgress.getInstance().vibrationEnabled) {
               SoundPlayer.vibrate(250);
            }

            this.track.shakeTime = 200;
         }
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * Draws in screen space: world coordinates plus offset. velocityX is added to the vertical
    * offset as given. The normal-mode branch also writes back into physics: t1, s1, t2 and u2 (the
    * ragdoll spawn pose), tilt, targetHeight and speedKmh. So it must run every frame,
    * between steps, for step() and the crash spawn to behave.
    */
   public final void paint(Graphics graphics, long offsetX, long offsetY) {
      // Ragdoll: no physics is written here; limb sprites are placed from the solved points and
      // the boards are drawn as lines.
      if(this.ragdollMode) {
         long drawY = offsetY + this.velocityX;
         // Each limb angle is acos of its direction against (0, -1), replaced by 411784 minus
         // itself when the x part is negative so leftward limbs get distinct values. Feet and
         // knees lie 18.0 and 8.0 from the hip away from each r point, the head 10.0 from the hip
         // toward p3.
         long[] dirR1 = normalize(this.t1x - this.r1x, this.t1y - this.r1y);
         long angleR1 = acos(dotProduct(dirR1[0], dirR1[1], 0L, -65536L));
         if(dirR1[0] < 0L) {
            angleR1 = 411784L - angleR1;
         }

         long sinR1 = sin(angleR1);
         long cosR1 = cos(angleR1);
         long farR1X = this.t1x - sinR1 * 18L;
         long farR1Y = this.t1y + cosR1 * 18L;
         long nearR1X = this.t1x - (sinR1 << 3);
         long nearR1Y = this.t1y + (cosR1 << 3);
         long[] dirR2 = normalize(this.t1x - this.r2x, this.t1y - this.r2y);
         long angleR2 = acos(dotProduct(dirR2[0], dirR2[1], 0L, -65536L));
         if(dirR2[0] < 0L) {
            angleR2 = 411784L - angleR2;
         }

         long sinR2 = sin(angleR2);
         long cosR2 = cos(angleR2);
         long farR2X = this.t1x - sinR2 * 18L;
         long farR2Y = this.t1y + cosR2 * 18L;
         long nearR2X = this.t1x - (sinR2 << 3);
         long nearR2Y = this.t1y + (cosR2 << 3);
         long[] dirBody = normalize(this.p3x - this.t1x, this.p3y - this.t1y);
         long angleBody = acos(dotProduct(dirBody[0], dirBody[1], 0L, -65536L));
         if(dirBody[0] < 0L) {
            angleBody = 411784L - angleBody;
         }

         long sinBody = sin(angleBody);
         long cosBody = cos(angleBody);
         long bodyX = this.t1x + sinBody * 10L;
         long bodyY = this.t1y - cosBody * 10L;
         long[] dirS1 = normalize(this.s1x - this.p3x, this.s1y - this.p3y);
         long angleS1 = acos(dotProduct(dirS1[0], dirS1[1], 0L, -65536L));
         if(dirS1[0] < 0L) {
            angleS1 = 411784L - angleS1;
         }

         long[] dirS2 = normalize(this.s2x - this.p3x, this.s2y - this.p3y);
         long angleS2 = acos(dotProduct(dirS2[0], dirS2[1], 0L, -65536L));
         if(dirS2[0] < 0L) {
            angleS2 = 411784L - angleS2;
         }

         // Frame indices follow normal mode's use: 16 at the foot, 64 at the knee, 32 at the hip,
         // 0 at the head and 48 at the shoulder. The order sets the layering: one leg and arm
         // behind, the other pair in front.
         this.skin.setFrameIndex(48);
         this.skin.setRotation(-angleS1);
         this.skin.setPosition(toInt(bodyX + offsetX), toInt(bodyY + drawY));
         this.skin.paint(graphics);
         this.skin.setFrameIndex(16);
         this.skin.setRotation(-angleR1);
         this.skin.setPosition(toInt(farR1X + offsetX), toInt(farR1Y + drawY));
         this.skin.paint(graphics);
         this.skin.setFrameIndex(64);
         this.skin.setRotation(-angleR1);
         this.skin.setPosition(toInt(nearR1X + offsetX), toInt(nearR1Y + drawY));
         this.skin.paint(graphics);
         this.skin.setFrameIndex(32);
         this.skin.setRotation(-angleBody);
         this.skin.setPosition(toInt(this.t1x + offsetX), toInt(this.t1y + drawY));
         this.skin.paint(graphics);
         this.skin.setFrameIndex(0);
         this.skin.setRotation(-angleBody);
         this.skin.setPosition(toInt(bodyX + offsetX), toInt(bodyY + drawY));
         this.skin.paint(graphics);
         this.skin.setFrameIndex(16);
         this.skin.setRotation(-angleR2);
         this.skin.setPosition(toInt(farR2X + offsetX), toInt(farR2Y + drawY));
         this.skin.paint(graphics);
         this.skin.setFrameIndex(64);
         this.skin.setRotation(-angleR2);
         this.skin.setPosition(toInt(nearR2X + offsetX), toInt(nearR2Y + drawY));
         this.skin.paint(graphics);
         this.skin.setFrameIndex(48);
         this.skin.setRotation(-angleS2);
         this.skin.setPosition(toInt(bodyX + offsetX), toInt(bodyY + drawY));
         this.skin.paint(graphics);
         // The clip is reset to the full screen before the line drawing.
         graphics.setClip(0, 0, this.track.screenWidth, this.track.screenHeight);
         graphics.setColor(0);
         graphics.drawLine(toInt(this.t2x + offsetX), toInt(this.t2y + drawY), toInt(this.u2x + offsetX), toInt(this.u2y + drawY));
         graphics.drawLine(toInt(this.u1x + offsetX), toInt(this.u1y + drawY), toInt(this.v1x + offsetX), toInt(this.v1y + drawY));
         graphics.setColor(0);
         int boardStartX = toInt(this.p1x + offsetX);
         int boardStartY = toInt(this.p1y + drawY);
         int boardEndX = toInt(this.p2x + offsetX);
         int boardEndY = toInt(this.p2y + drawY);
         long[] boardDir = normalize(this.p2x - this.p1x, this.p2y - this.p1y);
         long boardDirX = boardDir[0];
         long boardDirY = boardDir[1];
         // A short hook at the nose: (dirX + dirY, dirY - dirX) is one unit forward and one
         // against the board's normal; a flat board going right gets a tip at p2 + (1, -1).
         int boardTipX = toInt(this.p2x + offsetX + boardDirX + boardDirY);
         int boardTipY = toInt(this.p2y + drawY + boardDirY - boardDirX);
         graphics.drawLine(boardStartX, boardStartY, boardEndX, boardEndY);
         graphics.drawLine(boardEndX, boardEndY, boardTipX, boardTipY);
         int looseStartX = toInt(this.q1x + offsetX);
         int looseStartY = toInt(this.q1y + drawY);
         int looseEndX = toInt(this.q2x + offsetX);
         int looseEndY = toInt(this.q2y + drawY);
         long[] looseDir = normalize(this.q2x - this.q1x, this.q2y - this.q1y);
         long looseDirX = looseDir[0];
         long looseDirY = looseDir[1];
         int looseTipX = toInt(this.q2x + offsetX + looseDirX + looseDirY);
         int looseTipY = toInt(this.q2y + drawY + looseDirY - looseDirX);
         graphics.drawLine(looseStartX, looseStartY, looseEndX, looseEndY);
         graphics.drawLine(looseEndX, looseEndY, looseTipX, looseTipY);
         return;
      }

      // While stuck, wobble is a quarter of p3's vertical travel since stuckStartY, wrapped at
      // 6.0: 10.0 of travel gives wobble 2.5 and tilt -0.5.
      if(this.stuck) {
         long wobble = abs(this.p3y - this.stuckStartY) / 4L;
         this.tilt = -196608L + wobble % (6L << 16);
         if(this.tilt > 196608L) {
            this.tilt = -196608L;
         }
      } else if(this.tilt > 0L) {
         this.tilt -= 32768L;
         if(this.tilt < 0L) {
            this.tilt = 0L;
         }
      } else if(this.tilt < 0L) {
         this.tilt += 32768L;
         if(this.tilt > 0L) {
            this.tilt = 0L;
         }
      }

      // A turn holds the pose at full standing height.
      if(this.turnState != 0) {
         this.targetHeight = restHeight;
      }

      long drawY = offsetY + this.velocityX;
      int shadowX1 = toInt(this.p1x + offsetX);
      int shadowX2 = toInt(this.p2x + offsetX);
      int shadowX3 = toInt(this.p3x + offsetX);
      // Shadow: each point dropped to track.heightAt at its own x, drawn as a triangle.
      graphics.setColor(8947848);
      int shadowY1 = toInt(this.track.heightAt(this.p1x) + drawY);
      int shadowY2 = toInt(this.track.heightAt(this.p2x) + drawY);
      int shadowY3 = toInt(this.track.heightAt(this.p3x) + drawY);
      graphics.drawLine(shadowX1, shadowY1, shadowX2, shadowY2);
      graphics.drawLine(shadowX1, shadowY1, shadowX3, shadowY3);
      graphics.drawLine(shadowX2, shadowY2, shadowX3, shadowY3);
      long[] boardDir = normalize(this.p2x - this.p1x, this.p2y - this.p1y);
      long dirX = boardDir[0];
      long dirY = boardDir[1];
      // Foot = board midpoint minus one unit along the board plus one unit along (dirY, -dirX); a
      // flat board going right gives midpoint + (-1, -1).
      long footX = (this.p2x + this.p1x >> 1) + offsetX - dirX + dirY;
      long footY = (this.p2y + this.p1y >> 1) + drawY - dirX - dirY;
      long boardAngle;
      // Steep boards measure their angle from +x, flatter ones from +y plus 102946, with the same
      // 411784 mirroring for the sign.
      if(abs(dirX) < abs(dirY)) {
         boardAngle = acos(dotProduct(dirX, dirY, 65536L, 0L));
         if(dirY < 0L) {
            boardAngle = 411784L - boardAngle;
         }
      } else {
         long sideAngle = acos(dotProduct(dirX, dirY, 0L, 65536L));
         if(dirX > 0L) {
            sideAngle = 411784L - sideAngle;
         }

         boardAngle = sideAngle + 102946L;
      }

      graphics.setClip(0, 0, this.track.screenWidth, this.track.screenHeight);
      graphics.setColor(8407597);
      // The board is drawn as two parallel strokes from 2.0 behind to 6.0 ahead of the foot, half
      // a unit apart.
      graphics.drawLine(toInt(footX - (dirX << 1)), toInt(footY - (dirY << 1)), toInt(footX + dirX * 6L), toInt(footY + dirY * 6L));
      graphics.drawLine(toInt(footX - (dirX << 1) - dirY / 2L), toInt(footY - (dirY << 1) + dirX / 2L), toInt(footX + dirX * 6L - dirY / 2L),
            toInt(footY + dirY * 6L + dirX / 2L));
      long shinAngle = 25736L + boardAngle;
      this.skin.setFrameIndex(16);
      this.skin.setRotation(-shinAngle);
      this.skin.setPosition(toInt(footX), toInt(footY));
      this.skin.paint(graphics);
      long shinSin = sin(shinAngle);
      long shinCos = -cos(shinAngle);
      long shinLength = 10L << 16;
      // Knee = rounded foot + 10.0 along (sin, -cos) of the shin angle; hip, head and elbow are
      // chained the same way from the joint before.
      long kneeX = roundFixed(footX) + (shinLength * shinSin >> 16);
      long kneeY = roundFixed(footY) + (shinLength * shinCos >> 16);
      // crouch is 0 at minHeight and -68630 at restHeight, so the thigh turns by up to 68630
      // across the crouch range, linearly.
      long crouch = 68630L * (minHeight - this.targetHeight) >> 16;
      long thighAngle = -102946L - (crouch << 16) / (restHeight - minHeight) + boardAngle;
      long thighSin = sin(thighAngle);
      long thighCos = -cos(thighAngle);
      long thighLength = 8L << 16;
      long hipX = roundFixed(kneeX) + (thighLength * thighSin >> 16);
      long hipY = roundFixed(kneeY) + (thighLength * thighCos >> 16);
      // Written in world space by removing the same offsets used to draw, so the ragdoll spawn in
      // satisfyConstraints reads the hip where it was drawn.
      this.t1x = hipX - offsetX;
      this.t1y = hipY - drawY;
      // The torso leans forward by up to 51473 as the crouch goes from restHeight to minHeight.
      long bodyBend = 51473L * (restHeight - this.targetHeight) >> 16;
      long bodyAngle = 25736L + (bodyBend << 16) / (restHeight - minHeight) + boardAngle;
      this.skin.setFrameIndex(32);
      this.skin.setRotation(-bodyAngle);
      this.skin.setPosition(toInt(hipX), toInt(hipY));
      this.skin.paint(graphics);
      this.skin.setFrameIndex(64);
      this.skin.setRotation(-thighAngle);
      this.skin.setPosition(toInt(kneeX), toInt(kneeY));
      this.skin.paint(graphics);
      long bodySin = sin(bodyAngle);
      long bodyCos = -cos(bodyAngle);
      long bodyLength = 10L << 16;
      long headX = roundFixed(hipX) + (bodyLength * bodySin >> 16);
      long headY = roundFixed(hipY) + (bodyLength * bodyCos >> 16);
      this.skin.setFrameIndex(0);
      this.skin.setRotation(-boardAngle);
      this.skin.setPosition(toInt(headX), toInt(headY));
      this.skin.paint(graphics);
      long armBend = 51473L * (restHeight - this.targetHeight) >> 16;
      // The arm swings back by up to 51473 with the crouch and follows tilt by 25736 per 1.0.
      long armAngle = 180152L - (armBend << 16) / (restHeight - minHeight) + boardAngle;
      armAngle += this.tilt * 25736L >> 16;
      // Spinning faster than six angularSteps (786) turns the arm a further 34315 from its last
      // angle on each paint, so it keeps circling.
      if(this.stepCount > 0) {
         if(this.spin > angularStep * 6L) {
            armAngle = this.lastArmAngle - 34315L;
         } else if(this.spin < -angularStep * 6L) {
            armAngle = this.lastArmAngle + 34315L;
         }
      }

      if(this.turnState > 0) {
         armAngle -= 64341L;
      } else if(this.turnState < 0) {
         armAngle += 38604L;
      }

      this.lastArmAngle = armAngle;
      // Shoulder is one unit back along the torso from the head.
      long shoulderX = headX - bodySin;
      long shoulderY = headY - bodyCos;
      long forearmBend = 41178L * (restHeight - this.targetHeight) >> 16;
      long forearmAngle = 51473L + (forearmBend << 16) / (restHeight - minHeight) + boardAngle;
      if(this.turnState > 0) {
         forearmAngle += 205892L;
      }

      if(this.tilt != 0L) {
         // Non-zero tilt moves the forearm by 12868 per 1.0 of (tilt - 2.0).
         forearmAngle += 12868L * (this.tilt - 131072L) >> 16;
      }

      if(this.slopeMode) {
         forearmAngle -= 12868L;
      }

      long upperArmLength = 10L << 16;
      long armSin = sin(armAngle);
      long armCos = cos(armAngle);
      long elbowX = shoulderX + (upperArmLength * armSin >> 16);
      long elbowY = shoulderY + (upperArmLength * -armCos >> 16);
      long forearmSin = sin(forearmAngle);
      long forearmCos = cos(forearmAngle);
      long forearmLength = 21L << 16;
      long handX = elbowX - (forearmLength * forearmSin >> 16);
      long handY = elbowY - (forearmLength * -forearmCos >> 16);
      // Hands are placed halfway between the nose and the foot, in screen space.
      if(this.handsOnBoard) {
         handX = (this.p2x + footX + offsetX) / 2L;
         handY = (this.p2y + footY + drawY) / 2L;
      }

      // Elbow and hand become the spawn points for the upper arm (s1) and forearm (t2, u2).
      this.s1x = elbowX - offsetX;
      this.s1y = elbowY - drawY;
      this.t2x = elbowX - offsetX;
      this.t2y = elbowY - drawY;
      this.u2x = handX - offsetX;
      this.u2y = handY - drawY;
      graphics.setClip(0, 0, this.track.screenWidth, this.track.screenHeight);
      graphics.setColor(0);
      graphics.drawLine(toInt(elbowX), toInt(elbowY), toInt(handX), toInt(handY));
      this.skin.setFrameIndex(48);
      this.skin.setRotation(-armAngle);
      this.skin.setPosition(toInt(shoulderX), toInt(shoulderY));
      this.skin.paint(graphics);
      graphics.setClip(0, 0, this.track.screenWidth, this.track.screenHeight);
      graphics.setColor(0);
      graphics.drawLine(toInt(this.p2x + offsetX), toInt(this.p2y + drawY), toInt(this.p1x + offsetX), toInt(this.p1y + drawY));
      graphics.drawLine(toInt(this.p2x + offsetX), toInt(this.p2y + drawY), toInt(this.p2x + (dirY + dirX << 1) + offsetX),
            toInt(this.p2y + drawY + (-dirX + dirY << 1)));
      // Sum of the three points' displacements, three times the centroid's step; times 3.6 gives
      // speedKmh. Each point moving 1.0 to the right gives 3.0, then 10.8.
      long moveX = this.p3x + this.p2x + this.p1x - this.p3xPrev - this.p2xPrev - this.p1xPrev;
      long moveY = this.p3y + this.p2y + this.p1y - this.p3yPrev - this.p2yPrev - this.p1yPrev;
      this.speedKmh = sqrt((moveX * moveX >> 16) + (moveY * moveY >> 16));
      long speedScale = (360000L << 16) / 100000L;
      this.speedKmh = this.speedKmh * speedScale >> 16;
      // Stuck and slow: every prev becomes position minus a unit push with x forced to at least
      // 1.0, giving the rig a unit forward velocity on the next step.
      if(this.speedKmh < 10L << 16 && this.stuck) {
         // push the rig forward when it is stuck
         if(moveX < 65536L) {
            moveX = 65536L;
         }

         long[] push = normalize(moveX, moveY);
         long pushX = push[0];
         long pushY = push[1];
         if(pushX < 0L) {
            pushX = -pushX;
         }

         this.p3xPrev = this.p3x - pushX;
         this.p3yPrev = this.p3y - pushY;
         this.p2xPrev = this.p2x - pushX;
         this.p2yPrev = this.p2y - pushY;
         this.p1xPrev = this.p1x - pushX;
         this.p1yPrev = this.p1y - pushY;
      }

      // Top speed counts only normal-mode frames without a turn.
      if(!this.ragdollMode && this.speedKmh > this.topSpeed && this.turnState == 0) {
         this.topSpeed = this.speedKmh;
      }
   }

   /**
    * Zeroing r1x arms the ragdoll spawn for the next crash. Placement: p3 restHeight above the
    * ground at column, board ends 15.0 either side, 1.0 above the ground.
    */
   public final void reset(int column, long speed, boolean fullReset) {
      this.launched = false;
      this.ragdollMode = false;
      this.ragdollTimer = 0;
      this.r1x = 0L;
      this.p3x = (long)column << 16;
      this.p3y = this.track.heightAt(this.p3x) - restHeight;
      this.p1x = this.p3x - (rodLength >> 1);
      this.p1y = this.track.heightAt(this.p1x) - 65536L;
      this.p2x = this.p3x + (rodLength >> 1);
      this.p2y = this.track.heightAt(this.p2x) - 65536L;
      // Board ends are snapped to the ground again after the first constraint pass, then three
      // more passes settle the links.
      this.satisfyConstraints();
      this.p1y = this.track.heightAt(this.p1x) - 65536L;
      this.p2y = this.track.heightAt(this.p2x) - 65536L;
      this.satisfyConstraints();
      this.satisfyConstraints();
      this.satisfyConstraints();
      this.spin = 0L;
      // prev equal to current zeroes the Verlet velocity; the starting speed goes into velocityX
      // only.
      this.p3xPrev = this.p3x;
      this.p3yPrev = this.p3y;
      this.p2xPrev = this.p2x;
      this.p2yPrev = this.p2y;
      this.p1xPrev = this.p1x;
      this.p1yPrev = this.p1y;
      this.velocityX = speed;
      this.targetHeight = midHeight;
      this.turnState = 0;
      this.stuck = false;
      this.grounded = false;
      int segment;
      // Each trackFlags entry covers 20 columns; the scan starts one entry back. Column 130 gives
      // 6, then 5, so entries 5 to 9 are checked.
      if((segment = column / 20) > 0) {
         --segment;
      }

      // start at full speed when a nearby segment is flagged as a launch ramp
      for(int checked = 0; segment < this.track.trackFlags.length && checked < 5; ++checked) {
         int segmentFlags;
         // The segment's flags are in its upper 16 bits, tested in place as collide() does. The
         // same launch bits pick the starting speed and facing, and return early, so a fullReset
         // is skipped when a launch segment is found.
         if(((segmentFlags = this.track.trackFlags[segment++]) & 0x50000) != 0) {
            this.velocityX = maxSpeedLimit;
            this.facing = 65536L;
            return;
         }

         if((segmentFlags & 0xa0000) != 0) {
            this.velocityX = minSpeedLimit;
            this.facing = -65536L;
            return;
         }
      }

      if(fullReset) {
         this.maxJumpLength = 0;
         this.crashCount = 0;
         this.topSpeed = 0L;
         this.jumpStartX = 0;
         this.jumpLength = 0;
         this.maxJumpLength = 0;
         this.tuckCount = 0;
         this.brakeCount = 0;
         this.groundCount = 0;
      }
   }

   /**
    * Setting prev = position - amount gives the listed points a velocity of amount per step. In
    * ragdoll mode r1, r2, t1, s1 and s2 get it in both x and y (down and right for a positive
    * amount) and p3 in x only; in normal mode the three main points get it in x.
    */
   public final void push(int amount) {
      long offset = (long)amount << 16;
      if(this.ragdollMode) {
         this.r1xPrev = this.r1x - offset;
         this.r1yPrev = this.r1y - offset;
         this.r2xPrev = this.r2x - offset;
         this.r2yPrev = this.r2y - offset;
         this.t1xPrev = this.t1x - offset;
         this.t1yPrev = this.t1y - offset;
         this.s1xPrev = this.s1x - offset;
         this.s1yPrev = this.s1y - offset;
         this.s2xPrev = this.s2x - offset;
         this.s2yPrev = this.s2y - offset;
         this.p3xPrev = this.p3x - offset;
         return;
      }

      this.p3xPrev = this.p3x - offset;
      this.p2xPrev = this.p2x - offset;
      this.p1xPrev = this.p1x - offset;
   }

   static {
      // Derived constants: 900.0 and 400.0 for the squared lengths, midHeight 17.5, speed limits
      // ±12.0 until setSlopeMode is called, and angularStep 131000 / 1000 truncated to 131.
      rodLengthSq = rodLength * rodLength >> 16;
      linkLengthSq = (20L << 16) * (20L << 16) >> 16;
      midHeight = (minHeight + restHeight) >> 1;
      maxSpeedLimit = -(minSpeedLimit = -786432L);
      angularStep = (2L << 16) / 1000L;
   }
}
