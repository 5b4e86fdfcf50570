/*
 * Pickup of kind 4 that a Builder leaves after exploding. Its animation row depends on the ground
 * tile under it, the animation plays once and holds on its last frame, and an active pickup
 * expires after 50 updates, removing itself on the first later update when it is off screen.
 */
package jdev;

public final class TimedPickup extends Piece {
    private byte alertTimer = 50;
    private boolean active = true;

    public TimedPickup(GameBoard board, short x, short y) {
        super(board, 0, 0);
        kind = 4;

        short[] tile = world.pixelToTile(x, y, null, true);
        int pickupType = world.spriteTypes[1][5];
        int typeInfo = world.canvas.spriteInfo[pickupType];
        int[][] typeFrames = world.canvas.animationData[pickupType];
        spawn((byte) tile[0], (byte) tile[1], typeFrames, typeInfo, 0, (short) pickupType);

        state[7] = 0;
        // Except on level 3, ground values 23 to 42 use row 2, 5 to 22 use row 1, and 4 or less
        // make the pickup inactive so it never expires; level 3 or values from 43 keep row 0 at
        // the spawn tile position.
        int tileType = world.getTileValue(tile[0], tile[1], 0);
        if (world.level != 3 && tileType < 43) {
            position[0] = x;
            position[1] = y;
            if (tileType >= 23) {
                state[7] = 2;
            } else if (tileType > 4) {
                state[7] = 1;
            } else {
                active = false;
            }
        }
    }

    public final void destroy() {
        super.destroy();
        if (world.hasSession())
            world.canvas.menu.removePiece(this);
    }

    /**
     * Always false, so area checks such as Builder's and Projectile's never match a pickup.
     */
    final boolean inRange(short[] box, int col, int row) {
        return false;
    }

    public final boolean update(int event, int key) {
        world.dirtyFlags |= 2;
        if (state[7] >= 0 && frames != null) {
            int animSpeed = info & 0b1111;
            if (animSpeed < 2 || world.counters[0] % animSpeed == 0) {
                // No wrap-around: the animation stops on its last frame.
                if (state[6] + 1 < frames[state[7]].length)
                    state[6]++;
            }
        }

        if (active) {
            alertTimer--;
            if (alertTimer < 0) {
                alertTimer = 0;
                if (!visible)
                    destroy();
            }
        }
        return false;
    }
}
