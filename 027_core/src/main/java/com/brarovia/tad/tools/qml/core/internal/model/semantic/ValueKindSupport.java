/*
 * Converts between property value expressions in the parsed syntax tree and design-time value
 * objects, with one support object for each SimpleValueKind. getFor picks the support for a kind.
 * The caller tests an expression with isMatchingSimpleValue, turns it into a value with
 * parseSimpleValue, checks an arbitrary object with isValidSimpleValue, and turns a value back
 * into an expression with createSimpleASTExpression. Most structured kinds test a match by running
 * the full parse and checking for a non-null result, so matching and parsing cannot disagree.
 * Shared private helpers recognise fixed dotted names, enum-valued names, numeric literals and
 * decoded string literals.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.ColorHolder;
import com.brarovia.tad.tools.qml.core.model.ColorHolder.ColorKind;
import com.brarovia.tad.tools.qml.core.model.EasingCurveHolder;
import com.brarovia.tad.tools.qml.core.model.EasingCurveHolder.StockCurveKind;
import com.brarovia.tad.tools.qml.core.model.PaintHolder;
import com.brarovia.tad.tools.qml.core.model.PaintHolder.SystemPaintKind;
import com.brarovia.tad.tools.qml.core.model.RectHolder;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.core.model.SizeHolder;
import com.brarovia.tad.tools.qml.core.model.StringHolder;
import com.brarovia.tad.tools.qml.core.model.TextStyleHolder;
import com.brarovia.tad.tools.qml.core.model.TextStyleHolder.SystemTextStyleKind;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTBoolean;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTNull;
import com.brarovia.tad.tools.qml.parser.ast.ASTNumber;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;

/**
 * The constructor is private, so the only subclasses are the nested classes in this file. They are
 * all stateless apart from the class they pass up, which is why one instance per kind can be
 * shared.
 */
public abstract class ValueKindSupport<T> {
	
	/**
	 * Singletons returned by getFor. Several kinds share one behaviour, so the number of fields is
	 * smaller than the number of enum cases.
	 */
	private static final ValueKindSupport<?> NULL = new NullValueKindSupport();
	private static final ValueKindSupport<?> BOOL = new BoolValueKindSupport();
	/**
	 * DATE gets the general support, which never matches any expression. Dates are therefore never
	 * parsed from literals here.
	 */
	private static final ValueKindSupport<?> DATE = new GeneralValueKindSupport();
	private static final ValueKindSupport<?> INT = new IntValueKindSupport();
	private static final ValueKindSupport<?> NUMBER = new NumberValueKindSupport();
	private static final ValueKindSupport<?> REAL = new NumberValueKindSupport(); // real is same as number?!?
	private static final ValueKindSupport<?> STRING = new StringValueKindSupport();
	
	private static final ValueKindSupport<?> RECT = new RectValueKindSupport();
	private static final ValueKindSupport<?> SIZE = new SizeValueKindSupport();
	private static final ValueKindSupport<?> PAINT = new PaintValueKindSupport();
	private static final ValueKindSupport<?> COLOR = new ColorValueKindSupport();
	private static final ValueKindSupport<?> EASING_CURVE = new EasingCurveValueKindSupport();
	private static final ValueKindSupport<?> TEXT_STYLE = new TextStyleValueKindSupport();

	/**
	 * One instance serves URL, QDATETIME and QTIME. All three are kept as plain decoded string
	 * literals, with no StringHolder wrapper and no qsTr form.
	 */
	private static final ValueKindSupport<?> GENERIC_STRING = new GenericStringValueKindSupport();
	/**
	 * Like DATE, these kinds never match an expression, and their other methods throw if called.
	 */
	private static final ValueKindSupport<?> IMAGE_PAINT = new GeneralValueKindSupport();
	private static final ValueKindSupport<?> QBYTE_ARRAY = new GeneralValueKindSupport();
	private static final ValueKindSupport<?> QVARIANT = new GeneralValueKindSupport();
	
