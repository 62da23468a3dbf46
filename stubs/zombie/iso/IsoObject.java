// Stand-in for Project Zomboid's IsoObject: an object standing on a square of the map.
package zombie.iso;

public class IsoObject {
    public IsoGridSquare square;

    public IsoGridSquare getSquare() { return square; }
}
