/*
 * Checks Scenario.getScenarioStatus on scenarios built from step statuses alone.
 */
package com.alleza.bdd.framework.utilities;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScenarioTest {

	@Test
	public void allStepsPassedGivesPassedElseTheFirstStepThatDidNotPass() {
		assertEquals("passed", scenario("passed", "passed").getScenarioStatus());
		// "undefined" comes before "skipped", so the first step that did not pass decides the
		// status, not the last one.
		assertEquals("undefined", scenario("passed", "undefined", "skipped").getScenarioStatus());
	}

	private static Scenario scenario(String... statuses) {
		List<ScenarioStep> steps = new ArrayList<ScenarioStep>();
		for (String status : statuses) {
			steps.add(new ScenarioStep("Given a step", status));
		}
		return new Scenario("feature;scenario", "Scenario", steps);
	}
}
