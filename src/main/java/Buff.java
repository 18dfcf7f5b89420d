import javax.microedition.lcdui.Graphics;

public class Buff {

/**
 * Type codes also pick the config keys "buff<type>.*" and the icon frame in paint.
 */
public static final int BUFF_FIRE_RATE              = 0;
public static final int BUFF_SLOW    = 1;
public static final int BUFF_DAMAGE             = 2;
public static final int BUFF_STUN        = 3;
public static final int BUFF_POWER_BOOST        = 4;

	public int buffType;
	public Actor target;
	public Actor source;

	public int duration;
	public int effect;       // effect magnitude (percent or flat value)
	public int interval; // tick interval (0 = none)
	public long startTime;     // battle clock (elapsedTime - buildPhaseTime) when the buff was applied
	public long lastTick;      // battle clock of the last interval tick
	public boolean active;
	public boolean expired;

	public static CachedImage iconImage;
	public static CachedImage iconHighlightImage;
 	private static  CachedImage bubbleImage; // bubbleBuff.png sprite sheet (5 frames)
	// Saved original values
	public int[] savedValues;

	public Buff(int buffType, int effectOverride, Actor source, Actor target){
		this.buffType = buffType;
		this.target = target;
		this.source = source;

		// Read config
		int[] timeData = GameCanvas.getInstance().buffInfo.getIntArray(
			"buff" + buffType + ".time");
		duration = timeData[0];
		// The optional second time entry is the re-apply interval; without it the effect applies
		// once.
		if (timeData.length > 1) {
			interval = timeData[1];
		}

		// An override of 0 means use the configured effect, so a real effect of 0 cannot be
		// requested.
		if (effectOverride == 0) {
			// Read base effect from config
			effect = GameCanvas.getInstance().buffInfo.getInt("buff" + buffType + ".eff");
		} else {
			// Use provided effect
			effect = effectOverride;
		}

		expired = false;
		apply();
	}

	/**
	 * Apply the buff's initial effect to the target.
	 */
	public void apply(){
		active = true;
		// Times are measured as elapsedTime minus buildPhaseTime, the same clock update uses.
		startTime = BattleScreen.getInstance().elapsedTime
			- BattleScreen.getInstance().buildPhaseTime;
		// Apply instant/initial effect
		applyEffect();
		// Record the tick time
		lastTick = BattleScreen.getInstance().elapsedTime
			- BattleScreen.getInstance().buildPhaseTime;
	}

	/**
	 * Update each game tick. Handles expiry and interval ticking.
	 */
	public void update(){
		long now = BattleScreen.getInstance().elapsedTime
			- BattleScreen.getInstance().buildPhaseTime;

		// Apply effect again at intervals
		if (interval > 0 && now >= lastTick + interval) {
			// Each tick re-applies; the values saved by the first application are kept for revert.
			int[] firstSaved = savedValues;
			applyEffect();
			if (firstSaved != null) savedValues = firstSaved;
			lastTick = now;
		}

		// Check expiry
		if (now >= startTime + duration) {
			revertEffect();
			active = false;
			expired = true;
		}
	}

	/**
	 * Apply the buff effect to the target.
	 * Switch on buffType.
	 */
	private void applyEffect(){
		switch (buffType) {
			case BUFF_FIRE_RATE:
				// Raise the fire rate and shorten the shot interval by percentage
				savedValues = new int[2];
				savedValues[0] = target.fireRate;
				savedValues[1] = target.shotInterval;
				target.fireRate = (target.fireRate * (100 + effect)) / 100;
				target.shotInterval = (target.shotInterval * 100) / (100 + effect);
				break;

			case BUFF_SLOW:
				// Scale the movement speed by percentage
				savedValues = new int[1];
				savedValues[0] = target.position.speed;
				target.position.speed = (target.position.speed * effect) / 100;
				// Speed is kept at 1 or more so a strong slow never stops the unit.
				if (target.position.speed <= 0) target.position.speed = 1;
				break;

			case BUFF_DAMAGE:
				{
					// Damage the target by effect% of the source's value per sub-shot
					int perShot = source.attackPower / source.type.subShootCount;
					target.takeDamage(perShot * effect / 100, false, source);
					break;
				}

			case BUFF_STUN:
				savedValues = new int[1];
				savedValues[0] = target.state;
				target.state = 7;
				break;

			case BUFF_POWER_BOOST:
				// +effect% attack power
				savedValues = new int[1];
				savedValues[0] = target.attackPower;
				target.attackPower = (target.attackPower * (100 + effect)) / 100;
				break;

		}
	}

	/**
	 * Revert the buff effect when it expires.
	 * Switch on buffType, restore savedValues.
	 */
	private void revertEffect(){
		switch (buffType) {
			case BUFF_FIRE_RATE:
				target.fireRate = savedValues[0];
				target.shotInterval = savedValues[1];
				break;

			case BUFF_SLOW:
				target.position.speed = savedValues[0];
				target.position.resetTimes();
				break;

			case BUFF_STUN:
				target.state = savedValues[0];
				target.position.resetTimes();
				break;

			case BUFF_POWER_BOOST:
				target.attackPower = savedValues[0];
				break;

		}
	}

	/**
	 * Draw the buff icon at the given position.
	 */
	public void paint(Graphics g, int screenX, int screenY){
		// Lazy-init shared icon sprite sheet
		if (bubbleImage == null) {
			bubbleImage = CachedImage.load("bubbleBuff.png", false);
		}

		// The sheet holds five equal frames side by side; the clip shows one frame and the image
		// is shifted left by buffType frames.
		int frameW = bubbleImage.getImage().getWidth() / 5;
		// Draw only the relevant frame
		g.setClip(screenX, screenY, frameW, bubbleImage.getImage().getHeight());
		bubbleImage.draw(g,
			screenX - buffType * frameW,
			screenY,
			0);
	}

}
