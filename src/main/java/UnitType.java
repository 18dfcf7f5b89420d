/**
 * Holds the configuration of one unit kind, read from a ResourceBundle under keys prefixed by its
 * id, and loads its graphics on demand. The constructor reads life, size, shadow, prices, stats,
 * ranges and shot settings in a fixed order. Along the way applyLifeBonus, applyDefenderUpdate and
 * applyDefenderPrice derive skill-adjusted values from the GameCanvas skills, and empty hooks run
 * after the power, radius and shoot arrays load. The static special names, stat ranges and
 * lifeByLevel are filled by the first constructed type and shared by the rest. Sprites and images
 * are created on first access and kept until the matching release method clears them.
 */
public class UnitType{
	/* type id */
	public String typeId;
	/* level, selects the skill entries */
	public int level;
	/* unit name */
	public String name;
	/* unit size */
	public int width;
	public int height;
	/* sprite files */
	public String spriteFile;
	public String spriteMaskFile;
	public String shadowFile;
	public String shadowMaskFile;
	/* level it becomes available */
	public int openLevel;
	/* unit stats */
	public int speed;
	public int hitPower;
	/**
	 * Price after the defender discount skill, set by applyDefenderPrice; it equals price for
	 * every other type.
	 */
	public int discountedPrice;
	public int price;
	/** Recycle value. */
	public int recycle;

	/* upgrade costs per stat level */
	public int[] pricePowerSteps;
	public int[] priceShootSpeedSteps;
	public int[] priceRadiusSteps;
	/* cached graphics */
	private Sprite spriteCache;
	private Sprite shadowSpriteCache;
	/* shadow offsets */
	public int shadowOffsetX;
	public int shadowOffsetY;
	/* life after skill bonus (x4 for attackers) */
	public int scaledLife;
	public int baseLife; // 基础生命值
	/**
	 * Second and third entries of id.life.
	 */
	public int lifeBarWidth;
	public int lifeBarOffsetY;
	public int[] power;
	public int[] radiusMinSteps, radiusMaxSteps;
	/* attributes[0] >= 96: an attacker picks buildings on difficulty 1; a WanderMover walks while
	 * health is above healthThresholds[0] (a missing key reads as -1) */
	public int[] attributes, healthThresholds;
	/* combat properties */
	public int explosionCount;
	public boolean canShoot;
	public int[] shoot;
	/**
	 * Read only for units that can shoot; it stays 0 otherwise, which also leaves ammoPositions
	 * empty.
	 */
	public int subShootCount;
	public int subShootInterval;
	/* ammo / projectile info */
	public boolean hasAmmo; // 是否有弹药
	public String ammoName; // 子弹画面,第0项
	public boolean ammoDrawnBelow; // 子弹相关标志A,第1项
	public boolean ammoVisibleWithoutTarget; // 子弹相关标志B,第2项
	public boolean ammoWaitsForReload; // 子弹相关标志C,第4项
	public int ammoCount; // 第3项
	public int[][][] ammoPositions; // 每个子弹的位置
	private CachedImage nameImage;
	private CachedImage chartImage;
	/* movement */
	public int unitMove; 
	public int unitDamage; 
	public int explodeRadius;
	public int directionCount; 
	/**
	 * 1-based position of id.special in specialNames, or 0 when it matches none.
	 */
	public int specialIndex; 
	/* special ability names */
	public static String[] specialNames;
	public static int lifeByLevel;
	/**
	 * updateTime after the defender skill reduction.
	 */
	public int adjustedUpdateTime;

	public int updateTime; 
	public int attackArc; 
	/**
	 * Shared stat ranges taken from powerRange, shootSpeedRange and radiusRange by the first
	 * constructor call.
	 */
	public static int powerMin;
	public static int powerMax;
	public static int shootMin;
	public static int shootMax;
	public static int radiusMin;
	public static int radiusMax;