	/**
	 * Lookup only: each call returns the same shared instance for a kind, so callers must not
	 * expect a fresh object. Several cases map to the same instance, for example URL and QTIME
	 * both return GENERIC_STRING.
	 */
	public static ValueKindSupport<?> getFor(SimpleValueKind kind){
		switch(kind){
			case NULL:{
				return NULL;
			}
			case BOOL:{
				return BOOL;
			}
			case REAL:{
				return REAL;
			}
			case INT:{
				return INT;
			}
			case NUMBER:{
				return NUMBER;
			}
			case STRING:{
				return STRING;
			}
			case URL:{
				return GENERIC_STRING;
			}
			case DATE:{
				return DATE;
			}
			case QDATETIME:{
				return GENERIC_STRING;
			}
			case QTIME:{
				return GENERIC_STRING;
			}
			case QBYTEARRAY:{
				return QBYTE_ARRAY;
			}
			case RECT:{
				return RECT;
			}
			case SIZE:{
				return SIZE;
			}
			case PAINT:{
				return PAINT;
			}
			case IMAGE_PAINT:{
				return IMAGE_PAINT;
			}
			case COLOR:{
				return COLOR;
			}
			case EASING_CURVE:{
				return EASING_CURVE;
			}
			case TEXT_STYLE:{
				return TEXT_STYLE;
			}
			case VARIANT:{
				return QVARIANT;
			}
			// Any enum constant not listed above ends up here, so adding a SimpleValueKind
			// constant without adding a case makes getFor throw for it.
			default:{
				throw QMLCorePlugin.error("Unknown SimpleValueKind: " + kind);
			}
		}
	}


	/**
	 * Set once by each subclass constructor to the Java type its parse method produces, for
	 * example Boolean.class for the bool support.
	 */
	private Class<T> designTimeClass;
	
	private ValueKindSupport(Class<T> designTimeClass) {
		this.designTimeClass = designTimeClass;
	}


	/**
	 * Checks if the simple reference is possibly valid
	 * @param astExpression the simple reference to be checked 
	 * @return true if the expression can be parsed as this kind, false otherwise
	 */
	public abstract boolean isMatchingSimpleValue(ASTExpression astExpression);

	/**
	 * Parses the simple reference into corresponding {@link SimpleValueKind} object
	 * @param astExpression the simple reference to be parsed
	 * @return the design time representation
	 */
	public abstract T parseSimpleValue(ASTExpression astExpression);

	
	/**
	 * Checks if the simple value object is valid and compatible with {@link SimpleValueKind} kind
	 * @param value the simple value object to be checked
	 * @return true if compatible, false otherwise
	 */
	public abstract boolean isValidSimpleValue(Object value);
	
	/**
	 * Creates AST expression from the simple value object
	 * @param value the simple value object 
	 * @return the corresponding {@link ASTExpression} object
	 */
	public abstract ASTExpression createSimpleASTExpression(T value);

	///////////////////////////////////////////////////////////////////////////
	// SUPPORT METHODS
	///////////////////////////////////////////////////////////////////////////
	private static final String parseAsIndirectReferenceOrNull(ASTQualifiedName name, String requiredSecondPart){
		// Accepts only a two-part name whose second part equals requiredSecondPart, and returns
		// the first part. For example, "bg.imagePaint" with "imagePaint" yields "bg", while
		// "a.b.imagePaint" or "bg.style" yields null. A null name also yields null.
		if(name != null && name.getPartNum() == 2 && requiredSecondPart.equals(name.getPart(1))){
			return name.getPart(0);
		}
		return null;
	}
	
	/**
	 * Matches names of the form fixedParts followed by one enum constant name. The name must be
	 * non-null, because its part count is read before any null check.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final <T extends Enum<T>> T parseQualifiedNameForEnum(ASTQualifiedName name, T[] enumValues, String ... parts){
		// For parts ("SystemDefaults", "Paints"), fixedLen is 2, so only a three-part name can
		// match.
		int fixedLen = parts.length;

		// check name has correct amount of parts...
		if(name.getPartNum() != fixedLen + 1){
			return null;
		}

		// check fixed parts are correct...
		for(int i = 0; i < fixedLen; ++i){
			if(!TypeUtil.equals(name.getPart(i), parts[i])){
				return null;
			}
		}

		// now extract the enum part and try all values
		String enumName = name.getPart(fixedLen);
		// The last part is compared against each constant's name() in declaration order. The first
		// equal one wins, and with no match the method returns null.
		for(T e : enumValues){
			if(TypeUtil.equals(e.name(), enumName)){
				return e;
			}
		}
		
		// we couldn't find the desired enum value
		return null;
	}
	
	
	/**
	 * Returns null rather than throwing, both when the expression is not a number literal and when
	 * its text does not parse as a double. Callers can then treat any non-numeric argument, such
	 * as a variable name, as a failed match.
	 */
	private static Double parseAsDouble(ASTExpression astExpression) {
		if(astExpression instanceof ASTNumber){
			String value = ((ASTNumber)astExpression).getValue();
			if(value != null){
				try {
					return Double.parseDouble(value);
				} catch (NumberFormatException e) {
					// parse error
				}
			}
		}
		return null;
	}

