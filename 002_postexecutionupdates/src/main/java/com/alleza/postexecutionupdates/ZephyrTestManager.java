package com.alleza.postexecutionupdates;

import static com.jayway.jsonpath.JsonPath.read;
import static com.jayway.restassured.RestAssured.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.alleza.bdd.framework.utilities.DataMapper;
import com.alleza.bdd.framework.utilities.Feature;
import com.alleza.bdd.framework.utilities.JSONDeserialiser;
import com.alleza.bdd.framework.utilities.PropertyReader;
import com.alleza.bdd.framework.utilities.Scenario;
import com.alleza.postexecutionupdates.exceptions.InsufficientPrivilegesException;
import com.alleza.postexecutionupdates.exceptions.UnexpectedJIRAStatusCodeException;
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

/**
 * Pushes one parsed Feature to JIRA and Zephyr. It finds or creates a test for each scenario,
 * links it to the story, adds it to the configured cycle and sets its execution status there.
 */
public class ZephyrTestManager {

	private Feature				feature;
	
	private File				jsonDir;
	private File				mappingsDir;
	private File				postExecutionProperties;
	
	private static final String	POSTEXECUTION_PROPERTIES_FILENAME = "postexecution.properties";
	
	private String				jiraBaseURI;
	private int					jiraPort;
	private String				jiraBasePath;
	private String				jiraUsername;
	private String				jiraPassword;
	private String				zephyrBasePath;
	private String				createIssuePermissionKey;
	private String				editIssuePermissionKey;	
	private String				summaryFieldID;
	private String				descriptionFieldID;
	private String				scenarioIDFieldID;
	private int					automationCycleID;
	
	/**
	 * Properties load before the endpoint is configured, because setupJiraEndpoint reads the
	 * values they fill in.
	 */
	public ZephyrTestManager(Feature feature, File jsonDir, File mappingsDir, File propertiesDir) throws IOException {
		
		this.feature                  = feature;
		this.jsonDir                  = jsonDir;
		this.mappingsDir              = mappingsDir;
		// The properties file must be named postexecution.properties inside propertiesDir.
		this.postExecutionProperties  = new File(propertiesDir + File.separator + POSTEXECUTION_PROPERTIES_FILENAME);
		
		setupProperties();		
		setupJiraEndpoint();
	}
	
	public void executeTests() throws IOException, InsufficientPrivilegesException, UnexpectedJIRAStatusCodeException {
		
		String zephyrTestKey;
		File jsonBody = new File(jsonDir + File.separator + "create-generic-test.json");
		
		System.out.println("Applying post execution updates...");
		
		// Both permissions must hold before any scenario is touched, so nothing is created when
		// either one is missing.
		if (checkPermissions(createIssuePermissionKey) && checkPermissions(editIssuePermissionKey)) {				

			List<Scenario> featureScenarios = feature.getScenarios();
			
			for (Scenario scenario : featureScenarios) {

				/*
				 * If a test does not exists then create everything
				 * and link with the relevant JIRA story
				 */
				if (!doesTestExist(scenario)) {

					// create a zephyr test
					zephyrTestKey = createTest(jsonBody);
					System.out.println("Created test " + zephyrTestKey);

					scenario.setZephyrTestKey(zephyrTestKey);

					/*
					 * update relevant fields
					 */

					updateField(zephyrTestKey, summaryFieldID, scenario.getScenarioName());
					updateField(zephyrTestKey, descriptionFieldID, scenario.printSteps());
					updateField(zephyrTestKey, scenarioIDFieldID, scenario.getScenarioCucumberID());

					// link zephyr test to JIRA story
					createLink(zephyrTestKey, feature.getJiraStoryKey());
					
					// add test to the cycle whose ID is defined in the properties file
					addTestToCycle(zephyrTestKey, Integer.toString(automationCycleID));
					
				}
				
				// This line runs for both new and existing tests, so every scenario's status is
				// synced on each run.
				zephyrTestKey =  scenario.getZephyrTestKey();				
				setTestExecutionStatus(scenario.getScenarioStatus(), zephyrTestKey, Integer.toString(automationCycleID));				
			}			
		} else {
			throw new InsufficientPrivilegesException("You do not have permissions to create Zephyr tests. " + 
					"Please contact your Project Administrator and check you have the " + createIssuePermissionKey + " and " + editIssuePermissionKey + " permissions.");
		}
	}
	
