package com.fentanix.tmx;

/**
 * Base of the memory classes: a timer that measures one piece of work and reports it.
 */
public class Araya
{
	private long startTime = 0;

	private long stopTime = 0;

	public Araya()
	{
	}

	public void startTimer()
	{
		startTime = System.currentTimeMillis();
		// stopTime starts equal to startTime, so timerString reports 0 ms until stopTimer is
		// called.
		stopTime = startTime;
	}

	public void stopTimer()
	{
		stopTime = System.currentTimeMillis();
	}

	/**
	 * @return e.g. "ReadFuzzyindex all nodes: 120 in 35 ms" for the time between the last
	 * startTimer and stopTimer
	 */
	public String timerString(String text, int number)
	{
		return text + ": " + number + " in " + (stopTime - startTime) + " ms";
	}
}
