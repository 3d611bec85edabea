package com.fendenor.irf.oas.swaggerv3.importer;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects dotted property paths from the schema of an operation's "200" response, walking nested
 * object schemas.
 */
public class OperationOpenAPIResponsePathsCreator {

    private final Set<String> refsInProgress = new HashSet<>();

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

        MediaType mediaType = response.getContent() == null ? null : response.getContent().get("application/json");
        if (mediaType == null) {
            return new ArrayList<>();
        }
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
            // The path continues from the incoming prefix with the reference's name; a top-level
            // reference has no name and keeps the prefix.
            currentPath = ref.getName() != null ? currentPath + "." + ref.getName() : currentPath;
            // A schema already being expanded on this path adds no further paths.
            if (!refsInProgress.add(ref.get$ref())) {
                return paths;
            }
            try {
                return createPathsForTesting(responseSchema, map, currentPath);
            } finally {
                refsInProgress.remove(ref.get$ref());
            }
        }

        if (responseSchema instanceof ObjectSchema) {
            ObjectSchema objectSchema = (ObjectSchema) responseSchema;

            // A nameless object adds no segment. With currentPath "" and name "body", the prefix
            // becomes ".body".
            if (responseSchema.getName() != null && !responseSchema.getName().isEmpty()) {
                currentPath = currentPath + "." + responseSchema.getName();
            }

            if (objectSchema.getProperties() != null)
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