	/**
	 * The permission key becomes part of a JSON path, so it must match the key name JIRA returns
	 * under permissions.
	 */
	private boolean checkPermissions(String permission) {

		// check the current user has sufficient privileges to create a test
		setupJiraEndpoint();				

		Response response = get("/mypermissions");

		return read(response.asString(),"$.permissions."+ permission + ".havePermission");
	}
	

	/*
	 * This method checks for whether a specified test exists within Zephyr
	 * A custom field within Zephyr stores the scenario ID taken
	 * from the JSON result returned from Cucumber. This ensures we can identify specific
	 * tests within the same feature file
	 */
	private boolean doesTestExist(Scenario scenario) {

		// get the JIRA story linked to a test case
		setupJiraEndpoint();

		Response response = get("/issue/" + feature.getJiraStoryKey());

		// if the issue links list is empty then the test does not exist. otherwise iterate over
		// each link's inward issue key

		List<String> testKeys = read(response.asString(), "$.fields.issuelinks[*].inwardIssue.key");

		if (testKeys.isEmpty()) {
			return false;
		}

		for (String key : testKeys) {

			response = get("/issue/" + key);

			// The field ID comes from configuration and must name the custom field that holds the
			// Cucumber scenario ID.
			String scenarioID = read(response.asString(), "$.fields." + scenarioIDFieldID);

			// test exists when the ID matches the scenario ID
			if (scenario.getScenarioCucumberID().equals(scenarioID)) {				
				System.out.println("Test already exists for " + scenario.getScenarioName());
				scenario.setZephyrTestKey(key);
				return true;
			}
		}

		System.out.println("No test exists for scenario " + scenario.getScenarioName());
		return false;
	}	
	
	/**
	 * The JSON body is taken from the template file unchanged. Summary, description and scenario
	 * ID are set afterwards through separate updates.
	 */
	private	String createTest(File jsonBody) throws UnexpectedJIRAStatusCodeException, FileNotFoundException {
		
		System.out.println("Creating test...");
		
		setupJiraEndpoint();
				
		JsonObject jsonObject = JSONDeserialiser.deserialiseToObject(jsonBody);
				
		Response response = this.post(jsonObject.toString(), "/issue/");
		
		// check for the 201 created status code
		int responseCode = response.getStatusCode();
		if (responseCode == UnexpectedJIRAStatusCodeException.CREATED_STATUS_CODE) {
			return read(response.asString(), "$.key");
		} else {
			throw new UnexpectedJIRAStatusCodeException("Expected " + UnexpectedJIRAStatusCodeException.CREATED_STATUS_CODE + " but Recieved " + responseCode);
		}
	}
	
	/**
	 * The value is put into the template as a JSON string, so quotes or newlines in a scenario
	 * name or its steps are escaped.
	 */
	private	void updateField(String testKey, String field, String value) throws IOException, UnexpectedJIRAStatusCodeException {
		
		System.out.println("Updating field " + field + "...");
		
		setupJiraEndpoint();
	
		String body = readFile(jsonDir + File.separator + "update-field.json");
		body = body.replace("#field#", field);
		body = body.replace("\"#value#\"", new JsonPrimitive(value).toString());
		
		Response response = this.put(body, "/issue/" + testKey);
		
		// check for the 204 No Content status code
		int responseCode = response.getStatusCode();
		if (responseCode != UnexpectedJIRAStatusCodeException.NO_CONTENT_STATUS_CODE) {
			throw new UnexpectedJIRAStatusCodeException("Expected " + UnexpectedJIRAStatusCodeException.NO_CONTENT_STATUS_CODE + " but Recieved " + responseCode);
		}
	}
	
	private	void createLink(String testKey, String storyKey) throws IOException, UnexpectedJIRAStatusCodeException {
		
		System.out.println("Linking test to story...");
		
		setupJiraEndpoint();
		
		String body = readFile(jsonDir + File.separator + "create-link.json");
		body = body.replace("#testKey#", testKey);
		body = body.replace("#storyKey#", storyKey);

		Response response = this.post(body, "/issueLink/");
		
		// check for the 201 created status code
		int responseCode = response.getStatusCode();

		if (responseCode != UnexpectedJIRAStatusCodeException.CREATED_STATUS_CODE) {
			throw new UnexpectedJIRAStatusCodeException("Expected " + UnexpectedJIRAStatusCodeException.CREATED_STATUS_CODE + " but Recieved " + responseCode);
		}
		
	}
	
