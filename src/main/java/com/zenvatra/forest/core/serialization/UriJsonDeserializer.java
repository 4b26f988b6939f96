package com.zenvatra.forest.core.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * Reads a JSON string, as written by {@link UriJsonSerializer}, back into an IRI.
 */
public class UriJsonDeserializer extends JsonDeserializer<IRI> {

	@Override
	public IRI deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		return SimpleValueFactory.getInstance().createIRI(p.getValueAsString());
	}

}
