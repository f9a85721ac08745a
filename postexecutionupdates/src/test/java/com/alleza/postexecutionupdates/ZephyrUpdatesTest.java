/*
 * Drives the post-execution updates end to end and reads the outcome back from the JiraZephyrStub
 * server over HTTP. Before each test the server holds only story ABC-1. A copy of
 * postexecution.properties naming the server's port and credentials is written to a temporary
 * propertiesDir. The server numbers a project's keys in creation order, so the first tests made
 * are ABC-2 and ABC-3, and the checks on ABC-2 and ABC-4 rest on that.
 */
package com.alleza.postexecutionupdates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alleza.bdd.framework.utilities.Feature;
import com.alleza.bdd.framework.utilities.PropertyReader;
import com.alleza.bdd.framework.utilities.Scenario;
import com.alleza.bdd.framework.utilities.ScenarioStep;
import com.alleza.postexecutionupdates.exceptions.InsufficientPrivilegesException;
import com.alleza.postexecutionupdates.mojo.PostExecutionUpdatesMojo;
import com.alleza.stubs.JiraZephyrStub;
import com.google.gson.JsonParser;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the goal and ZephyrTestManager against the Jira and Zephyr stand-in from stubs/, started on
 * a free port with story ABC-1.
 */
public class ZephyrUpdatesTest {
	private static final File JSON_DIR = new File("src/main/resources/json");
	private static final File MAPPINGS_DIR = new File("src/main/resources/datamappings");

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private JiraZephyrStub stub;
	private File propertiesDir;

	@Before
	public void startStandIn() throws IOException {
		// Port 0 lets the system pick a free port, which port() reads back for the properties and
		// for get().
		stub = new JiraZephyrStub(0);
		stub.createIssue(JsonParser.parseString("{\"project\":{\"key\":\"ABC\"},\"summary\":\"Login\"}").getAsJsonObject());
		// getProperties also makes this object the one PropertyReader.getValueOf reads, so the
		// setProperty calls below change those answers too.
		Properties properties = PropertyReader.getProperties(new File("src/main/resources/properties/postexecution.properties"));
		properties.setProperty("jira.port", Integer.toString(stub.port()));
		properties.setProperty("jira.username", "tester");
		properties.setProperty("jira.password", "secret");
		// From here on the server answers 401 to any request without these credentials, which
		// match the values written to the properties and the header that get() sends.
		stub.login("tester", "secret");
		propertiesDir = temporaryFolder.getRoot();
		try (OutputStream out = new FileOutputStream(new File(propertiesDir, "postexecution.properties"))) {
			properties.store(out, null);
		}
	}

	@After
	public void stopStandIn() {
		stub.stop();
	}

	@Test
	public void goalCreatesLinksAndUpdatesTestsOnceAndSkipsABackgroundReport() throws Exception {
		PostExecutionUpdatesMojo mojo = new PostExecutionUpdatesMojo();
		set(mojo, "jsonResultsDir", new File("src/test/resources/results"));
		set(mojo, "dataDir", JSON_DIR);
		set(mojo, "mappingsDir", MAPPINGS_DIR);
		set(mojo, "propertiesDir", propertiesDir);

		// The results folder also holds background.json, which the parser rejects with
		// UnsupportedStepException, yet execute() must return normally and still handle the login
		// report.
		mojo.execute();

		List<String> testKeys = linkedTests();
		TreeSet<String> tests = new TreeSet<String>();
		for (String key : testKeys) {
			String test = get("/rest/api/2/issue/" + key);
			String executions = get("/rest/zapi/latest/execution?issueId=" + JsonPath.read(test, "$.id"));
			tests.add(JsonPath.read(test, "$.fields.summary") + " | " + JsonPath.read(test, "$.fields.customfield_10100")
					+ " | " + JsonPath.read(test, "$.fields.description") + " | transition "
					+ JsonPath.read(test, "$.fields.status.id") + " | executions "
					+ JsonPath.read(executions, "$.executions[*]['cycleId','executionStatus']"));
		}
		// A TreeSet ignores the order in which tests were made. Each entry joins the summary,
		// Cucumber id, steps, status id, and the cycle and status of every execution.
		assertEquals(new TreeSet<String>(Arrays.asList(
				"A locked user logs in | login;a-locked-user-logs-in | Given a locked user\nWhen the user logs in\nThen an error shows"
						+ " | transition 21 | executions [{\"cycleId\":1,\"executionStatus\":\"2\"}]",
				"A user logs in | login;a-user-logs-in | Given a user\nWhen the user logs in\nThen the home page shows"
						+ " | transition 31 | executions [{\"cycleId\":1,\"executionStatus\":\"1\"}]")),
				tests);

		mojo.execute();

		// The server appends a link on every issueLink call, so an unchanged list shows the rerun
		// made no new link.
		assertEquals(testKeys, linkedTests());
		// ABC-4 would be the next key in project ABC, so its absence shows the rerun created no
		// test.
		assertNull(get("/rest/api/2/issue/ABC-4"));
	}

	@Test
	public void deniedEditPermissionCreatesNothing() throws Exception {
		// mypermissions now answers havePermission false for EDIT_ISSUES, while CREATE_ISSUES
		// stays granted.
		stub.deny("EDIT_ISSUES");
		try {
			new ZephyrTestManager(quotedFeature(), JSON_DIR, MAPPINGS_DIR, propertiesDir).executeTests();
			fail("expected InsufficientPrivilegesException");
		} catch (InsufficientPrivilegesException expected) {
			// No ABC-2 means the exception came before any test was created.
			assertNull(get("/rest/api/2/issue/ABC-2"));
		}
	}

	@Test
	public void quotesInTheScenarioNameAndStepsAreKept() throws Exception {
		new ZephyrTestManager(quotedFeature(), JSON_DIR, MAPPINGS_DIR, propertiesDir).executeTests();

		// ABC-2 is the one test created. The server parses bodies with strict Gson and answers 400
		// to unescaped quotes, so both fields coming back intact shows they were escaped and
		// stored as sent.
		String test = get("/rest/api/2/issue/ABC-2");
		assertEquals("A \"quoted\" user logs in | Given a user named \"Ann\"\nThen she is in",
				JsonPath.read(test, "$.fields.summary") + " | " + JsonPath.read(test, "$.fields.description"));
	}

	private static Feature quotedFeature() {
		return new Feature("Login", "ABC-1", Arrays.asList(new Scenario("login;quoted", "A \"quoted\" user logs in",
				Arrays.asList(new ScenarioStep("Given a user named \"Ann\"", "passed"), new ScenarioStep("Then she is in", "passed")))));
	}

	private List<String> linkedTests() throws IOException {
		return JsonPath.read(get("/rest/api/2/issue/ABC-1"), "$.fields.issuelinks[*].inwardIssue.key");
	}

	/** The body of a GET on the stand-in, or null when it does not answer 200. */
	private String get(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + stub.port() + path).openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("tester:secret".getBytes(StandardCharsets.UTF_8)));
		if (connection.getResponseCode() != 200) {
			return null;
		}
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
			// "\A" matches only at the start of input, so next() returns the whole body as one
			// token.
			return scanner.useDelimiter("\\A").next();
		}
	}

	private static void set(Object target, String fieldName, Object value) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared on the target's own class, not inherited
		// ones; setAccessible lets private fields be written.
		Field field = target.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(target, value);
	}
}
