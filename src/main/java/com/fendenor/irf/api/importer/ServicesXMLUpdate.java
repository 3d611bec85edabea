/*
 * Camel processor that finds every "-service-...xml" file under the "fileLocation" directory and
 * rewrites it in place, changing "direct:" endpoints to "direct-vm:" in rest verb to uris, route
 * from uris and route ids. A file is written back only if its rest path starts with "/vX.Y.Z/" and
 * its verb and route endpoints use "direct:". The helpers report a failed check by clearing the
 * static print flag, which process reads after changeCamelContext. An already converted file fails
 * the verb check, so running again leaves it unchanged.
 */
package com.fendenor.irf.api.importer;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ServicesXMLUpdate implements Processor{
	private static String restPath = "";
	/**
	 * Reset to true per file and set false by any failed check, which stops the write.
	 */
	private static Boolean print = true;
	/**
	 * This static list is cleared at the start of each call to process. For same-named files in
	 * different directories, only the last one found is kept.
	 */
	static Map<String, String> fileList = new HashMap<>();
	private static final Pattern versionPattern = Pattern.compile("\\/(v)([0-9]{1,5}).([0-9]{1,5}).([0-9]{1,5})\\/.*");
	private static Logger logger = LoggerFactory.getLogger(ServicesXMLUpdate.class);
	
	@Override
	public void process(Exchange ex){
		
		fileList.clear();
		try{
		String fileLocation = ex.getProperty("fileLocation", String.class);
		File maindir = new File(fileLocation); 
		if(maindir.exists() && maindir.isDirectory()) 
		{ 
		    File[] file_arr = maindir.listFiles(); 
		    fileList = findServiceXmlFile(file_arr,0);
		    logger.info("files being processed are " +fileList);
		}
		} catch(Exception e){
			logger.error("please specify the absolute directory location in the format \"C:\\Users\\user\\testWorkspace\\testProject\\src\\main\\resources\\services\"", e);
			// Unlike a failure on one file, a failed directory lookup ends the whole call.
			return;
		}
		int updatedCount = 0;
		int processedCount = 0;
		for (String name: fileList.keySet()){		
			 try{
		    File xmlFile = new File(fileList.get(name));
		    print = true;
		    processedCount++;
		    logger.info("processing " +name);
		    
		    
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try{
			 dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			 dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        
	        dbFactory.setValidating(true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			dBuilder.setErrorHandler(null);
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();

			changeCamelContext(doc);
			if(print){
				doc.getDocumentElement().normalize();
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				
				DOMSource source = new DOMSource(doc);

				String absoluteFilePath = fileList.get(name);
				String target = new File(absoluteFilePath).getParent();
				// Writes to the source file's own name and directory, so the original is
				// overwritten.
				StreamResult result = new StreamResult(new File(target, name));
				transformer.transform(source, result);
				logger.info(name + " is updated successfully");
				updatedCount++;
				}
				
			

			}catch (SAXException | ParserConfigurationException | IOException | TransformerException e1 ) {
				logger.error("error in processing file " + name,e1);
			}catch (Exception e2 ){
				logger.error("error in processing file " + name,e2);
			}
		   
			}
	catch (Exception e) {
		logger.error("error in updating the file "+ name);
	}
		}
		logger.info("************************number of service xmls processed: " + processedCount +" ****************");
		logger.info("************************number of files updated: " + updatedCount +" ***********************");


}

	/**
	 * Does the same depth-first walk as in ServicesUtilityGenerator, filling this class's static
	 * fileList keyed by bare name. An unreadable directory throws NullPointerException.
	 */
	public static Map<String, String> findServiceXmlFile(
			File[] file_arr,int level) {
		for (File f : file_arr) {
			if (f.isFile()) {
				if (f.getName().contains("-service-") && f.getName().endsWith(".xml")) {
					fileList.put(f.getName(),f.getAbsolutePath());
					logger.info(f.getName());
				}
			} else if (f.isDirectory()) {
				findServiceXmlFile(f.listFiles(),level + 1);
			}
		}
		return fileList;
	}
	
	
	private static void changeCamelContext(Document doc) throws Exception {

		// Only the first beans element and its first camelContext child are handled.
		Element beans = (Element) doc.getElementsByTagName("beans").item(0);
		NodeListImpl beansChildNodes = new NodeListImpl(beans.getChildNodes());
		Iterator<Node>beansChildNodesIterator = beansChildNodes.iterator();		
		Node camelContext = null;
		while (beansChildNodesIterator.hasNext()){
			Node beansChild = beansChildNodesIterator.next();
			
			if(beansChild.getNodeName().equals("camelContext")){
				camelContext = beansChild;
				break;
			}
		}
		if(null!=camelContext){
			NodeListImpl camelContextElements = new NodeListImpl(camelContext.getChildNodes());
			Iterator<Node>camelContextElementsIterator = camelContextElements.iterator();
			while(camelContextElementsIterator.hasNext()){
				Element ele = (Element)camelContextElementsIterator.next();
				if(ele.getNodeName().equals("rest")){
					updateRestConfig(ele);
					// Stops at a rest element that fails, since the file will not be written.
					if(!print)
						return;
				}
				if(ele.getNodeName().equals("route")){
					modifyRoute(ele);
				}
			}
		}
			
	}

	 /**
	  * An empty from uri or "direct:mockResponder" leaves the route unchanged, and a from uri that
	  * is not direct clears print.
	  */
	 private static void modifyRoute(Element routeElement) throws Exception {
		  Element fromNode = (Element)routeElement.getElementsByTagName("from").item(0);
		  StringBuilder fromUri = new StringBuilder(fromNode.getAttribute("uri"));
		  if(fromUri.length() > 0 && !fromUri.toString().equals("direct:mockResponder")){
		   Pattern routePattern = Pattern.compile("direct:.*");
		   Matcher versionMatcher = routePattern.matcher(fromUri.toString());
		   if(!versionMatcher.matches()){
		    print = false;
		    return;
		   }
		   else{
		   // For example, from "direct:getAcct" becomes "direct-vm:getAcct" and id
		   // "direct.getAcct" becomes "direct-vm.getAcct". String.replace changes every
		   // occurrence.
		   fromNode.setAttribute("uri",fromUri.toString().replace("direct:","direct-vm:"));
		   StringBuilder routeUri = new StringBuilder(routeElement.getAttribute("id"));
		   routeElement.setAttribute("id",routeUri.toString().replace("direct.","direct-vm."));
		   }
		  }
		 }
 
	 /**
	  * Verbs converted before a failing verb stay changed in the DOM, but with print false nothing
	  * is written.
	  */
	 private static void updateRestConfig(Element node) throws Exception {
				Map<String,String> restConfigMap;
			
				restConfigMap = getNodeMapAttributesValue(node.getAttributes());
				if(restConfigMap.size()>0){   

					// A rest element that has attributes but no path throws NullPointerException
					// in the matcher.
					restPath = restConfigMap.get("path");	

					Matcher versionMatcher = versionPattern.matcher(restPath);
					
					// For example, "/v1.2.3/accounts" passes, while "/accounts" clears print.
					if(!versionMatcher.matches()){
						print = false;
						return;
					}
					NodeListImpl verbList = new NodeListImpl(node.getChildNodes());
					Iterator<Node>verbListIterator = verbList.iterator();
					while(verbListIterator.hasNext()){
						Element verbEle = (Element)verbListIterator.next();
						Node verbTo;
						// Takes the first to element anywhere under the verb; a verb without one
						// throws NullPointerException.
						verbTo = verbEle.getElementsByTagName("to").item(0);
						Element verbToElement = (Element) verbTo;
						Pattern routePattern = Pattern.compile("direct:.*");
						Matcher directUriMatcher = routePattern.matcher(verbToElement.getAttribute("uri"));
						// "direct-vm:x" does not match "direct:.*", which is why an already
						// converted file fails here.
						if(!directUriMatcher.matches()){
							print = false;
							return;
						}
						verbToElement.setAttribute("uri",verbToElement.getAttribute("uri").replace("direct:","direct-vm:"));

					}
	 		}
			}
			
		/**
		 * Maps attribute names to values, skipping empty names. A node without attributes throws
		 * NullPointerException.
		 */
		private static Map<String,String> getNodeMapAttributesValue(
				NamedNodeMap namedNodeMap) throws Exception {
			int numAttrs = namedNodeMap.getLength();
			String nodeName;
			String nodeValue;
			Map<String, String> AttributesMap = new HashMap<>();
			for (int i = 0; i < numAttrs; i++) {
				if(namedNodeMap.item(i).getNodeType() != Node.TEXT_NODE){
					nodeName = namedNodeMap.item(i).getNodeName();
					if(nodeName.equals("")){
						continue;
					}
					nodeValue = namedNodeMap.item(i).getNodeValue();
					AttributesMap.put(nodeName, nodeValue);
				}
			}
			return AttributesMap;
		}	
		
}
