/*
 * Turns a Cucumber JSON results file into a list of Feature objects. parseJSON loads the file's
 * top-level array and treats each entry as one feature. For each entry it reads the feature's
 * name, exactly one Jira story key taken from its tags, and its scenarios with their steps and
 * statuses. It then asks each Feature to compute its own status. Scenario and step values pass
 * through instance fields that are overwritten on every loop pass, so after a call they hold only
 * the last values read.
 */
package com.alleza.postexecutionupdates;

import com.google.gson.JsonArray;
import com.alleza.bdd.framework.utilities.Feature;
import com.alleza.bdd.framework.utilities.JSONDeserialiser;
import com.alleza.bdd.framework.utilities.Scenario;
import com.alleza.bdd.framework.utilities.ScenarioStep;
import com.alleza.postexecutionupdates.exceptions.EmptyJsonFileException;
import com.alleza.postexecutionupdates.exceptions.JiraTagException;
import com.alleza.postexecutionupdates.exceptions.UnsupportedStepException;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CucumberJSONOutputParser {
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
	 * Besides answering the question, this loads the file into jsonOutputArray, and parseJSON
	 * depends on that load happening before its loop reads the array.
	 */
	private boolean isArrayEmpty() throws FileNotFoundException {
		jsonOutputArray = JSONDeserialiser.deserialiseToArray(jsonOutputFile);
		if(jsonOutputArray.size() <= 0) {
			return true;
		}
		return false;
	}



	/**
	 * An empty top-level array raises EmptyJsonFileException. Any tag problem or Background
	 * element in any feature aborts the whole file, and no partial list is returned.
	 */
	public List<Feature> parseJSON() throws JiraTagException, UnsupportedStepException, FileNotFoundException, EmptyJsonFileException {
		if(!isArrayEmpty()) {
			List<Feature> features = new ArrayList<Feature>();
			// Each array entry is one feature, and each is returned.
			for(int i =0; i<jsonOutputArray.size(); i++) {

				String json = jsonOutputArray.get(i).getAsJsonObject().toString();
				
				String featureName = extractFeatureName(json);
				// Each element becomes a map whose keyword, id, name and steps entries are read by
				// extractScenarios.
				List<Map<String, Object>> scenarioList = JsonPath.read(json, "$.elements[*]");
				List<Scenario> featureScenarios = extractScenarios(scenarioList);
				// The key is extracted after the scenarios, so a JiraTagException surfaces only
				// once that feature's scenarios have parsed. The feature field is reassigned on
				// each pass and ends up holding the last feature.
				feature = new Feature(featureName, extractJiraStoryKey(json), featureScenarios);
				// The status is computed here, once all scenarios are attached and before the
				// feature is added to the result.
				feature.computeFeatureStatus();
				features.add(feature);
			}
			
			return features;
		}
		 else {
		    	throw new EmptyJsonFileException("The array within file " + jsonOutputFile + " is empty and will be skipped.");
		    }
		
	}

	private List<Scenario> extractScenarios(List<Map<String, Object>> scenarioList) throws UnsupportedStepException {
		List<Scenario> featureScenarios = new ArrayList<Scenario>();
		
		for(int j=0;j<scenarioList.size(); j++) {
			Map<String, Object> element = scenarioList.get(j);
			
			// If an element has no keyword entry, get returns null and toString throws
			// NullPointerException. The same holds for id and name below.
			scenarioKeyword = element.get("keyword").toString().trim();
			
			// A Background element is not skipped; it stops parsing of the whole file. The match
			// is exact on the trimmed keyword.
			if(scenarioKeyword.equals(UnsupportedStepException.STEP_BACKGROUND)) {
				throw new UnsupportedStepException("Unsupported step '" + scenarioKeyword + "' used in feature file associated to " + jsonOutputFile.getName());
			}
			
			scenarioCucumberID = element.get("id").toString().trim();
			scenarioName = element.get("name").toString().trim();

			
			// If the element has no steps entry, this is null and extractScenarioSteps throws
			// NullPointerException on size().
			List<Map<String,Object>> stepsList = (List<Map<String, Object>>) element.get("steps");	
			List<ScenarioStep> scenarioSteps = extractScenarioSteps(stepsList);	
			
			featureScenarios.add(new Scenario(scenarioCucumberID, scenarioName, scenarioSteps));
			

		}
		
		return featureScenarios;
	}



	private List<ScenarioStep> extractScenarioSteps(List<Map<String, Object>> stepsList) {
		List<ScenarioStep> scenarioSteps = new ArrayList<ScenarioStep>();
		
		for(int k=0;k<stepsList.size(); k++) {
			Map<String, Object> step = stepsList.get(k);
			
			scenarioStepKeyword = step.get("keyword").toString().trim();
			scenarioStepName = step.get("name").toString().trim();
			Map<String,Object> scenarioStepResults = (Map<String, Object>) step.get("result");
			// Each step must carry a result map with a status entry, such as "passed" in Cucumber
			// output.
			scenarioStepStatus = scenarioStepResults.get("status").toString().trim();
			

			
			// Keyword and name are trimmed and then rejoined with one space: "Given " and "a user"
			// become "Given a user".
			scenarioSteps.add(new ScenarioStep(scenarioStepKeyword + " " + scenarioStepName, scenarioStepStatus));
		}
		return scenarioSteps;
	}



	/**
	 * Any failure while reading the tag names, including a feature with no tags, is wrapped in
	 * JiraTagException. Only tags starting with the prefix count. The check then requires exactly
	 * MAX_JIRA_TAGS of them.
	 */
	private String extractJiraStoryKey(String json) throws JiraTagException {
		List<String> tags = new ArrayList<String>();
		List<String> jiraTags = new ArrayList<String>();
		try {
			tags = JsonPath.read(json, "$.tags[*].name");	
		} catch (Throwable cause) {
			throw new JiraTagException("Could not find any tags for the feature '" + extractFeatureName(json) + "'.", cause);
		}
		
		

		for (String tag : tags) {
			if(tag.startsWith(JiraTagException.JIRA_TAG_IDENTIFIER_PREFIX)) {
				jiraTags.add(tag);	
			}
		}
		
		if(jiraTags.isEmpty()) {
			throw new JiraTagException("Could not find a JIRA tag for the feature '" + extractFeatureName(json) + "'. Please ensure a tag has been specified using the prefix '" + JiraTagException.JIRA_TAG_IDENTIFIER_PREFIX + "'.");
		}
		
		// This is an inequality test, so it rejects any count other than MAX_JIRA_TAGS. The empty
		// case was already caught by the check above.
		if(jiraTags.size() != JiraTagException.MAX_JIRA_TAGS) {
			throw new JiraTagException("More than 1 tag found for feature '" + extractFeatureName(json) + "'. There should only be a maximum of " + JiraTagException.MAX_JIRA_TAGS + " JIRA tags.");
		}

		// replace removes every occurrence of the prefix, not only the leading one. A tag made of
		// the prefix followed by ABC-12 yields ABC-12.
		return jiraTags.get(0).replace(JiraTagException.JIRA_TAG_IDENTIFIER_PREFIX, "");
	}



	/**
	 * Reads the feature's top-level name. JsonPath fails if the name is absent.
	 */
	private String extractFeatureName(String json) {
		return JsonPath.read(json, "$.name");
	}
	
}
