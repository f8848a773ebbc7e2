/*
 * CCDirector: the text of the FPS label.
 */
#include <stdio.h>
#include "cocos2d.h"

JNIEXPORT jstring JNICALL Java_com_hg_android_cocos2d_CCDirector_getFrameRateString(JNIEnv *env, jobject self, jfloat frameRate)
{
	char text[32];
	snprintf(text, sizeof(text), "%.1f", frameRate);
	return (*env)->NewStringUTF(env, text);
}
