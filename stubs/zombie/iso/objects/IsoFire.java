// Stand-in for Project Zomboid's IsoFire: a fire on a square.
package zombie.iso.objects;

import zombie.iso.IsoObject;
import zombie.iso.weather.ClimateManager;

public class IsoFire extends IsoObject {
    /** the game's spread step reads the rain that damps the fire; here it returns that rain */
    public float Spread() { return ClimateManager.getInstance().getPrecipitationIntensity(); }
}
