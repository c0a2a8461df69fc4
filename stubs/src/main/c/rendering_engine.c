/*
 * Stand-in for the native QML rendering engine that 034_sim reaches over JNI (the library that
 * CsCanvas and the command-line checks load from <target>/../linux/x86/usr/lib). The engine is not
 * rebuilt: this library runs the tasks handed to each engine's application thread, keeps the
 * objects, properties and container children the Java side sends it, and renders every scene
 * blank: a white frame of the requested size. Hit tests find nothing and every bounds is empty with
 * an identity transform. Each QML file it is asked to show is reported on stderr.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define FN(cls, name) JNICALL Java_com_brarovia_tad_tools_qml_sim_##cls##_##name
#define ASSET_PREFIX "asset:///"

/* ------------------------------------------------------------------ the application thread */

static pthread_mutex_t app_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t app_cond = PTHREAD_COND_INITIALIZER;
static int app_quit;

JNIEXPORT void FN(CsQtApplication, nCreate)(JNIEnv *env, jclass cls, jstring prefix) {
    pthread_mutex_lock(&app_lock);
    app_quit = 0;
    pthread_mutex_unlock(&app_lock);
}

JNIEXPORT void FN(CsQtApplication, nExecAndDestroy)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&app_lock);
    while (!app_quit) {
        pthread_cond_wait(&app_cond, &app_lock);
    }
    pthread_mutex_unlock(&app_lock);
}

JNIEXPORT void FN(CsQtApplication, nQuit)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&app_lock);
    app_quit = 1;
    pthread_cond_broadcast(&app_cond);
    pthread_mutex_unlock(&app_lock);
}

/* ------------------------------------------------------------------ engines */

typedef struct task {
    jobject runnable;
    int wait, done, dropped;
    jobject error;
    struct task *next;
} task;

typedef struct engine {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    task *head, *tail;
    pthread_t thread;
    int running, finished, stop, dirty;
    char *assets, *qml;
    jint width, height, orientation, theme, marker;
    jfloat zoom;
    jlong tool;
} engine;

static __thread engine *current; /* the engine whose application thread this is */

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

static void mark_dirty(engine *e) {
    if (e != NULL) {
        pthread_mutex_lock(&e->lock);
        e->dirty = 1;
        pthread_cond_broadcast(&e->cond);
        pthread_mutex_unlock(&e->lock);
    }
}

/* Queues a task; returns 0 when the engine has already finished. */
static int enqueue(engine *e, task *t) {
    pthread_mutex_lock(&e->lock);
    if (e->finished) {
        pthread_mutex_unlock(&e->lock);
        return 0;
    }
    if (e->tail != NULL) {
        e->tail->next = t;
    } else {
        e->head = t;
    }
    e->tail = t;
    pthread_cond_broadcast(&e->cond);
    if (t->wait) {
        while (!t->done) {
            pthread_cond_wait(&e->cond, &e->lock);
        }
    }
    pthread_mutex_unlock(&e->lock);
    return 1;
}

/* Runs a Runnable on the engine thread after the current task. */
static void post(JNIEnv *env, engine *e, jobject runnable) {
    task *t = calloc(1, sizeof(task));
    t->runnable = (*env)->NewGlobalRef(env, runnable);
    if (!enqueue(e, t)) {
        (*env)->DeleteGlobalRef(env, t->runnable);
        free(t);
    }
}

