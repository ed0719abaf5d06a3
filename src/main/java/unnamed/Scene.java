package unnamed;

import com.hardwire.blob.Main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level being played: one tick of it in update(), its picture in draw().
 * <p>
 * Holds the camera (viewport), the level's script stage, the effects (score popups, bursts and
 * debris, in pixels), the countdown timer and the text on screen. Positions are fixed point (1024
 * a pixel, a cell is 32 pixels); the effects and draw() work in pixels.
 */
public final class Scene {
    /**
     * The level's script step, read and moved on by Tank and Unit; when the timer set by
     * setTimer() runs out the stage moves on by one.
     */
    public int stage;
    /** The visible rectangle {left, top, right, bottom}, fixed point. */
    public int[] viewport = new int[4];
    /** Detail: 0 no bursts or debris, 1 bursts, 2 bursts and debris. */
    public int rank = 2;
    /** The level's look, 0 to 2, set by the level loader. */
    public int theme;
    /** Index into backdrops of the backdrop shown behind the level. */
    public int backdrop;
    /** Image ids of the backdrops, drawn tiled behind the level when the Renderer has them. */
    public static int[] backdrops = { 96, 97, 98 };
    /** The theme each backdrop belongs to. */
    public static int[] backdropThemes = { 0, 1, 2 };
    /** The theme whose images the Renderer has loaded, -1 before any. */
    public int loadedTheme = -1;
    /**
     * Ticks since start(), counted at the end of each update().
     */
    public int frameCount;
    /** Ticks counted toward the level's end; GameSession ends the level once it passes 10. */
    public int endTimer;
    /** Set while GameSession waits for the other phone; draw() then shows it is waiting. */
    public boolean waiting;
    /** The achievements word of the "achi" record, kept by GameSession. */
    public int achievements;
    /** How often the tutorial's box hint has been shown. */
    public int hintCount;
    /**
     * Display bits read by Unit and Tank: 0x10 hides the units' indicators, bits 1 to 4 pick the
     * indicator frame, bit 0 stops Tank.render's drops. Nothing in the scene sets them.
     */
    public int flags;
    /** Offset of the Renderer's setMessage message. */
    public int offsetX;
    public int offsetY;

    Main app;
    GameSession game;

    /** Ticks left until the stage moves on, 0 when no timer runs. */
    private int timer;

    /** Ticks of a scripted level's opening (start). */
    private static final int OPENING_TICKS = 60;
    /**
     * The said text and the pickup text each stay until their tick count reaches 0 in update(),
     * then they are set to null.
     */
    private byte[][] sayLines;
    private int sayTicks;
    private String pickupText;
    private int pickupTicks;

    /**
     * The effects, one slot each: kind of slot (free, popup, burst, debris), position and speed in
     * fixed point, ticks left, ticks in all, and the popup's number or the burst's or debris'
     * kind.
     */
    private final byte[] effectSlot = new byte[MAX_EFFECTS];
    private final int[] effectX = new int[MAX_EFFECTS];
    private final int[] effectY = new int[MAX_EFFECTS];
    private final int[] effectSpeedX = new int[MAX_EFFECTS];
    private final int[] effectSpeedY = new int[MAX_EFFECTS];
    private final int[] effectTicks = new int[MAX_EFFECTS];
    private final int[] effectLife = new int[MAX_EFFECTS];
    private final int[] effectValue = new int[MAX_EFFECTS];

    /**
     * When all 64 slots are busy, a new effect replaces the one with the fewest ticks left instead
     * of being dropped.
     */
    static final int MAX_EFFECTS = 64;
    static final byte FREE = 0;
    static final byte POPUP = 1;
    static final byte BURST = 2;
    static final byte DEBRIS = 3;
    /**
     * A burst's rings grow 2 pixels a tick, so over 8 ticks the outer radius goes from 2 to 16.
     */
    static final int BURST_TICKS = 8;
    /**
     * Both durations turn into ticks through Main.redrawInterval: at 50 ms a tick, 4000 ms is 80
     * ticks and 2000 ms is 40.
     */
    static final int SAY_MILLIS = 4000;
    static final int PICKUP_MILLIS = 2000;

