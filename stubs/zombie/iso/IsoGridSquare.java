// Stand-in for Project Zomboid's IsoGridSquare: one tile of the map, with what stands on it.
package zombie.iso;

public class IsoGridSquare {
    public final int x, y, z;
    public boolean tree, outside = true;
    /** the building room the square belongs to, null outdoors */
    public Object room;

    public IsoGridSquare(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public boolean HasTree() { return tree; }
    public boolean isOutside() { return outside; }
    public Object getRoom() { return room; }
}
