// Stand-in for Project Zomboid's FluidContainerUpdateSystem: updates fluid containers such as rain barrels.
package zombie.entity.components.fluids;

import zombie.entity.GameEntity;
import zombie.iso.weather.ClimateManager;

public class FluidContainerUpdateSystem {
    /** the game fills the entity's container by the rain falling on it; here it returns that rain */
    public float updateEntity(GameEntity entity) { return ClimateManager.getInstance().getPrecipitationIntensity(); }
}
