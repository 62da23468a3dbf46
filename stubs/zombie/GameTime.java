// Stand-in for Project Zomboid's GameTime: the world's age in hours.
package zombie;

public class GameTime {
    private static final GameTime instance = new GameTime();
    public double worldAgeHours;

    public static GameTime getInstance() { return instance; }

    public double getWorldAgeHours() { return worldAgeHours; }
}
