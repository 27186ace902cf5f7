/*
 * Stand-in for the native game library (the cocos2d-x game logic, not available here): every
 * native method of HockeyAppController and BigFishNativeBridge prints its call. nativeIsPurchased
 * answers what the game was last told: nativeOnPurchaseCompleted sets it.
 */
#include <jni.h>
#include <stdio.h>

static jboolean purchased = JNI_FALSE;

static void print_call(const char *name)
{
    printf("game: %s\n", name);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_ralverex_HockeyAppController_nativeCrash(JNIEnv *env, jobject self)
{
    print_call("nativeCrash");
}

JNIEXPORT void JNICALL Java_com_ralverex_HockeyAppController_setUpBreakpad(JNIEnv *env, jobject self, jstring path)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    printf("game: setUpBreakpad %s\n", chars);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT jboolean JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_nativeIsPurchased(JNIEnv *env, jclass cls)
{
    printf("game: nativeIsPurchased -> %s\n", purchased ? "true" : "false");
    fflush(stdout);
    return purchased;
}

JNIEXPORT void JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_nativeGameAppStart(JNIEnv *env, jclass cls)
{
    print_call("nativeGameAppStart");
}

JNIEXPORT void JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_nativeOnISPlashSubscriptionCompleted(JNIEnv *env, jclass cls)
{
    print_call("nativeOnISPlashSubscriptionCompleted");
}

JNIEXPORT void JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_nativeOnPurchaseFailed(JNIEnv *env, jclass cls)
{
    print_call("nativeOnPurchaseFailed");
}

JNIEXPORT void JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_nativeOnPurchaseCompleted(JNIEnv *env, jclass cls)
{
    purchased = JNI_TRUE;
    print_call("nativeOnPurchaseCompleted");
}

JNIEXPORT void JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_nativeFocusLost(JNIEnv *env, jclass cls)
{
    print_call("nativeFocusLost");
}

JNIEXPORT void JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_nativeFocusGain(JNIEnv *env, jclass cls)
{
    print_call("nativeFocusGain");
}

JNIEXPORT void JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_nativeOnMainMenuPressed(JNIEnv *env, jclass cls)
{
    print_call("nativeOnMainMenuPressed");
}
