/*
 * Parses one version record as a chain of sections separated where
 * CommonHelper.getMatchSeperatorInfo reports. Analyze tries the sections in a fixed order: header,
 * TransactionFlow, Presentation, API, Relationship, then Fields. Each step moves past its block
 * only when its extractor returns true, so an absent section leaves the block for the next
 * extractor. Every step after the header decides from the block's first line, taken by
 * getFirstLine. Header, Presentation, Relationship and Fields add entities to the parent, while
 * TransactionFlow and API are only recognised and skipped. Fields passes its braced body to
 * FieldsParser, which adds one entity per field under the FieldsEntity.
 */
package com.fendenor.irf.artefact.convertor.screen;

import com.fendenor.irf.artefact.convertor.common.CommonHelper;
import com.fendenor.irf.artefact.convertor.common.SeperatorMatchInfo;
import com.fendenor.irf.artefact.convertor.contracts.Entity;
import com.fendenor.irf.artefact.convertor.contracts.IParser;
import com.fendenor.irf.artefact.convertor.contracts.ProcessorContext;
import com.fendenor.irf.artefact.convertor.contracts.screen.ArtefactEntity;
import com.fendenor.irf.artefact.convertor.contracts.screen.FieldsEntity;
import com.fendenor.irf.artefact.convertor.contracts.screen.PresentationEntity;
import com.fendenor.irf.artefact.convertor.contracts.screen.RelationshipEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * <BR> Version Parser
 *	IParser Implementation responsible to identify the contents of the Version table.
 *	Also responsible for getting invoked its sub parsers within the version records
 */
public class VersionParser implements IParser {
	
	/**
	 * This is the first name and the type of the header entity; the name is replaced by the
	 * header's type line when one is found.
	 */
	protected static final String KEY_ARTEFACTINFO = "ARTEFACTINFO";
	protected static final String KEY_TRANSACTIONFLOW = "TRANSACTIONFLOW";
	protected static final String KEY_PRESENTATION = "PRESENTATION";
	protected static final String KEY_RELATIONSHIP = "RELATIONSHIP";
	protected static final String KEY_FIELDS = "FIELDS";
	
	/**
	 * Analyzes the input VERSION record and raises sub record parsers to parse its contents.
	 */
	@Override
	public boolean Analyze(Entity parent, ProcessorContext context) throws Exception{
		
		String strLine=context.getLine();
		String strContent=context.getContent();
		
		
		boolean bProcessed=false;
		String strBlock=strContent;
		// The header is everything before the first separator.
		SeperatorMatchInfo mInfo=CommonHelper.getMatchSeperatorInfo(strContent);
		strBlock=strContent.substring(0, mInfo.getIndex());
		if(extractHeader(strBlock, strLine, parent,context))
			bProcessed=true;
		if(bProcessed){
			// Skips the separator itself: a separator at index 120 with length 3 leaves the rest
			// starting at 123. The next block and its first line are then recomputed and the flag
			// is cleared for the next step.
			strContent=strContent.substring(mInfo.getIndex()+mInfo.getLength(),strContent.length());
			mInfo=CommonHelper.getMatchSeperatorInfo(strContent);
			strBlock=strContent.substring(0,mInfo.getIndex());
			strLine=this.getFirstLine(strBlock);
			bProcessed=false;
		}
		// If the header was not extracted, this step still tests the line from the incoming
		// context.
		if(extractTransactionFlow(strBlock,strLine,parent,context))
			bProcessed=true;
		if(bProcessed){
			strContent=strContent.substring(mInfo.getIndex()+mInfo.getLength(),strContent.length());
			mInfo=CommonHelper.getMatchSeperatorInfo(strContent);
			strBlock=strContent.substring(0,mInfo.getIndex());
			strLine=this.getFirstLine(strBlock);
			bProcessed=false;
		}
		
		if(extractPresentation(strBlock, strLine, parent, context))
			bProcessed=true;
		if(bProcessed){
			strContent=strContent.substring(mInfo.getIndex()+mInfo.getLength(),strContent.length());
			mInfo=CommonHelper.getMatchSeperatorInfo(strContent);
			strBlock=strContent.substring(0,mInfo.getIndex());
			strLine=this.getFirstLine(strBlock);
			bProcessed=false;
		}
		if(extractAPI(strBlock, strLine, parent, context))
			bProcessed=true;
		if(bProcessed){
			strContent=strContent.substring(mInfo.getIndex()+mInfo.getLength(),strContent.length());
			mInfo=CommonHelper.getMatchSeperatorInfo(strContent);	
			strBlock=strContent.substring(0,mInfo.getIndex());	
			strLine=this.getFirstLine(strBlock);			
			bProcessed=false;
		}
		
		if(extractRelationship(strBlock, strLine, parent, context))
			bProcessed=true;
		if(bProcessed){
			strContent=strContent.substring(mInfo.getIndex()+mInfo.getLength(),strContent.length());
			// Fields gets all the remaining content rather than one separated block, so its braced
			// body is not cut at a later separator.
			strLine=this.getFirstLine(strContent);
		}
		
		if(this.extractFields(strContent, strLine, parent, context))
			bProcessed=true;
	
		// The result is true whichever sections matched; only an exception from a step stops the
		// parse.
		return true;
	}
	
