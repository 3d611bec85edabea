package com.fendenor.irf.oas.swaggerv3.importer;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects dotted property paths from the schema of an operation's "200" response, walking nested
 * object schemas.
 */
public class OperationOpenAPIResponsePathsCreator {

    /**
     * The "application/json" schema of the response; a $ref in it is looked up in the schema map
     * by its simple name.
     */
    public List<String> createPathsForTesting(
            Operation op,
            Map<String, Schema> map
    ) {
        List<String> paths = new ArrayList<>();
        // Only the "200" response is considered; other status codes are ignored.
        ApiResponse response = op.getResponses().get("200");
        Schema responseSchema;

        // An operation with no "200" response yields an empty list rather than failing.
        if (response == null) {
            return new ArrayList<>();
        }

        MediaType mediaType = response.getContent().get("application/json");
        responseSchema = mediaType.getSchema();
        paths = createPathsForTesting(responseSchema, map, "");

        return paths;
    }

    /**
     * Recursive walk. currentPath is the prefix built so far; ObjectSchema nodes are descended into
     * and any other named schema is a leaf path, as in the Swagger 2 OperationResponsePathsCreator.
     */
    private List<String> createPathsForTesting(
            Schema responseSchema,
            Map<String, Schema> map,
            String currentPath
    ) {
        List<String> paths = new ArrayList<>();

        // With a schema map, resolve a reference first (the map is keyed by the simple name of
        // "#/components/schemas/<name>") and continue on the referenced model
        if (null != map && null != responseSchema && null != responseSchema.get$ref()) {
            Schema ref = responseSchema;
            responseSchema = map.get(ref.get$ref().substring(ref.get$ref().lastIndexOf('/') + 1));
            // The path restarts from the reference's name rather than extending the incoming
            // prefix; a top-level reference has no name and keeps the prefix.
            currentPath = ref.getName() != null ? ref.getName() : currentPath;

            return createPathsForTesting(responseSchema, map, currentPath);
        }

        if (responseSchema instanceof ObjectSchema) {
            ObjectSchema objectSchema = (ObjectSchema) responseSchema;

            // A nameless object adds no segment. With currentPath "" and name "body", the prefix
            // becomes ".body".
            if (responseSchema.getName() != null && !responseSchema.getName().isEmpty()) {
                currentPath = currentPath + "." + responseSchema.getName();
            }

            for (Map.Entry<String, Schema> entry
                    : objectSchema.getProperties().entrySet()) {
                Schema kidProperty = entry.getValue();
                // This writes the map key into the shared property schema, so the model keeps the
                // name after the call. The recursion relies on it to build the next segment.
                kidProperty.setName(entry.getKey());
                paths.addAll(createPathsForTesting(kidProperty, map, currentPath));
            }
        } else if (responseSchema != null && responseSchema.getName() != null) {
            paths.add(currentPath + "." + responseSchema.getName());
        }

        return paths;
    }
}
