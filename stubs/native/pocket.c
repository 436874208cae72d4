/* Stand-in for the native library "pocket" (the offline decoder). Shell until the offline issue fills it. */
#include <jni.h>