	/**
	 * Reads in a fixed order; subShootCount must be read before ammoPositions is sized from it.
	 */
	public UnitType(String id, int level, ResourceBundle bundle){
		
		this.typeId=id;
		this.level=level;
		if(specialNames == null){specialNames = bundle.getStringArray("attackers.special");}
		String specialString=bundle.getString(id+".special");
		// Stops at the first match; a null special string leaves specialIndex at 0.
		for(int i=0;i<specialNames.length;i++){
			if(specialString!=null && specialString.equals(specialNames[i])==true){
				specialIndex=i+1;
				break;}
		}

		// The static stat ranges are filled only while powerMax is still 0, so the first
		// constructed type sets them for all later ones.
		if(powerMax==0){
			int[] tmp=bundle.getIntArray("powerRange");
			powerMin=tmp[0];
			powerMax=tmp[1];
			tmp=bundle.getIntArray("shootSpeedRange");
			shootMin=tmp[0];
			shootMax=tmp[1];
			tmp=bundle.getIntArray("radiusRange");
			radiusMin=tmp[0];
			radiusMax=tmp[1];
		}

		this.name=bundle.getString(id + ".name");

		String[] files = bundle.getStringArray(id + ".file");
		spriteFile="/" + files[0];
		spriteMaskFile="/" + files[1];

		int[] lifeRange = bundle.getIntArray(id + ".life");
		baseLife = lifeRange[0];
		// Runs before lifeBarWidth and lifeBarOffsetY are read, so it depends only on baseLife, typeId and
		// skill 3.
		applyLifeBonus();
		lifeBarWidth = lifeRange[1];
		lifeBarOffsetY = lifeRange[2];
		
		// Static and read only while still 0, so all types share the first value read.
		if(lifeByLevel==0){lifeByLevel=bundle.getInt("attacker.lifeByLevel");}

		if(updateTime==0){
			updateTime=bundle.getInt("defenders.updateTime");
		}
		applyDefenderUpdate();

		int[] sizes=bundle.getIntArray(id + ".size");
		// -1 in the first size entry selects a default size of 32x32.
		if(sizes[0]==-1){
			width=32;
			height=32;}
		else{
			width=sizes[0];
			height=sizes[1];
		}
		

		files=bundle.getStringArray(id + ".shadow");
		// A single-entry shadow array means no shadow, so shadowFile stays null and
		// getShadowSprite returns null. Otherwise the entries are two files followed by the x and
		// y offsets.
		if(files.length==1){
		}else{
			shadowFile="/" + files[0];
			shadowMaskFile="/" + files[1];
			shadowOffsetX=Integer.parseInt(files[2]);
			shadowOffsetY=Integer.parseInt(files[3]);
		}
		
		openLevel=bundle.getInt(id + ".open");
		price=bundle.getInt(id + ".price");
		// Needs price, which is read just above.
		applyDefenderPrice();

		pricePowerSteps = bundle.getIntArray(id + ".pricePower");
		priceShootSpeedSteps = bundle.getIntArray(id + ".priceShootSpeed");
		priceRadiusSteps = bundle.getIntArray(id + ".priceRadius");

		speed=bundle.getInt(id + ".speed");
		hitPower=bundle.getInt(id + ".hitPower");
		unitMove=bundle.getInt(id + ".unitMove");
		unitDamage=bundle.getInt(id + ".unitDamage");
		recycle=bundle.getInt(id + ".recycle");
		// -1 in the config means no unit damage and is stored as 0.
		if(unitDamage==-1){unitDamage=0;}


		power = bundle.getIntArray(id + ".power");
		// Empty hook called right after power is read; afterRadiusLoad and afterShootLoad follow
		// their arrays in the same way.
		afterPowerLoad();

		radiusMinSteps = bundle.getIntArray(id + ".radiusMin");
		radiusMaxSteps = bundle.getIntArray(id + ".radiusMax");
		afterRadiusLoad();
		attributes = bundle.getIntArray(id + ".attributes");
		healthThresholds = bundle.getIntArray(id + ".healthThresholds");
		
		shoot = bundle.getIntArray(id + ".shoot");
		// -1 as the first shoot entry marks a unit that cannot shoot.
		if(shoot[0]==-1){canShoot=false;}else{canShoot=true;}
		afterShootLoad();

		explosionCount=bundle.getInt(id + ".explode");
		// There is always at least one explosion.
		if(explosionCount<1){explosionCount=1;}
		explodeRadius=bundle.getInt(id + ".explodeRadius");

		int[] tmp=bundle.getIntArray(id + ".subShoot");
		if(canShoot){subShootCount=tmp[0];subShootInterval=tmp[1];}

		directionCount=bundle.getInt(id + ".dirSum");
		if(id.startsWith("ammo")){}
		// -1 selects the defaults of 8 directions and, below, a 360 degree attackArc.
		if(directionCount==-1){directionCount=8;}
		
		attackArc=bundle.getInt(id + ".angle");
		if(attackArc==-1){attackArc=360;}

		files=bundle.getStringArray(id + ".ammo");
		// Ammo entries are: 0 the name, 1 the drawn-below flag, 2 the visible-without-target flag,
		// 3 the count, and 4 the waits-for-reload flag. A flag is true only for the exact string
		// true.
		if(files.length>1){hasAmmo=true;
			ammoName=files[0];
			if(files[1].equals("true")){
				ammoDrawnBelow=true;}else{ammoDrawnBelow=false;}
			if(files[2].equals("true")){
				ammoVisibleWithoutTarget=true;}else{ammoVisibleWithoutTarget=false;}
			if(files[4].equals("true")){
				ammoWaitsForReload=true;}else{ammoWaitsForReload=false;}
			ammoCount=Integer.parseInt(files[3]);

			// One position per sub-shot, read from ammoPos0 upward.
			ammoPositions=new int[subShootCount][1][2];
			for(int i=0;i<ammoPositions.length;i++){
				int[] tmp3=bundle.getIntArray(id + ".ammoPos"+ i);
				ammoPositions[i][0][0]=tmp3[0];
				ammoPositions[i][0][1]=tmp3[1];
			}
		}else{hasAmmo=false;}
	}

