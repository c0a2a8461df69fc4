import QtQuick 1.1

Rectangle {
    color: "white"
    Text {
        anchors.centerIn: parent
        text: "Hello from $(project)"
    }
}