static void run_task(JNIEnv *env, engine *e, task *t) {
    jclass cls = (*env)->GetObjectClass(env, t->runnable);
    (*env)->CallVoidMethod(env, t->runnable, (*env)->GetMethodID(env, cls, "run", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    jthrowable ex = (*env)->ExceptionOccurred(env);
    if (ex != NULL) {
        if (t->wait) {
            (*env)->ExceptionClear(env);
            t->error = (*env)->NewGlobalRef(env, ex);
        } else {
            (*env)->ExceptionDescribe(env);
        }
        (*env)->DeleteLocalRef(env, ex);
    }
    if (t->wait) {
        pthread_mutex_lock(&e->lock);
        t->done = 1;
        pthread_cond_broadcast(&e->cond);
        pthread_mutex_unlock(&e->lock);
    } else {
        (*env)->DeleteGlobalRef(env, t->runnable);
        free(t);
    }
}

/* A blank scene: white 24-bit pixels, the size of the device times the zoom. */
static void render(JNIEnv *env, engine *e, jobject callback, jmethodID disabled, jmethodID rendered) {
    if (e->width <= 0 || e->height <= 0) {
        return;
    }
    if ((*env)->CallBooleanMethod(env, callback, disabled) || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return;
    }
    float zoom = e->zoom > 0 ? e->zoom : 1.0f;
    jint w = (jint) ceilf(e->width * zoom), h = (jint) ceilf(e->height * zoom);
    jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject buffer = (*env)->CallStaticObjectMethod(env, bb,
            (*env)->GetStaticMethodID(env, bb, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), w * h * 3);
    if (buffer == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    memset((*env)->GetDirectBufferAddress(env, buffer), 0xff, (size_t) w * h * 3);
    (*env)->CallVoidMethod(env, callback, rendered, buffer, e->marker++, w, h);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    (*env)->DeleteLocalRef(env, buffer);
    (*env)->DeleteLocalRef(env, bb);
}

static jlong new_object(const char *type, engine *e);
static void delete_object(jlong handle);

JNIEXPORT jlong FN(CsApplicationEngine, nCreate)(JNIEnv *env, jclass cls, jint connectionId,
        jstring assetPath, jstring contentPath) {
    engine *e = calloc(1, sizeof(engine));
    pthread_mutex_init(&e->lock, NULL);
    pthread_cond_init(&e->cond, NULL);
    const char *assets = (*env)->GetStringUTFChars(env, assetPath, NULL);
    e->assets = strdup(assets);
    (*env)->ReleaseStringUTFChars(env, assetPath, assets);
    e->zoom = 1.0f;
    e->tool = new_object("ToolSupport", e);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void FN(CsApplicationEngine, nExec)(JNIEnv *env, jclass cls, jlong id, jobject callback) {
    engine *e = (engine *) (intptr_t) id;
    pthread_mutex_lock(&e->lock);
    e->thread = pthread_self();
    e->running = 1;
    pthread_mutex_unlock(&e->lock);
    current = e;

    jclass cb = (*env)->GetObjectClass(env, callback);
    jmethodID disabled = (*env)->GetMethodID(env, cb, "renderingDisabled", "()Z");
    jmethodID rendered = (*env)->GetMethodID(env, cb, "frameRendered", "(Ljava/nio/ByteBuffer;III)V");
    jclass thread = (*env)->FindClass(env, "com/brarovia/tad/tools/qml/sim/CsApplicationEngineThread");
    if (thread != NULL) {
        (*env)->CallStaticVoidMethod(env, thread,
                (*env)->GetStaticMethodID(env, thread, "serverThreadStartupPassed", "()V"));
    }
    pthread_mutex_lock(&e->lock);
    while (!(*env)->ExceptionCheck(env)) {
        while (e->head == NULL && !e->stop && !e->dirty) {
            pthread_cond_wait(&e->cond, &e->lock);
        }
        task *t = e->head;
        if (t != NULL) {
            e->head = t->next;
            if (e->head == NULL) {
                e->tail = NULL;
            }
            pthread_mutex_unlock(&e->lock);
            run_task(env, e, t);
        } else if (e->stop) {
            break;
        } else {
            e->dirty = 0;
            pthread_mutex_unlock(&e->lock);
            render(env, e, callback, disabled, rendered);
        }
        pthread_mutex_lock(&e->lock);
    }
    /* still locked: from here on nothing is queued, and what is left is dropped */
    e->running = 0;
    e->finished = 1;
    for (task *t = e->head, *next; t != NULL; t = next) {
        next = t->next;
        if (t->wait) {
            t->dropped = t->done = 1;
        } else {
            (*env)->DeleteGlobalRef(env, t->runnable);
            free(t);
        }
    }
    e->head = e->tail = NULL;
    pthread_cond_broadcast(&e->cond);
    pthread_mutex_unlock(&e->lock);
    current = NULL;
}

JNIEXPORT void FN(CsApplicationEngine, nDestroy)(JNIEnv *env, jclass cls, jlong id) {
    engine *e = (engine *) (intptr_t) id;
    delete_object(e->tool);
    pthread_mutex_destroy(&e->lock);
    pthread_cond_destroy(&e->cond);
    free(e->assets);
    free(e->qml);
    free(e);
}

JNIEXPORT void FN(CsApplicationEngine, nSetQmlFile)(JNIEnv *env, jclass cls, jlong id, jstring name) {
    engine *e = (engine *) (intptr_t) id;
    const char *qml = (*env)->GetStringUTFChars(env, name, NULL);
    free(e->qml);
    e->qml = strdup(qml);
    (*env)->ReleaseStringUTFChars(env, name, qml);

    const char *rel = strncmp(e->qml, ASSET_PREFIX, strlen(ASSET_PREFIX)) == 0 ? e->qml + strlen(ASSET_PREFIX) : e->qml;
    size_t n = strlen(e->assets) + strlen(rel) + 2;
    char *path = malloc(n);
    snprintf(path, n, "%s%s%s", e->assets, e->assets[0] && e->assets[strlen(e->assets) - 1] == '/' ? "" : "/", rel);
    struct stat st;
    if (stat(path, &st) == 0 && S_ISREG(st.st_mode)) {
        fprintf(stderr, "rendering engine stand-in: %s (%s, %ld bytes) shown as a blank scene\n", e->qml, path,
                (long) st.st_size);
    } else {
        fprintf(stderr, "rendering engine stand-in: %s: cannot read %s\n", e->qml, path);
    }
    fflush(stderr);
    free(path);
    mark_dirty(e);
}

JNIEXPORT jlong FN(CsApplicationEngine, nGetToolSupport)(JNIEnv *env, jclass cls, jlong id) {
    return ((engine *) (intptr_t) id)->tool;
}

JNIEXPORT void FN(CsApplicationEngine, nSetSizeAndScale)(JNIEnv *env, jclass cls, jlong id, jint width,
        jint height, jfloat zoom, jint orientation, jobject callback) {
    engine *e = (engine *) (intptr_t) id;
    e->width = width;
    e->height = height;
    e->zoom = zoom;
    e->orientation = orientation;
    mark_dirty(e);
    if (callback != NULL) {
        jclass c = (*env)->GetObjectClass(env, callback);
        (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, c, "run", "()V"));
    }
}

JNIEXPORT void FN(CsApplicationEngine, nSetTheme)(JNIEnv *env, jclass cls, jlong id, jint theme) {
    engine *e = (engine *) (intptr_t) id;
    e->theme = theme;
    mark_dirty(e);
}

JNIEXPORT jstring FN(CsApplicationEngine, nGetVersionSHA1)(JNIEnv *env, jclass cls, jlong id) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT void FN(CsApplicationEngine, nInvokeOnApplicationThreadAndWait)(JNIEnv *env, jclass cls, jlong id,
        jobject runnable) {
    engine *e = (engine *) (intptr_t) id;
    if (current == e) {
        jclass c = (*env)->GetObjectClass(env, runnable);
        (*env)->CallVoidMethod(env, runnable, (*env)->GetMethodID(env, c, "run", "()V"));
        return;
    }
    task t = { (*env)->NewGlobalRef(env, runnable), 1, 0, 0, NULL, NULL };
    int queued = enqueue(e, &t);
    (*env)->DeleteGlobalRef(env, t.runnable);
    if (!queued || t.dropped) {
        throw_new(env, "java/lang/IllegalStateException", "The engine has stopped.");
    } else if (t.error != NULL) {
        jobject ex = (*env)->NewLocalRef(env, t.error);
        (*env)->DeleteGlobalRef(env, t.error);
        (*env)->Throw(env, (jthrowable) ex);
    }
}

JNIEXPORT void FN(CsApplicationEngine, nWakeupServer)(JNIEnv *env, jclass cls, jlong id) {
    engine *e = (engine *) (intptr_t) id;
    pthread_mutex_lock(&e->lock);
    pthread_cond_broadcast(&e->cond);
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void FN(CsApplicationEngine, nRefreshAssetsCache)(JNIEnv *env, jclass cls, jlong id) {
    mark_dirty((engine *) (intptr_t) id);
}

/* ------------------------------------------------------------------ native objects */

typedef struct prop {
    char *name;
    int kind; /* 'o' object, 'i' int, 'f' float, 's' string, 'a' array */
    jlong o;
    jint i;
    jfloat f;
    char *s;
    jlong *a;
    jsize n;
    struct prop *next;
} prop;

typedef struct object {
    char *type;
    int deleted, registered;
    engine *engine; /* set for an engine's ToolSupport */
    prop *props;
    jlong parent;
    jlong *children;
    jsize count, capacity;
} object;

static pthread_mutex_t objects_lock = PTHREAD_MUTEX_INITIALIZER;
static object **objects;
static jlong object_count, object_capacity;

/* Handles are 1-based indices into the table, so 0 stays the null pointer. */
static object *get(jlong handle) {
    object *o = NULL;
    pthread_mutex_lock(&objects_lock);
    if (handle > 0 && handle <= object_count && !objects[handle - 1]->deleted) {
        o = objects[handle - 1];
    }
    pthread_mutex_unlock(&objects_lock);
    return o;
}

static object *get_or_throw(JNIEnv *env, jlong handle) {
    object *o = get(handle);
    if (o == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "No such native object.");
    }
    return o;
}

static jlong new_object(const char *type, engine *e) {
    object *o = calloc(1, sizeof(object));
    o->type = strdup(type);
    o->engine = e;
    pthread_mutex_lock(&objects_lock);
    if (object_count == object_capacity) {
        object_capacity = object_capacity ? object_capacity * 2 : 64;
        objects = realloc(objects, object_capacity * sizeof(object *));
    }
    objects[object_count++] = o;
    jlong handle = object_count;
    pthread_mutex_unlock(&objects_lock);
    return handle;
}

static void free_value(prop *p) {
    free(p->s);
    free(p->a);
    p->s = NULL;
    p->a = NULL;
}

static int remove_child(object *c, jlong child) {
    for (jsize k = 0; k < c->count; k++) {
        if (c->children[k] == child) {
            memmove(c->children + k, c->children + k + 1, (c->count - k - 1) * sizeof(jlong));
            c->count--;
            return 1;
        }
    }
    return 0;
}

static void delete_object(jlong handle) {
    object *o = get(handle);
    if (o == NULL) {
        return;
    }
    object *parent = get(o->parent);
    if (parent != NULL) {
        remove_child(parent, handle);
    }
    while (o->props != NULL) {
        prop *p = o->props;
        o->props = p->next;
        free_value(p);
        free(p->name);
        free(p);
    }
    free(o->children);
    o->children = NULL;
    o->count = 0;
    o->deleted = 1;
}

static prop *find(object *o, const char *name, int create) {
    for (prop *p = o->props; p != NULL; p = p->next) {
        if (strcmp(p->name, name) == 0) {
            return p;
        }
    }
    if (!create) {
        return NULL;
    }
    prop *p = calloc(1, sizeof(prop));
    p->name = strdup(name);
    p->next = o->props;
    o->props = p;
    return p;
}

/* The property to set, emptied of its old value, or NULL with an exception pending. */
static prop *property(JNIEnv *env, jlong handle, jstring name, int kind) {
    object *o = get_or_throw(env, handle);
    if (o == NULL) {
        return NULL;
    }
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    prop *p = find(o, n, 1);
    (*env)->ReleaseStringUTFChars(env, name, n);
    free_value(p);
    p->kind = kind;
    mark_dirty(current);
    return p;
}

JNIEXPORT jlong FN(control_NativeObject, nCreateObject)(JNIEnv *env, jclass cls, jstring typeName) {
    const char *type = (*env)->GetStringUTFChars(env, typeName, NULL);
    jlong handle = new_object(type, NULL);
    (*env)->ReleaseStringUTFChars(env, typeName, type);
    return handle;
}

JNIEXPORT void FN(control_NativeObject, nRegisterObject)(JNIEnv *env, jclass cls, jlong handle) {
    object *o = get(handle);
    if (o != NULL) {
        o->registered = 1;
    }
}

JNIEXPORT void FN(control_NativeObject, nDeleteObject)(JNIEnv *env, jclass cls, jlong handle) {
    delete_object(handle);
    mark_dirty(current);
}

JNIEXPORT void FN(control_NativeObject, nSetStringPropertyValue)(JNIEnv *env, jclass cls, jlong handle,
        jstring name, jstring value) {
    prop *p = property(env, handle, name, 's');
    if (p != NULL && value != NULL) {
        const char *v = (*env)->GetStringUTFChars(env, value, NULL);
        p->s = strdup(v);
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
}

JNIEXPORT void FN(control_NativeObject, nSetObjectPropertyValue)(JNIEnv *env, jclass cls, jlong handle,
        jstring name, jlong value) {
    prop *p = property(env, handle, name, 'o');
    if (p != NULL) {
        p->o = value;
    }
}

JNIEXPORT void FN(control_NativeObject, nSetIntPropertyValue)(JNIEnv *env, jclass cls, jlong handle,
        jstring name, jint value) {
    prop *p = property(env, handle, name, 'i');
    if (p != NULL) {
        p->i = value;
    }
}

JNIEXPORT void FN(control_NativeObject, nSetFloatPropertyValue)(JNIEnv *env, jclass cls, jlong handle,
        jstring name, jfloat value) {
    prop *p = property(env, handle, name, 'f');
    if (p != NULL) {
        p->f = value;
    }
}

JNIEXPORT void FN(control_NativeObject, nSetArrayPropertyValue)(JNIEnv *env, jclass cls, jlong handle,
        jstring name, jlongArray values) {
    prop *p = property(env, handle, name, 'a');
    if (p != NULL) {
        p->n = (*env)->GetArrayLength(env, values);
        p->a = malloc((p->n + 1) * sizeof(jlong));
        (*env)->GetLongArrayRegion(env, values, 0, p->n, p->a);
    }
}

JNIEXPORT void FN(control_NativeObject, nResetPropertyValue)(JNIEnv *env, jclass cls, jlong handle, jstring name) {
    object *o = get_or_throw(env, handle);
    if (o == NULL) {
        return;
    }
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    for (prop **pp = &o->props; *pp != NULL; pp = &(*pp)->next) {
        if (strcmp((*pp)->name, n) == 0) {
            prop *p = *pp;
            *pp = p->next;
            free_value(p);
            free(p->name);
            free(p);
            break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, name, n);
    mark_dirty(current);
}

JNIEXPORT jlong FN(control_NativeObject, nGetObjectPropertyValue)(JNIEnv *env, jclass cls, jlong handle,
        jstring name) {
    object *o = get_or_throw(env, handle);
    if (o == NULL) {
        return 0;
    }
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    prop *p = find(o, n, 0);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return p != NULL && p->kind == 'o' ? p->o : 0;
}

/* ------------------------------------------------------------------ containers */

JNIEXPORT void FN(control_Container, nAdd)(JNIEnv *env, jclass cls, jlong container, jlong control) {
    object *c = get_or_throw(env, container), *child = c ? get_or_throw(env, control) : NULL;
    if (child == NULL) {
        return;
    }
    object *old = get(child->parent);
    if (old != NULL) {
        remove_child(old, control);
    }
    if (c->count == c->capacity) {
        c->capacity = c->capacity ? c->capacity * 2 : 8;
        c->children = realloc(c->children, c->capacity * sizeof(jlong));
    }
    c->children[c->count++] = control;
    child->parent = container;
    mark_dirty(current);
}

JNIEXPORT jboolean FN(control_Container, nRemove)(JNIEnv *env, jclass cls, jlong container, jlong control) {
    object *c = get(container), *child = get(control);
    if (c == NULL || child == NULL || !remove_child(c, control)) {
        return JNI_FALSE;
    }
    child->parent = 0;
    mark_dirty(current);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ tool support */

static engine *tool_engine(JNIEnv *env, jlong tool) {
    object *o = get_or_throw(env, tool);
    return o != NULL ? o->engine : NULL;
}

JNIEXPORT void FN(CsApplicationEngine, nStopServer)(JNIEnv *env, jclass cls, jlong tool) {
    engine *e = tool_engine(env, tool);
    if (e != NULL) {
        pthread_mutex_lock(&e->lock);
        e->stop = 1;
        pthread_cond_broadcast(&e->cond);
        pthread_mutex_unlock(&e->lock);
    }
}

JNIEXPORT void FN(control_ToolSupport, nHitTest)(JNIEnv *env, jclass cls, jlong tool, jint messageId, jfloat x,
        jfloat y, jobject callback) {
    engine *e = tool_engine(env, tool);
    if (e != NULL) {
        post(env, e, callback);
    }
}

/* A blank scene has nothing to hit. */
JNIEXPORT jlongArray FN(control_ToolSupport, nGetHitTestResult)(JNIEnv *env, jclass cls, jlong tool, jint messageId) {
    return (*env)->NewLongArray(env, 0);
}

JNIEXPORT void FN(control_ToolSupport, nGetBounds)(JNIEnv *env, jclass cls, jlong tool, jint messageId,
        jlongArray objects, jobject callback) {
    engine *e = tool_engine(env, tool);
    if (e != NULL) {
        post(env, e, callback);
    }
}

/* 20 floats an object: x, y, width, height (all 0 in a blank scene) and an identity 4x4 transform. */
JNIEXPORT jobject FN(control_ToolSupport, nGetBoundsResult)(JNIEnv *env, jclass cls, jlong tool, jint messageId,
        jlongArray objectPointers) {
    jsize n = (*env)->GetArrayLength(env, objectPointers);
    jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject buffer = (*env)->CallStaticObjectMethod(env, bb,
            (*env)->GetStaticMethodID(env, bb, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), n * 20 * (jint) sizeof(float));
    if (buffer == NULL) {
        return NULL;
    }
    float *f = (*env)->GetDirectBufferAddress(env, buffer);
    memset(f, 0, (size_t) n * 20 * sizeof(float));
    for (jsize k = 0; k < n; k++) {
        for (int d = 0; d < 4; d++) {
            f[k * 20 + 4 + d * 5] = 1.0f;
        }
    }
    return buffer;
}

JNIEXPORT void FN(control_ToolSupport, nCommitLayouts)(JNIEnv *env, jclass cls, jlong tool) {
}

JNIEXPORT void FN(control_ToolSupport, nRenderFrame)(JNIEnv *env, jclass cls, jlong tool, jint record) {
    mark_dirty(tool_engine(env, tool));
}
