/*
 * Runs one pooled game actor whose behaviour is chosen by its numeric type rather than by
 * subclasses. A slot starts inactive (state 2), spawn fills it for a given type, update advances
 * its animation, physics reactions, targeting among game.groups and attacks once per tick, and
 * retire starts its death. draw reads the shared static image tables, so loadImages must run
 * before any spawned unit is drawn. Units also reuse each other through game.units: spare inactive
 * type 0 slots are consumed by setState, cannon fire and spawnMinion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single unit object. This is really multiple different things depending on the type
 * of unit, so it doesn't fit with the traditional OOP style of different behaviors for
 * each unit type. Instead, this has a type variable which selects different values for
 * many class elements.
 */
public final class Unit {
    /**
     * update and draw return at once for state 2, and the pool scans in setState and the firing
     * code treat an inactive type 0 unit as a spare slot.
     */
    public byte state; // 0 - walk, 1 - dying, 2 - inactive, 3 - run, 4 - shoot, 5 - explode, 6 - emerge
    /**
     * Positions are fixed point: shifting right by 10 gives pixels, as draw does, and by 15 gives
     * map cells.
     */
    public Hitbox sprite;
    /**
     * It is read by getBounds, by the turret and explosion drawing, and by the pair syncing in
     * update.
     */
    public Hitbox linkedSprite; // type 1 units have two hitboxes that are linked together
    /**
     * With the positions given at spawn this is -32768 (32 pixels at the >> 10 scale), because the
     * linked hitbox is placed 512 << 6 above the main one.
     */
    private int spriteOffset; // the linked hitboxes maintain a consistent distance between them 
    public boolean facingRight;
    /**
     * Taken from game.groups in update, dropped when dead or beyond sightRange, and cleared by
     * retire.
     */
    private Tank target; // group currently targeted for attacking or following
    private GameSession game; // master game object
    // image indexes, offset by 256 when loaded
    private static final int[][] imageIndexes = { {279, 280, 288, 293},
                                                    {218, 219, 230, 234, 227},
                                                    {238, -1, 239, 242, 248},
                                                    {251, -1, 256, 252, 304},
                                                    {297, 306},
                                                    {300},
    	};
    /**
     * Image counts per entry of imageIndexes, passed to loadImage and used by unloadImages as the
     * length of each run of indexes. Rows follow imageGroup and columns follow the animation index
     * from getAnimIndex.
     */
    private static final int[][] imageCounts = { {1, 8, 4, 4, 0},
                                                    {1, 8, 4, 4, 3},
                                                    {1, 0, 3, 6, 3},
                                                    {1, 0, 3, 4, 2},
                                                    {3, 2},
                                                    {4},
    	};
    /**
     * Frames per animation. draw only renders the main image while frame is below this, and update
     * wraps the frame or ends the death animation when it reaches this count. A count of 0 means
     * that animation is never drawn.
     */
    private static final byte[][] frameCounts = { {1, 8, 4, 4, 0},
                                                      {1, 8, 4, 4, 0},
                                                      {1, 0, 3, 6, 3},
                                                      {8, 0, 3, 4, 0},
                                                      {4, 0, 12, 2, 0},
                                                      {4, 0, 10, 0, 0},
    	};
    /**
     * Updates per frame. With delay 2, frameTick goes 1 then 2, the frame advances and the tick
     * resets and is bumped back to 1, so the frame advances every second update. Delays of 0 and 1
     * both advance on every update.
     */
    private static final byte[][] frameDelays = { {0, 2, 2, 4, 0},
                                                      {0, 2, 4, 6, 0},
                                                      {0, 0, 4, 4, 0},
                                                      {2, 0, 4, 4, 0},
                                                      {4, 0, 2, 0, 0},
                                                      {4, 0, 2, 0, 0},
    	};
    /**
     * Indexed by type, not by imageGroup. It gives the frame on which a shot lands or a spawn
     * happens, checked with frameTick == 1, which is the first update spent on that frame. Type 3
     * has -1, which never matches.
     */
    private static int[] fireFrames = { 3, 1, 4, -1, 2, 1, 1, };
    public byte frame;
    public byte frameTick;
    /**
     * Maps types 0 to 6 to rows 0, 1, 2, none, 3, 4 and 5 of the image and frame tables.
     */
    public static final int[] imageGroup = { 0, 1, 2, -1, 3, 4, 5 }; // units that share same animations
    public byte type;
    private static Image[][][] images;
    public boolean engaged; // set while the sprite overlaps an open row
    /**
     * Only mobile units step horizontally, switch between walk and run, or fall back to run when
     * the target leaves attack range.
     */
    private boolean mobile;
    /**
     * update counts it down and calls retire when it reaches 0. While it is not -1, shots and
     * retire also skip their sounds.
     */
    public int cooldown; // frames until the unit is retired (set to -1 for no timer)
    /**
     * For types other than 6 it falls by 1 each update down to 0. A type 5 unit starts shooting
     * only at 0, other non-cannon units need 0 to enter shoot, and a looping shoot animation drops
     * back to walk while it is above 0. For type 6 the sign selects a hanging or standing column
     * and the magnitude is the number of 32-pixel segments.
     */
    private int power; // delay counter; for type 6 the signed column height
    /**
     * The same array is returned on every call, so a later call overwrites values a caller still
     * holds.
     */
    private int[] bounds; // cached bounds returned by getBounds
    public boolean selected;
	
