// Stands in for Qt's QtDeclarative library in the SDK's target folder (libQtDeclarative):
// QDeclarativeView.
#include <QDeclarativeView>

QDeclarativeView::QDeclarativeView() : source(""), shown(false)
{
}

void QDeclarativeView::setSource(const QUrl &url)
{
    source = url;
}

void QDeclarativeView::showFullScreen()
{
    shown = true;
}
