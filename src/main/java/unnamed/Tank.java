/*
 * Runs one soft-body vehicle on the tile map, from spawning its ring-shaped Body to drawing it
 * each frame. The constructor and spawnAt build the hull and register it with world.mapBuilder.
 * update runs once per tick: it reads the tiles under the hull, fires pickups and triggers, fills
 * the input fields for computer-driven team-1 tanks, turns those inputs into per-particle forces,
 * and counts down the dead and recovering states. takeDamage lowers health, breaks the hull into
 * loose Hitbox pieces at zero, and spawns up to 16 short-lived particles that update ages and
 * render draws. render also advances its own animation counters. loadImages must run before
 * render, because render indexes images[team].
 */
package unnamed;

import com.hardwire.blob.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tank
{
    /**
     * 0 means alive and driven by update. 1 means broken into pieces, set by takeDamage. 2 makes
     * update count recoverTicks to 10 and then return to 0.
     */
    public byte state;
    public byte team;
    public int speed;
    /**
     * Starts at 102400 in spawnAt. Health tiles cap it at that value, and takeDamage clamps it at
     * 0, where the hull may break.
     */
    public int health;
    public byte difficulty;
    public Body hull;
    public int pieceCount;
    /**
     * Integer.MIN_VALUE is the idle value that update never decrements. Any other value drops by
     * one per tick, so after an attack sets it to 0 it counts below zero. Positive values let slow
     * collisions retire units and make render show the stun icon.
     */
    public int stunTicks;
    /**
     * Particles spawned by takeDamage and kept packed in slots 0..bulletCount-1. A removed one is
     * replaced by the last live entry.
     */
    public Hitbox[] bullets;
    public int bulletCount;
    public boolean hasGoal;
    /**
     * Reset at the end of every update. While it is true in grip mode, the tank counts as holding
     * on.
     */
    public boolean damagedThisTick;
    public int recoverTicks;
    /**
     * Recomputed at the start of each update from the scene stage and save index. Tile 13 under
     * the hull can then also set it.
     */
    public boolean inBase;
    /**
     * The steer mode the physics and drawing actually use. update copies steerMode into it,
     * releasing any grip first when leaving mode 2.
     */
    public byte prevSteerMode;
    /**
     * Requested mode: 0 plain, 1 makes the hull softness 0, 2 is grip and sets body flag bit 1. AI
     * scripts and level scripts write it each tick.
     */
    public byte steerMode;
    public int playerIndex;
    public boolean attacking;
    /**
     * Analog stick values, read as fractions of 127. They only apply when the digital flags
     * produce no force.
     */
    public int steerInput;
    public int throttleInput;
    public boolean forward;
    public boolean reversing;
    public boolean turnLeft;
    public boolean turnRight;
    /**
     * Bit mask read in the steering block. 0x82 pushes right by 150, 0x44 pushes left, 0xC0 pushes
     * up by 350, otherwise 0x08 pushes up by 700. 0x20 and 0x10 turn the body. It is cleared after
     * every pass through steering.
     */
    public int inputFlags;

    private GameSession world;
    /**
     * Integer.MAX_VALUE means unset, and render then snaps it straight to the velocity angle.
     * Render forces it to 1647099 while any icon, hit flash or stun is shown.
     */
    private int heading;
    private Body target;
    private int targetTicks;
    /**
     * 0 when off. Once started it counts up each tick and triggers a split past 10, or at 2 if the
     * hull is short.
     */
    private int handbrakeTicks;
    private boolean wasReversing;
    private boolean canDrive;
    /**
     * Frames to wait before render may start a flash sequence. It is reset to 20 after each
     * sequence, or to 5 when the random roll declines.
     */
    private int flashDelay;
    private int reloadTicks;
    /**
     * -1 when idle. Otherwise it steps 0..4 in render and picks the face image drawn at the
     * contact point.
     */
    private int flashStep;
    /**
     * -1 when idle. 0..2 plays forward and holds at 2 until controlFlags bit 1 is set, then 3..5
     * play back and it returns to -1.
     */
    private int iconPhase;
    private int iconIndex;
    /**
     * Shared counter: render uses it to time the icon start while alive, and update counts dead
     * ticks with it after takeDamage zeroes it.
     */
    private int idleTicks;
    /**
     * -1 when no hit flash is showing. While recoverTicks is positive it cycles 0, 1, 2 and picks
     * both the red shade and the hit image.
     */
    private int frame;
    private Scene player;
    private int size;
    /**
     * Cache for the eye target. The tile the hull center was on, and the tile it looked at. It is
     * only written when a target was found, so a cache hit holds a real result.
     */
    private int lastTileX;
    private int lastTileY;
    private int lastTargetX;
    private int lastTargetY;

    /**
     * One [age, fade step] pair per bullet slot, moved together with bullets when a slot is
     * compacted.
     */
    private int[][] bulletStates;

    /**
     * Polygon sized to the ring's particle count, re-triangulated from the live particles every
     * frame.
     */
    private Tile shape;

    /**
     * Fill color indexed by playerIndex, so only indices 0 and 1 are valid.
     */
    private static int[] teamColors = {0xFF000000, 0xFF121516};

    /**
     * Indexed by team. images[1] stays null when image 516 is unavailable.
     */
    private static Image[][] images;

    /**
     * Eye colors as [theme][team][r, g, b]: three themes and two teams.
     */
    private static final int[][][] paletteTable = new int[][][]
        {
            {
                {0x32, 0x31, 0x14},
                {0xC8, 0xC8, 0xC8},
            },
            {
                {0x3A, 0x31, 0x14},
                {0xC8, 0xC8, 0xC8},
            },
            {
                {0x26, 0x1E, 0x0A},
                {0xC8, 0xC8, 0xC8},
            },
        };

    public Tank(GameSession world, byte team, byte difficulty, int x, int y)
    {
        // Sentinel so the first render takes the velocity angle directly instead of easing toward
        // it.
        heading = Integer.MAX_VALUE;

        this.world = world;
        this.team = team;
        this.difficulty = difficulty;
        this.player = this.world.scene;

        // hull is still null here, so spawnAt uses the given coordinates and has no old body to
        // clean up.
        spawnAt(x, y);

        // Team-1 images 516..530 are the ones render uses for that team's faces, icons and
        // flashes.
        if (this.team == 1)
        {
            for (int i = 516; i <= 530; ++i)
            {
                this.world.renderer.preload(i);
            }
        }
    }

    public static void loadImages(Renderer renderer)
    {
        images = new Image[2][];

        images[0] = renderer.getImage(110, true);
        // The probe without the true flag decides whether the team-1 image set exists before
        // loading it.
        if (renderer.getImage(516) == null)
        {
            images[1] = null;
        }
        else
        {
            images[1] = renderer.getImage(516, true);
        }
    }

    /**
     * The arguments are shifted left by 10 into the body's coordinate scale. When a hull already
     * exists, its center is used instead and the arguments are ignored.
     */
    public void spawnAt(int tileX, int tileY)
    {
        Point spawn = new Point(tileX << 10, tileY << 10);

        // Respawn at the center of the previous body, if any
        if (hull != null)
        {
            // A dead hull was registered piece by piece by takeDamage, so each particle is
            // removed. A live hull was registered as one body.
            if (state == 1)
            {
                spawn = hull.getCenter();

                int len = hull.particles.length;

                if (world.mapBuilder != null && world.mapBuilder.active)
                {
                    for (int i = 0; i < len; ++i)
                    {
                        world.mapBuilder.remove(hull.particles[i]);
                    }
                }
            }
            else
            {
                spawn = hull.getCenter();

                if (world.mapBuilder != null && world.mapBuilder.active)
                {
                    world.mapBuilder.remove(hull);
                }
            }

            // Nulling the old body's arrays drops its references, since a new Body replaces it
            // below.
            Body old = hull;
            old.outline = null;
            old.particles = null;
            old.restOutline = null;
            old.joints = null;
            old.links = null;
            old.contacts = null;
            old.collisions = null;
            old.center = null;
            old.velocity = null;
            old.momentum = null;
        }

        // Every per-life counter returns to its start value, so a respawn begins alive, at full
        // health, not stunned, with 16 empty bullet slots.
        state = 0;
        handbrakeTicks = 0;
        inputFlags = 0;
        damagedThisTick = false;
        hasGoal = false;
        recoverTicks = 0;
        health = 102400;
        stunTicks = Integer.MIN_VALUE;
        flashStep = -1;
        flashDelay = 20;
        iconPhase = -1;
        iconIndex = -1;
        frame = -1;
        bullets = null;
        bulletStates = null;
        // Fixed capacity of 16. takeDamage stops spawning once bulletCount reaches 16.
        bullets = new Hitbox[16];
        bulletStates = new int[16][2];
        bulletCount = 0;
        reloadTicks = 0;
        lastTileX = -1;

        hull = null;
        hull = new Body(0, true, true, false, false);
        hull.kind = 1;
        hull.owner = this;
        hull.weight = 2;

        // Ring size and height by difficulty: 0 gives 24 by 18, 1 gives 20 by 14, 2 gives 26 by 18
        // and 3 gives 30 by 18. Larger sizes also raise the handbrake height test in update.
        size = 24;
        int h = 18;

        if (this.difficulty == 1)
        {
            size = 20;
            h = 14;
        }
        else if (this.difficulty == 2)
        {
            size = 26;
        }
        else if (this.difficulty == 3)
        {
            size = 30;
        }

        // The ring is built around the origin, so every point is moved by spawn before the shape
        // is set.
        Point[] ring = Geometry.makeRing(size, h);

        // Translate all particles to spawn position
        for (int i = 0; i < ring.length; ++i)
        {
            ring[i].translate(spawn);
        }

        // setShape, addBox, settle and build run in that order before the body is handed to the
        // map builder.
        hull.setShape(ring, 1024);
        hull.addBox(1024, 1024, -1, -1);
        hull.settle();
        hull.build();

        if (world.mapBuilder != null && world.mapBuilder.active)
        {
            world.mapBuilder.add(hull);
        }

        shape = null;
        // Kind 4 with one vertex per ring point, matching hull.particles for triangulate in
        // render.
        shape = new Tile((byte) 4, ring.length);
        prevSteerMode = 0;
        steerMode = 0;
    }

    /**
     * Reacts to touching a unit. Busy units and type 2 are ignored. Type 5 deals its table damage
     * directly. Any other unit is retired only if the tank hits it hard enough.
     */
    public void onCollide(Unit unit)
    {
        if (unit.isBusy())
        {
            return;
        }

        // Type 5 does not damage on save 28 once the stage passes 1, nor while the unit's state is
        // 6. Those cases fall through to the speed test.
        if (unit.type == 2)
        {
            return;
        }
        else if (unit.type == 5 && !(world.saveIndex == 28 && player.stage > 1) && unit.state != 6)
        {
            takeDamage(Unit.damage[unit.type]);
            return;
        }

        // Check tank's velocity for damage
        long magSqr = hull.velocity().lengthSquared();
        // The limit is 52,428,800. A squared speed of 60,000,000 passes on its own. A slower but
        // nonzero speed passes only while stunTicks is positive, as in the window after an attack
        // press.
        if (magSqr <= 5 * 1024 * 1024 * 10 && (stunTicks <= 0 || magSqr <= 0L))
        {
            return;
        }
        // The cooldown and area mark are added only for units whose cooldown is -1, or on save
        // 28. The unit is retired either way.
        if (unit.cooldown == -1 || world.saveIndex == 28)
        {
            world.cooldowns[playerIndex] += 30;
            Point position = unit.sprite.edge.position;
            player.spawnEffect(position.x >> 10, position.y >> 10, 30, 30);
        }

        unit.retire();
    }

    /**
     * Marks a body the tank may hit with its next attack. It only works while alive. Team-1 tanks
     * of difficulty 1 are never targets. Non-tank bodies count only in grip mode.
     */
    public void setTarget(Body body)
    {
        if (state != 0)
        {
            return;
        }
        if (body.kind == 1 && ((Tank) body.owner).team == 1)
        {
            if (((Tank) body.owner).difficulty == 1)
            {
                return;
            }
        }
        if (!(body.kind == 1 || prevSteerMode == 2))
        {
            return;
        }

        target = body;
        // update counts this down and clears target after three ticks unless setTarget is called
        // again.
        targetTicks = 3;
    }

    /**
     * Scans every hull link for one whose end is any particle of the given body.
     */
    public void dropContact(Body body)
    {
        boolean foundCollision = false;
        for (int i = 0; i < hull.linkCount; ++i)
        {
            for (int j = 0; j < body.particles.length; ++j)
            {
                if (hull.links[i].from == body.particles[j] || hull.links[i].to == body.particles[j])
                {
                    foundCollision = true;
                }
            }
        }
        // Releasing the hull and dropping target together ends a grip hold on that body.
        if (foundCollision)
        {
            hull.release();
            target = null;
        }
    }

    /**
     * Places a burst on the row y at the hull's column, moved to the nearest passable column when
     * the hull's own column is blocked.
     */
    public void moveToLane(int y)
    {
        // Positions shift by 10 to pixels, and by 5 more to 32-pixel columns. A center at pixel
        // 100 is column 3.
        int c = hull.getCenter().x >> 10;
        int col = c >> 5;

        // Look for the nearest passable column in the row, first to the left, then to the right
        if (!world.isPassable(col, y))
        {
            // Left search stops at the hull's leftmost tile column. If it still finds nothing, the
            // right search runs up to the rightmost column.
            int limit = hull.getBounds()[0] >> 15;

            int t = col - 1;

            while (t >= limit && !world.isPassable(t, y))
            {
                t -= 1;
            }

            if (!world.isPassable(t, y))
            {
                limit = hull.getBounds()[2] >> 15;

                t = col + 1;

                while (t <= limit && !world.isPassable(t, y))
                {
                    t += 1;
                }
            }

            // Column center in pixels. Column 1 gives 1 * 32 + 16 = 48.
            c = (t << 5) + 16;
        }

        // The row is converted to pixels the same way, so the burst sits at the row's top edge.
        player.spawnBurst(c, y << 5, 2);
    }

    public boolean isDead()
    {
        if (state != 1)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * canDrive goes back to true so the analog reverse check in update needs a fresh pull below
     * -100.
     */
    public void clearInputs()
    {
        attacking = false;
        turnRight = false;
        turnLeft = false;
        forward = false;
        reversing = false;
        throttleInput = 0;
        steerInput = 0;
        canDrive = true;
    }

    /**
     * One simulation tick. While alive it reads tiles, sets AI inputs, applies forces and checks
     * spin. While dead it counts toward a restart. State 2 counts recoverTicks. Bullets age
     * afterwards whenever they are enabled.
     */
    public void update()
    {
        // A base flag for the listed save and stage pairs. Tile 13 under the hull can also set it
        // below.
        inBase = (player.stage == 6) && (world.saveIndex == 20 || world.saveIndex == 23 || world.saveIndex == 28 || world.saveIndex == 32) || (player.stage == 2) && world.saveIndex == 34;

        if (state == 0)
        {
            // Once this player's cooldown total reaches 180, the stage advances and every type-6
            // unit is retired. The stage change stops this from repeating.
            if (world.saveIndex == 28 && player.stage == 1)
            {
                if (world.cooldowns[playerIndex] >= 180)
                {
                    player.say(110);
                    player.stage++;

                    for (int i = 0; i < world.units.length; ++i)
                    {
                        if (world.units[i].type == 6)
                        {
                            world.units[i].retire();
                        }
                    }
                }
            }

            if (world.saveIndex == 32)
            {
                // Triggers when the first two units are busy, the last one is not, and the hull is
                // in that unit's tile column at or below its row. The tank is then lifted with an
                // upward force and put into mode 1.
                if (world.units[0].isBusy() && world.units[1].isBusy() && !world.units[world.units.length - 1].isBusy() && (hull.getCenter().x >> 15) == (world.units[world.units.length - 1].sprite.edge.position.x >> 15) && (hull.getCenter().y >> 15) >= (world.units[world.units.length - 1].sprite.edge.position.y >> 15))
                {
                    hull.applyForce(new Point(0, -5000));
                    steerMode = 1;
                }
            }

            // Tile coordinates come from shifting by 15. This bounds array is reused by
            // findOpenRow further down.
            int[] bounds = hull.getBounds();

            // Check each tile the body's bounding box covers
            if (team != 1 || difficulty == 0)
            {
                // Player tanks and difficulty-0 tanks scan tiles. The scan is clamped to the map
                // so bounds hanging off an edge cannot index outside tileGrid.
                int left = bounds[0] >> 15;
                int upper = bounds[1] >> 15;
                int right = bounds[2] >> 15;
                int lower = bounds[3] >> 15;

                left = (left < 0) ? 0 : left;
                upper = (upper < 0) ? 0 : upper;
                right = (right >= world.mapWidth) ? world.mapWidth - 1 : right;
                lower = (lower >= world.mapHeight) ? world.mapHeight - 1 : lower;

                Point center = new Point();

                for (int i = left; i <= right; ++i)
                {
                    for (int j = upper; j <= lower; ++j)
                    {
                        // Layer 1 holds the collectable and trigger tiles.
                        byte value = world.tileGrid[1][i][j];

                        // Values 8, 9 and 70 act only when their tile center lies inside the hull.
                        // Every other value acts as soon as the bounding box covers the tile.
                        if (value != 8 && value != 9 && value != 70)
                        {
                            if (value == 13)
                            {
                                inBase = true;
                            }
                            else if (value == 43 && (world.mode == 1 || world.mode == 2))
                            {
                                // In modes 1 and 2 the pickup is counted, its tile cleared, and
                                // the matching entry of pickupSpots recorded. The local player
                                // sees it. A remote player's pickup in mode 2 queues message 16.
                                world.pickups[playerIndex]++;
                                world.tileGrid[1][i][j] = -1;

                                int[] spot = null;

                                for (int k = 0; k < world.app.pickupSpots.length; ++k)
                                {
                                    if (world.app.pickupSpots[k][0] == i && world.app.pickupSpots[k][1] == j)
                                    {
                                        spot = world.app.recordPickup(SaveSlots.levelOf(world.saveIndex), k);
                                    }
                                }

                                if (playerIndex == world.localIndex)
                                {
                                    player.showPickup(spot);
                                }
                                else if (world.mode == 2)
                                {
                                    world.pendingMessages.addElement(new byte[]{16});
                                }
                            }
                            else if (world.triggerColumns[i] && world.triggerRows[j])
                            {
                                // triggerColumns and triggerRows are quick pre-filters. The loop
                                // handles only the first trigger stored at (i, j) and then breaks.
                                boolean fired = false;
                                int k = 0;

                                while (k < world.triggerCount)
                                {
                                    if (world.triggers[k][0] != i || world.triggers[k][1] != j)
                                    {
                                        k++;
                                        continue;
                                    }

                                    short id = world.triggers[k][2];
                                    // On save 35, id 3 only resets the stage to 0 without firing.
                                    // Id 131 fires only at stage 0 and is never removed, so it can
                                    // fire again.
                                    boolean limited = world.saveIndex == 35 && id == 131;
                                    boolean reset = world.saveIndex == 35 && id == 3;

                                    if (reset)
                                    {
                                        player.stage = 0;
                                    }
                                    else if (!limited || player.stage == 0)
                                    {
                                        fired = true;

                                        // In mode 2 the message is shown and sent as command 14
                                        // only for game type 2, or game type 3 on a shared level.
                                        // Outside mode 2, only the local player's tank shows it.
                                        if (world.mode == 2)
                                        {
                                            if (world.gameType == 2 || world.gameType == 3 && SaveSlots.isSharedLevel(world.saveIndex))
                                            {
                                                player.say(id);
                                                world.pendingMessages.addElement(new byte[]{14, (byte) id});
                                            }
                                        }
                                        else if (playerIndex == world.localIndex)
                                        {
                                            player.say(id);
                                        }

                                        // Remove all nearby triggers with the same id
                                        if (!limited)
                                        {
                                            // Each same-id trigger within 4 tiles on both axes is
                                            // swap-removed with the last entry, and m is stepped
                                            // back to recheck the moved one. With a fire at
                                            // (10,10), (13,8) is removed but (15,10) stays.
                                            for (int m = 0; m < world.triggerCount; ++m)
                                            {
                                                if (world.triggers[m][2] == id && world.triggers[m][0] >= i - 4 && world.triggers[m][0] <= i + 4 && world.triggers[m][1] >= j - 4 && world.triggers[m][1] <= j + 4)
                                                {
                                                    world.triggerRows[world.triggers[m][1]] = false;
                                                    world.triggerColumns[world.triggers[m][0]] = false;
                                                    world.triggerCount--;

                                                    if (m != world.triggerCount)
                                                    {
                                                        world.triggers[m] = world.triggers[world.triggerCount];
                                                    }

                                                    world.triggers[world.triggerCount] = null;
                                                    m--;
                                                }
                                            }
                                        }
                                    }

                                    break;
                                }

                                // Rebuild the row and column flags of the remaining triggers
                                if (fired)
                                {
                                    // Removal cleared row and column flags that other triggers may
                                    // still share. Setting them again from every remaining trigger
                                    // restores them.
                                    for (int m = 0; m < world.triggerCount; ++m)
                                    {
                                        world.triggerRows[world.triggers[m][1]] = true;
                                        world.triggerColumns[world.triggers[m][0]] = true;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Tile index shifted by 15 plus half a tile gives the tile's center
                            // point for the contains test.
                            center.x = (i << 15) + 16384;
                            center.y = (j << 15) + 16384;

                            if (hull.contains(center))
                            {
                                switch (value)
                                {
                                    // Health tile. The local player gets sound 1 and a burst.
                                    case 8:
                                        {
                                            if (playerIndex == world.localIndex)
                                            {
                                                world.app.playSound(1, false);
                                                player.spawnBurst(center.x >> 10, center.y >> 10, 5);
                                            }

                                            // Restore health
                                            health += 10240;

                                            // Health is capped at the starting value. 95,000 plus
                                            // 10,240 is 105,240, which becomes 102,400.
                                            if (health > 102400)
                                            {
                                                health = 102400;
                                            }

                                            // The message carries the action and the tile. The
                                            // remote player's tank sends 3 and the other sends 2.
                                            if (world.mode == 2)
                                            {
                                                int action;

                                                if (playerIndex == world.remoteIndex)
                                                {
                                                    action = 3;
                                                }
                                                else
                                                {
                                                    action = 2;
                                                }

                                                world.pendingMessages.addElement(new byte[]{(byte) action, (byte) i, (byte) j});
                                            }

                                            break;
                                        }
                                    // Adds 10 to this player's cooldown total and spawns an effect
                                    // at the tile. In mode 2 it sends 1 for the remote tank, 0
                                    // otherwise.
                                    case 9:
                                        {
                                            if (playerIndex == world.localIndex)
                                            {
                                                world.app.playSound(2, false);
                                                player.spawnBurst(center.x >> 10, center.y >> 10, 4);
                                            }

                                            world.cooldowns[playerIndex] += 10;

                                            player.spawnEffect(center.x >> 10, center.y >> 10, 10, 10);

                                            if (world.mode == 2)
                                            {
                                                int action;

                                                if (playerIndex == world.remoteIndex)
                                                {
                                                    action = 1;
                                                }
                                                else
                                                {
                                                    action = 0;
                                                }

                                                world.pendingMessages.addElement(new byte[]{(byte) action, (byte) i, (byte) j});
                                            }

                                            break;
                                        }
                                    // Ends the level: the pickup is recorded with index -1, a
                                    // message is built from text 85, and nextState 6 is requested.
                                    case 70:
                                        {
                                            if (playerIndex == world.localIndex)
                                            {
                                                world.app.playSound(2, false);
                                            }

                                            int level = SaveSlots.levelOf(world.saveIndex);

                                            world.app.recordPickup(level, -1);

                                            world.tileGrid[1][i][j] = -1;

                                            byte[][] record;
                                            byte[][] lines;

                                            record = world.saveSlots.textLines(85);

                                            lines = new byte[record.length][];

                                            // Every line but the last is copied. The last one is
                                            // rebuilt with a space and the level name appended.
                                            System.arraycopy(record, 0, lines, 0, record.length - 1);

                                            // Append level afterwards
                                            lines[lines.length - 1] = SaveSlots.join(new byte[][]
                                                      {
                                                          record[record.length - 1],
                                                          new byte[]
                                                          {
                                                              SaveSlots.textByte(3, ' ')
                                                          },
                                                          SaveSlots.textBytes(3, Main.levelNames[level]),
                                                      });

                                            player.offsetX = 0;
                                            player.offsetY = -11;

                                            world.renderer.setMessage(lines, 3, 3, 0xFF4F4F4F, Renderer.screenHeight / 2 - 20);

                                            world.nextState = 6;

                                            break;
                                        }
                                    default:
                                        break;
                                }

                                // Clearing the tile after it acts makes each such tile fire once.
                                world.tileGrid[1][i][j] = -1;
                            }
                        }
                    }
                }
            }

            // A race is won at the goal: the host gives the round's point to this blob's player, as
            // a death gives it to the other, and command 3 tells the joining phone.
            if (inBase && world.gameType == 5 && world.mode == 2 && world.nextState == world.stateCode)
            {
                // Checking that nextState still equals stateCode lets only one tank award the
                // point. After the first one changes nextState, later tanks in the same tick fail
                // the check.
                world.nextState = 5;
                world.pendingCommand = 3;
                world.slot = playerIndex;
                world.cooldowns[world.slot]++;
            }

            // The MIN_VALUE sentinel is left alone. Any other value keeps falling, so it measures
            // ticks since the last stun started.
            if (stunTicks != Integer.MIN_VALUE)
            {
                stunTicks -= 1;
            }

            // Targets expire three ticks after the last setTarget.
            if (target != null)
            {
                targetTicks -= 1;

                if (targetTicks == 0)
                {
                    target = null;
                }
            }

            // findOpenRow returns -1 when none is found. A found row is held as the goal while the
            // hull is steered toward it.
            int drivableTileY = world.findOpenRow(bounds);

            if (drivableTileY != -1)
            {
                if (Geometry.intersects(player.viewport, bounds))
                {
                    // Sound 7 plays only on the tick the goal is first found, and only when moving
                    // fast (scaled squared speed above 10240) and inside the viewport.
                    if (!hasGoal && hull.velocity().scaledLengthSquared() > 10 * 1024)
                    {
                        world.app.playSound(7, false);

                        if (player.rank > 0 && !GameSession.targetHit)
                        {
                            moveToLane(drivableTileY);
                        }
                    }

                    // Bounds row above the goal row means the hull's top is above the goal row
                    // while it is steered there.
                    if (player.rank > 1 && hull.getBounds()[1] >> 15 < drivableTileY)
                    {
                        // Sparks
                        player.spawnDebris(hull.getCenter().x >> 10, drivableTileY << 5, 16, 1);
                    }
                }

                hasGoal = true;

                hull.steerTo(drivableTileY << 15, 200, 5, false);

                // While GameSession.targetHit is set, each tick on a goal row costs 2048 health,
                // so a full 102400 lasts 50 ticks.
                if (GameSession.targetHit)
                {
                    takeDamage(1024 * 2);
                }
            }
            else
            {
                hasGoal = false;
            }

            // Computer-controlled tanks
            if (team == 1 && difficulty > 0)
            {
                // Computer tanks start each tick with cleared inputs. Then only the fields set for
                // their difficulty are true.
                Tank t = this;
                clearInputs();

                switch (t.difficulty)
                {
                    // Difficulty 1 follows a scripted route with player.stage as the waypoint
                    // index. Each case sets inputs and advances when the center crosses a tile
                    // column or row.
                    case 1:
                        {
                            Point center = t.hull.getCenter();

                            // Center tile 13 shows message 67 on every tick spent there.
                            if (t.world.tileGrid[1][center.x >> 15][center.y >> 15] == 13)
                            {
                                t.player.say(67);
                            }

                            switch (t.player.stage)
                            {
                                case 0:
                                    {
                                        // Stage 0 only centers the tank on column 7. Nothing in
                                        // this switch advances it from there.
                                        if (t.hull.getCenter().x >> 15 < 7)
                                        {
                                            t.turnRight = true;
                                        }
                                        else if (t.hull.getCenter().x >> 15 > 7)
                                        {
                                            t.turnLeft = true;
                                        }

                                        break;
                                    }
                                case 1:
                                    {
                                        t.steerMode = 0;
                                        t.turnRight = true;

                                        if (t.hull.getCenter().x >> 15 >= 10)
                                        {
                                            ++t.player.stage;
                                        }

                                        break;
                                    }
                                case 2:
                                    {
                                        t.steerMode = 2;
                                        t.turnRight = true;

                                        if (t.hull.getCenter().x >> 15 >= 13)
                                        {
                                            ++t.player.stage;
                                        }

                                        break;
                                    }
                                case 3:
                                    {
                                        t.steerMode = 0;
                                        t.turnRight = true;

                                        if (t.hull.getCenter().x >> 15 > 28)
                                        {
                                            ++t.player.stage;
                                        }

                                        break;
                                    }
                                case 4:
                                    {
                                        t.steerMode = 2;
                                        t.turnRight = true;
                                        t.reversing = true;

                                        if (t.hull.getCenter().y >> 15 <= 5)
                                        {
                                            ++t.player.stage;
                                        }
                                        else if (t.hull.getCenter().x >> 15 < 29 && (t.hull.getCenter().y >> 15) >= 10)
                                        {
                                            // Stages 4, 5 and 8 fall back to 2 or 7 when the tank
                                            // drifts left and down, so a missed climb is retried.
                                            t.player.stage = 2;
                                        }

                                        break;
                                    }
                                case 5:
                                    {
                                        t.steerMode = 2;
                                        t.turnLeft = true;
                                        t.reversing = true;

                                        if (t.hull.getCenter().x >> 15 < 27)
                                        {
                                            ++t.player.stage;
                                        }
                                        else if (t.hull.getCenter().x >> 15 < 29 && (t.hull.getCenter().y >> 15) >= 10)
                                        {
                                            t.player.stage = 2;
                                        }

                                        break;
                                    }
                                case 6:
                                    {
                                        t.steerMode = 0;
                                        t.forward = true;
                                        t.turnLeft = true;

                                        if (t.hull.getCenter().x >> 15 <= 22)
                                        {
                                            ++t.player.stage;
                                        }

                                        break;
                                    }
                                case 7:
                                    {
                                        t.steerMode = 2;
                                        t.reversing = true;
                                        t.turnLeft = true;

                                        if (t.hull.getCenter().y >> 15 <= 1)
                                        {
                                            ++t.player.stage;
                                        }

                                        break;
                                    }
                                case 8:
                                    {
                                        t.steerMode = 0;
                                        t.turnRight = true;

                                        if (t.hull.getCenter().y >> 15 >= 18)
                                        {
                                            ++t.player.stage;
                                        }
                                        else if (t.hull.getCenter().x >> 15 <= 30 && t.hull.getCenter().y >> 15 >= 5)
                                        {
                                            t.player.stage = 7;
                                        }

                                        break;
                                    }
                                case 9:
                                    {
                                        t.steerMode = 2;
                                        t.turnRight = true;

                                        break;
                                    }
                                default:
                                    break;
                            }

                            break;
                        }
                    // Difficulty 2 follows groups[0] in grip mode from stage 1 on, and moves a
                    // stage of 0 to 1 first.
                    case 2:
                        {
                            if (t.player.stage == 0)
                            {
                                t.player.stage = 1;
                            }

                            if (t.player.stage == 1)
                            {
                                Tank leader = t.world.groups[0];

                                t.steerMode = 2;

                                Point leaderPos = leader.hull.getCenter();
                                Point myPos = t.hull.getCenter();

                                Point dir = leaderPos.minus(myPos);

                                // When the leader is above and both are inside the row limits, the
                                // tank reverses while turning toward the side of column 7 the
                                // leader is on. A leader exactly on column 7 gives no input here.
                                if (leaderPos.y < myPos.y && (myPos.y >> 15) > 1 && (leaderPos.y >> 15) < 15)
                                {
                                    int leaderX = leaderPos.x >> 15;
                                    int myX = myPos.x >> 15;

                                    // The own-column limits of 1 and 13 stop the turn near those
                                    // columns while reversing continues.
                                    if (leaderX < 7)
                                    {
                                        if (myX > 1)
                                        {
                                            t.turnLeft = true;
                                        }

                                        t.reversing = true;
                                    }
                                    else if (leaderX > 7)
                                    {
                                        if (myX < 13)
                                        {
                                            t.turnRight = true;
                                        }

                                        t.reversing = true;
                                    }
                                }
                                else
                                {
                                    // Follow directly
                                    if (dir.x > 0)
                                    {
                                        t.turnRight = true;
                                    }
                                    else if (dir.x < 0)
                                    {
                                        t.turnLeft = true;
                                    }

                                    if (dir.y > 0)
                                    {
                                        t.forward = true;
                                    }
                                    else if (dir.y < 0)
                                    {
                                        t.reversing = true;
                                    }
                                }
                            }

                            break;
                        }
                    case 3:
                        {
                            // At stage 0, difficulty 3 only clears both gates' busy flags and sets
                            // no input.
                            if (t.player.stage == 0)
                            {
                                t.world.gates[0].busy = false;

                                t.world.gates[1].busy = false;

                                break;
                            }

                            // Any other stage is forced to 1. The gates are moved once gate 0 is
                            // no longer busy.
                            t.player.stage = 1;

                            if (!t.world.gates[0].busy)
                            {
                                t.world.gates[0].move((byte) 0, 0);
                                t.world.gates[1].move((byte) 0, 0);
                            }

                            Tank leader = t.world.groups[0];

                            t.steerMode = 2;

                            Point leaderPos = leader.hull.getCenter();
                            Point myPos = t.hull.getCenter();

                            Point dir = leaderPos.minus(myPos);

                            // Follow leader directly
                            if (dir.x > 0)
                            {
                                t.turnRight = true;
                            }
                            else if (dir.x < 0)
                            {
                                t.turnLeft = true;
                            }

                            // Without a target, and below row 5, reversing takes priority over the
                            // leader's vertical direction.
                            if (t.target == null && myPos.y >> 15 > 5)
                            {
                                t.reversing = true;
                            }
                            else if (dir.y > 0)
                            {
                                t.forward = true;
                            }
                            else if (dir.y < 0)
                            {
                                t.reversing = true;
                            }

                            break;
                        }
                    default:
                        break;
                }
            }

            // Every tank runs this block. Breaking out of the label skips all force code,
            // including the final clearing of inputFlags.
            Tank t = this;

            steering:
            {
                // Save 0 scripts every tank on it, whatever the team. Stage 2 stops the right
                // turn, and stage 3 or higher advances the scene each tick.
                if (world.saveIndex == 0)
                {
                    if (t.player.stage == 0)
                    {
                        t.turnRight = true;

                        t.steerMode = 2;

                        if ((t.hull.getCenter().x >> 15) >= 7)
                        {
                            ++t.player.stage;
                            t.player.say(9);
                        }
                    }
                    else if (t.player.stage == 1)
                    {
                        t.turnRight = true;
                    }
                    else if (t.player.stage == 2)
                    {
                        t.steerMode = 0;

                        t.turnRight = false;
                    }
                    else if (t.player.stage >= 3)
                    {
                        t.player.advance();
                        t.turnRight = true;
                    }
                }
                else if (t.world.saveIndex == 14 && t.team == 0)
                {
                    // On save 14, a team-0 tank passing that x at stage 0 moves the stage to 1,
                    // stops the hull, and shows message 61.
                    if (t.player.stage == 0 && t.hull.getCenter().x > 206438)
                    {
                        t.player.stage = 1;

                        // Setting lastPosition equal to position leaves no difference between the
                        // two positions for every particle.
                        for (int i = 0; i < t.hull.particles.length; ++i)
                        {
                            t.hull.particles[i].lastPosition.set(t.hull.particles[i].position);
                        }

                        t.player.say(61);
                    }
                }
                else
                {
                    // Save 34 keeps all input blocked until the scene leaves stage 0.
                    if (t.world.saveIndex == 34 && t.player.stage == 0)
                    {
                        // No input is processed until this stage is left
                        break steering;
                    }

                    // These save and stage pairs replace the player's input with fixed inputs for
                    // that stage.
                    if (t.world.saveIndex == 35 && t.player.stage == 2)
                    {
                        t.clearInputs();

                        t.turnRight = true;
                        t.steerMode = 0;
                    }
                    else if (t.world.saveIndex == 28 && t.player.stage == 2)
                    {
                        t.clearInputs();

                        t.turnRight = true;
                        t.reversing = true;
                        t.steerMode = 0;
                    }
                }

                // An attack needs a target set within the last three ticks. The local player hears
                // sound 0. Otherwise message 9 is queued.
                if (t.attacking && t.target != null)
                {
                    if (t.playerIndex == t.world.localIndex)
                    {
                        t.world.app.playSound(0, false);
                    }
                    else
                    {
                        t.world.pendingMessages.addElement(new byte[]
                            {
                                9,
                            });
                    }

                    // Unit direction from this hull to the target, used for both pushes.
                    Point recoil = t.target.getCenter().minus(t.hull.getCenter());
                    recoil.normalize();

                    // Tank owners with difficulty 2 and 3 get their own push strengths below.
                    boolean isVehicle = t.target.kind == 1;

                    boolean isFender = isVehicle && ((Tank) t.target.owner).difficulty == 2;
                    boolean isCore = isVehicle && ((Tank) t.target.owner).difficulty == 3;

                    // A hit tank lets go of anything it holds.
                    if (isVehicle)
                    {
                        ((Tank) t.target.owner).hull.release();
                    }

                    // The target is pushed by the unit direction times 5700 for a difficulty-2
                    // tank, 2800 for other tanks, and 11400 for non-tank bodies.
                    recoil.scale((isFender ? 57 : isVehicle ? 28 : 114) * 100);
                    t.target.pushBy(recoil);

                    // The already scaled vector is scaled again by a negative factor, so the
                    // attacker recoils: -512 for difficulty 2 or 3, -1024 for other tanks, -256
                    // for non-tanks.
                    recoil.scale(!isFender && !isCore ? isVehicle ? -1024 : -256 : -512);
                    t.hull.pushBy(recoil);
                    t.hull.release();

                    t.target = null;

                    // Zeroing stunTicks starts the negative count, which blocks the next stun
                    // until it falls below -20.
                    t.stunTicks = 0;
                }

                // Attacking without a target starts a 56-tick stun only after the count falls
                // below -20. After an attack it takes 21 ticks from 0 to reach -21.
                if (t.attacking && t.stunTicks < -20)
                {
                    t.stunTicks = 56;
                }

                // Leaving grip mode releases the hold and forgets the target before the new mode
                // is stored.
                if (t.steerMode != t.prevSteerMode)
                {
                    if (t.steerMode != 2 && t.prevSteerMode == 2)
                    {
                        t.hull.release();
                        t.target = null;
                    }

                    t.prevSteerMode = t.steerMode;
                }

                boolean split = false;
                Point vel = t.hull.getVelocity();

                // The reverse must be a new press, or an analog pull below -100 while canDrive is
                // set. controlFlags bit 1 must also be set, and the velocity must point down
                // within a cone (vel.y above |vel.x|). (3,10) qualifies and (12,10) does not.
                if (t.handbrakeTicks == 0 && (t.reversing && !t.wasReversing || t.canDrive && t.throttleInput < -100) && (t.hull.controlFlags & 1) != 0 && vel.x < vel.y && vel.x > -vel.y && vel.y > 0)
                {
                    t.canDrive = false;

                    // Without controlFlags bit 2 the split happens at once. With it, the handbrake
                    // count starts instead.
                    if ((t.hull.controlFlags & 2) == 0)
                    {
                        split = true;
                    }
                    else
                    {
                        t.handbrakeTicks = 1;
                    }
                }
                else if (!t.reversing && t.throttleInput >= -100)
                {
                    // Letting go of reverse, with the stick above -100, cancels a running
                    // handbrake.
                    t.handbrakeTicks = 0;
                }

                // The count reaches 2 on the next tick after it starts. It splits then if the hull
                // is shorter than 1.4 times size. For size 24 the limit is 34406, so a hull 30000
                // high splits at once. Otherwise it splits once the count passes 10.
                if (t.handbrakeTicks > 0)
                {
                    int[] hullBounds = t.hull.getBounds();

                    t.handbrakeTicks++;

                    if (t.handbrakeTicks > 10 || t.handbrakeTicks == 2 && hullBounds[3] - hullBounds[1] < (t.size << 10) * 14 / 10)
                    {
                        split = true;
                        t.handbrakeTicks = 0;
                    }
                }

                // Stored so the next tick can tell a new reverse press from a held one.
                t.wasReversing = t.reversing;

                // canDrive acts as an edge detector for the analog stick. It re-arms only when the
                // throttle returns to -100 or above.
                if (!t.canDrive && t.throttleInput >= -100)
                {
                    t.canDrive = true;
                }
                else if (t.canDrive && t.throttleInput < -100)
                {
                    t.canDrive = false;
                }

                // Mode 1 sets softness to 0. Every other mode uses 1024.
                if (t.prevSteerMode == 1)
                {
                    t.hull.softness = 0;
                }
                else
                {
                    t.hull.softness = 1024;
                }

                Body body = t.hull;
                // Body flag bit 1 follows grip mode on every tick.
                boolean grip = t.prevSteerMode == 2;

                if (grip)
                {
                    body.flags |= 1;
                }
                else
                {
                    body.flags &= ~1;
                }

                // The split pulls every particle not flagged with bit 1 upward along the axis (0,
                // -1024), in proportion to how far it sits above the lowest point of the hull. The
                // dot product with that axis is just -position.y.
                if (split && !vel.isZero())
                {
                    Point axis = new Point(0, -1024);

                    int low = Integer.MAX_VALUE;
                    int high = Integer.MIN_VALUE;
                    int tipCount = 0;

                    int len = t.hull.particles.length;

                    int[] dotProducts = new int[len];

                    // Project all particles on the up axis for extrema
                    for (int i = 0; i < len; ++i)
                    {
                        // With axis (0, -1024), the projection is -position.y. The highest
                        // particle on screen therefore gets the largest value.
                        dotProducts[i] = (t.hull.particles[i].position.x * axis.x + t.hull.particles[i].position.y * axis.y) >> 10;

                        if (dotProducts[i] < low)
                        {
                            low = dotProducts[i];
                        }

                        if (dotProducts[i] > high)
                        {
                            high = dotProducts[i];
                        }

                        if ((t.hull.particles[i].flags & 1) != 0)
                        {
                            ++tipCount;
                        }
                    }

                    // Apply forces
                    {
                        int h = high - low;

                        // Nothing is applied when the hull is flat on this axis or no particle
                        // carries flag 1.
                        if (h != 0 && tipCount > 0)
                        {
                            if (t.playerIndex == t.world.localIndex)
                            {
                                t.world.app.playSound(0, false);
                            }
                            else if (t.world.mode == 2)
                            {
                                t.world.pendingMessages.addElement(new byte[]
                                    {
                                        11,
                                    });
                            }

                            axis.scale(500 * 50);
                            // The strength scales with tipCount over h times len in 20-bit fixed
                            // point. With 2 flagged particles, h of 40960 and 16 particles, (2 <<
                            // 20) / 655360 gives the integer 3.
                            axis.scale((int) ((((long) tipCount) << 20) / (((long) h) * len)));

                            for (int i = 0; i < len; ++i)
                            {
                                if ((t.hull.particles[i].flags & 1) != 0)
                                { continue; }
                                // Each unflagged particle's push grows with its height above the
                                // lowest particle. The lowest one gets none.
                                dotProducts[i] -= low;

                                Point p = t.hull.particles[i].force;

                                p.x += axis.x * ((long) dotProducts[i]) >> 10;
                                p.y += axis.y * ((long) dotProducts[i]) >> 10;
                            }
                        }
                    }

                    // A split in grip mode also lets go of any hold.
                    if (t.prevSteerMode == 2)
                    {
                        t.hull.release();
                    }
                }

                // Search body springs
                boolean holding = false;

                // Grip mode counts as holding on only while some link has a holder. Taking damage
                // this tick forces it on.
                if (t.prevSteerMode == 2)
                {
                    if (!t.damagedThisTick)
                    {
                        for (int i = 0; i < t.hull.linkCount; ++i)
                        {
                            if (t.hull.links[i].holder != null)
                            {
                                holding = true;
                                break;
                            }
                        }
                    }
                    else
                    {
                        holding = true;
                    }
                }

                // Traction is 150 in grip mode with a holder attached, or when damaged this tick.
                // It is 100 with a goal row and controlFlags bit 2 clear, and 50 otherwise.
                int traction = holding ? 150 : t.hasGoal && (t.hull.controlFlags & 2) == 0 ? 100 : 50;

                // All drive inputs sum into this one vector, which is then added to every movable
                // particle.
                Point force = new Point();

                // Steer
                if (t.turnLeft || t.turnRight)
                {
                    // When both turn flags are set, left wins.
                    int x = t.turnLeft ? -1 : t.turnRight ? 1 : 0;

                    force.addComponents(x * traction, 0);
                }

                if (t.reversing)
                {
                    // While holding, the full -350 applies when moving up. Otherwise it is scaled
                    // by |vel.x| over speed: vel (3,4) gives -350 * 3 / 5 = -210.
                    if (holding)
                    {
                        if (vel.y < 0)
                        {
                            force.addComponents(0, -350);
                        }
                        else if (!vel.isZero())
                        {
                            int sideways = vel.x < 0 ? -vel.x : vel.x;

                            force.addComponents(0, (int) (-350L * sideways / vel.length()));
                        }
                    }
                    else if (!t.hasGoal)
                    {
                        // Without a hold or a goal row, reversing gives a weak -100. With a goal
                        // row and no hold, it gives nothing.
                        force.addComponents(0, -100);
                    }
                }

                // The handbrake's push of 1000 replaces the forward drive for as long as it
                // counts.
                if (t.handbrakeTicks > 0)
                {
                    force.addComponents(0, 1000);
                }
                else if (t.forward)
                {
                    // Forward strength is 500 with controlFlags bit 2, 400 on a goal row and 100
                    // otherwise.
                    int maxSpeed = (t.hull.controlFlags & 2) != 0 ? 500 : t.hasGoal ? 400 : 100;

                    force.addComponents(0, maxSpeed);
                }

                // Analog input is only used without digital input
                if (force.isZero())
                {
                    // Each analog axis uses the same strengths as the digital inputs, scaled by
                    // value over 127. A throttle of 64 on a goal row gives 64 * 400 / 127 = 201.
                    if (t.steerInput != 0)
                    {
                        force.addComponents(t.steerInput * traction / 127, 0);
                    }

                    if (t.throttleInput < 0)
                    {
                        if (holding)
                        {
                            if (vel.y < 0)
                            {
                                force.addComponents(0, -t.throttleInput * -350 / 127);
                            }
                            else if (!vel.isZero())
                            {
                                int sideways = vel.x < 0 ? -vel.x : vel.x;

                                force.addComponents(0, -t.throttleInput * (int) (-350L * sideways / vel.length()) / 127);
                            }
                        }
                        else if (!t.hasGoal)
                        {
                            force.addComponents(0, -t.throttleInput * -100 / 127);
                        }
                    }

                    if (t.throttleInput > 0)
                    {
                        int maxSpeed = (t.hull.controlFlags & 2) != 0 ? 500 : t.hasGoal ? 400 : 100;

                        force.addComponents(0, t.throttleInput * maxSpeed / 127);
                    }
                }

                // Flag pushes are added after the analog step, so they never suppress analog
                // input.
                if ((t.inputFlags & 0x82) != 0)
                {
                    force.addComponents(150, 0);
                }

                if ((t.inputFlags & 0x44) != 0)
                {
                    force.addComponents(-150, 0);
                }

                if ((t.inputFlags & 0xC0) != 0)
                {
                    force.addComponents(0, -350);
                }
                else if ((t.inputFlags & 0x08) != 0)
                {
                    force.addComponents(0, -700);
                }

                // Difficulty 1 scales the summed force by 1945, and difficulties 2 and 3 by 1331.
                // Difficulty 0 keeps it unscaled.
                if (t.difficulty == 1)
                {
                    force.scale(1945);
                }
                else if (t.difficulty == 2 || t.difficulty == 3)
                {
                    force.scale(1331);
                }

                // Every movable particle gets the same force. Particles flagged with bit 1 or 4,
                // or with maximal mass, are skipped.
                if (!force.isZero())
                {
                    Body b = t.hull;
                    Point movement = force;

                    int len = b.particles.length;

                    for (int i = 0; i < len; ++i)
                    {
                        Edge p = b.particles[i];

                        // Particles flagged with bits 1 or 4, or with mass at
                        // Integer.MAX_VALUE, receive no drive force.
                        if ((p.flags & 5) != 0 || p.mass == Integer.MAX_VALUE)
                        {
                            continue;
                        }

                        p.force.x += movement.x;
                        p.force.y += movement.y;
                    }
                }

                // Turn the body around its center
                if ((t.hull.controlFlags & 1) != 0)
                {
                    // Digital turn input: x is -1 for left or flag 0x20 and 1 for right or flag
                    // 0x10, with left winning. y is -1 for reverse and 1 for forward. The analog
                    // stick is the fallback when both are 0.
                    Point turnInput = new Point
                    (
                        (!t.turnLeft && (t.inputFlags & 0x20) == 0) ?
                        (!t.turnRight && (t.inputFlags & 0x10) == 0) ? 0 : 1 : -1,
                        t.reversing ? -1 : t.forward ? 1 : 0
                    );

                    boolean analog = false;

                    if (turnInput.isZero())
                    {
                        turnInput.set(t.steerInput, t.throttleInput);
                        analog = true;
                    }

                    // With only reverse held (turnInput 0, -1), turning happens only while
                    // vel.y <= 0, because the last clause cannot hold when vel.y is positive.
                    if (!turnInput.isZero() && !vel.isZero() && (turnInput.x != 0 || turnInput.y != -1 || vel.y <= 0 || vel.x >= vel.y && vel.x <= -vel.y))
                    {
                        // The sign of the cross product of velocity and input picks the rotation
                        // direction. Its sign is inverted, and a zero cross gives no turn.
                        int dir = vel.cross(turnInput);
                        dir = (dir > 0) ? -1 : (dir < 0) ? 1 : 0;

                        Point center = t.hull.getCenter();

                        int max;

                        // Analog turns scale by the stick vector's length over 127. A length of
                        // 127 gives the same max as a digital press, and 64 gives about half.
                        if (analog)
                        {
                            max = turnInput.length() * (dir * (!holding && t.hull.isResting() ? 200 : 300)) / 127 << 10;
                        }
                        else
                        {
                            // The strength is 200 when not holding and the hull is resting, and
                            // 300 otherwise. It is shifted up 10 bits before the per-particle
                            // division.
                            max = dir * (!holding && t.hull.isResting() ? 200 : 300) << 10;
                        }

                        int len = t.hull.particles.length;

                        for (int i = 0; i < len; ++i)
                        {
                            Edge p = t.hull.particles[i];

                            // (px, py) is the particle's offset from center rotated a quarter
                            // turn, so the push is tangential. Particles on either center axis are
                            // skipped, which also avoids a zero length.
                            int px = -p.position.y + center.y;
                            int py = p.position.x - center.x;

                            if (px == 0 || py == 0)
                            { continue; }

                            // Dividing by the offset length makes every particle's push about max
                            // shifted down by 10, whatever its distance: about 300 each for a
                            // digital turn.
                            int push = max / Geometry.approxLength(px, py);

                            p.force.x += px * push >> 10;
                            p.force.y += py * push >> 10;
                        }
                    }
                }

                // Clear input flags to avoid persistent input
                t.inputFlags = 0;
            }

            // Outside save 32, a hull whose spin magnitude falls below half its radius takes
            // 102400 damage, the full starting health.
            if (world.saveIndex != 32)
            {
                int spin = hull.getSpin();

                if (spin < 0)
                {
                    spin = -spin;
                }

                if (spin < hull.radius >> 1)
                {
                    takeDamage(102400);
                }
            }
        }
        else if (state == 1)
        {
            // Dead
            hull.dirty = true;

            // The hull's bounds and constraints are still updated after death, so the loose pieces
            // stay consistent.
            hull.updateBounds();
            hull.solveConstraints();

            // Each check increments idleTicks separately, so when both apply it advances two per
            // tick.
            // Two phones play on while the other player's blob lives; once both are dead the host
            // restarts the level, and command 1 restarts it on the joining phone.
            if ((world.mode == 1 || world.mode == 2 && world.groups[playerIndex == 0 ? 1 : 0].isDead()) && idleTicks++ >= 100)
            {
                // Team 0 requests nextState 2. A difficulty-3 team-1 tank instead shows message
                // 129 on each such tick while the local player's tank is alive and outside the
                // base.
                if (team == 0)
                {
                    world.nextState = 2;

                    if (world.mode == 2)
                    {
                        world.pendingCommand = 1;
                    }
                }
                else if (difficulty == 3 && world.groups[world.localIndex].state == 0 && !world.groups[world.localIndex].inBase)
                {
                    player.say(129);
                }
            }

            // Game types 4 and 5 award a round once idleTicks passes 50. The point goes to the
            // other player's slot, and in mode 2 command 3 is set for the joining phone.
            if ((world.gameType == 4 || world.gameType == 5) && idleTicks++ >= 50)
            {
                world.nextState = 5;

                if (world.mode == 2)
                {
                    world.pendingCommand = 3;
                }

                world.slot = playerIndex == 0 ? 1 : 0;
                world.cooldowns[world.slot]++;
            }
        }
        else if (state == 2)
        {
            // State 2 lasts 10 ticks and then returns to 0. render grows a disc from recoverTicks
            // meanwhile.
            recoverTicks++;

            if (recoverTicks == 10)
            {
                recoverTicks = 0;
                state = 0;
            }
        }

        // Bullets exist only at rank above 1 or on save 11, and the same condition gates them in
        // takeDamage and render.
        if (player.rank > 1 || world.saveIndex == 11)
        {
            // Update bullets
            for (int i = 0; i != bulletCount; ++i)
            {
                int[] states = bulletStates[i];

                // An off-screen bullet jumps straight to fade step 3. The increment below makes it
                // 4, so it is removed on the same tick.
                if ((world.mode == 1 && !Geometry.intersects(player.viewport, bullets[i].getBounds())) || (world.mode == 2 && !player.isInView(bullets[i].getBounds())))
                {
                    states[0] = 30;
                    states[1] = 3;
                }

                // Age 30 marks fading. The fade step counts up and the bullet is removed at 4.
                if (states[0] == 30)
                {
                    states[1] += 1;

                    if (states[1] == 4)
                    {
                        world.mapBuilder.remove(bullets[i].handle);

                        bulletCount -= 1;

                        // The last live slot's Hitbox and states are copied into this slot, and i
                        // steps back so the moved bullet is processed in this tick too.
                        if (i != bulletCount)
                        {
                            bullets[i] = bullets[bulletCount];
                            states[0] = bulletStates[bulletCount][0];
                            states[1] = bulletStates[bulletCount][1];
                        }

                        bullets[bulletCount] = null;
                        i -= 1;
                    }
                }
                else
                {
                    int age = states[0];

                    // states[0] counts each bullet's age. It waits at 29 until the bullet's
                    // particle has flag 1, then reaches 30 and fades for four ticks.
                    if (age >= 29 && (bullets[i].edge.flags & 1) == 0)
                    {
                        continue;
                    }

                    states[0] += 1;
                }
            }

            // reloadTicks of 2 from takeDamage means no new bullets spawn until two updates have
            // passed.
            if (reloadTicks > 0)
            {
                reloadTicks -= 1;
            }
        }
        // Cleared last, so a damage flag set during this tick counts only until the end of this
        // tick.
        damagedThisTick = false;
    }

    /**
     * Lowers health by factor, breaks the hull at zero for tanks that may die, and spawns one
     * bullet per 1024 of damage. It does nothing while the renderer is paused.
     */
    public void takeDamage(int factor)
    {
        if (world.renderer.paused)
        {
            return;
        }

        if (playerIndex == world.localIndex)
        {
            world.app.vibrate(Main.vibrationLength / 2);
        }
        // render flashes the hull red for these two frames.
        recoverTicks = 2;

        health -= factor;

        if (health <= 0)
        {
            health = 0;

            Tank t = this;

            // Only a live tank can break. Team-1 tanks of difficulty 1 or 2 stay at 0 health
            // without breaking.
            if (t.state == 0 && (t.team != 1 || (t.difficulty == 0 || t.difficulty == 3)))
            {
                if (Geometry.intersects(t.player.viewport, t.hull.getBounds()))
                {
                    t.world.app.playSound(4, false);
                }

                t.state = 1;
                t.idleTicks = 0;

                // Break the body into loose pieces
                t.world.mapBuilder.remove(t.hull);

                int len = t.hull.particles.length;

                for (int i = 0; i < len; ++i)
                {
                    // Each particle becomes its own Hitbox with radius 4096 and is registered
                    // separately. spawnAt later removes them particle by particle.
                    Hitbox m = new Hitbox(t.hull.particles[i], 1024 * 4);

                    // Pieces from player tanks and difficulty-0 tanks get kind 6. Other team-1
                    // pieces keep the Hitbox default.
                    if (t.team != 1 || t.difficulty == 0)
                    {
                        m.kind = 6;
                    }
                    m.owner = t;
                    t.world.mapBuilder.add(m);
                }

                // The piece count matches the ring's particle count.
                t.pieceCount = len;
            }
        }

        // Spawning waits until reloadTicks, set to 2 here, has been counted down by update.
        if ((player.rank > 1 || world.saveIndex == 11) && reloadTicks == 0)
        {
            reloadTicks = 2;

            // One bullet per 1024 of damage, with at least one. 2048 gives 2, and 102400 gives
            // 100, capped by the free slots out of 16.
            int count = factor >> 10;

            if (count == 0)
            {
                count = 1;
            }

            int[] bounds = this.hull.getBounds();

            for (int i = 0; bulletCount != 16 && i < count; ++i)
            {
                // Bullets spawn inside the hull bounds, inset 5 pixels on three sides and 10 at
                // the bottom. lastPosition is offset from position by up to 3 pixels in x and 2
                // to 3 in y.
                Edge p = new Edge(new Point(Geometry.randomInt(bounds[0] + 5 * 1024, bounds[2] - 5 * 1024), Geometry.randomInt(bounds[1] + 5 * 1024, bounds[3] - 10 * 1024)), 1024 * 2);

                p.lastPosition.x = p.position.x + Geometry.randomInt(-3 * 1024, 3 * 1024);
                p.lastPosition.y = p.position.y + Geometry.randomInt(2 * 1024, 3 * 1024);

                bullets[bulletCount] = new Hitbox(p, 1024 * 5);
                bullets[bulletCount].mapOnly = true;

                this.world.mapBuilder.add(bullets[bulletCount]);

                bulletStates[bulletCount][0] = 0;
                bulletStates[bulletCount][1] = 0;

                bulletCount += 1;
            }
        }
    }

    /**
     * Draws bullets, then the tank according to state. Alive means filled shape, eyes, outline and
     * face. Dead means loose pieces. State 2 means a growing disc. It also advances the flash,
     * icon and heading counters.
     */
    public void render(Graphics g)
    {
        // Render bullets
        if (player.rank > 1 || world.saveIndex == 11)
        {
            g.setColor(74, 0, 0);

            for (int i = 0; i != bulletCount; ++i)
            {
                int screenX = this.bullets[i].edge.position.x >> 10;
                int screenY = this.bullets[i].edge.position.y >> 10;

                if (bulletStates[i][0] == 30)
                {
                    // Fading bullets shrink with the step: steps 0, 1, 2 and 3 give radii 4, 3, 2
                    // and 1.
                    int radius = 5 * (5 - bulletStates[i][1]) / 6 << 10 >> 10;

                    g.fillArc(screenX - radius, screenY - radius, radius << 1, radius << 1, 0, 360);
                }
                else
                {
                    // Bullets older than 15 ticks switch from image 118 to 129.
                    g.drawImage(world.renderer.getImage(bulletStates[i][0] > 15 ? 129 : 118), screenX, screenY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }

        if (state == 0)
        {
            // On a goal row at rank above 1, with scene flag 1 clear, debris spawns at the center
            // when the random roll returns 0.
            if (hasGoal && player.rank > 1 && (player.flags & 1) == 0 && Geometry.randomInt(0, 1) == 0)
            {
                Point center = hull.getCenter();
                player.spawnDebris(center.x >> 10, center.y >> 10, 0, 2);
            }

            if (flashStep == -1)
            {
                int relativeAngle = 1647099 - heading;

                // A flash may start only after the delay, with controlFlags bit 1 set and the
                // heading within 183011 of 1647099.
                if (flashDelay == 0 && (hull.controlFlags & 1) != 0 && relativeAngle < 183011 && relativeAngle > -183011)
                {
                    int momentum = 0;

                    // Speed is measured only in mode 1. In other modes momentum stays 0, which
                    // always passes the slow check.
                    if (world.mode == 1)
                    {
                        momentum = hull.velocity().scaledLengthSquared();
                        speed = momentum;
                    }

                    // When randomInt(0, 2) returns 0 the sequence starts. Any other roll waits 5
                    // more frames.
                    if (momentum < 1 * 1024)
                    {
                        if (Geometry.randomInt(0, 2) == 0)
                        {
                            flashStep = 0;
                        }
                        else
                        {
                            flashDelay = 5;
                        }
                    }
                }
            }
            else
            {
                // After step 4 the sequence ends, the 20-frame delay restarts and the heading
                // resets.
                flashStep += 1;

                if (flashStep == 5)
                {
                    flashStep = -1;
                    flashDelay = 20;
                    heading = 1647099;
                }
            }

            if (flashDelay > 0)
            {
                flashDelay -= 1;
            }

            // Stun raises iconIndex to 1 over two frames. After stun it falls back one per frame
            // before any other icon logic runs.
            if (stunTicks > 0)
            {
                heading = 1647099;
                iconPhase = -1;

                if (iconIndex < 1)
                {
                    iconIndex += 1;
                }
            }
            else if (iconIndex > -1)
            {
                iconIndex -= 1;
            }
            else if (iconPhase == -1 && (hull.controlFlags & 1) == 0)
            {
                // With controlFlags bit 1 clear and the heading within 253399 of 1647099, two
                // frames in a row start the icon phase.
                int difference = 1647099 - heading;

                if (difference < 253399 && difference > -253399)
                {
                    idleTicks += 1;

                    if (idleTicks == 2)
                    {
                        iconPhase = 0;
                        idleTicks = 0;
                    }
                }
            }
            else if (iconPhase < 2 && iconPhase > -1)
            {
                // Phases 0..2 play forward one per frame.
                iconPhase += 1;
            }
            else if (iconPhase == 2 && (hull.controlFlags & 1) != 0)
            {
                // Phase 2 holds until controlFlags bit 1 is set, then the reverse half starts.
                iconPhase = 3;
            }
            else if (iconPhase > 2)
            {
                // Phases 3..5 play back, and reaching 6 ends the sequence.
                iconPhase += 1;

                if (iconPhase == 6)
                {
                    iconPhase = -1;
                    idleTicks = 0;
                }
            }
            else
            {
                idleTicks = 0;
            }

            // While any icon or hit image shows, the heading stays at 1647099, so easing restarts
            // from there afterwards.
            if (iconPhase != -1 || iconIndex != -1 || frame != -1)
            {
                heading = 1647099;
            }
            else if (flashStep == -1)
            {
                // Smoothly turn the heading towards the direction of movement
                Point velocity;
                if ((velocity = hull.getVelocity()).isZero())
                {
                    velocity.y = 1024;
                }

                // A still hull uses velocity (0, 1024), so the heading eases toward that angle.
                int angle = velocity.angle();

                if (heading == Integer.MAX_VALUE)
                {
                    heading = angle;
                }
                else
                {
                    int difference;

                    // The difference is brought into the range ±3294198 by adding or subtracting
                    // 6588397, so the heading moves the shorter way around.
                    if ((difference = angle - heading) < -3294198)
                    {
                        difference += 6588397;
                    }
                    else if (difference > 3294198)
                    {
                        difference -= 6588397;
                    }

                    // The heading moves one sixth of the way each frame. From 0 toward 600000 it
                    // becomes 100000.
                    heading = Geometry.wrapAngle(heading + difference / 6);
                }
            }

            // Triangulated from the live particles so the fill follows the deformed hull.
            shape.triangulate(hull.particles, hull.getCenter());

            int trailColor;

            // Team-1 tanks use grey. Others use their player's color.
            if (team == 1)
            {
                trailColor = 0xFF999999;
            }
            else
            {
                trailColor = teamColors[playerIndex];
            }

            // Flash when hit
            if (recoverTicks > 0)
            {
                // frame goes -1, 0, 1, 2, then wraps to 0. The two frames after a hit show bright
                // red and then darker red.
                if (frame++ == 2)
                {
                    frame = 0;
                }

                int[] colorTable = new int[]
                    {
                        0xFFFF0000,
                        0xFFB10000,
                        0xFF5A0000,
                    };

                trailColor = colorTable[frame];

                recoverTicks -= 1;
            }
            else
            {
                frame = -1;
            }

            shape.fillShape(g, trailColor);

            // Draw eyes looking at the nearest reachable item
            try
            {
                // Eyes are drawn only at rank above 1 and not during a hit flash. Any exception in
                // this block skips the eyes for the frame and the rest of render continues.
                if (player.rank > 1 && frame == -1)
                {
                    Graphics g2 = g;
                    Tank t = this;

                    Point center = t.hull.getCenter();
                    int tileX = center.x >> 15;
                    int tileY = center.y >> 15;
                    byte ground;

                    // The center must be on the map, and its layer-0 tile must be non-negative and
                    // not marked as a hazard.
                    if (tileX >= 0 && tileY >= 0 && tileX < t.world.mapWidth && tileY < t.world.mapHeight && ((ground = t.world.tileGrid[0][tileX][tileY]) > -1 && !GameSession.tileHazard[ground]))
                    {
                        int len = t.hull.particles.length;

                        boolean found = false;
                        int foundX = -1;
                        int foundY = 0;

                        // Update only upon moving to another tile
                        if (t.lastTileX == tileX && t.lastTileY == tileY)
                        {
                            // A cache hit reuses the last target without searching while the
                            // center stays on the same tile.
                            found = true;
                            foundX = t.lastTargetX;
                            foundY = t.lastTargetY;
                        }
                        else
                        {
                            // The search covers up to 8 tiles in each direction, clamped to the
                            // map. It looks for layer-0 tiles 8, 9 or 30, or layer-2 tile 37, that
                            // canSee reports visible from the center.
                            int offset = 8;

                            int minDist = Integer.MAX_VALUE;

                            int leftLimit = tileX - offset;
                            int upperLimit = tileY - offset;
                            int rightLimit = tileX + offset;
                            int lowerLimit = tileY + offset;

                            leftLimit = (leftLimit < 0) ? 0 : leftLimit;
                            upperLimit = (upperLimit < 0) ? 0 : upperLimit;
                            rightLimit = (rightLimit >= t.world.mapWidth) ? t.world.mapWidth - 1 : rightLimit;
                            lowerLimit = (lowerLimit >= t.world.mapHeight) ? t.world.mapHeight - 1 : lowerLimit;

                            for (int j = leftLimit; j <= rightLimit; ++j)
                            {
                                for (int k = upperLimit; k <= lowerLimit; ++k)
                                {
                                    byte value = t.world.tileGrid[0][j][k];

                                    if ((value == 8 || value == 9 || value == 30 || t.world.tileGrid[2][j][k] == 37) && t.player.canSee(center.x, center.y, j << 15, k << 15))
                                    {
                                        int dx = j - tileX;
                                        int dy = k - tileY;

                                        int dist = dx * dx + dy * dy;

                                        // Pick closest one
                                        if (dist < minDist)
                                        {
                                            // The strict comparison keeps the first tile found
                                            // among those at equal squared distance.
                                            found = true;
                                            foundX = j;
                                            foundY = k;
                                            minDist = dist;
                                        }
                                    }
                                }
                            }
                        }

                        // Theme 2 falls back to a point 2 tiles left and 4 up. A column of -1
                        // becomes -2.
                        if (t.player.theme == 2 && !found)
                        {
                            foundX = (center.x >> 15) - 2;
                            foundY = (center.y >> 15) - 4;

                            foundX = (foundX == -1) ? -2 : foundX;

                            found = true;
                        }

                        // The cache is written only here, so only found targets are ever reused.
                        if (found)
                        {
                            t.lastTileX = tileX;
                            t.lastTileY = tileY;
                            t.lastTargetX = foundX;
                            t.lastTargetY = foundY;

                            // Get direction
                            int dx = (foundX << 15) + 16384 - center.x;
                            int dy = (foundY << 15) + 16384 - center.y;

                            int length = Geometry.approxLength(dx, dy);

                            // Direction to the target tile's center, scaled to length 1024.
                            int x = (int) ((((long) dx) << 10) / length);
                            int y = (int) ((((long) dy) << 10) / length);

                            // Color comes from the scene theme and team in paletteTable.
                            g2.setColor(Tank.paletteTable[t.player.theme][t.team][0], Tank.paletteTable[t.player.theme][t.team][1], Tank.paletteTable[t.player.theme][t.team][2]);

                            // The three trailing indices start at the last three particles, so the
                            // first edge checked wraps around the ring.
                            int ahead = len - 1;
                            int prevA = len - 2;
                            int ant = len - 3;

                            // Draw on the outline edge that faces the target
                            for (int j = 0; j < len; ++j)
                            {
                                Point p0 = t.hull.particles[j].position;
                                Point p1 = t.hull.particles[ahead].position;
                                Point p2 = t.hull.particles[prevA].position;
                                Point p3 = t.hull.particles[ant].position;

                                // (px, py) is a perpendicular of the edge from p2 to p1. The dot
                                // test drops edges whose perpendicular does not point toward the
                                // target.
                                int px = p1.y - p2.y;
                                int py = p2.x - p1.x;

                                if (px * x + py * y <= 0)
                                {
                                    ant = prevA;
                                    prevA = ahead;
                                    ahead = j;
                                    continue;
                                }

                                // Sign checks against the neighbours p0 and p3 drop edges where
                                // the outline turns the other way on either side.
                                if ((py * (p0.x - p1.x) - px * (p0.y - p1.y)) > 0)
                                {
                                    ant = prevA;
                                    prevA = ahead;
                                    ahead = j;
                                    continue;
                                }

                                if ((py * (p2.x - p3.x) - px * (p2.y - p3.y)) > 0)
                                {
                                    ant = prevA;
                                    prevA = ahead;
                                    ahead = j;
                                    continue;
                                }

                                length = Geometry.approxLength(px, py);

                                px = (int) ((((long) px) << 10) / length);
                                py = (int) ((((long) py) << 10) / length);

                                // With both vectors at length 1024, facing is their cross product
                                // scaled back. Only edges within 341 of zero get an eye.
                                int facing = (px * y - py * x) >> 10;

                                if (facing < 341 && facing > -341)
                                {
                                    // The eye center sits 5 pixels from the edge midpoint, against
                                    // the perpendicular.
                                    int screenX = ((p1.x + p2.x) >> 1) - px * 5;
                                    int screenY = ((p1.y + p2.y) >> 1) - py * 5;

                                    if (px < 0)
                                    {
                                        px = -px;
                                    }
                                    if (py < 0)
                                    {
                                        py = -py;
                                    }
                                    // Each radius runs from 2 to 10 depending on that axis of the
                                    // perpendicular. An edge with perpendicular (0, 1024) gives
                                    // width 10 and height 2.
                                    int wt = (8 * (1024 - px) >> 10) + 2;
                                    int ht = (8 * (1024 - py) >> 10) + 2;
                                    g2.fillArc((screenX >> 10) - wt, (screenY >> 10) - ht, wt << 1, ht << 1, 0, 360);
                                }

                                // The indices advance on every path, so p1 through p3 always trail
                                // j.
                                ant = prevA;
                                prevA = ahead;
                                ahead = j;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {}

            if (team == 1)
            {
                // Team-1 outlines are colored by steer mode: dark grey in mode 0, light grey in
                // mode 2, brown otherwise.
                hull.draw(g, Point.ZERO, (prevSteerMode == 0) ? 0x5D5D5D : (prevSteerMode == 2) ? 0xCCCCCC : 0xA5530B);
            }
            else
            {
                int powerColor;

                // Player outline colors depend on steer mode, theme and rank.
                if (prevSteerMode == 1)
                {
                    powerColor = (player.theme == 2) ? 0xA77C15 : 0x83610F;
                }
                else if (prevSteerMode == 2)
                {
                    powerColor = (player.theme == 2) ? 0xBBBBBB : (player.rank == 0) ? 0x888888 : 0x636363;
                }
                else
                {
                    powerColor = (player.rank == 0) ? 0x363636 : 0x000000;
                }

                hull.draw(g, Point.ZERO, powerColor);
            }

            Point center = hull.getCenter();

            // The face image is placed at the center minus a Point built from heading and 3072,
            // then shifted to pixels.
            Point contact = center.minus(new Point(heading, 3072L, false));

            contact.x >>= 10;
            contact.y >>= 10;

            // Face priority: hit image, then stun icon, then idle phase, then flash, then the
            // heading-rotated tank image.
            if (frame != -1)
            {
                g.drawImage(world.renderer.getImage(team == 1 ? 525 : 125), center.x >> 10, (center.y >> 10) - 1, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(world.renderer.getImage(126 + frame), center.x >> 10, (center.y >> 10) - 20, Graphics.VCENTER | Graphics.HCENTER);
            }
            else if (iconIndex != -1)
            {
                g.drawImage(world.renderer.getImage(team == 1 ? 529 + iconIndex : 123 + iconIndex), center.x >> 10, center.y >> 10, Graphics.VCENTER | Graphics.HCENTER);
            }
            else if (iconPhase != -1)
            {
                // The reverse half of the phase reuses images backwards: phases 3, 4 and 5 show 2,
                // 1 and 0.
                int index = iconPhase < 3 ? iconPhase : 5 - iconPhase;

                g.drawImage(world.renderer.getImage(team == 1 ? index + 526 : index + 120), center.x >> 10, (center.y >> 10) + 1, Graphics.VCENTER | Graphics.HCENTER);
            }
            else
            {
                if (flashStep != -1)
                {
                    if (flashStep != 2)
                    {
                        g.drawImage(world.renderer.getImage((flashStep != 0 && flashStep != 4) ? (team == 1 ? 524 : 119) : (team == 1 ? 516 : 110)), contact.x, contact.y, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    // Returning here skips drawTank for the whole flash. Step 2 draws nothing at
                    // all.
                    return;
                }

                // Needs loadImages to have run. The angle is passed relative to 1647099.
                Renderer.drawTank(g, images[team], contact, heading - 1647099);
            }
        }
        else if (state == 1)
        {
            // Draw the loose pieces
            int len = hull.particles.length;

            // Pieces whose particle has flag 0x10 are not drawn.
            for (int i = 0; i < len; ++i)
            {
                Edge p = hull.particles[i];

                if ((p.flags & 0x10) != 0)
                {
                    continue;
                }

                int x = p.position.x >> 10;
                int y = p.position.y >> 10;

                // Team-1 pieces are grey discs. Other pieces use image 109.
                if (team == 1)
                {
                    g.setColor(0xFF999999);
                    g.fillArc(x - 4, y - 4, 8, 8, 0, 360);
                }
                else
                {
                    g.drawImage(world.renderer.getImage(109), x, y, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
        else if (state == 2)
        {
            // Same fill color choice as the live shape.
            if (team == 1)
            {
                g.setColor(0xFF999999);
            }
            else
            {
                g.setColor(teamColors[playerIndex]);
            }
            Point center = hull.getCenter();
            // The disc grows with recoverTicks: 1 gives radius 2, 5 gives 12 and 9 gives 21.
            int radius = recoverTicks * 24 / 10 << 10 >> 10;

            g.fillArc((center.x >> 10) - radius, (center.y >> 10) - radius, radius << 1, radius << 1, 0, 360);
        }
    }
}