	/**
	 * Range tables are compared against Point.scaledLengthSquared() in the same fixed-point units as positions;
	 * -1 disables a range for type 3.
	 */
	private static final int[] sightRange = { 52428800, 1048576000, 
											  1048576000, -1,
											  Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
	/**
	 * Horizontal step per update in position units, so 500 is just under half a pixel. For type 4
	 * it is also the speed cap that sprite.height accelerates toward.
	 */
	private static final int[] moveSpeed = { 500, 400, 250, 0,
											 2764, 0, 0 };
	/**
	 * Squared-distance limits, compared with scaledLengthSquared, for entering and staying in the
	 * shoot state.
	 */
	private static final int[] attackRange = { 49152 << 6, 40960 << 6, Integer.MAX_VALUE, -1,
											   81920 << 6, Integer.MAX_VALUE, 49152 << 6 };
	/**
	 * Units stop approaching inside this range, a direct hit also needs the target inside it, and
	 * type 4 uses half of it as its follow distance.
	 */
	private static int[] chaseRange = { 1992294, 40960 << 6, 0, -1,
										98304 << 6, -1, 49152 << 6 };
	/**
	 * Per-update horizontal movement threshold that switches a unit between walk and run.
	 */
	private static final int[] retreatRange = { 500, 300, 200, 0,
												0, 0, 0 };
	/**
	 * Passed to Tank.takeDamage, indexed by type.
	 */
	public static final int[] damage = { 160 << 6, 320 << 6, 0, -1, 
										 40 << 6, 8 << 6, 8 << 6 };
	/**
	 * Maximum vertical movement in one update before the unit is retired by the ledge check. 48 <<
	 * 6 is 3072, which is 3 pixels. Types with 0 are retired by any vertical movement while the
	 * flags hold.
	 */
	private static final int[] ledgeHeight = { 48 << 6, 48 << 6, 0, -1,
											   0 << 6, 0, 0 };

    /**
     * Constructor - set into inactive state so it can be picked up as
     * spare unit when object are evaluated.
     */
	public Unit(GameSession game) {
        this.game = game;
	    // Inactive, so update and draw skip this unit until spawn replaces its type and hitboxes.
	    state = 2;
	}
	
	/**
	 * Populates the properties of the unit. This is used on spare units that have been initialized
	 * to make them take on the specific unit type.
	 * 
	 * @param    newType type of unit to create
	 * @param    pos position of unit as point coordinates
	 * @param    flag not used
	 */
	public final void spawn(byte newType, Point pos, boolean flag) {
	    // Resets everything a previous life left behind, because slots in game.units are reused.
	    type = newType;
	    state = 0;
	    facingRight = false;
        engaged = false;
	    sprite = linkedSprite = null;
	    frame = frameTick = 0;
	    // Callers that want a lifetime set cooldown after spawn returns, as the cannon and
	    // spawnMinion do.
	    cooldown = -1;
        power = 0;
	    
		// Type 4 returns early, so its hitbox never gets kind, owner or height 102 and is never
		// added to mapBuilder. This is why retire skips removing it. Its height starts at 0
		// because update uses it as a speed.
		if (type == 4) {
	        sprite = new Hitbox(new Edge(pos, 0 << 6), 39936);
	        sprite.height = 0;
	        mobile = false;
	        return;
		} else if (type == 0) {
	        sprite = new Hitbox(new Edge(pos, 96 << 6), 12288);
	        mobile = true;
		} else if (type == 1) {
	        // Shifts the spawn point down 3072 units (3 pixels) before building the pair.
	        pos.y += 48 << 6;
	        sprite = new Hitbox(new Edge(pos, 256 << 6), 13312);
	        // The linked hitbox sits 32768 units (32 pixels) above the main one. Its kind is 2,
	        // like single-hitbox units, while the main hitbox gets kind 5.
	        linkedSprite = new Hitbox(new Edge(pos.minus(new Point(0, 512 << 6)), 256 << 6), 14336);
            linkedSprite.kind = 2;
            linkedSprite.owner = this;
	        sprite.kind = 5;
	        sprite.owner = this;
            linkedSprite.height = 0;
            // The linked hitbox is registered here, and the main one is registered at the end of
            // spawn.
            if (game.mapBuilder != null && game.mapBuilder.active) game.mapBuilder.add(linkedSprite);
	        spriteOffset = linkedSprite.edge.position.y - sprite.edge.position.y; // used to maintain consistent offset
            // Each hitbox points to the other, and retire clears both links.
            linkedSprite.shadow = sprite;
            sprite.shadow = linkedSprite;
	        mobile = true;
		} else if (type == 2) {
	        sprite = new Hitbox(new Edge(pos, 1000000), 15360);
	        mobile = false;
        } else if (type == 5) {
            // Placed 32 pixels above the given point. power 40 holds off its first shot for 40
            // updates, since update only puts type 5 into shoot when power is 0.
            sprite = new Hitbox(new Edge(pos.minus(new Point(0, 512 << 6)), Integer.MAX_VALUE), 45056);
            sprite.height = 0;
            power = 40;
            mobile = false;
        } else if (type == 6) {
            // Placed 13 pixels up (208 << 6 = 13312) with height 0, which update then grows toward
            // 32 per unit of power. spawnMinion sets power after this call.
            sprite = new Hitbox(new Edge(pos.minus(new Point(0, 208 << 6)), Integer.MAX_VALUE), 13312);
            sprite.height = 0;
            mobile = false;
        }

		// Every single-hitbox type except 4 reaches this point, so each gets kind 2 and this unit
		// as owner.
		if (linkedSprite == null) { sprite.kind = 2; sprite.owner = this; }
        // Only types 0, 1 and 2 get height 102 here. Types 5 and 6 keep 0, because for them height
        // is a rise level or a column height.
        if (type != 5 && type != 6) sprite.height = 102;
        if (game.mapBuilder != null && game.mapBuilder.active) game.mapBuilder.add(sprite);
	}
	
	/**
	 * For type 6 the box spans the full column given by power, not the current height. With power
	 * 2 the top and bottom start at y + radius, and the top moves up (2 << 5) << 10 = 65536 units
	 * (64 pixels). With power -1 they start at y - radius, and the bottom moves down 32 pixels.
	 */
	public final int[] getBounds() {
		if (type == 6) {
			if (bounds == null) bounds = new int[4];
			bounds[0] = sprite.edge.position.x - sprite.radius;
			bounds[2] = sprite.edge.position.x + sprite.radius;
			bounds[3] = bounds[1] = sprite.edge.position.y + (sprite.radius * ((power < 0) ? -1 : 1));
			if (power < 0) bounds[3] += (-power << 5) << 10;
			else bounds[1] -= (power << 5) << 10;
			return bounds;
		}
		
		// Single-hitbox units return the hitbox's own array rather than the cached one.
		if (linkedSprite == null) return sprite.getBounds();
		if (bounds == null) bounds = new int[4];
		// A linked pair uses the upper hitbox's box, and for type 1 stretches its bottom 38 pixels
		// down to cover the main body.
		int[] linkedBounds = linkedSprite.getBounds();
		bounds[0] = linkedBounds[0];
		bounds[1] = linkedBounds[1];
		bounds[2] = linkedBounds[2];
		bounds[3] = linkedBounds[3];
		if (type == 1) bounds[3] += 38 << 10;
		return bounds;
	}
	
	/**
	 * Loads all of the image resources for the unit to memory.
	 * 
	 * @param    renderer renderer used to draw graphics elements
	 */
   	public static void loadImages(Renderer renderer) {
        // The outer array is created once. Later calls reload every group into it.
        if (images == null) images = new Image[imageIndexes.length][][];
        for (int i = 0; i < images.length; i ++) {
            // If the renderer has no image at the group's first index, the whole group is set to
            // null.
            if (renderer.getImage(256 + imageIndexes[i][0]) == null) images[i] = null;
            else {
                images[i] = new Image[imageIndexes[i].length][];
                for (int j = 0; j < images[i].length; j ++) {
	        	    if (imageIndexes[i][j] != -1) {
		                // The third argument is true only for groups 0 and 1.
		                images[i][j] = renderer.loadImage(256 + imageIndexes[i][j], imageCounts[i][j], (i < 2));
		        	}
				}
			}
        }
 	}
    
    /**
     * Unloads the images of one image group.
     */
    public static void unloadImages(Renderer renderer, int i) {
        // Each entry covers imageCounts consecutive indexes. For group 1, column 1 (base 219,
        // count 8), this unloads 475 through 482.
        for (int j = 0; j < imageIndexes[i].length; j ++) {
            if (imageIndexes[i][j] == -1) continue;
            for (int k = 0; k < imageCounts[i][j]; k ++) {
                renderer.unloadImage(256 + imageIndexes[i][j] + k);
            }
        }
    }
    
    /**
     * Determines which of the animations to use for the current state.
     * 
     * @return animation index to use.
     */
    private int getAnimIndex() {
        // The result indexes the columns of frameCounts, frameDelays and the image sheets. Column
        // 4 is the explosion, which update handles on its own timer.
        switch (state) {
        case 0: // walk
        case 6: // emerge 
            return 0;
        case 1:
            return 2; // death
        case 3: // run
            return 1;
        case 4:
            return 3; // shoot
        case 5: // explode
            return 4;
        default:
            return 0;
        }
    }
    
    /**
     * Changes the unit state.
     * 
     * @param    newState new state
     */
    public final void setState(byte newState) {
    	// type 2 and 5 units only start shooting while an inactive type 0 unit is available
    	if (game.mode != 4 && (type == 2 || type == 5) && newState == 4) {
    		// In modes other than 4, a cannon or type 5 asked to shoot first looks for an inactive
    		// type 0 slot to fire. Without one the state stays unchanged. A type 5 still gets
    		// power 100 here, which delays its next attempt by 100 updates. A cannon gets power 45
    		// only when a slot exists.
    		int found = 0;
    		int length = game.units.length;
    		for (int i = 0; i < length; i ++) {
    			if (game.units[i].state != 2) continue;
    			if (game.units[i].type == 0) {
    				found = 1;
    				break;
    			}
    		}
            if (type == 5) power = 100;
    		if (found != 0 && type == 2) power = 45;
    		if (found == 0) return;
    	}
        // Each state change restarts the animation from its first frame.
        state = newState;
        frame = frameTick = 0;
    }
    
    /**
     * @return whether the unit is dying, inactive or exploding
     */
    public final boolean isBusy() {
        return (state == 1 || state == 2 || state == 5);
    }
    
    /**
     * Draws the unit on the screen.
     * 
     * @param    graphics graphics instance of canvas to draw on
     */
    public final void draw(Graphics graphics) {
        // Inactive slots draw nothing.
        if (state == 2) return;
    	int animIndex = getAnimIndex();
    	// Past the last frame the main image is skipped but the linked turret below is still
    	// drawn. This is how a type 1 unit keeps a turret during its long death and draws no body
    	// while exploding, since its explosion column has 0 frames.
    	if (frame < frameCounts[imageGroup[type]][animIndex]) {
            int x = sprite.edge.position.x >> 10;
            int y = sprite.edge.position.y >> 10;
            if (type == 4) {
                Image image = images[imageGroup[type]][0][0];
                byte frameIndex = frame;
                // Walking uses frame 0 of the sheet and bobs it vertically. Over frames 0 to 7 the
                // offsets are -4, -2, 0, 2, 2, 0, -2, -4.
                if (animIndex == 0) {
                    frameIndex = 0;
                    if (frame < 4) y += (frame << 1) - 4;
                    else y += ((7 - frame) << 1) - 4;
                }
                // The horizontal offset is half the width difference from the reference image,
                // mirrored by facing.
                Renderer.drawFrame(graphics, images[imageGroup[type]][animIndex], 
                                    x + (((images[imageGroup[type]][animIndex][frameIndex].getWidth() - 
                                    image.getWidth()) >> 1) * (facingRight ? 1 : -1)), y + (image.getHeight() >> 1),
                                    frameIndex, !facingRight, false, Graphics.BOTTOM | Graphics.HCENTER);
                
               if (state == 0 || state == 3) {
               	int indicator = -1;
               	// Bits 1 to 4 of scene.flags select the indicator unless bit 0x10 is set. A value
               	// of 0 or 2 draws frame 0, a value of 1 draws frame 1, and any other value draws
               	// nothing. For example, flags 0x04 gives bits 2 and frame 0.
               	if ((game.scene.flags & 0x10) == 0) {
               		int bits;
               		indicator = ((bits = (game.scene.flags >> 1) & 0xf) != 0 &&
               			(bits != 2)) ? ((bits == 1) ? 1 : -1) : 0;
               	}
                // Drawn 11 pixels toward the facing side and 15 pixels up.
                if (indicator != -1) Renderer.drawFrame(graphics, images[imageGroup[type]][4], 
                	x + (11 * (facingRight ? 1 : -1)), y - 15,
            		indicator, !facingRight, false, Graphics.HCENTER | Graphics.VCENTER);
                }

	        } else if (type == 5) {
	        	y += 48;
                // A dying unit sinks 10 pixels per frame, or 7 when saveIndex is 32.
                if (state == 1) {
                    if (game.saveIndex == 32) y += frame * 7;
                    else y += frame * 10;
                }
                Image[] imgs = images[imageGroup[type]][0];
	        	graphics.drawImage(imgs[0], x, y, Graphics.BOTTOM | Graphics.HCENTER);
            	int indicator = -1;
            	if ((game.scene.flags & 0x10) == 0) {
            		int bits;
            		indicator = ((bits = (game.scene.flags >> 1) & 0xf) != 0 &&
            			(bits != 2)) ? ((bits == 1) ? 1 : -1) : 0;
            	}
                // While emerging, indicator frame 1 is forced.
                if (state == 6) indicator = 1;
            	if (indicator != -1) graphics.drawImage(images[imageGroup[type]][1][indicator], x, y, Graphics.BOTTOM | Graphics.HCENTER);
	        	
	        	// Frame 2 is drawn on both sides 16 pixels out, mirrored on the right.
	        	Renderer.drawFrame(graphics, imgs, x - 16, y, 2, false, false, Graphics.BOTTOM | Graphics.RIGHT);
	        	Renderer.drawFrame(graphics, imgs, x + 16, y, 2, true, false, Graphics.BOTTOM | Graphics.LEFT);
	        	y -= 37;
	            // This count is 4, so bob runs 0, 2, 0, -2 over frames 0 to 3, and it is 0 while
	            // busy.
	            byte frameCount = frameCounts[imageGroup[type]][0];
	            int bob = 0;
	            if (!isBusy()) {
	                bob = (((frame << 1) < (frameCount >> 1)) ? (frame << 1) : (frameCount - (frame << 1)));
	            }
	            // Heights 0 to 3 give spreads of -2, 4, 10 and 16. Once raised, the bob is folded
	            // into the spread instead of the vertical offset.
	            int spread = -2 + (sprite.height * 6);
                if (sprite.height > 0) {
                    spread += bob; bob = 0;
                }
                if (state == 6) {
                    spread = -10; bob = -3; y += 5;
                }
	        	Renderer.drawFrame(graphics, imgs, x - spread, y - bob + (frameCount >> 1), 1, false, false, Graphics.BOTTOM | Graphics.RIGHT);
	        	Renderer.drawFrame(graphics, imgs, x + spread, y + bob, 1, true, false, Graphics.BOTTOM | Graphics.LEFT);
        	} else if (type == 6) {
                int count = (power < 0) ? -power : power;
                int dir = ((power < 0) ? -1 : 1);
                // The left shift by 5 and division by 32 cancel, so top is y plus (32 * count -
                // height plus the radius in pixels) along dir. A fully grown column therefore
                // starts one radius from y, and a shorter one is shifted further by its missing
                // height. With count 2 and height 16, top is y + 48 + radius.
                int top = y + (((((count * 32) - sprite.height) << 5) / 32) + (sprite.radius >> 10)) * dir; 
                for (int j = 0; j < count; j ++) {
                    // Each segment is 32 pixels further along dir, anchored at its top when
                    // hanging and at its bottom when standing.
                    graphics.drawImage(images[imageGroup[type]][0][frame],
                        	x, top - ((j << 5) * dir), Graphics.HCENTER | ((power < 0) ? Graphics.TOP : Graphics.BOTTOM));
                }

        	} else if (type == 2) {
                graphics.drawImage(images[imageGroup[type]][animIndex][frame], x, y + 16, Graphics.BOTTOM | Graphics.HCENTER);
                // On shoot frames 3 to 5, the muzzle image frame - 3 is drawn from sheet 4, 14
                // pixels above.
                if (animIndex == 3 && frame >= 3 && frame <= 5) { // firing
                	graphics.drawImage(images[imageGroup[imageGroup[type]]][4][frame - 3],
                        x, y - 14, Graphics.BOTTOM | Graphics.HCENTER);
                }
 
            } else {
                // Types 0 and 1 are drawn 12 and 13 pixels lower.
                if (type == 0) y += 12;
                else if (type == 1) y += 13;
	            Renderer.drawFrame(graphics, images[imageGroup[type]][animIndex], 
                	x, y, frame, facingRight, true, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        if (linkedSprite != null) {
            if (state == 5) {
                // The explosion is a filled circle that shrinks from the full radius at frame 0 to
                // one fifth at frame 4. The return skips the turret.
                int radius = (linkedSprite.radius * (5 - frame)) / 5 >> 10;
                graphics.setColor(49, 49, 49);
                graphics.fillArc((linkedSprite.edge.position.x >> 10) - radius, (linkedSprite.edge.position.y >> 10) - radius,
                    radius << 1, radius << 1, 0, 360);
                return;
            }
            // The turret uses frame 2 while shooting or dying, otherwise frame 1. It switches to
            // frame 0 when the target centre is above it and inside a 45 degree cone (|dx| < -dy).
            // Frame 0 is never mirrored.
            int frameIndex = (state == 4 || state == 1) ? 2 : 1;
        	Point offset;
            if (target != null && (offset = target.hull.getCenter().minus(linkedSprite.edge.position)).y < 0 &&
                ((offset.x < 0) ? -offset.x : offset.x) < -offset.y) frameIndex = 0;
            Renderer.drawFrame(graphics, images[type][4], linkedSprite.edge.position.x >> 10, linkedSprite.edge.position.y >> 10,
                frameIndex, (frameIndex == 0) ? false : facingRight, true, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    /**
     * Turns pool slot i into a type 6 column placed in map cells relative to this unit.
     */
    private void spawnMinion(int i) {
        Unit minion = game.units[i];
        int x = sprite.edge.position.x >> 15;
        int y = sprite.edge.position.y >> 15;
        int hanging;
        Point pos;
        // On saveIndex 32, slots 0 and 1 are fixed columns 3 cells to either side and 311296 units
        // (9.5 cells) lower.
        if (game.saveIndex == 32 && i <= 1) {
            hanging = 0;
            int dx = (i == 0) ? -3 : 3;
            pos = sprite.edge.position.plus(new Point(dx << 15, 311296));
        } else {
            // Otherwise the column hangs or stands at random, and a hanging one checks the row 3
            // cells higher.
            hanging = (Geometry.randomInt(0, 1) == 1) ? 1 : 0;
            if (hanging != 0) y -= 3;
            int dx, tries = 0;
            while (true) {
                if (game.saveIndex == 32) {
                    dx = ((i & 1) == 0) ?
                        Geometry.randomInt(-6, -2) : Geometry.randomInt(2, 6);
                } else {
                    if (hanging != 0) dx = Geometry.randomInt(-8, 1);
                    else dx = Geometry.randomInt(-7, -2);
                }
                int taken = 0;
                // Another active type 6 in the same cell counts as taken. After 100 tries the last
                // dx is kept even if that cell is taken.
                for (int j = 0; j < game.units.length; j ++) {
                    Unit other;
                    if ((other = game.units[j]).type == 6 && !other.isBusy()) {
                        if ((other.sprite.edge.position.x >> 15 == x + dx)
                            && (other.sprite.edge.position.y >> 15 == y)) taken = 1;
                    }
                }
                tries ++;
                if (taken == 0 || tries >= 100) break;
            }
            // Standing columns go half a cell (16384) down. Hanging ones go 16384 - 131072, which
            // is 3.5 cells up.
            pos = sprite.edge.position.plus(new Point(dx << 15, 16384 - ((hanging != 0) ? 131072 : 0)));
        }
        minion.spawn((byte) 6, pos, true);
        // On saveIndex 28 minions retire after 200 updates.
        if (game.saveIndex == 28) minion.cooldown = 200;
        if (hanging != 0) {
            // A hanging column is moved down two radii and gets a negative power of 1 or 2
            // segments, so getBounds and draw extend it downward.
            minion.sprite.edge.position.y += minion.sprite.radius << 1;
            minion.power = -Geometry.randomInt(1, 2);
        } else if (game.saveIndex == 32 && i <= 1) {
            minion.power = 2;
        } else {
            minion.power = Geometry.randomInt(1, 2);
        }
    }
    
	public final void update() {
		if (state == 2) return;
        // A dying column shrinks 3 per update. It then becomes inactive with type 0, so pool scans
        // can reuse it as a spare.
        if (type == 6 && state == 1) {
            sprite.height -= 3;
            if (sprite.height <= 0) {
                state = 2;
                type = 0; // force into inactive
            }
            return;
        }

		int animIndex;
		// The explosion advances one frame per update after its first. After six updates frame
		// reaches 5, the unit goes inactive and the linked hitbox is removed. State 5 is only set
		// for linked units.
		if ((animIndex = getAnimIndex()) == 4) {
	        if (frameTick == 1) {
                frameTick = 0;
                frame ++;
	            if (frame == 5) {
		            state = 2;
		            game.mapBuilder.remove(linkedSprite.handle);
	            }
            }
	        frameTick ++;
	        return;
        } else if (frameTick >= frameDelays[imageGroup[type]][animIndex]) {
	        frameTick = 0;
	        frame ++;
	        // Linked units keep counting frames while dying, past the frame count, until frame 15
	        // is reached with flag 2 set on the linked edge. Then they explode.
	        if (state == 1) {
		        if (linkedSprite != null) {
                    if (frame >= 15 && (linkedSprite.edge.flags & 2) != 0) {
                        state = 5;
                        frame = 0;
                        frameTick = 0;
                        return;
                    }
            	} else if (frame == frameCounts[imageGroup[type]][animIndex]) {
		            state = 2;
	                // A finished death of type 4 or 5 sets scene stage 6. Type 5 is then returned
	                // to state 1 on its last frame, and each later update hits the count again, so
	                // it stays visible and never rejoins the pool.
	                if (type == 4 || type == 5) game.scene.stage = 6;
                    if (type == 5) {
                        state = 1;
                        frame --;
                    }
        	        return;
		        }
	        } else {
	        	if (frame == frameCounts[imageGroup[type]][animIndex]) {
	            	frame = 0;
	                // When the shoot animation wraps while power is still counting down after a
	                // shot, the unit returns to walk.
	                if (animIndex == 3 && power > 0) setState((byte) 0);
	        	}
	        }
        }
        
        frameTick ++;
        // Dying units stop here, with no movement or targeting.
        if (state == 1) return;
        
        int dy;
        // a unit that moved too far vertically in one step is retired
		if (game.saveIndex != 5 && (sprite.edge.flags & 2) != 0 &&
            ((sprite.edge.flags & 0x40) != 0 || linkedSprite != null &&
            (linkedSprite.edge.flags & 0x40) != 0) &&
            ((dy = sprite.edge.position.y - sprite.edge.lastPosition.y) > ledgeHeight[type] ||
                dy < -ledgeHeight[type])) {
           	for(int i = 0; i < game.groups.length; i++) {
           		game.cooldowns[i] += 30;
           	}
            game.scene.spawnEffect((sprite.edge.position.x >> 10), (sprite.edge.position.y >> 10), 30, 30);
			retire();
            return;
        }
        // A cannon whose top reaches the map's bottom goes straight to inactive, skipping retire
        // and its death animation.
        if (type == 2 && sprite.getBounds()[1] >= (game.mapHeight << 15)) {
            // cannon fell below the map, so just remove it from play
            state = 2;
            return;
        }
        
        int row;
        if ((row = game.findOpenRow(sprite.getBounds())) != -1) {
            // The burst is spawned only on the update the unit becomes engaged, while rank is
            // above 0 and the unit is on screen.
            if (!engaged && game.scene.rank > 0 && Geometry.intersects(game.scene.viewport, sprite.getBounds())) {
                game.scene.spawnBurst(sprite.edge.position.x >> 10, row << 5, 2);
            }
        	engaged = true; 
        	// push the sprite up by how deep it sits below the row
        	int surface = row << 15;
        	int depth;
        	// depth is the part of the hitbox below the row surface in 1/1024ths, capped at 1024,
        	// computed in long to avoid overflow. A 20-pixel box with 5 pixels below gives 256, so
        	// the lift is -200 * 256 >> 9 = -100. The last step's vertical movement >> 6 is also
        	// subtracted, which cancels any fall.
        	if ((depth = (int) (((long) (sprite.bounds[3] - surface) << 10) /
        	    (sprite.bounds[3] - sprite.bounds[1]))) > 1024) depth = 1024;
        	if (depth > 0) {
        	    int lift = (int) ((long) -200 * depth >> 9) -
        	        (sprite.edge.position.y - sprite.edge.lastPosition.y >> 6);
        	    sprite.move(new Point(0, lift));
        	}
        } else {
        	engaged = false;
        }
        
        if (linkedSprite != null) {
            // The pair share the midpoint x, and half of the y error against spriteOffset goes to
            // each. With a difference of -30000 against -32768, drift is 1384, and moving both by
            // it restores -32768.
            int midX = (linkedSprite.edge.position.x + sprite.edge.position.x) >> 1;
	        linkedSprite.edge.position.x = midX;
	        sprite.edge.position.x = midX;
	        int drift = (linkedSprite.edge.position.y - sprite.edge.position.y - spriteOffset) >> 1;
	        linkedSprite.edge.position.y -= drift;
	        sprite.edge.position.y += drift;
        }
        
        // On saveIndex 0 the unit is scripted. At stage 1 or below it walks left at a quarter of
        // its speed. Later it moves right at double speed until it reaches cell 19, then left at a
        // quarter speed. Its state is kept at run.
        if (game.saveIndex == 0) {
           	int moveY = 0, moveX;
            if (game.scene.stage <= 1) {
                moveX = -moveSpeed[type] >> 2;
                facingRight = false;
            } else {
                if ((sprite.edge.position.x >> 15) >= 19) moveX = -moveSpeed[type] >> 2;
                else moveX = moveSpeed[type] << 1;
                facingRight = true;
            }
            sprite.move(new Point(moveX, moveY));
            if (state != 3) setState((byte) 3);
            // When the linked hitbox reaches the map's bottom row, the stage advances and the
            // tiles, markers, units and scene are replaced with empty ones.
            if ((linkedSprite.edge.position.y >> 15) >= game.mapHeight) {
                game.scene.stage ++;
                game.mapBuilder.remove(game.multiTiles[0].body);
                game.mapBuilder.remove(game.multiTiles[1].body);
                game.mapBuilder.remove(sprite.edge);
                game.mapBuilder.remove(linkedSprite.edge);
                game.multiTiles = null;
                game.multiTiles = new Entity[0];
                game.markers = null;
                game.markers = new Marker[0];
                game.units = null;
                game.units = new Unit[0];
                game.scene.clear();
                game.scene.setTimer(15);
            }
            return;
        }
        
        // pos aliases the hitbox position, so translating it moves the sprite directly. The type 4
        // code therefore sets sprite.dirty after it.
        Point pos = sprite.edge.position;
        // clear nonexistent target from tracking
        if (target != null) {
            if (target.isDead()) {
                target = null;
            } else if (target.hull.getCenter().minus(pos).scaledLengthSquared() > sightRange[type]) {
                target = null;
            }
        }
        if (target == null) {
            // find new target
            for (int i = 0; i < game.groups.length; i ++) {
            	if (game.groups[i].isDead()) continue;
            	int distance;
                // The nearest living group within sight wins. Negative distances are skipped, and
                // on a tie the earlier group is kept.
                if ((distance = game.groups[i].hull.getCenter().minus(pos).scaledLengthSquared()) >= 0 &&
                    (distance <= sightRange[type]) &&
	                    (target == null ||
	                     (distance < target.hull.getCenter().minus(pos).scaledLengthSquared()))) {
            	    target = game.groups[i];
            	}
            }
        }
        if (target != null) {
            Point offset = target.hull.getCenter().minus(pos);
            if (type == 4) {
            	// On saveIndex 20, type 4 follows the target. At stage 0 it only faces right.
            	if (game.saveIndex == 20) {
            		if (game.scene.stage == 0) { 
            			facingRight = true;
            			return;
            		}
            		// Beyond half of chaseRange it accelerates, using height as its speed, by
            		// moveSpeed / 30 = 92 per update. Since the cap is checked before adding, it
            		// can pass moveSpeed by less than one step.
            		if (offset.scaledLengthSquared() > (chaseRange[type] / 2)) {
            			offset.normalize();
	                	if (sprite.height < moveSpeed[type]) sprite.height += moveSpeed[type] / 30;
	                	// move with velocity
	                	offset.setLength(sprite.height);
	                	pos.translate(offset);
	                	facingRight = offset.x >= 0;
	                	sprite.dirty = true;
            		}
            		// At stage 3, tile 30 in layer 0 of the 3x3 cells around it moves the scene to
            		// stage 4. The next update then retires it and sets stage 5.
            		if (game.scene.stage == 3) { // look for tile 30 around the unit
            			int cellX = pos.x >> 15, cellY = pos.y >> 15;
            			int found = 0;
            			for (int cx = cellX - 1; cx <= (cellX + 1); cx ++) {
            				for (int cy = cellY - 1; cy <= (cellY + 1); cy ++) {
            					if (cx < 0 || cy < 0 || cx >= game.mapWidth ||
            						cy >= game.mapHeight) continue;
            					if (game.tileGrid[0][cx][cy] == 30) found = 1;
            				}
            			}
            			if (found != 0) {
            				game.scene.stage = 4;
            				return;
            			}
            		}
            		if (game.scene.stage == 4) {
            			game.scene.stage = 5;
            			retire();
            		}
            		// Only stage 1 falls through to the shooting logic below.
            		if (game.scene.stage != 1) return;
            	} else {
	        		if (game.scene.stage == 0) { 
	        			facingRight = true;
	        			return;
	        		}
	        		// Stage 4 is set below once the unit is fully on screen, so the retire here
	        		// happens on a later update.
	        		if (game.scene.stage == 4) {
            			game.scene.stage = 5;
        				retire();
        			}
	        		if (offset.scaledLengthSquared() > (chaseRange[type] / 2)) {
	        			offset.normalize();
		            	// Accelerates by moveSpeed / 60 = 46 per update, up to half of moveSpeed.
		            	if (sprite.height < moveSpeed[type] / 2) sprite.height += moveSpeed[type] / 60;
		            	// move with velocity, at half speed
		            	offset.setLength(sprite.height);
		            	pos.translate(offset);
		            	facingRight = offset.x >= 0;
		            	sprite.dirty = true;
	            	}
	        		if (game.scene.stage == 3 &&
	        			Geometry.contains(game.scene.viewport, sprite.getBounds())) {
	        			game.scene.stage = 4;
	        			game.scene.setTimer(92);
	        		}
            	}
            	
            } else {
	        	// The 5120-unit (5 pixel) deadband on each side keeps the facing from flipping
	        	// when the target is nearly level.
	        	if (offset.x < -(20 << 8)) facingRight = false;
	        	if (offset.x > (20 << 8)) facingRight = true;
	        	
	        	// The step is the full speed with only edge flag 1, half with both flag 1 and
	        	// engaged, and a sixteenth when only engaged. For type 0 that is 500, 250 or 31.
	        	if (offset.scaledLengthSquared() > chaseRange[type] && mobile && 
	        	    (engaged || (sprite.edge.flags & 1) != 0)) {
			        // move with velocity
                    int stepY = 0, stepX;
                    if ((sprite.edge.flags & 1) != 0 && engaged)
                        stepX = (moveSpeed[type] >> 1);
                    else if (engaged)
                        stepX = (moveSpeed[type] >> 4);
					else stepX = moveSpeed[type];
                    sprite.move(new Point(facingRight ? stepX : -stepX, stepY));
	        	}
            }
        }
        
        if (state == 4) {
        	// shooting
        	if (target == null && type != 2) {
	            setState((byte) 0);
        	} else if (target == null || target.hull.getCenter().minus(pos).scaledLengthSquared() <= attackRange[type]) {
	            if (type != 2 && type != 5 || game.saveIndex == 67) {
                    // A direct hit lands once per animation cycle, on the first update of the fire
                    // frame, and also needs the target within chaseRange.
                    if (frame == fireFrames[type] && frameTick == 1) {
                        if (target.hull.getCenter().minus(pos).scaledLengthSquared() <= chaseRange[type]) {
                            // Units on a timer skip the sound and the pending message. The message
                            // is queued only in mode 2 while the unit overlaps viewBounds.
                            if (cooldown == -1) {
                                if (Geometry.intersects(game.scene.viewport, getBounds())) {
                                    game.app.playSound(10, false);
                                }
                                if (game.mode == 2
                                	&& Geometry.intersects(game.viewBounds, getBounds())) {
                                        game.pendingMessages.addElement(new byte[]{12});
                                }
                            }
                            target.takeDamage(damage[type]);
                            // After a hit, type 4 loses its built-up speed.
                            if (type == 4) this.sprite.height = 0;
                        }
                    }
	            } else if (frame == fireFrames[type] && frameTick == 1) {
                    int length = game.units.length;
                    // A cannon or type 5 uses the first inactive type 0 slot and stops after one,
                    // so each fire frame spawns at most one unit.
                    for (int j = 0; j < length; j ++) {
                        Unit lemming;
                        if ((lemming = game.units[j]).state != 2) continue;
                        if (lemming.type != 0) continue; // only inactive type 0 units are used
                        if (type == 2) {
                            if (Geometry.intersects(game.scene.viewport, getBounds())) {
                                game.app.playSound(11, false);
                            }
                            if (game.mode == 2
                            	&& Geometry.intersects(game.viewBounds, getBounds())) {
                                    game.pendingMessages.addElement(new byte[]{13});
                            }
                            // fire cannon with a spare unit
                            lemming.spawn((byte) 0, pos.plus(new Point(0, -23 << 10)), true);
                            lemming.cooldown = 60;
                            lemming.sprite.edge.lastPosition.x = lemming.sprite.edge.position.x + 
                                ((facingRight ? -1 : 1) * Geometry.randomInt(1, 2) << 10);
                            lemming.sprite.edge.lastPosition.y = lemming.sprite.edge.position.y + (Geometry.randomInt(2, 5) << 10);
                            break;
                        } else {
                            // Slots 0 and 1 are kept for the fixed columns on saveIndex 32.
                            if (game.saveIndex == 32 && j <= 1) continue;
                            spawnMinion(j);
                            break;
                        }
                    }
                }
	        // target out of range
	        } else if (!mobile) {
	            setState((byte) 0);
	        } else {
	            setState((byte) 3);
	        }
        } else if (type == 5) {
            // On saveIndex 28 at stage 2, a type 5 retires once it is fully on screen.
            if (game.saveIndex == 28 && game.scene.stage == 2 &&
                Geometry.contains(game.scene.viewport, getBounds())) {
                retire();
                return;
            }
            // spawn units for wave attacks
            if (game.saveIndex == 32 && game.scene.stage == 0) {
                // Fills every slot except the last with columns, whatever their current state,
                // before moving to stage 1.
                for (int j = 0; j < game.units.length - 1; j ++) {
                    spawnMinion(j);
                }
                game.scene.stage = 1;
            }
            // Shooting begins only while lowered (height 0) and with power at 0, and setState may
            // still refuse it.
            if (state == 0 && game.scene.stage == 1 && 
                sprite.height == 0 && power == 0) setState((byte) 4);
            if (state == 0 && target != null && game.saveIndex == 32) {
                int dx;
                if ((dx = sprite.edge.position.x - target.hull.getCenter().x) < 0) dx = -dx;
                // It rises while the target is within one cell horizontally. Once both fixed
                // columns are gone and the target's bottom is above this unit's top, it is held
                // down instead. At height 3 its hitbox leaves the map, and it is added back when
                // it descends from 3.
                boolean rise = (dx < (1 << 15)); // roughly one cell check
                if (game.units[0].isBusy() &&
                    game.units[1].isBusy() &&
                    target.hull.getBounds()[3] < sprite.edge.position.y - sprite.radius) rise = false;
                if (rise && sprite.height < 3) {
                    sprite.height ++;
                    if (sprite.height == 3) game.mapBuilder.remove(sprite.handle);
                } else if (!rise && sprite.height > 0) {
                    if ((sprite.height--) == 3) game.mapBuilder.add(sprite);
                }
            }
            // When lowered, with both fixed columns gone and the target centre above its bottom
            // edge, it enters the emerge state, starts a 118 timer and sets the target's weight to
            // 2.
            if (state == 0 && game.saveIndex == 32 && sprite.height == 0 &&
                game.units[0].isBusy() && game.units[1].isBusy() && target != null &&
                target.hull.getCenter().y < sprite.edge.position.y + sprite.radius) {
                setState((byte) 6);
                game.scene.setTimer(118);
                target.hull.weight = 2;
            }
        } else if (type == 6) {
            // grow the column up to 32 per unit of power
            int maxHeight = 32 * ((power < 0) ? -power : power);
            if (sprite.height < maxHeight) {
                sprite.height += 3;
                if (sprite.height > maxHeight) sprite.height = maxHeight;
            }
            if (target != null && 
	            Geometry.intersects(target.hull.getBounds(), getBounds())) {
                target.takeDamage(damage[type]);
            }
        } else if (type == 2 || (target != null && power == 0 && 
        		target.hull.getCenter().minus(pos).scaledLengthSquared() <= attackRange[type])) {
        	// cannons always fire, others once the target is in attack range
            setState((byte) 4);
        } else if (state == 3) {
            int moved;
            // Run drops to walk once the horizontal step falls below retreatRange. For type 0 a
            // full 500 step keeps running, while an engaged step of 31 does not.
            if ((moved = sprite.edge.position.x - sprite.edge.lastPosition.x) > -retreatRange[type] &&
                moved < retreatRange[type]) {
                setState((byte) 0);
            }
        } else {
            int moved;
            if (mobile && state == 0 &&          
                ((moved = sprite.edge.position.x - sprite.edge.lastPosition.x) <= -retreatRange[type] ||
                moved >= retreatRange[type])) {
                setState((byte) 3);
            }
        }
        // Type 6 keeps its power, because there it describes the column size.
        if (type != 6 && power > 0) power --;
        if (cooldown != -1) {
            // A timer set by spawnMinion or the cannon counts down here, for example 60 updates
            // for a launched unit.
            cooldown --;
            if (cooldown == 0) retire();
        }
    }
    
    /**
     * Causes the unit to start playing its death animation and wind down toward removal.
     */
    public final void retire() {
        // Retiring a dying, inactive or exploding unit does nothing.
        if (isBusy()) return;
        // The sound is skipped for type 5 except on saveIndex 32, and for units on a timer. It
        // plays only while the unit is on screen.
        if ((type != 5 || game.saveIndex == 32) && cooldown == -1 &&
    		Geometry.intersects(game.scene.viewport, getBounds())) {
            game.app.playSound((type == 1) ? 8 : 4, false);
        }
    	// setState only filters requests for state 4, so this always starts the death animation.
    	setState((byte) 1);
    	target = null; // clear so can't keep chasing them
        // Type 4 never registered a hitbox, and a type 5 at height 3 already removed its own. A
        // type 1 keeps its linked hitbox until the explosion ends.
        if (type != 4 && (type != 5 || sprite.height != 3)) game.mapBuilder.remove(sprite.handle);
        if (type == 5) {
            // On saveIndex 28, the three layer-1 tiles in the row below are set to -1 and redrawn.
            if (game.saveIndex == 28) {
                int cellX = sprite.edge.position.x >> 15;
                int cellY = sprite.edge.position.y >> 15;
                game.tileGrid[1][cellX][cellY + 1] = -1;
                game.tileGrid[1][cellX - 1][cellY + 1] = -1;
                game.tileGrid[1][cellX + 1][cellY + 1] = -1;
                game.app.refreshTile(cellX - 1, cellY + 1);
                game.app.refreshTile(cellX, cellY + 1);
                game.app.refreshTile(cellX + 1, cellY + 1);
            }  else if (game.saveIndex == 32) {
                int cellX = sprite.edge.position.x >> 15;
                int cellY = sprite.edge.position.y >> 15;
                // On saveIndex 32, the layer-1 tile two rows below is set to 69 and redrawn.
                game.tileGrid[1][cellX][cellY + 2] = 69;
                game.app.refreshTile(cellX, cellY + 2);
            }
        }
	    // Breaks the mutual shadow links set in spawn.
	    sprite.shadow = null;
	    if (linkedSprite != null) linkedSprite.shadow = null;
	}
}
