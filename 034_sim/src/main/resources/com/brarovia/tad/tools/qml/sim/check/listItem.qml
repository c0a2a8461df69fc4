import bb.cascades 1.0

Container {
    Label {
        text: "Item"
    }
}
