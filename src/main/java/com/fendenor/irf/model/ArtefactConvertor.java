/*
 * Reads a version or enquiry file, runs the matching parser over its content to build an entity
 * tree, and converts that tree into either an inventory model or a JSON node. loadModel picks the
 * parser from the file extension and one of four outputs from the parser type and the two flags.
 * Each private converter walks the root's children, picks out the fields, selections or columns
 * containers, and maps each child to an output record. Version conversion can also pull in fields
 * from associated versions through ModelFactory, while getLabelText and isValidField decide labels
 * and field validity.
 */
package com.fendenor.irf.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fendenor.irf.artefact.convertor.common.CommonHelper;
import com.fendenor.irf.artefact.convertor.contracts.Entity;
import com.fendenor.irf.artefact.convertor.contracts.IParser;
import com.fendenor.irf.artefact.convertor.contracts.ProcessorContext;
import com.fendenor.irf.artefact.convertor.contracts.query.ColumnEntity;
import com.fendenor.irf.artefact.convertor.contracts.query.ColumnsEntity;
import com.fendenor.irf.artefact.convertor.contracts.query.EnquiryEntity;
import com.fendenor.irf.artefact.convertor.contracts.query.SelectionEntity;
import com.fendenor.irf.artefact.convertor.contracts.query.SelectionsEntity;
import com.fendenor.irf.artefact.convertor.contracts.screen.FieldEntity;
import com.fendenor.irf.artefact.convertor.contracts.screen.FieldsEntity;
import com.fendenor.irf.artefact.convertor.contracts.screen.RelationshipEntity;
import com.fendenor.irf.artefact.convertor.contracts.screen.VersionEntity;
import com.fendenor.irf.artefact.convertor.query.EnquiryParser;
import com.fendenor.irf.artefact.convertor.screen.VersionParser;
import com.fendenor.irf.inventory.query.ColumnModel;
import com.fendenor.irf.inventory.query.EnquiryModel;
import com.fendenor.irf.inventory.query.SelectionModel;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.json.BodyFields;
import com.fendenor.irf.model.json.BodySelection;
import com.fendenor.irf.model.json.FieldStructure;
import com.fendenor.irf.model.json.SelectionStructure;
import com.fendenor.irf.util.URLHelper;

import java.util.ArrayList;

public class ArtefactConvertor {
	private final static Logger logger = LoggerFactory.getLogger(ArtefactConvertor.class);

	/**
	 * Returns a VersionModel, an EnquiryModel, a JsonNode or null. selectionJson matters only for
	 * enquiry files and fieldJson only for version files, so callers cast the result by file type.
	 */
	public Object loadModel(String file, boolean selectionJson, boolean fieldJson) {

		IParser parser = null;
		Entity model = null;

		// Any name not ending in .version, whatever its extension, is treated as an enquiry.
		if (file.endsWith(".version")) {
			model = new VersionEntity();
			model.setType("VERSION");
			parser = new VersionParser();
		} else {
			model = new EnquiryEntity();
			model.setType("ENQUIRY");
			parser = new EnquiryParser();
		}
		model.setParent(null);
		// The entity is its own root and has no parent, making it the top of the tree the parser
		// fills.
		model.setRoot(model);
		model.setName(CommonHelper.getFileName(file));
		model.setData(CommonHelper.getFileContent(file));
		ProcessorContext pContext = new ProcessorContext();
		pContext.setLine("");
		pContext.setContent(model.getData());

		logger.debug("Start of file analyzing: " + file);
		boolean bStatus = true;

		try {
			bStatus = parser.Analyze(model, pContext);
		} catch (Exception e) {
			return null;
		}

		if (!bStatus) {
			return null;
		}
		
		if (parser instanceof EnquiryParser && !selectionJson) {

			EnquiryModel query = this.toQueryModel((EnquiryEntity) model);
			logger.debug(".enquiry file was read successfully ");
			return query;

		} else if (parser instanceof EnquiryParser && selectionJson) {
			
			JsonNode selections = entityToSelectionJson((EnquiryEntity) model);
			logger.debug(".enquiry file was read successfully ");
			return selections;
			
		} else if (parser instanceof VersionParser && !fieldJson) {

			VersionModel screen = this.toVersionModel((VersionEntity) model);
			logger.debug(".version file was read successfully ");
			return screen;
			
		} else if (parser instanceof VersionParser && fieldJson) {
			
			JsonNode fields = entityToFieldJson((VersionEntity) model);
			logger.debug(".version file was read successfully ");
			return fields;
			
		} else {
			return null;
		}

	}
	
