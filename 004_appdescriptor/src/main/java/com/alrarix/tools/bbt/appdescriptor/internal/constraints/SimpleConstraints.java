/*
 * Evaluates boolean constraints written in EMF annotation details as small path or comparison
 * expressions, acting as an EMF validation delegate. A constraint text may start with a
 * "{code|severity|blame path}" header. That header is split off and recorded under a
 * class-and-constraint key, and the rest is parsed into an expression cached under the same key.
 * Validation evaluates the cached expression against the object, while the code, severity and
 * blame lookups let a caller build a diagnostic for a failed constraint. The static helpers turn
 * literal operand text into typed values using the package's data types.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.constraints;

import com.alrarix.tools.bbt.appdescriptor.Localized;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class SimpleConstraints implements EValidator.ValidationDelegate {

	public static final String DELEGATE_URI = "http://www.alrarix.com/schemas/application/1.0/constraints"; //$NON-NLS-1$
	/**
	 * Groups: 1 numeric code, 2 severity word, 3 blame path, 4 remaining expression text; for
	 * "{3|warning|owner.name} size > 5" they are "3", "warning", "owner.name" and "size > 5", and
	 * since the header is optional, plain "size > 5" leaves groups 1 to 3 null.
	 */
	private final Pattern constraintPattern = Pattern.compile("(?:\\{\\s*(\\d+)\\s*(?:\\|\\s*(\\w+)\\s*(?:\\|\\s*([a-zA-Z_0-9. ]+)\\s*)?)?\\})?\\s*(.*)"); //$NON-NLS-1$
	/**
	 * Groups: 1 path, which may carry trailing spaces and is therefore trimmed, 2 operator
	 * characters, 3 operand text; for "size > 5" they are "size ", ">" and "5", and without an
	 * operator the whole text is a bare path.
	 */
	private final Pattern operatorExprPattern = Pattern.compile("([a-zA-Z_0-9. ]+)\\s*(?:([<!~=>]+)\\s*(.+))?"); //$NON-NLS-1$
	
	/**
	 * All four maps are keyed by key(owner, constraint); expressions is filled lazily by
	 * validation or findAndParseConstraint, while the other three are filled together by
	 * extractConstraintDetails.
	 */
	private Map<String, Expression<Boolean>> expressions = new HashMap<>();
	private Map<String, Integer> constraintCodes = new HashMap<>();
	private Map<String, Integer> constraintSeverities = new HashMap<>();
	/**
	 * Only constraints whose header names a blame path get an entry here.
	 */
	private Map<String, Expression<? extends EObject>> blames = new HashMap<>();

	/**
	 * Constructor for this class.
	 */
	public SimpleConstraints() {
		super();
	}
	
	/**
	 * Obtains the constraint expression evaluator instance for the
	 * {@code http://www.alrarix.com/schemas/application/1.0/constraints}
	 * validation delegate.
	 * 
	 * @return the instance, registered with the EValidator
	 */
	public static SimpleConstraints getInstance() {
		// Looks up the delegate registered under DELEGATE_URI; the cast expects that delegate to
		// be an instance of this class.
		return (SimpleConstraints) EValidator.ValidationDelegate.Registry.INSTANCE.getValidationDelegate(DELEGATE_URI);
	}

	@Override
	public boolean validate(EClass eClass, EObject eObject,
			Map<Object, Object> context, EOperation invariant,
			String expression) {
		
		// Invariant operations are keyed by the operation's name, the same way named constraints
		// are keyed by the constraint name.
		return checkExpression(eClass, eObject, invariant.getName(), expression);
	}

	@Override
	public boolean validate(EClass eClass, EObject eObject,
			Map<Object, Object> context, String constraint, String expression) {
		
		return checkExpression(eClass, eObject, constraint, expression);
	}

	@Override
	public boolean validate(EDataType eDataType, Object value,
			Map<Object, Object> context, String constraint, String expression) {
		
		// TODO Support constraints on EDataType
		return false;
	}

	//
	// Internal Implementation
	//
	
	private boolean checkExpression(EClass owner, EObject object, String constraint, String descriptor) {
		// A constraint whose text does not parse into a boolean expression reports as failed.
		boolean result = false;
		
		Expression<Boolean> expression = getExpression(owner, constraint, descriptor);
		if (expression != null) {
			result = expression.evaluate(object);
		}
		
		return result;
	}
	
	private Expression<Boolean> getExpression(EClass owner, String constraint, String descriptor) {
		String key = key(owner, constraint);
		Expression<Boolean> result = expressions.get(key);
		
		// The descriptor is parsed only on a cache miss, so a later call with different text for
		// the same key reuses the first parse.
		if (result == null) {
			// parse and cache
			descriptor = extractConstraintDetails(owner, key, descriptor);
			result = parse(owner, descriptor);
			expressions.put(key, result);
		}
		
		return result;
	}
	
	/**
	 * Returns null when the text does not match, or when a bare path does not lead to a Boolean or
	 * boolean value: a bare boolean attribute path is used directly, but a bare String path yields
	 * null.
	 */
	private Expression<Boolean> parse(EClass owner, String descriptor) {
		Expression<Boolean> result = null;
		
		Matcher m = operatorExprPattern.matcher(descriptor);
		if (m.matches()) {
			PathExpression<?> path = new PathExpression<>(owner, m.group(1).trim());
			
			if (m.group(2) == null) {
				// path expression to boolean attribute
				if ((path.getType() == Boolean.class) || (path.getType() == boolean.class)) {
					result = (Expression<Boolean>) path;
				}
			} else {
				String operator = m.group(2);
				String value = m.group(3).trim();
				
				// Only the operator form reaches here; the operand is handed over as unconverted
				// text together with the owner's EPackage.
				result = ComparisonExpression.create(owner.getEPackage(), path, operator, value);
			}
		}
		
		return result;
	}
	
	private static String key(EClass owner, String constraint) {
		// Class "Screen" and constraint "hasTitle" give "Screen_hasTitle"; String.valueOf turns a
		// null class name into "null".
		return String.valueOf(owner.getName()) + '_' + constraint;
	}
	
	/**
	 * Records code, severity and blame as a side effect and returns the expression text without
	 * its header, or null if the text does not match, since the pattern's "." does not cross line
	 * breaks.
	 */
	private String extractConstraintDetails(EClass owner, String key, String descriptor) {
		Matcher m = constraintPattern.matcher(descriptor);
		// Without a header the code stays -1 and is stored as 1023, while "{3}" is stored as 1027.
		int code = -1;
		int sev = Diagnostic.ERROR;
		String result = null;
		Expression<? extends EObject> blame = null;
		
		if (m.matches()) {
			if (m.group(1) != null) {
				code = Integer.parseInt(m.group(1));
			}
			
			if (m.group(2) != null) {
				// I don't care anything after the first four letters of the
				// severity spec ...
				String name = m.group(2).toLowerCase();
				// "Warning", "WARN" and "warnings" all give WARNING; an unknown word such as
				// "fatal" keeps ERROR.
				if (name.startsWith("warn")) { //$NON-NLS-1$
					sev = Diagnostic.WARNING;
				} else if (name.startsWith("info")) { //$NON-NLS-1$
					sev = Diagnostic.INFO;
				} // default is ERROR
			}
			
			if (m.group(3) != null) {
				blame = new PathExpression<>(owner, m.group(3).trim());
			}
			
			result = m.group(4);
		}
		
		// Because of the 1024 offset every parsed constraint gets a code of at least 1023, never
		// Diagnostic.OK.
		constraintCodes.put(key, 1024 + code);
		constraintSeverities.put(key, sev);
		if (blame != null) {
			blames.put(key, blame);
		}
		
		return result;
	}
	
	/**
	 * Parses the constraint from the class's annotation if validation has not done so yet; returns
	 * Diagnostic.OK when the class has no such constraint under DELEGATE_URI.
	 */
	public int getConstraintCode(EClass owner, String constraint) {
		String key = key(owner, constraint);
		Integer result = constraintCodes.get(key);
		
		if (result == null) {
			findAndParseConstraint(owner, constraint);
			result = constraintCodes.get(key);
		}
		
		return (result == null) ? Diagnostic.OK : result.intValue();
	}
	
	private void findAndParseConstraint(EClass owner, String constraint) {
		EAnnotation annotation = owner.getEAnnotation(DELEGATE_URI);
		if (annotation != null) {
			// Constraint texts are stored as annotation details keyed by constraint name.
			String details = annotation.getDetails().get(constraint);
			
			if (details != null) {
				String key = key(owner, constraint);
				expressions.put(key, parse(owner, extractConstraintDetails(owner, key, details)));
			}
		}
	}
	
	/**
	 * Does not parse on demand, so until validation or getConstraintCode has parsed the
	 * constraint, this returns the ERROR default even when the header says "warn".
	 */
	public int getConstraintSeverity(EClass owner, String constraint) {
		Integer result = constraintSeverities.get(key(owner, constraint));
		return (result == null) ? Diagnostic.ERROR : result.intValue();
	}
	
	/**
	 * Picks what a diagnostic should point at: without a blame path, the validated object. An
	 * EObject-typed path is evaluated to that object, and any other path gives its evaluateSetting
	 * result. A null outcome falls back to the validated object.
	 */
	public Object getBlame(EClass owner, String constraint, EObject object) {
		Expression<?> blame = blames.get(key(owner, constraint));
		
		Object result = (blame == null) ? object
				: (EObject.class.isAssignableFrom(blame.getType()))
				? blame.evaluate(object)
				: ((blame instanceof PathExpression<?>))
					? ((PathExpression<?>) blame).evaluateSetting(object)
					: object;

		return (result == null) ? object : result;
	}
	
	/**
	 * Returns the first classifier whose instance class is exactly the given class, searching
	 * Ecore's own package when the given one has none, and null if neither has one.
	 */
	public static EClassifier getEType(EPackage epackage, Class<?> type) {
		EClassifier result = null;
		
		for (EClassifier next : epackage.getEClassifiers()) {
			if (next.getInstanceClass() == type) {
				result = next;
				break;
			}
		}
		
		if ((result == null) && (epackage != EcorePackage.eINSTANCE)) {
			result = getEType(EcorePackage.eINSTANCE, type);
		}
		
		return result;
	}
	
	/**
	 * The literal null gives null, strings and Localized values are unquoted, and enums are looked
	 * up by constant name, where Enum.valueOf throws for an unknown name. Anything else goes
	 * through the matching EDataType's string conversion, for example "42" against int via Ecore's
	 * own types. Throws IllegalArgumentException when no data type matches.
	 */
	public static Object asType(EPackage epackage, Class<?> type, String value) {
		Object result;
		
		if (value.equals("null")) { //$NON-NLS-1$
			result = null;
		} else if ((type == String.class) || (type == Localized.class)) {
			result = unquote(value);
		} else if (type.isEnum()) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Object local = Enum.valueOf((Class<Enum>) type, value);
			result = local;
		} else {
			EClassifier eType = getEType(epackage, type);
			if (!(eType instanceof EDataType)) {
				throw new IllegalArgumentException("Unsupported data type: " + value); //$NON-NLS-1$
			}
			
			result = EcoreUtil.createFromString((EDataType) eType, value);
		}
		
		return result;
	}
	
	/**
	 * Strips one matching pair of double quotes, single quotes or slashes, so "'abc'" becomes
	 * "abc" while "'abc" or a lone "'" is returned as is.
	 */
	public static String unquote(String string) {
		String result = string;
		int length = string.length();
		
		if (length >= 2) {
			char ch = string.charAt(0);
			switch (ch) {
			case '"':
			case '\'':
			case '/':
				if (string.charAt(length - 1) == ch) {
					result = string.substring(1, length - 1);
				}
				break;
			default:
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the classifier's default value, or null when no classifier maps to the class.
	 */
	public static Object getDefaultValue(EPackage epackage, Class<?> type) {
		EClassifier eType = getEType(epackage, type);
		return (eType == null) ? null : eType.getDefaultValue();
	}
}
