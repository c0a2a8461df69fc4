// The colours of the QML editor
import QtQuick 1.0

Rectangle {
    id: root
    property int count: 0
    signal activated(string name)
    width: 360
    height: 360
    color: "lightsteelblue"

    /* Adds step to the count */
    function increment(step) {
        count = count + step;
        return count > 10 ? true : false;
    }

    Text {
        text: "Count: " + root.count
    }
}
