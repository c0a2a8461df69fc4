import bb.cascades 1.0

Page {
    content: Container {
    }
}