	private JsonNode entityToFieldJson(VersionEntity entity) {
		BodyFields output = new BodyFields();
		
		for(Entity subEntity: entity.getEntities()) {
			
			if(subEntity instanceof FieldsEntity) {
				
				for(Entity subSubEntity: subEntity.getEntities()) {
					
					// Every child of a fields container is cast to FieldEntity, so any other kind
					// of child throws ClassCastException.
					FieldEntity field = (FieldEntity)subSubEntity;
					
					// Unlike isValidField, this also skips empty names, but it keeps hyphenated
					// names such as *-1.
					if (field.getName() == null || field.getName().isEmpty() || field.getName().equalsIgnoreCase("*")) {
						continue;
					}
					
					FieldStructure fld = new FieldStructure();
					fld.setField(field.getName());
					fld.setColumn(field.getColumnSize());
					fld.setLabel(field.getLabel());
					fld.setExplanation(field.getTooltipText());
					output.getBody().getFields().add(fld);				
				}
			}
		}
		return output.toJson();
	}
	
	private JsonNode entityToSelectionJson(EnquiryEntity entity) {
		BodySelection output = new BodySelection();
		
		for(Entity subEntity: entity.getEntities()) {
			
			if(subEntity instanceof SelectionsEntity) {
				
				for(Entity subSubEntity: subEntity.getEntities()) {
					
					SelectionEntity selection = (SelectionEntity)subSubEntity;
					
					SelectionStructure slction = new SelectionStructure();
					slction.setSelectionField(selection.getSelectionField());
					slction.setSelectionLabel(selection.getSelectionLabel());
					slction.setRequired(selection.getRequired());
					output.getBody().getSelections().add(slction);				
				}
			}
		}
		return output.toJson();
	}
	/**
	 * This method would convert the version entity model to the version model
	 * 
	 * @param entity
	 * @return the version model
	 */

	private VersionModel toVersionModel(VersionEntity entity) {
		VersionModel vm = new VersionModel();
		vm.setId(entity.getName());
		
		// Children are handled in order, so fields from a relationship land before or after the
		// version's own fields depending on where the relationship appears.
		for (Entity subEntity : entity.getEntities()) {
			if (subEntity instanceof FieldsEntity) {
				fieldsEntityToFieldModel(subEntity, vm);
			} else if (subEntity instanceof RelationshipEntity) {

				relationshipEntityToAssociatedVersionModel(subEntity, vm);
			}
		}
		return vm;
	}

	private void relationshipEntityToAssociatedVersionModel(Entity subEntity, VersionModel vm) {
		RelationshipEntity relationEntity = (RelationshipEntity) subEntity;
		ArrayList<String> associateVersionList = relationEntity.getAssociateVersion();
		VersionModel vm2 = null;
		for (String version : associateVersionList) {
			// Associated versions are looked up by name through the ModelFactory singleton. Names
			// for which it returns null are skipped, and the FieldModel instances found are shared
			// with that other model rather than copied.
			vm2 = ModelFactory.getInstance().getScreenMetaData(version);
			if (null != vm2) {

				for (FieldModel fm : vm2.getFields()) {
					vm.addField(fm);
				}
			}
		}
	}

