/*
 * Builds and releases the physics body of one placed map piece. The constructor only records the
 * session, kind and grid cell. reset then picks a shape and body settings from the kind, moves the
 * shape to the cell, adds a box and joints, builds the body and may hand it to the session's map
 * builder. update reads body, so reset must run first.
 */
package unnamed;

public final class Entity
{
	byte group;
	public byte kind;
	public byte state;
	public boolean active;
	public Body body;
	GameSession world;
	int lastIndex;
	public boolean moved;
	public int cellX;
	public int cellY;

	public static Tile[] tiles;
	
	static int[][] pathTable;

	public Entity(GameSession game, byte kind, int cellX, int cellY)
	{
		this.world = game;
		this.kind = kind;
		this.cellX = cellX;
		this.cellY = cellY;
	}

	public final void reset()
	{
		state = 0;
		lastIndex = -1;
		moved = false;
		// Shifting by 15 multiplies by BOX_SIZE * 1024, so cell 3 starts at 98304, the scale the
		// 1024-based offsets below use.
		int x = cellX << 15, y = cellY << 15;
		Point shape[] = null;
		
		switch (kind)
		{
			case 0:
				shape = Geometry.makeSquare(BOX_SIZE);
				group = 0;
				break;
				
			case 1:
				shape = Geometry.makeRect(BOX_SIZE * 3, BOX_SIZE, false);
				group = 1;
				break;
				
			case 2:
				shape = Geometry.makeRect(BOX_SIZE * 3, BOX_SIZE, false);
				group = 1;
				break;
				
			case 3:
				// One box wide and three tall, reaching two boxes above the origin and one below.
				shape = new Point[]
				{
					new Point(BOX_SIZE, -BOX_SIZE * 2), 
					new Point(BOX_SIZE, BOX_SIZE), 
					new Point(0, BOX_SIZE), 
					new Point(0, -BOX_SIZE * 2)
				};
				Geometry.updateAll(shape);
				group = 1;
				break;
				
			case 4:
				shape = new Point[]
				{
					new Point(2, 2), 
					new Point(62, 2), 
					new Point(62, 62), 
					new Point(1, 62)
				};
				Geometry.updateAll(shape);
				group = 2;
				// Kind 4 is lifted by BOX_SIZE << 10, 32768, one full cell at this scale.
				y -= BOX_SIZE << 10;
				break;
				
			case 5:
				shape = Geometry.makeRing(16, 10);
				group = 3;
				// The ring is moved 16384 along x, half a cell, matching its radius of 16.
				x += 16 * 1024;
				break;
				
			case 6:
				shape = new Point[]
				{
					new Point(BOX_SIZE + 1, -BOX_SIZE * 2 + 1), 
					new Point(BOX_SIZE - 1, BOX_SIZE - 1), 
					new Point(0, BOX_SIZE), 
					new Point(0, -BOX_SIZE * 2)
				};
				Geometry.updateAll(shape);
				group = 1;
				break;
				
			case 7:
				shape = Geometry.makeRect(BOX_SIZE * 2, BOX_SIZE, false);
				group = 0;
				break;
				
			case 8:
				shape = Geometry.makeRect(BOX_SIZE * 4, BOX_SIZE, false);
				group = 1;
				break;
			
			case 9:
				shape = Geometry.makeRect(BOX_SIZE * 3, 21, false);
				group = 4;
				break;
				
			case 10:
				shape = new Point[]
				{
					new Point(BOX_SIZE, -BOX_SIZE * 3), 
					new Point(BOX_SIZE, BOX_SIZE), 
					new Point(0, BOX_SIZE), 
					new Point(0, -BOX_SIZE * 3)
				};
				Geometry.updateAll(shape);
				group = 1;
				break;

			case 11:
				shape = Geometry.makeRect(BOX_SIZE * 8, BOX_SIZE, false);
				group = 1;
				break;
				
			default:
				break;
		}

		body = null;
		body = new Body(kind == 5 ? 50 * 2000 : 0, false, false, kind == 2 
			|| kind == 8 || kind == 11, kind == 0 
			|| kind == 4 || kind == 7 || kind == 9);
		body.kind = kind == 2 || kind == 8 || kind 
			== 11 ? 4 : 3;
		if (kind == 9) body.weight = 2;
		body.owner = this;
		// bit 2 is set for every kind but the ring
		if (kind != 5)
			body.flags |= 2;
		else
			body.flags &= ~2;
		// Kinds outside 0 to 11 leave shape null, so reset throws a NullPointerException here.
		for (int i = 0; i < shape.length; i++)
		{
			shape[i].x += x;
			shape[i].y += y;
		}
		body.setShape(shape, kind == 4 ? 50 * 1024 : 2048);
		
		if (kind != 5)
		{
			// After addBox, a body with eight particles gets joints 0–4, 1–5, 2–6 and 3–7; an odd
			// count such as seven leaves the last particle unjoined.
			body.addBox(1024, 1024, -512, -512);
			// join each particle of the first half to its partner in the second half
			for (int i = 0, half = body.particleList.size() >> 1, j = half; i < half; j++, i++)
				body.addJoint(new Marker((Edge)body.particleList.elementAt(i), (Edge)body.particleList.elementAt(j), 
					1024, -512, -1));
		}
		else
		{
			body.addBox(1024, 512, -512, -512);
		}
		// build must run before particles is read on the next line.
		body.build();
		// Gives particle 2 of kind 6 the largest int mass; this index needs build to have produced
		// at least three particles.
		if (kind == 6)
			body.particles[2].mass = Integer.MAX_VALUE;

		if (world.mapBuilder != null && world.mapBuilder.active)
			world.mapBuilder.add(this.body);
	}

	public final void update()
	{
		state = 2;
		// Every group in the session drops its contact with this body before the joints are
		// solved.
		for (int i = 0; i < world.groups.length; i++)
			world.groups[i].dropContact(body);
		if (body.joints != null)
			for (int i = 0; i < body.joints.length; i++)
				body.joints[i].solve();
		
		Point p = body.getCenter();
		
		// Shifting by 10 divides the center by 1024, so a center x of 98304 spawns the burst at
		// 96.
		world.scene.spawnBurst(p.x >> 10, p.y >> 10, 0);
	}

	static final int BOX_SIZE = 32;
}
