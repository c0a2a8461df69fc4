// Stand-in for Eclipse CDT DSF's ReflectionSequence: a sequence whose steps are public methods
// taking a RequestMonitor, marked @Execute, named in the order getExecutionOrder() gives. A name
// for which getExecutionOrder() returns a list is a group and stands for the steps it lists. A
// method marked @RollBack("step") undoes that step.
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class ReflectionSequence extends Sequence {

	public static final String GROUP_TOP_LEVEL = "GROUP_TOP_LEVEL"; //$NON-NLS-1$

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Execute {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface RollBack {
		/** @return the name of the step this method rolls back */
		String value();
	}

	public ReflectionSequence(DsfExecutor executor) {
		super(executor);
	}

	public ReflectionSequence(DsfExecutor executor, RequestMonitor rm) {
		super(executor, rm);
	}

	/** @return the step and group names of the group, or null when the name is no group */
	protected abstract String[] getExecutionOrder(String group);

	@Override
	public Step[] getSteps() {
		List<Step> steps = new ArrayList<Step>();
		addGroup(GROUP_TOP_LEVEL, steps, 0);
		return steps.toArray(new Step[steps.size()]);
	}

	private void addGroup(String group, List<Step> steps, int depth) {
		for (String name : getExecutionOrder(group)) {
			String[] sub = depth < 16 ? getExecutionOrder(name) : null;
			if (sub != null) {
				addGroup(name, steps, depth + 1);
			} else {
				steps.add(new ReflectionStep(name, findExecute(name), findRollBack(name)));
			}
		}
	}

	private Method findExecute(String name) {
		try {
			Method m = getClass().getMethod(name, RequestMonitor.class);
			if (m.isAnnotationPresent(Execute.class)) {
				return m;
			}
		} catch (NoSuchMethodException e) {
			// reported below
		}
		throw new IllegalStateException("No @Execute step method " + name + "(RequestMonitor) in " + getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private Method findRollBack(String name) {
		for (Method m : getClass().getMethods()) {
			RollBack r = m.getAnnotation(RollBack.class);
			if (r != null && r.value().equals(name) && m.getParameterCount() == 1
					&& m.getParameterTypes()[0] == RequestMonitor.class) {
				return m;
			}
		}
		return null;
	}

	private final class ReflectionStep extends Step {
		private final String name;
		private final Method execute;
		private final Method rollBack;

		ReflectionStep(String name, Method execute, Method rollBack) {
			// the step methods are public, but the sequence class need not be
			execute.setAccessible(true);
			if (rollBack != null) {
				rollBack.setAccessible(true);
			}
			this.name = name;
			this.execute = execute;
			this.rollBack = rollBack;
		}

		@Override
		public void execute(RequestMonitor rm) {
			invoke(execute, rm);
		}

		@Override
		public void rollBack(RequestMonitor rm) {
			if (rollBack == null) {
				rm.done();
			} else {
				invoke(rollBack, rm);
			}
		}

		private void invoke(Method method, RequestMonitor rm) {
			try {
				method.invoke(ReflectionSequence.this, rm);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
