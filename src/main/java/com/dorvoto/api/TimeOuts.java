package com.dorvoto.api;

/**
 * Timeouts of each kind of call, in seconds. The Future wait is longer than the read timeout, so
 * a Future gives up only after the call itself has.
 */
public enum TimeOuts {
    JSON_API_DEFAULT(30, 30, 15, 45),
    JSON_API_SYNC(60, 60, 15, 120),
    IMAGE_UPLOAD(120, 120, 15, 300),
    IMAGE_DOWNLOAD(30, 30, 15, 45);

    private final int readSeconds;
    private final int writeSeconds;
    private final int connSeconds;
    private final int futureWait;

    TimeOuts(int readSeconds, int writeSeconds, int connSeconds, int futureWait) {
        this.readSeconds = readSeconds;
        this.writeSeconds = writeSeconds;
        this.connSeconds = connSeconds;
        this.futureWait = futureWait;
    }

    public int getReadSeconds() {
        return readSeconds;
    }

    public int getWriteSeconds() {
        return writeSeconds;
    }

    public int getConnSeconds() {
        return connSeconds;
    }

    public int getFutureWait() {
        return futureWait;
    }
}
