/* Stands in for the device's windowing library (libscreen) in the SDK's target folder: what the
 * Screen application template calls. */
#ifndef SCREEN_STANDIN
#define SCREEN_STANDIN

typedef struct screen_context *screen_context_t;
typedef struct screen_window *screen_window_t;
typedef struct screen_event *screen_event_t;

enum { SCREEN_APPLICATION_CONTEXT };
enum { SCREEN_EVENT_NONE, SCREEN_EVENT_CLOSE };
enum { SCREEN_PROPERTY_TYPE };

int screen_create_context(screen_context_t *context, int type);
int screen_create_window(screen_window_t *window, screen_context_t context);
int screen_create_event(screen_event_t *event);
int screen_get_event(screen_context_t context, screen_event_t event, long long timeout);
int screen_get_event_property_iv(screen_event_t event, int property, int *value);
int screen_destroy_event(screen_event_t event);
int screen_destroy_window(screen_window_t window);
int screen_destroy_context(screen_context_t context);
#endif
