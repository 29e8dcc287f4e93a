/*
 * Smooths angles given in degrees with a moving circular mean over the latest 20 values, so
 * readings either side of 0/360 average correctly.
 */
package com.ixmeno.lib.wifi.gui.ar;

import java.util.ArrayDeque;

public class ARActivity
{

	public static class LowpassFilter
	{
		private final int LENGTH = 20;
		private ArrayDeque<Double> queue = new ArrayDeque<Double>(); 
		private double sumSin, sumCos;
		
		public LowpassFilter() {}
		
		public double add(double input)
		{
			input = Math.toRadians(input);
			// Running sums are kept as values enter and leave; for 350 and 10 the sines cancel and
			// the mean is 0, not 180.
			sumSin += Math.sin(input);
			sumCos += Math.cos(input);
			queue.add(input);
			if (queue.size() > LENGTH)
			{
				double old = queue.poll();
				sumSin -= Math.sin(old);
				sumCos -= Math.cos(old);
			}
			return average();
		}
		
		// circular mean of the queued angles, in degrees
		public double average()
		{
			int size = queue.size();
			return Math.toDegrees(Math.atan2(sumSin / size, sumCos / size));
		}
	}
	
}
