// Encodeur natif de WebpAnime : réduction d'image et WebP animé, par libwebp.
#include <jni.h>
#include <webp/encode.h>
#include <webp/mux.h>

static int appelerInt(JNIEnv* env, jobject bitmap, const char* methode) {
  return env->CallIntMethod(bitmap, env->GetMethodID(env->GetObjectClass(bitmap), methode, "()I"));
}

// Les pixels ARGB d'un Bitmap (getPixels) : en mémoire, des octets BGRA.
static bool lireImage(JNIEnv* env, jobject bitmap, WebPPicture* image) {
  int largeur = appelerInt(env, bitmap, "getWidth"), hauteur = appelerInt(env, bitmap, "getHeight");
  jintArray pixels = env->NewIntArray(largeur * hauteur);
  env->CallVoidMethod(bitmap, env->GetMethodID(env->GetObjectClass(bitmap), "getPixels", "([IIIIIII)V"),
                      pixels, 0, largeur, 0, 0, largeur, hauteur);
  if (env->ExceptionCheck()) return false;
  jint* octets = env->GetIntArrayElements(pixels, nullptr);
  image->use_argb = 1;
  image->width = largeur;
  image->height = hauteur;
  bool ok = WebPPictureImportBGRA(image, reinterpret_cast<uint8_t*>(octets), largeur * 4);
  env->ReleaseIntArrayElements(pixels, octets, JNI_ABORT);
  env->DeleteLocalRef(pixels);
  return ok;
}

extern "C" JNIEXPORT jboolean JNICALL
Java_expo_modules_ktksonic_WebpAnime_reduireNatif(JNIEnv* env, jclass, jobject source, jobject cible) {
  int largeur = appelerInt(env, cible, "getWidth"), hauteur = appelerInt(env, cible, "getHeight");
  WebPPicture image;
  bool ok = WebPPictureInit(&image) && lireImage(env, source, &image) &&
            WebPPictureRescale(&image, largeur, hauteur);
  if (ok) {
    // Après la mise à l'échelle, les lignes se suivent sans écart (argb_stride == width).
    jintArray pixels = env->NewIntArray(largeur * hauteur);
    env->SetIntArrayRegion(pixels, 0, largeur * hauteur, reinterpret_cast<jint*>(image.argb));
    env->CallVoidMethod(cible, env->GetMethodID(env->GetObjectClass(cible), "setPixels", "([IIIIIII)V"),
                        pixels, 0, largeur, 0, 0, largeur, hauteur);
    ok = !env->ExceptionCheck();
  }
  WebPPictureFree(&image);
  return ok;
}

// Un WebP animé cote×cote : l'image i commence à horodatages[i], le dernier horodatage clôt
// l'animation. Rend les octets du fichier, ou null en cas d'échec.
extern "C" JNIEXPORT jbyteArray JNICALL
Java_expo_modules_ktksonic_WebpAnime_encoderNatif(JNIEnv* env, jclass, jobjectArray trames,
                                                  jintArray horodatages, jint cote, jint qualite,
                                                  jint methode, jint boucles) {
  int nombre = env->GetArrayLength(trames);
  jint* temps = env->GetIntArrayElements(horodatages, nullptr);
  WebPAnimEncoderOptions options;
  WebPConfig config;
  WebPAnimEncoder* encodeur = nullptr;
  if (WebPAnimEncoderOptionsInit(&options) && WebPConfigInit(&config)) {
    options.anim_params.loop_count = boucles;
    config.quality = qualite;
    config.method = methode;
    encodeur = WebPAnimEncoderNew(cote, cote, &options);
  }
  bool ok = encodeur != nullptr;
  for (int i = 0; ok && i < nombre; i++) {
    WebPPicture image;
    jobject trame = env->GetObjectArrayElement(trames, i);
    ok = WebPPictureInit(&image) && lireImage(env, trame, &image) &&
         (image.width == cote && image.height == cote || WebPPictureRescale(&image, cote, cote)) &&
         WebPAnimEncoderAdd(encodeur, &image, temps[i], &config);
    WebPPictureFree(&image);
    env->DeleteLocalRef(trame);
  }
  WebPData fichier;
  WebPDataInit(&fichier);
  ok = ok && WebPAnimEncoderAdd(encodeur, nullptr, temps[nombre], nullptr) &&
       WebPAnimEncoderAssemble(encodeur, &fichier);
  env->ReleaseIntArrayElements(horodatages, temps, JNI_ABORT);
  WebPAnimEncoderDelete(encodeur);
  jbyteArray octets = ok ? env->NewByteArray(fichier.size) : nullptr;
  if (ok) env->SetByteArrayRegion(octets, 0, fichier.size, reinterpret_cast<const jbyte*>(fichier.bytes));
  WebPDataClear(&fichier);
  return octets;
}
