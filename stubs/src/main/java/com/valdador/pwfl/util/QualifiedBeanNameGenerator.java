/* Stand-in for the workflow platform (see README): names the scanned beans of the modules by their
 * full class name, so that classes of the same simple name in different modules both load (a
 * name given in the annotation is kept). */
package com.valdador.pwfl.util;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

public class QualifiedBeanNameGenerator extends AnnotationBeanNameGenerator {

    @Override
    protected String buildDefaultBeanName(BeanDefinition definition) {
        return definition.getBeanClassName();
    }
}
