/*
 * Measures elapsed time in milliseconds as the span since startTime plus pauseTime, the amount
 * banked at the last pause. The clock keeps running after pause until resume resets the base, and
 * stop freezes the reading.
 */
package com.evlador.War;

public class StopWatch {
	
	private long startTime;
	private long pauseTime;
	private long stopTime;
	private boolean stop;
	
	StopWatch() {
		stop = false;
		startTime = System.currentTimeMillis();
		pauseTime = 0;
	}
	
	public long getTime() {
		if(!stop) {
			return (System.currentTimeMillis()-startTime)+pauseTime;
		} else {
			return stopTime;
		}
	}
	
	/**
	 * 150000 ms is 2.5 minutes, so getMinutes gives 2 and this gives 30.
	 */
	public int getSeconds() {
		float tempMinutes = getTime()/60000f;
		return ((int) ((tempMinutes-((int)tempMinutes))*60));
	}
	
	public int getMinutes() {
		return (int) (getTime()/60000);
	}
	
	public void pause() {
		pauseTime = getTime();
		// pauseTime now holds the time up to here, so the base restarts to count it only once.
		startTime = System.currentTimeMillis();
	}
	
	public void resume() {
		startTime = System.currentTimeMillis();
	}
	
	public void stop() {
		stopTime = getTime();
		stop = true;
	}
	
	public long getPauseTime() {
		return pauseTime;
	}
	
	public void setPauseTime(long t) {
		pauseTime = t;
	}
}
