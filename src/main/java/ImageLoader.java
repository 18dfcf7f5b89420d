import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageLoader {

	/**
	 * Loads the image and turns each pixel's brightness into alpha. If loading fails with an
	 * IOException, a null array with size 0x0 is passed on to createRGBImage.
	 */
	public static Image loadImage(String imgFile) {
		// Add leading slash to file path
		if (imgFile.startsWith("/") == false) {
			imgFile = "/" + imgFile;
		}

		int w = 0;
		int h = 0;
		int[] rgbData = null;

		// Open image file
		try {
			Image raw = Image.createImage(imgFile);

			// Get dimension
			w = raw.getWidth();
			h = raw.getHeight();
			
			// Get raw RGB data
			rgbData = new int[w * h];
			raw.getRGB(rgbData, 0, w, 0, 0, w, h);

			// Process pixels
			for (int i = 0; i < h * w; i++) {
				rgbData[i] = normalizePixel(rgbData[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Create image using data
		return Image.createRGBImage(rgbData, w, h, true);
	}
	
	/**
	 * The brightest channel becomes alpha and the channels are scaled up by the same ratio.
	 * Example: 0xFF404000 has max 64, maxHandicap 25, red and green 256 clamped to 255, alpha 63.
	 */
	private static int normalizePixel(int color) {
		// Opaque white is left as it is
		if (color == 0xFFFFFFFF) return color;
		
		int blue = (color & 0xFF) >> 0;
		int green = (color & 0xFF00) >> 8;
		int red = (color & 0xFF0000) >> 16;
		int alpha = 0;
		
		// This key color is converted to transparency
		if (color == 0xFF3A5A6B) {
			alpha = 0;
		} else {
			int max = 0;
			if (red > max) max = red;
			if (green > max) max = green;
			if (blue > max) max = blue;
			
			// First pass for color is to find alpha
			int maxHandicap = max * 100 / 0xFF;
			
			// Black gives maxHandicap 0 and is skipped, so it comes out fully transparent.
			if (maxHandicap > 0) {
				red = red * 100 / maxHandicap;
				green = green * 100 / maxHandicap;
				blue = blue * 100 / maxHandicap;
			}
			
			alpha = maxHandicap * 0xFF / 100;
			
			// Bound colors to 255
			if (blue > 0xFF) blue = 0xFF;
			if (green > 0xFF) green = 0xFF;
			if (red > 0xFF) red = 0xFF;
			if (alpha > 0xFF) alpha = 0xFF;
		}
		
		// Now return normalized color with alpha
		return ((alpha << 24) | (red << 16) | (green << 8) | (blue << 0));
	}
	
}