    /** Burst colours by kind: 0 dust, 1 rubble, 2 splash, 3 spare, 4 score, 5 health. */
    static final int[] burstColors = { 0xB0A080, 0x9C6B30, 0xC0E0FF, 0xFFFFFF, 0xFFD030, 0x40E060 };
    /** Debris colours by kind: 0 tile pieces, 1 spray at a row's surface, 2 drops off the blob. */
    static final int[] debrisColors = { 0x7A5230, 0xE0F0FF, 0x90C8FF };
    /** Debris fall per tick by kind, fixed point. */
    static final int[] debrisGravity = { 512, 384, 256 };
    /** Per theme: backdrop, background tiles, solid tiles and their top edge. */
    static final int[] backColors = { 0x24323F, 0x3A2E24, 0x1E2A1E };
    static final int[] groundColors = { 0x3C4854, 0x54442F, 0x2E3E2E };
    static final int[] solidColors = { 0x6E7A86, 0x8A6E50, 0x4E6A44 };
    static final int[] edgeColors = { 0x9AA6B2, 0xB0926E, 0x7A9A6A };
    /** Entity body colours by Entity.group. */
    static final int[] entityColors = { 0x9C6B30, 0x7A5230, 0x707070, 0x505050, 0x3060A0 };

    public Scene(Main app, GameSession game) {
        this.app = app;
        this.game = game;
    }

    /**
     * Readies a freshly loaded level: stage 0, no timer but a scripted level's opening, no effects
     * or text, counters at 0 and the camera on the local blob.
     */
    public final void start() {
        this.stage = 0;
        this.timer = 0;
        // Nothing else ends the opening stage 0 of these scripted levels (on 34 the blob takes no
        // input during it, on the others the boss waits): a timer does.
        int level = this.game.saveIndex;
        if (level == 20 || level == 23 || level == 28 || level == 34) {
            this.timer = OPENING_TICKS;
        }
        // clear() leaves stage and timer alone, so the opening timer set above survives it.
        this.clear();
        this.frameCount = 0;
        this.endTimer = 0;
        this.hintCount = 0;
        // The camera is placed now so the first draw() before any update() shows the blob and not
        // the old view.
        this.moveCamera();
    }

    /**
     * Removes the effects and the text on screen; the stage and the timer stay.
     */
    public final void clear() {
        for (int i = 0; i < MAX_EFFECTS; i++) {
            this.effectSlot[i] = FREE;
        }
        this.sayLines = null;
        this.sayTicks = 0;
        this.pickupText = null;
        this.pickupTicks = 0;
    }

    /**
     * One tick of the level. The joining phone (mode 4) takes the world and the zones from the
     * host's snapshots, so it runs neither here.
     */
    public final void update() {
        GameSession game = this.game;
        // A state change waits for its command to be sent (the host's command 3 ending a versus
        // or race round): the level stops, or Tank would end the round again.
        if (game.nextState != game.stateCode) {
            return;
        }
        // The builder runs only where the world is built; the joining phone takes the world from
        // the host.
        if (game.mapBuilder.active && game.mode != 4) {
            game.mapBuilder.update();
        }
        for (int i = 0; i < game.groups.length; i++) {
            game.groups[i].update();
        }
        // Unit.update may replace game.units (the tutorial), so the array is read anew each time.
        for (int i = 0; i < game.units.length; i++) {
            game.units[i].update();
        }
        for (int i = 0; i < game.gates.length; i++) {
            game.gates[i].update();
        }
        if (game.mode != 4) {
            for (int i = 0; i < game.zones.length; i++) {
                // active is cleared after every check, so a zone counts as occupied only on ticks
                // where it was set again since the previous check. onEnter and onLeave run only
                // when active and inside disagree.
                Zone zone = game.zones[i];
                if (zone.active) {
                    if (!zone.inside) {
                        zone.onEnter();
                    }
                } else if (zone.inside) {
                    zone.onLeave();
                }
                zone.active = false;
            }
        }
        this.moveCamera();
        this.updateEffects();
        // Zero means no timer. setTimer(60) moves the stage on during the 60th update() after it.
        if (this.timer > 0 && --this.timer == 0) {
            this.stage++;
        }
        if (this.sayTicks > 0 && --this.sayTicks == 0) {
            this.sayLines = null;
        }
        if (this.pickupTicks > 0 && --this.pickupTicks == 0) {
            this.pickupText = null;
        }
        // Counts every tick the local blob spends in the base; advance() adds to the same counter.
        if (game.groups[game.localIndex].inBase) {
            this.endTimer++;
        }
        this.frameCount++;
    }

