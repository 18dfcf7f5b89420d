public class ProgressUpdater extends Component {
   public ProgressUpdater(Actor owner) {
      super(owner);
   }

   /**
    * Deals the target one sub-shot of attack power (attackRange ÷ subShootCount) while it still
    * has health.
    */
   public void update() {
      if(this.owner.target != null && ((Actor)this.owner.target).health > 0) {
         this.owner.target.takeDamage(this.owner.attackRange / this.owner.type.subShootCount, false, this.owner);
      }

   }

   /**
    * Projectiles deal their owner's sub-shot power, bullets their hitPower, and anything else 0.
    */
   public void refresh() {
      int value = 0;
      if(this.owner instanceof Projectile) {
         value = ((Actor)this.owner).owner.attackRange / ((Actor)this.owner).owner.type.subShootCount;
      } else if(this.owner instanceof Bullet) {
         value = this.owner.type.hitPower;
      }

      this.owner.target.takeDamage(value, false, this.owner);
   }
}
