/*
 * Holds the UTF-8 text of a reply body from HttpUtil.sendAsrRequest.
 */
package com.dortenia.avtools.aliyun;

public class HttpResponse {
    private final String body;

    public HttpResponse(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