    /**
     * Puts the viewport around the local blob's centre, kept inside the map; a map smaller than
     * the screen is centred.
     */
    private void moveCamera() {
        // Before a level's groups or the local hull exist there is nothing to follow, and the old
        // viewport stays.
        if (this.game.groups == null || this.game.groups[this.game.localIndex].hull == null) {
            return;
        }
        Point center = this.game.groups[this.game.localIndex].hull.getCenter();
        // Screen pixels are shifted by 10 and map cells by 15 (32 pixels of 1024), so both sides
        // are fixed point. A map 20 cells wide is 655360, which is 640 pixels.
        int width = Renderer.screenWidth << 10;
        int height = Renderer.screenHeight << 10;
        this.viewport[0] = clampView(center.x - (width >> 1), width, this.game.mapWidth << 15);
        this.viewport[1] = clampView(center.y - (height >> 1), height, this.game.mapHeight << 15);
        this.viewport[2] = this.viewport[0] + width;
        this.viewport[3] = this.viewport[1] + height;
    }

    private static int clampView(int start, int size, int mapSize) {
        if (size >= mapSize) {
            // The result is negative, which centres a small map. A 240-pixel screen over a
            // 160-pixel map gives -40 pixels, so the map starts 40 pixels in.
            return (mapSize - size) >> 1;
        }
        if (start < 0) {
            return 0;
        }
        if (start > mapSize - size) {
            return mapSize - size;
        }
        return start;
    }

    /**
     * Starts a countdown of ticks; when it runs out the stage moves on by one (the tutorial's
     * pause after the runner falls, the boss levels' pause before the next step).
     */
    public final void setTimer(int ticks) {
        this.timer = ticks;
    }

    /**
     * The tutorial's last step: Tank calls it every tick once the tutorial stage reaches 3, and
     * each call counts toward the level's end as a tick in the exit area does.
     */
    public final void advance() {
        this.endTimer++;
    }

    /**
     * Shows text textId for a few seconds.
     */
    public final void say(int textId) {
        this.sayLines = this.app.saveSlots.textLines(textId);
        this.sayTicks = ticks(SAY_MILLIS);
    }

    /**
     * Tells that a collectible was found. spot is what Main.recordPickup gave for it, {found, total}
     * of the level, or null when the cell was not one of the level's pickup spots.
     */
    public final void showPickup(int[] spot) {
        // Shows {3, 5} as "3/5", and "+1" when there is no spot or it is too short.
        this.pickupText = spot != null && spot.length >= 2 ? spot[0] + "/" + spot[1] : "+1";
        this.pickupTicks = ticks(PICKUP_MILLIS);
    }

    /**
     * @return the number of ticks lasting about millis milliseconds
     */
    private static int ticks(int millis) {
        // A zero or negative redraw interval falls back to 50 ms, so the division never fails.
        return millis / (Main.redrawInterval > 0 ? Main.redrawInterval : 50);
    }

    /**
     * Shows the score popup "+points" at pixel (x, y), rising one pixel a tick for duration ticks.
     */
    public final void spawnEffect(int x, int y, int points, int duration) {
        // Coordinates come in pixels and are stored in fixed point; -1024 is one pixel up per
        // tick.
        int i = this.takeSlot();
        this.effectSlot[i] = POPUP;
        this.effectX[i] = x << 10;
        this.effectY[i] = y << 10;
        this.effectSpeedX[i] = 0;
        this.effectSpeedY[i] = -1024;
        // A duration below 1 becomes 1, so the slot is freed on the next update().
        this.effectTicks[i] = this.effectLife[i] = duration > 0 ? duration : 1;
        this.effectValue[i] = points;
    }

