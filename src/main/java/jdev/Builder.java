/*
 * Moving explosive piece launched from a source piece: it takes the source's heading, moves by one
 * heading step each update while its first animation plays, then explodes. The explosion damages
 * nearby middleground pieces and the units on the 3×3 block of tiles around it, and may leave a
 * TimedPickup on its tile. It then plays its second animation once and destroys itself, so
 * state[10] tracks the phase (0 flying, 1 exploding).
 */
package jdev;

public final class Builder extends Piece {
    public byte damage = 20;
    short velocityX;
    short velocityY;

    /**
     * builderType selects the sprite from spriteTypes[1][builderType + 1]; the piece is spawned on
     * the tile, then moved to the exact pixel point.
     */
    public Builder(GameBoard board, int x, int y, Piece sourcePiece, int builderType) {
        super(board, 0, 0);
        short[] tile = world.pixelToTile(x, y, null, true);
        int builderSpriteType = world.spriteTypes[1][builderType + 1];
        int typeInfo = world.canvas.spriteInfo[builderSpriteType];
        int[][] typeFrames = world.canvas.animationData[builderSpriteType];
        spawn((byte) tile[0], (byte) tile[1], typeFrames, typeInfo, 0, (short) builderSpriteType);

        setAction(sourcePiece.state[9], 0);
        position[0] = (short) x;
        position[1] = (short) y;

        // Per-update pixel velocity taken from the heading table for the source's heading.
        velocityX = (short) world.headingSteps[state[9]][0];
        velocityY = (short) world.headingSteps[state[9]][1];
        // Kind 2 is the kind Projectile skips when looking for a target.
        kind = 2;
    }

    final void destroy() {
        if (world.hasSession())
            world.canvas.menu.removePiece(this);
        super.destroy();
    }

    // Full damage on the centre tile, half damage on the eight surrounding tiles
    private void damageNearby() {
        // Box of layout[10] by layout[11] pixels centred on the builder, e.g. with layout[10] = 16
        // and x = 100 it spans x 92 to 108.
        short[] damageBounds = new short[4];
        damageBounds[0] = (short) (position[0] - (world.layout[10] >> 1));
        damageBounds[1] = (short) (position[1] - (world.layout[11] >> 1));
        damageBounds[2] = (short) (position[0] + (world.layout[10] >> 1));
        damageBounds[3] = (short) (position[1] + (world.layout[11] >> 1));

        // Only middleground pieces of kinds 3, 5 and 6 are hit, each with the full damage.
        for (int e = 0; e < world.middleground.size(); e++) {
            Piece enemy;
            if ((enemy = (Piece) world.middleground.elementAt(e)).kind == 3
                    || enemy.kind == 6
                    || enemy.kind == 5)
                if (enemy.inRange(damageBounds, 0, 0))
                    enemy.takeDamage(damage);
        }

        short[][] neighborhood = new short[][]
                {
                        {0, 0},
                        {-1, -1},
                        {0, -1},
                        {1, -1},
                        {-1, 0},
                        {1, 0},
                        {-1, 1},
                        {0, 1},
                        {1, 1}
                };
        // Each of the nine neighbouring tiles gets a box of the same size around its tileToPixel
        // point, and only tiles whose box overlaps damageBounds are hit.
        short[] tilePos = new short[2];
        short[] pixelPos = new short[2];
        world.pixelToTile(position[0], position[1], tilePos, true);
        for (int i = 0; i < neighborhood.length; i++) {
            int checkX = tilePos[0] + neighborhood[i][0];
            int checkY = tilePos[1] + neighborhood[i][1];
            world.tileToPixel(checkX, checkY, pixelPos);
            short[] sample = new short[4];
            sample[0] = (short) (pixelPos[0] - (world.layout[10] >> 1));
            sample[1] = (short) (pixelPos[1] - (world.layout[11] >> 1));
            sample[2] = (short) (pixelPos[0] + (world.layout[10] >> 1));
            sample[3] = (short) (pixelPos[1] + (world.layout[11] >> 1));
            if (GameCanvas.intersects(damageBounds, sample)) {
                // A positive layer-1 value is a 1-based index into world.units; 0 or less means no
                // unit on that tile.
                int mapValue = world.getTileValue(checkX, checkY, 1);
                if (mapValue > 0) {
                    ((Piece) world.units.elementAt(mapValue - 1)).takeDamage(i == 0 ? damage : damage / 2);
                }
            }
        }
    }

    final boolean update(int event, int key) {
        boolean isFinished = false;
        byte animState = 0;
        world.dirtyFlags |= 2;
        if (state[7] >= 0 && frames != null) {
            // The low four bits of info set the animation speed: 0 or 1 advances a frame every
            // update, n advances only when counters[0] is a multiple of n, e.g. speed 3 on counter
            // values 0, 3, 6.
            int animSpeed = info & 0b1111;
            if (animSpeed < 2 || world.counters[0] % animSpeed == 0) {
                // state[6] is the frame within animation row state[7]; stepping past the last
                // frame wraps to 0 and marks the loop as finished.
                if (state[6] + 1 < frames[state[7]].length) {
                    state[6]++;
                } else {
                    state[6] = 0;
                    isFinished = true;
                }
            }
        }

        int builderState = state[10];
        switch (builderState) {
            case 0:
                position[0] += velocityX;
                position[1] += velocityY;

                // Keeps flying until the flight animation has played through once, then switches
                // to the explosion animation and explodes exactly once.
                if (!isFinished)
                    break;
                state[10] = 1;
                state[7] = 1;

                damageNearby();

                short[] unitPos = new short[2];
                world.pixelToTile(position[0], position[1], unitPos, true);
                animState = 0;

                // Leave a pickup on an empty tile unless one is already there
                if (world.getTileValue(unitPos[0], unitPos[1], 1) <= 0) {
                    unitPos = world.pixelToTile(position[0], position[1], null, true);
                    animState = 0;

                    // animState is reused as a found flag: 1 when a kind-4 piece (a TimedPickup)
                    // already sits on this tile.
                    for (int p = 0; p < world.entities.size(); p++) {
                        Piece item;
                        if ((item = (Piece) world.entities.elementAt(p)).state[0] == unitPos[0]
                                && item.state[1] == unitPos[1]
                                && item.kind == 4) {
                            animState = 1;
                            break;
                        }
                    }

                    // A pickup is only left when the builder is visible and no pickup was found.
                    if (animState == 0 && visible) {
                        TimedPickup pickup = new TimedPickup(world, position[0], position[1]);
                        world.entities.addElement(pickup);
                    }
                }
                break;
            case 1:
                // The explosion animation plays once, then the builder removes itself.
                if (!isFinished)
                    break;
                destroy();
                break;
        }
        return false;
    }

    /**
     * Sets heading (state[9]) and phase (state[10]) and restarts at frame 0 of animation 0.
     */
    public final void setAction(int action, int type) {
        state[9] = (byte) action;
        state[10] = (byte) type;
        state[7] = 0;
        state[6] = 0;
    }
}
