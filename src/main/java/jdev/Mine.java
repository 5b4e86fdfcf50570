/*
 * Destructible mine piece of kind 6 with 10 health, whose animation row doubles as its state: 0
 * idle, 1 hit, 2 breaking, 3 broken, -1 removed. Damage moves it to 1 or 2, update moves 2 to 3
 * once that animation ends, and isDestroyed reports state 3.
 */
package jdev;

public final class Mine extends Piece {
    public byte health = 10;

    public Mine(GameBoard board) {
        super(board, 0, 0);
        kind = 6;
    }

    /**
     * Returns true only for the killing hit; hits are ignored without a second animation row or
     * once breaking has started. E.g. a builder's 20 damage takes 10 health to -10 and starts
     * breaking, while a projectile's 3 leaves 7 and shows the hit animation.
     */
    final boolean takeDamage(int damage) {
        if (frames == null || frames.length < 2)
            return false;
        if (state[7] > 1)
            return false;
        health -= damage;
        if (health <= 0) {
            state[7] = 2;
            return true;
        }
        state[7] = 1;
        return false;
    }

    public final boolean isDestroyed() {
        if (state[7] == 3)
            return true;
        return false;
    }

    final void spawn(int col, int row, int[][] frames, int info, int eventSlot, short spriteType) {
        super.spawn(col, row, frames, info, eventSlot, spriteType);
        state[7] = 0;
    }

    final void destroy() {
        // -1 stops the animation in update before the mine leaves world.units.
        state[7] = -1;
        world.units.removeElement(this);
    }

    final boolean update(int event, int key) {
        boolean reachedEnd = false;
        world.dirtyFlags |= 2;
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

        switch (state[7]) {
            case 2:
                if (reachedEnd)
                    state[7] = 3;
        }

        return false;
    }
}
