/*
 * Runs a fixed gun emplacement that turns toward the nearest enemy within 100 units, one heading
 * step at a time, and fires only once it faces that enemy squarely. Turning is paced by a short
 * lock in state[4] and firing by a cooldown, both counted down in update. Once its hit points run
 * out it switches to action 1, and update destroys it when that animation's last frame is reached.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class Trap extends Piece
{

    /**
     * Ticks that step locks turning after each one-step turn.
     */
    byte turnDelay = 2;
    Piece target;
    byte cooldownMax = 7;
    byte cooldown;
    byte hp = 20;

    public Trap(GameBoard gb)
    {
        super(gb, 0, 0);
        kind = 5;
    }

   /**
    * Returns true only when already facing the direction. Otherwise it turns one step along the
    * shorter arc and returns false, so no shot is fired on a tick that turned.
    */
   private boolean faceAndStep(int direction)
    {
        if (state[9] == direction)
        {
            return true;
        }
        int movement = 1;
        int distance = -state[9] + direction;
        if (distance < 0)
        {
            distance += 16;
        }
        int distance2 = -direction + state[9];
        if (distance2 < 0)
        {
            distance2 += 16;
        }
        if (distance < distance2)
        {
            movement = 2;
        }
        step(movement);
        return false;
    }

    /**
     * Also drops the trap from world.units, in addition to whatever the base destroy does.
     */
    public final void destroy()
    {
        super.destroy();
        world.units.removeElement(this);
    }

    public final void draw(Graphics g, short[] clip)
    {
        super.draw(g, clip);
        // Clients in a session additionally get the off-screen arrow.
        if (world.hasSession() && world.canvas.menu.role == GameController.CLIENT)
        {
            drawArrow(g);
        }
    }

    /**
     * Fires at most once per cooldownMax ticks, with 2 extra damage added on top of the
     * projectile's own.
     */
    private void spawnShot()
    {
        if (cooldown > 0)
        {
            return;
        }
        Projectile shot = new Projectile(world, position[0], position[1], this, 1);
        shot.damage += 2;
        world.entities.addElement(shot);
        cooldown = cooldownMax;
    }

    /**
     * Always returns false, including on the killing hit. Hits after death are ignored.
     */
    public final boolean takeDamage(int damage)
    {
        if (hp <= 0)
        {
            return false;
        }
        hp -= damage;
        if (hp <= 0)
        {
            setAction(0, 1);
            return false;
        }
        return false;
    }

    /**
     * Counts down the turn lock and cooldown, advances the animation, then either aims and fires
     * (action 0) or finishes dying (action 1).
     */
    public final boolean update(int event, int key)
    {
        boolean done = false;
        if (state[4] > 0)
        {
            state[4]--;
        }
        if (cooldown > 0)
        {
            cooldown--;
        }
        world.dirtyFlags |= 2;
        if (state[7] >= 0 && frames != null)
        {
            int delay = info & 15;
            if (delay < 2 || world.counters[0] % delay == 0)
            {
                int last = frames[state[7]].length;
                if (state[6] + 1 < last)
                {
                    state[6]++;
                }
                else
                {
                    // The frame does not wrap here, so it holds on the last frame and done stays
                    // true.
                    done = true;
                }
            }
        }
        switch (state[10])
        {
            case 0:
                target = findEnemy();
                if (target == null)
                {
                    break;
                }
                int delta = position[0] - target.position[0];
                int offsetY = position[1] - target.position[1];
                int distance = delta * delta + offsetY * offsetY;
                // 10000 is 100 squared.
                if (distance < 10000 && faceAndStep(directionTo(target)))
                {
                    spawnShot();
                }
                break;
            case 1:
                if (done)
                {
                    destroy();
                }
                break;
        }
        return false;
    }

    /**
     * Action 0 shows the frame set for the heading, and action 1 shows set 16.
     */
    public final void setAction(int direction, int opcode)
    {
        state[9] = (byte) direction;
        state[10] = (byte) opcode;
        state[6] = 0;
        switch (opcode)
        {
            case 0:
                state[7] = (byte) direction;
                break;
            case 1:
                state[7] = 16;
                break;
        }
    }

    /**
     * Same turn rules as the unit's step, but it locks for turnDelay ticks and always shows action
     * 0.
     */
    private void step(int movement)
    {
        if (movement < 0)
        {
            return;
        }
        if (state[5] > 1)
        {
            return;
        }
        if (state[4] > 0)
        {
            return;
        }
        state[9] += movement == 1 ? -1 : 1;
        if (state[9] < 0)
        {
            state[9] += 16;
        }
        if (state[9] > 15)
        {
            state[9] -= 16;
        }
        state[4] = turnDelay;
        setAction(state[9], 0);
    }
}
