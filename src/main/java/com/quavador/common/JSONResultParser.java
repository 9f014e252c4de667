/*
 * Parses one engine result string into fields that are read through getters, all filled in the
 * constructor and never changed afterwards. Top-level envelope fields are read first, recognition
 * details come from the nested "result" object, and branch semantics come from "result.post".
 * Parsing stops at the first JSONException, which is printed and swallowed. Fields not yet reached
 * keep their initial defaults, so callers must expect nulls, -1 or empty strings.
 */
package com.quavador.common;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResultParser {
    private JSONObject json;
    private JSONObject result = null;
    /**
     * Copy of rawRec with ASCII spaces removed, so "打 开 灯" becomes "打开灯"; it stays null when
     * result has no rec.
     */
    private String rec = null; // asr识别结果
    private String variable = null;
    private String rawRec = null;
    private String version = "";
    private String asrVersion = "";
    private String userId = "";
    private String applicationId = "";
    private String sessionId = "";
    private String recordId = "";
    private String audioUrl = "";
    private String error = "";
    private String info = "";
    private String sex = null;
    private String emotion = null;
    private JSONObject sem = null;
    private String input = null;
    private String pinyin = "";
    private String[] nbest = null;
    private JSONArray nbestSem = null;
    private JSONObject semantics = null;
    /**
     * conf keeps -1 when missing because its read passes -1 as the fallback; rtf, wavtime and
     * systime keep -1 only when there is no result object at all.
     */
    private double conf = -1;
    private double rtf = -1;
    private double[] nbestconf = null;
    private int wavtime = -1;
    private int systime = -1;
    private int errId = -1;
    /**
     * Defaults to 1 when absent, both at top level and inside result.
     */
    private int eof = 1;
    private int forceout = 0;
    private int viteVad = 0;

    public JSONResultParser(String jsonStrResult) {
        try {
            // A malformed string throws here, which leaves every field at its initial value and
            // json null.
            json = new JSONObject(jsonStrResult);
            this.version = json.optString("version");
            this.applicationId = json.optString("applicationId");
            this.userId = json.optString("userId");
            this.sessionId = json.optString("sessionId");
            this.recordId = json.optString("recordId");
            this.audioUrl = json.optString("audioUrl");
            this.eof = json.optInt("eof", 1);
            // Without a result object only the envelope fields are set; rec, nbest and the rest
            // stay null or at their defaults.
            if (!json.has("result")) {
                return;
            }
            this.result = json.getJSONObject("result");

            if (this.result != null) {
                if (this.result.has("rec")) {
                    this.rawRec = this.result.optString("rec", null);
                    if (this.rawRec != null)// 去掉空格
                        this.rec = this.rawRec.replaceAll(" ", "");
                    // (如果想保留空格，直接获得RawRec()即可)
                }
                this.pinyin = this.result.optString("pinyin");

                if (this.result.has("var"))
                    this.variable = this.result.optString("var");

                // An eof inside result overrides the top-level value read above.
                if (this.result.has("eof"))
                    this.eof = this.result.optInt("eof", 1);

                JSONArray nbestarr = this.result.optJSONArray("nbest");
                if (nbestarr != null && nbestarr.length() > 0) {
                    this.nbest = new String[nbestarr.length()];
                    for (int i = 0; i < nbestarr.length(); i++)
                        this.nbest[i] = nbestarr.getString(i);
                }
                JSONArray conf = this.result.optJSONArray("nbest_conf");
                if (conf != null && conf.length() > 0) {
                    this.nbestconf = new double[conf.length()];
                    for (int i = 0; i < conf.length(); i++)
                        this.nbestconf[i] = conf.getDouble(i);
                }

                this.conf = this.result.optDouble("conf", -1);
                
                //增加asr version
                this.asrVersion = this.result.optString("version");

                // optInt and optDouble without a fallback return 0 and NaN for a missing key, so
                // these replace the -1 defaults: systime, wavtime, forceout and vite_vad become 0,
                // and rtf becomes NaN.
                this.systime = this.result.optInt("systime");
                this.wavtime = this.result.optInt("wavtime");
                this.forceout = this.result.optInt("forceout");

                this.rtf = this.result.optDouble("RTF");

                this.viteVad = this.result.optInt("vite_vad");

                // emotion and sex pass null as the fallback, so they stay null when post omits
                // them; sem and nbestSem are also null when absent.
                JSONObject post = this.result.optJSONObject("post"); // 分支语义
                if (post != null) {
                    this.nbestSem = post.optJSONArray("nbest_sem");
                    this.sem = post.optJSONObject("sem");
                    this.emotion = post.optString("emotion", null);
                    this.sex = post.optString("sex", null);

                }

                this.semantics = this.result.optJSONObject("semantics");
                this.input = this.result.optString("input", null);

            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJSON() {
        return this.json;
    }

    /**
     * Returns the same object as getResult().
     */
    public JSONObject getResultJSON() {
        return this.result;
    }

    public String getRawRec() {
        return this.rawRec;
    }

    public String getRec() {
        return this.rec;
    }

    public String getVar() {
        return this.variable;
    }

    /**
     * Removes repeated hypotheses while keeping first-seen order, so ["a","b","a"] yields
     * ["a","b"]. contains() scans the list for every element, making this quadratic in the nbest
     * length.
     */
    public String[] getNBestRec() {
        if (this.nbest != null && this.nbest.length > 0) {
            String[] orgin = this.nbest;
            List<String> tempList = new LinkedList<String>();
            for (int i = 0; i < orgin.length; i++) {
                if (!tempList.contains(orgin[i])) {
                    tempList.add(orgin[i]);
                }
            }
            return tempList.toArray(new String[tempList.size()]);
        } else {
            // Falls back to a one-element array holding rec, which is itself null when no rec was
            // parsed, so callers always get a non-null array.
            return new String[]{this.rec}; // 如果无nbest
        }
    }

    public double getConf() {
        return this.conf;
    }
    
    public double[] getNbestconf(){
        return nbestconf;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getVersion() {
        return version;
    }

    public String getAsr_version(){
        return asrVersion;
    }

    public int getEof() {
        return eof;
    }

    public String getUserId() {
        return userId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRecordId() {
        return recordId;
    }

    public int getWavtime() {
        return wavtime;
    }

    public int getSystime() {
        return systime;
    }

    public double getRtf() {
        return rtf;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public int getErrId() {
        return errId;
    }

    public String getError() {
        return error;
    }

    public String getInfo() {
        return info;
    }

    public String getSex() {
        return sex;
    }

    public String getEmotion() {
        return emotion;
    }

    public JSONObject getSem() {
        return sem;
    }

    public int getForceout() {
        return forceout;
    }

    public int getViteVad() {
        return viteVad;
    }

    public JSONArray getNbestSem() {
        return nbestSem;
    }

    public JSONObject getSemantics() {
        return semantics;
    }

    public JSONObject getResult() {
        return result;
    }

    public String getInput() {
        return input;
    }

    @Override
    public String toString() {
        // Re-serializes the parsed object instead of returning the input string, so key order and
        // spacing can differ; it yields "null" when parsing failed.
        return String.valueOf(this.json);
    }

    public static void main(String[] args) {
    }
}
