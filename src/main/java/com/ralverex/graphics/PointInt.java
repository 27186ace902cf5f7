/*
 * Mutable pair of int X and Y, used here for pixel positions, sizes and frame counts.
 */
package com.ralverex.graphics;

public class PointInt
{
	public int X;
	public int Y;

	public PointInt(int x, int y)
	{
		X = x;
		Y = y;
	}
}
