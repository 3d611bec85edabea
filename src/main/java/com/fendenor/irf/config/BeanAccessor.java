/*
 * Gives code that Spring does not manage access to Spring beans through one lazily created shared
 * instance. getInstance builds that instance under a lock and asks Spring to autowire its
 * ApplicationContextProvider from the current web context. getBean then looks beans up through
 * that provider and caches each result by name. If no provider was injected and the
 * iris.environment system property is not PRODUCTION, getBean loads the classpath test XML context
 * and keeps it as the provider for later calls.
 */
package com.fendenor.irf.config;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

/**
 * @Description : Class acts as a helper user get the spring bean in none spring environments.
 */

public class BeanAccessor {
    private static Object lock = new Object();
    private static volatile BeanAccessor instance;
	private static String TEST_CONTEXT = "classpath:/test-context.xml";
	public static final String ERROR_NO_CONTEXT  ="BA-001,Applicaton Context not set and cannot load,"+TEST_CONTEXT;
	public static final String ERROR_NO_BEAN = "BA-002,Failed to load bean named,";
    private Map<String, Object> beans = new HashMap<String, Object>();
    public static final String IRIS_ENVIRONMENT ="iris.environment";
	public static  BeanAccessor getInstance()
	{
		// Double-checked locking: the volatile field is assigned only after injection has run, so
		// other threads never see a half-built instance.
		if(instance==null){
			synchronized (lock) {
				if(instance==null){
				BeanAccessor tempinstance = new BeanAccessor();
				SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(tempinstance);
				instance = tempinstance;
				}
			}
		}
		return instance;
	}
	
	private final Logger  logger  = LoggerFactory.getLogger(this.getClass());
    /**
     * Context
     */
    @Autowired
    private ApplicationContextProvider applicationContextProvider;
     
    /**
     * Retruns context object
     */
    
	public ApplicationContextProvider getApplicationContextProvider() {
		return applicationContextProvider;
	}

	private BeanAccessor() {
	}

	/**
	 * Returns the named bean, caching the result. Outside production the test
	 * context is loaded when no provider has been set.
	 */
	public synchronized Object getBean(String bean) {
		// Results are cached, null ones included, so a bean that failed to load once keeps
		// returning null without another lookup.
		if(beans.containsKey(bean)){
			return beans.get(bean);
		}
		String iris_Environment = System.getProperty(IRIS_ENVIRONMENT);
		// An unset property counts as TEST, so the test context below is used unless PRODUCTION is
		// set explicitly (compared ignoring case).
		if (null == iris_Environment) {			
			iris_Environment = "TEST";
		}
		if (!iris_Environment.equalsIgnoreCase("PRODUCTION") && null == applicationContextProvider) {
			ApplicationContextProvider provider = new ApplicationContextProvider();
			ApplicationContext context;
			try {
				context = new ClassPathXmlApplicationContext(
						TEST_CONTEXT);
				provider.setApplicationContext(context);
				applicationContextProvider = provider;
			} catch (Exception e) {
				logger.error(1007, ERROR_NO_CONTEXT,e);
				throw new IllegalStateException(ERROR_NO_CONTEXT);
			}
		}
		Object object =null;
		try {
			object =  applicationContextProvider.getApplicationContext().getBean(bean);
		}catch(NoSuchBeanDefinitionException ex){
			logger.debug(ERROR_NO_BEAN+bean+": "+ex.getMessage());
		}catch (Exception ex) {
			logger.warn(ERROR_NO_BEAN+bean,ex);
		}
		// Lookup failures are only logged, so a missing bean yields null rather than an exception.
		beans.put(bean, object);
		return object;
		 

	}

	public void setApplicationContextProvider(
			ApplicationContextProvider applicationContextProvider) {
		this.applicationContextProvider = applicationContextProvider;
	}

}
