// Stand-in for Project Zomboid's IsoWorld: the running world and its cell.
package zombie.iso;

public class IsoWorld {
    public static IsoWorld instance = new IsoWorld();

    private final IsoCell cell = new IsoCell();

    public IsoCell getCell() { return cell; }
}
