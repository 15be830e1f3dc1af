// Stand-in for Aliyun's face verification SDK (see ZIMFacade): 1000 means the face matched.
package com.aliyun.aliyunface.api;

public class ZIMResponse {
    public int code;
    public String reason;
}
