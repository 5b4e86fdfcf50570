package jdev;

public final class Mine extends Piece {
    public byte health = 10;

    public Mine(GameBoard board) {
        super(board, 0, 0);
        kind = 6;
    }

    final boolean isBlocked(int amount) {
        if (frames == null || frames.length < 2)
            return false;
        if (state[7] > 1)
            return false;
        health -= amount;
        if (health <= 0) {
            state[7] = 2;
            return true;
        }
        state[7] = 1;
        return false;
    }

    public final boolean isPlayer() {
        if (state[7] == 3)
            return true;
        return false;
    }

    final void spawn(int x, int y, int[][] boundingBox, int frameDelay, int type, short aniType) {
        super.spawn(x, y, boundingBox, frameDelay, type, aniType);
        state[7] = 0;
    }

    final void destroy() {
        state[7] = -1;
        world.units.removeElement(this);
    }

    final boolean update(int first, int second) {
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