	/**
	 * Gives the trimmed text before the first '\n'. Content with no newline gives "", so a
	 * single-line block such as "Fields {" matches no section heading.
	 */
	public String getFirstLine(String strContent){
		if(strContent==null || "".equals(strContent)) return "";
		final String NEWLINE="\n";
		String strLine="";
		int nIndex=strContent.indexOf(NEWLINE);
		if(nIndex!=-1)
			strLine=strContent.substring(0,nIndex).trim();
		return strLine;
	}

	/**
	 * 
	 * @param strContent
	 * @param strLine
	 * @param parent
	 * @param context
	 * Extracts header record of the version record.
	 */
	public boolean extractHeader(String strContent, String strLine, Entity parent, ProcessorContext context){
		// Every non-empty block is taken as the header. The entity is added to the parent before
		// any line is read, so it is present even if reading fails. Each "name: value" line is
		// split at its first colon, and the named keys are matched ignoring case; other keys go
		// into the property map. A non-numeric numberOfAuthorisers makes Integer.parseInt throw
		// NumberFormatException out of this method, because only IOException is caught.
		if(strContent==null || "".equals(strContent)) return false;
		BufferedReader objReader=null;
		String strCurrLine;
		try{
			objReader=new BufferedReader(new StringReader(strContent.trim()));
			ArtefactEntity entity=new ArtefactEntity();
			entity.setParent(parent);
			entity.setRoot(parent.getRoot());
			entity.setName(KEY_ARTEFACTINFO);
			entity.setData(strContent);
			entity.setType(KEY_ARTEFACTINFO);
			parent.getEntities().add(entity);
			strCurrLine=objReader.readLine();
			while(strCurrLine!=null){
				final String TAG_SEPERATOR=":";
				int nIndex=strCurrLine.indexOf(TAG_SEPERATOR);
				if(nIndex!=-1){
					String strName=strCurrLine.substring(0,nIndex).trim();
					String strValue=strCurrLine.substring(nIndex+TAG_SEPERATOR.length(),strCurrLine.length()).trim();
					nIndex=strValue.indexOf("\"");
					// A value that starts with a quote loses its first and last characters, e.g.
					// `"Client record"` becomes Client record.
					if(nIndex==0)
						strValue=strValue.substring(1,strValue.length()-1);
					
					if(strName.compareToIgnoreCase("t24Name")==0)
						entity.setT24Name(strValue);
					else if(strName.compareToIgnoreCase("metamodelVersion")==0)
						entity.setT24Version(strValue);
					else if(strName.compareToIgnoreCase("numberOfAuthorisers")==0)
						entity.setT24NoOfAuthorisers(Integer.parseInt(strValue));
					else if(strName.compareToIgnoreCase("description")==0)
						entity.setT24Description(strValue);
					else if(strName.compareToIgnoreCase("reportLocks")==0)
						entity.setT24ReportLocks(strValue);
					else
						entity.getProperties().put(strName, strValue);
				}
				else{
					// A line with no colon but with a space is the type line: "Version
					// CUSTOMER,INPUT" sets the name to the whole line and the type to Version.
					final String ROOTINFO_SEPERATOR=" ";
					nIndex=strCurrLine.indexOf(ROOTINFO_SEPERATOR);
					if(nIndex!=-1){
						String strArtefactType=strCurrLine.substring(0,nIndex).trim();
						String strArtefactVersion=strCurrLine.substring(nIndex+ROOTINFO_SEPERATOR.length(),strCurrLine.length()).trim();
						entity.setName(strCurrLine);
						entity.setT24Type(strArtefactType);
					}
				}
				strCurrLine=objReader.readLine();
			}
			objReader.close();
		}
		catch(IOException ex){
			String err=ex.getMessage();
			if(err != null && err.equals("")){}
			return false;
		}
		
		return true;
	}
	
	/**
	 * EXACT also accepts "TransactionFlow{", but the second pattern needs whitespace after the
	 * word, so both must match within the first line. No entity is made; true only lets Analyze
	 * skip the block.
	 */
	public boolean extractTransactionFlow(String strContent, String strLine, Entity parent, ProcessorContext context){
		Matcher matcher=VersionRegex.TRANSACTIONFLOW_REGEX_EXACT.matcher(strLine);
		if(!matcher.find())
			return false;
		matcher=VersionRegex.TRANSACTIONFLOW_REGEX.matcher(strLine);
		if(!matcher.find())
			return false;
		return true;
	}
	
