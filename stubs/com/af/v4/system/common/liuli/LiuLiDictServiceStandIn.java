/*
 * Stand-in for the LiuLi dictionary service, a server of the wider framework that is not
 * available here. Tests and the example only: it answers from a JSON file of dictionaries,
 * {"type": {"value": "label"}}, named by the setting liuli.dict-file (a Spring resource location).
 * An application that uses this module supplies the real service as a bean.
 */
package com.af.v4.system.common.liuli;

import com.af.v4.system.common.core.proxy.liuli.ILiuLiDictServiceProxy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class LiuLiDictServiceStandIn implements ILiuLiDictServiceProxy {

    private final Resource dictFile;

    public LiuLiDictServiceStandIn(@Value("${liuli.dict-file:}") Resource dictFile) {
        this.dictFile = dictFile;
    }

    @Override
    public Map<String, String> getDictValueMap(String dictType) {
        Map<String, String> valueMap = new HashMap<>();
        if (dictFile == null || !dictFile.exists()) {
            return valueMap;
        }
        try {
            JSONObject dict = new JSONObject(dictFile.getContentAsString(StandardCharsets.UTF_8)).optJSONObject(dictType);
            if (dict != null) {
                dict.keySet().forEach(value -> valueMap.put(value, dict.get(value).toString()));
            }
            return valueMap;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
