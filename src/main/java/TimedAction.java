/**
 * Base for actions timed against the battle clock.
 */
public abstract class TimedAction {
   public long startTime;
   public long endTime;
   public Actor owner;
   public int phase;
   public int repeat;
   public int delay;

   public TimedAction(Actor owner) {
      this.owner = owner;
   }

   /**
    * Both times are set to battle-relative time, elapsed time minus battle time.
    */
   public void resetTimes() {
      this.startTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime;
      this.endTime = BattleScreen.getInstance().elapsedTime - BattleScreen.getInstance().battleTime;
   }

   public abstract void start();

   public abstract void tick();

   public abstract void finish();
}
