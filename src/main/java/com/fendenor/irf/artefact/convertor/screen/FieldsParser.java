/*
 * Splits a Fields block into one child entity per quoted field heading and fills each entity from
 * that field's own body. Analyze only tests that at least one heading exists. extractField then
 * pairs the brace-delimited bodies with the headings by position and adds a FieldEntity for each
 * pair to the parent. Each body is scanned by extractFieldPresentation and
 * extractFieldTranslation, which set a property only when its pattern matches and otherwise leave
 * it unset.
 */
package com.fendenor.irf.artefact.convertor.screen;

import com.fendenor.irf.artefact.convertor.common.CommonHelper;
import com.fendenor.irf.artefact.convertor.contracts.Entity;
import com.fendenor.irf.artefact.convertor.contracts.IParser;
import com.fendenor.irf.artefact.convertor.contracts.ProcessorContext;
import com.fendenor.irf.artefact.convertor.contracts.screen.FieldEntity;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class FieldsParser implements IParser {
	
	protected static final String KEY_FIELD = "FIELD";

	@Override
	public boolean Analyze(Entity parent, ProcessorContext context)throws Exception {
		String strLine=context.getLine();
		String strContent=context.getContent();
		
		
		// This find only tests for a heading, and extractField reuses the same matcher to collect
		// every heading.
		Matcher matcher=VersionRegex.FIELD_REGEX.matcher(strContent);
		if(!matcher.find())
			return false;
		if(extractField(strContent, strLine, parent, context, matcher))
			return true;
		return false;
	}

	private boolean extractField(String strContent, String strLine,Entity parent, ProcessorContext context, Matcher matcher) {
		ArrayList<String> fields = CommonHelper.getBlockDatum(strContent, '{', '}');
		ArrayList<String> fieldNames=new ArrayList<String>();

		// Analyze's find already moved past the first heading, so without this reset the first
		// name would be lost and every name would pair with the wrong body.
		matcher.reset();
		while(matcher.find()){
			fieldNames.add(matcher.group(1));
		}
		// Headings with no braced body give false, and no entity is added.
		if(fields.isEmpty()){
			return false; 
		}
		for(int i = 0; i < fields.size(); i++){
			String field = fields.get(i);
			FieldEntity entity = new FieldEntity();
			entity.setParent(parent);
			entity.setRoot(parent.getRoot());
			// Pairs a body with the heading at the same position, so the body count must not
			// exceed the heading count. The name loses quotes, spaces and line breaks, and '_'
			// becomes '.', e.g. "\"A_B\"" gives A.B.
			entity.setName(fieldNames.get(i).replaceAll("_", ".").replaceAll(" ", "").replaceAll("\\n|\\r", "").replaceAll("\"", ""));
			entity.setData(field);
			entity.setType(KEY_FIELD);
			ProcessorContext pContext = new ProcessorContext();
			pContext.setLine("");
			pContext.setContent(field);
			// The two extractors set different properties, so their order does not change the
			// result.
			extractFieldPresentation(field, entity);
			extractFieldTranslation(field, entity);
			parent.getEntities().add(entity);
		}
		return true;
	}

	/**
	 * Reads the text from "Translations:" to the end of the body, then looks for each key inside
	 * it. Label, prompt text and tooltip keep the whole matched text, including the leading
	 * character and the key, e.g. " label: Name".
	 */
	private void extractFieldTranslation(String strContent, FieldEntity entity) {
		Matcher matcher=VersionRegex.FIELD_TRANSLATION_EXACT_REGEX.matcher(strContent);
		if(!matcher.find())
			return;
		String translationData=matcher.group();

		matcher=VersionRegex.FIELD_TRANSLATION_LABEL_REGEX.matcher(translationData);
		if(matcher.find())
			entity.setLabel(matcher.group());

		matcher=VersionRegex.FIELD_TRANSLATION_MVSV_REGEX.matcher(translationData);
		if(matcher.find())
			entity.setPromptText(matcher.group());			
		matcher=VersionRegex.FIELD_TRANSLATION_TOOLTIP_REGEX.matcher(translationData);
		if(matcher.find())
			entity.setTooltipText(matcher.group());
		matcher=VersionRegex.FIELD_TRANSLATION_ATTRIBS_REGEX.matcher(translationData);
		// Takes the text between the first and second colon, drops quotes and trims, e.g. `
		// Attributes: "NOINPUT"` gives NOINPUT.
		if(matcher.find())
			entity.setDataType(matcher.group().split(":")[1].replaceAll("\"", "").trim());
	}

	/**
	 * Both Presentation patterns must match and getBlockDatum must yield exactly one block. The
	 * values are then read from the whole field body, each as the trimmed text after the colon,
	 * e.g. "maxLength: 35" gives 35.
	 */
	public void extractFieldPresentation(String strContent, FieldEntity entity) {
		Matcher matcher=VersionRegex.FIELD_PRESENTATION_EXACT_REGEX.matcher(strContent);
		if(!matcher.find())
			return;
		matcher=VersionRegex.FIELD_PRESENTATION_REGEX.matcher(strContent);
		if(!matcher.find())
			return;
		ArrayList<String> result=CommonHelper.getBlockDatum(strContent, '{', '}');
		if(result.size()==1){
			Matcher match=VersionRegex.FIELD_PRESENTATION_COLUMN_REGEX.matcher(strContent);
			if(match.find())
				entity.setColumnSize(match.group().split(":")[1].trim());
			match=VersionRegex.FIELD_PRESENTATION_LENGTH_REGEX.matcher(strContent);
			if(match.find())
				entity.setMaxLength(match.group().split(":")[1].trim());
			match=VersionRegex.FIELD_PRESENTATION_MANDATORY_REGEX.matcher(strContent);
			if(match.find())
				entity.setMandatory(match.group().split(":")[1].trim());
		}
	}//End method

}
