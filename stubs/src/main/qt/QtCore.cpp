// Stands in for Qt's QtCore library in the SDK's target folder (libQtCore): QUrl.
#include <QUrl>

QUrl::QUrl(const char *url) : text(url)
{
}
