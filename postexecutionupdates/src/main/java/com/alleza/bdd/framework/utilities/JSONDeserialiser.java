package com.alleza.bdd.framework.utilities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a UTF-8 JSON file with gson. A file whose JSON is not of the asked kind ends in gson's
 * IllegalStateException.
 */
public class JSONDeserialiser {

	public static JsonArray deserialiseToArray(File file) throws FileNotFoundException {
		return deserialise(file).getAsJsonArray();
	}

	public static JsonObject deserialiseToObject(File file) throws FileNotFoundException {
		return deserialise(file).getAsJsonObject();
	}

	private static JsonElement deserialise(File file) throws FileNotFoundException {
		// A missing file throws here, before the try, so there is no reader to close yet.
		Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		try {
			// Malformed JSON ends in a gson parse exception, which still passes through the
			// finally block and closes the reader.
			return JsonParser.parseReader(reader);
		} finally {
			try {
				reader.close();
			} catch (IOException ignored) {
				// the file has been read whole; nothing is lost
			}
		}
	}
}
