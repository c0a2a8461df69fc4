import QtQuick 1.0

ListView {
    model: ["One", "Two", "Three"]
    delegate: Text {
        text: modelData
        font.pixelSize: 40
    }
}
