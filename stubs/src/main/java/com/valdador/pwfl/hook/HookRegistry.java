/* Stand-in for the workflow platform (see README): calls a hook interface on every bean that implements it. */
package com.valdador.pwfl.hook;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class HookRegistry {

    @Autowired
    private ApplicationContext context;

    /** Returns a proxy whose every call is passed on to each bean of the hook type. */
    @SuppressWarnings("unchecked")
    public <T> T invoke(final Class<T> hook) {
        return (T) Proxy.newProxyInstance(hook.getClassLoader(), new Class<?>[] {hook}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                for (T bean : context.getBeansOfType(hook).values()) {
                    method.invoke(bean, args);
                }
                return null;
            }
        });
    }
}
