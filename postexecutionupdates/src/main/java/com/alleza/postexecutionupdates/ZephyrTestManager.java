/*
 * Pushes one parsed Feature's scenario results to Jira and Zephyr over REST. The constructor loads
 * host, credentials, permission keys, field IDs and the cycle ID from postexecution.properties.
 * For each scenario, executeTests reuses the test already linked to the story whose scenario-ID
 * field matches. Otherwise it creates a test, fills its fields, links it to the story and adds it
 * to the cycle. Every scenario then gets its cycle execution status updated and its test issue
 * transitioned. Request bodies come from template files in jsonDir with #placeholder# tokens
 * replaced, and status names map to IDs through CSV files in mappingsDir. All requests use
 * RestAssured's static configuration, so each method sets the endpoint it needs before calling.
 */
package com.alleza.postexecutionupdates;

import static com.jayway.restassured.RestAssured.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.alleza.bdd.framework.utilities.DataMapper;
import com.alleza.bdd.framework.utilities.Feature;
import com.alleza.bdd.framework.utilities.JSONDeserialiser;
import com.alleza.bdd.framework.utilities.PropertyReader;
import com.alleza.bdd.framework.utilities.Scenario;
import com.alleza.postexecutionupdates.exceptions.InsufficientPrivilegesException;
import com.alleza.postexecutionupdates.exceptions.JIRAStatusCodeException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.response.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZephyrTestManager {

	private Feature feature;
	private File jsonDir;
	private File mappingsDir;
	private File postExecutionProperties;
	private static final String POSTEXECUTION_PROPERTIES_FILENAME = "postexecution.properties";
	private String jiraBaseURI;
	private int jiraPort;
	private String jiraBasePath;
	private String jiraUsername;
	private String jiraPassword;
	private String zephyrBasePath;
	private String createIssuePermissionKey;
	private String editIssuePermissionKey;
	private String summaryFieldID;
	private String descriptionFieldID;
	private String scenarioIDFieldID;
	/**
	 * Parsed as an int but passed on as a string, both to fill the cycle placeholder and to
	 * compare against each execution's cycleId.
	 */
	private int automationCycleID;

	/**
	 * Properties must be loaded before the endpoint is configured, because setupJiraEndpoint reads
	 * the fields that setupProperties fills. A non-integer port or cycle ID throws
	 * NumberFormatException here.
	 */
	public ZephyrTestManager(Feature feature, File jsonDir, File mappingsDir, File propertiesDir)
			throws IOException {
		this.feature = feature;
		this.jsonDir = jsonDir;
		this.mappingsDir = mappingsDir;
		postExecutionProperties = new File(propertiesDir + File.separator + POSTEXECUTION_PROPERTIES_FILENAME);

		setupProperties();
		setupJiraEndpoint();
	}

	/**
	 * Both permissions are checked once, before any scenario is touched. Scenarios are then
	 * processed in order, and an exception from any request ends the run, so earlier scenarios
	 * keep whatever updates they already received.
	 */
	public void executeTests() throws IOException, InsufficientPrivilegesException, JIRAStatusCodeException {

		File jsonBody = new File(jsonDir + File.separator + "create-generic-test.json");

		if (checkPermissions(createIssuePermissionKey) && checkPermissions(editIssuePermissionKey)) {
			List<Scenario> featureScenarios = feature.getScenarios();
			String zephyrTestKey;

			for (Scenario scenario : featureScenarios) {
				// When a match is found, doesTestExist stores that test's key on the scenario as a
				// side effect, and the else branch relies on it.
				if (!doesTestExist(scenario)) {
					zephyrTestKey = createTest(jsonBody);
					// The key is stored on the scenario so later calls can reach the new test
					// through it.
					scenario.setZephyrTestKey(zephyrTestKey);
					
					updateField(zephyrTestKey, summaryFieldID, scenario.getScenarioName());
					updateField(zephyrTestKey, descriptionFieldID, scenario.printSteps());
					updateField(zephyrTestKey, scenarioIDFieldID, scenario.getScenarioCucumberID());
					
					// doesTestExist finds tests only through the story's inward issue links, so
					// reuse on a later run depends on this link showing up there.
					createLink(zephyrTestKey, feature.getJiraStoryKey());

					addTestToCycle(zephyrTestKey, Integer.toString(automationCycleID));

				} else {
					zephyrTestKey = scenario.getZephyrTestKey();
				}

				// Reached on both paths, so new and reused tests alike get the current run's
				// results.
				setTestExecutionStatus(scenario.getScenarioStatus(), zephyrTestKey,
						Integer.toString(automationCycleID));

				setZephyrTestStatus(scenario.getScenarioStatus(), zephyrTestKey);

			}
		} else {
			throw new InsufficientPrivilegesException(
					"You do not have permissions to create Zephyr tests. Please contact your Project Administrator and check you have the "
							+ createIssuePermissionKey + " and " + editIssuePermissionKey + " permissions.");
		}

	}

	/**
	 * Re-applies the Jira endpoint because earlier calls may have left the Zephyr base path in
	 * force. It then reads the havePermission flag for the given key from /mypermissions.
	 */
	private boolean checkPermissions(String permission) {
		setupJiraEndpoint();
		Response response = get("/mypermissions");

		return JsonPath.read(response.asString(), "$.permissions." + permission + ".havePermission");
	}

	/**
	 * Costs one GET for the story plus one GET per linked issue, repeated for every scenario. The
	 * first linked issue whose scenario-ID field equals the Cucumber ID wins.
	 */
	private boolean doesTestExist(Scenario scenario) {

		setupJiraEndpoint();
		Response response = get("/issue/" + feature.getJiraStoryKey());
		List<String> testKeys = JsonPath.read(response.asString(), "$.fields.issuelinks[*].inwardIssue.key");

		if (testKeys.isEmpty()) {
			return false;
		} else {
			for (String key : testKeys) {
				response = get("/issue/" + key);

				String scenarioID = JsonPath.read(response.asString(), "$.fields." + scenarioIDFieldID);

				if (scenario.getScenarioCucumberID().equals(scenarioID)) {
					scenario.setZephyrTestKey(key);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Posts the template unchanged. On the created status code it returns the new issue key; any
	 * other code throws.
	 */
	private String createTest(File jsonBody) throws JIRAStatusCodeException, FileNotFoundException {
		setupJiraEndpoint();
		JsonObject jsonObject = JSONDeserialiser.deserialiseToObject(jsonBody);
		Response response = post(jsonObject.toString(), "/issue");
		int responseCode = response.getStatusCode();
		if (responseCode == JIRAStatusCodeException.CREATED_STATUS_CODE) {
			return JsonPath.read(response.asString(), "$.key");
		} else {
			throw new JIRAStatusCodeException("Expected " + JIRAStatusCodeException.CREATED_STATUS_CODE + " but Recieved " + responseCode);
		}

	}

	/**
	 * Fills the #field# and #value# placeholders in the template with plain string replacement;
	 * the value goes in as a JSON string, escaped.
	 */
	private void updateField(String testKey, String field, String value) throws IOException, JIRAStatusCodeException {

		setupJiraEndpoint();
		String body = readFile(jsonDir + File.separator + "update-field.json");
		// The field ID is inserted raw, with no escaping.
		body = body.replace("#field#", field);
		// The match includes the surrounding quotes, so the template must contain "#value#"
		// quoted. For example, the value a"b becomes "a\"b".
		body = body.replace("\"#value#\"", new JsonPrimitive(value).toString());

		Response response = put(body, "/issue/" + testKey);
		int responseCode = response.getStatusCode();
		if (responseCode != JIRAStatusCodeException.NO_CONTENT_STATUS_CODE) {
			throw new JIRAStatusCodeException("Expected " + JIRAStatusCodeException.NO_CONTENT_STATUS_CODE + " but Recieved " + responseCode);
		}
	}

	/**
	 * Both keys are inserted raw into the link template. Success means the created status code.
	 */
	private void createLink(String testKey, String storyKey) throws IOException, JIRAStatusCodeException {
		setupJiraEndpoint();
		
		String body = readFile(jsonDir + File.separator + "create-link.json");
		body = body.replace("#testKey#", testKey);
		body = body.replace("#storyKey#", storyKey);
		
		Response response = post(body, "/issueLink");
		int responseCode = response.getStatusCode();
		if (responseCode != JIRAStatusCodeException.CREATED_STATUS_CODE) {
			throw new JIRAStatusCodeException("Expected " + JIRAStatusCodeException.CREATED_STATUS_CODE + " but Recieved " + responseCode);
		}
	}

	/**
	 * Switches to the Zephyr base path. The host, port and credentials stay the same as for Jira.
	 */
	private void addTestToCycle(String testKey, String automationCycleID) throws IOException, JIRAStatusCodeException {
		setupZephyrEndpoint();
		
		String body = readFile(jsonDir + File.separator + "add-test-to-cycle.json");
		body = body.replace("#testKey#", testKey);
		body = body.replace("#cycleID#", automationCycleID);
		
		Response response = post(body, "/execution/addTestsToCycle");
		int responseCode = response.getStatusCode();
		if (responseCode != JIRAStatusCodeException.OK_STATUS_CODE) {
			throw new JIRAStatusCodeException("Expected " + JIRAStatusCodeException.OK_STATUS_CODE + " but Recieved " + responseCode);
		}
	}

	/**
	 * Jira supplies the issue's numeric id, and Zephyr then lists that issue's executions. Only
	 * executions in the configured cycle are changed, and an execution is updated only when its
	 * status ID differs from the mapped one.
	 */
	private void setTestExecutionStatus(String status, String testKey, String automationCycleID)
			throws IOException, JIRAStatusCodeException {
		
		setupJiraEndpoint();
		Response response = get("/issue/" + testKey);
		String zephyrID = JsonPath.read(response.asString(), "$.id");

		setupZephyrEndpoint();
		response = get("/execution?issueId=" + zephyrID);
		List<Map<String, Object>> executions = JsonPath.read(response.asString(), "$.executions[*]");

		for (int i = 0; i < executions.size(); i++) {
			Map<String, Object> execution = executions.get(i);

			String executionID = execution.get("id").toString().trim();
			String cycleId = execution.get("cycleId").toString().trim();
			String executionStatus = execution.get("executionStatus").toString().trim();

			if (cycleId.equals(automationCycleID)) {
				// The CSV is re-read for each matching execution. A status missing from it gives
				// null, which body.replace rejects with NullPointerException.
				HashMap<String, String> statusMap = DataMapper
						.populate(mappingsDir + File.separator + "execution-status.csv");
				String statusID = statusMap.get(status);

				// Skipping executions that already hold the target ID avoids a redundant PUT.
				if (!executionStatus.equals(statusID)) {
					String body = readFile(jsonDir + File.separator + "update-execution-status.json");
					body = body.replace("#statusID#", statusID);

					response = put(body, "/execution/" + executionID + "/execute");
					int responseCode = response.getStatusCode();
					if (responseCode != JIRAStatusCodeException.OK_STATUS_CODE) {
						throw new JIRAStatusCodeException("Expected " + JIRAStatusCodeException.OK_STATUS_CODE + " but Recieved " + responseCode);
					}
				}

			}

		}
	}

	/**
	 * Uses two lookups. The scenario status maps to a Zephyr status name through
	 * zephyr-status.csv, and that name maps to a transition ID through transitions.csv. For
	 * example, if X maps to Y in the first file and Y maps to 7 in the second, the body gets 7.
	 */
	private void setZephyrTestStatus(String status, String testKey) throws IOException, JIRAStatusCodeException {
		setupJiraEndpoint();
		

		HashMap<String, String> zephyrStatusMap = DataMapper.populate(mappingsDir + File.separator + "zephyr-status.csv");
		String zephyrStatus = zephyrStatusMap.get(status);

	
		HashMap<String, String> transitionsMap = DataMapper.populate(mappingsDir + File.separator + "transitions.csv");
		String transitionID = transitionsMap.get(zephyrStatus);
		
	
		String body = readFile(jsonDir + File.separator + "transition-issue.json");
		body = body.replace("#id#", transitionID);

		Response response = post(body, "/issue/" + testKey + "/transitions");
		int responseCode = response.getStatusCode();

		if (responseCode != JIRAStatusCodeException.NO_CONTENT_STATUS_CODE) {
			throw new JIRAStatusCodeException("Expected " + JIRAStatusCodeException.NO_CONTENT_STATUS_CODE + " but Recieved " + responseCode);
		}
	}

	/**
	 * Sends to whichever static endpoint was set last. The response is extracted without
	 * assertions, so any status code returns normally and callers must check it.
	 */
	private Response post(String body, String path) {
		return given()
					.contentType(ContentType.JSON)
					.body(body)
				.when()
					.post(path)
				.then()
					.extract()
					.response();
	}

	/**
	 * Same contract as post: it relies on the caller's endpoint setup and leaves status checking
	 * to the caller.
	 */
	private Response put(String body, String path) {
		return given()
					.contentType(ContentType.JSON)
					.body(body)
				.when()
					.put(path)
				.then()
					.extract()
					.response();
	}

	/**
	 * PropertyReader keeps the loaded file statically, so getProperties must run before any
	 * getValueOf call.
	 */
	private void setupProperties() throws IOException {

		PropertyReader.getProperties(postExecutionProperties);

		jiraBaseURI = PropertyReader.getValueOf("jira.baseuri");
		jiraPort = Integer.parseInt(PropertyReader.getValueOf("jira.port"));
		jiraBasePath = PropertyReader.getValueOf("jira.basepath");
		jiraUsername = PropertyReader.getValueOf("jira.username");
		jiraPassword = PropertyReader.getValueOf("jira.password");
		zephyrBasePath = PropertyReader.getValueOf("zephyr.basepath");
		
		createIssuePermissionKey = PropertyReader.getValueOf("permissions.create.issue.key");
		editIssuePermissionKey = PropertyReader.getValueOf("permissions.edit.issue.key");
		
		summaryFieldID = PropertyReader.getValueOf("fields.summary.id");
		descriptionFieldID = PropertyReader.getValueOf("fields.description.id");
		scenarioIDFieldID = PropertyReader.getValueOf("fields.scenarioID.id");
		
		automationCycleID = Integer.parseInt(PropertyReader.getValueOf("automation.cycle.id"));
	}

	/**
	 * new String(byte[]) decodes with the platform default charset.
	 */
	private String readFile(String file) throws IOException {
		byte[] encoded = Files.readAllBytes(Paths.get(file));
		return new String(encoded);
	}

	/**
	 * reset clears any earlier static settings, including the Zephyr base path. Preemptive basic
	 * auth sends credentials on the first request instead of waiting for a challenge.
	 */
	private void setupJiraEndpoint() {
		reset();
		baseURI = jiraBaseURI;
		port = jiraPort;
		basePath = jiraBasePath;
		authentication = preemptive().basic(jiraUsername, jiraPassword);
	}

	private void setupZephyrEndpoint() {
		reset();
		baseURI = jiraBaseURI;
		port = jiraPort;
		basePath = zephyrBasePath;
		authentication = preemptive().basic(jiraUsername, jiraPassword);
	}
	
	/**
	 * Prints the RestAssured static settings currently in force.
	 */
	private void printEndpoint() {
		System.out.println("Base URI: " + baseURI);
		System.out.println("Port: " + port);
		System.out.println("Base Path: " + basePath);
	}

}
