/*
 * Maven goal that reads every entry of the results directory as Cucumber JSON output and, for each
 * parsed feature, builds a ZephyrTestManager from that feature plus the data, mappings and
 * properties directories and runs its tests. Files are handled one at a time, and each caught
 * exception is printed before moving on to the next file. A missing results directory only logs a
 * warning.
 */
package com.alleza.postexecutionupdates.mojo;

import com.alleza.bdd.framework.utilities.Feature;
import com.alleza.postexecutionupdates.CucumberJSONOutputParser;
import com.alleza.postexecutionupdates.ZephyrTestManager;
import com.alleza.postexecutionupdates.exceptions.EmptyJsonFileException;
import com.alleza.postexecutionupdates.exceptions.InsufficientPrivilegesException;
import com.alleza.postexecutionupdates.exceptions.JIRAStatusCodeException;
import com.alleza.postexecutionupdates.exceptions.JiraTagException;
import com.alleza.postexecutionupdates.exceptions.UnsupportedStepException;

import java.io.File;
import java.io.IOException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * This is the Mojo that uses the BDD JSON output to update Zephyr for Jira.
 */
@Mojo(name = "post-execution-updates")
public class PostExecutionUpdatesMojo extends AbstractMojo {

    /**
     * Every file in this directory is parsed as Cucumber JSON output holding one or more features.
     */
    private @Parameter(property = "jsonresults.dir", defaultValue = "src/main/resources/results") File jsonResultsDir;

    /**
     * This directory and the two below are only handed on unchanged to each ZephyrTestManager; the
     * mojo never reads them itself.
     */
    private @Parameter(property = "json.dir", defaultValue = "src/main/resources/json") File dataDir;

    private @Parameter(property = "mappings.dir", defaultValue = "src/main/resources/datamappings") File mappingsDir;

    private @Parameter(property = "properties.dir", defaultValue = "src/main/resources/properties") File propertiesDir;

    @Override
    public void execute() throws MojoExecutionException {
        File[] jsonFiles = jsonResultsDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable
        if (jsonFiles == null) {
            getLog().warn("No JSON results found in " + jsonResultsDir);
            // Returning instead of throwing lets the build go on with no updates made.
            return;
        }
        for (File file : jsonFiles) {
            // One parser per file, so a bad file does not affect the others.
            CucumberJSONOutputParser parser = new CucumberJSONOutputParser(file);
            try {
                // If one feature throws, the remaining features of this same file are skipped,
                // since the catch sits outside this loop.
                for (Feature feature : parser.parseJSON()) {
                    // A fresh manager per feature, so no manager is reused across features.
                    ZephyrTestManager testManager = new ZephyrTestManager(feature, dataDir, mappingsDir, propertiesDir);
                    testManager.executeTests();
                }
            } catch (UnsupportedStepException | JiraTagException | IOException | InsufficientPrivilegesException
                    | JIRAStatusCodeException | EmptyJsonFileException | IllegalStateException e) {
                // The trace goes to standard error rather than the Maven log.
                e.printStackTrace();
            }

        }
    }
}
