// The $(project) application: shows its QML page.
#include <QApplication>
#include <QDeclarativeView>
#include <QUrl>

int main(int argc, char **argv)
{
    QApplication app(argc, argv);
    QDeclarativeView view;
    view.setSource(QUrl("app/native/assets/main.qml"));
    view.showFullScreen();
    return app.exec();
}