    /**
     * A ring of kind (see burstColors) growing from pixel (x, y); none at rank 0.
     */
    public final void spawnBurst(int x, int y, int kind) {
        if (this.rank == 0) {
            return;
        }
        int i = this.takeSlot();
        this.effectSlot[i] = BURST;
        this.effectX[i] = x << 10;
        this.effectY[i] = y << 10;
        this.effectSpeedX[i] = 0;
        this.effectSpeedY[i] = 0;
        this.effectTicks[i] = this.effectLife[i] = BURST_TICKS;
        this.effectValue[i] = kind;
    }

    /**
     * n small pieces of kind (see debrisColors) thrown up from pixel (x, y), at least one; only
     * at rank 2.
     */
    public final void spawnDebris(int x, int y, int n, int kind) {
        if (this.rank < 2) {
            return;
        }
        int count = n < 1 ? 1 : n;
        for (int k = 0; k < count; k++) {
            int i = this.takeSlot();
            this.effectSlot[i] = DEBRIS;
            this.effectX[i] = x << 10;
            this.effectY[i] = y << 10;
            // Sideways up to 3 pixels a tick either way, upward 1 to 5 pixels a tick, for 8 to 16
            // ticks.
            this.effectSpeedX[i] = Geometry.randomInt(-3072, 3072);
            this.effectSpeedY[i] = Geometry.randomInt(-5120, -1024);
            this.effectTicks[i] = this.effectLife[i] = Geometry.randomInt(8, 16);
            this.effectValue[i] = kind;
        }
    }

