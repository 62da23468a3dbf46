// Stand-in for Project Zomboid's GameEntity: an entity with components, at a world position.
package zombie.entity;

public class GameEntity {
    public float x, y;

    public float getX() { return x; }
    public float getY() { return y; }
}
