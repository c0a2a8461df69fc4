import bb.cascades 1.0

Page {
    content: Container {
        Label {
            text: "QML Preview"
        }
    }
}
