/*
 * Pairs each simple value kind with a QML type name; NULL carries none, and REAL and NUMBER share
 * the name "real".
 */
package com.brarovia.tad.tools.qml.core.model;

public enum SimpleValueKind {
    NULL(null), BOOL("bool"), REAL("real"), INT("int"), NUMBER("real"), STRING("string"), URL("url"), DATE("date"), QDATETIME("QDateTime"), QTIME("QTime"), QBYTEARRAY("QByteArray"), RECT("rect"), SIZE(
            "size"), PAINT("bb::cascades::Paint"), IMAGE_PAINT("bb::cascades::ImagePaint"), COLOR("color"), EASING_CURVE("bb::cascades::EasingCurve"), TEXT_STYLE("bb::cascades::TextStyle"), VARIANT(
            "variant");

    private String qmlTypeName;

    SimpleValueKind(String qmlTypeName) {
        this.qmlTypeName = qmlTypeName;
    }

    /**
     * Returns null for NULL, so callers that print or compare the name must handle that case.
     */
    public String getQMLTypeName() {
        return qmlTypeName;
    }

}
