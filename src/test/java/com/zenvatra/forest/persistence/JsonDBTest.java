/*
 * Tests JsonDB, a store of named maps kept in one JSON file, using a fresh temporary folder for
 * each test. They check that opening a file rewrites it pretty-printed, and that corrupted content
 * is copied to a .broken file and read as empty. They also check that a legacy settings.js is
 * moved from locations named by system properties, and that typed values, including IRIs,
 * round-trip as JSON strings. Changes reach the file only on commit, and backup copies the file on
 * disk.
 */
package com.zenvatra.forest.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonDBTest {

	private static final IRI GRAPH = SimpleValueFactory.getInstance().createIRI("http://example.org/graph");

	/**
	 * Entry is the declared value type passed to saveMap; its IRI field is expected to be written
	 * as a plain string.
	 */
	public static class Entry {
		public IRI graph;
		public String name;
	}

	/**
	 * Saved under the Entry type, so the store is expected to drop the extra field.
	 */
	public static class ExtendedEntry extends Entry {
		public String secret;
	}

	@TempDir
	Path dir;

	/**
	 * Returns the content so a test can compare the file against it later.
	 */
	private String write(String name, String content) throws Exception {
		Files.writeString(dir.resolve(name), content);
		return content;
	}

	private String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	@Test
	void opensAndRewritesPrettyPrinted() throws Exception {
		write("db.json", "{\"k\":{\"a\":\"x\"}}");
		assertEquals(Map.of("a", "x"), new JsonDB(dir.resolve("db.json")).getMap("k", String.class));
		// Merely constructing the store rewrites the compact file with two-space indentation.
		assertEquals("{\n  \"k\" : {\n    \"a\" : \"x\"\n  }\n}", read("db.json"));

		// A missing file gives an empty store and creates no file until commit.
		JsonDB empty = new JsonDB(dir.resolve("new.json"));
		assertTrue(empty.getMap("k", String.class).isEmpty());
		assertFalse(Files.exists(dir.resolve("new.json")));
	}

	@Test
	void recoversFromCorruptedFiles() throws Exception {
		// The cases are a truncated object, a top-level array and an empty file. Each must read as
		// empty, overwrite the older .broken copy, and leave db.json unchanged until commit writes
		// an empty object.
		for (String content : new String[] { "{\"k\":", "[1]", "" }) {
			write("db.json.broken", "older");
			write("db.json", content);
			JsonDB db = new JsonDB(dir.resolve("db.json"));
			assertTrue(db.getMap("k", String.class).isEmpty());
			assertEquals(content, read("db.json.broken"));
			assertEquals(content, read("db.json"));
			db.commit();
			assertEquals("{ }", read("db.json"));
		}
	}

	@Test
	void movesLegacySettingsInOrder() throws Exception {
		Path config = Files.createDirectories(dir.resolve("config"));
		Path app = Files.createDirectories(dir.resolve("app"));
		Path work = Files.createDirectories(dir.resolve("work/workbench"));
		try {
			System.setProperty("graphdb.workbench.datadir", config.toString());
			System.setProperty("app.datadir", app.toString());
			System.setProperty("graphdb.home.work", work.getParent().toString());
			// Locations are tried in priority order. After each check, the property that won is
			// cleared, so the next location is picked on the following pass.
			for (Path legacy : new Path[] { config, app, work }) {
				Files.writeString(legacy.resolve("settings.js"), "{\"from\":{\"d\":\"" + legacy.getFileName() + "\"}}");
				Path target = dir.resolve(legacy.getFileName() + "/new/settings.js");
				Files.createDirectories(target.getParent());
				JsonDB db = new JsonDB(target);
				assertEquals(Map.of("d", legacy.getFileName().toString()), db.getMap("from", String.class));
				assertFalse(Files.exists(legacy.resolve("settings.js")));
				// On the work pass this clears app.datadir a second time. That keeps
				// graphdb.home.work set for the missing-folder case below.
				System.clearProperty(legacy == config ? "graphdb.workbench.datadir" : "app.datadir");
			}
			// The target folder is missing, so the move fails and the store starts empty.
			Files.writeString(work.resolve("settings.js"), "{\"from\":{}}");
			// The constructor must not throw here. The legacy file stays in place, and the store's
			// root stays empty.
			assertTrue(new JsonDB(dir.resolve("missing/settings.js")).root.isEmpty());
			assertTrue(Files.exists(work.resolve("settings.js")));
		} finally {
			// System properties are JVM-wide, so they are cleared even on failure to keep other
			// tests unaffected.
			System.clearProperty("graphdb.workbench.datadir");
			System.clearProperty("app.datadir");
			System.clearProperty("graphdb.home.work");
		}
	}

	@Test
	void storesTypedMapsWithIrisAsStrings() throws Exception {
		JsonDB db = new JsonDB(dir.resolve("db.json"));
		ExtendedEntry entry = new ExtendedEntry();
		entry.graph = GRAPH;
		entry.name = "main";
		entry.secret = "hidden";
		db.saveMap("iris", Map.of("g", GRAPH), IRI.class);
		db.saveMap("entries", Map.of("e", entry), Entry.class);
		// saveMap only changes the in-memory store.
		assertFalse(Files.exists(dir.resolve("db.json")));
		db.commit();

		String json = read("db.json");
		assertTrue(json.contains("\"g\" : \"http://example.org/graph\""));
		assertTrue(json.contains("\"graph\" : \"http://example.org/graph\""));
		assertFalse(json.contains("secret"));

		// An unknown property is injected before name to check that reading ignores it.
		write("db.json", json.replace("\"name\"", "\"unknown\" : 1, \"name\""));
		db = new JsonDB(dir.resolve("db.json"));
		assertEquals(Map.of("g", GRAPH), db.getMap("iris", IRI.class));
		Entry read = db.getMap("entries", Entry.class).get("e");
		assertEquals(GRAPH, read.graph);
		assertEquals("main", read.name);

		// getMap returns a copy, so clearing it leaves the stored map intact.
		db.getMap("iris", IRI.class).clear();
		assertEquals(Map.of("g", GRAPH), db.getMap("iris", IRI.class));
		assertTrue(db.getMap("absent", IRI.class).isEmpty());
	}

	@Test
	void storesMapsOfMaps() throws Exception {
		JsonDB db = new JsonDB(dir.resolve("db.json"));
		db.saveMapMap("outer", "a", Map.of("x", GRAPH, "y", GRAPH), IRI.class);
		db.saveMapMap("outer", "b", Map.of("z", GRAPH), IRI.class);
		// Saving "a" again replaces the inner map rather than merging, so x and y are gone.
		db.saveMapMap("outer", "a", Map.of("w", GRAPH), IRI.class);
		assertEquals(Map.of("w", GRAPH), db.getMapMap("outer", "a", IRI.class));
		assertTrue(db.getMapMap("outer", "c", IRI.class).isEmpty());
		assertTrue(db.getMapMap("absent", "a", IRI.class).isEmpty());
		assertEquals(Map.of("a", Map.of("w", GRAPH), "b", Map.of("z", GRAPH)), db.getMapOfMaps("outer", IRI.class));
	}

	@Test
	void deletesMap() throws Exception {
		JsonDB db = new JsonDB(dir.resolve("db.json"));
		db.saveMap("k", Map.of("a", "x"), String.class);
		db.deleteMap("k");
		assertTrue(db.getMap("k", String.class).isEmpty());
	}

	@Test
	void commitsWithoutLeftoversAndFailsOnMissingFolder() throws Exception {
		JsonDB db = new JsonDB(dir.resolve("db.json"));
		db.saveMap("k", Map.of("a", "x"), String.class);
		db.commit();
		assertEquals(Map.of("a", "x"), new JsonDB(dir.resolve("db.json")).getMap("k", String.class));
		// Only db.json may remain, with no temporary or leftover files from the commit.
		try (var files = Files.list(dir)) {
			assertEquals(1, files.count());
		}

		// The parent folder is missing: construction succeeds and only commit fails.
		JsonDB lost = new JsonDB(dir.resolve("missing/db.json"));
		assertEquals("Unable to persist changes.", assertThrows(RuntimeException.class, lost::commit).getMessage());
	}

	@Test
	void backsUp() throws Exception {
		// Already in the store's pretty form, so opening leaves it unchanged and the copy can
		// match it exactly.
		String content = write("db.json", "{\n  \"k\" : { }\n}");
		JsonDB db = new JsonDB(dir.resolve("db.json"));
		db.backup(dir.resolve("copy.json").toFile());
		assertEquals(content, read("copy.json"));

		File missing = dir.resolve("gone.json").toFile();
		// Backing up a store whose file was never written fails.
		RuntimeException e = assertThrows(RuntimeException.class, () -> new JsonDB(missing.toPath()).backup(missing));
		assertEquals("Unable to generate backup.", e.getMessage());
	}

}
