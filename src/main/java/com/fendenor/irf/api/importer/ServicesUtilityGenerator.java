/*
 * Camel processor that finds every file under the "fileLocation" directory whose name contains
 * "-service-" and ends in ".xml". From each one named with a "vX.Y.Z" version, it writes
 * minor-version and major-version copies beside it. Each copy is reparsed, and its camelContext
 * id, rest path and verb endpoints are moved to the shorter version. Each registered route is cut
 * down to one to element whose uri GenericServicesCreator may supply, and other routes are
 * removed. The helpers work through static fields that process sets per file and pass. The rest
 * element must come before the routes, as routes not yet registered are removed.
 */
package com.fendenor.irf.api.importer;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.oas.importer.CamelService;
import com.fendenor.irf.oas.importer.GenericServicesCreator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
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
import org.apache.camel.schema.spring.RouteDefinition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ServicesUtilityGenerator implements Processor{
	private static String restPath = "";
	/**
	 * mainVersion is the file's full version, such as "v1.2.3", and currentVersion is the one
	 * written in this pass. The helpers replace the first with the second in ids, paths and uris.
	 */
	private static String mainVersion = "";
	/**
	 * Passed to createLatestToD to say which copy is being made. Process sets minorService on the
	 * first pass and majorService on the second.
	 */
	private static Boolean minorService = false;
	private static Boolean majorService = false;
	static private String currentVersion = "";
	/**
	 * Template to element and newline node, made from each parsed document in changeCamelContext
	 * and cloned for each kept route, since DOM nodes belong to the document that created them.
	 */
	private static Element toElement;
	private static Node text;
	/**
	 * Decides whether a pass writes a file. updateRestConfig sets it false just before throwing
	 * for an unversioned rest path, and process resets it to true per file, not per pass.
	 */
	private static Boolean print = true;
	/**
	 * This map is cleared at the start of each call to process. Because it is keyed by
	 * file name, a file with the same name in another subdirectory replaces the earlier entry.
	 */
	static Map<String, String> fileList = new HashMap<>();
	/**
	 * Maps a route id to the uri its trimmed route should call, or to "" when none was supplied.
	 * The id is a verb's original to uri with its first ":" made ".", so "direct:getAcct" gives
	 * "direct.getAcct". Nothing here removes entries, so they persist across files and calls.
	 */
	private static Map<String, String> fromToLatestRoute = new HashMap<>();
	/**
	 * The same version segment as versionPattern without the trailing part. It is handed to
	 * versionReplacer to take the version out of a base path.
	 */
	private static final String regex = "\\/(v)([0-9]{1,5}).([0-9]{1,5}).([0-9]{1,5})";
	/**
	 * Matches a rest path that starts with "/vX.Y.Z/", such as "/v1.2.3/accounts". Neither
	 * "/v1.2.3" alone nor "/accounts/v1.2.3" matches.
	 */
	private static final Pattern versionPattern = Pattern.compile("\\/(v)([0-9]{1,5}).([0-9]{1,5}).([0-9]{1,5})\\/.*");
	private static final Pattern filePattern = Pattern.compile("(v)([0-9]{1,5}).([0-9]{1,5}).([0-9]{1,5})");
	private static Logger logger = LoggerFactory.getLogger(ServicesUtilityGenerator.class);
	
	@Override
	public void process(Exchange ex){
		
		// findServiceXmlFile adds to this same static map, so without this step the files from the
		// previous call would be handled again.
		fileList.clear();
		try{
		String fileLocation = ex.getProperty("fileLocation", String.class);
		File maindir = new File(fileLocation); 
		if(maindir.exists() && maindir.isDirectory()) 
		{ 
		    File[] file_arr = maindir.listFiles(); 
		    // A missing property or an unreadable subdirectory throws here. The catch logs it, and
		    // the loop below still runs over whatever this call found before the failure.
		    fileList = findServiceXmlFile(file_arr,0);
		    logger.info("files processed are " +fileList);
		}
		} catch(Exception e){
			logger.error("please specify the absolute directory location in the format \"C:\\Users\\user\\testWorkspace\\testProject\\src\\main\\resources\\services\"", e);
		}
		int generatedCount = 0;
		int processedCount = 0;
		// Each file is handled on its own, and a failure is logged before moving to the next file.
		for (String name: fileList.keySet()){		
			 try{
		    File xmlFile = new File(fileList.get(name));
		    print = true;
		    String minorVersion = "";
		    String majorVersion = "";
		    try{
		    // Takes the text between the last "-" and the last ".", so
		    // "accounts-service-v1.2.3.xml" gives "v1.2.3". A version that fails filePattern skips
		    // the file.
		    mainVersion = name.substring((name.lastIndexOf("-") + 1),name.lastIndexOf("."));
		    Matcher versionMatcher = filePattern.matcher(mainVersion);
		    if(!versionMatcher.matches()){
		    	throw new Exception("file version does not match major.minor.patch");
		    }
		    // From "v1.2.3" these give "v1.2" and "v1", and from "v10.12.3" "v10.12" and "v10".
		    minorVersion = mainVersion.substring(0, mainVersion.lastIndexOf('.'));
		    majorVersion = mainVersion.substring(0, mainVersion.indexOf('.'));
		    }catch(Exception e){
		    	logger.error(3005, "error in forming minor and major generic service xml for file "+ name);
		    	continue;
		    }
		    // Counts files with a usable version, not files written.
		    processedCount++;
		    logger.info("processing " +name);
		    minorService = true;
		    currentVersion = minorVersion;
		    // Makes two passes over the same source: pass 0 writes the minor copy (v1.2) and pass
		    // 1 the major copy (v1). The file is parsed afresh each pass because the previous pass
		    // changed its DOM.
		    for(int i = 0 ; i < 2 ; i++){
		    	if(i==1){
		    		minorService = false;
		    		majorService = true;
		    		currentVersion = majorVersion;
		    	}
		    	// String.replace changes every occurrence, so "accounts-service-v1.2.3.xml"
		    	// becomes "accounts-service-v1.2.xml" and then "accounts-service-v1.xml".
		    	String newFileName = name.replace(mainVersion,currentVersion);
		    
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try{
			 // Turns secure processing on and external general and parameter entities off, so
			 // external entities are not included in the parse.
			 dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			 dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        
	        dbFactory.setValidating(true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			dBuilder.setErrorHandler(null);
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();

			// Any exception from the rewrite, such as one for an unversioned rest path, goes to
			// the catches below, and no file is written for this pass.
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
				// The output goes into the source file's directory.
				String target = new File(absoluteFilePath).getParent();
				// A file that already has this name in the directory is overwritten.
				StreamResult result = new StreamResult(new File(target, newFileName));
				transformer.transform(source, result);
				logger.info(name + " is processed successfully and generated file "+ newFileName);
				// Counts written files, up to two per source file.
				generatedCount++;
				}else{
					logger.info("error while processsing " + newFileName);
				}

			}catch (SAXException | ParserConfigurationException | IOException | TransformerException e1 ) {
				logger.error("error in processing file " + name,e1);
			}catch (Exception e2 ){
				logger.error("error in processing file " + name,e2);
			}
		    }
			}
	catch (Exception e) {
		logger.error("error in generating services for the file "+ name);
	}
		}
		logger.info("************************number of service xmls processed: " + processedCount +" ****************");
		logger.info("************************number of files generated: " + generatedCount +" ***********************");
}

	/**
	 * Walks the tree depth first, adding each matching file to the static fileList under its bare
	 * name, and returns that same map. Recursive results are ignored because they fill the same
	 * map. listFiles gives null for an unreadable directory, which throws NullPointerException in
	 * the loop.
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
	
	
	/**
	 * Works only on the first beans element and its first camelContext child. A document without
	 * beans throws NullPointerException.
	 */
	private static void changeCamelContext(Document doc) throws Exception {
		toElement = doc.createElement("to");
		toElement.setAttribute("uri", "");
		text = doc.createTextNode("\n");	
		
		Element beans = (Element) doc.getElementsByTagName("beans").item(0);

		NodeListImpl beansChildNodes = new NodeListImpl(beans.getChildNodes());
		Iterator<Node>beansChildNodesIterator = beansChildNodes.iterator();		
		Node camelContext = null;
		while (beansChildNodesIterator.hasNext()){
			Node beansChild = beansChildNodesIterator.next();
			
			if(beansChild.getNodeName().equals("camelContext")){
				camelContext = beansChild;
				Element camelContextEle = (Element)camelContext;
				// For example, id "accounts-v1.2.3" becomes "accounts-v1.2" on the minor pass.
				camelContextEle.setAttribute("id" , camelContextEle.getAttribute("id").replace(mainVersion,currentVersion));
				break;
			}
		}
		if(null!=camelContext){
			NodeListImpl camelContextElements = new NodeListImpl(camelContext.getChildNodes());
			Iterator<Node>camelContextElementsIterator = camelContextElements.iterator();
			// Children are handled in document order. A route before the rest element is checked
			// before this file's verbs are registered, so it is removed unless an earlier file or
			// pass registered its id.
			while(camelContextElementsIterator.hasNext()){
				Element ele = (Element)camelContextElementsIterator.next();
				if(ele.getNodeName().equals("rest")){
					updateRestConfig(ele);
				}
				if(ele.getNodeName().equals("route")){
					modifyRoute(camelContext,ele);
				}
			}
		}
			
	}

	 /**
	  * Keeps a route only if its id is in fromToLatestRoute and otherwise removes it from the
	  * camelContext. A kept route gets the version in its from uri and id, loses everything after
	  * its from element, and ends with a to element calling the registered uri.
	  */
	 private static void modifyRoute(Node camelContext, Element routeElement) throws Exception {
		 String routeId = routeElement.getAttribute("id");

			Element toElementNode;
			Node textNode1;
			Node textNode2;
			if(fromToLatestRoute.containsKey(routeId))
			{
				toElementNode = (Element)toElement.cloneNode(true);
				textNode1 = text.cloneNode(true);
				textNode2 = text.cloneNode(true);
				Element fromNode = (Element)routeElement.getElementsByTagName("from").item(0);
				StringBuilder fromUri = new StringBuilder(fromNode.getAttribute("uri"));
				// An empty from uri is left as it is, but the route is still trimmed.
				if(fromUri.length() > 0){
					Pattern routePattern = Pattern.compile(".*(.)(v)([0-9]{1,5}).([0-9]{1,5}).([0-9]{1,5})(.).*");
					Matcher versionMatcher = routePattern.matcher(fromUri.toString());
					// A from uri without a version gets currentVersion inserted after its last
					// ".", so "direct:acct.get" becomes "direct:acct.v1.2.get". The id
					// "direct.acct.get" likewise becomes "direct.acct.v1.2.get". If there is no
					// ".", the version goes at the front.
					if(!versionMatcher.matches()){
						fromUri.insert(fromUri.lastIndexOf(".")+1,currentVersion+".");
						fromNode.setAttribute("uri",fromUri.toString());
						StringBuilder routeUri = new StringBuilder(routeElement.getAttribute("id"));
						routeUri.insert(routeUri.lastIndexOf(".")+1,currentVersion+".");
						routeElement.setAttribute("id",routeUri.toString());
					}else{
						fromNode.setAttribute("uri" , fromNode.getAttribute("uri").replace(mainVersion,currentVersion));
						routeElement.setAttribute("id" , routeElement.getAttribute("id").replace(mainVersion,currentVersion));
					}	
				}	

				// Drops every node after from, whitespace included, before the three new nodes are
				// appended.
				removeSiblings(routeElement,fromNode);
				// The value may be "", which leaves the to element with an empty uri.
				toElementNode.setAttribute("uri", fromToLatestRoute.get(routeId));
				
				routeElement.appendChild(textNode1);
				routeElement.appendChild(toElementNode);
				routeElement.appendChild(textNode2);
			
			}else{
				camelContext.removeChild(routeElement);
			}
		}

		/**
		 * Node must be a child of routeElement, because removeChild throws a DOMException
		 * otherwise.
		 */
		public static void removeSiblings(Element routeElement, Node node) throws Exception {
			while(null != node.getNextSibling()){
				routeElement.removeChild(node.getNextSibling());
			}
		}

		public static void removeChilds(Node node) throws Exception {
			while(node.hasChildNodes()){
				node.removeChild(node.getFirstChild());
			}
		}

	 /**
	  * Moves the rest path to the current version and, for each verb, registers its route and asks
	  * GenericServicesCreator for the uri to call. restPath keeps the original path, so verb base
	  * paths still carry the full version.
	  */
	 private static void updateRestConfig(Element node) throws Exception {
				Map<String,String> restConfigMap;
			
				restConfigMap = getNodeMapAttributesValue(node.getAttributes());
				if(restConfigMap.size()>0){   

					// A rest element that has attributes but no path throws NullPointerException
					// at the replace below.
					restPath = restConfigMap.get("path");	

					// The attribute is rewritten before the check, for example "/v1.2.3/accounts"
					// to "/v1.2/accounts". On a failed check the document is not written anyway.
					node.setAttribute("path",restPath.replace(mainVersion,currentVersion));

					Matcher versionMatcher = versionPattern.matcher(restPath);
					GenericServicesCreator gc = new GenericServicesCreator();
					if(!versionMatcher.matches()){
						print = false;
						throw new Exception("rest path is not of the format major.minor.patch");
					}
					NodeListImpl verbList = new NodeListImpl(node.getChildNodes());
					Iterator<Node>verbListIterator = verbList.iterator();
					while(verbListIterator.hasNext()){
						// A fresh map is made per verb, so each createLatestToD call sees only
						// that verb's entry.
						Map<BasePathAndMethod, String> mainEndPointToRoute = new HashMap<>();
						String verbPath = "" , method = "";
						Node item = verbListIterator.next();
						createMainEndPointToRoute(restPath,item,mainEndPointToRoute,verbPath, method);
						if(mainEndPointToRoute.size()>0){
							Map<String,CamelService> camelService = new HashMap<>();
							RouteDefinition routeDef = null;
							Iterator<Entry<BasePathAndMethod, String>>it = mainEndPointToRoute.entrySet().iterator();
							while(it.hasNext()){
							
								Entry<BasePathAndMethod, String>entry = it.next();
								String basePath = entry.getKey().getBasePath();
							
								// Without its trailing "/", as GenericServicesCreator compares the catalogue's URIs.
								String uriPath = gc.versionReplacer(regex,"",basePath).replaceFirst("/$", "");
								entry.getKey().setBasePath(uriPath);

									// For example, "direct:getAcct" becomes "direct.getAcct", the
									// form route ids use. It is the verb's to uri as read before
									// createMainEndPointToRoute rewrote it.
									String fromRoute = entry.getValue().replaceFirst(":", ".");
									// Registered with "" first, so the route is kept even when no
									// uri comes back.
									fromToLatestRoute.put(fromRoute, "");
									StringBuilder latestVersion = new StringBuilder("");

									// latestVersion is filled by this call or left empty. A
									// non-empty value becomes the uri of the trimmed route's to
									// element.
									gc.createLatestToD(routeDef, camelService ,mainEndPointToRoute,uriPath,currentVersion,entry.getKey().getRestMethod(),majorService,minorService,latestVersion);

									if(latestVersion.length()>0)
										fromToLatestRoute.put(fromRoute, latestVersion.toString());
								}
						}

					}

	 		}
			}
		


		/**
		 * The key holds the verb name and the rest path plus the verb uri. The base path is the
		 * rest path alone when the verb has no uri. A verb without a to element throws NullPointerException.
		 */
		private static void createMainEndPointToRoute(String restPath,Node item,
				Map<BasePathAndMethod, String> mainEndPointToRoute, String verbPath, String method) throws Exception {
			Element verbEle;
			BasePathAndMethod mainRoute = new BasePathAndMethod();
			mainRoute.setRestMethod(item.getNodeName());
			mainRoute.setVersion(mainVersion);
			String verbUri;
			Map<String,String> verbAttributes = getNodeMapAttributesValue(item.getAttributes());
			verbUri = verbAttributes.get("uri");
			verbPath = verbUri;
			method = item.getNodeName();
			if(null!=verbUri && !verbUri.isEmpty()){
				mainRoute.setBasePath(restPath+verbUri);
			}else{
				mainRoute.setBasePath(restPath);
			}
			Node verbTo;
			verbEle = (Element)item;
			// Takes the first to element anywhere under the verb.
			verbTo = verbEle.getElementsByTagName("to").item(0);
			Element verbToElement = (Element) verbTo;
			Pattern routePattern = Pattern.compile(".*(v)([0-9]{1,5}).([0-9]{1,5}).([0-9]{1,5}).*");
			Matcher versionMatcher = routePattern.matcher(verbToElement.getAttribute("uri"));
			Map<String,String> toUriAttributes = getNodeMapAttributesValue(verbTo.getAttributes());
			// Stores the to uri as read before the rewrite below.
			mainEndPointToRoute.put(mainRoute, toUriAttributes.get("uri"));
			if(versionMatcher.matches()){
				// A versioned uri has its full version swapped for the current one.
				verbToElement.setAttribute("uri",verbToElement.getAttribute("uri").replace(mainVersion,currentVersion));
			}else{
				// An unversioned uri gets the version after its last ".", so "direct:acct.get"
				// becomes "direct:acct.v1.2.get", matching the id modifyRoute gives that route.
				StringBuilder verbUri2 = new StringBuilder(verbToElement.getAttribute("uri"));
				verbUri2.insert(verbUri2.lastIndexOf(".")+1,currentVersion+".");
				verbToElement.setAttribute("uri",verbUri2.toString());
			}	

		}
		
		
		/**
		 * Copies a node's attributes into a name-to-value map, skipping any with an empty name. A
		 * node with no attributes map, such as a text node, throws NullPointerException here.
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
