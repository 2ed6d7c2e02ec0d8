package com.dorvoto.api.gson;

public class EsSetCanvasId {
    private long contentId;
    private long projectId;

    public EsSetCanvasId(long contentId, long projectId) {
        this.contentId = contentId;
        this.projectId = projectId;
    }
}
