/*
 * Holds one script-defined data entry for a directory and key, and builds the JSON to inject for
 * it. createInjectedData layers up to three sources in order: the file at copyFromKey, the file at
 * this entry's own id when mergeExisting is set, then the script data. Each layer is merged over
 * the previous one through JsonMergeUtil, so later layers win. Stored JSON is deep-copied on input
 * and in the copy constructor, so later edits to a caller's tree do not reach this entry.
 */
package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ScriptedTetraEntry {

    private final String directory;
    private String key;
    private JsonElement data;
    private boolean mergeExisting;
    private String copyFromKey;

    /**
     * The key is stored as given, and only setKey and setFolderKey normalize it.
     */
    public ScriptedTetraEntry(String directory, String key) {
        this.directory = directory;
        this.key = key;
    }

    public ScriptedTetraEntry(ScriptedTetraEntry other) {
        this.directory = other.directory;
        this.key = other.key;
        this.data = other.data == null ? null : other.data.deepCopy();
        this.mergeExisting = other.mergeExisting;
        this.copyFromKey = other.copyFromKey;
    }

    public String getDirectory() {
        return directory;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key == null ? null : TetraDataUtil.normalizeKey(key);
    }

    public void setFolderKey(String key) {
        this.key = key == null ? null : TetraDataUtil.normalizeFolderKey(key);
    }

    public JsonElement getData() {
        return data;
    }

    public void setData(JsonElement data) {
        this.data = data == null ? null : data.deepCopy();
    }

    public void merge(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return;
        }
        data = data == null ? json.deepCopy() : JsonMergeUtil.merge(data, json);
    }

    public boolean shouldMergeExisting() {
        return mergeExisting;
    }

    public void setMergeExisting(boolean mergeExisting) {
        this.mergeExisting = mergeExisting;
    }

    public String getCopyFromKey() {
        return copyFromKey;
    }

    public void setCopyFromKey(String copyFrom) {
        this.copyFromKey = copyFrom == null ? null : TetraDataUtil.normalizeKey(copyFrom);
    }

    public boolean hasData() {
        return data != null && !data.isJsonNull();
    }

    /**
     * Built from the current key, so changing the key moves the target id.
     */
    public ResourceLocation getResourceId() {
        return TetraDataUtil.dataId(directory, key);
    }

    public JsonElement createInjectedData(ResourceManager resourceManager) {
        // Returns null when no source is configured. It can also return null when the reads find
        // nothing and no data is set.
        if (!hasData() && !mergeExisting && copyFromKey == null) {
            return null;
        }

        JsonElement result = null;
        if (copyFromKey != null) {
            JsonElement source = TetraDataUtil.readJson(resourceManager, TetraDataUtil.dataId(directory, copyFromKey));
            if (source != null && !source.isJsonNull()) {
                result = source.deepCopy();
            }
        }

        // With copy-from {"a":1}, existing {"a":2} and data {"b":3}, the result is {"a":2,"b":3}.
        if (mergeExisting) {
            JsonElement existing = TetraDataUtil.readJson(resourceManager, getResourceId());
            if (existing != null && !existing.isJsonNull()) {
                result = result == null ? existing.deepCopy() : JsonMergeUtil.merge(result, existing);
            }
        }

        if (hasData()) {
            result = result == null ? data.deepCopy() : JsonMergeUtil.merge(result, data);
        }

        return result;
    }
}
