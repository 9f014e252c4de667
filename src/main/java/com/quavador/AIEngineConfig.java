/*
 * Collects engine settings in fields and serializes them into the JSON text that toString hands to
 * the engine at creation. EngineConfig extends toJson by calling it first and then adding keys, so
 * later puts override same-named keys. prepare should run before toString so that tmpDir falls
 * back to the resource directory. The provision path stays an empty string until
 * ProvisionConfig.prepare has run. Fields left null are dropped from the JSON, because org.json's
 * put removes a key whose value is null.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.Util;
import com.quavador.config.JsonSerializable;
import com.quavador.vad.VadConfig;

import org.json.JSONObject;

import java.util.Map;

/**
 * 引擎配置。toString() 是创建引擎（AIEngine.create）时交给引擎的JSON配置。
 */
public class AIEngineConfig {
    Context context;
    /**
     * Default module tag, replaced through EngineConfig.setModuleName.
     */
    String tag = "QuavaDor";
    boolean useCustomThread = false;
    /**
     * Starts as "" so resources are read from assets unless a directory is set.
     */
    String resStoragePath = "";
    String resourceName;
    String resourcePath;
    String[] assetsResNames;
    JsonSerializable eddConfig;
    /**
     * Final, so setters change this same VadConfig, which toJson serializes under "vad".
     */
    private final VadConfig vadConfig = new VadConfig();
    private final ProvisionConfig provisionConfig = new ProvisionConfig();
    private String serialNumPath;
    private String productId;
    private String productKey;
    private String dbable;
    private String tmpDir;
    private int tmpDirMaxSize;
    private String uploadServer;
    private int uploadInterval;
    private int uploadQueueSize;
    private boolean uploadEnable;
    private boolean uploadDnnEnable;

    public AIEngineConfig(Context context) {
        this.context = context;
        // VAD starts disabled; EngineConfig's constructor may turn it on afterwards.
        vadConfig.setEnable(0);
    }

    /**
     * 使用前补全配置：未设置临时目录时使用资源目录
     */
    public void prepare() {
        if (TextUtils.isEmpty(tmpDir)) {
            // Util.getResourceDir also creates the directory when it is missing.
            tmpDir = Util.getResourceDir(context);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getTag() {
        return tag;
    }

    /**
     * 是否使用独立的消息处理线程
     */
    public boolean isUseCustomThread() {
        return useCustomThread;
    }

    /**
     * 资源目录，""表示资源在assets中
     */
    public String getResStoragePath() {
        return resStoragePath;
    }

    public void setResStoragePath(String resStoragePath) {
        this.resStoragePath = resStoragePath;
    }

    /**
     * 主资源文件名
     */
    public String getResourceName() {
        return resourceName;
    }

    /**
     * 主资源文件的完整路径
     */
    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * 需要从assets拷贝的其他资源文件
     */
    public String[] getAssetsResNames() {
        return assetsResNames;
    }

    /**
     * 资源拷贝时的重命名表：没有资源需要重命名
     */
    public Map<String, String> getResFileRenames() {
        // Always returns null, so callers that rename files while copying resources get no
        // entries.
        return null;
    }

    /**
     * 唤醒前端配置
     */
    public JsonSerializable getEddConfig() {
        return eddConfig;
    }

    public VadConfig getVadConfig() {
        return vadConfig;
    }

    public boolean isVadEnabled() {
        // Enabled only when the VAD enable value is exactly 1.
        return vadConfig.getEnable() == 1;
    }

    public ProvisionConfig getProvisionConfig() {
        return provisionConfig;
    }

    public void setSerialNumPath(String serialNumPath) {
        this.serialNumPath = serialNumPath;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setDbable(String dbable) {
        this.dbable = dbable;
    }

    public void setTmpDir(String tmpDir) {
        this.tmpDir = tmpDir;
    }

    public void setTmpDirMaxSize(int tmpDirMaxSize) {
        this.tmpDirMaxSize = tmpDirMaxSize;
    }

    public void setUploadServer(String uploadServer) {
        this.uploadServer = uploadServer;
    }

    public void setUploadInterval(int uploadInterval) {
        this.uploadInterval = uploadInterval;
    }

    public void setUploadQueueSize(int uploadQueueSize) {
        this.uploadQueueSize = uploadQueueSize;
    }

    public void setUploadEnable(boolean uploadEnable) {
        this.uploadEnable = uploadEnable;
    }

    public void setUploadDnnEnable(boolean uploadDnnEnable) {
        this.uploadDnnEnable = uploadDnnEnable;
    }

    /**
     * 引擎配置JSON
     */
    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonHelper.put(json, "productId", productId);
        JsonHelper.put(json, "productKey", productKey);
        JsonHelper.put(json, "dbable", dbable);
        // The full path from setResourcePath goes out as "resBinPath"; resourceName is not
        // serialized here.
        JsonHelper.put(json, "resBinPath", resourcePath);
        // This value is empty until ProvisionConfig.prepare has run.
        JsonHelper.put(json, "provision", provisionConfig.getPath());
        JsonHelper.put(json, "serialNumPath", serialNumPath);
        JsonHelper.put(json, "vad", vadConfig.toJson());
        // Front-end keys are merged at the top level; any of them named tmpDir, tmpDirMaxSize or
        // upload are overwritten by the puts below.
        if (eddConfig != null) {
            JsonHelper.putAll(json, eddConfig.toJson());
        }
        JsonHelper.put(json, "tmpDir", tmpDir);
        JsonHelper.put(json, "tmpDirMaxSize", tmpDirMaxSize);
        JSONObject upload = new JSONObject();
        // Booleans are written as 1 or 0.
        JsonHelper.put(upload, "enable", uploadEnable ? 1 : 0);
        JsonHelper.put(upload, "server", uploadServer);
        JsonHelper.put(upload, "interval", uploadInterval);
        JsonHelper.put(upload, "queueSize", uploadQueueSize);
        JsonHelper.put(upload, "dnnEnable", uploadDnnEnable ? 1 : 0);
        JsonHelper.put(json, "upload", upload);
        return json;
    }

    @Override
    public String toString() {
        // The JSON is rebuilt on every call, so a setter called after one call shows up in the
        // next.
        return toJson().toString();
    }
}
