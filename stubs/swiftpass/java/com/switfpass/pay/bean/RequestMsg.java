package com.switfpass.pay.bean;

/**
 * Stand-in for the SwiftPass payment SDK's request (com.switfpass.pay.bean.RequestMsg): the
 * prepaid token, the trade type and the WeChat app id of one payment.
 */
public class RequestMsg {

    private String tokenId;
    private String tradeType;
    private String appId;

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
