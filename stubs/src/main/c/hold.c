/*
 * Stand-in for the device's held launch (an app launched with "hold" stays stopped until the target
 * agent sends it signal 25): preloaded into a held app's program by the installer stand-in, it
 * stops the program once it is loaded, before its own code runs, so that a debugger attaching to
 * it finds the program itself. The program's children do not inherit it.
 */
#include <signal.h>
#include <stdlib.h>

__attribute__((constructor)) static void hold(void) {
    unsetenv("LD_PRELOAD");
    raise(SIGSTOP);
}