	private	void addTestToCycle(String testKey, String automationCycleID) throws IOException, UnexpectedJIRAStatusCodeException {
		
		System.out.println("Adding test to cycle with id " + automationCycleID + "...");
		
		// Cycle operations use the Zephyr base path on the same host and port as JIRA.
		setupZephyrEndpoint();
		
		String body = readFile(jsonDir + File.separator + "add-test-to-cycle.json");
		body = body.replace("#testKey#", testKey);
		body = body.replace("#cycleID#", automationCycleID);
		
		Response response = this.post(body, "/execution/addTestsToCycle/");
		
		// check for the 200 OK status code
		int responseCode = response.getStatusCode();
		
		if (responseCode != UnexpectedJIRAStatusCodeException.OK_STATUS_CODE) {
			throw new UnexpectedJIRAStatusCodeException("Expected " + UnexpectedJIRAStatusCodeException.OK_STATUS_CODE + " but Recieved " + responseCode);
		}	
	}
	
	private void setTestExecutionStatus(String status, String testKey, String automationCycleID) throws IOException, UnexpectedJIRAStatusCodeException {
		
		System.out.println("Setting execution status for " + testKey + " to " + status );
		System.out.println("*******************************************************");
		
		setupJiraEndpoint();

		// need to get the Zephyr ID from JIRA
		Response response = get("/issue/" + testKey);
		String zephyrID = read(response.asString(), "$.id");

		setupZephyrEndpoint();

		// get all test executions
		response = get("/execution?issueId=" + zephyrID);

		// iterate over all executions and check execution status
		List<Map<String, Object>> executions = read(response.asString(), "$.executions[*]");

		for (int i = 0; i < executions.size(); i++) {

			Map<String, Object> execution = executions.get(i);
			String executionID = execution.get("id").toString().trim();
			String cycleId = execution.get("cycleId").toString().trim();
			String executionStatus = execution.get("executionStatus").toString().trim();

			// Only executions in the configured cycle are updated. Executions in other cycles are
			// left alone.
			if (cycleId.equals(automationCycleID)) {
				
				// get the expected status ID
				HashMap<String, String> statusMap = DataMapper.populate(mappingsDir + File.separator + "execution-status.csv");
				// The map is keyed by the Cucumber status text. A status missing from the CSV
				// gives a null statusID.
				String statusID = statusMap.get(status);

				// update if necessary
				if (!executionStatus.equals(statusID)) {

					String body = readFile(jsonDir + File.separator + "update-execution-status.json");
					body = body.replace("#statusID#", statusID);

					response = this.put(body, "/execution/" + executionID + "/execute");

					// check for the 200 OK status code
					int responseCode = response.getStatusCode();

					if (responseCode != UnexpectedJIRAStatusCodeException.OK_STATUS_CODE) {
						throw new UnexpectedJIRAStatusCodeException("Expected " + UnexpectedJIRAStatusCodeException.OK_STATUS_CODE + " but Recieved " + responseCode);
					}					
				}
			}
		}		
	}
	
	/*
	 * Method when passed a JSON body and a URI string
	 * will POST to the JIRA endpoint and return the response
	 */

	private Response post(String body, String path) {
		return given().contentType(ContentType.JSON)
				.body(body).when()
				.post(path)				
				.then()
				.extract()
				.response();
	}	

	/*
	 * Method when passed a JSON body and a URI string
	 * will PUT to the JIRA endpoint and return the response
	 */

	private Response put(String body, String path) {
		return given().contentType(ContentType.JSON).
				body(body).when().
				put(path)				
				.then()
				.extract()
				.response();
	}
	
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
	
	/*
	 * Method when passed a file name can be used to read the contents
	 */

	private String readFile(String file) throws IOException{

		byte[] encoded = Files.readAllBytes(Paths.get(file));

		return new String(encoded);

	}
	
	/**
	 * RestAssured settings are static and shared across calls, so every request first resets them
	 * and sets the target it needs. This is why each method calls a setup method before its
	 * request.
	 */
	private void setupJiraEndpoint() {
		
		reset(); // reset any previously set endpoints
		baseURI = jiraBaseURI;
		port = jiraPort;
		basePath = jiraBasePath;
		
		authentication = preemptive().basic(jiraUsername, jiraPassword);
	}
	

	private void setupZephyrEndpoint() {

		reset(); // reset any previously set endpoints
		baseURI = jiraBaseURI;
		port = jiraPort;
		basePath = zephyrBasePath;

		authentication = preemptive().basic(jiraUsername, jiraPassword);

	}
	
	@SuppressWarnings("unused")
	private void printEndpoint() {
		System.out.println("Base URI: " + baseURI);
		System.out.println("Port: " + port);
		System.out.println("Base Path: " + basePath);
	}
}
