/*
 * Singleton that configures and runs a native AIEngine in upload mode. The setters only write into
 * config, so they must be called before init. init copies the resource, turns upload on, creates
 * the engine and then reports the network state as "WIFI" or "NULL". postJSON sends each event
 * through option code 5, and destroy releases the native engine.
 */
package com.quavador.speech;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.common.LogSwitch;
import com.quavador.common.Util;

import java.io.File;

import org.json.JSONObject;

public class AIUploadEngine {

    public static final String TAG = AIUploadEngine.class.getSimpleName();

    private AIEngineConfig config;
    private AIEngine engine;
    /**
     * Created on the first getInstance call. The context passed later is ignored.
     */
    private static AIUploadEngine instance;

    private AIUploadEngine(Context context) {
        config = new AIEngineConfig(context);
    }

    public static AIUploadEngine getInstance(Context context) {
        if (instance == null) {
            instance = new AIUploadEngine(context);
        }
        return instance;
    }

    /**
     * Drops the event with an error log when init has not run or the event is null. The JSON text
     * goes to option code 5, and a -1 return is only logged, never thrown.
     */
    public void postJSON(JSONObject event) {
        if (engine == null || event == null) {
            LogSwitch.error(TAG, "post log failed!");
            return;
        }
        LogSwitch.debug(TAG, "post:" + event.toString());
        byte[] data = event.toString().getBytes();
        int ret =  AIEngine.aiengine_opt(engine.getHandle(), 5, data, data.length);
        if (ret == -1) {
            LogSwitch.error(TAG, "upload result failed");
        }
    }

    /**
     * 设置临时文件存放目录
     *
     * @param tmpDir
     */
    public void setTmpDir(String tmpDir) {
        config.setTmpDir(tmpDir);
    }

    /**
     * 设置临时文件存放目录大小
     *
     * @param dirSize
     */
    public void setTmpDirMaxSize(int dirSize) {
        config.setTmpDirMaxSize(dirSize);
    }

    /**
     * 设置上传服务器
     *
     * @param uploadServer : 上传服务器
     */
    public void setUploadServer(String uploadServer) {
        config.setUploadServer(uploadServer);
    }

    /**
     * 设置上传时间间隔
     *
     * @param time
     */
    public void setUploadInterval(int time) {
        config.setUploadInterval(time);
    }

    /**
     * 设置上传队列大小
     *
     * @param queueSize
     */
    public void setUploadQueueSize(int queueSize) {
        config.setUploadQueueSize(queueSize);
    }

    /**
     * 设置是否上传dnn数据
     *
     * @param enable
     */
    public void setUploadDnnEnable(boolean enable) {
        config.setUploadDnnEnable(enable);
    }

    /**
     * Sends the raw state text to the engine. It is ignored before init or for a null or empty
     * state.
     */
    public void setNetWorkState(String state) {
        if (engine == null || TextUtils.isEmpty(state)) {
            return;
        }
        engine.opt(state.getBytes());
    }


    /**
     * 初始化上传引擎，并根据当前是否连接WIFI设置网络状态
     */
    public void init() {
        config.prepare();

        // A second init replaces the engine, so the one before is destroyed first.
        if (engine != null) {
            engine.destroy();
        }
        engine = new AIEngine();

        Util.copyResource(config.getContext(), config.getResourceName());
        config.setResourcePath(Util.getResourceDir(config.getContext()) + File.separator + config.getResourceName());

        // Upload is always switched on in the config before the engine is created, whatever the
        // setters did.
        config.setUploadEnable(true);

        LogSwitch.debug(TAG, config.toString());
        engine.create(config.toString(), config.getContext());

        // Runs after create because setNetWorkState returns early while the engine is null.
        if (Util.isWifiConnected(config.getContext())) {
            setNetWorkState("WIFI");
        } else {
            setNetWorkState("NULL");
        }
    }

    /**
     * 设置DB参数
     *
     * @param dbable
     */
    public void setDBable(String dbable) {
        config.setDbable(dbable);
    }

    /**
     * 销毁引擎相关资源.
     */
    public void destroy() {
        if (engine != null) {
            engine.destroy();
        }
    }

}
