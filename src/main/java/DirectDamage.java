public class DirectDamage extends Component {
   public DirectDamage(Actor owner) {
      super(owner);
   }

   /**
    * Deals the target one sub-shot of attack power (attackPower ÷ subShootCount) while it still
    * has health.
    */
   public void hitTarget() {
      if(this.owner.target != null && this.owner.target.health > 0) {
         // Integer division: attackPower 50 over 3 sub-shots deals 16 each, 48 in all. A
         // subShootCount of 0 throws ArithmeticException.
         this.owner.target.takeDamage(this.owner.attackPower / this.owner.type.subShootCount, false, this.owner);
      }

   }

   /**
    * Projectiles deal their owner's sub-shot power, attackers their hitPower, and anything else 0.
    */
   public void hitOnArrival() {
      int value = 0;
      if(this.owner instanceof Projectile) {
         value = this.owner.owner.attackPower / this.owner.owner.type.subShootCount;
      } else if(this.owner instanceof Attacker) {
         value = this.owner.type.hitPower;
      }

      // owner.target must be set when this runs. Unlike hitTarget, its health is not checked here.
      this.owner.target.takeDamage(value, false, this.owner);
   }
}
