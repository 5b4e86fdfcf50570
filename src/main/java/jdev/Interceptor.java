/*
 * Runs a fixed defence that scans the entity list for opposing kind 3 pieces in range and attacks
 * the first one found. state[7] is both the animation row and the mode: 0 idle, 1 attacking, 2
 * dying, 3 destroyed, and 5 hit. update advances the frames, ends the attack and death cycles,
 * then calls attackTarget, which only acts in mode 0. spawn reads the range from the info bits. A
 * range above 80 turns the gun into a slow artillery piece that fires shells instead of hitting
 * directly.
 */
package jdev;

public final class Interceptor extends Piece {
  byte health;

  byte attackCooldown;

  byte attackCooldownMax;

  short range;

  public Interceptor(GameBoard board) {
    super(board, 0, 0);
    this.health = 20;
    this.attackCooldownMax = 40;
    this.range = 70;
    kind = 9;
  }

  /**
   * Each attack restarts the cooldown and the attack animation. Short guns deal 2 damage at once.
   * Long guns drop a 7-damage shell near the target, offset on each axis by randomInt(30) - 15.
   */
  private void attackTarget() {
    switch (state[7]) {
      case 0:
        Piece enemy;
        if ((enemy = this.findEnemy()) != null) {
          if (this.attackCooldown > 0) {
            return;
          }
          state[7] = 1;
          this.attackCooldown = this.attackCooldownMax;
          if (this.range > 80) {
            int targetX = enemy.position[0] + this.world.randomInt(30) - 15;
            int targetY = enemy.position[1] + this.world.randomInt(30) - 15;
            Builder shell;
            (shell = new Builder(this.world, targetX, targetY, this, 2)).velocityX = 0;
            shell.velocityY = 0;
            shell.damage = 7;
            this.world.entities.addElement(shell);
            return;
          }
          enemy.takeDamage(2);
        } else {
          state[7] = 0;
        }
        break;
      default:
        return;
    }
  }

  /**
   * Returns the first match in list order, not the nearest. Dying or destroyed targets are
   * skipped. With range 300 a target must lie between 150 and 300 pixels away.
   */
  public final Piece findEnemy() {
    Piece found = null;

    for (int i = 0; i < this.world.entities.size(); ++i) {
      Piece candidate = (Piece) this.world.entities.elementAt(i);
      int distSq = (candidate.position[1] - position[1]) * (candidate.position[1] - position[1])
          + (candidate.position[0] - position[0]) * (candidate.position[0] - position[0]);
      // Long-range guns cannot hit targets inside half their range
      if (candidate.kind == 3
          && candidate.side != side
          && candidate.state[7] != 2
          && candidate.state[7] != 3
          && distSq < this.range * this.range
          && (this.range < 80 || distSq > (this.range * this.range) / 4)) {
        found = candidate;
        break;
      }
    }

    return found;
  }

  final boolean inRange(short[] box, int col, int row) {
    int halfWidth;
    // Half extents come from info bits 16 to 23. Pieces with no frames use half the layout cell
    // sizes plus 2.
    int halfHeight = halfWidth = info >> 16 & 255;
    if (frames == null) {
      halfWidth = (this.world.layout[10] >> 1) + 2;
      halfHeight = (this.world.layout[11] >> 1) + 2;
    } else if (this.isFinished(false)) {
      return false;
    }

    short[] center = this.world.pixelToTile(position[0], position[1], null, false);
    return GameCanvas.intersects(
        box,
        new short[] {
          (short) (center[0] - halfWidth),
          (short) (center[1] - halfHeight),
          (short) (center[0] + halfWidth),
          (short) (center[1] + halfHeight)
        });
  }

  final boolean takeDamage(int damage) {
    // Always returns false. Hits while dying or destroyed are ignored.
    if (state[7] != 2 && state[7] != 3) {
      this.health -= damage;
      if (this.health <= 0) {
        state[7] = 2;
        return false;
      }
      // The hit row 5 is used only when at least six animation rows exist. state[5] gets a value
      // from randomInt(50) + 70.
      if (frames != null && frames.length > 5) {
        state[7] = 5;
        state[5] = (byte) (this.world.randomInt(50) + 70);
      }
      return false;
    }
    return false;
  }

  public final boolean isDestroyed() {
    return state[7] == 3;
  }

  final boolean update(int event, int key) {
    int cycleDone = 0;
    if (this.attackCooldown > 0) {
      --this.attackCooldown;
    }

    this.world.dirtyFlags |= 2;
    int frameDelay;
    if (this.state[7] >= 0 && this.frames != null) {
      if ((frameDelay = this.info & 15) < 2 || (this.world.counters[0] % frameDelay) == 0) {
        int length = this.frames[this.state[7]].length;
        if (this.state[6] + 1 < length) {
          ++this.state[6];
        } else {
          this.state[6] = 0;
          cycleDone = 1;
        }
      }
    }

    // The attack row returns to idle and the death row becomes destroyed, each only when its cycle
    // ends.
    switch (this.state[7]) {
      case 1:
        if (cycleDone != 0) {
          this.state[7] = 0;
        }
        break;
      case 2:
        if (cycleDone != 0) {
          this.state[7] = 3;
        }
        break;
    }

    this.attackTarget();
    return false;
  }

  final void spawn(int col, int row, int[][] frames, int info, int eventSlot, short spriteType) {
    super.spawn(col, row, frames, info, eventSlot, spriteType);
    state[7] = 0;
    // The range is info bits 24 to 31. Values above 80 are tripled, for example 100 becomes 300,
    // and the cooldown doubles to 80.
    this.range = (short) (this.info >> 24 & 255);
    if (this.range > 80) {
      this.range = (short) (this.range * 3);
      this.attackCooldownMax = 80;
    }
  }
}