	public void afterPowerLoad(){
	}
	public void afterShootLoad(){
	}
	public void afterRadiusLoad() {
	}
	public void applyDefenderUpdate() {
		// The defender update skill is at 7 + level * 3. E.g. level 1 uses skill 10, and
		// updateTime 1000 with eff0 20 gives 800.
		int skillIdx = 7 + level * 3;
		if (typeId.startsWith("defender") && GameCanvas.getInstance().skills[skillIdx].level > 0) {
			adjustedUpdateTime = updateTime *
				(100 - GameCanvas.getInstance().skills[skillIdx].eff0) / 100;
		} else {
			adjustedUpdateTime = updateTime;
		}
	}
	public  void applyLifeBonus() {
		if ((typeId.startsWith("defender") || typeId.startsWith("remnant"))
			&& GameCanvas.getInstance().skills[3].level > 0) {
			// Defenders and remnants get the skill 3 bonus once it is learned. E.g. 200 with eff0
			// 10 gives 220.
			scaledLife = baseLife * (100 + GameCanvas.getInstance().skills[3].eff0) / 100;
		} else {
			scaledLife = baseLife;
		}
		// Attackers get four times their life and never the skill 3 bonus, because that bonus
		// applies only to defender and remnant ids. E.g. baseLife 50 gives 200.
		if (typeId.startsWith("attacker")) {
			scaledLife *= 4;
		}
	}
	public void applyDefenderPrice() {
		// The price skill sits one slot before the update skill, at 6 + level * 3. E.g. price 300
		// with eff0 10 gives 270.
		if (typeId.startsWith("defender") && GameCanvas.getInstance().skills[6 + level * 3].level > 0) {
			discountedPrice = price * (100 - GameCanvas.getInstance().skills[6 + level * 3].eff0) / 100;
		} else {
			discountedPrice = price;
		}
		}
	/* --- accessors --- */
	public Sprite getSprite(){
		// Built once and then reused until releaseSprites is called.
		if(spriteCache == null){spriteCache = new Sprite(spriteFile, spriteMaskFile, false);}
		return spriteCache;
	}
	/** Release cached sprites to free memory. */
	public void releaseSprites(){
		// Setting the fields to null makes the next getter rebuild the sprites.
		if(spriteCache != null){spriteCache.release();spriteCache = null;}
		if(shadowSpriteCache != null){shadowSpriteCache.release();shadowSpriteCache = null;}
	}
	
	public CachedImage getNameImage(){
		if(nameImage == null){nameImage = CachedImage.load(typeId + "Name.png", false);}
		return nameImage;
	}

	public CachedImage getChartImage(){
		if(chartImage == null){chartImage = CachedImage.load(typeId + "Chart.png", false);}
		return chartImage;
	}

	/** Release the chart image. */
	public void releaseChart() {
		if (chartImage != null) {
			// Stores releaseImage's result; if that is null, the next getChartImage loads the
			// chart again.
			chartImage = CachedImage.releaseImage(chartImage);
		}
	}

	public Sprite getShadowSprite(){
		if(shadowFile != null){
			if(shadowSpriteCache == null){shadowSpriteCache = new Sprite(shadowFile, shadowMaskFile, false);}
			return shadowSpriteCache;
		}else{
			return null;
		}
	}
}
