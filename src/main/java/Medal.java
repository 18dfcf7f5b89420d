/*
 * Holds one medal's text and level, plus static play counters that all medals share, and turns
 * them into drawn badges and unlock checks. The constructor reads the medal's strings and two
 * effect arrays from a bundle. updateEffects then derives the current and previous-level effect
 * values and texts from level, and loadLevel and checkUnlock call it again whenever level changes.
 * checkUnlock compares counters or skill levels against effect0Value and raises the level by one,
 * up to 5. saveStats/loadStats and saveLevel/loadLevel must read and write in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Medal {

	/**
	 * Gives this medal's cell in the badge strip and picks its unlock rule in checkUnlock.
	 */
	private int index;
	private String name;
	private String info;
	private String effectText;
	private String prevEffectText;
	
	/**
	 * Stays in 0 to 5 under checkUnlock. 0 hides the name and description and shows the locked
	 * image. The value also indexes romanNumerals.
	 */
	public byte level;
	public int[] effect0;
	public int[] effect1;
	public int effect0Value;
	public int effect1Value;
	
	public static int killCount;
	public static int hitCount;
	public static int winCount;
	public static int coinCount;
	public static int stageCount;
	/**
	 * Three rows of two counters, saved and loaded row by row after the five scalar counts.
	 */
	public static int[][] stats = new int[3][2];
	
	/**
	 * Indexed by level, so level 0 appends nothing to the name.
	 */
	private static final String[] romanNumerals = {"", "I", "II", "III", "IV", "V"};
	
	public int score;
	
	public Medal(int index, ResourceBundle bundle) {
		this.index = index;
		
		// Get medal name and text from bundles
		name = bundle.getString("medal" + index + ".name");
		info = bundle.getString("medal" + index + ".info");
		// A missing key yields the bundle's one-entry {-1} array, so updateEffects sets that
		// effect value to 0.
		effect0 = bundle.getIntArray("medal" + index + ".eff0");
		effect1 = bundle.getIntArray("medal" + index + ".eff1");
		score = bundle.getInt("medal" + index + ".score");
			
		// Generate effect value strings
		updateEffects();
	}
	
	/**
	 * Writes five ints and then the six stats entries; loadStats reads them back in that order, so
	 * the two must change together.
	 */
	public static void saveStats(DataOutputStream out) throws Exception {
		out.writeInt(killCount);
		out.writeInt(hitCount);
		out.writeInt(winCount);
		out.writeInt(coinCount);
		out.writeInt(stageCount);
		
		for (int i = 0; i < stats.length; i++) {
			for (int j = 0; j < stats[i].length; j++) {
				out.writeInt(stats[i][j]);
			}
		}
	}
	
	public static void resetStats() {
		killCount = 0;
		hitCount = 0; 
		winCount = 0;
		coinCount = 0;
		stageCount = 0;
		for (int i = 0; i < stats.length; i++) {
			for (int j = 0; j < stats[i].length; j++) {
				stats[i][j] = 0;
			}
		}
	}
	
	public static void loadStats(DataInputStream in) throws Exception {
		killCount = in.readInt();
		hitCount = in.readInt();
		winCount = in.readInt();
		coinCount = in.readInt();
		stageCount = in.readInt();
		for (int i = 0; i < stats.length; i++) {
			for (int j = 0; j < stats[i].length; j++) {
				stats[i][j] = in.readInt();
			}
		}
	}
	
	public void updateEffects() {
		// Calculate the effect values
		if (effect0.length > 1) effect0Value = effect0[0] + effect0[1] * level;
		else effect0Value = 0;
		// Linear in level: the base plus the step times level. Example: eff1 {5, 3} at level 2
		// gives 11.
		if (effect1.length > 1) effect1Value = effect1[0] + effect1[1] * level;
		else effect1Value = 0;
		
		// Replaces the eff0 and eff1 tokens in info with the computed numbers.
		effectText = GfxUtil.replaceAll(info, "eff0", "" + effect0Value);
		effectText = GfxUtil.replaceAll(effectText, "eff1", "" + effect1Value);
		
		// Calculate the previous level effect values
		int prevLevel = level - 1;
		
		int prevEffect0Value;
		// Same formula at level - 1, so the example above gives 8; at level 0 this is the base
		// minus the step.
		if (effect0.length > 1) prevEffect0Value = effect0[0] + effect0[1] * prevLevel;
		else prevEffect0Value = 0;
		int prevEffect1Value;
		if (effect1.length > 1) prevEffect1Value = effect1[0] + effect1[1] * prevLevel;
		else prevEffect1Value = 0;
		
		prevEffectText = GfxUtil.replaceAll(info, "eff0", "" + prevEffect0Value);
		prevEffectText = GfxUtil.replaceAll(prevEffectText, "eff1", "" + prevEffect1Value);
	}
	
	public void saveLevel(DataOutputStream out) throws Exception {
		// Save medal level
		out.writeByte(level);
	}
	
	/**
	 * Reads the single byte that saveLevel wrote, then rebuilds both texts for the loaded level.
	 */
	public void loadLevel(DataInputStream in) throws Exception {
		// Load medal level
		level = in.readByte();
		
		// Update info text
		updateEffects();
	}
	
	public void drawBadge(Graphics g, int x, int y, CachedImage medalStrip, CachedImage lvlStrip) {
		// Calculate the source coordinate
		int srcX = -index * 38;
		// srcX moves the strip left 38 pixels per index so this medal's 38 by 57 cell lands at x;
		// index 3 draws the strip at x - 114. The label strip works the same way with 15-pixel
		// cells, shifted by level - 1, at x + 2, y + 25.
		int srcY = 0;
		
		// Draw medal badge
		if (level > 0) {
			// Draw medal badge
			medalStrip.drawClipped(g,
					x + srcX,
					y + srcY,
					0,
					0,
					x,
					y,
					38,
					57);
			
			// Draw medal level label
			lvlStrip.drawClipped(g,
					x + 2 - (level - 1) * 15,
					y + 25,
					0,
					0,
					x + 2,
					y + 25,
					15,
					12);
		} else {
			// Draw "locked" icon over medal badge
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			// A locked medal shows only this image, drawn with the clip reset to the full screen.
			GameCanvas.getInstance().medalLockedImage.draw(g, x, y, 0);
		}
	}
	
	public void drawName(Graphics g, int x, int y, int anchor, int clipX, int clipY, int clipWidth, int clipHeight) {
		if (level > 0) {
			// Calculate the offset to center text if anchored HCENTER
			int xPos = x;
			int textWidth = GameCanvas.getInstance().font.stringWidth(name + romanNumerals[level]);
			// Tests bit 1 of anchor, which is HCENTER in MIDP Graphics. When it is set, x moves
			// left by half the width of the name plus numeral.
			if ((anchor | 1) == anchor) {
				xPos -= textWidth / 2;
			}
			
			// Draw the medal name with Roman numeral level
			int wrapWidth = 512;
			GfxUtil.drawWrappedText(g,
					(name + romanNumerals[level]).toCharArray(),
					GameCanvas.getInstance().font,
					GameConfig.fontHeight,
					0,
					wrapWidth,
					xPos,
					y,
					0,
					clipX,
					clipY,
					clipWidth,
					clipHeight,
					0xDDC9FF,
					true,
					true,
					0x3C291E);
		}
	}
	
	public void drawDescription(Graphics g, int x, int y, int anchor, int clipX, int clipY, int clipWidth, int clipHeight) {
		// Draws prevEffectText, the text for level - 1. Its effect0Value was the threshold
		// checkUnlock compared against to reach the current level.
		if (level > 0) {
			// Leaves equal margins inside the clip: clipX 10, x 20, clipWidth 200 gives 180.
			int wrapWidth = clipWidth - (x - clipX) * 2;
			
			// Draw the medal description text
			GfxUtil.drawWrappedText(g,
					prevEffectText.toCharArray(),
					GameCanvas.getInstance().font,
					GameConfig.fontHeight,
					0,
					wrapWidth,
					x,
					y,
					0,
					clipX,
					clipY,
					clipWidth,
					clipHeight,
					0xFFFFFF,
					true,
					false,
					0);
		}
	}
	
	/**
	 * Promotes by at most one level per call and only below 5. effect0Value is the threshold for
	 * the current level, so each promotion also raises the next threshold through updateEffects.
	 */
	public void checkUnlock() {
		boolean levelUp = false;
		if (index == 0) {
			// This is a compound medal, so it requires all others to be at a certain level
			boolean validate = true;
			// Medal 0 needs each of medals 1 to 11, read by position from the shared medals list,
			// to be at effect0Value or above.
			for (int i = 1; i < 12; i++) {
				if (((Medal)GameCanvas.getInstance().medals.elementAt(i)).level < effect0Value) {
					validate = false;
				}
			}
			if (validate && level < 5) {
				levelUp = true;
			}
		} else if (index == 1) {
			// Medals 1, 4, 5, 8 and 9 each test one static counter.
			if (winCount >= effect0Value && level < 5) {
				levelUp = true;
			}
		} else if (index == 2) {
			// Medals 2, 3, 6, 7, 10 and 11 each sum the levels of three consecutive skills.
			if (GameCanvas.getInstance().skills[6].level + 
					GameCanvas.getInstance().skills[7].level + 
					GameCanvas.getInstance().skills[8].level >= effect0Value && level < 5) {
				levelUp = true;
			}
		} else if (index == 3) {
			if (GameCanvas.getInstance().skills[9].level + 
					GameCanvas.getInstance().skills[10].level + 
					GameCanvas.getInstance().skills[11].level >= effect0Value && level < 5) {
				levelUp = true;
			}
		} else if (index == 4) {
			if (hitCount >= effect0Value && level < 5) {
				levelUp = true;
			}
		} else if (index == 5) {
			if (killCount >= effect0Value && level < 5) {
				levelUp = true;
			}
		} else if (index == 6) {
			if (GameCanvas.getInstance().skills[12].level + 
					GameCanvas.getInstance().skills[13].level + 
					GameCanvas.getInstance().skills[14].level >= effect0Value && level < 5) {
				levelUp = true;
			}
		} else if (index == 7) {
			if (GameCanvas.getInstance().skills[15].level + 
					GameCanvas.getInstance().skills[16].level + 
					GameCanvas.getInstance().skills[17].level >= effect0Value && level < 5) {
				levelUp = true;
			}
		} else if (index == 8) {
			if (coinCount >= effect0Value && level < 5) {
				levelUp = true;
			}
		} else if (index == 9) {
			if (stageCount >= effect0Value && level < 5) {
				levelUp = true;
			}
		} else if (index == 10) {
			if (GameCanvas.getInstance().skills[18].level + 
					GameCanvas.getInstance().skills[19].level + 
					GameCanvas.getInstance().skills[20].level >= effect0Value && level < 5) {
				levelUp = true;
			}
		} else if (index == 11) {
			if (GameCanvas.getInstance().skills[21].level + 
					GameCanvas.getInstance().skills[22].level + 
					GameCanvas.getInstance().skills[23].level >= effect0Value && level < 5) {
				levelUp = true;
			}
		}
		
		// If we are promoting this medal, increase level and display notification
		if (levelUp) {
			level++;
			// Runs before the message so the texts and the next threshold match the new level.
			updateEffects();
			// Joins the system text, the name and the new numeral, and passes index along with it.
			MapSelectScreen.getInstance().queueMessageWithMedal(GameCanvas.getInstance().systemInfo.getString("lock.achieve") + name + romanNumerals[level], index);
		}
	}
	
}
