package com.cylara.common.msp;

import com.cylara.api.msp.MspRecord;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Reads the answer of the msplist service: the account's identity alias and its servers, as
 * {"alias": "...", "records": [{"id", "name", "url", "email", "phone"}, ...]}.
 */
public class MspParser {
    private String alias;
    private ArrayList<MspRecord> records;

    public static MspParser parse(String text) {
        return new Gson().fromJson(text, MspParser.class);
    }

    public String getAlias() {
        return alias;
    }

    public ArrayList<MspRecord> getRecords() {
        return records;
    }
}
