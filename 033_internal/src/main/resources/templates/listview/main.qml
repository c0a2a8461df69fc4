import QtQuick 1.1

ListView {
    model: ["One", "Two", "Three"]
    delegate: Text {
        text: modelData
        font.pixelSize: 40
    }
}
