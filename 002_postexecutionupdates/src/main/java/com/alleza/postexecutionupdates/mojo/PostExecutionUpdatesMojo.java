/*
 * Maven goal that goes through each entry of the results directory, parses it with
 * CucumberJSONOutputParser into Feature objects, and runs each Feature through its own
 * ZephyrTestManager. Every manager gets the same data, mappings and properties directories, which
 * come from plugin properties or default to folders under src/main/resources. Errors are handled
 * per file, so a caught failure in one file stops its remaining features but not the later files.
 */
package com.alleza.postexecutionupdates.mojo;

import com.alleza.bdd.framework.utilities.Feature;
import com.alleza.postexecutionupdates.CucumberJSONOutputParser;
import com.alleza.postexecutionupdates.ZephyrTestManager;
import com.alleza.postexecutionupdates.exceptions.EmptyJsonFileException;
import com.alleza.postexecutionupdates.exceptions.InsufficientPrivilegesException;
import com.alleza.postexecutionupdates.exceptions.JiraTagException;
import com.alleza.postexecutionupdates.exceptions.UnexpectedJIRAStatusCodeException;
import com.alleza.postexecutionupdates.exceptions.UnsupportedStepException;

import java.io.File;
import java.io.IOException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name="post-execution-updates")
public class PostExecutionUpdatesMojo extends AbstractMojo {

    @Parameter(property="jsonresults.dir", defaultValue="src/main/resources/results")
    private File jsonResultsDir;
    @Parameter(property="json.dir", defaultValue="src/main/resources/json")
    private File dataDir;
    @Parameter(property="mappings.dir", defaultValue="src/main/resources/mappings")
    private File mappingsDir;
    @Parameter(property="properties.dir", defaultValue="src/main/resources/properties")
    private File propertiesDir;

    @Override
    public void execute() throws MojoExecutionException {
        // listFiles returns null when the path is not a readable directory, so the loop needs the
        // results directory to exist; subdirectories are listed too.
        File[] jsonFiles = jsonResultsDir.listFiles();
        for (File file : jsonFiles) {
            CucumberJSONOutputParser parser = new CucumberJSONOutputParser(file);
            try {
                for (Feature feature : parser.parseJSON()) {
                    ZephyrTestManager testManager = new ZephyrTestManager(feature, dataDir, mappingsDir, propertiesDir);
                    testManager.executeTests();
                }
            } catch  (UnsupportedStepException | JiraTagException | IOException | InsufficientPrivilegesException | UnexpectedJIRAStatusCodeException | EmptyJsonFileException e) {
                // Failures are only printed, so the goal still ends normally and the Maven build
                // does not fail.
                e.printStackTrace();
            }
        }

    }
}
