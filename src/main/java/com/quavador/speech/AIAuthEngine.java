/*
 * Wraps a native AIEngine to query and perform license activation. getInstance hands out one
 * shared object, and init must run before anything else. It fills the config (product id and key,
 * serial-number paths, provision file, resource path), creates the engine and stores the
 * activation key in authParams. isAuthed and doAuth send that JSON to aiengine_opt with option
 * codes 10 and 11 in a 1024-byte buffer, which the native call overwrites with a JSON reply. A
 * "success" key in the reply means authorized. destroy releases the engine and clears the shared
 * instance.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Environment;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.common.LogSwitch;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIAuthListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户授权引擎<br>
 * 该引擎的主要功能为用户授权验证<br>
 *
 */
public class AIAuthEngine {

    public static final String TAG = "AIAuthEngine";

    /**
     * Built from the context in the constructor. destroy sets it to null, so after destroy a new
     * object must be obtained through getInstance.
     */
    private AIEngineConfig config;
    /**
     * Created at the end of init with the single key "activationKey". It is the request body for
     * both native option calls.
     */
    private JSONObject authParams;
    /**
     * Null until init creates it. isAuthed and doAuth return false while it is null.
     */
    private AIEngine engine;
    private AIAuthListener authListener;
    /**
     * Shared object, created on the first getInstance call and cleared by destroy.
     */
    private static AIAuthEngine instance;

    private AIAuthEngine(Context context) {
        config = new AIEngineConfig(context);
    }

    /**
     * The context is used only when no instance exists yet. Later calls ignore the argument and
     * return the existing object.
     */
    public static AIAuthEngine getInstance(Context context) {
        if (instance == null) {
            instance = new AIAuthEngine(context);
        }
        return instance;
    }

