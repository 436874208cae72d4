/*
 * Stand-in for the native library "pocket", the maker's offline grammar decoder (libpocket.so), which
 * can't be had. It implements only the natives that PocketJNIInterface's callers reach.
 *
 * Model: the grammar's phrases, one a line ("$label" marks a slot; '#' starts a comment line), and per
 * label its names ("$label=a|b" lines: setVar adds them, saveModel writes them after the phrases,
 * decoderInit reads such a saved model back). loadModel needs a readable acoustic model (the asset
 * placeholder) and a grammar with at least one phrase.
 * Decoding: it does not understand speech. setData counts voiced 10 ms frames (mean |sample| of 160
 * samples >= the VAD minimum) and returns how many it has heard since startDecode. Once it has heard
 * the needed number (setVadThreshold(min, frames)), getResult answers the first phrase with each slot
 * filled by its label's first name (UTF-8, returns its byte count; 0 for silence). bRoleResult[0] is
 * the number of slots it filled; bDone[0] becomes 1 when END_FRAMES silent frames follow the voice.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define F(name) Java_com_evrovan_speech_pocketapi_PocketJNIInterface_pocketJNI##name
#define FRAME 160
#define END_FRAMES 30
#define MAX_LABELS 64

static char *phrases;
static char *labels[MAX_LABELS], *names[MAX_LABELS];
static int nlabels;
static int min_energy = 300, need_frames = 20;
static int started, voiced, silent, frame_len;
static long frame_sum;

static int fd_of(JNIEnv *env, jobject fd) {
	jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
	return (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, c, "fd", "I"));
}

/* reads up to max bytes (to the end when max < 0); NULL when nothing could be read */
static char *read_fd(int fd, long max) {
	size_t cap = 4096, n = 0;
	char *buf = malloc(cap + 1);
	while (max < 0 || (long) n < max) {
		if (n == cap) buf = realloc(buf, (cap *= 2) + 1);
		size_t want = cap - n;
		if (max >= 0 && (long) want > max - (long) n) want = max - n;
		ssize_t r = read(fd, buf + n, want);
		if (r <= 0) break;
		n += r;
	}
	if (n == 0) { free(buf); return NULL; }
	buf[n] = 0;
	return buf;
}

static void clear_model(void) {
	free(phrases);
	phrases = NULL;
	for (int i = 0; i < nlabels; i++) { free(labels[i]); free(names[i]); }
	nlabels = 0;
	started = 0;
}

static void set_var(const char *label, const char *vals) {
	int i = 0;
	while (i < nlabels && strcmp(labels[i], label)) i++;
	if (i == MAX_LABELS) return;
	if (i == nlabels) labels[nlabels++] = strdup(label);
	else free(names[i]);
	names[i] = strdup(vals);
}

/* takes the text of a grammar or saved model into a new model */
static int parse(char *text) {
	clear_model();
	if (!text) return -1;
	phrases = calloc(strlen(text) + 2, 1);
	for (char *line = strtok(text, "\r\n"); line; line = strtok(NULL, "\r\n")) {
		char *eq = strchr(line, '=');
		if (line[0] == '$' && eq) { *eq = 0; set_var(line + 1, eq + 1); }
		else if (line[0] != '#') { strcat(phrases, line); strcat(phrases, "\n"); }
	}
	free(text);
	if (*phrases) return 0;
	clear_model();
	return -1;
}

JNIEXPORT jint JNICALL F(LoadModel)(JNIEnv *env, jclass c, jobject acmod, jlong acmod_length, jobject gram) {
	char *am = read_fd(fd_of(env, acmod), acmod_length);
	if (!am) { clear_model(); return -1; }
	free(am);
	return parse(read_fd(fd_of(env, gram), -1));
}

JNIEXPORT jint JNICALL F(DecoderInit)(JNIEnv *env, jclass c, jobject fd, jlong length) {
	return parse(read_fd(fd_of(env, fd), length));
}

