package de.weltalin.gisopillar.leafit;

/**
 * Filters for sensor values.
 */
public class Filter {
	
	/**
	 * Low pass filter that smoothes the values of a sensor.
	 * 
	 * @param input The new sensor values
	 * @param output The smoothed values so far, null if there are none yet
	 * @param alpha Smoothing factor of each value, between 0 (keep old value) and 1 (take new value)
	 * @return The smoothed values
	 */
	public static float[] lowPass(float[] input, float[] output, float[] alpha) {
		// Without earlier values, the first reading is taken as it is.
		if (output == null) {
			return input;
		}
		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + alpha[i] * (input[i] - output[i]);
		}
		return output;
	}
}
