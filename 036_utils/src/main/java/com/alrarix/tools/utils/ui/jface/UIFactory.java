package com.alrarix.tools.utils.ui.jface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.alrarix.tools.utils.collect.Block;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.primitives.Primitives;

/**
 * Builds forms of SWT controls and JFace viewers on grid layouts. Controls go into the composite on
 * top of a stack, which {@link #composite(int)} and {@link #groupBox(String, int)} push and
 * {@link #pop()} pops. Every change of a control runs the control's own callback, then the
 * factory's callback.
 */
public class UIFactory {

	/** A factory callback that does nothing. */
	public static final Block<Object> DEFAULT_CALLBACK = input -> {
	};

	/** A combo filter that keeps every element. */
	public static final Predicate<Object> NO_FILTER = Predicates.alwaysTrue();

	/**
	 * The data key under which a checkbox holds its dependent controls. The class-name prefix
	 * keeps it apart from other setData keys.
	 */
	private static final String DEPENDENTS = UIFactory.class.getName() + ".dependents"; //$NON-NLS-1$

	/**
	 * The bottom entry is the parent given to on(). Pop only what composite() and groupBox()
	 * pushed, since on an empty stack top() returns null.
	 */
	private final Deque<Composite> parents = new ArrayDeque<>();
	private final Block<Object> callback;

	private UIFactory(Composite parent, Block<Object> callback) {
		parents.push(parent);
		this.callback = callback;
	}

	public static UIFactory on(Composite parent, Block<Object> callback) {
		return new UIFactory(parent, callback);
	}

	/**
	 * A block applied to a checkbox's initial state when the control is made, and on every change,
	 * so that a model follows the control from the start.
	 */
	public abstract static class SyncBlock<T> implements Block<T> {
		/**
		 * Final, so subclasses put their work in doApply(). The class also serves as a marker that
		 * checkbox() tests for.
		 */
		@Override
		public final void apply(T input) {
			doApply(input);
		}

		protected abstract void doApply(T input);
	}

	/** A block calling a method without parameters of the target, which may be non-public. */
	public static Block<Object> callback(Object target, String method) {
		// The method is looked up once, when the block is made, so a missing method fails here
		// with IllegalArgumentException rather than on the first change.
		final Method m = findMethod(target.getClass(), method, null);
		// The input is ignored.
		return input -> invoke(m, target);
	}

	/** A block calling a one-parameter method of the target with the input; primitives are unboxed. */
	public static <T> Block<T> callback(Object target, String method, Class<T> type) {
		final Method m = findMethod(target.getClass(), method, type);
		return input -> invoke(m, target, input);
	}

