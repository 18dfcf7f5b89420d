/**
 * Damage behaviour of an actor. hitTarget() is the direct hit of a volley shot, hitOnArrival() the hit
 * a launched unit delivers when its mover reports arrival.
 */
public abstract class Component {
   /**
    * This is the actor whose attack values, type and target the hits read.
    */
   public Actor owner;

   public Component(Actor owner) {
      this.owner = owner;
   }

   public abstract void hitTarget();

   public abstract void hitOnArrival();
}
