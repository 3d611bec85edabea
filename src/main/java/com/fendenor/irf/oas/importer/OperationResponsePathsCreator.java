/*
 * Lists a dotted path for every leaf field of an operation's 200 response schema, starting from an
 * empty prefix so each path begins with a dot. The public method picks either the inline schema or
 * the referenced definition. Two private overloads, one for properties and one for models, then
 * recurse into each other. Objects add their name, arrays add their name plus [0], and $ref is
 * resolved through the definitions map. The refsInProgress set is shared across the recursion to
 * stop a definition from expanding inside itself.
 */
package com.fendenor.irf.oas.importer;

import io.swagger.models.ArrayModel;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.RefResponse;
import io.swagger.models.Response;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OperationResponsePathsCreator {

    /**
     * Holds the simple names of the definitions on the current expansion path; each is removed
     * once its branch returns, so sibling fields may still expand the same definition.
     */
    private final Set<String> refsInProgress = new HashSet<>();

    public List<String> createPathsForTesting(Operation operation, Map<String, Model> definitions) {

        // The responseSchema may be $ref, object of any other

        Response response = operation.getResponses().get("200");
        // Only the 200 response is read; without one no paths are produced.
        if (response == null) {
            return new ArrayList<>();
        }
        List<String> paths;
        if (response instanceof RefResponse) {
            RefResponse refResponse = (RefResponse) response;
            io.swagger.models.Model model = definitions.get(refResponse.getSimpleRef());
            paths = createPathsForTesting(model, definitions, "");
        } else {
            Property responseSchema = response.getSchema();
            paths = createPathsForTesting(responseSchema, definitions, "");
        }
        return paths;
    }

    private List<String> createPathsForTesting(Property property, Map<String, Model> definitions, String currentPath) {

        List<String> paths = new ArrayList<>();

        if (property instanceof RefProperty) {
        	RefProperty ref = (RefProperty) property;
			Model model = definitions.get(ref.getSimpleRef());
			// The path continues from the parent prefix with this property's name. A top-level
			// $ref response has no name and keeps the current path.
			currentPath = ref.getName() != null ? currentPath + '.' + ref.getName() : currentPath;
            // A definition already being expanded on this path adds no further paths.
            if (!refsInProgress.add(ref.getSimpleRef())) {
                return paths;
            }
            try {
                return createPathsForTesting(model, definitions, currentPath);
            } finally {
                refsInProgress.remove(ref.getSimpleRef());
            }

        } else if (property instanceof ObjectProperty) {

            ObjectProperty objectProperty = (ObjectProperty) property;
            if (property.getName() != null && !property.getName().isEmpty()) {
                currentPath = currentPath + '.' + property.getName();
            }
            if (objectProperty.getProperties() != null) {
                for (Map.Entry<String, Property> entry : objectProperty.getProperties().entrySet()) {
                    Property kidProperty = entry.getValue();
                    // The map key is written into the property's name so the leaf branch can use
                    // it; this changes the property object held by the schema itself.
                    kidProperty.setName(entry.getKey());
                    paths.addAll(createPathsForTesting(kidProperty, definitions, currentPath));
                }
            }
        } else if (property instanceof ArrayProperty) {
            ArrayProperty arrayProperty = (ArrayProperty) property;
            // An array named items whose object items are unnamed and hold a field id gives
            // .items[0].id; an unnamed array adds just .[0].
            currentPath = currentPath + '.' + (property.getName() != null ? property.getName() : "") + "[0]";
            Property kidProperty = arrayProperty.getItems();
            paths.addAll(createPathsForTesting(kidProperty, definitions, currentPath));
        } else {
            if (property != null) {
                // Any other non-null property is a leaf, so a field id under an object named order
                // gives .order.id.
                paths.add(currentPath + '.' + property.getName());
            }
        }
        return paths;
    }

    private List<String> createPathsForTesting(Model model, Map<String, Model> definitions, String currentPath) {
        List<String> paths = new ArrayList<>();
        // A $ref to a name missing from the definitions ends that branch with no paths.
        if (model == null) {
            return paths;
        }
        if (model.getProperties() != null) {
            for (Map.Entry<String, Property> entry : model.getProperties().entrySet()) {
                Property kidProperty = entry.getValue();
                kidProperty.setName(entry.getKey());
                paths.addAll(createPathsForTesting(kidProperty, definitions, currentPath));
            }
        }

        if (model instanceof ArrayModel) {
            ArrayModel arrayModel = (ArrayModel) model;
            if (arrayModel.getItems() != null) {
                Property kidProperty = arrayModel.getItems();
                // Items of an array model go under .[0], so a top-level array of an unnamed
                // referenced model with field id yields .[0].id.
                currentPath = currentPath + '.' + "[0]";
                paths.addAll(createPathsForTesting(kidProperty, definitions, currentPath));
            }
        }
        return paths;
    }
}