	/**
	 * Searches the class and then its superclasses, but not interfaces. Declared methods include
	 * private ones, and the first match by name and parameter wins. Because the order of declared
	 * methods is not specified, the choice among several matching overloads is not fixed. A
	 * wrapped primitive parameter matches, so setCount(int) is found with Integer.class.
	 */
	private static Method findMethod(Class<?> type, String name, Class<?> argType) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method next : c.getDeclaredMethods()) {
				Class<?>[] params = next.getParameterTypes();
				if (next.getName().equals(name) && (argType == null ? params.length == 0
						: params.length == 1 && Primitives.wrap(params[0]).isAssignableFrom(argType))) {
					next.setAccessible(true);
					return next;
				}
			}
		}
		throw new IllegalArgumentException("No method " + name + " in " + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void invoke(Method method, Object target, Object... args) {
		try {
			// Unboxes the input for primitive parameters. A null input for a primitive parameter
			// throws IllegalArgumentException.
			method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// Callers see the method's own runtime exception. Checked exceptions and errors come
			// wrapped in IllegalStateException.
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives every control a fresh default GridData, replacing any it had, so that hfill(), span()
	 * and the indents have an object to change.
	 */
	private <C extends Control> C add(C control) {
		control.setLayoutData(new GridData());
		return control;
	}

	/**
	 * The control's own callback, which may be null, runs before the factory callback; the factory
	 * callback receives the control.
	 */
	private <T> void changed(Block<? super T> own, T value, Control control) {
		if (own != null) {
			own.apply(value);
		}
		callback.apply(control);
	}

	private Composite top() {
		return parents.peek();
	}

	/** A composite with a grid of the given number of columns, pushed as the current parent. */
	public Composite composite(int columns) {
		// Added to the current parent before being pushed, so the controls that follow go inside
		// it.
		Composite result = add(new Composite(top(), SWT.NONE));
		result.setLayout(new GridLayout(columns, false));
		parents.push(result);
		return result;
	}

	/** A titled group with a grid of the given number of columns, pushed as the current parent. */
	public Group groupBox(String title, int columns) {
		Group result = add(new Group(top(), SWT.NONE));
		result.setText(title);
		result.setLayout(new GridLayout(columns, false));
		parents.push(result);
		return result;
	}

	/** Pops the current parent and returns it. */
	public Composite pop() {
		return parents.pop();
	}

	public Label label(String text) {
		Label result = add(new Label(top(), SWT.NONE));
		result.setText(text);
		return result;
	}

	/** An empty label filling a grid cell. */
	public Label blank() {
		return label(""); //$NON-NLS-1$
	}

	public Text text(String initial) {
		return text(initial, null);
	}

	/** A text field whose callback receives the text on every change. */
	public Text text(String initial, final Block<? super String> onChange) {
		final Text result = add(new Text(top(), SWT.BORDER));
		result.setText(initial);
		// The listener is added after the initial text is set, so the initial value does not
		// trigger the callbacks.
		result.addModifyListener(e -> changed(onChange, result.getText(), result));
		return result;
	}

	/** A push button whose callback receives the button when pressed. */
	public Button button(String text, final Block<? super Button> onPress) {
		final Button result = add(new Button(top(), SWT.PUSH));
		result.setText(text);
		result.addListener(SWT.Selection, e -> changed(onPress, result, result));
		return result;
	}

	/** A checkbox whose callback receives its state on every change (and at once for a {@link SyncBlock}). */
	public Button checkbox(String text, boolean checked, final Block<? super Boolean> onChange) {
		final Button result = add(new Button(top(), SWT.CHECK));
		result.setText(text);
		result.setSelection(checked);
		result.addListener(SWT.Selection, e -> {
			// Dependents are updated before the callbacks run, so the callbacks see the new
			// enablement.
			updateEnablement(result);
			changed(onChange, result.getSelection(), result);
		});
		// Only a SyncBlock gets the initial state, applied directly without the factory callback.
		// A null onChange is skipped.
		if (onChange instanceof SyncBlock) {
			onChange.apply(checked);
		}
		return result;
	}

	/**
	 * A combo viewer showing the elements that the data source gives for the viewer's input and
	 * the filter keeps.
	 */
	public <T> ComboViewer combo(final IDataSource<T> source, final Predicate<? super T> filter, boolean readOnly) {
		// The filter is applied whenever the viewer asks for elements, that is, on setInput and on
		// refresh.
		final ComboViewer result = new ComboViewer(top(), SWT.DROP_DOWN | (readOnly ? SWT.READ_ONLY : SWT.NONE));
		add(result.getControl());
		result.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				List<T> elements = new ArrayList<>();
				for (T next : source.getElements(input)) {
					if (filter.apply(next)) {
						elements.add(next);
					}
				}
				return elements.toArray();
			}
		});
		result.setLabelProvider(new LabelProvider() {
			@SuppressWarnings("unchecked")
			@Override
			public String getText(Object element) {
				return source.getText((T) element);
			}
		});
		// A combo has no callback of its own; only the factory callback runs, with the control.
		result.addSelectionChangedListener(e -> changed(null, null, result.getControl()));
		return result;
	}

	/**
	 * Reuses the control's GridData, so helpers compose: hfill(span(2, c)) changes one object.
	 * Layout data of any other type is replaced.
	 */
	private static GridData data(Control control) {
		Object data = control.getLayoutData();
		if (data instanceof GridData) {
			return (GridData) data;
		}
		GridData result = new GridData();
		control.setLayoutData(result);
		return result;
	}

	private static GridLayout layout(Composite composite) {
		// Only for composites with a GridLayout; any other layout throws ClassCastException.
		return (GridLayout) composite.getLayout();
	}

	/** Lets a control fill and grab the horizontal space of its cell. */
	public static <C extends Control> C hfill(C control) {
		data(control).horizontalAlignment = SWT.FILL;
		data(control).grabExcessHorizontalSpace = true;
		return control;
	}

	/** Lets a viewer's control fill and grab the horizontal space of its cell. */
	public static <V extends Viewer> V hfill(V viewer) {
		hfill(viewer.getControl());
		return viewer;
	}

	/** Lets a control span columns. */
	public static <C extends Control> C span(int columns, C control) {
		data(control).horizontalSpan = columns;
		return control;
	}

	public static <C extends Control> C leftIndent(C control, int pixels) {
		data(control).horizontalIndent = pixels;
		return control;
	}

	public static <C extends Control> C topIndent(C control, int pixels) {
		data(control).verticalIndent = pixels;
		return control;
	}

	/** Sets a grid composite's spacing between cells; a negative value keeps the current one. */
	public static <C extends Composite> C spacing(C composite, int horizontal, int vertical) {
		if (horizontal >= 0) {
			layout(composite).horizontalSpacing = horizontal;
		}
		if (vertical >= 0) {
			layout(composite).verticalSpacing = vertical;
		}
		return composite;
	}

	/** Removes a grid composite's margins. */
	public static <C extends Composite> C noMargins(C composite) {
		layout(composite).marginWidth = 0;
		layout(composite).marginHeight = 0;
		return composite;
	}

	/** Disables the dependent controls while the checkbox is checked. */
	public static void tieDisablement(Button checkbox, Control... dependents) {
		// A later call replaces the dependents of an earlier one. The tie is applied at once.
		checkbox.setData(DEPENDENTS, dependents);
		updateEnablement(checkbox);
	}

	/** Applies a {@link #tieDisablement} tie again, after the checkbox was set by the program. */
	public static void updateEnablement(Button checkbox) {
		// A checkbox without a tie is left alone.
		Control[] dependents = (Control[]) checkbox.getData(DEPENDENTS);
		if (dependents != null) {
			for (Control next : dependents) {
				next.setEnabled(!checkbox.getSelection());
			}
		}
	}
}
