package com.alleza.bdd.framework.utilities;

/**
 * One step of a scenario as Cucumber reported it: its text, such as "Given a user", and its result
 * status.
 */
public class ScenarioStep {
	/**
	 * Holds the keyword and name joined by one space, as the parser builds it.
	 */
	private String step;
	private String status;

	public ScenarioStep(String step, String status) {
		this.step = step;
		this.status = status;
	}

	public String getStep() {
		return step;
	}

	public String getStatus() {
		return status;
	}
}
