/*
 * Stand-in for the maker's native speaker-recognition library "spkrec", which can't be had. It is
 * not that engine: it implements only the natives that com.altemex.spkrec's callers use, returns
 * VPError's result codes, and has none of the engine's authorization checks. A take's feature is
 * the mean log energy in NBANDS frequency bands of its non-silent frames, less their mean (so
 * loudness drops out); a model is the mean feature of the takes gathered since clearfeat; a score
 * is the cosine similarity of a take's feature and a model.
 */
#include <dirent.h>
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

#define OK 4000
#define WAV_LEN_ERR 4001
#define WAV_TOO_SHORT 4002
#define WAV_TOO_LOW 4003
#define MODEL_TRAIN_NEED_FEAT 4032
#define ERR_MODEL_SIZE 4033
#define INIT_ERR 4061
#define RW_FILE_FAIL 4099

#define RATE 16000
#define FRAME 512              /* samples a frame: 32 ms */
#define MIN_SAMPLES (RATE / 4) /* a shorter take is WAV_TOO_SHORT */
#define MIN_FRAME_RMS 100.0    /* quieter frames count as silence */
#define NBANDS 16
#define MODEL_SIZE ((jint) (NBANDS * sizeof(float)))
#define ADAPT_WEIGHT 0.2f      /* share of an accepted take in the adapted model */

static char work_dir[PATH_MAX];
static int model_version;
static float feat_sum[NBANDS];
static int feat_count;
static int wav_count;

static void put_le(unsigned char *p, unsigned value, int bytes)
{
    for (int i = 0; i < bytes; i++)
        p[i] = (unsigned char) (value >> (8 * i));
}

/* Leaves the take in the work dir as a 16 kHz mono 16-bit .wav file. */
static int write_wav(const jbyte *pcm, int bytes)
{
    char path[PATH_MAX + 32];
    snprintf(path, sizeof path, "%s/take%d.wav", work_dir, ++wav_count);
    FILE *f = fopen(path, "wb");
    if (!f)
        return RW_FILE_FAIL;
    unsigned char h[44];
    memcpy(h, "RIFF", 4);
    put_le(h + 4, 36 + bytes, 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4);
    put_le(h + 20, 1, 2);
    put_le(h + 22, 1, 2);
    put_le(h + 24, RATE, 4);
    put_le(h + 28, RATE * 2, 4);
    put_le(h + 32, 2, 2);
    put_le(h + 34, 16, 2);
    memcpy(h + 36, "data", 4);
    put_le(h + 40, bytes, 4);
    int ok = fwrite(h, 1, 44, f) == 44 && fwrite(pcm, 1, bytes, f) == (size_t) bytes;
    return fclose(f) == 0 && ok ? OK : RW_FILE_FAIL;
}

/* Computes the feature of n samples of little-endian 16-bit PCM; snr gets an estimate in dB. */
static int feature(const jbyte *pcm, int n, float *feat, float *snr)
{
    double cos_t[FRAME], sin_t[FRAME], sum[NBANDS] = {0};
    double loudest = 0, quietest = HUGE_VAL;
    int voiced = 0;
    if (n <= 0)
        return WAV_LEN_ERR;
    if (n < MIN_SAMPLES)
        return WAV_TOO_SHORT;
    for (int i = 0; i < FRAME; i++) {
        cos_t[i] = cos(2 * M_PI * i / FRAME);
        sin_t[i] = sin(2 * M_PI * i / FRAME);
    }
    for (int start = 0; start + FRAME <= n; start += FRAME) {
        double x[FRAME], energy = 0, band[NBANDS] = {0};
        for (int i = 0; i < FRAME; i++) {
            const jbyte *s = pcm + 2 * (start + i);
            x[i] = (short) ((s[0] & 0xff) | (s[1] << 8));
            energy += x[i] * x[i] / FRAME;
            x[i] *= 0.5 - 0.5 * cos_t[i]; /* Hann window */
        }
        loudest = fmax(loudest, energy);
        quietest = fmin(quietest, energy);
        if (sqrt(energy) < MIN_FRAME_RMS)
            continue;
        for (int k = 1; k < FRAME / 2; k++) {
            double re = 0, im = 0;
            for (int i = 0; i < FRAME; i++) {
                re += x[i] * cos_t[(k * i) % FRAME];
                im += x[i] * sin_t[(k * i) % FRAME];
            }
            band[(k - 1) * NBANDS / (FRAME / 2 - 1)] += re * re + im * im;
        }
        for (int b = 0; b < NBANDS; b++)
            sum[b] += log(band[b] + 1);
        voiced++;
    }
    if (voiced == 0)
        return WAV_TOO_LOW;
    double mean = 0;
    for (int b = 0; b < NBANDS; b++)
        mean += sum[b] / voiced / NBANDS;
    for (int b = 0; b < NBANDS; b++)
        feat[b] = (float) (sum[b] / voiced - mean);
    *snr = (float) (10 * log10((loudest + 1) / (quietest + 1)));
    return OK;
}

