/* Stand-in for the workflow platform (see README): an expression a component calls, evaluated with Spring's
 * expression language: literals, operators, #id for a context variable (set by the component) or
 * a process variable, #id[i] for an array item, name(arguments) for the @Function methods of
 * the @Functions classes (e.g. "join({#firstName, #lastName}, ' ')"), and variable('id') or
 * variables('id', ...) where a function takes the variables themselves. */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.MethodExecutor;
import org.springframework.expression.MethodResolver;
import org.springframework.expression.TypedValue;
import org.springframework.expression.spel.SpelNode;
import org.springframework.expression.spel.ast.BooleanLiteral;
import org.springframework.expression.spel.ast.MethodReference;
import org.springframework.expression.spel.ast.OpAnd;
import org.springframework.expression.spel.ast.OpEQ;
import org.springframework.expression.spel.ast.OpGE;
import org.springframework.expression.spel.ast.OpGT;
import org.springframework.expression.spel.ast.OpLE;
import org.springframework.expression.spel.ast.OpLT;
import org.springframework.expression.spel.ast.OpNE;
import org.springframework.expression.spel.ast.OpOr;
import org.springframework.expression.spel.ast.OperatorBetween;
import org.springframework.expression.spel.ast.OperatorInstanceof;
import org.springframework.expression.spel.ast.OperatorMatches;
import org.springframework.expression.spel.ast.OperatorNot;
import org.springframework.expression.spel.standard.SpelExpression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.ReflectiveMethodResolver;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class FunctionCall {

    /** The comparison and logical operators (not the arithmetic ones) and the boolean literals. */
    private static final List<Class<?>> BOOLEAN_NODES = Arrays.<Class<?>>asList(OpEQ.class, OpNE.class, OpLT.class, OpLE.class,
            OpGT.class, OpGE.class, OpAnd.class, OpOr.class, OperatorNot.class, OperatorBetween.class, OperatorInstanceof.class,
            OperatorMatches.class, BooleanLiteral.class);

    private final String expression;
    private final Map<String, Object> variables;
    private final ContextVariables contextVariables;

    public FunctionCall(String expression, Map<String, Object> variables, ContextVariables contextVariables) {
        this.expression = expression;
        this.variables = variables == null ? Collections.<String, Object>emptyMap() : variables;
        this.contextVariables = contextVariables == null ? new ContextVariables() : contextVariables;
    }

    public Object call() {
        StandardEvaluationContext context = new StandardEvaluationContext();
        for (Map.Entry<String, Object> variable : variables.entrySet()) {
            context.setVariable(variable.getKey(), variable.getValue());
        }
        for (String id : contextVariables.getIds()) {
            context.setVariable(id, contextVariables.get(id));
        }
        context.setRootObject(new Scope());
        context.setMethodResolvers(Arrays.<MethodResolver>asList(new FunctionsResolver(), new ReflectiveMethodResolver()));
        return new SpelExpressionParser().parseExpression(expression).getValue(context);
    }

    /**
     * The type the expression gives: a comparison or logical operator gives BOOLEAN, a function call
     * the return type of the @Function method of that name; anything else is found by evaluating.
     */
    public Type<?> getReturnType() {
        SpelNode node = ((SpelExpression) new SpelExpressionParser().parseExpression(expression)).getAST();
        if (BOOLEAN_NODES.contains(node.getClass())) {
            return Types.BOOLEAN;
        }
        Class<?> javaType = null;
        if (node instanceof MethodReference) {
            for (ComponentRegistry.Registered functions : SpringContext.getBean(ComponentRegistry.class).getAll(ComponentRegistry.Kind.FUNCTIONS)) {
                for (Method method : functions.getType().getMethods()) {
                    if (method.getName().equals(((MethodReference) node).getName()) && method.isAnnotationPresent(Function.class)) {
                        javaType = method.getReturnType();
                    }
                }
            }
        }
        if (javaType == null) {
            Object value = call();
            javaType = value == null ? Object.class : value.getClass();
        }
        return Types.of(javaType);
    }

    public String getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        return expression;
    }

    /** What an expression can name besides the functions: the process variables themselves. */
    public class Scope {

        public Variable variable(String id) {
            if (!(variables instanceof WorkflowContext)) {
                throw new IllegalStateException("The expression runs without a process");
            }
            return ((WorkflowContext) variables).getVariable(id);
        }

        public Variable[] variables(String... ids) {
            Variable[] result = new Variable[ids.length];
            for (int i = 0; i < ids.length; i++) {
                result[i] = variable(ids[i]);
            }
            return result;
        }
    }

    /** Resolves a call name(arguments) to a @Function method of one of the @Functions classes. */
    private static class FunctionsResolver implements MethodResolver {

        private final ReflectiveMethodResolver reflective = new ReflectiveMethodResolver();

        @Override
        public MethodExecutor resolve(EvaluationContext context, Object target, String name, List<TypeDescriptor> argumentTypes)
                throws AccessException {
            for (ComponentRegistry.Registered functions : SpringContext.getBean(ComponentRegistry.class).getAll(ComponentRegistry.Kind.FUNCTIONS)) {
                final Object instance = functions.getInstance();
                final MethodExecutor executor = reflective.resolve(context, instance, name, argumentTypes);
                if (executor != null) {
                    return new MethodExecutor() {
                        @Override
                        public TypedValue execute(EvaluationContext ctx, Object ignored, Object... arguments) throws AccessException {
                            return executor.execute(ctx, instance, arguments);
                        }
                    };
                }
            }
            return null;
        }
    }
}
