/*
 * aiengine.c - stand-in for libaiengine.so, the maker's native speech engine library
 * (speech engine + its cloud services, and the driver of the 8-channel mic array).
 *
 * A plain replacement, used only so that the SDK's Java code (com.quavador.AIEngine) can run.
 * It recognises and synthesises nothing; every answer is computed from what it is given
 * (config, request JSON, fed audio):
 *  - recognition cores answer with the request's refText plus measurements of the fed audio;
 *  - wakeup cores report voiced segments of the fed audio, DOA = loudest channel;
 *  - TTS cores render one sine tone per character of refText (optionally MP3-encoded);
 *  - the licence options always refuse.
 * Callbacks run synchronously on the calling thread inside feed()/stop(), never while the
 * engine's mutex is held.
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <cjson/cJSON.h>
#include <lame/lame.h>
#include "../common.h"

#define VOICE_RMS 1000.0 /* a 20 ms frame is "voiced" when its RMS (16-bit scale) exceeds this */
#define FRAME_MS 20
#define MAXCH 32         /* most interleaved channels analysed */
#define MAXLIST 8        /* most words / thresholds kept from env */
#define MSG_JSON 1
#define MSG_BIN 2
#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif
#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_quavador_AIEngine_##name

enum { CORE_REC, CORE_WAKEUP, CORE_TTS };

typedef struct { /* one session; zeroed by each start */
    int active, kind, dialog;
    char rid[33];
    jobject cb; /* global ref */
    char *ref_text, *save_path, *context_id, *domain, *compress;
    char words[MAXLIST][64];
    double thresh[MAXLIST];
    int nwords, nthresh;
    int vad_req, volume_req, uca_req, rate, channels;
    double speech_rate, speech_volume;
    /* audio state */
    unsigned char *carry; /* partial frame carried between feeds */
    int frame_bytes, carry_len;
    long long bytes, frames, voiced, feeds;
    int speech, vad_end_sent, sil_run; /* sil_run: unvoiced frames since the last voiced one */
    struct {                           /* current voiced segment */
        int active, run, len, voiced;  /* run: frames so far, len: up to the last voiced one */
        double energy[MAXCH];          /* per channel, over its voiced frames */
        long long samples;             /* per channel, over its voiced frames */
    } seg;
} session_t;

typedef struct {
    pthread_mutex_t lock;
    int vad_cfg, pause_ms;               /* "vad" */
    int fe_doa, fe_doa_ch, fe_channels;  /* "edd" / "lwd" front end */
    int uca_cfg, uca_channels, uca_beams;
    char tmpdir[512], network[64];
    session_t s;
} engine_t;

/* ---------- helpers ---------- */

typedef struct { int type, len; char *data; } msg_t;
typedef struct { msg_t *v; int n, cap; } queue_t; /* messages waiting for delivery */

static void q_push(queue_t *q, int type, const void *data, int len) {
    if (q->n == q->cap) {
        msg_t *v = realloc(q->v, (q->cap + 16) * sizeof(msg_t));
        if (!v) return;
        q->v = v;
        q->cap += 16;
    }
    char *copy = malloc(len + 1);
    if (!copy) return;
    memcpy(copy, data, len);
    q->v[q->n++] = (msg_t){ type, len, copy };
}

/* Queue a JSON object as unformatted UTF-8 text, and free it. */
static void q_json(queue_t *q, cJSON *obj) {
    char *s = cJSON_PrintUnformatted(obj);
    if (s) q_push(q, MSG_JSON, s, (int)strlen(s));
    free(s);
    cJSON_Delete(obj);
}

