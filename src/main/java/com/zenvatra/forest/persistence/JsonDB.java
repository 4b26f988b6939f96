/*
 * Keeps one JSON object tree in memory and persists it to a single file. The constructor may first
 * pull in a legacy settings file, then loads the file into root, rewriting it straight away; if
 * the load fails it either exits or backs the file up and starts from an empty object. Callers
 * read and store string-keyed maps, or maps of maps, under top-level keys through Jackson
 * conversions that use custom IRI serializers. The save and delete methods change only root, so
 * nothing reaches disk until commit writes a temporary file, forces it to disk and moves it over
 * the target.
 */
package com.zenvatra.forest.persistence;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.TokenBuffer;
import com.zenvatra.forest.core.serialization.UriJsonDeserializer;
import com.zenvatra.forest.core.serialization.UriJsonSerializer;
import com.zenvatra.graphdb.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.rdf4j.model.IRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JsonDB {

	private static Logger LOG = LoggerFactory.getLogger(JsonDB.class);

	private ObjectMapper objectMapper;
	private ObjectWriter objectWriter;
	private Path persistencePath;

	/**
	 * Shared document state: read by the get methods, replaced per key by the save and delete
	 * methods, and written out whole by commit.
	 */
	ObjectNode root;

	public JsonDB(Path persistencePath) {
		this(persistencePath, false);
	}

	public JsonDB(Path persistencePath, boolean exitOnCorruptedData) {
		this.persistencePath = persistencePath;
		objectMapper = new ObjectMapper();
		// Serializers are chosen from declared types, which valueToTree supplies as an explicit
		// JavaType.
		objectMapper.configure(MapperFeature.USE_STATIC_TYPING, true);
		// Extra properties in stored objects are skipped instead of failing a read.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		SimpleModule module = new SimpleModule("Forest JsonDB Jackson");
		module.addSerializer(IRI.class, new UriJsonSerializer());
		module.addDeserializer(IRI.class, new UriJsonDeserializer());
		objectMapper.registerModule(module);

		objectWriter = objectMapper.writer(new DefaultPrettyPrinter());
		// For backward compatibility, settings.js from the legacy workbench data directory
		// is moved into place if no settings exist yet
		if (!Files.exists(persistencePath) && persistencePath.endsWith("settings.js")) {
			moveLegacySettings(persistencePath);
		}

		try {
			if (Files.exists(persistencePath)) {
				try (InputStream is = new FileInputStream(persistencePath.toFile())) {
					// A top-level JSON array or scalar fails this cast, and the ClassCastException
					// is handled below like any other corruption.
					root = (ObjectNode) objectMapper.readTree(is);
				}
			}
		} catch (Exception e) { //startup with corrupted data
			// With exitOnCorruptedData the JVM stops with status 1 and no defaults are used.
			if (exitOnCorruptedData) {
				LOG.error("Cannot read {}.", persistencePath, e);
				System.exit(1);
			}
			// root stays null here, so the empty default is created below; the copy goes to the
			// path plus ".broken", e.g. settings.js.broken, and a failing copy aborts the
			// constructor with a RuntimeException.
			LOG.error("Error loading Workbench settings, using the defaults.", e);
			//Create backup of settings, override potential previous backup
			backup(new File(persistencePath + ".broken"));
		}

		// Only a successfully loaded tree is rewritten now, in pretty-printed form; an empty
		// default is not written until a later commit.
		if (root != null) {
			commit();
		} else {
			root = JsonNodeFactory.instance.objectNode();
		}
	}

	<T> Map<String, T> getMap(String key, Class<T> type) throws IOException {
		// Each call builds a fresh, mutable map from the tree, so changing the result has no
		// effect until saveMap is called.
		JsonNode node = root.get(key);
		if (node == null) {
			return new HashMap<>();
		}
		return objectMapper.readerFor(objectMapper.getTypeFactory().constructMapType(Map.class, String.class, type)).readValue(node);
	}

	<T> Map<String, Map<String, T>> getMapOfMaps(String outerKey, Class<T> type) throws IOException {
		JsonNode node = root.get(outerKey);
		if (node == null) {
			return new HashMap<>();
		}
		return objectMapper.readerFor(createMapMapType(type)).readValue(node);
	}

	<T> Map<String, T> getMapMap(String outerKey, String innerKey, Class<T> type) throws IOException {
		// The whole outer map is decoded just to pick one entry; a missing outer or inner key both
		// give an empty map.
		JsonNode node = root.get(outerKey);
		if (node == null) {
			return new HashMap<>();
		}

		Map<String, Map<String, T>> outerMap = objectMapper.readerFor(createMapMapType(type)).readValue(node);
		Map<String, T> innerMap = outerMap.get(innerKey);
		return innerMap == null ? new HashMap<>() : innerMap;
	}

	void saveMap(String key, Map<String, ?> map, Class<?> type) {
		// Replaces the entire value under key; type is the declared value type used for
		// serialization.
		JsonNode node = valueToTree(map, objectMapper.getTypeFactory().constructMapType(Map.class, String.class, type));
		root.set(key, node);
	}

	void deleteMap(String key){
		// Removing a key that is absent leaves root unchanged.
		root.remove(key);
	}

	<T> void saveMapMap(String outerKey, String innerKey, Map<String, T> map, Class<T> type) throws IOException {
		// Read-modify-write: the existing outer map is decoded, one inner entry replaced, and the
		// whole outer map re-encoded, so other inner keys survive.
		JavaType mapMapType = createMapMapType(type);

		JsonNode node = root.get(outerKey);
		Map<String, Map<String, T>> outerMap;
		if (node != null) {
			outerMap = objectMapper.readerFor(mapMapType).readValue(node);
		} else {
			outerMap = new HashMap<>();
		}

		outerMap.put(innerKey, map);

		root.set(outerKey, valueToTree(outerMap, mapMapType));
	}

	private JsonNode valueToTree(Object value, JavaType type) throws IllegalArgumentException {
		// Serializes with writerFor(type) so declared types and the IRI serializer apply, then
		// reads the buffered tokens back as a tree; an IOException is rethrown as
		// IllegalArgumentException.
		TokenBuffer buf = new TokenBuffer(objectMapper, false);
		try {
			objectMapper.writerFor(type).writeValue(buf, value);
			JsonParser jp = buf.asParser();
			JsonNode result = objectMapper.readTree(jp);
			jp.close();
			return result;
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Write a copy of the settings in a temporary file and then put it
	 * in place. This is done so that we:
	 * <ol>
	 *    <li>Protect against possible errors in serialisation.</li>
	 *    <li>Protect against full disk that would leave us with half-written file.</li>
	 *    <li>Make sure to flush all buffers to disk so that we get clean JSON on next start</li>
	 * </ol>
	 */
	public synchronized void commit() {
		Path directory = persistencePath.toAbsolutePath().getParent();

		Path temporary = null;
		try {
			// The temporary file sits beside the target, named with the target's file name as
			// prefix and ".tmp" as suffix, so the move below stays on one file system.
			temporary = Files.createTempFile(directory, persistencePath.getFileName().toString(), ".tmp");
			try (OutputStream os = Files.newOutputStream(temporary)) {
				objectWriter.writeValue(os, root);
			}
			try(FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)){
				// force(true) flushes file content and metadata before the file replaces the
				// target.
				channel.force(true);
			}
			replaceExisting(temporary, persistencePath);
			temporary = null; // Already moved into place, so skip the deletion below.
		} catch (IOException e) {
			throw new RuntimeException("Unable to persist changes.", e);
		} finally {
			// Reached only when a step failed, so a partial temporary file is removed.
			if (temporary != null) {
				FileUtils.deleteQuietly(temporary.toFile());
			}
		}
	}

	// Try to perform an atomic move, but fall back to a plain replace because, depending on
	// the underlying fs, we might not be able to guarantee atomicity of the move operation.
	private static void replaceExisting(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException e) {
			LOG.debug("Atomic move not supported for {}, falling back to a plain replace.", target, e);
			// Only a missing atomic-move capability falls back; any other IOException from the
			// first move propagates to commit.
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	Path getPersistencePath() {
		return persistencePath;
	}

	public synchronized void backup(File backupFile) {
		try {
			// If the persisted file does not exist the copy throws, which surfaces as a
			// RuntimeException.
			FileUtils.copyFile(persistencePath.toFile(), backupFile);
		} catch (IOException e) {
			throw new RuntimeException("Unable to generate backup.", e);
		}
	}

	private JavaType createMapMapType(Class<?> type) {
		TypeFactory typeFactory = objectMapper.getTypeFactory();
		// Builds Map<String, Map<String, type>> for the get and save map-of-map methods.
		return typeFactory.constructMapType(Map.class, typeFactory.constructType(String.class),
				typeFactory.constructMapType(Map.class, String.class, type));
	}

	private void moveLegacySettings(Path persistencePath) {
		String defaultValue = Paths.get(Config.getWorkDirectory(), "workbench").toString();
		// Data directory precedence: the graphdb.workbench.datadir config property, then the
		// app.datadir system property, then "workbench" under the work directory.
		String dataDir = Config.getProperty("graphdb.workbench.datadir", System.getProperty("app.datadir", defaultValue));
		File oldSettings = new File(dataDir, "settings.js");
		if (oldSettings.exists()) {
			try {
				// On a failed move the error is only logged; the constructor then finds no file
				// and starts from defaults.
				Files.move(oldSettings.toPath(), persistencePath);
			} catch (IOException e) {
				LOG.error("Legacy settings discovered but were unable to be loaded, using the defaults.", e);
			}
		}
	}

}
