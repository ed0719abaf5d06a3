/*
 * Keeps screen coordinates for a shape made of particles and draws it as filled triangles.
 * triangulate must run before fillShape, since it fills xs and ys from particle positions and, for
 * types 1 and 4, builds the triangle list in indices by ear clipping. That list is kept between
 * calls and rebuilt only when a stored triangle has turned the wrong way or the previous attempt
 * gave up. The constructor's vertexCount must equal the number of particles passed to triangulate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the screen geometry of a shape built from particles and fills it with triangles.
 * <p>
 * {@link #triangulate(Edge[], Point)} copies the particle positions into {@link #xs} and {@link #ys}
 * (shifted right by 10 bits) and, for shape types 1 and 4, builds a triangle index list in {@link #indices}
 * by ear clipping.
 * <p>
 * {@link #fillShape(Graphics, int)} draws:
 * <ul><li>4 -- the indexed triangles</li>
 *     <li>3 -- a fan around the extra origin point</li>
 *     <li>6 -- a fan around the first point</li></ul>
 */
public final class Tile {
    /**
     * Selects how the shape is stored and drawn; only types 2, 3, 4, 5, 6 and 8 get coordinate
     * arrays.
     */
    private byte shapeType;
    private int[] xs;
    private int[] ys;
    /**
     * Triples of particle indices, one triple per triangle, so it holds vertexCount minus 2
     * triangles when complete.
     */
    private int[] indices;
    /**
     * True when the last ear clipping gave up, which makes the next call rebuild instead of
     * reusing the list.
     */
    private boolean incomplete = false;
    /**
     * Working list of the particle indices that are still unclipped; it is allocated once and
     * reused.
     */
    private int[] order;

    public final void fillShape(Graphics g, int color) {
        int triCount;
        int i;
        int j;
        if (this.shapeType == 4) {
            // Each triple in indices is one triangle, so 5 vertices give 9 entries and 3
            // triangles.
            triCount = this.indices.length / 3;
            g.setColor(color);
            int tri = 0;
            while (tri < triCount) {
                int base = tri * 3;
                int a = this.indices[base];
                int b = this.indices[base + 1];
                int c = this.indices[base + 2];
                g.fillTriangle(this.xs[a], this.ys[a], this.xs[b], this.ys[b], this.xs[c], this.ys[c]);
                ++tri;
            }
        } else if (this.shapeType == 3) {
            g.setColor(color);
            // For type 3 the last slot holds the origin, and each ring edge (j, i) forms a
            // triangle with it; j starts at the last ring vertex, so with 4 vertices the triangles
            // are (3,0,O), (0,1,O), (1,2,O) and (2,3,O).
            triCount = this.xs.length - 1;
            j = triCount - 1;
            i = 0;
            while (i < triCount) {
                g.fillTriangle(this.xs[j], this.ys[j], this.xs[i], this.ys[i], this.xs[triCount], this.ys[triCount]);
                j = i++;
            }
        } else if (this.shapeType == 6) {
            g.setColor(color);
            // Fans out from vertex 0: 5 vertices give (1,2,0), (2,3,0) and (3,4,0).
            triCount = this.xs.length;
            j = 1;
            i = 2;
            while (i < triCount) {
                g.fillTriangle(this.xs[j], this.ys[j], this.xs[i], this.ys[i], this.xs[0], this.ys[0]);
                j = i++;
            }
        }
    }

    public Tile(byte shapeType, int vertexCount) {
        this.shapeType = shapeType;
        if (this.shapeType == 2 || this.shapeType == 3 || this.shapeType == 6 || this.shapeType == 4 || this.shapeType == 5 || this.shapeType == 8) {
            // Type 3 gets one extra slot for the origin point.
            this.xs = new int[this.shapeType == 3 ? vertexCount + 1 : vertexCount];
            this.ys = new int[this.shapeType == 3 ? vertexCount + 1 : vertexCount];
        }
    }