/* Deliver queued messages to cb.run(recordId, type, data, size); frees them and the local ref. */
static void deliver(JNIEnv *env, jobject cb, const char *rid, queue_t *q) {
    jmethodID run = NULL;
    jbyteArray jrid = NULL;
    if (cb && q->n) {
        jclass cls = (*env)->GetObjectClass(env, cb);
        run = (*env)->GetMethodID(env, cls, "run", "([BI[BI)I");
        (*env)->DeleteLocalRef(env, cls);
        jrid = (*env)->NewByteArray(env, (jsize)strlen(rid));
        if (jrid) (*env)->SetByteArrayRegion(env, jrid, 0, (jsize)strlen(rid), (const jbyte *)rid);
        (*env)->ExceptionClear(env);
    }
    for (int i = 0; i < q->n; i++) {
        msg_t *m = &q->v[i];
        jbyteArray data = run && jrid ? (*env)->NewByteArray(env, m->len) : NULL;
        if (data) {
            (*env)->SetByteArrayRegion(env, data, 0, m->len, (const jbyte *)m->data);
            (*env)->CallIntMethod(env, cb, run, jrid, m->type, data, m->len);
            (*env)->DeleteLocalRef(env, data);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        free(m->data);
    }
    free(q->v);
    if (jrid) (*env)->DeleteLocalRef(env, jrid);
    if (cb) (*env)->DeleteLocalRef(env, cb);
}

/* Members of a JSON object (obj may be NULL); numbers may also come as strings or booleans. */
static double j_num(const cJSON *obj, const char *key, double def) {
    const cJSON *it = cJSON_GetObjectItemCaseSensitive(obj, key);
    if (cJSON_IsNumber(it)) return it->valuedouble;
    if (cJSON_IsBool(it)) return cJSON_IsTrue(it);
    if (cJSON_IsString(it) && it->valuestring[0]) return atof(it->valuestring);
    return def;
}

static int j_int(const cJSON *obj, const char *key, int def) { return (int)j_num(obj, key, def); }

static const char *j_str(const cJSON *obj, const char *key) {
    const cJSON *it = cJSON_GetObjectItemCaseSensitive(obj, key);
    return cJSON_IsString(it) ? it->valuestring : NULL;
}

static const cJSON *j_obj(const cJSON *obj, const char *key) {
    const cJSON *it = cJSON_GetObjectItemCaseSensitive(obj, key);
    return cJSON_IsObject(it) ? it : NULL;
}

static char *dup_or_null(const char *s) { return s ? strdup(s) : NULL; }

static void copy_str(char *dst, size_t cap, const char *src) {
    snprintf(dst, cap, "%s", src ? src : "");
}

/* Parse a Java string as a JSON object; NULL when it is not one. */
static cJSON *parse_jstring(JNIEnv *env, jstring js) {
    const char *s = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
    if (!s) return NULL;
    cJSON *root = cJSON_Parse(s);
    (*env)->ReleaseStringUTFChars(env, js, s);
    if (cJSON_IsObject(root)) return root;
    cJSON_Delete(root);
    return NULL;
}

/* The i-th 16-bit little-endian sample of p. */
static int sample_at(const unsigned char *p, long i) {
    return (int16_t)(uint16_t)(p[2 * i] | (p[2 * i + 1] << 8));
}

/* ---------- session ---------- */

static void end_session(JNIEnv *env, engine_t *e) {
    session_t *s = &e->s;
    if (s->cb) (*env)->DeleteGlobalRef(env, s->cb);
    free(s->ref_text);
    free(s->save_path);
    free(s->context_id);
    free(s->domain);
    free(s->compress);
    free(s->carry);
    memset(s, 0, sizeof(*s)); /* also resets the counters */
}

/* Parse env like: words=hello,hi;thresh=0.3,0.5;nbest="3";domain="music"; */
static void parse_env(session_t *s, const char *env) {
    char *copy = strdup(env ? env : ""), *save = NULL, *save2 = NULL;
    if (!copy) return;
    for (char *item = strtok_r(copy, ";", &save); item; item = strtok_r(NULL, ";", &save)) {
        char *val = strchr(item, '=');
        if (!val) continue;
        *val++ = '\0';
        while (*item == ' ') item++;
        size_t n = strlen(val);
        if (n >= 2 && val[0] == '"' && val[n - 1] == '"') { /* strip the quotes */
            val[n - 1] = '\0';
            val++;
        }
        if (strcmp(item, "domain") == 0) {
            free(s->domain);
            s->domain = strdup(val);
            continue;
        }
        int words = strcmp(item, "words") == 0, thresh = strcmp(item, "thresh") == 0;
        for (char *v = strtok_r(val, ",", &save2); v; v = strtok_r(NULL, ",", &save2)) {
            if (words && s->nwords < MAXLIST) copy_str(s->words[s->nwords++], sizeof(s->words[0]), v);
            if (thresh && s->nthresh < MAXLIST) s->thresh[s->nthresh++] = atof(v);
        }
    }
    free(copy);
}

/* 32 hex digits: time in microseconds, process id, counter. */
static void new_record_id(char out[33]) {
    static atomic_uint counter;
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    unsigned long long us = (unsigned long long)ts.tv_sec * 1000000ULL + ts.tv_nsec / 1000;
    snprintf(out, 33, "%016llx%08x%08x", us, (unsigned)getpid(), atomic_fetch_add(&counter, 1) + 1);
}

/* ---------- audio analysis ---------- */

/* DOA: the loudest of channels 0..mics-1 over the current voiced segment. */
static void doa_result(session_t *s, int mics, queue_t *q) {
    if (mics < 1) mics = 1;
    int m = mics < s->channels ? mics : s->channels, best = 0;
    for (int c = 1; c < m; c++)
        if (s->seg.energy[c] > s->seg.energy[best]) best = c;
    double level = s->seg.samples ? sqrt(s->seg.energy[best] / s->seg.samples) : 0.0;
    cJSON *o = cJSON_CreateObject(), *r = cJSON_CreateObject();
    cJSON_AddStringToObject(o, "recordId", s->rid);
    cJSON_AddNumberToObject(r, "phis", 360.0 / mics * best);
    cJSON_AddNumberToObject(r, "angle", round(level * 100) / 100);
    cJSON_AddItemToObject(o, "result", r);
    q_json(q, o);
}

static void vad_status(queue_t *q, int status) {
    cJSON *o = cJSON_CreateObject();
    cJSON_AddNumberToObject(o, "vad_status", status);
    q_json(q, o);
}

static int vad_on(const engine_t *e) { return e->vad_cfg && e->s.vad_req; }

/* A voiced segment of a wakeup session ended: report it when confident enough. */
static void wakeup_segment(engine_t *e, queue_t *q) {
    session_t *s = &e->s;
    double conf = s->seg.len ? (double)s->seg.voiced / s->seg.len : 0.0;
    if (s->nthresh > 0 && conf < s->thresh[0]) return;
    cJSON *o = cJSON_CreateObject(), *r = cJSON_CreateObject();
    cJSON_AddStringToObject(o, "recordId", s->rid);
    cJSON_AddStringToObject(r, "wakeupWord", s->nwords ? s->words[0] : "");
    cJSON_AddNumberToObject(r, "confidence", conf);
    cJSON_AddItemToObject(o, "result", r);
    q_json(q, o);
    if (e->fe_doa) doa_result(s, e->fe_doa_ch, q);
}

/* Analyse one complete 20 ms frame (channels interleaved). */
static void frame(engine_t *e, const unsigned char *p, queue_t *q) {
    session_t *s = &e->s;
    int ch = s->channels, ns = s->frame_bytes / (2 * ch);
    int pause_frames = e->pause_ms > FRAME_MS ? (e->pause_ms + FRAME_MS - 1) / FRAME_MS : 1;
    double energy[MAXCH] = { 0 }, sum = 0;
    for (int i = 0; i < ns * ch; i++)
        energy[i % ch] += (double)sample_at(p, i) * sample_at(p, i);
    for (int c = 0; c < ch; c++)
        sum += energy[c];
    s->frames++;
    if (sqrt(sum / ((double)ns * ch)) > VOICE_RMS) { /* voiced */
        s->voiced++;
        if (!s->seg.active) {
            memset(&s->seg, 0, sizeof(s->seg));
            s->seg.active = 1;
        }
        s->seg.len = ++s->seg.run;
        s->seg.voiced++;
        s->seg.samples += ns;
        for (int c = 0; c < ch; c++)
            s->seg.energy[c] += energy[c];
        s->sil_run = 0;
        if (!s->speech) { /* speech start */
            s->speech = 1;
            if (vad_on(e)) vad_status(q, 1);
            if (s->kind == CORE_REC && e->uca_cfg && s->uca_req) doa_result(s, e->uca_beams, q);
        }
        return;
    }
    if (s->speech && ++s->sil_run >= pause_frames && vad_on(e) && !s->vad_end_sent) {
        s->vad_end_sent = 1;
        vad_status(q, 2);
    }
    if (s->seg.active) {
        s->seg.run++;
        if (s->sil_run >= pause_frames) { /* the segment is over */
            if (s->kind == CORE_WAKEUP) wakeup_segment(e, q);
            s->seg.active = 0;
        }
    }
}

static void process_audio(engine_t *e, const unsigned char *buf, int n, queue_t *q) {
    session_t *s = &e->s;
    int skip = (int)(s->bytes & 1); /* for the volume: a sample split by an odd-sized feed */
    if (s->feeds++ == 0 && vad_on(e)) vad_status(q, 0);
    s->bytes += n;
    for (int off = 0; off < n;) { /* split into frames, carrying partial ones over */
        int take = s->frame_bytes - s->carry_len < n - off ? s->frame_bytes - s->carry_len : n - off;
        memcpy(s->carry + s->carry_len, buf + off, take);
        s->carry_len += take;
        off += take;
        if (s->carry_len == s->frame_bytes) {
            frame(e, s->carry, q);
            s->carry_len = 0;
        }
    }
    long ns = (n - skip) / 2;
    if (vad_on(e) && s->volume_req && ns > 0) {
        /* volume in dB = 20*log10(rms/32768 + 1e-9) + 100, clamped to [0,100] (full scale: 100) */
        double sum = 0;
        for (long i = 0; i < ns; i++)
            sum += (double)sample_at(buf + skip, i) * sample_at(buf + skip, i);
        double db = 20 * log10(sqrt(sum / ns) / 32768.0 + 1e-9) + 100;
        cJSON *o = cJSON_CreateObject();
        cJSON_AddNumberToObject(o, "volume", round((db < 0 ? 0 : db > 100 ? 100 : db) * 100) / 100);
        q_json(q, o);
    }
}

/* ---------- results at stop ---------- */

static void final_result(session_t *s, queue_t *q) {
    const char *text = s->ref_text ? s->ref_text : "";
    long long per_sec = (long long)s->rate * s->channels * 2;
    cJSON *o = cJSON_CreateObject(), *r = cJSON_CreateObject();
    cJSON_AddStringToObject(o, "recordId", s->rid);
    cJSON_AddNumberToObject(o, "eof", 1);
    cJSON_AddStringToObject(r, "rec", text);
    cJSON_AddStringToObject(r, "input", text);
    cJSON_AddNumberToObject(r, "wavtime", (double)(s->bytes * 1000 / per_sec));
    cJSON_AddNumberToObject(r, "conf", s->frames ? (double)s->voiced / s->frames : 0.0);
    if (s->dialog) {
        char ctx[64];
        if (s->context_id && s->context_id[0])
            copy_str(ctx, sizeof(ctx), s->context_id);
        else
            snprintf(ctx, sizeof(ctx), "ctx-%s", s->rid);
        cJSON *sem = cJSON_CreateObject(), *req = cJSON_CreateObject(), *sds = cJSON_CreateObject();
        cJSON_AddStringToObject(req, "domain", s->domain ? s->domain : "");
        cJSON_AddStringToObject(req, "input", text);
        cJSON_AddItemToObject(sem, "request", req);
        cJSON_AddItemToObject(r, "semantics", sem);
        cJSON_AddStringToObject(sds, "contextId", ctx);
        cJSON_AddStringToObject(sds, "input", text);
        cJSON_AddItemToObject(r, "sds", sds);
    }
    cJSON_AddItemToObject(o, "result", r);
    q_json(q, o);
}

/* Decode one UTF-8 code point and advance; a malformed byte stands for itself. */
static unsigned next_cp(const unsigned char **ps) {
    const unsigned char *p = *ps;
    int extra = *p >= 0xF0 ? 3 : *p >= 0xE0 ? 2 : *p >= 0xC0 ? 1 : 0, i = 1;
    unsigned cp = extra ? *p & (0x3F >> extra) : *p;
    for (; i <= extra && (p[i] & 0xC0) == 0x80; i++)
        cp = (cp << 6) | (p[i] & 0x3F);
    if (i <= extra) { /* truncated sequence */
        cp = *p;
        i = 1;
    }
    *ps = p + i;
    return cp;
}

/* Render refText: per character a tone of 100 ms / speechRate, then 20 ms of silence. */
static short *synth(const session_t *s, long *count) {
    const unsigned char *p = (const unsigned char *)(s->ref_text ? s->ref_text : "");
    double vol = s->speech_volume / 100.0, amp = 0.5 * 32767 * (vol < 0 ? 0 : vol > 1 ? 1 : vol);
    long tone = (long)(s->rate * 0.1 / (s->speech_rate > 0 ? s->speech_rate : 1.0));
    long gap = s->rate / 50, n = 0, cap = 0;
    short *pcm = NULL;
    while (*p) {
        double f = 300 + (next_cp(&p) % 50) * 12.0;
        if (n + tone + gap > cap) {
            short *bigger = realloc(pcm, (n + tone + gap) * 2 * sizeof(short));
            if (!bigger) break;
            pcm = bigger;
            cap = (n + tone + gap) * 2;
        }
        for (long i = 0; i < tone; i++)
            pcm[n++] = (short)lrint(amp * sin(2 * M_PI * f * i / s->rate));
        memset(pcm + n, 0, gap * sizeof(short));
        n += gap;
    }
    *count = n;
    return pcm;
}

/* MP3 of mono samples (CBR 32 kbps, quality 5); malloc'd bytes, or NULL on failure. */
static unsigned char *encode_mp3(const short *pcm, long n, int rate, long *outlen) {
    lame_global_flags *gf = lame_init();
    unsigned char *out = NULL;
    long cap = n + n / 4 + 2 * 7200;
    *outlen = 0;
    if (!gf) return NULL;
    lame_set_num_channels(gf, 1);
    lame_set_mode(gf, MONO);
    lame_set_in_samplerate(gf, rate);
    lame_set_out_samplerate(gf, rate);
    lame_set_VBR(gf, vbr_off);
    lame_set_brate(gf, 32);
    lame_set_quality(gf, 5);
    lame_set_bWriteVbrTag(gf, 0);
    if (lame_init_params(gf) >= 0 && (out = malloc(cap))) {
        int a = lame_encode_buffer(gf, pcm, pcm, (int)n, out, (int)cap);
        int b = a >= 0 ? lame_encode_flush(gf, out + a, (int)(cap - a)) : -1;
        *outlen = b >= 0 ? a + b : 0;
    }
    lame_close(gf);
    return out;
}

/* Synthesise refText: binary chunks (MP3 or PCM), then an empty chunk; also saved to savePath. */
static void tts_result(session_t *s, queue_t *q) {
    long n = 0, len = 0, chunk = 3200;
    short *pcm = synth(s, &n);
    unsigned char *bytes = NULL;
    if (s->compress && strcmp(s->compress, "mp3") == 0) {
        chunk = 4096;
        bytes = n ? encode_mp3(pcm, n, s->rate, &len) : NULL;
    } else if (n && (bytes = malloc(n * 2))) {
        for (long i = 0; i < n; i++) { /* little-endian PCM */
            bytes[2 * i] = (unsigned char)(pcm[i] & 0xFF);
            bytes[2 * i + 1] = (unsigned char)((pcm[i] >> 8) & 0xFF);
        }
        len = n * 2;
    }
    for (long off = 0; off < len; off += chunk)
        q_push(q, MSG_BIN, bytes + off, (int)(len - off < chunk ? len - off : chunk));
    q_push(q, MSG_BIN, "", 0);
    FILE *f = s->save_path && s->save_path[0] ? fopen(s->save_path, "wb") : NULL;
    if (f) {
        if (len) fwrite(bytes, 1, len, f);
        fclose(f);
    }
    free(bytes);
    free(pcm);
}

/* ---------- JNI: engine ---------- */

#define ENGINE(h) ((engine_t *)(intptr_t)(h))

/* Unlock the engine, then deliver what the call queued: callbacks never run under the lock. */
static void unlock_and_deliver(JNIEnv *env, engine_t *e, queue_t *q) {
    char rid[33];
    jobject cb = e->s.cb ? (*env)->NewLocalRef(env, e->s.cb) : NULL;
    memcpy(rid, e->s.rid, sizeof(rid));
    pthread_mutex_unlock(&e->lock);
    deliver(env, cb, rid, q);
}

JNI(jlong, aiengine_1new)(JNIEnv *env, jclass cls, jstring config, jobject context) {
    cJSON *root = parse_jstring(env, config);
    engine_t *e = root ? calloc(1, sizeof(*e)) : NULL;
    if (!e) {
        cJSON_Delete(root);
        return 0;
    }
    pthread_mutex_init(&e->lock, NULL);
    const cJSON *vad = j_obj(root, "vad"), *uca = j_obj(root, "uca");
    const cJSON *fe = j_obj(root, "edd") ? j_obj(root, "edd") : j_obj(root, "lwd");
    e->vad_cfg = j_int(vad, "enable", 0) == 1;
    e->pause_ms = j_int(vad, "pauseTime", 500);
    e->pause_ms = e->pause_ms >= 0 ? e->pause_ms : 500;
    e->fe_doa = j_int(j_obj(fe, "doa"), "enable", 0) == 1;
    e->fe_doa_ch = j_int(j_obj(fe, "doa"), "doaChannel", 6);
    e->fe_channels = j_int(j_obj(fe, "input"), "inputAllChannel", 8);
    e->uca_cfg = j_int(uca, "enable", 0) == 1;
    e->uca_channels = j_int(uca, "inputAllChannel", 8);
    e->uca_beams = j_int(uca, "beamformingChannel", 6);
    copy_str(e->tmpdir, sizeof(e->tmpdir), j_str(root, "tmpDir"));
    copy_str(e->network, sizeof(e->network), "NULL");
    cJSON_Delete(root);
    return (jlong)(intptr_t)e;
}

JNI(jstring, aiengine_1start)(JNIEnv *env, jclass cls, jlong h, jstring params, jobject callback) {
    engine_t *e = ENGINE(h);
    cJSON *root = e ? parse_jstring(env, params) : NULL;
    if (!root) return NULL;
    const cJSON *req = j_obj(root, "request"), *audio = j_obj(root, "audio");
    const cJSON *ustart = j_obj(root, "ucaStart") ? j_obj(root, "ucaStart") : j_obj(root, "ulaStart");
    const char *core = j_str(req, "coreType") ? j_str(req, "coreType") : "";
    session_t *s = &e->s;

    pthread_mutex_lock(&e->lock);
    end_session(env, e); /* a new start replaces any running session */
    new_record_id(s->rid);
    if (!strcmp(core, "edd") || !strcmp(core, "lwd"))
        s->kind = CORE_WAKEUP;
    else if (!strcmp(core, "cn.sent.syn") || !strcmp(core, "en.syn"))
        s->kind = CORE_TTS;
    else
        s->kind = CORE_REC;
    s->dialog = !strcmp(core, "cn.dlg.ita") || !strcmp(core, "cn.sds");
    s->ref_text = dup_or_null(j_str(req, "refText"));
    s->save_path = dup_or_null(j_str(req, "savePath"));
    s->context_id = dup_or_null(j_str(j_obj(req, "sdsExpand"), "contextId"));
    s->compress = dup_or_null(j_str(audio, "compress"));
    parse_env(s, j_str(req, "env"));
    s->vad_req = j_int(req, "vadEnable", 1);
    s->volume_req = j_int(req, "volumeEnable", 1);
    s->speech_rate = j_num(req, "speechRate", 1.0);
    s->speech_volume = j_num(req, "speechVolume", 90);
    s->uca_req = !(ustart && j_int(ustart, "enable", 1) == 0);
    s->rate = j_int(audio, "sampleRate", 16000);
    s->rate = s->rate >= 1000 / FRAME_MS ? s->rate : 16000;
    if (s->kind == CORE_WAKEUP)
        s->channels = e->fe_channels;
    else if (s->kind == CORE_REC && e->uca_cfg && s->uca_req)
        s->channels = e->uca_channels;
    else
        s->channels = j_int(audio, "channel", 1);
    s->channels = s->channels < 1 ? 1 : s->channels > MAXCH ? MAXCH : s->channels;
    s->frame_bytes = s->rate / (1000 / FRAME_MS) * s->channels * 2;
    s->carry = malloc(s->frame_bytes);
    s->cb = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
    s->active = s->carry != NULL;
    jstring id = s->active ? (*env)->NewStringUTF(env, s->rid) : NULL;
    pthread_mutex_unlock(&e->lock);
    cJSON_Delete(root);
    return id;
}

JNI(jint, aiengine_1feed)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint size) {
    engine_t *e = ENGINE(h);
    if (!e || !data || size < 0) return -1;
    if (size > (*env)->GetArrayLength(env, data)) size = (*env)->GetArrayLength(env, data);
    unsigned char *buf = malloc(size + 1);
    if (!buf) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)buf);
    queue_t q = { 0 };
    pthread_mutex_lock(&e->lock);
    if (e->s.active && e->s.kind != CORE_TTS) process_audio(e, buf, size, &q);
    unlock_and_deliver(env, e, &q);
    free(buf);
    return 0;
}

