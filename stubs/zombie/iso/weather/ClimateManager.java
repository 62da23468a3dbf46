// Stand-in for Project Zomboid's ClimateManager: the world's climate, as its climate floats
// (3 precipitation, 5 fog, 8 clouds) and the weather they make.
package zombie.iso.weather;

public class ClimateManager {
    private static final ClimateManager instance = new ClimateManager();

    private final ClimateFloat[] floats = new ClimateFloat[13];
    public boolean precipitationIsSnow, thunderStorming;
    public float windIntensity, humidity;
    public final WeatherPeriod weatherPeriod = new WeatherPeriod();
    public final ThunderStorm thunderStorm = new ThunderStorm();

    private ClimateManager() { for (int i = 0; i < floats.length; i++) floats[i] = new ClimateFloat(); }

    public static ClimateManager getInstance() { return instance; }

    public ClimateFloat getClimateFloat(int id) { return floats[id]; }

    public float getPrecipitationIntensity() { return floats[3].getFinalValue(); }
    public float getFogIntensity() { return floats[5].getFinalValue(); }
    public float getCloudIntensity() { return floats[8].getFinalValue(); }

    public boolean getPrecipitationIsSnow() { return precipitationIsSnow; }
    public float getWindIntensity() { return windIntensity; }
    public float getHumidity() { return humidity; }
    public WeatherPeriod getWeatherPeriod() { return weatherPeriod; }
    public boolean getIsThunderStorming() { return thunderStorming; }
    public ThunderStorm getThunderStorm() { return thunderStorm; }

    /** one climate value; while an admin forces it, the final value is the admin's */
    public static class ClimateFloat {
        public float finalValue;
        public boolean enableAdmin;

        public float getFinalValue() { return finalValue; }
        public boolean isEnableAdmin() { return enableAdmin; }
    }
}
