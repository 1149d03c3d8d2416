/* Stand-in for the device's libAwcrcNative: decodes with FFmpeg and reports events through
 * AmbaStreamSource.onPlaybackEvent; the renderer draws nothing (no GL here). */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>

enum { INVALID_URL = -1, INVALID_STREAM = -2, BUFFERING = 0, PLAYING = 1 };

static JavaVM *vm;
static jclass source;
static jmethodID onPlaybackEvent;

#define RENDERER(name) JNIEXPORT void JNICALL Java_com_brisavio_streamview_AmbaYuvRenderer_##name
#define SOURCE(type, name) JNIEXPORT type JNICALL Java_com_brisavio_streamview_AmbaStreamSource_##name

static void post(JNIEnv *env, int event) {
    (*env)->CallStaticVoidMethod(env, source, onPlaybackEvent, event);
}

JNIEXPORT void JNICALL Java_com_brisavio_streamview_AmbaStreamView_nativeInit(JNIEnv *env, jobject view) {
    (*env)->GetJavaVM(env, &vm);
    source = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/brisavio/streamview/AmbaStreamSource"));
    onPlaybackEvent = (*env)->GetStaticMethodID(env, source, "onPlaybackEvent", "(I)V");
}

RENDERER(rendererCreated)(JNIEnv *env, jobject r) {}
RENDERER(rendererDrawFrame)(JNIEnv *env, jobject r) {}
RENDERER(rendererResize)(JNIEnv *env, jobject r, jint w, jint h) {}
RENDERER(rendererStart)(JNIEnv *env, jobject r) {}
RENDERER(rendererStop)(JNIEnv *env, jobject r) {}
RENDERER(rendererSetBackground)(JNIEnv *env, jobject r, jint color) {}
RENDERER(setScale)(JNIEnv *env, jobject r, jfloat s) {}

static AVCodecContext *open_decoder(enum AVCodecID id, const AVCodecParameters *par) {
    const AVCodec *codec = avcodec_find_decoder(id);
    AVCodecContext *ctx = avcodec_alloc_context3(codec);
    if (!codec || (par && avcodec_parameters_to_context(ctx, par) < 0) || avcodec_open2(ctx, codec, NULL) < 0)
        avcodec_free_context(&ctx);
    return ctx;
}

/* Sends a packet (NULL flushes) and counts the pictures out; PLAYING at the first. <0: refused. */
static int decode(JNIEnv *env, AVCodecContext *ctx, AVPacket *pkt, AVFrame *frame, int *pictures) {
    int ret = avcodec_send_packet(ctx, pkt);
    while (ret >= 0 && (ret = avcodec_receive_frame(ctx, frame)) >= 0)
        if ((*pictures)++ == 0)
            post(env, PLAYING);
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

/* Wi-Fi */
static pthread_t wifi_thread;
static int wifi_running;
static volatile int wifi_stop;

static int wifi_interrupt(void *unused) { return wifi_stop; }

static void *wifi_main(void *url) {
    JNIEnv *env;
    AVFormatContext *fmt = avformat_alloc_context();
    AVCodecContext *ctx = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    int index = -1, pictures = 0;
    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    fmt->interrupt_callback.callback = wifi_interrupt;
    if (avformat_open_input(&fmt, url, NULL, NULL) < 0) {
        post(env, INVALID_URL);
    } else if (avformat_find_stream_info(fmt, NULL) < 0
            || (index = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0)) < 0
            || !(ctx = open_decoder(fmt->streams[index]->codecpar->codec_id, fmt->streams[index]->codecpar))) {
        post(env, INVALID_STREAM);
    } else {
        post(env, BUFFERING);
        while (!wifi_stop && av_read_frame(fmt, pkt) >= 0) {
            if (pkt->stream_index == index)
                decode(env, ctx, pkt, frame, &pictures);
            av_packet_unref(pkt);
        }
        if (!wifi_stop)
            decode(env, ctx, NULL, frame, &pictures);
    }
    avcodec_free_context(&ctx);
    avformat_close_input(&fmt);
    av_packet_free(&pkt);
    av_frame_free(&frame);
    free(url);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

SOURCE(jint, stopWifi)(JNIEnv *env, jclass cls) {
    if (wifi_running) {
        wifi_stop = 1;
        pthread_join(wifi_thread, NULL);
        wifi_running = 0;
    }
    return 0;
}

SOURCE(jint, startWifi)(JNIEnv *env, jclass cls, jstring url) {
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    Java_com_brisavio_streamview_AmbaStreamSource_stopWifi(env, cls);
    wifi_stop = 0;
    wifi_running = pthread_create(&wifi_thread, NULL, wifi_main, copy) == 0;
    return 0;
}

/* Bluetooth: the app relays each frame */
static AVCodecContext *bt;
static AVFrame *bt_frame;
static int bt_pictures;
static jlong time_base;

SOURCE(void, stopBT)(JNIEnv *env, jclass cls) {
    avcodec_free_context(&bt);
    av_frame_free(&bt_frame);
}

SOURCE(void, startBT)(JNIEnv *env, jclass cls) {
    Java_com_brisavio_streamview_AmbaStreamSource_stopBT(env, cls);
    bt = open_decoder(AV_CODEC_ID_H264, NULL);
    bt_frame = av_frame_alloc();
    bt_pictures = 0;
    post(env, BUFFERING);
}

SOURCE(void, setTimeBase)(JNIEnv *env, jclass cls, jlong base) { time_base = base; }

SOURCE(void, recvFromBT)(JNIEnv *env, jclass cls, jobject buf, jint len, jint type, jint pos, jlong pts) {
    AVPacket *pkt = av_packet_alloc();
    /* a packet of its own: the decoder may read padding past the frame's end */
    if (bt && av_new_packet(pkt, len) == 0) {
        memcpy(pkt->data, (uint8_t *)(*env)->GetDirectBufferAddress(env, buf) + pos, len);
        pkt->pts = pts - time_base;
        if (decode(env, bt, pkt, bt_frame, &bt_pictures) < 0)
            post(env, INVALID_STREAM);
    }
    av_packet_free(&pkt);
}