/* The feature of the first len bytes of data (as far as the array goes), optionally kept as .wav. */
static int take_feature(JNIEnv *env, jbyteArray data, jint len, float *feat, float *snr, int keep)
{
    jsize have = data ? (*env)->GetArrayLength(env, data) : 0;
    int bytes = len < have ? len : have;
    if (bytes <= 0)
        return feature(NULL, 0, feat, snr);
    jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
    int ret = feature(pcm, bytes / 2, feat, snr);
    if (ret == OK && keep)
        ret = write_wav(pcm, bytes);
    (*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_altemex_spkrec_init(JNIEnv *env, jclass cls, jstring dir)
{
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(work_dir, sizeof work_dir, "%s", d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    char path[PATH_MAX + 32];
    snprintf(path, sizeof path, "%s/model2_fast.mod", work_dir);
    FILE *f = fopen(path, "r");
    int ok = f && fscanf(f, "%d", &model_version) == 1;
    if (f)
        fclose(f);
    return ok ? OK : INIT_ERR;
}

JNIEXPORT jint JNICALL Java_com_altemex_spkrec_getmodelvernum(JNIEnv *env, jclass cls)
{
    return model_version;
}

JNIEXPORT jint JNICALL Java_com_altemex_spkrec_getmodelsize(JNIEnv *env, jclass cls)
{
    return MODEL_SIZE;
}

JNIEXPORT jint JNICALL Java_com_altemex_spkrec_clearfeat(JNIEnv *env, jclass cls)
{
    memset(feat_sum, 0, sizeof feat_sum);
    feat_count = 0;
    return OK;
}

JNIEXPORT jint JNICALL Java_com_altemex_spkrec_extractfeatwithsnr(JNIEnv *env, jclass cls,
        jbyteArray pcm, jint len, jfloatArray snr)
{
    float feat[NBANDS], estimate;
    int ret = take_feature(env, pcm, len, feat, &estimate, 1);
    if (ret != OK)
        return ret;
    for (int b = 0; b < NBANDS; b++)
        feat_sum[b] += feat[b];
    feat_count++;
    (*env)->SetFloatArrayRegion(env, snr, 0, 1, &estimate);
    return OK;
}

JNIEXPORT jint JNICALL Java_com_altemex_spkrec_trainmodel(JNIEnv *env, jclass cls, jbyteArray model)
{
    float m[NBANDS];
    if (feat_count == 0)
        return MODEL_TRAIN_NEED_FEAT;
    if ((*env)->GetArrayLength(env, model) != MODEL_SIZE)
        return ERR_MODEL_SIZE;
    for (int b = 0; b < NBANDS; b++)
        m[b] = feat_sum[b] / feat_count;
    (*env)->SetByteArrayRegion(env, model, 0, MODEL_SIZE, (const jbyte *) m);
    return OK;
}

JNIEXPORT jint JNICALL Java_com_altemex_spkrec_test(JNIEnv *env, jclass cls, jobject self,
        jbyteArray data, jint len, jbyteArray model, jfloatArray score, jint needscore,
        jintArray isModelAdapt)
{
    float feat[NBANDS], m[NBANDS], snr;
    if (!model || (*env)->GetArrayLength(env, model) != MODEL_SIZE)
        return ERR_MODEL_SIZE;
    int ret = take_feature(env, data, len, feat, &snr, 0);
    if (ret != OK)
        return ret;
    (*env)->GetByteArrayRegion(env, model, 0, MODEL_SIZE, (jbyte *) m);
    double dot = 0, ff = 0, mm = 0;
    for (int b = 0; b < NBANDS; b++) {
        dot += feat[b] * m[b];
        ff += feat[b] * feat[b];
        mm += m[b] * m[b];
    }
    float similarity = (float) (dot / (sqrt(ff * mm) + 1e-9));
    (*env)->SetFloatArrayRegion(env, score, 0, 1, &similarity);
    float threshold = (*env)->GetStaticFloatField(env, cls,
            (*env)->GetStaticFieldID(env, cls, "threshold", "F"));
    jint adapted = similarity >= threshold;
    if (adapted) {
        for (int b = 0; b < NBANDS; b++)
            m[b] = (1 - ADAPT_WEIGHT) * m[b] + ADAPT_WEIGHT * feat[b];
        (*env)->SetByteArrayRegion(env, model, 0, MODEL_SIZE, (const jbyte *) m);
    }
    (*env)->SetIntArrayRegion(env, isModelAdapt, 0, 1, &adapted);
    return OK;
}

JNIEXPORT jint JNICALL Java_com_altemex_spkrec_deleteWav(JNIEnv *env, jclass cls)
{
    DIR *d = opendir(work_dir);
    if (!d)
        return RW_FILE_FAIL;
    int ret = OK;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        size_t n = strlen(e->d_name);
        char path[PATH_MAX + 256];
        snprintf(path, sizeof path, "%s/%s", work_dir, e->d_name);
        if (n > 4 && strcmp(e->d_name + n - 4, ".wav") == 0 && remove(path) != 0)
            ret = RW_FILE_FAIL;
    }
    closedir(d);
    return ret;
}
