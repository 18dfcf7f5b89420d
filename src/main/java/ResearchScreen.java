/*
 * Shows a grid of skills as a single shared scene. load fetches the images and puts the cursor on
 * the first slot. draw paints the star count, every skill icon, and the selected skill's name,
 * cost and description. pressEvent moves the selection through rows of six or buys a level, and
 * each move re-centres the shared Cursor on the chosen slot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ResearchScreen extends Scene
{
  private static ResearchScreen instance;
  private CachedImage background;
  private CachedImage icon;
  private int selectedIndex;
  private int panelY;
  
  // digit image used for drawing numbers
  private CachedImage numberImage;
  
  /**
   * Eight anchors, each the left edge of a run of three slots 27 pixels apart; anchors share a y
   * in pairs, so each screen row holds six slots.
   */
  private int[][] slotPositions = { { 37, 46 }, { 118, 46 }, { 37, 89 }, { 127, 89 }, { 37, 132 }, { 127, 132 }, { 37, 175 }, { 127, 175 } };
  
  private ResearchScreen() {}
  
  public static ResearchScreen getInstance()
  {
    if (instance == null) instance = new ResearchScreen();
    return instance;
  }
  
  public CachedImage getNumberImage()
  {
    if (this.numberImage == null) this.numberImage = CachedImage.load("numInsane.png", false);
    return this.numberImage;
  }
  
  public void load(Vector vector)
  {
    background = CachedImage.load("/bgResearch.png", false);
    icon = CachedImage.load("/iconResearch.png", false);
    if (numberImage == null) numberImage = CachedImage.load("numInsane.png", false);
    visible = true;
    selectedIndex = 0;
    // The +18 offsets place the cursor inside the slot rather than on its corner.
    Cursor.getInstance().setPosition(getSlotX(selectedIndex) + 18, getSlotY(selectedIndex) + 18);
    panelY = 214;
  }
  
  private int getSlotX(int index) {
    // Index 4 uses anchor 4/3 = 1 at column 4%3 = 1, so x = 118 + 27 = 145.
    return this.slotPositions[(index / 3)][0] + index % 3 * 27;
  }
  
  private int getSlotY(int index)
  {
    return this.slotPositions[(index / 3)][1];
  }
  
  public void draw(Graphics graphics)
  {
    int i = 0;
    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    graphics.setColor(2829090 - 256);
    graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    
    this.background.drawClipped(graphics, 0 + i, 0, 0, 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    GfxUtil.drawNumber(graphics, this.numberImage.getImage(), GameCanvas.getInstance().stars, 0, 182, 295, -1, 1, 0, false, null, 0);
    for (int j = 0; j < GameCanvas.getInstance().skills.length; j++)
    {
      GameCanvas.getInstance().skills[j].drawIcon(graphics, getSlotX(j), getSlotY(j), this.icon, GameCanvas.getInstance().skillLevelIcon);
    }
    Skill skill = GameCanvas.getInstance().skills[this.selectedIndex];
    int k = this.panelY;
    skill.drawName(graphics, 38, k, 0, 34, 210, 176, 80);
    
    // Cost is hidden at level 5, the same cap the buy key checks.
    if (skill.level < 5)
      GfxUtil.drawNumber(graphics, this.numberImage.getImage(), skill.cost, 0, 184, k + 4, -1, 1, 0, false, null, 0);
    skill.drawDescription(graphics, 38, k + (GameConfig.fontHeight + 1), 0, 34, 210, 176, 80);
    GameCanvas.getInstance().drawButtonMiddle(graphics);
    Cursor.getInstance().draw(graphics);
  }
  
  public void update()
  {
    Cursor.getInstance().update();
  }
  
  public void pressEvent(KeyState keyState) {
    int j = GameCanvas.getInstance().skills.length;
    // number of rows of six entries each
    int k = (j - 1) / 6 + 1;
    int m = 0;
    if (keyState.isPressed(3))
    {
      // Up from the top row wraps to the same column in the last row, or one row higher if that
      // row is too short: with 14 skills, 2 becomes 14, then 8.
      this.selectedIndex -= 6;
      if (this.selectedIndex < 0)
      {
        this.selectedIndex += k * 6;
        if (this.selectedIndex >= j)
        {
          this.selectedIndex -= 6;
        }
      }
      m = 1;
      
    }
    else if (keyState.isPressed(4))
    {
      this.selectedIndex += 6;
      // Down past the end wraps to the top row: with 14 skills, 10 becomes 16, then -2, then 4.
      if (this.selectedIndex > j - 1)
      {
        this.selectedIndex -= k * 6;
        if (this.selectedIndex < 0)
        {
          this.selectedIndex += 6;
        }
      }
      m = 1;
      
    }
    else if (keyState.isPressed(5))
    {
      this.selectedIndex -= 1;
      // Java's remainder keeps the sign, so -1 needs its own test. Either case wraps to the row's
      // far end, clamped to the last skill: with 14 skills, 12 becomes 11, then 17, then 13.
      if ((this.selectedIndex % 6 == 5) || (this.selectedIndex == -1))
      {
        this.selectedIndex += 6;
      }
      if (this.selectedIndex >= j)
      {
        this.selectedIndex = (j - 1);
      }
      m = 1;
      
    }
    else if (keyState.isPressed(6))
    {
      this.selectedIndex += 1;
      if (this.selectedIndex >= j)
      {
        // Past the last skill, go to the start of the last row: with 14 skills, 14 becomes 13/6*6
        // = 12.
        this.selectedIndex = ((this.selectedIndex - 1) / 6 * 6);
      }
      else if ((this.selectedIndex % 6 == 0) && (this.selectedIndex >= 6))
      {
        // Crossing into the next row wraps to the current row's first slot, so 5 becomes 6, then
        // 0.
        this.selectedIndex -= 6;
      }
      m = 1;
      
    }
    else if (keyState.isPressed(2))
    {
      // Buying is ignored at the cap; the new skill level is applied to the units at once.
      if (GameCanvas.getInstance().skills[this.selectedIndex].level < 5) {
        GameCanvas.getInstance().skills[this.selectedIndex].levelUp();
        GameCanvas.getInstance().applySkills();
      }
    }
    else if (keyState.isPressed(1))
    {
      GameCanvas.getInstance().switchScene(MapSelectScreen.getInstance(), null);
    }
    
    if (m != 0) {
      Cursor.getInstance().setPosition(getSlotX(this.selectedIndex) + 18, getSlotY(this.selectedIndex) + 18);
    }
  }
  
  public void releaseEvent(KeyState keyState) {}
  
  public void unload() {
    for (int j = 0; j < GameCanvas.getInstance().remnants.length; j++)
    {
      GameCanvas.getInstance().remnants[j].releaseSprites();
    }
    for (int k = 0; k < GameCanvas.getInstance().defenders.length; k++)
    {
      GameCanvas.getInstance().defenders[k].releaseSprites();
    }
    Cursor.getInstance().reset();
    // The digit image is not released here, so it stays loaded across visits.
    this.background = CachedImage.releaseImage(this.background);
    this.icon = CachedImage.releaseImage(this.icon);
    this.visible = false;
    CachedImage.setUseDrawRegion(false);
  }
  
  public void start()
  {
  }
}
