package com.alleza.bdd.framework.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A scenario of a Cucumber report with its steps, and the key of the Zephyr test that stands for it
 * once one is found or created.
 */
public class Scenario {
	/**
	 * Lower case, matching the status strings in Cucumber's JSON.
	 */
	static final String PASSED = "passed";

	private String scenarioCucumberID;
	private String scenarioName;
	private List<ScenarioStep> steps;
	private String zephyrTestKey;

	public Scenario(String scenarioCucumberID, String scenarioName, List<ScenarioStep> steps) {
		this.scenarioCucumberID = scenarioCucumberID;
		this.scenarioName = scenarioName;
		this.steps = steps;
	}

	public String getScenarioCucumberID() {
		return scenarioCucumberID;
	}

	public String getScenarioName() {
		return scenarioName;
	}

	/**
	 * As Cucumber reports a scenario: passed when every step passed, else the status of the first
	 * step that did not pass.
	 */
	public String getScenarioStatus() {
		List<String> statuses = new ArrayList<String>();
		for (ScenarioStep step : steps) {
			statuses.add(step.getStatus());
		}
		return firstNotPassed(statuses);
	}

	/**
	 * An empty list gives PASSED. A null status is not PASSED, so it is returned as null.
	 */
	static String firstNotPassed(List<String> statuses) {
		for (String status : statuses) {
			if (!PASSED.equals(status)) {
				return status;
			}
		}
		return PASSED;
	}

	public String getZephyrTestKey() {
		return zephyrTestKey;
	}

	public void setZephyrTestKey(String zephyrTestKey) {
		this.zephyrTestKey = zephyrTestKey;
	}

	/**
	 * The step texts in order, one a line.
	 */
	public String printSteps() {
		StringBuilder printed = new StringBuilder();
		for (ScenarioStep step : steps) {
			// The newline goes only between steps, so there is no trailing newline, and no steps
			// gives "".
			if (printed.length() > 0) {
				printed.append("\n");
			}
			printed.append(step.getStep());
		}
		return printed.toString();
	}
}
