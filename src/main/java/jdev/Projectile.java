/*
 * Shot fired from a source piece along its heading. Ordinary shots move six heading steps per
 * update and hit the first non-projectile sprite other than their source, dealing 3 damage, until
 * their lifetime of 10 updates runs out. Type 3 is an instant hit: it damages everything at its
 * spawn point during construction, plays its animation once in phase 1 and then removes itself.
 * state[10] holds the phase (0 flying, 1 instant-hit animation).
 */
package jdev;

public final class Projectile extends Piece {
    public byte shotType;
    public Piece source;
    public byte damage;
    public byte lifetime;

    public Projectile(GameBoard board, int x, int y, Piece source, int projectileType) {
        super(board, 0, 0);
        shotType = (byte) projectileType;

        short[] tile = world.pixelToTile(x, y, null, true);
        this.source = source;
        int spriteType = world.spriteTypes[1][projectileType + 1];
        int typeInfo = world.canvas.spriteInfo[spriteType];
        int[][] typeFrames = world.canvas.animationData[spriteType];
        spawn((byte) tile[0], (byte) tile[1], typeFrames, typeInfo, 0, (short) spriteType);

        // setAction picks the animation row from the source's heading.
        setAction(source.state[9], 0);
        this.position[0] = (short) x;
        this.position[1] = (short) y;

        damage = 3;
        lifetime = 10;
        if (projectileType == 3) {
            hitTargets();
            // The instant hit always uses animation row 0, whatever the heading chose.
            state[7] = 0;
            state[10] = 1;
        }
        kind = 2;
    }

    /**
     * The animation row is the heading modulo 8, e.g. heading 10 uses row 2.
     */
    public final void setAction(int action, int type) {
        state[9] = (byte) action;
        state[10] = (byte) type;
        state[6] = 0;
        state[7] = (byte) (action % 8);
    }

    public final void destroy() {
        if (world.hasSession())
            world.canvas.menu.removePiece(this);
        super.destroy();
    }

    private void hitTargets() {
        // A 3×3 pixel box around the shot, used both for middleground pieces and for the tile
        // check below.
        short[] hitBox = new short[4];
        hitBox[0] = (short) (position[0] - 1);
        hitBox[1] = (short) (position[1] - 1);
        hitBox[2] = (short) (position[0] + 1);
        hitBox[3] = (short) (position[1] + 1);

        int i = 0;

        for (i = 0; i < world.middleground.size(); i++) {
            Piece piece;
            if ((piece = (Piece) world.middleground.elementAt(i)).kind == 3
                    || piece.kind == 6
                    || piece.kind == 5)
                if (piece.inRange(hitBox, 0, 0))
                    piece.takeDamage(damage);
        }

        short[] xy = new short[2];
        world.pixelToTile(position[0], position[1], xy, true);

        short[] targetBox = new short[4];
        targetBox[0] = (short) (position[0] - (world.layout[10] >> 1));
        targetBox[1] = (short) (position[1] - (world.layout[11] >> 1));
        targetBox[2] = (short) (position[0] + (world.layout[10] >> 1));
        targetBox[3] = (short) (position[1] + (world.layout[11] >> 1));
        // The unit found through the layer-1 tile value (1-based into world.units) is hit only
        // when the small box overlaps a tile-sized box centred on the shot.
        if (GameCanvas.intersects(hitBox, targetBox)) {
            i = world.getTileValue(xy[0], xy[1], 1);
            if (i > 0) {
                Piece target = (Piece) world.units.elementAt(i - 1);
                target.takeDamage(damage);
            }
        }
    }

    final boolean update(int event, int key) {
        byte reachedEnd = 0;
        Piece target = null;

        world.dirtyFlags |= 0x02;
        if (state[7] >= 0 && frames != null) {
            int animSpeed;
            if ((animSpeed = info & 0xF) < 2
                    || world.counters[0] % animSpeed == 0) {
                int frameCount;
                if (state[6] + 1 < (frameCount = frames[state[7]].length))
                    state[6]++;
                else {
                    state[6] = 0;
                    reachedEnd = 1;
                }
            }
        }

        switch (state[10]) {
            case 0:
                if (shotType == 3)
                    return false;
                // Lifetime is decremented before moving, so a shot moves on 9 updates and is
                // destroyed on the 10th.
                lifetime--;
                if (lifetime <= 0)
                    break;

                byte stepX = (byte) (6 *
                        world.headingSteps[state[9]][0]);
                byte stepY = (byte) (6 *
                        world.headingSteps[state[9]][1]);
                position[0] += stepX;
                position[1] += stepY;
                // Misses return without being destroyed; targets of kind 2 (other shots and
                // builders) are passed through.
                if ((target = world.findSpriteAt(position[0], position[1], 2, 2, this, true, true)) == null || target == source || target.kind == 2)
                    return false;
                boolean killed;
                // A kill between two players counts towards the shooter's rank
                if ((killed = target.takeDamage(damage)) && world.hasSession() && world.containsPlayer(target) && world.containsPlayer(source))
                    ((Player2) source).rank++;

                destroy();
                return false;
            case 1:
                if (reachedEnd != 0)
                    break;
                return false;
            default:
                return false;
        }
        // Reached when the lifetime runs out or the instant-hit animation has finished.
        destroy();
        return false;
    }
}
