/*
 * native-lib: the Little CMS 2 calls behind com.welnemex.littlecms.LittleCMSManager.
 * Lab values are D50, through Little CMS's built-in Lab v4 profile; CMYK is 0-100 %.
 */
#include <jni.h>
#include <lcms2.h>

/* The intents for which the profile can be the output of a Lab to CMYK transform; null when the
 * file can't be opened as a profile. */
JNIEXPORT jintArray JNICALL
Java_com_welnemex_littlecms_LittleCMSManager_intents(JNIEnv *env, jobject self, jstring path) {
    jint found[4];
    jsize count = 0;
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    cmsHPROFILE profile = cmsOpenProfileFromFile(file, "r");
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (profile == NULL) {
        return NULL;
    }
    if (cmsGetColorSpace(profile) == cmsSigCmykData) {
        for (jint intent = 0; intent < 4; intent++) {
            if (cmsIsIntentSupported(profile, intent, LCMS_USED_AS_OUTPUT)) {
                found[count++] = intent;
            }
        }
    }
    cmsCloseProfile(profile);
    jintArray result = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, result, 0, count, found);
    return result;
}

/* One Lab colour to the profile's CMYK; null when the transform can't be made. */
JNIEXPORT jfloatArray JNICALL
Java_com_welnemex_littlecms_LittleCMSManager_lab2cmyk(JNIEnv *env, jobject self, jstring path,
                                                       jint intent, jfloatArray lab) {
    jfloatArray result = NULL;
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    cmsHPROFILE output = cmsOpenProfileFromFile(file, "r");
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (output == NULL) {
        return NULL;
    }
    cmsHPROFILE input = cmsCreateLab4Profile(NULL);
    cmsHTRANSFORM transform = cmsCreateTransform(input, TYPE_Lab_FLT, output, TYPE_CMYK_FLT, intent, 0);
    if (transform != NULL) {
        float in[3];
        float out[4];
        (*env)->GetFloatArrayRegion(env, lab, 0, 3, in);
        cmsDoTransform(transform, in, out, 1);
        result = (*env)->NewFloatArray(env, 4);
        (*env)->SetFloatArrayRegion(env, result, 0, 4, out);
        cmsDeleteTransform(transform);
    }
    cmsCloseProfile(input);
    cmsCloseProfile(output);
    return result;
}
