/*
 * Stand-in for the game's engine and renderer, the JNI library "native", which is not rebuilt here.
 * It gives every native method of MainActivity and writes one line for each call through
 * android.util.Log (tag "native"): the method's name and its arguments. It returns 0 or false,
 * except that nativeToggleMenu opens or closes a menu, which nativeGoBack closes (returning 1).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define LINE 1024
#define METHOD(name) JNICALL Java_com_valdaren_android_cards_common_MainActivity_##name

// Whether the engine's menu is open
static int menu = 0;

// Writes one formatted line through android.util.Log.i with the tag "native"
static void say(JNIEnv *env, const char *format, ...)
{
	char line[LINE];
	va_list args;
	va_start(args, format);
	vsnprintf(line, LINE, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "native"), (*env)->NewStringUTF(env, line));
}

// Appends a space and the text of an object (String.valueOf) to a line
static void add(JNIEnv *env, char *line, jobject value)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring text = (*env)->CallStaticObjectMethod(env, string, valueOf, value);
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	size_t length = strlen(line);
	snprintf(line + length, LINE - length, " %s", chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

// Calls back a String method of the activity that takes the device, as nativeBtName and nativeBtMac
static jobject deviceText(JNIEnv *env, jobject self, const char *name, jobject device)
{
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, "(Landroid/bluetooth/BluetoothDevice;)Ljava/lang/String;");
	return (*env)->CallObjectMethod(env, self, method, device);
}

JNIEXPORT void METHOD(staticNativeInit)(JNIEnv *env, jclass type, jstring manufacturer, jstring model)
{
	char line[LINE] = "staticNativeInit";
	add(env, line, manufacturer);
	add(env, line, model);
	say(env, "%s", line);
}

JNIEXPORT void METHOD(nativeInit)(JNIEnv *env, jobject self, jobject assets, jstring filesPath, jstring cachePath, jstring lang, jstring pkg, jstring version, jstring timezone)
{
	char line[LINE] = "nativeInit";
	jobject values[] = { assets, filesPath, cachePath, lang, pkg, version, timezone };
	for (int i = 0; i < 7; i++)
	{
		add(env, line, values[i]);
	}
	say(env, "%s", line);
	// A new game starts with its menu closed
	menu = 0;
}

JNIEXPORT void METHOD(nativeReshape)(JNIEnv *env, jobject self, jint width, jint height) { say(env, "nativeReshape %d %d", width, height); }
JNIEXPORT jint METHOD(nativeResume)(JNIEnv *env, jobject self) { say(env, "nativeResume"); return 0; }
JNIEXPORT void METHOD(nativeGlInit)(JNIEnv *env, jobject self, jint width, jint height, jfloat xdpi, jfloat ydpi) { say(env, "nativeGlInit %d %d %g %g", width, height, xdpi, ydpi); }
JNIEXPORT jint METHOD(nativeSuspend)(JNIEnv *env, jobject self) { say(env, "nativeSuspend"); return 0; }
JNIEXPORT void METHOD(nativeFinish)(JNIEnv *env, jobject self) { say(env, "nativeFinish"); }
JNIEXPORT void METHOD(nativeDraw)(JNIEnv *env, jobject self, jlong time) { say(env, "nativeDraw %lld", (long long)time); }
JNIEXPORT void METHOD(nativeMotion)(JNIEnv *env, jobject self, jint motion, jint x, jint y) { say(env, "nativeMotion %d %d %d", motion, x, y); }
JNIEXPORT void METHOD(nativeOnAdEvent)(JNIEnv *env, jobject self, jint event, jint network, jint placement) { say(env, "nativeOnAdEvent %d %d %d", event, network, placement); }
JNIEXPORT jboolean METHOD(nativeWithCrashs)(JNIEnv *env, jobject self) { say(env, "nativeWithCrashs"); return JNI_FALSE; }
JNIEXPORT jint METHOD(nativeSave)(JNIEnv *env, jobject self) { say(env, "nativeSave"); return 0; }
JNIEXPORT jboolean METHOD(nativeGetFullscreen)(JNIEnv *env, jobject self) { say(env, "nativeGetFullscreen"); return JNI_FALSE; }
JNIEXPORT jboolean METHOD(nativeEvalTargeting)(JNIEnv *env, jobject self) { say(env, "nativeEvalTargeting"); return JNI_FALSE; }
JNIEXPORT jboolean METHOD(nativeEvalGDPR)(JNIEnv *env, jobject self) { say(env, "nativeEvalGDPR"); return JNI_FALSE; }
JNIEXPORT void METHOD(nativeOnPrivacyEvent)(JNIEnv *env, jobject self, jint event, jint kind) { say(env, "nativeOnPrivacyEvent %d %d", event, kind); }
JNIEXPORT void METHOD(nativeKeyboardKey)(JNIEnv *env, jobject self, jint key) { say(env, "nativeKeyboardKey %d", key); }
JNIEXPORT void METHOD(nativeKeyboardDisplay)(JNIEnv *env, jobject self, jint bottom, jint top) { say(env, "nativeKeyboardDisplay %d %d", bottom, top); }
JNIEXPORT void METHOD(nativeBtUncovered)(JNIEnv *env, jobject self, jint state) { say(env, "nativeBtUncovered %d", state); }
JNIEXPORT void METHOD(nativeHandleTimer)(JNIEnv *env, jobject self, jint kind, jint index) { say(env, "nativeHandleTimer %d %d", kind, index); }

JNIEXPORT void METHOD(nativeToggleMenu)(JNIEnv *env, jobject self)
{
	say(env, "nativeToggleMenu");
	menu = !menu;
}

// An open menu is closed and the press consumed (1); otherwise 0 lets the activity go back
JNIEXPORT jint METHOD(nativeGoBack)(JNIEnv *env, jobject self)
{
	say(env, "nativeGoBack");
	if (menu)
	{
		menu = 0;
		return 1;
	}
	return 0;
}

// The engine reads a found device's name and address back from the activity
JNIEXPORT void METHOD(nativeBtDiscovery)(JNIEnv *env, jobject self, jobject device)
{
	char line[LINE] = "nativeBtDiscovery";
	add(env, line, deviceText(env, self, "nativeBtName", device));
	add(env, line, deviceText(env, self, "nativeBtMac", device));
	say(env, "%s", line);
}
