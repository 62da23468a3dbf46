// Stand-in for Project Zomboid's WeatherPeriod: the weather front passing over, its kind and strength.
package zombie.iso.weather;

public class WeatherPeriod {
    public boolean running, thunderStorm, tropicalStorm, blizzard;
    public float currentStrength;

    public boolean isRunning() { return running; }
    public boolean isThunderStorm() { return thunderStorm; }
    public boolean isTropicalStorm() { return tropicalStorm; }
    public boolean isBlizzard() { return blizzard; }
    public float getCurrentStrength() { return currentStrength; }
}
