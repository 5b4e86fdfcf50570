/*
 * Controls a bomber that drifts down one pixel per update, dropping bombs and firing shots, and is
 * removed once it passes below the camera. update runs the shot, reload and bomb timers, advances
 * the animation and then runs the mode held in state[10]: 0 flies, 1 plays the death cycle.
 * takeDamage and setAction share the state array with update: state[6] is the frame, state[7] the
 * animation row, state[9] the direction and state[10] the mode. Bombs come in bursts started by
 * resetLaunchTimer. Shots come in clips refilled after a reload delay.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class Bomber extends Piece {
  int health;

  int effectX;

  int effectY;

  int maxHealth;

  short launchTimer;

  short launchPeriod;

  byte hitFlash;

  byte bombAmmo;

  byte shotAmmo;

  byte initialAmmo;

  byte spawnModulo;

  byte reloadTimer;

  byte reloadTime;

  byte shotInterval;

  byte shotTimer;

  Piece target;

  public Bomber(GameBoard board) {
    super(board, 0, 0);
    this.maxHealth = 40;
    this.initialAmmo = 3;
    this.reloadTime = 100;
    this.launchPeriod = 200;
    this.spawnModulo = 24;
    this.bombAmmo = this.initialAmmo;
    this.shotAmmo = this.initialAmmo;
    this.health = this.maxHealth;
    this.shotInterval = 3;
    kind = 7;
  }

  /**
   * Starts a burst only when none is running, so triggers during a burst never extend its 200
   * ticks.
   */
  private void resetLaunchTimer() {
    if (this.launchTimer <= 0) {
      this.launchTimer = this.launchPeriod;
    }
  }

  /**
   * A row of -1 stops update from advancing frames.
   */
  final void destroy() {
    state[7] = -1;
    world.entities.removeElement(this);
  }

  public final void draw(Graphics graphics, short[] bounds) {
    if (visible) {
      super.draw(graphics, bounds);
      // hitFlash counts 3, 2, 1, so the flash frames drawn are 0, 1, 2 over three draws.
      if (this.hitFlash > 0) {
        this.world.canvas.drawVectorSprite(
            graphics,
            world.hitFlashes,
            this.effectX + world.camera[6],
            this.effectY + world.camera[7],
            3 - this.hitFlash,
            -1);
        --this.hitFlash;
      }
    } else {
      this.drawArrow(graphics);
    }
  }

  private void dropBomb() {
    // With spawnModulo 24, a burst drops a bomb on ticks where the counter is 1, 25, 49 and so on,
    // until the three bombs run out.
    if ((this.world.counters[0] % this.spawnModulo) == 1) {
      if (this.bombAmmo <= 0) {
        return;
      }
      Builder bomb;
      (bomb = new Builder(this.world, position[0], position[1], this, 2)).velocityX = 0;
      bomb.velocityY = 0;
      this.world.entities.addElement(bomb);
      --this.bombAmmo;
    }
  }

  private void fireShot() {
    // Three shots go out three ticks apart, then a 100-tick reload refills the clip.
    if (this.shotTimer <= 0 && this.shotAmmo > 0) {
      Projectile shot = new Projectile(this.world, position[0], position[1], this, 1);
      world.entities.addElement(shot);
      this.shotTimer = this.shotInterval;
      --this.shotAmmo;
      if (this.shotAmmo <= 0 && this.reloadTimer <= 0) {
        this.reloadTimer = this.reloadTime;
      }
    }
  }

  final boolean takeDamage(int damage) {
    // Hits are ignored while dying (mode 1).
    if (state[10] > 0) {
      return false;
    }
    this.health -= damage;
    if (this.health <= 0) {
      this.setAction(0, 1);
      return true;
    } else {
      this.hitFlash = 3;
      this.effectX = position[0] + this.world.randomInt(9) - 4;
      this.effectY = position[1] + this.world.randomInt(9) - 4;
      // The damage stage picks the row within mode 0's rows 0 to 3, for example health 40 hit by
      // 15 leaves 25, and (40 - 25) / 10 gives row 1. Health 1 gives row 3.
      state[7] = (byte) ((this.maxHealth - this.health) / 10);
      return true;
    }
  }

  final boolean update(int event, int key) {
    int cycleDone = 0;
    this.world.dirtyFlags |= 2;
    if (this.shotTimer > 0) {
      --this.shotTimer;
    }

    if (this.reloadTimer > 0) {
      --this.reloadTimer;
      if (this.reloadTimer <= 0) {
        this.shotAmmo = this.initialAmmo;
      }
    }

    if (this.launchTimer > 0) {
      this.dropBomb();
      --this.launchTimer;
      if (this.launchTimer <= 0) {
        this.bombAmmo = this.initialAmmo;
      }
    }

    int frameDelay;
    if (state[7] >= 0 && frames != null) {
      // A delay below 2 advances every tick. Otherwise frames advance only on ticks divisible by
      // the delay. Wrapping to frame 0 marks a finished cycle.
      if ((frameDelay = info & 15) < 2 || (this.world.counters[0] % frameDelay) == 0) {
        int length = frames[state[7]].length;
        if (state[6] + 1 < length) {
          ++state[6];
        } else {
          state[6] = 0;
          cycleDone = 1;
        }
      }
    }

    switch (state[10]) {
      case 0:
        short[] tile = this.world.pixelToTile(position[0], position[1], null, true);
        int tileValue;
        // Standing over a tile value of 1 to 3 starts a bomb burst. On levels 6 and 9 the level
        // flag is set to 2 and the message is shown only the first time.
        if ((tileValue = this.world.getTileValue(tile[0], tile[1], 0)) < 4 && tileValue > 0) {
          this.resetLaunchTimer();
          if ((this.world.level == 6 || this.world.level == 9)
              && this.world.accessFlag(this.world.level, 1, -1, false) != 2) {
            this.world.accessFlag(this.world.level, 1, 2, true);
            this.world.canvas.showMessage("机场被毁！", null);
          }
        }

        // The detection square is layout[11] pixels wide, centred on the bomber, for example 16
        // gives 8 on each side.
        int half = this.world.layout[11] >> 1;
        short[] area =
            new short[] {
              (short) (position[0] - half),
              (short) (position[1] - half),
              (short) (position[0] + half),
              (short) (position[1] + half)
            };

        for (int i = 0; i < this.world.units.size(); ++i) {
          Piece unit;
          if (!(unit = (Piece) this.world.units.elementAt(i)).isDestroyed()
              && unit.side != side
              && unit.inRange(area, 0, 0)) {
            this.resetLaunchTimer();
          }
        }

        for (int i = 0; i < this.world.entities.size(); ++i) {
          Piece entity;
          if (!(entity = (Piece) this.world.entities.elementAt(i)).isDestroyed()
              && entity.side != side
              && (entity.kind == 5 || entity.kind == 3)
              && entity.inRange(area, 0, 0)) {
            this.resetLaunchTimer();
          }
        }

        this.target = this.findEnemy();
        int distX = position[0] - this.target.position[0];
        int distY = position[1] - this.target.position[1];
        // Shoots only at targets closer than 100 pixels, because 100 squared is 10000.
        if (distX * distX + distY * distY < 10000) {
          state[9] = (byte) this.directionTo(this.target);
          this.fireShot();
        }

        ++position[1];
        if (position[1] <= this.world.camera[9] + 50) {
          return false;
        }

        // On level 2, each bomber that gets past costs 22 from the delay, and the level fails when
        // it reaches zero.
        if (this.world.level == 2) {
          this.world.delay -= 22;
          if (this.world.delay <= 0) {
            this.world.markFailed();
          }
        }

        this.destroy();
        return false;
      case 1:
        if (cycleDone != 0) {
          this.destroy();
          this.world.countWave(kind);
        }
        break;
    }

    return false;
  }

  public final void setAction(int direction, int action) {
    state[9] = (byte) direction;
    state[10] = (byte) action;
    state[6] = 0;
    // Each mode owns four rows, so mode 1 starts at row 4.
    state[7] = (byte) (action << 2);
  }

  final void spawn(int col, int row, int[][] frames, int info, int eventSlot, short spriteType) {
    super.spawn(col, row, frames, info, eventSlot, spriteType);
    this.setAction(0, 0);
  }
}
