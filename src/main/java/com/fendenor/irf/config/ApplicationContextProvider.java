package com.fendenor.irf.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * @Description : Class acts as a helper user get the spring bean in none spring environments.
 */

public class ApplicationContextProvider implements ApplicationContextAware {

    /**
     * Context
     */
    private ApplicationContext context;
     
    /**
     * Retruns context object
     */
    public ApplicationContext getApplicationContext() {
        return context;
    }
    /**
     * Sets context object
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    	// Spring calls this when the provider is declared as a bean; BeanAccessor also calls it
    	// directly to attach the test context.
    	context = applicationContext;
    }
}
