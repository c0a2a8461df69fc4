/* $(project): opens a window and waits to be closed */
#include <stdlib.h>
#include <screen/screen.h>

int main(int argc, char **argv)
{
    screen_context_t context;
    screen_window_t window;
    screen_event_t event;
    int type = 0;

    screen_create_context(&context, SCREEN_APPLICATION_CONTEXT);
    screen_create_window(&window, context);
    screen_create_event(&event);
    while (type != SCREEN_EVENT_CLOSE) {
        screen_get_event(context, event, -1);
        screen_get_event_property_iv(event, SCREEN_PROPERTY_TYPE, &type);
    }
    screen_destroy_event(event);
    screen_destroy_window(window);
    screen_destroy_context(context);
    return EXIT_SUCCESS;
}
