package com.cylara.mobiaudit.opportunities.dao;

import java.util.ArrayList;

/**
 * The server's dataset answer, {"dataset":{"data":[row, ...]}}, as read by Gson.
 */
public class DataSetJSON {

	public DataSet dataset;

	public static class DataSet {
		public ArrayList<MailboxRow> data;
	}
}
