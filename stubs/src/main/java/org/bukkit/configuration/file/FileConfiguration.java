/*
 * Reads YAML settings by dotted path, taking the file's value over the jar copy's. A non-number
 * makes getLong return 0 here, where Bukkit uses the default's number.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's FileConfiguration: a YAML file read by SnakeYAML, whose values are looked
 * up by dotted path and fall back to the plug-in jar's own copy of the file.
 */
public class FileConfiguration {
	private final Map<?, ?> values;
	private final Map<?, ?> defaults;
	private final FileConfigurationOptions options = new FileConfigurationOptions();

	public FileConfiguration(File file, URL defaults) throws IOException {
		this.values = file.exists() ? read(file.toURI().toURL()) : Collections.emptyMap();
		this.defaults = defaults == null ? Collections.emptyMap() : read(defaults);
	}

	public FileConfigurationOptions options() {
		return options;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public long getLong(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	private Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	private static Object find(Object section, String path) {
		for (String key : path.split("\\.")) {
			if (!(section instanceof Map)) {
				return null;
			}
			section = ((Map<?, ?>) section).get(key);
		}
		return section;
	}

	private static Map<?, ?> read(URL url) throws IOException {
		try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			Object yaml = new Yaml().load(reader);
			return yaml instanceof Map ? (Map<?, ?>) yaml : Collections.emptyMap();
		}
	}
}
