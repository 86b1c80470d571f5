// Stand-in for Fetch 1.x (com.tonyodev.fetch), which no registry serves: one download, from url into dir/fileName.
package com.tonyodev.fetch.request;

import java.io.File;

public class Request {

    private final String url;
    private final String filePath;

    public Request(String url, String dir, String fileName) {
        this.url = url;
        this.filePath = new File(dir, fileName).getAbsolutePath();
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }
}
