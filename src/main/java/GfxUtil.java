/*
 * Static drawing helpers for MIDP Graphics: wrapped text from a char array where '\n' and '$' both
 * break lines, numbers drawn digit by digit from a strip image ten cells wide, and a value/total
 * counter built on them. There are also small integer helpers for easing, searching, random ranges
 * and string replacement. The drawing methods set the clip themselves and leave it narrowed when
 * they return, so later drawing must set its own clip. countLines applies the same breaking rules
 * as drawWrappedText, with x starting at 0.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GfxUtil {
    
    
    private static Random random = new Random();
    
    public static int drawWrappedText( Graphics g, char[] text, Font font, int lineHeight, 
	int start, int maxWidth, int x, int y, int spaceY, 
   int clipX, int clipY, int clipWidth, int clipHeight, int color, 
   boolean allowPartialLine, boolean shadow, int shadowColor ) 
  {
    g.setFont( font );
    if( !allowPartialLine ) {
      // Rounds the clip height down to whole lines so no line is cut; lineHeight 12, spaceY 2 and
      // clipHeight 40 give 40 / 14 * 14 = 28.
      clipHeight = ( clipHeight / ( lineHeight + spaceY ) ) * ( lineHeight + spaceY );
    }
    g.setClip( clipX, clipY, clipWidth, clipHeight );
    
    int currentX = x;
    int currentY = y;
    int lineStart = start;
    int i = start;
    // Each pass either adds one character's width or ends a line at a width overflow, a '\n' or a
    // '$'. A line is drawn only if its top y lies inside the clip, so lines outside it are skipped
    // but still advance y.
    while( i >= 0 && i < text.length ) {
      int charWidth = font.charWidth( text[ i ] );
      if( ( currentX - x ) + charWidth > maxWidth 
	  || i < 0 
	  || i >= text.length 
	  || text[ i ] == '\n' 
	  || text[ i ] == '$')
      {
	// The break character itself is not drawn; an empty line has length 0.
	int drawLen = i - lineStart;
	if( currentY >= clipY && currentY < clipY + clipHeight ) {
	  // The shadow is the line drawn four times, 1 px left, up, right and down, before the text
	  // colour goes on top.
	  if( shadow ) {
	    g.setColor( shadowColor );
	    g.drawChars( text, lineStart, drawLen, x - 1, currentY, 0 );
	    g.drawChars( text, lineStart, drawLen, x, currentY - 1, 0 );
	    g.drawChars( text, lineStart, drawLen, x + 1, currentY, 0 );
	    g.drawChars( text, lineStart, drawLen, x, currentY + 1, 0 );  
	  }
	  g.setColor( color );
	  g.drawChars( text, lineStart, drawLen, x, currentY, 0 );
	}
	currentX = x;
	currentY += lineHeight + spaceY;
	// A break character is consumed, but a width break leaves i on the character that did not fit
	// so it starts the next line.
	if( text[ i ] == '\n' || text[ i ] == '$') {
	  i++;
	}
	lineStart = i;
      } else {
	currentX += charWidth;
	i++;
      }
      // Reaching the end of the text draws the last, unbroken line, which the break branch never
      // sees.
      if( ( i == text.length || i == -1 ) && currentY >= clipY && currentY < clipY + clipHeight ) {
	if( shadow ) {
	  g.setColor( shadowColor );
	  g.drawChars( text, lineStart, i - lineStart, x - 1, currentY, 0 );
	  g.drawChars( text, lineStart, i - lineStart, x, currentY - 1, 0 );
	  g.drawChars( text, lineStart, i - lineStart, x + 1, currentY, 0 );
	  g.drawChars( text, lineStart, i - lineStart, x, currentY + 1, 0 );  
	}
	g.setColor( color );
	g.drawChars( text, lineStart, i - lineStart, x, currentY, 0 );
      }
    }
    // Returns how many characters were consumed from start, whether drawn or clipped away.
    return i - start;
}
    public static int drawText(Graphics g,String str,Font f,int lineHeight, int x, int y,int color){
	
		// Draws from index 0 with a 1024 px wrap width and a 1024x1024 clip at the origin, no
		// shadow and no line spacing.
		return  drawWrappedText(g, str.toCharArray(), f, lineHeight, 0, 1024, x, y, 0, 0, 0, 1024, 1024, color, true, false, 0);
	
    }
    
    /**
     * Each search starts after the last replacement, so an s2 that contains s1 is not replaced
     * again; an empty s1 leaves the string as it is.
     */
    public static String replaceAll(String str, String s1, String s2) {
		int i;
		int from = 0;
		do {
			i = s1.length() == 0 ? -1 : str.indexOf(s1, from);

			if (i != -1) {
				String temp1 = str.substring(0, i);
				String temp2 = str.substring(i + s1.length(), str.length());
				StringBuffer stringbuffer = new StringBuffer(temp1);
				stringbuffer.append(s2);
				stringbuffer.append(temp2);
				str = stringbuffer.toString();
				// For example, "aXb" with s1 "X" and s2 "XX" becomes "aXXb", and the search
				// resumes at 1 + 2 = 3, past the inserted text.
				from = i + s2.length();
			}
		} while (i != -1);
		return str;
	}   
    
	
    /**
     * Counts one line per break and one more when the text ends; "ab\ncd" in a wide box gives 2,
     * and an empty range gives 0.
     */
    public static int countLines(char[] text, Font font, int start, int maxWidth) {
	int currentX = 0;
	int lineStart = start;
	int i = start;
	int lines = 0;
	while(i >=0 && i < text.length) {
	    int charWidth = font.charWidth(text[i]);
	    if(currentX + charWidth - 0 > maxWidth || i < 0|| i >= text.length|| text[i] == '\n'||text[i] == '$') {
		currentX = 0;
		lines++;
		if(text[i] == '\n' || text[i] == '$') {
		    i++;
		}
		lineStart = i;
	    } else {
		currentX += charWidth;
		i++;
	    }
	    if(i == text.length || i == -1) {
		lines++;
	    }
	}
	return lines;
    }
    
    /**
     * Draws value, separator and total on one line. With a RIGHT anchor the total ends at x and
     * the rest extends left; otherwise the value starts at x. With 6 px digits, a 4 px separator,
     * value 12 and a left anchor at x 10, the value starts at 10, the total at 10 + 12 + 4 = 26
     * and the separator at 22.
     */
    public static void drawCounter(Graphics g, CachedImage num, int num_dy_rows, int value, int valueRow, int total, int totalRow, int anchor, int x, int y, int spaceX, CachedImage separator) {
	int num_dx = num.getImage().getWidth() / 10;
	
	int totalDigits = MathUtil.digitCount(total);
	int valueDigits = MathUtil.digitCount(value);
	
	int x1 ;
	int x2 ;
	
	// (anchor | RIGHT) == anchor holds exactly when the RIGHT bit is set.
	if ((anchor | Graphics.RIGHT) == anchor) {
	   x1 = x - totalDigits * num_dx;
	   x2 = x1 - (separator.getImage().getWidth()) - valueDigits * num_dx;
	    } else {
	   x2 = x;
	   x1 = x + valueDigits * num_dx + separator.getImage().getWidth();
	   
	}
	GfxUtil.drawNumber(g, num.getImage(), total, 0, x1, y, spaceX, num_dy_rows, totalRow , false, null, 0);
	// Widens the clip that drawNumber narrowed, so the separator is not cut off.
	g.setClip(x -100, y -100 , 200, 200);
	separator.draw(g, x1 - separator.getImage().getWidth(), y, 0);
	GfxUtil.drawNumber(g, num.getImage(), value, 0, x2, y, spaceX, num_dy_rows, valueRow, false, null, 0);
    }
    
    /**
     * Draws the absolute value, so the sign is dropped, using column d of row num_row for digit d.
     * Anchor bits shift the start by the width or height of the unpadded digits; minDigits then
     * pads with leading zeros, so 7 with minDigits 3 draws 007. Returns the digit count drawn.
     */
    public static int drawNumber(Graphics g, Image num, int number, int anchor, int x, int y, int spacing, int num_dy_rows, int num_row, boolean drawBadge, Image badge, int minDigits) {
	int num_dx = num.getWidth() / 10;
	int num_dy = num.getHeight() / num_dy_rows;		
	int absNumber = Math.abs(number);
	int digits = MathUtil.digitCount(absNumber);
	
	if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
	    x -= digits * (num_dx + spacing) / 2;
	}
	if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
	    y -= num_dy / 2;
	}
	if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
	    x -= digits * (num_dx + spacing);
	}
	if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
	    y -= num_dy;
	}
	int offsetX = 0, offsetY = 0;
	if (digits < minDigits) {
	    digits = minDigits;
	}
	for (int i = 1; i <= digits; i++) {
	    // Digit i counted from the right is (n % 10^i) / 10^(i-1); for 305 and i = 2 that is 5 /
	    // 10 = 0, placed at x + (3 - 2) * (num_dx + spacing).
	    int mod = MathUtil.pow(10, i);				
	    GfxUtil.drawDigit(g, num, (absNumber % mod) / (mod / 10), x + (digits - i) * (num_dx + spacing), y, num_dy_rows, num_row);				
	}
	if(drawBadge){				
	    g.setClip(x+(digits)*(num_dx+spacing)+3,y,7,15); //15=角标图片的高度
	    g.drawImage(badge,x+(digits)*(num_dx+spacing)+3,y-num_row*15 ,0);
	 }
			
	return digits;
	
    }														
			
    /**
     * Clips to one cell and offsets the whole strip so the cell at column digit, row img_row lands
     * at (x, y).
     */
    private static void drawDigit(Graphics g, Image img, int digit, int x, int y, int img_dy_rows, int img_row){
	int img_dx = img.getWidth() / 10;
	int img_dy = img.getHeight() / img_dy_rows;
	g.setClip(x, y, img_dx, img_dy);
	g.drawImage(img, x - digit * img_dx, y - img_row * img_dy, 0);
    }
    
    /**
     * Moves value toward target by the gap divided by divisor, at least 1; 0 toward 10 with
     * divisor 4 gives 2. With divisor 1 or more it never passes target.
     */
    public static int approach(int value, int target, int divisor) {
	if (target != value) {
	    int step = Math.abs(target - value) / divisor;
	    if (step < 1) {
		step = 1;
	    }
	    if (value > target) {
		value -= step;
	    } else if (value < target) {
		value += step;
	    }
	}
	return value;
    }
    
    /**
     * Searches the sorted range from..to, both ends included, and returns the index of key or,
     * when key is absent, the index where the range closed. For {1, 3, 5, 7} with 0..3 and key 4,
     * the range narrows to 2..3, then 2..1, and 2 is returned.
     */
    public static int binarySearch(int[] intArray, int from, int to, int key){
	if (from > to || from == to) {
	    return from;
	}
	int mid = (from + to) >>> 1;
	if (intArray[mid] < key) {
	    return binarySearch(intArray, mid + 1, to, key);
	}
	if (intArray[mid] > key) {
	    return binarySearch(intArray, from, mid - 1, key);
	}
	return mid;
    }
    
    /**
     * Returns a value from min to max, both included.
     */
    public static int randomInt(int min, int max){
	if (min == max) {
	    return min;
	}
	return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }
		 
}
