/*
 * Reports operation IDs that are used by more than one GET, POST, PUT or DELETE operation across
 * all paths. Each validate method first gathers the IDs into operationIds in the iteration order
 * of the paths map. It then walks that list, remembering first sightings in resources and adding a
 * finding to the inherited causes list for each later sighting.
 */
package com.fendenor.irf.oas.validator;

import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is used to validate Operation IDs in swagger.
 * 
 */
public class OperationIdValidator extends Validator {

	/**
	 * Holds the IDs already seen; both lists are fields, so entries from an earlier call on the
	 * same instance remain and take part in the next check.
	 */
	final List<String> resources = new ArrayList<String>();
	final List<String> operationIds = new ArrayList<String>();

	@Override
	public List<String> validate(Swagger swagger) {
		
		Map<String, Path> paths = swagger.getPaths();

		// Only these four methods are read; other operations on a path are not checked for unique
		// IDs.
		for (Path path : paths.values()) {
			if (path.getGet() != null) {
				operationIds.add(path.getGet().getOperationId());
			}
			if (path.getPost() != null) {
				operationIds.add(path.getPost().getOperationId());
			}
			if (path.getPut() != null) {
				operationIds.add(path.getPut().getOperationId());
			}
			if (path.getDelete() != null) {
				operationIds.add(path.getDelete().getOperationId());
			}
		}
		
		if (operationIds != null && !operationIds.isEmpty()) {
			for (String opId : operationIds) {
				// Each repeat of an id already seen gives one finding: three operations sharing
				// one id give two. An operation without an id is never reported.
				if (opId != null && resources.contains(opId)) {
					causes.add("INVALID_OPERATIONID:Operation Id should be unique:"
							+ opId);
				} else {
					resources.add(opId);
				}
			}
		}
		
		return causes;
	}

	@Override
	public List<String> validateOpenAPI(OpenAPI openApi) {
		
		Map<String, PathItem> paths = openApi.getPaths();

		for (PathItem path : paths.values()) {
			if (path.getGet() != null) {
				operationIds.add(path.getGet().getOperationId());
			}
			if (path.getPost() != null) {
				operationIds.add(path.getPost().getOperationId());
			}
			if (path.getPut() != null) {
				operationIds.add(path.getPut().getOperationId());
			}
			if (path.getDelete() != null) {
				operationIds.add(path.getDelete().getOperationId());
			}
		}
		
		if (operationIds != null && !operationIds.isEmpty()) {
			for (String opId : operationIds) {
				// Example: the IDs listPets, getPet, listPets give one finding ending in listPets;
				// the Swagger 2 method applies the same rule.
				if (opId != null && resources.contains(opId)) {
					causes.add("INVALID_OPERATIONID:Operation Id should be unique:"
							+ opId);
				} else {
					resources.add(opId);
				}
			}
		}
		
		return causes;
	}
	


}