	public boolean extractPresentation(String strContent, String strLine, Entity parent, ProcessorContext context){
		// The character class matches one whitespace or '*' before each key.
		Pattern RECORD_PER_PAGE_REGEX=Pattern.compile("[\\s*](recordsPerPage:)[^\\n\\r]*");
		Pattern FIELD_PER_LINE_REGEX=Pattern.compile("[\\s*](fieldsPerLine:)[^\\n\\r]*");
		Pattern LANG_REGEX=Pattern.compile("[\\s*](language:)[^\\n\\r]*");
		Matcher matcher=VersionRegex.PRESENTATION_REGEX_EXACT.matcher(strLine);
		if(!matcher.find())
			return false;
		matcher=VersionRegex.PRESENTATION_REGEX.matcher(strLine);
		if(!matcher.find())
			return false;
		String strBlock="";
		ArrayList<Object> result=CommonHelper.hasBlockData(strContent,strLine, matcher);
		// With no braced body, strBlock stays "" and an entity with empty data and no values is
		// still added.
		if(result != null && (Boolean)result.get(0))
			strBlock=CommonHelper.getBlockData('{','}',strContent,strLine, matcher);
		PresentationEntity entity=new PresentationEntity();		
		Matcher match=RECORD_PER_PAGE_REGEX.matcher(strBlock);
		// Spaces and '\r' are removed from the text after the first colon, e.g. " recordsPerPage:
		// 1" gives 1.
		if(match.find())
			entity.setRecordsPerPage(match.group().split(":")[1].replaceAll(" |\\r", ""));
		match=FIELD_PER_LINE_REGEX.matcher(strBlock);
		if(match.find())
			entity.setFieldsPerLine(match.group().split(":")[1].replaceAll(" |\\r", ""));
		match=LANG_REGEX.matcher(strBlock);
		if(match.find())
			entity.setLanguage(match.group().split(":")[1].replaceAll(" |\\r", ""));
		entity.setParent(parent);
		entity.setRoot(parent.getRoot());
		entity.setName(KEY_PRESENTATION);
		entity.setData(strBlock);
		entity.setType(KEY_PRESENTATION);
		parent.getEntities().add(entity);
		return true;
	}
	
	/**
	 * Uses the same two-pattern check as extractTransactionFlow, for the API heading.
	 */
	public boolean extractAPI(String strContent, String strLine, Entity parent, ProcessorContext context){
		Matcher matcher=VersionRegex.API_REGEX_EXACT.matcher(strLine);
		if(!matcher.find())
			return false;
		matcher=VersionRegex.API_REGEX.matcher(strLine);
		if(!matcher.find())
			return false;
		return true;
	}
	
	public boolean extractRelationship(String strContent, String strLine, Entity parent, ProcessorContext context){
		
		Matcher matcher=VersionRegex.RELATIONSHIP_REGEX_EXACT.matcher(strLine);
		if(!matcher.find())
			return false;
		matcher=VersionRegex.RELATIONSHIP_REGEX.matcher(strLine);
		if(!matcher.find())
			return false;
		String strBlock="";
		ArrayList<Object> result=CommonHelper.hasBlockData(strContent,strLine, matcher);
		if(result != null && (Boolean)result.get(0)){
			strBlock=CommonHelper.getBlockData('{','}',strContent,strLine, matcher);
		}
		// An empty block adds no entity but is still consumed, so the Fields step sees what follows.
		if(strBlock==null || "".equals(strBlock)) return true;
		RelationshipEntity entity=new RelationshipEntity();
		entity.setParent(parent);
		entity.setRoot(parent.getRoot());
		entity.setName(KEY_RELATIONSHIP);
		entity.setData(strBlock);
		entity.setType(KEY_RELATIONSHIP);
		parent.getEntities().add(entity);
		// Underscores become dots and quotes, spaces and '\r' are dropped. The text between the
		// first and second colon is then split on ';', e.g. `versions: "X_Y;Z"` gives X.Y and Z.
		String[] blockData = strBlock.replaceAll("_", ".").replaceAll("\"| |\\r","").trim().split(":")[1].split(";");
		entity.setAssociateVersion(new ArrayList<String>(Arrays.asList(blockData)));
		return true;
	}
	
	public boolean extractFields(String strContent, String strLine, Entity parent, ProcessorContext context)throws Exception{
		Matcher matcher=VersionRegex.FIELDS_REGEX_EXACT.matcher(strLine);
		if(!matcher.find())
			return false;
		matcher=VersionRegex.FIELDS_REGEX.matcher(strLine);
		if(!matcher.find())
			return false;
		String strBlock="";	
		ArrayList<Object> result=CommonHelper.hasBlockData(strContent,strLine, matcher);
		if(result != null && (Boolean)result.get(0)){
			strBlock=CommonHelper.getBlockData('{','}',strContent,strLine, matcher);
		}
		// The FieldsEntity is added even when the body is empty or FieldsParser finds no heading;
		// in that case the method returns false while the entity stays.
		FieldsEntity entity=new FieldsEntity();
		entity.setParent(parent);
		entity.setRoot(parent.getRoot());
		entity.setName(KEY_FIELDS);
		entity.setData(strBlock);
		entity.setType(KEY_FIELDS);
		parent.getEntities().add(entity);
		FieldsParser parFields=new FieldsParser();
		ProcessorContext pContext=new ProcessorContext();
		pContext.setLine("");
		pContext.setContent(strBlock);
		return parFields.Analyze(entity, pContext);
	}
}
