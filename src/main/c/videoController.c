/*
 * videoController: the native side of ThumbnailService. Opens a video with FFmpeg, decodes a
 * frame and stores it as thumbnail.jpg (FFmpeg's MJPEG encoder) in the app's files folder.
 */
#include <jni.h>
#include <stdio.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define FILES_DIR "/data/data/com.dorvimex/files/"

static AVFormatContext *fmt_ctx;
static AVCodecContext *dec_ctx;
static struct SwsContext *sws_ctx;
static AVFrame *frame, *out_frame;
static int stream_index = -1;

static void free_all(void)
{
    sws_freeContext(sws_ctx);
    sws_ctx = NULL;
    av_frame_free(&frame);
    av_frame_free(&out_frame);
    avcodec_free_context(&dec_ctx);
    avformat_close_input(&fmt_ctx);
    stream_index = -1;
}

static int open_file(const char *path)
{
    const AVCodec *codec = NULL;
    int ret = avformat_open_input(&fmt_ctx, path, NULL, NULL);

    if (ret < 0 || (ret = avformat_find_stream_info(fmt_ctx, NULL)) < 0)
        return ret;
    if ((ret = av_find_best_stream(fmt_ctx, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) < 0)
        return ret;
    stream_index = ret;
    if (!(dec_ctx = avcodec_alloc_context3(codec)))
        return AVERROR(ENOMEM);
    if ((ret = avcodec_parameters_to_context(dec_ctx, fmt_ctx->streams[stream_index]->codecpar)) < 0)
        return ret;
    return avcodec_open2(dec_ctx, codec, NULL);
}

/* Decodes frame number n (0 is the first) of the video stream into frame. */
static int decode_frame(int n)
{
    AVPacket *pkt = av_packet_alloc();
    int ret = pkt ? 0 : AVERROR(ENOMEM), count = 0;

    while (ret >= 0) {
        ret = avcodec_receive_frame(dec_ctx, frame);
        if (ret == 0) {
            if (count++ == n)
                break;
            av_frame_unref(frame);
            continue;
        }
        if (ret != AVERROR(EAGAIN))
            break;
        if (av_read_frame(fmt_ctx, pkt) < 0) {
            ret = avcodec_send_packet(dec_ctx, NULL); /* end of file: drain the decoder */
            continue;
        }
        if (pkt->stream_index == stream_index)
            ret = avcodec_send_packet(dec_ctx, pkt);
        av_packet_unref(pkt);
    }
    av_packet_free(&pkt);
    return ret;
}

static int write_jpeg(const char *path, AVFrame *img)
{
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
    AVCodecContext *enc = codec ? avcodec_alloc_context3(codec) : NULL;
    AVPacket *pkt = av_packet_alloc();
    FILE *f;
    int ret = AVERROR(ENOMEM);

    if (enc && pkt) {
        enc->width = img->width;
        enc->height = img->height;
        enc->pix_fmt = AV_PIX_FMT_YUVJ420P;
        enc->time_base = (AVRational){1, 25};
        enc->flags |= AV_CODEC_FLAG_QSCALE;
        img->quality = enc->global_quality = FF_QP2LAMBDA * 3;
        img->pts = 0;
        if ((ret = avcodec_open2(enc, codec, NULL)) >= 0 && (ret = avcodec_send_frame(enc, img)) >= 0)
            ret = avcodec_receive_packet(enc, pkt);
        if (ret >= 0) {
            f = fopen(path, "wb");
            if (!f || fwrite(pkt->data, 1, pkt->size, f) != (size_t)pkt->size)
                ret = AVERROR(EIO);
            if (f)
                fclose(f);
        }
    }
    av_packet_free(&pkt);
    avcodec_free_context(&enc);
    return ret;
}

JNIEXPORT void JNICALL Java_com_dorvimex_services_ThumbnailService_initialize(JNIEnv *env, jclass cls)
{
    free_all();
    av_log_set_level(AV_LOG_ERROR);
}

JNIEXPORT jint JNICALL Java_com_dorvimex_services_ThumbnailService_open_1source_1file(JNIEnv *env, jclass cls,
        jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ret = open_file(p);

    (*env)->ReleaseStringUTFChars(env, path, p);
    if (ret < 0)
        free_all();
    return ret;
}

/* The video's width and height; 0, 0 when no video is open. */
JNIEXPORT jintArray JNICALL Java_com_dorvimex_services_ThumbnailService_get_1video_1res(JNIEnv *env, jclass cls)
{
    jint res[2] = {0, 0};
    jintArray arr = (*env)->NewIntArray(env, 2);

    if (dec_ctx) {
        res[0] = dec_ctx->width;
        res[1] = dec_ctx->height;
    }
    (*env)->SetIntArrayRegion(env, arr, 0, 2, res);
    return arr;
}

/* Makes the frames for a thumbnail of disp_w x disp_h; 0 on success. */
JNIEXPORT jint JNICALL Java_com_dorvimex_services_ThumbnailService_prepare_1video(JNIEnv *env, jclass cls,
        jint disp_w, jint disp_h)
{
    if (!dec_ctx || disp_w <= 0 || disp_h <= 0)
        return -1;
    av_frame_free(&frame);
    av_frame_free(&out_frame);
    if (!(frame = av_frame_alloc()) || !(out_frame = av_frame_alloc()))
        return AVERROR(ENOMEM);
    out_frame->format = AV_PIX_FMT_YUVJ420P;
    out_frame->width = disp_w;
    out_frame->height = disp_h;
    return av_frame_get_buffer(out_frame, 0) < 0 ? AVERROR(ENOMEM) : 0;
}

/* Writes frame number n as FILES_DIR/storePath/thumbnail.jpg; 0 on success. */
JNIEXPORT jint JNICALL Java_com_dorvimex_services_ThumbnailService_get_1video_1frame(JNIEnv *env, jclass cls,
        jstring storePath, jint n)
{
    char path[4096];
    const char *s;
    int ret;

    if (!out_frame || (ret = decode_frame(n)) < 0)
        return -1;
    sws_ctx = sws_getCachedContext(sws_ctx, frame->width, frame->height, frame->format,
            out_frame->width, out_frame->height, AV_PIX_FMT_YUVJ420P, SWS_BICUBIC, NULL, NULL, NULL);
    if (!sws_ctx)
        return -1;
    sws_scale(sws_ctx, (const uint8_t * const *)frame->data, frame->linesize, 0, frame->height,
            out_frame->data, out_frame->linesize);
    av_frame_unref(frame);
    s = (*env)->GetStringUTFChars(env, storePath, NULL);
    snprintf(path, sizeof(path), FILES_DIR "%s/thumbnail.jpg", s);
    (*env)->ReleaseStringUTFChars(env, storePath, s);
    ret = write_jpeg(path, out_frame);
    return ret < 0 ? ret : 0;
}

JNIEXPORT jint JNICALL Java_com_dorvimex_services_ThumbnailService_finish_1and_1free(JNIEnv *env, jclass cls)
{
    free_all();
    return 0;
}
