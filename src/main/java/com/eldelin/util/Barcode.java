/*
 * Renders text as a Code 128 barcode in code set B. The constructor fills code128b with one entry
 * per printable character or control name, pairing a symbol value with a digit string of bar and
 * space widths. create() joins the start, data, checksum and stop width strings into one digit
 * string. It then picks a module width of 3, 2 or 1 pixels that fits maxWidth where it can and
 * paints each digit as a black or white rectangle in a bitmap.
 */
package com.eldelin.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import java.util.HashMap;
import java.util.Map;

public class Barcode 
{
	/**
	 * Maps each key to {symbol value, width pattern}, both as decimal strings that create() reads
	 * through the VALUE and CODE indexes and parses with Integer.parseInt.
	 */
	Map<String, String[]> code128b = new HashMap<String, String[]>();
	
	private final int VALUE = 0;
	private final int CODE = 1;
	
	public Barcode() 
	{
		code128b.put(" ", new String[] {"0", "212222"});
		code128b.put("!", new String[] {"1", "222122"});
		code128b.put("\"", new String[] {"2", "222221"});
		code128b.put("#", new String[] {"3", "121223"});
		code128b.put("$", new String[] {"4", "121322"});
		code128b.put("%", new String[] {"5", "131222"});
		code128b.put("&", new String[] {"6", "122213"});
		code128b.put("'", new String[] {"7", "122312"});
		code128b.put("(", new String[] {"8", "132212"});
		code128b.put(")", new String[] {"9", "221213"});
		code128b.put("*", new String[] {"10", "221312"});
		code128b.put("+", new String[] {"11", "231212"});
		code128b.put(",", new String[] {"12", "112232"});
		code128b.put("-", new String[] {"13", "122132"});
		code128b.put(".", new String[] {"14", "122231"});
		code128b.put("/", new String[] {"15", "113222"});
		code128b.put("0", new String[] {"16", "123122"});
		code128b.put("1", new String[] {"17", "123221"});
		code128b.put("2", new String[] {"18", "223211"});
		code128b.put("3", new String[] {"19", "221132"});
		code128b.put("4", new String[] {"20", "221231"});
		code128b.put("5", new String[] {"21", "213212"});
		code128b.put("6", new String[] {"22", "223112"});
		code128b.put("7", new String[] {"23", "312131"});
		code128b.put("8", new String[] {"24", "311222"});
		code128b.put("9", new String[] {"25", "321122"});
		code128b.put(":", new String[] {"26", "321221"});
		code128b.put(";", new String[] {"27", "312212"});
		code128b.put("<", new String[] {"28", "322112"});
		code128b.put("=", new String[] {"29", "322211"});
		code128b.put(">", new String[] {"30", "212123"});
		code128b.put("?", new String[] {"31", "212321"});
		code128b.put("@", new String[] {"32", "232121"});
		code128b.put("A", new String[] {"33", "111323"});
		code128b.put("B", new String[] {"34", "131123"});
		code128b.put("C", new String[] {"35", "131321"});
		code128b.put("D", new String[] {"36", "112313"});
		code128b.put("E", new String[] {"37", "132113"});
		code128b.put("F", new String[] {"38", "132311"});
		code128b.put("G", new String[] {"39", "211313"});
		code128b.put("H", new String[] {"40", "231113"});
		code128b.put("I", new String[] {"41", "231311"});
		code128b.put("J", new String[] {"42", "112133"});
		code128b.put("K", new String[] {"43", "112331"});
		code128b.put("L", new String[] {"44", "132131"});
		code128b.put("M", new String[] {"45", "113123"});
		code128b.put("N", new String[] {"46", "113321"});
		code128b.put("O", new String[] {"47", "133121"});
		code128b.put("P", new String[] {"48", "313121"});
		code128b.put("Q", new String[] {"49", "211331"});
		code128b.put("R", new String[] {"50", "231131"});
		code128b.put("S", new String[] {"51", "213113"});
		code128b.put("T", new String[] {"52", "213311"});
		code128b.put("U", new String[] {"53", "213131"});
		code128b.put("V", new String[] {"54", "311123"});
		code128b.put("W", new String[] {"55", "311321"});
		code128b.put("X", new String[] {"56", "331121"});
		code128b.put("Y", new String[] {"57", "312113"});
		code128b.put("Z", new String[] {"58", "312311"});
		code128b.put("[", new String[] {"59", "332111"});
		code128b.put("\\", new String[] {"60", "314111"});
		code128b.put("]", new String[] {"61", "221411"});
		code128b.put("^", new String[] {"62", "431111"});
		code128b.put("_", new String[] {"63", "111224"});
		code128b.put("`", new String[] {"64", "111422"});
		code128b.put("a", new String[] {"65", "121124"});
		code128b.put("b", new String[] {"66", "121421"});
		code128b.put("c", new String[] {"67", "141122"});
		code128b.put("d", new String[] {"68", "141221"});
		code128b.put("e", new String[] {"69", "112214"});
		code128b.put("f", new String[] {"70", "112412"});
		code128b.put("g", new String[] {"71", "122114"});
		code128b.put("h", new String[] {"72", "122411"});
		code128b.put("i", new String[] {"73", "142112"});
		code128b.put("j", new String[] {"74", "142211"});
		code128b.put("k", new String[] {"75", "241211"});
		code128b.put("l", new String[] {"76", "221114"});
		code128b.put("m", new String[] {"77", "413111"});
		code128b.put("n", new String[] {"78", "241112"});
		code128b.put("o", new String[] {"79", "134111"});
		code128b.put("p", new String[] {"80", "111242"});
		code128b.put("q", new String[] {"81", "121142"});
		code128b.put("r", new String[] {"82", "121241"});
		code128b.put("s", new String[] {"83", "114212"});
		code128b.put("t", new String[] {"84", "124112"});
		code128b.put("u", new String[] {"85", "124211"});
		code128b.put("v", new String[] {"86", "411212"});
		code128b.put("w", new String[] {"87", "421112"});
		code128b.put("x", new String[] {"88", "421211"});
		code128b.put("y", new String[] {"89", "212141"});
		code128b.put("z", new String[] {"90", "214121"});
		code128b.put("{", new String[] {"91", "412121"});
		code128b.put("|", new String[] {"92", "111143"});
		code128b.put("}", new String[] {"93", "111341"});
		code128b.put("~", new String[] {"94", "131141"});
		// From here on the keys are multi-character names, so the per-character lookup in create()
		// never reaches them, though the checksum search still matches their values.
		code128b.put("DEL", new String[] {"95", "114113"});
		code128b.put("FNC3", new String[] {"96", "114311"});
		code128b.put("FNC2", new String[] {"97", "411113"});
		code128b.put("ShiftA", new String[] {"98", "411311"});
		code128b.put("CodeC", new String[] {"99", "113141"});
		code128b.put("FNC4", new String[] {"100", "114131"});
		code128b.put("CodeA", new String[] {"101", "311141"});
		code128b.put("FNC1", new String[] {"102", "411131"});
		code128b.put("StartCodeA", new String[] {"103", "211412"});
		code128b.put("StartCodeB", new String[] {"104", "211214"});
		code128b.put("StartCodeC", new String[] {"105", "211232"});
		// The stop pattern has 7 digits, so the whole digit string has an odd length and the last
		// rectangle drawn is black.
		code128b.put("Stop", new String[] {"106", "2331112"});
	}

