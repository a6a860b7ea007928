/*
 * Builds a sample with an id, a type, a template path set to an existing temporary folder and,
 * optionally, a platform. Each test then changes one thing and checks isValidSample. The
 * assertions require a platform, an existing template folder, and a required attribute that is set
 * and matches its pattern. An unset optional attribute passes.
 */
package com.pelviza.workbench.project.sample.internal.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.workbench.project.sample.core.WorkbenchSample;

/** The rules of {@link WorkbenchSample#isValidSample()}. */
class SampleValidationTest {

	@TempDir
	Path template;

	private WorkbenchSample sample(String platform) {
		WorkbenchSample sample = new WorkbenchSample("Hello");
		sample.setID("hello");
		sample.setType("c");
		sample.setTemlatePath(template.toString());
		if (platform != null)
			sample.addCompatiblePlatforms(platform);
		return sample;
	}

	private static ExtraAttribute attribute(Map<String, String> values) {
		// The proxy answers every call with values.get(args[0]), so getAttribute reads the map and
		// absent keys give null.
		return new ExtraAttribute((IConfigurationElement) Proxy.newProxyInstance(SampleValidationTest.class.getClassLoader(),
				new Class<?>[] { IConfigurationElement.class }, (proxy, method, args) -> values.get(args[0])));
	}

	@Test
	void needsPlatformAndTemplateFolder() {
		assertTrue(sample("All").isValidSample());
		// With no platform added, the sample is invalid.
		assertFalse(sample(null).isValidSample());
		WorkbenchSample missingFolder = sample("All");
		missingFolder.setTemlatePath(template.resolve("missing").toString());
		assertFalse(missingFolder.isValidSample());
	}

	@Test
	void requiredAttributeMustBeSetAndMatch() {
		ExtraAttribute port = attribute(Map.of("name", "port", "required", "true", "pattern", "[0-9]+"));
		WorkbenchSample unset = sample("All");
		unset.addAttribute(port, null);
		assertFalse(unset.isValidSample());
		WorkbenchSample mismatch = sample("All");
		// "42a" contains digits but fails, so the whole value must match the pattern.
		mismatch.addAttribute(port, "42a");
		assertFalse(mismatch.isValidSample());
		WorkbenchSample match = sample("All");
		match.addAttribute(port, "42");
		assertTrue(match.isValidSample());
	}

	@Test
	void optionalAttributeWithoutValueSkipsItsPattern() {
		WorkbenchSample optional = sample("All");
		// With no "required" key, the attribute is optional, so its pattern is not applied when no
		// value is given.
		optional.addAttribute(attribute(Map.of("name", "port", "pattern", "[0-9]+")), null);
		assertTrue(optional.isValidSample());
	}
}
