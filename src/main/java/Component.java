/**
 * Damage behaviour of an actor. update() is the direct hit of a volley shot, refresh() the hit
 * a launched unit delivers when its mover reports arrival.
 */
public abstract class Component {
   public Actor owner;

   public Component(Actor owner) {
      this.owner = owner;
   }

   public abstract void update();

   public abstract void refresh();
}