JNIEXPORT jint JNICALL F(SetVar)(JNIEnv *env, jclass c, jstring tag, jobjectArray vals) {
	if (!phrases) return -1;
	jsize n = (*env)->GetArrayLength(env, vals);
	char *joined = calloc(1, 1);
	for (jsize i = 0; i < n; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, vals, i);
		const char *u = (*env)->GetStringUTFChars(env, s, NULL);
		joined = realloc(joined, strlen(joined) + strlen(u) + 2);
		if (i) strcat(joined, "|");
		strcat(joined, u);
		(*env)->ReleaseStringUTFChars(env, s, u);
		(*env)->DeleteLocalRef(env, s);
	}
	const char *t = (*env)->GetStringUTFChars(env, tag, NULL);
	set_var(t, joined);
	(*env)->ReleaseStringUTFChars(env, tag, t);
	free(joined);
	return 0;
}

JNIEXPORT jint JNICALL F(SaveModel)(JNIEnv *env, jclass c, jobject acmod) {
	int fd = fd_of(env, acmod);
	if (!phrases || write(fd, phrases, strlen(phrases)) < 0) return -1;
	for (int i = 0; i < nlabels; i++)
		if (dprintf(fd, "$%s=%s\n", labels[i], names[i]) < 0) return -1;
	return 0;
}

JNIEXPORT jint JNICALL F(StartDecode)(JNIEnv *env, jclass c) {
	started = phrases != NULL;
	voiced = silent = frame_len = 0;
	frame_sum = 0;
	return started ? 0 : -1;
}

JNIEXPORT jint JNICALL F(SetData)(JNIEnv *env, jclass c, jshortArray data, jint length, jboolean keep_last) {
	if (!started) return -1;
	jshort *s = (*env)->GetShortArrayElements(env, data, NULL);
	for (jint i = 0; i < length; i++) {
		frame_sum += abs(s[i]);
		if (++frame_len < FRAME) continue;
		if (frame_sum / FRAME >= min_energy) { voiced++; silent = 0; }
		else if (voiced >= need_frames) silent++;
		frame_sum = frame_len = 0;
	}
	(*env)->ReleaseShortArrayElements(env, data, s, JNI_ABORT);
	return voiced;
}

JNIEXPORT jint JNICALL F(GetResult)(JNIEnv *env, jclass c, jbyteArray result, jintArray bRoleResult, jfloatArray bDone) {
	if (!started) return -1;
	int cap = (*env)->GetArrayLength(env, result), n = 0, slots = 0;
	char *out = malloc(cap + 1);
	for (const char *p = phrases; voiced >= need_frames && *p && *p != '\n' && n < cap; ) {
		if (*p != '$') { out[n++] = *p++; continue; }
		const char *l = ++p;
		while (isalnum((unsigned char) *p) || *p == '_') p++;
		for (int i = 0; i < nlabels; i++) {
			if ((long) strlen(labels[i]) != p - l || strncmp(labels[i], l, p - l)) continue;
			int k = strcspn(names[i], "|");
			if (k > cap - n) k = cap - n;
			memcpy(out + n, names[i], k);
			n += k;
			slots++;
		}
	}
	jint role = slots;
	jfloat done = silent >= END_FRAMES;
	(*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) out);
	(*env)->SetIntArrayRegion(env, bRoleResult, 0, 1, &role);
	(*env)->SetFloatArrayRegion(env, bDone, 0, 1, &done);
	free(out);
	return n;
}

JNIEXPORT void JNICALL F(DestroyModel)(JNIEnv *env, jclass c) {
	clear_model();
}

JNIEXPORT void JNICALL F(DecoderDestroy)(JNIEnv *env, jclass c) {
	started = 0;
}

JNIEXPORT void JNICALL F(SetVadThreshold)(JNIEnv *env, jclass c, jint minvalue, jint maxfactor) {
	min_energy = minvalue;
	need_frames = maxfactor;
}