    /**
     * @return a free effect slot, or the one closest to its end when all are taken
     */
    private int takeSlot() {
        int oldest = 0;
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (this.effectSlot[i] == FREE) {
                return i;
            }
            // A free slot wins at once; among busy slots ties keep the lowest index.
            if (this.effectTicks[i] < this.effectTicks[oldest]) {
                oldest = i;
            }
        }
        return oldest;
    }

    private void updateEffects() {
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (this.effectSlot[i] == FREE) {
                continue;
            }
            // The count drops before the move, so an effect of n ticks moves n - 1 times and is
            // freed on its n-th update().
            if (--this.effectTicks[i] <= 0) {
                this.effectSlot[i] = FREE;
                continue;
            }
            this.effectX[i] += this.effectSpeedX[i];
            this.effectY[i] += this.effectSpeedY[i];
            if (this.effectSlot[i] == DEBRIS) {
                // Gravity changes the speed after the move, so it shows from the next tick. Debris
                // thrown at -5120 with gravity 512 rises 5 pixels, then 4.5, and so on.
                this.effectSpeedY[i] += debrisGravity[this.effectValue[i]];
            }
        }
    }

    /**
     * Whether a straight line between two fixed-point points passes only through cells of
     * tileGrid[1] that are empty or not solid; it is tested every quarter of a cell, and
     * outside the map nothing is seen.
     */
    public final boolean canSee(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        // A step every 8192 (8 pixels, a quarter cell) along the longer axis, plus one, so even a
        // zero-length line is tested. A 64-pixel line takes 9 steps.
        int steps = ((absX > absY ? absX : absY) >> 13) + 1;
        for (int i = 0; i <= steps; i++) {
            // The product is taken in long because dx * i can pass the int range on long lines.
            // '+' binds before '>>', so the whole point is shifted down to its cell. Both end
            // points are tested.
            int x = x0 + (int) ((long) dx * i / steps) >> 15;
            int y = y0 + (int) ((long) dy * i / steps) >> 15;
            if (x < 0 || y < 0 || x >= this.game.mapWidth || y >= this.game.mapHeight) {
                return false;
            }
            if (this.isSolid(this.game.tileGrid[1][x][y])) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether tile value blocks: the world's solid table (GameSession.tileSolid, handed
     *         to MapBuilder.build) where the world has it, else (the joining phone builds no
     *         world) every tile that is not empty
     */
    private boolean isSolid(byte value) {
        // Negative values mark empty cells and never block.
        if (value < 0) {
            return false;
        }
        boolean[] solid = this.game.mapBuilder.solidFlags;
        // Values past the end of the table do not block. Without a table, every non-negative tile
        // blocks.
        return solid == null || value < solid.length && solid[value];
    }

    /**
     * Whether bounds meets this phone's view or, on the hosting phone, the joining phone's.
     */
    public final boolean isInView(int[] bounds) {
        // viewBounds is null where there is no second view to cover.
        return Geometry.intersects(this.viewport, bounds)
            || this.game.viewBounds != null && Geometry.intersects(this.game.viewBounds, bounds);
    }

    /**
     * Paints the level as the camera sees it: backdrop, tiles, zones, gates, entities, units,
     * blobs, the open rows over them, the effects and the text.
     */
    public final void draw(Graphics g) {
        // The viewport is shifted down to pixels once; all world drawing below is in map pixels.
        int left = this.viewport[0] >> 10;
        int top = this.viewport[1] >> 10;
        int width = Renderer.screenWidth;
        int height = Renderer.screenHeight;
        // The solid fill comes first so the screen is covered even when the backdrop image is
        // missing.
        g.setColor(backColors[this.theme]);
        g.fillRect(0, 0, width, height);
        Image image = this.app.renderer.getImage(backdrops[this.backdrop]);
        if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
            // The backdrop scrolls at a quarter of the camera's speed.
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            for (int x = -((left >> 2) % imageWidth); x < width; x += imageWidth) {
                for (int y = -((top >> 2) % imageHeight); y < height; y += imageHeight) {
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        GameSession game = this.game;
        if (game.tileGrid != null && game.groups != null) {
            // The translation maps world pixels to the screen and is undone before the texts,
            // which use screen pixels.
            g.translate(-left, -top);
            // The order sets the stacking: background, solid tiles, then the world, the open rows
            // over it, then effects over everything.
            this.drawLayer(g, 0);
            this.drawLayer(g, 1);
            this.drawWorld(g);
            this.drawLayer(g, 2);
            this.drawEffects(g);
            g.translate(left, top);
        }
        this.drawTexts(g, width, height);
    }

    private void drawWorld(Graphics g) {
        GameSession game = this.game;
        for (int i = 0; i < game.zones.length; i++) {
            Zone zone = game.zones[i];
            int x = zone.cellX << 5;
            int y = zone.cellY << 5;
            // A triggered zone shows as a thin green bar, an untriggered one as a taller amber bar
            // above its cell.
            if (zone.isTriggered()) {
                g.setColor(0x60C030);
                g.fillRect(x + 4, y - 2, 24, 2);
            } else {
                g.setColor(0xE0A020);
                g.fillRect(x + 4, y - 5, 24, 5);
            }
        }
        for (int i = 0; i < game.gates.length; i++) {
            Solid body = game.gates[i].body;
            int x = body.position.x >> 10;
            int y = body.position.y >> 10;
            int w = body.width >> 10;
            int h = body.height >> 10;
            // Gates entirely outside the viewport are skipped; a gate touching the edge is still
            // drawn.
            if (x + w < this.viewport[0] >> 10 || x > this.viewport[2] >> 10
                || y + h < this.viewport[1] >> 10 || y > this.viewport[3] >> 10) {
                continue;
            }
            g.setColor(0x8A8A9A);
            g.fillRect(x, y, w, h);
            g.setColor(0x4A4A5A);
            g.drawRect(x, y, w - 1, h - 1);
        }
        for (int i = 0; i < game.multiTiles.length; i++) {
            Entity entity = game.multiTiles[i];
            if (entity.body != null && entity.body.particles != null
                && Geometry.intersects(this.viewport, entity.body.getBounds())) {
                entity.body.draw(g, Point.ZERO, entityColors[entity.group]);
            }
        }
        for (int i = 0; i < game.units.length; i++) {
            Unit unit = game.units[i];
            // Type 3 has no images (Unit.imageGroup -1), so it is never drawn.
            if (unit.state != 2 && Unit.imageGroup[unit.type] >= 0
                && Geometry.intersects(this.viewport, unit.getBounds())) {
                unit.draw(g);
            }
        }
        // Blobs are drawn after units and entities so they stay on top.
        for (int i = 0; i < game.groups.length; i++) {
            if (game.groups[i].hull != null) {
                game.groups[i].render(g);
            }
        }
    }

    /**
     * Draws the cells of a tileGrid layer that the camera sees as plain shapes: layer 0 the
     * background, layer 1 the solid tiles and items, layer 2 the open rows drawn over the rest.
     */
    private void drawLayer(Graphics g, int layer) {
        GameSession game = this.game;
        byte[][] cells = game.tileGrid[layer];
        // Shifting by 15 gives cells. The right and bottom cells are inclusive, because the
        // viewport edge usually falls inside a cell. A left edge at 100 pixels starts at cell 3.
        int fromX = this.viewport[0] >> 15;
        int fromY = this.viewport[1] >> 15;
        int toX = this.viewport[2] >> 15;
        int toY = this.viewport[3] >> 15;
        // Clamping keeps the loops inside the grid when a small map is centred or the view reaches
        // the map's end.
        if (fromX < 0) {
            fromX = 0;
        }
        if (fromY < 0) {
            fromY = 0;
        }
        if (toX >= game.mapWidth) {
            toX = game.mapWidth - 1;
        }
        if (toY >= game.mapHeight) {
            toY = game.mapHeight - 1;
        }
        for (int x = fromX; x <= toX; x++) {
            for (int y = fromY; y <= toY; y++) {
                byte value = cells[x][y];
                if (value < 0) {
                    continue;
                }
                int px = x << 5;
                int py = y << 5;
                if (layer == 0) {
                    g.setColor(groundColors[this.theme]);
                    g.fillRect(px, py, 32, 32);
                } else if (layer == 1) {
                    this.drawTile(g, value, px, py);
                } else {
                    // Open rows are striped so what lies in them shows through.
                    g.setColor(value == 36 ? 0x50C030 : value == 37 ? 0xC0C0C0 : 0x3070D0);
                    for (int line = 0; line < 32; line += 3) {
                        g.drawLine(px, py + line, px + 31, py + line);
                    }
                }
            }
        }
    }

    /**
     * One cell of layer 1: items by their ids (8 health, 9 score, 13 exit, 43 collectible, 70
     * message), harmful tiles as spikes, 14 as a breakable block, other solid tiles as blocks
     * and the remaining ones as outlines.
     */
    private void drawTile(Graphics g, byte value, int px, int py) {
        switch (value) {
            case 8: {
                g.setColor(0xE03030);
                g.fillRect(px + 12, py + 6, 8, 20);
                g.fillRect(px + 6, py + 12, 20, 8);
                return;
            }
            case 9: {
                g.setColor(0xFFD030);
                g.fillArc(px + 8, py + 8, 16, 16, 0, 360);
                g.setColor(0xFFF0A0);
                g.fillArc(px + 12, py + 12, 6, 6, 0, 360);
                return;
            }
            case 13: {
                g.setColor(0x30E060);
                g.drawRect(px + 2, py + 2, 27, 27);
                g.drawRect(px + 4, py + 4, 23, 23);
                return;
            }
            case 43: {
                g.setColor(0xE040E0);
                g.fillTriangle(px + 16, py + 4, px + 6, py + 16, px + 26, py + 16);
                g.fillTriangle(px + 16, py + 28, px + 6, py + 16, px + 26, py + 16);
                return;
            }
            case 70: {
                g.setColor(0x4080FF);
                g.fillRoundRect(px + 6, py + 6, 20, 20, 6, 6);
                g.setColor(0xFFFFFF);
                g.drawLine(px + 10, py + 12, px + 21, py + 12);
                g.drawLine(px + 10, py + 16, px + 21, py + 16);
                g.drawLine(px + 10, py + 20, px + 18, py + 20);
                return;
            }
            case 7:
            case 10:
            case 11:
            case 12:
            case 68:
            case 71:
            case 72: {
                g.setColor(0xC04040);
                for (int i = 0; i < 3; i++) {
                    // Three spikes, 11 pixels apart, rising from the cell's bottom to 14 pixels
                    // below its top.
                    g.fillTriangle(px + i * 11, py + 31, px + i * 11 + 10, py + 31, px + i * 11 + 5, py + 14);
                }
                return;
            }
            default:
                break;
        }
        // Tiles that do not block are drawn only as outlines, so what lies behind them stays
        // visible.
        if (!this.isSolid(value)) {
            g.setColor(edgeColors[this.theme]);
            g.drawRect(px, py, 31, 31);
            return;
        }
        g.setColor(solidColors[this.theme]);
        g.fillRect(px, py, 32, 32);
        g.setColor(edgeColors[this.theme]);
        g.drawLine(px, py, px + 31, py);
        // value is never negative here, because drawLayer skips negative cells before calling this
        // method.
        if (GameSession.tileAlwaysOpen[value]) {
            // A tile that breaks when hit hard shows cracks.
            g.setColor(groundColors[this.theme]);
            g.drawLine(px + 4, py + 6, px + 16, py + 18);
            g.drawLine(px + 16, py + 18, px + 26, py + 10);
            g.drawLine(px + 16, py + 18, px + 14, py + 28);
        }
    }

    private void drawEffects(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        for (int i = 0; i < MAX_EFFECTS; i++) {
            // Free slots fall through the default case, so their old positions are never drawn.
            int x = this.effectX[i] >> 10;
            int y = this.effectY[i] >> 10;
            switch (this.effectSlot[i]) {
                case POPUP: {
                    String text = "+" + this.effectValue[i];
                    g.setColor(0x000000);
                    g.drawString(text, x + 1, y + 1, Graphics.BOTTOM | Graphics.HCENTER);
                    g.setColor(0xFFE040);
                    g.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case BURST: {
                    // Life minus ticks left is the age, so the outer ring grows 2 pixels a tick.
                    // The inner ring is always half its radius.
                    int radius = 2 + ((this.effectLife[i] - this.effectTicks[i]) << 1);
                    g.setColor(burstColors[this.effectValue[i]]);
                    g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
                    radius >>= 1;
                    g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
                    break;
                }
                case DEBRIS: {
                    g.setColor(debrisColors[this.effectValue[i]]);
                    // A 3 by 3 square centred on the piece's pixel.
                    g.fillRect(x - 1, y - 1, 3, 3);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The said text at the bottom, the pickup message at the top and, while GameSession waits for
     * the other phone, three dots in the top right corner; all in screen pixels.
     */
    private void drawTexts(Graphics g, int width, int height) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        int lineHeight = font.getHeight();
        if (this.sayLines != null) {
            // The box sits 6 pixels above the bottom and grows upward with the number of lines.
            int y = height - this.sayLines.length * lineHeight - 6;
            g.setColor(0x202020);
            g.fillRect(0, y - 3, width, this.sayLines.length * lineHeight + 6);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < this.sayLines.length; i++) {
                // Text lines are stored as bytes and become Strings only when drawn.
                g.drawString(Renderer.text(this.sayLines[i]), width >> 1, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (this.pickupText != null) {
            g.setColor(0x000000);
            g.drawString(this.pickupText, (width >> 1) + 1, 5, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xE040E0);
            g.drawString(this.pickupText, width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.waiting) {
            // From 0 to 3 dots, each step lasting 300 ms, so the cycle repeats every 1.2 seconds.
            int dots = (int) (System.currentTimeMillis() / 300 % 4);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < dots; i++) {
                g.fillRect(width - 22 + i * 6, 6, 3, 3);
            }
        }
    }
}
