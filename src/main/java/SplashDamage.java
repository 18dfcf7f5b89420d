/**
 * Splash damage (unitDamage 1): the same values as DirectDamage, dealt to every opposing actor
 * within type.explodeRadius of the impact point. Attackers hit the buildings and the castle;
 * everything else hits the attackers.
 */
public class SplashDamage extends Component {
   public SplashDamage(Actor owner) {
      super(owner);
   }

   /**
    * One sub-shot of attack power (attackPower ÷ subShootCount) around the target while it still
    * has health.
    */
   public void hitTarget() {
      if(this.owner.target != null && this.owner.target.health > 0) {
         // The blast is centred on the target, not the shot. Each actor in range takes the full
         // value, not a share.
         explode(this.owner.target.position.x, this.owner.target.position.y, this.owner.attackPower / this.owner.type.subShootCount);
      }

   }

   /**
    * Around the arrived owner: projectiles deal their owner's sub-shot power, attackers their
    * hitPower, and anything else 0.
    */
   public void hitOnArrival() {
      int value = 0;
      if(this.owner instanceof Projectile) {
         value = this.owner.owner.attackPower / this.owner.owner.type.subShootCount;
      } else if(this.owner instanceof Attacker) {
         value = this.owner.type.hitPower;
      }

      // Here the blast is centred where the owner arrived.
      explode(this.owner.position.x, this.owner.position.y, value);
   }

   private void explode(int x, int y, int value) {
      BattleScreen battle = BattleScreen.getInstance();
      if(this.owner instanceof Attacker) {
         for(int i = 0; i < battle.buildingList.size(); i++) {
            hit((Actor) battle.buildingList.get(i), x, y, value);
         }
         // The castle is tested through its own field, after the buildings.
         hit(battle.castle, x, y, value);
      } else {
         // A value of 0 from another owner type still reaches takeDamage for each actor in range.
         for(int i = 0; i < battle.enemies.size(); i++) {
            hit((Actor) battle.enemies.elementAt(i), x, y, value);
         }
      }
   }

   private void hit(Actor victim, int x, int y, int value) {
      // takeDamage itself skips victims that are already dead.
      if(MathUtil.approxDistance(x, y, victim.position.x, victim.position.y) <= this.owner.type.explodeRadius) {
         victim.takeDamage(value, false, this.owner);
      }
   }
}
