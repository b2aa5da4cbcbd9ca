package com.selmemex.max.been;

/** The step, burn and sleep goals of a profile. */
public class Goal {
	private int step;
	private double burn;
	private double sleep;

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public double getBurn() {
		return burn;
	}

	public void setBurn(double burn) {
		this.burn = burn;
	}

	public double getSleep() {
		return sleep;
	}

	public void setSleep(double sleep) {
		this.sleep = sleep;
	}
}
