/*
 * Turns one Cucumber JSON report file into a list of Feature objects, one per top-level array
 * element. parseJSON first calls isArrayEmpty, which loads the file into jsonOutputArray. It then
 * queries each element's JSON text with JsonPath for the feature name, scenarios and tags.
 * extractScenarios builds each Scenario through extractScenarioSteps, and extractJiraStoryKey
 * picks the single story tag. Per-scenario and per-step values pass through instance fields that
 * each loop iteration overwrites, so they only hold the last item read.
 */
package com.alleza.postexecutionupdates;

import static com.jayway.jsonpath.JsonPath.read;

import com.google.gson.JsonArray;
import com.alleza.bdd.framework.utilities.Feature;
import com.alleza.bdd.framework.utilities.JSONDeserialiser;
import com.alleza.bdd.framework.utilities.Scenario;
import com.alleza.bdd.framework.utilities.ScenarioStep;
import com.alleza.postexecutionupdates.exceptions.EmptyJsonFileException;
import com.alleza.postexecutionupdates.exceptions.JiraTagException;
import com.alleza.postexecutionupdates.exceptions.UnsupportedStepException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CucumberJSONOutputParser {

	/**
	 * These scenario and step fields are scratch state: each is overwritten on every loop pass and
	 * read back straight away, so they carry nothing between calls.
	 */
	private String scenarioKeyword;
	private String scenarioCucumberID;
	private String scenarioName;
	private String scenarioStepKeyword;
	private String scenarioStepName;
	private String scenarioStepStatus;
	private File jsonOutputFile;
	private Feature feature;
	private JsonArray jsonOutputArray;

	public CucumberJSONOutputParser(File file) {
		jsonOutputFile = file;
		feature = new Feature();
		jsonOutputArray = new JsonArray();
	}
	
	/**
	 * Replaces jsonOutputArray as a side effect, so parseJSON must call this before it iterates.
	 * It returns true, without printing, when the array has no elements.
	 */
	private boolean isArrayEmpty() throws FileNotFoundException {
		
		jsonOutputArray = JSONDeserialiser.deserialiseToArray(jsonOutputFile);
		
		// if element count is 0, then file will be skipped
		if (jsonOutputArray.size() <= 0){
			return true;
		}
		System.out.println("Parsing file " + jsonOutputFile);
		return false;
	}
	
	/**
	 * An empty top-level array raises EmptyJsonFileException rather than returning an empty list.
	 * Any scenario or tag error aborts the whole file, and no partial list is returned.
	 */
	public List<Feature> parseJSON() throws JiraTagException, UnsupportedStepException, FileNotFoundException {
		
		if (!isArrayEmpty()) {

			List<Feature> features = new ArrayList<Feature>();
			// parse the json held within each array element
			for (int i = 0; i < jsonOutputArray.size(); i++){				

				// Each element is turned back into a string so the JsonPath read calls can query
				// it on its own.
				String json = jsonOutputArray.get(i).getAsJsonObject().toString();

				String featureName = extractFeatureName(json);
				System.out.println("Found feature: " + featureName);				

				List<Map<String,Object>> scenarioList = read(json, "$.elements[*]");
				List<Scenario> featureScenarios = extractScenarios(scenarioList);
				 // Each array element gives its own Feature, and all of them are returned.
				 feature = new Feature(featureName, extractJiraStoryKey(json), featureScenarios);
				 // The status is computed only after the Feature holds all of its scenarios.
				 feature.computeFeatureStatus();
				 features.add(feature);
			}			
			return features;
			// if no elements have been added, parsing will be skipped
		} else {
			throw new EmptyJsonFileException("The array within file " + jsonOutputFile + " is empty and will be skipped.");
		}
	}
	
	private List<Scenario> extractScenarios(List<Map<String,Object>> scenarioList) throws UnsupportedStepException {
		
		System.out.println("Extracting scenarios...");		
		List<Scenario> featureScenarios = new ArrayList<Scenario>();
		
		for(int j = 0; j < scenarioList.size(); j++){		
	
			Map<String, Object>element = scenarioList.get(j);
			// trim lets padded keywords still match the constant. A missing keyword, id or name
			// key makes toString throw a NullPointerException.
			scenarioKeyword = element.get("keyword").toString().trim();
			
			// One Background entry stops the parse of the whole file, not just that scenario.
			if (scenarioKeyword.equals(UnsupportedStepException.STEP_BACKGROUND)) {
				throw new UnsupportedStepException("Unsupported step '" + scenarioKeyword + "' used in feature file associated to " + jsonOutputFile.getName());
			}
			
			scenarioCucumberID = element.get("id").toString().trim();
			scenarioName = element.get("name").toString().trim();
			System.out.println("Found scenario: " + scenarioName);				

			// extract the scenario steps
			List<Map<String,Object>>stepsList =  (List<Map<String, Object>>) element.get("steps");

			List<ScenarioStep> scenarioSteps = extractScenarioSteps(stepsList);
			featureScenarios.add(new Scenario(scenarioCucumberID , scenarioName, scenarioSteps));
		}
		return featureScenarios;
	}
	
	private List<ScenarioStep> extractScenarioSteps(List<Map<String,Object>> stepsList) {
		
		System.out.println("Extracting scenario steps...");		
		List<ScenarioStep> scenarioSteps = new ArrayList<ScenarioStep>();
		
		for(int k = 0 ; k < stepsList.size(); k++){
			Map<String, Object>step = stepsList.get(k);
			scenarioStepKeyword = step.get("keyword").toString().trim();
			scenarioStepName = step.get("name").toString().trim();

			Map<String, Object>scenarioStepResults = (Map<String, Object>) step.get("result");

			scenarioStepStatus = scenarioStepResults.get("status").toString().trim();
			// The keyword and name are joined with a space, so keyword "Given" and name "a user"
			// give the step text "Given a user".
			scenarioSteps.add(new ScenarioStep(scenarioStepKeyword + " " + scenarioStepName, scenarioStepStatus));
		}
		return scenarioSteps;
	}
	
	private String extractJiraStoryKey(String json) throws JiraTagException {
		
		// get all tags for the current feature
		List<String> tags = new ArrayList<String>();
		List<String> jiraTags = new ArrayList<String>();
		
		try {
			// Any failure from read, such as a feature with no tags array, is wrapped in a
			// JiraTagException.
			tags = read(json, "$.tags[*].name");
		} catch(Throwable cause) {
			throw new JiraTagException("Could not find any tags for the feature '" + extractFeatureName(json) + "'.", cause);
		}
		
		for (String tag : tags) {
			// Only tags that start with the prefix count as story tags.
			if (tag.startsWith(JiraTagException.JIRA_TAG_IDENTIFIER_PREFIX)) {
				jiraTags.add(tag);
			}
		}
		
		// exception thrown if a JIRA tag does not exist
		if (jiraTags.isEmpty()) {
			throw new JiraTagException("Could not find a JIRA tag for the feature '" + extractFeatureName(json) + "'. Please ensure a tag has been specified using the prefix '" + JiraTagException.JIRA_TAG_IDENTIFIER_PREFIX + "'.");
		}
		
		// exception thrown if more than 1 JIRA tag exists
		if (jiraTags.size() > JiraTagException.MAX_JIRA_TAGS) {
			throw new JiraTagException("More than 1 tag found for feature '" + extractFeatureName(json) + "'. There should only be a maximum of " + JiraTagException.MAX_JIRA_TAGS + " JIRA tags.");
		}
		
		// By this point there is at least one matching tag, and no more than the limit. replace
		// strips every occurrence of the prefix in the tag, not only the leading one.
		return jiraTags.get(0).replace(JiraTagException.JIRA_TAG_IDENTIFIER_PREFIX, "");
	}
	
	private String extractFeatureName(String json) {
		
		// The feature's top-level name is also used in the JiraTagException messages.
		return read(json, "$.name");
	}
}
