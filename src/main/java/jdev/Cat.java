/*
 * Runs one flying unit on the game board, controlled either by a player or by the board's own
 * logic. Each tick, update advances the animation and, when a cycle ends, pops the next entry from
 * the command queue. It then moves the unit by its velocity and acts on the mode stored in
 * state[5]. In the free-flight modes, plan dodges enemy lines of fire, fires at aligned enemies
 * within range, or turns toward the nearest enemy one heading step at a time. Strafes, landings
 * and deaths are queued as command sequences, so each plays out over several animation cycles. The
 * four stats counters (hit points, fuel, shots, bombs) are written by save and read back by load
 * in the same order.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Cat extends Piece {

    /**
     * Multiplies every velocity set by setVelocity; changeSpeed keeps it between 1 and maxSpeed.
     */
    byte speed = 1;
    /**
     * Each entry is a byte[4] of {action opcode, velocity factor, heading, repeat count}; update
     * consumes the head entry once per finished animation cycle.
     */
    Vector commands = new Vector();
    /**
     * Serves as the number of ticks step locks further turns, and scales the no-turn radius in
     * moveTowardTarget to 18 * range units.
     */
    byte range = 5;
    Cat target;
    boolean moving;
    byte hurtTimer;
    boolean animDone;
    byte fireCooldown;
    /**
     * Ticks that must pass between two fire() shots; fire copies it into shotTimer.
     */
    byte shotDelay = 5;
    /**
     * Ticks that must pass between two bombs; throwBomb copies it into fireCooldown.
     */
    byte reloadTime = 30;
    /**
     * Index 0 loses takeDamage amounts, 1 is drained by burnFuel and loop, 2 by shots, 3 by bombs.
     */
    short[] stats = new short[4];
    byte shotTimer;
    byte height;
    int shakeX;
    int shakeY;
    /**
     * X coordinate that mode 6 slides the unit toward, set by startLanding.
     */
    short targetX;
    byte maxSpeed = 2;
    byte dx;
    byte dy;
    byte width;

    /**
     * Kind 1 is the tag that findTarget and overlapsOther use to recognise and cast pieces to Cat.
     */
    public Cat(GameBoard gb, int side) {
        super(gb, 0, 0);
        animDone = false;
        this.side = (byte) side;
        kind = 1;
        resetStats();
    }

    /**
     * Clamps after adding, so decay's -2 from speed 2 gives 0, which becomes 1.
     */
    public final void changeSpeed(int change) {
        this.speed += change;
        if (this.speed < 1) {
            this.speed = 1;
        }
        if (this.speed > maxSpeed) {
            this.speed = maxSpeed;
        }
    }

    /**
     * Every value is narrowed to a byte, so the caller must keep them within byte range.
     */
    public final void addCommand(int type, int speed, int direction, int duration) {
        byte[] cmd = new byte[]{(byte) type, (byte) speed, (byte) direction, (byte) duration};
        commands.addElement(cmd);
    }

    /**
     * Uses the current heading from state[9] as the command's direction.
     */
    public final void addCommandAt(int type, int speed, int duration) {
        addCommand(type, speed, state[9], duration);
    }

    /**
     * Fires at the first enemy unit that lies on this unit's current line of fire (using the
     * target's doubled box) within 100 units. It returns true only when it fired, and on level 1
     * it never fires.
     */
    public final boolean findTarget() {
        boolean result = false;
        if (world.level == 1) {
            return false;
        }
        // The hero is not normally in entities, so it is appended for the scan and removed again
        // afterwards; returning early inside the loop would leave it in the list.
        world.entities.addElement(world.hero);
        for (int i = 0; i < world.entities.size(); i++) {
            Piece o = (Piece) world.entities.elementAt(i);
            if (o.kind == 1) {
                Cat cat = (Cat) o;
                if (cat.side != side) {
                    if (world.canvas.onLineOfFire(state[9],
                            position[0], position[1], cat.position[0], cat.position[1], cat.width * 2, cat.height * 2)) {
                        int dx = cat.position[0] - position[0];
                        int dy = cat.position[1] - position[1];
                        int distance = dx * dx + dy * dy;
                        // 10000 is 100 squared, so the distance is compared without a square root.
                        if (distance <= 10000) {
                            target = cat;
                            fire();
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        world.entities.removeElement(world.hero);
        return result;
    }

    /**
     * An env of 0 turns planning off. Otherwise a unit under enemy fire turns one random step, an
     * aligned target gets shot, and failing that the nearest enemy becomes the target to turn
     * toward.
     */
    public final void plan(int env) {
        if (env == 0) {
            return;
        }
        if (overlapsOther()) {
            step(world.randomInt(2) + 1);
        }
        if (findTarget()) {
            return;
        }
        target = (Cat) findEnemy();
        moveTowardTarget();
    }

    /**
     * Always drops speed back to 1 first. It then measures the angle to the target in both
     * directions around the 16 headings. It skips the turn when the target is more than 2 steps
     * off the heading and nearer than 18 * range units, so the unit keeps flying past close
     * targets instead of spinning on the spot.
     */
    public final void moveTowardTarget() {
        decay();
        if (target == null) {
            return;
        }
        int dir = directionTo(target);
        int distance = -state[9] + dir;
        if (distance < 0) {
            distance += 16;
        }
        int distance2 = -dir + state[9];
        if (distance2 < 0) {
            distance2 += 16;
        }
        // Example: heading 3 and target direction 12 give 9 one way and 7 the other, so
        // minDistance is 7.
        int minDistance = Math.min(distance, distance2);
        boolean turn = true;
        if (minDistance > 2) {
            int delta = position[0] - target.position[0];
            int offsetY = position[1] - target.position[1];
            int distance3 = delta * delta + offsetY * offsetY;
            // With range 5 this is 90 squared, that is 8100.
            if (distance3 < 324 * range * range) {
                turn = false;
            }
        }
        if (turn) {
            turnToward(dir);
        }
    }

    /**
     * Spawns a type-3 projectile every second tick of counters[0], placed 8 velocity steps ahead
     * of the unit, and spends one shot each time.
     */
    public final void fireRapidShot() {
        if (stats[2] <= 0) {
            return;
        }
        if (world.counters[0] % 2 == 0) {
            Projectile p = new Projectile(world, position[0] + dx * 8, position[1] + dy * 8, this, 3);
            world.entities.addElement(p);
            stats[2]--;
        }
    }

    public final void throwBomb() {
        // The trigger runs before the stock and cooldown checks, so it fires even when no bomb is
        // thrown.
        world.checkTrigger(14);
        if (stats[3] <= 0) {
            return;
        }
        if (fireCooldown > 0) {
            return;
        }
        Builder bomb = new Builder(world, position[0], position[1], this, 2);
        world.entities.addElement(bomb);
        stats[3]--;
        fireCooldown = reloadTime;
    }

    /**
     * Turns one step toward the direction along the shorter arc and always returns true. Example:
     * heading 14 and direction 1 give 3 upward against 13 downward, so movement 2 raises the
     * heading to 15.
     */
    public final boolean turnToward(int direction) {
        if (state[9] == direction) {
            return true;
        }
        int movement = 1;
        int distance = -state[9] + direction;
        if (distance < 0) {
            distance += 16;
        }
        int distance2 = -direction + state[9];
        if (distance2 < 0) {
            distance2 += 16;
        }
        if (distance < distance2) {
            movement = 2;
        }
        step(movement);
        return true;
    }

    /**
     * Replaces the queue with opcodes 4, 5, 6 and 0 at the current heading, with opcode 5 repeated
     * twice. While opcode 4 plays in mode 4, update fires rapid shots, and mode 0 returns once the
     * queue empties.
     */
    public final void strafe() {
        world.checkTrigger(13);
        state[5] = 4;
        commands.removeAllElements();
        addCommandAt(4, 2, 0);
        addCommandAt(5, 2, 1);
        addCommandAt(6, 2, 0);
        addCommandAt(0, 2, 0);
    }

    /**
     * An invisible unit gets only its off-screen arrow. A visible one draws its frame clamped to
     * the set's last frame, then a damage overlay, a hit flash and a muzzle flash as their
     * conditions hold.
     */
    final void draw(Graphics g, short[] clip) {
        if (visible) {
            if (state[7] < 0) {
                return;
            }
            int dx = position[0] + world.camera[6];
            int dy = position[1] + world.camera[7];
            world.canvas.drawSpriteSet(g, frames[state[7]], dx, dy,
                    Math.min(state[6], frames[state[7]].length - 1), -1, clip);
            int health = stats[0];
            // Below 33 hit points an overlay is drawn for the current heading, using the second
            // overlay row (offset by 16) below 16 hit points; opcodes 7 and 8 get no overlay.
            if (health < 33) {
                int id = world.spriteTypes[1][13];
                if (state[10] != 8 && state[10] != 7) {
                    if (health < 16) {
                        world.canvas.drawSpriteSet(g, world.canvas.animationData[id][16 + state[9]], dx, dy, world.counters[0], -1, clip);
                    } else {
                        world.canvas.drawSpriteSet(g, world.canvas.animationData[id][state[9]], dx, dy, world.counters[0], -1, clip);
                    }
                }
            }
            if (hurtTimer > 0) {
                // hurtTimer counts down from 3, so the flash plays frames 0, 1 and 2 at the
                // position chosen in takeDamage.
                world.canvas.drawVectorSprite(g, world.hitFlashes,
                        shakeX + world.camera[6], shakeY + world.camera[7], 3 - hurtTimer, -1);
            }
            // fire sets shotTimer to shotDelay (5), so the flash shows only until the first
            // countdown.
            if (shotTimer == 5) {
                world.canvas.drawVectorSprite(g, world.canvas.sprites, dx, dy, 7, state[9]);
            }
            return;
        }
        drawArrow(g);
    }

    /**
     * The trigger fires before the ammo and delay checks. Units of side 0 that are not
     * player-controlled get damage 1 on their shots.
     */
    public final void fire() {
        world.checkTrigger(12);
        if (stats[2] <= 0) {
            return;
        }
        if (shotTimer > 0) {
            return;
        }
        Projectile o = new Projectile(world, position[0], position[1], this, 1);
        if (!world.containsPlayer(this)) {
            if (side == 0) {
                o.damage = 1;
            }
        }
        world.entities.addElement(o);
        shotTimer = shotDelay;
        // Shots are spent only when there is no session or this side is the client.
        if (!world.hasSession() || world.canvas.menu.role == GameController.CLIENT) {
            stats[2]--;
        }
    }

    public final void idle() {
        state[5] = 0;
        setAction(state[9], 0);
    }

    /**
     * Returns 0 only while the action opcode is 4, 5 or 6, that is during the strafe actions.
     */
    public final int getSlot() {
        if (state[10] >= 4 && state[10] <= 6) {
            return 0;
        }
        return -1;
    }

    /**
     * Units in modes 3, 4 or 5, or showing action 8, are never reported in range.
     */
    final boolean inRange(short[] box, int col, int row) {
        if (!(state[5] == 5 || state[5] == 3 || state[5] == 4)
                && state[10] != 8) {
            return super.inRange(box, col, row);
        }
        return false;
    }

    /**
     * Ignored while the action opcode is above 2. Otherwise it subtracts hit points and starts the
     * hit flash, and a non-player unit also jinks one random step. The result is true only for the
     * hit that drops hit points to 0, which clamps them, enters mode 3 and queues the same death
     * sequence as die.
     */
    public final boolean takeDamage(int damage) {
        if (state[10] > 2) {
            return false;
        }
        if (!world.containsPlayer(this)) {
            step(world.randomInt(2) + 1);
        }
        if (this == world.hero) {
            world.startShake();
        }
        stats[0] -= damage;
        hurtTimer = 3;
        shakeX = position[0] + world.randomInt(9) - 4;
        shakeY = position[1] + world.randomInt(9) - 4;
        if (stats[0] <= 0) {
            stats[0] = 0;
            state[5] = 3;
            addCommand(4, 1, state[9], 1);
            addCommand(8, 0, state[9], 1);
            return true;
        }
        return false;
    }

    /**
     * True when any enemy unit's line of fire, from its own heading, crosses this unit's undoubled
     * box; the hero is appended and removed as in findTarget.
     */
    public final boolean overlapsOther() {
        boolean result = false;
        world.entities.addElement(world.hero);
        for (int i = 0; i < world.entities.size(); i++) {
            Piece o = (Piece) world.entities.elementAt(i);
            if (o.kind == 1) {
                Cat cat = (Cat) o;
                if (cat.side == side) {
                    continue;
                }
                if (world.canvas.onLineOfFire(cat.state[9], cat.position[0], cat.position[1], position[0], position[1], width, height)) {
                    result = true;
                    break;
                }
            }
        }
        world.entities.removeElement(world.hero);
        return result;
    }

    /**
     * Refused while the action opcode is above 2 or when more than 4 commands are queued.
     * Otherwise it queues an approach on the given heading, then a refuel and take-off on the
     * opposite heading.
     */
    public final void startLanding(short x, int heading) {
        if (state[10] > 2) {
            return;
        }
        if (commands.size() > 4) {
            return;
        }
        world.checkTrigger(6);
        targetX = x;
        addCommand(4, 2, heading, 0);
        addCommand(5, 1, heading, 2);
        // Example: heading 3 gives (3 + 8) % 16 = 11.
        refuelAndTakeOff((heading + 8) % 16);
        // Overrides the mode 10 that refuelAndTakeOff just set, so the unit slides toward targetX
        // while the whole sequence runs.
        state[5] = 6;
    }

    /**
     * Must read fields in the exact order save writes them.
     */
    void load(DataInputStream in) throws Exception {
        super.load(in);
        stats = (short[]) GameCanvas.readArray(in, 0, 2);
        hurtTimer = in.readByte();
        shakeX = in.readInt();
        shakeY = in.readInt();
    }

    /**
     * A drop of 2 from any legal speed always ends at the minimum of 1.
     */
    public final void decay() {
        changeSpeed(-2);
    }

    /**
     * Moves by the current velocity, then lets tryTurn steer away from an edge.
     */
    private void advance() {
        position[0] += dx;
        position[1] += dy;
        moving = tryTurn();
        world.dirtyFlags |= 2;
    }

    /**
     * When edgeDirection reports an edge near the unit, turns one step toward the matching heading
     * and returns true. It returns false while dying, when no edge is found, or when already on
     * that heading.
     */
    public final boolean tryTurn() {
        if (state[5] == 3) {
            return false;
        }
        int direction = world.edgeDirection(position[0], position[1], 5, 5);
        if (direction < 0) {
            return false;
        }
        // Edge results 0, 1, 2 and 3 map to headings 4, 8, 12 and 0.
        int newDirection = (direction + 1) * 4;
        newDirection %= 16;
        int movement = 1;
        int distance = -state[9] + newDirection;
        if (distance < 0) {
            distance += 16;
        }
        int distance2 = -newDirection + state[9];
        if (distance2 < 0) {
            distance2 += 16;
        }
        if (distance == 0 || distance2 == 0) {
            return false;
        }
        if (distance < distance2) {
            movement = 2;
        }
        step(movement);
        return true;
    }

    /**
     * Queues opcode 4 once and then opcode 8; mode 3 in update destroys the unit after both have
     * played.
     */
    public final void die() {
        state[5] = 3;
        addCommand(4, 1, state[9], 1);
        addCommand(8, 0, state[9], 1);
    }

    /**
     * Bombs start at 0 on level 7, and non-player units of side 0 get double hit points (100).
     */
    public final void resetStats() {
        state[5] = 0;
        stats[0] = 50;
        stats[1] = 100;
        stats[2] = 200;
        stats[3] = world.level == 7 ? (short) 0 : (short) 5;
        if (!world.containsPlayer(this) && side == 0) {
            stats[0] *= 2;
        }
    }

    /**
     * Only player-controlled units burn fuel, and never on the session server side. The interval
     * is 30 ticks at speed 1 and 30 / 10 = 3 ticks at speed 2. Running dry calls die.
     */
    public final void burnFuel() {
        if (world.containsPlayer(this)) {
            if (!world.hasSession() || world.canvas.menu.role != GameController.SERVER) {
                int divisor = 30 / (1 + (speed - 1) * 9);
                if (world.counters[0] % divisor == 0) {
                    if (stats[1] > 0) {
                        stats[1]--;
                        if (stats[1] == 0) {
                            stats[1] = 0;
                            die();
                        }
                    }
                }
            }
        }
    }

    /**
     * Entries 2 and 3 of the spawn record are copied into state[0] and state[1] unchanged.
     */
    public final void respawn() {
        commands.removeAllElements();
        resetStats();
        state[5] = 0;
        setAction(0, 0);
        short[] spot = world.randomSpawn();
        position[0] = spot[0];
        position[1] = spot[1];
        state[0] = (byte) spot[2];
        state[1] = (byte) spot[3];
    }

    /**
     * Refused during a turn lock, while already looping, or with 10 fuel or less. A loop costs 10
     * fuel, and update's mode 5 stops the unit until the animation ends.
     */
    public final void loop() {
        if (state[4] > 0) {
            return;
        }
        if (state[5] == 5 || state[10] == 7) {
            return;
        }
        if (stats[1] <= 10) {
            return;
        }
        world.checkTrigger(5);
        state[5] = 5;
        setAction(state[9], 7);
        // Clears the 10-tick lock that setAction sets for opcode 7.
        state[4] = 0;
        stats[1] -= 10;
    }

    /**
     * A non-negative event runs the event table for state[8] (or an empty table) instead of a
     * movement tick. A negative event performs the full tick. It returns true only when the hero
     * dies outside a session.
     */
    final boolean update(int event, int key) {
        // bits 4..9 of info are passed to plan(), the low four bits give the frame delay
        int e = (info >> 4) & 63;
        if (state[4] > 0) {
            state[4]--;
        }
        if (shotTimer > 0) {
            shotTimer--;
        }
        if (fireCooldown > 0) {
            fireCooldown--;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (event >= 0) {
            // Events are skipped when the plan bits are zero on an animated piece.
            if (e <= 0 && frames != null) {
                return false;
            }
            if (state[8] > 0) {
                return world.runEvents(world.eventTable[state[8]], event,
                        world.accessFlag(-1, state[8], 0, false),
                        world.accessFlag(-1, 0, 0, false), world.messages[state[8]], this);
            }
            return world.runEvents(emptyInts, event, 1, world.accessFlag(-1, 0, 0, false), world.messages[0], this);
        } else {
            animDone = false;
            if (state[7] >= 0 && frames != null) {
                int delay = info & 15;
                // Frames advance every tick when the delay is below 2 or in modes 1 and 2, and
                // otherwise on every delay-th tick. Wrapping to frame 0 sets animDone, which is
                // what lets the next queued command start.
                if (delay < 2 || world.counters[0] % delay == 0
                        || (state[5] > 0 && state[5] < 3)) {
                    int last = frames[state[7]].length;
                    if (state[6] + 1 < last) {
                        state[6]++;
                    } else {
                        state[6] = 0;
                        animDone = true;
                    }
                    world.dirtyFlags |= 1;
                }
            }
            onTurn(key);
            boolean idle = false;
            if (commands != null) {
                if (commands.size() > 0) {
                    // A command with count 0 or 1 runs once; count 2 runs for two cycles before
                    // removal. idle records that the queue has just emptied or was already empty.
                    if (animDone) {
                        animDone = false;
                        byte[] cmd = (byte[]) commands.elementAt(0);
                        setAction(cmd[2], cmd[0]);
                        setVelocity(cmd[1]);
                        cmd[3]--;
                        if (cmd[3] <= 0) {
                            commands.removeElementAt(0);
                            if (commands.size() <= 0) {
                                idle = true;
                            }
                        }
                    }
                } else {
                    idle = true;
                }
            } else {
                idle = true;
            }
            advance();
            switch (state[5]) {
                case 0:
                case 9:
                    setVelocity(2);
                    plan(e);
                    // idle is skipped while step's turn lock runs, so the turn animation that plan
                    // started is not reset.
                    if (state[4] == 0) {
                        idle();
                    }
                    world.triggerAreaEvent(position[0], position[1], width, height, this);
                    burnFuel();
                    break;
                case 1:
                case 2:
                    world.triggerAreaEvent(position[0], position[1], width, height, this);
                    burnFuel();
                    break;
                case 3:
                    // Waits for the final animation and an empty queue. The unit is then
                    // destroyed, and in a session it respawns instead of ending the game.
                    if (animDone && idle) {
                        destroy();
                        if (!world.hasSession()) {
                            if (this == world.hero) {
                                return true;
                            }
                            break;
                        } else {
                            respawn();
                        }
                    }
                    break;
                case 4:
                    if (state[10] == 4) {
                        fireRapidShot();
                    }
                    if (idle) {
                        state[5] = 0;
                    }
                    break;
                case 5:
                    setVelocity(0);
                    if (animDone) {
                        idle();
                    }
                    break;
                case 6:
                    // Slides at most 2 units per tick. Example: targetX 100 and x 95 give a sign
                    // of 1 and a step of 2, so x becomes 97.
                    if (position[0] != targetX) {
                        int dir = targetX - position[0];
                        dir /= Math.abs(dir);
                        dir *= Math.abs(targetX - position[0]) < 2
                                ? Math.abs(targetX - position[0]) : 2;
                        position[0] += dir;
                    }
                    if (idle) {
                        state[5] = 0;
                    }
                    break;
                case 10:
                    if (idle) {
                        state[5] = 0;
                    }
                    break;
            }
            world.dirtyFlags |= 1;
        }
        return false;
    }

    void save(DataOutputStream out) throws Exception {
        super.save(out);
        GameCanvas.writeArray(out, stats, 2);
        out.writeByte(hurtTimer);
        out.writeInt(shakeX);
        out.writeInt(shakeY);
    }

    /**
     * Opcodes 0 to 2 use frame sets 0 to 47 by heading, and 3 and 8 use the single sets 48 and 49.
     * Opcodes 4 to 7 use 50 + 16 * (opcode - 4) + heading; for example opcode 5 at heading 3 gives
     * set 69.
     */
    public final void setAction(int direction, int opcode) {
        animDone = false;
        state[9] = (byte) direction;
        state[10] = (byte) opcode;
        state[6] = 0;
        switch (opcode) {
            case 0:
            case 1:
            case 2:
                state[7] = (byte) (direction + opcode * 16);
                break;
            case 3:
                state[7] = 48;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                state[7] = (byte) (50 + (opcode - 4) * 16 + direction);
                // Locks turning for 10 ticks while these actions play.
                state[4] = 10;
                break;
            case 8:
                state[7] = 49;
                break;
        }
    }

    final void spawn(int col, int row, int[][] frames, int info, int eventSlot, short spriteType) {
        super.spawn(col, row, frames, info, eventSlot, spriteType);
        // the two upper bytes of info hold the collision size
        width = (byte) ((info >> 16) & 0xff);
        height = (byte) ((info >> 24) & 0xff);
    }

    /**
     * Velocity is the heading's step vector times value and speed, truncated to bytes; a step of
     * (1, 0) with value 2 at speed 2 gives dx 4.
     */
    public final void setVelocity(int value) {
        dx = (byte) (world.headingSteps[state[9]][0] * value * speed);
        dy = (byte) (world.headingSteps[state[9]][1] * value * speed);
    }

    public final void boost() {
        world.checkTrigger(15);
        changeSpeed(1);
    }

    /**
     * Refills every stat at queue time and queues four commands that play out over later cycles.
     */
    public final void refuelAndTakeOff(int direction) {
        state[5] = 10;
        addCommand(5, 1, direction, 2);
        addCommand(5, 2, direction, 3);
        addCommand(6, 2, direction, 0);
        addCommand(0, 2, direction, 0);
        stats[0] = 50;
        stats[1] = 100;
        stats[2] = 200;
        stats[3] = 5;
    }

    /**
     * Does nothing for a negative movement, in modes above 1, or during a turn lock. Otherwise it
     * turns one heading step, starts a range-tick lock and plays turn animation 1 or 2.
     */
    final void step(int movement) {
        if (movement < 0) {
            return;
        }
        if (state[5] > 1) {
            return;
        }
        if (state[4] > 0) {
            return;
        }
        world.checkTrigger(11);
        // Movement 1 turns the heading down and any other value turns it up, wrapping within 0 to
        // 15.
        state[9] += movement == 1 ? -1 : 1;
        if (state[9] < 0) {
            state[9] += 16;
        }
        if (state[9] > 15) {
            state[9] -= 16;
        }
        state[4] = range;
        setAction(state[9], movement);
    }
}