JNI(jint, aiengine_1stop)(JNIEnv *env, jclass cls, jlong h) {
    engine_t *e = ENGINE(h);
    if (!e) return -1;
    queue_t q = { 0 };
    pthread_mutex_lock(&e->lock);
    int was_active = e->s.active;
    if (was_active && e->s.kind == CORE_REC)
        final_result(&e->s, &q);
    else if (was_active && e->s.kind == CORE_TTS)
        tts_result(&e->s, &q);
    e->s.active = 0; /* finished: further feeds are ignored */
    unlock_and_deliver(env, e, &q);
    return was_active ? 0 : -1;
}

JNI(jint, aiengine_1cancel)(JNIEnv *env, jclass cls, jlong h) {
    engine_t *e = ENGINE(h);
    if (!e) return -1;
    pthread_mutex_lock(&e->lock);
    end_session(env, e);
    pthread_mutex_unlock(&e->lock);
    return 0;
}

JNI(jint, aiengine_1delete)(JNIEnv *env, jclass cls, jlong h) {
    if (Java_com_quavador_AIEngine_aiengine_1cancel(env, cls, h) < 0) return -1;
    pthread_mutex_destroy(&ENGINE(h)->lock);
    free(ENGINE(h));
    return 0;
}

JNI(jint, aiengine_1opt)(JNIEnv *env, jclass cls, jlong h, jint opt, jbyteArray buffer, jint size) {
    engine_t *e = ENGINE(h);
    if (!e || !buffer || size < 0) return -1;
    if (size > (*env)->GetArrayLength(env, buffer)) size = (*env)->GetArrayLength(env, buffer);
    char *buf = calloc(1, size + 1);
    if (!buf) return -1;
    (*env)->GetByteArrayRegion(env, buffer, 0, size, (jbyte *)buf);
    int ret = -1;
    pthread_mutex_lock(&e->lock);
    if (opt == 2) { /* network state */
        copy_str(e->network, sizeof(e->network), buf);
        ret = 0;
    } else if (opt == 5 && e->tmpdir[0]) { /* upload event: appended to <tmpDir>/upload.log */
        char path[600];
        snprintf(path, sizeof(path), "%s/upload.log", e->tmpdir);
        FILE *f = fopen(path, "a");
        if (f) {
            fprintf(f, "%s\n", buf);
            ret = fclose(f) == 0 ? 0 : -1;
        }
    } else if (opt == 10 || opt == 11) { /* licence check / activation: always refused */
        cJSON *o = cJSON_CreateObject();
        cJSON_AddStringToObject(o, "error", "licence refused by the stand-in");
        cJSON_AddNumberToObject(o, "opt", opt);
        cJSON_AddStringToObject(o, "network", e->network);
        char *reply = cJSON_PrintUnformatted(o);
        cJSON_Delete(o);
        memset(buf, 0, size + 1); /* the reply replaces the whole request */
        if (reply && size > 0) memcpy(buf, reply, strlen(reply) < (size_t)size ? strlen(reply) : (size_t)size - 1);
        free(reply);
        (*env)->SetByteArrayRegion(env, buffer, 0, size, (const jbyte *)buf);
        ret = 0;
    }
    pthread_mutex_unlock(&e->lock);
    free(buf);
    return ret;
}

