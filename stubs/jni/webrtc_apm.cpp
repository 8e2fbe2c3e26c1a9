// Stand-in for the native libwebrtc_apm of com.app.WebRtcApm_App, over Debian's WebRTC audio processing.
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <mutex>
#include <string>
#include <sys/time.h>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

using namespace webrtc;

// Index 0 is the near (captured) stream, 1 the far (rendered) one.
struct Apm {
    AudioProcessing *apm = AudioProcessing::Create();
    int rate[2] = {8000, 8000}, chan[2] = {1, 1};
    long long tick[2] = {0, 0};
    FILE *dump[2] = {nullptr, nullptr};
    ~Apm() {
        delete apm;
        for (FILE *f : dump) if (f) fclose(f);
    }
};

static jfieldID field(JNIEnv *env, jobject obj) {
    return env->GetFieldID(env->GetObjectClass(obj), "object_data_", "J");
}

// Null once destroyed; the lock keeps the streams' threads off a destroyed object.
static std::mutex lock;

static Apm *get(JNIEnv *env, jobject obj) {
    return (Apm *) env->GetLongField(obj, field(env, obj));
}

static jint setStream(JNIEnv *env, jobject obj, int s, jint samp, jint chan) {
    Apm *a = get(env, obj);
    if (!a) return -1;
    a->rate[s] = samp, a->chan[s] = chan;
    auto layout = [](int chan) { return chan == 2 ? AudioProcessing::kStereo : AudioProcessing::kMono; };
    return a->apm->Initialize(a->rate[0], a->rate[0], a->rate[1], layout(a->chan[0]), layout(a->chan[0]), layout(a->chan[1]));
}

static void tick(JNIEnv *env, jobject obj, int s) {
    timeval t;
    gettimeofday(&t, nullptr);
    std::lock_guard<std::mutex> hold(lock);
    if (Apm *a = get(env, obj)) a->tick[s] = t.tv_sec * 1000LL + t.tv_usec / 1000;
}

// In 10 ms chunks: near frames processed in place, far frames analysed.
static jint process(JNIEnv *env, jobject obj, jbyteArray buf, int s) {
    std::lock_guard<std::mutex> hold(lock);
    Apm *a = get(env, obj);
    if (!a) return -1;
    jsize len = env->GetArrayLength(buf);
    jbyte *p = env->GetByteArrayElements(buf, nullptr);
    if (a->dump[s]) fwrite(p, 1, len, a->dump[s]);
    AudioFrame f;
    f.sample_rate_hz_ = a->rate[s];
    f.num_channels_ = a->chan[s];
    f.samples_per_channel_ = a->rate[s] / 100;
    size_t chunk = f.samples_per_channel_ * f.num_channels_ * 2;
    int err = 0;
    for (size_t off = 0; off + chunk <= (size_t) len && !err; off += chunk) {
        memcpy(f.data_, p + off, chunk);
        if (s) {
            err = a->apm->AnalyzeReverseStream(&f);
        } else {
            long long delay = a->tick[0] - a->tick[1];
            a->apm->set_stream_delay_ms(a->tick[1] && delay > 0 ? (int) delay : 0);
            err = a->apm->ProcessStream(&f);
            memcpy(p + off, f.data_, chunk);
        }
    }
    env->ReleaseByteArrayElements(buf, p, s ? JNI_ABORT : 0);
    return err;
}

#define NATIVE(type, name, ...) \
    extern "C" JNIEXPORT type JNICALL Java_com_app_WebRtcApm_1App_##name(JNIEnv *env, jobject obj, ##__VA_ARGS__)

NATIVE(jboolean, nativeCreateApm) {
    Apm *a = new Apm;
    if (!a->apm) {
        delete a;
        return false;
    }
    a->apm->gain_control()->set_mode(GainControl::kAdaptiveDigital);
    env->SetLongField(obj, field(env, obj), (jlong) a);
    return true;
}

NATIVE(void, nativeDestroyApm) {
    std::lock_guard<std::mutex> hold(lock);
    delete get(env, obj);
    env->SetLongField(obj, field(env, obj), 0);
}

NATIVE(void, nativeSetAdaptiveCtrlEnable, jint enable) {
    if (Apm *a = get(env, obj))
        a->apm->gain_control()->set_mode(enable ? GainControl::kAdaptiveDigital : GainControl::kFixedDigital);
}

NATIVE(jint, nativeInit, jint nSamp, jint nChan, jint nDep, jint tSamp, jint tChan, jint tDep) {
    setStream(env, obj, 1, tSamp, tChan);
    return setStream(env, obj, 0, nSamp, nChan);
}

NATIVE(jint, nativeSetNearStream, jint nSamp, jint nChan, jint nDep) {
    return setStream(env, obj, 0, nSamp, nChan);
}

NATIVE(jint, nativeSetFarStream, jint nSamp, jint nChan, jint nDep) {
    return setStream(env, obj, 1, nSamp, nChan);
}

NATIVE(void, nativeSetModuleConfig, jint config) {
    if (Apm *a = get(env, obj)) {
        AudioProcessing *p = a->apm;
        p->echo_cancellation()->Enable(config & 0x1);
        p->echo_control_mobile()->Enable(config & 0x2);
        p->gain_control()->Enable(config & 0x4);
        p->noise_suppression()->Enable(config & 0x8);
        p->voice_detection()->Enable(config & 0x10);
    }
}

// What took: the two echo cancellers exclude each other.
NATIVE(jint, nativeGetModuleConfig) {
    Apm *a = get(env, obj);
    if (!a) return 0;
    AudioProcessing *p = a->apm;
    return p->echo_cancellation()->is_enabled() | p->echo_control_mobile()->is_enabled() << 1 | p->gain_control()->is_enabled() << 2 |
           p->noise_suppression()->is_enabled() << 3 | p->voice_detection()->is_enabled() << 4;
}

NATIVE(void, nativeUpdateCapturedTick) {
    tick(env, obj, 0);
}

NATIVE(void, nativeUpdateRenderedTick) {
    tick(env, obj, 1);
}

NATIVE(jint, nativeProcessNearStreamTest, jbyteArray buf) {
    return process(env, obj, buf, 0);
}

NATIVE(jint, nativeProcessFarStreamTest, jbyteArray buf) {
    return process(env, obj, buf, 1);
}

NATIVE(jint, nativeSetStreamDelayOffset, jint offset) {
    Apm *a = get(env, obj);
    if (a) a->apm->set_delay_offset_ms(offset);
    return a ? 0 : -1;
}

NATIVE(jint, nativeGetStreamDelayOffset) {
    Apm *a = get(env, obj);
    return a ? a->apm->delay_offset_ms() : -1;
}

NATIVE(void, nativeSetDataDumpPath, jbyteArray path) {
    Apm *a = get(env, obj);
    if (!a) return;
    jbyte *p = env->GetByteArrayElements(path, nullptr);
    std::string dir((char *) p, env->GetArrayLength(path));
    env->ReleaseByteArrayElements(path, p, JNI_ABORT);
    for (int s = 0; s < 2; s++) {
        if (a->dump[s]) fclose(a->dump[s]);
        a->dump[s] = fopen((dir + (s ? "/far.pcm" : "/near.pcm")).c_str(), "wb");
    }
}
