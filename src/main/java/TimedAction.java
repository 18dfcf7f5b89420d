/**
 * Base of the movers: the owner's map position, its speed in px per second and the battle-clock
 * stamps of its last x and y steps.
 */
public abstract class TimedAction {
   public long xStepTime;
   public long yStepTime;
   public Actor owner;
   public int x;
   public int y;
   public int speed;

   public TimedAction(Actor owner) {
      this.owner = owner;
   }

   /**
    * Both times are set to the battle clock, elapsed time minus build-phase time.
    */
   public void resetTimes() {
      this.xStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
      this.yStepTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().buildPhaseTime;
   }

   public abstract void move();

   public abstract void launch();

   public abstract void checkArrival();
}