/* ---------- JNI: mic array (8 channels, 16 kHz, 16-bit), read from a file ---------- */

#define MIC_BYTES_PER_SEC (16000LL * 8 * 2)
#define MIC(h) ((mic_t *)(intptr_t)(h))

typedef struct {
    pthread_mutex_t lock;
    cJSON *config; /* kept only: no address in it is ever contacted */
    FILE *file;
    struct timespec start;
    long long bytes; /* read since start */
} mic_t;


JNI(jlong, ai_1mic_1new)(JNIEnv *env, jclass cls, jstring config) {
    mic_t *m = calloc(1, sizeof(*m));
    if (!m) return 0;
    pthread_mutex_init(&m->lock, NULL);
    m->config = parse_jstring(env, config);
    clock_gettime(CLOCK_MONOTONIC, &m->start);
    return (jlong)(intptr_t)m;
}

JNI(jint, ai_1mic_1connect)(JNIEnv *env, jclass cls, jlong h) { return MIC(h) ? 0 : -1; }

JNI(jint, ai_1mic_1start)(JNIEnv *env, jclass cls, jlong h) {
    mic_t *m = MIC(h);
    if (!m) return -1;
    char *path = system_property(env, "quavador.mic.file");
    pthread_mutex_lock(&m->lock);
    if (m->file) fclose(m->file);
    m->file = path ? fopen(path, "rb") : NULL; /* no file: silence */
    m->bytes = 0;
    clock_gettime(CLOCK_MONOTONIC, &m->start);
    pthread_mutex_unlock(&m->lock);
    free(path);
    return 0;
}

JNI(jint, ai_1mic_1read)(JNIEnv *env, jclass cls, jlong h, jbyteArray buffer, jint size) {
    mic_t *m = MIC(h);
    if (!m || !buffer || size < 0) return -1;
    int n = size < (*env)->GetArrayLength(env, buffer) ? size : (*env)->GetArrayLength(env, buffer);
    unsigned char *tmp = calloc(1, n + 1);
    if (!tmp) return -1;
    pthread_mutex_lock(&m->lock);
    if (m->file && fread(tmp, 1, n, m->file) < (size_t)n) clearerr(m->file); /* past the end: zeros */
    m->bytes += size;
    struct timespec start = m->start;
    long long bytes = m->bytes;
    pthread_mutex_unlock(&m->lock);
    (*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *)tmp);
    free(tmp);
    pace(&start, bytes, MIC_BYTES_PER_SEC); /* no faster than real time */
    return size;
}

JNI(jint, ai_1mic_1stop)(JNIEnv *env, jclass cls, jlong h) {
    mic_t *m = MIC(h);
    if (!m) return -1;
    pthread_mutex_lock(&m->lock);
    if (m->file) fclose(m->file);
    m->file = NULL;
    pthread_mutex_unlock(&m->lock);
    return 0;
}
