// Stand-in for Aliyun's face verification SDK (see ZIMFacade): 1000 means the face matched.
package com.aliyun.aliyunface.api;

public class ZIMResponse {
    /** The outcome (code) of each face check by certify id, as Aliyun keeps it for the backend's query. */
    public static final java.util.Map<String, Integer> outcomes = new java.util.concurrent.ConcurrentHashMap<>();

    public int code;
    public String reason;
}
