package com.fendenor.irf.data.type;

import com.fendenor.irf.config.StandardPropertyReader;

import io.swagger.models.properties.Property;
import io.swagger.models.properties.PropertyBuilder;
import io.swagger.models.properties.PropertyBuilder.PropertyId;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the data type of a T24 field or column to a Swagger property. The mapping is the properties
 * file at propertyPath (a StandardPropertyReader path, set by OpenAPISpecCreator.setPropertyPath):
 * one key per data type in lower case, valued "<type>[,<format>]", e.g. date=string,date. A data type
 * that is not listed, or no file, gives a string.
 */
public final class DataTypeMapper {

	private static final Map<String, Properties> MAPPINGS = new ConcurrentHashMap<>();

	private DataTypeMapper() {
	}

	/**
	 * Lengths under 1 and an empty allowedValues list set nothing. The label and hyperLink are not
	 * part of a Swagger property; the caller names it by the label.
	 */
	public static Property createPropertywithDataType(String dataType, int maxLength, String label, int minLength,
			List<String> allowedValues, String propertyPath, String hyperLink) {
		Properties mapping = propertyPath == null ? new Properties() : MAPPINGS.computeIfAbsent(propertyPath, path -> {
			StandardPropertyReader reader = new StandardPropertyReader();
			reader.setPath(path);
			Properties properties = reader.getProperties();
			return properties == null ? new Properties() : properties;
		});
		String[] type = mapping.getProperty(dataType.toLowerCase(), "string").split(",");
		Map<PropertyId, Object> args = new EnumMap<>(PropertyId.class);
		if (maxLength > 0) {
			args.put(PropertyId.MAX_LENGTH, maxLength);
		}
		if (minLength > 0) {
			args.put(PropertyId.MIN_LENGTH, minLength);
		}
		if (allowedValues != null && !allowedValues.isEmpty()) {
			args.put(PropertyId.ENUM, allowedValues);
		}
		Property property = PropertyBuilder.build(type[0].trim(), type.length > 1 ? type[1].trim() : null, args);
		return property != null ? property : PropertyBuilder.build("string", null, args);
	}
}
