/*
 * Immutable value object holding one non-null stock easing curve kind. Equality and hash code
 * depend on that kind alone, so two holders of the same kind are interchangeable, for example as
 * map keys.
 */
package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

/**
 * A simple wrapper for a value of EasingCurve type,
 * which stores the stock curve kind only.
 */
public final class EasingCurveHolder {

	public static enum StockCurveKind {
		Linear,
        SineOut,
        QuadraticOut,
        CubicOut,
        ExponentialOut,
        QuarticOut,
        QuinticOut,
        CircularOut,
        BackOut,
        ElasticOut,
        DoubleElasticOut,
        BounceOut,
        DoubleBounceOut,
        SineInOut,
        QuadraticInOut,
        CubicInOut,
        ExponentialInOut,
        QuarticInOut,
        QuinticInOut,
        CircularInOut,
        BackInOut,
        ElasticInOut,
        DoubleElasticInOut,
        BounceInOut,
        DoubleBounceInOut,
        SineIn,
        QuadraticIn,
        CubicIn,
        ExponentialIn,
        QuarticIn,
        QuinticIn,
        CircularIn,
        BackIn,
        ElasticIn,
        DoubleElasticIn,
        BounceIn,
        DoubleBounceIn
	}

	private final StockCurveKind kind;

	public EasingCurveHolder(StockCurveKind kind) {
		if (kind == null) {
			// Null is rejected here, which lets hashCode, equals and toString use kind without
			// null checks.
			throw QMLCorePlugin.error("Null StockCurveKind");
		}
		this.kind = kind;
	}

	public StockCurveKind getKind() {
		return kind;
	}

	@Override
	public int hashCode() {
		return kind.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Enum constants are singletons, so == on the kinds is a full equality test; a null or
		// foreign argument fails instanceof and yields false.
		if (obj instanceof EasingCurveHolder && kind == ((EasingCurveHolder) obj).getKind()) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Produces, for example, EasingCurve.BounceOut for the BounceOut kind.
		return new StringBuilder("EasingCurve.").append(kind).toString();
	}

}
