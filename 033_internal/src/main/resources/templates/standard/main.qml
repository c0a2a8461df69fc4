import QtQuick 1.0

Rectangle {
    color: "white"
    Text {
        anchors.centerIn: parent
        text: "Hello from $(project)"
    }
}
