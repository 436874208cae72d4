/* Stand-in for the native library "offlinesem" (offline semantics). Shell until the offline issue fills it. */
#include <jni.h>
