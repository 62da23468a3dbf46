// Stand-in for Project Zomboid's IsoMovingObject: an object with its own world position.
package zombie.iso;

public class IsoMovingObject extends IsoObject {
    public float x, y, z;

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
}
