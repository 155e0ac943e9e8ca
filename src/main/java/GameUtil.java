/*
 * Static helpers: a 48-bit linear congruential random source seeded from the clock, a per-mille
 * roll, a horizontal sprite tiler and a number formatter that groups thousands. initRandom also
 * builds a 256-entry sine table once.
 */
import javax.microedition.lcdui.Graphics;

public final class GameUtil {
	private static long seed;
	
	public static void initRandom() {
		seed = (System.currentTimeMillis() ^ 0x5deece66dL) & 0xffffffffffffL;
		if(sineTable == null) {
			sineTable = new short[256];
			int sine = 0;
			int cosine = 1024;
			for(int k = 0; k < 256; k++) {
				sineTable[k] = (short)sine;
				cosine -= (sine * 25) >> 10;
				sine += (cosine * 25) >> 10;
			}
		}
	}

	public static final int nextRandom() {
		// Uses the multiplier, increment and 48-bit mask of java.util.Random, and returns seed
		// bits 16 to 39, a value from 0 to 16777215.
		seed = (seed * 25214903917L + 11L) & 0xffffffffffffL;
		return (int)(seed >>> 16) & 0xffffff;
	}

	public static final boolean rollPercent(int percent) {
		// Per mille: a percent of 50 passes for remainders 0 to 50, which is 51 of 1000.
		return nextRandom() % 1000 <= percent;
	}

	public static void drawTiled(Graphics graphics, Animation anim, int x, int y, int length) {
		int width = anim.getWidth();
		for(int pos = x; pos < x + length; pos += width)
			anim.draw(graphics, pos, y);
	}
	
	public static String formatNumber(int value) {
		return formatNumber(value, false);
	}

	public static String formatNumber(int value, boolean localized) {
		StringBuffer buffer = new StringBuffer();
		// 1234567 becomes 1, 234 and 567 joined by separators, with inner groups padded to three
		// digits; 0 prints "0".
		do {
			int group = value % 1000;
			value /= 1000;
			if(value > 0) {
				if(group < 10) {
					buffer.insert(0, GameState.thousandsSeparator + "00" + group);
				} else if(group < 100) {
					buffer.insert(0, GameState.thousandsSeparator + "0" + group);
				} else {
					buffer.insert(0, GameState.thousandsSeparator + group);
				}
			} else {
				buffer.insert(0, String.valueOf(group));
			}
		} while(value != 0);
		if(localized) {
			return Platform.formatString(GameState.amountFormat, new String[] { buffer.toString() });
		} else {
			return buffer.toString();
		}
	}

	private static short[] sineTable;
}
