// Stands in for Qt's QtGui library in the SDK's target folder (libQtGui): QApplication, whose event
// loop has no events to deliver and runs until a signal ends the process.
#include <QApplication>
#include <unistd.h>

QApplication::QApplication(int &, char **)
{
}

int QApplication::exec()
{
    for (;;) {
        pause();
    }
}
