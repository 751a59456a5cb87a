/*
 * Lets static code fetch beans by type: Spring hands the container to this component, which keeps
 * it in a static field that getBean reads.
 */
package com.af.v4.system.common.core.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 在静态代码中获取 Spring 容器中的 Bean
 */
@Component
public class SpringUtils implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        SpringUtils.applicationContext = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        // Works only after the container has created this component; until then the field is still
        // null.
        return applicationContext.getBean(clazz);
    }
}