	/**
	 * A character with no key makes get() return null, and indexing it throws
	 * NullPointerException. An empty string still yields start, checksum 104 % 103 = 1 (pattern
	 * 222122) and stop.
	 */
	public BitmapDrawable create(String _lineText, int maxWidth, int maxHeight, Resources resources) 
	{
		String text = code128b.get("StartCodeB")[CODE];
		
		int checksum = Integer.parseInt(code128b.get("StartCodeB")[VALUE]);
		
		for(int i = 0; i < _lineText.length(); i++)
		{
			char character = _lineText.charAt(i);
			
			text += code128b.get(String.valueOf(character))[CODE];
			// Weighted sum: the start value counts once, and the character at index i is
			// multiplied by its 1-based position.
			checksum += Integer.parseInt(code128b.get(String.valueOf(character))[VALUE])*(i+1);
		}
		
		// For "AB": 104 + 33*1 + 34*2 = 205, and 205 % 103 = 102.
		checksum = checksum%103;
		
		// Swaps the numeric checksum for the width pattern of the entry with that value, so for
		// "AB" 102 becomes 411131. Each value from 0 to 102 appears exactly once, so one entry
		// matches, and the 6-digit result exceeds every value, so the map's iteration order does
		// not matter.
		for(String[] entry : code128b.values()) 
		{
			if(Integer.parseInt(entry[VALUE]) == checksum)
				checksum = Integer.parseInt(entry[CODE]);
		}
		
		// The pattern is appended as a decimal int, and no pattern contains a 0 digit, so no digit
		// is lost.
		text += checksum;
		text += code128b.get("Stop")[CODE];

		float totalUnits = 0;
		int moduleWidth = 3;
		
		// Every 6-digit pattern sums to 11 units and the stop pattern to 13, so "AB" gives 11*4 +
		// 13 = 57 units.
		for(int i = 0; i < text.length(); i++)
			totalUnits += Integer.parseInt(String.valueOf(text.charAt(i)));
			
		// With 57 units and maxWidth 150, 171 pixels is too wide and 114 fits, so moduleWidth
		// becomes 2. The loop stops at 1, so a code too wide even at 1 pixel per unit is drawn
		// wider than maxWidth.
		while ((moduleWidth > 1) && (totalUnits*moduleWidth > maxWidth))
			moduleWidth--;

		int barcodeHeight = maxHeight;
		Bitmap barcodeBitmap;
		barcodeBitmap = Bitmap.createBitmap((int)(totalUnits*moduleWidth),barcodeHeight,Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(barcodeBitmap);
		Paint paint = new Paint();
		
		float currentX = 0;
		// Even digit positions are bars and odd ones are spaces. Each pattern except stop has an
		// even digit count, so the alternation stays aligned across symbol boundaries.
		for (int i = 0; i < text.length(); i++)
		{
			float currentBlockSize = Float.parseFloat(String.valueOf(text.charAt(i))) * moduleWidth;
			if (i % 2 == 0) paint.setColor(Color.BLACK);
			else paint.setColor(Color.WHITE);
			canvas.drawRect(currentX, 0, currentX + currentBlockSize, barcodeHeight, paint);
			currentX += currentBlockSize;
		}
		
		BitmapDrawable bmpd = new BitmapDrawable(resources, barcodeBitmap);
		
		return bmpd;
	}
}
