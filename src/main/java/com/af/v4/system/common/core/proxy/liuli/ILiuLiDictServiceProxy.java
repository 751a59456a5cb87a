package com.af.v4.system.common.core.proxy.liuli;

import java.util.Map;

/**
 * 琉璃字典服务代理
 */
public interface ILiuLiDictServiceProxy {

    /**
     * 获取字典的值与标签映射
     *
     * @param dictType 字典类型
     * @return key=字典值,value=字典标签
     */
    Map<String, String> getDictValueMap(String dictType);
}