	private void fieldsEntityToFieldModel(Entity subEntity, VersionModel vm) {
		for (Entity subSubEntity : subEntity.getEntities()) {
			FieldEntity field = (FieldEntity) subSubEntity;
			if (this.isValidField(field)) {
				// The prompt text goes into the group string, which the FieldModel constructor
				// splits into group and sub group.
				FieldModel fm = new FieldModel(field.getName(), getLabelText(field), field.getDataType(),
						field.getPromptText());
				fm.setColumn(field.getColumnSize());
				// setExplanation also splits the tooltip text on commas into the allowed values.
				fm.setExplanation(field.getTooltipText());
				// Integer.parseInt throws NumberFormatException when the max length is null or not
				// a whole number, and nothing here catches it.
				fm.setMaxLength(Integer.parseInt(field.getMaxLength()));
				vm.addField(fm);
			}
		}
	}

	public EnquiryModel toQueryModel(EnquiryEntity entity)  {

		EnquiryModel em = new EnquiryModel();

		for (Entity subEntity : entity.getEntities()) {
			if (subEntity instanceof SelectionsEntity) {

				selectionsEntitytoSelectionModel(subEntity, em);
			} else if (subEntity instanceof ColumnsEntity) {

				columnsEntityToColumnModel(subEntity, em);
			}
		}

		return em;

	}

	private void selectionsEntitytoSelectionModel(Entity subEntity, EnquiryModel em) {
		// Each selection child becomes one SelectionModel holding only its field and label; no
		// entries are skipped.
		for (Entity subSubEntity : subEntity.getEntities()) {
			SelectionEntity selection = (SelectionEntity) subSubEntity;
			SelectionModel model = new SelectionModel();
			model.setSelectionField(selection.getSelectionField());
			model.setSelectionLabel(selection.getSelectionLabel());
			em.addSelection(model);
		}
	}

	private void columnsEntityToColumnModel(Entity subEntity, EnquiryModel em) {
		for (Entity subSubEntity : subEntity.getEntities()) {
			ColumnEntity column = (ColumnEntity) subSubEntity;
			ColumnModel model = new ColumnModel();
			model.setColumnNumber(column.getColumnNumber());
			model.setDataType(column.getDataType());
			model.setLabel(column.getLabel());
			model.setSection(column.getSection());
			model.setDisplayBreak(column.getDisplayBreak());
			em.addColumn(model);
		}
	}

	public String getLabelText(FieldEntity field) {
		String label = field.getLabel();
		// Example: an empty label falls back to the pretty-printed field name, and "Customer" and
		// "CUST.NAME" are pretty-printed. "customerName" has no space or dot, is not all upper
		// case and starts with a lower-case letter, so it is returned unchanged.
		if (field.getLabel() == null || field.getLabel().isEmpty()) {
			label = URLHelper.prettyPrintT24Field(field.getName());
		} else if ((field.getLabel().contains(" ")) || (field.getLabel().contains("."))
				|| (field.getLabel().equals(field.getLabel().toUpperCase()))
				|| (field.getLabel().substring(0, 1).equals(field.getLabel().toUpperCase().substring(0, 1)))) {
			label = URLHelper.prettyPrintT24Field(field.getLabel());
		}
		return label;
	}

	/**
	 * A field is invalid when it has no name or is the "*" placeholder.
	 */
	public boolean isValidField(FieldEntity field) {
		boolean validField = true;
		if (field.getName() == null) {
			validField = false;
		}

		String fieldName = field.getName();

		// Only the part before the first hyphen is tested for the enrichment case. "*-2" with data
		// type ENRICHMENT.ONLY is invalid, while "*-2" with any other type passes the exact check
		// on the full name below and stays valid.
		if (fieldName != null && fieldName.contains("-")) {
			fieldName = fieldName.split("-")[0];
		}
		if ("*".equals(fieldName) && "ENRICHMENT.ONLY".equals(field.getDataType())) {
			validField = false;
		}
		if ("*".equals(field.getName())) {
			validField = false;
		}
		return validField;
	}

}
