/*
 * Soldier piece of kind 3 that walks vertically, attacks nearby opponents and dies through an
 * animation-driven state machine in state[7]. The states are 0 ready, 1 patrolling, 4 attacking, 5
 * hit, 2 dying and 3 dead, with state[5] as a countdown for the hit and dead states. Each update
 * ticks the attack cooldown, advances the animation, lets updateState start an attack, then moves
 * or finishes the current state. On level 7 a side-0 soldier walking past camera[9] advances the
 * level.
 */
package jdev;

public final class Warrior extends Piece {
    byte cooldownMax = 40;
    byte cooldown;
    byte health = 20;
    byte direction = 1;

    public Warrior(GameBoard board) {
        super(board, 0, 0);
        kind = 3;
    }

    /**
     * Always returns false. Dying sets a 70-update countdown for after the death animation, and a
     * surviving hit with more than five animations stuns for 70 plus world.randomInt(50) updates.
     */
    final boolean takeDamage(int damage) {
        if (state[7] == 2 || state[7] == 3)
            return false;
        health -= damage;
        if (health <= 0) {
            state[7] = 2;
            state[5] = 70;
            return false;
        }
        if (frames.length <= 5)
            return false;
        state[7] = 5;
        state[5] = (byte) (70 + world.randomInt(50));
        return false;
    }

    public final boolean isDestroyed() {
        if (state[7] == 3)
            return true;
        return false;
    }

    /**
     * Soldiers with five or fewer animations never attack and just patrol. An attack deals 2
     * damage at once and blocks further attacks for 40 updates; while the cooldown runs the
     * current state is kept.
     */
    private void updateState() {
        Piece enemy;
        switch (state[7]) {
            case 0:
            case 1:
                if (frames.length <= 4) {
                    state[7] = 1;
                    return;
                }
                if ((enemy = findEnemy()) != null) {
                    if (cooldown <= 0) {
                        state[7] = 4;
                        cooldown = cooldownMax;
                        enemy.takeDamage(2);
                    }
                } else
                    state[7] = 1;
        }
    }

    // Returns the first living opponent within 70 pixels
    public final Piece findEnemy() {
        for (int i = 0; i < world.entities.size(); i++) {
            Piece piece;
            if ((piece = (Piece) world.entities.elementAt(i)).kind != 3 ||
                    piece.side == side ||
                    piece.state[7] == 2 ||
                    piece.state[7] == 3)
                continue;
            int dy = piece.position[1] - position[1];
            int dx = piece.position[0] - position[0];
            int distSq = dx * dx + dy * dy;
            // 4900 is 70 squared, e.g. dx 40 and dy 50 give 1600 + 2500 = 4100, which is in range.
            if (distSq >= 4900)
                continue;
            return piece;
        }

        // Soldiers in world.entities are checked first, then kind-9 pieces in world.units.
        for (int i = 0; i < world.units.size(); i++) {
            Piece piece;
            if ((piece = (Piece) world.units.elementAt(i)).kind != 9 ||
                    piece.side == side ||
                    piece.state[7] == 2 ||
                    piece.state[7] == 3)
                continue;
            int dy = piece.position[1] - position[1];
            int dx = piece.position[0] - position[0];
            int distSq = dx * dx + dy * dy;
            if (distSq >= 4900)
                continue;
            return piece;
        }
        return null;
    }

    private boolean patrol() {

        // Moves by direction pixels only on every third tick of counters[0].
        if (world.counters[0] % 3 == 0)
            position[1] += direction;
        if (position[1] < 0)
            position[1] = 0;
        if (position[1] > world.camera[9] && world.level == 7 && side == 0) {
            world.advanceLevel();
            return true;
        }
        return false;
    }

    final boolean update(int event, int key) {
        if (cooldown > 0)
            cooldown--;
        world.dirtyFlags |= 2;
        boolean reachedEnd = false;
        if (state[7] >= 0 && frames != null) {
            int animSpeed = info & 0b1111;
            if (animSpeed < 2 || world.counters[0] % animSpeed == 0) {
                if (state[6] + 1 < frames[state[7]].length) {
                    state[6]++;
                } else {
                    state[6] = 0;
                    reachedEnd = true;
                }
            }
        }

        updateState();

        switch (state[7]) {
            case 1:
                // true tells the caller the level has just been advanced.
                if (patrol())
                    return true;
                break;
            case 4:
                if (reachedEnd)
                    state[7] = 0;
                break;
            case 5:
                // Counts down the stun set by takeDamage, then resumes patrolling.
                state[5]--;
                if (state[5] == 0)
                    state[7] = 1;
                break;
            case 2:
                if (reachedEnd)
                    state[7] = 3;
                break;
            case 3:
                // After the death animation, counts down the 70 set at death before removal.
                state[5]--;
                if (state[5] <= 0) {
                    state[5] = 0;
                    destroy();
                }
        }
        return false;
    }

    final void spawn(int col, int row, int[][] frames, int info, int eventSlot, short spriteType) {
        super.spawn(col, row, frames, info, eventSlot, spriteType);
        state[7] = 0;
        // Outside level 7, side 0 walks up (-1) and side 1 down (1); on level 7, side 1 walks down
        // at 2 and side 0 keeps its current direction, 1 by default.
        if (world.level != 7) {
            direction = (byte) (side == 0 ? -1 : 1);
            return;
        }
        if (side == 1)
            this.direction = 2;
    }
}
