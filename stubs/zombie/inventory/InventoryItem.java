// Stand-in for Project Zomboid's InventoryItem: an item, lying on the ground when it has a world item.
package zombie.inventory;

import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.iso.weather.ClimateManager;

public class InventoryItem {
    public IsoWorldInventoryObject worldItem;

    public IsoWorldInventoryObject getWorldItem() { return worldItem; }

    /** the game wets the item by the rain falling on it; here it returns that rain */
    public float handleWorldItemInRain() { return ClimateManager.getInstance().getPrecipitationIntensity(); }
}
