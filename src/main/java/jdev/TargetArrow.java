/*
 * Off-screen marker of kind 8 that draws an arrow on the screen edge towards its position.
 * updateVisible marks it visible when an 80×80 box around its screen position meets the given
 * rectangle, and draw only draws while it is neither visible nor disabled. It ignores damage and
 * has no per-update behaviour.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class TargetArrow extends Piece {
    public boolean enabled = true;

    public TargetArrow(GameBoard board) {
        super(board, 0, 0);
        kind = 8;
        enabled = true;
    }

    final boolean takeDamage(int damage) {
        return false;
    }

    final boolean updateVisible(short[] rect) {
        int screenX = position[0] + world.camera[6];
        int screenY = position[1] + world.camera[7];
        boolean visible = GameCanvas.intersects(rect,
                new short[]{
                        (short) (screenX - 40),
                        (short) (screenY - 40),
                        (short) (screenX + 40),
                        (short) (screenY + 40)});
        this.visible = visible;
        return visible;
    }

    // Draws an arrow on the screen edge pointing towards the target while it is off screen
    public final void draw(Graphics graphics, short[] bounds) {
        if (visible || !enabled)
            return;
        // Offsets of the target from the screen centre, with camera[6] and camera[7] as the
        // world-to-screen shift.
        int targetX = position[0] - (-world.camera[6] + (GameCanvas.screenWidth >> 1)) + 1;
        int targetY = position[1] - (-world.camera[7] + (GameCanvas.screenHeight >> 1)) + 1;
        int direction = 0;
        int drawX = -world.camera[6];
        int drawY = -world.camera[7];

        // The larger offset picks the edge (0 bottom, 1 right, 2 top, 3 left) and the other is
        // scaled along it. Example: with screenWidth 240, targetX 200 and targetY 50 gives the
        // right edge, drawY 50 * 240 / 2 / 200 = 30 plus world.cursorY, and a drawn x of 240.
        if (Math.abs(targetX) > Math.abs(targetY)) {
            if (targetX < 0) {
                direction = 3;
                drawY = -targetY * GameCanvas.screenWidth / 2 / targetX + world.cursorY;
            } else {
                direction = 1;
                drawY = targetY * GameCanvas.screenWidth / 2 / targetX + world.cursorY;
                drawX += GameCanvas.screenWidth;
            }
        } else if (targetY < 0) {
            direction = 2;
            drawX = -targetX * GameCanvas.screenHeight / 2 / targetY + world.cursorX;
        } else {
            direction = 0;
            drawX = targetX * GameCanvas.screenHeight / 2 / targetY + world.cursorX;
            drawY += GameCanvas.screenHeight;
        }

        // Bits 10 to 15 of info choose the arrow set of four frames, e.g. set 2 pointing right
        // draws frame 9.
        int arrowKind = info >> 10 & 0x3F;
        world.canvas.drawVectorSprite(graphics, world.canvas.sprites,
                drawX + world.camera[6],
                drawY + world.camera[7],
                3, direction + arrowKind * 4);
    }

    public final boolean update(int event, int key) {
        return false;
    }
}
