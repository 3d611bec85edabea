package com.fendenor.irf.oa;

import static org.junit.Assert.assertEquals;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.inventory.model.Path;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.oa.camel.GenericActivityRouteCreator;
import com.fendenor.irf.oa.camel.OriginationRouteCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.schema.spring.ProcessDefinition;
import org.apache.camel.schema.spring.RouteDefinition;
import org.apache.camel.schema.spring.SetPropertyDefinition;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A6: the route steps of Origination and Evidence resources, written by the route creators as the
 * importer calls them, over the records of the T24 stand-in.
 */
public class RouteCreatorTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	private static Path path(Path.MethodType method, String url) {
		Path path = new Path();
		path.setMethod(method);
		path.setUrl(url);
		path.setCompanyId("GB0010001");
		return path;
	}

	private static Resource resource(Resource.ResourceType type, String key, String role) {
		Resource resource = new Resource();
		resource.setResourceType(type);
		resource.setKey(key);
		resource.setRole(role);
		return resource;
	}

	/** The steps of a generated route: name=value, name=header:name, process:ref. */
	private static List<String> steps(RouteDefinition route) {
		List<String> steps = new ArrayList<>();
		for (Object step : route.getAopOrAggregateOrBean()) {
			if (step instanceof SetPropertyDefinition) {
				SetPropertyDefinition property = (SetPropertyDefinition) step;
				steps.add(property.getPropertyName() + "="
						+ (property.getHeader() != null ? "header:" + property.getHeader().getValue() : property.getConstant().getValue()));
			} else {
				steps.add("process:" + ((ProcessDefinition) step).getRef());
			}
		}
		return steps;
	}

	@Test
	public void anOriginationRouteSetsTheFieldsOfTheFormsTheRoleMayUpdate() throws Exception {
		RouteDefinition route = new RouteDefinition();
		WebApp.call(() -> {
			new OriginationRouteCreator().createProcessor(route, resource(Resource.ResourceType.Origination, "LOAN.APPLICATION", "AGENT"),
					path(Path.MethodType.PUT, "/origination/applications/{applicationId}"));
			return null;
		});
		List<String> steps = steps(route);
		assertEquals(List.of("originationDefinitionId=LOAN.APPLICATION", "ignoreReplace=null", "action=usePurposeAPI", "role=AGENT",
				"recordid=header:applicationId"), steps.subList(0, 5));
		assertEquals("process:originationProcessor", steps.get(steps.size() - 1));

		// the field steps of the hand-written routes of irf-spring/origination.xml are these
		List<String> fields = new ArrayList<>();
		CamelContext applications = (CamelContext) WebApp.bean("origination-applications.service.v1.0.0");
		for (ProcessorDefinition<?> step : applications.getRouteDefinition("origination.applications.fields").getOutputs()) {
			if (step instanceof org.apache.camel.model.SetPropertyDefinition) {
				org.apache.camel.model.SetPropertyDefinition property = (org.apache.camel.model.SetPropertyDefinition) step;
				fields.add(property.getPropertyName() + "=" + property.getExpression().getExpression());
			}
		}
		assertEquals(fields, steps.subList(5, steps.size() - 1));
	}

	@Test
	public void anEvidenceRouteMapsGroupsAndSubGroupsOfItsClass() throws Exception {
		RouteDefinition post = new RouteDefinition();
		RouteDefinition get = new RouteDefinition();
		WebApp.call(() -> {
			Resource evidence = resource(Resource.ResourceType.Evidence, "PASSPORT", null);
			evidence.setActivity("EVIDENCE-NEW");
			new GenericActivityRouteCreator("Evidence").createProcessor(post, evidence, path(Path.MethodType.POST, "/party/evidences"));
			new GenericActivityRouteCreator("Evidence").createProcessor(get, resource(Resource.ResourceType.Evidence, "PASSPORT", null),
					path(Path.MethodType.GET, "/party/evidences/{evidenceId}"));
			return null;
		});
		assertEquals(List.of("targetId=PASSPORT", "activityApplication=EV.EVIDENCE", "activityVersion=EV.API", "activity=EVIDENCE-NEW",
				"constantMapping1=PASSPORT>>DEFINITION",
				"activityfield1=$.body.customerId>>CUSTOMER",
				"activityfield2=$.body.linkedApplications[mv].applicationType>>LINKED.APPL",
				"activityfield3=$.body.linkedApplications[mv].applicationId>>LINKED.APPL.ID",
				"activityfield4=$.body.signatureDate>>SIGNATURE.DATE",
				"activityfield5=$.body.softLinkIds[mv].softLinkId>>SOFT.LINK",
				"field1=$.body.passport.documentNumber>>PASSPORT_DOCUMENT.NUMBER",
				"field2=$.body.passport.issueDate>>PASSPORT_ISSUE.DATE",
				"field3=$.body.passport.visas[mv].visaCountry>>PASSPORT_VISA.COUNTRY",
				"field4=$.body.passport.visas[mv].entries[sv].entryDate>>PASSPORT_ENTRY.DATE",
				"process:t24VersionProcessor"), steps(post));
		assertEquals(List.of("targetId=PASSPORT", "activityApplication=EV.EVIDENCE", "activityVersion=EV.API",
				"recordid=header:evidenceId", "process:genericActivityReadProcessor"), steps(get));
	}
}
