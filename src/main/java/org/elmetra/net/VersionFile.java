/*
 * Describes an update download parsed from a JSON object: a patch file and a full file, each with
 * an address and a size indexed by PATCHFILE or FULLFILE, plus a checksum string. The query
 * methods treat a file as present only when its address is non-empty and its size is positive, and
 * getLength prefers the patch over the full file.
 */
package org.elmetra.net;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionFile implements Serializable{
 
    private static final long serialVersionUID = -4639028595614149037L;

    public static final int PATCHFILE = 0;

    public static final int FULLFILE = 1;
  
    public final String[] url = new String[2];
    
    public final long[] length = new long[2];
    
    public final String checksum;
    
    /**
     * A null object or missing keys give empty addresses and zero sizes, so such an instance
     * reports isValid as false.
     */
    public VersionFile(JSONObject version) throws JSONException {
        url[PATCHFILE] = version == null ? "" : version.optString("patchurl", "");
        length[PATCHFILE] = version == null ? 0 : version.optLong("patchsize", 0);
        url[FULLFILE] = version == null ? "" : version.optString("fullurl", "");
        length[FULLFILE] = version == null ? 0 : version.optLong("fullsize", 0);
        checksum = version == null ? "" : version.optString("checksum", "");
    }
    
    /** 文件是否有效 */
    public boolean isValid() {
        return (url[PATCHFILE].length() > 0 && length[PATCHFILE] > 0) || (url[FULLFILE].length() > 0 && length[FULLFILE] > 0);
    }

    /** patch 文件是否有效 */
    public boolean hasPatch() {
        return (url[PATCHFILE].length() > 0 && length[PATCHFILE] > 0);
    }

    /** 增量包长度，不存在则为0 */
    public long patchLength() {
        return (url[PATCHFILE].length() > 0 && length[PATCHFILE] > 0) ? length[PATCHFILE] : 0;
    }

    /** 全量包长度 */
    public long fullLength() {
        return (url[FULLFILE].length() > 0 && length[FULLFILE] > 0) ? length[FULLFILE] : 0;
    }

    /** 有增量包则取增量包长度，否则取全量包长度；文件无效时为0 */
    public long getLength() {
        return isValid() ? (hasPatch() ? patchLength() : fullLength()) : 0;
    }
}
