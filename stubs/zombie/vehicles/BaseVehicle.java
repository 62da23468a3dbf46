// Stand-in for Project Zomboid's BaseVehicle: a vehicle a player can sit in.
package zombie.vehicles;

public class BaseVehicle {}
