package com.zenvatra.forest.persistence;

import java.nio.file.Paths;
import java.util.Map;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * Opens the store at args[0] and adds each name=iri pair of args[2..] to the map of IRIs
 * under the key args[1], then commits and prints the map read back.
 */
public class JsonDBExample {

	public static void main(String[] args) throws Exception {
		JsonDB db = new JsonDB(Paths.get(args[0]));
		Map<String, IRI> map = db.getMap(args[1], IRI.class);
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			map.put(pair[0], SimpleValueFactory.getInstance().createIRI(pair[1]));
		}
		db.saveMap(args[1], map, IRI.class);
		db.commit();
		System.out.println(db.getMap(args[1], IRI.class));
	}

}
