package com.alleza.bdd.framework.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature of a Cucumber report: its scenarios and the key of the Jira story it is tagged with.
 */
public class Feature {
	private String featureName;
	private String jiraStoryKey;
	private List<Scenario> scenarios;
	/**
	 * Stays null until computeFeatureStatus is called.
	 */
	private String featureStatus;

	public Feature() {
		// The no-argument feature has no name, no story key and an empty scenario list.
		this(null, null, new ArrayList<Scenario>());
	}

	public Feature(String featureName, String jiraStoryKey, List<Scenario> scenarios) {
		this.featureName = featureName;
		this.jiraStoryKey = jiraStoryKey;
		this.scenarios = scenarios;
	}

	public List<Scenario> getScenarios() {
		return scenarios;
	}

	public String getJiraStoryKey() {
		return jiraStoryKey;
	}

	/**
	 * The scenarios' rule over the feature: passed when every scenario passed, else the status of
	 * the first scenario that did not pass.
	 */
	public void computeFeatureStatus() {
		List<String> statuses = new ArrayList<String>();
		for (Scenario scenario : scenarios) {
			statuses.add(scenario.getScenarioStatus());
		}
		// A feature with no scenarios counts as passed, because an empty status list gives PASSED.
		featureStatus = Scenario.firstNotPassed(statuses);
	}
}
