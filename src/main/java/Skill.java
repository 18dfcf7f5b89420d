/*
 * Holds one upgradable skill whose two effect values and cost grow linearly with its level, using
 * tables read from a resource bundle. recalculate turns the level into the current effect values
 * and fills the description template for both the current and the next level. levelUp and load
 * change the level and then rebuild this derived state. The draw methods show the name with a
 * level numeral, the icon with a level badge, and the description.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Skill {
   private int skillId;
   private String name;
   private String info;
   private String effectText;
   private String nextEffectText;
   public byte level;
   /**
    * Pairs of base value and per-level increment; with fewer than two entries the effect is 0.
    */
   public int[] eff0Values;
   public int[] eff1Values;
   public int eff0;
   public int eff1;
   /**
    * Base cost and per-level increment, combined only by recalculateCost.
    */
   public int[] costValues;
   public int cost;
   /**
    * Indexed by level, so level 0 adds no numeral.
    */
   private static final String[] romanNumerals = new String[]{"", "I", "II", "III", "IV", "V"};

   public Skill(int skillId, ResourceBundle bundle) {
      this.skillId = skillId;
      this.name = bundle.getString("skill" + skillId + ".name");
      this.info = bundle.getString("skill" + skillId + ".info");
      this.eff0Values = bundle.getIntArray("skill" + skillId + ".eff0");
      this.eff1Values = bundle.getIntArray("skill" + skillId + ".eff1");
      this.costValues = bundle.getIntArray("skill" + skillId + ".cost");
      this.recalculate();
   }

   public void save(DataOutputStream stream) throws Exception {
      stream.writeByte(this.level);
   }

   public void load(DataInputStream stream) throws Exception {
      this.level = stream.readByte();
      this.recalculate();
   }

   /**
    * Level 0 is treated as level 1 for the current values. For example, with eff0Values {10, 5},
    * level 3 gives 10 + 5 * 2 = 20 and shows the next level as 25, while level 0 shows 10 for
    * both. Before level 5 the description shows the next-level text.
    */
   public void recalculate() {
      byte effectiveLevel = this.level;
      if(effectiveLevel == 0) {
         effectiveLevel = 1;
      }

      if(this.eff0Values.length > 1) {
         this.eff0 = this.eff0Values[0] + this.eff0Values[1] * (effectiveLevel - 1);
      } else {
         this.eff0 = 0;
      }

      if(this.eff1Values.length > 1) {
         this.eff1 = this.eff1Values[0] + this.eff1Values[1] * (effectiveLevel - 1);
      } else {
         this.eff1 = 0;
      }

      this.effectText = GfxUtil.replaceAll(this.info, "eff0", "" + this.eff0);
      this.effectText = GfxUtil.replaceAll(this.effectText, "eff1", "" + this.eff1);
      int nextLevel = this.level + 1;

      int nextEff0;
      if(this.eff0Values.length > 1) {
         nextEff0 = this.eff0Values[0] + this.eff0Values[1] * (nextLevel - 1);
      } else {
         nextEff0 = 0;
      }

      int nextEff1;
      if(this.eff1Values.length > 1) {
         nextEff1 = this.eff1Values[0] + this.eff1Values[1] * (nextLevel - 1);
      } else {
         nextEff1 = 0;
      }

      this.nextEffectText = GfxUtil.replaceAll(this.info, "eff0", "" + nextEff0);
      this.nextEffectText = GfxUtil.replaceAll(this.nextEffectText, "eff1", "" + nextEff1);

   }

   /**
    * Spends from the canvas stars only when it covers the cost, then rebuilds the text and
    * cost.
    */
   public void levelUp() {
      if(GameCanvas.getInstance().stars >= this.cost) {
         ++this.level;
         GameCanvas.getInstance().stars -= this.cost;
         this.recalculate();
         this.recalculateCost();
      }

   }

   /**
    * For example, costValues {100, 50} at level 2 gives 100 + 2 * 50 = 200.
    */
   public void recalculateCost() {
      this.cost = this.costValues[0] + this.level * this.costValues[1];
   }

   public void drawName(Graphics graphics, int x, int y, int anchor, int clipX, int clipY, int clipWidth, int clipHeight) {
      StringBuffer buffer = new StringBuffer(this.name);
      buffer.append(romanNumerals[this.level]);
      if(this.level >= 5) {
         buffer.append("[\u5df2\u6ee1\u7ea7!]");
      }

      int textWidth = GameCanvas.getInstance().font.stringWidth(buffer.toString());
      // True when bit 1 (Graphics.HCENTER) is set in the anchor, so x is moved left by half the
      // text width.
      if((anchor | 1) == anchor) {
         x -= textWidth / 2;
      }

      GfxUtil.drawWrappedText(graphics, buffer.toString().toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight, 0, 512, x, y, 0, clipX, clipY, clipWidth, clipHeight, 14535167, true, true, 3942686);
   }

   public void drawIcon(Graphics graphics, int x, int y, CachedImage iconSheet, CachedImage levelSheet) {
      // The icon sheet has one 24-pixel column per skill id, and its second row is used at level
      // 0. The sheet is shifted so that column lands in the 24x24 clip at x, y; skill 2, for
      // example, draws at x - 48.
      int offsetX = -this.skillId * 24;
      byte offsetY = 0;
      if(this.level == 0) {
         offsetY = -24;
      }

      iconSheet.drawClipped(graphics, x + offsetX, y + offsetY, 0, 0, x, y, 24, 24);
      if(this.level > 0) {
         levelSheet.drawClipped(graphics, x - 2 - (this.level - 1) * 15, y + 13, 0, 0, x - 2, y + 13, 15, 12);
      }

   }

   public void drawDescription(Graphics graphics, int x, int y, int anchor, int clipX, int clipY, int clipWidth, int clipHeight) {
      String text;
      if(this.level < 5) {
         text = this.nextEffectText;
      } else {
         text = this.effectText;
      }

      GfxUtil.drawWrappedText(graphics, text.toCharArray(), GameCanvas.getInstance().font, GameConfig.fontHeight, 0, clipWidth - (x - clipX) * 2, x, y, 0, clipX, clipY, clipWidth, clipHeight, 0xffffff, true, false, 0);
   }
}
