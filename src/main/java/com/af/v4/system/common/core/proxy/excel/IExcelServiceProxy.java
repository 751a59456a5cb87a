package com.af.v4.system.common.core.proxy.excel;

/**
 * Excel 服务代理
 */
public interface IExcelServiceProxy {
}
