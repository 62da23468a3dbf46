// Stand-in for Project Zomboid's IsoWorldInventoryObject: an item lying on a square.
package zombie.iso.objects;

import zombie.iso.IsoObject;

public class IsoWorldInventoryObject extends IsoObject {}
