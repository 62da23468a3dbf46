// Stand-in for Project Zomboid's IsoCell: the loaded squares of the map, by tile.
package zombie.iso;

import java.util.HashMap;
import java.util.Map;

public class IsoCell {
    private final Map<String, IsoGridSquare> squares = new HashMap<>();

    /** the square at the tile, null where none is loaded */
    public IsoGridSquare getGridSquare(int x, int y, int z) { return squares.get(x + "," + y + "," + z); }

    public IsoGridSquare createNewGridSquare(int x, int y, int z) {
        return squares.computeIfAbsent(x + "," + y + "," + z, k -> new IsoGridSquare(x, y, z));
    }
}
