/*
 * Loads a UTF-8 file into a map of trimmed keys and values, one entry per line.
 */
package com.alleza.bdd.framework.utilities;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * Reads a mapping file of one "key,value" line an entry.
 */
public class DataMapper {

	public static HashMap<String, String> populate(String csvPath) throws IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String line : Files.readAllLines(Paths.get(csvPath), StandardCharsets.UTF_8)) {
			// Limit 2 splits at the first comma only, so "a, b,c" maps a to "b,c"; a line with no
			// comma is skipped, and a repeated key keeps its last value.
			String[] entry = line.split(",", 2);
			if (entry.length == 2) {
				map.put(entry[0].trim(), entry[1].trim());
			}
		}
		return map;
	}
}
