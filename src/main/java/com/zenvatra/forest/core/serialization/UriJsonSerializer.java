package com.zenvatra.forest.core.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.eclipse.rdf4j.model.IRI;

/**
 * Writes an IRI as a plain JSON string holding its string value.
 */
public class UriJsonSerializer extends JsonSerializer<IRI> {

	@Override
	public void serialize(IRI value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		gen.writeString(value.stringValue());
	}

}