    /**
     * 查询授权状态，返回结果中含有success时为已授权
     */
    public boolean isAuthed() {
        boolean isAuthed = false;
        if (engine == null) {
            LogSwitch.error(TAG, "Pls init engine first!");
            return false;
        }
        // The request JSON is copied into a fixed 1024-byte buffer. The same buffer is handed to
        // the native call, which writes its reply into it.
        String opt = authParams.toString();
        byte[] buff = new byte[1024];
        System.arraycopy(opt.getBytes(), 0, buff, 0, opt.getBytes().length);
        // 激活码不写入日志，只记录参数名
        LogSwitch.debug(TAG, "Input:" + authParams.names());
        // Option code 10 queries the activation status. A return of -1 means the engine does not
        // support this option.
        int ret = AIEngine.aiengine_opt(engine.getHandle(), 10, buff, buff.length);
        if (ret == -1) {
            LogSwitch.error(TAG, "opt: 10 not support!");
            return false;
        }
        // Decodes the whole buffer back to text. A reply without a "success" key, or one that
        // fails to parse, leaves the result false.
        String result = new String(buff);
        LogSwitch.debug(TAG, result);

        try {
            JSONObject resultObj = new JSONObject(result);
            if (resultObj.has("success")) {
                // 授权成功
                isAuthed = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isAuthed;
    }

    /**
     * 设置认证异步回调<br>
     * 认证成功时,会回调AIAuthListener.onAuthSuccess()<br>
     * 认证失败时,会回调AIAuthListener.onAuthFailed(String s)<br>
     *
     * @param authListener
     */
    public void setOnAuthListener(AIAuthListener authListener) {
        // May be null. doAuth checks it before each callback.
        this.authListener = authListener;
    }

    /**
     * 进行授权，结果通过AIAuthListener回调并返回
     */
    public boolean doAuth() {
        // Each path through this method makes at most one listener call, either onAuthSuccess or
        // onAuthFailed, and returns the same outcome as a boolean.
        boolean isAuthed = false;
        String error = null;
        if (engine == null) {
            error = "Please init engine first!";
            LogSwitch.error(TAG, error);
            if (authListener != null) {
                authListener.onAuthFailed(error);
            }
            return false;
        }
        byte[] buff = new byte[1024];
        System.arraycopy(authParams.toString().getBytes(), 0, buff, 0, authParams.toString().getBytes().length);
        // Option code 11 performs the activation, using the same request-and-reply buffer pattern
        // as isAuthed.
        int ret = AIEngine.aiengine_opt(engine.getHandle(), 11, buff, buff.length);
        if (ret == -1) {
            error = "opt: 11 not support!";
            LogSwitch.error(TAG, error);
            if (authListener != null) {
                authListener.onAuthFailed(error);
            }
            return false;
        }

        String result = new String(buff);
        LogSwitch.debug(TAG, result);

        try {
            JSONObject resultObj = new JSONObject(result);
            if (resultObj.has("success")) {
                // 授权成功
                isAuthed = true;
            } else {
                // On a parsed reply without "success", the failure reason passed to the listener
                // is the whole reply JSON text.
                error = resultObj.toString();
                LogSwitch.warn(TAG, error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // An unparseable reply gives a fixed failure message instead.
            error = "授权失败";
        }

        if (isAuthed) {
            if (authListener != null) {
                authListener.onAuthSuccess();
            }
        } else {
            if (authListener != null) {
                authListener.onAuthFailed(error);
            }
        }
        return isAuthed;
    }


    /**
     * 初始化授权引擎，准备证书文件与资源并创建引擎
     *
     * @param productId
     * @param key
     * @param provisionType 作为activationKey传入
     */
    public void init(String productId, String key, String provisionType) throws FileNotFoundException {
        // Product id and key must be set before prepare, because prepare runs on the config as
        // filled so far.
        config.setProductId(productId);
        config.setProductKey(key);
        config.prepare();

        // With no storage path set, the serial number goes in the internal resource directory. If
        // external storage is mounted, a second path is appended after a comma, for example
        // "<resdir>/.serialNum,<sdcard>/.serialNum". If the canonical path lookup throws, only the
        // internal path is kept.
        String serialNumPath = "";
        if (config.getResStoragePath().equals("")) {
            serialNumPath = Util.getResourceDir(config.getContext()) + File.separator + ".serialNum";
            if (Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED)) {
                try {
                    serialNumPath += ","
                            + Environment.getExternalStorageDirectory()
                            .getCanonicalPath() + File.separator
                            + ".serialNum";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With a storage path set, a single serial-number path is used inside that directory.
            serialNumPath = config.getResStoragePath() + File.separator + ".serialNum";
        }
        config.setSerialNumPath(serialNumPath);

        // The provision file is prepared only for internal storage. A result of -1 throws before
        // the engine is created.
        if (config.getResStoragePath().equals("")) {
            int ret = config.getProvisionConfig().prepare(config.getContext());
            if (ret == -1) {
                FileNotFoundException exception = new FileNotFoundException("70913证书文件准备失败，请检查provision.file文件是否存放在assets目录下");
                throw exception;
            }
        }

        if (config.getResStoragePath().equals("")) {//内部存储
            // Copies the resource into the internal resource directory. The external branch only
            // points at the file name inside the storage path.
            Util.copyResource(config.getContext(), config.getResourceName());
            config.setResourcePath(Util.getResourceDir(config.getContext()) + File.separator + config.getResourceName());
        } else {//外部存储
            config.setResourcePath(config.getResStoragePath() + File.separator + config.getResourceName());
        }

        LogSwitch.debug(TAG, config.toString());

        engine = new AIEngine();
        // The whole config is passed to the native engine as its JSON string.
        engine.create(config.toString(), config.getContext());

        authParams = new JSONObject();
        try {
            authParams.put("activationKey", provisionType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置DB参数
     *
     * @param enable
     */
    public void setDBable(String enable) {
        // Writes into config, so it only has an effect if called before init.
        config.setDbable(enable);
    }

    /**
     * 设置资源存储路径
     *
     * @param idPath 资源存储路径
     */
    public void setResStoragePath(String idPath) {
        // Must be called before init. init reads this path four times to choose between internal
        // and external storage.
        config.setResStoragePath(idPath);
    }

    /**
     * 销毁引擎相关资源.
     */
    public void destroy() {
        if (engine != null) {
            engine.destroy();
            engine = null;
        }

        authListener = null;
        config = null;
        // After this, getInstance builds a fresh object with a new config.
        instance = null;
    }
}
