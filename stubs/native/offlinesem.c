/*
 * Stand-in for the native library "offlinesem", the maker's offline semantics (libofflinesem.so), which
 * can't be had. It implements only the natives that OfflineSemJniInterface's callers reach.
 *
 * getInit reads the semantic grammar: the slot labels it knows, one a line ('#' starts a comment line).
 * insertValue gives a known label its names ("a|b"). getStringFormC answers JSON naming each label one
 * of whose names occurs in the text, with the first such name: {"slots":{"contact":"张三"}}.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define F(name) Java_com_evrovan_speech_offline_sem_OfflineSemJniInterface_##name
#define MAX_LABELS 64

static char *labels[MAX_LABELS], *names[MAX_LABELS];
static int nlabels;

JNIEXPORT jboolean JNICALL F(getInit)(JNIEnv *env, jclass c, jstring gram_file_path) {
	for (int i = 0; i < nlabels; i++) { free(labels[i]); free(names[i]); }
	nlabels = 0;
	const char *path = (*env)->GetStringUTFChars(env, gram_file_path, NULL);
	FILE *f = fopen(path, "r");
	(*env)->ReleaseStringUTFChars(env, gram_file_path, path);
	if (!f) return JNI_FALSE;
	char line[256];
	while (nlabels < MAX_LABELS && fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (!line[0] || line[0] == '#') continue;
		labels[nlabels] = strdup(line);
		names[nlabels++] = strdup("");
	}
	fclose(f);
	return nlabels > 0;
}

JNIEXPORT jboolean JNICALL F(insertValue)(JNIEnv *env, jclass c, jstring label, jstring vals) {
	const char *l = (*env)->GetStringUTFChars(env, label, NULL);
	int i = 0;
	while (i < nlabels && strcmp(labels[i], l)) i++;
	(*env)->ReleaseStringUTFChars(env, label, l);
	if (i == nlabels) return JNI_FALSE;
	const char *v = (*env)->GetStringUTFChars(env, vals, NULL);
	free(names[i]);
	names[i] = strdup(v);
	(*env)->ReleaseStringUTFChars(env, vals, v);
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL F(getStringFormC)(JNIEnv *env, jclass c, jstring tag, jstring txt) {
	if (!nlabels) return NULL;
	const char *t = (*env)->GetStringUTFChars(env, txt, NULL);
	size_t cap = 16;
	for (int i = 0; i < nlabels; i++) cap += strlen(labels[i]) + strlen(names[i]) + 8;
	char *out = malloc(cap);
	strcpy(out, "{\"slots\":{");
	int first = 1;
	for (int i = 0; i < nlabels; i++) {
		char *copy = strdup(names[i]);
		for (char *name = strtok(copy, "|"); name; name = strtok(NULL, "|")) {
			if (!strstr(t, name)) continue;
			sprintf(out + strlen(out), "%s\"%s\":\"%s\"", first ? "" : ",", labels[i], name);
			first = 0;
			break;
		}
		free(copy);
	}
	strcat(out, "}}");
	(*env)->ReleaseStringUTFChars(env, txt, t);
	jstring res = (*env)->NewStringUTF(env, out);
	free(out);
	return res;
}
