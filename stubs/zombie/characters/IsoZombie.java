// Stand-in for Project Zomboid's IsoZombie.
package zombie.characters;

import zombie.iso.weather.ClimateManager;

public class IsoZombie extends IsoGameCharacter {
    /** the zombie's sight, as a share of its full vision radius */
    public float visionRadiusResult;

    public IsoZombie(float x, float y) { this.x = x; this.y = y; }

    /** the game's sight update: full sight, before the weather */
    public void updateVisionRadius() { visionRadiusResult = 1f; }

    /** the game weighs a sound against the rain at the zombie; here it returns that rain */
    public float RespondToSound() { return ClimateManager.getInstance().getPrecipitationIntensity(); }
}
