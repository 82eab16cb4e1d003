/*
 * Box blur done in plain Java on an int ARGB array. fastblur reads the pixels, passes them through
 * blurLines once along the rows and once along the columns, and builds a new ARGB_8888 bitmap from
 * the result.
 */
package com.dorvino.base.utils;

import android.content.Context;
import android.graphics.Bitmap;

public class Blur
{
	/**
	 * Returns a blurred copy of the bitmap: each pixel becomes the mean of the pixels within radius
	 * of it, taken along the rows and then along the columns.
	 */
	public static Bitmap fastblur(Context context, Bitmap source, int radius)
	{
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		// Pixel (x, y) sits at y*w+x. The inner call takes h lines of w pixels, starting w apart,
		// with step 1 (rows). The outer call takes w lines of h pixels, starting 1 apart, with
		// step w (columns).
		pixels = blurLines(blurLines(pixels, h, w, w, 1, radius), w, h, 1, w, radius);
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Averages each pixel with its neighbours along a line; line_step and step say how lines and
	 * pixels lie in the array.
	 */
	private static int[] blurLines(int[] src, int lines, int length, int line_step, int step, int radius)
	{
		int[] dst = new int[src.length];
		for (int line = 0; line < lines; ++line)
		{
			int start = line * line_step;
			for (int i = 0; i < length; ++i)
			{
				int from = Math.max(0, i - radius);
				// The window is clamped at the ends, so edge pixels average fewer neighbours: with
				// radius 2, pixel 0 averages pixels 0 to 2 (n = 3), and radius 0 copies the line.
				int to = Math.min(length - 1, i + radius);
				int a = 0, r = 0, g = 0, b = 0;
				for (int j = from; j <= to; ++j)
				{
					int c = src[start + j * step];
					// The unsigned shift keeps alpha in 0..255; each channel is summed separately,
					// and the integer division below truncates.
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
				}
				int n = to - from + 1;
				dst[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		return dst;
	}
}