	/**
	 * Returns the decoded content of a string literal, or null if the expression is not a string
	 * literal, has no text, or decoding throws NumberFormatException. A null result therefore
	 * always means "not a usable string".
	 */
	private static String parseAsString(ASTExpression astExpression) {
		if(astExpression instanceof ASTString) {
			String value = ((ASTString)astExpression).getValue();
			if(value != null){
				try {
					return ASTString.decode(value);
				} catch (NumberFormatException e) {
					// parse error
				}
			}
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////////////
	// VALUE KIND SUPPORT for various kinds
	///////////////////////////////////////////////////////////////////////////
	private static class GeneralValueKindSupport extends ValueKindSupport<Object> {

		/**
		 * Used for DATE, IMAGE_PAINT, QBYTEARRAY and VARIANT.
		 */
		private GeneralValueKindSupport() {
			super(Object.class);
		}

		/**
		 * Never matches, so a caller that tests with this method before parsing never reaches the
		 * throwing methods below.
		 */
		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {
			return false;
		}

		@Override
		public Object parseSimpleValue(ASTExpression astExpression) {
			// Reaching this means the caller parsed without first testing isMatchingSimpleValue,
			// which always returns false here.
			throw QMLCorePlugin.error("Should not be called");
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			throw QMLCorePlugin.error("Should not be called");
		}

		@Override
		public ASTExpression createSimpleASTExpression(Object value) {
			throw QMLCorePlugin.error("Should not be called");
		}
		
	}
	
	private static class NullValueKindSupport extends ValueKindSupport<Object> {

		private NullValueKindSupport() {
			super(Object.class);
		}

		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {
			// Only the null literal matches. Any other expression, including an empty string, does
			// not.
			return astExpression instanceof ASTNull;
		}

		@Override
		public Object parseSimpleValue(ASTExpression astExpression) {
			// The parsed value for the null kind is Java null itself, whatever expression is
			// passed in.
			return null;
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			// The reverse of the general rule: only null is valid here, and every non-null object
			// is rejected.
			if(value == null){
				return true;
			}
			return false;
		}

		@Override
		public ASTExpression createSimpleASTExpression(Object value) {
			// The value argument is ignored, since the only valid value is null.
			return new ASTNull();
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////
			
	private static class BoolValueKindSupport extends ValueKindSupport<Boolean> {

		private BoolValueKindSupport() {
			super(Boolean.class);
		}

		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {
			// Only a boolean literal matches. A string such as "true" or a number does not.
			return astExpression instanceof ASTBoolean;
		}

		@Override
		public Boolean parseSimpleValue(ASTExpression astExpression) {
			// A null expression gives null. Any expression that is not an ASTBoolean fails the
			// cast, so callers should test with isMatchingSimpleValue first.
			if(astExpression == null){
				return null;
			}
			return ((ASTBoolean)astExpression).getValue();
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			return value instanceof Boolean;
		}

		@Override
		public ASTExpression createSimpleASTExpression(Boolean value) {
			return new ASTBoolean(value);
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	private static class IntValueKindSupport extends ValueKindSupport<Integer> {

		private IntValueKindSupport() {
			super(Integer.class);
		}

		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {
			// Matches only number literals whose text parses as an int. For example, "42" matches,
			// while "1.5" or a value beyond the int range does not; NUMBER would still accept
			// "1.5".
			if(astExpression instanceof ASTNumber){
				ASTNumber  number = (ASTNumber)astExpression;
				String value = number.getValue();
				if(value != null){
					try {
						Integer.parseInt(value);
						return true;
					} catch (NumberFormatException e) {
						// parse error
					}
				}
			}
			return false;
		}

		@Override
		public Integer parseSimpleValue(ASTExpression astExpression) {
			// A null expression yields null. Otherwise the expression must be a number literal, as
			// in the cast below, so a match test is expected beforehand.
			if(astExpression == null){
				return null;
			}
			String value = ((ASTNumber)astExpression).getValue();
			try {
				// Unlike the match test, a parse failure here is not swallowed: it is rethrown as
				// a plugin error.
				return Integer.valueOf(value);
			} catch (NumberFormatException e) {
				// parse error
				throw QMLCorePlugin.error(e);
			}
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			return value instanceof Integer;
		}

		@Override
		public ASTExpression createSimpleASTExpression(Integer value) {
			// Builds a number literal from the int value. A null value would fail on unboxing.
			return new ASTNumber(value.intValue());
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	private static class NumberValueKindSupport extends ValueKindSupport<Number> {

		private NumberValueKindSupport() {
			super(Number.class);
		}

		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {
			// Same pattern as the int test, but with double parsing, so both "42" and "1.5" match.
			// Only number literals are considered.
			if(astExpression instanceof ASTNumber){
				ASTNumber  number = (ASTNumber)astExpression;
				String value = number.getValue();
				if(value != null){
					try {
						Double.parseDouble(value);
						return true;
					} catch (NumberFormatException e) {
						// parse error
					}
				}
			}
			return false;
		}

		@Override
		public Number parseSimpleValue(ASTExpression astExpression) {
			if(astExpression == null){
				return null;
			}			
			// Assumes a number literal, as with the int kind. A null expression returns null, and
			// text that does not parse is rethrown as a plugin error.
			String value = ((ASTNumber)astExpression).getValue();
			try {
				// Always yields a Double, even for integral text such as "3".
				return Double.valueOf(value);
			} catch (NumberFormatException e) {
				// parse error - thrown
				throw QMLCorePlugin.error(e);
			}
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			return value instanceof Number;
		}

		@Override
		public ASTExpression createSimpleASTExpression(Number value) {
			// Any Number subtype is written through its double value, so an Integer 3 is passed as
			// 3.0.
			return new ASTNumber(value.doubleValue());
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////
	private static class StringValueKindSupport extends ValueKindSupport<StringHolder> {

		private StringValueKindSupport() {
			super(StringHolder.class);
		}

		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {
			// Defined through the parse below: an expression matches exactly when it yields a
			// StringHolder.
			return parseSimpleValue(astExpression) != null;
		}

		@Override
		public StringHolder parseSimpleValue(ASTExpression astExpression) {
			// STRING
			{
				// A plain string literal is tried first and becomes a STRING holder.
				String value = parseAsString(astExpression);
				if(value != null){
					return new StringHolder(StringHolder.Kind.STRING, value);
				}
			}
			
			// LOCALIZED_STRING
			if(astExpression instanceof ASTMethodInvocation){
				// Only a call to the simple name qsTr counts. A qualified call such as
				// "x.qsTr(...)" is not an ASTSimpleName and does not match.
				ASTMethodInvocation methodInvocation = (ASTMethodInvocation)astExpression;
				ASTExpression method = methodInvocation.getMethod();
				if(method instanceof ASTSimpleName){
					ASTSimpleName methodName = (ASTSimpleName)method;
					if(TypeUtil.equals(methodName.getID(), "qsTr")){
						ASTList<ASTExpression> args = methodInvocation.getArgs();
						// Exactly one argument, which must itself be a decodable string literal.
						// For example, qsTr("Hi") gives LOCALIZED_STRING "Hi", while qsTr("a",
						// "b") or qsTr(name) give null.
						if(args != null && args.size() == 1){
							String localizedValue = parseAsString(args.get(0));
							if(localizedValue != null){
								return new StringHolder(StringHolder.Kind.LOCALIZED_STRING, localizedValue);
							}
						}
					}
				}
			}
			
			// nothing found
			return null;
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			return value instanceof StringHolder;
		}

		@Override
		public ASTExpression createSimpleASTExpression(StringHolder value) {
			// Inverse of the parse: a STRING holder becomes a string literal, and a
			// LOCALIZED_STRING holder is wrapped back in a one-argument qsTr call.
			switch(value.getKind()){
				case STRING:{
					return ASTString.valueOf(value.getValueString());
				}
				case LOCALIZED_STRING:{
					return new ASTMethodInvocation(new ASTSimpleName("qsTr"), new ASTExpression[]{ ASTString.valueOf(value.getValueString()) });
				}
				default:{
					throw QMLCorePlugin.error("Unknown StringHolder.Kind: " + value.getKind());
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////

	private static class GenericStringValueKindSupport extends ValueKindSupport<String> {

		private GenericStringValueKindSupport() {
			super(String.class);
		}

		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {
			// Looser than the parse: any string literal with non-null text matches, even one whose
			// decoding would throw. For such text, parseSimpleValue returns null after a match.
			if(astExpression instanceof ASTString){
				ASTString string = (ASTString)astExpression;
				if(string.getValue() != null){
					return true;
				}
			}
			return false;
		}

		@Override
		public String parseSimpleValue(ASTExpression astExpression) {
			// Returns the decoded string, or null, as described for parseAsString.
			return parseAsString(astExpression);
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			return value instanceof String;
		}

		@Override
		public ASTExpression createSimpleASTExpression(String value) {
			return ASTString.valueOf(value);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	
	private static class RectValueKindSupport extends ValueKindSupport<RectHolder> {

		private RectValueKindSupport() {
			super(RectHolder.class);
		}

		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {
			// Matches exactly when the parse below yields a RectHolder.
			return parseSimpleValue(astExpression) != null;
		}

		@Override
		public RectHolder parseSimpleValue(ASTExpression astExpression) {
			// FLOAT_RECT_ARRAY: Qt.rect(x,y,w,h)
			if(astExpression instanceof ASTMethodInvocation){
				ASTMethodInvocation methodInvocation = (ASTMethodInvocation)astExpression;
				ASTExpression method = methodInvocation.getMethod();
				if(method instanceof ASTQualifiedName){
					ASTQualifiedName methodName = (ASTQualifiedName)method;
					// The callee must be exactly the two-part name Qt.rect.
					if(methodName.getPartNum() == 2 && TypeUtil.equals(methodName.getPart(0), "Qt") && TypeUtil.equals(methodName.getPart(1), "rect")){
						ASTList<ASTExpression> args = methodInvocation.getArgs();
						// Exactly four arguments. For example, Qt.rect(0, 0, 10, 20) gives a
						// FLOAT_RECT_ARRAY rectangle with x = 0, y = 0, w = 10 and h = 20, while
						// three or five arguments give null.
						if(args != null && args.size() == 4){
							// get all floats and check value
							Double f0 = parseAsDouble(args.get(0));
							Double f1 = parseAsDouble(args.get(1));
							Double f2 = parseAsDouble(args.get(2));
							Double f3 = parseAsDouble(args.get(3));
							// Every argument must be a numeric literal. A single variable or
							// expression argument makes the whole call fail to match.
							if(f0 != null && f1 != null && f2 != null && f3 != null){
								return new RectHolder(f0, f1, f2, f3);
							}
						}
					}
				}
			}
			// RECT_STRING
			else if(astExpression instanceof ASTString){
				// Any string literal is accepted here as RECT_STRING. Its decoded content is not
				// checked, so the RectHolder receives whatever the string holds.
				String value = ((ASTString)astExpression).getValue();
				value = ASTString.decode(value);
				return new RectHolder(value);
			}
			
			// nothing found
			return null;
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			return value instanceof RectHolder;
		}

		@Override
		public ASTExpression createSimpleASTExpression(RectHolder value) {
			switch(value.getKind()){
				case FLOAT_RECT_ARRAY:{
					// Arguments are written in x, y, w, h order, matching the order the parse
					// reads them in.
					return new ASTMethodInvocation(new ASTQualifiedName("Qt","rect"), new ASTExpression[]{ 	new ASTNumber(value.getFloatRectX()),
																									new ASTNumber(value.getFloatRectY()),
																									new ASTNumber(value.getFloatRectW()),
																									new ASTNumber(value.getFloatRectH()), });
				}
				case RECT_STRING:{
					return ASTString.valueOf(value.getRectString());
				}
				default:{
					throw QMLCorePlugin.error("Unknown RectHolderKind: " + value.getKind());
				}
			}
		}
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////
	
	private static class SizeValueKindSupport extends ValueKindSupport<SizeHolder> {

		private SizeValueKindSupport() {
			super(SizeHolder.class);
		}

		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {
			return parseSimpleValue(astExpression) != null;
		}

		@Override
		public SizeHolder parseSimpleValue(ASTExpression astExpression) {
			// Qt.size(x,y)
			if(astExpression instanceof ASTMethodInvocation){
				ASTMethodInvocation methodInvocation = (ASTMethodInvocation)astExpression;
				ASTExpression method = methodInvocation.getMethod();
				if(method instanceof ASTQualifiedName){
					ASTQualifiedName methodName = (ASTQualifiedName)method;
					// Same scheme as rectangles, but with the callee Qt.size and exactly two
					// numeric arguments. For example, Qt.size(100, 50) gives width 100 and height
					// 50.
					if(methodName.getPartNum() == 2 && TypeUtil.equals(methodName.getPart(0), "Qt") && TypeUtil.equals(methodName.getPart(1), "size")){
						ASTList<ASTExpression> args = methodInvocation.getArgs();
						if(args != null && args.size() == 2){
							// get all floats and check value
							Double f0 = parseAsDouble(args.get(0));
							Double f1 = parseAsDouble(args.get(1));
							if(f0 != null && f1 != null){
								return new SizeHolder(f0, f1);
							}
						}
					}
				}
			}
			// SIZE_STRING
			else if(astExpression instanceof ASTString){
				// As with rectangles, any string literal becomes a SIZE_STRING holder without its
				// content being checked.
				String value = ((ASTString)astExpression).getValue();
				value = ASTString.decode(value);
				return new SizeHolder(value);
			}
			
			// nothing found
			return null;
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			return value instanceof SizeHolder;
		}

		@Override
		public ASTExpression createSimpleASTExpression(SizeHolder value) {
			switch(value.getKind()){
				case FLOAT_SIZE_ARRAY:{
					// Writes width then height, matching the argument order read by the parse.
					return new ASTMethodInvocation(new ASTQualifiedName("Qt","size"), new ASTExpression[]{ 	new ASTNumber(value.getFloatSizeW()),
																											new ASTNumber(value.getFloatSizeH()), });
				}
				case SIZE_STRING:{
					return ASTString.valueOf(value.getSizeString());
				}
				default:{
					throw QMLCorePlugin.error("Unknown RectHolderKind: " + value.getKind());
				}
			}
		}
	}
	

	///////////////////////////////////////////////////////////////////////////
	
	private static class PaintValueKindSupport extends ValueKindSupport<PaintHolder> {

		private PaintValueKindSupport() {
			super(PaintHolder.class);
		}

		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {	
			// Matches exactly when the parse below yields a PaintHolder. Only dotted names are
			// considered.
			return parseSimpleValue(astExpression) != null;
		}

		@Override
		public PaintHolder parseSimpleValue(ASTExpression astExpression) {
			// SystemDefaults.Paints.?
			if(astExpression instanceof ASTQualifiedName){
				ASTQualifiedName name = (ASTQualifiedName)astExpression;
				
				// SYSTEM_PAINT
				{
					// System paints need exactly three parts: SystemDefaults.Paints followed by a
					// SystemPaintKind constant name.
					SystemPaintKind systemPaintKind = parseQualifiedNameForEnum(name, SystemPaintKind.values(), "SystemDefaults", "Paints");
					if(systemPaintKind != null){
						return new PaintHolder(systemPaintKind);
					}
				}

				// INDIRECT_REFERENCE
				{
					// Tried only after the system form fails. A two-part name such as
					// "bg.imagePaint" becomes an indirect reference to "bg". The three-part system
					// names can never satisfy the two-part check, so the order does not change
					// results.
					String indirectReference = parseAsIndirectReferenceOrNull(name, "imagePaint");
					if(indirectReference != null){
						return new PaintHolder(indirectReference);
					}
				}
			}
			
			// nothing found
			return null;
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			return value instanceof PaintHolder;
		}

		@Override
		public ASTExpression createSimpleASTExpression(PaintHolder value) {
			switch(value.getKind()){
				case SYSTEM_PAINT:{
					// Rebuilds the three-part name from the enum constant's name(), which is the
					// exact string the parse compares against.
					return new ASTQualifiedName("SystemDefaults", "Paints", value.getSystemKind().name());
				}
				case INDIRECT_REFERENCE:{
					// Puts the stored reference back as the first part, in front of the fixed
					// "imagePaint".
					return new ASTQualifiedName(value.getIndirectReferenceString(), "imagePaint");
				}
				default:{
					throw QMLCorePlugin.error("Unknown ImagePaintHolder.Kind: " + value.getKind());
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////

	private static class ColorValueKindSupport extends ValueKindSupport<ColorHolder> {

		private ColorValueKindSupport() {
			super(ColorHolder.class);	
		}

		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {
			return parseSimpleValue(astExpression) != null;
		}

		@Override
		public ColorHolder parseSimpleValue(ASTExpression astExpression) {
			// Color.?
			if(astExpression instanceof ASTQualifiedName){
				
				//		COLOR
				{
					ASTQualifiedName name = (ASTQualifiedName)astExpression;
					// Named colours are two-part names: Color followed by a ColorKind constant
					// name.
					ColorKind colorKind = parseQualifiedNameForEnum(name, ColorKind.values(), "Color");
					if(colorKind != null){
						return new ColorHolder(colorKind);
					}
				}
			}
			// Color.create(...)
			else if(astExpression instanceof ASTMethodInvocation) {
				ASTMethodInvocation methodInvocation = (ASTMethodInvocation)astExpression;
				ASTExpression method = methodInvocation.getMethod();
				if(method instanceof ASTQualifiedName){
					ASTQualifiedName methodName = (ASTQualifiedName)method;
					// Color.create calls are recognised only through a two-part qualified callee.
					// The branch taken then depends on the number of arguments.
					if(methodName.getPartNum() == 2 && TypeUtil.equals(methodName.getPart(0), "Color") && TypeUtil.equals(methodName.getPart(1), "create")){
						ASTList<ASTExpression> args = methodInvocation.getArgs();
						
						// Any argument count other than 1, 3 or 4, or a call with no argument
						// list, falls through to null.
						if(args != null) {
							
							// 		HEX_COLOR_STRING
							if(args.size() == 1) {
								// A single argument must be a string literal, and it is stored
								// decoded as HEX_COLOR_STRING without further checks. A single
								// numeric argument gives null.
								ASTExpression ex = args.get(0);
								if(ex instanceof ASTString){
									String value = ((ASTString)ex).getValue();
									value = ASTString.decode(value);
									return new ColorHolder(value);
								}
							}
							// 	FLOAT_COLOR_ARRAY (RGB)
							else if(args.size() == 3){
								// get all floats and check value
								Double f0 = parseAsDouble(args.get(0));
								Double f1 = parseAsDouble(args.get(1));
								Double f2 = parseAsDouble(args.get(2));
								// Three numeric literals go to the three-value constructor. For
								// example, Color.create(1, 0, 0) gives red 1, green 0 and blue 0.
								if(f0 != null && f1 != null && f2 != null){
									return new ColorHolder(f0, f1, f2);
								}
							}
							// 	FLOAT_COLOR_ARRAY (RGBA)
							else if(args.size() == 4) {
								// Four numeric literals go to the four-value constructor, the
								// fourth being alpha.
								Double f0 = parseAsDouble(args.get(0));
								Double f1 = parseAsDouble(args.get(1));
								Double f2 = parseAsDouble(args.get(2));
								Double f3 = parseAsDouble(args.get(3));
								if(f0 != null && f1 != null && f2 != null && f3 != null){
									return new ColorHolder(f0, f1, f2, f3);
								}
							}
						}
					}
				}
			}
			
			// nothing found
			return null;
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			return value instanceof ColorHolder;
		}

		@Override
		public ASTExpression createSimpleASTExpression(ColorHolder value) {
			switch(value.getKind()){
				case COLOR:{
					return new ASTQualifiedName("Color", value.getColorKind().name());
				}
				case FLOAT_COLOR_ARRAY:{
					// The float form always writes four arguments, including whatever the alpha
					// getter returns. A colour read from three arguments is therefore written back
					// with four.
					return new ASTMethodInvocation(new ASTQualifiedName("Color","create"), new ASTExpression[]{ 	new ASTNumber(value.getFloatColorR()),
																													new ASTNumber(value.getFloatColorG()),
																													new ASTNumber(value.getFloatColorB()),
																													new ASTNumber(value.getFloatColorA()), });
				}
				case HEX_COLOR_STRING:{
					// A hex colour is written back inside a one-argument Color.create call, the
					// same shape that the parse accepts.
					return new ASTMethodInvocation(new ASTQualifiedName("Color","create"), new ASTExpression[]{ ASTString.valueOf(value.getHexColorString())});
				}
				default:{
					throw QMLCorePlugin.error("Unknown ColorHolderKind: " + value.getKind());
				}
			}
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	private static class EasingCurveValueKindSupport extends ValueKindSupport<EasingCurveHolder> {

		private EasingCurveValueKindSupport() {
			super(EasingCurveHolder.class);
		}

		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {
			return parseSimpleValue(astExpression) != null;
		}

		@Override
		public EasingCurveHolder parseSimpleValue(ASTExpression astExpression) {
			// StockCurve.?
			if(astExpression instanceof ASTQualifiedName){
				ASTQualifiedName name = (ASTQualifiedName)astExpression;
				// Only two-part names StockCurve followed by a StockCurveKind constant name match.
				// There is no call or string form for easing curves.
				StockCurveKind kind = parseQualifiedNameForEnum(name, StockCurveKind.values(), "StockCurve");
				if(kind != null){
					return new EasingCurveHolder(kind);
				}
			}
			
			// nothing found
			return null;
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			return value instanceof EasingCurveHolder;
		}

		@Override
		public ASTExpression createSimpleASTExpression(EasingCurveHolder value) {
			// Writes StockCurve followed by the name of the holder's kind, the inverse of the enum
			// lookup in the parse.
			return new ASTQualifiedName("StockCurve", value.getKind().name());
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	private static class TextStyleValueKindSupport extends ValueKindSupport<TextStyleHolder> {

		private TextStyleValueKindSupport() {
			super(TextStyleHolder.class);
		}

		@Override
		public boolean isMatchingSimpleValue(ASTExpression astExpression) {
			return parseSimpleValue(astExpression) != null;
		}

		@Override
		public TextStyleHolder parseSimpleValue(ASTExpression astExpression) {
			// SystemDefaults.TextStyles.?
			if(astExpression instanceof ASTQualifiedName){
				ASTQualifiedName name = (ASTQualifiedName)astExpression;
				
				// SYSTEM_TEXT_STYLE
				{
					// System styles need exactly SystemDefaults.TextStyles followed by a
					// SystemTextStyleKind constant name.
					SystemTextStyleKind kind = parseQualifiedNameForEnum(name, SystemTextStyleKind.values(), "SystemDefaults", "TextStyles");
					if(kind != null){
						return new TextStyleHolder(kind);
					}
				}

				// INDIRECT_REFERENCE
				{
					// A two-part name ending in "style", such as "title.style", refers to "title".
					String indirectReference = parseAsIndirectReferenceOrNull(name, "style");
					// Unlike the paint support, this also rejects an empty first part, so a name
					// with an empty first part yields no holder.
					if(!TypeUtil.isEmptyOrNull(indirectReference)){
						return new TextStyleHolder(indirectReference);
					}
				}
			}
			
			// nothing found
			return null;
		}

		@Override
		public boolean isValidSimpleValue(Object value) {
			return value instanceof TextStyleHolder;
		}

		@Override
		public ASTExpression createSimpleASTExpression(TextStyleHolder value) {
			switch(value.getKind()){
				case SYSTEM_TEXT_STYLE:{
					// Rebuilds the three-part system name from the constant's name(), matching
					// what the parse accepts.
					return new ASTQualifiedName("SystemDefaults", "TextStyles", value.getSystemKind().name());
				}
				case INDIRECT_REFERENCE:{
					// Writes the reference followed by "style", the inverse of the two-part
					// indirect form.
					return new ASTQualifiedName(value.getIndirectReferenceString(), "style");
				}
				default:{
					throw QMLCorePlugin.error("Unknown TextStyleHolder.Kind: " + value.getKind());
				}
			}
		}
		
	}
}
