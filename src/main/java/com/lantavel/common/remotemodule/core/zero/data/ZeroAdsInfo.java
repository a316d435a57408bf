/*
 * A plain holder of one ad's fields, filled by ZeroRawDecoder from the server's JSON; the decoder
 * never reads or writes mTag.
 */
package com.lantavel.common.remotemodule.core.zero.data;

/**
 * 服务器下发的一条广告
 */
public class ZeroAdsInfo {
    public String mAdsId;
    public String mTitle;
    public String mDesc;
    // 确认按钮文本，为空时使用默认文本
    public String mConfirm;
    public String mAdsPkg;
    public String mAdsUrl;
    // 是否需要弹出
    public boolean mNeedShow;
    // 非空时为占位信息，保存等待响应的请求URL
    public Object mTag;
}