    /**
     * Edge count must match the size given to the constructor; positions are stored shifted
     * right by 10 bits.
     */
    public final void triangulate(Edge[] particles, Point origin) {
        if (this.shapeType == 2 || this.shapeType == 3 || this.shapeType == 6 || this.shapeType == 4 || this.shapeType == 5 || this.shapeType == 8) {
            int i = 0;
            int particleCount = particles.length;
            while (i < particleCount) {
                Point point = particles[i].position;
                // Positions are fixed point with 10 fractional bits; the arithmetic shift floors,
                // so -1 becomes -1 and 1023 becomes 0.
                this.xs[i] = point.x >> 10;
                this.ys[i] = point.y >> 10;
                ++i;
            }
            if (this.shapeType == 3) {
                this.xs[particles.length] = origin.x >> 10;
                this.ys[particles.length] = origin.y >> 10;
            }
        }
        if (this.shapeType == 1 || this.shapeType == 4) {
            // Reuse check: every stored triangle must still have a strictly negative cross
            // product.
            if (this.indices != null && !this.incomplete) {
                // Keep the previous triangulation unless one of its triangles has flipped
                boolean flipped = false;
                int triCount = this.indices.length / 3;
                for (int a = 0; a < triCount; ++a) {
                    int base = a * 3;
                    Point pa = particles[this.indices[base]].position;
                    Point pb = particles[this.indices[base + 1]].position;
                    Point pc = particles[this.indices[base + 2]].position;
                    // The products are taken in long to avoid int overflow and then scaled down by
                    // 10 bits.
                    int cross = (int) ((long) (pb.x - pa.x) * (long) (pc.y - pa.y) - (long) (pb.y - pa.y) * (long) (pc.x - pa.x) >> 10);
                    if (cross < 0) {
                        continue;
                    }
                    flipped = true;
                    break;
                }
                if (!flipped) {
                    return;
                }
            }
            if (this.indices == null) {
                // Sized once for particles.length - 2 triangles; the particle count must not
                // change later.
                this.indices = new int[(particles.length - 2) * 3];
            }
            int triCount = 0;
            int polyCount = particles.length;
            if (this.order == null) {
                this.order = new int[polyCount];
            }
            for (int i = 0; i < polyCount; ++i) {
                this.order[i] = i;
            }
            // Attempts left before giving up on a polygon without a clippable ear
            int attemptsLeft = polyCount << 1;
            int curIdx = polyCount - 1;
            while (polyCount > 2) {
                if (0 >= attemptsLeft--) {
                    // Gives up and leaves indices partly stale; the incomplete flag skips the reuse
                    // check next time, forcing a full retry.
                    this.incomplete = true;
                    return;
                }
                int prevIndex = curIdx;
                // The three consecutive positions in order wrap around, so after the last slot the
                // walk continues at slot 0.
                prevIndex = prevIndex >= polyCount ? 0 : prevIndex;
                curIdx = prevIndex + 1;
                curIdx = curIdx >= polyCount ? 0 : curIdx;
                int nextIdx = curIdx + 1;
                nextIdx = nextIdx >= polyCount ? 0 : nextIdx;
                int[] ord = this.order;
                Point cur = particles[ord[curIdx]].position;
                Point prev = particles[ord[prevIndex]].position;
                Point next = particles[ord[nextIdx]].position;
                int x0 = prev.x;
                int y0 = prev.y;
                int x2 = next.x;
                int y2 = next.y;
                int cross = (int) ((long) (cur.x - x0) * (long) (y2 - y0) - (long) (cur.y - y0) * (long) (x2 - x0) >> 10);
                boolean isEar;
                // A negative cross marks a reflex corner; zero, a straight corner, is accepted as
                // an ear.
                if (cross < 0) {
                    isEar = false;
                } else {
                    isEar = true;
                    // An ear must not contain any other remaining vertex
                    for (int k = 0; k < polyCount; ++k) {
                        if (k != prevIndex && k != curIdx && k != nextIdx) {
                            Point pt = particles[ord[k]].position;
                            int px = pt.x;
                            int py = pt.y;
                            // Tests whether the point lies inside or on the candidate triangle
                            // using the three edges cur-next, prev-cur and next-prev; a point on
                            // an edge also blocks the ear.
                            int d1 = (int) ((long) (x2 - cur.x) * (long) (py - cur.y) - (long) (y2 - cur.y) * (long) (px - cur.x) >> 10);
                            int d2 = (int) ((long) (cur.x - x0) * (long) (py - y0) - (long) (cur.y - y0) * (long) (px - x0) >> 10);
                            int d3 = (int) ((long) (x0 - x2) * (long) (py - y2) - (long) (y0 - y2) * (long) (px - x2) >> 10);
                            if (d1 >= 0 && d2 >= 0 && d3 >= 0) {
                                isEar = false;
                                break;
                            }
                        }
                    }
                }
                if (isEar) {
                    int dst = triCount * 3;
                    // The triangle is stored as next, cur, prev, the reverse of the test order, so
                    // an accepted ear reads as negative in the reuse check and a zero-area ear
                    // forces a rebuild.
                    this.indices[dst++] = this.order[nextIdx];
                    this.indices[dst++] = this.order[curIdx];
                    this.indices[dst] = this.order[prevIndex];
                    ++triCount;
                    dst = curIdx;
                    // Removes cur from order by shifting the later entries left, so curIdx now
                    // names the former next vertex.
                    for (int j = curIdx + 1; j < polyCount; ++j) {
                        this.order[dst] = this.order[j];
                        dst = j;
                    }
                    // If the removed slot was the last one, the walk wraps to slot 0.
                    if (curIdx >= --polyCount) {
                        curIdx = 0;
                    }
                    attemptsLeft = polyCount << 1;
                }
            }
            // Reached only after every triangle has been written.
            this.incomplete = false;
        }
    }
}
