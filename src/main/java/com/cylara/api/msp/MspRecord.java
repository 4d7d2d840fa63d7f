package com.cylara.api.msp;

import java.util.ArrayList;
import java.util.List;

/**
 * One server (MSP) of a MAJ account, as listed by the msplist service.
 */
public class MspRecord {
    private String id;
    private String name;
    private String url;
    private String email;
    private String phone;

    public static List<String> toUrls(List<MspRecord> records) {
        List<String> urls = new ArrayList<>();
        for (MspRecord record : records) {
            urls.add(record.getUrl());
        }
        return urls;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
