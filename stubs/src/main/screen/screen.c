/* Stands in for the device's windowing library (libscreen) in the SDK's target folder: there is no
 * display, so a window shows nothing and no event ever comes; waiting for one with no time-out
 * lasts until a signal ends the process, a time-out (in nanoseconds) gives an empty event. */
#include <screen/screen.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>

struct screen_context { int type; };
struct screen_window { screen_context_t context; };
struct screen_event { int type; };

int screen_create_context(screen_context_t *context, int type)
{
    *context = malloc(sizeof **context);
    (*context)->type = type;
    return 0;
}

int screen_create_window(screen_window_t *window, screen_context_t context)
{
    *window = malloc(sizeof **window);
    (*window)->context = context;
    return 0;
}

int screen_create_event(screen_event_t *event)
{
    *event = calloc(1, sizeof **event);
    return 0;
}

int screen_get_event(screen_context_t context, screen_event_t event, long long timeout)
{
    struct timespec wait = { timeout / 1000000000, timeout % 1000000000 };
    while (timeout < 0) {
        pause();
    }
    nanosleep(&wait, NULL);
    event->type = SCREEN_EVENT_NONE;
    return 0;
}

int screen_get_event_property_iv(screen_event_t event, int property, int *value)
{
    *value = event->type;
    return 0;
}

int screen_destroy_event(screen_event_t event)
{
    free(event);
    return 0;
}

int screen_destroy_window(screen_window_t window)
{
    free(window);
    return 0;
}

int screen_destroy_context(screen_context_t context)
{
    free(context);
    return 0;
}
