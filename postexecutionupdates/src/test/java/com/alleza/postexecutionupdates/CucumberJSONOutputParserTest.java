/*
 * Tests that CucumberJSONOutputParser turns a Cucumber JSON report into Feature objects carrying
 * their story key, scenarios and step statuses, and that malformed reports end in specific
 * exceptions. Reports come either from files under src/test/resources/results or from strings that
 * parser() writes to a temporary file, which the TemporaryFolder rule deletes after each test.
 * report() wraps a tags list in a one-feature array that has no scenarios.
 */
package com.alleza.postexecutionupdates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alleza.bdd.framework.utilities.Feature;
import com.alleza.bdd.framework.utilities.Scenario;
import com.alleza.postexecutionupdates.exceptions.EmptyJsonFileException;
import com.alleza.postexecutionupdates.exceptions.JiraTagException;
import com.alleza.postexecutionupdates.exceptions.UnsupportedStepException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CucumberJSONOutputParserTest {
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void reportGivesStoryKeyScenariosStepsAndStatuses() throws Exception {
		Feature feature = new CucumberJSONOutputParser(new File("src/test/resources/results/login.json")).parseJSON().get(0);

		assertEquals("ABC-1", feature.getJiraStoryKey());
		assertEquals(2, feature.getScenarios().size());
		Scenario passing = feature.getScenarios().get(0);
		assertEquals("login;a-user-logs-in | A user logs in | passed", passing.getScenarioCucumberID() + " | "
				+ passing.getScenarioName() + " | " + passing.getScenarioStatus());
		assertEquals("Given a user\nWhen the user logs in\nThen the home page shows", passing.printSteps());
		assertEquals("failed", feature.getScenarios().get(1).getScenarioStatus());
	}

	@Test
	public void everyFeatureOfAReportIsReturned() throws Exception {
		// Each report() string is a whole array, so joining two gives "[...][...]". Replacing "]["
		// with "," merges them into one array of two features, and the story keys must keep that
		// order.
		String reports = report("{\"name\": \"@issue:ABC-1\"}") + report("{\"name\": \"@issue:ABC-2\"}");
		List<Feature> features = parser(reports.replace("][", ",")).parseJSON();

		assertEquals(2, features.size());
		assertEquals("ABC-1 ABC-2", features.get(0).getJiraStoryKey() + " " + features.get(1).getJiraStoryKey());
	}

	@Test
	public void badReportsRaiseTheirExceptions() throws Exception {
		// The reports rejected are an empty array, a feature tagged only @smoke, a feature with
		// two @issue tags, and background.json.
		assertFails(EmptyJsonFileException.class, parser("[]"));
		assertFails(JiraTagException.class, parser(report("{\"name\": \"@smoke\"}")));
		assertFails(JiraTagException.class, parser(report("{\"name\": \"@issue:ABC-1\"}, {\"name\": \"@issue:ABC-2\"}")));
		assertFails(UnsupportedStepException.class, new CucumberJSONOutputParser(new File("src/test/resources/results/background.json")));
	}

	private static String report(String tags) {
		return "[{\"name\": \"Login\", \"tags\": [" + tags + "], \"elements\": []}]";
	}

	private CucumberJSONOutputParser parser(String json) throws Exception {
		File file = temporaryFolder.newFile();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		return new CucumberJSONOutputParser(file);
	}

	/**
	 * fail() throws AssertionError, which is not an Exception, so it escapes the catch and fails
	 * the test. The class is compared exactly, so a subclass of the expected exception also fails.
	 */
	private static void assertFails(Class<? extends Exception> expected, CucumberJSONOutputParser parser) throws Exception {
		try {
			parser.parseJSON();
			fail("expected " + expected.getSimpleName());
		} catch (Exception e) {
			assertEquals(expected, e.getClass());
		}
	}
}
