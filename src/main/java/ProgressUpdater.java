public class ProgressUpdater extends Component {
   public ProgressUpdater(Actor owner) {
      super(owner);
   }

   /**
    * Sets the attachment to completed levels (experience ÷ experience per level) while it still
    * has health.
    */
   public void update() {
      if(this.owner.attachment != null && ((Actor)this.owner.attachment).health > 0) {
         this.owner.attachment.setValue(this.owner.experience / this.owner.type.experiencePerLevel, false, this.owner);
      }

   }

   /**
    * Owned actors show their source's level, bullets their type level, and anything else 0.
    */
   public void refresh() {
      int value = 0;
      if(this.owner instanceof OwnedActor) {
         value = ((Actor)this.owner).source.experience / ((Actor)this.owner).source.type.experiencePerLevel;
      } else if(this.owner instanceof Bullet) {
         value = this.owner.type.level;
      }

      this.owner.attachment.setValue(value, false, this.owner);
   }
}
